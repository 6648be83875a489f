/*
 * Shows a tabbed view pager with three chart lists (releases, tracks and artists) under a sliding
 * tab strip. onActivityCreated sets up the action bar, adapter and strip, then builds the pages
 * straight away if the country code is settled, or else waits for the model's country-code event,
 * which only arrives between onStart and onStop. Page fragments are matched by tag against the
 * child fragment manager, so restored instances are reused instead of duplicated. After the pages
 * are built, a saved index is restored and an intent extra can then choose the starting page.
 */
package uk.co.braratra.android.library.ui.shop.charts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.app.JSAFragmentPagerAdapter;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.JSAViewPager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIBaseNavigationDrawerFragment;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

public class SDIShopChartsContainerFragment extends SDIBaseDaggerFragment implements SDIViewPagerActivity, JSAOnEventListener<JSAPropertyChangeEvent>, ViewPager.OnPageChangeListener {

    public static final String EXTRA_INITIAL_PAGE = "extra_initial_page";
    public static final String INITIAL_PAGE_TOP_ALBUMS = "top_albums";
    public static final String INITIAL_PAGE_TOP_TRACKS = "top_tracks";
    public static final int DEFAULT_PAGE_INDEX_NORMAL = 0;
    protected @BindView(R.id.indicator) PagerSlidingTabStrip mPageIndicator;
    protected @BindView(R.id.viewpager) JSAViewPager mViewPager;
    @Inject
    protected SDIRuntimeConfig mRuntimeConfig;
    @Inject
    protected SDIApplicationModel mModel;
    protected @BindView(uk.co.braratra.android.library.R.id.progressBar) ProgressBar mProgressBar;
    private SDIBaseNavigationDrawerFragment.DrawerFragmentListener mDrawerFragmentListener;
    /**
     * Inner adapter; it reads its pages from mFragments, so that list must be rebuilt before the
     * adapter is notified.
     */
    private PagerAdapter mPagerAdapter;
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private String mCurrentCountryCode;
    private boolean mViewInitialised = false;
    /**
     * Set when an initial-page request could not be met yet; cleared on successful navigation or
     * when the user starts dragging.
     */
    private boolean mPendingInitialPageNavigation;
    private boolean mIsPartnerBuild;

    public static SDIShopChartsContainerFragment newInstance() {
        return new SDIShopChartsContainerFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.shop_charts_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer listener is optional and stays null when the host activity does not implement
        // it.
        if(getActivity() instanceof SDIBaseNavigationDrawerFragment.DrawerFragmentListener) {
            mDrawerFragmentListener = (SDIBaseNavigationDrawerFragment.DrawerFragmentListener)getActivity();
        }

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // Without a support action bar the method returns here, so the adapter, tab strip and
        // pages are never set up.
        if(actionBar == null) return;

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.charts);

        if(mDrawerFragmentListener != null) {
            mDrawerFragmentListener.syncDrawerState();
        }

