package uk.co.braratra.playback.thread;

/**
 * Runs messages on one thread, in the order they are posted.
 */
public interface SDMessageHandler {

    /**
     * Queues the runnable to run on this handler's thread.
     */
    void post(Runnable runnable);

    /**
     * Runs the runnable at once when called on this handler's thread, otherwise posts it.
     */
    void runOrPost(Runnable runnable);

    /**
     * @return true if the calling thread is this handler's thread.
     */
    boolean isCurrentThread();

}
