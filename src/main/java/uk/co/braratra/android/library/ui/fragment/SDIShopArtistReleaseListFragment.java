/*
 * Shows one artist's releases, titled as albums or as singles and EPs, under a header row, and
 * starts the purchase of a release. onCreateView binds views, onActivityCreated builds a merge
 * adapter with the header first, and onResume starts a fetch only while the state is
 * UNINITIALISED. The inner task moves the shared state through LOADING to LOADED or ERROR and
 * refills mResultItems, and updateView turns that state into the loading, empty, error and retry
 * views. A buy click stores the current purchase item, which the package dialog and basket steps
 * read later.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.Intent;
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
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIShopPackageSelectionDialogFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseListRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIPackageUtil;

/**
 * Acts as listener for ViewPager page changes, row and buy clicks from the release adapter, item
 * clicks, and package-dialog callbacks.
 */
public class SDIShopArtistReleaseListFragment extends SDIBaseDaggerFragment implements ViewPager.OnPageChangeListener, SDIShopReleaseListRecyclerAdapter.RowClickListener<SDINewRelease>, JSACustomArrayRecyclerAdapter.OnListItemClickListener, SDIShopPackageSelectionDialogFragment.FragmentListener {

    public static final String PACKAGE_SELECTION_DIALOG_TAG = "package_selection_dialog_tag";
    private static final String EXTRA_ARTIST_NAME = "extra_artist_name";
    private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
    private static final String EXTRA_RELEASE_TYPE = "extra_release_type";
    /**
     * The fetch currently running; onPostExecute and onCancelled set it back to null.
     */
    private SDIFetchArtistReleasesAsyncTask mTask;
    protected RecyclerView mRecyclerView;
    protected LinearLayout mErrorLayout;
    protected View mLoadingRelativeLayout;
    /**
     * Filled in place rather than replaced: cleared and refilled by the task, with the adapter
     * notified afterwards.
     */
    private List<SDINewRelease> mResultItems = new ArrayList<>();
    /**
     * Reset to -1 when a fetch starts; updateView uses it only when positive and the state is
     * ERROR.
     */
    private int mErrorMessageResId;
    private FragmentState mFragmentState = FragmentState.UNINITIALISED;
    /**
     * -1 means no artist configured yet; getTitle checks this and reads the arguments first.
     */
    private long mArtistSdiId = -1;
    /**
     * Only the exact value "single" selects the singles title; null or any other value gives the
     * albums title.
     */
    private String mReleaseType;
    private View mHeaderView;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    private SDINewRelease mCurrentPurchaseItem;
    private SDIShopReleaseListRecyclerAdapter<SDINewRelease> mAdapter;
    private JSAMergeRecyclerAdapter mMergeAdapter;
    /**
     * Set at the end of onActivityCreated; until then updateView does nothing, so task callbacks
     * cannot touch views that are not yet set up.
     */
    private boolean mViewsInitialised;

    public SDIShopArtistReleaseListFragment() {
    }

    /**
     * Passes a null release type, so no type is stored and the title is the albums one.
     */
    public static SDIShopArtistReleaseListFragment newInstance(final long artistSdiId, final String artistName) {
        return newInstance(artistSdiId, artistName, null);
    }

    public static SDIShopArtistReleaseListFragment newInstance(final long artistSdiId, final String artistName, final String releaseType) {
        SDIShopArtistReleaseListFragment fragment = new SDIShopArtistReleaseListFragment();
        fragment.setArguments(buildArguments(artistSdiId, artistName, releaseType));
        return fragment;
    }

