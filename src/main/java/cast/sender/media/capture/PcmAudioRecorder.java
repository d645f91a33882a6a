/*
 * Reads PCM from an AudioRecord on its own HandlerThread once the needed audio permission is
 * granted. Each chunk is posted to the listener on the looper of the thread that set it. lock
 * orders setListener, stop and every read in the loop, so stop cannot release the AudioRecord in
 * the middle of a read, and no chunk is posted after stop clears the handler. stopRequested ends
 * the loop, and a denied permission leaves the recorder idle.
 */
package cast.sender.media.capture;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

import java.nio.ByteBuffer;

public class PcmAudioRecorder implements Recorder {

    public Context context;
    public int sampleRate = 44100;
    public int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int audioSource = MediaRecorder.AudioSource.MIC;

    /**
     * Volatile because stop writes it on the caller's thread while recordLoop polls it on
     * recordThread.
     */
    public volatile boolean stopRequested;
    public AudioRecord audioRecord;
    public Handler listenerHandler;
    public BufferListener listener;

    public final Object lock = new Object();

    // thread and handler to run recording loop
    public HandlerThread recordThread;
    public Handler recordHandler;

    public PcmAudioRecorder(Context context) {
        this.context = context;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the caller needs one. Passing null
     * removes both the listener and its handler, and the method returns this for chaining.
     */
    public Recorder setListener(Recorder.BufferListener listener) {
        synchronized (lock) {
            if (listener != null) {
                listenerHandler = new Handler();
            } else {
                listenerHandler = null;
            }
            this.listener = listener;
        }
        return this;
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (recordThread != null) {
                stopRequested = true;
                if (listenerHandler != null) {
                    // Drops chunks that were already posted but not yet delivered.
                    listenerHandler.removeCallbacksAndMessages(null);
                    listenerHandler = null;
                }
                // recordThread is set before audioRecord is created; a recordLoop that has not
                // built it yet sees stopRequested and builds none.
                if (audioRecord != null) {
                    audioRecord.release();
                }
                recordThread.quitSafely();
                recordThread = null;
            }
            Log.i("AudioRecorderPCM", "stop: audio stop");
        }
    }

    @Override
    public void start() {
        // Capturing from REMOTE_SUBMIX needs CAPTURE_AUDIO_OUTPUT; every other source needs
        // RECORD_AUDIO.
        String audioPermission = audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX
                ? Manifest.permission.CAPTURE_AUDIO_OUTPUT : Manifest.permission.RECORD_AUDIO;
        PermissionsUtil.requestPermission(this.context, new PermissionListener() {
            @Override
            public void permissionGranted(String[] strings) {
                recordThread = new HandlerThread("AudioRecorderPCM");
                recordThread.start();
                recordHandler = new Handler(recordThread.getLooper());
                // Cleared here so that a recorder stopped earlier can start again.
                stopRequested = false;
                recordHandler.post(this::recordLoop);
            }

            @Override
            public void permissionDenied(String[] strings) {

            }

            private void recordLoop() {
                // Each read takes exactly this many bytes. The AudioRecord's own buffer holds four
                // times as much, so capture can run ahead of the loop.
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                synchronized (lock) {
                    if (stopRequested) {
                        return;
                    }
                    audioRecord = new AudioRecord(
                            audioSource, sampleRate, channelConfig, audioFormat,
                            bufferSize * 4
                    );
                }
                // If the AudioRecord failed to initialize, the loop ends without recording, and
                // stop still releases it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    return;
                }
                audioRecord.startRecording();

                while (!stopRequested) {
                    try {
                        // The 1 ms pause between reads gives stop and setListener a chance to take
                        // lock between iterations.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    synchronized (lock) {
                        if (stopRequested) {
                            break;
                        }
                        // Each chunk is read into its own buffer, so the next read can't overwrite
                        // one that the listener is still encoding.
                        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                        // Holding lock through this blocking read makes stop wait until the read
                        // returns before it releases the AudioRecord.
                        audioRecord.read(buffer, bufferSize);
                        buffer.position(0);
                        if (listener != null && listenerHandler != null) {
                            listenerHandler.post(() -> dispatchBuffer(buffer));
                        }
                    }
                }
            }

            private void dispatchBuffer(ByteBuffer buffer) {
                // Copying listener into a local keeps a concurrent setListener(null) from nulling
                // it between the check and the call.
                BufferListener internalListener = listener;
                if (internalListener != null) {
                    internalListener.onBuffer(buffer);
                }
            }
        }, audioPermission);

    }
}
