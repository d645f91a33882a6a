/*
 * Feeds decoded text straight into onQrDecoded and reads the scanner's result intent to pin down
 * how a code is split. The text before ":SSID:" becomes CLASS_URL and the rest becomes SSID. Empty
 * text never finishes the scanner.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;

import com.quadator.kneura.activity.QrJoinClassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrScannerRulesTest {
    private static final String CODE = "castrcv:7|QR Room|7F000007";

    @Test
    public void ssidFollowsTheOnlySeparator() {
        assertEquals("Home Net", scan(CODE + ":SSID:Home Net").getStringExtra("SSID"));
        assertEquals(CODE, scan(CODE + ":SSID:Home Net").getStringExtra("CLASS_URL"));
        assertNull(scan(CODE).getStringExtra("SSID"));
        // With a second ":SSID:", CLASS_URL is still only the part before the first one, and the
        // SSID extra is dropped entirely.
        Intent twice = scan(CODE + ":SSID:a:SSID:b");
        assertEquals(CODE, twice.getStringExtra("CLASS_URL"));
        assertNull(twice.getStringExtra("SSID"));
    }

    @Test
    public void emptyCodeKeepsScanning() {
        QrJoinClassActivity scanner = Robolectric.buildActivity(QrJoinClassActivity.class).setup().get();
        // Empty decodes, with a not-found frame between them, must leave the scanner running.
        scanner.onQrDecoded("");
        scanner.onQrNotFound();
        scanner.onQrDecoded("");
        assertFalse(scanner.isFinishing());
    }

    private static Intent scan(String text) {
        QrJoinClassActivity scanner = Robolectric.buildActivity(QrJoinClassActivity.class).setup().get();
        scanner.onQrDecoded(text);
        // Every non-empty code passed in here must finish the scanner with RESULT_OK before its
        // extras are read.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent();
    }
}
