package uk.co.braratra.android.library.ui.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSANonScrollingListView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.server.SDITrackListItem;
import uk.co.braratra.android.library.shop.SDIFetchCreditCardsAsyncTask;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.SDIUpdateableShopTracks;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIRetrieveReleaseTracksAsyncTask;
import uk.co.braratra.android.library.ui.xlarge.shop.SDIShopHomeReleaseFragment;

public class SDIShopItemTracksListView extends JSANonScrollingListView implements SDIUpdateableShopTracks {
	
	// Track list adapter
	private SDIShopReleaseTrackListAdapter mListAdapter;
	private List<SDITrackListItem> mTrackListItems;
	
	// Context of the application
	private Context applicationContext;
	
	// Handler used to post list refreshes to the UI thread
	private Handler mHandler = new Handler();
	
	// Parent fragment, notified when the release changes
	private SDIShopHomeReleaseFragment mFragment;
	
	// Async task which fetches the user's credit cards
	private SDIFetchCreditCardsAsyncTask mFetchCreditCardsAsyncTask;
	
	// Broadcast receiver
	private BroadcastReceiver mListBroadcastReceiver;
	
	// Release which is used to populate the track list items
	private SDIShopItem release;

	public SDIShopItemTracksListView(Context context) {
		super(context);
		// Synchronized because the track items are changed from the background update thread while
		// the UI thread reads them.
		this.mTrackListItems 		= Collections.synchronizedList(new ArrayList<SDITrackListItem>());
		this.setFocusableInTouchMode(false);
	}

