package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Wrapper class for {@link JSABackgroundJob} that will execute multiple jobs from an {@link AsyncTask}.
 * <p/>
 * Each job is run on its own thread, either a plain {@link Thread} or a {@link HandlerThread} depending on the
 * {@link ThreadType} supplied. Results are stored in the order the jobs were supplied.
 * <p/>
 * This task will finish once all jobs have finished. If you need to wait until all jobs have completed on any other thread, you can use
 * {@link AsyncTask#get()} or {@link AsyncTask#get(long, java.util.concurrent.TimeUnit)}.
 * <p/>
 */
@Deprecated
public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>> implements JSAStoppableProcess {
    private final Context mContext;

    private final Handler mUIThreadHandler;

    private final List<JSABackgroundJob<?>> mJobs;

    private final List<Bundle> mBundles;

    private final ThreadType mThreadType;

    /**
     * <p/>
     * Supplied {@link BackgroundJobMethod} will be executed with no parameters.
     *
     * @param method      method to execute
     * @param context     context to pass to the job
     */
    public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?> method, Context context) {
        this(new BackgroundJobMethod[] { method }, context);
    }

    /**
     * <p/>
     * Supplied {@link BackgroundJobMethod}s will be executed with no parameters.
     *
     * @param methods     methods to execute
     * @param context     context to pass to the job
     */
    public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?>[] methods, Context context) {
        this(JSAArrayUtil.toArrayList(methods), context);
    }

    /**
     * <p/>
     * Supplied {@link BackgroundJobMethod}s will be executed with no parameters.
     *
     * @param methods     methods to execute
     * @param context     context to pass to the job
     */
    public JSABackgroundJobMultiAsyncTask(List<BackgroundJobMethod<?>> methods, final Context context) {
        this(
                JSAArrayUtil.map(methods, new JSAArrayUtil.MapFunction<BackgroundJobMethod<?>, JSABackgroundJob<?>>() {
                    @Override
                    public JSABackgroundJob<?> map(BackgroundJobMethod<?> backgroundJobMethod) {
                        return new MethodBackgroundJob(backgroundJobMethod);
                    }
                }),
                context,
                JSAArrayUtil.generate(methods.size(), new JSAArrayUtil.GenerationFunction<Bundle>() {
                    @Override
                    public Bundle generate(int i) {
                        return new Bundle();
                    }
                })
        );
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob} will be executed in a plain {@link Thread} with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param job      job to execute
     * @param context  context to pass to the job
     * @param bundle   bundle to pass as the execute parameter
     */
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle) {
        this(job, context, bundle, ThreadType.THREAD);
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob} will be executed in a thread with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param job        job to execute
     * @param context    context to pass to the job
     * @param bundle     bundle to pass as the execute parameter
     * @param threadType thread-type to use.
     */
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle, ThreadType threadType) {
        this(JSAArrayUtil.toArrayList(new JSABackgroundJob[] { job }), context, JSAArrayUtil.toArrayList(new Bundle[] { bundle }), threadType);
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob}s will be executed in a thread with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param jobs     jobs to execute
     * @param context  context to pass to the jobs
     * @param bundles  bundles to pass as the execute parameters
     */
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] bundles) {
        this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles));
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob}s will be executed in a thread with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param jobs     jobs to execute
     * @param context  context to pass to the jobs
     * @param bundles  bundles to pass as the execute parameters
     * @param type  thread type
     */
    public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] bundles, ThreadType type) {
        this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(bundles), type);
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob}s will be executed in a thread with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param jobs     jobs to execute
     * @param context  context to pass to the jobs
     * @param bundles  bundles to pass as the execute parameters
     */
    public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles) {
        this(jobs, context, bundles, ThreadType.THREAD);
    }

    /**
     * <p/>
     * Supplied {@link JSABackgroundJob}s will be executed in a thread with the supplied {@link Bundle} as a
     * parameter.
     *
     * @param jobs       jobs to execute
     * @param context    context to pass to the jobs
     * @param bundles    bundles to pass as the execute parameters
     * @param threadType thread-type to use
     */
    public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles, ThreadType threadType) {
        if (jobs == null || jobs.size() == 0) throw new IllegalArgumentException(getClass().toString() + ": jobs cannot be null or empty");
        if (bundles == null || bundles.size() != jobs.size()) throw new IllegalArgumentException(getClass().toString() + ": bundles cannot be null or different size to jobs");
        if (threadType == null) throw new IllegalArgumentException("thread type cannot be null");
        // Keeps only the application context, so the task does not hold on to an activity. A null
        // context throws NullPointerException here.
        mContext = context.getApplicationContext();
        // Handler() binds to the looper of the constructing thread, so the task must be created on
        // a thread with a looper, normally the UI thread.
        mUIThreadHandler = new Handler();
        mThreadType = threadType;
        // The lists are kept as passed, not copied; changing them after construction changes what
        // doInBackground runs.
        mBundles = bundles;
        mJobs = jobs;
    }

    public enum ThreadType {
        /**
         * Thread will be run with a {@link HandlerThread}.
         */
        HANDLER_THREAD,
        /**
         * Thread will be run with a {@link Thread}.
         */
        THREAD
    }

    @Override
    protected List<Object> doInBackground(Void... params) {
        // Pre-fills one null slot per job so each worker thread can set() its own index without
        // resizing the list; a job whose slot is never written leaves null in its position.
        final List<Object> resultList = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, mJobs.size());
        final List<Thread> threads = new ArrayList<Thread>(mJobs.size());
        super.doInBackground(params);
        try {
            for (int i = 0; i < mJobs.size(); i++) {
                TaskInfo info = new TaskInfo();
                info.mContext       = mContext;
                info.mUIThreadHandler = mUIThreadHandler;
                info.mResultList    = resultList;
                info.mJob           = mJobs.get(i);
                info.mJobBundle     = mBundles.get(i);
                info.mJobIndex      = i;
                // Every thread is started before any join, so the jobs run concurrently rather
                // than one after another.
                threads.add(runThread(info));
            }
            // Joins in start order; the task returns only after every thread has ended. An
            // interrupt while waiting is swallowed and that thread is skipped, so its slot may
            // still be null when the list is returned.
            for (Thread th : threads) {
                try {
                    th.join();
                } catch (InterruptedException ignored){}
            }
        } catch (Exception e) {
            onDoInBackgroundException(e);
        }
        return resultList;
    }

    /**
     * Override to handle exception during {@link AsyncTask#doInBackground(Object...)}
     *
     * @param e  exception
     */
    protected void onDoInBackgroundException(Exception e) {
        JSALogUtil.e("error handling background job", e, JSABackgroundJob.class);
    }

    /**
     * Run a thread with the given {@link JSABackgroundJobMultiAsyncTask.TaskInfo}. The kind of thread used is the {@link ThreadType} supplied to the constructor.
     *
     * @param info  task info
     *
     * @return thread that will run the task
     */
    protected Thread runThread(final TaskInfo info) {
        Thread thread;
        if (mThreadType == ThreadType.HANDLER_THREAD) {
            thread = runHandlerThread(info);
        } else {
            thread = runPlainThread(info);
        }
        return thread;
    }

    /**
     * Run a thread as a {@link HandlerThread}.
     *
     * @param info  task info
     *
     * @return new thread
     */
    protected HandlerThread runHandlerThread(final TaskInfo info) {
        final HandlerThread thread = new HandlerThread(getThreadName(info.mJob));
        thread.start();
        // getLooper() waits until the started thread has prepared its looper, so the handler is
        // never bound to a null looper.
        ServiceHandler handler = new ServiceHandler(thread.getLooper(), this);
        // The TaskInfo rides in msg.obj; ServiceHandler casts it back in handleMessage.
        Message message = handler.obtainMessage(0, info);
        handler.sendMessage(message);
        // The HandlerThread keeps running until its looper is quit, so join() in doInBackground
        // returns only after killHandlerThread runs for this job.
        return thread;
    }

    /**
     * Run a thread as a plain {@link Thread}.
     *
     * @param info  task info
     *
     * @return new thread
     */
    protected Thread runPlainThread(final TaskInfo info) {
        final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    executeTask(info, JSABackgroundJobMultiAsyncTask.this);
                } catch (Exception e) {
                    JSALogUtil.e("error running plain thread", e);
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Execute the task defined in the {@link nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask.TaskInfo}. Calls the
     * job's execute method with the supplied {@link Context}, {@link Bundle}, {@link Handler} and stoppable process and maps the
     * result to the results list. If execution throws, the value from the job's handleException method is mapped to the results
     * list instead and the exception is re-thrown.
     *
     * @param info             info object for running the task
     * @param stoppableProcess reference to stoppable process
     * @throws Exception if there is an error with the job execution or exception handling
     */
    protected static void executeTask(TaskInfo info, JSAStoppableProcess stoppableProcess) throws Exception {
        try {
            // Each job writes only its own index, so threads never share a slot.
            info.mResultList.set(info.mJobIndex, info.mJob.execute(info.mContext, info.mJobBundle, info.mUIThreadHandler, stoppableProcess));
        } catch (Exception e) {
            // If handleException itself throws, that exception propagates and the slot keeps its
            // previous value, null.
            info.mResultList.set(info.mJobIndex, info.mJob.handleException(info.mContext, info.mJobBundle, e, info.mUIThreadHandler, stoppableProcess));
            // Re-throw so the caller can log or clean up
            throw e;
        }
    }

    /** Execute task within a {@link HandlerThread}. */
    protected static void onHandleHandlerThreadTask(TaskInfo info, JSAStoppableProcess stoppableProcess) throws Exception {
        // Asynchronous jobs get a terminator because their thread must stay alive after execute
        // returns, until the job ends itself.
        final JSABackgroundJob.AsynchronousBackgroundJob asyncJob = (info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob ? (JSABackgroundJob.AsynchronousBackgroundJob)info.mJob : null);
        if (asyncJob != null) asyncJob.setJobTerminator(new JobTerminator(info));
        executeTask(info, stoppableProcess);
    }

    /** Handle the result of the {@link HandlerThread} execution. Asynchronous jobs stop their thread through their terminator. */
    protected static void onHandlerThreadTaskHandled(Looper looper, TaskInfo info) {
        // Synchronous jobs are complete once execute returns, so their looper is quit at once;
        // asynchronous jobs quit through JobTerminator.
        if (!(info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob)) {
            killHandlerThread(looper, info);
        }
    }

    /** Stop the handler thread's looper. */
    protected static void killHandlerThread(Looper looper, TaskInfo info) {
        // Dispatch completion message through the UI thread handler
        Message completeMessage = info.mUIThreadHandler.obtainMessage(0, info);
        // dispatchMessage runs the UI handler's handling on the current thread, not on the UI
        // thread.
        info.mUIThreadHandler.dispatchMessage(completeMessage);
        // quit() lets the HandlerThread's run() return, which releases the join() in
        // doInBackground.
        looper.quit();
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getThreadName(JSABackgroundJob<?> job) {
        return "JSABackgroundJobMultiAsyncTask [" + job.getClass().getSimpleName() + "]";
    }

    @Override
    public boolean isStopped() {
        // Jobs poll this through JSAStoppableProcess; cancelling the AsyncTask is the only stop
        // signal.
        return isCancelled();
    }

    /**
     * Generic method class implementation of {@link JSABackgroundJob}.
     * <p/>
     *
     * @see nz.co.meldavia.android.background.JSABackgroundJob
     * @see nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask
     */
    public static interface BackgroundJobMethod<T> {
        /**
         * Executes some logic to create an object.
         *
         * @return object created by the method
         */
        T execute();
    }

    /**
     * Implementation of {@link JSABackgroundJob} that returns the result of a {@link BackgroundJobMethod}.
     * Does not use the supplied {@link android.os.Bundle}.
     * <p/>
     *
     * @see nz.co.meldavia.android.background.JSABackgroundJob
     * @see nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask
     */
    public static class MethodBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T> {
        private final BackgroundJobMethod<T> mMethod;

        public MethodBackgroundJob(BackgroundJobMethod<T> method) {
            mMethod = method;
        }

        @Override
        public T execute(Context context, Bundle bundle, Handler uiHandler) throws Exception {
            return mMethod.execute();
        }
    }

    /**
     * Version of {@link Handler} that will handle the execution of a {@link TaskInfo} on a {@link HandlerThread}.
     */
    protected static final class ServiceHandler extends Handler {
        private final JSAStoppableProcess mStoppable;

        public ServiceHandler(Looper looper, JSAStoppableProcess stoppable) {
            super(looper);
            mStoppable = stoppable;
        }

        @Override
        public void handleMessage(Message msg) {
            TaskInfo info = (TaskInfo)msg.obj;
            try {

                onHandleHandlerThreadTask(info, mStoppable);
                onHandlerThreadTaskHandled(getLooper(), info);

            } catch(Exception e) {
                // On any failure the looper is quit, even for asynchronous jobs, otherwise the
                // thread would never end and doInBackground would block on join.
                killHandlerThread(getLooper(), info);
            }
        }
    }

    protected static final class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator {
        protected final TaskInfo mInfo;
        protected final int mServiceThreadId;
        protected final Handler mServiceThreadHandler;
        protected boolean mTerminated;

        protected JobTerminator(TaskInfo info) {
            mInfo = info;
            // Created inside handleMessage, so this id and the Handler below belong to the handler
            // thread that runs the job.
            mServiceThreadId = Process.myTid();
            // Handler() binds to the handler thread's looper, which lets terminate() post back
            // onto that thread.
            mServiceThreadHandler = new Handler();
        }

        @Override
        public void terminate() {
            // Guards against quitting twice when terminate is called more than once.
            if (mTerminated) return;
            Thread thread = Thread.currentThread();
            // Termination must happen on the handler thread that owns the looper
            if (Process.myTid() != mServiceThreadId) {
                mServiceThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        terminate();
                    }
                });
                return;
            }
            killHandlerThread(((HandlerThread)thread).getLooper(), mInfo);
            // Set only on the handler thread, so the flag is read and written by one thread.
            mTerminated = true;
        }
    }

    /**
     * Class to store information used to pass information to various process threads.
     */
    protected static class TaskInfo {
        protected Handler mUIThreadHandler;
        protected Context mContext;
        protected List<Object> mResultList;
        protected JSABackgroundJob<?> mJob;
        protected Bundle mJobBundle;
        protected int mJobIndex;
    }
}
