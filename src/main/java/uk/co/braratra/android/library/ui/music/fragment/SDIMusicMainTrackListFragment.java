/*
 * Shows the user's library tracks in a cursor-backed recycler list, with a shuffle button, per-row
 * download buttons, multi-select action mode and a debug-only download menu item. onCreateLoader
 * builds a SimpleCursorLoader whose query comes from SDITrack.getAllTracksQueryString using the
 * sort order and the local-music and on-device flags. onLoadFinished keeps the loader's cursor in
 * mCloneableCursorProxy, gives the adapter a BackgroundCursorProxy around it, and calls
 * updateView, which shows the shuffle button only when there are rows. onActivityCreated must find
 * a FragmentListener on the host, and row clicks read the cursor row, work out playability and act
 * on the TrackRowClickAction that SDITrackUtil picks.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIAddToDownloadQueueJob;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDINoRemainingDownloadsDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDITrackRecyclerAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Implements SDISnackable by returning the bound root layout, so snackbars shown by the row-click
 * handling anchor to this fragment's view.
 */
public class SDIMusicMainTrackListFragment extends SDIMusicMainListFragment implements SDISnackable {

	@BindView(R.id.root_fragment_layout)
	View mFragmentLayout;

	@BindView(R.id.fab)
	FloatingActionButton mShuffleFab;

	/**
	 * The cursor exactly as the loader delivered it, not the adapter's wrapper; it is null until
	 * the first load and is read by the debug menu item and by PLAY_TRACK.
	 */
	private JSACursorProxy.CloneableCursorProxy mCloneableCursorProxy;
	private boolean mViewsInitialised;
	/**
	 * The same label both adds and recognises the debug menu item, so the two calls must keep
	 * passing this one constant.
	 */
	private static final String DOWNLOAD_TRACK_OPTIONS_ITEM = "Download track";
	/**
	 * Rebuilt on every onPrepareActionMode from the adapter and the current selection;
	 * onActionItemClicked reads it, so it depends on prepare having run first.
	 */
	private SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer mActionModeContainer;
	private FragmentListener mFragmentListener;