	public SDIShopItemTracksListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mTrackListItems 		= Collections.synchronizedList(new ArrayList<SDITrackListItem>());
		this.setFocusableInTouchMode(false);
	}
	
	public SDIShopItemTracksListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mTrackListItems 		= Collections.synchronizedList(new ArrayList<SDITrackListItem>());
		this.setFocusableInTouchMode(false);
	}

	/*
	 * Get List Adapter
	 */
	public SDIShopReleaseTrackListAdapter getListAdapter() {
		return this.mListAdapter;
	}
	
	/*
	 * Get collection of items displayed in the list
	 */
	public List<SDITrackListItem> getListItems() {
		return this.mTrackListItems;
	}
	
	/*
	 * Set the list items
	 */
	public void setListItems(List<SDITrackListItem> items) {
		// Replaces the synchronized list with the caller's list as given, so any thread safety
		// then depends on what the caller passes.
		this.mTrackListItems = items;
	}

	/*
	 * Get the release that this track list is associated with
	 */
	public SDIShopItem getRelease() {
		return this.release;
	}
	
	/*
	 * Set the release
	 */
	public void setRelease(SDIShopItem release) {
		this.release = release;
	}
	
	/*
	 * Get the application context 
	 */
	public Context getApplicationContext() {
		return this.applicationContext;
	}
	
	/*
	 * Initialise the track list  
	 */
	public void initialise(Context applicationContext, final SDIShopHomeReleaseFragment fragment, long selectedTrackSdiId) {
		
		// Store the application context
		this.applicationContext 	= applicationContext;
		// Release must be set before this call, since its ids and artist name are read below and
		// the adapter is built with it.
		this.mFragment				= fragment;
		
		// List Adapter
		this.mListAdapter = new SDIShopReleaseTrackListAdapter(
			fragment,
			JSAArrayUtil.clone(this.mTrackListItems, true),
			this.release,
			R.layout.shop_release_fragment_track_row,
			JSAResourceUtil.resolveThemeAttribute(this.getApplicationContext(), android.R.attr.listChoiceBackgroundIndicator).resourceId
		);
		// Stores the returned task so it can be reached later through the getter.
		this.mListAdapter.setOnBuyButtonClick(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Attempt to purchase the item
				mFetchCreditCardsAsyncTask = SDIShopHelper.attemptPurchase(
					position, 
					mFragment, 
					release, 
					mListAdapter
				);
				
			}
		});
		// The adapter starts with a copy of the current items and is filled further by the
		// retrieve task started next.
		this.setAdapter(this.mListAdapter);
		
		// For tracks
		new SDIRetrieveReleaseTracksAsyncTask(
			this.release.getReleaseSdiId(), 
			this.getApplicationContext(), 
			this.mListAdapter, 
			this,
			this.release.getArtistName(),
			selectedTrackSdiId
		).execute();		
		
		// Register broadcast receiver
		this.registerBroadcastReceiver();
		
	}
	
	/*
	 * Set a particular track as loading
	 */
	public void setTrackLoading(long trackSdiId) {
		
		// An id of -1 means no track, so the list and adapter are left untouched.
		if (-1L != trackSdiId) {
			
			// Only the matching track is marked loading; every other track is cleared of both
			// loading and playing, so at most one row shows progress.
			for (SDITrackListItem track : this.getListItems()) {
				if (track.getSdiId() == trackSdiId) {
					track.setLoading(true);
				} else {
					track.setLoading(false);
					track.setPlaying(false);
				}
			}
			
			// Load list view
			this.updateList();
			
		}
		
	}
	
	/*
	 * Set a particular track as playing
	 */
	public void setTrackPlaying(long trackSdiId) {
	
		if (-1L != trackSdiId) {
		
			// Exactly the matching track ends up playing and none loading; other rows are reset so
			// only one row shows as playing.
			for (SDITrackListItem track : this.getListItems()) {
				if (track.getSdiId() == trackSdiId) {
					track.setLoading(false);
					track.setPlaying(true);
				} else {
					track.setLoading(false);
					track.setPlaying(false);
				}
			}
			
			// Load list view
			this.updateList();
			
		}
		
	}
	
	/*
	 * Set list to paused
	 */
	public void setTrackPaused(long trackSdiId) {
	
		if (-1L != trackSdiId) {

			// The id only gates the update; every track is cleared whether or not it matches, so
			// pausing stops all rows.
			for (SDITrackListItem track : this.getListItems()) {
				track.setLoading(false);
				track.setPlaying(false);
			}

			// Load list view
			this.updateList();
			
		}
		
	}
	
	/*
	 * Set list to finished
	 */
	public void setTrackFinished(long trackSdiId) {
	
		// Like pausing, finishing clears loading and playing on every track, not just the one
		// given.
		if (-1L != trackSdiId) {
			
			for (SDITrackListItem track : this.getListItems()) {
				track.setLoading(false);
				track.setPlaying(false);
			}

			// Load list view
			this.updateList();
				
		}
		
	}
	
	/*
	 * Unregister our listener
	 */
	public void unregisterBroadcastReceiver() {
		// Unregisters through the context passed to initialise, so it must not run before
		// initialise; the field is not cleared afterwards.
		if (this.mListBroadcastReceiver != null) {
			
			// Unregister receiver
			this.applicationContext.unregisterReceiver(this.mListBroadcastReceiver);
		}
	}
	
	/*
	 * Register listener
	 */
	private void registerBroadcastReceiver() {
		
		// Register receiver
		if (this.mListBroadcastReceiver == null) {
			// Registers only once; repeated initialise calls reuse the existing receiver.
			this.mListBroadcastReceiver = SDIShopHelper.registerTrackListBroadcastReceiver(this.applicationContext, this);
		}
		
	}
	
	/*
	 * Update the track with the latest data
	 * @see uk.co.braratra.android.library.ui.helper.SDIUpdateableShopTracks#updateTracks()
	 */
	@Override
	public void updateTracks() {
		
		// Runnable to update list
		Runnable r = new Runnable() {
			// Runs on a new thread, so the track items are updated off the UI thread; the adapter
			// refresh is posted back through the handler.
			@Override
			public void run() {		
			
				// Update the track items using the player service
				SDIShopHelper.updateTracks(mTrackListItems, SDIApplication.getApplication().getPlayerService());
					
				// Update the track list view
				updateList();
			
			}
		};
		
		// Create thread and run
		Thread t = new Thread(r);
		t.start();
		
	}
	
	/*
	 * Update the track list 
	 */
	public void updateList() {
		// The handler was created on the thread that built this view, so the adapter is only
		// touched there.
		this.mHandler.post(updateList);
	}
	
	/*
	 * Copy the track items into the adapter and refresh it
	 */
	private Runnable updateList = new Runnable() {
		@Override
		public void run() {
			// The adapter gets a copy, so later changes to the track items made on the worker
			// thread are not seen by the adapter until the next refresh.
			mListAdapter.setData(JSAArrayUtil.clone(mTrackListItems, true));
			mListAdapter.notifyDataSetChanged();
		}
	};
	
	/*
	 * Update the release fully purchased
	 */
	public void updateRelease(boolean fullyPurchased, long releaseId, boolean downloaded) {
		// The release is changed in place and is the same object passed to the adapter, after
		// which the fragment refreshes its button.
		this.release.setReleaseId(releaseId);
		this.release.setFullyPurchased(fullyPurchased);
		this.release.setDownloaded(downloaded);
		
		// Update play all button
		this.mFragment.updateDownloadPlayAllButton();
	}
	
	/*
	 * Get the fetch credit cards async task
	 */
	public SDIFetchCreditCardsAsyncTask getFetchCreditCardsAsyncTask() {
		return this.mFetchCreditCardsAsyncTask;
	}
	
}
