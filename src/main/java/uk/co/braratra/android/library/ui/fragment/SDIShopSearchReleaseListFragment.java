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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultAdapter;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

/**
 * Fragment to list all the releases returned in a search performed by a {@link uk.co.braratra.android.library.ui.SDIShopSearchActivity}.
 */
public class SDIShopSearchReleaseListFragment extends ListFragment {

	/**
	 * The adapter is built over mReleaseResultItems, so this list and the adapter's data must stay
	 * the same object for hideBuyProgresses and the item click listener to see what is shown.
	 */
	private SDISearchResultAdapter mAdapter;

	private SDIShopSearchActivity mFragmentActivity;
	private LinearLayout mErrorLayout;
	private RelativeLayout mLoadingRelativeLayout;
	private BroadcastReceiver mSearchReceiver;

	/**
	 * Starts empty so the adapter always has a list, even when the activity holds no results yet.
	 */
	private List<SDISearchResultItem> mReleaseResultItems = new ArrayList<SDISearchResultItem>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Tell Android to retain this for global state across config changes.
		setRetainInstance(true);

		// The cast assumes this fragment is only ever attached to an SDIShopSearchActivity; any
		// other host throws ClassCastException here.
		mFragmentActivity = (SDIShopSearchActivity) getActivity();
		mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);

		/*
		 * Add the empty layout and retrieve its View.
		 */
		getListView().setEmptyView(getView().findViewById(R.id.empty_release_list));
		// The empty view doubles as the error layout, so it appears whenever the adapter is empty
		// and is hidden again by setting it GONE.
		mErrorLayout = (LinearLayout) getListView().getEmptyView();

		/*
		 * Check to see if there are any results in the global state. If there
		 * are, take a copy of them for the list.
		 */

		if (mFragmentActivity.getmReleaseResultItems().size() != 0) {

			// The activity's list is cloned so that later changes to it do not alter the rows
			// shown here; clone copies the list but shares the item objects.
			@SuppressWarnings("unchecked")
            List<SDISearchResultItem> deepCopyResults = (List<SDISearchResultItem>) mFragmentActivity.getmReleaseResultItems().clone();
			mReleaseResultItems = deepCopyResults;
		}
        
        mAdapter = new SDISearchResultAdapter(mFragmentActivity, this, R.id.release_listview, mReleaseResultItems,
                "QUERY_TYPE_STORE");
        
        getListView().setAdapter(mAdapter);

		/*
		 * Populate the error layout if there is a value
		 */
		if (mFragmentActivity.getmReleaseSearchResultError() != 0) {
			// An error recorded before this fragment was created is shown at once rather than
			// waiting for the next finished broadcast.
			populateErrorLayout(mFragmentActivity.getmReleaseSearchResultError());
		} else {
			/*
			 * If there are no results in the global state then show the loading
			 * progress animation. This can occur when the user enters a really
			 * long query on a low bandwidth connection checks the product lists
			 * whilst the search is still running. 
			 */
			if (mReleaseResultItems.size() == 0) {
				// No error and no results means the search is presumably still running; the
				// finished broadcast hides this again.
				mLoadingRelativeLayout.setVisibility(View.VISIBLE);
			}

		}

		// Registration happens after the adapter and layouts exist, because the receiver uses all
		// three as soon as a broadcast arrives.
		registerReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_search_releaselist_fragment, container, false);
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
	public void onDestroy() {
		if (mSearchReceiver != null) {
			// The receiver was registered on the application context, so it must be unregistered
			// on that same context; otherwise it outlives the fragment and keeps receiving.
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mSearchReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Registers the receiver to listen for release search started or finished
	 * broadcasts.
	 */
	private void registerReceiver() {
		// The null check keeps a retained instance from registering a second receiver when
		// onActivityCreated runs again after a configuration change.
		if (mSearchReceiver == null) {
			/*
			 * Set up the receiver and filter for the release search intents.
			 */
			mSearchReceiver = new BroadcastReceiver() {
				@SuppressWarnings("unchecked")
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED")) {
						/*
						 * Prepare for showing the progress animation
						 */
						mAdapter.setData(new ArrayList<SDISearchResultItem>());
						// Clearing the data makes the list empty, which would also show the empty
						// view; it is hidden on the next line so only the loading layout appears.
						mAdapter.notifyDataSetChanged();
						mErrorLayout.setVisibility(LinearLayout.GONE);
						mLoadingRelativeLayout.setVisibility(View.VISIBLE);
					} else if (intent.getAction().equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED")) {
						/*
						 * Hide the progress animation and populate the list
						 * with the returned results, or show the error if there
						 * is one.
						 */
						mLoadingRelativeLayout.setVisibility(View.GONE);
						// An extra of 0 means success; any other value is taken as a string
						// resource id for the error message.
						int errorResId = intent.getIntExtra("EXTRA_SEARCH_ERROR", 0);
						if (errorResId == 0) {
							// setData receives a fresh clone, so mReleaseResultItems may no longer
							// be the list the adapter shows, and hideBuyProgresses and item clicks
							// read mReleaseResultItems.
							mAdapter.setData((List<SDISearchResultItem>) mFragmentActivity.getmReleaseResultItems().clone());
							mAdapter.notifyDataSetChanged();
						} else {
							populateErrorLayout(errorResId);
						}

					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED");
			iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED");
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
		// The no-results message gets no retry button because repeating the same query would give
		// the same answer.
		if (errorResId != R.string.sorry_your_search_returned_no_results) {
			final Button b = (Button) mErrorLayout.findViewById(R.id.retry_button);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/*
					 * Hide the error layout and restart the release search.
					 */
					mErrorLayout.setVisibility(LinearLayout.GONE);
					// The text and button are hidden in addition to the layout, so a later error
					// without retry does not leave a stale retry button visible.
					mFragmentActivity.startReleaseSearch();
					t.setVisibility(View.GONE);
					b.setVisibility(View.GONE);
				}
			});
			b.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The helper's return value decides whether the buy progress indicators are reset.
		boolean hideBuyProgresses = SDIShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);

		if (hideBuyProgresses) {

			hideBuyProgresses();

		}

	}

	private void hideBuyProgresses() {

		/*
		 * Hide all the Buy progress wheels.
		 */

		for (SDISearchResultItem item : mReleaseResultItems) {

			item.setBuySelected(false);

		}

		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Click listener for a release item. Opens the
	 * {@link uk.co.braratra.android.library.ui.SDIShopReleaseActivity} for
	 * the release at the given position.
	 */
	public class OnReleaseItemClickListener implements View.OnClickListener {

		int position;

		public OnReleaseItemClickListener(int position) {
			// The position is fixed when the listener is created, so it must be recreated whenever
			// the row is rebound to another item.
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			SDISearchResultItem result = mReleaseResultItems.get(position);

			Intent i = new Intent(mFragmentActivity, SDIShopReleaseActivity.class);

			i.putExtra("RELEASE_TITLE", result.getTitleOrName());
			i.putExtra("RELEASE_VERSION", result.getReleaseVersion());
			i.putExtra("RELEASE_ARTIST_SDIID", result.getArtistSdiId());
			i.putExtra("RELEASE_ARTIST_NAME", result.getReleaseTitleOrArtistName());
			i.putExtra("RELEASE_COVER_URL", result.getReleaseImageUrl());
			i.putExtra("RELEASE_SDIID", result.getReleaseSdiId());
			i.putExtra("RELEASE_DATE", result.getReleaseDate());
			i.putExtra("RELEASE_PRICE", result.getPrice());
			i.putExtra("RELEASE_FORMATTED_PRICE", result.getFormattedPrice());
			startActivity(i);

		}

	}

}
