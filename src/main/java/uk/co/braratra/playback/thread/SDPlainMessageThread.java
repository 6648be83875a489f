/*
 * Runs posted runnables one at a time on a dedicated Java thread that blocks on a shared queue.
 * post adds to the queue from any thread, and quit clears it and interrupts the loop. Nothing runs
 * until start is called; posting before then only queues.
 */
package uk.co.braratra.playback.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A message thread on a plain Java thread, taking messages from a queue.
 */
public class SDPlainMessageThread implements SDMessageThread {

    private final BlockingQueue<Runnable> mMessages = new LinkedBlockingQueue<Runnable>();
    private final Thread mThread;

    public SDPlainMessageThread(final String loopName) {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop ends on interrupt, whether it lands during take (the exception) or
                    // during a running message that leaves the flag set.
                    while (!Thread.currentThread().isInterrupted()) {
                        mMessages.take().run();
                    }
                } catch (InterruptedException e) {
                    // quit
                }
            }
        }, loopName);
    }

    @Override
    public void start() {
        mThread.start();
    }

    @Override
    public void quit() {
        mMessages.clear();
        mThread.interrupt();
    }

    @Override
    public void post(final Runnable runnable) {
        mMessages.add(runnable);
    }

    @Override
    public void runOrPost(final Runnable runnable) {
        if (isCurrentThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public boolean isCurrentThread() {
        return Thread.currentThread() == mThread;
    }

}
