package com.zalsanix.milan;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * For tests: the app's loaders run as AsyncTasks on real threads and fetch their managers and the
 * LocationLoader through getInstance, so one still running after a test's teardown would build a
 * singleton of that test's application for the next test.
 */
public final class BackgroundLoads {

    private BackgroundLoads() {
    }

    /** Waits (up to 10 s) until every AsyncTask handed to the executor has run. */
    public static void await() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(20);
        }
    }
}
