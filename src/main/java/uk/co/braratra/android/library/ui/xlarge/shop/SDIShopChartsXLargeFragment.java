/*
 * Shows two horizontal galleries of chart items, albums and tracks, which background loaders read
 * from the local database. When a loader finds nothing, the fragment starts an update service.
 * Broadcast receivers registered on the application context then make the loader query again when
 * that service reports it finished or failed. onActivityCreated wires views and adapters,
 * registers the receivers and only then starts the loaders. A single retry counter, shared by both
 * charts, limits how many updates are requested before an error layout with a retry button
 * replaces the galleries.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAGalleryUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.service.SDIChartReleasesUpdateService;
import uk.co.braratra.android.library.service.SDIChartTracksUpdateService;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;

/**
 * Acts as loader callbacks for both chart loaders and as the galleries' selection listener, so
 * picking an item in one gallery clears the selection in the other.
 */
public class SDIShopChartsXLargeFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SDIShopItem>>, SDIGalleryItemSelectedListener
{
	// our 'lists' of items
	private List<SDIShopItem> mChartReleaseItems = new ArrayList<SDIShopItem>();
	private List<SDIShopItem> mChartTrackItems = new ArrayList<SDIShopItem>();
	// UI
	private Gallery mChartReleasesGallery, mChartTracksGallery;
	private RelativeLayout mLoadingRelativeLayout;
	private LinearLayout mErrorLinearLayout;
	private TextView mTopAlbumsTextView, mTopTracksTextView;
	// state
	private int retryCount = 0;
	// adapters
	private SDIShopItemAdapter mReleaseAdapter, mTrackAdapter;
	// broadcast
	private BroadcastReceiver mChartReleasesUpdateReceiver = null;
	private BroadcastReceiver mChartTracksUpdateReceiver = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.shop_home_charts_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// we need this fragment to retain its instance across
		// configuration changes
		setRetainInstance(true);
		
		// get references to the various UI elements
		mChartReleasesGallery = (Gallery) getView().findViewById(R.id.chart_releases_gallery);
		mChartTracksGallery = (Gallery) getView().findViewById(R.id.chart_tracks_gallery);
		mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
		mTopAlbumsTextView = (TextView) getView().findViewById(R.id.top_albums_textview);
		// Headings stay hidden until a loader or receiver finds data for their chart.
		mTopAlbumsTextView.setVisibility(View.GONE);
		mTopTracksTextView = (TextView) getView().findViewById(R.id.top_tracks_textview);
		mTopTracksTextView.setVisibility(View.GONE);
		mErrorLinearLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
		
		// set up our adapters
		mReleaseAdapter = new SDIShopItemAdapter(getActivity(), mChartReleaseItems, mChartReleasesGallery, 350, this);
		mTrackAdapter = new SDIShopItemAdapter(getActivity(), mChartTrackItems, mChartTracksGallery, 350, this);
		
		// setup the galleries
		JSAGalleryUtil.initialiseGalleryLeftAligned(getActivity(), 350, 0, mChartReleasesGallery);
		JSAGalleryUtil.initialiseGalleryLeftAligned(getActivity(), 350, 0, mChartTracksGallery);
		
		// attach the adapters
		mChartReleasesGallery.setAdapter(mReleaseAdapter);
		mChartReleasesGallery.setOnItemClickListener(mReleaseAdapter);
		mChartTracksGallery.setAdapter(mTrackAdapter);
		mChartTracksGallery.setOnItemClickListener(mTrackAdapter);
		
		// register our update receiver
		registerChartReleaseUpdateReceiver();
		registerChartTrackUpdateReceiver();
		
