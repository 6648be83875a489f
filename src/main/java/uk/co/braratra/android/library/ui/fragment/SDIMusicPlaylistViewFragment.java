/*
 * Shows the tracks of one playlist, or of the recently added list, and lets the user play,
 * shuffle, reorder and remove them. The playlist id comes from the hosting activity's intent. It
 * is passed to a static loader that builds SDIPlayQueueItem rows off the main thread and hands
 * them to the adapter. Dragging a row reorders the adapter's list, and an async task then writes
 * every row's position back to the database in one transaction. Removing a row deletes it from the
 * database first and only then drops it from the adapter. The options menu and, before Honeycomb,
 * a banner of buttons lead to the shop, the player and the main music screen.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.tlv.TouchListView;

import java.util.Vector;

import nz.co.meldavia.android.service.JSANamedAsyncTask;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIPreferences;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlaylistAdapter;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;

/**
 * Shows all the tracks added to the currently selected playlist.
 */
public class SDIMusicPlaylistViewFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Vector<SDIPlayQueueItem>> {

	private RelativeLayout mBannerLayout;
	private FragmentActivity mFragmentActivity;
	private RelativeLayout mLoadingRelativeLayout;
	
	/**
	 * Backing list given to the adapter when it is created. Clicks and shuffle read it for its
	 * size and contents, so it must stay in step with what the adapter shows.
	 */
	private Vector<SDIPlayQueueItem> mTracks = new Vector<SDIPlayQueueItem>();
	private SDIPlaylistAdapter mAdapter = null;
	private SDIPlayerService mPlayerService = null;
	
	/**
	 * Set from the intent extra, or -1 when the extra is missing. Drops and removals are written
	 * to the database only when this is above zero.
	 */
	private long mPlaylistId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	    // Keeps this instance, and so the fields and any running task's references to them, across
	    // activity configuration changes.
	    setRetainInstance(true);

		mFragmentActivity = getActivity();

		mAdapter = new SDIPlaylistAdapter(mFragmentActivity, R.layout.music_track_row, mTracks);
		getListView().setAdapter(mAdapter);

		// The layout's list must actually be a TouchListView, or this cast throws. Drag-and-drop
		// reordering depends on it.
		TouchListView tlv = (TouchListView)getListView();
		tlv.setDropListener(onDrop);

		registerForContextMenu(getListView());

		mPlayerService = SDIApplication.getApplication().getPlayerService();

	    getListView().setFastScrollEnabled(true);
	    
	    if(mFragmentActivity.getIntent() != null) {
	    	// Must be read before initLoader below, because onCreateLoader passes this id to the
	    	// loader it builds.
	    	mPlaylistId = mFragmentActivity.getIntent().getLongExtra("EXTRA_PLAYLIST_ID", -1);
	    	
	    	String mPlaylistName =  mFragmentActivity.getIntent().getStringExtra("EXTRA_PLAYLIST_NAME");
	    	if(mPlaylistName != null) {
	    		getActivity().setTitle(mPlaylistName);
	    	}
	    }
	    
        // Looked up before initLoader because initLoader can call onCreateLoader straight away,
        // and that method shows this layout when it isn't null.
        mLoadingRelativeLayout = (RelativeLayout)getView().findViewById(R.id.loading_layout);

		// Loader id 0 is the only loader here. If a loader with that id already exists, it is
		// reused rather than created again.
		mFragmentActivity.getSupportLoaderManager().initLoader(0, null, this);
		
	    mBannerLayout = (RelativeLayout)getView().findViewById(R.id.banner_layout);

		// From Honeycomb on, the action bar takes over the banner's job and the banner is hidden.
		// Older versions wire up the banner's buttons and title instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	mBannerLayout.setVisibility(View.GONE);
	    	
	    	String mPlaylistName =  mFragmentActivity.getIntent().getStringExtra("EXTRA_PLAYLIST_NAME");
	    	getActivity().getActionBar().setDisplayShowTitleEnabled(true);
	    	
