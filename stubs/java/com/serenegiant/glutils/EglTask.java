// Stand-in for the serenegiant glutils library: EglTask is a Runnable that owns an EGL context
// on its own thread: run() calls onStart, then runs queued events one by one until releaseSelf,
// then onStop.
package com.serenegiant.glutils;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class EglTask implements Runnable {
    private static final Runnable STOP = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private final EGLBase.IContext sharedContext;
    private volatile boolean released;
    private EGLBase egl;

    /** sharedContext may be null; flags are accepted but change nothing in this stand-in. */
    public EglTask(EGLBase.IContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
    }

    /** Called on the task's thread with its context current, before any event runs. */
    protected abstract void onStart();

    /** Called on the task's thread after the last event, before the context is released. */
    protected abstract void onStop();

    /** An exception from onStart or an event comes here; return true to stop the task. */
    protected abstract boolean onError(Exception e);

    /** For subclasses that take requests; this stand-in queues none itself. */
    protected abstract Object processRequest(int what, int arg1, int arg2, Object obj);

    public EGLBase getEgl() {
        return egl;
    }

    /** Makes the task's own context current (with no surface bound). */
    protected void makeCurrent() {
        if (egl != null) {
            egl.makeDefault();
        }
    }

    /** Queues an event to run on the task's thread; ignored once the task is released. */
    public void queueEvent(Runnable event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        if (!released) {
            events.offer(event);
        }
    }

    /** Ends the task: the event running now finishes, then onStop runs. */
    public void releaseSelf() {
        released = true;
        events.offer(STOP);
    }

    @Override
    public void run() {
        egl = new EGLBase(sharedContext);
        try {
            makeCurrent();
            boolean started = true;
            try {
                onStart();
            } catch (Exception e) {
                // Nothing is running yet after a failed start, so the task always ends here.
                onError(e);
                started = false;
            }
            while (started && !released) {
                Runnable event;
                try {
                    event = events.take();
                } catch (InterruptedException e) {
                    break;
                }
                if (event == STOP) {
                    break;
                }
                try {
                    event.run();
                } catch (Exception e) {
                    if (onError(e)) {
                        break;
                    }
                }
            }
        } finally {
            released = true;
            events.clear();
            try {
                onStop();
            } finally {
                egl.release();
                egl = null;
            }
        }
    }
}
