/*
 * Defines background jobs and how they run: each job has a plain form and a stoppable-process form
 * of execute and of handleException, and SimpleBackgroundJob wires each pair of forms to each
 * other. The asynchronous variant also carries a terminator, and Helper runs a job and turns any
 * exception it throws into the result of handleException.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A unit of background work: it reads its input from a {@link Bundle}, runs on a worker thread and may post to the
 * given (UI thread) {@link Handler}. A runner calls {@link #execute(Context, Bundle, Handler, JSAStoppableProcess)}
 * and, if that throws, {@link #handleException(Context, Bundle, Exception, Handler, JSAStoppableProcess)}, whose value
 * becomes the job's result.
 */
public interface JSABackgroundJob<T> {

    T execute(Context context, Bundle bundle, Handler handler) throws Exception;

    T handleException(Context context, Bundle bundle, Exception exception, Handler handler);

    T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception;

    T handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess);

    /**
     * A job that does not end when execute returns but when it calls its {@link JobTerminator}.
     */
    interface AsynchronousBackgroundJob<T> extends JSABackgroundJob<T> {

        void setJobTerminator(JobTerminator terminator);

        JobTerminator getJobTerminator();

        interface JobTerminator {
            void terminate();
        }
    }

    /**
     * Base job. Override either form of execute: each form runs the other one (the stoppable process is
     * {@code null} when the short form is called). handleException logs and returns {@code null} unless overridden.
     */
    abstract class SimpleBackgroundJob<T> implements JSABackgroundJob<T> {

        /**
         * A subclass must override at least one form of execute: with neither, the two forms call
         * each other until a StackOverflowError, which Helper does not catch because it is not an
         * Exception.
         */
        @Override
        public T execute(Context context, Bundle bundle, Handler handler) throws Exception {
            // The short form passes null, so a job that overrides the long form must accept a null
            // stoppable process.
            return execute(context, bundle, handler, null);
        }

        @Override
        public T execute(Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception {
            return execute(context, bundle, handler);
        }

        @Override
        public T handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
            // Logs under the job's own class name and returns null, so by default a failed job's
            // result is null.
            JSALogUtil.e("error executing background job [" + getClass().getSimpleName() + "]", exception, JSABackgroundJob.class, getClass());
            return null;
        }

        @Override
        public T handleException(Context context, Bundle bundle, Exception exception, Handler handler, JSAStoppableProcess stoppableProcess) {
            // The stoppable process is dropped here, so overriding the short form is enough to
            // change all error handling.
            return handleException(context, bundle, exception, handler);
        }
    }

    abstract class SimpleAsynchronousBackgroundJob<T> extends SimpleBackgroundJob<T> implements AsynchronousBackgroundJob<T> {

        /**
         * Stays null until setJobTerminator is called.
         */
        private JobTerminator mJobTerminator;

        @Override
        public void setJobTerminator(JobTerminator terminator) {
            mJobTerminator = terminator;
        }

        @Override
        public JobTerminator getJobTerminator() {
            return mJobTerminator;
        }
    }

    final class Helper {

        private Helper() {
        }

        /**
         * Runs the job on the calling thread; if it throws, returns the value of its handleException.
         */
        public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler handler, JSAStoppableProcess stoppableProcess) {
            try {
                // Any Exception thrown by execute goes to handleException, but an exception thrown
                // by handleException itself, or an Error, is not caught here.
                return job.execute(context, bundle, handler, stoppableProcess);
            }
            catch (Exception e) {
                return job.handleException(context, bundle, e, handler, stoppableProcess);
            }
        }
    }
}
