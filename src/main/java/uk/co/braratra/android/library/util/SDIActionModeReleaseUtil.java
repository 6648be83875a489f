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
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;

/**
 * Static helpers that decide which release action-mode menu items are visible and carry out the
 * chosen action on the checked releases. Each action filters the checked releases by its own rule,
 * so delete, play and download may each act on a different subset of the same selection.
 */
public class SDIActionModeReleaseUtil {


    /**
     * The default number of prepare release item checks, avoid checking too many releases when updating the menu
     */
    private static final int DEFAULT_MAX_PREPARE_RELEASE_ITEM_CHECKS = 30;

    /**
     * on prepare action adapter release
     * @param context the context to use
     * @param applicationModel the application model to use
     * @param actionMode the action mode to use
     * @param menu the menu to update
     * @param releaseContainer the release listview container
     * @return whether the menu was updated
     */
    public static boolean onPrepareReleaseListActionMode(final Context context, final SDIApplicationModel applicationModel,
                                                         final ActionMode actionMode, final Menu menu, final ActionModeReleaseContainer releaseContainer){
        // Uses the default cap of 30, so selections larger than that skip the per-release checks
        // and simply show the menu items.
        return onPrepareReleaseListActionMode(context, applicationModel, actionMode, menu, releaseContainer, DEFAULT_MAX_PREPARE_RELEASE_ITEM_CHECKS);
    }


    /**
     * on prepare action adapter release
     * @param context the context to use
     * @param applicationModel the application model to use
     * @param actionMode the action mode to use
     * @param menu the menu to update
     * @param releaseContainer the release listview container
     * @param maxReleaseItemChecks the maximum number of release item checks
     * @return whether the menu was updated
     */
    public static boolean onPrepareReleaseListActionMode(final Context context, final SDIApplicationModel applicationModel,
                                                         final ActionMode actionMode, final Menu menu, final ActionModeReleaseContainer releaseContainer,
                                                         final int maxReleaseItemChecks) {

        // Both counts are read once up front. Every menu item below is hidden when either is zero,
        // so an empty list or an empty selection never shows an action.
        final int itemCount = releaseContainer.getItemCount();
        final int checkedItemCount = releaseContainer.getCheckedItemCount();
        // Set to true if any item's visibility flips. The result tells the caller whether the menu
        // actually changed, and it is false when nothing was found or nothing changed.
        boolean updatedMenuItem = false;

        // delete menu item
        MenuItem menuItem = menu.findItem(R.id.delete);
        // A missing menu item is skipped, so one menu can carry any subset of these four actions.
        if (menuItem != null) {
            // show if an item has been selected
            final boolean visible = itemCount != 0 && checkedItemCount != 0
                    && ( checkedItemCount > maxReleaseItemChecks
                    || getCheckedDeleteReleaseIds(releaseContainer).length != 0 );
            // The first item assigns the flag directly; every later item ORs into it, so a change
            // in any one item is kept.
            updatedMenuItem = menuItem.isVisible() != visible;
            menuItem.setVisible(visible);
        }

        // add-to menu item
        menuItem = menu.findItem(R.id.add_to);
        if (menuItem != null) {
            // Add-to needs no per-release check because every non-null checked release qualifies.
            // It follows the same rule as getCheckedAddToDialogReleaseIds.
            final boolean visible = itemCount != 0 && checkedItemCount != 0;
            updatedMenuItem = updatedMenuItem || menuItem.isVisible() != visible;
            menuItem.setVisible(visible);
        }

        // play menu item
        menuItem = menu.findItem(R.id.play);
        if (menuItem != null) {
            // show if an item has been selected
            final boolean visible = itemCount != 0 && checkedItemCount != 0
                    && ( checkedItemCount > maxReleaseItemChecks
                    || getCheckedPlayReleaseIds(context, applicationModel, releaseContainer).length != 0 );
            updatedMenuItem = updatedMenuItem || menuItem.isVisible() != visible;
            menuItem.setVisible(visible);
        }

        // download menu item
        menuItem = menu.findItem(R.id.download);
        if (menuItem != null) {
            // show if an item has been selected
            final boolean visible = itemCount != 0 && checkedItemCount != 0
                    && ( checkedItemCount > maxReleaseItemChecks
                    || getCheckedDownloadReleaseIds(releaseContainer).length != 0 );
            updatedMenuItem = updatedMenuItem || menuItem.isVisible() != visible;
            menuItem.setVisible(visible);
        }
        return updatedMenuItem;
    }


