/*
 * Shows an "Add to" dialog that sends a set of artist, release or track ids either to the play
 * queue, to a new playlist, or to one of the user's existing playlists. The caller passes one of
 * the three Serializable Config types in the arguments bundle, together with the caller's fragment
 * tag and a flag that controls the snackbar. onCreateDialog builds the option list with fixed
 * entries first, then starts GetPlaylistsAsyncTask, which appends playlist names when they arrive.
 * onClick maps the tapped row back to an action and starts the matching async task, and the inner
 * task subclasses notify or finish the calling fragment afterwards. The hosting activity must
 * implement SDISnackable and supply a root view for snackbars.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.database.job.playlist.SDIAddTracksToPlaylistJob;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetArtistTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIGetReleaseTracksToAppendToPlaylistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromArtistAsyncTask;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForPlayFromReleaseAsyncTask;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Acts as its own list click listener and forwards row taps to onClick, which also serves as the
 * DialogInterface callback.
 */
public class SDIMusicAddToDialogFragment extends DialogFragment
		implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, SDISnackable
{
	public static final String TAG = SDIMusicAddToDialogFragment.class.getName();

	/**
	 * Argument keys for the bundle written by newInstance and read back in onCreateDialog, onClick
	 * and the inner tasks' onPostExecute.
	 */
	private static final String EXTRA_SHOW_TOAST = "extra_show_toast";
	private static final String EXTRA_CONFIG = "extra_config";
	private static final String EXTRA_CALLER_TAG = "extra_caller_tag";
	/**
	 * Row positions of the fixed options when the play-queue row is shown; getUserPlaylistOffset
	 * derives the first playlist row from OPTION_ADD_TO_NEW_PLAYLIST.
	 */
	private static final int OPTION_ADD_TO_PLAYQUEUE = 0;
	private static final int OPTION_ADD_TO_NEW_PLAYLIST = 1;
	private static final int STATIC_OPTIONS_LENGTH = 2;

	/**
	 * The same list object is handed to AddToDialogAdapter, so the code changes it in place and
	 * then calls notifyDataSetChanged instead of swapping adapters.
	 */
	private List<String> mOptions = new ArrayList<>();
	/**
	 * Tag of the fragment that opened the dialog; it is used to find that fragment again so it can
	 * be notified or have its action mode ended.
	 */
	private String mCallerTag;
	private AddToDialogAdapter mAdapter;
	private FragmentManager mFragmentManager;
	private FragmentActivity mActivity;
	/**
	 * True when the caller is the music player fragment; in that case the play-queue row is left
	 * out and every row index shifts down by one.
	 */
	private boolean mIsCallerMusicPlayer;
	/**
	 * Snackbar anchor taken from the hosting activity; it is never null after onCreateDialog
	 * returns.
	 */
	private View mRootLayout;

	/**
	 * Both fields are filled in onAttach and read only in onClick.
	 */
	@Inject SDIApplicationModel mModel;
	@Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;

	/**
	 * Common view of the three config types so that onClick can log item counts before it branches
	 * on the concrete class.
	 */
	public interface Config
	{
		long[] getAllItemIds();

		int getItemCount();
	}

	/**
	 * mPlay is passed to the queue task as its start-playing flag when the user picks the play
	 * queue.
	 */
	public static class ArtistConfig implements Config, Serializable
	{
		private static final long serialVersionUID = -8423746089992877509L;
		public final long[] mArtistIds;
		public final boolean mPlay;

		public ArtistConfig(long[] artistIds, boolean playSongs)
		{
			mArtistIds = artistIds;
			mPlay = playSongs;
		}

		@Override
		public long[] getAllItemIds()
		{
			return mArtistIds;
		}

		@Override
		public int getItemCount()
		{
			return mArtistIds.length;
		}
	}

	public static class ReleaseConfig implements Config, Serializable
	{
		private static final long serialVersionUID = 465738750508085581L;
		public final long[] mReleaseIds;
		public final boolean mPlay;

		public ReleaseConfig(long[] releaseIds, boolean playSongs)
		{
			mReleaseIds = releaseIds;
			mPlay = playSongs;
		}

		@Override
		public long[] getAllItemIds()
		{
			return mReleaseIds;
		}

		@Override
		public int getItemCount()
		{
			return mReleaseIds.length;
		}
	}

