/*
 * Holds a receiver name and an IP address as a mutable pair with plain getters and setters;
 * neither value is checked, so either may be null.
 */
package com.alrelin.android.sender0aar;

public class QrCodeResBean {
    public String receiverName;
    public String ipAddress;

    public QrCodeResBean(String receiverName, String ipAddress)
    {
        this.receiverName = receiverName;
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }
}
