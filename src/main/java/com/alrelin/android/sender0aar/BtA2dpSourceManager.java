/*
 * Connects this device as a Bluetooth A2DP source to a sink chosen by its name, as a chain of
 * asynchronous steps. init stores the context, registers a broadcast receiver and requests the
 * A2DP profile proxy. doConnect marks a pending connect and, if the adapter is on, looks for the
 * name among bonded devices; otherwise it broadcasts an enable request. Each later step resumes
 * from a callback: the proxy arriving, the adapter turning on, a discovered device with the
 * matching name being bonded, or that bond completing, each calling tryConnectBtSink again. The
 * proxy, the chosen device and two pending-step flags are the shared state.
 */
package com.alrelin.android.sender0aar;

import cast.sender.media.capture.BluetoothA2dpHelper;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

public class BtA2dpSourceManager {

    public static final String TAG = "BtA2dpSourceManager";
    /**
     * Custom action sent by checkBtEnable to ask for Bluetooth to be turned on; the receiver built
     * in initBroadcastReceiver does not listen for it, so another component has to act on it.
     */
    public static final String ACTION_ENABLE_BLUETOOTH = "com.alrelin.android.sender0aar.enable_bluetooth";

    public Context mContext;
    public BluetoothAdapter mBluetoothAdapter;
    public BroadcastReceiver mBroadcastReceiver;

    /**
     * Null until mProfileListener receives the proxy, and reset to null when that service
     * disconnects; tryConnectBtSink returns early while it is null.
     */
    public BluetoothA2dp mBluetoothA2dp; // to conduct actual A2DP connection
    /**
     * Chosen either from the bonded list in tryConnectBtSink or from an ACTION_FOUND result, and
     * later used for connect, disconnect and bond-state matching.
     */
    public BluetoothDevice mBluetoothSinkDevice; // to store discovered devices

    /**
     * While empty, doConnect returns without starting anything.
     */
    public String mSinkDeviceName = "";
    /**
     * True only between sending the enable request and the next STATE_ON or STATE_OFF broadcast;
     * only STATE_ON with this set resumes the connect.
     */
    public boolean mIsBtEnableChecking = false;
    /**
     * Lets a doConnect issued before the proxy exists be resumed once the proxy arrives.
     */
    public boolean mIsTryingConnectA2dp = false;

    //region Public Methods

    public BtA2dpSourceManager()
    {

    }

    public void setSinkDeviceName(String sinkDeviceName) {
        mSinkDeviceName = sinkDeviceName;
    }

