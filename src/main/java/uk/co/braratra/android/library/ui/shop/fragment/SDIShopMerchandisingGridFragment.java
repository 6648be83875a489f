/*
 * Shows a two-column grid of shop releases fetched from one merchandising URL, with a loading
 * panel and an error panel around it. The URL and title come from a bundle, either the fragment
 * arguments or setMerchandising, and onActivityCreated builds the adapter over the shared releases
 * list. onResume starts a fetch when that list is empty. The fetch callbacks set state and call
 * updateViewVisibility, which picks the visible view. Tapping a card opens the release screen, and
 * onDestroy unsubscribes pending fetches.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSAInsetDecoration;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIResettableListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopMerchandisingGridFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIResettableListFragment, SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle {

	@Inject SDIDataHub mDataHub;

	@BindView(R.id.recyclerview) RecyclerView mRecyclerView;
	@BindView(R.id.loading_layout) View mLoadingLayout;
	@BindView(R.id.empty_release_list) View mErrorLayout;

	private String merchandisingUrl;
	private String title;
	/**
	 * Shared with the adapter built in onActivityCreated; it is cleared and refilled in place,
	 * never replaced, so the adapter keeps seeing the current contents.
	 */
	private List<SDIShopRelease> releases = new ArrayList<SDIShopRelease>();
	private SDIShopReleaseCardAdapter<SDIShopRelease> adapter;

	/**
	 * Stays false until onActivityCreated has wired the views and adapter, which makes
	 * updateViewVisibility return early before then.
	 */
	private boolean activityCreated;
	private JRXSubscriptionPool subscriptions = new JRXSubscriptionPool();

	/**
	 * Three state codes; state holds one of them, starts as loading, and is changed only by
	 * loadMerchandising and its two callbacks.
	 */
	private int loadingState = 0;
	private int loadedState = 1;
	private int errorState = 2;
	private int state = loadingState;

	/**
	 * Used both as the grid span count and by the inset lookup to decide which positions are in
	 * the first and last rows.
	 */
	private int columnCount = 2;

	/* FOR API */

	public void setMerchandising(String merchandisingUrl, String title) {
		Bundle args = new Bundle();
		args.putString("merchandising_url", merchandisingUrl);
		args.putString("title", title);

		// Does not call setArguments, so the values live only in the fields; onCreateView re-reads
		// getArguments and overwrites them only when those arguments hold both keys.
		readArguments(args);
	}

	protected boolean readArguments(Bundle args) {
		boolean success = false;

		// Both keys must be present, otherwise nothing changes and false is returned; a key that
		// is present may still map to null.
		if (args != null && args.containsKey("merchandising_url") && args.containsKey("title")) {
			merchandisingUrl = args.getString("merchandising_url");
			title = args.getString("title");
			success = true;
		}

		return success;
	}

	/* LIFECYCLE */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		readArguments(getArguments());

		View view = inflater.inflate(R.layout.shop_release_recyler_grid_fragment, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (SDIApplication.isDebugging()) {
			JSALogUtil.currentMethod();
		}

		getActivity().setTitle(title);

		// Retaining the instance keeps releases and state across configuration changes, so
		// onResume can redraw the loaded list instead of fetching again.
		setRetainInstance(true);

		adapter = new SDIShopReleaseCardAdapter<SDIShopRelease>(getActivity(), releases, this, SDIRuntimeConfig.SpanConfig.LARGE);

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
		mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {
			@Override
			public Rect getInsets(int position) {
				// Example with spacing 8, two columns and six items: positions 0 and 1 get a top
				// of 16, positions 4 and 5 get a bottom of 16 because they are not below 6 - 2 =
				// 4, and every other edge gets 8.
				int spacing = (int) getResources().getDimension(R.dimen.shop_home_grid_spacing);

				// the first and last rows get a double inset at the outer edge
				return new Rect(spacing,
						spacing * (position < columnCount ? 2 : 1),
						spacing,
						spacing * (position < (adapter.getItemCount() - columnCount) ? 1 : 2));
			}
		}));
		mRecyclerView.setAdapter(adapter);
		adapter.setOnListItemClickListener(this);

		// The error panel starts hidden; showErrorState only fills in its text and retry button,
		// and updateViewVisibility decides when it appears.
		mErrorLayout.setVisibility(View.GONE);
		showErrorState();

		// Set last so that updateViewVisibility ignores any call made before the views and adapter
		// exist.
		activityCreated = true;
	}

	@SuppressWarnings("ConstantConditions")
	private void updateViewVisibility() {

		if (!isAdded() || activityCreated == false || merchandisingUrl == null) {
			return;
		}

		boolean releaseListEmpty = JSAArrayUtil.isEmpty(releases);
		boolean isLoading = state == loadingState;
		boolean isLoaded = state == loadedState;
		boolean inErrorState = state == errorState;

		// The grid shows whenever the list has items, whatever the state. With an empty list, the
		// error panel covers both an empty loaded result and a failure, and since loaded implies
		// not loading, the first term reduces to isLoaded.
		mRecyclerView.setVisibility(releaseListEmpty ? View.GONE : View.VISIBLE);
		mLoadingLayout.setVisibility(releaseListEmpty && isLoading ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(releaseListEmpty && ((!isLoading && isLoaded) || inErrorState) ? View.VISIBLE : View.GONE);
	}

	private void showErrorState() {
		TextView networkErrorText = (TextView) mErrorLayout.findViewById(R.id.error_textview);
		networkErrorText.setVisibility(View.VISIBLE);
		networkErrorText.setText(R.string.network_error_please_reconnect_and_try_again);

		Button networkErrorRetryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
		networkErrorRetryButton.setVisibility(View.VISIBLE);
		networkErrorRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry starts a fresh fetch, which switches the empty view back to the loading
				// panel.
				loadMerchandising();
			}
		});
	}

	private void loadMerchandising() {
		// With no URL nothing is fetched and state is left as it was.
		if (merchandisingUrl != null) {
			state = loadingState;
			updateViewVisibility();

			// The fetch runs on the IO scheduler and delivers on the main thread, so both
			// callbacks may touch views; the pool holds the subscription so onDestroy can cancel
			// it.
			subscriptions.subscribe(mDataHub
					.getMerchandisingContent(merchandisingUrl)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread()),
					new Action1<SDISectionData>() {
						@Override
						public void call(SDISectionData merchandisingObject) {
							// Contents are replaced rather than appended, so a repeated load does
							// not duplicate releases.
							releases.clear();
							releases.addAll(merchandisingObject.getReleases());
							adapter.notifyDataSetChanged();

							state = loadedState;
							updateViewVisibility();
						}
					},
					new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							if (SDIApplication.isDebugging()) {
								throwable.printStackTrace();
							}

							state = errorState;
							updateViewVisibility();
						}
					});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// An empty list, including after a failed fetch, triggers a new fetch; a retained instance
		// that already has data only redraws.
		if (releases.isEmpty()) {
			loadMerchandising();
		} else {
			refreshAdapter();
		}
		updateViewVisibility();
	}

	public void refresh() {
		// Do nothing
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels outstanding fetches so their callbacks stop running against a destroyed
		// fragment.
		subscriptions.unsubscribe();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* EVENTS */

	private void refreshAdapter() {
		// Skipped when detached; the adapter exists only after onActivityCreated.
		if (!isAdded()) {
			return;
		}

		adapter.notifyDataSetChanged();
	}

	/* LISTENER */

	@Override
	public void onListItemClick(View v, int position) {
		SDIShopRelease release = adapter.getItem(position);
		// Can be null when the position has no laid-out holder; onRowClick does not use it.
		RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(position);

		onRowClick(release, holder);
	}

	public void onRowClick(final SDIShopRelease release, RecyclerView.ViewHolder holder) {
		trackRelease(release);
		SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(release), "up_home_finish");
	}

	private void trackRelease(SDIShopRelease release) {
	}

	@Override
	public void onBuyClick(SDIShopRelease release) {
	}

	@Override
	public String getTitle(Context context) {
		// Lets a pager ask for the title before onCreateView has read the arguments; an unset
		// title comes back as an empty string, never null.
		if (title == null) {
			readArguments(getArguments());
		}

		return title != null ? title : "";
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		refresh();
	}

	/* INTERFACE */

	public static interface FragmentConfigurator {

	}

}
