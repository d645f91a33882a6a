/*
 * Receives the name and IP address of a chosen device.
 */
package com.quadator.kneura;

public interface IDeviceSelectCallback {
    public void onDeviceSelected(String deviceName, String ipAddress);
}
