package uk.co.braratra.android.library.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;

/**
 * Music play queue fragment. Provides the UI for the play queue and handles selecting and removing tracks etc.
 *
 * @see com.commonsware.cwac.tlv.TouchListView - list view used to provide the display.
 */
public class SDIMusicPlayQueueFragment extends SDIActionModeBaseListFragment
		implements JSAOnEventListener<JSAPropertyChangeEvent>,
		SDIPlaylistHelper.PlaylistDialogListener,
		JSABroadcastReceiver,
		SDISnackable{

 	@Inject	SDIApplicationModel mModel;
	@Inject SDIRuntimeConfig mRuntimeConfig;
	@Inject SDIDownloadQueue mDownloadQueue;
	@Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;


	//-------------------------------
	// Interfaces & Inner classes
	//-------------------------------

	public interface FragmentListener{
		void onExpandMusicPlayer();
	}

	//-------------------------------
	// Members
	//-------------------------------

	// UI related.
	private SDIPlayQueueAdapter mPlayQueueAdapter;
	private JSABroadcastHandler mBroadcastHandler;
	private FragmentListener mFragmentListener;


	// Model references.
	private final List<SDIPlayableItem> mItems = new ArrayList<>();


	//-------------------------------
	// Lifecycle
	//-------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.music_playqueue_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Logging
		if(SDIApplication.isDebugging()) JSALogUtil.currentMethod();

		// Activity reference.
		mFragmentListener = (FragmentListener) getActivity();

		// Fragment/Action Bar
		setRetainInstance(true);
		setHasOptionsMenu(true);


		// List view setup
		TouchListView touchListView = (TouchListView) getListView();
		touchListView.setDropListener(onDrop);
		touchListView.setGrabbers(new int[]{R.id.grabber_icon});
		// On extra-large screens rows are a fixed 84dp; elsewhere they use the theme's preferred
		// list item height, converted to pixels for the drag list.
		touchListView.setNormalHeight(JSADimensionUtil.getPixelsForDips(((JSADeviceUtil.isXlarge(getActivity())) ? 84.0F : JSADimensionUtil.getListPreferredItemHeightDips(getActivity())),getActivity()));

		// Adapter setup.
		updateAdapterItems();
		mPlayQueueAdapter = new SDIPlayQueueAdapter(getActivity(), mModel, mItems);
		// Row fade animation is meant to run only once rather than on every rebind.
		mPlayQueueAdapter.setFadeOnceOnly(true);
		touchListView.setAdapter(mPlayQueueAdapter);
		mPlayQueueAdapter.setOnDownloadButtonAdapterClickListener(new SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<SDIPlayQueueAdapter>() {
			@Override
			public void onDownloadButtonClick(SDIDownloadButton clickedButton, SDIPlayQueueAdapter adapter, int position) {
				SDIMusicPlayQueueFragment.this.onDownloadItemClick(clickedButton, adapter, position);
			}
		});

		// Broadcast handler
		mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
		mBroadcastHandler.addAction("play_queue_item_renovated");
		mBroadcastHandler.addAction("network_state_changed");

		// Fast scrolling and view recycling.
		touchListView.setFastScrollEnabled(true);
		// The adapter also acts as the recycler listener, so it is told when row views are
		// recycled.
		touchListView.setRecyclerListener(mPlayQueueAdapter);

		// Expiration stuff
		mRuntimeConfig.onViewPlaylist(-10L);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Start handling events and broadcasts.
		mBroadcastHandler.startHandling();
		// Listening starts in onStart and stops in onStop, so no events are handled while the
		// fragment is not visible.
		mModel.registerListener(this);

		// Update items
		updateAdapterItems();

        // Track the page view.
        SDIApplication.getAnalyticsTracker().trackPageView("Play queue");
	}

	@Override
	public void onStop() {
		super.onStop();

        // Stop handling events and broadcasts.
		mBroadcastHandler.stopHandling();
		mModel.unregisterListener(this);
	}

    @Override
    public void onResume() {
        super.onResume();

		// Scrolling happens on resume, after onStart has refreshed mItems, so the position matches
		// the current list.
		scrollToCurrentPlayQueueItem();
    }

	@Override
	public View getSnackBarRootView() {
		return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
	}


	//-------------------------------
	// ActionBar/Menu hooks
	//-------------------------------

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem addToPlaylistItem = menu.findItem(R.id.add_to_playlist);
		// Adding to a playlist is only offered when logged in and at least one queued track is in
		// the locker.
		boolean itemVisible = SDIShopHelper.isUserLoggedIn() && hasLockerTrack(mItems);

		// The menu item may be absent from the inflated menu, hence the null check.
		if(addToPlaylistItem != null)
			addToPlaylistItem.setVisible(itemVisible);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Overflow menu.
		if(item.getItemId() == R.id.add_to_playlist) {
			SDIAnalyticsUtil.trackEventAddToOverflowMenuPressed();
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

			// Create the config and dialog to show.
			List<SDIPlayableItem> items = mModel.getPlayerModel().getCurrentPlayQueueOrEmptyList();
			SDIMusicAddToDialogFragment.TrackConfig config = new SDIMusicAddToDialogFragment.TrackConfig(items);
			SDIMusicAddToDialogFragment dialog = SDIMusicAddToDialogFragment.newInstance(config, getTag());

			// Show it.
			dialog.show(fragmentManager, SDIMusicAddToDialogFragment.TAG);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTracksAddedToPlaylist() {
		finishActionMode();
	}

	@Override
	public void onPlaylistCreated() {
		finishActionMode();
	}


	//-------------------------------
	// Private methods
	//-------------------------------

	/**
	 * Whether any of the items is in the user's locker.
	 */
	private static boolean hasLockerTrack(List<SDIPlayableItem> items) {
		for(SDIPlayableItem item : items) {
			if(item.isInLocker()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param items to look at. Required.
	 * @param trackItem to look for. Required.
	 * @return -1 or the 0 base index of the track.
	 */
	private static int getPositionForPlayQueueItemWithTrackId(List<SDIPlayableItem> items, SDIPlayableItem trackItem) {
		for(int i = 0,count=items.size(); i < count; i++) {
			SDIPlayableItem item = items.get(i);

			// Matching uses playback equivalence, not object identity, so the first equivalent
			// entry wins when the queue holds duplicates.
			if(item.isPlaybackEquivalent(trackItem)) {
				return i;
			}
		}

		return -1;
	}


	//-------------------------------
	// Private drag and drop methods
	//-------------------------------

	/**
	 * Drop listener.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {

			// Cancel the action mode when the track moved so it doesn't interfere with this change.
			if (from != to) {
				finishActionMode();
			}

			// Tell the adapter to notify that the data has changed.
			mPlayQueueAdapter.notifyDataSetChanged();

			// Tell the player service to do the move.
			mPlayerServiceLauncher.externalMoveTrackAtPosition(from, to);
		}
	};

	/**
	 * Select the current play queue item in the list so it is shown.
	 */
	private void scrollToCurrentPlayQueueItem() {
		int currentItemPosition = -1;
		SDIPlayableItem currentTrackItem = mModel.getPlayerModel().getCurrentTrackItem();
		if(currentTrackItem != null) {
			currentItemPosition = getPositionForPlayQueueItemWithTrackId(mItems, currentTrackItem);
		}

		// Properly scroll the list.
		if(currentItemPosition != -1) {
			getListView().setSelection(currentItemPosition);
		}
	}


	//-------------------------------
	// Event handling
	//-------------------------------

	@Override
	protected boolean onItemClick(ListView parent, final View view, final int position, long id) {
		// Let the super handle the click first.
		if(super.onItemClick(parent, view, position, id)) {
			return false;
		}

		// Perform the actual skip/queue reposition.
		mPlayerServiceLauncher.externalSetCurrentTrackToItemAtQueuePosition(position, true, false);

		// Also navigate to the player if clicking on the current playing track.
		SDIPlayableItem current = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
		// The row is read back from the list view after the skip request, and it is assumed to be
		// non-null at a valid position.
		SDIPlayableItem tag = (SDIPlayableItem) getListView().getItemAtPosition(position);
		if(current != null && tag.isPlaybackEquivalent(current)) {
			navigateToPlayer();
		}

		return true;
	}

	private void onDownloadItemClick(SDIDownloadButton clickedButton, SDIPlayQueueAdapter adapter, int position) {
		// A negative position is a caller error; a position past the end is ignored because the
		// list may have shrunk since the click.
		if(position < 0) {
			throw new IllegalArgumentException();
		}
		if(position >= adapter.getCount()) {
			return;
		}
		SDIPlayableItem playableItem = adapter.getItem(position);

		SDIAnalyticsUtil.trackEventDownloadTrackPressed();

		boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
		boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();

		// The user is told why a download is not possible, but the track is still marked as queued
		// and added to the download queue below.
		if(!playableItem.isDownloadable(isNetworkConnected, isWifiConnected, mModel)) {
			SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), isNetworkConnected, isWifiConnected, mModel, Toast.LENGTH_LONG);
		}

		clickedButton.setState(SDIDownloadButton.State.QUEUED);
		mDownloadQueue.addTrackWithId(playableItem.getLockerTrackId());
	}



	/**
	 * Expand the music player.
	 */
	private void navigateToPlayer() {
		mFragmentListener.onExpandMusicPlayer();
	}


	//-------------------------------
	// Model handling
	//-------------------------------

	/**
	 * Update the adapter items and notify changes.
	 */
	private void updateAdapterItems() {

		// Clear previous items and add new ones.
		mItems.clear();
		mItems.addAll(mModel.getPlayerModel().getCurrentPlayQueueOrEmptyList());

		// Always notify the adapter and refresh the options menu.
		notifyAdapterDataSetChanged();
		notifyInvalidateOptionsMenu();
	}

	/**
	 * Notify the adapter that its dataset has changed.
	 */
	private void notifyAdapterDataSetChanged() {
		if(mPlayQueueAdapter != null)
			mPlayQueueAdapter.notifyDataSetChanged();
	}

	/**
	 * Force refresh the options menu.
	 */
	private void notifyInvalidateOptionsMenu() {
		// getActivity() is null when the fragment is detached, so the menu is only invalidated
		// while added.
		if(isAdded())
			getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event) {

		// Figure out the type of event.
		boolean refreshData = (event.equals("current_play_queue"));
		boolean refreshDisplay = (event.equals("player_state") ||
				event.equals("current_track_item") ||
				event.equals("current_play_queue_position") ||
				event.equals("download_queue_tracks") ||
				event.equals("storage_folder_state"));

		// Act as appropriate.
		if(refreshData) {
			updateAdapterItems();
		}
		if(refreshDisplay && !refreshData) {
			notifyAdapterDataSetChanged();
		}
	}



	//-------------------------------
	// Action Mode hooks
	//-------------------------------

	@Override
	protected BaseAdapter getActionModeAdapter() {
		return mPlayQueueAdapter;
	}

	@Override
	protected int[] getActionModeMenuResourceIds() {
		return new int[]{R.menu.playqueue_action_mode_menu};
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// No items = fail.
		if(getCheckedItemCountCompat() ==0) {
			return false;
		}

		// Process events specific to this fragment.
		if(item.getItemId() == R.id.delete) {
			removeTracksFromQueue(getListView().getCheckedItemPositions());
			mode.finish();
			return true;
		}

		// Let the super handle any other action item.
		return super.onActionItemClicked(mode, item);
	}

	/**
	 * Extract the tracks and remove them from the queue.
	 *
	 * @param checkedPositions to build remove action message from.
	 */
	private void removeTracksFromQueue(SparseBooleanArray checkedPositions) {
		List<Integer> indexes = new ArrayList<>();
		for(int i = 0,count=checkedPositions.size(); i < count; i++) {
			int position = checkedPositions.keyAt(i);
			// SparseBooleanArray can keep unchecked positions with a false value, so only true
			// entries are collected.
			if(checkedPositions.get(position)) {
				indexes.add(position);
			}
		}


		// Verify.
		if(indexes.isEmpty()) {
			return;
		}

		// Remove tracks using player service.
		mPlayerServiceLauncher.externalRemoveTracksAtPositions(JSAArrayUtil.toPrimitiveInt(indexes));
	}

	//-------------------------------
	// Broadcast events.
	//-------------------------------

	@Override
	public void onReceiveBroadcast(String action, Intent extras) {
		// A renovated queue item reloads all items, while a network change only redraws rows,
		// since download availability depends on connectivity.
		if(action.equals("play_queue_item_renovated")) {
			updateAdapterItems();
		} else if(action.equals("network_state_changed")) {
			notifyAdapterDataSetChanged();
		}
	}
}
