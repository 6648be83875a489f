/*
 * Shows chart tracks read from the local database in a list, loading them through an
 * AsyncTaskLoader held by the host activity's loader manager. A broadcast receiver registered on
 * the application context follows the chart track fetch: a start broadcast may show the loading
 * layout, and both completion and failure mark the loader's content as changed so the database is
 * read again. When a load comes back empty, the fragment starts the update service again up to two
 * times. A third empty result shows an error layout whose retry button starts the service once
 * more. Tapping a row opens the release screen, passing the track's details as extras.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.service.SDIChartTracksUpdateService;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIChartTrackListAdapter;

@SuppressWarnings("unused")
public class SDIShopChartsTrackListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SDIChartTrack>>
{
	private RelativeLayout mLoadingRelativeLayout;

	private LinearLayout mErrorLinearLayout;

	private SDIChartTrackListAdapter mTrackListAdapter;

    private FragmentActivity mFragmentActivity;

	/**
	 * Handed to the adapter at construction. onListItemClick indexes into it by row position, and
	 * the STARTED branch of the receiver checks it to decide whether to show the loading layout.
	 */
	private List<SDIChartTrack> mTopTrackListItems = new ArrayList<>();
	
	private BroadcastReceiver mChartTracksUpdateReceiver = null;
	
	private boolean isFetchingChartTracks = false;
	
	/**
	 * Number of automatic service restarts after empty loads. It is only ever incremented, so once
	 * it reaches 2 every later empty result goes straight to the error layout.
	 */
	private int retryCount = 0;
	
	/**
	 * Kept so the broadcast receiver can call onContentChanged on the live loader to start a fresh
	 * database read.
	 */
	private Loader<List<SDIChartTrack>> mLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();

        /* Set the list adapter */
        mTrackListAdapter = new SDIChartTrackListAdapter(mFragmentActivity,
                R.layout.chart_track_row,
                mTopTrackListItems);

        getListView().setAdapter(mTrackListAdapter);

        /* Get the relevant views */
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
        // The views are looked up before the receiver is registered and the loader is initialised,
        // because onCreateLoader and the receiver's STARTED branch set the loading layout's
        // visibility. initLoader with id 13 reuses an existing loader of that id and calls
        // onCreateLoader only when there is none.
        mErrorLinearLayout = (LinearLayout) getView().findViewById(R.id.error_layout);
		// Register a tracks update receiver
		registerChartTrackUpdateReceiver();

        /* Initialise the loader for this fragment */
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(13, null, this);
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.shop_charts_tracklist_fragment, container, false);
    }
    
    @Override
    public void onDestroy()
    {
    	// Unregister track update receiver.
    	if (mChartTracksUpdateReceiver != null)
    	{
    		// The receiver was registered on the application context, so it is unregistered on
    		// that same context. The null check covers a fragment destroyed before
    		// onActivityCreated registered it.
    		SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mChartTracksUpdateReceiver);
    	}
    	super.onDestroy();
    }
    
    /**
     * Register a broadcast receiver to receive chart track update notifications.
     */
    private void registerChartTrackUpdateReceiver()
    {
    	// The null check limits this fragment instance to a single registration, even if the
    	// method is called again.
    	if (mChartTracksUpdateReceiver == null)
    	{
	        // Initialise receiver
    		mChartTracksUpdateReceiver = new BroadcastReceiver()
	        {
				// COMPLETED and FAILED both mark the content as changed, so a failed fetch also
				// re-reads the database. If that read is empty, it goes through the retry path in
				// onLoadFinished.
				@Override
				public void onReceive(Context context, Intent intent)
				{
	                // Get the action
	                String action = intent.getAction();

	                // If the received action is that the db has been populated then reload the data from the database
	                if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS"))
	                {
	                	// Let the loader know the data has changed
	                	mLoader.onContentChanged();
	                }
	                else if (action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS"))
	                {
                		isFetchingChartTracks = true;
	                	// The loading layout appears only while no rows are held, so a refresh
	                	// over existing data leaves those rows visible.
	                	if(mTopTrackListItems == null || mTopTrackListItems.size() == 0)
	                	{
	                		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
	                	}
	                }
	                else if (action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS"))
	                {
	                	// Let the loader know the data has changed
	                	mLoader.onContentChanged();
	                }
				}
	        };
	
	        // Set required filter options to listen to chart track update notifications.
	        IntentFilter iFilter = new IntentFilter();
	        		// The COMPLETED and STARTED actions carry the shop prefix while FAILED carries
	        		// the service prefix, and each must match the broadcast action string exactly.
	        		iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_TRACKS");
	        		iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_TRACKS");
	        		iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_TRACKS");
	        
	        // Register the track receiver
	        SDIApplication.getApplication().getApplicationContext().registerReceiver(mChartTracksUpdateReceiver, iFilter);
    	}
    }
    
    /**
     * Populates the error layout with a given error message
     * @param result the string resource id of the message
     */
    private void populateEmptyLayout(int result)
	{
		// Set the layout visible
    	mErrorLinearLayout.setVisibility(View.VISIBLE);
    	
    	// t and b are final so the click listener below can hide them after it starts the service.
    	final TextView t = (TextView)mErrorLinearLayout.findViewById(R.id.error_textview);
    	t.setText(result);
    	t.setVisibility(View.VISIBLE);

    	final Button b = (Button)mErrorLinearLayout.findViewById(R.id.retry_button);
    	// Setting the listener replaces any listener attached by an earlier call, so repeated
    	// errors do not stack retries.
    	b.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				mErrorLinearLayout.setVisibility(View.GONE);
				// The retry asks the update service for the chart tracks update type. The text and
				// button are then hidden until populateEmptyLayout shows them again.
				Intent i = new Intent(mFragmentActivity, SDIChartTracksUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTTRACKS");
				mFragmentActivity.startService(i);

				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);

			}
		});
    	b.setVisibility(View.VISIBLE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Get info from the selected item and launch the single release activity
		Intent i = new Intent(mFragmentActivity, SDIShopReleaseActivity.class);

		// position indexes mTopTrackListItems directly, the same list given to the adapter
		// constructor.
		SDIChartTrack item = mTopTrackListItems.get(position);
		
		i.putExtra("RELEASE_SDIID", item.getReleaseSdiId());
		i.putExtra("RELEASE_TITLE", item.getReleaseTitle());
		i.putExtra("RELEASE_VERSION", item.getReleaseVersion());
		i.putExtra("RELEASE_COVER_URL", item.getCoverUrl());
		i.putExtra("RELEASE_ARTIST_NAME", item.getArtistName());
		i.putExtra("RELEASE_ARTIST_SDIID", item.getArtistSdiId());
		i.putExtra("EXTRA_TRACK_SDIID", item.getSdiId());

		startActivity(i);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public Loader<List<SDIChartTrack>> onCreateLoader(
			int id,
			Bundle args)
	{
		// This runs only when initLoader finds no loader with this id. The progress indicator and
		// loading layout shown here are hidden again in onLoadFinished.
		mFragmentActivity.setProgressBarIndeterminateVisibility(true);
		
		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		
		return new ChartTrackListLoader(mFragmentActivity);
	}

	@Override
	public void onLoadFinished(
			Loader<List<SDIChartTrack>> loader,
			List<SDIChartTrack> data)
	{
		// Because && binds tighter than ||, this reads as (id 13 and null data) or an empty list.
		// For example, an empty list from any loader takes the retry branch.
		if(loader.getId() == 13 && data == null || data.size() == 0)
		{
			// retryCount starts at 0. The first empty result raises it to 1 and the second to 2,
			// each starting the service. The third empty result finds it at 2 and shows the error.
			if(retryCount >= 2)
			{
				populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
				mFragmentActivity.setProgressBarIndeterminateVisibility(false);
				
				mLoadingRelativeLayout.setVisibility(View.GONE);
			}
			else
			{
				retryCount++;
				
				Intent i = new Intent( mFragmentActivity, SDIChartTracksUpdateService.class);
				
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTTRACKS");
				
				mFragmentActivity.startService(i);
			}
		}
		else
		{
			// A non-empty result replaces the adapter's rows and clears both loading indicators.
			mTrackListAdapter.setData(data);
			mFragmentActivity.setProgressBarIndeterminateVisibility(false);
			
			mLoadingRelativeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SDIChartTrack>> loader)
	{
		// Drops the adapter's rows when the loader is reset, so the list no longer shows data from
		// it.
		mTrackListAdapter.setData(null);
	}

    /**
     * Custom loader for loading charts from the database
     */
    public static class ChartTrackListLoader extends AsyncTaskLoader<List<SDIChartTrack>>
    {
        Activity activity;

        public ChartTrackListLoader(Activity activity)
        {
            super(activity);
            this.activity = activity;
        }

        @Override
        public List<SDIChartTrack> loadInBackground()
        {
        	// Runs on the loader's background thread and reads all chart tracks through a readable
        	// database handle from the application's helper.
        	List<SDIChartTrack> topTrackListItems = SDIChartTrack.getAllChartTracks( SDIApplication.getApplication().getDbHelper().getReadableDatabase());
        	
            return topTrackListItems;
        }

        @Override
        public void deliverResult(List<SDIChartTrack> data)
        {
            super.deliverResult(data);
        }

        @Override protected void onStartLoading()
        {
            super.onStartLoading();
            // forceLoad on every start means each start re-queries the database rather than
            // reusing an earlier result. onContentChanged from the receiver also triggers a new
            // load while the loader is started.
            forceLoad();
        }
    }
}