    /**
     * Throws IllegalArgumentException when the id is -1 or the name is null or empty. The release
     * type is stored only when non-null, so configure later reads null for it.
     */
    public static Bundle buildArguments(final long artistSdiId, final String artistName, final String releaseType) {
        if (artistSdiId == -1 || TextUtils.isEmpty(artistName)) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
        bundle.putString(EXTRA_ARTIST_NAME, artistName);
        if (releaseType != null) {
            bundle.putString(EXTRA_RELEASE_TYPE, releaseType);
        }
        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.shop_artist_releaselist_fragment, container, false);
        // Fills mRecyclerView, mErrorLayout and mLoadingRelativeLayout; the lines below need them.
        ButterKnife.bind(this, view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // No divider is drawn for index 0, which holds the header once the merge adapter is
        // installed.
        mRecyclerView.addItemDecoration(new JSADividerDecoration(getActivity(), 1, new JSADividerDecoration.DividerLookup() {
            @Override
            public boolean onDrawDivider(final int itemIndex) {
                return (itemIndex != 0);
            }
        }));
        // Inflated with the list as parent only for layout params, not attached; it is added later
        // as the merge adapter's first item.
        mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.general_section_header_row, mRecyclerView, false);
        mHeaderView.findViewById(R.id.view_all_button).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The fragment instance survives configuration changes, so mResultItems and mFragmentState
        // persist and onResume does not fetch again once loaded.
        setRetainInstance(true);

        // Must come before the title is set, because getTitle depends on mReleaseType.
        if (getArguments() != null) {
            configure(getArguments());
        }