		// init, or re-init our loaders
		// (call refreshLoaders)
		refreshLoaders();
	}
		
	/*
	 * 
	 * EMPTY LAYOUT
	 * 
	 */
	
	private void populateEmptyLayout(int resultId)
	{		
		// Set up the error layout
	    mTopAlbumsTextView.setVisibility(View.GONE);
	    mTopTracksTextView.setVisibility(View.GONE);
	    mChartReleasesGallery.setVisibility(View.GONE);
	    mChartTracksGallery.setVisibility(View.GONE);
	    mErrorLinearLayout.setVisibility(View.VISIBLE);
	    
	    final TextView t = (TextView) mErrorLinearLayout.findViewById(R.id.error_textview);
	    t.setText(resultId);
	    t.setVisibility(View.VISIBLE);
	    
	    final Button b = (Button) mErrorLinearLayout.findViewById(R.id.retry_button);
	    // Retry hides the error, shows the spinner and resets retryCount to 0, so two more empty
	    // results are allowed before the error returns.
	    b.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{						
				mErrorLinearLayout.setVisibility(View.GONE);					
				mLoadingRelativeLayout.setVisibility(View.VISIBLE);					
				retryCount = 0;
				refreshLoaders();
				t.setVisibility(View.INVISIBLE);
			    b.setVisibility(View.INVISIBLE);
			}
	    });
	    b.setVisibility(View.VISIBLE);
	}
	 
	/*
	 * 
	 * LIFE CYCLE
	 * 
	 */
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Returning to the fragment gives the charts a fresh set of update attempts.
		retryCount = 0;
	}
	 
	@Override
	public void onDestroy()
	{
		// Unregisters through the same application context used for registration, because
		// unregisterReceiver needs the context the receiver was registered with.
		if(null != mChartReleasesUpdateReceiver)
		{
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mChartReleasesUpdateReceiver);
		}
		if(null != mChartTracksUpdateReceiver)
		{
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mChartTracksUpdateReceiver);
		}
		
		super.onDestroy();		
	}
	
	/*
	 * 
	 * LOADERS
	 * Call refresh loaders to init/reinit and kick things off
	 * 
	 */
	
	// Loader callbacks
	private void refreshLoaders()
	{
		// init the loaders, one per chart type, so that getLoader
		// can find them from the broadcast receivers
		getActivity().getSupportLoaderManager().initLoader(ChartType.ALBUMS, null, this);
		getActivity().getSupportLoaderManager().initLoader(ChartType.TRACKS, null, this);
	}
	
	/*
	 * 
	 * PROCESSING MESSAGE
	 * 
	 */
	
	private void registerChartReleaseUpdateReceiver()
	{
		if(null == mChartReleasesUpdateReceiver)
		{
			mChartReleasesUpdateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					if(action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_RELEASES"))
					{
						// onContentChanged makes a started loader query again, so onLoadFinished
						// receives the rows the service just wrote. The size check below runs
						// before that reload ends and so reflects the previous contents.
						getActivity().getSupportLoaderManager().getLoader(ChartType.ALBUMS).onContentChanged();
						
						if(mChartReleaseItems.size() == 0)
						{
						    mTopAlbumsTextView.setVisibility(View.GONE);
						    mChartReleasesGallery.setVisibility(View.GONE);
						}
						else
						{
						    mTopAlbumsTextView.setVisibility(View.VISIBLE);
						    mChartReleasesGallery.setVisibility(View.VISIBLE);
						}
					}
					else if (action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_RELEASES"))
					{
						// nothing to do while the fetch is running
					}
					else if(action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_RELEASES"))
					{
						// Even after a failure the loader queries again, and the error layout
						// appears only when no release items are already shown.
						getActivity().getSupportLoaderManager().getLoader(ChartType.ALBUMS).onContentChanged();
						mLoadingRelativeLayout.setVisibility(View.GONE);
						mTopAlbumsTextView.setVisibility(View.GONE);
    					mChartReleasesGallery.setVisibility(View.GONE);
						if(mChartReleaseItems.size() == 0)
						{
	    					Integer result = intent.getIntExtra("EXTRA_ERROR_ID", -1);	    				
		    				populateEmptyLayout(result);
		    			}
					}
					else if (action.equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT"))
					{
						// just unselect, don't trigger any fetches
						mReleaseAdapter.unselectAll();
					}
				}
			};
			// Holds exactly the actions compared in onReceive; a new branch also needs its action
			// added here.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_RELEASES");
			iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mChartReleasesUpdateReceiver, iFilter);
		}
	}
	
	private void registerChartTrackUpdateReceiver()
	{
		if(null == mChartTracksUpdateReceiver)
		{
			mChartTracksUpdateReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					if(action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS"))
					{
						// onContentChanged makes the track loader query again after the service
						// finishes. Visibility is decided from the current list before that reload
						// delivers.
						getActivity().getSupportLoaderManager().getLoader(ChartType.TRACKS).onContentChanged();
					
						if(mChartTrackItems.size() == 0)
						{
						    mTopTracksTextView.setVisibility(View.GONE);
    						mChartTracksGallery.setVisibility(View.GONE);
						}
						else
						{
						    mTopTracksTextView.setVisibility(View.VISIBLE);
    						mChartTracksGallery.setVisibility(View.VISIBLE);
	    				}

					}
					else if (action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS"))
					{
						// nothing to do while the fetch is running
					}
					else if(action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS"))
					{
						// A failure still triggers a reload; the error layout replaces the
						// galleries only when no track items are showing.
						getActivity().getSupportLoaderManager().getLoader(ChartType.TRACKS).onContentChanged();
						mTopTracksTextView.setVisibility(View.GONE);
    					mChartTracksGallery.setVisibility(View.GONE);
    					mLoadingRelativeLayout.setVisibility(View.GONE);
						if(mChartTrackItems.size() == 0)
						{
		    				Integer result = intent.getIntExtra("EXTRA_ERROR_ID", -1);
		    				populateEmptyLayout(result);
		    			}
					}
					else if (action.equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT"))
					{
						// just unselect, don't trigger any fetches
						mTrackAdapter.unselectAll();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS");
			iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS");
			iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS");
			iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mChartTracksUpdateReceiver, iFilter);
		}
	}
	
	/*
	 * 
	 * LOADER MANAGER CALLBACKS
	 * 
	 */

	// loader ids, also used as the loader's chart type
	private static final class ChartType
	{
		public static final int ALBUMS = 12;
		public static final int TRACKS = 13;
	}

	@Override
	public Loader<List<SDIShopItem>> onCreateLoader(int id, Bundle args)
	{
		// show the loading spinner
		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		
		// create the loader
		return new ChartItemListLoader(getActivity(), id);
	}
	
	@Override
	public void onLoadFinished(
			Loader<List<SDIShopItem>> loader,
			List<SDIShopItem> data)
	{
		// load results into their UI elements
		if(null != loader)
		{
			// Either fills the matching adapter, asks the update service for data, or gives up
			// with the error layout.
			switch (loader.getId())
			{
			case ChartType.ALBUMS:
				// if the list came back empty, request a refresh,
				// giving up with an error after two retries
				if(null != data && data.size() != 0)
				{
					mReleaseAdapter.setData(data,  true);
					
					mLoadingRelativeLayout.setVisibility(View.GONE);
					mTopAlbumsTextView.setVisibility(View.VISIBLE);
					mChartReleasesGallery.setVisibility(View.VISIBLE);
					
				}
				else if(retryCount >= 2)
				{
				    populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
				    
					mLoadingRelativeLayout.setVisibility(View.GONE);
					// populateEmptyLayout hid this gallery; if release items are still held, the
					// heading and gallery are shown again next to the error.
					if(mChartReleaseItems.size() > 0)
					{
    					mTopAlbumsTextView.setVisibility(View.VISIBLE);
    					mChartReleasesGallery.setVisibility(View.VISIBLE);
    				}
				}
				else
				{
					retryCount++;
					Intent i = new Intent(getActivity(), SDIChartReleasesUpdateService.class);
		    		// The service is told which update to run through this extra; completion
		    		// arrives later through the releases receiver.
		    		i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTRELEASES");	    		
		    		getActivity().startService(i);
				}
				break;
			case ChartType.TRACKS:
				// Same handling as albums, using the track adapter and the tracks update service,
				// and the same shared retryCount.
				if(null != data && data.size() != 0)
				{
					mTrackAdapter.setData(data,  true);
					
					mLoadingRelativeLayout.setVisibility(View.GONE);
					mTopTracksTextView.setVisibility(View.VISIBLE);
					mChartTracksGallery.setVisibility(View.VISIBLE);
				}
				else if(retryCount >= 2)
				{
    				populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
					mLoadingRelativeLayout.setVisibility(View.GONE);
					// Restores the track heading and gallery that populateEmptyLayout hid whenever
					// track items remain.
					if(mChartTrackItems.size() > 0)
					{
					    mTopTracksTextView.setVisibility(View.VISIBLE);
						mChartTracksGallery.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					retryCount++;
					Intent i = new Intent(getActivity(), SDIChartTracksUpdateService.class);
		    		i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTTRACKS");	    		
		    		getActivity().startService(i);
				}
				break;
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<SDIShopItem>> loader)
	{
		// When a loader is reset its data is no longer valid, so the matching adapter is given
		// null.
		switch (loader.getId())
		{
		case ChartType.ALBUMS:
			mReleaseAdapter.setData(null, true);
			break;
		case ChartType.TRACKS:
			mTrackAdapter.setData(null, true);
			break;
		}
	}
	
	/*
	 * 
	 * GALLERY SELECTION
	 * 
	 */
	
	@Override
	public void onGalleryItemSelected(Gallery gallery)
	{
		// unselect others
		if(gallery != mChartReleasesGallery)
		{
			mReleaseAdapter.unselectAll();
		}
		if(gallery != mChartTracksGallery)
		{
			mTrackAdapter.unselectAll();
		}
	}
	
	/* AsyncTaskLoaders */
	/*
	 * Loads chart releases or chart tracks into a List of SDIShopItem's
	 */
	public static class ChartItemListLoader extends AsyncTaskLoader<List<SDIShopItem>>
	{
		/**
		 * Stored but not used by loadInBackground, which reads through the application's database
		 * helper.
		 */
		Activity activity;
		int type = ChartType.ALBUMS;
		
		public ChartItemListLoader(Activity activity, int type)
		{
			super(activity);
			this.activity = activity;
			this.type = type;
		}
		
		@Override
		public List<SDIShopItem> loadInBackground()
		{
			// A type matching neither chart returns this empty list.
			ArrayList<SDIShopItem> topItems = new ArrayList<SDIShopItem>();
			switch(type)
			{
			case ChartType.ALBUMS:
				// Runs on the loader's background thread with a readable database from the
				// application's helper.
				topItems = SDIChartRelease.getAllChartReleasesAsChartItems(SDIApplication.getApplication().getDbHelper().getReadableDatabase());
				break;
			case ChartType.TRACKS:
				topItems = SDIChartTrack.getAllChartTracksAsChartItems(SDIApplication.getApplication().getDbHelper().getReadableDatabase());
				break;
			}
			return topItems;
		}
		
		@Override
		public void deliverResult(List<SDIShopItem> data) {
		    // Only forwards the result to the base class.
		    super.deliverResult(data);
		}
		
		@Override
		protected void onStartLoading() {
		    super.onStartLoading();
		    // forceLoad on every start means the database is queried again each time the loader
		    // starts, even when a result is already held.
		    forceLoad();
		}
	}
}