	public static class TrackConfig implements Config, Serializable
	{
		private static final long serialVersionUID = -7668207394085168178L;

		public final long[] mTrackIds;
		public final boolean mPlay;

		/**
		 * Wraps the single item in a one-element list and reuses the list constructor, so mPlay is
		 * false.
		 */
		public TrackConfig(final SDIPlayableItem songTrack)
		{
			this(JSAArrayUtil.toArrayList(new SDIPlayableItem[]{songTrack}));
		}

		/**
		 * Collects each item's locker track id in list order; for example, two items with ids 7
		 * and 9 give mTrackIds {7, 9}.
		 */
		public TrackConfig(final List<SDIPlayableItem> songTracks)
		{
			final List<Long> trackIds = new ArrayList<>();
			for(final SDIPlayableItem formattedSongTrack : songTracks)
			{
				trackIds.add(formattedSongTrack.getLockerTrackId());
			}
			mTrackIds = JSAArrayUtil.toPrimitiveLong(trackIds);
			mPlay = false;
		}

		/**
		 * Stores the caller's array as given; null is tolerated later because onClick checks
		 * getAllItemIds before it queues or appends.
		 */
		public TrackConfig(long[] trackIds, boolean playSongs)
		{
			mTrackIds = trackIds;
			mPlay = playSongs;
		}

		@Override
		public long[] getAllItemIds()
		{
			return mTrackIds;
		}


		@Override
		public int getItemCount()
		{
			return mTrackIds.length;
		}
	}

	/**
	 * These overloads default showQueuedNotification to true.
	 */
	public static SDIMusicAddToDialogFragment newInstance(final ArtistConfig config, String callerTag)
	{
		return newInstance(config, callerTag, true);
	}

	public static SDIMusicAddToDialogFragment newInstance(final ReleaseConfig config, String callerTag)
	{
		return newInstance(config, callerTag, true);
	}

	public static SDIMusicAddToDialogFragment newInstance(final TrackConfig config, String callerTag)
	{
		return newInstance(config, callerTag, true);
	}

	/**
	 * Config and caller tag travel in the arguments bundle rather than in fields, so they survive
	 * the fragment being recreated.
	 */
	public static SDIMusicAddToDialogFragment newInstance(final ArtistConfig config, String callerTag, boolean showQueuedNotification)
	{
		final SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_CONFIG, config);
		bundle.putString(EXTRA_CALLER_TAG, callerTag);
		bundle.putBoolean(EXTRA_SHOW_TOAST, showQueuedNotification);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static SDIMusicAddToDialogFragment newInstance(final ReleaseConfig config, String callerTag, boolean showQueuedNotification)
	{
		final SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_CONFIG, config);
		bundle.putString(EXTRA_CALLER_TAG, callerTag);
		bundle.putBoolean(EXTRA_SHOW_TOAST, showQueuedNotification);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static SDIMusicAddToDialogFragment newInstance(final TrackConfig config, String callerTag, boolean showQueuedNotification)
	{
		final SDIMusicAddToDialogFragment fragment = new SDIMusicAddToDialogFragment();
		final Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_CONFIG, config);
		bundle.putString(EXTRA_CALLER_TAG, callerTag);
		bundle.putBoolean(EXTRA_SHOW_TOAST, showQueuedNotification);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Must run before any click, because onClick dereferences mModel and
		// mPlayerServiceLauncher.
		JDHInjectUtil.inject(activity, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// onCreateDialog sets mActivity itself as well, because it needs the activity before this
		// callback runs.
		mActivity = getActivity();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mActivity = getActivity();
		// The activity must implement SDISnackable; otherwise the dialog refuses to build by
		// throwing.
		if(mActivity instanceof SDISnackable)
		{
			// Get the view we'll use to show the snackbar
			mRootLayout = ((SDISnackable)mActivity).getSnackBarRootView();
		}
		else
		{
			throw new IllegalStateException("Activity " + mActivity.getClass().getName() + " not Snackable");
		}

		// A Snackable activity that returns no root view is rejected too, so later snackbar calls
		// always have an anchor.
		if(mRootLayout == null)
		{
			throw new IllegalStateException("Activity " + mActivity.getClass().getName() + " did not provide layout");
		}

		mFragmentManager = mActivity.getSupportFragmentManager();
		mCallerTag = getArguments().getString(EXTRA_CALLER_TAG);
		// The caller counts as the player only when its tag equals SDIMusicPlayerFragment's class
		// name exactly.
		mIsCallerMusicPlayer = JSAObjectUtil.equals(mCallerTag, SDIMusicPlayerFragment.class.getName());
		// Has to come after mIsCallerMusicPlayer is set, because clearOptions reads that flag to
		// decide whether the play-queue row is added.
		clearOptions();

		// The adapter exists before the playlist task starts, since that task's onPostExecute
		// calls notifyDataSetChanged on it.
		mAdapter = new AddToDialogAdapter(mActivity, mOptions);

		// Start task to refresh playlists to show in list
		new GetPlaylistsAsyncTask().execute();

		// Inflate our layout
		final View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_add_to_layout, null, false);

