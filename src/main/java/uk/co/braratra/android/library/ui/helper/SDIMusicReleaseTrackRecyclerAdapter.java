/*
 * Shows a release's track list in a RecyclerView: items that are HeadingTrack instances are drawn
 * as plain heading rows, and all other TaggedTrack items as track rows. getItemViewType picks the
 * type from the item's class, onCreateViewHolder inflates the matching layout and holder, and
 * updateRow passes each holder to the bind method for its class. Track rows are drawn from state
 * read at bind time: the shared model's player state, the track's cache state, device connectivity
 * and runtime config. Row clicks go to the listener given at construction, and download clicks go
 * to the one set through setOnDownloadButtonAdapterClickListener.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Adapter for use in conjunction with the {@link android.support.v7.widget.RecyclerView}.
 *
 */
public class SDIMusicReleaseTrackRecyclerAdapter extends JSACustomArrayRecyclerAdapter<SDITrack.TaggedTrack, JSACustomViewHolder> {

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder only tests for
     * TYPE_TRACK_HEADING, so any other value yields a TrackRow.
     */
    public static final int TYPE_TRACK_ROW = 0;
    public static final int TYPE_TRACK_HEADING = 1;

    /**
     * Supplies the current player item and state and the download preferences; it is read on every
     * bind and on every download click.
     */
    private final SDIApplicationModel mModel;
    /**
     * Fixed for the adapter's life, this flag decides both artist visibility and the row height
     * for every track row.
     */
    private final boolean mShowArtistName;
    /**
     * May be null. It is read when a download button is clicked, not when the row is bound, so a
     * listener set later also serves rows already on screen.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicReleaseTrackRecyclerAdapter> mOnDownloadButtonAdapterClickListener;

    /**
     * Receives clicks on track rows together with the holder's adapter position. The long-click
     * result is returned as the view's "consumed" flag.
     */
    public interface ReleaseTrackRecyclerAdapterListener {
        public boolean onItemClick(View view, int position);

        public boolean onItemLongClick(View view, int position);
    }

    private final ReleaseTrackRecyclerAdapterListener mReleaseTrackRecyclerAdapterListener;

    /**
     * Each TrackRow calls this listener directly on click, so it must be non-null whenever track
     * rows can be clicked.
     */
    public SDIMusicReleaseTrackRecyclerAdapter(Context context, SDIApplicationModel model, List<SDITrack.TaggedTrack> data, boolean showArtistName, ReleaseTrackRecyclerAdapterListener listener) {
        super(JSACustomViewHolder.class, context, new int[]{ R.layout.tracklist_track_row , R.layout.tracklist_heading_row, R.layout.music_release_fragment_footer}, data);
        mShowArtistName = showArtistName;
        mModel = model;
        mReleaseTrackRecyclerAdapterListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the item's class decides the type: a HeadingTrack gives TYPE_TRACK_HEADING, and
        // anything else, including a plain TaggedTrack, gives a track row.
        if (getItem(position) instanceof HeadingTrack) {
            return TYPE_TRACK_HEADING;
        } else {
            return TYPE_TRACK_ROW;
        }
    }

