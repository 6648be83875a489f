/*
 * Holds static helpers for track screens: building the player queue from a locker cursor,
 * inserting disc heading rows into a track list, and showing the no-remaining-downloads dialog.
 * The queue loader clones the cursor and reads it on a new background thread. It turns each
 * queueable audio row into a server or local queue item and hands the list, with a start position,
 * to the player service. The heading helper strips any existing headings before adding new ones,
 * so it can run again on its own output. The helpers share no state.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Provides re-usable functionality related to tracks.
 *
 */
public class SDIUiHelper {

    /**
     * Simple interface for identifying artist details fragments.
     *
     */
    public interface ArtistDetailsFragment {

        /**
         * Method to inform the fragment whether the user is currently viewing its page or not.
         *
         * @param currentPage True if the user is currently on the page, false otherwise.
         */
        void setCurrentPage(boolean currentPage);

    }

    /**
     * Loads all playable tracks in a given cursor into the player.
     *
     * NOTE - the cursor is cloned before it is read.
     *
     * @param cursorProxy   The proxy of the cursor holding all playable tracks.
     * @param activity      Activity in which this method is called.
     * @param currentTrackId ID of the track to start the queue at.
     */
    public static void loadLockerTracksIntoPlayerFromCursor(final JSACursorProxy.CloneableCursorProxy cursorProxy, final Activity activity, final long currentTrackId) {
        // A missing proxy or activity makes this a no-op; beyond this check the activity is not
        // used, and the work runs with the application context.
        if (cursorProxy == null || activity == null) {
            return;
        }

        // The cursor is read on a separate thread named TrackLoad, so the caller returns at once;
        // the queue is created from that thread after reading ends.
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The proxy is cloned against a readable database, so this thread works on its own
                // cursor, which the finally block below closes.
                final Cursor cursor = cursorProxy.clone(SDIApplication.getDbHelper().getReadableDatabase());
                Context appContext = SDIApplication.getApplication().getApplicationContext();

                List<SDIPlayQueueItem> playQueueItems = new ArrayList<>();

                // Stays 0 when no queued row matches currentTrackId, so the queue then starts at
                // its first item.
                int currentIndex = 0;

                try {
                    cursor.moveToFirst();

                    int index = 0;
                    while (!cursor.isAfterLast()) {
                        // Rows whose media type is not audio are skipped and do not advance index.
                        final String mediaType = cursor.getString(cursor.getColumnIndex("track_media_type"));
                        if (SDITrackUtil.isAudioTrack(mediaType)) {
                            final long loadTrackId = cursor.getLong(0);
                            // index counts the items already added, so when the matching row is
                            // added next, currentIndex is its queue position; e.g. with rows A
                            // (audio), B (video), C (audio, current), C gets 1.
                            if (loadTrackId == currentTrackId) {
                                currentIndex = index;
                            }

                            final int isTrackDownloaded = cursor.getInt(5);
                            final SDITrack.CacheState cacheState = SDITrack.CacheState.parse(
                                cursor.getString(cursor.getColumnIndex("sditrack_cachestate")),
                                SDITrack.CacheState.NO_TRACK_CACHED
                            );

                            // A row is queued only if its download is cached, or, when streaming
                            // is enabled, every audio row is queued.
                            if (SDITrack.CacheState.DOWNLOAD_TRACK_CACHED.equals(cacheState) || SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                                // A zero downloaded flag selects a server item built with
                                // streaming details; any other value selects a local item built
                                // from fewer columns.
                                final boolean useServerItem = (isTrackDownloaded == 0);

                                final Date releaseDate = SDIRelease.getReleaseDate(cursor.getString(12));
                                final boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(cursor.getInt(21));

                                final SDIPlayQueueItem item;
                                if (useServerItem) {
                                    // Most columns are read by fixed position, so the query behind
                                    // the cursor must keep this column order; only media type,
                                    // cache state and availability are looked up by name.
                                    item = new SDIServerPlayQueueItem(
                                        cursor.getLong(0),
                                        cursor.getLong(1),
                                        cursor.getString(2),
                                        cursor.getString(16),
                                        cursor.getString(17),
                                        cacheState,
                                        cursor.getLong(3),
                                        cursor.getLong(4),
                                        cursor.getString(6),
                                        cursor.getLong(10),
                                        cursor.getLong(14),
                                        cursor.getString(9),
                                        cursor.getString(8),
                                        cursor.getString(18),
                                        releaseDate,
                                        cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0,
                                        isStreamable
                                    );
                                } else {
                                    item = new SDILocalPlayQueueItem(
                                        cursor.getLong(0),
                                        cursor.getLong(1),
                                        cursor.getString(2),
                                        cursor.getString(17),
                                        cursor.getLong(3),
                                        cursor.getLong(4),
                                        cursor.getString(6),
                                        cursor.getLong(10),
                                        cursor.getString(9)
                                    );
                                }

                                playQueueItems.add(item);

                                // Increase current running index.
                                index++;
                            }
                        }

                        cursor.moveToNext();
                    }
                } finally {
                    // Closed even if reading throws; in that case the exception leaves run() and
                    // no queue is created.
                    cursor.close();
                }

                // The queue holds only the items added above and may be empty; the params carry
                // the computed start index and two flags.
                SDIPlayerService.externalCreateQueueWithTracks(appContext, playQueueItems, new SDIPlayerServiceUtil.QueueParams(currentIndex, true, false));
            }
        });

        loadThread.setName("TrackLoad");
        loadThread.start();
    }

    /**
     * Adds disc number sham tracks (i.e. headings) at appropriate points in list of tracks.
     *
     * @param tracks The tracks to add disc number sham track headings for.
     * @param totalDiscCount The total number of discs across all, used to create the disc heading text.
     * @return A list of tracks with sham track headings added in.
     */
    public static List<SDIPurchasableTrack> addDiscNumberShamTracksPurchasable(List<? extends SDIPurchasableTrack> tracks, final String totalDiscCount) {
        List<SDIPurchasableTrack> logicTracks = new ArrayList<>();

        Context applicationContext = SDIApplication.getApplication().getApplicationContext();

        // Heading rows already in the list are removed first, so headings are never doubled.
        List<SDIPurchasableTrack> finalTracks = JSAArrayUtil.filter(tracks, new JSAArrayUtil.FilterFunction<SDIPurchasableTrack>() {
            @Override
            public boolean filter(SDIPurchasableTrack track) {
                return !(track instanceof SDIShopReleaseTrackListAdapter.HeadingTrack);
            }
        });

        for (int i = 0; i < finalTracks.size(); i++) {
            // A heading goes before each track whose number is exactly "01.", the first track of a
            // disc; e.g. tracks 01., 02., 01. become heading, 01., 02., heading, 01.
            if ("01.".equals(finalTracks.get(i).getTrackNumber())) {
                // The heading text fills the string resource with this track's disc number and the
                // totalDiscCount passed in.
                final String discNumber = String.format(applicationContext.getString(uk.co.braratra.android.R.string._disc_n_of_m), finalTracks.get(i).getDiscNumber(), totalDiscCount);
                logicTracks.add(new SDIShopReleaseTrackListAdapter.HeadingTrack(discNumber));
            }

            logicTracks.add(finalTracks.get(i));
        }

        return logicTracks;
    }

    /**
     * Shows the no remaining downloads dialog, replacing any dialog already shown.
     */
    public static void showNoRemainingDownloadsDialog(final FragmentActivity activity) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is removed in this transaction, so only one
        // such dialog remains.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("NO_DOWNLOADS_DIALOG");

        if (prev != null) {
            ft.remove(prev);
        }

        // Added to the back stack so that back dismisses the dialog; show() adds the fragment
        // under the tag and commits the transaction.
        ft.addToBackStack(null);
        SDINoRemainingDownloadsDialogFragment fragment = SDINoRemainingDownloadsDialogFragment.newInstance();
        fragment.show(ft, "NO_DOWNLOADS_DIALOG");
    }

}
