/*
 * Checks how the launcher and the head-unit model behave with and without the head unit's app
 * installed. launch builds the launcher activity, requires that it finishes, and returns the
 * activities it started in the order they were started. Without the app, the shop home opens alone
 * and the model stays parked and uncertified. With HeadUnitStandIn installed, opening the shop
 * binds the app, and the model becomes certified and not parked. The launcher then starts the
 * music screen before the shop; parking, or destroying the shop, changes that again.
 */
package uk.co.braratra.android.library.pioneer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopLaunchActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.headunit.HeadUnitStandIn;
import uk.co.braratra.standin.StoreStandIn;

/** Pioneer head unit: without the head unit's app the model stays parked and the launcher opens the shop alone; with it, the head-unit branch. */
@RunWith(StoreTestRunner.class)
public class SDIPioneerModelTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StoreStandIn.start();
    }

    @Test
    public void noHeadUnitKeepsModelParkedAndLaunchOpensShop() {
        // No shop screen has opened yet, so nothing is bound and the launcher starts the shop home
        // alone.
        assertEquals(Arrays.asList(SDIShopHomeActivity.class.getName()), launch());

        // the shop screen registers with the Pioneer model, which tries to bind the head unit's app
        Intent next = SDIApplication.getRuntimeConfig().getNavigateToShopHomeIntent(mApp, false, null);
        // setup carries the shop home through create, start and resume, which is when it registers
        // with the model.
        Activity home = Robolectric.buildActivity(SDIShopHomeActivity.class, next).setup().get();
        SDIPioneerModel model = SDIUiApplication.getApplicationModel().getPioneerModel();
        assertFalse(model.isConnected());
        assertFalse(model.isCertified());
        assertFalse(model.isAdvancedMode());
        assertTrue(model.isParked());
        // The shop screen does not close itself when no head unit answers.
        assertFalse(home.isFinishing());
    }

    /**
     * G4: with the head unit's app installed, the shop that the launcher opens binds it through the kit: the head unit
     * certifies the app and reports driving, so the next launch puts your music underneath the shop; parked, the shop alone.
     */
    @Test
    public void headUnitCertifiesAndDrivingLaunchOpensYourMusicUnderShop() throws Exception {
        HeadUnitStandIn headUnit = HeadUnitStandIn.install(mApp);
        // nothing is bound before the shop opens
        assertEquals(Arrays.asList(SDIShopHomeActivity.class.getName()), launch());
        Intent next = SDIApplication.getRuntimeConfig().getNavigateToShopHomeIntent(mApp, false, null);
        ActivityController<SDIShopHomeActivity> home = Robolectric.buildActivity(SDIShopHomeActivity.class, next).setup();
        // Idling the main looper lets the binding and the head unit's certification and driving
        // reports arrive before the model is read.
        shadowOf(Looper.getMainLooper()).idle();
        SDIPioneerModel model = SDIUiApplication.getApplicationModel().getPioneerModel();
        assertTrue(model.isCertified());
        assertFalse(model.isParked());
        // While driving, the launcher starts the music screen first and the shop after it, so your
        // music sits beneath the shop.
        assertEquals(Arrays.asList(SDIMusicMainActivity.class.getName(), SDIShopHomeActivity.class.getName()), launch());

        // A parked report only reaches the model once the main looper is idled; after that the
        // launcher goes back to the shop alone.
        headUnit.setParked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(model.isParked());
        assertEquals(Arrays.asList(SDIShopHomeActivity.class.getName()), launch());

        // closing the last screen stops the kit: the model is back to uncertified
        home.pause().stop().destroy();
        assertFalse(model.isCertified());
    }

    /** Starts the launcher activity as Android's launcher does; returns the activities it started, in order. */
    private List<String> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(mApp, SDIShopLaunchActivity.class);
        Activity launcher = Robolectric.buildActivity(SDIShopLaunchActivity.class, launch).setup().get();
        // The launcher must finish itself once it has started the next screens.
        assertTrue(launcher.isFinishing());
        LinkedList<String> started = new LinkedList<>();
        for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null; next = shadowOf(mApp).getNextStartedActivity()) {
            // Robolectric hands back the latest first
            started.addFirst(next.getComponent().getClassName());
        }
        return started;
    }
}
