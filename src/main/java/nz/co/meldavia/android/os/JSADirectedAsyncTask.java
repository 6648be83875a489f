/*
 * Runs doInBackground once, inside a FutureTask, on AsyncTask's shared pool. It then posts the
 * outcome through a Handler bound to the chosen looper, where onCancelled runs if cancel was
 * called at any time before delivery and onPostExecute runs otherwise. Progress updates go through
 * the same handler, so they arrive in order ahead of the result.
 */
package nz.co.meldavia.android.os;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Like {@link AsyncTask}, but the callbacks ({@link #onPostExecute(Object)}, {@link #onCancelled(Object)},
 * {@link #onProgressUpdate(Object[])}) are directed to the thread of a given {@link Looper} rather than the main
 * thread. Without a looper, the callbacks go to the looper of the thread that creates the task (or the main one).
 * {@link #doInBackground(Object[])} runs on {@link AsyncTask#THREAD_POOL_EXECUTOR}.
 */
public abstract class JSADirectedAsyncTask<Params, Progress, Result> {

    private final Handler mHandler;
    /**
     * Volatile because cancel may be called from any thread, while the pool thread and the looper
     * thread read the flag.
     */
    private volatile boolean mCancelled;
    /**
     * Set by the first execute and never cleared, so each instance runs at most once.
     */
    private FutureTask<Result> mFuture;

    public JSADirectedAsyncTask() {
        // A thread without a looper, such as a pool thread, falls back to the main looper, because
        // a Handler needs one.
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public JSADirectedAsyncTask(Looper looper) {
        mHandler = new Handler(looper);
    }

    protected abstract Result doInBackground(Params... params);

    /** Runs on the thread that calls execute, before the background work. */
    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    @SafeVarargs
    public final JSADirectedAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (mFuture != null) {
            throw new IllegalStateException("task already executed");
        }
        // Runs on the caller's thread before the future exists, so if it throws, nothing is
        // started and execute may be called again.
        onPreExecute();
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    // Inside done(), isCancelled() is the FutureTask's own method, not the task's
                    // flag: it is true only if the future was cancelled before finishing, and in
                    // that case null is delivered without calling get().
                    if (!isCancelled()) {
                        result = get();
                    }
                }
                catch (InterruptedException | ExecutionException e) {
                    // An exception from doInBackground leaves the future's run on the pool thread
                    // wrapped in this RuntimeException, and finish is never called, so neither
                    // onPostExecute nor onCancelled runs.
                    throw new RuntimeException("error executing doInBackground", e);
                }
                finish(result);
            }
        };
        AsyncTask.THREAD_POOL_EXECUTOR.execute(mFuture);
        return this;
    }

    private void finish(final Result result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Here isCancelled() reads the task's volatile flag at delivery time, so a cancel
                // that arrives after the work finished still sends the result, possibly non-null,
                // to onCancelled.
                if (isCancelled()) {
                    onCancelled(result);
                }
                else {
                    onPostExecute(result);
                }
            }
        });
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // After cancel, new progress is dropped; updates already posted still reach
        // onProgressUpdate.
        if (isCancelled()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        // The flag is set even before execute. The future's own cancel result is returned, which
        // is false before execute or once the work has completed.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }
}
