/*
 * Shows one artist's biography as a page inside the artist details activity, loads it with a
 * background server task, and switches between loading, error, empty and content views.
 * onActivityCreated reads the artist id from the arguments, connects scroll syncing to the
 * activity's shared subject, and starts a load only while mFragmentState is UNINITIALISED. The
 * task's callbacks move the state through LOADING to LOADED or ERROR and call updateView, which
 * redraws every view from mFragmentState and mBiography. When this page is current it publishes
 * its negated scroll offset to the subject; when it is not, it follows the offsets it receives
 * from it.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.JSAObservableScrollView;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.eo.SDIArtistBiography;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;

public class SDIShopArtistBiographyFragment extends SDIBaseFragment implements SDISimpleFragmentPagerAdapter.FragmentTitle, ViewPager.OnPageChangeListener, SDIUiHelper.ArtistDetailsFragment {

    /**
     * Bundle keys written by buildArguments; only the id is read back, in onActivityCreated.
     */
    private static final String EXTRA_ARTIST_SDI_ID = "extra_artist_sdi_id";
    private static final String EXTRA_ARTIST_NAME = "extra_artist_name";
    @BindView(R.id.scrollview)
    JSAObservableScrollView mScrollView;
    @BindView(R.id.bio_textview)
    TextView mBioTextView;
    @BindView(R.id.license_textview)
    TextView mLicenseTextView;
    @BindView(R.id.loading_layout)
    View mLoadingRelativeLayout;
    @BindView(R.id.error_layout)
    LinearLayout mErrorLayout;
    /**
     * Set once the bound views exist. updateView and updateBiography return early until then, so
     * task callbacks that arrive earlier only change state.
     */
    private boolean mViewsInitialised;
    /**
     * -1 means no artist; buildArguments refuses it.
     */
    private long mArtistSdiId = -1L;
    /**
     * Decides which views updateView shows. UNINITIALISED is the only state in which
     * onActivityCreated starts a load, and onCancelled returns the fragment to it.
     */
    private FragmentState mFragmentState = FragmentState.UNINITIALISED;
    private SDIArtistBiography mBiography;
    private GetArtistBiographiesAsyncTask mGetArtistBiographiesAsyncTask;
    /**
     * True when the host activity reports this fragment as the visible page. It decides whether
     * this fragment publishes scroll offsets or follows them.
     */
    private boolean mIsCurrentPage = false;
    private Subscription mScrollSubscription;
    private BehaviorSubject mScrollSubject;
    /**
     * Publishes the vertical offset negated, e.g. y = 120 is sent as -120, and only while this
     * page is current, so pages that follow the subject do not publish back.
     */
    private JSAObservableScrollView.OnScrollChangedListener mOnScrollChangedListener = new JSAObservableScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
            if (mScrollSubject != null && mIsCurrentPage) {
                mScrollSubject.onNext(0 - y);
            }
        }
    };

    public static SDIShopArtistBiographyFragment newInstance(long artistSdiId, String artistName) {
        SDIShopArtistBiographyFragment fragment = new SDIShopArtistBiographyFragment();

        fragment.setArguments(buildArguments(artistSdiId, artistName));

        return fragment;
    }

    /**
     * Rejects -1 with IllegalArgumentException, because -1 is the "no artist" marker used by
     * mArtistSdiId.
     */
    public static Bundle buildArguments(long artistSdiId, String artistName) {
        if (artistSdiId == -1L) {
            throw new IllegalArgumentException();
        }

        Bundle arguments = new Bundle();
        arguments.putLong(EXTRA_ARTIST_SDI_ID, artistSdiId);
        arguments.putString(EXTRA_ARTIST_NAME, artistName);
        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView =  inflater.inflate(R.layout.shop_artist_biography_fragment, container, false);
        ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The retained instance keeps its state and loaded biography when the activity is
        // recreated, so the UNINITIALISED check below skips a second load when only the views are
        // rebuilt.
        setRetainInstance(true);

        // The arguments must come from newInstance or buildArguments; without them the artist id
        // cannot be read.
        if (getArguments() == null || getArguments().isEmpty()) {
            throw new IllegalArgumentException();
        }

        mArtistSdiId = getArguments().getLong(EXTRA_ARTIST_SDI_ID);

        // The host must be SDIShopArtistDetailsActivity; any other activity causes a
        // ClassCastException here and at the later casts.
        mIsCurrentPage = ((SDIShopArtistDetailsActivity) getActivity()).isCurrentPage(this);

        // register scrollview listener
        mScrollView.setOnScrollChangedListener(mOnScrollChangedListener);

        // register observable for scrolling
        mScrollSubject = ((SDIShopArtistDetailsActivity) getActivity()).getScrollSubject();
        // A BehaviorSubject replays its latest value to a new subscriber, so a freshly created
        // page at once receives the most recent offset, if one exists.
        mScrollSubscription = mScrollSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateScrollPosition(integer);
            }
        });

        // Must be set before updateView, which otherwise returns without drawing.
        mViewsInitialised = true;
        updateView();

        if (mFragmentState == FragmentState.UNINITIALISED) {
            mGetArtistBiographiesAsyncTask = new GetArtistBiographiesAsyncTask(getActivity(), mArtistSdiId);
            mGetArtistBiographiesAsyncTask.execute();
        }
    }

    /**
     * Only a page that is not current follows the shared offset. Values below -1 are made
     * positive, e.g. -120 from the listener becomes scrollTo(0, 120); -1 and larger values are
     * used unchanged.
     */
    private void updateScrollPosition(int scroll) {
        if (mIsCurrentPage)
            return;

        if (scroll < -1) {
            scroll *= -1;
        }

        mScrollView.scrollTo(0, scroll);
    }

    @Override
    public void setCurrentPage(boolean isCurrentPage) {
        mIsCurrentPage = isCurrentPage;
    }

    @Override
    public void onPause() {
        super.onPause();
        JSALogUtil.currentMethod(SDIShopArtistBiographyFragment.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        JSALogUtil.currentMethod(SDIShopArtistBiographyFragment.class);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ends the subscription so the subject stops calling updateScrollPosition against views of
        // a destroyed layout.
        if (mScrollSubscription != null && !mScrollSubscription.isUnsubscribed()) {
            mScrollSubscription.unsubscribe();
        }
    }

    /**
     * Can be called at any time and does nothing until the fragment is added and its views are
     * bound. After redrawing, it aligns this page with the activity's current scroll offset.
     */
    private void updateView() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        boolean isLoading = (mFragmentState == FragmentState.LOADING);
        mLoadingRelativeLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        updateErrorLayout();
        updateBiography();

        updateScrollPosition(((SDIShopArtistDetailsActivity) getActivity()).getCurrentScrollY());
    }

    private void updateBiography() {
        if (!isAdded() || !mViewsInitialised) {
            return;
        }

        // The biography text is parsed as HTML; the view is hidden while there is no biography.
        mBioTextView.setText(mBiography != null ? Html.fromHtml(mBiography.getBiograpyText()) : null);
        mBioTextView.setVisibility(mBiography != null ? View.VISIBLE : View.GONE);

        StringBuilder sourceStringBuilder = new StringBuilder();

        // Builds one HTML anchor to getSourceUrl. Full text gets the "source" string, " :" and the
        // site; truncated text gets the "read more at" string, a space and the site.
        if (mBiography != null) {
            if (!mBiography.isTruncated()) {
                sourceStringBuilder.append("<a href=\"");
                sourceStringBuilder.append(mBiography.getSourceUrl());
                sourceStringBuilder.append("\">");
                sourceStringBuilder.append(getString(R.string.source));
                sourceStringBuilder.append(" :");
                sourceStringBuilder.append(mBiography.getSourceSite());
                sourceStringBuilder.append("</a>");
            } else {
                sourceStringBuilder.append("<a href=\"");
                sourceStringBuilder.append(mBiography.getSourceUrl());
                sourceStringBuilder.append("\">");
                sourceStringBuilder.append(getString(R.string.read_more_at));
                sourceStringBuilder.append(" ");
                sourceStringBuilder.append(mBiography.getSourceSite());
                sourceStringBuilder.append("</a>");
            }
        }

        mLicenseTextView.setText(mBiography != null ? Html.fromHtml(sourceStringBuilder.toString()) : null);
        mLicenseTextView.setVisibility(mBiography != null ? View.VISIBLE : View.GONE);
        // LinkMovementMethod makes the anchor in the license text clickable.
        mLicenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Empty means a finished load with no biography, and error means a failed or cancelled load.
     * Both show the layout and a message, but only the error case shows the retry button.
     */
    private void updateErrorLayout() {
        final boolean isEmpty = mFragmentState == FragmentState.LOADED && mBiography == null;
        final boolean isError = mFragmentState == FragmentState.ERROR;

        mErrorLayout.setVisibility(isEmpty || isError ? View.VISIBLE : View.GONE);

        final TextView textView = (TextView) mErrorLayout.findViewById(R.id.error_textview);
        textView.setVisibility(isEmpty || isError ? View.VISIBLE : View.GONE);
        textView.setText(isError ? R.string.connectivity_lost_try_again : R.string.unfortunately_we_dont_have_a_biography_for_this_artist_at_the_moment);
        final View button = mErrorLayout.findViewById(R.id.retry_button);
        button.setVisibility(isError ? View.VISIBLE : View.GONE);
        // The click listener is replaced on every redraw. A click hides the error views and starts
        // a new task, whose onPreExecute switches the state to LOADING.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                button.setVisibility(View.GONE);
                mGetArtistBiographiesAsyncTask = new GetArtistBiographiesAsyncTask(getActivity(), mArtistSdiId);
                mGetArtistBiographiesAsyncTask.execute();
            }
        });
    }

    /**
     * Called from onPageSelected for any selected position.
     */
    private void logPageView() {
        SDIApplication.getAnalyticsTracker().trackPageView("Store artist biography - view all");
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.biography_caps);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // no implementation
    }

    @Override
    public void onPageSelected(int position) {
        logPageView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no implementation
    }

    private enum FragmentState {
        UNINITIALISED,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * Subclasses the server task so that its callbacks can write this fragment's fields and redraw
     * its views.
     */
    private class GetArtistBiographiesAsyncTask extends SDIServerJobUtil.GetArtistBiographiesAsyncTask {
        public GetArtistBiographiesAsyncTask(Context context, long artistSdiId) {
            super(context, artistSdiId);
        }

        public GetArtistBiographiesAsyncTask(Context context, String query) {
            super(context, query);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFragmentState = FragmentState.LOADING;
            updateView();
        }

        @Override
        protected void onCancelled(List<SDIArtistBiography> sdiArtistBiographies) {
            // Resets to UNINITIALISED so the next onActivityCreated loads again. The views are not
            // redrawn here.
            mGetArtistBiographiesAsyncTask = null;
            mFragmentState = FragmentState.UNINITIALISED;
        }

        @Override
        protected void onPostExecute(List<SDIArtistBiography> biographies) {
            super.onPostExecute(biographies);

            mGetArtistBiographiesAsyncTask = null;
            mBiography = null;

            // Cancellation or a null list gives ERROR. Any non-null list, even an empty one, gives
            // LOADED. Only the first element is kept, and an empty list leaves mBiography null,
            // which updateErrorLayout shows as the "no biography" message.
            mFragmentState = isCancelled() || biographies == null ? FragmentState.ERROR : FragmentState.LOADED;

            if (!isCancelled() && biographies != null) {
                mBiography = biographies.size() > 0 ? biographies.get(0) : null;
            }

            updateView();
        }
    }
}