    /**
     * Must run before doConnect and doDisconnect, which throw a RuntimeException while the context
     * is null. The receiver is registered before the adapter check, so it is registered even
     * without Bluetooth, and destroy unregisters it in both cases.
     */
    public void init(Context context)
    {
        mContext = context;

        //init br and intent filter
        initBroadcastReceiver();

        // Get the default Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "init: Bluetooth not supported.");
        }else {
            // The proxy is delivered later to mProfileListener, not returned here.
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
        }
    }

    public void doConnect()
    {
        if (mContext == null) {
            throw new RuntimeException("Please call 'init()' first.");
        }

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "doConnect: Bluetooth not supported.");
            Toast.makeText(mContext, "bluetooth not supported", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mSinkDeviceName.isEmpty()) {
            Log.i(TAG, "doConnect: Receiver is not an A2dp Sink device");
            return;
        }

        // try to connect, each step will call next step to keep going...
        mIsTryingConnectA2dp = true;

        // The flag is set before this check so that a missing proxy is covered by
        // onServiceConnected; when the adapter is off, checkBtEnable returns false and the
        // STATE_ON broadcast continues the chain instead.
        if (checkBtEnable()) {
            tryConnectBtSink();
        }
    }

    /**
     * Uses whatever device was last chosen and clears neither pending flag.
     */
    public void doDisconnect()
    {
        if (mContext == null) {
            throw new RuntimeException("Please call 'init()' first");
        }

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "doDisconnect: Bluetooth not supported.");
            Toast.makeText(mContext, "bluetooth not supported", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disconnect paired sink device from the A2dp.
        disconnectBtSink();
    }

    /**
     * Call once after init; unregisterReceiver throws IllegalArgumentException for a receiver that
     * is no longer registered.
     */
    public void destroy()
    {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
        mContext.unregisterReceiver(mBroadcastReceiver);
    }
    //endregion

    //region Private Methods
    public BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Any other profile is ignored.
            if (profile != BluetoothProfile.A2DP) {
                return;
            }

            mBluetoothA2dp = (BluetoothA2dp) proxy;

            // tryConnectBtSink still returns early if the adapter is off, leaving that case to the
            // STATE_ON branch.
            if (mIsTryingConnectA2dp) {
                tryConnectBtSink();
            }

            // Cleared on every A2DP connect callback, so a pending request is resumed at most once
            // this way.
            mIsTryingConnectA2dp = false;
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
            }
        }
    };

    /**
     * Returns true when the adapter is already on; otherwise it sends the enable request, sets
     * mIsBtEnableChecking and returns false.
     */
    private boolean checkBtEnable()
    {
        boolean isEnable = true;

        if (!mBluetoothAdapter.isEnabled())
        {
            isEnable = false;

            // ask for bluetooth to be enabled
            Intent intent = new Intent();
            intent.setAction(ACTION_ENABLE_BLUETOOTH);

            mContext.sendBroadcast(intent);
            mIsBtEnableChecking = true;
        }

        return isEnable;
    }

    private void tryConnectBtSink()
    {
        // These guards let every callback call this before both prerequisites are ready; a later
        // callback retries.
        if (mBluetoothA2dp == null) {
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        // Before connecting, we should find and bond our sink device first.
        boolean isSinkDeviceFound = false;

        // Get a set of currently paired devices
        if (mBluetoothAdapter.getBondedDevices().size() > 0) {
            // Match is by exact, case-sensitive name via String.equals; the first bonded device
            // with that name wins, and devices with a null name never match.
            for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
            {
                if (mSinkDeviceName.equals(device.getName()))
                {
                    // found it
                    isSinkDeviceFound = true;
                    mBluetoothSinkDevice = device;
                    break;
                }
            }
        }

        if (!isSinkDeviceFound) {
            // Discovery reports devices through ACTION_FOUND; a match is bonded there, and
            // BOND_BONDED calls back here, where the device is now in the bonded list.
            mBluetoothAdapter.startDiscovery();
        } else {
            connectBtSink();
        }
    }

    private void printDevices() {
        for (BluetoothDevice tDevice : mBluetoothAdapter.getBondedDevices())
        {
            String s = "BondedDevice: MAC: " + tDevice.getAddress() + " | " + "NAME: " + tDevice.getName();
        }
    }

    private void printA2dpConnectedDevices() {
        for (BluetoothDevice tDevice : mBluetoothA2dp.getConnectedDevices()) {
            String s = "A2dp Connected Device Name: " + tDevice.getName();
        }
    }

    private void initBroadcastReceiver() {

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) // Bluetooth Adapter State Changed
                {
                    // A missing extra yields -1, which matches no case.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        case BluetoothAdapter.STATE_OFF:
                            mIsBtEnableChecking = false;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // An adapter turned on by something other than checkBtEnable does not
                            // start a connect.
                            if (mIsBtEnableChecking) {
                                tryConnectBtSink();
                            }
                            mIsBtEnableChecking = false;
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }
                }
                else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) // A2DP Profile State Changed
                {
                    int connectState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                    switch (connectState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            printA2dpConnectedDevices();
                            break;
                        case BluetoothProfile.STATE_CONNECTING:
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            break;
                    }
                }
                else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) // Bond State Changed
                {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device != null && mBluetoothSinkDevice != null) {

                        // The bonding device is matched by name, the same key used to choose it.
                        if (mBluetoothSinkDevice.getName().equals(device.getName())) {

                            // only when this bond is paired devices, continue the procedure
                            switch (bondState) {
                                case BluetoothDevice.BOND_NONE:
                                    break;
                                case BluetoothDevice.BOND_BONDING:
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    // Reaches connectBtSink through the bonded-list lookup rather
                                    // than directly.
                                    if (mBluetoothA2dp != null){
                                        tryConnectBtSink();
                                    }
                                    break;
                            }
                        }
                    }
                }
                else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice newDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // Discovery is cancelled once the target is seen; createBond starts pairing,
                    // whose outcome arrives as ACTION_BOND_STATE_CHANGED.
                    if (newDevice != null && mSinkDeviceName.equals(newDevice.getName()))
                    {
                        // matches the sink device name
                        mBluetoothAdapter.cancelDiscovery();
                        mBluetoothSinkDevice = newDevice;
                        mBluetoothSinkDevice.createBond();
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                }
            }
        };

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);  //  Listen for change of Adapter State
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); // start discovery
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); // end discovery

        filter.addAction(BluetoothDevice.ACTION_FOUND); // if one device found
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); //  Listen for changes in bond state(bond/unpair)
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // Registered on the context given to init; destroy unregisters it from that same context.
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    private void connectBtSink() {
        // A false result is only logged: there is no retry and no flag is reset.
        if (!BluetoothA2dpHelper.connect(mBluetoothA2dp, mBluetoothSinkDevice)){
            Log.e(TAG, "connectBtSink: A2DP DO CONNECT -> FAILED");
        }
    }

    private void disconnectBtSink() {
        if (!BluetoothA2dpHelper.disconnect(mBluetoothA2dp, mBluetoothSinkDevice)) {
            Log.e(TAG, "disconnectBtSink: A2DP DO DISCONNECT -> FAILED");
        }
    }
    //endregion
}
