/*
 * Runs as a foreground service that owns one AirFlyCastSender and drives it from broadcasts. A
 * start-cast broadcast carries the screen-capture grant and the chosen receiver, and the sender's
 * callback reports connect, failure and password needs back as broadcasts. NOTICE_CONNECT and
 * NOTICE_DISCONNECT are both sent and received here, so connection events also refresh the
 * notification and the Bluetooth audio link through the same receiver. The notification offers
 * exit and, once connected, stop; both come back as broadcasts to this receiver. Bound clients get
 * the sender through the Binder.
 */
package com.quadator.kneura;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.alrelin.android.sender0aar.AirFlyCastSender;

import java.util.Objects;

public class CastSenderService extends Service {
    private static final String TAG = "CastSenderService";
    /**
     * Handles only the actions added to the filter in onCreate. The fail and password notices this
     * service sends are not in that filter, so only other receivers can act on them.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: Service receive broadcast action: " + action);
            if (action == null) {
                return;
            }
            switch (action) {
                case Common.Action.START_CAST_SCREEN: {
                    Log.d(TAG, "onReceive: start cast screen 1");
                    // The result code and data are the pair returned by the screen-capture
                    // consent; a missing code reads as 0.
                    int resultCode = intent.getIntExtra(Common.Extra.RESULT_CODE, 0);
                    Intent data = intent.getParcelableExtra(Common.Extra.DATA);
                    String receiverName = intent.getStringExtra(Common.Extra.SELECT_RECEIVER);
                    String receiverIpAddress = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR);
                    String password = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_PASSWORD);
                    MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    if (manager != null) {
                        // The projection is built here from that grant and handed to the sender
                        // with the receiver name, address and password; the address and password
                        // may be null.
                        MediaProjection mediaProjection = manager.getMediaProjection(resultCode, data);
                        // Without a projection or a receiver name nothing is cast; only a stack
                        // trace is printed.
                        if (mediaProjection != null && receiverName != null) {
                            Log.e("snssns", "ediaProjection - " + mediaProjection + " receiverName - " + receiverName);
                            mAirFlyCastSender.sendStartCastScreenEvent(mediaProjection, receiverName, receiverIpAddress, password);
                            Log.d(TAG, "onReceive: start cast screen 2");
                        } else {
                            new Exception().printStackTrace();
                        }
                    } else {
                        new Exception().printStackTrace();
                    }
                    Log.d(TAG, "onReceive: start cast screen 3");
                    break;
                }
                case Common.Action.STOP_CAST: {
                    // Once the sender reports the stop, NOTICE_DISCONNECT is broadcast. It comes
                    // back to this receiver, which removes the stop button and disconnects
                    // Bluetooth audio.
                    mAirFlyCastSender.sendStopCastEvent((callStatus) -> {
                        sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT));
                    });
                    break;
                }
                case Intent.ACTION_SCREEN_OFF: {
                    // Nothing to do when the screen turns off.
                    break;
                }
                // Sent by mCallback.onConnect. The notification gains its stop action, and
                // Bluetooth audio is connected only when the sender has it enabled.
                case Common.Action.NOTICE_CONNECT: {
                    showNotification(true);
                    if (mAirFlyCastSender.isWithBtAudioOpen()) {
                        mAirFlyCastSender.getBtA2dpSourceManager().doConnect();
                    }
                    break;
                }
                // Disconnects Bluetooth audio without the enabled check that the connect case
                // uses.
                case Common.Action.NOTICE_DISCONNECT: {
                    showNotification(false);
                    mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
                    break;
                }
                case Common.Action.EXIT_SERVICE: {
                    Log.d(TAG, "onReceive: exit");
                    // Ends the service, which leads to onDestroy and so to process exit.
                    stopSelf();
                    break;
                }
                default: {
                    Log.i(TAG, "onReceive: " + action);
                    break;
                }
            }
        }
    };
    private AirFlyCastSender mAirFlyCastSender;

    /**
     * Returned to every bound client; see Binder below.
     */
    private Binder mBinder = new Binder();

