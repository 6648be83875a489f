/*
 * Drives a JSASingleThreadedService subclass through Robolectric. Three start commands are queued,
 * and the test checks three things: each is handled in arrival order on a thread named after the
 * service, stopping from the main thread throws IllegalStateException without stopping anything,
 * and destroying the service ends its looper thread. QueueService records each action together
 * with the handling thread's name, so a single string comparison checks both order and thread.
 */
package nz.co.meldavia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;

/** As the player service uses it: intents handled in order on the service thread, which alone may stop the service. */
@RunWith(StoreTestRunner.class)
public class JSASingleThreadedServiceTest {

    public static class QueueService extends JSASingleThreadedService {
        /**
         * Synchronized because onHandleIntent adds entries from the service thread while the test
         * reads the list from the main thread.
         */
        final List<String> mHandled = Collections.synchronizedList(new ArrayList<String>());

        public QueueService() {
            super("QueueService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            assertServiceThread();
            mHandled.add(intent.getAction() + "@" + Thread.currentThread().getName());
            if ("stop".equals(intent.getAction())) {
                // Only the "stop" action stops the service, so it keeps running through "play" and
                // "next".
                stopSelfOnServiceThread();
            }
        }
    }

    @Test
    public void handlesIntentsInOrderOnTheServiceThreadAndStopsFromIt() throws Exception {
        final ServiceController<QueueService> controller = Robolectric.buildService(QueueService.class).create();
        final QueueService service = controller.get();
        service.onStartCommand(new Intent("play"), 0, 1);
        service.onStartCommand(new Intent("next"), 0, 2);
        try {
            // Called on the test's main thread, which the service must reject; isStoppedBySelf
            // staying false shows that the rejection came before any stop took effect.
            service.stopSelfOnServiceThread();
            fail("stopped from the main thread");
        } catch (IllegalStateException expected) {
            assertFalse(shadowOf(service).isStoppedBySelf());
        }
        service.onStartCommand(new Intent("stop"), 0, 3);
        // Intents are handled on another thread, so the test polls for up to five seconds while
        // idling the main looper instead of assuming the stop has already happened.
        assertTrue(Idle.until(() -> shadowOf(service).isStoppedBySelf(), 5000));
        assertEquals("[play@QueueService, next@QueueService, stop@QueueService]", service.mHandled.toString());
        assertTrue(service.isUiThread());
        assertFalse(service.isServiceThread());

        // Taken before destroy so the thread can still be reached afterwards; join waits at most
        // five seconds, then isAlive shows whether destroy ended the looper.
        final Thread serviceThread = service.getServiceHandler().getLooper().getThread();
        controller.destroy();
        serviceThread.join(5000);
        assertFalse(serviceThread.isAlive());
    }
}
