/*
 * Shows an artist's top tracks in a RecyclerView, with a fixed header row merged in front of the
 * track list, and lets the user buy a track. onCreateView inflates the layout and header,
 * onActivityCreated builds the adapters and sets mViewsInitialised, and onResume starts the inner
 * async task when the state is UNINITIALISED. The task callbacks move mFragmentState through
 * LOADING to LOADED or ERROR and call updateView, which maps that state to the loading, empty and
 * error views. A purchase stores the chosen track in mCurrentPurchaseItem, picks a package
 * directly or through a dialog, then fills the basket and attempts the purchase.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSAMergeRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.decorator.JSADividerDecoration;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIChartTrack;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIChartTrackRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopArtistTrackListFragment extends SDIBaseDaggerFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener,
																					 SDIChartTrackRecyclerAdapter.AdapterListener, JSACustomArrayRecyclerAdapter.OnListItemClickListener,
																					 SDIShopPackageSelectionDialogFragment.FragmentListener
{


	/**
	 * Argument keys written by buildArguments; configure only reads the id back.
	 */
	private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
	private static final String EXTRA_ARTIST_NAME = "extra_artist_name";
	/**
	 * Tag under which the package selection dialog is shown.
	 */
	public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";

	@BindView(android.R.id.list) protected RecyclerView mRecyclerView;
	@BindView(R.id.loading_layout) protected View mLoadingRelativeLayout;
	@BindView(R.id.empty_track_list) protected LinearLayout mErrorLayout;


	private SDIChartTrackRecyclerAdapter mAdapter;
	private JSAMergeRecyclerAdapter mMergeAdapter;
	/**
	 * Passed to every adapter created here and always cleared and refilled in place, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<SDIChartTrack> mResultItems = new ArrayList<>();
	/**
	 * UNINITIALISED is the only state in which initialiseWithIntent starts a fetch, so a resume
	 * after a load does not fetch again.
	 */
	private FragmentState mFragmentState = FragmentState.UNINITIALISED;
	/**
	 * Reset to -1 before each fetch; updateView uses it only when it is greater than zero.
	 */
	private int mErrorMessageResId;
	@Inject SDIRuntimeConfig mRuntimeConfig;
	/**
	 * Guards updateView from touching views before onActivityCreated has built the adapters.
	 */
	private boolean mViewsInitialised;
	/**
	 * Set to null again by onPostExecute and onCancelled.
	 */
	private SDIFetchArtistTopTracksAsyncTask mTask;
	/**
	 * -1 means no artist; buildArguments rejects it.
	 */
	private long mArtistSdiId = -1;
	private View mHeaderView;
	/**
	 * Track whose purchase is in progress, or null when there is none.
	 */
	private SDIChartTrack mCurrentPurchaseItem;

	public static SDIShopArtistTrackListFragment newInstance(long artistSdiId, String artistName)
	{
		SDIShopArtistTrackListFragment fragment = new SDIShopArtistTrackListFragment();
		fragment.setArguments(buildArguments(artistSdiId, artistName));
		return fragment;
	}

	public static Bundle buildArguments(long artistSdiId, String artistName)
	{
		// Fails fast on a missing id or a null or empty name.
		if (artistSdiId == -1 || TextUtils.isEmpty(artistName))
		{
			throw new IllegalArgumentException();
		}

		Bundle arguments = new Bundle();
		arguments.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
		arguments.putString(EXTRA_ARTIST_NAME, artistName);
		return arguments;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.shop_artist_tracklist_fragment, container, false);
		ButterKnife.bind(this, view);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The divider lookup returns false for position 0, the header row, so no divider is drawn
		// for it.
		mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1, new JSADividerDecoration.DividerLookup()
		{
			@Override public boolean onDrawDivider(int position)
			{
				return position != 0;
			}
		}));

		// Inflated against the list for its layout params but not attached; the merge adapter
		// shows it.
		mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.home_section_header_row, mRecyclerView, false);
		TextView titleTextView = (TextView) mHeaderView.findViewById(R.id.section_title_textview);
		titleTextView.setText(R.string.tracks);
		mHeaderView.findViewById(R.id.view_all_button).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (SDIApplication.isDebugging())
		{
			JSALogUtil.currentMethod();
		}

		// Keeps this instance and its fields (results, state, task) across configuration changes,
		// so this method runs again and rebuilds the adapters around the same result list.
		setRetainInstance(true);

		if (getArguments() != null)
		{
			configure(getArguments());
		}

		mAdapter = new SDIChartTrackRecyclerAdapter(this, mResultItems, true, true, "Artist tracks", this);
		// Pushes any purchase in progress on a retained instance into the new adapter.
		updatePurchaseItem(mCurrentPurchaseItem);
		mAdapter.setFadeOnceOnly(true);
		mAdapter.setOnListItemClickListener(this);

		mMergeAdapter = new JSAMergeRecyclerAdapter(getActivity());
		// The header goes in first, so list positions are offset and onListItemClick maps them
		// back to local indexes.
		mMergeAdapter.addView(mHeaderView);
		mMergeAdapter.addAdapter(mAdapter);
		mRecyclerView.setAdapter(mMergeAdapter);

		mViewsInitialised = true;
	}

	/**
	 * Resets results, adapters and state, cancels any running fetch, and then starts a new fetch
	 * when the fragment is attached.
	 */
	public void initialiseWithNewIntent()
	{
		mResultItems.clear();
		mMergeAdapter.clear();
		mFragmentState = FragmentState.UNINITIALISED;

		if (mTask != null)
		{
			mTask.cancel(true);
		}

		// When detached, the reset state makes the next onResume start the fetch.
		if (!isAdded())
		{
			return;
		}

		if (getArguments() != null)
		{
			configure(getArguments());
		}

		mAdapter = new SDIChartTrackRecyclerAdapter(this, mResultItems, true, true, "Artist tracks", this);
		mAdapter.setOnListItemClickListener(this);
		mAdapter.setFadeOnceOnly(true);
		mMergeAdapter.addView(mHeaderView);
		mMergeAdapter.addAdapter(mAdapter);
		mRecyclerView.setAdapter(mMergeAdapter);

		initialiseWithIntent();
	}

	private void initialiseWithIntent()
	{
		if (!isAdded())
		{
			return;
		}

		// The activity intent's id replaces the argument id on every call, even when no fetch
		// follows; it becomes -1 if the extra is absent.
		mArtistSdiId = getActivity().getIntent().getLongExtra("artist_sdiid", -1);

		if (mFragmentState != FragmentState.UNINITIALISED)
		{
			return;
		}

		Context applicationContext = SDIApplication.getApplication().getApplicationContext();
		mTask = new SDIFetchArtistTopTracksAsyncTask(applicationContext, mArtistSdiId);
		mTask.execute();
	}

	private void configure(Bundle args)
	{
		// The artist name stored in the arguments is not read here.
		mArtistSdiId = args.getLong(EXTRA_ARTIST_SDI_ID, -1);
	}

	@Override
	public void onResume()
	{
		// execute runs onPreExecute synchronously, so updateView below already sees LOADING.
		initialiseWithIntent();
		super.onResume();
		updateView();
	}

	@Override public void onListItemClick(View clickedView, int position)
	{
		// The merge position counts the header, so it is converted to the index within
		// mResultItems.
		int localIndex = mMergeAdapter.getAdapterOffsetForItem(position).mLocalPosition;
		SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
		SDIChartTrack chartTrack = mResultItems.get(localIndex);
		activityExtras.mReleaseSdiId = chartTrack.getReleaseSdiId();
		activityExtras.mReleaseTitle = chartTrack.getReleaseTitle();
		activityExtras.mReleaseVersion = chartTrack.getReleaseVersion();
		activityExtras.mReleaseCoverUrl = chartTrack.getCoverUrl();
		activityExtras.mReleaseArtistName = chartTrack.getArtistName();
		activityExtras.mReleaseArtistSdiId = chartTrack.getArtistSdiId();
		activityExtras.mTrackSdiId = chartTrack.getSdiId();
		SDIShopReleaseActivity.startActivity(getActivity(), activityExtras, "up_home_finish");
	}

	private void updateView()
	{
		// Returns early until the fragment is attached and the adapters exist; onResume calls this
		// again later.
		if (!isAdded() || !mViewsInitialised)
		{
			// Views aren't created yet, postpone until they become available.
			return;
		}

		boolean loading = mFragmentState == FragmentState.LOADING;
		// A finished load with no tracks counts as empty; UNINITIALISED shows neither panel.
		boolean empty = mFragmentState == FragmentState.LOADED && mResultItems.size() == 0;
		boolean error = mFragmentState == FragmentState.ERROR;

		mLoadingRelativeLayout.setVisibility(loading ? View.VISIBLE : View.GONE);

		mErrorLayout.setVisibility(empty || error ? View.VISIBLE : View.GONE);

		final TextView textView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
		textView.setVisibility(empty || error ? View.VISIBLE : View.GONE);

		int errorResId = R.string.sorry_your_search_returned_no_results;

		if (mFragmentState == FragmentState.ERROR)
		{
			// -1 (reset) or 0 falls back to the default message.
			if (mErrorMessageResId > 0)
			{
				errorResId = mErrorMessageResId;
			}
		}

		textView.setText(errorResId);
		// Retry is shown when the list is empty, or on error with the default message; a specific
		// error message hides it. Example: ERROR with mErrorMessageResId -1 uses the default text
		// and shows the button.
		boolean defaultMessage = errorResId == R.string.sorry_your_search_returned_no_results;
		final Button button = (Button) mErrorLayout.findViewById(R.id.retry_button);

		button.setVisibility(empty || (error && defaultMessage) ? View.VISIBLE : View.GONE);

		// Replaced on every updateView; hides the error views and starts a fresh fetch, whose
		// onPreExecute switches to LOADING.
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mErrorLayout.setVisibility(View.GONE);

				mTask = new SDIFetchArtistTopTracksAsyncTask(
					getActivity().getApplicationContext(),
					mArtistSdiId
				);
				mTask.execute();

				textView.setVisibility(View.GONE);
				button.setVisibility(View.GONE);
			}
		});
	}

	@Override public void onPurchaseTrack(SDIChartTrack releaseTrack)
	{
		updatePurchaseItem(releaseTrack);

		// With exactly one purchasable package the dialog is skipped and the track's first package
		// is used.
		if (getPurchasablePackages().size() == 1)
		{
			onPackageSelected(releaseTrack.getPackages().get(0).getSdiId());
		}
		else
		{
			// The dialog reports back through this fragment's onPackageSelected or
			// onPackageSelectionDialogDismissed.
			SDIShopPackageSelectionDialogFragment fragment = SDIShopPackageSelectionDialogFragment.newInstance();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
		}
	}

	private void updatePurchaseItem(SDIChartTrack purchaseItem)
	{
		mCurrentPurchaseItem = purchaseItem;

		if (mAdapter != null)
		{
			// -1 is sent when no purchase is in progress.
			long sdiId = mCurrentPurchaseItem != null ? mCurrentPurchaseItem.getSdiId() : -1;
			mAdapter.setCurrentPurchaseSdiId(sdiId);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override public List<? extends SDIPackage> getPurchasablePackages()
	{
		return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
	}

	@Override public void onPackageSelected(long packageSdiId)
	{
		SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
		// Clearing first leaves only this track and package in the basket.
		basketModel.clearBasket();
		basketModel.addToBasket(mCurrentPurchaseItem, packageSdiId);
		SDIUiShopHelper.attemptPurchase(this);
	}

	@Override public void onPackageSelectionDialogDismissed()
	{
		// Dismissing the dialog ends the purchase and clears the adapter's marker.
		updatePurchaseItem(null);
	}

	private enum FragmentState
	{
		UNINITIALISED,
		LOADING,
		LOADED,
		ERROR
	}

	private void logPageView()
	{
		// Called when the pager selects this page.
		SDIApplication.getAnalyticsTracker().trackPageView("Store artist biography - view all");
	}

	@Override
	public String getTitle(Context context) {
		// Tab title used by the pager adapter.
		return context.getString(R.string.top_tracks_caps);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		logPageView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

    /**
     * Inner class, so its callbacks write the fragment's state, results and task fields directly.
     */
    public class SDIFetchArtistTopTracksAsyncTask extends SDIServerJobUtil.GetArtistChartTracksAsyncTask
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mFragmentState = FragmentState.LOADING;
			mErrorMessageResId = -1;
			updateView();
		}

		public SDIFetchArtistTopTracksAsyncTask(Context context, long artistSdiId)
		{
			super(context, artistSdiId);
		}

		@Override protected void onCancelled(SDIGetArtistTopTracksJob.Result result)
		{
			// Back to UNINITIALISED so the next initialiseWithIntent starts a new fetch; views are
			// not refreshed here.
			mTask = null;
			mFragmentState = FragmentState.UNINITIALISED;
		}

		@Override
		protected void onPostExecute(SDIGetArtistTopTracksJob.Result result)
		{
			super.onPostExecute(result);
			mTask = null;
			mResultItems.clear();
			// A cancelled task, null result or null track list gives ERROR; an empty list gives
			// LOADED, which shows the empty message.
			mFragmentState = isCancelled() || result == null || result.mArtistChartTracks == null ? FragmentState.ERROR : FragmentState.LOADED;

			if (!isCancelled() && result != null && result.mArtistChartTracks != null)
			{
				mResultItems.addAll(result.mArtistChartTracks);
				mAdapter.notifyDataSetChanged();
				updateView();
				return;
			}
			if (result != null)
			{
				// Keeps the result's error message; a null result leaves -1, so the default
				// message and retry button appear.
				mErrorMessageResId = result.mErrorResultResId;
			}

			updateView();
		}
	}



}
