/*
 * Shows or hides the delete, add-to, play and download items of an artist selection's action mode,
 * and carries out whichever one is tapped. Callers wrap their list in one of the container classes
 * (a list view of cursors, a list view of music items, or a recycler cursor adapter with its own
 * selection array), and each container turns a checked position into an ActionModeArtist wrapper.
 * The private collectors walk the checked positions through those wrappers and keep only the ids
 * that pass one action's filter. The prepare and click handlers call the same collectors, so the
 * menu and the action apply the same filters.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;

public class SDIActionModeArtistUtil {

	/**
	 * Above this many checked items the prepare step shows delete, play and download without
	 * checking each item, which keeps large selections cheap to prepare.
	 */
	private static final int DEFAULT_MAX_PREPARE_ARTIST_ITEM_CHECKS = 30;

	/**
	 * Reduces one selected row, whether it comes from a cursor or from a music item, to the facts
	 * the action filters need.
	 */
	private interface ActionModeArtist {

		long getArtistId();

		boolean isDeletable();

		boolean isDownloaded();

		boolean isDownloadable();

		boolean isPlayable(boolean isNetworkConnected, boolean is3GNetworkConnected, SDIStorageFolderStatePortal storageFolderStatePortal);

		boolean areAllReleasesAvailable();

		List<String> getAvailableArtistReleaseIds();
	}

	/**
	 * Gives the action-mode code a list's size, its checked positions and a wrapper for each
	 * position. A null wrapper means the position is skipped.
	 */
	public interface ActionModeArtistContainer {

		int getItemCount();

		int getCheckedItemCount();

		SparseBooleanArray getCheckedItemPositions();

		ActionModeArtist getItemAtPosition(int position);

	}

	/**
	 * Receives the actions this class does not run itself: deleting and the add-to dialog.
	 */
	public interface ActionModeArtistListener {
		void deleteArtistTracks(long[] artistIds);
		void showAddArtistsToDialog(long[] artistIds, boolean isFromActionMode);
	}

	public static boolean onPrepareArtistListActionMode(Context context, SDIApplicationModel applicationModel, ActionMode actionMode, Menu menu, ActionModeArtistContainer artistListContainer) {

		return onPrepareArtistListActionMode(context, applicationModel, actionMode, menu, artistListContainer, DEFAULT_MAX_PREPARE_ARTIST_ITEM_CHECKS);
	}

	/**
	 * Returns true when at least one item's visibility changed. Each item is looked up by id and
	 * left alone if the menu lacks it. An empty list or an empty selection hides all four items.
	 * For delete, play and download, a selection larger than maxArtistIteratorChecks is shown
	 * without scanning. For example, with the default of 30, 40 checked artists show play at once,
	 * while 5 checked artists show it only if at least one of them is playable.
	 */
	public static boolean onPrepareArtistListActionMode(Context context, SDIApplicationModel applicationModel, ActionMode actionMode, Menu menu, ActionModeArtistContainer artistListContainer, int maxArtistIteratorChecks) {

		boolean isMenuInvalidated = false;

		int itemCount = artistListContainer.getItemCount();
		int checkedItemCount = artistListContainer.getCheckedItemCount();

		MenuItem deleteMenuItem = menu.findItem(R.id.delete);
		if(deleteMenuItem != null) {

			boolean isDeletable = itemCount != 0 && checkedItemCount != 0
					&& (checkedItemCount > maxArtistIteratorChecks
					|| getCheckedDeleteArtistIds(artistListContainer).length != 0);

			// Update the menu item.
			isMenuInvalidated = deleteMenuItem.isVisible() != isDeletable;
			deleteMenuItem.setVisible(isDeletable);
		}

		MenuItem addToMenuItem = menu.findItem(R.id.add_to);
		if(addToMenuItem != null) {

			// Add-to has no per-item filter, so any non-empty selection shows it.
			boolean isVisible = itemCount != 0 && checkedItemCount != 0;

			// Update the menu item.
			isMenuInvalidated = isMenuInvalidated || addToMenuItem.isVisible() != isVisible;
			addToMenuItem.setVisible(isVisible);
		}

		MenuItem playMenuItem = menu.findItem(R.id.play);
		if(playMenuItem != null) {

			boolean isPlayable = itemCount != 0 && checkedItemCount != 0
					&& (checkedItemCount > maxArtistIteratorChecks
					|| getCheckedPlayArtistIds(context, applicationModel, artistListContainer).length != 0);

			// Update the menu item.
			isMenuInvalidated = isMenuInvalidated || playMenuItem.isVisible() != isPlayable;
			playMenuItem.setVisible(isPlayable);
		}

		MenuItem downloadMenuItem = menu.findItem(R.id.download);
		if(downloadMenuItem != null) {

			boolean isDownloadable = itemCount != 0 && checkedItemCount != 0
					&& (checkedItemCount > maxArtistIteratorChecks
					|| getCheckedArtistReleaseIds(artistListContainer).length != 0);

			// Update the menu item.
			isMenuInvalidated = isMenuInvalidated || downloadMenuItem.isVisible() != isDownloadable;
			downloadMenuItem.setVisible(isDownloadable);
		}

		return isMenuInvalidated;
	}

	/**
	 * Returns true for the four handled item ids and false for any other item. The activity,
	 * action mode, menu item and container must be non-null. The listener may be null, in which
	 * case delete and add-to still close the action mode and log analytics but do nothing else.
	 */
	public static boolean onArtistListActionItemClicked(Activity activity, SDIApplicationModel applicationModel, ActionMode actionMode, MenuItem menuItem, ActionModeArtistContainer artistListContainer, ActionModeArtistListener artistListener) {

		if(activity == null) {
			throw new IllegalArgumentException();
		}

		if(actionMode == null || menuItem == null) {
			throw new IllegalArgumentException();
		}

		if(artistListContainer == null) {
			throw new IllegalArgumentException();
		}

		Context context = activity.getApplicationContext();

		if(menuItem.getItemId() == R.id.delete) {

			// Only artists that pass the delete filter are passed on, so the analytics count can
			// be smaller than the number of checked rows.
			long[] checkedArtistIds = getCheckedDeleteArtistIds(artistListContainer);

			// Track analytics.
			SDIAnalyticsUtil.trackEventDeleteLongPressArtist(checkedArtistIds.length);

			// Close the action mode.
			actionMode.finish();

			if(checkedArtistIds != null && checkedArtistIds.length != 0) {

				if(artistListener != null) {
					artistListener.deleteArtistTracks(checkedArtistIds);
				}
			}

			return true;
		}
		else if(menuItem.getItemId() == R.id.add_to) {

			long[] checkedArtistIds = getCheckedAddToDialogArtistIds(artistListContainer);

			// Track analytics.
			SDIAnalyticsUtil.trackEventAddToLongPress(checkedArtistIds.length);

			// Close the action mode.
			actionMode.finish();

			if(checkedArtistIds != null && checkedArtistIds.length != 0) {

				if(artistListener != null) {
					artistListener.showAddArtistsToDialog(checkedArtistIds, false);
				}
			}

			return true;
		}
		else if(menuItem.getItemId() == R.id.play) {

			// Collects only the artists that are playable under the current connectivity and
			// storage state.
			long[] checkedArtistIds = getCheckedPlayArtistIds(context, applicationModel, artistListContainer);

			// Track analytics.
			SDIAnalyticsUtil.trackEventPlayLongPressArtist(checkedArtistIds.length);

			// Close the action mode.
			actionMode.finish();

			if(checkedArtistIds != null && checkedArtistIds.length != 0) {

				boolean isLocalMusic = applicationModel.getPreferencesModel().getShowLocalMusic();

				// The selected artists' songs replace the current queue and start playing. The
				// task runs asynchronously and shows a progress dialog attached to the activity,
				// while the task itself gets the application context.
				SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder builder = new SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder(checkedArtistIds, isLocalMusic);
				builder.setNewQueue(true);
				builder.setStartPlaying(true);
				builder.setShowDialog(true, activity);

				new SDIQueueAllSongsForPlayFromArtistAsyncTask(context, builder).execute();
			}

			return true;
		}
		else if(menuItem.getItemId() == R.id.download) {

			// These are release ids taken from the available-release column, not artist ids, and
			// they are what the download queue is given.
			long[] checkedArtistIds = getCheckedArtistReleaseIds(artistListContainer);

			// Track analytics.
			SDIAnalyticsUtil.trackEventDownloadLongPressArtist(checkedArtistIds.length);

			// Check if we have set the prefered download format.
			if(!applicationModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {

				// Show the download format dialog.
				SDIDialogUtil.showPreferredDownloadFormatDialog(activity, applicationModel);
			}
			else {

				// Close the action mode.
				actionMode.finish();

				if(checkedArtistIds.length == 0) return true;

				// The releases are queued before connectivity and storage are checked, so they
				// stay queued even when the toast below reports that downloading cannot happen
				// now.
				SDIApplication.getDownloadQueue().addTracksInReleasesWithIds(checkedArtistIds);

				boolean networkPossible = SDIApplication.getDeviceState().isNetworkConnected();
				boolean wifiPossible = SDIApplication.getDeviceState().isWifiConnected();
				boolean storagePossible = applicationModel.isStreamAndDownloadStorageFoldersWritable();

				boolean downloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(networkPossible, wifiPossible)
						&& storagePossible;
				if(!downloadPossible) {
					SDIDownloadUtil.toastUserDownloadImpossiblePlural(context);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Keeps the ids of checked artists that pass isDeletable. A null position array gives an empty
	 * result, not an exception.
	 */
	private static long[] getCheckedDeleteArtistIds(ActionModeArtistContainer artistListContainer) {

		if(artistListContainer == null) {
			throw new IllegalArgumentException();
		}

		SparseBooleanArray checkedItemPositions = artistListContainer.getCheckedItemPositions();
		if(checkedItemPositions == null) return new long[0];

		// Construct the list of ids from the selected positions.
		List<Long> longList = new ArrayList<Long>(checkedItemPositions.size());

		for(int i = 0, limit = checkedItemPositions.size(); i < limit; i++) {

			// Get the position of the item.
			int itemPosition = checkedItemPositions.keyAt(i);

			// If the item is not checked, we can jump to the next.
			if(!checkedItemPositions.get(itemPosition)) continue;

			ActionModeArtist artist = artistListContainer.getItemAtPosition(itemPosition);
			// A null wrapper comes from a container that has no adapter, no items, or a position
			// that cannot be reached. Such rows are dropped.
			if(artist == null || !artist.isDeletable()) continue;

			longList.add(artist.getArtistId());
		}

		return JSAArrayUtil.toPrimitiveLong(longList);
	}

	/**
	 * Keeps every checked artist that a wrapper can be built for, with no further filter.
	 */
	private static long[] getCheckedAddToDialogArtistIds(ActionModeArtistContainer artistListContainer) {

		if(artistListContainer == null) {
			throw new IllegalArgumentException();
		}

		SparseBooleanArray checkedItemPositions = artistListContainer.getCheckedItemPositions();
		if(checkedItemPositions == null) return new long[0];

		// Construct the list of ids from the selected positions.
		List<Long> longList = new ArrayList<Long>(checkedItemPositions.size());

		for(int i = 0, limit = checkedItemPositions.size(); i < limit; i++) {

			// Get the position of the item.
			int itemPosition = checkedItemPositions.keyAt(i);

			// If the item is not checked, we can jump to the next.
			if(!checkedItemPositions.get(itemPosition)) continue;

			ActionModeArtist artist = artistListContainer.getItemAtPosition(itemPosition);
			if(artist == null) continue;

			longList.add(artist.getArtistId());
		}

		return JSAArrayUtil.toPrimitiveLong(longList);
	}

	/**
	 * Reads device state once, before the loop, so every artist is judged against the same
	 * snapshot.
	 */
	private static long[] getCheckedPlayArtistIds(Context context, SDIApplicationModel applicationModel, ActionModeArtistContainer artistListContainer) {

		if(artistListContainer == null) {
			throw new IllegalArgumentException();
		}

		SparseBooleanArray checkedItemPositions = artistListContainer.getCheckedItemPositions();
		if(checkedItemPositions == null) return new long[0];

		boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
		boolean is3GNetworkConnected = SDIApplication.getDeviceState().isWifiConnected();

		// Construct the list of ids from the selected positions.
		List<Long> longList = new ArrayList<Long>(checkedItemPositions.size());

		for(int i = 0, limit = checkedItemPositions.size(); i < limit; i++) {

			// Get the position of the item.
			int itemPosition = checkedItemPositions.keyAt(i);

			// If the item is not checked, we can jump to the next.
			if(!checkedItemPositions.get(itemPosition)) continue;

			ActionModeArtist artist = artistListContainer.getItemAtPosition(itemPosition);
			// The application model is passed as the storage-folder state the playable check uses.
			if(artist == null || !artist.isPlayable(isNetworkConnected, is3GNetworkConnected, applicationModel)) continue;

			longList.add(artist.getArtistId());
		}

		return JSAArrayUtil.toPrimitiveLong(longList);
	}

	/**
	 * Skips artists that are already fully downloaded, that are not downloadable, or that have no
	 * release-id column (music-item wrappers always return null here). Each kept artist adds all
	 * of its release ids, so the result can be longer than the selection. An id that is not
	 * numeric makes Long.valueOf throw NumberFormatException.
	 */
	private static long[] getCheckedArtistReleaseIds(ActionModeArtistContainer artistListContainer) {

		if(artistListContainer == null) {
			throw new IllegalArgumentException();
		}

		SparseBooleanArray checkedItemPositions = artistListContainer.getCheckedItemPositions();
		if(checkedItemPositions == null) return new long[0];

		// Construct the list of ids from the selected positions.
		List<Long> longList = new ArrayList<Long>(checkedItemPositions.size());

		for(int i = 0, limit = checkedItemPositions.size(); i < limit; i++) {

			// Get the position of the item.
			int itemPosition = checkedItemPositions.keyAt(i);

			// If the item is not checked, we can jump to the next.
			if(!checkedItemPositions.get(itemPosition)) continue;

			ActionModeArtist artist = artistListContainer.getItemAtPosition(itemPosition);
			if(artist == null || artist.isDownloaded() || !artist.isDownloadable()) continue;

			List<String> availableArtistReleaseIds = artist.getAvailableArtistReleaseIds();
			if(availableArtistReleaseIds == null) continue;

			for(String artistReleaseId : availableArtistReleaseIds) {
				longList.add(Long.valueOf(artistReleaseId));
			}
		}

		return JSAArrayUtil.toPrimitiveLong(longList);
	}

	/**
	 * Copies the values it needs out of the cursor's current row when it is built. Later cursor
	 * moves do not change it.
	 */
	private static final class CursorActionModeArtist implements ActionModeArtist {

		private final long mArtistId;
		private final int mArtistType;
		private final SDIArtist.CacheState mCacheState;
		/**
		 * Starts as true and becomes false only when both release-count columns are present and
		 * their values differ.
		 */
		private boolean mIsAvailable = true;
		private List<String> mArtistReleaseIds;

		public CursorActionModeArtist(Cursor artistsCursor, boolean isArtistIdPositionZero) {

			if(artistsCursor == null) {
				throw new IllegalArgumentException();
			}

			// When the caller knows the id is in column 0, the column lookup by name is skipped.
			int artistIdColumnIndex = isArtistIdPositionZero ? 0 : artistsCursor.getColumnIndex("_id");
			mArtistId = artistsCursor.getLong(artistIdColumnIndex);
			mArtistType = artistsCursor.getInt(artistsCursor.getColumnIndex("artisttype"));
			// A missing or unparsable cache state falls back to none cached.
			mCacheState = SDIArtist.CacheState.parse(artistsCursor.getString(artistsCursor.getColumnIndex("sdiartist_cachestate")), SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
			if(artistsCursor.getColumnIndex("available_sdirelease_count") != -1
					&& artistsCursor.getColumnIndex("sdirelease_count") != -1) {

				int availableArtistReleaseCount = artistsCursor.getInt(artistsCursor.getColumnIndex("available_sdirelease_count"));
				int artistReleaseCount = artistsCursor.getInt(artistsCursor.getColumnIndex("sdirelease_count"));
				// For example, 3 available releases out of 5 makes the artist not fully available.
				mIsAvailable = availableArtistReleaseCount == artistReleaseCount;
			}
			// Without this column the list stays null, and the download collector then skips the
			// artist. An empty string gives an empty list instead.
			if(artistsCursor.getColumnIndex("available_sdirelease_ids") != -1) {

				String availableArtistReleaseIdsString = artistsCursor.getString(artistsCursor.getColumnIndex("available_sdirelease_ids"));
				if(!TextUtils.isEmpty(availableArtistReleaseIdsString)) {
					// Splits on commas and trims the spaces around them, so "12, 34 ,56" gives 12,
					// 34 and 56. Arrays.asList returns a fixed-size list.
					mArtistReleaseIds = Arrays.asList(availableArtistReleaseIdsString.split("\\s*,\\s*"));
				}
				else {
					mArtistReleaseIds = new ArrayList<String>();
				}
			}
		}

		@Override
		public long getArtistId() {
			return mArtistId;
		}

		@Override
		public boolean isDeletable() {

			// Artist type 1 is always deletable. Any other type needs at least one cached track.
			if(mArtistType == 1) return true;

			return mCacheState.isOneOrMoreStreamOrDownloadTracksCachedOrHigher();
		}

		@Override
		public boolean isDownloaded() {
			return mCacheState.isAllStreamOrDownloadTracksCachedOrHigher();
		}

		@Override
		public boolean isDownloadable() {
			// Only artist type 0 is downloadable.
			return mArtistType == 0;
		}

		@Override
		public boolean isPlayable(boolean isNetworkConnected, boolean is3GNetworkConnected, SDIStorageFolderStatePortal storageFolderStatePortal) {
			return SDIPlayableUtil.isArtistPlayable(mArtistType, mCacheState, isNetworkConnected, is3GNetworkConnected, storageFolderStatePortal);
		}

		@Override
		public boolean areAllReleasesAvailable() {
			return mIsAvailable;
		}

		@Override
		public List<String> getAvailableArtistReleaseIds() {
			return mArtistReleaseIds;
		}
	}

	/**
	 * Wraps an SDIMusicItem and reads the artist fields from it on each call, not once at
	 * construction.
	 */
	private static final class MusicItemActionModeArtist implements ActionModeArtist {

		private final SDIMusicItem mItem;

		public MusicItemActionModeArtist(SDIMusicItem musicItem) {

			if(musicItem == null) {
				throw new IllegalArgumentException();
			}

			mItem = musicItem;
		}

		@Override
		public long getArtistId() {
			return mItem.getArtistId();
		}

		@Override
		public boolean isDeletable() {

			// Follows the same rule as the cursor wrapper, with the item's file type in place of
			// the artist type.
			if(mItem.getFileType() == 1) return true;

			SDIArtist.CacheState cacheState = mItem.getArtistCacheState(SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
			return cacheState.isOneOrMoreStreamOrDownloadTracksCachedOrHigher();
		}

		@Override
		public boolean isDownloaded() {

			SDIArtist.CacheState cacheState = mItem.getArtistCacheState(SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
			return cacheState.isAllStreamOrDownloadTracksCachedOrHigher();
		}

		@Override
		public boolean isDownloadable() {
			return mItem.getFileType() == 0;
		}

		@Override
		public boolean isPlayable(boolean isNetworkConnected, boolean is3GNetworkConnected, SDIStorageFolderStatePortal storageFolderStatePortal) {

			SDIArtist.CacheState cacheState = mItem.getArtistCacheState(SDIArtist.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);
			return SDIPlayableUtil.isArtistPlayable(mItem.getFileType(), cacheState, isNetworkConnected, is3GNetworkConnected, storageFolderStatePortal);
		}

		@Override
		public boolean areAllReleasesAvailable() {
			return true;
		}

		@Override
		public List<String> getAvailableArtistReleaseIds() {
			// Music items carry no release ids, so the download collector never takes anything
			// from this wrapper.
			return null;
		}
	}

	/**
	 * Adapts an AbsListView to the container interface. Subclasses decide how the row object at a
	 * position becomes an ActionModeArtist.
	 */
	public static abstract class ActionModeArtistListContainer implements ActionModeArtistContainer {

		private final AbsListView mListView;

		public ActionModeArtistListContainer(AbsListView listView) {

			if(listView == null) {
				throw new IllegalArgumentException();
			}

			mListView = listView;
		}

		@Override
		public int getItemCount() {
			return mListView.getCount();
		}

		@Override
		public int getCheckedItemCount() {
			// The count and the positions come from the list helper, not from the list view
			// directly.
			return JSAListUtil.getCheckedItemCount(mListView);
		}

		@Override
		public SparseBooleanArray getCheckedItemPositions() {
			return JSAListUtil.getCheckedItemPositions(mListView);
		}

		@Override
		public ActionModeArtist getItemAtPosition(int position) {

			// Only allow items to be fetched when the list is in a valid state.
			if(mListView.getAdapter() == null || mListView.getCount() == 0) return null;

			return newActionModeArtist(position);
		}

		/**
		 * Package-private, so only subclasses in this package can supply the row conversion.
		 */
		abstract ActionModeArtist newActionModeArtist(int position);

		protected AbsListView getListView() {
			return mListView;
		}
	}

	/**
	 * For list views whose adapter returns a Cursor for each row.
	 */
	public static final class ActionModeArtistCursorListContainer extends ActionModeArtistListContainer {

		private final boolean mArtistIdPositionZero;

		public ActionModeArtistCursorListContainer(AbsListView listView, boolean isArtistIdPositionZero) {
			super(listView);

			mArtistIdPositionZero = isArtistIdPositionZero;
		}

		@Override
		ActionModeArtist newActionModeArtist(int position) {

			// A position past the end of the adapter gives null, which the collectors skip. The
			// error is logged only when debugging.
			try {

				return new CursorActionModeArtist((Cursor) getListView().getItemAtPosition(position), mArtistIdPositionZero);
			}
			catch(IndexOutOfBoundsException e) {

				if(SDIApplication.isDebugging()) JSALogUtil.e("error constructing action mode track", e);

				return null;
			}
		}
	}

	/**
	 * For list views whose adapter returns an SDIMusicItem for each row. A row of another type
	 * makes the cast throw, and that is not caught here.
	 */
	public static final class ActionModeArtistMusicItemListContainer extends ActionModeArtistListContainer {

		public ActionModeArtistMusicItemListContainer(AbsListView listView) {
			super(listView);
		}

		@Override
		ActionModeArtist newActionModeArtist(int position) {

			try {
				return new MusicItemActionModeArtist((SDIMusicItem) getListView().getItemAtPosition(position));
			}
			catch(IndexOutOfBoundsException e) {

				if(SDIApplication.isDebugging()) JSALogUtil.e("error constructing action mode track", e);

				return null;
			}
		}
	}

	/**
	 * Uses the caller's selection array as it is. Later changes to that array show up in the
	 * counts and positions reported here.
	 */
	public static class ActionModeArtistRecyclerCursorContainer implements ActionModeArtistContainer {

		private final JSACustomCursorRecyclerAdapter mAdapter;
		private final SparseBooleanArray mSelectedPositions;

		public ActionModeArtistRecyclerCursorContainer(JSACustomCursorRecyclerAdapter adapter, SparseBooleanArray selectedPositions) {
			mAdapter = adapter;
			mSelectedPositions = selectedPositions;
		}

		@Override
		public int getItemCount() {
			return mAdapter.getItemCount();
		}

		@Override
		public int getCheckedItemCount() {
			// Counts every entry in the array, including any stored as false.
			return mSelectedPositions.size();
		}

		@Override
		public SparseBooleanArray getCheckedItemPositions() {
			return mSelectedPositions;
		}

		@Override
		public ActionModeArtist getItemAtPosition(int position) {

			// Return nothing if there are no items.
			if(getItemCount() == 0) return null;

			// Get the cursor and move to the provided position.
			Cursor cursor = mAdapter.getCursor();
			// This moves the adapter's shared cursor. The row is read immediately, and the cursor
			// is left at this position afterwards; a position it cannot move to yields nothing.
			if(!cursor.moveToPosition(position)) return null;

			// True makes the wrapper read the artist id from column 0 of the row.
			return new CursorActionModeArtist(cursor, true);
		}
	}
}
