/*
 * Reports connection status changes and the status strings from the ping and enable responses.
 */
package com.quadator.kneura;

public interface  IConnectionStatusCallback {
    public void onConnectionStatusChange();
    public void onResponsePingAPI(String status);
    public void onResponseEnableAPI(String status);
}