    /**
     * on action item clicked release list
     * @param activity the activity to use
     * @param applicationModel the application model to use
     * @param actionMode the action mode to use
     * @param item the item clicked
     * @param releaseContainer the release listview container
     * @param actionModeReleaseListener the action mode release listener
     * @return if the click event was handled
     */
    public static boolean onReleaseListActionItemClicked(final Activity activity, final SDIApplicationModel applicationModel,
                                                         final ActionMode actionMode, final MenuItem item, final ActionModeReleaseContainer releaseContainer,
                                                         final ActionModeReleaseListener actionModeReleaseListener) {
        // Unlike the prepare path, the click path requires an activity, an action mode, an item
        // and a container. The listener may be null, in which case delete and add-to finish the
        // mode and do nothing else.
        if (activity == null){ throw new IllegalArgumentException(); }
        if (actionMode == null || item == null){ throw new IllegalArgumentException(); }
        if (releaseContainer == null){ throw new IllegalArgumentException(); }

        // The application context is kept for the queue task and toasts so they are not tied to
        // the activity's lifetime. The activity itself is only passed where a dialog needs it.
        final Context context = activity.getApplicationContext();

        // delete menu item
        if (item.getItemId() == R.id.delete) {
            // The ids are computed again at click time, with no cap. The menu may have been shown
            // on the over-cap shortcut, so the real filtered set can be empty here.
            final long[] releaseIds = getCheckedDeleteReleaseIds(releaseContainer);

            // track
            SDIAnalyticsUtil.trackEventDeleteLongPressRelease(releaseIds.length);

            // finish the action mode
            actionMode.finish();

            // if release ids are valid
            if(releaseIds != null && releaseIds.length != 0) {
                // The mode is finished before the listener is called, so the selection is cleared
                // whether or not any ids survive the filter.
                if(actionModeReleaseListener != null) {
                    actionModeReleaseListener.deleteReleaseTracks(releaseIds);
                }
            }
        }

        // add-to menu item
        else if (item.getItemId() == R.id.add_to) {
            final long[] releaseIds = getCheckedAddToDialogReleaseIds(releaseContainer);

            // track
            SDIAnalyticsUtil.trackEventAddToLongPress(releaseIds.length);

            // finish the action mode
            actionMode.finish();

            // if release ids are valid
            if(releaseIds != null && releaseIds.length != 0) {
                if(actionModeReleaseListener != null) {
                    // False means these ids are not local music. The analytics event is sent only
                    // when the listener was actually called.
                    actionModeReleaseListener.showAddReleasesToDialog(releaseIds, false);
                    // track add to release menu
                    SDIAnalyticsUtil.trackEventYourMusicOtherLongPressRow("Release", "Add to", releaseIds.length);
                }
            }
        }

        // play menu item
        else if(item.getItemId() == R.id.play){
            // Uses the current connectivity at click time, so releases that were playable when the
            // menu was prepared may drop out here.
            final long[] releaseIds = getCheckedPlayReleaseIds(context, applicationModel, releaseContainer);

            // track
            SDIAnalyticsUtil.trackEventPlayLongPressRelease(releaseIds.length);

            // finish the action mode
            actionMode.finish();

            // if release ids are valid
            if(releaseIds != null && releaseIds.length != 0) {
                // A fresh queue is built that replaces the current one and starts playback at
                // once. The local-music preference is passed through to decide how releases are
                // resolved.
                final boolean isShowLocalMusic = applicationModel.getPreferencesModel().getShowLocalMusic();
                final SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(releaseIds, isShowLocalMusic);
                builder.setNewQueue(true);
                builder.setStartPlaying(true);
                builder.setShowDialog(true, activity);
                new SDIQueueAllSongsForPlayFromReleaseAsyncTask(context, builder).execute();
            }
        }

        // download menu item
        else if(item.getItemId() == R.id.download){
            // The ids are computed before the format check, so analytics records the count even
            // when the format dialog interrupts the action.
            final long[] releaseIds = getCheckedDownloadReleaseIds(releaseContainer);

            // track
            SDIAnalyticsUtil.trackEventDownloadLongPressRelease(releaseIds.length);

            // if preferred download format hasn't been set
            if(!applicationModel.getPreferencesModel().hasSetPreferredDownloadFormat()){
                // show preferred download format dialog
                SDIDialogUtil.showPreferredDownloadFormatDialog(activity, applicationModel);
                // The action mode stays open and false is returned, so once a format is chosen the
                // user can tap download again on the same selection.
                return false;

            } else {
                // finish the action mode
                actionMode.finish();

                // if release ids are invalid
                if(releaseIds.length == 0) {
                    // no action possible
                    return true;
                }

                // add releases to download queue
                SDIApplication.getDownloadQueue().addTracksInReleasesWithIds(releaseIds);

                // if network connected, download possible with preferences, stream and download storage folders available
                boolean isNetworkDownloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(SDIApplication.getDeviceState().isNetworkConnected(),
                        SDIApplication.getDeviceState().isWifiConnected());
                // The tracks are already queued at this point. This check only decides whether to
                // warn the user that downloading cannot start now; the queue is left in place
                // either way.
                boolean areStreamAndDownloadStorageFoldersAvailable = applicationModel.isStreamAndDownloadStorageFoldersWritable();
                final boolean isDownloadPossible = isNetworkDownloadPossible && areStreamAndDownloadStorageFoldersAvailable;

                // if download isn't possible
                if(!isDownloadPossible) {
                    // toast download not possible
                    SDIDownloadUtil.toastUserDownloadImpossiblePlural(context);
                }
            }
        }
        else {
            // not handled
            return false;
        }
        // handled
        return true;
    }


