/*
 * Covers exit from the button and from the notification, the board picker screen, action posts and
 * the parsing of board announcements, using AppHarness for the app, service and receivers. Each
 * test builds a fresh harness, directly or through harness(), and tearDown closes it. Dialogs are
 * answered by tapping a button on the latest AlertDialog and then idling. announceBoard plays a
 * discovered network service whose name joins a prefix, an address and an "id|name" entry with
 * "####".
 */
package com.quadator.kneura;

import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quadator.kneura.activity.DemoActivity;
import com.quadator.kneura.activity.ScanActivity;
import com.quadator.kneura.networkhelper.FileTransferHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exit, the service's notification, the board picker screen and sendActionString. */
@RunWith(RobolectricTestRunner.class)
public class ExitAndBoardPickerTest {
    /**
     * The discovery service type the app's listeners are registered under; the start/stop test
     * counts listeners for it.
     */
    private static final String BOARDS = "_board._tcp";
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void exitButtonAsksThenFinishesAndStopsTheService() throws Exception {
        harness = new AppHarness();
        AirFlyMainActivity main = harness.launch();
        ShadowService service = shadowOf(harness.service.get());

        // The negative answer must only close the dialog, leaving both the activity and the
        // service running.
        main.findViewById(R.id.imageButtonExit).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isFinishing());
        assertFalse(service.isStoppedBySelf());

        main.findViewById(R.id.imageButtonExit).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void notificationExitActionExits() throws Exception {
        harness = new AppHarness();
        AirFlyMainActivity main = harness.launch();
        // The system has delivered the main screen's startForegroundService.
        ShadowService service = shadowOf(harness.service.get());
        Notification notification = service.getLastForegroundNotification();
        // The foreground notification uses id 1, and its Exit action is the last of its actions.
        assertEquals(1, service.getLastForegroundNotificationId());
        assertEquals("Thinker", notification.extras.getString(Notification.EXTRA_TITLE));

        Notification.Action exit = notification.actions[notification.actions.length - 1];
        assertEquals("Exit", exit.title.toString());
        // Sending the action's PendingIntent stands in for the user's tap, and the idle lets the
        // resulting exit run.
        exit.actionIntent.send();
        AppHarness.idle(100);
        assertTrue(main.isFinishing());
        assertTrue(service.isStoppedBySelf());
    }

