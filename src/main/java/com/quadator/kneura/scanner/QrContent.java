package com.quadator.kneura.scanner;

import android.content.Context;

/**
 * A scanned class code: "<class url>:SSID:<ssid>", where the SSID part is optional.
 */
public class QrContent {

    private static final String SSID_SEPARATOR = ":SSID:";

    private final String mUrl;
    private final String mSsid;

    private QrContent(String url, String ssid) {
        mUrl = url;
        mSsid = ssid;
    }

    /**
     * Parses scanned text; returns null when it holds no class url.
     */
    public static QrContent from(Context context, String text) {
        if (text == null) {
            return null;
        }
        // Split as QrJoinClassActivity does, so both read the same url and SSID.
        String[] parts = text.split(SSID_SEPARATOR);
        String url = parts[0];
        if (url.trim().isEmpty()) {
            return null;
        }
        // Exactly one separator gives an SSID; none, or more than one, leaves it null.
        String ssid = (parts.length == 2) ? parts[1] : null;
        return new QrContent(url, ssid);
    }
}
