package com.quadator.kneura.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Glide helpers for loading images by path or URL.
 */
public class GlideUtil {

    private GlideUtil() {
    }

    /**
     * Loads the image at url and hands the drawable to target.
     */
    public static void loadImage(Context context, String url, SimpleTarget<Drawable> target) {
        // With an activity context, the request stops when that activity is destroyed.
        Glide.with(context).load(url).into(target);
    }
}
