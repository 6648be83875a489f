/*
 * Full-screen music player screen that shows the current track, drives the player service and
 * reacts to model and broadcast events. onActivityCreated binds the views, wires the toolbar,
 * media route button, pager and control listeners, registers with the application model and
 * records the screen shape; mViewsInitialised keeps update methods from touching views before
 * that. Model property changes arrive in onEvent, which routes them to a throttled full refresh, a
 * pager reload, or smaller control and seek bar updates. A cyclic pager shows previous, current
 * and next covers at positions 0, 1 and 2, and settling on an outer page asks the service to skip.
 * Seek bar drags reach the service through a second throttled dispatcher; both dispatchers run
 * only between onStart and onStop.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAThrottledDispatcher;
import nz.co.meldavia.android.widget.JSACyclicViewPager;
import nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIPlaylistHelper;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIMusicPlayQueueActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.ThemeableMediaRouteActionProvider;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy;
import uk.co.braratra.android.library.util.SDITintHelper;
import uk.co.braratra.android.library.util.SDIUiShareUtil;
import uk.co.braratra.android.library.util.SDIViewTreeObserverUtil;

public class SDIMusicPlayerFragment extends SDIBaseDaggerFragment implements SeekBar.OnSeekBarChangeListener, JSABroadcastReceiver, JSAOnEventListener<JSAPropertyChangeEvent>, SDIPlaylistHelper.PlaylistDialogListener, SDIMediaRouteActionProxy.OnProxyStateChangedListener, Toolbar.OnMenuItemClickListener, SDISnackable
{
    // constants
    private static final boolean DEBUG = false;
    /**
     * Ids accepted by onMoreButtonItemSelected; an id with no case there, such as
     * BUTTON_ITEM_ID_BUY, passes through its switch with no action.
     */
    public static final int BUTTON_ITEM_ID_CAST = 0;
    public static final int BUTTON_ITEM_ID_BUY = 1;
    public static final int BUTTON_ITEM_ID_PLAYLIST = 2;
    public static final int BUTTON_ITEM_ID_ARTIST = 3;
    public static final int BUTTON_ITEM_ID_ALBUM = 4;
    public static final int BUTTON_ITEM_ID_WISHLIST = 5;
    public static final int BUTTON_ITEM_ID_SHARE = 6;
    /**
     * Both the seek bar and the progress bar run from 0 to this value, so a percentage maps as
     * percent times 10; for example 42.5 percent becomes 425.
     */
    private static final int SEEKBAR_MAX = 1000;
    private static final boolean SHOW_INDETERMINATE_PREPARING_PROGRESSBAR = false;

    /**
     * The injected fields are package-private so the inject adapter in this package can assign
     * them directly.
     */
    @Inject
    SDIApplicationModel mModel;
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    @Inject
    SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject
    MediaRouteSelector mMediaRouteSelector;
    @Inject
    VideoCastManager mVideoCastManager;
    /**
     * Built in onActivityCreated around the toolbar's media route button; onCastButtonClick uses
     * it to open the route dialog.
     */
    private SDIMediaRouteActionProxy mMediaRouteActionProxy;

    // Broadcast handler
    private JSABroadcastHandler mBroadcastHandler;
    private final Handler mHandler = new Handler();
    /**
     * mRepeatButton, mShuffleButton and mTrackControlsLayout are null-checked before every use;
     * the other views are used without checks.
     */
    protected TextView mArtistNameTextView;
    protected TextView mCurrentPositionTextView;
    protected View mTrackControlsLayout;
    protected ImageButton mNextTrackButton;
    protected ImageButton mPlayButton;
    protected ImageButton mPreviousTrackButton;
    protected ImageButton mRepeatButton;
    protected SeekBar mSeekBar;
    protected ImageButton mShuffleButton;
    protected View mTopControlsLayout;
    protected TextView mTrackDurationTextView;
    protected TextView mTrackTitleTextView;
    protected TextView mTrackFormatTextView;
    protected ProgressBar mTrackProgressBar;

    protected JSACyclicViewPager mViewPager;
    protected Toolbar mToolbar;

    /**
     * All three are computed once in onActivityCreated; updateView works out landscape again from
     * the live display size on each call.
     */
    private boolean mIsXLarge, mIsLandscape, mIsSquareAspectRatioScreen;
    private Runnable mStartFadeOut = null;
    /**
     * The view dispatcher batches full refreshes requested by events, broadcasts and layout; the
     * seek dispatcher batches seek requests from seek bar drags.
     */
    private final UpdateViewDispatcher mUpdateViewDispatcher = new UpdateViewDispatcher();
    private final UpdateMediaPlayerSeekDispatcher mUpdateMediaPlayerSeekDispatcher = new UpdateMediaPlayerSeekDispatcher();
    /**
     * The host activity, cast in onAttach; it handles the toolbar's navigation click and supplies
     * the tint helper.
     */
    private FragmentListener mFragmentListener;
    private TrackPagerAdapter mAdapter;
    protected View mBufferingProgressBar;
    protected View mLoadingProgressBar;
    /**
     * Set true in onActivityCreated and cleared by the layout listener added in onResume once the
     * view has a non-zero size.
     */
    private boolean mRequiresResize;
    /**
     * Set at the end of onActivityCreated; updateView, updateViewPlayerControls and the adapter's
     * updateView return early while it is false.
     */
    private boolean mViewsInitialised;

    /**
     * Implemented by the host activity to receive OPTION_WISHLIST or OPTION_SHARE from
     * ContextMenuDialogFragment.
     */
    public interface ContextMenuFragmentListener
    {
        void onOptionSelected(int option);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException.
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.music_player_fragment, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        // The instance is kept across activity recreation, but onActivityCreated still runs for
        // each new view, so the wiring below is redone every time.
        setRetainInstance(true);

        // Binding the inflated layout must come before everything below, which dereferences the
        // view fields.
        ButterKnife.bind(this, getView());

        // Toolbar
        mToolbar.inflateMenu(R.menu.player_menu);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFragmentListener.onClosePlayerPressed();
            }
        });

        // The media route item's action provider must be a ThemeableMediaRouteActionProvider and
        // its action view a MediaRouteButton, or these casts throw.
        MenuItem item = mToolbar.getMenu().findItem(uk.co.braratra.android.library.R.id.media_route_menu_item);
        ThemeableMediaRouteActionProvider mediaRouteActionProvider = (ThemeableMediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        mMediaRouteActionProxy = new SDIMediaRouteActionProxy(getActivity(), (MediaRouteButton) MenuItemCompat.getActionView(item));

        // View Pager
        mAdapter = new TrackPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // TrackPagerAdapter reports a single page; the cyclic pager's three positions show the
        // previous, current and next tracks.
        mViewPager.setCurrentPageIndex(0);
        // The page change listener turns a swipe onto an outer page into a track skip.
        mViewPager.setOnPageChangeListener(new TrackPagerPageChangeListener(mViewPager));
        mViewPager.setHandleDisabledTouchScrollingEvents(false);
        // Returning false leaves every touch to the pager's own handling.
        mViewPager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPlayPauseButtonClick();
            }
        });

        // Only on Lollipop and later is the top controls layout moved down by the status bar
        // height reported by the host's tint helper.
        if (JSADeviceUtil.isLollipop())
        {
            ((RelativeLayout.LayoutParams) mTopControlsLayout.getLayoutParams()).topMargin = mFragmentListener.getTintHelper().getStatusBarHeight();
        }

        SDITintHelper.colorizeToolbar(mToolbar, getResources().getColor(R.color.white_94), getActivity());
        // The toolbar item colour is also set through the host's tint helper, but only when the
        // host is SDIMusicPlayerActivity.
        if (getActivity() instanceof SDIMusicPlayerActivity)
        {
            mFragmentListener.getTintHelper().setToolbarItemColor(getResources().getColor(R.color.white_94));
        }

        mSeekBar.setOnSeekBarChangeListener(this);
        // Returning false leaves every touch to the seek bar's own handling.
        mSeekBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });

        mArtistNameTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onArtistNameClick();
            }
        });

        mPreviousTrackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onPreviousButtonClick();
            }
        });

        mNextTrackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNextButtonClick();
            }
        });

        // Repeat and shuffle buttons are optional, so their click handlers are attached only when
        // they exist.
        if (mRepeatButton != null)
        {
            mRepeatButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onRepeatButtonClick();
                }
            });
        }

        if (mShuffleButton != null)
        {
            mShuffleButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onShuffleButtonClick();
                }
            });
        }

        // An options menu is requested when isHoneycomb is false, or when isIceCreamSandwich is
        // true and the device has a permanent menu key.
        setHasOptionsMenu(!JSADeviceUtil.isHoneycomb() || (JSADeviceUtil.isIceCreamSandwich()
                && ViewConfiguration.get(getActivity()).hasPermanentMenuKey()));

        // The handler receives the two actions only between startHandling in onStart and
        // stopHandling in onStop; onReceiveBroadcast decides what each action does. The model
        // listener registered next is removed again in onDestroy.
        mBroadcastHandler = new JSABroadcastHandler(getActivity(), this);
        mBroadcastHandler.addAction("media_files_scanned");
        mBroadcastHandler.addAction("network_state_changed");

        // Listen for model events
        mModel.registerListener(this);

        // Check the screen aspect ratio and orientation
        JSATuple<Integer, Integer> displayDimensions = JSADimensionUtil.getDefaultDisplayDimensions(getActivity());
        // The ratio is B over A; taking A as the width, as updateView does, a 1080 by 1920 display
        // gives 1.78 and is not square, while 1024 by 1280 gives 1.25 and is.
        float screenRatio = displayDimensions.getB() / (float) displayDimensions.getA();
        mIsSquareAspectRatioScreen = screenRatio < 1.6f;
        mIsLandscape = JSADeviceUtil.isOrientationLandscape(getActivity());
        mIsXLarge = JSADeviceUtil.isLarge(getActivity());

        // Setting mViewsInitialised last keeps earlier updates from touching views;
        // mRequiresResize arms one refresh from the layout listener added in onResume.
        mViewsInitialised = true;
        mRequiresResize = true;
        updateTrackFormat();
    }

    protected void onRepeatButtonClick()
    {
        mPlayerServiceLauncher.externalToggleRepeat();
    }

    protected void onShuffleButtonClick()
    {
        mPlayerServiceLauncher.externalToggleShuffle();
    }

    public void onPlayQueueButtonClick()
    {
        SDIAnalyticsUtil.trackEventPlayerPlayQueueIconPressed();
        Intent intent = new Intent(getActivity(), SDIMusicPlayQueueActivity.class);
        // Request code 4 has no branch in onActivityResult, so the queue screen's result is
        // ignored.
        startActivityForResult(intent, 4);
    }

    private void onPreviousButtonClick()
    {
        // Previous and next only move the pager; the actual skip is requested by
        // TrackPagerPageChangeListener when the pager settles on page 0 or 2.
        mViewPager.scrollToPreviousPage();
    }

    private void onNextButtonClick()
    {
        mViewPager.scrollToNextPage();
    }

    private void onPlayPauseButtonClick()
    {
        mPlayerServiceLauncher.externalToggleStartPausePlayer(false);
    }

    /**
     * Full refresh, run by UpdateViewDispatcher. In landscape it first fits the control row beside
     * the cover, then stops if there is no current track; otherwise it updates the seek bar,
     * buffering indicator, title and release lines, swipe enablement and control icons.
     */
    private void updateView()
    {
        // Ensure the fragment is added and views have been initalised
        if (!(isAdded() && mViewsInitialised))
        {
            return;
        }

        // Update buttons size
        JSATuple<Integer, Integer> displayDimensions = JSADimensionUtil.getDefaultDisplayDimensions(getActivity());
        int width = displayDimensions.getA();
        int height = displayDimensions.getB();
        final boolean isLandscape = width > height;

        if (isLandscape && width > 0 && height > 0 && mTrackControlsLayout != null)
        {
            // Side padding is dropped on square screens; elsewhere it comes from the
            // player_track_controls_padding_side dimension.
            int horizontalPadding = mIsSquareAspectRatioScreen ? 0 : (int) getResources().getDimension(R.dimen.player_track_controls_padding_side);
            int extraWidth = width - height;

            int paddingTop = mTrackControlsLayout.getPaddingTop();
            int paddingBottom = mTrackControlsLayout.getPaddingBottom();
            int paddingRight = mTrackControlsLayout.getPaddingRight();
            // Left padding is cleared before measuring, so the measured width is the row's natural
            // width without it.
            mTrackControlsLayout.setPadding(0, paddingTop, paddingRight, paddingBottom);
            mTrackControlsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int desiredWidth = mTrackControlsLayout.getMeasuredWidth();
            // The left padding is the spare width after the controls, capped at the side padding.
            // Example: 1920 by 1080 gives extraWidth 840; with a desired width of 600 and side
            // padding of 100, padding is min(240, 100) = 100 and no resize happens. With a desired
            // width of 900, padding is 0 and the buttons shrink.
            int padding = Math.min(Math.max(0, extraWidth - desiredWidth), horizontalPadding);
            mTrackControlsLayout.setPadding(padding, paddingTop, paddingRight, paddingBottom);
            boolean shouldResizeButtons = extraWidth < desiredWidth;
            if (shouldResizeButtons)
            {
                // The spare width is split five ways, one square per possible button: shuffle,
                // previous, play, next and repeat. For example, 840 gives 168 pixels each.
                int size = extraWidth / 5;
                if (mShuffleButton != null)
                {
                    mShuffleButton.getLayoutParams().width = size;
                }
                if (mShuffleButton != null)
                {
                    mShuffleButton.getLayoutParams().height = size;
                }
                mPreviousTrackButton.getLayoutParams().width = size;
                mPreviousTrackButton.getLayoutParams().height = size;
                mPlayButton.getLayoutParams().width = size;
                mPlayButton.getLayoutParams().height = size;
                mNextTrackButton.getLayoutParams().width = size;
                mNextTrackButton.getLayoutParams().height = size;
                if (mRepeatButton != null)
                {
                    mRepeatButton.getLayoutParams().width = size;
                }
                if (mRepeatButton != null)
                {
                    mRepeatButton.getLayoutParams().height = size;
                }
            }
        }

        // Get latest application state
        final SDIPlayerModel playerModel = mModel.getPlayerModel();
        final SDIPlayableItem track = playerModel.getCurrentTrackItem();
        if (track == null)
        {
            return;
        }

        // Ensure the fragment is added and views have been initalised
        if (!(isAdded() && mViewsInitialised))
        {
            return;
        }

        updateViewPagerTrackSeekBar(mModel, true);

        final boolean isPreparing = playerModel.getPlayerState().isPreparing();
        mBufferingProgressBar.setVisibility(isPreparing ? View.VISIBLE : View.GONE);

        final boolean showCoverImage = mIsSquareAspectRatioScreen;
        updateViewPagerTrackDetailsText(mTrackTitleTextView, track.getTrackTitleUserFormatted(), showCoverImage, mIsLandscape);
        final CharSequence text = track.getReleaseTitleUserFormatted();
        // Shows the release title, then " - ", then the artist names; for example "Album -
        // Artist".
        CharSequence releaseText = text + " - " + track.getArtistNamesUserFormatted();
        updateViewPagerTrackDetailsText(mArtistNameTextView, releaseText, showCoverImage, mIsLandscape);

        // Swiping is allowed only with more than one queued track, so a single-track queue cannot
        // start a skip by swiping.
        mViewPager.setTouchScrollingEnabled(mModel.getPlayerModel().getCurrentPlayQueueCount() > 1);

        updateViewPlayerControls();
    }

    /**
     * A connected cast device takes priority over the track's format. With no cast connection and
     * no format, the text is cleared.
     */
    private void updateTrackFormat()
    {
        if (mVideoCastManager != null && mVideoCastManager.isConnected())
        {
            mTrackFormatTextView.setText(getString(R.string.ccl_casting_to_device, mVideoCastManager.getDeviceName()));
        }
        else
        {
            SDIFormat format = mModel.getPlayerModel().getCurrentTrackFormat();
            if (format != null)
            {
                mTrackFormatTextView.setText(getFormatDescription(format));
            }
            else
            {
                mTrackFormatTextView.setText("");
            }
        }
    }

    private String getFormatDescription(SDIFormat format)
    {
        return format.getLongDescription();
    }

    /**
     * Refreshes only the button icons and the loading indicator. Play shows the pause icon while
     * playing or preparing to play. With no current track, the play button turns INVISIBLE,
     * keeping its space, and the loading bar is shown instead.
     */
    private void updateViewPlayerControls()
    {
        // Ensure the fragment is added and views have been initalised
        if (!(isAdded() && mViewsInitialised))
        {
            return;
        }

        // Get latest application state
        final SDIPlayerModel playerModel = mModel.getPlayerModel();
        final SDIPlayerServiceUtil.PlayerState playerState = playerModel.getPlayerState();
        final SDIPlayableItem track = playerModel.getCurrentTrackItem();

        mPlayButton.setImageDrawable(getResources().getDrawable(playerState.isPlayingOrPreparingToPlay() ?
                R.drawable.ic_control_pause : R.drawable.ic_control_play));
        mPlayButton.setVisibility(track != null ? View.VISIBLE : View.INVISIBLE);

        if (mShuffleButton != null)
        {
            final boolean isShuffling = playerModel.isShuffling();
            mShuffleButton.setImageDrawable(getResources().getDrawable(isShuffling ? R.drawable.ic_control_shuffle_enabled : R.drawable.ic_control_shuffle));
        }

        if (mRepeatButton != null)
        {
            final SDIPlayerServiceUtil.RepeatMode repeatMode = playerModel.getRepeatMode();
            int resourceDrawableID;
            // REPEAT_ONE and REPEAT_ALL have their own enabled icons; every other mode uses the
            // plain repeat icon.
            switch (repeatMode)
            {
                case REPEAT_ONE:
                    resourceDrawableID = R.drawable.ic_control_repeat_one_enabled;
                    break;
                case REPEAT_ALL:
                    resourceDrawableID = R.drawable.ic_control_repeat_enabled;
                    break;
                default:
                    resourceDrawableID = R.drawable.ic_control_repeat;
                    break;
            }
            mRepeatButton.setImageDrawable(getResources().getDrawable(resourceDrawableID));
        }

        mLoadingProgressBar.setVisibility(track != null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Broadcasts start first, then the pager is reloaded. Next, both dispatchers are restarted
        // after being stopped in onStop, and a refresh is requested so the screen is current as
        // soon as it shows.
        mBroadcastHandler.startHandling();

        notifyViewPagerDataSetChanged();

        mUpdateViewDispatcher.restart();
        mUpdateMediaPlayerSeekDispatcher.restart();
        mUpdateViewDispatcher.dispatch();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        mBroadcastHandler.stopHandling();
        mUpdateViewDispatcher.stop();
        mUpdateMediaPlayerSeekDispatcher.stop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Show over the lock screen on older devices if enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SDIApplication.getApplication().getApplicationContext());
        // The preference defaults to true. The show-when-locked flag is added only below Ice Cream
        // Sandwich and is never cleared here.
        Boolean useLockScreenWidgetPref = prefs.getBoolean("use_lock_screen_widget_pref", true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (useLockScreenWidgetPref)
            {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }

        if (getView() != null)
        {
            // A listener is added on every resume. It acts only while mRequiresResize is true and
            // the view has a non-zero width and height; it then clears the flag, removes itself,
            // and reloads the pager and the view. Listeners added while the flag is false do
            // nothing when called.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (mRequiresResize && getView() != null && getView().getWidth() != 0 && getView().getHeight() != 0)
                    {
                        mRequiresResize = false;
                        SDIViewTreeObserverUtil.removeOnGlobalLayoutListener(getView(), this);
                        notifyViewPagerDataSetChanged();
                        mUpdateViewDispatcher.dispatch();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registration made in onActivityCreated, and also removes any pending fade-out
        // callback before the fragment goes.
        mModel.unregisterListener(this);

        if (mStartFadeOut != null)
        {
            mHandler.removeCallbacks(mStartFadeOut);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 0 with result -2, the -2 result is passed on to the host activity only
        // when no access token is stored.
        if (requestCode == 0)
        {
            if (resultCode == -2)
            {
                SharedPreferences sp = SDIApplication.getPrivateSharedPreferences();
                String accessToken = sp.getString("ACCESS_TOKEN", "");

                if (accessToken == null || accessToken.length() == 0)
                {
                    getActivity().setResult(-2);
                }
            }
        }

        // For shop request codes 107 and 102: -10 opens the purchase confirmation, -15 opens it
        // with the returned extras, and -11 retries the purchase. Both confirmation paths use
        // request code 103.
        if (requestCode == 107 || requestCode == 102)
        {
            if (resultCode == -10)
            {
                SDIShopPurchaseConfirmationActivity.startActivityForResult(this, 103);
            }
            else if (resultCode == -15)
            {
                Intent intent = new Intent(getActivity(), SDIShopPurchaseConfirmationActivity.class);
                intent.putExtras(data);
                startActivityForResult(intent, 103);
            }
            else if (resultCode == -11)
            {
                SDIUiShopHelper.attemptPurchase(this);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Handles the toolbar's menu items; it returns false even when an item was handled.
        switch (menuItem.getItemId())
        {
            case R.id.go_to_album:
                onAlbumButtonClick();
                break;
            case R.id.go_to_artist:
                onArtistButtonClick();
                break;
            case R.id.add_to_playlist:
                onPlaylistButtonClick();
                break;
            case R.id.share:
                onShareButtonClick();
                break;
            case R.id.view_playlist:
                onPlayQueueButtonClick();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Does nothing unless the shop is accessible and getPioneerModel().isParked() is true, and
     * also when there is no current track.
     */
    private void onArtistNameClick()
    {
        boolean isShopAvailable =
                SDIApplication.getRuntimeConfig().isShopAccessible()
                        && SDIUiApplication.getApplicationModel().getPioneerModel().isParked();
        if (!isShopAvailable)
        {
            return;
        }

        SDIPlayableItem pItem = mModel.getPlayerModel().getCurrentTrackItem();
        if (pItem != null)
        {
            SDIScreenSizeHelper.startShopForArtistActivity(getActivity(),
                    pItem.getExternalArtistId(),
                    pItem.getTrackType(),
                    pItem.getArtistNames());
        }
    }

    private void onReleaseTitleButtonClick()
    {
        boolean isShopAvailable =
                SDIApplication.getRuntimeConfig().isShopAccessible()
                        && SDIUiApplication.getApplicationModel().getPioneerModel().isParked();
        if (!isShopAvailable)
        {
            return;
        }

        SDIPlayableItem pItem = mModel.getPlayerModel().getCurrentTrackItem();
        if (pItem == null)
        {
            return;
        }

        // For track type 0, a release shop item is built from the track's artist id, cover URL,
        // release id and title, and that release's page is opened. Any other type opens the shop
        // using only the release title.
        if (pItem.getTrackType() == 0)
        {
            SDIReleaseShopItem item = new SDIReleaseShopItem(0);
            item.setType(0);
            item.setArtistSdiId(pItem.getExternalArtistId());
            item.setReleaseImageUrl(pItem.getRawCoverUrl());
            item.setReleaseSdiId(pItem.getExternalReleaseId());
            item.setReleaseTitle(pItem.getReleaseTitle());

            Intent intent = SDIShopReleaseActivity.getStartActivityIntent(getActivity(), item, "up_home_finish");
            getActivity().startActivity(intent);
        }
        else
        {
            SDIScreenSizeHelper.startShopActivityForNonBraraTraArtist(getActivity(), pItem.getReleaseTitle());
        }
    }

    /**
     * Records the analytics event, then runs the same path as tapping the artist name.
     */
    public void onArtistButtonClick()
    {
        SDIAnalyticsUtil.trackEventPlayerActionIconPressed("Artist");
        onArtistNameClick();
    }

    public void onAlbumButtonClick()
    {
        SDIAnalyticsUtil.trackEventPlayerActionIconPressed("Album");
        onReleaseTitleButtonClick();
    }

    private void onCastButtonClick()
    {
        mMediaRouteActionProxy.showDialog();
    }

    /**
     * A logged-in user gets the track added by the wishlist intent service. Otherwise the login
     * flow starts, carrying a bundle built from the same track.
     */
    private void onWishlistButtonClick()
    {
        SDIAnalyticsUtil.trackEventPlayerActionIconPressed("Add to wish list");

        SDIPlayableItem pItem = mModel.getPlayerModel().getCurrentTrackItem();
        if (SDIShopHelper.isUserLoggedIn(getActivity()))
        {
            SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.startItemService(SDIApplication.getApplication().getApplicationContext(), pItem);
        }
        else
        {
            mRuntimeConfig.navigateToLogin(getActivity(), SDIAddOrRemoveProductsWishlistJob.buildAddTrackBundle(pItem));
        }
    }

    public void onPlaylistButtonClick()
    {
        SDIAnalyticsUtil.trackEventPlayerActionIconPressed("Add to playlist");

        SDIPlayableItem playableItem = mModel.getPlayerModel().getCurrentTrackItem();
        SDIAnalyticsUtil.trackEventAddToOverflowMenuPressed();
        // The dialog receives the current track and this fragment's tag.
        SDIMusicAddToDialogFragment dialogFragment = SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(playableItem), getTag());
        dialogFragment.show(getActivity().getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    public void onShareButtonClick()
    {
        SDIAnalyticsUtil.trackEventOtherMenuActionsShareOverflowMenuPressed();
        SDIPlayableItem track = mModel.getPlayerModel().getCurrentTrackItem();
        if (track != null)
        {
            SDIUiShareUtil.shareWithTwitterOrFacebook(getActivity(), track);
        }
    }

    /**
     * Entry point for the action buttons' ids; any id without a case is ignored.
     */
    public void onMoreButtonItemSelected(int buttonItemId)
    {
        switch (buttonItemId)
        {
            case BUTTON_ITEM_ID_CAST:
                onCastButtonClick();
                break;

            case BUTTON_ITEM_ID_ALBUM:
                onAlbumButtonClick();
                break;

            case BUTTON_ITEM_ID_ARTIST:
                onArtistButtonClick();
                break;

            case BUTTON_ITEM_ID_WISHLIST:
                onWishlistButtonClick();
                break;

            case BUTTON_ITEM_ID_PLAYLIST:
                onPlaylistButtonClick();
                break;

            case BUTTON_ITEM_ID_SHARE:
                onShareButtonClick();
                break;
        }
    }

    /**
     * Routes each model property change to the cheapest matching update; each check compares the
     * event against a property key. A "fail" event stops handling only while the fragment is
     * added; when detached, it goes on to the checks below.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        final SDIPlayerModel playerModel = mModel.getPlayerModel();

        if (event.equals("fail"))
        {
            if (isAdded())
            {
                return;
            }
        }

        // Check for changes that require a format update
        if (event.equals("current_track_format"))
        {
            updateTrackFormat();
        }

        final boolean playQueueCountChanged = event.equals("current_play_queue_count");
        if (playQueueCountChanged && playerModel.isCurrentPlayQueueEmpty())
        {
            isAdded();
        }

        // These keys request a full refresh, which already covers the controls and the seek bar,
        // so the later checks skip their smaller updates when this is set.
        final boolean updatePlayerControls = event.equals("current_track_is_buffering") ||
                event.equals("current_track_item") ||
                event.equals("player_state") ||
                event.equals("storage_folder_state") ||
                playQueueCountChanged;

        if (updatePlayerControls)
        {
            mUpdateViewDispatcher.dispatch();
        }

        final boolean updatePlayQueuePosition = event.equals("current_play_queue_position");
        if (updatePlayQueuePosition)
        {
            notifyViewPagerDataSetChanged();
        }

        // Cover changes reload each pager page in place, unless the queue position also changed
        // and the whole pager is being reloaded.
        final boolean trackOrAlbumHaveChanged = event.equals("current_track_item") ||
                event.equals("next_track_item") ||
                event.equals("previous_track_item") ||
                event.equals("album_art") ||
                event.equals("player_state") ||
                event.equals("current_track_is_buffering");
        if (trackOrAlbumHaveChanged && !updatePlayQueuePosition)
        {
            updateViewPagerView();
        }

        // Example: "player_state" sets updatePlayerControls, so the full refresh is dispatched and
        // this separate control update is skipped; "shuffling" alone takes this path.
        final boolean playerShuffleOrRepeatHasChanged = event.equals("player_state") ||
                event.equals("shuffling") ||
                event.equals("repeat_mode");
        if (playerShuffleOrRepeatHasChanged && !updatePlayerControls)
        {
            updateViewPlayerControls();
        }

        // Position, buffer, duration and seek support changes touch only the seek bar and timers,
        // and only when no full refresh or pager reload was triggered by the same event.
        final boolean playerStateHasChanged = event.equals("current_track_buffer_percent")
                || event.equals("current_track_percent")
                || event.equals("current_track_duration")
                || event.equals("seek_supported");
        final boolean canUpdatePlayerState = !updatePlayerControls && !updatePlayQueuePosition;
        if (playerStateHasChanged && canUpdatePlayerState)
        {
            updateViewPagerTrackSeekBar();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only drags by the user seek; setProgress calls from the model update arrive with
        // fromUser false, so they do not send seeks back to the service.
        if (fromUser)
        {
            mUpdateMediaPlayerSeekDispatcher.clear();
            // Any pending seek is cleared and replaced with the newest position; for example,
            // progress 500 of 1000 becomes 50 percent.
            mUpdateMediaPlayerSeekDispatcher.dispatch((progress / (float) SEEKBAR_MAX) * 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onPlaylistCreated()
    {
    }

    @Override
    public void onTracksAddedToPlaylist()
    {
    }

    @Override
    public void onMediaRouteActionProxyStateChanged(SDIMediaRouteActionProxy.ProxyState newState)
    {
    }

    @Override
    public View getSnackBarRootView()
    {
        // Snackbars are anchored to the activity's content view.
        return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void updateViewPagerTrackDetailsText(TextView textView, CharSequence text, boolean showCoverArt, boolean isLandscape)
    {
        textView.setText(text);
    }

    private void updateViewPagerTrackSeekBar()
    {
        // Ensure the fragment is added and the current page exists
        if (!(isAdded() && mViewPager != null) || mViewPager.findViewById(1) == null)
        {
            return;
        }

        updateViewPagerTrackSeekBar(mModel, true);
    }

    /**
     * Fills both bars and the timer labels from the model. When the duration is -1 or updateValue
     * is false, it switches to the unknown-duration layout instead. Example: 37.5 percent gives
     * progress 375 of 1000, and position and duration in seconds are formatted as hours, minutes
     * and seconds.
     */
    private void updateViewPagerTrackSeekBar(final SDIApplicationModel model, boolean updateValue)
    {
        mTrackProgressBar.setMax(SEEKBAR_MAX);
        mSeekBar.setMax(SEEKBAR_MAX);
        final SDIPlayerModel playerModel = model.getPlayerModel();

        // a duration of -1 means the duration is unknown
        final boolean showPositionMarker = playerModel.getCurrentTrackDuration() != -1;

        if (!updateValue || !showPositionMarker)
        {
            updateViewPagerTrackSeekBarDurationUnknown(model);
            return;
        }

        // Update position
        // A negative percentage is clamped to 0, so the bars never go below the start.
        final float ratio = Math.max(0, playerModel.getCurrentTrackPercentage()) / 100f;
        final int progress = (int) (SEEKBAR_MAX * ratio);
        mTrackProgressBar.setProgress(progress);
        mSeekBar.setProgress(progress);
        Math.max(0, playerModel.getCurrentTrackBufferPercent());

        // Update timers
        final int currentPos = Math.max(0, playerModel.getCurrentTrackPositionInSeconds());
        final int currentDuration = playerModel.getCurrentTrackDurationInSeconds();
        mCurrentPositionTextView.setVisibility(View.VISIBLE);
        mTrackDurationTextView.setVisibility(View.VISIBLE);
        mTrackFormatTextView.setVisibility(View.VISIBLE);
        mCurrentPositionTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(currentPos));
        mTrackDurationTextView.setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(currentDuration));
    }

    /**
     * Hides the timers and the format text and makes both bars determinate; their progress values
     * are left unchanged.
     */
    private void updateViewPagerTrackSeekBarDurationUnknown(final SDIApplicationModel model)
    {
        final SDIPlayerModel playerModel = model.getPlayerModel();
        mCurrentPositionTextView.setVisibility(View.INVISIBLE);
        mTrackDurationTextView.setVisibility(View.INVISIBLE);
        mTrackFormatTextView.setVisibility(View.INVISIBLE);

        mTrackProgressBar.setIndeterminate(false);
        mSeekBar.setIndeterminate(false);
    }

    /**
     * Throttles seek requests from seek bar drags, passing 250 to the throttling base class
     * against 100 for view refreshes.
     */
    public final class UpdateMediaPlayerSeekDispatcher extends JSAThrottledDispatcher
    {
        private float mPercent;

        public UpdateMediaPlayerSeekDispatcher()
        {
            super(250L);
        }

        /**
         * The percentage is stored before dispatching, so whenever onDispatch runs it sends the
         * newest value.
         */
        public void dispatch(float percentage)
        {
            mPercent = percentage;
            dispatch();
        }

        @Override
        protected void onDispatch()
        {
            mPlayerServiceLauncher.externalSetCurrentTrackPosition(mPercent);
        }
    }

    /**
     * Every full refresh request in this class goes through this dispatcher, so bursts of events
     * collapse into fewer updateView calls.
     */
    public final class UpdateViewDispatcher extends JSAThrottledDispatcher
    {
        public UpdateViewDispatcher()
        {
            super(100L);
        }

        @Override
        protected void onDispatch()
        {
            updateView();
        }
    }

    public interface FragmentListener
    {
        void onClosePlayerPressed();

        SDITintHelper getTintHelper();
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent)
    {
        // A finished media scan reloads the pager; a network state change requests a full refresh.
        if (action.equals("media_files_scanned"))
        {
            notifyViewPagerDataSetChanged();
        }
        else if (action.equals("network_state_changed"))
        {
            mUpdateViewDispatcher.dispatch();
        }
    }

    private void notifyViewPagerDataSetChanged()
    {
        if (mViewPager != null)
        {
            mViewPager.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the three page views in place, without reloading the pager. Each position from 0
     * to 2 is found by its id, mapped to a page index, and skipped if that view does not exist
     * yet.
     */
    private void updateViewPagerView()
    {
        if (!isAdded() || mViewPager == null || mAdapter == null)
        {
            return;
        }

        final int viewCount = 3;
        for (int i = 0; i < viewCount; ++i)
        {
            TrackPagerAdapterView view = (TrackPagerAdapterView) mViewPager.findViewById(i);
            int index = mAdapter.positionToPageIndex(i);
            if (view != null)
            {
                mAdapter.updateView(view, index, i);
            }
        }
    }

    /**
     * Action dialog whose entries depend on the runtime config: "add to wishlist" unless the
     * config is HD-only, and "share" when sharing is shown. Choices are reported to the host
     * activity as OPTION_ constants.
     */
    public static final class ContextMenuDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
    {
        public static final int OPTION_WISHLIST = 0;
        public static final int OPTION_SHARE = 1;
        public static final String TAG = ContextMenuDialogFragment.class.getName();

        private List<String> items;

        public static ContextMenuDialogFragment newInstance()
        {
            ContextMenuDialogFragment dialogFragment = new ContextMenuDialogFragment();
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            items = new ArrayList<String>();
            if (!SDIApplication.getRuntimeConfig().isHdOnly())
            {
                items.add(getString(R.string.add_to_wishlist));
            }
            if (SDIApplication.getRuntimeConfig().isShareShown())
            {
                items.add(getString(R.string.share));
            }
            String[] itemTitles = JSAArrayUtil.toArray(items, String.class);
            return builder.setTitle(R.string.action).setItems(itemTitles, this).setNegativeButton(R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The chosen entry is matched by its label text, and anything that is not the wishlist
            // label counts as share. Example: an HD-only config with share shown lists only
            // "share", so which 0 gives OPTION_SHARE.
            int option = items.get(which).equals(getString(R.string.add_to_wishlist)) ? OPTION_WISHLIST : OPTION_SHARE;
            if (items.get(which).equals(getString(R.string.share)))
            {
                option = OPTION_SHARE;
            }

            ContextMenuFragmentListener optionSelectedListener = null;

            // If the host activity does not implement ContextMenuFragmentListener, the choice is
            // dropped.
            if (getActivity() instanceof ContextMenuFragmentListener)
            {
                optionSelectedListener = (ContextMenuFragmentListener) getActivity();
            }
            if (optionSelectedListener != null)
            {
                optionSelectedListener.onOptionSelected(option);
            }
        }
    }

    /**
     * Cyclic adapter with a single logical page whose three positions show the previous, current
     * and next track covers. The square cover size is worked out once from the display width when
     * the adapter is built.
     */
    private class TrackPagerAdapter extends JSACyclicViewPagerAdapter<TrackPagerAdapterView>
    {

        private int mImageSize;

        public TrackPagerAdapter()
        {
            int width = JSADimensionUtil.getDefaultDisplayWidth(SDIApplication.getApplication().getApplicationContext());
            mImageSize = SDICoverHelper.getReleaseImageSize(width);
        }

        @Override
        public TrackPagerAdapterView createView(final int position)
        {
            TrackPagerAdapterView view = (TrackPagerAdapterView) getActivity().getLayoutInflater().
                    inflate(R.layout.music_player_fragment_page, mViewPager, false);
            view.initialise(SDIMusicPlayerFragment.this);
            return view;
        }

        @Override
        public void updateView(TrackPagerAdapterView view, int pageIndex, int position)
        {
            final SDIPlayableItem track;

            // Using the position as the view id is what lets updateViewPagerView and
            // updateViewPagerTrackSeekBar find pages with findViewById(0 to 2).
            view.setId(position);

            final SDIPlayerModel playerModel = mModel.getPlayerModel();

            // Position 0 shows the previous track, position 1 the current one, and any other
            // position the next.
            if (position == 0)
            {
                track = playerModel.getPreviousTrackItem();
            }
            else if (position == 1)
            {
                track = playerModel.getCurrentTrackItem();
            }
            else
            {
                track = playerModel.getNextTrackItem();
            }

            // A page with no track, such as when there is no previous or next track, is hidden but
            // keeps its space.
            view.setVisibility(track != null ? View.VISIBLE : View.INVISIBLE);

            if (track == null)
            {
                return;
            }

            // Ensure the fragment is added and views have been initalised
            if (!(isAdded() && mViewsInitialised))
            {
                return;
            }

            int resId = JSAResourceUtil.resolveThemeAttribute(getActivity(), uk.co.braratra.android.library.R.attr.sdi_application_player_background_fullscreen).resourceId;
            // The theme's player background is the placeholder. Resetting the image to 0 first
            // stops a reused page from showing the prior cover while the new one loads.
            view.mReleaseCoverImageView.setDefaultImageResId(resId);
            view.mReleaseCoverImageView.setImageResource(0);
            SDIVolleyImageLoaderUtil.loadReleaseImage(view.mReleaseCoverImageView, track, mImageSize, mImageSize);
        }

        @Override
        public int getPageCount()
        {
            return 1;
        }

        @Override
        public void updateView(TrackPagerAdapterView view, int pageIndex)
        {

        }
    }

    private class TrackPagerPageChangeListener extends JSACyclicViewPager.OnCyclicPageChangeListener
    {
        public TrackPagerPageChangeListener(JSACyclicViewPager cyclicViewPager)
        {
            super(cyclicViewPager);
        }

        /**
         * Acts only once scrolling stops with an adapter set. Settling on position 1 means no
         * skip; position 0 asks the service for the previous track and position 2 for the next,
         * each passing paused as true.
         */
        @Override
        public void onPageScrollStateChanged(int state)
        {
            int currentItem = mViewPager.getCurrentItem();

            if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager.getAdapter() != null)
            {
                if (currentItem == 1)
                {
                    return;
                }

                Context applicationContext = SDIApplication.getApplication().getApplicationContext();
                final boolean paused = true;
                if (currentItem == 0)
                {
                    mPlayerServiceLauncher.externalGoPreviousTrack(paused, true);
                }
                else if (currentItem == 2)
                {
                    mPlayerServiceLauncher.externalGoNextTrack(paused, true, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

    }

    /**
     * Page view inflated from music_player_fragment_page. Its cover image view is filled only
     * after initialise runs, which createView calls straight after inflation.
     */
    public static class TrackPagerAdapterView extends RelativeLayout
    {
        @BindView(R.id.cover_imageview)
        protected SDIVolleyNetworkImageView mReleaseCoverImageView;

        public TrackPagerAdapterView(Context context)
        {
            super(context);
        }

        public TrackPagerAdapterView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public TrackPagerAdapterView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        /**
         * Binds the cover view with the page itself as both target and view root; the fragment
         * argument is not read.
         */
        private void initialise(SDIMusicPlayerFragment fragment)
        {
            ButterKnife.bind(this, this);
        }
    }
}
