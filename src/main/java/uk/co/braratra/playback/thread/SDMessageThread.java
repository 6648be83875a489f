/*
 * Adds start and quit to a message handler, so the owner controls the thread's lifetime.
 */
package uk.co.braratra.playback.thread;

/**
 * A message handler that owns its thread: messages run once it is started, until it quits.
 */
public interface SDMessageThread extends SDMessageHandler {

    void start();

    /**
     * Stops the thread; messages not yet run are dropped.
     */
    void quit();

}
