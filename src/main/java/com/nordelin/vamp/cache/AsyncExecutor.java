package com.nordelin.vamp.cache;

import android.os.AsyncTask;

/**
 * Runs the SDK's tasks on the shared thread pool, so downloads, fetches and tracking pings run at
 * the same time instead of one after another on AsyncTask's serial executor.
 */
public class AsyncExecutor {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
