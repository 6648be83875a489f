/*
 * Robolectric tests of playlist editing across the playlist list, the playlist view and syncing
 * with the store. renameReorderDeletePlaylist takes one playlist through the main activity's
 * playlist tab, into the view activity and back. After each step it checks the device's rows with
 * MusicTestSupport.count and orderOf, and after each run of the sync service through JobWork it
 * checks the store's names with storeNames. dragMovedRowAgain opens the view directly and calls
 * drag twice. The list and view activities are each held in an ActivityController, so the order of
 * lifecycle calls decides which screen is live at each step.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.ui.SDIMusicPlaylistViewActivity;
import uk.co.braratra.android.library.ui.helper.adapter.SDIPlaylistTrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.launcher.SCMServerPlaylistJobLauncher;
import uk.co.braratra.commons.server.object.SCMServerPlaylist;
import uk.co.braratra.commons.util.SCMServerUtil;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIMusicPlaylistListFragmentTest {

    /**
     * D5, D6: a playlist renamed from its long-press menu, reordered by drag and synced; renamed in its view, which
     * the next sync sends to the store; then deleted, which the next sync removes at the store and on the device.
     */
    @Test
    public void renameReorderDeletePlaylist() throws Exception {
        MusicTestSupport.signInWithLocker();
        // The playlist gets tracks 309, 310 and 311 in that order. The later waits expect four
        // adapter items for these three tracks.
        new SDIDatabasePlaylistJobLauncher(RuntimeEnvironment.getApplication()).addPlaylist("Road trip",
            new long[] {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310), MusicTestSupport.trackId(311)});
        ActivityController<SDIMusicMainActivity> screen = Robolectric.buildActivity(SDIMusicMainActivity.class,
            SDIMusicMainActivity.getStartActivityIntent(RuntimeEnvironment.getApplication(), null)).setup();
        SDIMusicMainActivity activity = screen.get();
        // Switching the pager to the playlist tab and idling the main looper lets the tab's
        // fragment be created before it is looked up.
        MusicTestSupport.find(activity.getWindow().getDecorView(), ViewPager.class).setCurrentItem(SDIMusicPlaylistListFragment.VIEW_PAGER_POSITION);
        ShadowLooper.idleMainLooper();
        Fragment container = activity.getSupportFragmentManager().findFragmentByTag("your_music_container");
        SDIMusicPlaylistListFragment playlists = null;
        // The playlist fragment is a child of the fragment tagged "your_music_container". The last
        // match is kept, and if none is found, playlists stays null and the getView call fails.
        for (Fragment f : container.getChildFragmentManager().getFragments()) {
            if (f instanceof SDIMusicPlaylistListFragment) {
                playlists = (SDIMusicPlaylistListFragment) f;
            }
        }
        ListView list = playlists.getView().findViewById(android.R.id.list);
        assertTrue(Idle.until(() -> MusicTestSupport.shows(list, "Road trip"), 10000));

        // rename from the row's long-press menu
        contextMenu(list, 2, activity.getString(R.string.rename));
        // The rename dialog is found by its tag in the activity's fragment manager, and its
        // AlertDialog is read through getDialog.
        AlertDialog rename = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag(SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.TAG)).getDialog();
        ((EditText) rename.findViewById(R.id.playlist_name_edittext)).setText("Night drive");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(list, "Night drive"), 10000));
        // The query counts rows with the new name, so exactly one stored playlist must carry it.
        assertEquals(1, MusicTestSupport.count("SELECT count(*) FROM sdiplaylist WHERE name = 'Night drive'"));

        // open it; drag the first track below the third
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        screen.pause().stop();
        ActivityController<SDIMusicPlaylistViewActivity> viewScreen = Robolectric.buildActivity(SDIMusicPlaylistViewActivity.class, view).setup();
        SDIMusicPlaylistViewActivity viewActivity = viewScreen.get();
        SDIMusicPlaylistFragment playlist = (SDIMusicPlaylistFragment) viewActivity.getSupportFragmentManager().findFragmentByTag("playlist_fragment");
        RecyclerView rows = playlist.mRecyclerView;
        // The touch on the grabber needs a bound view holder at position 0, so the wait covers
        // both the item count and the holder.
        assertTrue(Idle.until(() -> rows.getAdapter().getItemCount() == 4 && rows.findViewHolderForAdapterPosition(0) != null, 10000));
        SDIPlaylistTrackRecyclerAdapter adapter = (SDIPlaylistTrackRecyclerAdapter) rows.getAdapter();
        long t = SystemClock.uptimeMillis();
        // The ACTION_DOWN on the grabber starts the drag, and the ACTION_UP below, with the same
        // down time t, ends it.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grabber_icon)
            .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // the drag over the next two rows, as the item touch helper's callback hands it on
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper clock by a second lets the work posted at drop run before
        // orderOf reads the stored order.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("310,311,309", orderOf("Night drive"));
        // The sync service must report a positive result, and the store then holds just the one
        // renamed playlist.
        assertTrue(JobWork.run("SyncPlaylistsIntentService") > 0);
        assertEquals(Arrays.asList("Night drive"), storeNames());

        // rename from the playlist's own edit button
        playlist.mEditImageView.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ((DialogFragment) viewActivity.getSupportFragmentManager()
            .findFragmentByTag(SDIRenamePlaylistDialogFragment.RENAME_PLAYLIST_DIALOG)).getDialog();
        ((EditText) edit.findViewById(R.id.playlist_name_edittext)).setText("Late drive");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Idle.until(() -> "Late drive".equals(String.valueOf(playlist.mCollapsingToolbarLayout.getTitle())), 10000));
        // The rename must not disturb the order saved by the earlier drag.
        assertEquals("310,311,309", orderOf("Late drive"));
        // The view screen is destroyed before the sync runs, so the rename is already stored when
        // the sync reads it.
        viewScreen.pause().stop().destroy();
        // the rename's sync sends the new name rather than taking the store's old one back
        assertTrue(JobWork.run("SyncPlaylistsIntentService") > 0);
        assertEquals(Arrays.asList("Late drive"), storeNames());

        // back on the list (it reloads on start): delete it from the long-press menu and confirm
        screen.restart().resume();
        assertTrue(Idle.until(() -> MusicTestSupport.shows(list, "Late drive"), 10000));
        contextMenu(list, 2, activity.getString(R.string.delete));
        // The delete confirmation is looked up in the container's fragment manager rather than the
        // activity's.
        AlertDialog confirm = (AlertDialog) ((DialogFragment) container.getFragmentManager().findFragmentByTag("DELETE_MUSIC_DIALOG")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Here count reads the sdiplaylist_deleted flag of the renamed row, so 1 means the row is
        // kept but flagged, while the list already hides it.
        assertTrue(Idle.until(() -> MusicTestSupport.count("SELECT sdiplaylist_deleted FROM sdiplaylist WHERE name = 'Late drive'") == 1
            && !MusicTestSupport.shows(list, "Late drive"), 10000));
        // the delete's sync removes it at the store, then the device's soft-deleted row
        assertTrue(JobWork.run("SyncPlaylistsIntentService") > 0);
        assertEquals(Arrays.asList(), storeNames());
        // After the sync, the flagged row itself is gone from sdiplaylist.
        assertEquals(0, MusicTestSupport.count("SELECT count(*) FROM sdiplaylist WHERE name = 'Late drive'"));
        screen.pause().stop().destroy();
    }

    /** D5: a row dragged once and then dragged again from where it now is moves that row, not the one first bound there. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void dragMovedRowAgain() throws Exception {
        MusicTestSupport.signInWithLocker();
        long id = new SDIDatabasePlaylistJobLauncher(RuntimeEnvironment.getApplication()).addPlaylist("Road trip",
            new long[] {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310), MusicTestSupport.trackId(311)}).getPlaylistId();
        ActivityController<SDIMusicPlaylistViewActivity> screen = Robolectric.buildActivity(SDIMusicPlaylistViewActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicPlaylistViewActivity.class)
                .putExtra(SDIMusicPlaylistViewActivity.EXTRA_PLAYLIST_ID, id).putExtra(SDIMusicPlaylistViewActivity.EXTRA_PLAYLIST_NAME, "Road trip")).setup();
        RecyclerView rows = ((SDIMusicPlaylistFragment) screen.get().getSupportFragmentManager().findFragmentByTag("playlist_fragment")).mRecyclerView;
        assertTrue(Idle.until(() -> rows.getAdapter().getItemCount() == 4 && rows.findViewHolderForAdapterPosition(0) != null, 10000));
        // The first drag turns 309,310,311 into 310,309,311, so position 1 now holds 309. The
        // second drag must move 309 to give 310,311,309; moving 310 instead would leave a
        // different order.
        drag(rows, 0, 1);
        drag(rows, 1, 2);
        assertEquals("310,311,309", orderOf("Road trip"));
        screen.pause().stop().destroy();
    }

    /** Presses the grabber of the row at from and drops it at to, as the item touch helper hands the move on. */
    private static void drag(RecyclerView rows, int from, int to) {
        // Both touch events share the down time t, with the ACTION_UP 500 ms later, so they read
        // as one gesture.
        long t = SystemClock.uptimeMillis();
        rows.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.grabber_icon)
            .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ((SDIPlaylistTrackRecyclerAdapter) rows.getAdapter()).onItemMove(from, to);
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 10, 10, 0));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The names of the signed-in user's playlists at the store, read by the app's own playlist job off the main thread. */
    private static List<String> storeNames() throws Exception {
        // The signed-in user's token pair is read on the test thread, and its two parts build the
        // ServerAccessToken.
        JSATuple<String, String> token = SDIApplication.getApplicationModel().getServerAccessToken();
        // supplyAsync runs the playlist job on a pool thread, off the main thread.
        CompletableFuture<SCMGetPlaylistsJob.Result> read = CompletableFuture.supplyAsync(() -> {
            try {
                return new SCMServerPlaylistJobLauncher(RuntimeEnvironment.getApplication())
                    .getUserPlaylists(new SCMServerUtil.ServerAccessToken(token.getA(), token.getB()), 1, 500);
            } catch (Exception e) {
                // Wrapping the checked exception lets the lambda compile. read.get() then rethrows
                // it wrapped in an ExecutionException.
                throw new IllegalStateException(e);
            }
        });
        // The test waits for the future through Idle.until rather than a bare get, so the get
        // below returns at once or throws.
        assertTrue(Idle.until(read::isDone, 10000));
        List<String> names = new ArrayList<>();
        for (SCMServerPlaylist p : read.get().getPlaylists()) {
            names.add(p.getName());
        }
        return names;
    }

    /** Long-presses the list row and picks the titled item of the context menu that opens. */
    private static void contextMenu(ListView list, int position, String title) {
        // getChildAt counts only visible children, so the first visible position is subtracted
        // from the list position.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        ShadowLooper.idleMainLooper();
        // The long-press is expected to open the context menu as the newest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The first item whose text equals title is clicked. If none matches, nothing is clicked
        // and the later dialog lookup fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // performItemClick is given no view and uses the position as the id.
                items.performItemClick(null, i, i);
                break;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The store ids of the named playlist's tracks in their stored order. */
    private static String orderOf(String name) {
        StringBuilder order = new StringBuilder();
        // The name is passed as a bound argument, and ORDER BY t.position gives the stored order.
        // A name with no playlist yields "".
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT t.tracksdiid FROM sdiplaylisttrack t"
                + " JOIN sdiplaylist p ON t.playlistid = p._id WHERE p.name = ? ORDER BY t.position", new String[] {name})) {
            while (c.moveToNext()) {
                // A comma goes before every id but the first, giving for example "310,311,309".
                order.append(order.length() > 0 ? "," : "").append(c.getLong(0));
            }
        }
        return order.toString();
    }
}
