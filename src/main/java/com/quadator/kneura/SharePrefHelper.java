/*
 * Stores login, paired-device and casting state in one private SharedPreferences file through a
 * process-wide singleton. getInstance must be called before any other method, because every method
 * reads the file through the static context captured on that first call. Writes use commit(), so
 * each put or remove runs synchronously and returns whether it was persisted. Storing a device IP
 * also stores a dotted-decimal copy, which removePairedDeviceInfo clears together with the name
 * and raw IP.
 */
package com.quadator.kneura;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefHelper {
    private static final String PREF_NAME = "COMPANION_PREF";

    //-- preference for login
    private static final String PREF_KEY = "TOKEN_KEY";
    private static final String IS_FIRST_LOGIN = "IS_FIRST_LOGIN";

    //-- preference for connected class info.
    private static final String CONNECTED_DEVICE_NAME = "CONNECTED_DEVICE_NAME";
    private static final String CONNECTED_DEVICE_IP = "CONNECTED_DEVICE_IP";
    private static final String CONNECTED_DEC_IP = "CONNECTED_DEC_IP";

    private static final String IS_CASTING_ENABLE = "IS_CASTING_ENABLE";

    /**
     * Created lazily; the Context given on the first call is kept for the life of the process, and
     * contexts passed on later calls are ignored.
     */
    private static SharePrefHelper mSharePrefHelper = null;
    private static Context mContext;

    private SharePrefHelper() {
    }

    public static SharePrefHelper getInstance(Context context) {
        if (mSharePrefHelper == null) {
            mContext = context;
            mSharePrefHelper = new SharePrefHelper();
        }
        return mSharePrefHelper;
    }

    /**
     * A null token or a failed token write marks the user as first-login again and returns false;
     * true only when both the token and the cleared first-login flag commit.
     */
    public boolean putToken(String token) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (token != null && sharedPreferences.edit().putString(PREF_KEY, token).commit()) {
            if (sharedPreferences.edit().putBoolean(IS_FIRST_LOGIN, false).commit()) {
                return true;
            }
        } else
            sharedPreferences.edit().putBoolean(IS_FIRST_LOGIN, true).commit();
        return false;
    }

    public String getToken() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        return sharedPreferences.getString(PREF_KEY, null);
    }

    public boolean isFirstLogin() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install with no stored flag counts as a first login.
        return sharedPreferences.getBoolean(IS_FIRST_LOGIN, true);
    }


    //-- update connected class info --//

    public boolean setConnectedDeviceInfo(String deviceName, String deviceIP) {
        if (putDeviceName(deviceName)) {
            return putDeviceIP(deviceIP);
        }
        return false;
    }

    public boolean putDeviceName(String name) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(CONNECTED_DEVICE_NAME, name).commit();
    }

    /**
     * ip must be non-null, since putIPInDecimal reads its length before anything is stored.
     */
    public boolean putDeviceIP(String ip) {
        //-- also keep the hexadecimal IP in dotted decimal format --//
        putIPInDecimal(ip);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.edit().putString(CONNECTED_DEVICE_IP, ip).commit();
    }

    private void putIPInDecimal(String ip) {
        if (ip.length() != 8)
            return;

        int count = 0;
        String decimalFormat = "";

        while (ip.length() == 8 && count < 8) {
            String sub = ip.substring(count, count + 2);
            int a = Integer.parseInt(sub, 16);
            if (!decimalFormat.isEmpty()) decimalFormat += ".";
            decimalFormat += a;
            count += 2;
        }

        //-- save the ip in decimal format --//
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(CONNECTED_DEC_IP, decimalFormat).commit();
    }

    public String getDecimalIP() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CONNECTED_DEC_IP, null);
    }

    public String getPairedDeviceName() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CONNECTED_DEVICE_NAME, null);
    }

    public String getPairedDeviceIP() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CONNECTED_DEVICE_IP, null);
    }

    public boolean removePairedDeviceInfo() {
        // The && chain short-circuits, so if one remove fails to commit, the later keys are not
        // removed.
        return (mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEVICE_IP).commit()
                && mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEVICE_NAME).commit()
                && mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEC_IP).commit());
    }

    public void setCastingStatus(boolean status) {
        mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(IS_CASTING_ENABLE, status).commit();
    }

    public String getCastIP() {
        // Reads a literal key that this class never writes, and returns an empty string when it is
        // absent.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString("aircast_device_name", "");
    }

    public boolean getCastingStatus() {
        // Defaults to false until setCastingStatus has stored a value.
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(IS_CASTING_ENABLE, false);
    }
}
