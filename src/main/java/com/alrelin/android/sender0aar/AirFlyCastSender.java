/*
 * Runs a cast session that sends the device screen, with optional audio, or image files to a named
 * or addressed receiver through AirFlySenderProtocol. Public methods check and set mCurCastState
 * on the caller's thread, then post the real work onto one private HandlerThread, so connecting,
 * recorder setup, stopping and release run one at a time there. During a screen cast the
 * ScreenRecorder and AacEncoder listeners feed frames into the protocol, and any send failure
 * posts a stop. Results reach the app through Callback, which runs them on its Handler or inline.
 * destroy must come last: it posts the stop and the release, then joins the worker thread.
 */
package com.alrelin.android.sender0aar;

import cast.sender.media.capture.AacEncoder;
import cast.sender.media.capture.ScreenRecorder;
import cast.sender.media.capture.ReceiverScanner;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;

@SuppressWarnings("rawtypes")
public class AirFlyCastSender {
    public static final String TAG = "AirFlyCastSender";

    public final boolean DEBUG = true;

    public Context mContext;
    public boolean mIsWithBtAudioOpen;
    public Callback mExternalCallback;
    public AirFlySenderProtocol mSenderProtocol;
    public HandlerThread mHandlerThreadMain;
    public Handler mHandlerMain;
    public GetReceiverListener mGetReceiverListener;
    public String mReceiverName;
    public DisconnectListener mDisconnectListener;
    public String mCurIpAddress;
    public ConnectivityManager mConnectivityManager;
    public ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Non-null only while an audio encoder runs; applyRecorderFormat and stopCast use null to tell
     * whether audio is live.
     */
    public AacEncoder mAudioRecorder;
    /**
     * Event codes handled by postEventFromNative.
     */
    public static final int EVENT_WHAT_CHANGE_INTERVALS = 1;
    public static final int EVENT_WHAT_SET_BLUETOOTH_NAME = 2;
    public BtA2dpSourceManager mBtA2dpSourceManager;
    /**
     * Capture defaults used by the next startScreenCast or resetFormat; a frame rate of 0 or less
     * is never copied to the recorder, while the bitrate is copied as is, 0 included.
     */
    public int mVideoResolutionWidth = 720;
    public int mVideoResolutionHeight = 1280;
    public int mVideoFrameRate = 30;
    public int mVideoBitrate = 0;
    public AudioSourceType mAudioSourceType = AudioSourceType.NONE;//默认为NONE，不录制声音
    public ScreenRecorder mScreenRecorder;//录屏的类
    public PowerManager.WakeLock mWakeLock;//防止手机休眠导致的录屏中断
    /**
     * Guards the start methods, which act only in CAST_STOP, and drives the wake lock through
     * setCastState.
     */
    public CastState mCurCastState = CastState.CAST_STOP;

    /**
     * App-facing event sink; the abstract methods are reached only through post, so they run on
     * mEventHandler's thread when one is given.
     */
    public abstract static class Callback {
        public Handler mEventHandler;

        public Callback(@Nullable Handler eventHandler) {
            mEventHandler = eventHandler;
        }

        /**
         * Wraps the looper in a Handler so every event lands on that looper's thread.
         */
        public Callback(@NonNull Looper eventLooper) {
            this(new Handler(eventLooper));
        }

        @Keep
        @WorkerThread
        public abstract void onConnect(String name);

        @Keep
        @WorkerThread
        public abstract void onConnectFail(String name);

        @Keep
        @WorkerThread
        public abstract void onNeedPassword();

        @Keep
        @WorkerThread
        public abstract void onNeedPassword(String name);

        @Keep
        @WorkerThread
        public abstract void onNetworkDisconnect(String name);

        /**
         * With no handler the runnable runs at once on the calling thread, usually the worker
         * thread mHandlerThreadMain.
         */
        private void post(Runnable runnable) {
            if (mEventHandler != null) {
                mEventHandler.post(runnable);
            } else {
                runnable.run();
            }
        }

    }

