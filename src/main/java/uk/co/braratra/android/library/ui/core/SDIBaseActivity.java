/*
 * Abstract base activity that sets up content, toolbar, status bar tinting and a sliding player
 * panel, and keeps the panel in step with the application model. onCreate inflates the subclass
 * layout, binds views, installs the toolbar and runs setupPlayer. It then registers with the
 * application and pioneer models, whose callbacks arrive through onEvent until onDestroy
 * unregisters. The player pieces are looked up lazily once by loadPlayerContent, and later lookups
 * return the cached results, null included. The panel state and the status bar values survive
 * recreation through the saved Bundle, and the slide listener blends the status bar toward dark
 * grey as the panel opens.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import javax.inject.Inject;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.compat.app.JDDAppCompatActivity;
import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAActivityUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy;
import uk.co.braratra.android.library.util.SDITintHelper;

public abstract class SDIBaseActivity extends JDDAppCompatActivity implements SDIGlobalActivity, SDIPioneerActivity,
    SDIMediaRouteActionProxy.OnProxyStateChangedListener, SDIPlayerBarFragment.FragmentListener,
    SDIActivityManager.SDIVisibleActivity, SDIMusicPlayerFragment.FragmentListener {

    private static final boolean DEBUG = false;

    /**
     * Bundle keys for the panel state and the captured status bar colour and alpha, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private final String KEY_PLAYER_STATE = "KEY_PLAYER_STATE";
    private final String KEY_INITIAL_STATUS_BAR_COLOR = "KEY_INITIAL_STATUS_BAR_COLOR";
    private final String KEY_INITIAL_STATUS_BAR_ALPHA = "KEY_INITIAL_STATUS_BAR_ALPHA";

    /**
     * Set by SDIBaseActivity$$InjectAdapter.injectMembers; the listener, menu code and height
     * logic read the player, preferences and your-music models from it.
     */
    @Inject SDIApplicationModel mModel;
    @Inject MediaRouteSelector mMediaRouteSelector;

    /**
     * Not assigned in this class; the slide listener and the show and hide methods dereference
     * them without null checks.
     */
    protected View mPlayerView;
    protected View mPlayerBarView;
    protected View mPlayerBarLayout;
    protected TextView mOfflineTextView;

    /**
     * Starting point of the status bar blend; mInitialStatusBarValuesSet makes the first slide
     * callback capture these once, until the panel next collapses or hides.
     */
    private float mInitialStatusBarAlpha;
    private int mInitialStatusBarColor;
    private boolean mInitialStatusBarValuesSet;
    private MenuItem mActionBarSearchMenuItem;
    private Handler mShowcaseViewHandler;
    private JDDActivityContainer mFloatingContainer;
    private SDIMusicPlayerFragment mPlayerFullScreenFragment;
    private SDIPlayerBarFragment mPlayerBarFragment;
    private SlidingUpPanelLayout mPlayerSlidingLayout;
    private Toolbar mToolbar;
    private SDITintHelper mTintHelper;
    /**
     * Last panel state this activity recorded. null counts as visible in isPlayerVisible and is
     * treated like HIDDEN or COLLAPSED in updatePlayerVisibility. It can read HIDDEN while the
     * panel itself is collapsed (see onHidePlayerBar).
     */
    private SlidingUpPanelLayout.PanelState mPlayerState;
    /**
     * Set once loadPlayerContent has run, so the lazy getters never repeat the lookups, even when
     * they found nothing.
     */
    private boolean mHasRequestedPlayerContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDIActivityUtil.setTaskDescription(this);

        // setup the basics
        ViewGroup container = null;
        // -1 means the subclass supplies no layout, so no container is made and both
        // onContentViewSet and view binding are skipped.
        Integer layoutId = getContentViewLayoutId();
        if(layoutId != -1) {
            container = getActivityContainer().setContentView(this, layoutId);
        }
        if(container != null) {
            onContentViewSet(container);
        }
        if (container != null) {
            // Binds this activity's annotated views against the new container, after
            // onContentViewSet has seen it.
            ButterKnife.bind(this, container);
        }

        // setup the toolbar
        mToolbar = findToolbar();
        if(mShowcaseViewHandler == null) {
            mShowcaseViewHandler = new Handler();
        }
        if(mToolbar != null) {
            // Only a layout that contains the shared toolbar id gets it installed as the support
            // action bar.
            setSupportActionBar(mToolbar);
        }

        // setup the player
        setupPlayer();

        // setupPlayer creates the helper only when a player panel exists; this ensures one for
        // onPrepareOptionsMenu and getTintHelper in every case.
        if(mTintHelper == null) {
            setupTintHelper();
        }

        // register this class as a global activity to get callbacks on global stuff
        SDIApplication.getApplicationModel().registerListener(this);

        SDIUiApplication.getApplicationModel().getPioneerModel().registerPioneerListener(this);

        // A fresh start clears the panel state; a recreated activity takes back the values saved
        // in onSaveInstanceState.
        if(savedInstanceState != null) {
            mPlayerState = (SlidingUpPanelLayout.PanelState) savedInstanceState.getSerializable(KEY_PLAYER_STATE);

            mInitialStatusBarColor = savedInstanceState.getInt(KEY_INITIAL_STATUS_BAR_COLOR);
            mInitialStatusBarAlpha = savedInstanceState.getFloat(KEY_INITIAL_STATUS_BAR_ALPHA);

        } else {
            mPlayerState = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected Toolbar findToolbar() {
        // Looks the toolbar up by the library's shared id; subclasses may override this to return
        // another toolbar or null.
        return (Toolbar) findViewById(uk.co.braratra.android.library.R.id.toolbar);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When JSADeviceUtil.isLollipop() holds, the helper's current alpha becomes the initial
        // alpha, replacing any value restored in onCreate.
        if (JSADeviceUtil.isLollipop()) {
            if (mTintHelper != null) {
                mInitialStatusBarAlpha = mTintHelper.getStatusBarAlpha();
            }
        }
    }

    @Override
    protected void onStart() {
        // Marks the activity visible and reapplies the advanced mode on every start, pairing with
        // onActivityInvisible in onStop.
        onActivityVisible();
        onAdvancedAppModeChanged();
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Rebuilds the options menu on each resume, so the cast item and shared menu state are
        // prepared again.
        supportInvalidateOptionsMenu();
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Checked after fragments resume; the first hasPlayer call can trigger the one-time player
        // lookup.
        if (hasPlayer()) {
            getPlayerBarFragment().updateVisibility();
        }
    }

    @Override
    protected void onStop() {
        onActivityInvisible();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from both models so neither calls back into a destroyed activity.
        SDIUiApplication.getApplicationModel().getPioneerModel().unregisterPioneerListener(this);
        SDIApplication.getApplicationModel().unregisterListener(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // mPlayerState may be null here; the Bundle stores that and onCreate then reads null back.
        outState.putSerializable(KEY_PLAYER_STATE, mPlayerState);
        outState.putFloat(KEY_INITIAL_STATUS_BAR_ALPHA, mInitialStatusBarAlpha);
        outState.putInt(KEY_INITIAL_STATUS_BAR_COLOR, mInitialStatusBarColor);
    }

    @Override
    public void setActionBarSearchMenuItem(MenuItem item) {
        mActionBarSearchMenuItem = item;
    }

    @Override
    public MenuItem getActionBarSearchMenuItem() {
        return mActionBarSearchMenuItem;
    }

    @Override
    public boolean hasPlayer() {
        // The first call triggers the one-time lookup; after a failed lookup it keeps returning
        // false without searching again.
        if (mPlayerSlidingLayout != null) {
            return true;
        } else if (mHasRequestedPlayerContent) {
            return false;
        } else {
            loadPlayerContent();
            return mPlayerSlidingLayout != null;
        }
    }

    @Override
    @SuppressWarnings("unused")
    public boolean isPlayerVisible() {
        // A null state, recorded before any panel event, counts as visible.
        return mPlayerState != SlidingUpPanelLayout.PanelState.HIDDEN;
    }

    /**
     * Wires the panel once at creation: it finds the player pieces, attaches the slide listener,
     * lays out under the status bar, fixes the starting alpha at 1, and then restores or derives
     * the panel state. Nothing happens when the layout has no player sliding layout.
     */
    private void setupPlayer() {
        loadPlayerContent();
        if (mPlayerSlidingLayout != null) {
            mPlayerSlidingLayout.addPanelSlideListener(mSlidingLayoutListener);
            if (mToolbar != null) {
                if (JSADeviceUtil.isLollipop()) {
                    // draw the content behind the status bar and push the toolbar below it
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    // The helper supplies the status bar height, so it must exist before the
                    // toolbar margin is set.
                    setupTintHelper();
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mToolbar.getLayoutParams();
                    layoutParams.topMargin = mTintHelper.getStatusBarHeight();
                }
            }

            if(mTintHelper == null) {
                setupTintHelper();
            }
            // Starts the status bar fully opaque and records that as the alpha the slide blend
            // starts from.
            mTintHelper.setStatusBarAlpha(1);
            mInitialStatusBarAlpha = mTintHelper.getStatusBarAlpha();

            // An expanded panel is reopened directly; any other state goes through the
            // model-driven show or hide logic.
            if(mPlayerState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } else {
                updatePlayerVisibility();
            }

            updateOfflineLabelVisibility();
        }
    }

    /**
     * Creates the helper at most once; when a toolbar is present, the helper is built around it
     * too.
     */
    private void setupTintHelper() {
        if(mTintHelper != null) {
            return;
        }
        if(mToolbar != null) {
            mTintHelper = new SDITintHelper(this, mToolbar);
        } else {
            mTintHelper = new SDITintHelper(this);
        }
    }

    @Override
    @SuppressWarnings("unused")
    public SlidingUpPanelLayout getPlayerSlidingLayout() {
        // Lazy pattern as in hasPlayer: the cached layout, null once the lookup has run, otherwise
        // run the lookup now.
        if (mPlayerSlidingLayout != null) {
            return mPlayerSlidingLayout;
        } else if (mHasRequestedPlayerContent) {
            return null;
        } else {
            loadPlayerContent();
            return mPlayerSlidingLayout;
        }
    }

    @Override
    @SuppressWarnings("unused")
    public SDIMusicPlayerFragment getPlayerFullScreenFragment() {
        // Same lazy pattern as getPlayerSlidingLayout, for the full-screen player fragment.
        if (mPlayerFullScreenFragment != null) {
            return mPlayerFullScreenFragment;
        } else if (mHasRequestedPlayerContent) {
            return null;
        } else {
            loadPlayerContent();
            return mPlayerFullScreenFragment;
        }
    }

    @Override
    public SDIPlayerBarFragment getPlayerBarFragment() {
        // Same lazy pattern, for the player bar fragment.
        if (mPlayerBarFragment != null) {
            return mPlayerBarFragment;
        } else if (mHasRequestedPlayerContent) {
            return null;
        } else {
            loadPlayerContent();
            return mPlayerBarFragment;
        }
    }


    private void loadPlayerContent() {
        // Any of the three lookups may yield null; the flag is set regardless, so the search runs
        // only once per activity instance.
        mPlayerSlidingLayout = (SlidingUpPanelLayout) findViewById(R.id.player_sliding_layout);
        mPlayerFullScreenFragment = SDIActivityUtil.getPlayerFullScreenFragment(this);
        mPlayerBarFragment = SDIActivityUtil.getPlayerBarFragment(this);
        mHasRequestedPlayerContent = true;
    }

    /**
     * Panel listener attached in setupPlayer: it drives the status bar blend, fades the bar and
     * label, and keeps mPlayerState in step with panel callbacks.
     */
    private SlidingUpPanelLayout.PanelSlideListener mSlidingLayoutListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

            if (JSADeviceUtil.isLollipop()) {
                // Captures the status bar values on the first slide callback only, so later
                // callbacks blend from where the slide began and not from the already changed
                // colour.
                if (!mInitialStatusBarValuesSet) {
                    mInitialStatusBarValuesSet = true;
                    mInitialStatusBarColor = mTintHelper.getStatusBarColor();
                    mInitialStatusBarAlpha = mTintHelper.getStatusBarAlpha();
                }

                // Blends from the captured colour toward the dark grey resource by slideOffset,
                // which runs from 0 when collapsed to 1 when expanded.
                int interpolationColor = mTintHelper.interpolateColors(mInitialStatusBarColor,
                    getResources().getColor(R.color.sdi_base_grey_dark), slideOffset);
                mTintHelper.setStatusBarColor(interpolationColor);

                // Linear blend from the captured alpha to 0.5: with a start alpha of 1, offset 0
                // gives 1, offset 0.5 gives 0.75 and offset 1 gives 0.5.
                float newAlpha = mInitialStatusBarAlpha * (1 - slideOffset) + (slideOffset * 0.5f);
                mTintHelper.setStatusBarAlpha(newAlpha);
            }

            // The bar and offline label fade out as the full player opens, so an offset of 0.25
            // leaves them at alpha 0.75.
            mPlayerBarFragment.setAlpha(1 - slideOffset);
            updateOfflineLabelVisibility();
            mOfflineTextView.setAlpha(1 - slideOffset);
            
            mPlayerState = SlidingUpPanelLayout.PanelState.DRAGGING;

            // Both views must be visible while dragging, because COLLAPSED hides the full player
            // and EXPANDED hides the bar.
            if (mPlayerView.getVisibility() != View.VISIBLE || mPlayerBarView.getVisibility() != View.VISIBLE) {

                if(mPlayerBarView.getVisibility() != View.VISIBLE) {
                    mPlayerBarView.setVisibility(View.VISIBLE);
                }
                if(mPlayerView.getVisibility() != View.VISIBLE) {
                    mPlayerView.setVisibility(View.VISIBLE);
                }
            }

            // Dragging is allowed only while the player model has a current track, and this is
            // checked again on every slide step.
            boolean canDrag = mModel.getPlayerModel().getCurrentTrackItem() != null;
            mPlayerSlidingLayout.setTouchEnabled(canDrag);
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            // States without a case here, such as DRAGGING, change nothing.
            switch (newState) {
                case COLLAPSED:
                    // player bar should be visible, player full screen should not be
                    mPlayerView.setVisibility(View.GONE);
                    mPlayerState = SlidingUpPanelLayout.PanelState.COLLAPSED;
                    // Clearing the flag makes the next slide capture fresh status bar values.
                    mInitialStatusBarValuesSet = false;
                    break;
                case EXPANDED:
                    // player bar should not be visible, player full screen should be
                    mPlayerBarView.setVisibility(View.GONE);
                    mOfflineTextView.setVisibility(View.GONE);
                    mPlayerState = SlidingUpPanelLayout.PanelState.EXPANDED;
                    break;
                case HIDDEN:
                    mPlayerState = SlidingUpPanelLayout.PanelState.HIDDEN;
                    mInitialStatusBarValuesSet = false;
                    SDIPlayableItem item = mModel.getPlayerModel().getCurrentTrackItem();
                    boolean showPlayerBar = mModel.getShowPlayerBar();

                    // bring the player bar back if there is something to show
                    boolean doShowPlayerBar = item != null && showPlayerBar;
                    if (doShowPlayerBar) {
                        // Posted so the collapse runs after the current state change has been
                        // dispatched, rather than from inside the panel's own callback.
                        mPlayerSlidingLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            }
                        });
                    }
                    break;
                case ANCHORED:
                    // nothing to do
                    break;
            }
        }
    };

    @Override
    public void onExpandMusicPlayer() {
        mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onShowPlayerBar() {
        // Both views are made visible first; updatePlayerBarHeight then sizes the panel from the
        // model, not from the views.
        mPlayerBarView.setVisibility(View.VISIBLE);
        mPlayerView.setVisibility(View.VISIBLE);
        updatePlayerBarHeight();
        // A collapsed panel already slides to the new height; collapsing it again would abort that
        // slide short of the bar, where the panel reports HIDDEN and the listener re-posts this.
        if (mPlayerSlidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        mPlayerSlidingLayout.setTouchEnabled(true);
        // Recorded directly because the check above may skip setPanelState, and then no state
        // callback would set it.
        mPlayerState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    @Override
    public void onHidePlayerBar() {
        // Called from updatePlayerVisibility when there is no bar to show, so
        // updatePlayerBarHeight leaves only the label height. The panel stays collapsed at that
        // height with touch off, so it cannot be dragged open. mPlayerState becomes HIDDEN to mean
        // no bar, though the panel reports COLLAPSED.
        mPlayerBarView.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.GONE);
        updatePlayerBarHeight();
        mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mPlayerSlidingLayout.setTouchEnabled(false);
        mPlayerState = SlidingUpPanelLayout.PanelState.HIDDEN;
    }


    /** Show the offline label only when on-device music alone is being shown */
    protected void updateOfflineLabelVisibility() {
        boolean doShowLabel = mModel.getYourMusicModel().isShowOnDeviceOnly();

        mOfflineTextView.setVisibility(doShowLabel ? View.VISIBLE : View.GONE);
        // The label adds its own height to the panel, so the panel height is recomputed.
        updatePlayerBarHeight();
    }

    /**
     * Hide or show the player bar without knowledge of the type of view the player bar lives in.
     * Calls the appropriate {@link #onHidePlayerBar()} or {@link #onShowPlayerBar()} method
     * afterwards so subclasses can respond appropriately.
     */
    private void updatePlayerVisibility() {
        // A showable bar in state null, HIDDEN or COLLAPSED goes through onShowPlayerBar. A
        // showable bar while EXPANDED, DRAGGING or ANCHORED is left in place and only its height
        // is refreshed. With nothing to show, the bar is hidden.
        SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
        boolean showItem = mModel.getShowPlayerBar();

        boolean doShowPlayerBar = playableItem != null && showItem;
        if (doShowPlayerBar) {

            if (mPlayerState == null) {
                onShowPlayerBar();
                updatePlayerBarHeight();
                return;

            } else if (mPlayerState == SlidingUpPanelLayout.PanelState.HIDDEN) {
                onShowPlayerBar();
                updatePlayerBarHeight();
                return;

            } else if (mPlayerState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                onShowPlayerBar();
                updatePlayerBarHeight();
                return;
            }

        }

        // Reached with doShowPlayerBar true only for EXPANDED, DRAGGING or ANCHORED, and then the
        // panel is left as it is.
        if (!doShowPlayerBar) {
            onHidePlayerBar();

        }

        updatePlayerBarHeight();
    }

    protected void updatePlayerBarHeight() {
        // The panel height is the bar height plus the label height, and the label's top margin
        // places it directly below the bar. Say the bar is 56px and the label 24px: a track in
        // on-device-only mode gives a panel of 80 and a margin of 56. No track gives a panel of 24
        // and a margin of 0. Neither gives 0.
        SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
        boolean showItem = mModel.getShowPlayerBar();

        boolean doShowPlayerBar = playableItem != null && showItem;
        boolean doShowLabel = mModel.getYourMusicModel().isShowOnDeviceOnly();

        int playerBarHeight = doShowPlayerBar ? getResources().getDimensionPixelSize(R.dimen.playerbar_height) : 0;
        int labelHeight = doShowLabel ? getResources().getDimensionPixelSize(R.dimen.offline_label_height) : 0;

        // The label's parent must be a FrameLayout, or this cast throws ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mOfflineTextView.getLayoutParams();
        layoutParams.setMargins(0, playerBarHeight, 0, 0);
        mOfflineTextView.setLayoutParams(layoutParams);

        mPlayerSlidingLayout.setPanelHeight(playerBarHeight + labelHeight);
    }

    /**
     * Returns the content view layout id.
     *
     * @return A layout id or -1 if we shouldn't call setContentView.
     */
    protected abstract int getContentViewLayoutId();

    /**
     * Called when the content view is set.
     * @param view The set content view.
     */
    protected void onContentViewSet(ViewGroup view) {
        // Do nothing
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shared menu items are added by SDIActivityUtil before the cast item is looked up.
        SDIActivityUtil.onCreateOptionsMenu(mModel, this, menu);

        // get the globally available media route action provider
        MenuItem mediaRouteMenuItem = menu.findItem(uk.co.braratra.android.library.R.id.media_route_menu_item);
        if (mediaRouteMenuItem != null) {

            MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            if (mediaRouteActionProvider != null) {
                // set the route selector for the provider
                mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

                // The intro appears only until the preference records it, and only while the cast
                // button is visible; until then each menu creation may register a new layout
                // listener.
                if(!mModel.getPreferencesModel().hasShownChromecastIntro()
                    && mediaRouteActionProvider.isVisible()) {

                    // wait for the layout before showing the showcase view
                    mediaRouteMenuItem.getActionView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(final View view, int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            // wait for the view to be laid out
                            if(view.getWidth() <= 0 || view.getHeight() <= 0) {
                                return;
                            }

                            // Removed once a real size is seen, so each listener builds at most
                            // one showcase.
                            view.removeOnLayoutChangeListener(this);

                            // create a showcase view for the chromecast menu item using
                            // brand theme
                            final ShowcaseView showcaseView = new ShowcaseView.Builder(SDIBaseActivity.this)
                                .setTarget(new ViewTarget(view))
                                .setStyle(R.style.BrandShowcaseTheme)
                                .setContentText(R.string.touch_to_cast_music_to_your_tv)
                                .setShowcaseEventListener(new OnShowcaseEventListener() {
                                    @Override
                                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                        // nothing to do
                                    }
                                    @Override
                                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                                        // nothing to do
                                    }
                                    @Override
                                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                                        // nothing to do
                                    }
                                    @Override
                                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {
                                        // nothing to do
                                    }
                                }).build();

                            // 64dp converted to pixels, used as the button margin on every side.
                            final int dimensionPixelSize = JSADimensionUtil.getPixelsForDips(64, SDIBaseActivity.this);

                            // setup the button
                            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            params.setMargins(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
                            showcaseView.setButtonPosition(params);

                            // override the button click to store that we've shown the intro
                            showcaseView.overrideButtonClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Only this click records the intro as shown.
                                    mModel.getPreferencesModel().setHasShownChromecastIntro(true);
                                    showcaseView.hide();
                                }
                            });

                            // show the showcase
                            showcaseView.show();
                            showcaseView.showButton();
                        }
                    });
                }

            }
        }

        // Debug items, if any, are appended after the cast setup.
        onDebugCreateOptionsMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * By default the base activity will not include development options in the menu.
     * Override this method and return true in order to display them.
     *
     * @return True to show the debug options in the menu.
     */
    protected boolean getIncludeDebugOptionsMenuItems() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each menu invalidation, so the route selector is set again every time.
        SDIActivityUtil.onPrepareOptionsMenu(this, menu);

        // get the globally available media route action provider
        MenuItem mediaRouteMenuItem = menu.findItem(uk.co.braratra.android.library.R.id.media_route_menu_item);
        if (mediaRouteMenuItem != null) {

            MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
            if (mediaRouteActionProvider != null) {
                // set the route selector for the provider
                mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
            }
        }

        // mTintHelper is non-null here because onCreate always ensures one exists.
        mTintHelper.onPrepareOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shared items are handled first; debug handling is tried only for items that have a
        // title.
        if(SDIActivityUtil.onOptionsItemSelected(this, mModel, item)) {
            return true;

        } else if(item.getTitle() != null && onDebugOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for subclasses: return true to consume a model event before the base handling in
     * onEvent.
     */
    protected boolean onModelEvent(JSAPropertyChangeEvent event) {
        return false;
    }

    @Override
    public final void onEvent(JSAPropertyChangeEvent event) {
        // onEvent is final, so every event passes through this hook first.
        if (onModelEvent(event)) {
            return;
        }

        // update options menu with play queue count
        if (event.equals("current_play_queue_count")) {
            supportInvalidateOptionsMenu();

        } else if (event.equals("advanced_mode")) {
            onAdvancedAppModeChanged();

        } else if (hasPlayer() && (event.equals("show_player_bar") ||
            event.equals("current_track_item"))) {
            updatePlayerVisibility();

        } else if (hasPlayer() && event.equals("show_on_device_only")) {
            updateOfflineLabelVisibility();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A global key callback, when set, gets the first chance; the activity's own handling runs
        // only if the callback is absent or returns false.
        KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyLongPress(keyCode, event)) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        KeyEvent.Callback callback = SDIApplication.getGlobalKeyEventCallback();
        return (callback != null && callback.onKeyMultiple(keyCode, repeatCount, event)) || super
            .onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onAdvancedAppModeChanged() {
        SDIPioneerUtil.onAdvancedAppModeChanged(this);
    }

    /**
     * For debugging purposes, add an optional debug menu item.
     */
    private boolean onDebugCreateOptionsMenu(Menu menu) {
        // Adds debug items only when a subclass opts in and the build is a debug build. The debug
        // flag comes from JSAApplication when the application is one, otherwise from
        // JSAApplicationUtil.
        boolean showCreateOptionsMenu = super.onCreateOptionsMenu(menu);

        if (!getIncludeDebugOptionsMenuItems()) {
            return showCreateOptionsMenu;
        }

        JSAApplication jsaApplication = null;
        if (getApplication() instanceof JSAApplication) {
            jsaApplication = (JSAApplication) getApplication();
        }

        boolean isDebugBuild = false;
        if (jsaApplication != null) {
            isDebugBuild = jsaApplication.isDebug();
        } else {
            isDebugBuild = JSAApplicationUtil.isDebugBuild(getApplicationContext());
        }

        if (!isDebugBuild) {
            return showCreateOptionsMenu;
        }

        JSAActivityUtil.onDebugCreateOptionsMenu(getApplicationContext(), menu);

        return showCreateOptionsMenu;
    }

    private boolean onDebugOptionsItemSelected(MenuItem item) {
        // Same opt-in and debug-build checks as onDebugCreateOptionsMenu; when either fails, the
        // item goes to the superclass handler.
        if (!getIncludeDebugOptionsMenuItems()) {
            return super.onOptionsItemSelected(item);
        }

        JSAApplication jsaApplication = null;
        if (getApplication() instanceof JSAApplication) {
            jsaApplication = (JSAApplication) getApplication();
        }

        boolean isDebugBuild = false;
        if (jsaApplication != null) {
            isDebugBuild = jsaApplication.isDebug();
        } else {
            isDebugBuild = JSAApplicationUtil.isDebugBuild(getApplicationContext());
        }

        if (!isDebugBuild) {
            return super.onOptionsItemSelected(item);
        }

        return JSAActivityUtil.onDebugOptionsItemSelected(this, item);
    }

    @Override
    public void onMediaRouteActionProxyStateChanged(SDIMediaRouteActionProxy.ProxyState newState) {
        // Rebuilds the menu so the cast item is prepared again for the proxy's new state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onActivityVisible() {
        // Pairs with onActivityInvisible, which removes this activity again in onStop.
        SDIActivityManager.addVisibleActivity(this);
    }

    @Override
    public void onActivityInvisible() {
        SDIActivityManager.removeVisibleActivity(this);
    }

    @Override
    public SDITintHelper getTintHelper() {
        return mTintHelper;
    }

    @Override
    public void onClosePlayerPressed() {
        // With a player panel, closing collapses it; an activity without one finishes instead.
        if(mPlayerSlidingLayout != null) {
            mPlayerSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            finish();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
