/*
 * Lists the artist results of a shop search whose data and error state belong to
 * SDIShopSearchActivity. On creation the fragment copies the activity's current results and error
 * id, then shows the list, the error layout or a loading spinner. A receiver registered on the
 * application context reacts to search broadcasts: started clears the list and shows the spinner,
 * and finished loads a fresh copy of the results or shows the error. The error layout is also the
 * list's empty view, and its retry button asks the activity to search again. Clicking a row opens
 * that artist's release and track lists.
 */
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
import uk.co.braratra.android.library.ui.SDIShopArtistReleaseTrackListsActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.SDISearchResultAdapter;
import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;

public class SDIShopSearchArtistListFragment extends ListFragment {
	
	private SDIShopSearchActivity mFragmentActivity;
	private BroadcastReceiver mSearchReceiver;
	
	/**
	 * A shallow clone of the activity's list, so the adapter holds its own list instance while
	 * sharing the item objects.
	 */
	private List<SDISearchResultItem> mArtistResultItems = new ArrayList<SDISearchResultItem>();
	private SDISearchResultAdapter mAdapter;
	private LinearLayout mErrorLayout;
	private RelativeLayout mLoadingRelativeLayout;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With a retained instance, a config change skips onDestroy, so the receiver field
		// survives and the null guard in registerReceiver stops a second registration.
		setRetainInstance(true);
		mFragmentActivity = (SDIShopSearchActivity)getActivity();
		
		mLoadingRelativeLayout = (RelativeLayout)getView().findViewById(R.id.loading_layout);
		
		getListView().setEmptyView(getView().findViewById(R.id.empty_artist_list));
		// Because this layout is the empty view, the list view shows it by itself whenever the
		// adapter has no rows.
		mErrorLayout = (LinearLayout)getListView().getEmptyView();
		
		if (mFragmentActivity.getmArtistResultItems().size() != 0) {
			// The cast requires the activity to keep its results in an ArrayList.
			mArtistResultItems = (List<SDISearchResultItem>)(((ArrayList<SDISearchResultItem>)mFragmentActivity.getmArtistResultItems()).clone());
		}
		mAdapter = new SDISearchResultAdapter(mFragmentActivity, this, R.id.artist_listview, mArtistResultItems, "QUERY_TYPE_STORE");
		getListView().setAdapter(mAdapter);
		
		// The activity stores an error as a string resource id, and 0 means no error. With no
		// error and no results yet, the spinner shows until the finished broadcast arrives.
		if (mFragmentActivity.getmArtistSearchResultError() != 0) {
			populateErrorLayout(mFragmentActivity.getmArtistSearchResultError());
		}
		else {
			if (mFragmentActivity.getmArtistResultItems().size() == 0) {
				if (mFragmentActivity.getmArtistSearchResultError() == 0) {
					mLoadingRelativeLayout.setVisibility(View.VISIBLE);
				}
				else {
					populateErrorLayout(mFragmentActivity.getmArtistSearchResultError());
				}
			}
		}
		
		registerReceiver();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_search_artistlist_fragment, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// start Flurry session
		FlurryAgent.onStartSession(getActivity(), getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();

		// stop Flurry session
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row is looked up in the activity's current list by position, not in the adapter's
		// copy.
		SDISearchResultItem result = (SDISearchResultItem) mFragmentActivity.getmArtistResultItems().get(position);
		Intent i = new Intent(mFragmentActivity, SDIShopArtistReleaseTrackListsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("ARTIST_SDIID_EXTRA", result.getArtistSdiId());
		i.putExtra("ARTIST_NAME_EXTRA", result.getReleaseTitleOrArtistName());
		// HOME_RUNNING defaults to true, so the switching-back extra is added unless that
		// preference is stored as false.
		if (SDIApplication.getApplication().getPrivateSharedPreferences().getBoolean("HOME_RUNNING", true)) {
			i.putExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", true);
		}
		startActivity(i);

	}

	@Override
	public void onDestroy() {
		if (mSearchReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mSearchReceiver);
		}
		super.onDestroy();
	}


		private void registerReceiver(){
			if (mSearchReceiver == null) {
				mSearchReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// A new search empties the adapter and hides any old error before the
						// spinner shows.
						if (intent.getAction().equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED")) {
							mAdapter.setData(new ArrayList<SDISearchResultItem>());
							mAdapter.notifyDataSetChanged();
							mErrorLayout.setVisibility(View.GONE);
							mLoadingRelativeLayout.setVisibility(View.VISIBLE);

						} else if (intent.getAction().equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED")) {
							mLoadingRelativeLayout.setVisibility(View.GONE);
							final int errorResId = mFragmentActivity.getmArtistSearchResultError();
							if (errorResId == 0) {
								// A fresh clone each time keeps the adapter's list separate from
								// the one the activity goes on filling.
								mAdapter.setData((List<SDISearchResultItem>)(((ArrayList<SDISearchResultItem>)mFragmentActivity.getmArtistResultItems()).clone()));
								mAdapter.notifyDataSetChanged();
							}
							else {
								populateErrorLayout(errorResId);
								
							}
						}
					}
				};
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED");
				iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED");
				SDIApplication.getApplication().getApplicationContext().registerReceiver(mSearchReceiver, iFilter);
			}
		}
		
		private void populateErrorLayout(int errorResId) {
			mErrorLayout.setVisibility(View.VISIBLE);
			final TextView t = (TextView)mErrorLayout.findViewById(R.id.error_textview);
			t.setText(errorResId);
			t.setVisibility(View.VISIBLE);
			// The no-results message gets no retry button. Every other error shows one that hides
			// the error views and calls startArtistSearch on the activity.
			if (errorResId != R.string.sorry_your_search_returned_no_results) {
				final Button b = (Button)mErrorLayout.findViewById(R.id.retry_button);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mErrorLayout.setVisibility(View.GONE);
						mFragmentActivity.startArtistSearch();
						t.setVisibility(View.GONE);
						b.setVisibility(View.GONE);
					}
				});
				b.setVisibility(View.VISIBLE);
			}
		}

}