    @Test
    public void boardPickerListsSelectsRefreshesAndLeaves() throws Exception {
        harness = new AppHarness();
        // The stored pairing matters here because with it the picker shows the back-to-home
        // button.
        SharePrefHelper.getInstance(harness.app).setConnectedDeviceInfo("8|Room 8|7F000008", "7F000008");
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = controller.get();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.back_to_home).getVisibility());

        harness.announceBoard("AirCast####7F000008####8|Room 8");
        // The address shown is the hex form from the announcement, "7F000008", not a dotted
        // address.
        RecyclerView.ViewHolder row = row(scan, 0);
        assertEquals("Room 8", ((TextView) row.itemView.findViewById(R.id.class_name)).getText().toString());
        assertEquals("7F000008", ((TextView) row.itemView.findViewById(R.id.class_ip)).getText().toString());
        row.itemView.findViewById(R.id.select_device_radio).performClick();
        AppHarness.idle(100);
        // The row is fetched again after the click, because the list may rebind its holders when
        // the selection changes.
        assertTrue(((RadioButton) row(scan, 0).itemView.findViewById(R.id.select_device_radio)).isChecked());

        scan.findViewById(R.id.refresh_list).performClick();
        harness.announceBoard("AirCast####7F000009####9|Room 9");
        assertEquals(2, ((RecyclerView) scan.findViewById(R.id.device_list)).getAdapter().getItemCount());

        scan.findViewById(R.id.back_to_home).performClick();
        assertEquals(AirFlyMainActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        scan.findViewById(R.id.pair).performClick();
        Intent pair = shadowOf(scan).getNextStartedActivity();
        // The service is started before the main screen is launched from the pair intent, as
        // launch() would have it.
        harness.startService();
        assertTrue(harness.start(AirFlyMainActivity.class, pair).findViewById(R.id.device_list).isShown());

        TextView instruction = scan.findViewById(R.id.scan_device_instruction);
        Spanned text = (Spanned) instruction.getText();
        // The first clickable span must end exactly at the text's end, so only the trailing words
        // open the demo.
        ClickableSpan tail = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(text.length(), text.getSpanEnd(tail));
        tail.onClick(instruction);
        Intent demo = shadowOf(scan).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        assertTrue(harness.start(DemoActivity.class, demo).findViewById(R.id.demo_text).isShown());

        // Back asks for confirmation the same way exit does: negative keeps the screen, positive
        // finishes it.
        scan.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(scan.isFinishing());
        scan.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void sendActionStringPostsToThePairedReceiver() throws Exception {
        harness = new AppHarness();
        AppHarness.Receiver receiver = harness.receiver("--name", "Room 8", "--bind", "127.0.0.8");
        AirFlyMainActivity main = harness.launch();
        AppHarness.pair(main, "7F000008");

        AtomicReference<String> answer = new AtomicReference<>();
        FileTransferHelper.getInstance().sendActionString("CAST_ON", answer::set, main);
        // The receiver logs each action it gets as a "WS" line, so this waits up to 10 s for the
        // post to arrive.
        assertTrue(receiver.waitLine("WS CAST_ON", 10000));
        assertTrue(AppHarness.waitFor(() -> answer.get() != null, 5000));
        // On success the callback receives the paired receiver's dotted address.
        assertEquals("127.0.0.8", answer.get());

        // A failed post starts no cast.
        receiver.close();
        // The "none" seed shows the callback was never called within the 2 s idle after the
        // receiver was closed.
        AtomicReference<String> failed = new AtomicReference<>("none");
        FileTransferHelper.getInstance().sendActionString("CAST_ON", failed::set, main);
        AppHarness.idle(2000);
        assertEquals("none", failed.get());
    }

    @Test
    public void serviceNameParsing() {
        // Of the four names, only the one with the AirCast prefix, an address and an entry counts:
        // "AirCast####7F00000A####a|Ten" is reported as "7F00000A=a|Ten". The names missing their
        // entry, missing their address, or carrying another prefix are dropped.
        Boards boards = new Boards(harness().app);
        BroadcastListener.getInstance().startListener(boards);
        harness.announceBoard("AirCast####7F00000A####a|Ten");
        harness.announceBoard("AirCast####7F00000B");
        harness.announceBoard("AirCast####");
        harness.announceBoard("Printer####7F00000C####c|Twelve");
        assertEquals(List.of("7F00000A=a|Ten"), boards.found);
        BroadcastListener.getInstance().stopListener();
    }

    @Test
    public void repeatedStartAndStop() {
        Boards boards = new Boards(harness().app);
        NsdManager nsd = harness.app.getSystemService(NsdManager.class);
        // A second start must not register a second discovery listener, and a second stop must not
        // fail after the first removed it.
        BroadcastListener.getInstance().startListener(boards);
        BroadcastListener.getInstance().startListener(boards);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners(BOARDS).size());
        BroadcastListener.getInstance().stopListener();
        BroadcastListener.getInstance().stopListener();
        assertNull(shadowOf(nsd).getDiscoveryListeners(BOARDS));
        BroadcastListener.getInstance().startListener(boards);
        harness.announceBoard("AirCast####7F00000A####a|Ten");
        assertEquals(List.of("7F00000A=a|Ten"), boards.found);
        // The system drops a listener whose discovery fails to start; the failure is only logged.
        NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners(BOARDS).get(0);
        // The listener is removed first, as the system does, and then told its start failed, which
        // must not throw.
        nsd.stopServiceDiscovery(listener);
        listener.onStartDiscoveryFailed(BOARDS, NsdManager.FAILURE_INTERNAL_ERROR);
        BroadcastListener.getInstance().stopListener();
    }

    // ---- the network's and the user's part ----

    private AppHarness harness() {
        // Wraps the harness's checked exception so tests that declare none can build one, and it
        // stores the harness for tearDown.
        try {
            return harness = new AppHarness();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHarness.idle(100);
    }

    private static RecyclerView.ViewHolder row(ScanActivity scan, int position) {
        RecyclerView list = scan.findViewById(R.id.device_list);
        // Without a measure and a layout pass the RecyclerView has no bound rows, so
        // findViewHolderForAdapterPosition would return null; 1080x1920 gives it room for the
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A scan callback that records the boards reported. */
    private static class Boards extends ContextWrapper implements IScanCallback {
        /**
         * Entries keep the order in which they were reported, so list equality checks both the
         * count and the order.
         */
        final List<String> found = new ArrayList<>();

        Boards(Context base) {
            super(base);
        }

        @Override
        public void onBoardFound(String deviceName, String ip) {
            // Records the entry as "ip=deviceName", for example "7F00000A=a|Ten".
            found.add(ip + "=" + deviceName);
        }
    }
}
