/*
 * Mirrors the screen through a MediaProjection into a VirtualDisplay whose output lands on a
 * SurfaceTexture. A render thread redraws those frames with OpenGL into the input surface of an
 * AVC encoder, at most about frameRate times a second. The encoded output goes to the listener
 * and, optionally, to raw_record.avc. The handler thread signals frame arrival to the render loop
 * through frameLock and frameAvailable; running keeps the loop alive, recording gates encoder
 * output, and stopping decides whether teardown also ends the projection. start expects
 * mediaProjection, the target size and bitRate to be assigned first, and restart rebuilds the
 * codec set-up and the render thread while keeping the projection.
 */
package cast.sender.media.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.serenegiant.glutils.EGLBase;
import com.serenegiant.glutils.EglTask;
import com.serenegiant.glutils.GLDrawer2D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class ScreenRecorder implements Recorder {
    public Context context;

    public int videoWidth;
    public int videoHeight;
    public int targetWidth;
    public int targetHeight;
    public int densityDpi;
    public int frameRate;
    public long frameWaitMs;
    public long frameIntervalMs;
    public int iFrameInterval;

    public VirtualDisplay virtualDisplay;
    public MediaProjection mediaProjection;
    public SurfaceTexture surfaceTexture;
    public Surface previewSurface;
    public Surface inputSurface;
    public EGLBase.IEglSurface eglSurface;
    public int textureId;

    public MediaCodec videoCodec;
    public GLDrawer2D drawer;

    public int bitRate = 0;
    /**
     * Runs on its own thread and receives the frame-available and virtual display callbacks, away
     * from the render thread.
     */
    public final Handler handler;
    public final Object frameLock = new Object();
    public ScreenRenderTask renderTask = null;
    public Thread renderThread;

    public volatile boolean running = false;
    public volatile boolean stopping = false;
    /**
     * Guarded by frameLock; frameListener sets it and renderLoop takes it.
     */
    public boolean frameAvailable = false;

    /**
     * nextFrameTime marks the last draw; renderLoop draws again once frameWaitMs has passed since
     * then.
     */
    public long lastFrameTime = System.currentTimeMillis();
    public long nextFrameTime = lastFrameTime;

    public AtomicBoolean recording = new AtomicBoolean(false);
    public BufferListener listener;

    // dump raw encoded video to a file when enabled
    public final Boolean saveRawOutput = false;
    public FileOutputStream rawOutput;

    public ScreenRecorder(Context context, int frameRate) {
        this.context = context;
        this.frameRate = frameRate;
        // Passed as KEY_I_FRAME_INTERVAL, which is measured in seconds.
        this.iFrameInterval = 60;
        HandlerThread handlerThread = new HandlerThread("ScreenRecorder");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        synchronized (frameLock) {
            frameLock.notify();
        }
    }

    @Override
    public void start() {
        // codecCallback is registered without a handler, so MediaCodec delivers it on a looper of
        // this thread rather than on the render thread.
        if (Looper.myLooper() == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Should run in a HandlerThread");
        }
        try {
            videoCodec = MediaCodec.createEncoderByType(
                    MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (saveRawOutput && context != null) {
            File rawFile = new File(context.getFilesDir(), "raw_record.avc");
            try {
                rawOutput = new FileOutputStream(rawFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        configure();
    }

    public final VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onStopped() {
        }
    };

    public final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {

        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Output reaches the listener only while recording is set, and unlike the AAC path,
            // codec config data is passed on as well.
            if (recording.get()) {
                ByteBuffer data = codec.getOutputBuffer(index);
                if (saveRawOutput) {
                    assert data != null;
                    byte[] chunk = new byte[data.limit()];
                    data.get(chunk, 0, data.limit());

                    // Puts the position back to 0 after the copy, so the listener gets the same
                    // bytes.
                    data.flip();

                    try {
                        rawOutput.write(chunk);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    // The listener receives the codec's own buffer, which is released right after
                    // it returns, so the listener must consume or copy the data before then.
                    listener.onBuffer(data);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {

        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        }
    };
    public final void configure() {
        videoCodec.setCallback(codecCallback);

        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        final float scaleW, scaleH, scale;
        // The video keeps the screen's aspect ratio and fits within the target size, which is
        // taken as portrait and swapped when the screen is wider than it is tall. A 1080x2340
        // screen with a 720x1280 target scales by max(1.5, 1.828) = 1.828 to 590x1280, and a
        // 2340x1080 screen gives 1280x590.
        if (w > h) {
            scaleW = w / (float)targetHeight;
            scaleH = h / (float)targetWidth;
            scale = Math.max(scaleW, scaleH);
            videoWidth = (int)(w / scale);
            videoHeight = (int)(h / scale);

        } else {
            scaleW = w / (float)targetWidth;
            scaleH = h / (float)targetHeight;
            scale = Math.max(scaleW, scaleH);

            videoWidth = (int)(w / scale);
            videoHeight = (int)(h / scale);
        }

        densityDpi = metrics.densityDpi;

        // round the video size down to even dimensions
        videoWidth = (videoWidth & 1) == 1 ? videoWidth - 1 : videoWidth;
        videoHeight = (videoHeight & 1) == 1 ? videoHeight - 1 : videoHeight;

        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // repeat the previous frame when no new frame arrives within one second
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000_000);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        format.setInteger(MediaFormat.KEY_WIDTH, videoWidth);
        format.setInteger(MediaFormat.KEY_HEIGHT, videoHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        }

        videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows createInputSurface only between configure and start, and frames drawn
        // to this surface become the encoder's input.
        inputSurface = videoCodec.createInputSurface();
        videoCodec.start();
        // Both flags are set before the render thread starts, so its first loop pass and the first
        // output callbacks are already active.
        recording.set(true);
        running = true;
        // The render task starts without a shared EGL context.
        renderTask = new ScreenRenderTask(null, 0);
        // configure is called again on restart, which first waits for the old render thread to end.
        renderThread = new Thread(renderTask, "ScreenCaptureThread");
        renderThread.start();
    }

    public final class ScreenRenderTask extends EglTask {
        public final float[] transformMatrix = new float[16];

        public ScreenRenderTask(EGLBase.IContext sharedContext, int requestCode) {
            super(sharedContext, requestCode);
        }

        @Override
        public EGLBase getEgl() {
            return super.getEgl();
        }

        @Override
        public void onStart() {
            drawer = new GLDrawer2D(true);
            textureId = drawer.initTex();
            surfaceTexture = new SurfaceTexture(textureId);
            // Sized to the video, so the virtual display renders straight at the encoded
            // resolution.
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
            previewSurface = new Surface(surfaceTexture);
            // Frame notices arrive on handler's thread, not on the render thread.
            surfaceTexture.setOnFrameAvailableListener(
                    frameListener, handler);

            // Wraps the encoder's input surface so the render loop can draw into it with this
            // task's EGL.
            eglSurface = super.getEgl().createFromSurface(inputSurface);
            // For example, 30 fps gives 33 ms, which is both the pacing interval and the longest
            // wait for a new frame.
            frameIntervalMs = (long) (1000f / frameRate);
            frameWaitMs = frameIntervalMs;
            // With AUTO_MIRROR the display shows the device screen's contents, rendered into
            // previewSurface at the video size.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "Capturing Display",
                    videoWidth, videoHeight,
                    densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    previewSurface, displayCallback, handler
            );
            // renderLoop queues itself again after every pass, so this first event starts the
            // loop.
            queueEvent(renderLoop);
        }

        @Override
        public void onStop() {
            if (drawer != null) {
                drawer.release();
                drawer = null;
            }

            if (previewSurface != null) {
                previewSurface.release();
                previewSurface = null;
            }

            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            // restart clears stopping, so ending the old loop keeps the projection for the next
            // run, which makes its own surfaces and display.
            if (!stopping) {
                return;
            }

            makeCurrent();
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }

        @Override
        public boolean onError(Exception e) {
            return false;
        }

        @Override
        public Object processRequest(int what, int arg1, int arg2, Object obj) {
            return null;
        }

        public final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // Frames that arrive after running is cleared are not flagged, so they do not wake
                // a stopped loop.
                if (running) {
                    synchronized (frameLock) {
                        frameAvailable = true;
                        frameLock.notifyAll();
                    }
                }
            }
        };

        public final Runnable renderLoop = new Runnable() {
            // Shadows the outer flag and holds a snapshot of whether this pass has a new frame to
            // latch.
            public boolean frameAvailable;
            @Override
            public void run() {
                synchronized (frameLock) {
                    this.frameAvailable = ScreenRecorder.this.frameAvailable;

                    if (!ScreenRecorder.this.frameAvailable) {
                        try {
                            // Waits at most one frame interval, so the loop keeps pacing and
                            // notices a cleared running flag even when the screen is static. The
                            // shared flag is reset only on this path.
                            frameLock.wait(frameWaitMs);
                            this.frameAvailable = ScreenRecorder.this.frameAvailable;
                            ScreenRecorder.this.frameAvailable = false;
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                // When running is cleared, the else branch hands the task to releaseSelf; restart
                // joins renderThread and relies on that branch to end it.
                if (running) {
                    long currentTimeMs = System.currentTimeMillis();
                    lastFrameTime = currentTimeMs;

                    // A positive waitMs means less than frameWaitMs has passed since the last
                    // draw. With 33 ms frames and a draw at 1000, a pass at 1020 gives 13 and only
                    // latches the newest frame, while a pass at 1034 gives -1 and draws.
                    long waitMs = (nextFrameTime + frameWaitMs) - lastFrameTime;
                    if (waitMs > 0) {
                        if (frameAvailable) {
                            // Latches the newest frame into the texture even between draws, so the
                            // next draw uses the latest image.
                            surfaceTexture.updateTexImage();
                            surfaceTexture.getTransformMatrix(ScreenRenderTask.this.transformMatrix);
                        }
                        queueEvent(this);
                    } else {
                        // render
                        nextFrameTime = currentTimeMs;
                        if (frameAvailable) {
                            surfaceTexture.updateTexImage();
                            surfaceTexture.getTransformMatrix(ScreenRenderTask.this.transformMatrix);
                        }
                        eglSurface.makeCurrent();
                        // Draws the last latched texture with its transform matrix. When no new
                        // frame arrived, the previous image is drawn again, which keeps the
                        // encoder fed at the frame rate.
                        drawer.draw(textureId, ScreenRenderTask.this.transformMatrix, 0);

                        // Swap the buffers and commit the draw command
                        eglSurface.swap();
                        // rebind the task's own EGL context
                        ScreenRenderTask.this.makeCurrent();
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glFlush();

                        queueEvent(this);
                    }
                } else {
                    // release resource
                    releaseSelf();
                }
            }
        };
    }

    @Override
    public void stop() {
        // Clearing recording first makes later output callbacks skip the buffer, and stopping
        // tells the render task's teardown to also release the display and projection.
        recording.set(false);
        running = false;
        stopping = true;
        if (videoCodec != null) {
            videoCodec.stop();
            videoCodec.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (rawOutput != null) {
            try {
                rawOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The callback thread is no longer needed once recording has stopped.
        handler.getLooper().quitSafely();
    }
    public void restart() {
        // Only a session that is recording gets rebuilt; otherwise restart does nothing.
        if (recording.get()) {
            recording.set(false);
            if (videoCodec != null) {
                // reset returns the codec to the uninitialized state, where configure can set it
                // up again below with a new input surface.
                videoCodec.reset();
                videoCodec.stop();
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            if (running) {
                stopping = false;
                // Clearing running under frameLock and notifying wakes a render loop that is
                // waiting for a frame at once, instead of after frameWaitMs.
                synchronized (frameLock) {
                    running = false;
                    frameLock.notifyAll();
                }
                // configure below sets running again, so the old loop must have ended first.
                try {
                    renderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (videoCodec != null) {
                configure();
            }
        }
    }
}
