package nz.co.meldavia.android.service;

/**
 * A running process that a long job polls to learn whether it should stop early.
 */
public interface JSAStoppableProcess {

    /**
     * @return {@code true} once the process has been asked to stop
     */
    boolean isStopped();
}