		// Show the list of options to the user
		final ListView list = (ListView)view.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		// Row taps go through onItemClick, which passes the list position to onClick as which.
		list.setOnItemClickListener(this);

		// Cancel has no listener, so it only closes the dialog.
		return new AlertDialog.Builder(mActivity).setTitle(R.string.add_to).setView(view).setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions match the mOptions indexes, so the same decoding in onClick applies.
		onClick(getDialog(), position);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		final boolean showLocalMusic = mModel.getPreferencesModel().getShowLocalMusic();
		// playlistIndex is computed before which is shifted. For a non-player caller, row 3 gives
		// 3 - 2 = 1, the second playlist; for the player caller, row 1 gives 1 - 1 = 0. The New
		// playlist row always yields -1.
		final int playlistIndex = which - getUserPlaylistOffset();
		final boolean showToast = getArguments().getBoolean(EXTRA_SHOW_TOAST);
		final Config itemConfig = (Config)getArguments().getSerializable(EXTRA_CONFIG);
		// Shifting which for the player caller lines its rows up with the non-player layout: its
		// row 0 (New playlist) lands in case 1, so case 0 can only be reached when the play-queue
		// row is shown.
		if(mIsCallerMusicPlayer) which++;
		switch(which)
		{
			// Appends the items to the play queue. Artist and release ids are resolved to tracks
			// by their queue tasks, while track ids go straight to the player service.
			case 0:
				final Fragment fragment = mActivity.getSupportFragmentManager().findFragmentByTag(mCallerTag);
				if(itemConfig instanceof ArtistConfig)
				{
					SDIAnalyticsUtil.trackEventAddToLongPressArtistPlayQueue(itemConfig.getItemCount());
					final ArtistConfig config = (ArtistConfig)itemConfig;
					SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder builder
							= new SDIQueueAllSongsForPlayFromArtistAsyncTask.Builder(config.getAllItemIds(), showLocalMusic);
					// false appends to the existing queue instead of replacing it, and
					// config.mPlay decides whether playback starts.
					builder.setNewQueue(false);
					builder.setStartPlaying(config.mPlay);
					builder.setShowDialog(true, mActivity);
					builder.setShowToast(true, mRootLayout, mActivity);
					new SDIQueueAllSongsForPlayFromArtistAsyncTask(getActivity(), builder).execute();
				}
				else if(itemConfig instanceof ReleaseConfig)
				{
					SDIAnalyticsUtil.trackEventAddToLongPressReleasePlayQueue(itemConfig.getItemCount());
					final ReleaseConfig config = (ReleaseConfig)itemConfig;
					SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder builder
							= new SDIQueueAllSongsForPlayFromReleaseAsyncTask.Builder(config.getAllItemIds(), showLocalMusic);
					builder.setNewQueue(false);
					builder.setStartPlaying(config.mPlay);
					builder.setShowDialog(true, getActivity());
					builder.setShowToast(true, mRootLayout, mActivity);
					new SDIQueueAllSongsForPlayFromReleaseAsyncTask(getActivity(), builder).execute();
				}
				else if(itemConfig instanceof TrackConfig)
				{
					SDIAnalyticsUtil.trackEventAddToLongPressTrackPlayQueue(itemConfig.getItemCount());
					final TrackConfig config = (TrackConfig)itemConfig;
					// A null id array skips the service call, and numberAdded then reports 0 in
					// the message.
					if(config.getAllItemIds() != null)
					{
						mPlayerServiceLauncher.externalAddTracksToQueue(config.getAllItemIds());
					}

					final int numberAdded = config.getAllItemIds() != null ? config.getAllItemIds().length : 0;
					final String playQueueName = SDIApplication.getApplication().getApplicationContext().getString(R.string.play_queue);
					// Only this track branch consults EXTRA_SHOW_TOAST; the artist and release
					// builders above pass true to setShowToast.
					if(showToast)
					{
						SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), mRootLayout,
								SDIApplication.getApplication().getResources().getQuantityString(R.plurals.d_songs_added_to_s, numberAdded, numberAdded, playQueueName));
					}
				}
				// Ends the caller's action mode once the queue request has been issued, whichever
				// config type was handled.
				if(fragment instanceof SDIActionModeBaseListFragment)
				{
					// Make sure the caller's action mode is finished
					((SDIActionModeBaseListFragment)fragment).finishActionMode();
				}
				break;

			// New playlist: artist and release ids are first resolved to track ids by a background
			// task, and then the save-new-playlist dialog opens with them.
			case 1:
				if(itemConfig instanceof ArtistConfig)
				{
					final ArtistConfig config = (ArtistConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressArtistNewPlaylist(itemConfig.getItemCount());
					// playlistIndex here is always -1; the To subclass replaces the append step
					// with the new-playlist dialog.
					new GetArtistTracksToAppendToPlaylistAsyncTask(mActivity, playlistIndex, null, config.getAllItemIds(), mRootLayout).execute();
				}
				else if(itemConfig instanceof ReleaseConfig)
				{
					final ReleaseConfig config = (ReleaseConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressReleaseNewPlaylist(itemConfig.getItemCount());
					new GetReleaseTracksToAppendToPlaylistAsyncTask(mActivity, playlistIndex, null, config.getAllItemIds(), showLocalMusic, mRootLayout).execute();
				}
				else if(itemConfig instanceof TrackConfig)
				{
					final TrackConfig config = (TrackConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressTrackNewPlaylist(itemConfig.getItemCount());
					// Track ids are already known, so the save dialog opens directly with the
					// caller tag passed along.
					SDIPlaylistHelper.showSaveNewPlaylistDialog(mActivity, mCallerTag, config.getAllItemIds());
				}
				break;

			// Existing playlist: playlistIndex picks an entry in the order GetPlaylistsAsyncTask
			// read the names, and null id arrays start no task.
			default:
				if(itemConfig instanceof ArtistConfig)
				{
					final ArtistConfig config = (ArtistConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressArtistExistingPlaylist(itemConfig.getItemCount());
					if(config.getAllItemIds() != null)
					{
						// The And subclass keeps the base append step and notifies the caller when
						// it finishes.
						new GetArtistTracksAndAppendToPlaylistAsyncTask(mActivity, playlistIndex, null, config.getAllItemIds(), mRootLayout).execute();
					}
				}
				else if(itemConfig instanceof ReleaseConfig)
				{
					final ReleaseConfig config = (ReleaseConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressReleaseExistingPlaylist(itemConfig.getItemCount());
					if(config.getAllItemIds() != null)
					{
						new GetReleaseTracksAndAppendToPlaylistAsyncTask(mActivity, playlistIndex, null, config.getAllItemIds(), showLocalMusic, mRootLayout).execute();
					}
				}
				else if(itemConfig instanceof TrackConfig)
				{
					final TrackConfig config = (TrackConfig)itemConfig;
					SDIAnalyticsUtil.trackEventAddToLongPressTrackExistingPlaylist(itemConfig.getItemCount());
					if(config.getAllItemIds() != null)
					{
						// Appends already-known track ids with no progress dialog; the caller is
						// notified in onPostExecute.
						new AppendToPlaylistAsyncTask(playlistIndex, mActivity, null, config.getAllItemIds(), mRootLayout).execute();
					}
				}
				break;
		}

		// Runs after every branch, so the dialog closes as soon as the work has been started and
		// does not wait for the tasks to finish.
		dialog.dismiss();
	}

	/**
	 * Exposes the activity's root view, so tasks given this fragment can show snackbars in the
	 * same place.
	 */
	@Override
	public View getSnackBarRootView()
	{
		return mRootLayout;
	}

	/**
	 * Inner class so that onPostExecute can reach mFragmentManager and the fragment's arguments
	 * once the append completes.
	 */
	private class AppendToPlaylistAsyncTask extends SDIAppendToPlaylistAsyncTask
	{

		public AppendToPlaylistAsyncTask(final int index,
		                                 final Activity activity,
		                                 final ProgressDialog progressDialog,
		                                 final long[] songIds,
		                                 final View rootLayout)
		{
			super(index, activity, progressDialog, songIds, rootLayout);
		}

		@Override
		protected void onPostExecute(final SDIAddTracksToPlaylistJob.Result result)
		{
			super.onPostExecute(result);
			// The caller is looked up again at completion time, so a caller that has since been
			// removed or replaced receives no callback.
			final Fragment fragment = mFragmentManager.findFragmentByTag(getArguments().getString(EXTRA_CALLER_TAG));
			if(fragment instanceof SDIPlaylistHelper.PlaylistDialogListener)
			{
				((SDIPlaylistHelper.PlaylistDialogListener)fragment).onTracksAddedToPlaylist();
			}
		}
	}

	private class GetReleaseTracksAndAppendToPlaylistAsyncTask extends SDIGetReleaseTracksToAppendToPlaylistAsyncTask
	{

		public GetReleaseTracksAndAppendToPlaylistAsyncTask(final Activity activity,
		                                                    final int index,
		                                                    final ProgressDialog progressDialog,
		                                                    final long[] releaseIds,
		                                                    final boolean showLocalMusic,
		                                                    final View rootLayout)
		{
			super(activity, index, progressDialog, releaseIds, showLocalMusic, rootLayout);
		}

		@Override
		protected void onPostExecute(final long[] trackIds)
		{
			super.onPostExecute(trackIds);
			final Fragment fragment = mFragmentManager.findFragmentByTag(getArguments().getString(EXTRA_CALLER_TAG));
			if(fragment instanceof SDIPlaylistHelper.PlaylistDialogListener)
			{
				((SDIPlaylistHelper.PlaylistDialogListener)fragment).onTracksAddedToPlaylist();
			}
		}
	}

	/**
	 * Overrides onPostExecute without calling super, so neither the base append step nor the
	 * listener callback runs; the resolved tracks go to the new-playlist dialog instead.
	 */
	private class GetReleaseTracksToAppendToPlaylistAsyncTask extends GetReleaseTracksAndAppendToPlaylistAsyncTask
	{

		public GetReleaseTracksToAppendToPlaylistAsyncTask(final Activity activity,
		                                                   final int index,
		                                                   final ProgressDialog progressDialog,
		                                                   final long[] releaseIds,
		                                                   final boolean showLocalMusic,
		                                                   final View rootLayout)
		{
			super(activity, index, progressDialog, releaseIds, showLocalMusic, rootLayout);
		}

		@Override
		protected void onPostExecute(final long[] trackIds)
		{
			// A null result means no tracks could be resolved, and then no dialog is shown.
			if(trackIds == null)
			{
				return;
			}
			// The outer mActivity is named explicitly because this task also inherits an activity
			// from its base class.
			SDIPlaylistHelper.showSaveNewPlaylistDialog(SDIMusicAddToDialogFragment.this.mActivity, mCallerTag, trackIds);

		}
	}

	private class GetArtistTracksAndAppendToPlaylistAsyncTask extends SDIGetArtistTracksToAppendToPlaylistAsyncTask
	{

		public GetArtistTracksAndAppendToPlaylistAsyncTask(final Activity activity,
		                                                   final int index,
		                                                   final ProgressDialog progressDialog,
		                                                   final long[] artistIds,
		                                                   final View rootLayout)
		{
			super(activity, index, progressDialog, artistIds, rootLayout);
		}

		@Override
		protected void onPostExecute(final long[] trackIds)
		{
			super.onPostExecute(trackIds);
			final Fragment fragment = mFragmentManager.findFragmentByTag(getArguments().getString(EXTRA_CALLER_TAG));
			if(fragment instanceof SDIPlaylistHelper.PlaylistDialogListener)
			{
				((SDIPlaylistHelper.PlaylistDialogListener)fragment).onTracksAddedToPlaylist();
			}
		}
	}

	private class GetArtistTracksToAppendToPlaylistAsyncTask extends GetArtistTracksAndAppendToPlaylistAsyncTask
	{

		public GetArtistTracksToAppendToPlaylistAsyncTask(final Activity activity,
		                                                  final int index,
		                                                  final ProgressDialog progressDialog,
		                                                  final long[] artistIds,
		                                                  final View rootLayout)
		{
			super(activity, index, progressDialog, artistIds, rootLayout);
		}

		@Override
		protected void onPostExecute(final long[] trackIds)
		{
			if(trackIds == null)
			{
				return;
			}
			SDIPlaylistHelper.showSaveNewPlaylistDialog(SDIMusicAddToDialogFragment.this.mActivity, mCallerTag, trackIds);
		}
	}


	/**
	 * Runs the playlist query off the main thread and merges the names into mOptions back on the
	 * main thread.
	 */
	class GetPlaylistsAsyncTask extends JSANamedAsyncTask<Void, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(Void... params)
		{
			// A null cursor makes the result null, which onPostExecute treats like an empty list.
			Cursor cursor = SDIPlaylist.getAllCurrentUserPlaylistsCursor();
			if(cursor == null)
			{
				return null;
			}

			final List<String> playlistNames = new ArrayList<>();
			try
			{
				// Reads the name column row by row until the cursor passes its last row, so an
				// empty cursor yields an empty list.
				cursor.moveToFirst();
				while(!cursor.isAfterLast())
				{
					playlistNames.add(cursor.getString(cursor.getColumnIndex("name")));
					cursor.moveToNext();
				}
			}
			finally
			{
				// Closes the cursor even when reading throws, unless it was already closed.
				if(!cursor.isClosed())
				{
					cursor.close();
				}
			}

			return playlistNames;
		}

		@Override
		protected void onPostExecute(List<String> playlistNames)
		{
			super.onPostExecute(playlistNames);

			// With no playlists the fixed options built in onCreateDialog stay as they are.
			if(playlistNames == null || playlistNames.isEmpty())
			{
				return;
			}

			// Rebuilding the fixed options first keeps them at the top and stops names from piling
			// up if the task runs more than once.
			clearOptions();
			mOptions.addAll(playlistNames);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Resets mOptions to the fixed rows: Play queue then New playlist, or only New playlist for
	 * the player caller.
	 */
	private void clearOptions()
	{
		mOptions.clear();

		if(!mIsCallerMusicPlayer)
		{
			mOptions.add(SDIApplication.getApplication().getApplicationContext().getString(R.string.play_queue));
		}
		mOptions.add(SDIApplication.getApplication().getApplicationContext().getString(R.string.new_playlist));
	}

	/**
	 * First playlist row: 1 when the play-queue row is hidden, 2 when it is shown.
	 */
	private int getUserPlaylistOffset()
	{
		return mIsCallerMusicPlayer ? OPTION_ADD_TO_NEW_PLAYLIST : OPTION_ADD_TO_NEW_PLAYLIST + 1;
	}

	/**
	 * Static nested class so that it holds no reference to the fragment; it takes the option list
	 * it is given.
	 */
	private static class AddToDialogAdapter extends ArrayAdapter<String>
	{
		// We want to tweak the padding a little
		private final int mPaddingPixels;
		private final int mMinusPaddingPixels;
		private final String mNewPlaylistText;

		public AddToDialogAdapter(Context context, List<String> options)
		{
			super(context, R.layout.dialog_list_item, options);
			// Horizontal padding of 16dp, and 4dp that is taken off the New playlist row's left
			// side.
			mPaddingPixels = JSADimensionUtil.getPixelsForDips(16.0f, context);
			mMinusPaddingPixels = JSADimensionUtil.getPixelsForDips(4.0f, context);
			mNewPlaylistText = SDIApplication.getApplication().getApplicationContext().getString(R.string.new_playlist);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// For new playlist add an icon to the end
			final TextView view = (TextView)super.getView(position, convertView, parent);

			final boolean isNewPlaylist;
			// Any row whose text equals the New playlist string gets the add icon; every other row
			// has its drawables cleared, because views are recycled.
			if(isNewPlaylist = TextUtils.equals(view.getText(), mNewPlaylistText))
			{
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_add, 0);
			}
			else
			{
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// Drawable padding is half of 16dp. At a density of 2, a playlist row gets 32px on
			// both sides, while the New playlist row gets 32 - 8 = 24px on the left.
			view.setCompoundDrawablePadding((int)(mPaddingPixels * 0.5));
			// Reduce the left padding for the new playlist item
			view.setPadding(mPaddingPixels - mMinusPaddingPixels * (isNewPlaylist ? 1 : 0), view.getPaddingTop(), mPaddingPixels, view.getPaddingBottom());

			return view;
		}
	}
}
