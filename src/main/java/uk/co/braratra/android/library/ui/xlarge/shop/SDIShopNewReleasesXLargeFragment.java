/*
 * Shows new releases in a grid, loaded from the local database by a support Loader. When the
 * database yields nothing, it asks SDINewReleasesUpdateService to fetch them. onActivityCreated
 * registers the broadcast receiver, sizes the grid and then calls initLoader. An empty load starts
 * the service, up to two times, and a non-empty load fills the adapter. COMPLETED and FAILED fetch
 * broadcasts call onContentChanged so the loader queries again; FAILED also shows an error layout
 * whose retry button resets the retry count and starts the service again.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.service.SDINewReleasesUpdateService;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;

public class SDIShopNewReleasesXLargeFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<SDIShopItem>>
{
	private GridView mGridView;
	private LinearLayout mErrorLinearLayout;
	private RelativeLayout mLoadingRelativeLayout;
	private SDIShopItemAdapter mAdapter;
	private Loader<List<SDIShopItem>> mLoader;
	/**
	 * Loader id registered with the activity's loader manager, so it must not clash with ids used
	 * by other loaders of the same activity.
	 */
	private int mLoaderIndex = 32;
	private List<SDIShopItem> mItems = new ArrayList<SDIShopItem>();

	/**
	 * Counts the service starts triggered by empty loads; only the retry button resets it.
	 */
	private int retryCount = 0;
	
	private BroadcastReceiver mNewReleasesUpdateReceiver = null;
	private int mGridViewMarginInDips = 10;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.shop_home_new_releases_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mGridView = (GridView)getView().findViewById(R.id.filtered_gridview);
		mLoadingRelativeLayout = (RelativeLayout)getView().findViewById(R.id.loading_layout);
		mErrorLinearLayout = (LinearLayout)getView().findViewById(R.id.empty_layout);
		
		registerChartReleaseUpdateReceiver();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int screenWidthInPx = metrics.widthPixels;
		int screenHeightInPx = metrics.heightPixels;
		
		// 6 columns in landscape, and 4 when height >= width.
		int numColumns = screenHeightInPx < screenWidthInPx ? 6 : 4;
		int coverSizeInPx = SDICoverHelper.getCoverSizeForGridView(getActivity(), 1, numColumns, 100, mGridViewMarginInDips);
		int coverMarginInPixels = JSADimensionUtil.getPixelsForDips(mGridViewMarginInDips, getActivity());
		
		mAdapter = new SDIShopItemAdapter(getActivity(), mItems, mGridView, coverSizeInPx, this);
		
		mGridView.setColumnWidth(coverSizeInPx);
		mGridView.setNumColumns(numColumns);
		mGridView.setHorizontalSpacing(3);
		
		// Unlike the item grid, six margins are subtracted, e.g. width 1280 px, 15 px margin, 6
		// covers of 180 px gives (1280 - 90 - 1080) / 6 = 18 px (truncated).
		int verticalSpacingInPx = (screenWidthInPx - coverMarginInPixels * 6 - numColumns * coverSizeInPx ) / numColumns;
		mGridView.setVerticalSpacing(verticalSpacingInPx);
		
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mAdapter);
		mGridView.setFastScrollEnabled(true);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mGridView.getLayoutParams();
		// The top margin is 2 raw pixels, not dips.
		layoutParams.setMargins(coverMarginInPixels, 2, coverMarginInPixels, 0);
		
		refreshLoader();
	}
	
	/**
	 * result is passed to setText(int), so it is treated as a string resource id. The retry
	 * listener is replaced on every call, so only the latest one is active.
	 */
	private void populateEmptyLayout(int result)
	{
		mGridView.setVisibility(View.GONE);
		mErrorLinearLayout.setVisibility(View.VISIBLE);
		
		final TextView t = (TextView)mErrorLinearLayout.findViewById(R.id.error_textview);
		
		t.setText(result);
		t.setVisibility(View.VISIBLE);
	
		final Button b = (Button)mErrorLinearLayout.findViewById(R.id.retry_button);

		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Restores the grid and loading overlay before restarting the service, so the next
				// COMPLETED or FAILED broadcast updates a visible view. The text and button hide
				// here and are shown again only by the next populateEmptyLayout.
				mGridView.setVisibility(View.VISIBLE);
				mErrorLinearLayout.setVisibility(View.GONE);
				mLoadingRelativeLayout.setVisibility(View.VISIBLE);	
				retryCount = 0;
				
				Intent i = new Intent(getActivity(), SDINewReleasesUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES");
				getActivity().startService(i);
					
				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);
			}
		});
		
		b.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy()
	{
		if (mNewReleasesUpdateReceiver != null)
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mNewReleasesUpdateReceiver);
		
		super.onDestroy();
	}
	
	private void refreshLoader()
	{
		mLoader = getActivity().getSupportLoaderManager().initLoader(mLoaderIndex, null, this);
	}
	
	private void registerChartReleaseUpdateReceiver()
	{
		if (mNewReleasesUpdateReceiver == null)
		{
			mNewReleasesUpdateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					
					// STARTED is in the filter but needs no action. onContentChanged on the
					// started loader makes it reload the database and deliver to onLoadFinished
					// again.
					if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_NEW_RELEASES"))
					{
						mLoader.onContentChanged();
					}
					else if (!action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_NEW_RELEASES"))
					{
						if (action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_NEW_RELEASES"))
						{	
							mLoader.onContentChanged();
							
							// The boxed value is unboxed again when passed to populateEmptyLayout.
							Integer result = intent.getIntExtra("EXTRA_ERROR_ID", -1);
							populateEmptyLayout(result);							
							mLoadingRelativeLayout.setVisibility(View.GONE);
						}
						else if (action.equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT"))
						{
							mAdapter.unselectAll();
						}
					}
				}
			};
			
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_NEW_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_NEW_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_NEW_RELEASES");
			iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
			
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mNewReleasesUpdateReceiver, iFilter);
		}
	}
	
	/**
	 * initLoader calls this only when the activity has no loader with this id yet, so the overlay
	 * is shown and the grid hidden only for a new loader.
	 */
	@Override
	public Loader<List<SDIShopItem>> onCreateLoader(int id, Bundle args) 
	{
		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.GONE);
		return new NewReleaseItemListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<SDIShopItem>> loader, List<SDIShopItem> data) 
	{	
		if (loader != null)
		{
			if (data == null || data.size() == 0)
			{
				// With the count starting at 0, the first and second empty loads raise it to 1 and
				// 2 and start the service. The third stops, hides the overlay and shows the empty
				// grid, so there are at most two automatic fetches per reset.
				if (retryCount >= 2)
				{
					mLoadingRelativeLayout.setVisibility(View.GONE);
					mGridView.setVisibility(View.VISIBLE);
					return;
				}
				
				retryCount++;
				
				Intent i = new Intent(getActivity(), SDINewReleasesUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES");
				getActivity().startService(i);	
			}
			else
			{
				mAdapter.setData(data, true);
				mLoadingRelativeLayout.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<List<SDIShopItem>> loader) 
	{
		// Clears the adapter so it no longer holds the list from the loader being reset.
		mAdapter.setData(null, true);
	}
	
	/**
	 * Static nested class, so it holds no reference to the fragment. loadInBackground reads every
	 * new release from the readable database on the loader's background thread.
	 */
	public static class NewReleaseItemListLoader extends AsyncTaskLoader<List<SDIShopItem>> 
	{
		Activity activity;
		
		public NewReleaseItemListLoader(Activity activity) 
		{
			super(activity);
			this.activity = activity;
		}
		
		@Override
		public List<SDIShopItem> loadInBackground() 
		{
			List<SDIShopItem> items = new ArrayList<SDIShopItem>();
			items = SDINewRelease.getAllNewReleasesAsShopItems(SDIApplication.getApplication().getDbHelper().getReadableDatabase());
			return items;
		}
	
		@Override
		public void deliverResult(List<SDIShopItem> data) 
		{
			super.deliverResult(data);
		}
	
		/**
		 * forceLoad on every start means each start queries the database again rather than
		 * redelivering an earlier result.
		 */
		@Override
		protected void onStartLoading() 
		{
			super.onStartLoading();
			forceLoad();
		}
	}
}
