/*
 * Shows chart releases read from the local database through ChartReleaseListLoader (loader id 12),
 * with SDIChartReleasesUpdateService fetching them from the network. The loader loads on start and
 * again whenever a COMPLETED or FAILED fetch broadcast arrives on the application context. A null
 * or empty result restarts the service up to two times, tracked in retryCount, before an error
 * layout with a retry button appears. Tapping a row opens SDIShopReleaseActivity with that
 * release's fields as extras. Activity results go to SDIShopHelper, which can ask for every row's
 * buy-in-progress flag to be cleared.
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
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.service.SDIChartReleasesUpdateService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIChartReleaseListAdapter;

/**
 * Shows the list of chart releases from the shop.
 */
public class SDIShopChartsReleaseListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SDIChartRelease>> {

	private FragmentActivity mFragmentActivity;
	/**
	 * Given to the adapter at construction; onListItemClick and hideBuyProgresses read releases
	 * from this list.
	 */
	private List<SDIChartRelease> mTopReleaseListItems = new ArrayList<SDIChartRelease>();
	private SDIChartReleaseListAdapter mReleaseListAdapter;
	private RelativeLayout mLoadingRelativeLayout;
	private LinearLayout mErrorLinearLayout;
	/**
	 * Registered on the application context rather than a LocalBroadcastManager, so it receives
	 * system-wide broadcasts with the filtered actions.
	 */
	private BroadcastReceiver mChartReleasesUpdateReceiver = null;
	private Loader<List<SDIChartRelease>> mLoader;
	/**
	 * Counts service restarts after empty loads and is never reset, not even by the retry button.
	 */
	private int retryCount = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mFragmentActivity = getActivity();
		mReleaseListAdapter = new SDIChartReleaseListAdapter(this, R.layout.chart_release_row, mTopReleaseListItems, SDIApplication.getApplication().getDisplayDensity(), getListView());
		getListView().setAdapter(mReleaseListAdapter);

		mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
		mErrorLinearLayout = (LinearLayout) getView().findViewById(R.id.error_layout);
		
		registerChartReleaseUpdateReceiver();