    /**
     * Setters only store values and return this for chaining; a running screen cast sees them only
     * after resetFormat.
     */
    @NonNull
    public AirFlyCastSender setFrameRate(int frameRate) {
        mVideoFrameRate = frameRate;
        return this;
    }

    @NonNull
    public AirFlyCastSender setBitrate(int bitrate) {
        mVideoBitrate = bitrate;
        return this;
    }

    @NonNull
    public AirFlyCastSender setVideoResolution(int width, int height) {
        mVideoResolutionWidth = width;
        mVideoResolutionHeight = height;
        return this;
    }

    @NonNull
    public AirFlyCastSender setWithAudio(AudioSourceType type) {
        mAudioSourceType = type;
        return this;
    }

    /**
     * Maps each choice to a MediaRecorder.AudioSource constant; NONE carries -1 and makes
     * startAudioRecord return without recording.
     */
    public enum AudioSourceType {
        NONE(-1), PHONE(MediaRecorder.AudioSource.REMOTE_SUBMIX), MIC(MediaRecorder.AudioSource.MIC);

        AudioSourceType(int type) {
            this.type = type;
        }

        public int type;

        private int getType() {
            return type;
        }
    }


    public interface GetReceiverListener {
        void onGetReceiverName(String[] receiverNames);
    }

    public interface DisconnectListener {
        void onDisconnect(String name);
    }

    /**
     * CAST_SETTING is the short state between a start request and the worker's connect result.
     */
    public enum CastState {
        CAST_SETTING, CAST_START_SCREEN, CAST_START_IMAGE, CAST_STOP
    }

