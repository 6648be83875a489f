/*
 * Checks, under Robolectric, that the application the manifest names builds its dependency graph
 * at start and has each module's bindings injected into its fields, and that its start-up
 * schedules the repeating locker sync alarm. The first test reads the injected fields directly,
 * then reaches into the core module's injected holder by reflection to compare the ranked runtime
 * configs. The second scans the alarms that the shadow alarm manager recorded while the
 * application started.
 */
package uk.co.braratra.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import dagger.Lazy;
import de.greenrobot.event.EventBus;
import nz.co.braranex.android.util.JDHPrioritisedObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Set;

import uk.co.braratra.android.StoreTestRunner;

/** The manifest's application builds its object graph and is injected with a binding of each module. */
@RunWith(StoreTestRunner.class)
public class SDAApplicationTest {

    @Test
    public void applicationIsInjectedFromEachModule() throws Exception {
        // The runner creates the application before the test, so the cast holds only if the
        // manifest names SDAApplication, and the static getter must return that same instance.
        final SDAApplication app = (SDAApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SDIApplication.getApplication());
        // SDICoreModule
        assertSame(app, SDIApplication.sContext);
        assertNotNull(app.mDbHelper);
        assertSame(EventBus.getDefault(), app.mEventBus.get());
        // SDIRemoteMediaModule
        assertNotNull(app.mMediaRouteSelector);
        assertNotNull(app.mMediaRouterCallback);
        // SCMCoreModule
        assertNotNull(app.mSerializer);
        assertNotNull(app.mObjectMapper);
        // SDABuildTypeModule (over SDAApplicationModule and SDICoreModule)
        assertTrue(app.mRuntimeConfig instanceof SDARuntimeConfig);
        assertNotNull(app.mVolleyRequestQueue);
        assertNotNull(app.mVolleyImageLoader);
        // the root model, one instance for the whole graph, is the UI model that SDIUiCoreModule hands out
        assertTrue(app.mApplicationModel instanceof SDIUiApplicationModel);
        // Comparing with a fresh graph lookup by identity shows the model is bound once for the
        // whole graph and is not created again for each injection.
        assertSame(app.mApplicationModel, app.getObjectGraph().get(SDIUiApplicationModel.class));
        // The key from the lazily built consumer must match the key the static accessor hands out.
        assertEquals(app.mOauthConsumer.get().getKey(), SDIApplication.getOauthConsumer().getKey());
        // SDAApplicationModule: its runtime config entry outranks the core module's (empty) defaults
        final Object injected = app.getObjectGraph().get(Class.forName("uk.co.braratra.android.library.dagger.SDICoreModule$Injected"));
        final Field runtimeConfigs = injected.getClass().getDeclaredField("mRuntimeConfig");
        runtimeConfigs.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Set<JDHPrioritisedObject<Object>> set = ((Lazy<Set<JDHPrioritisedObject<Object>>>) runtimeConfigs.get(injected)).get();
        // getHighestPriorityObject picks the entry with the top priority, and
        // SDAApplicationModule's config must win over the core default.
        assertTrue(JDHPrioritisedObject.getHighestPriorityObject(set) instanceof SDARuntimeConfig);
    }

    /** The start schedules the locker sync broadcast to repeat every 12 hours. */
    @Test
    public void startSchedulesLockerSyncAlarm() {
        final AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The value stays -1 when no alarm carries the sync action, so the final assertion then
        // fails showing -1.
        long interval = -1L;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Alarms are matched by the action of the intent saved in their PendingIntent; if
            // several match, the interval of the last one wins.
            if ("uk.co.braratra.android.library.alarm.ACTION_LOCKER_SYNC".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                interval = alarm.getIntervalMs();
            }
        }
        // 43200000 ms is 12 × 60 × 60 × 1000, which is twelve hours.
        assertEquals(43200000L, interval);
    }
}
