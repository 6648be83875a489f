/*
 * Exercises JSABroadcastHandler and SDIApplication's broadcast handling. A handler delivers only
 * its registered actions, and only between startHandling and stopHandling. Bridge logging collects
 * a paused screen's missed actions once, and an action the application registered enqueues a job
 * service. Every send idles the main looper, so delivery happens before the next step.
 */
package nz.co.meldavia.android.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;

@RunWith(StoreTestRunner.class)
public class JSABroadcastHandlerTest {

    /** As the play queue screen listens: its actions, on the main thread, only while handling. */
    @Test
    public void handlerPassesItsActionsOnTheMainThreadWhileHandling() throws Exception {
        final SDIApplication app = SDIApplication.getApplication();
        final List<String> received = new ArrayList<String>();
        final JSABroadcastHandler handler = new JSABroadcastHandler(app, new JSABroadcastReceiver() {
            @Override
            public void onReceiveBroadcast(String action, Intent intent) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                received.add(action);
            }
        }, new String[] { "play_queue_item_renovated" });

        // Sent before startHandling, so it must not arrive; the expected list starts with the
        // worker's send.
        send(app, "play_queue_item_renovated");
        handler.startHandling();
        handler.addAction("network_state_changed");
        // jobs send from their worker threads
        final Thread worker = new Thread(() -> JSABroadcastSender.sendBroadcast(app, "play_queue_item_renovated"));
        worker.start();
        // join waits for the worker's send; the next send's idle of the main looper then delivers
        // it.
        worker.join();
        send(app, "network_state_changed");
        // locker_update was never added to this handler, so it is dropped.
        send(app, "locker_update");
        handler.removeAction("play_queue_item_renovated");
        // The action was removed just above, so this send is dropped even while handling.
        send(app, "play_queue_item_renovated");
        handler.stopHandling();
        // After stopHandling even a registered action is dropped, which leaves exactly the two
        // expected entries.
        send(app, "network_state_changed");
        assertEquals(Arrays.asList("play_queue_item_renovated", "network_state_changed"), received);
    }

    /** As the music list screen does while paused: the application logs which of the screen's actions it missed. */
    @Test
    public void applicationLogsTheMissedActionsOfAPausedScreen() {
        final SDIApplication app = SDIApplication.getApplication();
        final JSABroadcastHandler screen = new JSABroadcastHandler(app, (action, intent) -> { },
            new String[] { "playlist_renamed_by_user_in_database", "locker_update" });
        app.startBridgeLogging(screen);
        send(app, "locker_update");
        send(app, "network_state_changed");
        // Only locker_update comes back, because network_state_changed is not one of the screen's
        // actions. A second stop returns an empty set, so stopping clears what was logged.
        assertEquals(Collections.singleton("locker_update"), app.stopBridgeLogging(screen));
        assertEquals(0, app.stopBridgeLogging(screen).size());
    }

    /** The application's own receivers: an action it registered starts the job service bound to it. */
    @Test
    public void applicationStartsTheJobServiceOfAnAction() throws Exception {
        final SDIApplication app = SDIApplication.getApplication();
        // JobIntentService keeps each service's enqueuer (and its JobScheduler) in a static map: drop those of earlier tests' applications
        final Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        send(app, "database_storage_folders_updated");
        final List<String> services = new ArrayList<String>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        // Job services are matched by class-name suffix, and the list is printed if none match.
        assertTrue(services.toString(), services.stream().anyMatch(s -> s.endsWith("CacheStorageFolderStatesIntentService")));
    }

    private static void send(SDIApplication app, String action) {
        JSABroadcastSender.sendBroadcast(app, action);
        ShadowLooper.idleMainLooper();
    }
}
