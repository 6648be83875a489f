/*
 * Adapts a job to an AsyncTask: doInBackground runs the job through the job Helper on a worker
 * thread and gives it a main-thread Handler, with this task serving as its stop check.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Runs one {@link JSABackgroundJob} in an AsyncTask. The result of the job (or of its handleException) is passed to
 * {@link #onPostExecute(Object)}. A bundle passed to execute takes the place of the one given to the constructor.
 */
public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

    protected final JSABackgroundJob<T> mJob;
    protected final Context mContext;
    protected final Bundle mBundle;
    /**
     * Bound to the main looper at construction, so the task may be built on any thread.
     */
    protected final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());

    public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
        if (job == null) {
            throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
        }
        mJob = job;
        // Keeping the application context means the task holds no reference to an activity.
        mContext = context.getApplicationContext();
        mBundle = bundle;
    }

    @Override
    protected T doInBackground(Bundle... params) {
        super.doInBackground(params);
        // execute() called with no bundle, or with a null first bundle, falls back to the
        // constructor's bundle.
        final Bundle bundle = (params != null && params.length != 0 && params[0] != null) ? params[0] : mBundle;
        return JSABackgroundJob.Helper.execute(mJob, mContext, bundle, mUIThreadHandler, this);
    }

    @Override
    public boolean isStopped() {
        // A job that polls isStopped sees true once cancel has been called on this task.
        return isCancelled();
    }
}
