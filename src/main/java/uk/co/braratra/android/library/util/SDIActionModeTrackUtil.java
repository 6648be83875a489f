/*
 * Works out which track actions (delete, add to, play, download) an action mode menu shows for the
 * rows checked in a list or recycler view, and carries out the one tapped. Container classes turn
 * a view's checked positions into ActionModeTrack objects, built from a cursor row, a tagged track
 * or a server play queue item. Four private filters walk the checked positions and collect the ids
 * of tracks that pass a per-action test. onPrepareTrackListActionMode uses those filters to set
 * menu visibility, and onTrackListActionItemClicked runs the same filter again when an item is
 * tapped. It then finishes the action mode and passes the ids on to the listener, a play task or
 * the download queue.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;

/**
 * A helper class, used to provide implementations for straight track {@link ActionMode} callback
 * logic.
 * <p/>
 */
public class SDIActionModeTrackUtil {
    /**
     * Cap on the checked count above which menu preparation stops testing tracks one by one and
     * just shows the item. For example, with 31 rows checked the delete item is shown without
     * reading a single row.
     */
    private static final int DEFAULT_MAX_PREPARE_TRACK_ITEM_CHECKS = 30;

    /**
     * Adapts a view to the filters. The checked positions map each position to a flag, and the
     * filters only look up positions whose flag is true.
     */
    public static interface ActionModeTrackContainer {
        public int getItemCount();
        public int getCheckedItemCount();
        //note: implementation may return null through poor choice of checked item position integer
        public SparseBooleanArray getCheckedItemPositions();
        //note: implementation may return null through poor choice of integer position
        public ActionModeTrack getItemAtPosition(int position);
    }

    /**
     * Receives the collected ids after the action mode has already been finished. Only delete and
     * add-to go through this listener; play and download are handled directly.
     */
    public static interface ActionModeTrackListener {
        public void deleteTracks(long[] trackIds);
        public void showAddTracksToDialog(long[] trackIds, boolean doAddCollection);
    }

    /**
     * One row's track as the filters see it: an id plus the tests each menu action needs.
     */
    private static interface ActionModeTrack {
        public long getTrackId();
        public boolean isDeletable();
        public boolean isDownloaded();
        public boolean isDownloadable();
        public boolean isPlayable();
        public boolean isPlayable(boolean isConnected, boolean isWifi, SDIStorageFolderStatePortal folderState, boolean networkStreamingEnabled);
        public boolean isAvailable();
        public boolean isStreamable();
    }

