/*
 * Exercises your music against a synced locker. It waits for the release and track rows, reloads
 * the lists after a streamed track's cache state changes, switches the purchase-date sort, and
 * prepares the release and track action modes with checked positions past the end of their lists.
 * Pager page 1 shows the releases and page 2 the tracks. Each test destroys its screen at the end.
 * listShowing and firstRowShows find a list by the text it shows and read its first row.
 */
package uk.co.braratra.android.library.ui.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDIActionModeReleaseUtil;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIMusicMainActivityTest {

    /** D3: your music lists the synced locker's artist, release and tracks (a row each). */
    @Test
    public void browseYourMusic() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        // The release row must show before the pager is switched to its tracks page.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 10000));
        // the tracks tab: each track is one row, all three fit on the screen
        ShopViews.find(activity.getWindow().getDecorView(), ViewPager.class).setCurrentItem(2, false);
        // setCurrentItem with false switched to page 2 without a smooth scroll. All three titles
        // must then show together.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "The Copper Kettle")
            && MusicTestSupport.shows(activity.getWindow().getDecorView(), "Hearth and Home")
            && MusicTestSupport.shows(activity.getWindow().getDecorView(), "Long Road West"), 10000));
        // leaving the screen ends its list reloads, which would go on into the next test
        screen.pause().stop().destroy();
    }

    /** D3 after F2: a streamed track's new cache state reloads the lists with as many rows as before; they keep drawing their rows. */
    @Test
    public void reloadAfterStreaming() throws Exception {
        MusicTestSupport.signInWithLocker();
        // storageFolders is called before the screen opens, and only in this test, which streams a
        // track.
        MusicTestSupport.storageFolders();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 10000));
        // Streaming track 311 changes its cache state, which the
        // UpdateTrackCacheStateIntentService work applies.
        MusicTestSupport.stream(MusicTestSupport.trackId(311));
        int[] ran = new int[1];
        // JobWork.run returns how many jobs of that name it ran. The running total is kept in
        // ran[0], because the lambda can only capture an array, and the wait ends once at least
        // one job has run.
        assertTrue(Idle.until(() -> (ran[0] += JobWork.run("UpdateTrackCacheStateIntentService")) > 0, 5000));
        // the lists reload on their loaders' threads, with as many rows as before; meanwhile their rows are drawn again,
        // as a network change has them
        for (int i = 0; i < 20; i++) {
            // Each broadcast is followed by a wait whose condition never holds, so it lasts its
            // full 100 limit. Twenty of them overlap the loaders' reload.
            JSABroadcastSender.sendBroadcast(activity, "network_state_changed");
            Idle.until(() -> false, 100);
        }
        // The release row must still show once the reload and the redraws are over.
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Kettle Songs"), 5000));
        screen.pause().stop().destroy();
    }

    /** D3: sorting by purchase date re-sorts the tracks tab, though the list keeps as many rows. */
    @Test
    public void sortOrderResortsTracks() throws Exception {
        MusicTestSupport.signInWithLocker();
        // "Long Road West" was bought last
        SDIApplication.getDbHelper().getWritableDatabase().execSQL("UPDATE sditrack SET purchasedate = purchasedate + 60000 WHERE sdiid = 311");
        // Sort type 20 is set before the screen is built, so the tracks page opens in that order.
        // In that order "Long Road West" must not be the first row.
        SDIApplication.getApplicationModel().getYourMusicModel().setSortType(20);
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        Activity activity = screen.get();
        ShopViews.find(activity.getWindow().getDecorView(), ViewPager.class).setCurrentItem(2, false);
        assertTrue(Idle.until(() -> MusicTestSupport.shows(activity.getWindow().getDecorView(), "Long Road West"), 10000));
        // The list is captured once, so the check after the sort change reads the same
        // RecyclerView, which must reorder in place.
        RecyclerView tracks = listShowing(activity.getWindow().getDecorView(), "Long Road West");
        assertFalse(firstRowShows(tracks, "Long Road West"));
        // Switching to sort type 21 while the screen is open must bring "Long Road West" to
        // position 0.
        SDIApplication.getApplicationModel().getYourMusicModel().setSortType(21);
        assertTrue(Idle.until(() -> firstRowShows(tracks, "Long Road West"), 10000));
        screen.pause().stop().destroy();
    }

    /** D3: releases and tracks checked before their lists shrank still offer Download for the rows that are left. */
    @Test
    public void actionModesAfterListShrank() throws Exception {
        MusicTestSupport.signInWithLocker();
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        View window = screen.get().getWindow().getDecorView();
        // Positions 0 and 3 are checked. The tracks page has three rows, positions 0 to 2, so
        // position 3 lies past its end.
        SparseBooleanArray checked = new SparseBooleanArray();
        checked.put(0, true);
        checked.put(3, true);
        Menu menu = new RoboMenu();
        // Download starts hidden, so finding it visible afterwards shows that the prepare call
        // turned it on.
        MenuItem download = menu.add(0, R.id.download, 0, "Download").setVisible(false);
        ShopViews.find(window, ViewPager.class).setCurrentItem(1, false);
        assertTrue(Idle.until(() -> listShowing(window, "Kettle Songs") != null, 10000));
        // The adapter of the list showing the release is wrapped with the checked positions, and
        // null is passed as the action mode.
        SDIActionModeReleaseUtil.onPrepareReleaseListActionMode(screen.get(), SDIApplication.getApplicationModel(), null, menu,
            new SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer(
                (JSACustomCursorRecyclerAdapter) listShowing(window, "Kettle Songs").getAdapter(), checked));
        assertTrue(download.isVisible());
        // Hidden again, so the track check starts from the same state as the release check.
        download.setVisible(false);
        ShopViews.find(window, ViewPager.class).setCurrentItem(2, false);
        assertTrue(Idle.until(() -> listShowing(window, "Long Road West") != null, 10000));
        SDIActionModeTrackUtil.onPrepareTrackListActionMode(screen.get(), SDIApplication.getApplicationModel(), null, menu,
            new SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer(
                (JSACustomCursorRecyclerAdapter) listShowing(window, "Long Road West").getAdapter(), checked));
        assertTrue(download.isVisible());
        screen.pause().stop().destroy();
    }

    /**
     * Searches depth first, testing a view before its children, so the outermost RecyclerView
     * whose rows show the text is returned. It returns null when none does, and for leaf views
     * that are not such a list.
     */
    private static RecyclerView listShowing(View view, String text) {
        if (view instanceof RecyclerView && MusicTestSupport.shows(view, text)) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = listShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean firstRowShows(RecyclerView list, String text) {
        // findViewHolderForAdapterPosition returns null while position 0 has no laid-out row,
        // which counts as not showing the text.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        return first != null && MusicTestSupport.shows(first.itemView, text);
    }
}
