/*
 * Checks that the settings screen stores the video size, frame rate, bitrate and audio choices,
 * that getPreferences parses them into the sender's fields, and that the next cast uses them. The
 * UI test works the settings list by the text its rows show. row climbs from a matching TextView
 * to its RecyclerView row, choose taps that row and picks a value in the list dialog, and find
 * searches the view tree depth first. The parsing test writes the preferences directly and reads
 * the sender after each getPreferences call, including for values that do not parse.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelin.android.sender0aar.AirFlyCastSender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cast.sender.media.capture.ScreenRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void changedSettingsAreKeptAndUsedByTheNextCast() throws Exception {
        harness = new AppHarness();
        harness.receiver("--name", "H8 Settings", "--bind", "127.0.0.9");
        AirFlyMainActivity main = harness.launch();
        main.findViewById(R.id.imageButtonSetting).performClick();
        // The settings button starts SettingActivity through an intent, and the harness builds the
        // activity from that intent.
        SettingActivity settings = harness.start(SettingActivity.class, harness.nextStartedActivity(1000));
        choose(settings, "Video resolution", "1080 x 1920");
        choose(settings, "Frame rate", "60");
        choose(settings, "Video bitrate", "8 Mbps");
        row(settings, "Cast with microphone audio").performClick();
        row(settings, "Bluetooth audio").performClick();
        // Finishing, then opening a new SettingActivity, shows the values were stored and not only
        // held by the first screen.
        settings.finish();

        View again = harness.start(SettingActivity.class, new Intent(harness.app, SettingActivity.class)).getWindow().getDecorView();
        for (String shown : new String[]{"1080 x 1920", "60", "8 Mbps"}) {
            assertNotNull(shown, find(again, shown));
        }
        // After the refresh and a short idle, the sender reports Bluetooth audio on.
        main.findViewById(R.id.refresh_list).performClick();
        AppHarness.idle(300);
        assertTrue(harness.sender().isWithBtAudioOpen());
        AppHarness.castScreen(main, "7F000009");
        // The recorder of the next cast carries the chosen size, rate and bitrate, with 8 Mbps as
        // 8_000_000. With microphone audio chosen, an audio recorder exists too.
        ScreenRecorder recorder = harness.sender().mScreenRecorder;
        assertEquals(1080, recorder.targetWidth);
        assertEquals(1920, recorder.targetHeight);
        assertEquals(60, recorder.frameRate);
        assertEquals(8_000_000, recorder.bitRate);
        assertNotNull(harness.sender().mAudioRecorder);
    }

    @Test
    public void getPreferencesParsesEachValue() throws Exception {
        harness = new AppHarness();
        AirFlyMainActivity main = harness.launch();
        AirFlyCastSender sender = harness.sender();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);

        // Defaults with nothing stored: 720 wide, 30 fps, 4 Mbps as 4_000_000, and no audio
        // source.
        main.getPreferences();
        assertEquals(720, sender.mVideoResolutionWidth);
        assertEquals(30, sender.mVideoFrameRate);
        assertEquals(4_000_000, sender.mVideoBitrate);
        assertEquals(AirFlyCastSender.AudioSourceType.NONE, sender.mAudioSourceType);

        pref.edit().putString(main.getString(R.string.setting_video_resolution), "480 x 854")
                .putString(main.getString(R.string.setting_video_fps), "15")
                .putString(main.getString(R.string.setting_video_bitrate), "2 Mbps")
                .putBoolean(main.getString(R.string.setting_with_audio), true)
                .putBoolean(main.getString(R.string.setting_bluetooth_audio), true).commit();
        // "480 x 854" splits into width and height, "2 Mbps" becomes 2_000_000, and the microphone
        // flag selects MIC.
        main.getPreferences();
        assertEquals(480, sender.mVideoResolutionWidth);
        assertEquals(854, sender.mVideoResolutionHeight);
        assertEquals(15, sender.mVideoFrameRate);
        assertEquals(2_000_000, sender.mVideoBitrate);
        assertEquals(AirFlyCastSender.AudioSourceType.MIC, sender.mAudioSourceType);
        assertTrue(sender.isWithBtAudioOpen());

        // Not two numbers, or no number at all: the sender keeps the last size and bitrate.
        pref.edit().putString(main.getString(R.string.setting_video_resolution), "1080")
                .putString(main.getString(R.string.setting_video_bitrate), "Mbps").commit();
        main.getPreferences();
        // Neither "1080" nor "Mbps" parses, so the values from the call before stay in place.
        assertEquals(480, sender.mVideoResolutionWidth);
        assertEquals(854, sender.mVideoResolutionHeight);
        assertEquals(2_000_000, sender.mVideoBitrate);
    }

    /** Opens the list setting with the title and picks the value in its dialog. */
    private static void choose(Activity activity, String title, String value) {
        row(activity, title).performClick();
        AppHarness.idle(100);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View item = find(list, value);
        // Clicking through the list reports the item at its position, as a tap on that choice
        // would.
        list.performItemClick(item, list.getPositionForView(item), 0);
        AppHarness.idle(100);
    }

    /** The settings row showing the title. */
    private static View row(Activity activity, String title) {
        View view = find(activity.getWindow().getDecorView(), title);
        // Climbs to the direct child of the RecyclerView, the whole row, which is the view the
        // list's click is handled on.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static TextView find(View view, String text) {
        // Returns the first match in a depth-first search in child order, or null when no view in
        // the tree shows exactly that text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The loop runs only for view groups; for any other view the condition fails at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
