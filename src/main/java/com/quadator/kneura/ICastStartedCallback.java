/*
 * Single callback that receives the IP address to start casting to.
 */
package com.quadator.kneura;

public interface ICastStartedCallback {
    public void startCastingWithIP(String ip);
}
