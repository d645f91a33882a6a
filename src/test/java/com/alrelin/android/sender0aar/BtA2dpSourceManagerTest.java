/*
 * Checks under Robolectric how BtA2dpSourceManager connects an A2DP sink chosen by name. Without a
 * name nothing is tried. With the adapter off, a broadcast asks for it to be enabled. A bonded
 * sink of that name is connected, and an unbonded one is found by discovery, then bonded and
 * connected. Each test asserts on the app's broadcast intents and on the devices that
 * BluetoothSystem reports as connected through the manager's mBluetoothA2dp.
 */
package com.alrelin.android.sender0aar;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quadator.kneura.BluetoothSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtA2dpSourceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own manager.
     */
    private final BtA2dpSourceManager manager = new BtA2dpSourceManager();

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the manager is destroyed either way.
        manager.destroy();
    }

    @Test
    public void connectsTheNamedSinkStepByStep() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothSystem bluetooth = new BluetoothSystem();
        BluetoothDevice headphones = BluetoothSystem.device("00:11:22:33:44:01", "Headphones");
        BluetoothDevice speaker = BluetoothSystem.device("00:11:22:33:44:02", "Speaker");
        BluetoothDevice newSpeaker = BluetoothSystem.device("00:11:22:33:44:03", "Speaker B");
        bluetooth.bond(headphones);
        bluetooth.bond(speaker);
        // Headphones and Speaker are bonded before init.
        manager.init(app);

        // No sink name: nothing is tried.
        manager.doConnect();
        assertFalse(enableAsked());

        // Adapter off: enabling is asked for; once on, the bonded sink of that name is connected.
        manager.setSinkDeviceName("Speaker");
        manager.doConnect();
        assertTrue(enableAsked());
        bluetooth.turnOn();
        // Only Speaker connects, though Headphones is also bonded, because the sink is picked by
        // name.
        assertEquals(List.of(speaker), BluetoothSystem.connected(manager.mBluetoothA2dp));
        manager.doDisconnect();
        assertEquals(List.of(), BluetoothSystem.connected(manager.mBluetoothA2dp));

        // Unbonded sink: discovery finds it, other devices found are passed over, it is bonded and connected.
        manager.setSinkDeviceName("Speaker B");
        manager.doConnect();
        assertTrue(bluetooth.adapter.isDiscovering());
        bluetooth.find(BluetoothSystem.device("00:11:22:33:44:04", "Phone"));
        // Finding a device of another name leaves discovery running; finding the named sink ends
        // it.
        assertTrue(bluetooth.adapter.isDiscovering());
        bluetooth.find(newSpeaker);
        assertFalse(bluetooth.adapter.isDiscovering());
        assertEquals(List.of(newSpeaker), BluetoothSystem.connected(manager.mBluetoothA2dp));
    }

    /**
     * Looks through every broadcast sent so far, so once the enable request has been sent this
     * stays true.
     */
    private boolean enableAsked() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BtA2dpSourceManager.ACTION_ENABLE_BLUETOOTH.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