    /**
     * The receiver must be registered before any broadcast arrives. On Android 13 and later it is
     * registered as not exported, before that it asks senders for this app's signature permission,
     * so only this app can send these actions.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Common.Action.START_CAST_SCREEN);
        intentFilter.addAction(Common.Action.STOP_CAST);
        intentFilter.addAction(Common.Action.NOTICE_CONNECT);
        intentFilter.addAction(Common.Action.NOTICE_DISCONNECT);
        intentFilter.addAction(Common.Action.EXIT_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter, Common.PERMISSION, null);
        }
        // mCallback is already set here because field initializers run when the service object is
        // constructed, before onCreate.
        mAirFlyCastSender = AirFlyCastSender.createCastSender(this, mCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");

        // Every start call re-posts the notification in its disconnected form and puts the service
        // in the foreground.
        showNotification(false);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built with the main looper. Each failure path also resets the notification to disconnected
     * and, except network loss, disconnects Bluetooth audio.
     */
    private AirFlyCastSender.Callback mCallback = new AirFlyCastSender.Callback(Looper.getMainLooper()) {
        @Override
        public void onConnect(String receiverName) {
            Log.d(TAG, "onGetReceiverName: ");
            sendBroadcast(new Intent(Common.Action.NOTICE_CONNECT));
        }

        @Override
        public void onNetworkDisconnect(String receiverName) {
            Log.d(TAG, "onNetworkDisconnect: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_NETWORK_FAIL));
        }

        @Override
        public void onConnectFail(String receiverName) {
            Log.d(TAG, "onConnectFail: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_CONNECT_FAIL));
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }

        @Override
        public void onNeedPassword() {
            Log.d(TAG, "onNeedPassword: ");
            showNotification(false);
            sendBroadcast(new Intent(Common.Action.NOTICE_NEED_PASSWORD));
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }

        // The broadcast carries the receiver address in SELECT_RECEIVER_IP_ADDR, the same extra
        // the start request uses.
        @Override
        public void onNeedPassword(String ipAddress) {
            Log.d(TAG, "onNeedPassword: IP-Direct");
            showNotification(false);
            Intent intent = new Intent();
            intent.setAction(Common.Action.NOTICE_NEED_PASSWORD);
            intent.putExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR, ipAddress);
            sendBroadcast(intent);
            mAirFlyCastSender.getBtA2dpSourceManager().doDisconnect();
        }
    };

    /**
     * Creating a channel whose id already exists does not add a second one, so calling this on
     * every notification update keeps a single channel.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(service).createNotificationChannel(chan);
        return channelId;
    }

    void showNotification(boolean connected) {
        Notification.Builder builder;
        // Notification channels exist only from Android 8.0; earlier versions use the builder
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "CastSenderService";
            String channelName = "cast screen";
            NOTIFICATION_CHANNEL_ID = createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName);
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_round)
                .setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Casting screen");
        if (connected) {
            Intent intentStop = new Intent(Common.Action.STOP_CAST);
            PendingIntent stopIntent = PendingIntent.getBroadcast(getApplicationContext(), 11, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_action_stop, getString(R.string.action_stop), stopIntent);
        }
        Intent intentExit = new Intent(Common.Action.EXIT_SERVICE);
        PendingIntent exitIntent = PendingIntent.getBroadcast(getApplicationContext(), 10, intentExit, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_exit, getString(R.string.action_exit), exitIntent);

        // Uses the same id 1 on every call, so each call replaces the one notification rather than
        // adding another.
        startForeground(1, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        // Releases the sender before unregistering the receiver, then System.exit ends the whole
        // process, not just this service.
        mAirFlyCastSender.destroy();
        unregisterReceiver(mBroadcastReceiver);
        System.exit(0);
    }

    /**
     * getSender is package-private, so only code in this package can reach the sender through the
     * bound binder.
     */
    class Binder extends android.os.Binder {
        AirFlyCastSender getSender() {
            return mAirFlyCastSender;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sender exists only after onCreate. On a configuration change such as rotation, its
        // format is reset.
        if (mAirFlyCastSender != null) {
            mAirFlyCastSender.resetFormat();
        }
    }
}
