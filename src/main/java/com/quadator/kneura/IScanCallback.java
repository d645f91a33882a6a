/*
 * Receives the name and IP address of a board found by a scan.
 */
package com.quadator.kneura;

public interface IScanCallback {
    public void onBoardFound(String deviceName, String ip);
}