    /**
     * get checked delete release ids
     * @param releaseListContainer the release list view container
     * @return the checked release ids
     */
    private static long[] getCheckedDeleteReleaseIds(final ActionModeReleaseContainer releaseListContainer){
        // All four id collectors share one pattern: walk the checked positions, skip entries
        // stored as false and rows that yield no release, then keep the ids that pass that
        // action's own test. A null positions array gives an empty result.
        if(releaseListContainer == null){ throw new IllegalArgumentException(); }
        final SparseBooleanArray checkedItemPositions = releaseListContainer.getCheckedItemPositions();
        if(checkedItemPositions == null){ return new long[0]; }
        // The capacity is an upper bound, because entries marked false and filtered rows are
        // dropped.
        final List<Long> checkedItemIds = new ArrayList<>(checkedItemPositions.size());
        for(int i = 0; i < checkedItemPositions.size(); i++){
            final int key = checkedItemPositions.keyAt(i);
            // A SparseBooleanArray can hold positions that were unchecked and are stored as false,
            // so the key's value has to be tested rather than just its presence.
            if(checkedItemPositions.get(key)){
                final ActionModeRelease actionModeRelease = releaseListContainer.getItemAtPosition(key);
                if(actionModeRelease != null && actionModeRelease.isDeletable()) {
                    checkedItemIds.add(actionModeRelease.getReleaseId());
                }
            }
        }
        // The same release id can appear twice if two rows share it, because no de-duplication is
        // done.
        return JSAArrayUtil.toPrimitiveLong(checkedItemIds);
    }


    /**
     * get checked add to dialog release ids
     * @param releaseListContainer the release list view container
     * @return the checked release ids
     */
    private static long[] getCheckedAddToDialogReleaseIds(final ActionModeReleaseContainer releaseListContainer){
        if(releaseListContainer == null){ throw new IllegalArgumentException(); }
        final SparseBooleanArray checkedItemPositions = releaseListContainer.getCheckedItemPositions();
        if(checkedItemPositions == null){ return new long[0]; }
        final List<Long> checkedItemIds = new ArrayList<>(checkedItemPositions.size());
        for(int i = 0; i < checkedItemPositions.size(); i++){
            final int key = checkedItemPositions.keyAt(i);
            if(checkedItemPositions.get(key)){
                final ActionModeRelease actionModeRelease = releaseListContainer.getItemAtPosition(key);
                if(actionModeRelease != null) {
                    checkedItemIds.add(actionModeRelease.getReleaseId());
                }
            }
        }
        return JSAArrayUtil.toPrimitiveLong(checkedItemIds);
    }


