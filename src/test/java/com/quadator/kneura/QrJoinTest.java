/*
 * Drives the QR join flow from the main screen through the scanner activity, with camera frames
 * supplied by the CameraFeed shadow. It covers a refused camera permission, a scan abandoned with
 * Back, a code that is not a receiver's, and the receiver's own code, which must end in a screen
 * cast to that receiver. openScanner stores the starting intent in the request field. returnFrom
 * then delivers the scanner's result to the main screen against that same intent, so the two calls
 * must come in that order.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;

import com.quadator.kneura.activity.QrJoinClassActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.class)
public class QrJoinTest {
    private AppHarness harness;
    private AirFlyMainActivity main;
    private Intent request;

    @After
    public void tearDown() {
        harness.close();
    }

    @Test
    public void receiverQrCodeStartsTheScreenCast() throws Exception {
        harness = new AppHarness();
        AppHarness.Receiver room = harness.receiver("--name", "QR Room", "--bind", "127.0.0.7");
        main = harness.launch();

        // Refused camera: the scanner doesn't open.
        main.findViewById(R.id.imageButtonQrScan).performClick();
        harness.answerPermission(false);
        // A refused permission shows the camera-failure toast instead of starting the scanner.
        assertEquals(main.getString(R.string.main_toast_open_camera_failed), ShadowToast.getTextOfLatestToast());

        // Granted: the scanner holds the camera; a frame without a code keeps it open; Back starts nothing.
        main.findViewById(R.id.imageButtonQrScan).performClick();
        harness.answerPermission(true);
        QrJoinClassActivity scanner = openScanner();
        // Once the scanner is open, the camera it opened must be previewing. A frame carrying no
        // code (null) must leave the scanner open.
        assertTrue(shadowOf(CameraFeed.opened).isPreviewing());
        CameraFeed.show(null);
        assertFalse(scanner.isFinishing());
        scanner.onBackPressed();
        // Back must still finish the scanner, and after its result is handed back no activity may
        // start within 500 ms.
        returnFrom(scanner);
        assertNull(harness.nextStartedActivity(500));

        // A code that isn't a receiver's ends in "Connect fail.".
        main.findViewById(R.id.imageButtonQrScan).performClick();
        scanner = openScanner();
        // A readable code that is not in the receiver's format still passes through the scanner.
        // The failure shows only after screen capture is granted, as the "Connect fail." toast.
        CameraFeed.show("https://example.org/class/42");
        returnFrom(scanner);
        shadowOf(main).receiveResult(harness.nextStartedActivity(2000), Activity.RESULT_OK, new Intent());
        assertTrue(AppHarness.waitFor(() -> "Connect fail.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));

        // The receiver's code connects to its address once screen capture is granted.
        main.findViewById(R.id.imageButtonQrScan).performClick();
        scanner = openScanner();
        // The receiver logs its QR payload on a line beginning "QR ", and substring(3) removes
        // that three-character prefix.
        CameraFeed.show(room.line("QR ").substring(3));
        returnFrom(scanner);
        shadowOf(main).receiveResult(harness.nextStartedActivity(2000), Activity.RESULT_OK, new Intent());
        assertTrue(AppHarness.waitFor(() -> harness.sender().isCastingScreen(), 8000));
        harness.playScreen(2);
        assertTrue(room.waitLine("FRAME VIDEO 2", 8000));
        // The session that opens carries the receiver's own entry, which ties the scanned code to
        // this receiver.
        assertEquals("SESSION OPEN " + room.entry, room.line("SESSION OPEN"));
    }

    private QrJoinClassActivity openScanner() {
        request = harness.nextStartedActivity(2000);
        return harness.start(QrJoinClassActivity.class, request);
    }

    private void returnFrom(QrJoinClassActivity scanner) {
        assertTrue(scanner.isFinishing());
        // Passes the scanner's own result code and intent to the main screen. The 50 ms idle then
        // gives the main screen time to act on them.
        shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        AppHarness.idle(50);
    }
}
