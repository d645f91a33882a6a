package com.quadator.kneura;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

/**
 * The system's A2DP service, which Robolectric 4.18.1 doesn't play: its BluetoothA2dp shadow has
 * no connect or disconnect, so the real methods reach a null service and return false. Here
 * connecting a device makes it a connected A2DP device, and disconnecting drops it.
 */
@Implements(BluetoothA2dp.class)
public class ShadowA2dpService extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        // A null device is refused and nothing is stored.
        if (device == null) {
            return false;
        }
        // Connecting an already connected device still returns true.
        addDevice(device, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        // Only a connected device can be disconnected; any other state returns false and changes
        // nothing.
        if (device == null || getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        addDevice(device, BluetoothProfile.STATE_DISCONNECTED);
        return true;
    }
}
