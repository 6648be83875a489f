/*
 * Shows one artist's details: a collapsing header with the artist image and title, above a two-tab
 * pager that holds the artist's details list and a list of similar artists. onCreate reads the
 * artist id, name and optional image URL from the intent extras, loads the image and builds the
 * pager, passing the id and name to both tabs as arguments. The tabs push scroll offsets into a
 * shared BehaviorSubject. Its subscriber shrinks the header, fades in the toolbar and status bar,
 * and shrinks and widens the title. Two one-off layout listeners supply the header minimum height
 * and the title's starting width, which the animation needs.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.JSAViewPager;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistDetailsListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistSimilarArtistListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDISimpleArgumentFragmentPageAdapter;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;
import uk.co.braratra.android.library.util.SDIViewTreeObserverUtil;

public class SDIShopArtistDetailsActivity extends SDIBaseActivity implements
        JSAOnEventListener<JSAPropertyChangeEvent>, SDIMusicPlayerFragment.FragmentListener,
        SDIShopArtistDetailsListFragment.Listener, SDIShopArtistSimilarArtistListFragment.Listener, SDISnackable {
    public static final String ARTIST_SDI_ID = "artist_sdiid";
    public static final String ARTIST_IMAGE_URL = "artist_image_url";
    public static final String ARTIST_NAME = "artist_name";
    /**
     * Extra key under which the intent factories store the caller's upDestination string.
     */
    public static final String UP_HOME = "home";
    public static final String UP_HOME_FINISH = "up_home_finish";
    public static final String UP_HOME_SHOP = "up_home_shop";
    /**
     * Pager page shown when there is no saved "index" to restore.
     */
    private static final int DEFAULT_INDEX = 0;
    @BindView(R.id.artist_imageview) SDIVolleyNetworkImageView mArtistImageView;
    @BindView(R.id.artist_title_textview) TextView mArtistTitle;
    @BindView(R.id.indicator) PagerSlidingTabStrip mIndicator;
    @BindView(uk.co.braratra.android.library.R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.toolbar_wrapper) LinearLayout mToolbarContainer;
    @BindView(R.id.viewpager) protected ViewPager mViewPager;
    private ColorDrawable mActionBarBackgroundDrawable;
    /**
     * Full header height in pixels, read from a dimension resource in onCreate.
     */
    int mArtistHeaderHeight;
    /**
     * Toolbar minimum height plus tab strip height; it stays 0 until the tab strip's first global
     * layout sets it.
     */
    int mArtistHeaderMinHeight;
    /**
     * Title width from the title's first nonzero layout; 0 means not yet measured, and
     * updateArtistTitleWidth does nothing until then.
     */
    private int mCachedArtistWidth;
    private SDISimpleFragmentPagerAdapter mSmallFragmentPagerAdapter;
    /**
     * -1 means no artist id was supplied; updateArtistImage skips loading in that case.
     */
    private long mArtistSdiId = -1L;
    private String mArtistImageUrl;
    private String mArtistName;
    /**
     * Set in createSmallFragments from the default locale; onArtistNameRetrieved only applies a
     * name when it is true.
     */
    private boolean mIsEnglishLanguage;
    private float mTitleSizeLarge;
    private float mTitleSizeSmall;
    /**
     * Latest offset from mScrollSubject; it is added to the header height, so a value of 0 or
     * below shrinks the header.
     */
    private int mCurrentScrollY;
    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so late-bound fragments
     * get the current scroll state through getScrollSubject.
     */
    private BehaviorSubject<Integer> mScrollSubject = BehaviorSubject.create();

    public static Intent getStartActivityNewTaskIntent(Context context, long artistId, String artistName, String upDestination) {
        return getStartActivityNewTaskIntent(context, artistId, artistName, null, upDestination);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a context
     * that is not an Activity.
     */
    public static Intent getStartActivityNewTaskIntent(Context context, long artistId, String artistName, String imageUrl, String upDestination) {
        Intent intent = new Intent(context, SDIShopArtistDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ARTIST_SDI_ID, artistId);
        intent.putExtra(ARTIST_IMAGE_URL, imageUrl);
        intent.putExtra(ARTIST_NAME, artistName);
        intent.putExtra(UP_HOME, upDestination);
        return intent;
    }

    public static Intent getStartActivityIntent(Context context, long artistId, String artistName, String upDestination) {
        return getStartActivityIntent(context, artistId, artistName, null, upDestination);
    }

    /**
     * Same extras as the new-task variant, but without the flag, so the context should be an
     * Activity.
     */
    public static Intent getStartActivityIntent(Context context, long artistId, String artistName, String imageUrl, String upDestination) {
        Intent intent = new Intent(context, SDIShopArtistDetailsActivity.class);
        intent.putExtra(ARTIST_SDI_ID, artistId);
        intent.putExtra(ARTIST_IMAGE_URL, imageUrl);
        intent.putExtra(ARTIST_NAME, artistName);
        intent.putExtra(UP_HOME, upDestination);
        return intent;
    }

    public static void startActivity(Context context, long artistId, String artistName, String imageUrl, String upDestination) {
        context.startActivity(getStartActivityIntent(context, artistId, artistName, imageUrl, upDestination));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come first, because every step below touches the bound views.
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Clears the default toolbar title; the artist name is shown in mArtistTitle instead.
        setTitle(null);

        getTintHelper().setStatusBarColor(getResources().getColor(R.color.sdi_base_grey_dark));
        // The status bar starts fully transparent; the scroll subscriber later sets its alpha to
        // the collapse fraction.
        getTintHelper().setStatusBarAlpha(0f);

        // The toolbar background colour comes from a theme attribute and starts at alpha 0, so the
        // header image shows through. This same drawable instance is faded later, so it must be
        // the one set as the background.
        mActionBarBackgroundDrawable = new ColorDrawable(getResources().getColor(JSAResourceUtil.resolveThemeAttribute(getActivity(), R.attr.sdi_actionbar_background).resourceId));
        mActionBarBackgroundDrawable.setAlpha(0);
        // setBackground exists from API 16; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mToolbarContainer.setBackground(mActionBarBackgroundDrawable);
        } else {
            mToolbarContainer.setBackgroundDrawable(mActionBarBackgroundDrawable);
        }

        // The tab strip's height is only known after layout, so the minimum header height is
        // computed on the first global layout and the listener then removes itself, so it runs
        // once.
        mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int minActionBarHeight = SDIUiUtil.getTolbarMinHeight(mToolbar);
                mArtistHeaderMinHeight = minActionBarHeight + mIndicator.getHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mIndicator.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        mArtistHeaderHeight = (int) getResources().getDimension(R.dimen.shop_artist_header_height);

        mTitleSizeLarge = getResources().getDimension(uk.co.braratra.android.library.R.dimen.abc_text_size_display_1_material);
        mTitleSizeSmall = getResources().getDimension(uk.co.braratra.android.library.R.dimen.abc_text_size_title_material_toolbar);

        // On each scroll value, this turns the collapse fraction (0 expanded, 1 collapsed) into
        // background and status-bar alpha, a title size and a title width. For example, with sizes
        // of 34px and 20px and an offset of 0.5, the size is 34 - 14 × 0.5 = 27px, and the alpha
        // is (int)(255 × 0.5) = 127.
        mScrollSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                mCurrentScrollY = integer;
                // getHeaderExpandedPercentage only clamps at 0 and can exceed 1 while
                // mArtistHeaderMinHeight is still 0, so the value is capped here. That call also
                // resizes the toolbar container.
                final float slideOffset = Math.min(getHeaderExpandedPercentage(), 1f);
                mActionBarBackgroundDrawable.setAlpha((int) (0xFF * slideOffset));
                getTintHelper().setStatusBarAlpha(slideOffset);

                final float textSizeDiff = mTitleSizeLarge - mTitleSizeSmall;
                final float currentSize = mTitleSizeLarge - textSizeDiff * slideOffset;
                mArtistTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
                updateArtistTitleWidth(slideOffset);
            }
        });

        // A launch whose extras bundle is empty is rejected.
        if (getIntent() == null || getIntent().getExtras().isEmpty()) {
            throw new IllegalArgumentException();
        }

        // The image URL is optional; when it is absent, the image waits for onArtistUpdated.
        mArtistImageUrl = (getIntent().getExtras().containsKey(ARTIST_IMAGE_URL)) ? getIntent().getStringExtra(ARTIST_IMAGE_URL) : null;
        mArtistSdiId = getIntent().getLongExtra(ARTIST_SDI_ID, -1);
        mArtistName = getIntent().getStringExtra(ARTIST_NAME);

        // The id and name fields must be set before this point, because createSmallFragments
        // builds the fragment arguments from them.
        updateArtistImage();
        createSmallFragments(savedInstanceState);
        // An empty or missing name keeps the title view's existing text.
        if (!TextUtils.isEmpty(mArtistName)) {
            mArtistTitle.setText(mArtistName);
        }

        // On the first layout pass this caches the title width. On a later pass, once the width is
        // nonzero, it removes itself and applies the current collapse fraction, so the width
        // matches a scroll value that arrived earlier. A width of 0 keeps it caching on the next
        // pass.
        mArtistTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mCachedArtistWidth > 0) {
                    SDIViewTreeObserverUtil.removeOnGlobalLayoutListener(mArtistTitle, this);
                    updateArtistTitleWidth(getHeaderExpandedPercentage());
                } else {
                    mCachedArtistWidth = mArtistTitle.getWidth();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Unless the application model's pioneer model reports parked, this launches the music
        // main activity on every resume.
        if (!SDIUiApplication.getApplicationModel().getPioneerModel().isParked()) {
            SDIMusicMainActivity.startActivity(this);
        }
        super.onResume();
    }

    /**
     * The new height is the header height plus the scroll offset, floored at the collapsed height.
     * For example, with a header of 600, a toolbar of 112, tabs of 96 and a toolbar top of 0, the
     * title bar is 208. A scroll of -196 gives a height of 404 and an offset of 1 - 196/392 = 0.5,
     * and a scroll of -500 is floored to 208, giving 1. A positive scroll gives a negative result,
     * which is clamped to 0.
     */
    private float getHeaderExpandedPercentage() {
        final int newHeight = Math.max(mArtistHeaderHeight - (mCurrentScrollY * -1), mArtistHeaderMinHeight + mToolbar.getTop());

        // A side effect: the container's height is resized on every call, before the fraction is
        // computed.
        mToolbarContainer.getLayoutParams().height = newHeight;
        mToolbarContainer.requestLayout();

        final int titleBarHeight = SDIUiUtil.getTolbarMinHeight(mToolbar) + mToolbar.getTop() + mIndicator.getHeight();
        float slideOffset = 1f - ((newHeight - titleBarHeight) / (float) (mArtistHeaderHeight - titleBarHeight));
        if (slideOffset < 0) {
            slideOffset = 0;
        }

        return slideOffset;
    }

    /**
     * Interpolates linearly from the cached width to the toolbar's right edge. For example, a
     * cached width of 300, a right edge of 1080 and an offset of 0.5 give 300 + 390 = 690. The
     * width is written into the existing layout params, and no layout request is made here.
     */
    private void updateArtistTitleWidth(float slideOffset) {
        if (mCachedArtistWidth == 0) {
            return;
        }

        final int newWidthEnd = mToolbar.getRight();
        final int startingWidthDiff = newWidthEnd - mCachedArtistWidth;
        final int currentWidth = (int) (slideOffset * startingWidthDiff);
        final Toolbar.LayoutParams toolbarParams = (Toolbar.LayoutParams) mArtistTitle.getLayoutParams();
        toolbarParams.width = mCachedArtistWidth + currentWidth;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // createSmallFragments reads this "index" back on recreation.
        outState.putInt("index", mViewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_application_wide_search_store, menu);
        inflater.inflate(R.menu.menu_remote_media_cast, menu);


        // Tinting follows both inflations so that every inflated item gets the store icon colour.
        getTintHelper().setToolbarItemColor(getResources().getColor(R.color.sdi_toolbar_store_icon_tint));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_artist_details_layout;
    }

    /**
     * The class-name list and the argument list are parallel: index 0 is the details list and
     * index 1 is the similar-artists list, so reordering one without the other mismatches their
     * arguments.
     */
    public void createSmallFragments(Bundle savedInstanceState) {
        mIsEnglishLanguage = Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());

        final List<String> fragments = new ArrayList<>();
        fragments.add(SDIShopArtistDetailsListFragment.class.getName());
        fragments.add(SDIShopArtistSimilarArtistListFragment.class.getName());

        final List<Bundle> argumentList = new ArrayList<>();
        argumentList.add(SDIShopArtistDetailsListFragment.buildArguments(mArtistSdiId, mArtistName));
        argumentList.add(SDIShopArtistSimilarArtistListFragment.buildArguments(mArtistSdiId, mArtistName));

        final Bundle[] arguments = new Bundle[argumentList.size()];
        argumentList.toArray(arguments);

        mSmallFragmentPagerAdapter = new SDISimpleArgumentFragmentPageAdapter(getApplicationContext(), getSupportFragmentManager(), fragments, arguments);
        mViewPager.setAdapter(mSmallFragmentPagerAdapter);

        mIndicator.setViewPager(mViewPager);
        SDIUiUtil.configurePagerTabSlidingStrip(getActivity(), mIndicator);
        // The proxy forwards the tab strip's page changes to the adapter and to
        // mPageChangeListener.
        mIndicator.setOnPageChangeListener(new JSAViewPager.OnPageChangeListenerProxy(mSmallFragmentPagerAdapter, mPageChangeListener));

        // When the pager is already on the starting page, setCurrentItem would not report a
        // selection, so that fragment's onPageSelected is called directly. The fragment at that
        // index must implement ViewPager.OnPageChangeListener, or the cast throws.
        final int startingIndex = (savedInstanceState != null) ? savedInstanceState.getInt("index", DEFAULT_INDEX) : DEFAULT_INDEX;
        if (mViewPager.getCurrentItem() != startingIndex) {
            mViewPager.setCurrentItem(startingIndex);
        } else {
            ((ViewPager.OnPageChangeListener) mSmallFragmentPagerAdapter.getItem(startingIndex)).onPageSelected(startingIndex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentScrollY() {
        // Returns the last value the scroll subscriber stored.
        return mCurrentScrollY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrentPage(Fragment fragment) {
        // Compares by identity against the fragment the adapter holds for the current page.
        final int index = mViewPager.getCurrentItem();
        return fragment == mSmallFragmentPagerAdapter.findFragmentByIndex(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onArtistNameRetrieved(String artistName) {
        // In non-English locales the name from the intent is kept.
        if (!mIsEnglishLanguage) {
            return;
        }
        mArtistTitle.setText(artistName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onArtistUpdated(String artistImageUrl) {
        // Replaces the URL and reloads; nothing loads while the artist id is -1.
        mArtistImageUrl = artistImageUrl;
        updateArtistImage();
    }

    private void updateArtistImage() {
        if (mArtistImageUrl == null || mArtistSdiId == -1) {
            return;
        }

        // The display width is passed as both width and height.
        final int width = JSADimensionUtil.getDefaultDisplayWidth(SDIApplication.getApplication().getApplicationContext());
        SDIVolleyImageLoaderUtil.loadArtistImage(this, mArtistImageView, mArtistImageUrl, 0, mArtistSdiId, width, width, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BehaviorSubject<Integer> getScrollSubject() {
        return mScrollSubject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getSnackBarRootView() {
        // Snackbars attach to the player sliding layout inside this activity.
        return findViewById(R.id.player_sliding_layout);
    }

    /**
     * Tells each fragment implementing SDIUiHelper.ArtistDetailsFragment whether it is the
     * selected page. Pages not yet created come back null, fail the instanceof test and are
     * skipped.
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // no-op
        }

        @Override
        public void onPageSelected(int position) {
            for (int index = 0; index < mSmallFragmentPagerAdapter.getCount(); index++) {
                final Fragment fragment = mSmallFragmentPagerAdapter.findFragmentByIndex(index);
                if (fragment instanceof SDIUiHelper.ArtistDetailsFragment) {
                    ((SDIUiHelper.ArtistDetailsFragment) fragment).setCurrentPage(index == position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // no-op
        }
    };
}
