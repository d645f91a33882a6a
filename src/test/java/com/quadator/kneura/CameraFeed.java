package com.quadator.kneura;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the camera under Robolectric (use with @Config(shadows = CameraFeed.class)): it keeps the
 * camera the app opened and delivers NV21 preview frames to it, showing a QR code or nothing.
 */
@Implements(Camera.class)
public class CameraFeed extends ShadowCamera {
    /**
     * The last camera the app opened; show() needs one opened first.
     */
    public static Camera opened;

    @Implementation
    protected static Camera open() {
        return opened = ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        return opened = ShadowCamera.open(cameraId);
    }

    /** Delivers a preview frame that shows the text as a QR code, or a blank scene for null. */
    public static void show(String text) throws Exception {
        Camera.Size size = opened.getParameters().getPreviewSize();
        // NV21 is a full-size Y plane followed by interleaved VU at quarter resolution, e.g.
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 is neutral, so with Y at 255 the frame is plain white.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            // Encoded at preview size so matrix cells map one-to-one onto Y pixels; dark modules
            // only lower luminance.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    if (code.get(x, y)) {
                        nv21[y * size.width + x] = 0;
                    }
                }
            }
        }
        shadowOf(opened).invokePreviewCallback(nv21);
    }
}
