package uk.co.braratra.playback.thread;

/**
 * Makes the message threads of a component.
 */
public interface SDMessageThreadProvider {

    /**
     * @param loopName the name of the new thread.
     * @return a new thread, not started.
     */
    SDMessageThread newMessageThread(String loopName);

}