    /**
     * get checked play release ids
     * @param context the context to use
     * @param applicationModel the application model to use
     * @param releaseContainer the release list view container
     * @return the checked release ids
     */
    private static long[] getCheckedPlayReleaseIds(final Context context, final SDIApplicationModel applicationModel, final ActionModeReleaseContainer releaseContainer){
        if(releaseContainer == null){ throw new IllegalArgumentException(); }
        final SparseBooleanArray checkedItemPositions = releaseContainer.getCheckedItemPositions();
        if(checkedItemPositions == null){ return new long[0]; }
        // Connectivity is read once per call, so every checked release is judged against the same
        // network state.
        final boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        final List<Long> checkedItemIds = new ArrayList<>(checkedItemPositions.size());
        for(int i = 0; i < checkedItemPositions.size(); i++){
            final int key = checkedItemPositions.keyAt(i);
            if(checkedItemPositions.get(key)){
                final ActionModeRelease actionModeRelease = releaseContainer.getItemAtPosition(key);
                if(actionModeRelease != null && actionModeRelease.isPlayable(isNetworkConnected, isWifiConnected, applicationModel)) {
                    checkedItemIds.add(actionModeRelease.getReleaseId());
                }
            }
        }
        return JSAArrayUtil.toPrimitiveLong(checkedItemIds);
    }


    /**
     * get checked download release ids
     * @param releaseContainer the release list view container
     * @return the checked release ids
     */
    private static long[] getCheckedDownloadReleaseIds(final ActionModeReleaseContainer releaseContainer){
        if(releaseContainer == null){ throw new IllegalArgumentException(); }
        final SparseBooleanArray checkedItemPositions = releaseContainer.getCheckedItemPositions();
        if(checkedItemPositions == null){ return new long[0]; }
        List<Long> checkedItemIds = new ArrayList<>(checkedItemPositions.size());
        for(int i = 0; i < checkedItemPositions.size(); i++){
            final int key = checkedItemPositions.keyAt(i);
            if(checkedItemPositions.get(key)){
                final ActionModeRelease actionModeRelease = releaseContainer.getItemAtPosition(key);
                // All four conditions must hold: not already fully cached, downloadable (released
                // and type 0), and available.
                if(actionModeRelease != null && !actionModeRelease.isDownloaded() && actionModeRelease.isDownloadable() && actionModeRelease.isAvailable()) {
                    checkedItemIds.add(actionModeRelease.getReleaseId());
                }
            }
        }
        return JSAArrayUtil.toPrimitiveLong(checkedItemIds);
    }


    ///////////////////////////////////// Inner Class - Action Mode Release - Minimal Interface /////////////////////////////////////


    /**
     * interface exposing release attributes for use with action mode callbacks
     */
    private interface ActionModeRelease {
        /**
         * A minimal view of one release row, so the filters work the same way for cursor rows and
         * music items.
         */
        long getReleaseId();
        boolean isDeletable();
        boolean isDownloaded();
        boolean isDownloadable();
        boolean isPlayable(boolean networkConnected, boolean wifiConnected, SDIStorageFolderStatePortal storageUtil);
        boolean isAvailable();
    }


    /**
     * implementation of action mode release for use with cursors
     */
    private static final class CursorActionModeRelease implements ActionModeRelease {


        private final long mReleaseId;
        private final int mReleaseType;
        private final boolean mReleased;
        private final SDIRelease.CacheState mCacheState;
        /**
         * Defaults to true, so cursors without the availability column treat every release as
         * available.
         */
        private boolean mIsAvailable = true;


