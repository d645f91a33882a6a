/*
 * Runs one cast twice against a receiver started with the Bluetooth speaker name "Speaker". The
 * first run has the Bluetooth audio setting off, so no enable request may appear and discovery
 * must stay idle. The second run turns the setting on, and BluetoothSystem plays the system's
 * part: the adapter turns on after the enable request, and discovery then finds the speaker. The
 * sender's A2DP manager must connect the speaker during the cast and hold no connection once the
 * cast stops.
 */
package com.quadator.kneura;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import com.alrelin.android.sender0aar.BtA2dpSourceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioTest {
    private AppHarness harness;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void castConnectsTheReceiversSpeakerAndStopDisconnectsIt() throws Exception {
        harness = new AppHarness();
        BluetoothSystem bluetooth = new BluetoothSystem();
        BluetoothDevice speaker = BluetoothSystem.device("00:11:22:33:44:55", "Speaker");
        // The "--bt" value is the speaker name the sender's manager must later report as its sink,
        // as checked below.
        harness.receiver("--name", "H8 Speaker Room", "--bind", "127.0.0.9", "--bt", "Speaker");
        AirFlyMainActivity main = harness.launch();
        AppHarness.castScreen(main, "7F000009");
        BtA2dpSourceManager manager = harness.sender().getBtA2dpSourceManager();
        // With the setting still off, no activity start, such as an enable request, may show up
        // within 500 ms.
        assertNull(harness.nextStartedActivity(500));
        assertFalse(bluetooth.adapter.isDiscovering());
        main.findViewById(R.id.casting).performClick();
        AppHarness.waitFor(() -> !main.isConnected(), 5000);

        // commit() writes synchronously, so the setting is stored before the refresh and the
        // second cast read it.
        PreferenceManager.getDefaultSharedPreferences(harness.app).edit()
                .putBoolean(harness.app.getString(R.string.setting_bluetooth_audio), true).commit();
        main.findViewById(R.id.refresh_list).performClick();
        AppHarness.castScreen(main, "7F000009");
        assertEquals("Speaker", manager.mSinkDeviceName);
        Intent enable = harness.nextStartedActivity(2000);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter turns on only after the enable request was seen, as if the user accepted it,
        // and discovery must then be running.
        bluetooth.turnOn();
        assertTrue(bluetooth.adapter.isDiscovering());
        bluetooth.find(speaker);
        assertEquals(List.of(speaker), BluetoothSystem.connected(manager.mBluetoothA2dp));

        main.findViewById(R.id.casting).performClick();
        AppHarness.waitFor(() -> !main.isConnected(), 5000);
        assertEquals(List.of(), BluetoothSystem.connected(manager.mBluetoothA2dp));
    }
}
