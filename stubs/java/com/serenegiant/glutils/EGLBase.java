// Stand-in for the serenegiant glutils library: EGLBase holds an (emulated) EGL context and
// makes window surfaces from it. No real EGL is used; every surface call only checks its state.
package com.serenegiant.glutils;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

public class EGLBase {

    /** A rendering context that other contexts can share with. */
    public interface IContext {
    }

    /** A surface that draws go to once it is made current. */
    public interface IEglSurface {
        void makeCurrent();

        void swap();

        void release();
    }

    private final IContext sharedContext;
    private final IContext context = new IContext() {
    };
    private boolean released;

    public EGLBase(IContext sharedContext) {
        this.sharedContext = sharedContext;
    }

    /**
     * Makes a window surface from a Surface, SurfaceTexture or SurfaceHolder; null is accepted
     * (it stands for a surface that is not there yet, as under tests).
     */
    public IEglSurface createFromSurface(Object surface) {
        checkNotReleased();
        if (surface != null && !(surface instanceof Surface) && !(surface instanceof SurfaceTexture)
                && !(surface instanceof SurfaceHolder)) {
            throw new IllegalArgumentException("unsupported window type: " + surface);
        }
        return new WindowSurface(surface);
    }

    /** Makes this context current with no surface bound; nothing to do without real EGL. */
    public void makeDefault() {
        checkNotReleased();
    }

    public void release() {
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("EGLBase already released");
        }
    }

    private final class WindowSurface implements IEglSurface {
        private Object window;
        private boolean surfaceReleased;

        WindowSurface(Object window) {
            this.window = window;
        }

        @Override
        public void makeCurrent() {
            checkUsable();
        }

        @Override
        public void swap() {
            checkUsable();
        }

        @Override
        public void release() {
            surfaceReleased = true;
            window = null;
        }

        private void checkUsable() {
            checkNotReleased();
            if (surfaceReleased) {
                throw new IllegalStateException("surface already released");
            }
        }
    }
}
