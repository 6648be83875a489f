package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Wrapper class for the {@link JSABackgroundJob}
 * <p/>
 * <p/>
 * This class uses the {@link #execute(android.os.Bundle...)} to execute.
 * </p>
 * <p/>
 */
@Deprecated
public class JSADirectedBackgroundJobAsyncTask<T> extends JSADirectedAsyncTask<Bundle, Void, T> implements JSAStoppableProcess {

    protected final JSABackgroundJob<T> mJob;
    protected final Handler mUIThreadHandler;
    protected final Context mContext;

    protected Bundle mBundle;

    /**
     * <p/>
     * Creates a {@code JSADirectedBackgroundJobAsyncTask} with the given job.
     *
     * @param job   job to be executed
     * @param context context used for execution
     * @param bundle  bundle used for execution when none is passed to execute
     * @throws IllegalArgumentException if job is null
     */
    public JSADirectedBackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle) {
        if (job == null) {
            throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
        }

        mUIThreadHandler = new Handler();
        mContext = context.getApplicationContext();
        mBundle = bundle;
        mJob = job;
    }

    /**
     * <p/>
     * Creates a {@code JSADirectedBackgroundJobAsyncTask} with the given job and no default bundle. If no bundle is passed to
     * {@link #execute(android.os.Bundle...)}, the job receives {@code null}.
     *
     * @param job   job to be executed
     * @param context context used for execution
     * @throws IllegalArgumentException if job is null
     */
    public JSADirectedBackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context) {
        if (job == null) {
            throw new IllegalArgumentException(getClass().toString() + ": job cannot be null");
        }

        mUIThreadHandler = new Handler();
        mContext = context.getApplicationContext();
        mJob = job;
    }

    @Override
    protected T doInBackground(Bundle... params) {
        // Appends the class name so the worker thread is identifiable in thread dumps; repeated
        // runs on a pooled thread keep appending.
        Thread.currentThread().setName(Thread.currentThread().getName() + " [" + getClass().getSimpleName() + "]");
        T output = null;
        // An explicit bundle passed to execute wins; null or none falls back to the constructor
        // bundle, which may itself be null.
        final Bundle bundle = (params.length != 0 ? params[0] : null);
        final Bundle executeBundle = (bundle == null ? mBundle : bundle);

        try {
            output = mJob.execute(mContext, executeBundle, mUIThreadHandler, this);
        } catch (Exception e) {
            // Logged first, then the job's handleException value becomes the result; if that
            // throws, doInBackground fails.
            onDoInBackgroundException(e);
            output = mJob.handleException(mContext, executeBundle, e, mUIThreadHandler, this);
        }
        return output;
    }

    /**
     * Override to handle exception during {@link AsyncTask#doInBackground(Object...)}
     *
     * @param e  exception
     */
    protected void onDoInBackgroundException(Exception e) {
        JSALogUtil.e("error handling background job [" + mJob.getClass().getSimpleName() + "]", e, JSABackgroundJob.class, mJob.getClass());
    }

    @Override
    public boolean isStopped() {
        return isCancelled();
    }
}
