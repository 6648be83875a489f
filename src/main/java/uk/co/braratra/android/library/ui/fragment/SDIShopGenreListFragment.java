/*
 * Shows a sorted, scrollable list of genres from the data hub, with loading and error panels, and
 * opens a genre's release and artist lists on tap. onCreateView binds the views. onActivityCreated
 * sets up the action bar, adapter, recycler view and fast scroller, then starts a load.
 * updateGenres sets mLoading and subscribes on an IO thread, delivering results on the main thread
 * into the shared mGenres list that the adapter reads. updateView derives panel visibility from
 * mLoading and whether mGenres has items, and onDestroy releases the subscription pool.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.helper.SDIGenreListAdapter;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class SDIShopGenreListFragment extends SDIBaseDaggerFragment implements JSACustomArrayRecyclerAdapter.OnListItemClickListener
{
	private static final String TAG = "SDIShopGenreListFragmen";

	/**
	 * These are filled by the inject adapter before use: mDataHub supplies genres, mLogger records
	 * load errors and mAnalyticsTracker records the page view.
	 */
	@Inject SDIApplicationModel mModel;
	@Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;
	@Inject SDIDataHub mDataHub;
	@Inject JSALogger mLogger;

	/**
	 * The view binding fills these from the inflated layout in onCreateView, with the error panel
	 * found under the empty_release_list id.
	 */
	protected RecyclerView mRecyclerView;
	protected View mErrorLayout;
	protected View mLoadingLayout;
	protected VerticalRecyclerViewFastScroller mFastScroller;
	protected SDISimpleSectionTitleIndicator mSectionTitleIndicator;

	private SDIGenreListAdapter mAdapter;
	/**
	 * Collects the genre subscriptions so that onDestroy can unsubscribe them together.
	 */
	private final JRXSubscriptionPool mPool = new JRXSubscriptionPool();
	/**
	 * The adapter wraps this same list object, so onNext changes it in place and then notifies the
	 * adapter instead of replacing the list.
	 */
	private final List<SDIGenre> mGenres = new ArrayList<>();
	private boolean mLoading;
	/**
	 * Set only at the end of onActivityCreated, so the updateView call inside the first
	 * updateGenres returns early and onStart does the first real refresh.
	 */
	private boolean mViewsInitialised;

	public static SDIShopGenreListFragment newInstance()
	{
		return new SDIShopGenreListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.shop_genre_list_fragment, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes, so mGenres and mPool survive a
		// rotation.
		setRetainInstance(true);

		final SDIBaseNavigationDrawerFragment.DrawerFragmentListener listener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener) getActivity();
		// Without a view or a support action bar, no adapter is made and no load starts.
		if (getView() == null) {
			return;
		}

		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.genres);

		listener.syncDrawerState();

		// The adapter reads mGenres directly and reports row taps to onListItemClick.
		mAdapter = new SDIGenreListAdapter(getActivity(), R.layout.genre_row, mGenres);
		mAdapter.setOnListItemClickListener(this);

		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mAdapter);

		// The fast scroller follows the recycler's scroll events and shows section titles in the
		// indicator.
		mFastScroller.setRecyclerView(mRecyclerView);
		mRecyclerView.addOnScrollListener(mFastScroller.getOnScrollListener());
		mFastScroller.setSectionIndicator(mSectionTitleIndicator);

		// Sets the error text and retry handler before the first load, so the retry button works
		// whenever the error panel appears.
		updateErrorLayout();
		updateGenres();
		mViewsInitialised = true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Refreshes panel visibility on each start, and does nothing before the views are
		// initialised.
		updateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAnalyticsTracker.trackPageView("Shop genres");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels pending genre loads so no callback reaches the fragment after it is destroyed.
		mPool.unsubscribe();
	}

	private void updateView()
	{
		if (!isAdded() || !mViewsInitialised) {
			return;
		}

		final boolean genresPopulated = !JSAArrayUtil.isEmpty(mGenres);
		// With genres present, both panels are GONE. If the list is empty and loading, only the
		// loading panel shows; if it is empty and not loading, only the error panel shows. The
		// recycler itself is never hidden here.
		mLoadingLayout.setVisibility(genresPopulated ? View.GONE : mLoading ? View.VISIBLE : View.GONE);
		mErrorLayout.setVisibility(genresPopulated ? View.GONE : mLoading ? View.GONE : View.VISIBLE);
		if (mErrorLayout.getVisibility() == View.VISIBLE) {
			updateErrorLayout();
		}
	}

	private void updateErrorLayout()
	{
		final TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
		errorTextView.setText(R.string.connectivity_lost_try_again);
		errorTextView.setVisibility(View.VISIBLE);

		final Button retryButton = (Button) mErrorLayout.findViewById(R.id.retry_button);
		retryButton.setVisibility(View.VISIBLE);
		// Each tap calls updateGenres, which sets mLoading again and starts another load.
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateGenres();
			}
		});
	}

	@Override
	public void onListItemClick(View view, int position)
	{
		// The position indexes mGenres, which matches the adapter's rows because both share one
		// list.
		final SDIGenre genre = mGenres.get(position);
		if (genre != null) {
			SDIShopGenreReleaseArtistListsActivity.startActivity(getActivity(), genre.getName(), genre.getSdiId());
		}
	}

	private void updateGenres()
	{
		mLoading = true;
		updateView();
		// The fetch runs on an IO thread and the callbacks arrive on the main thread, so the
		// observer can touch views and mGenres directly.
		final Observable<? extends List<? extends SDIGenre>> observable = mDataHub.getGenres().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.toObservable();
		mPool.subscribe(observable, new Observer<List<? extends SDIGenre>>() {
			@Override
			public void onCompleted() {
				// Both completion and error clear mLoading. updateView then shows the list, or the
				// error panel if mGenres is still empty, so an error after an earlier success
				// keeps the old rows.
				mLoading = false;
				updateView();
			}

			@Override
			public void onError(Throwable e) {
				mLogger.e(TAG, "error updating genres", e);
				mLoading = false;
				updateView();
			}

			@Override
			public void onNext(List<? extends SDIGenre> genres) {
				// Drops null genres and sorts by SDIGenre's natural order before replacing the
				// contents; for example, three genres with one null leave two sorted rows.
				final List<SDIGenre> filteredGenres = JSAArrayUtil.filter(genres, new JSAFilterUtil.NonNullFilterFunction());
				Collections.sort(filteredGenres);
				mGenres.clear();
				mGenres.addAll(filteredGenres);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
}
