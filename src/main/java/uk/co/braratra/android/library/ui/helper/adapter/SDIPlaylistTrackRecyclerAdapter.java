/*
 * Feeds a RecyclerView that lists a playlist's tracks, followed by one footer row at the end. Each
 * track row shows its title and artists and is coloured by whether it can be played. It shows a
 * download button, a preparing spinner or a now-playing icon, based on the injected device state
 * and player model. Taps, long presses, download taps and grabber touches are passed to a
 * PlaylistAdapterListener with the row's position. Drag moves and swipe dismissals arrive through
 * the item touch helper interface and change the shared track list in place. The position where a
 * drag started is kept in mFrom between the grabber touch and onClearView.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.ToolbarTintManager;
import uk.co.braratra.android.library.util.recyclerutil.RecyclerViewAdapter;
import uk.co.braratra.android.library.util.recyclerutil.SimpleItemTouchHelperCallback;

public class SDIPlaylistTrackRecyclerAdapter
        extends RecyclerViewAdapter<SDIPlayableItem, JSACustomViewHolder>
        implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Holds positions marked by toggleSelection, setSelected and clearSelection; each change
     * redraws only the row it affects.
     */
    private SparseBooleanArray selectedItems;

    // Track row.
    public static final int TYPE_TRACK_ROW = 1;

    // Footer view.
    public static final int TYPE_FOOTER_ROW = 2;

    /**
     * Both injected fields are filled by the inject call in the constructor, and every bind reads
     * them.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIDeviceState mDeviceState;

    private final PlaylistAdapterListener mAdapterListener;
    private final Context mContext;
    private List<? extends SDIPlayableItem> mTracks;
    private final boolean mShowGrabber;
    private final ToolbarTintManager mTintManager;
    /**
     * Holds the position of the row whose grabber was last pressed. It is read in onClearView and
     * reported as the drag's start.
     */
    private int mFrom;

    public SDIPlaylistTrackRecyclerAdapter(final Context context,
                                           final List<? extends SDIPlayableItem> tracks,
                                           final PlaylistAdapterListener listener,
                                           final boolean showGrabber) {

        super();
        selectedItems = new SparseBooleanArray();
        // Injection must come before any bind, because updateTrackRow reads mModel and
        // mDeviceState.
        JDHInjectUtil.inject(context, this);
        mAdapterListener = listener;
        // The caller's list is held by reference, and drags and dismissals swap and remove its
        // entries in place. It must therefore allow those changes.
        mTracks = tracks;
        mContext = context;
        mShowGrabber = showGrabber;
        mTintManager = new ToolbarTintManager(context);
    }

    @Override public int getItemViewType(int position) {
        // The footer sits at the index just past the last track. For example, with 3 tracks,
        // positions 0 to 2 are track rows and position 3 is the footer; an empty list yields only
        // the footer.
        if (position == mTracks.size()) {
            return TYPE_FOOTER_ROW;
        }
        else {
            return TYPE_TRACK_ROW;
        }
    }

    /**
     * The item count is the number of tracks plus one for the footer.
     *
     * @return The number of items in this.
     */
    @Override public int getItemCount() {
        return mTracks.size() + 1;
    }

    @Override public JSACustomViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == TYPE_TRACK_ROW) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_generic_item_row, parent, false);
            // RowWrapper binds its views and wires its click listeners once per holder, not on
            // each bind.
            return new RowWrapper(mAdapterListener, view, mShowGrabber);
        }
        else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_playlist_fragment_footer, parent, false);
            return new FooterWrapper(view);
        }
    }

    @Override public void onBindViewHolder(final JSACustomViewHolder customViewHolder, final int position) {
        // The footer needs no data, so only positions inside the track list are cast to RowWrapper
        // and filled.
        super.onBindViewHolder(customViewHolder, position);

        // The footer sits at position mTracks.size().
        if (position < mTracks.size()) {
            updateTrackRow((RowWrapper)customViewHolder, position);
        }
    }

    /**
     * Will update the track row and store the track as tag in view.
     *
     * @param rowWrapper The row wrapper.
     * @param position   Position to read from mTracks.
     */
    private void updateTrackRow(final RowWrapper rowWrapper, final int position) {
        final SDIPlayableItem track = mTracks.get(position);
        // Setting the track as the row's tag lets handlers that get only the view read its track.
        rowWrapper.getRow().setTag(track);

        final Resources resources = mContext.getResources();

        // Settings.
        final boolean hasNetworkConnectivity = mDeviceState.isNetworkConnected();
        final boolean isOnWifi = mDeviceState.isWifiConnected();
        final boolean isDownloaded = track.isDownloaded();
        final boolean isDownloadable = track.isDownloadable();

        // Playback State.
        final SDIPlayableItem currentlyPlaying = mModel.getPlayerModel().getCurrentTrackItem();
        // These are two separate tests. isCurrentTrack uses the item's own equivalence check and
        // hides the download button. isCurrentlyPlaying compares track type and external id
        // through SDIPlayableUtil and drives the playback indicators.
        final boolean isCurrentTrack = currentlyPlaying != null && track.isPlaybackEquivalent(currentlyPlaying);
        final boolean isCachedOnDevice = track.isCachedOnDevice();
        final boolean isCurrentlyPlaying = currentlyPlaying != null
                && SDIPlayableUtil.isPlaybackEquivalent(currentlyPlaying, track.getTrackType(), track.getExternalTrackId(), false);
        final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayerModel().getPlayerState();

        // Update Row State.
        rowWrapper.getRow().setActivated(mAdapterListener.isItemSelected(position));

        // Colors.
        final boolean playable = track.isPlayable(hasNetworkConnectivity, isOnWifi, mModel, false);
        final int primaryRowTextColor = resources.getColor(
                playable ? R.color.music_item_row_primary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        final int secondaryRowTextColor = resources.getColor(
                playable ? R.color.music_item_row_secondary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);

        // Title & Artist Text.
        rowWrapper.mTrackTitle.setTextColor(primaryRowTextColor);
        rowWrapper.mTrackArtistNames.setTextColor(secondaryRowTextColor);
        rowWrapper.mTrackTitle.setText(track.getTrackTitleUserFormatted());
        rowWrapper.mTrackArtistNames.setText(track.getArtistNamesUserFormatted());

        // Should show download button?
        final boolean isOfflineIfCached = SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack();
        // Runtime config decides what counts as offline. If a streamed track counts as downloaded,
        // the cache flag is used; otherwise the download flag is.
        final boolean isOfflineItem = !isOfflineIfCached ? isDownloaded : isCachedOnDevice;
        // The button shows only when all three conditions hold. A downloadable, non-offline track
        // that is not current shows it; the current track never does.
        final boolean showDownloadButton = !isCurrentTrack && isDownloadable && !isOfflineItem;
        rowWrapper.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);
        // The track id is set even when the button is hidden.
        rowWrapper.mDownloadButton.setTrackId(track.getLockerTrackId());
        if (showDownloadButton) {
            // Holders are recycled, so the touch delegate is added or removed to match the
            // button's visibility on every bind.
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(mContext, rowWrapper.mDownloadButton);
        }
        else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(rowWrapper.mDownloadButton);
        }

        // Click Listeners.
        rowWrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
            @Override public void onDownloadButtonClick(final SDIDownloadButton downloadButton) {
                // Reports the position this row holds at click time.
                mAdapterListener.onDownloadItemButtonClick(rowWrapper.getPosition());
            }
        });

        rowWrapper.mGrabberImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(final View view, final MotionEvent event) {
                // Only the down event starts a drag and records its start position. Returning
                // false leaves the event unconsumed.
                final boolean actionDown = event.getAction() == MotionEvent.ACTION_DOWN;
                if (actionDown) {
                    mAdapterListener.onDragClicked(rowWrapper);
                    mFrom = rowWrapper.getPosition();
                }
                return false;
            }
        });

        // Play Progress.
        if (isCurrentlyPlaying) {
            if (playerState.isPreparing()) {
                // When preparing, show the progress bar.
                rowWrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                rowWrapper.mNowPlayingImageView.setVisibility(View.GONE);
            }
            else {
                if (playerState.isPlayingOrPreparingToPlay()) {
                    // Show an animation.
                    rowWrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.now_playing_anim);
                }
                else {
                    // Assume paused.
                    rowWrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.ic_track_paused);
                }
                rowWrapper.mNowPlayingImageView.setVisibility(View.VISIBLE);
                rowWrapper.mPlayProgressBar.setVisibility(View.GONE);
            }
        }
        else {
            // Both indicators are hidden here so that a recycled row does not keep a previous
            // track's state.
            rowWrapper.mNowPlayingImageView.setVisibility(View.GONE);
            rowWrapper.mPlayProgressBar.setVisibility(View.GONE);
        }

        // Change the color of the animation drawable used for now playing.
        final Drawable nowPlayingIconDrawable = rowWrapper.mNowPlayingImageView.getBackground();
        // This runs whenever the view has a background, including when the view is hidden, so it
        // may tint a background set by an earlier bind.
        if (nowPlayingIconDrawable != null) {
            mTintManager.tintDrawable(nowPlayingIconDrawable, mContext.getResources().getColor(R.color.icon_tint_grey));
            rowWrapper.mNowPlayingImageView.setImageDrawable(nowPlayingIconDrawable);
            if (nowPlayingIconDrawable instanceof AnimationDrawable) {
                // Starting the animation is posted to the view's queue, so it runs after this bind
                // returns.
                rowWrapper.mNowPlayingImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AnimationDrawable)nowPlayingIconDrawable).start();
                    }
                });
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // A drop onto the footer is ignored. With 3 tracks, a move to position 3 does nothing.
        if (toPosition >= mTracks.size()) {
            return;
        }
        notifyItemMoved(fromPosition, toPosition);
        // Collections.swap exchanges two entries; for adjacent positions this equals moving one
        // item by one place.
        Collections.swap(mTracks, fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
        // The listener is told before the entry leaves mTracks, so the position still names the
        // dismissed track.
        mAdapterListener.onItemRemoved(position);
        notifyItemRemoved(position);
        mTracks.remove(position);
    }

    @Override
    public void onClearView(int position) {
        // A release over the footer is not reported. Otherwise the move from the grab position in
        // mFrom to the release position is reported.
        if (position < mTracks.size()) {
            mAdapterListener.onItemMoved(mFrom, position);
        }
    }

    @Override
    public void toggleSelection(int pos) {
        // A selected position is removed and an unselected one is added; the row is redrawn either
        // way.
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    @Override
    public void setSelected(int pos) {
        selectedItems.put(pos, true);
        notifyItemChanged(pos);
    }


    @Override
    public void clearSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        }
        // The row is redrawn even when it was not selected.
        notifyItemChanged(pos);
    }

    @Override
    public void clearSelections() {
        // A full redraw happens only when at least one position was selected.
        if (selectedItems.size() > 0) {
            this.selectedItems.clear();
            notifyDataSetChanged();
        }
    }


    @Override
    public void swapPositions(int fromPosition, int toPosition) {
        // This swaps list entries without notifying the RecyclerView, so displayed rows stay as
        // they were until something else refreshes them.
        Collections.swap(mTracks, fromPosition, toPosition);
    }

    /**
     * ViewHolder wrapper for the track row.
     */
    public static class RowWrapper extends JSACustomViewHolder {
        /**
         * These fields are package-visible so that the generated binding class can assign and
         * clear them.
         */
        TextView mTrackTitle;
        TextView mTrackArtistNames;
        View mGrabberImageView;
        SDIDownloadButton mDownloadButton;
        ImageView mCoverImageView;
        protected ProgressBar mPlayProgressBar;
        protected ImageView mNowPlayingImageView;

        public RowWrapper(final PlaylistAdapterListener adapterListener, final View view, final boolean showGrabber) {
            super(view);
            ButterKnife.bind(this, view);
            // The cover image is always hidden in playlist rows, and the grabber shows only when
            // the adapter was built with showGrabber.
            mCoverImageView.setVisibility(View.GONE);
            mGrabberImageView.setVisibility(showGrabber ? View.VISIBLE : View.GONE);
            getRow().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    // The position is read when the click happens, so rows that have moved report
                    // where they are now.
                    adapterListener.onItemClick(view, getPosition());
                }
            });

            getRow().setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(final View view) {
                    return adapterListener.onItemLongClick(view, getPosition());
                }
            });
        }
    }

    /**
     * ViewHolder wrapper for the Footer.
     */
    public static class FooterWrapper extends JSACustomViewHolder {

        /**
         * The footer holds no fields, and onBindViewHolder never fills it.
         */
        public FooterWrapper(final View view) {
            super(view);
        }
    }

    /**
     * The listener for clicking on rows.
     */
    public static interface PlaylistAdapterListener {

        /**
         * Notify that the grab icon was clicked.
         */
        void onDragClicked(RecyclerView.ViewHolder viewHolder);

        /**
         * We notify that an item has been moved from A --> B.
         */
        void onItemMoved(final int origPosition, final int newPosition);

        /**
         * We notify that an item has been removed.
         */
        void onItemRemoved(final int position);



        /**
         * User clicked on this item.
         *
         * @return true if consumed event.
         */
        boolean onItemClick(View view, int position);

        /**
         * User long clicked on this item.
         *
         * @return true if consumed event.
         */
        boolean onItemLongClick(View view, int position);

        /**
         * Download button clicked on this item.
         */
        void onDownloadItemButtonClick(int position);

        /**
         * Check if the given item is selected.
         */
        boolean isItemSelected(int position);
    }

}
