/*
 * Lets the user pick a cast receiver, pair with it and start or stop screen casting through a
 * bound CastSenderService. onCreate wires the buttons and the receiver list, then initFromService
 * registers a broadcast receiver for the service's notices, starts the service if needed and binds
 * to it. Once the binder arrives, each scan first pushes the video and audio settings into the
 * sender, and showReceiver feeds the results to the list adapter. A cast goes from
 * sendConnectRequest to the system screen-capture consent, then onActivityResult broadcasts
 * START_CAST_SCREEN with the selected receiver. The NOTICE_* broadcasts handled by
 * mBroadcastReceiver then drive setConnected, which persists the status and updates the cast
 * button. The mSelectDevice* fields hold one shared selection, written by list selection, the QR
 * scan, the password dialog and onResume.
 */
package com.quadator.kneura;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadator.kneura.activity.HomeFragment;
import com.quadator.kneura.activity.QrJoinClassActivity;
import com.quadator.kneura.adapter.DeviceListAdapter;
import com.quadator.kneura.networkhelper.FileTransferHelper;
import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;
import com.alrelin.android.sender0aar.AirFlyCastSender;
import com.alrelin.android.sender0aar.BtA2dpSourceManager;
import com.alrelin.android.sender0aar.QrCodeResBean;

import java.util.HashMap;
import java.util.List;

/**
 * Implements IDeviceSelectCallback, and the list adapter is built with this activity, so
 * onDeviceSelected records the receiver chosen in the list.
 */
public class AirFlyMainActivity extends FragmentActivity implements IDeviceSelectCallback {

    private static final String TAG = "AirFlyMainActivity";
    /**
     * These request codes are passed to startActivityForResult; media projection and QR scan
     * results are told apart by them in onActivityResult.
     */
    private final int REQUEST_MEDIA_PROJECTION = 4;
    private final int REQUEST_CODE_QRCODE_SCAN = 2;
    private final int REQUEST_BLUETOOTH_ENABLE = 3;
    /**
     * Created lazily by showConnectWaitView and reused for every later show and dismiss.
     */
    private ProgressDialog mWaitingDialog;
    /**
     * Null until onServiceConnected runs; every call into the sender goes through this binder.
     */
    private CastSenderService.Binder mServiceBinder;
    /**
     * Set right after bindService in initFromService; onDestroy reads it to decide whether to
     * unbind and unregister.
     */
    private boolean mServiceBound;
    /**
     * The current selection is read when START_CAST_SCREEN is broadcast; the password is empty for
     * direct and QR casts and holds the user's text after a password prompt.
     */
    private String mSelectDeviceName;
    private String mSelectDeviceIpAddress;
    private String mSelectDevicePassword;

    /**
     * Changed only through setConnected, so the stored casting status and the button icon always
     * follow it.
     */
    private boolean mConnected = false;
    // True until the first password prompt for the selected device
    private boolean mIsNewConnectTry = true;

    private DeviceListAdapter mDeviceListAdapter;
    private RecyclerView mRecyclerView;
    private ImageView mRotateView;
    private TextView mPairBtn;
    /**
     * The single fragment instance that addHomeFragment adds and hideHomeFragment removes.
     */
    private HomeFragment mHomeFragment = new HomeFragment();

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Every state change also dismisses the wait dialog, so any NOTICE_* result ends the
     * "Connecting" wait.
     */
    void setConnected(boolean connected) {
        mConnected = connected;
        SharePrefHelper.getInstance(this).setCastingStatus(mConnected);
        showConnectWaitView(false);
        if (connected) {
            mConnectStatusModel.setConnectionId(R.drawable.cast_selected); // Change the image when connected
        } else {
            mConnectStatusModel.setConnectionId(R.drawable.cast_unselected); // Change the image when disconnected
            FileTransferHelper.getInstance().enableWifiTouchBack(null, this, false, true, false);
        }
        // The icon id is read back from the model, so the button shows whatever setConnectionId
        // just stored.
        imageButtonCastScreen.setBackground(getDrawable(mConnectStatusModel.getConnectionId())); // Update the cast button image
    }