	/**
	 * A button whose track is already in the download queue opens the downloads list; any other
	 * button queues its own track id.
	 */
	private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener mDownloadButtonAdapterClickListener =
			new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDITrackRecyclerAdapter>() {
				@Override
				public void onDownloadButtonClick(SDIDownloadButton downloadButton, SDITrackRecyclerAdapter adapter,
					final int position) {
					if (downloadButton.isContainedInQueue()) {
						onViewDownloadsClick(false);
					} else {
						onDownloadItemClick(downloadButton, downloadButton.getTrackId());
					}
				}
			};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.music_main_tracklist_fragment, container, false);
		ButterKnife.bind(this, view);
		mViewsInitialised = true;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is checked before the parent fragment, so a listening activity wins when
		// both could listen.
		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getActivity();
		} else if (getParentFragment() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener) getParentFragment();
		} else {
			// The fragment cannot work without a listener, because action-mode clicks and
			// NAVIGATE_TO_PLAYER call it.
			throw new IllegalArgumentException("no surrounding fragment listener");
		}
		mShuffleFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onShuffleClick();
			}
		});
		// Registers the action that onReceiveBroadcast answers by reloading the list.
		getBroadcastHandler().addAction("local_tracks_deleted");
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_music_main, menu);
		MenuItem item = menu.findItem(R.id.local_music_item);
		// The title is a format string filled with the brand name.
		item.setTitle(getResources().getString(R.string.non_brand_music, getString(R.string.app_brand)));
		// The checked states are read from the models each time the menu is built; onLoadFinished
		// invalidates the menu so they are refreshed after every load.
		menu.findItem(R.id.offline_music_only_item).setChecked(mModel.getYourMusicModel().isShowOnDeviceOnly());
		menu.findItem(R.id.local_music_item).setChecked(mModel.getPreferencesModel().getShowLocalMusic());
		if (SDIApplication.isDebuggingMenuItems()) {
			JSAActivityUtil.addDebugMenuItem(getActivity(), menu, DOWNLOAD_TRACK_OPTIONS_ITEM);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (SDIApplication.isDebuggingMenuItems()) {
			if (JSAActivityUtil.isDebugMenuItem(getActivity(), item, DOWNLOAD_TRACK_OPTIONS_ITEM)) {
				SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();
				// With no load yet, or an empty result, there is no track to queue, but the item
				// still counts as handled.
				if (mCloneableCursorProxy == null) {
					return true;
				}
				if (mCloneableCursorProxy.getCount() == 0) {
					return true;
				}
				mCloneableCursorProxy.moveToFirst();
				// Column 0 holds the track id, the same position onItemClick reads.
				long trackId = mCloneableCursorProxy.getLong(0);
				SDITrack.TaggedTrack track = SDITrack.getById(database, trackId);
				SDIAddToDownloadQueueJob.forceAddTracksToQueue(getActivity(), database,
					JSAArrayUtil.toArrayList(new SDITrack[]{track}));
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		super.onEvent(event);
		// Playback changes only affect how rows are drawn, so the adapter is redrawn without a
		// requery.
		if (event.equals("current_track_item")) {
			getAdapter().notifyDataSetChanged();
		} else if (event.equals("player_state")) {
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onReceiveBroadcast(String action, Intent intent) {
		super.onReceiveBroadcast(action, intent);
		if (action.equals("local_tracks_deleted")) {
			// Deleted local files change the query result, so the loader is told to reload.
			notifyLoaderContentChanged();
		}
	}

	/**
	 * The only place the query string is built, used by both the loader constructor and
	 * buildSelection so they always agree.
	 */
	private static String getSimpleCursorLoaderSelection(int sortOrder, boolean showLocalMusic,
		boolean onDeviceOnly) {
		return SDITrack.getAllTracksQueryString(sortOrder, showLocalMusic, onDeviceOnly);
	}

	@Override
	protected MusicMainCursorLoader onCreateLoader(SQLiteDatabase database, int sortOrder, boolean showLocalMusic,
		boolean onDeviceOnly) {
		return new SimpleCursorLoader(getActivity(), database, sortOrder, showLocalMusic, onDeviceOnly);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// The base class may deliver results of other loaders to this callback; only this class's
		// loader id is handled.
		if (loader.getId() != getLoaderId()) {
			return;
		}
		// Stored before wrapping, so this field holds the loader's own cursor; the cast relies on
		// the loader delivering a CloneableCursorProxy.
		mCloneableCursorProxy = (JSACursorProxy.CloneableCursorProxy) data;
		// The adapter's cursor is replaced whenever the loader delivers a new one, so a reload with
		// the same count (a new sort order, in-place edits) is shown too.
		if (data != null && (getAdapter().getCursor() == null ||
			((JSACursorProxy) getAdapter().getCursor()).getWrappedCursor() != data)) {
			JSACursorProxy.BackgroundCursorProxy proxy = new JSACursorProxy.BackgroundCursorProxy(data);
			getAdapter().changeCursor(proxy);
			notifyAdapterDataSetChanged();
			updateView();
		}
		// getActivity() is null once the fragment is detached, so the menu refresh only runs while
		// attached.
		if (isAdded()) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() != getLoaderId()) {
			return;
		}
		// The adapter drops the cursor the loader is about to release, and the view then shows the
		// empty state and hides the shuffle button.
		getAdapter().changeCursor(null);
		notifyAdapterDataSetChanged();
		updateView();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean success = super.onPrepareActionMode(mode, menu);
		if (!isAdded()) {
			return success;
		}
		// A snapshot of the selected positions at prepare time, later used to act on the chosen
		// tracks.
		mActionModeContainer = new SDIActionModeTrackUtil.ActionModeTrackRecyclerCursorContainer(getAdapter(),
			getSelectedPositions());
		// Returns true if either the track helper or the base class changed the menu.
		return SDIActionModeTrackUtil.onPrepareTrackListActionMode(getActivity(), mModel, mode, menu,
			mActionModeContainer) || success;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Nothing is done with an empty selection or while detached.
		if (mActionModeContainer.getCheckedItemCount() == 0) {
			return false;
		}
		if (!isAdded()) {
			return false;
		}
		// The shared track helper gets the item first; only items it does not handle fall back to
		// the base class.
		if (SDIActionModeTrackUtil.onTrackListActionItemClicked(getActivity(), mModel, mode, item,
			mActionModeContainer, mFragmentListener)) {
			return true;
		}
		return super.onActionItemClicked(mode, item);
	}

	@Override
	protected boolean isOnItemClickable(int position) {
		// A query without the sdirelease_available column leaves every row clickable, e.g. index
		// -1 gives true; a value of 0 makes the row unclickable.
		Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);
		int availableIndex = cursor.getColumnIndex("sdirelease_available");
		return availableIndex == -1 || (cursor.getInt(availableIndex) != 0);
	}

	@Override
	public boolean onItemClick(View view, int position) {
		// When the base class consumes the click, this method returns false and does nothing more.
		boolean superHandled = super.onItemClick(view, position);
		if (superHandled) {
			return false;
		}
		FragmentActivity activity = getActivity();
		Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);
		// Id, release id, media type and later path are read by fixed positions 0, 1, 5 and 2, and
		// the rest by name, so the query's column order must keep those positions.
		long trackId = cursor.getLong(0);
		long releaseId = cursor.getLong(1);
		int mediaType = cursor.getInt(5);
		String releaseDate = cursor.getString(cursor.getColumnIndex("releaseddate"));
		String trackMediaMimeType = cursor.getString(cursor.getColumnIndex("track_media_type"));
		String cacheState = cursor.getString(cursor.getColumnIndex("sditrack_cachestate"));
		// Unlike isOnItemClickable, a missing availability column here counts as unavailable.
		boolean available = cursor.getColumnIndex("sdirelease_available") != -1 &&
			cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
		// A query without the streamable column counts the track as not streamable.
		boolean streamableAvailable = cursor.getColumnIndex("streamable") != -1 ?
			SDITrack.convertIsStreamableFromDbValue(cursor.getInt(cursor.getColumnIndex
				("streamable"))) : false;
		SDIStorageFolderStatePortal model = mModel;
		SDIStreamModel streamModel = mModel.getStreamModel();
		boolean currentTrack = false;
		SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
		if (playableItem != null) {
			// The current track is matched on media type and release id, and stays false when
			// nothing is loaded in the player.
			currentTrack = SDIPlayableUtil.isPlaybackEquivalent(playableItem, mediaType, releaseId, false);
		}
		boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
		boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		boolean isStreamOverMobileNetworkEnabled = streamModel.isStreamOverMobileNetworkEnabled();
		boolean isAudioTrack = SDITrackUtil.isAudioTrack(trackMediaMimeType);
		boolean released = SDIRelease.isReleased(releaseDate);
		// NO_TRACK_CACHED is passed as the fallback state for the stored string.
		SDITrack.CacheState trackCacheState = SDITrack.CacheState.parse(cacheState,
			SDITrack.CacheState.NO_TRACK_CACHED);
		boolean playable = SDIPlayableUtil.isTrackPlayable(mediaType, released, isAudioTrack, trackCacheState,
			isConnected, isWifiConnected, model, isStreamOverMobileNetworkEnabled, available);
		// The helper gets only whether downloads have run out, e.g. 0 or a negative count gives
		// true.
		int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
		SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getTrackRowClickAction(activity, released, isAudioTrack,
			streamableAvailable, playable, trackCacheState, currentTrack, remainingDownloads <= 0);
		// Each TrackRowClickAction is handled in one branch that returns true.
		if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {
			SDIUiTrackUtil.snackUserTrackNotReleased(SDIRelease.getReleaseDate(releaseDate), activity,
				mFragmentLayout);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {
			SDITrackUtil.toastUserTrackUnplayable(activity, trackCacheState, isConnected, isWifiConnected,
				model.isDownloadStorageFolderReadable(), isStreamOverMobileNetworkEnabled, cursor.getCount(),
				available);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {
			// The row click only queues the track id; the download itself is left to the queue.
			mDownloadQueue.addTrackWithId(trackId);
			SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mFragmentLayout);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO)) {
			mDownloadQueue.addTrackWithId(trackId);
			SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mFragmentLayout);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {
			mFragmentListener.onExpandMusicPlayer();
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {
			// The whole cursor is handed over so the player can build its queue from the list,
			// starting at the clicked track.
			SDIUiHelper.loadLockerTracksIntoPlayerFromCursor(mCloneableCursorProxy, getActivity(), trackId);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO)) {
			String trackPath = cursor.getString(2);
			SDITrackHelper.TrackFile trackFile = new SDITrackHelper.TrackFile(trackPath, trackId, releaseId,
				mediaType, trackMediaMimeType);
			SDITrackUtil.startIntentForNonAudioTrack(getActivity(), trackFile);
			return true;
		} else if (action.equals(SDITrackUtil.TrackRowClickAction.SHOW_NO_REMAINING_DOWNLOADS_DIALOG)) {
			// Any dialog already shown under the same tag is removed in the same transaction, so
			// only one stays on screen, and the back stack entry lets Back close it.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment previous = getFragmentManager().findFragmentByTag("NO_DOWNLOADS_DIALOG");
			if (previous != null) {
				ft.remove(previous);
			}
			ft.addToBackStack(null);
			SDINoRemainingDownloadsDialogFragment.newInstance().show(ft, "NO_DOWNLOADS_DIALOG");
			return true;
		}
		// Any action value without a branch above ends here with an exception.
		throw new IllegalArgumentException("unhandled track row click action: " + action);
	}

	private void onDownloadItemClick(SDIDownloadButton button, long trackId) {
		SDIAnalyticsUtil.trackEventDownloadTrackPressed();
		SDIApplicationModel model = mModel;
		// A track already queued opens the downloads screen instead of queuing it twice.
		if (mDownloadQueue.isTrackQueuedWithId(trackId)) {
			SDIDownloadTrackListActivity.startActivity(getActivity());
			return;
		}
		boolean isConnected = SDIApplication.getDeviceState().isNetworkConnected();
		boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
		// A download needs a suitable network and writable stream and download folders; otherwise
		// the user is told why, with a count of 1 track.
		boolean couldDownload = SDIDownloadUtil.isNetworkDownloadPossible(isConnected, isWifiConnected) &&
			model.isStreamAndDownloadStorageFoldersWritable();
		if (!couldDownload) {
			SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), isConnected, isWifiConnected, model, 1);
		}
		// Whether or not a download is possible now, the button shows QUEUED and the id is added
		// to the queue.
		button.setState(SDIDownloadButton.State.QUEUED);
		mDownloadQueue.addTrackWithId(trackId);
	}

	private void onViewDownloadsClick(boolean singleDownload) {
		SDIDownloadTrackListActivity.startActivity(getActivity());
	}

	private void onShuffleClick() {
		if (!isAdded()) {
			return;
		}
		SDIAnalyticsUtil.trackEventPlayShuffleTracksFabPressed();
		// Any open selection is ended before shuffling, even when the list turns out to be empty.
		finishActionMode();
		Cursor cursor = getAdapter().getCursor();
		if (cursor == null || cursor.getCount() == 0) {
			return;
		}
		List<Long> trackIds = new ArrayList<>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The id is read here by column name rather than by position 0.
			trackIds.add(cursor.getLong(cursor.getColumnIndex("sditrack_id")));
			cursor.moveToNext();
		}
		// Queues every listed track as a new, shuffled queue, shows a progress dialog and starts
		// playback once queued.
		SDIQueueTracksForPlayAsyncTask.Builder builder =
			new SDIQueueTracksForPlayAsyncTask.Builder(JSAArrayUtil.toPrimitiveLong(trackIds));
		builder.setNewQueue(true);
		builder.setShowDialog(true, getActivity());
		builder.setStartPlaying(true);
		builder.setShuffle(true);
		new SDIQueueTracksForPlayAsyncTask(getActivity(), builder).execute();
	}

	@Override
	protected void logPageView() {
		SDIApplication.getAnalyticsTracker().trackPageView("Your music tracks");
	}

	@Override
	protected int[] getActionModeMenuResourceIds() {
		return new int[]{R.menu.music_action_mode_menu};
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(JSADeviceUtil.isXlarge(context) ? R.string.tracks : R.string.tracks_caps);
	}

	@Override
	protected void updateView() {
		super.updateView();
		// The shuffle button is shown only when the adapter holds a cursor with at least one row.
		boolean showFab = getAdapter().getCursor() != null && getAdapter().getCursor().getCount() != 0;
		// The null check covers calls made while no bound button is present.
		if (mShuffleFab != null) {
			if (showFab) {
				mShuffleFab.setVisibility(View.VISIBLE);
			} else {
				mShuffleFab.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected JSACustomCursorRecyclerAdapter buildAdapter() {
		// The adapter starts with no cursor; onLoadFinished supplies one.
		SDITrackRecyclerAdapter adapter = new SDITrackRecyclerAdapter(getActivity(), null);
		adapter.setOnDownloadButtonAdapterClickListener(mDownloadButtonAdapterClickListener);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		adapter.setFadeOnceOnly(true);
		return adapter;
	}

	@Override
	protected String getEmptyText() {
		// The empty text depends on the model's state rather than being fixed.
		return getTextForEmptyLocker(mModel);
	}

	@Override
	protected int getLoaderId() {
		// The id is derived from this class so the load callbacks can tell this loader's results
		// apart from others.
		return JSALoaderUtil.getLoaderId(SDIMusicMainTrackListFragment.class);
	}

	@Override
	public void onRefresh() {
		SDIAnalyticsUtil.trackEventYourMusicRefreshPullToRefresh();
		// Pull-to-refresh only starts a locker track sync; nothing is reloaded here.
		SDIApplication.getDataHub().syncLockerTracks(false);
	}

	@Override
	public View getSnackBarRootView() {
		return mFragmentLayout;
	}

	/**
	 * The host must handle the track action-mode callbacks, the base list callbacks and requests
	 * to open the player.
	 */
	public interface FragmentListener extends SDIActionModeTrackUtil.ActionModeTrackListener,
		SDIMusicMainListFragment.FragmentListener {

		public void onExpandMusicPlayer();

	}

	/**
	 * Rebuilds its query from the loader's current sort type and flags each time buildSelection is
	 * called; the query string is complete, so there are no selection arguments.
	 */
	private static class SimpleCursorLoader extends MusicMainCursorLoader {

		public SimpleCursorLoader(Context ctx, SQLiteDatabase database, int sortOrder, boolean showLocalMusic,
			boolean onDeviceOnly) {
			super(ctx, database, getSimpleCursorLoaderSelection(sortOrder, showLocalMusic, onDeviceOnly), null,
				sortOrder, showLocalMusic, onDeviceOnly);
		}

		@Override
		protected String buildSelection() {
			return getSimpleCursorLoaderSelection(getSortType(), isShowLocalMusic(), isShowOnDeviceOnly());
		}

		@Override
		protected String[] buildSelectionArgs() {
			return null;
		}
		
	}

}