        /**
         * constructor
         * @param cursor the cursor with data set to use
         */
        public CursorActionModeRelease(Cursor cursor){
            if(cursor == null){ throw new IllegalArgumentException(); }
            mReleaseId = cursor.getLong(cursor.getColumnIndex("sdirelease_id"));
            mReleaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
            mReleased = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));
            // A missing or unparseable cache state falls back to "nothing cached". For a type 0
            // release that makes it not deletable and not downloaded.
            mCacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
            // The column is optional. getColumnIndex returns -1 when it is absent, and reading it
            // then would fail.
            if(cursor.getColumnIndex("sdirelease_available") != -1) {
                mIsAvailable = cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
            }
        }


        @Override
        public long getReleaseId() {
            return mReleaseId;
        }

        @Override
        public boolean isDeletable() {
            // Type 1 releases can always be deleted. Other types can be deleted only once at least
            // one track has been cached.
            if(mReleaseType == 1){
                return true;
            }
            return mCacheState.isOneOrMoreStreamOrDownloadTracksCachedOrHigher();
        }


        @Override
        public boolean isDownloaded() {
            return mCacheState.isAllStreamOrDownloadTracksCachedOrHigher();
        }


        @Override
        public boolean isDownloadable() {
            // Only released items of type 0 can be downloaded. Type 1, and releases that are not
            // yet out, are never offered for download.
            return mReleased && mReleaseType == 0;
        }


        @Override
        public boolean isPlayable(boolean networkConnected, boolean wifiConnected, SDIStorageFolderStatePortal storageUtil) {
            return SDIPlayableUtil.isReleasePlayable(mReleaseType, mReleased, mCacheState, networkConnected, wifiConnected, storageUtil);
        }


        @Override
        public boolean isAvailable() {
            return mIsAvailable;
        }
    }


    /**
     * implementation of action mode release for use with music items
     */
    private static final class MusicItemActionModeRelease implements ActionModeRelease {


        private final SDIMusicItem mItem;
        private final boolean mReleased;


        /**
         * constructor
         * @param musicItem the music item with data set to use
         */
        public MusicItemActionModeRelease(SDIMusicItem musicItem){
            if(musicItem == null){ throw new IllegalArgumentException(); }
            // The release state is computed once at construction. The cache state, by contrast, is
            // read from the item on every call.
            mReleased = SDIRelease.isReleased(musicItem.getReleaseDate());
            mItem = musicItem;
        }


        @Override
        public long getReleaseId(){
            return mItem.getReleaseId();
        }


        @Override
        public boolean isDeletable() {
            // This mirrors the cursor rule, using the file type in place of the release type.
            if(mItem.getFileType() == 1){
                return true;
            }
            final SDIRelease.CacheState cacheState = mItem.getReleaseCacheState(SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
            return cacheState.isOneOrMoreStreamOrDownloadTracksCachedOrHigher();
        }

        @Override
        public boolean isDownloaded() {
            final SDIRelease.CacheState cacheState = mItem.getReleaseCacheState(SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
            return cacheState.isAllStreamOrDownloadTracksCachedOrHigher();
        }


        @Override
        public boolean isDownloadable() {
            return mReleased && mItem.getFileType() == 0;
        }

        @Override
        public boolean isPlayable(boolean networkConnected, boolean wifiConnected, SDIStorageFolderStatePortal storageUtil) {
            final SDIRelease.CacheState cacheState = mItem.getReleaseCacheState(SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
            return SDIPlayableUtil.isReleasePlayable(mItem.getFileType(), mReleased, cacheState, networkConnected, wifiConnected, storageUtil);
        }


        @Override
        public boolean isAvailable() {
            // Music items carry no availability flag, so they always count as available.
            return true;
        }
    }


    ///////////////////////////////////// Inner Class - Action Mode Release Container Interface /////////////////////////////////////


    /**
     * interface for release containers - cursor, list item, music item list views
     */
    public interface ActionModeReleaseContainer {
        int getItemCount();
        int getCheckedItemCount();
        SparseBooleanArray getCheckedItemPositions();
        /**
         * May return null. Every caller must skip null rows.
         */
        ActionModeRelease getItemAtPosition(int position);
    }


    /**
     * base class for release list views
     */
    public static abstract class ActionModeReleaseListContainer implements ActionModeReleaseContainer {


        private final AbsListView mListView;


        /**
         * constructor
         * @param listView the release list view to use
         */
        public ActionModeReleaseListContainer(final AbsListView listView){
            if(listView == null){ throw new IllegalArgumentException(); }
            mListView = listView;
        }


        /**
         * get list view
         * @return the list view
         */
        public AbsListView getListView(){
            return mListView;
        }


        @Override
        public int getItemCount() {
            return mListView.getCount();
        }


        @Override
        public int getCheckedItemCount() {
            // Counts come from the list view itself, so they follow its choice mode.
            return JSAListUtil.getCheckedItemCount(mListView);
        }


        @Override
        public SparseBooleanArray getCheckedItemPositions() {
            return JSAListUtil.getCheckedItemPositions(mListView);
        }


        abstract ActionModeRelease newActionModeRelease(int position);


        @Override
        public ActionModeRelease getItemAtPosition(int position) {
            // With no adapter or no rows there is nothing to wrap, so null is returned before the
            // subclass casts an item.
            if(mListView.getAdapter() == null || mListView.getCount() == 0) {
                return null;
            }
            return newActionModeRelease(position);
        }
    }


    /**
     * implementation of action mode release container for music item based release list adapters
     */
    public static final class ActionModeReleaseListMusicItemContainer extends ActionModeReleaseListContainer {


        /**
         * constructor
         * @param listView the release list view to use
         */
        public ActionModeReleaseListMusicItemContainer(final AbsListView listView){
            super(listView);
        }


        @Override
        ActionModeRelease newActionModeRelease(int position) {
            try {
                // A position that has gone out of range, for example after the list changed, is
                // caught and turned into null so that it is skipped. A failed cast is not caught.
                final SDIMusicItem musicItem = (SDIMusicItem) getListView().getItemAtPosition(position);
                return new MusicItemActionModeRelease(musicItem);
            } catch (IndexOutOfBoundsException e){
                // check if debugging
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.e("error constructing action mode track", e);
                }
            }
            return null;
        }
    }


    /**
     * implementation of action mode release container for cursor based release list adapters
     */
    public static final class ActionModeReleaseListCursorContainer extends ActionModeReleaseListContainer {


        /**
         * constructor
         * @param listView the release list view to use
         */
        public ActionModeReleaseListCursorContainer(AbsListView listView){
            super(listView);
        }


        @Override
        ActionModeRelease newActionModeRelease(int position) {
            try {
                // The cursor comes back already positioned at the row, and the wrapper copies its
                // values immediately, so later cursor moves do not affect it.
                final Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
                return new CursorActionModeRelease(cursor);
            } catch (IndexOutOfBoundsException e){
                // check if debugging
                if (SDIApplication.isDebugging()) {
                    JSALogUtil.e("error constructing action mode track", e);
                }
            }
            return null;
        }

    }


    /**
     * implementation of action mode release container for cursor based recycler adapters
     */
    public static class ActionModeReleaseRecyclerCursorContainer implements ActionModeReleaseContainer {


        /**
         * the recycler cursor adapter
         */
        private final JSACustomCursorRecyclerAdapter mAdapter;


        /**
         * the selected positions
         */
        private final SparseBooleanArray mSelectedPositions;


        /**
         * constructor
         * @param adapter the adapter to use
         * @param selectedPositions the selected positions
         */
        public ActionModeReleaseRecyclerCursorContainer(JSACustomCursorRecyclerAdapter adapter, SparseBooleanArray selectedPositions){
            // The selection array is kept by reference, not copied. Changes the caller makes to it
            // show up in the counts and ids here.
            mAdapter = adapter;
            mSelectedPositions = selectedPositions;
        }


        @Override
        public int getItemCount() {
            return mAdapter.getItemCount();
        }


        @Override
        public int getCheckedItemCount() {
            // This counts every stored entry, including any stored as false, so it can be higher
            // than the number of rows that are actually selected.
            return mSelectedPositions.size();
        }


        @Override
        public SparseBooleanArray getCheckedItemPositions() {
            return mSelectedPositions;
        }


        @Override
        public ActionModeRelease getItemAtPosition(int position) {
            // if there aren't any items
            if(getItemCount() == 0) {
                return null;
            }
            final Cursor cursor = mAdapter.getCursor();
            // A position the cursor cannot move to yields null. The wrapper's values are read at
            // once, before any other code moves the shared adapter cursor.
            if(!cursor.moveToPosition(position)) {
                return null;
            }
            return new CursorActionModeRelease(cursor);
        }
    }


    ///////////////////////////////////// Inner Class - Action Mode Container Listener Interface /////////////////////////////////////


    /**
     * action mode release listener
     */
    public interface ActionModeReleaseListener {
        void deleteReleaseTracks(long[] releaseIds);
        /**
         * The boolean says whether the ids refer to local music. This class always passes false.
         */
        void showAddReleasesToDialog(long[] releaseIds, boolean isLocalMusic);
    }
}
