/*
 * Finds network boards over DNS-SD. startListener takes the calling context as the scan callback,
 * builds one discovery listener and asks the system NsdManager to discover "_board._tcp" services.
 * Each found service whose name contains "AirCast####" is split into fields and handed to the
 * callback as a board. One shared instance holds the manager, listener and callback, so
 * startListener must run before stopListener. stopListener drops the callback, so later finds are
 * ignored until the next start.
 */
package com.quadator.kneura;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class BroadcastListener {

    /**
     * Created on the first getInstance call; the private constructor keeps other code from making
     * more.
     */
    private static BroadcastListener broadcastListener;
    private final String TAG = "sns";

    private NsdServiceInfo mService;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private IScanCallback mScanCallback;
    /**
     * Not passed to discovery here; only the board type is searched.
     */
    private final String SERVICE_TYPE_GALILEO = "_http._tcp";
    private final String SERVICE_TYPE_THINKER = "_board._tcp";

    private BroadcastListener() {

    }

    public synchronized static BroadcastListener getInstance() {
        if (broadcastListener == null) {
            broadcastListener = new BroadcastListener();
        }
        return broadcastListener;
    }

    public void startListener(Context context) {
        // The context must implement IScanCallback, or this cast throws ClassCastException.
        mScanCallback = (IScanCallback) context;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // Reuses the listener built on an earlier start, so the same listener object is handed to
        // discoverServices each time.
        initializeDiscoveryListener();
        if (discoveryListener != null) {
            try {
                nsdManager.discoverServices(SERVICE_TYPE_THINKER, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void initializeDiscoveryListener() {
        // Built once for the life of the shared instance.
        if (discoveryListener != null) {
            return;
        }
        Log.e(TAG, "initializeDiscoveryListener");

        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success" + service);

                // Check service name and pass it on
                if (service.getServiceName().contains("AirCast####")) {
                    sendServiceInfoToView(service);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                Log.e(TAG, "service lost: " + service);
            }


            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // The system has already dropped a listener whose discovery failed, so stopping it
                // throws; that is only printed.
                stopListener();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {

                Log.e(TAG, "Discovery failed: Error code:" + errorCode);

                stopListener();
            }
        };

    }

    /**
     * Throws on an uninitialized manager or a listener not currently discovering; the exception is
     * caught and only printed. The callback is let go until the next start.
     */
    public void stopListener() {
        mScanCallback = null;
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendServiceInfoToView(NsdServiceInfo serviceInfo) {
        if (serviceInfo.getServiceName().contains("AirCast####")) {
            Log.e(TAG, "contains(\"####\")");
            // Example: the name "AirCast####A####B" splits into ["AirCast", "A", "B"], so
            // onBoardFound gets "B" then "A". "AirCast####A" or "AirCast####A####" yields only two
            // parts, because split drops trailing empty strings, so it is skipped.
            String[] parts = serviceInfo.getServiceName().split("####");
            // mScanCallback is null after stopListener, so finds that arrive after a stop go
            // nowhere.
            if (parts.length > 2 && mScanCallback != null) {
                mScanCallback.onBoardFound(parts[2], parts[1]);
            }
        }
    }


    /**
     * Passes a resolved service through the same name filter and callback as a direct find.
     */
    private class MyResolveListener implements NsdManager.ResolveListener {

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Log.e(TAG, "Resolve failed: " + errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo resolveInfo) {
            Log.e(TAG, "Resolve Succeeded. " + resolveInfo);
            sendServiceInfoToView(resolveInfo);
        }
    }
}
