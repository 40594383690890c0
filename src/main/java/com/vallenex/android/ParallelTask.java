/*
 * Starts AsyncTask work on the shared THREAD_POOL_EXECUTOR, so tasks run in parallel rather than
 * one after another.
 */
package com.vallenex.android;

import android.os.AsyncTask;

public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public AsyncTask<Params, Progress, Result> exec(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

}
