/*
 * Bridges message handlers and futures. runOnThread wraps an executor in a runnable future and
 * hands it to the handler, while the pend variants wait until a chained future calls execute.
 */
package uk.co.braratra.playback.util;

import uk.co.braratra.playback.future.SDChainedFuture;
import uk.co.braratra.playback.future.SDFuture;
import uk.co.braratra.playback.future.SDRunnableFuture;
import uk.co.braratra.playback.thread.SDMessageHandler;

/**
 * Runs executors on a message handler's thread as futures.
 */
public class SDThreadUtil {

    /**
     * Runs the executor on the handler's thread, at once when already on it.
     *
     * @return the future of the executor's result.
     */
    public static <R, E extends Exception> SDFuture<R, E> runOnThread(final SDRunnableFuture.Executor<R, E> executor, final SDMessageHandler handler) {
        final SDRunnableFuture<R, E> future = new SDRunnableFuture<R, E>(executor);
        // runOrPost runs the future inline when already on the handler's thread, so the executor
        // may have run before this returns. Otherwise it runs later on that thread.
        handler.runOrPost(future);
        return future;
    }

    /**
     * @return a pending future that runs the executor on the handler's thread when executed.
     */
    public static <R, E extends Exception> SDChainedFuture.PendingFuture<R, E> pendOnThread(final SDRunnableFuture.Executor<R, E> executor, final SDMessageHandler handler) {
        return new SDChainedFuture.PendingFuture<R, E>() {
            @Override
            public SDFuture<? extends R, ? extends E> execute() {
                return runOnThread(executor, handler);
            }
        };
    }

    /**
     * As {@link #pendOnThread}, for an executor whose result is the future to chain on.
     */
    public static <R, E extends Exception> SDChainedFuture.PendingFuture<SDFuture<R, ? extends E>, E> pendOnThreadChainResult(final SDRunnableFuture.Executor<SDFuture<R, ? extends E>, E> executor, final SDMessageHandler handler) {
        // Only fixes the generic types so that the result type is a future; the behaviour is that
        // of pendOnThread.
        return pendOnThread(executor, handler);
    }

}
