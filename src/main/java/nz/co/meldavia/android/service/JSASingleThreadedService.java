/*
 * Starts a HandlerThread in the constructor and posts each started intent to it, so intents are
 * handled one at a time, in arrival order, off the main thread. Subclasses may queue their own
 * work on the same thread through runOnServiceThread or getServiceHandler, and stop the service
 * from there. onDestroy quits the looper, which discards any work still queued.
 */
package nz.co.meldavia.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

/**
 * A started service that handles every intent, in order, on one service thread of its own. Unlike an
 * IntentService it does not stop itself when the queue is empty: a subclass stops it with
 * {@link #stopSelfOnServiceThread()}. The service thread lives from construction until {@link #onDestroy()}.
 */
public abstract class JSASingleThreadedService extends Service {

    private final HandlerThread mServiceThread;
    private final Handler mServiceHandler;

    public JSASingleThreadedService(String name) {
        // Called during base construction, before subclass field initializers run, so an override
        // returning an int field set in the subclass would give 0.
        mServiceThread = new HandlerThread(name, getServiceThreadPriority());
        mServiceThread.start();
        // getLooper waits until the started thread has prepared its looper, which is why start
        // must come first.
        mServiceHandler = new Handler(mServiceThread.getLooper());
    }

    /**
     * Called on the service thread for each intent the service is started with.
     */
    protected abstract void onHandleIntent(Intent intent);

    /**
     * Called from the constructor: must not depend on the subclass's fields.
     */
    protected int getServiceThreadPriority() {
        return Process.THREAD_PRIORITY_DEFAULT;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        // START_NOT_STICKY: after the system kills the process, the service is not recreated
        // unless new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onDestroy() {
        // quit lets the message being handled finish but drops every intent still waiting in the
        // queue.
        mServiceThread.quit();
        super.onDestroy();
    }

    public final Handler getServiceHandler() {
        return mServiceHandler;
    }

    /**
     * Queues the runnable on the service thread, after the work already queued there.
     */
    public final void runOnServiceThread(Runnable runnable) {
        // Posting from the service thread itself also queues the work, so it never runs inline.
        mServiceHandler.post(runnable);
    }

    protected final void stopSelfOnServiceThread() {
        // Throws IllegalStateException unless called on the service thread. stopSelf without a
        // start id stops the service even if newer start requests are queued.
        assertServiceThread();
        stopSelf();
    }

    public final boolean isServiceThread() {
        // Compares loopers, so it is false on any thread that has none.
        return Looper.myLooper() == mServiceThread.getLooper();
    }

    public final boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected final void assertServiceThread() {
        if (!isServiceThread()) {
            throw new IllegalStateException("expected service thread but was " + Thread.currentThread().getName());
        }
    }

    protected final void assertUiThread() {
        if (!isUiThread()) {
            throw new IllegalStateException("expected ui thread but was " + Thread.currentThread().getName());
        }
    }
}
