// Stand-in for the serenegiant glutils library: EGLBase holds an (emulated) EGL context and
// makes window surfaces from it. No real EGL is used; every surface call only checks its state.
package com.serenegiant.glutils;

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

    private boolean released;

    /**
     * sharedContext is ignored in this stub, while the library's EGLBase creates its context
     * sharing with it.
     */
    public EGLBase(IContext sharedContext) {
    }

    /** Makes a window surface; the window may be null, as under tests, since nothing is drawn. */
    public IEglSurface createFromSurface(Object surface) {
        checkNotReleased();
        return new WindowSurface();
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
        private boolean surfaceReleased;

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
        }

        private void checkUsable() {
            checkNotReleased();
            if (surfaceReleased) {
                throw new IllegalStateException("surface already released");
            }
        }
    }
}