    /**
     * The dialog cannot be cancelled by the user; only a later call with false, which setConnected
     * makes, closes it.
     */
    void showConnectWaitView(boolean show) {
        if (mWaitingDialog == null) {
            mWaitingDialog = new ProgressDialog(this);
            mWaitingDialog.setIndeterminate(true);
            mWaitingDialog.setCancelable(false);
        }
        if (show) {
            mWaitingDialog.setTitle("Connecting");
            // The name is read when the dialog is shown, so the selection must be set before
            // onActivityResult calls this.
            mWaitingDialog.setMessage("Connected to" + mSelectDeviceName + "...");
            mWaitingDialog.show();
        } else {
            mWaitingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skip setup when the activity was brought to front: the running one stays in use
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main_airfly);
        // Update full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.imageButtonSetting).setOnClickListener(__ ->
                startActivity(new Intent(getApplicationContext(), SettingActivity.class)));

        // QR join: camera permission is requested first; on grant the scanner opens for a result
        // handled under REQUEST_CODE_QRCODE_SCAN. TipInfo carries the dialog title, message and
        // button texts from resources.
        findViewById(R.id.imageButtonQrScan).setOnClickListener(view -> {
            String[] PERMISSIONS = {Manifest.permission.CAMERA};
            PermissionsUtil.TipInfo info = new PermissionsUtil.TipInfo(getString(R.string.main_dialog_permission__title),
                    getString(R.string.main_dialog_permission_camera_msg),
                    getString(R.string.main_dialog_permission_btn_cancel),
                    getString(R.string.main_dialog_permission_btn_setting));
            PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
                @Override
                public void permissionGranted(@NonNull String[] permissions) {
                    startActivityForResult(new Intent(getApplicationContext(), QrJoinClassActivity.class), REQUEST_CODE_QRCODE_SCAN);
                }

                @Override
                public void permissionDenied(@NonNull String[] permissions) {
                    Toast.makeText(AirFlyMainActivity.this, getString(R.string.main_toast_open_camera_failed), Toast.LENGTH_SHORT).show();
                }
            }, PERMISSIONS, true, info);
        });

        imageButtonCastScreen = findViewById(R.id.imageButtonCastScreen);
        imageButtonCastScreen.setOnClickListener(__ -> handleCastBtnClick());

        // Casting images needs READ_EXTERNAL_STORAGE before startImageViewActivity runs.
        findViewById(R.id.imageButtonCastImage).setOnClickListener(__ ->
                PermissionsUtil.requestPermission(getApplicationContext(), new PermissionListener() {
                    @Override
                    public void permissionGranted(@NonNull String[] permissions) {
                        startImageViewActivity();
                    }

                    @Override
                    public void permissionDenied(@NonNull String[] permissions) {
                        Toast.makeText(AirFlyMainActivity.this, "No permission!", Toast.LENGTH_SHORT).show();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE)
        );

        findViewById(R.id.imageButtonExit).setOnClickListener(__ -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Exit application")
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                        // EXIT_SERVICE is limited to this package, and mBroadcastReceiver also
                        // listens for it and calls finish, so the same broadcast closes this
                        // screen.
                        sendBroadcast(new Intent(Common.Action.EXIT_SERVICE)
                                .setPackage(getPackageName()));
                        dialog.dismiss();
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) ->
                            dialog.dismiss());
            builder.create().show();
        });

        mRotateView = findViewById(R.id.roter_view);

        mPairBtn = findViewById(R.id.pair_btn);
        mPairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pairing needs both a non-empty IP and a non-empty name. The selection is saved
                // through SharePrefHelper before the home fragment is shown.
                if (mSelectDeviceIpAddress == null || mSelectDeviceIpAddress.isEmpty() ||
                        mSelectDeviceName == null || mSelectDeviceName.isEmpty()) {
                    Toast.makeText(AirFlyMainActivity.this, "Please select a device", Toast.LENGTH_LONG).show();
                    return;
                }

                SharePrefHelper.getInstance(AirFlyMainActivity.this).putDeviceIP(mSelectDeviceIpAddress);
                SharePrefHelper.getInstance(AirFlyMainActivity.this).putDeviceName(mSelectDeviceName);
                addHomeFragment();
            }
        });

        findViewById(R.id.refresh_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReceiverList();
            }
        });

        mRecyclerView = findViewById(R.id.device_list);
        // The adapter gets this activity as its selection callback.
        mDeviceListAdapter = new DeviceListAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mDeviceListAdapter);

        // Called last, after all views exist, because onServiceConnected and the broadcasts call
        // setConnected, which uses imageButtonCastScreen.
        initFromService();
    }

    /**
     * Toggles by state. When not connected it applies the current settings and rescans. When
     * connected it stops the cast, and the stop callback broadcasts NOTICE_DISCONNECT, which
     * mBroadcastReceiver turns into setConnected(false). It never starts a cast; startCast does.
     */
    public void handleCastBtnClick() {
        // mServiceBinder is set only after the bind completes; a click before onServiceConnected
        // does nothing.
        if (mServiceBinder == null) {
            return;
        }
        if (!isConnected()) {
            getPreferences();
            mServiceBinder.getSender().sendScanEvent(rcvList -> {
                showReceiver(rcvList);
            });
        } else {
            mServiceBinder.getSender().sendStopCastEvent(result -> {
                sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT)
                        .setPackage(getPackageName()));
            });
        }
    }

    /**
     * Flips the label between the pair and unpair strings by comparing the current text, ignoring
     * case, with the unpair label, and sets the matching background color.
     */
    private void setPairBtnStatus(){
        if (mPairBtn.getText().toString().equalsIgnoreCase(getResources().getString(R.string.unpair_label))) {
            mPairBtn.setText(getResources().getText(R.string.pair_label));
            mPairBtn.setBackgroundColor(getResources().getColor(R.color.splashColor));
        } else {
            mPairBtn.setText(getResources().getText(R.string.unpair_label));
            mPairBtn.setBackgroundColor(getResources().getColor(R.color.disconnect));
        }
    }

    private void addHomeFragment(){
        // Adding an instance that is already added makes FragmentManager throw; the guard lets
        // onResume and the pair button both call this repeatedly.
        if (!mHomeFragment.isAdded() && !mHomeFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().add(R.id.home_fragment, mHomeFragment, "HomeActivity").commit();
        }
    }

    private void hideHomeFragment(){
        // Stop connection status updates before removing the fragment
        mConnectStatusModel.removeConnectionStatusCallback();
        // Once the fragment is removed, the pair button is shown again so the user can pair anew.
        getSupportFragmentManager().beginTransaction().remove(mHomeFragment).commit();
        showPairButton();
    }

    private ImageButton imageButtonCastScreen;

    @Override
    protected void onResume() {
        super.onResume();
        // setFillAfter keeps the rotation's final transform once the animation ends.
        Animation anim = AnimationUtils.loadAnimation(AirFlyMainActivity.this, R.anim.roter_anim);
        anim.setFillAfter(true);
        mRotateView.startAnimation(anim);
        // The first scan is delayed by two seconds, giving bindService time to deliver the binder
        // that loadReceiverList needs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadReceiverList();
            }
        }, 2000);

        // Restores a saved pairing. When the IP value, name and paired IP are all non-null, the
        // selection is refilled and the home fragment is shown. The casting status read here is
        // only logged.
        String castIP = SharePrefHelper.getInstance(AirFlyMainActivity.this).getDecimalIP();
        String deviceName = SharePrefHelper.getInstance(AirFlyMainActivity.this).getPairedDeviceName();
        String IPAddress = SharePrefHelper.getInstance(AirFlyMainActivity.this).getPairedDeviceIP();
        boolean castingStatus = SharePrefHelper.getInstance(AirFlyMainActivity.this).getCastingStatus();

        Log.e("sns", "onresume Device: " + deviceName);
        Log.e("sns", "onresume castIP: " + castIP);
        Log.e("sns", "onresume IP: " + IPAddress);
        Log.e("sns", "onresume stst: " + castingStatus);

        if (castIP != null && deviceName != null && IPAddress != null) {
            mSelectDeviceName = deviceName;
            mSelectDeviceIpAddress = IPAddress;
            addHomeFragment();
        }

    }

    /**
     * Skipped while a cast is running, so the receiver list is not rescanned during a cast.
     */
    private void loadReceiverList() {
        // Nothing to scan with until the service connection has delivered the binder.
        if (!isConnected() && mServiceBinder != null) {
            getPreferences();

            mServiceBinder.getSender().sendScanEvent(rcvList -> {
                showReceiver(rcvList);
            });
        }
    }

    /**
     * When the screen is being cast, the user must confirm stopping it first. Confirming sends the
     * stop event and opens the image list at once, without waiting for the stop callback that
     * broadcasts NOTICE_DISCONNECT.
     */
    final void startImageViewActivity() {
        if (mServiceBinder.getSender().isCastingScreen()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cast_image)
                    .setIcon(R.mipmap.ic_launcher_round)
                    .setMessage(getString(R.string.close_cast_screen_and_cast_image))
                    .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                        mServiceBinder.getSender().sendStopCastEvent(result -> {
                            sendBroadcast(new Intent(Common.Action.NOTICE_DISCONNECT)
                                    .setPackage(getPackageName()));
                        });
                        dialog.dismiss();
                        startActivity(new Intent(getApplicationContext(), ImageViewListActivity.class));
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) ->
                            dialog.dismiss());
            builder.create().show();
        } else {
            startActivity(new Intent(getApplicationContext(), ImageViewListActivity.class));
        }
    }

    /**
     * Copies the settings screen's values into the sender, calling resetFormat after each setter.
     * Defaults are the first resolution and bitrate entries and the third fps entry. Each value is
     * applied only when the binder exists.
     */
    void getPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> resolution = Utils.findIntegerString(pref.getString(getString(R.string.setting_video_resolution),
                getResources().getStringArray(R.array.video_resolution)[0]));
        // Only a two-element result is used. If findIntegerString returns ["1280","720"],
        // setVideoResolution(1280, 720) follows.
        if (resolution.size() == 2 && mServiceBinder != null) {
            mServiceBinder.getSender()
                    .setVideoResolution(Integer.parseInt(resolution.get(0)), Integer.parseInt(resolution.get(1)))
                    .resetFormat();
        }

        // The fps value is parsed whole by Integer.parseInt, so the stored entry must be a plain
        // integer string.
        String fps = pref.getString(getString(R.string.setting_video_fps),
                getResources().getStringArray(R.array.video_fps)[2]);
        if (fps != null && mServiceBinder != null) {
            mServiceBinder.getSender()
                    .setFrameRate(Integer.parseInt(fps))
                    .resetFormat();
        }

        List<String> bitrate = Utils.findIntegerString(pref.getString(getString(R.string.setting_video_bitrate),
                getResources().getStringArray(R.array.video_bitrate)[0]));
        if (!bitrate.isEmpty() && mServiceBinder != null) {
            mServiceBinder.getSender()
                    .setBitrate(Integer.parseInt(bitrate.get(0)) * 1000 * 1000)
                    .resetFormat();
        }

        boolean withAudio = pref.getBoolean(getString(R.string.setting_with_audio), false);
        if (mServiceBinder != null) {
            // The audio switch picks MIC when on and NONE when off.
            mServiceBinder.getSender().setWithAudio(withAudio ? AirFlyCastSender.AudioSourceType.MIC : AirFlyCastSender.AudioSourceType.NONE);
        }

        boolean btAudio = pref.getBoolean(getString(R.string.setting_bluetooth_audio), false);
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setIsWithBtAudioOpen(btAudio);
        }
    }

    /**
     * Each entry is split on '|' and keyed by its third field. For "a|b|c" the key is "c". Entries
     * sharing a key collapse, and the later one wins. An entry with fewer than three fields throws
     * ArrayIndexOutOfBoundsException.
     */
    void showReceiver(String[] rcvList) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < rcvList.length; i++) {
            map.put(rcvList[i].split("\\|")[2], rcvList[i]);
        }

        mDeviceListAdapter.updateDataset(map, false);

        // An empty list leaves the pair button as it was; it is never hidden here.
        if (rcvList.length > 0) {
            mPairBtn.setVisibility(View.VISIBLE);
        }  // Pair Button is displayed when we have a list of receivers

    }

    /**
     * Casts to the currently selected name with a null IP and an empty password, so the stored IP
     * is overwritten with null.
     */
    public void startCast() {
        sendConnectRequest(mSelectDeviceName, null, "");
    }

    /**
     * A different receiver name resets mIsNewConnectTry, so that device's first password prompt
     * says "Need Password". The selection is stored even when already connected. Only when not
     * connected is screen-capture consent requested; the connect itself is broadcast from
     * onActivityResult.
     */
    private void sendConnectRequest(String receiverName, String receiverIpAddress, String pwd) {
        if (mSelectDeviceName != null && !mSelectDeviceName.equals(receiverName)) {
            mIsNewConnectTry = true;
        }
        mSelectDeviceName = receiverName;
        mSelectDeviceIpAddress = receiverIpAddress;
        mSelectDevicePassword = pwd;

        if (!isConnected()) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mediaProjectionManager != null) {
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
            } else {
                Log.w(TAG, "Can't get systemService");
            }
        }
    }

    /**
     * Holds the cast button's drawable id; hideHomeFragment removes its connection status
     * callback.
     */
    public ConnectStatusModel mConnectStatusModel = new ConnectStatusModel();

    private void initFromService() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Common.Action.EXIT_SERVICE);
        filter.addAction(Common.Action.NOTICE_NETWORK_FAIL);
        filter.addAction(Common.Action.NOTICE_CONNECT_FAIL);
        filter.addAction(Common.Action.NOTICE_CONNECT);
        filter.addAction(Common.Action.NOTICE_DISCONNECT);
        filter.addAction(Common.Action.NOTICE_NEED_PASSWORD);
        filter.addAction(BtA2dpSourceManager.ACTION_ENABLE_BLUETOOTH);
        // The receiver is registered before binding, so broadcasts from the service during connect
        // are not missed.
        // Only senders holding this app's signature permission reach it.
        registerReceiver(mBroadcastReceiver, filter, Common.PERMISSION, null);
        if (!Utils.isServiceRunning(this, CastSenderService.class)) {
            Intent intentService = new Intent(this, CastSenderService.class);
            // From Android O on, a service started from the app has to be started as a foreground
            // service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentService);
            } else {
                startService(intentService);
            }
        }
        // The service is started as well as bound, so the unbind in onDestroy does not by itself
        // stop it.
        Intent bindIntent = new Intent(this, CastSenderService.class);
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        mServiceBound = true;
    }

    /**
     * Maps each service notice onto setConnected or a dialog. Unlisted actions fall through the
     * switch with no effect.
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
                case Common.Action.EXIT_SERVICE: {
                    finish();
                    break;
                }
                case Common.Action.NOTICE_NETWORK_FAIL: {
                    Toast.makeText(AirFlyMainActivity.this, "Network disconnect.", Toast.LENGTH_SHORT).show();
                    setConnected(false);
                    break;
                }
                case Common.Action.NOTICE_CONNECT_FAIL: {
                    Toast.makeText(AirFlyMainActivity.this, "Connect fail.", Toast.LENGTH_SHORT).show();
                    setConnected(false);
                    break;
                }
                // The first prompt after a new try says "Need Password". Later prompts say
                // "Password Error" until NOTICE_CONNECT or a different receiver resets the flag.
                // The retry dialog reuses the IP sent in the broadcast.
                case Common.Action.NOTICE_NEED_PASSWORD: {
                    setConnected(false);
                    if (mIsNewConnectTry) {
                        Toast.makeText(context, "Need Password", Toast.LENGTH_SHORT).show();
                        mIsNewConnectTry = false;
                    } else {
                        Toast.makeText(context, "Password Error", Toast.LENGTH_SHORT).show();
                    }
                    String ipAddress = intent.getStringExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR);
                    showPwdDialog(ipAddress);
                    break;
                }
                case Common.Action.NOTICE_CONNECT: {
                    setConnected(true);
                    // A successful connect re-arms the flag, so the next password request counts
                    // as a new try.
                    mIsNewConnectTry = true;
                    break;
                }
                case Common.Action.NOTICE_DISCONNECT: {
                    setConnected(false);
                    break;
                }
                case BtA2dpSourceManager.ACTION_ENABLE_BLUETOOTH: {
                    // Asks the system to turn Bluetooth on, under request code
                    // REQUEST_BLUETOOTH_ENABLE.
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, REQUEST_BLUETOOTH_ENABLE);
                    break;
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            mServiceBinder = (CastSenderService.Binder) service;
            // Syncs mConnected with the sender's real state on bind, so reopening this screen
            // during a cast shows the connected icon.
            setConnected(mServiceBinder.getSender().isCastingScreen());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected: ");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // The consent data and result code are forwarded together with the current selection.
            // The wait dialog stays up until a NOTICE_* broadcast calls setConnected.
            if (resultCode == Activity.RESULT_OK && data != null) {
                showConnectWaitView(true);
                Intent intent = new Intent(Common.Action.START_CAST_SCREEN);
                intent.setPackage(getPackageName());
                intent.putExtra(Common.Extra.DATA, data);
                intent.putExtra(Common.Extra.RESULT_CODE, resultCode);
                intent.putExtra(Common.Extra.SELECT_RECEIVER, mSelectDeviceName);
                intent.putExtra(Common.Extra.SELECT_RECEIVER_IP_ADDR, mSelectDeviceIpAddress);
                intent.putExtra(Common.Extra.SELECT_RECEIVER_PASSWORD, mSelectDevicePassword);
                sendBroadcast(intent);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A refused consent leads to a dialog that can open the app's system settings
                // page.
                showMissingPermissionDialog(getString(R.string.main_dialog_permission_media_projection_msg),
                        getString(R.string.main_toast_media_projection_failed));
            }
        } else if (requestCode == REQUEST_CODE_QRCODE_SCAN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String result = data.getStringExtra("CLASS_URL");
                // The scanned text is parsed by the sender; its name and IP go straight to a
                // connect request with an empty password, which makes them the selection.
                QrCodeResBean bean = mServiceBinder.getSender().resolveQrCode(result);
                String receiverName = bean.getReceiverName();
                String pwd = "";
                sendConnectRequest(receiverName == null ? "" : receiverName, bean.getIpAddress(), pwd);
            } else if (resultCode == 1) {
                showMissingPermissionDialog(getString(R.string.main_dialog_permission_camera_msg),
                        getString(R.string.main_toast_open_camera_failed));
            }
        }

        // A second dispatch, separate from the one above. Successful results for the fragment's
        // capture and picker codes go to HomeFragment's static helper: code 233 to onPhotoPicked
        // and code 234 to onDocumentPicked.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case HomeFragment.REQUEST_IMAGE_CAPTURE: {
                    if (resultCode == RESULT_OK && HomeFragment.mPhotoFile != null) {
                        HomeFragment.mFilePickerHelper.sendImageToServer(HomeFragment.mPhotoFile);
                    }
                    break;
                }
                case 233: {
                    HomeFragment.mFilePickerHelper.onPhotoPicked(data);
                    break;
                }
                case 234: {
                    HomeFragment.mFilePickerHelper.onDocumentPicked(data);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed is reported as a leaked window, so
        // it is dismissed here.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        // Unbinding whenever initFromService asked to bind, even if no binder has arrived; an
        // activity brought to front skipped initFromService and has nothing to undo.
        if (mServiceBound) {
            unbindService(mServiceConnection);
            unregisterReceiver(mBroadcastReceiver);
        }

        Log.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onStart() {
        // Scanning is switched on with visibility. On the first start the binder has not arrived
        // yet, so nothing happens.
        super.onStart();
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setDoScan(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning pauses while the screen is not visible.
        if (mServiceBinder != null) {
            mServiceBinder.getSender().setDoScan(false);
        }
    }

    // Misc

    private void showPwdDialog(final String receiverIpAddress) {
        // Confirming resends the connect request for the current name, the broadcast IP and the
        // trimmed password, which asks for screen-capture consent again.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_main_password, null, false);
        final EditText etPwd = view.findViewById(R.id.et_main_dialog_password_value);
        AlertDialog pwdDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        view.findViewById(R.id.btn_main_dialog_password_confirm).setOnClickListener(v -> {
            String pwd = etPwd.getText().toString().trim();
            sendConnectRequest(mSelectDeviceName, receiverIpAddress, pwd);
            pwdDialog.dismiss();
        });
        view.findViewById(R.id.btn_main_dialog_password_clear).setOnClickListener(v -> {
            etPwd.setText("");
        });
        pwdDialog.show();
    }

    /**
     * The dialog cannot be cancelled. Cancel shows toastNote, and the settings button opens this
     * app's details page.
     */
    private void showMissingPermissionDialog(String content, String toastNote) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_dialog_permission__title)
                .setMessage(content)
                .setNegativeButton(R.string.main_dialog_permission_btn_cancel, (dialog, which) -> {
                    Toast.makeText(AirFlyMainActivity.this, toastNote, Toast.LENGTH_SHORT).show();
                })
                .setPositiveButton(R.string.main_dialog_permission_btn_setting,
                        (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onDeviceSelected(String receiverName, String receiverIpAddress) {
        mSelectDeviceIpAddress = receiverIpAddress;
        mSelectDeviceName = receiverName;
    }

    /**
     * Clears the saved pairing, then handleCastBtnClick stops a running cast or rescans when idle.
     */
    private void removePairedDevice(){
        SharePrefHelper.getInstance(AirFlyMainActivity.this).removePairedDeviceInfo();
        handleCastBtnClick();
    }

    public void showPairButton(){
        mPairBtn.setVisibility(View.VISIBLE);
    }

    public void hidePairButton(){
        mPairBtn.setVisibility(View.GONE);
    }
}