        mPagerAdapter = new PagerAdapter(getActivity(), getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        mPageIndicator.setViewPager(mViewPager);
        SDIUiUtil.configurePagerTabSlidingStrip(getActivity(), mPageIndicator);
        // Page-change events relayed by the strip go through a proxy built from this fragment and
        // the adapter.
        mPageIndicator.setOnPageChangeListener(new JSAViewPager.OnPageChangeListenerProxy(this, mPagerAdapter));

        mFragments.clear();

        // get initial country code
        if(mModel.getPreferencesModel().isCountryCodeDetermined() || !mModel.isDeterminingCountryCode()) {
            mCurrentCountryCode = mModel.getPreferencesModel().getCountryCode();
            updateView(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so model events raised while the fragment is stopped are
        // not received here.
        mModel.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mModel.unregisterListener(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "index" and read back by updateViewPagerIndex when the view is rebuilt.
        outState.putInt("index", mViewPager.getCurrentItem());
    }

    private void updateView() {
        updateView(null);
    }

    /**
     * Order matters: pages must exist before the saved index is applied, and the intent's initial
     * page is applied last so it takes precedence over the restored index.
     */
    private void updateView(Bundle savedInstanceState) {
        mProgressBar.setVisibility(View.GONE);

        createFragments(savedInstanceState);

        updateViewPagerIndex(savedInstanceState);

        navigateToInitialPage(getActivity().getIntent());

        mViewInitialised = true;
    }

    @Override
    public int getViewPagerIndex() {
        // Returns -1 while the pager view is not bound.
        return mViewPager != null ? mViewPager.getCurrentItem() : -1;
    }

    @Override
    public int getHomePageIndex() {
        return DEFAULT_PAGE_INDEX_NORMAL;
    }

    @Override
    public void onPageSelected(int i) { }

    @Override
    public void onPageScrolled(int i, float v, int i2) { }

    @Override
    public void onPageScrollStateChanged(int i) { }

    /**
     * Editorial lists are keyed by their editorial keys so that separate instances get separate
     * tags; any other fragment is keyed by its class, e.g. "adapter_fragment_class
     * uk.co.braratra.android.library.ui.shop.charts.SDIShopChartsTrackListFragment".
     */
    private static String getFragmentTag(final @NonNull Fragment fragment) {
        if(fragment instanceof SDIShopEditorialListFragment) {
            return getEditorialListFragmentTag((SDIShopEditorialListFragment)fragment);
        }
        return "adapter_fragment_" + fragment.getClass();
    }

    private static String getEditorialListFragmentTag(final @NonNull SDIShopEditorialListFragment fragment) {
        return "adapter_fragment_" + fragment.getEditorialKeys();
    }

    /**
     * Returns the fragment already held by the manager under the same tag, or the new candidate
     * when none is found.
     */
    private static Fragment replaceByFragmentTagFromManager(final @NonNull FragmentManager fragmentManager, final @NonNull Fragment fragmentToSearchBy) {
        final Fragment fragmentFromManager = fragmentManager.findFragmentByTag(getFragmentTag(fragmentToSearchBy));
        return fragmentFromManager != null ? fragmentFromManager : fragmentToSearchBy;
    }

    /**
     * Keeps the input order, so positions in the result match positions in the candidate list.
     */
    private static List<Fragment> replaceByFragmentTagFromManager(final @NonNull FragmentManager fragmentManager, final @NonNull List<? extends Fragment> fragmentsToSearchBy) {
        final List<Fragment> results = new ArrayList<Fragment>();
        for(final Fragment fragmentToSearchBy : fragmentsToSearchBy) {
            results.add(replaceByFragmentTagFromManager(fragmentManager, fragmentToSearchBy));
        }
        return results;
    }

    /**
     * Index of the first fragment whose tag equals the given one; getItemPosition treats -1 as no
     * match.
     */
    private static int indexOfFragmentTag(final @NonNull String fragmentTag, final @NonNull List<? extends Fragment> fragments) {
        return JSAArrayUtil.indexOf(fragments, new JSAArrayUtil.IndexOfFunction<Fragment>() {
            @Override
            public boolean matches(final Fragment fragment) {
                return getFragmentTag(fragment).equals(fragmentTag);
            }
        });
    }

    /**
     * Maps the extra to a position by fragment type; with createFragments' order, "top_albums"
     * gives 0 and "top_tracks" gives 1. Any other value returns -1.
     */
    private int getNavigateToInitialPageFragmentIndex(final String initialPage) {
        if(initialPage.equals(INITIAL_PAGE_TOP_ALBUMS)) {
            return JSAArrayUtil.indexOf(mFragments, new JSAArrayUtil.IndexOfFunction<Fragment>() {
                @Override
                public boolean matches(final Fragment fragment) {
                    return fragment instanceof SDIShopChartsReleaseListFragment;
                }
            });
        }
        else if(initialPage.equals(INITIAL_PAGE_TOP_TRACKS)) {
            return JSAArrayUtil.indexOf(mFragments, new JSAArrayUtil.IndexOfFunction<Fragment>() {
                @Override
                public boolean matches(final Fragment fragment) {
                    return fragment instanceof SDIShopChartsTrackListFragment;
                }
            });
        }
        return -1;
    }

    private boolean navigateToInitialPage(final Intent intent) {
        if(mViewPager == null) return false;
        // Only an intent carrying extras with EXTRA_INITIAL_PAGE can move the pager.
        if(intent == null || intent.getExtras() == null) return false;

        final String initialPage = intent.getExtras().getString(EXTRA_INITIAL_PAGE);
        if(initialPage == null) return false;

        final int index = getNavigateToInitialPageFragmentIndex(initialPage);
        // -1 also covers an empty page list, so the request is kept as pending.
        if(index == -1) mPendingInitialPageNavigation = true; // the fragments have not been set up yet

        if(index == -1) return false;

        mViewPager.setCurrentItem(index);
        mPendingInitialPageNavigation = false;
        return true;
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        onModelEvent(event);
    }

    /**
     * Before the first build the view is built now; after it, only the stored code is updated and
     * the pages are left as they are.
     */
    private void onEventCountryCodeChange() {
        final String newCountryCode = mModel.getPreferencesModel().getCountryCode();
        if(!mViewInitialised) {
            updateView();
        }
        else {
            mCurrentCountryCode = newCountryCode;
        }
    }

    protected boolean onModelEvent(final JSAPropertyChangeEvent event) {
        if(event.equals("on_determining_country_code_change")) {
            onEventCountryCodeChange();
        }
        // Always reports the event as not consumed.
        return false;
    }

    /**
     * Both targets may still be null when this is called, so each is checked separately.
     */
    private void notifyAdapterDataSetChanged() {
        if(mPagerAdapter != null) {
            mPagerAdapter.notifyDataSetChanged();
        }
        if(mPageIndicator != null) {
            mPageIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Fixed order: release list at 0, track list at 1, artist list at 2; each is swapped for a
     * matching fragment the child manager already holds.
     */
    public void createFragments(final Bundle savedInstanceState) {
        mFragments.clear();

        final List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new SDIShopChartsReleaseListFragment());
        fragments.add(new SDIShopChartsTrackListFragment());
        fragments.add(new SDIShopChartsArtistListFragment());

        final List<Fragment> fragmentsFromManager = replaceByFragmentTagFromManager(getChildFragmentManager(), fragments);
        mFragments.addAll(fragmentsFromManager);

        notifyAdapterDataSetChanged();
    }

    private void updateViewPagerIndex() {
        updateViewPagerIndex(null);
    }

    private void updateViewPagerIndex(Bundle savedInstanceState) {
        // Defaults to page 0 when there is no saved state or no "index" entry.
        int currentIndex = DEFAULT_PAGE_INDEX_NORMAL;
        if(savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index", DEFAULT_PAGE_INDEX_NORMAL);
        }

        // if we aren't on the right index then set that (this also
        // notifies the adapter and view of the change)
        if(mViewPager.getCurrentItem() != currentIndex) {
            mViewPager.setCurrentItem(currentIndex);
        }
        else {
            ((ViewPager.OnPageChangeListener)mFragments.get(currentIndex)).onPageSelected(currentIndex);
        }
    }

    public final class PagerAdapter extends JSAFragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private final Context mContext;

        public PagerAdapter(final Context context, final FragmentManager fragmentManager) {
            super(fragmentManager);
            mContext = context;
        }

        @Override
        public Fragment getItem(final int index) {
            return mFragments.get(index);
        }

        @Override
        public int getCount() {
            // The page count follows mFragments, so it is 0 until createFragments has run.
            return mFragments.size();
        }

        @Override
        public void onPageScrolled(final int i, final float v, final int i2) {
            // Scroll events may name a position past the last page, so those are dropped before
            // getItem is called.
            if(i >= getCount()) return;
            if(getItem(i) instanceof OnPageChangeListener) {
                ((OnPageChangeListener)getItem(i)).onPageScrolled(i, v, i2);
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            if(state == ViewPager.SCROLL_STATE_DRAGGING) {
                // A user drag cancels any pending initial-page navigation.
                mPendingInitialPageNavigation = false; // the user has gone to another page, lets cancel pending
            }
        }

        @Override
        public void onPageSelected(final int i) {
            if(getItem(i) instanceof OnPageChangeListener) {
                ((OnPageChangeListener)getItem(i)).onPageSelected(i);
            }
        }

        @Override
        protected String getItemTag(final int index) {
            // Uses the same tags that replaceByFragmentTagFromManager searches for, so restored
            // fragments can be found again.
            return getFragmentTag(mFragments.get(index));
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles come from the page fragment as a FragmentTitle; positions outside the list
            // give null.
            return position >= 0 && position < mFragments.size() ? ((SDISimpleFragmentPagerAdapter.FragmentTitle)mFragments.get(position)).getTitle(mContext)
             : null;
        }

        @Override
        public int getItemPosition(final Object object) {
            // On a data-set change, a fragment is kept at its new index if its tag is still in
            // mFragments; otherwise POSITION_NONE makes the pager drop it.
            if(!(object instanceof Fragment)) return POSITION_NONE;

            final Fragment fragment = (Fragment)object;
            final String searchFragmentTag = getFragmentTag(fragment);
            final int fragmentIndex = indexOfFragmentTag(searchFragmentTag, mFragments);
            return fragmentIndex == -1 ? POSITION_NONE : fragmentIndex;
        }
    }
}