	    	if(SDIConstants.RECENTLY_DOWNLOADED_PLAYLIST_ID == this.mPlaylistId) {
		    	getActivity().getActionBar().setTitle(getString(R.string.recently_added));
	    	}
	    	else if(mPlaylistName != null) {
	    		getActivity().getActionBar().setTitle(mPlaylistName);
	    	}
	    }
	    else {
	    	setupBannerComponents();
	    }
	    
	    if(getListView().getEmptyView() != null)
	    	getListView().getEmptyView().setVisibility(View.GONE);
	    
		setHasOptionsMenu(true);

	    // Assigned last, but it is only read inside menu and button handlers, which run after this
	    // method returns.
	    mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();

	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_playlistview_fragment, container, false);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Does nothing until tracks have loaded and the player service is available. Otherwise the
		// whole list is queued, starting at the clicked row.
		if((mTracks != null && mTracks.size() != 0) 
				&& mPlayerService != null	) {
			new SDIQueueTracksForPlayAsyncTask(this, mPlayerService, mTracks, position, true).execute();
		}			
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every resume, with the hosting activity.
		SDIHelper.checkForTokenAndFinish(mFragmentActivity);
	}

	/**
	 * Moves the dragged row within the adapter's list. For example, dropping row 3 onto row 1 in
	 * [A,B,C,D] removes D, giving [A,B,C], then inserts it at index 1, giving [A,D,B,C]. The new
	 * order is saved only for playlists with an id above zero.
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {                   
		 public void drop(int from, int to) {
             SDIPlayQueueItem plti = mAdapter.getTracks().get(from);
             mAdapter.getTracks().remove(from);
             mAdapter.getTracks().add(to, plti);
             mAdapter.notifyDataSetChanged();
             
             if(mPlaylistId > 0) {
            	 new UpdateTrackListAsyncTask().execute();
             }
		}

	};
	
	@Override
    public void onStart()
	{
		super.onStart();
	    	
		// onStop dismisses the dialog but leaves the field set, and the field is cleared only in
		// onPostExecute. A non-null value here therefore means an update is still running, so a
		// fresh dialog is shown for the restarted screen.
		if(updatingProgressDialog != null)  {
			updatingProgressDialog = ProgressDialog.show(mFragmentActivity, "", getString(R.string.updating_playlist), true);
		}
	}
	
    /**
     * Saves the adapter's current order by giving each row's playlist track its index as its
     * position. The dialog shown in onPreExecute blocks the screen until onPostExecute dismisses
     * it.
     */
    class UpdateTrackListAsyncTask extends JSANamedAsyncTask<Void,Void,Integer> {
    	
		@Override
		protected void onPreExecute() {	    	
			updatingProgressDialog = ProgressDialog.show(mFragmentActivity, "", getString(R.string.updating_playlist), true);

			super.onPreExecute();
		}

    	@Override
    	protected Integer doInBackground(Void... params) {
    		super.doInBackground(params);

    		SQLiteDatabase db = SDIApplication.getApplication().getDbHelper().getWritableDatabase();
    		
     		db.beginTransaction();

    		try
    		{
    			// Looks up each row's playlist-track record by track id and playlist id, then sets
    			// its position to the row index i. All updates share one transaction, so the
    			// stored order changes completely or not at all.
    			for(int i=0; i<mAdapter.getTracks().size(); i++)
                {
    				SDIPlayQueueItem item = mAdapter.getTracks().get(i);
    				SDIPlaylistTrack track = SDIPlaylistTrack.getPlaylistTrackByPlaylistId(item.getTrackId(), mPlaylistId);
    				track.setPosition(i);
    				track.update(db);
                }
    			
     			db.setTransactionSuccessful();
    		}
    		finally {
    			// Runs even when an update throws. Without setTransactionSuccessful having been
    			// reached, the transaction is rolled back.
    			db.endTransaction();
    		}
    		
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);

    		if(updatingProgressDialog != null)
    			updatingProgressDialog.dismiss();
    		
    		updatingProgressDialog = null;
    	}
    }

	@Override
	public void onStop()
	{
		super.onStop();
		
		if(updatingProgressDialog != null)  {
			updatingProgressDialog.dismiss();
		}
	}

    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        inflater.inflate(R.menu.play_list_menu, menu);  
    }  
  
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	
    	// Shuffle is offered only when the playlist has at least one track.
    	if(mTracks.size() == 0)
    	{
    		MenuItem mi = menu.findItem(R.id.shuffle);
    		mi.setVisible(false);
    	}
    	else
    	{
    		MenuItem mi = menu.findItem(R.id.shuffle);
    		mi.setVisible(true);
    	}
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
    	boolean success = true;
    
    	if(item.getItemId() == android.R.id.home) {
    		getActivity().finish();
    	}
    	else if (item.getItemId() == R.id.shop) {
    		SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);

    		Intent shi = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
    		shi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		// The preference defaults to true, so the extra is also added when the preference was
    		// never written.
    		if(mSettings.getBoolean("HOME_RUNNING", true) == true) {
    			shi.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
    		}
    		
    		startActivity(shi);
    	}
    	else if (item.getItemId() == R.id.player) {
    		SDIMusicPlayerActivity.startActivityClearTop(getActivity());
    	}
    	else if (item.getItemId() == R.id.your_music) {
    		Intent ymi = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
    		ymi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(ymi);
    	}
    	else if (item.getItemId() == R.id.settings) {
    		Intent si = new Intent(mFragmentActivity, SDIPreferences.class);
    		startActivityForResult(si, 0);
    	}
    	else if (item.getItemId() == R.id.playlists) {
    		getActivity().finish();
    	}
    	else if(item.getItemId() == R.id.shuffle)
    	{
    		if((mTracks != null && mTracks.size() != 0) 
    				&& mPlayerService != null	) {
    			mPlayerService.setShuffle(true);
    			// Picks a random starting row from 0 to size-1. For example, with 4 tracks and a
    			// random value of 0.73, 0.73*4 = 2.92 floors to 2. Shuffle is turned on before the
    			// queue is built.
    			new SDIQueueTracksForPlayAsyncTask(this, mPlayerService, mTracks, (int)Math.floor(Math.random() * mTracks.size()), true).execute();
    		}

    	}
    	else if (item.getItemId() == R.id.downloads) {
    		startActivity(new Intent(mFragmentActivity, SDIDownloadTrackListActivity.class));
    	}
    	else {
    		// Returning false lets other handlers in the activity or fragment chain deal with the
    		// item.
    		success = false;
    	}
    	
    	return (success);
    }  

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		populateContextMenu(menu, v, acmi);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean selectionHandled=applyMenuChoice(item);

		// Items this fragment doesn't recognise are passed to the default handling.
		if (!selectionHandled) {
			selectionHandled=super.onContextItemSelected(item);
		}
		
		return(selectionHandled);
	}

	public void populateContextMenu(ContextMenu menu, View view, AdapterView.AdapterContextMenuInfo acmi) {
		// Remembers which row was long-pressed. applyMenuChoice reads this field later when the
		// user picks Remove, so it must be set here first.
		mQueuePositionSelection = acmi.position;
		menu.setHeaderTitle(mAdapter.getTracks().get(mQueuePositionSelection).getTrackTitle());
		menu.add(Menu.NONE, REMOVE_MENU_ID, Menu.NONE, R.string.remove_from_list);
	}

    private boolean applyMenuChoice(MenuItem item) {
    	boolean result = false;

    	switch (item.getItemId()) {
    		case REMOVE_MENU_ID:
    			
    			removeTrackAtPosition(mQueuePositionSelection);
    			
    			result = true;
    		break;

    	}

        return(result);
    }

    /**
     * Menu id of the context menu's Remove item, matched in applyMenuChoice.
     */
    private static final int REMOVE_MENU_ID = 11;
	private SharedPreferences mSettings;
	private ProgressDialog updatingProgressDialog;
	private int mQueuePositionSelection;

    private void setupBannerComponents()
    {
	    ImageView bannerLogoImageView = (ImageView)mBannerLayout.findViewById(R.id.brand_logo_small_imageview);
	    // Tapping the small logo returns to the main music screen, clearing activities above it in
	    // the task.
	    bannerLogoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
        TextView title = (TextView)getView().findViewById(R.id.banner_title_textview);
    	ImageView bannerIcon = (ImageView)getView().findViewById(R.id.brand_logo_small_imageview);
    	bannerIcon.setImageResource(R.drawable.banner_logo_small);

        ImageButton syncImageButton = (ImageButton)mBannerLayout.findViewById(R.id.sync_imagebutton);
	    syncImageButton.setBackgroundResource(R.drawable.library_button);
	    syncImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean shouldStartMainActivity = true;
				
				// Don't restart the main activity if it is the one that started us
				if(mFragmentActivity.getCallingActivity() != null && mFragmentActivity.getCallingActivity().getClassName().equals(SDIMusicMainActivity.class.getName())) {
					shouldStartMainActivity = false;
				}
				
				mFragmentActivity.finish();

				if(shouldStartMainActivity) {
					Intent intent = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	    ImageButton shopImageButton = (ImageButton)mBannerLayout.findViewById(R.id.shop_imagebutton);
	    shopImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
	    		
	    		Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
	    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		
	    		if(mSettings.getBoolean("HOME_RUNNING", true) == true) {
	    			i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
	    		}
	    		
				startActivity(i);
			}
	    });
	    ImageButton playerImageButton = (ImageButton)mBannerLayout.findViewById(R.id.player_imagebutton);

	    playerImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the service is present but has an empty queue, the user gets a message and
				// the player doesn't open. When the service is null, the player opens without any
				// track being loaded.
				if((mPlayerService != null && mPlayerService.isPlayQueueEmpty())) {
			    	Toast.makeText(mFragmentActivity, R.string.no_music_queued, Toast.LENGTH_LONG).show();
				}
				else {
					// With nothing playing and no current track (-1), a last-played or random
					// track is loaded so the player has something to show.
					if(mPlayerService != null && !mPlayerService.isPlaying()
							&& -1 == mPlayerService.getCurrentTrackId()) {
						SDIPlayerService.loadUpLastOrRandomTrack(mFragmentActivity, mPlayerService);
					}

					SDIMusicPlayerActivity.startActivityForResultClearTop(SDIMusicPlaylistViewFragment.this);
				}
			}
		});
	    
	    // title
	    if(mPlaylistId == SDIConstants.RECENTLY_DOWNLOADED_PLAYLIST_ID) {
	    	title.setText(R.string.recently_added);
	    }
	    else {
	    	title.setText(mFragmentActivity.getIntent().getStringExtra("EXTRA_PLAYLIST_NAME"));
	    }
    }
    
    /**
     * Removal is skipped for playlists without an id above zero, including the -1 default. No
     * error is shown in that case.
     */
    private void removeTrackAtPosition(int position) {
    	if(mPlaylistId > 0)
    	{
    		new RemoveTrackAsyncTask().execute(position);
    	}
    }

    /**
     * Deletes the playlist-track row for the given position in the background. It removes the row
     * from the adapter only afterwards, on the main thread, so the list changes only once the
     * delete has run.
     */
    class RemoveTrackAsyncTask extends AsyncTask<Integer,Void,Void> {
    	
    	int position;
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

    	@Override
    	protected Void doInBackground(Integer... params) {
    		Thread.currentThread().setName(getClass().getName());
    		
    		// The position is kept in a field so onPostExecute removes the same row whose track
    		// was deleted.
    		position = params[0].intValue();
    		
    		SDIPlaylistTrack.deletePlaylistTrackForPlaylistId(mTracks.get(position).getTrackId(), mPlaylistId, SDIApplication.getApplication().getDbHelper().getWritableDatabase());

    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);

    		mAdapter.getTracks().remove(position);
	    	mAdapter.notifyDataSetChanged();
    	}
    }

	@Override
	public Loader<Vector<SDIPlayQueueItem>> onCreateLoader(int id, Bundle args) {
	
		// Shows the progress indicators while loading. onLoadFinished hides them again.
		mFragmentActivity.setProgressBarIndeterminateVisibility(true);
		
		if(mLoadingRelativeLayout != null)
		{
			mLoadingRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
		}

		return new PlaylistTracklistLoader(mFragmentActivity, mPlaylistId);
	}

	@Override
	public void onLoadFinished(Loader<Vector<SDIPlayQueueItem>> loader,	Vector<SDIPlayQueueItem> data) {
		mAdapter.setData(data);
		
		mFragmentActivity.setProgressBarIndeterminateVisibility(false);
		
		if(mLoadingRelativeLayout != null)
		{
			mLoadingRelativeLayout.setVisibility(RelativeLayout.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Vector<SDIPlayQueueItem>> loader) {
		// Clears the adapter when the loader is reset, so it stops showing data the loader no
		// longer owns.
		mAdapter.setData(null);
	}

	/**
	 * Static so the loader doesn't keep a reference to the fragment. It uses the playlist id fixed
	 * at construction for every load.
	 */
	public static class PlaylistTracklistLoader extends AsyncTaskLoader<Vector<SDIPlayQueueItem>> {

		Activity activity;
		long playlistId;
		
		public PlaylistTracklistLoader(Activity activity, long playlistId) {
			super(activity);
			this.activity = activity;
			this.playlistId = playlistId;
		}

		@Override
		public Vector<SDIPlayQueueItem> loadInBackground() {
			Vector<SDIPlayQueueItem> tracks = new Vector<SDIPlayQueueItem>();
			
			Cursor c = null;
			
			try {
				if(playlistId == SDIConstants.RECENTLY_DOWNLOADED_PLAYLIST_ID) {
					// The recently added list is built straight from a cursor, by column index.
					// The indices used below must match the column order that query returns.
					c = SDITrack.getIdsForLast25TracksDownloaded(SDIApplication.getApplication().getDbHelper().getReadableDatabase());

					if(c != null && c.moveToFirst()) {
						
						while(!c.isAfterLast()) {
							tracks.add(new SDIPlayQueueItem(c.getLong(0), c.getLong(1), c.getInt(5), c.getLong(3), c.getString(2), c.getString(11), c.getString(6), c.getLong(7), c.getLong(4), c.getString(6), 0, c.getString(8), c.getLong(9), c.getString(10)));
							c.moveToNext();
						}
						
						// A null or empty cursor skips this return and falls through to the empty
						// vector at the end. The finally block closes the cursor on every path.
						return(tracks);
					}
				}
				else {

					tracks = new Vector<SDIPlayQueueItem>();

					Vector<SDIPlaylistTrack> ptracks = SDIPlaylistTrack.getPlaylistTracksByPlaylistId(playlistId);

					SDIRelease release = null;

					if(ptracks != null)
					{
						for(int i=0; i<ptracks.size(); i++)
						{
							SDIPlaylistTrack track = ptracks.get(i);
							// The release is fetched again only when the release id changes from
							// the previous track. For example, tracks with release ids 5, 5, 7
							// cause two lookups, not three.
							if(release == null || (release.get_id() != track.getReleaseId())) {
								release = SDIRelease.getById(track.getReleaseId());
							}

							SDIPlayQueueItem item = new SDIPlayQueueItem(	track.getTrackId(), 									// track id
																			track.getTrackSdiId(), 									// track sdi id
																			track.getTrackType(), 									// track type
																			track.getReleaseId(), 									// release id
																			track.getTrackTitle(), 									// track title
																			track.getTrackVersion(), 								// track version
																			track.getArtistNames(), 								// artist name
																			track.getDownloadDate(), 								// download date
																			track.getReleaseSdiId(), 								// release sdi id
																			track.getReleaseTitle(),								// release title
																			0,											 			// downloaded
																			release.getImage(), 									// release image
																			track.getArtistSdiId(), 								// artistSdiId
																			release.getUrl());
							tracks.add(item);
						}
						
						// When there are no playlist tracks (null), the empty vector at the end is
						// returned instead.
						return(tracks);
					}
				}
			}
			finally {
				if(c != null && !c.isClosed()) {
					c.close();
				}
			}

			return tracks;
		}

		@Override
		public void deliverResult(Vector<SDIPlayQueueItem> data) {			
			super.deliverResult(data);
		}
		
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			
			// Forces a new query every time loading starts, with no cached result, so the list is
			// rebuilt each time the loader is started.
			forceLoad();
		}
	}
}
