/*
 * Shadows JobIntentService so that enqueued work lands in a static QUEUE of (component, intent)
 * pairs. take removes the first pair whose service class name ends with a given name. handing
 * builds that service with Robolectric and wraps a reflective call to its protected onHandleWork.
 * run() passes every piece to a shared single-thread executor without waiting; run(name) runs each
 * piece on a fresh thread, idles the main looper until it ends and rethrows failures as
 * AssertionError.
 */
package uk.co.braratra.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Robolectric's JobScheduler drops the work that JobIntentService.enqueueWork hands it, so the app's job
 * services never run. With @Config(shadows = JobWork.class) the enqueued work is kept, and run() hands
 * each piece to its service's onHandleWork on one worker thread, as JobIntentService would; run(name) runs one
 * service's work and waits for it.
 */
@Implements(JobIntentService.class)
public class JobWork {

    /**
     * Each entry is {ComponentName, Intent}; every access holds the list's lock because the app
     * may enqueue from background threads while tests take work from the main thread.
     */
    private static final List<Object[]> QUEUE = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        synchronized (QUEUE) {
            // The job id is not kept, so pieces for one component are taken in enqueue order
            // whatever their ids.
            QUEUE.add(new Object[] {component, work});
        }
    }

    /** Drops work left queued by an earlier test (StoreTestRunner calls it: Robolectric resets its own shadows only). */
    @Resetter
    public static void reset() {
        synchronized (QUEUE) {
            QUEUE.clear();
        }
    }

    /**
     * A single thread for all of run()'s work keeps the pieces sequential, in the order they were
     * taken.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    /** Starts the enqueued work on the worker thread (call it from the main thread while idling); returns how many pieces. */
    public static int run() throws Exception {
        int ran = 0;
        // An empty name matches every class name, so this loop drains the whole queue whatever
        // service enqueued each piece.
        for (Object[] work = take(""); work != null; work = take("")) {
            WORKER.execute(handing(work));
            ran++;
        }
        return ran;
    }

    /** Runs the enqueued work of the named service class (simple name), and work it enqueues meanwhile. */
    public static int run(String serviceSimpleName) throws Exception {
        int ran = 0;
        // take is called again after each piece finishes, so work that the handled job enqueues
        // for the same service runs within this same call.
        for (Object[] work = take(serviceSimpleName); work != null; work = take(serviceSimpleName)) {
            String type = ((ComponentName) work[0]).getClassName();
            Runnable handing = handing(work);
            // the scheduler runs work on a background thread while the main looper goes on (Volley answers there)
            final Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(() -> {
                try {
                    handing.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }, "job-work");
            worker.start();
            long end = System.currentTimeMillis() + 20000;
            // Idling while waiting lets the main-thread callbacks the job depends on run; the 20
            // ms sleep keeps the loop from spinning, and after 20 seconds the job is reported as
            // unfinished.
            while (worker.isAlive() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            if (worker.isAlive()) {
                throw new AssertionError("job work did not finish: " + type);
            }
            if (failure[0] != null) {
                throw new AssertionError("job work failed: " + type, failure[0]);
            }
            ran++;
        }
        return ran;
    }

    /** Takes the first enqueued work of a service whose class name ends with the name, or null. */
    private static Object[] take(String serviceSimpleName) {
        synchronized (QUEUE) {
            for (Object[] work : QUEUE) {
                if (((ComponentName) work[0]).getClassName().endsWith(serviceSimpleName)) {
                    // Removing inside the for-each works only because the method returns at once,
                    // before the iterator advances.
                    QUEUE.remove(work);
                    return work;
                }
            }
            return null;
        }
    }

    /** Creates the work's service as Android would; the runnable hands the work to its onHandleWork. */
    private static Runnable handing(Object[] work) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(((ComponentName) work[0]).getClassName());
        // The service is created on the calling thread before the runnable runs, so its onCreate
        // happens there and not on the worker.
        Service service = Robolectric.buildService(type).create().get();
        // onHandleWork is looked up on JobIntentService itself and invoked on the instance, so
        // virtual dispatch reaches the subclass's override.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        return () -> {
            try {
                onHandleWork.invoke(service, (Intent) work[1]);
            } catch (ReflectiveOperationException e) {
                // Reflection failures and exceptions thrown inside onHandleWork, which arrive
                // wrapped in InvocationTargetException, both surface as IllegalStateException.
                throw new IllegalStateException(e);
            }
        };
    }
}
