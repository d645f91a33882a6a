/*
 * Static helpers used by the app. isServiceRunning scans the system's running services for a class
 * name, and findIntegerString pulls every run of digits out of a text. getImageList returns a
 * fixed list of eight remote image URLs, and getExternalImagePaths queries the device media store
 * for image file paths.
 */
package com.quadator.kneura;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Utils {

    /**
     * Compares fully qualified class names, so the service must be declared under exactly
     * serviceClass's name; a missing ActivityManager yields false.
     */
    static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service rather than a capped subset.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns each maximal run of ASCII or Unicode digits as a string, in order: "ab12cd345" gives
     * ["12", "345"]. Signs and decimal points are not matched, and a text without digits gives an
     * empty list.
     */
    static List<String> findIntegerString(String text) {
        List<String> array = new ArrayList<>();

        String expression = "\\d+";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            array.add(text.substring(start, end));
        }

        return array;
    }

    /**
     * A new list is built on every call, so callers may modify it freely.
     */
    static List<String> getImageList() {
        List<String> list = new ArrayList<>();

        list.add("https://b-ssl.duitang.com/uploads/item/201505/09/20150509221719_kyNrM.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201709/26/20170926131419_8YhLA.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201505/11/20150511122951_MAwVZ.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201704/23/20170423205828_BhNSv.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201706/30/20170630181644_j4mh5.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201407/22/20140722172759_iPCXv.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201511/11/20151111103149_mrRfd.jpeg");
        list.add("https://b-ssl.duitang.com/uploads/item/201510/14/20151014172010_RnJVz.jpeg");

        return list;
    }

    static List<String> getExternalImagePaths(Context context) {
        ArrayList<String> list = new ArrayList<>();

        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE};
        // The three bound mime types are joined by OR, so any jpeg or png entry matches.
        String whereClause = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] whereArgs = new String[]{"image/jpeg", "image/png", "image/jpg"};
        // Newest modified images come first in the returned list.
        String order = MediaStore.Images.Media.DATE_MODIFIED + " desc ";//order
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, order);
        // A null cursor from the resolver gives an empty list instead of an exception.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Log.i("getExternalImagePaths", "getExternalImagePaths: " + path);
                list.add(path);
            }
            cursor.close();
        }

        return list;
    }
}
