/*
 * Lists featured and new editorial releases read from the local database, loaded through an
 * AsyncTaskLoader with id 0 in the host activity's loader manager. A receiver on the application
 * context reacts to editorial content fetch broadcasts, but only for the featured_albums and
 * new_releases keys. A completed fetch with no error id reloads the list; a completed fetch with
 * an error id shows that message in the error layout. Empty loads restart the update service twice
 * before an error is shown, mirroring the retry count logic. On resume the fragment sends the user
 * to the main activity if the stored affinity is not the shop. Purchase results are delegated to a
 * shop helper.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.service.SDIEditorialContentUpdateService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;

@SuppressWarnings("unused")
public class SDIShopEditorialReleasesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SDIEditorialRelease>>
{
	
	private RelativeLayout mLoadingRelativeLayout;
		
	private SDIShopReleaseListAdapter<SDIEditorialRelease> mAdapter;
	
    /**
     * The host activity
     */
    private FragmentActivity mFragmentActivity;
    
    private RelativeLayout mBannerLayout;
    
    /**
     * Handed to the adapter at construction. hideBuyProgresses clears flags on these objects, and
     * the STARTED branch checks its size before showing the loading layout.
     */
    private ArrayList<SDIEditorialRelease> mEditorialReleaseListItems = new ArrayList<>();

    private BroadcastReceiver mEditorialReleasesUpdateReceiver = null;
    
    private LinearLayout mReleasesErrorLayout;
	
    /**
     * Counts automatic service restarts after empty loads. It is never reset here, so after two
     * restarts every later empty result shows the error layout.
     */
    private int retryCount = 0;
    
    /**
     * Kept so the receiver can call onContentChanged and trigger a reload.
     */
    private Loader<List<SDIEditorialRelease>> mLoader;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();

        /* Set the list adapter */
        mAdapter = new SDIShopReleaseListAdapter<>(this,
                						   	      R.layout.new_release_row,
                						   	      mEditorialReleaseListItems,
                						   	SDIApplication.getApplication().getDisplayDensity(), getListView());

        getListView().setAdapter(mAdapter);

        /* Get the relevant views */
        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

        // The empty view is also used as the error layout below. ListView shows it by itself
        // whenever the adapter has no rows, in addition to the explicit setVisibility calls.
        getListView().setEmptyView(getView().findViewById(R.id.empty_release_list));
        
        mReleasesErrorLayout = (LinearLayout) getListView().getEmptyView();
		
        mBannerLayout = (RelativeLayout) getView().findViewById(R.id.banner_layout);
        
        // The banner starts hidden, and nothing in this class shows it again.
        mBannerLayout.setVisibility(View.GONE);
        
        // Registered before initLoader, and after the views are found, because the receiver and
        // onCreateLoader both change the loading layout's visibility.
        registerEditorialReleaseUpdateReceiver();

        /* Initialise the loader for this fragment */
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(0, null, this);
        
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.shop_newreleases_list_fragment, container, false);
    }
    
    /**
     * Populates the error layout with a given error message
     * @param result the string resource id of the message
     */
    private void populateEmptyLayout(int result)
	{
		// Set the layout visible
    	mReleasesErrorLayout.setVisibility(View.VISIBLE);
    	
    	// t and b are final so the retry listener can hide them once the service has been started.
    	final TextView t = (TextView)mReleasesErrorLayout.findViewById(R.id.error_textview);
    	t.setText(result);
    	t.setVisibility(View.VISIBLE);

    	final Button b = (Button)mReleasesErrorLayout.findViewById(R.id.retry_button);
    	// Setting the listener replaces any earlier one, so repeated error displays leave a single
    	// retry action.
    	b.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Hiding the layout hands its visibility back to the list's empty view handling
				// until the next error is shown.
				mReleasesErrorLayout.setVisibility(View.GONE);
	            Intent i = new Intent( mFragmentActivity, SDIEditorialContentUpdateService.class);
	            // Set the update type
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_EDITORIALCONTENT");
				mFragmentActivity.startService(i);
				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);

			}
		});
    	b.setVisibility(View.VISIBLE);
	}

	@Override
    public void onDestroy()
    {
    	// Unregister editorial release update receiver.
    	if (mEditorialReleasesUpdateReceiver != null)
    	{
    		// The receiver is unregistered from the same application context it was registered on.
    		// The null check skips fragments that never reached onActivityCreated.
    		SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mEditorialReleasesUpdateReceiver);
    	}
    	super.onDestroy();
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A missing preference defaults to AFFINITY_SHOP, so the redirect happens only when some
		// other affinity was stored explicitly.
		String lastAffinity = PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("SETTINGS_LAST_AFFINITY", "AFFINITY_SHOP");
		
		if(!"AFFINITY_SHOP".equals(lastAffinity))
		{
			// Go back to the main activity.
			Intent i = new Intent( mFragmentActivity, SDIMusicMainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK starts the main activity as a new task; this fragment's
			// activity is not finished here.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
	
	@Override
	public void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The helper receives the result and this fragment. A true return means every release's
		// buy selection should be cleared.
		boolean hideBuyProgresses = SDIShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);
		
		if(hideBuyProgresses)
		{
			hideBuyProgresses();
		}
	}
	
	private void hideBuyProgresses()
	{
		// Clears the flag on every held release, not just the one that was bought, then redraws
		// all rows.
		for(SDIEditorialRelease release : mEditorialReleaseListItems)
		{
			release.setBuySelected(false);
		}
		
		mAdapter.notifyDataSetChanged();
	}
    
    /**
     * Register a broadcast receiver to receive broadcast for editorial release.
     */
    private void registerEditorialReleaseUpdateReceiver()
    {
    	// The null check keeps a single registration per fragment instance.
    	if (mEditorialReleasesUpdateReceiver == null)
    	{
	        // Initialise receiver
    		mEditorialReleasesUpdateReceiver = new BroadcastReceiver()
	        {
				@Override
				public void onReceive(Context context, Intent intent)
				{
	                // Get the action
	                String action = intent.getAction();
	                
	                // Broadcasts carrying any other editorial key are ignored, even when their
	                // action matches the filter.
	                String key = intent.getStringExtra("EXTRA_EDITORIAL_KEY");
	                
	                if(key.equals("featured_albums") || key.equals("new_releases"))
	                {
		                // If the received action is that the db has been populated then reload the data from the database
		                if (action.equals("uk.co.braratra.android.library.service.COMPLETED_FETCH_EDITORIAL_CONTENT"))
		                {
		                    // -1 is the default when EXTRA_ERROR_ID is absent and means success.
		                    // Any other value is used directly as the string resource id for the
		                    // error text.
		                    Integer result = intent.getIntExtra("EXTRA_ERROR_ID", -1);
		                	// Let the loader know the data has changed
		                	if(-1 == result)
		                	{
		                		mLoader.onContentChanged();
		                	}
		                	else
		                	{
		                		populateEmptyLayout(result);
		                	}
		                	// The loading layout is hidden in both the success and the error case.
		                	// On success, onLoadFinished hides it again after the reload.
		                	mLoadingRelativeLayout.setVisibility(View.GONE);
		                }
		                else if (action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_EDITORIAL_CONTENT"))
		                {
		                	// A failed fetch only hides the loading layout; unlike the chart
		                	// fragment, it does not ask the loader to reload.
		                	mLoadingRelativeLayout.setVisibility(View.GONE);
		                }
		                else if (action.equals("uk.co.braratra.android.library.service.STARTED_FETCH_EDITORIAL_CONTENT"))
		                {
		                	// The loading layout is shown only when no releases are held, so
		                	// existing rows stay visible during a refresh.
		                	if(mEditorialReleaseListItems == null || mEditorialReleaseListItems.size() == 0)
		                	{
		                		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		                	}
		                }
	                }
				}
	        };
	
	        // Set required filter options to listen to editorial content update notifications.
	        IntentFilter iFilter = new IntentFilter();
	        		// The filter matches these three action strings exactly, and onReceive must
	        		// compare against the same values.
	        		iFilter.addAction("uk.co.braratra.android.library.service.COMPLETED_FETCH_EDITORIAL_CONTENT");
	        		iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_EDITORIAL_CONTENT");
	        		iFilter.addAction("uk.co.braratra.android.library.service.STARTED_FETCH_EDITORIAL_CONTENT");
	        
	        // Register the editorial release receiver
	        SDIApplication.getApplication().getApplicationContext().registerReceiver(mEditorialReleasesUpdateReceiver, iFilter);
    	}
    }
    
	@Override
	public Loader<List<SDIEditorialRelease>> onCreateLoader(
			int id,
			Bundle args)
	{
		// Runs only when initLoader creates a new loader. Both indicators stay visible until
		// onLoadFinished receives data or gives up after retries.
		mFragmentActivity.setProgressBarIndeterminateVisibility(true);
		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		return new EditorialReleaseListLoader(mFragmentActivity);
	}
	
	@Override
	public void onLoadFinished(
			Loader<List<SDIEditorialRelease>> loader,
			List<SDIEditorialRelease> data)
	{
		// Both null and an empty list count as no data and take the retry path.
		if(data == null || data.size() == 0)
		{
			// Notify the user that we can't connect after repeated retries
			if(retryCount >= 2)
			{
				// Reached on the third empty result: retryCount goes 0 to 1 to 2 over two service
				// restarts, and the next empty load lands here.
				populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
				mFragmentActivity.setProgressBarIndeterminateVisibility(false);
				mLoadingRelativeLayout.setVisibility(View.GONE);
			}
			else
			{
				retryCount++;
				Intent i = new Intent( mFragmentActivity, SDIEditorialContentUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_EDITORIALCONTENT");
				mFragmentActivity.startService(i);
			}
		}
		else
		{
			// A non-empty result replaces the adapter's rows and clears the loading indicators.
			mAdapter.setData(data, true);
			mFragmentActivity.setProgressBarIndeterminateVisibility(false);
			mLoadingRelativeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SDIEditorialRelease>> loader)
	{
		// Clears the adapter's rows when the loader is reset, so the list no longer shows data
		// from it.
		mAdapter.setData(null, true);
	}

    /**
     * Inner class loader
     * 
     * Custom loader for loading new and featured releases from the database.
     */
    public static class EditorialReleaseListLoader extends AsyncTaskLoader<List<SDIEditorialRelease>>
    {

        Activity activity;
    	
    	public EditorialReleaseListLoader(Activity activity)
        {
            super(activity);
            this.activity = activity;
        }
    	
    	@Override
        public List<SDIEditorialRelease> loadInBackground()
    	{
    		// Runs on a background thread and returns featured and new releases through a readable
    		// database handle from the application's helper.
    		return SDIEditorialRelease.getFeaturedAndNewEditorialReleases( SDIApplication.getApplication().getDbHelper().getReadableDatabase() );
    	}
    	
    	@Override
    	public void deliverResult(List<SDIEditorialRelease> data)
    	{
    		super.deliverResult(data);
    	}
    	
    	@Override protected void onStartLoading()
        {
           super.onStartLoading();
           // forceLoad on each start means every start or restart re-reads the database instead of
           // reusing a cached result.
           forceLoad();
        }
    }
}