    /**
     * Wraps a tagged track. Availability comes from the container rather than the track, and a
     * missing cache state is read as NO_TRACK_CACHED.
     */
    private static final class TaggedTrackActionModeTrack implements ActionModeTrack {
        private final SDITrack.TaggedTrack mTrack;
        private final boolean mIsAvailable;
        TaggedTrackActionModeTrack(final SDITrack.TaggedTrack tagged, final boolean isAvailable) {
            super();
            if (tagged == null) {
                throw new IllegalArgumentException();
            }
            mTrack = tagged;
            mIsAvailable = isAvailable;
        }
        public long getTrackId() {
            return mTrack.get_id();
        }
        public boolean isDeletable() {
            // A type 1 track can always be deleted; any other type only once its cache state is
            // stream-cached or higher.
            if (mTrack.getTrackType() == 1) {
                return true;
            }
            return mTrack.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isStreamTrackCachedOrHigher();
        }
        public boolean isDownloaded() {
            return mTrack.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED).isStreamTrackCachedOrHigher();
        }
        public boolean isDownloadable() {
            return mTrack.isDownloadable();
        }
        public boolean isPlayable() {
            // A track that is not on the device cannot play while streaming is off in the runtime
            // config, so this returns false before the wrapped track is asked.
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            return mTrack.isPlayable();
        }
        public boolean isPlayable(final boolean isConnected, final boolean isWifi, final SDIStorageFolderStatePortal folderState, final boolean networkingEnabled) {
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            return mTrack.isPlayable(isConnected, isWifi, folderState, networkingEnabled);
        }
        public boolean isAvailable() {
            return mIsAvailable;
        }
        @Override
        public boolean isStreamable() {
            return mTrack.isStreamable();
        }
    }

    /**
     * Wraps a server play queue item. Every test except the streaming-off guard in the two
     * isPlayable methods is handed to the item.
     */
    private static final class ServerPlayQueueItemActionModeTrack implements ActionModeTrack {
        private final SDIServerPlayQueueItem mTrack;
        ServerPlayQueueItemActionModeTrack(final SDIServerPlayQueueItem queueItem) {
            super();
            if (queueItem == null) {
                throw new IllegalArgumentException();
            }
            mTrack = queueItem;
        }
        public long getTrackId() {
            return mTrack.getTrackId();
        }
        public boolean isDeletable() {
            if (mTrack.getTrackType() == 1) {
                return true;
            }
            return mTrack.isCachedOnDevice();
        }
        public boolean isDownloaded() {
            return mTrack.isDownloaded();
        }
        public boolean isDownloadable() {
            return mTrack.isDownloadable();
        }
        public boolean isPlayable() {
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            return mTrack.isPlayable();
        }
        public boolean isPlayable(final boolean isConnected, final boolean isWifi, final SDIStorageFolderStatePortal folderState, final boolean networkingEnabled) {
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            return mTrack.isPlayable(isConnected, isWifi, folderState, networkingEnabled);
        }
        public boolean isAvailable() {
            return mTrack.isAvailable();
        }
        @Override
        public boolean isStreamable() {
            return mTrack.isStreamable();
        }
    }

    /**
     * Reads every value it needs from the cursor in the constructor. The object therefore keeps
     * its values after the cursor moves, which matters because the recycler container moves a
     * cursor it shares with the adapter.
     */
    public static class CursorActionModeTrack implements ActionModeTrack {
        private final long mTrackId;
        private final int mTrackType;
        private final boolean mAudioTrack;
        private final SDITrack.CacheState mCacheState;
        private final boolean mReleased;
        /**
         * If the cursor has no availability column the track counts as available. With no
         * streamable column, mIsStreamable keeps its default of false.
         */
        private boolean mIsAvailable = true;
        private boolean mIsStreamable;

        CursorActionModeTrack(final Cursor cursor, final boolean idPositionZero, final boolean releasedState) {
            super();
            if (cursor == null) {
                throw new IllegalArgumentException();
            }
            // When idPositionZero is true the id is read from column 0; otherwise it comes from
            // the "_id" column.
            mTrackId = cursor.getLong(idPositionZero ? 0 : cursor.getColumnIndex("_id"));
            mTrackType = cursor.getInt(cursor.getColumnIndex("tracktype"));
            mAudioTrack = SDITrackUtil.isAudioTrack(cursor.getString(cursor.getColumnIndex("track_media_type")));
            // NO_TRACK_CACHED is passed to parse as the fallback state.
            mCacheState = SDITrack.CacheState.parse(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);
            mReleased = releasedState;
            // getColumnIndex returns -1 for a column the cursor lacks, so optional columns are
            // read only when present. Any nonzero value counts as available.
            if (cursor.getColumnIndex("sdirelease_available") != -1) {
                mIsAvailable = cursor.getInt(cursor.getColumnIndex("sdirelease_available")) == 0 ? false : true;
            }
            if (cursor.getColumnIndex("streamable") != -1) {
                mIsStreamable = SDITrack.convertIsStreamableFromDbValue(cursor.getInt(cursor.getColumnIndex("streamable")));
            }
        }

        /**
         * Derives the released state from the row's "releaseddate" column, so this constructor
         * needs that column in the cursor.
         */
        CursorActionModeTrack(final Cursor cursor, final boolean idPositionZero) {
            this(cursor, idPositionZero, SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate"))));
        }

        public long getTrackId() {
            return mTrackId;
        }

        public boolean isDeletable() {
            if (mTrackType == 1) {
                return true;
            }
            return mCacheState.isStreamTrackCachedOrHigher();
        }

        @Override
        public boolean isDownloaded() {
            return mCacheState.isStreamTrackCachedOrHigher();
        }

        /**
         * Downloadable only when the track is released and its type is 0. Type 1 is never
         * downloadable.
         */
        public boolean isDownloadable() {
            if (mTrackType == 1) {
                return false;
            }
            return mReleased && mTrackType == 0;
        }

        /**
         * Type 1 returns true before the streaming check. Other types need to be on the device or
         * have streaming on, and then must be released audio tracks.
         */
        public boolean isPlayable() {
            if (mTrackType == 1) {
                return true;
            }
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            return mReleased && mAudioTrack;
        }

        /**
         * The stream-over-mobile setting is read from the application model at each call and
         * passed as a separate value from the caller's networkingEnabled argument, which goes last
         * to isTrackPlayable.
         */
        public boolean isPlayable(final boolean isConnected, final boolean isWifi, final SDIStorageFolderStatePortal folderState, final boolean networkingEnabled) {
            if (!isDownloaded() && !SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
                return false;
            }
            final boolean networkStreamingEnabled = SDIApplication.getApplicationModel().getStreamModel().isStreamOverMobileNetworkEnabled();
            return SDIPlayableUtil.isTrackPlayable(mTrackType, mReleased, mAudioTrack, mCacheState, isConnected, isWifi, folderState, networkStreamingEnabled, mIsAvailable, isStreamable(), networkingEnabled);
        }

        public boolean isAvailable() {
            return mIsAvailable;
        }

        @Override
        public boolean isStreamable() {
            return mIsStreamable;
        }
    }

    /**
     * Rows from a downloads list: treated as released, always deletable, never offered for
     * download.
     */
    private static final class DownloadCursorActionModeTrack extends CursorActionModeTrack {
        DownloadCursorActionModeTrack(final Cursor cursor, final boolean idPositionZero) {
            super(cursor, idPositionZero, true);
        }
        @Override
        public boolean isDeletable() {
            return true;
        }
        @Override
        public boolean isDownloadable() {
            return false;
        }
    }

    /**
     * Recycler-backed container. The checked count is the size of the selection array, so a
     * position stored with a false flag still counts.
     */
    public static class ActionModeTrackRecyclerCursorContainer implements ActionModeTrackContainer {
        private final JSACustomCursorRecyclerAdapter mAdapter;
        private final SparseBooleanArray mSelectedPositions;
        public ActionModeTrackRecyclerCursorContainer(final JSACustomCursorRecyclerAdapter adapter, final SparseBooleanArray selectedPositions) {
            mAdapter = adapter;
            mSelectedPositions = selectedPositions;
        }
        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }
        @Override
        public int getCheckedItemCount() {
            return mSelectedPositions.size();
        }
        @Override
        public SparseBooleanArray getCheckedItemPositions() {
            return mSelectedPositions;
        }
        @Override
        public ActionModeTrack getItemAtPosition(final int position) {
            // An empty adapter yields null rather than moving the cursor.
            if (getItemCount() == 0) {
                return null;
            }
            final Cursor cursor = mAdapter.getCursor();
            // The cursor is shared with the adapter, and this move changes its position for any
            // other reader. A position the cursor cannot move to yields null.
            if (!cursor.moveToPosition(position)) {
                return null;
            }
            // The id is read from column 0, and the released state from the row's "releaseddate"
            // column.
            return new CursorActionModeTrack(cursor, true);
        }
    }

    /**
     * Base for list-view containers. Counting and checked state come from the list view;
     * subclasses only turn a position into a track.
     */
    public static abstract class ActionModeTrackListContainer implements ActionModeTrackContainer {
        private final AbsListView mListView;
        ActionModeTrackListContainer(final AbsListView listView) {
            if (listView == null) {
                throw new IllegalArgumentException();
            }
            mListView = listView;
        }
        public AbsListView getListView() {
            return mListView;
        }
        @Override
        public int getItemCount() {
            return mListView.getCount();
        }
        @Override
        public int getCheckedItemCount() {
            return JSAListUtil.getCheckedItemCount(mListView);
        }
        @Override
        public SparseBooleanArray getCheckedItemPositions() {
            return JSAListUtil.getCheckedItemPositions(mListView);
        }
        @Override
        public ActionModeTrack getItemAtPosition(final int position) {
            // With no adapter or no rows there is nothing to read, so null is returned without
            // calling the subclass.
            if (mListView.getAdapter() != null && mListView.getCount() != 0) {
                return newActionModeTrack(position);
            }
            return null;
        }

        /**
         * May return null when the row cannot be turned into a track. Every filter skips null
         * tracks.
         */
        abstract ActionModeTrack newActionModeTrack(final int position);
    }

    public static final class ActionModeTrackCursorListContainer extends ActionModeTrackListContainer {
        private final boolean mTrackIdPositionZero;

        public ActionModeTrackCursorListContainer(final AbsListView listView, final boolean trackIdPositionZero) {
            super(listView);
            mTrackIdPositionZero = trackIdPositionZero;
        }

        @Override
        ActionModeTrack newActionModeTrack(final int position) {
            try {
                // The list's row object is cast to Cursor. A position out of range is logged only
                // in debug builds and gives null.
                return new CursorActionModeTrack((Cursor)getListView().getItemAtPosition(position), mTrackIdPositionZero);
            } catch (final IndexOutOfBoundsException e) {
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.e("error constructing action mode track", e);
                }
                return null;
            }
        }
    }

    public static final class ActionModeTrackDownloadRecentListContainer extends ActionModeTrackListContainer {
        private final boolean mTrackIdPositionZero;

        public ActionModeTrackDownloadRecentListContainer(final AbsListView listView, final boolean trackIdPositionZero) {
            super(listView);
            mTrackIdPositionZero = trackIdPositionZero;
        }

        @Override
        ActionModeTrack newActionModeTrack(final int position) {
            try {
                // The row object may be a server queue item or a cursor. Any other type, or an
                // out-of-range position, falls through to null.
                if (getListView().getItemAtPosition(position) instanceof SDIServerPlayQueueItem) {
                    return new ServerPlayQueueItemActionModeTrack((SDIServerPlayQueueItem) getListView().getItemAtPosition(position));
                }
                if (getListView().getItemAtPosition(position) instanceof Cursor) {
                    return new DownloadCursorActionModeTrack((Cursor) getListView().getItemAtPosition(position), mTrackIdPositionZero);
                }
            } catch (final IndexOutOfBoundsException e) {
                //pass on to return null for default case logic
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.e("error constructing action mode track", e);
                }
            }
            return null;
        }
    }

    /**
     * Supplies tagged tracks by position from somewhere other than the list adapter.
     */
    public static interface TaggedTrackItemRetriever {
        public SDITrack.TaggedTrack getItemAtPosition(final int position);
    }

    public static final class TrackActionModeTrackTaggedListContainer extends ActionModeTrackListContainer {
        private final TaggedTrackItemRetriever mRetriever;
        private final boolean mIsAvailable;

        public TrackActionModeTrackTaggedListContainer(final AbsListView listView, final boolean isAvailable, final TaggedTrackItemRetriever retriever) {
            super(listView);
            mIsAvailable = isAvailable;
            mRetriever = retriever;
        }

        @Override
        ActionModeTrack newActionModeTrack(final int position) {
            try {
                final SDITrack.TaggedTrack tagged = mRetriever.getItemAtPosition(position);
                // A null tagged track gives null, because the wrapper constructor rejects null.
                return tagged != null ? new TaggedTrackActionModeTrack(tagged, mIsAvailable) : null;
            } catch (final IndexOutOfBoundsException e) {
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.e("error constructing action mode track", e);
                }
                return null;
            }
        }
    }

    /**
     * Same as the method below, using DEFAULT_MAX_PREPARE_TRACK_ITEM_CHECKS (30) as the cap.
     */
    public static boolean onPrepareTrackListActionMode(final Context context, final SDIApplicationModel applicationModel, final ActionMode mode, final Menu menu, final ActionModeTrackContainer actionModeTrackContainer) {
        return onPrepareTrackListActionMode(context, applicationModel, mode, menu, actionModeTrackContainer, DEFAULT_MAX_PREPARE_TRACK_ITEM_CHECKS);
    }

    /**
     * Each menu item that exists is shown only when there are rows and checked rows, and either
     * more than maxPrepareTrackItemChecks are checked or its filter finds at least one id. For
     * example, 5 of 20 rows checked with 2 deletable shows delete, while 5 checked with none
     * deletable hides it. Returns true once any item's visibility has changed.
     */
    public static boolean onPrepareTrackListActionMode(final Context context, final SDIApplicationModel applicationModel, final ActionMode mode, final Menu menu, final ActionModeTrackContainer actionModeTrackContainer, final int maxPrepareTrackItemChecks) {
        final int itemCount = actionModeTrackContainer.getItemCount();
        final int checkedItemCount = actionModeTrackContainer.getCheckedItemCount();

        boolean invalidate = false;
        // A menu without one of these items simply skips it.
        final MenuItem deleteMenuItem = menu.findItem(R.id.delete);
        if (deleteMenuItem != null) {
            final boolean isDeleteVisible = itemCount != 0 && checkedItemCount != 0 && (checkedItemCount > maxPrepareTrackItemChecks || getCheckedDeleteTrackIds(actionModeTrackContainer).length != 0);
            if (deleteMenuItem.isVisible() != isDeleteVisible) {
                invalidate = true;
            }
            deleteMenuItem.setVisible(isDeleteVisible);
        }
        final MenuItem addToPlaylistMenuItem = menu.findItem(R.id.add_to);
        if (addToPlaylistMenuItem != null) {
            final boolean isAddPlaylistVisible = itemCount != 0 && checkedItemCount != 0 && (checkedItemCount > maxPrepareTrackItemChecks || getCheckedAddToDialogTrackIds(actionModeTrackContainer).length != 0);
            // Because of "invalidate ||", a change found for an earlier item keeps the result
            // true.
            if (invalidate || addToPlaylistMenuItem.isVisible() != isAddPlaylistVisible) {
                invalidate = true;
            }
            addToPlaylistMenuItem.setVisible(isAddPlaylistVisible);
        }
        final MenuItem playMenuItem = menu.findItem(R.id.play);
        if (playMenuItem != null) {
            // Play visibility depends on the current network and Wi-Fi state, so it can change
            // between prepares even when the selection does not.
            final boolean isPlayVisible = itemCount != 0 && checkedItemCount != 0 && (checkedItemCount > maxPrepareTrackItemChecks || getCheckedPlayTrackIds(context, applicationModel, actionModeTrackContainer).length != 0);
            if (invalidate || playMenuItem.isVisible() != isPlayVisible) {
                invalidate = true;
            }
            playMenuItem.setVisible(isPlayVisible);
        }
        final MenuItem downloadMenuItem = menu.findItem(R.id.download);
        if (downloadMenuItem != null) {
            final boolean isDownloadVisible = itemCount != 0 && checkedItemCount != 0 && (checkedItemCount > maxPrepareTrackItemChecks || getCheckedDownloadTrackIds(actionModeTrackContainer).length != 0);
            if (invalidate || downloadMenuItem.isVisible() != isDownloadVisible) {
                invalidate = true;
            }
            downloadMenuItem.setVisible(isDownloadVisible);
        }
        return invalidate;
    }

    /**
     * Rejects a null activity, action mode, menu item or container. Ids are filtered again here
     * rather than taken from the prepare step, so a selection over the cap may still yield no ids.
     * Returns false for an unrecognised item, and for download when no preferred format is set.
     */
    public static boolean onTrackListActionItemClicked(final Activity activity, final SDIApplicationModel applicationModel, final ActionMode actionMode, final MenuItem menuItem, final ActionModeTrackContainer actionModeTrackContainer, final ActionModeTrackListener actionModeTrackListener) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }
        if (actionMode == null || menuItem == null) {
            throw new IllegalArgumentException();
        }
        if (actionModeTrackContainer == null) {
            throw new IllegalArgumentException();
        }
        if (menuItem.getItemId() == R.id.delete) {
            final long[] trackIds = getCheckedDeleteTrackIds(actionModeTrackContainer);
            // The analytics event records the count even when it is zero, and it is sent before
            // the mode finishes.
            SDIAnalyticsUtil.trackEventDeleteLongPressTrack(trackIds.length);
            // The ids are gathered before the action mode is finished, so the work that follows
            // uses a fixed list. The listener may be null, in which case only the mode is closed.
            actionMode.finish();
            if (trackIds != null && trackIds.length != 0 && actionModeTrackListener != null) {
                actionModeTrackListener.deleteTracks(trackIds);
            }
            return true;
        } else if (menuItem.getItemId() == R.id.add_to) {
            final long[] trackIds = getCheckedAddToDialogTrackIds(actionModeTrackContainer);
            SDIAnalyticsUtil.trackEventAddToLongPress(trackIds.length);
            actionMode.finish();
            if (trackIds != null && trackIds.length != 0 && actionModeTrackListener != null) {
                // false is passed as doAddCollection, since these are single tracks picked from
                // rows.
                actionModeTrackListener.showAddTracksToDialog(trackIds, false);
                SDIAnalyticsUtil.trackEventYourMusicOtherLongPressRow("Track", "Add to", trackIds.length);
            }
            return true;
        } else if (menuItem.getItemId() == R.id.play) {
            final long[] trackIds = getCheckedPlayTrackIds(activity, applicationModel, actionModeTrackContainer);
            SDIAnalyticsUtil.trackEventPlayLongPressTrack(trackIds.length);
            actionMode.finish();
            if (trackIds != null && trackIds.length != 0) {
                // Starts a new queue and plays it at once, with a dialog shown over the activity
                // while the tracks are queued.
                final SDIQueueTracksForPlayAsyncTask.Builder builder = new SDIQueueTracksForPlayAsyncTask.Builder(trackIds);
                builder.setNewQueue(true);
                builder.setStartPlaying(true);
                builder.setShowDialog(true, activity);
                new SDIQueueTracksForPlayAsyncTask(activity, builder).execute();
            }
            return true;
        } else if (menuItem.getItemId() == R.id.download) {
            final long[] trackIds = getCheckedDownloadTrackIds(actionModeTrackContainer);
            SDIAnalyticsUtil.trackEventDownloadLongPressTrack(trackIds.length);
            // With no preferred download format, the format dialog is shown, the action mode stays
            // open and false is returned.
            if (applicationModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                actionMode.finish();
                if (trackIds.length == 0) {
                    return true;
                }

                // Tracks are queued before network and storage are checked. A failed check only
                // shows a toast and does not remove them from the queue.
                SDIApplication.getDownloadQueue().addTracksWithIds(trackIds);

                final boolean hasNetworkConnection = SDIApplication.getDeviceState().isNetworkConnected();
                final boolean hasWifiConnection = SDIApplication.getDeviceState().isWifiConnected();
                final boolean areFoldersWritable = applicationModel.isStreamAndDownloadStorageFoldersWritable();

                // The toast appears if the network check fails or the stream and download folders
                // are not writable.
                final boolean okToDownloadOverMobileNetwork = SDIDownloadUtil.isNetworkDownloadPossible(hasNetworkConnection, hasWifiConnection);
                final boolean enoughStorage = areFoldersWritable;
                if (!okToDownloadOverMobileNetwork || !enoughStorage) {
                    SDIDownloadUtil.toastUserDownloadImpossiblePlural(activity);
                }

                return true;
            } else {
                SDIDialogUtil.showPreferredDownloadFormatDialog(activity, applicationModel);
            }
        }
        return false;
    }

    /**
     * Collects the ids of checked, deletable tracks. A null selection gives an empty array, and
     * ids follow the array's ascending key order.
     */
    private static long[] getCheckedDeleteTrackIds(final ActionModeTrackContainer actionModeTrackContainer) {
        if (actionModeTrackContainer == null) {
            throw new IllegalArgumentException();
        }
        final SparseBooleanArray checkedItemPositions = actionModeTrackContainer.getCheckedItemPositions();
        if (checkedItemPositions == null) {
            return new long[0];
        }
        final List<Long> trackIds = new ArrayList<Long>(checkedItemPositions.size());

        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                ActionModeTrack track = actionModeTrackContainer.getItemAtPosition(position);
                if (track != null && track.isDeletable()) {
                    trackIds.add(track.getTrackId());
                }
            }
        }

        return JSAArrayUtil.toPrimitiveLong(trackIds);
    }

    /**
     * Uses the isPlayable overload without arguments, which does not look at the current
     * connection state.
     */
    private static long[] getCheckedAddToDialogTrackIds(final ActionModeTrackContainer actionModeTrackContainer) {
        if (actionModeTrackContainer == null) {
            throw new IllegalArgumentException();
        }
        final SparseBooleanArray checkedItemPositions = actionModeTrackContainer.getCheckedItemPositions();
        if (checkedItemPositions == null) {
            return new long[0];
        }
        final List<Long> trackIds = new ArrayList<Long>(checkedItemPositions.size());

        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                ActionModeTrack track = actionModeTrackContainer.getItemAtPosition(position);
                if (track != null && track.isPlayable()) {
                    trackIds.add(track.getTrackId());
                }
            }
        }

        return JSAArrayUtil.toPrimitiveLong(trackIds);
    }

    /**
     * Network and Wi-Fi state are read once and used for every row. The application model is
     * passed as the folder state, with false as networkingEnabled.
     */
    private static long[] getCheckedPlayTrackIds(final Context context, final SDIApplicationModel applicationModel, final ActionModeTrackContainer actionModeTrackContainer) {
        if (actionModeTrackContainer == null) {
            throw new IllegalArgumentException();
        }
        final SparseBooleanArray checkedItemPositions = actionModeTrackContainer.getCheckedItemPositions();
        if (checkedItemPositions == null) {
            return new long[0];
        }
        final boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isWifi = SDIApplication.getDeviceState().isWifiConnected();
        final List<Long> trackIds = new ArrayList<Long>(checkedItemPositions.size());
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                ActionModeTrack track = actionModeTrackContainer.getItemAtPosition(position);
                if (track != null && track.isPlayable(isConnected, isWifi, applicationModel, false)) {
                    trackIds.add(track.getTrackId());
                }
            }
        }

        return JSAArrayUtil.toPrimitiveLong(trackIds);
    }

    /**
     * Keeps a track only if it is not yet on the device, can be downloaded and is available.
     */
    private static long[] getCheckedDownloadTrackIds(final ActionModeTrackContainer actionModeTrackContainer) {
        if (actionModeTrackContainer == null) {
            throw new IllegalArgumentException();
        }
        final SparseBooleanArray checkedItemPositions = actionModeTrackContainer.getCheckedItemPositions();
        if (checkedItemPositions == null) {
            return new long[0];
        }
        final List<Long> trackIds = new ArrayList<Long>(checkedItemPositions.size());
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            final int position = checkedItemPositions.keyAt(i);
            if (checkedItemPositions.get(position)) {
                ActionModeTrack track = actionModeTrackContainer.getItemAtPosition(position);
                if (track != null && !track.isDownloaded() && track.isDownloadable() && track.isAvailable()) {
                    trackIds.add(track.getTrackId());
                }
            }
        }

        return JSAArrayUtil.toPrimitiveLong(trackIds);
    }
}