		// initLoader reuses an existing loader with id 12 on the activity's manager, or else calls
		// onCreateLoader.
		mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(12, null, this);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shop_charts_releaselist_fragment, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		if ( null != mChartReleasesUpdateReceiver ) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mChartReleasesUpdateReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Let the shop helper handle results returned to this fragment
		boolean hideBuyProgresses = SDIShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);
		if ( hideBuyProgresses ) {
			hideBuyProgresses();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Pass release through to activity
		SDIChartRelease chartRelease = mTopReleaseListItems.get(position);
		Intent i = new Intent(mFragmentActivity, SDIShopReleaseActivity.class);
		i.putExtra("RELEASE_TITLE", chartRelease.getTitle());
		i.putExtra("RELEASE_VERSION", chartRelease.getVersion());
		i.putExtra("RELEASE_ARTIST_SDIID", chartRelease.getArtistSdiId());
		i.putExtra("RELEASE_ARTIST_NAME", chartRelease.getArtistName());
		i.putExtra("RELEASE_COVER_URL", chartRelease.getCoverUrl());
		i.putExtra("RELEASE_SDIID", chartRelease.getSdiId());
		i.putExtra("RELEASE_DATE", chartRelease.getReleaseDate());
		i.putExtra("RELEASE_PRICE", chartRelease.getPrice());
		i.putExtra("RELEASE_FORMATTED_PRICE", chartRelease.getFormattedPrice());
		startActivity(i);
	}

	/**
	 * Hides all buy progresses
	 */
	private void hideBuyProgresses() {
		for ( SDIChartRelease release : mTopReleaseListItems ) {
			release.setBuySelected(false);
		}
		
		// The adapter must redraw so the cleared buy flags are reflected in the visible rows.
		mReleaseListAdapter.notifyDataSetChanged();
	}

	private void registerChartReleaseUpdateReceiver() {
		
		if ( null == mChartReleasesUpdateReceiver ) {
			mChartReleasesUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ( action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_RELEASES") ) { 
						// onContentChanged makes a started loader reload from the database, which
						// then calls onLoadFinished with the new rows.
						mLoader.onContentChanged();
					} else if ( action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_RELEASES")) {
						// The loading overlay appears only when nothing is listed yet, so existing
						// rows stay visible during a refresh.
						if ( mTopReleaseListItems == null || mTopReleaseListItems.size() == 0 ) {
							mLoadingRelativeLayout.setVisibility(View.VISIBLE);	
						}
					} else if ( action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_RELEASES")) { 
						// A failed fetch also reloads, so onLoadFinished decides between retrying
						// and showing the error from whatever the database holds.
						mLoader.onContentChanged();
					}
				}
			};
			
			IntentFilter iFilter = new IntentFilter();	
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_CHART_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_CHART_RELEASES");
			iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_CHART_RELEASES");
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mChartReleasesUpdateReceiver, iFilter);
		}
	}

	/**
	 * result is a string resource id shown in the error text.
	 */
	private void populateEmptyLayout( int result) {
		
		mErrorLinearLayout.setVisibility(View.VISIBLE);
		final TextView t = ((TextView) mErrorLinearLayout.findViewById(R.id.error_textview));
		t.setText(result);
		t.setVisibility(View.VISIBLE);
		final Button b = (Button) mErrorLinearLayout.findViewById(R.id.retry_button);
		
		b.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button hides the error and restarts the fetch; the next broadcast
				// reloads the list.
				mErrorLinearLayout.setVisibility(View.GONE);
				// Start update service to fetch chart releases again
				Intent i = new Intent(mFragmentActivity, SDIChartReleasesUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTRELEASES");
				mFragmentActivity.startService(i);
				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);
			}
		});
		b.setVisibility(View.VISIBLE);
	}

	@Override
	public Loader<List<SDIChartRelease>> onCreateLoader(int id, Bundle args) {
		mFragmentActivity.setProgressBarIndeterminateVisibility(true);
		// The loading overlay stays visible until onLoadFinished hides it.
		mLoadingRelativeLayout.setVisibility(View.VISIBLE);
		return new ChartReleaseListLoader(mFragmentActivity);
	}

	@Override
	public void onLoadFinished(Loader<List<SDIChartRelease>> loader, List<SDIChartRelease> data) {
		// Java groups this as (id 12 and null data) or (empty data). For example, retryCount 0
		// becomes 1 and 1 becomes 2 with a restart each time, and at 2 the error shows.
		if(loader.getId() == 12 && data == null || data.size() ==0){
			if(retryCount >= 2){
				populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
				mFragmentActivity.setProgressBarIndeterminateVisibility(false);
				mLoadingRelativeLayout.setVisibility(View.GONE);
			}else{
				retryCount++;
				Intent i = new Intent(mFragmentActivity , SDIChartReleasesUpdateService.class);
				i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_CHARTRELEASES");
				mFragmentActivity.startService(i);
			}
		}else{
			// A non-empty result goes to the adapter and both loading indicators are hidden.
			mReleaseListAdapter.setData(data);
			mFragmentActivity.setProgressBarIndeterminateVisibility(false);
			mLoadingRelativeLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SDIChartRelease>> loader) {
		// Clears the adapter so it keeps no rows from a loader that is being reset.
		mReleaseListAdapter.setData(null);
	}

	/**
	 * Static, so the loader holds no reference to the fragment, only to the activity passed in.
	 */
	public static class ChartReleaseListLoader extends AsyncTaskLoader<List<SDIChartRelease>> {
		Activity activity;
		public ChartReleaseListLoader(Activity activity) {
			super(activity);
			this.activity = activity;
		}

		@Override
		public List<SDIChartRelease> loadInBackground() {
			// Runs on the loader's background thread and reads every chart release from a readable
			// database.
			List<SDIChartRelease> topReleaseListItems = SDIChartRelease.getAllChartReleases(SDIApplication.getApplication().getDbHelper().getReadableDatabase());
			return topReleaseListItems;
		}

		@Override
		public void deliverResult(List<SDIChartRelease> data) {
			super.deliverResult(data);
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// forceLoad on every start means each start queries the database again, with no cached
			// result reused.
			forceLoad();
		}

	}

}
