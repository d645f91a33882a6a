/*
 * Drives screen casting through AirFlyMainActivity the way a user would. Each test starts a
 * receiver process from AppHarness, launches the app, and pairs with the receiver from the scanned
 * list. It then taps the home cast button and answers the screen-capture consent. Results are read
 * from the receiver's SESSION, FRAME and PING lines, the app's toasts and dialogs, the cast icons
 * and the service's foreground notification. ShadowProjectionManager turns an OK consent into a
 * working projection and counts stops, and the tests cover stopping, PIN entry, a vanished
 * receiver, refused consent, microphone audio, rotation and network changes.
 */
package com.quadator.kneura;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screen casting from the home screen, against receiver stand-ins on 127.0.0.4 and 127.0.0.5. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastTest {
    /**
     * Set by pairWith, which each test calls first; the helpers read views and started intents
     * through it.
     */
    private AppHarness harness;
    private AirFlyMainActivity main;

    @Before
    public void setUp() throws Exception {
        System.setProperty("castsender.receivers", "127.0.0.4,127.0.0.5");
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.close();
        System.clearProperty("castsender.receivers");
    }

    @Test
    public void castFromHomeScreenMirrorsTheScreen() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        castFromHome(Activity.RESULT_OK);
        // Connected only once the receiver logs the session and the activity reports it as well.
        assertTrue(room.waitLine("SESSION OPEN", 5000) && AppHarness.waitFor(main::isConnected, 3000));
        harness.playScreen(3);
        // Three frames played must show up as exactly three FRAME VIDEO lines.
        assertTrue(AppHarness.waitFor(() -> room.count("FRAME VIDEO") == 3, 3000));
        // No dialog is left showing while the cast runs.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertCastIcons(R.drawable.cast_selected);
        // While casting, the foreground notification's first action is Stop.
        assertTrue(hasStopAction());
        // The third space-separated field of this line is the address checked below.
        assertTrue(room.waitLine("PING CAST_ON", 3000));
        // The receiver is given this device's own address.
        assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(room.line("PING CAST_ON").split(" ")[2])));
    }

    @Test
    public void mainNotificationAndHomeStopEndTheSession() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        // The three stop routes, in order: the imageButtonCastScreen button, the notification's
        // first action, and the casting view. Each route is run on a fresh cast of its own.
        Runnable[] stops = {() -> main.findViewById(R.id.imageButtonCastScreen).performClick(),
                this::tapNotificationStop, () -> main.findViewById(R.id.casting).performClick()};
        int pings = 0;
        for (int i = 0; i < stops.length; i++) {
            int before = room.count("PING");
            castFromHome(Activity.RESULT_OK);
            // Waits for a ping beyond those counted before this cast, so each round shows that
            // pings start again.
            assertTrue(AppHarness.waitFor(() -> main.isConnected() && room.count("PING") > before, 5000));
            // Kept from the last round; the final check compares against it.
            pings = room.count("PING");
            stops[i].run();
            // One session closes per round, so after round i the receiver has logged i + 1
            // closings.
            int closed = i + 1;
            assertTrue(AppHarness.waitFor(() -> room.count("SESSION CLOSED") == closed && !main.isConnected(), 5000));
            AppHarness.idle(500);
            // After a stop, both cast icons go back to unselected and the notification no longer
            // offers Stop.
            assertCastIcons(R.drawable.cast_unselected);
            assertFalse(hasStopAction());
        }
        // The home button's stop also ends the pings, and nothing starts again.
        AppHarness.idle(6000);
        assertEquals(pings, room.count("PING"));
        // No activity was started during the wait, so nothing asked to cast again.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pinIsAskedCheckedAndCleared() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room B", "--bind", "127.0.0.5", "--pin", "1234");
        castFromHome(Activity.RESULT_OK);
        // The first attempt carries no PIN, so the receiver refuses it and the app asks for one.
        assertTrue(AppHarness.waitFor(() -> "Need Password".equals(ShadowToast.getTextOfLatestToast()), 5000));
        enterPin("1111");
        // A wrong PIN is refused as well. The dialog from this attempt is then used to test the
        // clear button.
        assertTrue(AppHarness.waitFor(() -> "Password Error".equals(ShadowToast.getTextOfLatestToast()), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.et_main_dialog_password_value);
        field.setText("12");
        dialog.findViewById(R.id.btn_main_dialog_password_clear).performClick();
        assertEquals("", field.getText().toString());
        enterPin("1234");
        assertTrue(room.waitLine("SESSION OPEN", 5000) && AppHarness.waitFor(main::isConnected, 3000));
        // Two refusals: the attempt with no PIN and the one with 1111.
        assertEquals(2, room.count("SESSION REFUSED pin"));
    }

    @Test
    public void goneReceiverFailsAndTheNextCastStarts() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        // Consent is requested but left unanswered while the receiver closes, so the connection is
        // tried against a receiver that is gone.
        main.findViewById(R.id.casting).performClick();
        Intent consent = harness.nextStartedActivity(5000);
        room.close();
        int stopped = ShadowProjectionManager.stopped;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertTrue(AppHarness.waitFor(() -> "Connect fail.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(main.isConnected() || harness.sender().isRunning());
        // The failed start stops the granted projection exactly once.
        assertEquals(stopped + 1, ShadowProjectionManager.stopped);

        // A receiver returns on the same address and name, and a fresh cast from home must reach
        // it.
        AppHarness.Receiver back = harness.receiver("--name", "Room A", "--bind", "127.0.0.4");
        castFromHome(Activity.RESULT_OK);
        assertTrue(back.waitLine("SESSION OPEN", 5000) && AppHarness.waitFor(main::isConnected, 3000));
    }

    @Test
    public void homeCastWithTheReceiverGoneShowsConnectFail() throws Exception {
        // The receiver closes straight after pairing. Without any consent being answered, the home
        // button alone must end in the connect-fail toast.
        pairWith("--name", "Room A", "--bind", "127.0.0.4").close();
        main.findViewById(R.id.casting).performClick();
        assertTrue(AppHarness.waitFor(() -> "Connect fail.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(main.isConnected());
    }

    @Test
    public void refusedScreenCaptureShowsThePermissionDialog() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        // RESULT_CANCELED makes the shadow return no projection, and the app shows the permission
        // dialog.
        castFromHome(Activity.RESULT_CANCELED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.main_dialog_permission_media_projection_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button gives up with a toast. The positive one, on the second try, opens
        // the app's details page in system settings.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle(100);
        assertEquals(main.getString(R.string.main_toast_media_projection_failed), ShadowToast.getTextOfLatestToast());

        castFromHome(Activity.RESULT_CANCELED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(100);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());
        // Neither refused attempt opened a session.
        assertEquals(0, room.count("SESSION"));
    }

    @Test
    public void microphoneAudioGoesAlongWithTheVideo() throws Exception {
        // The audio preference and the RECORD_AUDIO grant are both set before pairWith launches
        // the app.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putBoolean(harness.app.getString(R.string.setting_with_audio), true).commit();
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        castFromHome(Activity.RESULT_OK);
        assertTrue(AppHarness.waitFor(main::isConnected, 5000));
        harness.playScreen(2);
        // The trailing space ends the number, so only the third audio frame matches and not a line
        // for frame 30 or more.
        assertTrue(room.waitLine("FRAME AUDIO 3 ", 5000));
        assertEquals(2, room.count("FRAME VIDEO"));
        assertTrue(main.isConnected() && room.count("SESSION CLOSED") == 0);
    }

    @Test
    public void rotationRestartsTheRecorderAndNetworkChangeKeepsTheCast() throws Exception {
        AppHarness.Receiver room = pairWith("--name", "Room A", "--bind", "127.0.0.4");
        castFromHome(Activity.RESULT_OK);
        assertTrue(AppHarness.waitFor(main::isConnected, 5000));
        harness.playScreen(1);
        // After the turn, frames come out with width and height swapped.
        harness.rotate();
        AppHarness.idle(500);
        harness.playScreen(1);
        assertTrue(room.waitLine("FRAME VIDEO 2 ", 3000));
        // Field 4 of a FRAME VIDEO line is the frame size: 720x1056 before the turn, 1056x720
        // after.
        assertEquals("720x1056", room.line("FRAME VIDEO 1 ").split(" ")[4]);
        assertEquals("1056x720", room.line("FRAME VIDEO 2 ").split(" ")[4]);

        // The device's network comes up again: the protocol is reset only while not casting.
        harness.networkUp();
        // A network gone before its link, then its info, is read is passed over.
        ConnectivityManager connectivity = harness.app.getSystemService(ConnectivityManager.class);
        // Network 99 is never the active one. On the first pass, callbacks hear of it before it
        // has link properties; on the second pass, after they were set.
        Network gone = ShadowNetwork.newInstance(99);
        for (int i = 0; i < 2; i++) {
            shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(gone));
            shadowOf(connectivity).setLinkProperties(gone, connectivity.getLinkProperties(connectivity.getActiveNetwork()));
        }
        // A third frame still arrives and no session closed, so neither change ended the cast.
        harness.playScreen(1);
        assertTrue(room.waitLine("FRAME VIDEO 3 ", 3000));
        assertEquals(0, room.count("SESSION CLOSED"));
    }

    /** Starts the receiver, opens the app and pairs with it from the scanned list. */
    private AppHarness.Receiver pairWith(String... args) throws Exception {
        AppHarness.Receiver receiver = harness.receiver(args);
        main = harness.launch();
        // AppHarness.pair picks the receiver by the third |-separated field of its list entry.
        AppHarness.pair(main, receiver.entry.split("\\|")[2]);
        return receiver;
    }

    /** The home cast button, then the user's answer on the screen capture consent it leads to. */
    private void castFromHome(int answer) {
        main.findViewById(R.id.casting).performClick();
        answerConsent(answer);
    }

    private void answerConsent(int answer) {
        Intent consent = harness.nextStartedActivity(5000);
        // The button must have asked for screen-capture consent before any answer is delivered.
        assertTrue(consent.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity"));
        shadowOf(main).receiveResult(consent, answer, new Intent());
        // Gives the main looper time to handle the result before the test goes on.
        AppHarness.idle(100);
    }

    private void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_main_dialog_password_value)).setText(pin);
        dialog.findViewById(R.id.btn_main_dialog_password_confirm).performClick();
        // Each confirmed PIN leads to a new consent request, which is answered here with OK.
        answerConsent(Activity.RESULT_OK);
    }

    private void assertCastIcons(int icon) {
        // Both views are compared by the drawable resource they were created from: the button's
        // background and the casting view's image.
        assertEquals(icon, shadowOf(main.findViewById(R.id.imageButtonCastScreen).getBackground()).getCreatedFromResId());
        assertEquals(icon, shadowOf(((ImageView) main.findViewById(R.id.casting)).getDrawable()).getCreatedFromResId());
    }

    private boolean hasStopAction() {
        // The service's latest foreground notification; its first action is the one checked and
        // sent.
        Notification notification = shadowOf(harness.service.get()).getLastForegroundNotification();
        return notification.actions[0].title.toString().equals(main.getString(R.string.action_stop));
    }

    private void tapNotificationStop() {
        try {
            shadowOf(harness.service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        } catch (Exception e) {
            // PendingIntent.send throws a checked exception; wrapping it lets this method serve as
            // a Runnable in the stop list.
            throw new AssertionError(e);
        }
    }
}