    @Override
    public JSACustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        JSACustomViewHolder viewHolder;
        if (viewType == TYPE_TRACK_HEADING) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracklist_heading_row, parent, false);
            viewHolder = new TrackHeadingRow(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracklist_track_row, parent, false);
            viewHolder = new TrackRow(view, mReleaseTrackRecyclerAdapterListener);
        }
        return viewHolder;
    }

    @Override
    protected void updateRow(final JSACustomViewHolder holder, final int position) {
        // Dispatches on the holder's class, not on the view type; a holder of neither class is
        // left unchanged.
        if (holder instanceof TrackHeadingRow) {
            updateTrackHeadingRow((TrackHeadingRow) holder, position);
        } else if (holder instanceof TrackRow) {
            updateTrackRow((TrackRow) holder, position);
        }
    }

    private void updateTrackHeadingRow(TrackHeadingRow holder, int position) {

        // The cast holds because heading holders are only created for positions whose item is a
        // HeadingTrack.
        final HeadingTrack headingItem = (HeadingTrack)getItem(position);
        holder.mTitleTextView.setText(headingItem.getHeading());
    }

    private void updateTrackRow(final TrackRow holder, final int position) {

        final SDITrack.TaggedTrack track = getItem(position);
        final boolean isReleaseDownloadable = track.isDownloadable();
        final SDIPlayableItem nowPlayingItem         = mModel.getPlayerModel().getCurrentTrackItem();
        final SDIPlayerServiceUtil.PlayerState playerState         = mModel.getPlayerModel().getPlayerState();
        // The row counts as now playing only when the player has a current item and that item
        // matches this track's type and id.
        final boolean isNowPlayingItem             = (nowPlayingItem != null && SDIPlayableUtil.isPlaybackEquivalent(nowPlayingItem, track.getTrackType(), track.getSdiId(), false));

        // Both cache flags below come from this one state; the runtime config later chooses which
        // of them decides the download button.
        final SDITrack.CacheState cacheState = track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        final boolean isDownloaded = cacheState.isDownloadTrackCached();
        final boolean isStreamCached = SDIPlayableUtil.isTrackCachedOnDevice(cacheState);

        // Playability is checked against the network and wifi state as they are at bind time.
        final boolean isReleaseAndTrackPlayable = track.isPlayable(SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected(), mModel, false);

        final Resources resources = getContext().getResources();
        // Normal colours are used when the track is playable or isAudioTrack() is false, and the
        // next line applies the same rule. Only an unplayable audio track gets the unavailable
        // colour; an unplayable video keeps the normal colours. The unavailable colour comes from
        // the library R class, the normal ones from the app R class.
        final int primaryColor = isReleaseAndTrackPlayable || !track.isAudioTrack() ? resources.getColor(R.color.music_item_row_primary) : resources.getColor(uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        final int secondaryColor = isReleaseAndTrackPlayable || !track.isAudioTrack() ? resources.getColor(R.color.music_item_row_secondary) : resources.getColor(uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        holder.mTitleTextView.setTextColor(primaryColor);
        holder.mArtistTextView.setTextColor(secondaryColor);
        final String trackNumberText = SDITrackHelper.formatTrackNumber(track.getTrackNumber(), null, null);
        // formatTrackNumber can return null; the empty string then clears any number left over
        // from the row's previous binding.
        holder.mTrackNumberTextView.setText(trackNumberText != null ? trackNumberText : "");

        final String trackTitle = track.getTitle();
        final String trackVersion = track.getVersion();
        // With title "Song" and version "Live" this gives "Song (Live)"; an empty or null version
        // gives "Song"; a null title gives "" whatever the version is.
        final String title = trackTitle != null ? trackVersion != null && trackVersion.length() != 0 ? trackTitle + " (" + trackVersion + ")" : trackTitle : "";

        // Only the title is HTML-unescaped; the artist name is set as it is.
        holder.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(title));
        final String artistName = track.getArtistName();
        // A null artist leaves the old text in place, but in that case the view is hidden just
        // below.
        if (artistName != null) {
            holder.mArtistTextView.setText(artistName);
        }
        holder.mArtistTextView.setVisibility(mShowArtistName && artistName != null ? View.VISIBLE : View.GONE);

        // set the whole row's height based on whether we are showing artist text or not
        int height = getContext().getResources().getDimensionPixelSize(mShowArtistName ? R.dimen.track_row_height_double : R.dimen.track_row_height_single);
        // The height depends on mShowArtistName alone, so a track with no artist still gets the
        // double height when the flag is set. The cast requires mRowLayout to be the view attached
        // directly to the RecyclerView.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)holder.mRowLayout.getLayoutParams();
        layoutParams.height = height;
        holder.mRowLayout.setLayoutParams(layoutParams);
        holder.mRowLayout.requestLayout();

        // Every path below sets the visibility of the progress bar, the left icon and the track
        // number, because a recycled holder still shows whatever the previous item left there.
        if (isNowPlayingItem) {

            if (playerState.isPreparing()) {

                holder.mPlayProgressBar.setVisibility(View.VISIBLE);
                holder.mLeftIconImageView.setVisibility(View.GONE);

            } else {

                // Reached only when not preparing, so a true result here selects the animated icon
                // and a false one the paused icon.
                if (playerState.isPlayingOrPreparingToPlay()) {
                    holder.mLeftIconImageView.setBackgroundResource(R.drawable.now_playing_anim);
                    // The animation is started in a posted runnable, after the background has been
                    // attached, rather than immediately; a row rebound meanwhile may hold another
                    // background, so the cast is checked.
                    holder.mLeftIconImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // start the animation
                            if (holder.mLeftIconImageView.getBackground() instanceof AnimationDrawable) {
                                AnimationDrawable a = (AnimationDrawable) holder.mLeftIconImageView.getBackground();
                                a.start();
                            }
                        }
                    });
                } else {

                    holder.mLeftIconImageView.setBackgroundResource(R.drawable.ic_track_paused);
                }

                holder.mLeftIconImageView.setVisibility(View.VISIBLE);
                holder.mPlayProgressBar.setVisibility(View.GONE);

            }

            holder.mTrackNumberTextView.setVisibility(View.GONE); // hide the track number TextView

        } else {

            // Media types are matched by exact, case-sensitive strings; any other value, or null,
            // falls through to the track-number layout.
            if (track.getTrackMediaType() != null && track.getTrackMediaType().equals("pdf")) {
                holder.mLeftIconImageView.setBackgroundResource(R.drawable.ic_pdf);
                holder.mLeftIconImageView.setVisibility(View.VISIBLE);
                holder.mTrackNumberTextView.setVisibility(View.GONE);
                holder.mPlayProgressBar.setVisibility(View.GONE);

            } else if (track.getTrackMediaType() != null && track.getTrackMediaType().equals("video")) {
                holder.mLeftIconImageView.setBackgroundResource(R.drawable.ic_video);
                holder.mLeftIconImageView.setVisibility(View.VISIBLE);
                holder.mTrackNumberTextView.setVisibility(View.GONE);
                holder.mPlayProgressBar.setVisibility(View.GONE);

            }
            else {

                // show the track number TextView
                holder.mTrackNumberTextView.setVisibility(View.VISIBLE);
                holder.mLeftIconImageView.setVisibility(View.GONE);
                holder.mPlayProgressBar.setVisibility(View.GONE);
            }


        }

        // depending on the runtime config, a track cached by streaming may count as downloaded
        final boolean isTrackCachedLocally = (!SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack() ? isDownloaded : isStreamCached);

        // Example: a downloadable, available track that is only stream-cached shows the button
        // when streamed tracks don't count as downloaded, and hides it when they do.
        final boolean showDownloadButton = isReleaseDownloadable && !isTrackCachedLocally && track.isAvailable();
        // The track id and visibility are reset on every bind so that a recycled button never
        // keeps the previous track's id.
        holder.mDownloadButton.setTrackId(track.get_id());
        holder.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);

        // The delegate is removed when the button is hidden, so a recycled row does not keep the
        // one added for an earlier track.
        if (showDownloadButton) {
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), holder.mDownloadButton);
        } else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(holder.mDownloadButton);
        }

        if (holder.mDownloadButton != null) {
            // A new listener replaces the old one on each bind. It captures this bind's track and
            // position, so a click reports the position the row had when it was last bound.
            holder.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
                @Override
                public void onDownloadButtonClick(SDIDownloadButton button) {

                    // Remaining downloads are read when the button is clicked, not when the row is
                    // bound. With no adapter listener set, a click does nothing, not even the
                    // no-downloads dialog.
                    final int remainingDownloads = track.getRemainingDownloads();

                    // Copied into a local so that the confirm callback later calls the listener
                    // seen at click time, even if it has been replaced in the meantime.
                    final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicReleaseTrackRecyclerAdapter> listener = mOnDownloadButtonAdapterClickListener;
                    if (listener != null) {
                        if (remainingDownloads > 0) {

                            // When no preferred format is set yet, the listener call waits until
                            // the format dialog is confirmed; otherwise it runs at once. Both
                            // dialog calls cast the adapter's context, so that context must be a
                            // FragmentActivity.
                            if (!mModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                                SDIDialogUtil.showPreferredDownloadFormatDialog((FragmentActivity) getContext(), mModel, new SDIDialogUtil.OnDownloadConfirmListener() {
                                    @Override
                                    public void onDownloadConfirm() {

                                        listener.onDownloadButtonClick(button, SDIMusicReleaseTrackRecyclerAdapter.this, position);
                                    }
                                }, track.get_id());
                            } else {
                                listener.onDownloadButtonClick(button, SDIMusicReleaseTrackRecyclerAdapter.this, position);
                            }
                        } else {
                            // Reached when the remaining count is zero or negative.
                            SDIUiHelper.showNoRemainingDownloadsDialog((FragmentActivity) getContext());
                        }
                    }
                }
            });
        }

    }

    /**
     * Passing null detaches the listener; rows already bound see the change on their next click.
     */
    public void setOnDownloadButtonAdapterClickListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicReleaseTrackRecyclerAdapter> listener) {
        mOnDownloadButtonAdapterClickListener = listener;
    }

    /**
     * Holder for heading rows: it has only a title view, gets no click listeners, and its row view
     * is disabled. ButterKnife.bind finds the binding class from this nested class's name.
     */
    @JSAKeep
    protected static class TrackHeadingRow extends JSACustomViewHolder {
        TextView mTitleTextView;

        @JSAKeep
        public TrackHeadingRow(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            getRow().setEnabled(false);
        }
    }

    /**
     * Holder for track rows; ButterKnife.bind fills its fields, and updateTrackRow resets each of
     * them on every bind.
     */
    @JSAKeep
    protected static class TrackRow extends JSACustomViewHolder {

        RelativeLayout mRowLayout;
        TextView mTrackNumberTextView;
        ProgressBar mPlayProgressBar;
        TextView mTitleTextView;
        TextView mArtistTextView;
        ImageView mLeftIconImageView;
        SDIDownloadButton mDownloadButton;

        @JSAKeep
        public TrackRow(View itemView, final ReleaseTrackRecyclerAdapterListener listener) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            // The position is read with getAdapterPosition at click time, so it follows later
            // insertions and removals. While adapter changes are pending it can be
            // RecyclerView.NO_POSITION (-1), which is passed on unchanged.
            getRow().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            getRow().setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The listener's return value tells the view whether the long click was
                    // consumed.
                    return listener.onItemLongClick(view, getAdapterPosition());
                }
            });

        }
    }

    /**
     * A list entry that stands for a heading. It stores the heading as its title and is recognised
     * only by its class, so it can sit in the same data list as real tracks.
     */
    public static final class HeadingTrack extends SDITrack.TaggedTrack {

        private static final long serialVersionUID = -8240739575192887748L;

        public HeadingTrack(String heading) {
            setTitle(heading);
        }

        public String getHeading() {
            return getTitle();
        }
    }

}
