// Stand-in for the serenegiant glutils library: GLDrawer2D draws a texture onto the current
// surface. No real GL is used; it hands out texture names and checks its arguments.
package com.serenegiant.glutils;

import java.util.concurrent.atomic.AtomicInteger;

public class GLDrawer2D {
    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger(1);

    private final boolean isOES;
    private boolean released;

    /** isOES: true to draw external (camera or screen) textures, false for 2D textures. */
    public GLDrawer2D(boolean isOES) {
        this.isOES = isOES;
    }

    /** Creates a texture for this drawer and returns its name (never 0). */
    public int initTex() {
        checkNotReleased();
        // Names come from one counter shared by every drawer in this stub, not from GL as in the
        // library.
        return NEXT_TEXTURE.getAndIncrement();
    }

    /** Draws texture texId, transformed by the 4x4 matrix found at offset in texMatrix. */
    public void draw(int texId, float[] texMatrix, int offset) {
        checkNotReleased();
        if (texId <= 0) {
            throw new IllegalArgumentException("bad texture name: " + texId);
        }
        if (texMatrix == null || offset < 0 || texMatrix.length < offset + 16) {
            throw new IllegalArgumentException("texMatrix needs 16 values from offset " + offset);
        }
    }

    public void release() {
        released = true;
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("GLDrawer2D already released"
                    + (isOES ? " (OES)" : ""));
        }
    }
}
