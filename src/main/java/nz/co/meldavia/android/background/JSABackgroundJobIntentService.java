/*
 * Runs a fixed job class for each intent the service receives: startService packs an optional
 * bundle into the intent, and onHandleIntent, on the IntentService worker thread, builds a fresh
 * job and runs it through the job Helper. onDestroy raises the flag that the job can poll through
 * isStopped.
 */
package nz.co.meldavia.android.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Constructor;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An {@link IntentService} that runs one job class, one intent at a time. The job is built from its
 * {@code (Context)} constructor if it has one, else from its no-argument constructor.
 */
public class JSABackgroundJobIntentService extends IntentService implements JSAStoppableProcess {

    private static final String EXTRA_BUNDLE = "nz.co.meldavia.android.background.EXTRA_BUNDLE";

    private final Class<? extends JSABackgroundJob> mJobClass;
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mStopped;

    /**
     * Android creates services through a no-argument constructor, so each subclass supplies one
     * that passes its job class here; the job class name also names the worker thread.
     */
    public JSABackgroundJobIntentService(Class<? extends JSABackgroundJob> jobClass) {
        super(jobClass.getSimpleName());
        mJobClass = jobClass;
    }

    public static void startService(Context context, Class<? extends JSABackgroundJobIntentService> cls) {
        startService(context, cls, null);
    }

    public static void startService(Context context, Class<? extends JSABackgroundJobIntentService> cls, Bundle bundle) {
        final Intent intent = new Intent(context, cls);
        // A null bundle is left out of the intent, so the job then receives a null bundle, as it
        // also does for a null intent.
        if (bundle != null) {
            intent.putExtra(EXTRA_BUNDLE, bundle);
        }
        context.startService(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        final Bundle bundle = (intent == null ? null : intent.getBundleExtra(EXTRA_BUNDLE));
        final Context context = getApplicationContext();
        final JSABackgroundJob<Object> job;
        try {
            // A new job is built for every intent, so no job state carries over from one intent to
            // the next.
            job = newJob(context);
        }
        catch (Exception e) {
            JSALogUtil.e("job cannot be instantiated: " + mJobClass.getSimpleName(), e, JSABackgroundJobIntentService.class);
            // A job that cannot be built is logged, and the intent is dropped without running
            // anything.
            return;
        }
        JSABackgroundJob.Helper.execute(job, context, bundle, mUiThreadHandler, this);
    }

    @SuppressWarnings("unchecked")
    private JSABackgroundJob<Object> newJob(Context context) throws Exception {
        try {
            // setAccessible lets private constructors be used; only a missing (Context)
            // constructor falls back to the no-argument one, and an exception from the (Context)
            // constructor itself goes to the caller.
            final Constructor<? extends JSABackgroundJob> constructor = mJobClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            return constructor.newInstance(context);
        }
        catch (NoSuchMethodException e) {
            final Constructor<? extends JSABackgroundJob> constructor = mJobClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
    }

    @Override
    public void onDestroy() {
        // mStopped is volatile because onDestroy runs on the main thread while the job reads the
        // flag on the worker thread.
        mStopped = true;
        super.onDestroy();
    }

    @Override
    public boolean isStopped() {
        return mStopped;
    }
}
