/*
 * Wraps Runnable so the task receives the object given at construction, or null from the
 * no-argument constructor, when it runs.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

public abstract class VLCRunnable implements Runnable {
    private final Object user;

    public VLCRunnable() {
        this.user = null;
    }

    public VLCRunnable(Object user) {
        this.user = user;
    }

    @Override
    public void run() {
        run(user);
    }

    public abstract void run(Object user);
}
