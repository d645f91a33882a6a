/*
 * play fills the static image list and creates the provider under the "media" authority, so a test
 * must call it before any screen queries images. Every query then reads that list: it sorts a copy
 * by modification time and builds a MatrixCursor holding exactly the requested columns. The other
 * ContentProvider methods store nothing and report no rows changed.
 */
package com.quadator.kneura;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Plays the phone's media store under Robolectric: the "media" provider answers image queries with
 * rows for the files given (their paths as _data), in date order, newest first when asked "desc".
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * The list is static so that the provider instance Robolectric creates sees the files passed
     * to play. It is cleared on each call, so files never carry over from one play to the next.
     */
    private static final List<File> images = new ArrayList<>();

    public static void play(File... files) {
        images.clear();
        images.addAll(Arrays.asList(files));
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Sorting a copy leaves the play order untouched. List.sort is stable, so files with equal
        // times keep the order they were given in.
        List<File> rows = new ArrayList<>(images);
        rows.sort(Comparator.comparingLong(File::lastModified));
        // Any order string that ends in desc, in any case and with surrounding spaces trimmed,
        // gives newest first. For example, "date_modified DESC" reverses the list, while a null or
        // other order keeps oldest first.
        if (order != null && order.trim().toLowerCase().endsWith("desc")) {
            Collections.reverse(rows);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : rows) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The _data column gets the path and the size column the length in bytes. Every
                // other requested column gets the file name.
                row[i] = projection[i].equals(MediaStore.Images.Media.DATA) ? file.getPath()
                        : projection[i].equals(MediaStore.Images.Media.SIZE) ? file.length() : file.getName();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
