/*
 * Wraps a native cast-sender library behind a Java class that gates every frame send on a shared
 * sender state. The volatile state field is written by the connect, disconnect, stop and reset
 * methods and read by the send methods, which throw unless the state matches the kind of frame.
 * Scan results are coalesced onto a handler and delivered under the lock, and only while scanning.
 * The lock serializes stop, network reset and scan delivery; stop and reset wait up to 500 ms for
 * it, and stop ends the process if it cannot get it.
 */
package com.alrelin.android.sender0aar;

import cast.sender.media.capture.DataFlowStats;
import cast.sender.media.capture.ReceiverScanner;
import cast.sender.media.capture.TimeUtils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AirFlySenderProtocol implements ReceiverScanner {
    static {
        // Runs once at class initialization, before any native method below can be called; if the
        // library cannot be loaded, class initialization fails.
        System.loadLibrary("castsenderjni");
    }

    /**
     * Refreshed only inside notifyScanResult while the lock is held, then passed to the listener.
     */
    public String[] receiverNames;
    public ReceiverScanner.ReceiverNamesListener listener;
    public HandlerThread handlerThread;

    /**
     * Volatile so that frame-sending threads see state changes without taking the lock.
     */
    public volatile SenderState state = SenderState.STOP;
    public Handler handler;
    /**
     * Shared by stop, resetNetwork and notifyScanResult; the first two use a 500 ms tryLock, while
     * scan delivery blocks.
     */
    public final Lock lock = new ReentrantLock();

    // Single instance so that removeCallbacks can find a pending post
    private final Runnable scanResultTask = this::notifyScanResult;


    // native interface functions
    public final native boolean nativeSetup(AirFlyCastSender sender);
    public static native String nativeGetVersionName();
    public static native void prepare();
    public final native boolean nativeStart(String senderName);
    public final native boolean nativeStop();
    public final native void nativeSetDoScan(boolean on);
    public final native String[] nativeGetReceiverNames();
    public final native int nativeConnectReceiver(String name, String pin);
    public final native int nativeConnectReceiverWithIpAddr(String name, String ip, String pin);
    public final native boolean nativeDisconnectReceiver(String name);

    public final native boolean nativeSendImageFrame(String name, byte[] frame, long timestamp);

    public final native QrCodeResBean nativeResolveQrCode(String ssid, String passwd);


    /**
     * Updated only by sendImageFile, after a successful native send.
     */
    public DataFlowStats imageStats = new DataFlowStats();
    DataFlowStats audioStats = new DataFlowStats();
    DataFlowStats videoStats = new DataFlowStats();

    /**
     * An array-backed buffer hands over its backing array directly, with no copy. Any other buffer
     * copies limit() bytes starting at its current position, so it must be at position 0 or the
     * get underflows.
     */
    public void sendImageFile(String receiver, ByteBuffer imageBuffer, int markcount) throws Exception{
        byte[] image;
        if( imageBuffer.hasArray()){
            image = imageBuffer.array();
        } else {
            image = new byte[imageBuffer.limit()];
            imageBuffer.get(image, 0, imageBuffer.limit());
        }

        // Short-circuit evaluation means the native send is skipped unless the state is
        // IMAGE_ATTACHED; markcount is passed as the native timestamp argument.
        if (state != SenderState.IMAGE_ATTACHED ||
                ! nativeSendImageFrame(receiver, image, markcount)) {
            throw new Exception("Send frame error");
        }

        // updates the image throughput statistics
        imageStats.record(image.length);
    }


    /**
     * Always copies limit() bytes from the current position and passes a timestamp of 0.
     */
    public void sendAudioFrame(String receiver, ByteBuffer buf) throws Exception {
        byte[] audio = new byte[buf.limit()];
        buf.get(audio, 0, buf.limit());

        // Audio goes along with a screen cast's video, so it needs the same VIDEO_ATTACHED state.
        if (state != SenderState.VIDEO_ATTACHED ||
                ! nativeSendAudioFrame(receiver, audio, 0)) {
            throw new Exception("Send frame error");
        }
    }

    /**
     * The attach coordinates go straight to the native call, and the timestamp is always 0.
     */
    public void sendVideoFrame(String receiver, ByteBuffer bb, int attachX, int attachY) throws Exception{
        byte[] video = new byte[bb.limit()];
        bb.get(video, 0, bb.limit());

        if (state != SenderState.VIDEO_ATTACHED ||
                ! nativeSendVideoFrame(receiver, video, attachX, attachY, 0)) {
            throw new Exception("Send frame error");
        }
    }

    public final native boolean nativeSendAudioFrame(String receiver, byte[] audio, long timestamp);
    public final native boolean nativeSendVideoFrame(String receiver, byte[] video,
                                                int attachX, int attachY, long timestamp);


    private void disconnectReceiver(String name)
    {
        nativeDisconnectReceiver(name);
    }

    /**
     * Calls the static native version getter, so it needs no instance; stop calls it first.
     */
    public static void logVersions()
    {
        Log.i("Beamwise Display versions", "=========================================================");
        Log.i("Beamwise Display versions", "App        : " + "v0.7.6 | 2020-01-03 18:53:25 +0800 | d8ef3e4");
        Log.i("Beamwise Display versions", "AirFlyCast : " + AirFlySenderProtocol.nativeGetVersionName());
        Log.i("Beamwise Display versions", "=========================================================");
    }

    /**
     * Throws if already stopped. An interrupted or timed-out lock wait ends the process with exit
     * code 1 instead of returning.
     */
    public void stop()
    {
        logVersions();
        if (state == SenderState.STOP)
            throw new IllegalStateException("Current state is not start");

        boolean locked = false;
        try {
            locked = lock.tryLock(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.exit(1);
        }
        if (locked) {
            // The handler thread is shut down before nativeStop, and the state only becomes STOP
            // afterwards, while the lock is still held.
            handlerThread.quit();
            handlerThread = null;
            long elapsed = TimeUtils.measure(() -> {
                nativeStop();
            });
            Log.w("AirFlySenderProtocol", "stop: " + TimeUtils.formatElapsed(elapsed));
            state = SenderState.STOP;
            lock.unlock();
        } else {
            new Exception().printStackTrace();
            System.exit(1);
        }
    }



    private void fetchReceiverNames()
    {
        receiverNames = nativeGetReceiverNames();
    }

    /**
     * Reusing one Runnable instance lets removeCallbacks drop a still-pending post. For example,
     * three scan updates that arrive before the handler runs lead to just one notifyScanResult.
     */
    public void postScanResult()
    {
        handler.removeCallbacks(scanResultTask);
        handler.post(scanResultTask);
    }
    /**
     * Results arriving after a connect or stop are ignored because the state is no longer SCAN.
     */
    public final void notifyScanResult()
    {
        lock.lock();
        if (state == SenderState.SCAN) {
            long elapsed = TimeUtils.measure(() -> {
                fetchReceiverNames();
            });
            String scanTime = "Scan over: " + TimeUtils.formatElapsed(elapsed);
            if (listener != null)
                listener.onReceiverNames(receiverNames);
        }
        lock.unlock();
    }


    /**
     * Sets SCAN whatever the native disconnect does, and does so without the lock.
     */
    public void sendDisconnectEvent(String receiverName){
        long elapsed = TimeUtils.measure(() -> {
            disconnectReceiver(receiverName);
        });
        Log.w("AirFlySenderProtocol", "sendDisconnectEvent: " + TimeUtils.formatElapsed(elapsed));
        state = SenderState.SCAN; //断开连接后，发送端是否需要 continue scan?
    }


    // Restarts the native sender while keeping the current state
    public void resetNetwork()
    {
        Log.w("AirFlySenderProtocol", "resetNetwork: function head");
        // In any other state, including CONNECT, attached and STOP, nothing happens.
        if (state == SenderState.START || state == SenderState.SCAN) {
            boolean locked = false;
            try {
                locked = lock.tryLock(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            if (locked) {
                SenderState oldState = state;
                // While the native sender restarts, threads reading the volatile state see STOP;
                // the earlier START or SCAN value is restored afterwards.
                state = SenderState.STOP;
                nativeStop();
                Log.w("AirFlySenderProtocol", "resetNetwork: ");
                nativeStart("Beamwise Display");
                state = oldState;
                lock.unlock();
            }
            else {
                // A timeout ends the process, whereas an interruption above only returns.
                new Exception().printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Video and audio sends need VIDEO_ATTACHED; image sends need IMAGE_ATTACHED.
     */
    public enum SenderState {
        START,
        SCAN,
        CONNECT,
        VIDEO_ATTACHED,
        AUDIO_ATTACHED,
        IMAGE_ATTACHED,
        STOP
    }


    /**
     * The state stays CONNECT during the blocking native call. A return of 0 moves it to
     * VIDEO_ATTACHED; any other value, such as -1, leaves it at CONNECT, so sends keep throwing
     * and scan results are not delivered.
     */
    public int connectReceiver(String name, String pin)
    {
        state = SenderState.CONNECT;
        int ret =  nativeConnectReceiver(name, pin);
        // A zero result means success and leads to VIDEO_ATTACHED; an image cast then moves on to
        // IMAGE_ATTACHED.
        if (ret == 0)
            state = SenderState.VIDEO_ATTACHED;
        return ret;
    }

    /**
     * Same state handling as connectReceiver, but the receiver is reached through an explicit IP
     * address.
     */
    public int connectReceiverWithIp(String name, String ip, String pin)
    {
        state = SenderState.CONNECT;
        int ret =  nativeConnectReceiverWithIpAddr(name, ip, pin);
        if (ret == 0)
            state = SenderState.VIDEO_ATTACHED;
        return ret;
    }
}
