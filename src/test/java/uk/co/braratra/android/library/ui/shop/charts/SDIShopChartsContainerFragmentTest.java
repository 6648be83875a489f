package uk.co.braratra.android.library.ui.shop.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.RecyclerAdapterWrapper;
import uk.co.braratra.standin.StoreStandIn;

/** B2: the charts item of the shop drawer shows the release, track and artist charts of the store. */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp", shadows = JobWork.class)
public class SDIShopChartsContainerFragmentTest {

    @Test
    public void chartsShowReleasesTracksAndArtists() throws Exception {
        final Activity activity = openShop().get();
        final View window = activity.getWindow().getDecorView();
        // release chart: the first and the last charted release
        assertTrue("release chart: " + ShopViews.texts(window), Idle.until(() ->
            ShopViews.texts(window).contains("Glass Horizon") && ShopViews.texts(window).contains("Lantern Season"), 20000));
        // the user swipes to the next tabs
        final ViewPager pager = ShopViews.find(window, ViewPager.class);
        // track chart: "Safe Harbour" is charted as a track only
        pager.setCurrentItem(1);
        assertTrue("track chart: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("Safe Harbour"), 20000));
        // artist chart
        pager.setCurrentItem(2);
        assertTrue("artist chart: " + ShopViews.texts(window), Idle.until(() -> ShopViews.texts(window).contains("The Copper Kettles"), 20000));
    }

    @Test
    public void releaseChartListsEachReleaseOnceAfterReturning() throws Exception {
        final ActivityController<SDIShopHomeActivity> shop = openShop();
        final RecyclerView.Adapter releases = ((RecyclerAdapterWrapper) ShopViews.find(shop.get().getWindow().getDecorView(), RecyclerView.class).getAdapter()).getWrappedAdapter();
        assertTrue(Idle.until(() -> releases.getItemCount() == 5, 20000));
        // the user leaves the shop and comes back: the chart loads again, each release once
        shop.pause().stop().restart().start().resume();
        assertTrue(Idle.until(() -> releases.getItemCount() > 0, 20000));
        assertEquals(5, releases.getItemCount());
    }

    @Test
    public void releaseChartLoadsItsPageOnceWhenTheLoadingRowIsBoundAgain() throws Exception {
        final Activity activity = openShop().get();
        final RecyclerView list = ShopViews.find(activity.getWindow().getDecorView(), RecyclerView.class);
        final RecyclerAdapterWrapper endless = (RecyclerAdapterWrapper) list.getAdapter();
        // the loading row is bound again while its first page is still on the way (answers come on the main looper)
        endless.onBindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        assertTrue(Idle.until(() -> endless.getWrappedAdapter().getItemCount() > 0, 20000));
        // the page was fetched and appended once: no second copy of its releases follows
        assertFalse(Idle.until(() -> endless.getWrappedAdapter().getItemCount() > 5, 2000));
        assertEquals(5, endless.getWrappedAdapter().getItemCount());
    }

    /** Opens the shop home, whose first drawer item is the charts. */
    private static ActivityController<SDIShopHomeActivity> openShop() throws Exception {
        StoreStandIn.start();
        // the charts wait for the country the app works out at its start
        JobWork.run("DetermineCountryCodeIntentService");
        final Intent intent = SDIShopHomeActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), 1, null);
        return Robolectric.buildActivity(SDIShopHomeActivity.class, intent).setup();
    }
}
