/*
 * Stands in for MediaProjectionManager under Robolectric. When consent was granted,
 * getMediaProjection wraps a dynamic proxy of IMediaProjection in a real MediaProjection. The
 * proxy answers the interface's calls itself and counts stop calls in a static field, which tests
 * read before and after an action.
 */
package com.quadator.kneura;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * The system's part of screen capture, which Robolectric 4.18.1 doesn't provide: a consent result
 * of RESULT_OK grants a working MediaProjection. It counts the projections stopped.
 */
@Implements(MediaProjectionManager.class)
public class ShadowProjectionManager {
    /**
     * Static and never reset, so it keeps growing across tests; callers compare with a value they
     * read first.
     */
    public static volatile int stopped;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // A refused consent or a missing data intent gets no projection.
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "stop":
                            stopped++;
                            return null;
                        case "asBinder":
                            return new Binder();
                        case "applyVirtualDisplayFlags":
                            // The requested flags pass through unchanged.
                            return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            // Any other call answers true, 0 or null according to its return type,
                            // so boolean checks made through the proxy pass.
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                });
        MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(), impl);
        // A device needs no callback for a target-30 app; Robolectric enables the check regardless.
        projection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));
        return projection;
    }
}
