/*
 * Fragment that shows one shop section as a two-column grid of release cards. The section key and
 * title arrive as arguments, and the runtime config supplies which view model fetches the
 * section's releases. requestSectionData sets a LOADING, LOADED or ERROR state, and updateView
 * derives the visibility of the grid, loading and error layouts from that state and from whether
 * any releases are held. onResume either fetches, when no releases are held, or just refreshes the
 * adapter from the retained list.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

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

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.adapter.SDIShopReleaseCardAdapter;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionGridViewModel;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopSectionGridFragment extends SDIBaseDaggerFragment
        implements SDIShopReleaseCardAdapter.RowClickListener<SDIShopRelease>, SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener,
        JSACustomArrayRecyclerAdapter.OnListItemClickListener {

    /**
     * Bundle keys for the arguments. MERCHANDISING_URL holds the section key given to newInstance.
     */
    private static final String MERCHANDISING_URL = "merchandising_url";
    private static final String TITLE = "title";

    /**
     * Number of grid columns. It is also used by the inset lookup to find the first and last rows.
     */
    private static final int SPAN_COUNT = 2;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    @BindView(R.id.recyclerview) RecyclerView mRecyclerView;
    @BindView(R.id.loading_layout) View mLoadingLayout;
    @BindView(R.id.empty_release_list) View mErrorLayout;
    @BindView(R.id.error_textview) TextView mErrorMessageTextView;
    @BindView(R.id.retry_button) Button mRetryButton;

    private SDIShopReleaseCardAdapter<SDIShopRelease> mReleaseAdapter;
    private List<SDIShopRelease> mReleases = new ArrayList<>();
    private JRXSubscriptionPool mSubscriptionPool = new JRXSubscriptionPool();
    private SDIShopSectionGridViewModel mViewModel;
    protected String mSectionKey;
    private String mTitle;
    /**
     * Set only at the end of onActivityCreated. updateView returns early until then, so it never
     * touches views before they and the adapter are set up.
     */
    private boolean mViewsInitialised;
    /**
     * Load states for mFragmentState. A fragment starts in LOADING before any request is made.
     */
    private int LOADING = 0;
    private int LOADED = 1;
    private int ERROR = 2;
    private int mFragmentState = LOADING;

    /**
     * Arguments go into a Bundle, so the section key and title survive the fragment being
     * recreated by the system.
     */
    public static SDIShopSectionGridFragment newInstance(final String sectionKey, final String title) {

        SDIShopSectionGridFragment fragment = new SDIShopSectionGridFragment();
        Bundle bundle = new Bundle();
        bundle.putString(MERCHANDISING_URL, sectionKey);
        bundle.putString(TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_release_recyler_grid_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // Read the section arguments.
        Bundle bundle = getArguments();
        mSectionKey = bundle.getString(MERCHANDISING_URL);
        mTitle = bundle.getString(TITLE);
        // The runtime config decides which SDIShopSectionGridViewModel implementation supplies the
        // data.
        mViewModel = mRuntimeConfig.getShopSectionGridViewModel();

        getActivity().setTitle(mTitle);

        // Keep this fragment instance across configuration changes
        setRetainInstance(true);

        // Setup recycler view.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), SPAN_COUNT));
        // Insets double the spacing on the outer rows. For 6 releases, positions 0 and 1 get 2
        // times the spacing on top and positions 4 and 5 (those at or after 6-2) get it on the
        // bottom, while every side inset is 1 times the spacing. With 3 releases, positions 1 and
        // 2 get the double bottom. mReleaseAdapter is assigned below, and the lookup only reads it
        // when item insets are requested during layout.
        mRecyclerView.addItemDecoration(new JSAInsetDecoration(new JSAInsetDecoration.InsetLookup() {
            @Override public Rect getInsets(int position) {
                int spacing = (int) getResources().getDimension(R.dimen.shop_home_grid_spacing);
                int topPadding = (position < SPAN_COUNT ? SPAN_COUNT : 1) * spacing;
                int bottomPadding = (position >= mReleaseAdapter.getItemCount() - SPAN_COUNT ? SPAN_COUNT : 1) * spacing;
                return new Rect(spacing, topPadding, spacing, bottomPadding);
            }
        }) );

        // Setup grid
        mReleaseAdapter = new SDIShopReleaseCardAdapter<>(getActivity(), mReleases, this, SDIRuntimeConfig.SpanConfig.LARGE);
        mReleaseAdapter.setOnListItemClickListener(this);
        mRecyclerView.setAdapter(mReleaseAdapter);
        // The error layout starts hidden, but its network-error text and retry button are made
        // visible now. That way it is complete whenever updateView shows it.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessageTextView.setVisibility(View.VISIBLE);
        mErrorMessageTextView.setText(R.string.network_error_please_reconnect_and_try_again);
        mRetryButton.setVisibility(View.VISIBLE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Retry reuses the normal request path, which switches the state back to LOADING.
                requestSectionData();
            }
        });
        mViewsInitialised = true;
    }

    @Override public void onResume() {
        super.onResume();

        // An empty list (first resume, an empty result or a failed load) triggers a fetch.
        // Otherwise the retained releases are simply redrawn.
        if (mReleases.isEmpty()) {
            requestSectionData();
        } else {
            updateListAdapters();
        }
        updateView();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The pool is cleared in onDestroy rather than when the view goes. A request in flight is
        // therefore kept across a retained configuration change.
        mSubscriptionPool.unsubscribe();
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void updateView() {
        // Skips the update while detached, before views are set up, or when no section key was
        // given.
        if (!isAdded() || !mViewsInitialised || mSectionKey == null) {
            return;
        }
        boolean hasReleases = !JSAArrayUtil.isEmpty(mReleases) ? true : false;
        boolean isLoading = mFragmentState == LOADING;
        boolean isLoaded = mFragmentState == LOADED;
        boolean isError = mFragmentState == ERROR;

        // Held releases always win: the grid shows, and both the loading and error layouts hide.
        // With no releases, LOADING shows the loading layout, while LOADED or ERROR shows the
        // error layout. For example, LOADED with 0 releases gives grid GONE, loading GONE and
        // error VISIBLE.
        mRecyclerView.setVisibility(hasReleases ? View.VISIBLE : View.GONE);
        mLoadingLayout.setVisibility((hasReleases || !isLoading) ? View.GONE : View.VISIBLE);
        mErrorLayout.setVisibility((!hasReleases && ((!isLoading && isLoaded) || isError)) ? View.VISIBLE : View.GONE);
    }

    @Override public void onListItemClick(View view, int position) {
        // The view holder may be null when the position is not laid out. onRowClick does not use
        // it.
        onRowClick(mReleaseAdapter.getItem(position), mRecyclerView.findViewHolderForAdapterPosition(position));
    }

    @Override public void onRowClick(SDIShopRelease item, RecyclerView.ViewHolder holder) {
        // Opens the release screen for the tapped item, passing a fixed string as the third
        // argument.
        SDIShopReleaseActivity.startActivity(getActivity(), new SDIShopReleaseActivity.ActivityExtras(item), "up_home_finish");
    }

    @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }
    @Override public void onPageSelected(final int position) {}
    @Override public void onPageScrollStateChanged(final int state) {}

    private void updateListAdapters() {

        // Skipped while the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }
        mReleaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBuyClick(SDIShopRelease item) {

    }

    @Override public String getTitle(final Context context) {
        // Used as the pager page title. A null title becomes an empty string.
        return mTitle == null ? "" : mTitle;
    }

    private void requestSectionData() {

        // With no section key nothing is requested and the state is left as it is.
        if (mSectionKey == null) {
            return;
        }
        // The state changes before subscribing, so the loading layout shows at once if no releases
        // are held yet.
        mFragmentState = LOADING;
        updateView();

        // The fetch runs on the io scheduler and results arrive on the main thread, because both
        // callbacks update views.
        Observable<SDISectionData> observable = mViewModel.getSectionObservable(mSectionKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Success replaces the releases rather than appending to them, then marks the state
        // LOADED. On error the existing releases are kept, so a failed retry still leaves a filled
        // grid visible.
        mSubscriptionPool.subscribe(observable, new Action1<SDISectionData>() {
                    @Override public void call(SDISectionData result) {
                        mReleases.clear();
                        mReleases.addAll(result.getReleases());
                        mReleaseAdapter.notifyDataSetChanged();
                        mFragmentState = LOADED;
                        updateView();
                    }
                },
                new Action1<Throwable>() {
                    @Override public void call(Throwable throwable) {
                        if (SDIApplication.isDebugging()) {
                            throwable.printStackTrace();
                        }
                        mFragmentState = ERROR;
                        updateView();
                    }
                });
    }
}
