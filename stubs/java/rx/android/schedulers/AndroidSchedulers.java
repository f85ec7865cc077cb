/*
 * Stand-in for rx.android.schedulers.AndroidSchedulers of rxjava-android 0.16.x, which no registry
 * serves. It hands on to rx.android.concurrency.AndroidSchedulers of the served rxjava-android
 * 0.14.6, whose main-Looper Handler scheduler fits the rxjava-core 0.16.1 Scheduler API.
 */
package rx.android.schedulers;

import rx.Scheduler;

/**
 * Schedulers that run work on the Android main thread.
 */
public final class AndroidSchedulers {

    private AndroidSchedulers() {
    }

    /**
     * @return a scheduler that runs actions on the main Looper's thread
     */
    public static Scheduler mainThread() {
        return rx.android.concurrency.AndroidSchedulers.mainThread();
    }
}
