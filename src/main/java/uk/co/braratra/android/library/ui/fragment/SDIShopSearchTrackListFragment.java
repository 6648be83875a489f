package uk.co.braratra.android.library.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultAdapter;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * Fragment to list all the tracks returned in a search performed by an
 * {@link uk.co.braratra.android.library.ui.SDIShopSearchActivity}.
 */
public class SDIShopSearchTrackListFragment extends ListFragment {

	private SDISearchResultAdapter mAdapter;
	private SDIShopSearchActivity mFragmentActivity;
	private LinearLayout mErrorLayout;
	private RelativeLayout mLoadingRelativeLayout;
	private BroadcastReceiver mSearchReceiver;
	/**
	 * The adapter is built over this list, and later result updates replace the adapter's data
	 * with clones.
	 */
	private List<SDISearchResultItem> mTrackResultItems = new ArrayList<SDISearchResultItem>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Tell Android to retain this for global state across config changes.
		setRetainInstance(true);

		// The cast assumes the host is always an SDIShopSearchActivity.
		mFragmentActivity = (SDIShopSearchActivity) getActivity();
		mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

		/*
		 * Add the empty layout and retrieve its View.
		 */
		getListView().setEmptyView(getView().findViewById(R.id.empty_track_list));
		// The empty view also serves as the error layout and shows automatically whenever the
		// adapter holds no rows.
		mErrorLayout = (LinearLayout) getListView().getEmptyView();

		/*
		 * Check to see if there are any results in the global state. If there
		 * are, take a copy of them for the list.
		 */
		if (mFragmentActivity.getmTrackResultItems().size() != 0) {

			// The clone keeps later changes to the activity's list from affecting the rows shown
			// here; the item objects themselves are shared.
			@SuppressWarnings("unchecked")
            List<SDISearchResultItem> deepCopyResults = (List<SDISearchResultItem>) mFragmentActivity.getmTrackResultItems().clone();
            mTrackResultItems = deepCopyResults;
		}

        /*
         * Add the results from the global state to the adapter and add the
         * adapter to the list view.
         */
        mAdapter = new SDISearchResultAdapter(mFragmentActivity, this, R.id.track_listview, mTrackResultItems,
                "QUERY_TYPE_STORE");
        getListView().setAdapter(mAdapter);

		/*
		 * Populate the error layout if there is a value
		 */
		if (mFragmentActivity.getmTrackSearchResultError() != 0) {
			populateErrorLayout(mFragmentActivity.getmTrackSearchResultError());
		} else {
			/*
			 * If there are no results in the global state then show the loading
			 * progress animation. This can occur when the user enters a really
			 * long query on a low bandwidth connection and checks the product
			 * lists whilst the search is still running.
			 */
			if (mFragmentActivity.getmTrackResultItems().size() == 0) {
				// This check is always true here, because a nonzero error was already handled by
				// the branch above, so the else branch never runs.
				if (mFragmentActivity.getmTrackSearchResultError() == 0) {
					mLoadingRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					populateErrorLayout(mFragmentActivity.getmTrackSearchResultError());
				}
			}

		}

		registerReceiver();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_search_tracklist_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent i = new Intent(mFragmentActivity, SDIShopReleaseActivity.class);

		/*
		 * Add all the required extras.
		 */
		SDISearchResultItem item = mFragmentActivity.getmTrackResultItems().get(position);
		i.putExtra("RELEASE_SDIID", item.getReleaseSdiId());
		i.putExtra("RELEASE_TITLE", item.getReleaseTitleOrArtistName());
		i.putExtra("RELEASE_VERSION", item.getReleaseVersion());
		i.putExtra("RELEASE_COVER_URL", item.getReleaseImageUrl());
		i.putExtra("RELEASE_ARTIST_NAME", item.getArtistName());
		i.putExtra("RELEASE_ARTIST_SDIID", item.getArtistSdiId());
		i.putExtra("EXTRA_TRACK_SDIID", item.getSdiId());

		startActivity(i);

	}

	@Override
	public void onDestroy() {
		if (mSearchReceiver != null) {
            // The receiver must be unregistered on the application context it was registered with,
            // or it leaks past the fragment.
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mSearchReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Registers the receiver to listen for track search started or finished
	 * broadcasts.
	 */
	private void registerReceiver() {
		// This guard prevents a second registration when a retained instance runs
		// onActivityCreated again.
		if (mSearchReceiver == null) {
			/*
			 * Set up the receiver and filter for the track search intents.
			 */
			mSearchReceiver = new BroadcastReceiver() {
				@SuppressWarnings("unchecked")
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("uk.co.braratra.android.intent.action.TRACK_SEARCH_STARTED")) {
						/*
						 * Prepare for showing the progress animation
						 */
						mAdapter.setData(new ArrayList<SDISearchResultItem>());
						mAdapter.notifyDataSetChanged();
						// Hiding the error layout keeps the empty list from showing a stale error
						// beneath the loading animation.
						mErrorLayout.setVisibility(LinearLayout.GONE);
						mLoadingRelativeLayout.setVisibility(View.VISIBLE);
					} else if (intent.getAction().equals("uk.co.braratra.android.intent.action.TRACK_SEARCH_FINISHED")) {
						/*
						 * Hide the progress animation and populate the list
						 * with the returned results, or show the error if there
						 * is one.
						 */
						mLoadingRelativeLayout.setVisibility(View.GONE);
						// A value of 0 means success; a nonzero value is a string resource id for
						// the error.
						int errorResId = mFragmentActivity.getmTrackSearchResultError();
						if (errorResId == 0) {
							mAdapter.setData((List<SDISearchResultItem>) mFragmentActivity.getmTrackResultItems().clone());
							mAdapter.notifyDataSetChanged();
						} else {
							populateErrorLayout(errorResId);
						}
					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.intent.action.TRACK_SEARCH_STARTED");
			iFilter.addAction("uk.co.braratra.android.intent.action.TRACK_SEARCH_FINISHED");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mSearchReceiver, iFilter);
		}
	}

	/**
	 * Method to populate an error layout in the event that a network error
	 * occurs when attempting to query the search API endpoints. Allows a user
	 * to attempt a retry.
	 * 
	 * @param errorResId
	 *            the resource id of the string containing an appropriate error
	 *            message
	 */
	private void populateErrorLayout(int errorResId) {
		/*
		 * Show the error layout. If there is a network connection issue then add
		 * a retry button and a suitable error message. If no results were found
		 * for the query entered, then populate the layout with an error message
		 * saying this.
		 */
		mErrorLayout.setVisibility(LinearLayout.VISIBLE);
		final TextView t = (TextView) mErrorLayout.findViewById(R.id.error_textview);
		t.setText(errorResId);
		t.setVisibility(View.VISIBLE);
		// A search with no results gets no retry button, since retrying the same query cannot
		// change the outcome.
		if (errorResId != R.string.sorry_your_search_returned_no_results) {
			final Button b = (Button) mErrorLayout.findViewById(R.id.retry_button);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/*
					 * Hide the error layout and restart the track search.
					 */
					mErrorLayout.setVisibility(LinearLayout.GONE);
					// The activity restarts the search, whose started and finished broadcasts then
					// drive the loading and results display.
					mFragmentActivity.startTrackSearch();
					t.setVisibility(View.GONE);
					b.setVisibility(View.GONE);
				}
			});
			b.setVisibility(View.VISIBLE);
		}
	}
}
