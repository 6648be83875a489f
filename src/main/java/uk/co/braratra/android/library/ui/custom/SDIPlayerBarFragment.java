package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAThrottledDispatcher;
import nz.co.meldavia.android.widget.JSAViewPager;
import nz.co.meldavia.android.widget.adapter.JSAPagerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIMediaRouteActionProxy;

/**
 * Compact player bar showing a pager of previous, current and next tracks, a play/pause button and
 * a progress bar. A user swipe to an edge page changes track, and a confirmed single tap asks the
 * host activity to expand the full player.
 */
public class SDIPlayerBarFragment
    extends SDIBaseDaggerFragment
    implements SeekBar.OnSeekBarChangeListener, JSAOnEventListener<JSAPropertyChangeEvent>,
               JSABroadcastReceiver, SDIMediaRouteActionProxy.OnProxyStateChangedListener
{
    /**
     * Progress bars run on a 0..1000 scale, so a percentage maps with a factor of 10: 42.5%
     * becomes 425.
     */
    private static final int SEEKBAR_MAX = 1000;

    /**
     * The same list instance is held by mAdapter, and updateAdapterItems refills it in place, so
     * never replace it with a new list.
     */
    private List<SDIPlayableItem> mQueue = new ArrayList<SDIPlayableItem>();
    private TrackPagerAdapter mAdapter;
    private FragmentListener mListener;
    private GestureDetectorCompat mTapGestureDetector;
    private TrackPagerPageChangeListener mPageListener = new TrackPagerPageChangeListener();
    /**
     * Alpha of the content layout is cached in onPause and reapplied in onResume; it starts fully
     * opaque.
     */
    private float mAlpha = 1F;
    /**
     * Set once views are bound. Pages the adapter creates before then are not filled with track
     * data.
     */
    private boolean mViewsInitialised;
    /**
     * All drag seeks go through this one instance, so clear() can drop any seek still pending.
     */
    private final UpdateMediaPlayerSeekDispatcher mUpdateMediaPlayerSeekDispatcher = new UpdateMediaPlayerSeekDispatcher();
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject SDIApplicationModel mModel;
    @BindView(R.id.play_pause_imagebutton) protected ImageButton mPlayPauseImageButton;
    @BindView(R.id.content_layout) protected View mContentLayout;
    @BindView(R.id.pager) JSAViewPager mPager;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playerbar_fragment,
                                container,
                                false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view,
                            savedInstanceState);

        // Bind our views
        ButterKnife.bind(this,
                         view);

        // Flag that we've created the views
        mViewsInitialised = true;

    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain our instance across config changes
        setRetainInstance(true);

        // Store our listener
        mListener = (FragmentListener)getActivity();

        // Create our gesture detector and attach it to the view pager
        mTapGestureDetector = new GestureDetectorCompat(getActivity(),
                                                        new TapGestureListener());
        // Returning false lets the pager still receive the events for swiping. The detector only
        // watches for single taps.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view,
                                   final MotionEvent event) {
                // Handle gestures
                mTapGestureDetector.onTouchEvent(event);

                // Return false to propagate
                return false;
            }
        });

        // Create our pager adapter and add it to the pager
        mAdapter = new TrackPagerAdapter(mQueue);
        mPager.setAdapter(mAdapter);

        // Update our adapter items
        updateAdapterItems();
    }

    /**
     * Rebuilds mQueue as [previous?, current?, next?], and each missing item shortens the list.
     * The page listener is detached meanwhile so the programmatic setCurrentItem is not taken as a
     * user swipe.
     */
    private void updateAdapterItems() {
        // Ignore page change events
        mPager.setOnPageChangeListener(null);

        // Grab our player model
        final SDIPlayerModel playerModel = mModel.getPlayerModel();

        // Clear the queue (the pager adapter should already be cleared)
        mQueue.clear();

        // Prepare our previous page
        final SDIPlayableItem lastTrackItem = playerModel.getPreviousTrackItem();
        if(lastTrackItem != null) {
            mQueue.add(lastTrackItem);
        }

        // Reselect the correct page
        final int currentTrackPosition = mQueue.size();

        // Set our current page
        final SDIPlayableItem currentTrackItem = playerModel.getCurrentTrackItem();
        if(currentTrackItem != null) {
            mQueue.add(currentTrackItem);
        }

        // Set our next page
        final SDIPlayableItem nextTrackItem = playerModel.getNextTrackItem();
        if(nextTrackItem != null) {
            mQueue.add(nextTrackItem);
        }

        // Notify that we've changed the dataset
        notifyAdapterDataSetChanged();

        // Select the correct page, don't animate
        // This also tells the viewpager that our dataset has changed
        if(mQueue.size() != 0) {
            // Jumps without animation. This is skipped on an empty queue because there is no page
            // to select.
            mPager.setCurrentItem(currentTrackPosition,
                                  false);
        }

        // Resume listening to page change events
        mPager.setOnPageChangeListener(mPageListener);
    }

    private void notifyAdapterDataSetChanged() {
        // Update the adapter
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Log
        JSALogUtil.d("notifyDatasetChanged");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attach listeners
        mModel.registerListener(this);

        // Update our views
        updateView();
        // The model listener is unregistered while paused, so the queue is rebuilt here to catch
        // up on changes.
        updateAdapterItems();

        // Restore our alpha
        setAlpha(mAlpha);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detach listeners
        mModel.unregisterListener(this);

        // Cache our alpha
        mAlpha = mContentLayout.getAlpha();
    }

    @OnClick(R.id.play_pause_imagebutton)
    void onPlayPauseButtonClick() {
        mPlayerServiceLauncher.externalToggleStartPausePlayer(false);
    }

    /**
     * The button shows pause while playing or preparing, and play otherwise. It is INVISIBLE
     * rather than GONE when nothing is current, so the layout keeps its space.
     */
    private void updateView() {
        // Quit if we're no longer on-screen
        if(!isAdded()) {
            return;
        }

        // Grab our model
        final SDIPlayerModel model = mModel.getPlayerModel();

        // Grab the current item
        final SDIPlayableItem currentItem = model.getCurrentTrackItem();

        // Update icon
        final int iconResId = model.getPlayerState().isPlayingOrPreparingToPlay() ? R.drawable.ic_playerbar_pause : R.drawable.ic_playerbar_play;

        // Update our views
        mPlayPauseImageButton.setVisibility(currentItem != null ? View.VISIBLE : View.INVISIBLE);
        mPlayPauseImageButton.setImageDrawable(getResources().getDrawable(iconResId));

        // Quit if we haven't got a current item
        if(currentItem == null) {
            return;
        }

        // Update all items in the pager view (this ensures buffering status changes are reflected)
        for(int n = 0; n < mPager.getChildCount(); n++) {
            final View childView = mPager.getChildAt(n);
            if(childView instanceof TrackPagerAdapterView) {
                ((TrackPagerAdapterView)childView).updateView();
            }
        }

        // Update our seekbar
        updateViewSeekBar();
    }

    /**
     * The page is looked up by view id. Nothing changes when no attached page has that id.
     */
    private void updateViewSeekBar() {
        // If we've been removed then stop
        if(!isAdded()) {
            return;
        }

        // Grab our model
        final SDIPlayerModel model = mModel.getPlayerModel();

        // Grab our paged item
        final TrackPagerAdapterView trackPagerAdapterView = (TrackPagerAdapterView)mPager.findViewById(mPager.getCurrentItem());
        if(trackPagerAdapterView == null) {
            return;
        }

        // Update our seekbar max
        trackPagerAdapterView.getProgressBar().setMax(SEEKBAR_MAX);

        // If the duration is -1 then make our SeekBar invisible
        if(model.getCurrentTrackDuration() == -1) {
            trackPagerAdapterView.getProgressBar().setVisibility(View.INVISIBLE);
            return;
        }

        // See if we have a percent
        final int position = (int)(Math.max(0,
                                            model.getCurrentTrackPercentage()) / 100F * SEEKBAR_MAX);
        if(position <= SEEKBAR_MAX) {
            // Update current progress
            trackPagerAdapterView.getProgressBar().setProgress(position);
            trackPagerAdapterView.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only refreshes views when there is a current item and the model says to show the bar.
     * Otherwise it does nothing here.
     */
    public void updateVisibility() {
        // Quit if we've been detached
        if(!isAdded()) {
            return;
        }

        // Determine if we should display this view
        final SDIPlayerModel model = mModel.getPlayerModel();
        final SDIPlayableItem currentPlayableItem = model.getCurrentTrackItem();
        boolean show = currentPlayableItem != null && mModel.getShowPlayerBar();
        if(show) {
            updateView();
        }
    }

    /**
     * mContentLayout is bound in onViewCreated, so this must not run before then.
     */
    public void setAlpha(final float alpha) {
        mContentLayout.setAlpha(alpha);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar,
                                  final int progress,
                                  final boolean fromUser) {
        // If the user isn't the source of this event then skip it
        if(!fromUser) {
            return;
        }

        // Clear our previous throttled events
        mUpdateMediaPlayerSeekDispatcher.clear();

        // Dispatch seek event
        final float percent = 100F * (progress / (float)SEEKBAR_MAX);
        mUpdateMediaPlayerSeekDispatcher.dispatch(percent);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    /**
     * Each refresh runs at most once per event. updateView already refreshes the seekbar, and
     * updateVisibility calls updateView when the bar is shown. "current_track_item" sets the
     * adapter, visibility and view flags. The adapter rebuild runs first so refreshed pages see
     * the new queue.
     */
    @Override
    public void onEvent(final JSAPropertyChangeEvent event) {
        // If we're not added to our activity then ignore events
        if(!isAdded()) {
            return;
        }

        // Check if we need to update our seekbar
        final boolean seekUpdate = event.equals("current_track_percent") ||
                                   event.equals("seek_supported");

        // Should we hide or show the player bar
        final boolean visibilityUpdate = event.equals("current_track_item") ||
                                         event.equals("show_player_bar");

        // Check if we need to update our adapter
        final boolean adapterUpdate = event.equals("current_play_queue") ||
                                      event.equals("shuffling") ||
                                      event.equals("current_track_item");

        // Check if we need to update our state
        final boolean viewUpdate = event.equals("current_track_is_buffering") ||
                                   event.equals("current_track_item") ||
                                   event.equals("player_state") ||
                                   event.equals("storage_folder_state") ||
                                   event.equals("show_on_device_only");

        // Update our adapter
        if(adapterUpdate) {
            updateAdapterItems();
        }

        // Update our visibility
        if(visibilityUpdate) {
            updateVisibility();
        }

        // Update our views
        if(viewUpdate && !visibilityUpdate) {
            updateView();
        }

        // Update our seekbar progress
        if(seekUpdate && !viewUpdate) {
            updateViewSeekBar();
        }
    }

    /**
     * Implemented by the host activity. Only onExpandMusicPlayer is called here.
     */
    public interface FragmentListener {
        public void onShowPlayerBar();
        public void onHidePlayerBar();
        public void onExpandMusicPlayer();
    }

    @Override
    public void onReceiveBroadcast(final String broadcast,
                                   final Intent intent) {
        // Check for network state changes
        if(broadcast.equals("network_state_changed")) {

            // Update our play button
            updateView();
        }
    }

    @Override
    public void onMediaRouteActionProxyStateChanged(final SDIMediaRouteActionProxy.ProxyState state) {
        // Update our view
        updateView();
    }

    /**
     * onSingleTapConfirmed fires only once a double tap is ruled out, so double taps do not expand
     * the player.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            // Launch our music player
            mListener.onExpandMusicPlayer();

            // Consume the event
            return true;
        }
    }

    /**
     * Fades the play/pause button out while dragging and back in when idle. It also records
     * whether a page selection came from a user swipe.
     */
    private class TrackPagerPageChangeListener implements ViewPager.OnPageChangeListener {

        private boolean userScrollChange;
        private int previousState;

        public TrackPagerPageChangeListener() {
        }

        @SuppressWarnings("ResourceType")
        @Override
        public void onPageScrollStateChanged(final int state) {
            if(state == ViewPager.SCROLL_STATE_IDLE &&
               mPlayPauseImageButton.getAlpha() != 1F) {
                // Cancel existing animation
                if(mPlayPauseImageButton.getAnimation() != null) {
                    mPlayPauseImageButton.getAnimation().cancel();
                }

                // If we've stopped scrolling, then fade in
                mPlayPauseImageButton.animate()
                                     .alpha(1F)
                                     .setStartDelay(100)
                                     .setDuration(200)
                                     .start();
            }
            else if(state == ViewPager.SCROLL_STATE_DRAGGING &&
                 mPlayPauseImageButton.getAlpha() == 1F) {
                // Cancel existing animation
                if(mPlayPauseImageButton.getAnimation() != null) {
                    mPlayPauseImageButton.getAnimation().cancel();
                }

                // If we've started scrolling, then fade out
                mPlayPauseImageButton.animate()
                                     .alpha(0F)
                                     .setDuration(200)
                                     .start();
            }

            // If we're moving to settling from dragging then set as user scroll
            if(previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
                userScrollChange = true;
            }

            // Clear once we've settled to idle
            else if(previousState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
                userScrollChange = false;
            }

            // Must be updated last, because the checks above compare against the previous state.
            previousState = state;
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset,
                                   final int positionOffsetPixels) {
            // Do nothing
        }

        @SuppressWarnings("ResourceType")
        @Override
        public void onPageSelected(final int index) {
            // If we don't have an adapter then stop
            if(mPager.getAdapter() == null) {
                return;
            }

            // If the page change wasn't from a user scroll then stop
            if(!userScrollChange) {
                return;
            }

            // Cancel existing animation
            if(mPlayPauseImageButton.getAnimation() != null) {
                mPlayPauseImageButton.getAnimation().cancel();
            }

            // Fade our button back in
            mPlayPauseImageButton.animate()
                                 .alpha(1F)
                                 .setStartDelay(100)
                                 .setDuration(200)
                                 .start();

            // Determine if we're at the index edges
            final boolean atEndBorder = (mAdapter.getCount() == 2 && index == 1) ||
                                        (mAdapter.getCount() == 3 && index == 2);
            final boolean atStartBorder = index == 0;

            // Take action based on selected index and our adapter count
            if(atEndBorder) {
                // Skip to the next track
                mPlayerServiceLauncher.externalGoNextTrack(true,
                                                           true,
                                                           true);
            }
            else if(atStartBorder) {
                // Go back to the previous track
                mPlayerServiceLauncher.externalGoPreviousTrack(true,
                                                               true);
            }
        }
    }

    /**
     * Pages backed by the fragment's mQueue list. POSITION_NONE makes every notifyDataSetChanged
     * rebuild all pages.
     */
    private class TrackPagerAdapter extends JSAPagerAdapter.SimplePagerAdapter {

        private List<SDIPlayableItem> mPlayableItems;

        private TrackPagerAdapter(final List<SDIPlayableItem> playableItems) {
            // Store our playable items
            mPlayableItems = playableItems;
        }

        @Override
        public View createView(final ViewGroup viewGroup,
                               final int index) {
            // Create a new paged track
            final TrackPagerAdapterView trackPagerAdapterView = new TrackPagerAdapterView(getActivity());

            updateView(trackPagerAdapterView,
                       index);

            // Returned our track pager view
            return trackPagerAdapterView;
        }

        @Override
        public int getCount() {
            return mPlayableItems.size();
        }

        public void updateView(final TrackPagerAdapterView trackPagerAdapterView,
                               final int index) {
            // Grab our track from this position
            final SDIPlayableItem trackItem = mPlayableItems.get(index);

            // Set an ID so we can query the view later
            trackPagerAdapterView.setId(index);

            // Store our track in the view
            trackPagerAdapterView.setTrack(trackItem);

            // Quit if we haven't got a track
            if(trackItem == null) {
                return;
            }

            // Update our view if we can
            if(isAdded() &&
               mViewsInitialised) {
                trackPagerAdapterView.updateView();
            }
        }

        @Override
        public int getItemPosition(final Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Every constructor inflates playerbar_page into this view, binds its fields and injects
     * mModel, so mModel is set before updateView reads it.
     */
    public static class TrackPagerAdapterView extends LinearLayout {

        @BindView(R.id.player_bar_cover_imageview) protected SDIVolleyNetworkImageView mCoverImageView;
        @BindView(R.id.buffering_progressbar) protected View mBufferingProgressBar;
        @BindView(R.id.track_textview) protected TextView mTrackTextView;
        @BindView(R.id.artist_textview) protected TextView mArtistTextView;
        @BindView(R.id.play_progressbar) protected ProgressBar mProgressBar;
        @Inject SDIApplicationModel mModel;
        private SDIPlayableItem mTrack;

        public TrackPagerAdapterView(Context context) {
            super(context);

            // Initialise
            initialise(context);
        }

        public TrackPagerAdapterView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Initialise
            initialise(context);
        }

        public TrackPagerAdapterView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            // Initialise
            initialise(context);
        }

        private void initialise(final Context context) {

            // Inflate, bind and inject
            LayoutInflater.from(context).inflate(R.layout.playerbar_page,
                                                 this);
            ButterKnife.bind(this);
            JDHInjectUtil.inject(context,
                                 this);
        }

        public ProgressBar getProgressBar() {
            return mProgressBar;
        }

        public void updateView() {
            // If we haven't got a track, then stop
            if(mTrack == null) {
                return;
            }

            final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayerModel().getPlayerState();

            // Update visibilities
            mBufferingProgressBar.setVisibility(playerState.isPreparing() ? View.VISIBLE : View.GONE);

            // We might not need artist text view
            final String trackName = mTrack.getTrackTitle();
            final String artistName = mTrack.getArtistNames();
            // Without an artist view, title and artist share one line joined by " - ": "Song" and
            // "Band" become "Song - Band". Null parts are filtered out, so a missing artist leaves
            // "Song" with no trailing separator.
            final List<String> values = JSAArrayUtil.filter(JSAArrayUtil.toArrayList(mArtistTextView == null ? new String[] {
                    trackName,
                    artistName
            } : new String[] {
                    trackName
            }), new JSAFilterUtil.NonNullFilterFunction());
            mTrackTextView.setText(JSAArrayUtil.join(values, " - "));

            // Update our info
            final String currentArtistName = mTrack.getArtistNames();
            if(mArtistTextView != null) {
                mArtistTextView.setText(currentArtistName == null ? "" : currentArtistName);
            }

            // Update our cover art
            final int size = JSADimensionUtil.getListPreferredItemHeight(getContext());
            final int defaultResourceId = JSAResourceUtil.resolveThemeAttribute(getContext(),
                                                                                R.attr.sdi_application_player_background_small).resourceId;
            mCoverImageView.setDefaultImageResId(defaultResourceId);
            SDIVolleyImageLoaderUtil.loadReleaseImage(mCoverImageView,
                                                      mTrack,
                                                      size,
                                                      size);
        }

        public void setTrack(final SDIPlayableItem track) {
            mTrack = track;
        }
    }

    /**
     * Built with 250L as the throttle. Every call overwrites mPercent, so onDispatch always sends
     * the most recent percent.
     */
    public final class UpdateMediaPlayerSeekDispatcher extends JSAThrottledDispatcher {

        private float mPercent;

        public UpdateMediaPlayerSeekDispatcher() {
            super(250L);
        }

        public void dispatch(final float percent) {
            // Store our percent
            mPercent = percent;

            // Dispatch
            dispatch();
        }

        @Override
        protected void onDispatch() {
            mPlayerServiceLauncher.externalSetCurrentTrackPosition(mPercent);
        }
    }
}
