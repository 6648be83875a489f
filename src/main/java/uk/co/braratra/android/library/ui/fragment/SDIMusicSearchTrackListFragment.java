/*
 * Lists track search results from a SQLite-backed search loader and decides what each row click
 * does from the row's cursor columns combined with network, streaming and playback state.
 * onActivityCreated registers the adapter as the list's recycler listener, enables per-row
 * download buttons and subscribes to two broadcasts, each of which restarts the loader so cache
 * state is re-read. A row's download button either opens the download list or queues the track,
 * warning first when the network or streaming settings disallow downloading. Action mode calls go
 * to SDIActionModeTrackUtil with a cursor-backed view over the list, and fall back to the
 * superclass. getCursorAdapter and getAdapter both return the superclass adapter cast to
 * SDITrackAdapter by onPageSettled.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.util.SDIDatabaseJobUtil;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.SDITrackAdapter;
import uk.co.braratra.android.library.util.SDIActionModeTrackUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIMusicSearchTrackListFragment extends SDIMusicSearchListFragment implements SDIResettableListFragment {

	/**
	 * Adds nothing to ActionModeTrackListener; an activity that implements it receives the
	 * action-item callbacks through mListener.
	 */
	public interface FragmentListener extends SDIActionModeTrackUtil.ActionModeTrackListener {

	}

	/**
	 * Stays null when the host activity does not implement FragmentListener, and is passed as is
	 * to SDIActionModeTrackUtil.onActionItemClicked.
	 */
	private FragmentListener mListener;

	@Override
	protected CursorAdapter createAdapter() {
		// The adapter starts with a null cursor; the loader supplies the rows later.
		return updateViewVisibility();
	}

	@Override
	protected CursorAdapter getCursorAdapter() {
		// Goes through onPageSettled, which calls the superclass implementation, so this override
		// does not call itself.
		return onPageSettled();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.music_search_tracklist_fragment, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		if(SDIApplication.isLoggingEnabled()) JSALogUtil.logCurrentMethod();
		super.onActivityCreated(savedInstanceState);

		// The instance is retained across configuration changes, so mListener is assigned again
		// each time a new activity attaches.
		super.setRetainInstance(true);

		// save the listener
		if(getActivity() instanceof FragmentListener) mListener = (FragmentListener)getActivity();

		// setup listview
		getListView().setRecyclerListener(onPageSettled());
		onPageSettled().setDownloadEnabled(true);

		onPageSettled().setOnDownloadClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A checked row view opens the download list instead of queueing the track again;
				// the call logs it as a queued-item click.
				if(view instanceof Checkable && ((Checkable)view).isChecked()) {
					openDownloadList(false);

				} else  {
					downloadTrack(id);
				}
			}
		});

		// handle broadcasts
		getBroadcastHandler().addAction("track_cache_state_updated");
		getBroadcastHandler().addAction("local_tracks_deleted");
	}


	@Override
	protected boolean toggleItem(ListView listView, View v, int position, long id) {

		boolean result = true;
		// When the superclass handles the toggle, the result is false and no click action runs.
		// Otherwise an action is resolved below and true is returned, or an exception is thrown
		// for an unknown action.
		boolean superResult = super.toggleItem(listView, v, position, id);
		if(superResult) {
			result = false;

		} else {
			FragmentActivity activity = getActivity();
			Cursor c = onPageSettled().getCursor();
			// Columns are read by position as well as by name: 0 is the track id, 1 the shared
			// release id and 2 the file URI. The query's column order must keep these positions.
			c.moveToPosition(position);
			long trackId = c.getLong(0);
			int trackType = c.getInt(c.getColumnIndex("tracktype"));
			String formattedReleasedDate = c.getString(c.getColumnIndex("releaseddate"));
			String trackMediaType = c.getString(c.getColumnIndex("track_media_type"));
			String cacheStateString = c.getString(c.getColumnIndex("sditrack_cachestate"));

			//
			// determine click actions
			//

			SDIApplicationModel applicationModel = SDIApplication.getModel();
			SDIStreamModel streamModel = applicationModel.getStreamModel();

			boolean isCurrentTrack = applicationModel.getPlaybackModel().getCurrentTrackId() == trackId;
			boolean isOnline = JSANetworkUtil.isConnected(activity);
			boolean isConnectedToFastNetwork = JSANetworkUtil.isConnectedToFastNetwork(activity);
			boolean isStreamingEnabled = applicationModel.isStreamingEnabled();
			boolean isStreamingAllowed = streamModel.isStreamingAllowed();
			boolean isAudio = SDITrackUtil.isAudio(trackMediaType);
			boolean released = SDIRelease.isReleased(formattedReleasedDate);
			// A missing or unrecognised cache state string falls back to NO_TRACK_CACHED.
			SDITrack.CacheState cacheState = SDITrack.CacheState.fromString(cacheStateString, SDITrack.CacheState.NO_TRACK_CACHED);
			// The best playable is computed first from track type, release, media type, cache and
			// network/streaming flags. It is then combined with whether this track is the current
			// one to pick a single action.
			SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getTrackRowClickAction(
				activity,
				released,
				isAudio,
				SDIPlayableUtil.getBestPlayable(
					trackType,
					released,
					isAudio,
					cacheState,
					isOnline,
					isConnectedToFastNetwork,
					isStreamingEnabled,
					isStreamingAllowed
				),
				isCurrentTrack,
				cacheState
			);

			//
			// handle track click actions
			//

			if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {
				String message = SDIRelease.getReleaseDateMessage(formattedReleasedDate);
				SDITrackUtil.showTrackNotReleasedToast(activity, message);
				result = true;

			} else if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {
				SDITrackUtil.showTrackUnplayableToast(
					activity,
					cacheState,
					isOnline,
					isConnectedToFastNetwork,
					isStreamingEnabled,
					isStreamingAllowed,
					c.getCount()
				);
				result = true;

			} else if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {

				// Queues only this track, as a one-element id array, and then shows a toast.
				SDIDatabaseJobUtil.AddToDownloadQueueIntentService.start(
					activity,
					true,
					new long[] { trackId }
				);

				SDITrackUtil.showNonAudioDownloadToast(activity);
				result = true;

			} else if(action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {
				SDIMusicPlayerActivity.start(this);
				result = true;

			} else if(action.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {
				SDIHelper.playTrack(getPlaybackSource(), getActivity(), trackId);
				result = true;

			} else if(action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO)) {
				long sharedReleaseId = c.getLong(1);

				String trackFileUri = c.getString(2);

				SDITrackHelper.TrackFile file = new SDITrackHelper.TrackFile(
					trackFileUri,
					trackId,
					sharedReleaseId,
					trackType,
					trackMediaType
				);
				SDITrackUtil.openNonAudioTrack(getActivity(), file);
				result = true;

			} else {
				// Any TrackRowClickAction without a branch above makes the click throw.
				throw new IllegalArgumentException("unhandled track row click action: " + action);

			}
		}

		return result;
	}


	/**
	 * id is the row id given by the download click listener. An already queued track only opens
	 * the download list and adds no second job. Otherwise downloading counts as allowed only when
	 * SDIDownloadUtil.canDownload passes and streaming is enabled. If it is not allowed, a warning
	 * is shown for one item, but the job is still queued.
	 */
	private void downloadTrack(long id) {

		SDIApplicationModel model = SDIApplication.getModel();

		// log the download click
		SDIAnalyticsUtil.logDownloadClick();

		if(model.getDownloadModel().isQueued(id)) {
			// show download list
			SDIDownloadTrackListActivity.start(getActivity());

		} else {
			// warn if the current network state does not allow downloading
			boolean isOnline = JSANetworkUtil.isConnected(getActivity());
			boolean isConnectedToFastNetwork = JSANetworkUtil.isConnectedToFastNetwork(getActivity());
			boolean isStreamingEnabled = model.isStreamingEnabled();
			boolean isStreamingAllowed = SDIDownloadUtil.canDownload(isOnline, isConnectedToFastNetwork) && isStreamingEnabled;
			if(!isStreamingAllowed) {
				SDIDownloadUtil.showDownloadWarning(
					getActivity(),
					isOnline,
					isConnectedToFastNetwork,
					isStreamingEnabled,
					1
				);
			}

			// add download job
			SDIDatabaseJobUtil.AddToDownloadQueueIntentService.start(
				getActivity(),
				true,
				new long[] { id }
			);
		}
	}

	/**
	 * The flag only chooses which analytics event is logged; both paths open the download list.
	 * The only caller passes false.
	 */
	private void openDownloadList(boolean isAlreadyDownloaded) {

		if(isAlreadyDownloaded) {
			SDIAnalyticsUtil.logDownloadedItemClick();

		} else {
			SDIAnalyticsUtil.logQueuedItemClick();
		}

		SDIDownloadTrackListActivity.start(getActivity());
	}


	@Override
	public void onBroadcastReceived(String intentName, Intent intent) {

		super.onBroadcastReceived(intentName, intent);

		// The superclass handles the broadcast first. Both actions restart the loader so
		// cache-state columns and removed rows are refreshed.
		if(intentName.equals("track_cache_state_updated")) {
			// track cached/uncached
			restartLoader();

		} else if(intentName.equals("local_tracks_deleted")) {
			// tracks deleted
			restartLoader();
		}
	}


	@Override
	@SuppressLint("NewApi")
	public void scrollToTop() {
		// Smooth scrolling is used on Froyo and later. Older versions call scrollTo, which moves
		// the view's own scroll offset.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			getListView().smoothScrollToPosition(0);
		} else {
			getListView().scrollTo(0, 0);
		}
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.tracks_caps);
	}

	@Override
	protected CharSequence getActionModeTitle() {
		return getString(R.string.tracks);
	}


	@Override
	protected CharSequence formatSubtitle(int checkedCount) {
		// checkedCount both selects the plural form and fills the format argument.
		return getResources().getQuantityString(R.plurals.d_items_selected, checkedCount, checkedCount);
	}


	@Override
	protected BaseAdapter getAdapter() {
		return onPageSettled();
	}

	@Override
	protected int[] getMenuResIds() {
		return new int[] { R.menu.music_action_mode_menu};
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		boolean result;
		boolean superResult = super.onPrepareActionMode(mode, menu);
		// A detached fragment returns only the superclass result and does not touch the list.
		if(!isAdded()) {
			result = superResult;

		} else {

			SDIActionModeTrackUtil.CursorActionModeTrackListView view = new SDIActionModeTrackUtil.CursorActionModeTrackListView(
				getListView(),
				true
			);

			result = SDIActionModeTrackUtil.onPrepareActionMode(
				getActivity(),
				mode,
				menu,
				view
			);
			// Equivalent to result || superResult: the menu counts as changed if either side
			// changed it.
			if(!result && !superResult) {
				result = false;

			} else {
				result = true;
			}
		}

		return result;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		boolean result = false;
		long checkedCount = getCheckedCount();
		// With no checked items, or when the fragment is detached, nothing runs and the result is
		// false. The util gets the first chance to handle the item, and the superclass is asked
		// only when the util did not handle it.
		if (checkedCount != 0 && isAdded()) {

			SDIActionModeTrackUtil.CursorActionModeTrackListView view = new SDIActionModeTrackUtil.CursorActionModeTrackListView(
				getListView(),
				true
			);

			result = SDIActionModeTrackUtil.onActionItemClicked(
				getActivity(),
				mode,
				item,
				view,
				mListener
			);
			if (!result) {
				result = super.onActionItemClicked(mode, item);

			} else {
				result = true;
			}
		}
		return result;
	}


	@Override
	protected SearchCursorLoader createCursorLoader(Context context, SQLiteDatabase openHelper) {
		return new SimpleCursorLoader(context, openHelper);
	}

	protected SDITrackAdapter updateViewVisibility() {
		return new SDITrackAdapter(
			getActivity(),
			null,
			SDITrackAdapter.RowLayout.UNPADDED
		);
	}

	/**
	 * The cast relies on the adapter having been created by updateViewVisibility; any other
	 * adapter type would throw ClassCastException.
	 */
	protected SDITrackAdapter onPageSettled() {
		return (SDITrackAdapter)super.getCursorAdapter();
	}


	/**
	 * Search loader whose selection comes from SDITrack.getSearchSelection: the tuple holds the
	 * where clause and its arguments, built from the base query and the on-device and local-media
	 * flags.
	 */
	private static class SimpleCursorLoader extends SDIMusicSearchListFragment.SearchCursorLoader {

		protected SimpleCursorLoader(Context context, SQLiteDatabase openHelper) {
			super(context, openHelper);
		}

		@Override
		protected JSATuple<String, String[]> createSelection(String baseQuery, boolean showOnDevice, boolean searchLocalMedia) {
			return SDITrack.getSearchSelection(baseQuery, showOnDevice, searchLocalMedia);
		}
	}
}
