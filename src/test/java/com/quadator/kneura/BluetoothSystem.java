/*
 * Drives Robolectric's Bluetooth shadows in place of the system, with the default adapter held in
 * a field. Each system event is a broadcast followed by a short idle, so the app's receivers have
 * run before the test continues. turnOn enables the adapter and connects the profile proxies
 * registered with it before announcing STATE_ON. find reports a device and, if its bond state
 * reads bonded once the app has handled that report, records the bond and announces it.
 */
package com.quadator.kneura;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's Bluetooth part on Robolectric's shadows: the adapter turning on, discovery
 * finding a device, bonding, and (with ShadowA2dpService) the A2DP connections.
 */
public class BluetoothSystem {
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Collects every device bonded so far, so each bond call sets the adapter's full bonded list
     * rather than only the latest device.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    public static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Bluetooth turns on: its service comes up and connects the profile proxies asked for, then STATE_ON. */
    public void turnOn() {
        shadowOf(adapter).setEnabled(true);
        // Reads the adapter's internal map from each requested profile proxy to its connection
        // through reflection, because Robolectric offers no public hook for it.
        Map<BluetoothProfile, Object> connections = ReflectionHelpers.getField(adapter, "mProfileConnections");
        // Each connection is connected with its proxy and the binder the adapter returns for that
        // connection's profile id, as the system would do when its service comes up.
        connections.forEach((proxy, connection) -> ReflectionHelpers.callInstanceMethod(connection, "connect",
                ClassParameter.from(BluetoothProfile.class, proxy), ClassParameter.from(IBinder.class,
                        ReflectionHelpers.callInstanceMethod(adapter, "getProfile",
                                ClassParameter.from(int.class, ReflectionHelpers.getField(connection, "mProfile"))))));
        // STATE_ON goes out only after the proxies are connected, so receivers reacting to it find
        // them usable.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    public void bond(BluetoothDevice device) {
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    /** Discovery finds the device; a bond the app then asks for completes. */
    public void find(BluetoothDevice device) {
        // This is set before the broadcast so that a createBond call made while handling
        // ACTION_FOUND reports success.
        shadowOf(device).setCreatedBond(true);
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The state is read after the app's handling, so a device the app did not bond gets no
        // bond-state broadcast.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            bond(device);
            send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        }
    }

    /** The devices the A2DP profile has connected. */
    public static List<BluetoothDevice> connected(BluetoothA2dp a2dp) {
        // Only devices in STATE_CONNECTED are listed, so a device that was disconnected drops out
        // and the list can be empty.
        return a2dp.getDevicesMatchingConnectionStates(new int[]{BluetoothProfile.STATE_CONNECTED});
    }

    private static void send(Intent intent) {
        // The 50 ms idle lets the app's queued receiver work run before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppHarness.idle(50);
    }
}