    /**
     * The network callback is registered before mSenderProtocol exists, so onAvailable may fire
     * early; its null check covers that.
     */
    public AirFlyCastSender(Context context, Callback callback) {
        //配置一下ipaddress
        this.mContext = context;
        networkSetup(context);
        this.mExternalCallback = callback;

        mSenderProtocol = new AirFlySenderProtocol();
        mHandlerThreadMain = new HandlerThread(TAG);
        mHandlerThreadMain.start();
        // The worker thread is started before anything is posted to it, so setupProtocol runs
        // asynchronously after the constructor returns.
        mHandlerMain = new Handler(mHandlerThreadMain.getLooper());

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A screen-dim wake lock keeps the display from sleeping while a cast runs.
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AirFlyCastSender:wake lock");
            // Not reference counted, so the repeated acquire calls in setCastState are undone by a
            // single release.
            mWakeLock.setReferenceCounted(false);
        }
        //针对传入的context初始化native相关信息
        mHandlerMain.post(this::setupProtocol);
        mBtA2dpSourceManager = new BtA2dpSourceManager();
        mBtA2dpSourceManager.init(mContext);
    }


    //监听可用网络，IP变化时重置协议的网络
    private void networkSetup(Context context) {
        // Without a ConnectivityManager no callback is registered, and mCurIpAddress stays null.
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return;
        }
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Looks up the interface named in the network's link properties and keeps its
                // first non-loopback IPv4 address.
                NetworkInfo nif = mConnectivityManager.getNetworkInfo(network);
                LinkProperties linkProperties = mConnectivityManager.getLinkProperties(network);
                String hostAddress = null;
                try {
                    NetworkInterface networkInterface = linkProperties == null || linkProperties.getInterfaceName() == null
                            ? null : NetworkInterface.getByName(linkProperties.getInterfaceName());
                    // A network gone before its link is read, or with no such interface, is
                    // passed over like a failed lookup.
                    if (networkInterface == null) {
                        return;
                    }
                    // IPv6 and loopback entries are skipped; with no IPv4 address, hostAddress
                    // stays null.
                    for (Enumeration<InetAddress> addrs = networkInterface.getInetAddresses(); addrs.hasMoreElements(); ) {
                        InetAddress inetAddr = addrs.nextElement();
                        if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                            hostAddress = inetAddr.getHostAddress();
                            break;
                        }
                    }

                } catch (SocketException e) {
                    e.printStackTrace();
                    return;
                }

                Log.w(TAG, "change network: mCurIpAddress: " + mCurIpAddress + ", hostAddress: " + hostAddress);
                if (mCurIpAddress == null || !mCurIpAddress.equals(hostAddress)) {
                    mCurIpAddress = hostAddress;
                    if (mSenderProtocol != null) {
                        mSenderProtocol.resetNetwork();
                    }
                }
                Log.w(TAG, "change network: " + (nif == null ? null : nif.getExtraInfo()) + "@" + hostAddress);
            }
        };
        // Asks for an internet-capable Wi-Fi or cellular network; the callback stays registered
        // until releaseResources.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        mConnectivityManager.requestNetwork(request, mNetworkCallback);
    }

    /**
     * Runs on the worker thread as the last task posted by destroy; quit ends its looper, which
     * lets destroy's join return.
     */
    private void releaseResources() {

        if (mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }

        if (mSenderProtocol != null) {
            mSenderProtocol.stop();
            mSenderProtocol = null;
        }
        mHandlerThreadMain.quit();
    }

    /**
     * Runs on the worker thread: it binds this object to the protocol, installs the receiver-name
     * listener, and starts the protocol with its own handler thread.
     */
    private void setupProtocol() {
        mSenderProtocol.nativeSetup(this);
        AirFlySenderProtocol protocol = mSenderProtocol;
        //注册接收端名称回调并启动协议线程
        protocol.listener = new ReceiverScanner.ReceiverNamesListener() {
            @WorkerThread
            private void dispatchReceiverNames(String[] names) {
                if (mGetReceiverListener != null) {
                    mGetReceiverListener.onGetReceiverName(names);
                }
            }

            // Names are posted through the external callback, so the listener runs on the app's
            // handler and reads mGetReceiverListener then; the listener from the latest
            // sendScanEvent receives them.
            @Override
            public void onReceiverNames(String[] names) {
                mExternalCallback.post(() -> dispatchReceiverNames(names));
            }
        };
        AirFlySenderProtocol.prepare();
        // prepare must leave the protocol in STOP; otherwise the exception is thrown on the worker
        // thread.
        if (protocol.state != AirFlySenderProtocol.SenderState.STOP) {
            throw new IllegalStateException("Current status is not STOP.");
        }
        protocol.nativeStart("Demo Screen");
        protocol.handlerThread = new HandlerThread("AirFlySenderProtocolmain");
        protocol.handlerThread.start();
        protocol.handler = new Handler(protocol.handlerThread.getLooper());
        // The state passes through START and ends at SCAN, which is what other code sees.
        protocol.state = AirFlySenderProtocol.SenderState.START;
        protocol.state = AirFlySenderProtocol.SenderState.SCAN;
    }

    /**
     * Applies the stored settings to a running screen cast: it restarts the video recorder, then
     * starts or stops audio to match mAudioSourceType. Outside CAST_START_SCREEN it does nothing.
     */
    private void applyRecorderFormat() {
        if (mCurCastState != CastState.CAST_START_SCREEN) {//只在录屏投屏时处理
            return;
        }
        if (mScreenRecorder != null) {
            mScreenRecorder.bitRate = mVideoBitrate;
            //这里针对帧率进行配置
            if (mVideoFrameRate > 0) {
                mScreenRecorder.frameRate = mVideoFrameRate;
            }
            mScreenRecorder.targetWidth = mVideoResolutionWidth;
            mScreenRecorder.targetHeight = mVideoResolutionHeight;
            mScreenRecorder.restart();
        }
        //没有录音时按需开始录音；原先有录音但现在设置了NONE，则停止当前的record
        if (mAudioRecorder == null) {
            if (mAudioSourceType != AudioSourceType.NONE) {
                Log.i(TAG, "resetFormat: start");
                startAudioRecord();
            }
        } else {
            if (mAudioSourceType == AudioSourceType.NONE) {
                Log.i(TAG, "resetFormat: stop");
                stopMicAudioRecord();
            }
        }
    }

    /**
     * Clamps the wait between frames to at most 5000 ms, but never below the recorder's frame
     * interval. For example, a delay of 8000 with a 33 ms interval gives 5000, and a delay of 10
     * gives 33.
     */
    private void setRecorderDelay(long delay) {

        if (mScreenRecorder != null) {
            mScreenRecorder.frameWaitMs = Math.max(Math.min(delay, 5000), mScreenRecorder.frameIntervalMs);
        }
    }

    /**
     * Dispatches protocol events: an interval change is posted so the recorder is touched only on
     * the worker thread, a Bluetooth name is applied on the calling thread, and other codes are
     * ignored.
     */
    private void postEventFromNative(int what, int arg1, long arg2, String name) {
        switch (what) {
            case EVENT_WHAT_CHANGE_INTERVALS:
                mHandlerMain.post(() -> setRecorderDelay(arg2));
                break;
            case EVENT_WHAT_SET_BLUETOOTH_NAME:
                mBtA2dpSourceManager.setSinkDeviceName(name);
                break;
        }
    }

    private void notifyConnectFailure() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    /**
     * Runs on the worker thread at background priority; it connects with an empty secure code, and
     * a result of 0 means success.
     */
    private void startImageCast() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        Log.i(TAG, "startCast: connect...");
        int result = mSenderProtocol.connectReceiver(mReceiverName, "");
        if (result == 0) {
            Log.i(TAG, "startCast: connect success");
            mSenderProtocol.state = AirFlySenderProtocol.SenderState.IMAGE_ATTACHED;
            mExternalCallback.post(this::notifyConnectSucceeded);
            setCastState(CastState.CAST_START_IMAGE);
        } else {
            //暂停发送图片
            mCurCastState = CastState.CAST_STOP;
            //通知上层连接失败
            mExternalCallback.post(this::notifyConnectFailure);
            // Closes the half-opened protocol connection so a later start begins clean.
            mSenderProtocol.sendDisconnectEvent(mReceiverName);
        }
    }

    /**
     * Runs on the worker thread: with no IP it connects by receiver name, otherwise by address,
     * and then builds and starts the recorders.
     */
    private void startScreenCast(String IPAddr, String secureCode, MediaProjection mediaProjection) {

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Log.i(TAG, "sendStartCastScreenEvent: connect...");
        if (IPAddr == null || IPAddr.isEmpty()) {
            int result = mSenderProtocol.connectReceiver(mReceiverName, secureCode);
            if (result != 0) {
                mCurCastState = CastState.CAST_STOP;
                mediaProjection.stop();
                // A result of -2 means the receiver wants a password; any other non-zero code is
                // reported as a failure. The projection is stopped because no recorder will own
                // it.
                if (-2 == result) {
                    //当前需要密码
                    mExternalCallback.post(this::notifyPasswordRequired);
                } else {
                    //其他未知的状况
                    mExternalCallback.post(this::notifyConnectFailedFallback);
                }
                mSenderProtocol.sendDisconnectEvent(mReceiverName); //用来关闭连接协议
                return;
            }
        } else {
            int result = mSenderProtocol.connectReceiverWithIp(mReceiverName, IPAddr, secureCode);
            if (result != 0) {
                mCurCastState = CastState.CAST_STOP;
                mediaProjection.stop();
                if (-2 == result) {
                    //当前需要密码
                    mExternalCallback.post(() -> notifyNeedPassword(IPAddr));
                } else {
                    //其他未知的状况
                    mExternalCallback.post(this::notifyConnectFailedWithReceiver);
                }
                mSenderProtocol.sendDisconnectEvent(mReceiverName);//关闭连接协议
                return;
            }
        }
        //根据config 进行配置,创建ScreenRecorder
        mScreenRecorder = new ScreenRecorder(mContext, mVideoFrameRate);
        mScreenRecorder.bitRate = mVideoBitrate;
        //这里针对帧率进行配置
        if (mVideoFrameRate > 0) {
            mScreenRecorder.frameRate = mVideoFrameRate;
        }
        mScreenRecorder.targetWidth = mVideoResolutionWidth;
        mScreenRecorder.targetHeight = mVideoResolutionHeight;
        // Drops any other projection already held by the recorder so only the caller's one stays
        // active.
        MediaProjection old = mScreenRecorder.mediaProjection;
        if (old != null && old != mediaProjection) {
            old.stop();
        }
        mScreenRecorder.mediaProjection = mediaProjection;

        // The listener is set before start() so the first encoded frames are not lost.
        mScreenRecorder.listener = this::sendVideoFrame;
        mScreenRecorder.start();

        // Audio starts after video; with AudioSourceType NONE this call returns at once.
        startAudioRecord();
        mExternalCallback.post(this::notifyConnected);
        // Moving to CAST_START_SCREEN also takes the wake lock.
        setCastState(CastState.CAST_START_SCREEN);

    }

    /**
     * Width and height are read from the codec's current output format on every frame, so a
     * resolution change from resetFormat is reported with the frames that follow it.
     */
    private void sendVideoFrame(ByteBuffer frame) {
        try {
            MediaFormat outputFormat = mScreenRecorder.videoCodec.getOutputFormat();
            mSenderProtocol.sendVideoFrame(mReceiverName, frame,
                    outputFormat.getInteger(MediaFormat.KEY_WIDTH), outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
        } catch (Exception e) {
            // Any exception stops the cast; notifyConnectFailedAsync then serves as the
            // DisconnectListener, so the app receives onConnectFail with mReceiverName.
            sendStopCastEvent(this::notifyConnectFailedAsync);
        }
    }

    private void sendAudioFrame(ByteBuffer frame) {
        try {
            mSenderProtocol.sendAudioFrame(mReceiverName, frame);
        } catch (Exception e) {
            //设备失连: as with video, the cast stops and onConnectFail is reported
            sendStopCastEvent(this::notifyConnectFailedAsync);
        }
    }

    private void notifyConnectSucceeded() {
        mExternalCallback.onConnect(mReceiverName);
    }

    /**
     * Matches the DisconnectListener signature and posts the failure again through the callback.
     */
    private void notifyConnectFailedAsync(String s) {
        mExternalCallback.post(() -> notifyConnectFailed(s));
    }

    private void notifyConnectFailed(String s) {
        mExternalCallback.onConnectFail(s);
    }

    private void notifyPasswordRequired() {
        mExternalCallback.onNeedPassword();
    }

    private void notifyConnectFailedWithReceiver() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    private void notifyConnectFailedFallback() {
        mExternalCallback.onConnectFail(mReceiverName);
    }

    private void notifyConnected() {
        mExternalCallback.onConnect(mReceiverName);
    }

    private void notifyNeedPassword(String IPAddress) {
        mExternalCallback.onNeedPassword(IPAddress);
    }

    /**
     * Runs on the worker thread and tears down according to the current state; only a started cast
     * sends a disconnect to the receiver and notifies the DisconnectListener.
     */
    private void stopCast() {
        //判断cast state
        switch (mCurCastState) {
            case CAST_START_IMAGE:
                break;
            case CAST_START_SCREEN:
                // Listeners are detached before stopping, so frames that arrive during teardown
                // are no longer passed to the protocol.
                mScreenRecorder.listener = null;
                if (mAudioRecorder != null) {
                    mAudioRecorder.listener = null;
                }
                mScreenRecorder.stop();
                mScreenRecorder = null;
                if (mAudioRecorder != null) {
                    stopMicAudioRecord();
                }
                break;
            case CAST_SETTING:
            case CAST_STOP:
            // A queued start was already removed by sendStopCastEvent, so resetting to CAST_STOP
            // frees the start guard; the DisconnectListener is not called on this path.
            default:
                setCastState(CastState.CAST_STOP);
                return;
        }


        if (mSenderProtocol != null) {
            mSenderProtocol.sendDisconnectEvent(mReceiverName);
        }

        // The listener stored by sendStopCastEvent is told through the callback after the
        // disconnect is sent.
        mExternalCallback.post(this::notifyCastStopped);
        setCastState(CastState.CAST_STOP);
    }

    private void notifyCastStopped() {
        if (mDisconnectListener != null) {
            mDisconnectListener.onDisconnect(mReceiverName);
        }
    }

    /**
     * Runs on the worker thread and sends only during an image cast; the whole file is read into
     * memory first.
     */
    private void doSendImageFile(String imagePath, int cmd) {
        if (mCurCastState != CastState.CAST_START_IMAGE) {
            return;
        }
        ByteBuffer byteBuffer = null;
        try {
            byteBuffer = fileToByteBuffer(imagePath);
        } catch (IOException e) {
            // An unreadable image is skipped; the cast goes on.
            e.printStackTrace();
            return;
        }
        try {
            Log.w(TAG, "sendImageFile: " + byteBuffer + "uuid: " + cmd);
            mSenderProtocol.sendImageFile(mReceiverName, byteBuffer, cmd);
        } catch (Exception e) {
            // A failed send stops the cast through sendStopCastEvent, which also clears any queued
            // image sends.
            sendStopCastEvent(this::onImageSendStopped);
        }
    }

    private void onImageSendStopped(String from) {
        mExternalCallback.post(this::notifyDisconnected);
    }

    private void notifyDisconnected() {
        if (mDisconnectListener != null) {
            mDisconnectListener.onDisconnect(mReceiverName);
        }
    }

    ///对外的接口
    public Boolean isCastingScreen() {
        return mCurCastState == CastState.CAST_START_SCREEN;
    }

    public Boolean isCastingPhoto() {
        return mCurCastState == CastState.CAST_START_IMAGE;
    }


    /**
     * CAST_SETTING counts as not running, so this is false while a connect is in progress.
     */
    public Boolean isRunning() {
        return isCastingPhoto() || isCastingScreen();
    }

    /**
     * Only stored here and read back by isWithBtAudioOpen.
     */
    public void setIsWithBtAudioOpen(boolean isWithBtAudioOpen) {
        mIsWithBtAudioOpen = isWithBtAudioOpen;
    }

    public boolean isWithBtAudioOpen() {
        return mIsWithBtAudioOpen;
    }

    @NonNull
    public static AirFlyCastSender createCastSender(Context context, Callback callback) {
        return new AirFlyCastSender(context, callback);
    }

    public static String getVersion() {
        return "v0.7.6";
    }

    public static String getSDKVersionName() {
        return AirFlySenderProtocol.nativeGetVersionName();
    }

    /**
     * Calls the protocol on the caller's thread with the current IPv4 address, which stays null
     * until a network callback has found one.
     */
    @Nullable
    public QrCodeResBean resolveQrCode(String qrcode) {
        return mSenderProtocol.nativeResolveQrCode(qrcode, mCurIpAddress);
    }

    public void setDoScan(boolean isScan) {
        mSenderProtocol.nativeSetDoScan(isScan);
    }

    /**
     * Stores the listener, then asks the protocol to repost its results; names arrive through the
     * listener installed in setupProtocol.
     */
    @WorkerThread
    public void sendScanEvent(GetReceiverListener listener) {
        this.mGetReceiverListener = listener;
        mSenderProtocol.postScanResult();
    }

    /**
     * Ignored unless the state is CAST_STOP. Setting CAST_SETTING before posting makes a second
     * call return at the guard even while the first is still queued.
     */
    @WorkerThread
    public void sendStartCastImageEvent(String receiverName) {
        //只有在停止状态下才开始连接
        if (mCurCastState != CastState.CAST_STOP) {
            return;
        }
        if (receiverName == null) {
            throw new RuntimeException("Need receiverName.");
        }
        this.mReceiverName = receiverName;
        mCurCastState = CastState.CAST_SETTING;
        mHandlerMain.post(this::startImageCast);
    }

    /**
     * Null arguments throw before the state check. When a cast is already active, the projection
     * is stopped because the caller handed it over. A null or empty IPAddr means connecting by
     * name.
     */
    @WorkerThread
    public void sendStartCastScreenEvent(MediaProjection mediaProjection, String receiverName, String IPAddr, String secureCode) {

        if (mediaProjection == null || receiverName == null) {
            throw new RuntimeException("Need mediaProjection, receiverName.");
        }

        if (mCurCastState != CastState.CAST_STOP) { //既然是已经是开始状态，则后续不用了,避免刷新状态
            mediaProjection.stop();
            return;
        }
        this.mReceiverName = receiverName;
        mCurCastState = CastState.CAST_SETTING;
        mHandlerMain.post(() -> startScreenCast(IPAddr, secureCode, mediaProjection));
    }

    /**
     * Posted, so the settings are applied in order with other work on the worker thread.
     */
    public void resetFormat() {
        mHandlerMain.post(this::applyRecorderFormat);
    }

    /**
     * The state check happens when the task runs, not when it is posted.
     */
    @WorkerThread
    public void sendImageFile(String imagePath, int cmd) {
        mHandlerMain.post(() -> doSendImageFile(imagePath, cmd));

    }

    /**
     * Dropping every pending task, including queued starts, image sends, format resets and
     * interval changes, leaves this stop as the next task. A later call replaces the listener.
     */
    @WorkerThread
    public void sendStopCastEvent(DisconnectListener listener) {
        //清除队列中未处理的消息，只保留一次停止
        mDisconnectListener = listener;
        mHandlerMain.removeCallbacksAndMessages(null);
        mHandlerMain.post(this::stopCast);
    }

    /**
     * Order matters: the stop clears the queue, then the release runs after it and quits the
     * thread, which join waits for. Calling this on the worker thread itself would block forever
     * in join.
     */
    public void destroy() {
        sendStopCastEvent(null);
        mHandlerMain.post(this::releaseResources);
        try {
            // 等待线程结束
            mHandlerThreadMain.join();
            mHandlerThreadMain = null;
            mHandlerMain = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interruption while waiting ends the whole process.
            System.exit(0);
        }
        mBtA2dpSourceManager.doDisconnect();
        mBtA2dpSourceManager.destroy();
    }

    public BtA2dpSourceManager getBtA2dpSourceManager() {
        return mBtA2dpSourceManager;
    }

    /**
     * An earlier destroy sets mHandlerMain to null, which keeps the release from running twice.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (mHandlerMain != null) destroy();
    }

    /*audio*/

    //开始录音
    private void startAudioRecord() {
        if (mAudioSourceType == AudioSourceType.NONE) {
            return;
        }

        //开始录音
        mAudioRecorder = new AacEncoder(mContext);
        mAudioRecorder.listener = this::sendAudioFrame;
        mAudioRecorder.start();
    }

    //麦克风停止录音
    private void stopMicAudioRecord() {
        mAudioRecorder.stop();
        mAudioRecorder = null;
    }

    /**
     * Both cast states take the wake lock and CAST_STOP releases it, while CAST_SETTING leaves it
     * as it is. Without a wake lock only the state changes.
     */
    private void setCastState(CastState state) {
        mCurCastState = state;
        if (mWakeLock == null) {
            return;
        }
        switch (mCurCastState) {
            case CAST_START_SCREEN:
                mWakeLock.acquire();
                break;
            case CAST_START_IMAGE:
                mWakeLock.acquire();
                break;
            case CAST_STOP:
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                break;
        }
    }

    //辅助方法
    public static ByteBuffer fileToByteBuffer(String filePath) throws IOException {
        ByteBuffer buffer = null;

        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
        FileInputStream f = null;
        FileChannel ch = null;
        try {
            f = new FileInputStream(file);
            ch = f.getChannel();
            buffer = ByteBuffer.allocate((int) ch.size());
            // The loop ends when the buffer is full, where read returns 0, or at end of stream,
            // where it returns -1.
            while ((ch.read(buffer)) > 0) {
            }
            // flip sets the limit to the bytes read and rewinds, so the receiver of the buffer
            // reads from the start.
            buffer.flip();
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so doSendImageFile skips the image.
            throw e;
        } finally {
            // Close errors are only logged, so a fully read buffer is still returned.
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

}
