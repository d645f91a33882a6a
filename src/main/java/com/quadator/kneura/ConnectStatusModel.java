/*
 * Holds the drawable id that shows connection status and tells one registered callback each time
 * it is set, even to the same value. Setting a callback replaces the previous one.
 */
package com.quadator.kneura;

import android.util.Log;

public class ConnectStatusModel {

    private IConnectionStatusCallback mConnectionStatusCallback;

    /**
     * Starts as the unselected cast icon until setConnectionId runs.
     */
    public int mConnectionId = R.drawable.cast_unselected;

    public void setConnectionStatusCallback(IConnectionStatusCallback connectionStatusCallback) {
        mConnectionStatusCallback = connectionStatusCallback;
        Log.e("sns", "setConnectionStatusCallback mConnectionStatusCallback=" + mConnectionStatusCallback);
    }

    public void removeConnectionStatusCallback() {
        mConnectionStatusCallback = null;
    }

    public int getConnectionId() {
        return mConnectionId;
    }

    public void setConnectionId(int mConnectionId) {
        this.mConnectionId = mConnectionId;
        Log.e("sns", "setConnectionId mConnectionStatusCallback=" + mConnectionStatusCallback);
        // With no callback registered, or after removal, the new id is stored without notice.
        if (mConnectionStatusCallback != null)
            mConnectionStatusCallback.onConnectionStatusChange();
    }
}