        ((TextView) mHeaderView.findViewById(R.id.section_title_textview)).setText(getTitle(getActivity()));
        mAdapter = new SDIShopReleaseListRecyclerAdapter<SDINewRelease>(getActivity(), mResultItems, this, true);
        mAdapter.setOnListItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // Reapplies any purchase item kept on a retained instance to the new adapter.
        updatePurchaseItem(mCurrentPurchaseItem);
        // Header goes in first, then the release adapter; this replaces the adapter set on the
        // list just above.
        mMergeAdapter = new JSAMergeRecyclerAdapter(getActivity());
        mMergeAdapter.addView(mHeaderView);
        mMergeAdapter.addAdapter(mAdapter);
        mRecyclerView.setAdapter(mMergeAdapter);
        mViewsInitialised = true;
    }

    /**
     * Resets for a new intent: empties the list and the merge adapter, returns to UNINITIALISED so
     * the next fetch can run, and cancels any running task. Needs mMergeAdapter, so it must only
     * be called after onActivityCreated.
     */
    public void initialiseWithNewIntent() {

        mResultItems.clear();
        mMergeAdapter.clear();
        mFragmentState = FragmentState.UNINITIALISED;

        // cancel(true) leads to onCancelled, which also clears mTask and the state.
        if (mTask != null) {
            mTask.cancel(true);
        }

        // When detached, it stops after clearing: no adapters are rebuilt and nothing is fetched.
        if (!isAdded()) {
            return;
        }

        // The merge adapter was cleared, so both the header and a new release adapter are added
        // again, header first to keep it at position 0.
        mAdapter = new SDIShopReleaseListRecyclerAdapter<SDINewRelease>(getActivity(), mResultItems, this, true);
        mAdapter.setOnListItemClickListener(this);
        mMergeAdapter.addView(mHeaderView);
        mMergeAdapter.addAdapter(mAdapter);
        mRecyclerView.setAdapter(mMergeAdapter);
        initialiseWithIntent();
    }

    /**
     * The artist id comes from the activity's "artist_sdiid" extra and is then overridden by the
     * arguments when present. mReleaseType is reset so that only the arguments can set it. The
     * guard on the state stops repeated onResume calls from fetching again while loading or after
     * loading.
     */
    private void initialiseWithIntent() {

        if (!isAdded()) {
            return;
        }

        final Intent intent = getActivity().getIntent();
        mArtistSdiId = intent.getLongExtra("artist_sdiid", -1);
        mReleaseType = null;

        if (getArguments() != null) {
            configure(getArguments());
        }

        if (mFragmentState != FragmentState.UNINITIALISED) {
            return;
        }
        // Get context
        final Context context = SDIApplication.getApplication().getApplicationContext();

        // The task runs with the application context, which outlives any single activity.
        mTask = new SDIFetchArtistReleasesAsyncTask(context, mArtistSdiId, mReleaseType);
        mTask.execute();
    }

    private void configure(final Bundle bundle) {
        // A missing id gives -1 and a missing type gives null.
        mArtistSdiId = bundle.getLong(EXTRA_ARTIST_SDI_ID, -1);
        mReleaseType = bundle.containsKey(EXTRA_RELEASE_TYPE) ? bundle.getString(EXTRA_RELEASE_TYPE) : null;
    }

    @Override
    public void onResume() {
        // Runs before updateView, so a fetch started here has already set LOADING through
        // onPreExecute when the view is updated.
        initialiseWithIntent();
        super.onResume();
        updateView();
    }

    @Override
    public void onListItemClick(View v, int position) {
        // Converts the merge-adapter position to the release adapter's position; for example, with
        // the header at 0, position 3 maps to local position 2.
        int adapterPosition = mMergeAdapter.getAdapterOffsetForItem(position).mLocalPosition;
        final SDINewRelease release = mAdapter.getItem(adapterPosition);
        onRowClick(release, v);
    }

    /**
     * Shows the loading view only in LOADING. The error layout appears when LOADED with zero items
     * or in ERROR. The message is the no-results string unless ERROR has a positive server message
     * id. The retry button shows for an empty list, or for ERROR showing that default message. For
     * example, ERROR with id -1 shows the default text and a button; ERROR with a positive id
     * shows that message and no button.
     */
    private void updateView() {

        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // Check state
        final boolean loading = mFragmentState == FragmentState.LOADING;
        final boolean empty = mFragmentState == FragmentState.LOADED && mResultItems.size() == 0;
        final boolean errored = mFragmentState == FragmentState.ERROR;

        // Set view visibility
        mLoadingRelativeLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        mErrorLayout.setVisibility(empty || errored ? View.VISIBLE : View.GONE);
        final TextView errorTextView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        errorTextView.setVisibility(empty || errored ? View.VISIBLE : View.GONE);

        int errorMessageId = R.string.sorry_your_search_returned_no_results;
        if (mFragmentState == FragmentState.ERROR && mErrorMessageResId > 0) {
            errorMessageId = mErrorMessageResId;
        }
        errorTextView.setText(errorMessageId);
        final boolean generalError = errorMessageId == R.string.sorry_your_search_returned_no_results;

        final Button button = (Button) mErrorLayout.findViewById(R.id.retry_button);
        button.setVisibility(empty || (errored && generalError) ? View.VISIBLE : View.GONE);
        // The listener is replaced on each update. The new task's onPreExecute sets LOADING and
        // calls updateView again.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
                mTask = new SDIFetchArtistReleasesAsyncTask(getActivity().getApplicationContext(), mArtistSdiId, mReleaseType);
                mTask.execute();
                errorTextView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
            }
        });
    }

    private void logPageView() {
        // Called from onPageSelected when the hosting ViewPager selects this page.
        SDIApplication.getAnalyticsTracker().trackPageView("Store artist details");
    }

    @Override
    public void onRowClick(final SDINewRelease release, View v) {
        SDIShopReleaseActivity.ActivityExtras extras = new SDIShopReleaseActivity.ActivityExtras(release);
        SDIShopReleaseActivity.startActivity(getActivity(), extras, "up_home_finish");
    }

    /**
     * Stores the release as the current purchase, which updates the row highlight. With exactly
     * one purchasable package it selects the release's first package at once; with zero or several
     * it shows the dialog. The dialog calls back onPackageSelected or
     * onPackageSelectionDialogDismissed.
     */
    @Override
    public void onBuyClick(final SDINewRelease release) {

        // Set current release field
        updatePurchaseItem(release);

        if (getPurchasablePackages().size() == 1) {
            onPackageSelected(release.getPackages().get(0).getSdiId());
        } else {
            SDIShopPackageSelectionDialogFragment packageSelectionDialogFragment = SDIShopPackageSelectionDialogFragment.newInstance();
            packageSelectionDialogFragment.setListener(this);
            packageSelectionDialogFragment.show(getFragmentManager(), PACKAGE_SELECTION_DIALOG_TAG);
        }
    }

    /**
     * Null clears the highlight by passing -1; before onActivityCreated there is no adapter, so
     * only the field is set.
     */
    private void updatePurchaseItem(SDINewRelease release) {
        // Set current release field
        mCurrentPurchaseItem = release;
        if (mAdapter != null) {
            mAdapter.setCurrentPurchaseSdiId(mCurrentPurchaseItem != null ? mCurrentPurchaseItem.getSdiId() : -1);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<? extends SDIPackage> getPurchasablePackages() {
        // Based on mCurrentPurchaseItem, so it reflects the release set by the last buy click.
        return SDIPackageUtil.getPurchasablePackages(mCurrentPurchaseItem, mRuntimeConfig);
    }

    @Override
    public void onPackageSelected(final long packageSdiId) {

        // Add release package to basket
        SDIBasketModel basketModel = SDIUiApplication.getApplicationModel().getBasketModel();
        // Clearing first leaves the basket holding only this release and package before the
        // purchase is attempted.
        basketModel.clearBasket();
        basketModel.addToBasket(mCurrentPurchaseItem, packageSdiId);
        SDIUiShopHelper.attemptPurchase(this);
    }

    @Override
    public void onPackageSelectionDialogDismissed() {
        // A dismissed dialog ends the purchase, so the stored release and its highlight are
        // cleared.
        updatePurchaseItem(null);
    }

    public String getTitle(Context context) {
        // May run before onActivityCreated has configured the fields, so the arguments are read
        // here first.
        if (mArtistSdiId == -1) {
            configure(getArguments());
        }
        return context.getString("single".equals(mReleaseType) ? R.string.singles_and_eps_caps : R.string.albums_caps);
    }

    @Override
    public void onPageSelected(final int position) {
        // Logs a page view each time the pager selects this page.
        logPageView();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    /**
     * UNINITIALISED allows a fetch; LOADING is set in onPreExecute; LOADED or ERROR is set in
     * onPostExecute; cancellation returns to UNINITIALISED.
     */
    private enum FragmentState {
        UNINITIALISED, LOADING, LOADED, ERROR
    }

    /**
     * Not static, so its callbacks read and write the fragment's state, list and adapter directly;
     * it passes 50 to the base task.
     */
    public class SDIFetchArtistReleasesAsyncTask extends SDIServerJobUtil.GetArtistReleasesAsyncTask {

        public SDIFetchArtistReleasesAsyncTask(final Context context, final long artistSdiId, final String releaseType) {
            super(context, artistSdiId, releaseType, 50);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFragmentState = FragmentState.LOADING;
            // Clears any earlier server message so an old error text cannot appear for a new
            // result.
            mErrorMessageResId = -1;
            updateView();
        }

        @Override
        protected void onCancelled(final SDIGetArtistReleasesJob.Result result) {
            mTask = null;
            mFragmentState = FragmentState.UNINITIALISED;
        }

        @Override
        protected void onPostExecute(final SDIGetArtistReleasesJob.Result result) {
            super.onPostExecute(result);
            mTask = null;
            // Cleared on every outcome, so an error leaves the list empty rather than stale.
            mResultItems.clear();
            // A cancelled task, a null result or a null release list gives ERROR; a non-null empty
            // list gives LOADED with zero items, which updateView shows as the empty state with a
            // retry button.
            mFragmentState = isCancelled() || result == null || result.mArtistReleases == null ? FragmentState.ERROR : FragmentState.LOADED;
            if (isCancelled() || result == null || result.mArtistReleases == null) {
                if (result != null) {
                    mErrorMessageResId = result.mErrorResponseResId;
                }
                updateView();
            } else {
                mResultItems.addAll(result.mArtistReleases);
                mAdapter.notifyDataSetChanged();
                updateView();
            }
        }

    }

}
