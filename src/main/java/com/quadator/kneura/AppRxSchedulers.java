/*
 * Holds the three RxJava schedulers the app uses for I/O, computation and main-thread work. One
 * shared instance is built lazily from the standard schedulers, and setters replace any of them on
 * whatever instance they are called on.
 */
package com.quadator.kneura;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class AppRxSchedulers {

    private Scheduler ioScheduler;
    private Scheduler computation;
    private Scheduler main;
    /**
     * Stays null until the first getAppRxSchedulers call creates it.
     */
    private static AppRxSchedulers INSTANCE;

    public AppRxSchedulers(Scheduler ioScheduler, Scheduler computation, Scheduler main) {
        this.ioScheduler = ioScheduler;
        this.computation = computation;
        this.main = main;

    }

    /**
     * Later calls return the same object, so a setter used on it changes the scheduler every later
     * caller of this method gets.
     */
    public static AppRxSchedulers getAppRxSchedulers() {
        if (INSTANCE == null) {
            INSTANCE = new AppRxSchedulers(Schedulers.io(), Schedulers.computation(), AndroidSchedulers.mainThread());
        }
        return INSTANCE;
    }

    public Scheduler getIo() {
        return ioScheduler;
    }

    public void setIo(Scheduler ioScheduler) {
        this.ioScheduler = ioScheduler;
    }

    public Scheduler getComputation() {
        return computation;
    }

    public void setComputation(Scheduler computation) {
        this.computation = computation;
    }

    public Scheduler getMain() {
        return main;
    }

    public void setMain(Scheduler main) {
        this.main = main;
    }

}
