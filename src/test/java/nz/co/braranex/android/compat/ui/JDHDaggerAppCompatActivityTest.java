/*
 * Builds the shop home activity through full setup and checks by reflection that fields of
 * SDIBaseActivity and SDIBaseNavigationDrawerFragment hold the very objects SDIApplication
 * exposes. It then checks that destroying the activity drops its object graph.
 */
package nz.co.braranex.android.compat.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.standin.StoreStandIn;

/** The shop home screen and its drawer fragment get their members from the application's graph through the JDH bases. */
@RunWith(StoreTestRunner.class)
public class JDHDaggerAppCompatActivityTest {

    @Test
    public void activityAndFragmentAreInjectedFromTheApplicationGraph() throws Exception {
        StoreStandIn.start();
        // setup drives the activity through create, start and resume, so both injection and the
        // drawer fragment's attachment have happened.
        final ActivityController<SDIShopHomeActivity> controller = Robolectric.buildActivity(SDIShopHomeActivity.class).setup();
        final SDIShopHomeActivity activity = controller.get();
        assertNotNull(activity.getObjectGraph());
        // assertSame, not assertEquals: the field must be the same instance the application hands
        // out.
        assertSame(SDIApplication.getApplicationModel(), field(SDIBaseActivity.class, "mModel").get(activity));
        assertSame(SDIApplication.getMediaRouteSelector(), field(SDIBaseActivity.class, "mMediaRouteSelector").get(activity));

        final Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.nav_drawer_fragment);
        assertSame(SDIApplication.getApplicationModel(), field(SDIBaseNavigationDrawerFragment.class, "mModel").get(drawer));
        assertSame(SDIApplication.getRuntimeConfig(), field(SDIBaseNavigationDrawerFragment.class, "mRuntimeConfig").get(drawer));

        controller.pause().stop().destroy();
        // After pause, stop and destroy, the graph is null, showing that destroy releases it.
        assertNull(activity.getObjectGraph());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        final Field field = type.getDeclaredField(name);
        // setAccessible lets get read the field even when it is private to the base class.
        field.setAccessible(true);
        return field;
    }
}
