package com.quadator.kneura.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview that decodes each preview frame for a QR code and reports the result to its
 * listener on the main thread.
 */
public class ScannerPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScannerPreview";

    /**
     * Told about each decoded frame: the QR text, or that the frame held none.
     */
    public interface OnQrDecodedListener {
        void onQrDecoded(String s);
        void onQrNotFound();
    }

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private boolean mSurfaceReady = false;
    private OnQrDecodedListener mListener;
    private final QRCodeReader mReader = new QRCodeReader();

    public ScannerPreview(Context context) {
        super(context);
        // Registered so that surfaceCreated and surfaceDestroyed reach this view.
        getHolder().addCallback(this);
    }

    public ScannerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnQrDecodedListener(OnQrDecodedListener listener) {
        mListener = listener;
    }

    /**
     * Opens the camera, turns the preview to match the display rotation (a Surface.ROTATION_*
     * value) and starts streaming frames. Returns false when no camera can be opened.
     */
    public boolean acquireCamera(int rotation) {
        // Any camera already held is freed first, since it cannot be opened twice.
        releaseCamera();
        try {
            // Opens the first back-facing camera; returns null when the device has none.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "acquireCamera: cannot open camera", e);
        }
        // Covers both an open that threw and one that returned null.
        if (mCamera == null) {
            return false;
        }
        try {
            // A back camera is mounted at 90 degrees; the preview turns back by the display's rotation.
            mCamera.setDisplayOrientation((90 - rotation * 90 + 360) % 360);
            // Frames are decoded at this size; the preview size itself is not changed.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            mCamera.setPreviewCallback(this);
            // Without a surface yet the preview waits; surfaceCreated supplies it.
            if (mSurfaceReady) {
                mCamera.setPreviewDisplay(getHolder());
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "acquireCamera: cannot start preview", e);
            // A partly started camera is freed, so a later acquireCamera can open it.
            releaseCamera();
            return false;
        }
        return true;
    }

    /**
     * Stops the preview and frees the camera; safe to call when none is held.
     */
    public void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared first, so no frame arrives during or after release.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        mPreviewSize = null;
    }

    /**
     * Decodes an NV21 frame synchronously; frames arrive on the thread that opened the camera.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mListener == null) {
            return;
        }
        String text = decode(data);
        if (text != null) {
            mListener.onQrDecoded(text);
        } else {
            mListener.onQrNotFound();
        }
    }

    /**
     * Returns the QR text in the frame, or null when there is none.
     */
    private String decode(byte[] data) {
        Camera.Size size = mPreviewSize;
        // NV21 starts with a width*height luminance plane; 640x480 needs at least 307200 bytes,
        // and shorter buffers are skipped.
        if (data == null || size == null || data.length < size.width * size.height) {
            return null;
        }
        // Only the luminance plane is read, over the full frame, not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = mReader.decode(bitmap);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every frame, whether a code was found or not.
            mReader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera == null) {
            return;
        }
        try {
            // The preview is stopped and started again so the new surface is used.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "surfaceCreated: cannot start preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            // The camera stays held; frames stop until a surface returns.
            mCamera.stopPreview();
        }
    }
}
