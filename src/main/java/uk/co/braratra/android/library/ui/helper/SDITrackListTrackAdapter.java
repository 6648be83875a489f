/*
 * Array adapter for a list that mixes track rows and heading rows, where each row item supplies
 * its own view type, enabled state and way of filling the row. The position-based updateRow looks
 * up the item and hands the row back to it; track items call updateTrackRow, which reads the
 * player model, device state and runtime config to set colours, title, track number or icon, row
 * height, icon tint and the download button. The injected fields are filled inside the
 * constructor. Download clicks go to a listener set by setOnDownloadButtonAdapterClickListener,
 * sometimes only after a preferred-format dialog.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.ToolbarTintManager;

public class SDITrackListTrackAdapter extends JSACustomArrayAdapter<SDITrackListTrackAdapter.AdapterItem, SDITrackListTrackAdapter.Wrapper>
{
    /**
     * Filled by the constructor's inject call; updateTrackRow dereferences these fields, so they
     * must be set before any row is bound.
     */
    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    @Inject
    SDIDeviceState mDeviceState;

    /**
     * Decides both whether the artist line is shown and whether rows use the double or the single
     * row height.
     */
    private final boolean mShowArtistName;
    private ToolbarTintManager mTintManager;
    /**
     * May be null, in which case download button clicks do nothing.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackListTrackAdapter> mOnDownloadButtonAdapterClickListener;

    /**
     * Constructor.
     *
     * @param context        The context to use.
     * @param adapterItems   The rows.
     * @param showArtistName Whether or not to show the artist name in the UI.
     */
    public SDITrackListTrackAdapter(Context context, List<? extends AdapterItem> adapterItems, boolean showArtistName)
    {
        // The layouts are listed in the same order as the view types the items return: 0 for a
        // track row and 1 for a heading row.
        super(Wrapper.class, context, new int[]{R.layout.tracklist_track_row, R.layout.tracklist_heading_row}, adapterItems);

        // assign arguments
        mShowArtistName = showArtistName;

        // inject dependencies
        JDHInjectUtil.inject(context, this);

        // create the tint manager
        mTintManager = new ToolbarTintManager(context);
    }

    @Override
    protected void updateRow(final Wrapper wrapper, int position)
    {
        // get the item
        final AdapterItem adapterItem = getItem(position);
        // A missing item throws rather than leaving the row showing stale content.
        if (adapterItem == null)
        {
            throw new IllegalStateException("adapter item cannot be null: " + position);
        }

        // The item decides how to fill the row, so tracks and headings need no type check here.
        adapterItem.updateRow(this, wrapper, position);
    }

    private void updateTrackRow(final Wrapper wrapper, final SDITrack.TaggedTrack track, final int position)
    {
        // update the download button listener
        if (wrapper.mDownloadButton != null)
        {
            // A new listener is set on every bind, so the button always acts on the track and
            // position from the latest bind.
            wrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener()
            {
                @Override
                public void onDownloadButtonClick(final SDIDownloadButton downloadButton)
                {
                    // check if there are downloads remaining
                    final int remainingDownloads = track.getRemainingDownloads();

                    // get the listener
                    final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener onDownloadButtonAdapterClickListener = mOnDownloadButtonAdapterClickListener;
                    // The listener is read at click time, so one set after binding is still used;
                    // with none set, the click is ignored and even the no-downloads dialog is
                    // skipped.
                    if (onDownloadButtonAdapterClickListener == null)
                    {
                        return;
                    }

                    // make sure there are downloads remaining
                    if (remainingDownloads > 0)
                    {
                        // check if the user has selected a preferred download format
                        if (!mModel.getPreferencesModel().hasSetPreferredDownloadFormat())
                        {
                            // show the preferred download format dialog
                            SDIDialogUtil.showPreferredDownloadFormatDialog((android.support.v4.app.FragmentActivity)getContext(), mModel, new SDIDialogUtil.OnDownloadConfirmListener()
                            {
                                @Override
                                public void onDownloadConfirm()
                                {
                                    // download the track
                                    onDownloadButtonAdapterClickListener.onDownloadButtonClick(downloadButton, SDITrackListTrackAdapter.this, position);
                                }
                            }, track.get_id());
                        }
                        else
                        {
                            // download straight away
                            onDownloadButtonAdapterClickListener.onDownloadButtonClick(downloadButton, SDITrackListTrackAdapter.this, position);
                        }
                    }
                    else
                    {
                        // show the no more downloads remaining dialog
                        SDIUiHelper.showNoRemainingDownloadsDialog((android.support.v4.app.FragmentActivity)getContext());
                    }
                }
            });
        }

        // calculate values for UI
        final boolean isDownloadable = track.isDownloadable();
        // The player's current item and state are read once per bind; the row shows them only
        // until it is bound again.
        final SDIPlayableItem currentTrackItem = mModel.getPlayerModel().getCurrentTrackItem();
        final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayerModel().getPlayerState();
        // A track counts as current when the player's item is playback-equivalent by track type
        // and id.
        final boolean isCurrentTrack = currentTrackItem != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrackItem, track.getTrackType(), track.getSdiId(), false);
        // NO_TRACK_CACHED is passed as the fallback cache state.
        final SDITrack.CacheState cacheState = track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        final boolean trackCachedForDownload = cacheState.isDownloadTrackCached();
        final boolean trackCachedOnDevice = SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        // A track is shown as available only if isAvailable() holds and at least one of these is
        // true: it is playable with the current connectivity, streaming is disabled, or it is not
        // an audio track. For example, an audio track with streaming enabled that is not playable
        // offline gets the unavailable colour even though isAvailable() is true.
        final boolean trackIsAvailable = (track.isPlayable(mDeviceState.isNetworkConnected(), mDeviceState.isWifiConnected(), mModel, false) || !mRuntimeConfig.isStreamingEnabled() || !track.isAudioTrack()) && track.isAvailable();
        // Both colours fall back to the library's unavailable text colour when the track is not
        // available.
        final int titleTextColor = getContext().getResources().getColor((trackIsAvailable ? R.color.music_item_row_primary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text));
        final int artistTextColor = getContext().getResources().getColor((trackIsAvailable ? R.color.music_item_row_secondary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text));

        wrapper.mTitleTextView.setTextColor(titleTextColor);
        wrapper.mArtistTextView.setTextColor(artistTextColor);

        // update track number
        final String formattedTrackNumber = SDITrackHelper.formatTrackNumber(track.getTrackNumber(), null, null);
        // A null formatted number is shown as an empty string.
        wrapper.mTrackNumberTextView.setText(formattedTrackNumber == null ? "" : formattedTrackNumber);

        // update title and artist name
        final String title = track.getTitle();
        final String version = track.getVersion();
        // Title "Song" with version "Live" gives "Song (Live)"; a null or empty version gives
        // "Song"; a null title gives "" whatever the version.
        String titleString = title != null ? version == null || version.length() == 0 ? title : title + " (" + version + ")" : "";
        wrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(titleString));

        final String trackArtistName = track.getArtistName();
        // The text is set only when a name exists; otherwise the view is hidden below, so any old
        // text stays invisible.
        if (trackArtistName != null)
        {
            wrapper.mArtistTextView.setText(trackArtistName);
        }
        // The view is hidden when artist names are turned off or when this track has no artist
        // name.
        wrapper.mArtistTextView.setVisibility(mShowArtistName && trackArtistName != null ? View.VISIBLE : View.GONE);

        // update the row height
        final Resources resources = getContext().getResources();
        // The height depends only on mShowArtistName, so a track with no artist name still gets
        // the double height when artist names are turned on.
        final int rowHeight = mShowArtistName ? resources.getDimensionPixelSize(R.dimen.track_row_height_double) : resources.getDimensionPixelSize(R.dimen.track_row_height_single);
        // The cast requires the row layout to carry AbsListView.LayoutParams, meaning it must be
        // the list item's root view.
        final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams)wrapper.mRowLayout.getLayoutParams();
        layoutParams.height = rowHeight;
        wrapper.mRowLayout.setLayoutParams(layoutParams);
        wrapper.mRowLayout.requestLayout();

        // check if this is the current track
        if (isCurrentTrack)
        {
            // check if the player is preparing - in this case show the progress view instead
            if (playerState.isPreparing())
            {
                // While the player is preparing, a spinner replaces the left icon.
                wrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                wrapper.mLeftIconImageView.setVisibility(View.GONE);
            }
            else
            {
                // check the player is playing
                int backgroundResource;
                // Playing or about to play shows the animated now-playing drawable; any other
                // state shows the paused icon.
                if (playerState.isPlayingOrPreparingToPlay())
                    backgroundResource = R.drawable.now_playing_anim;
                else
                    backgroundResource = R.drawable.ic_track_paused;

                wrapper.mLeftIconImageView.setBackgroundResource(backgroundResource);

                wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            }

            // hide the track number
            wrapper.mTrackNumberTextView.setVisibility(View.GONE);
        }
        else
        {
            // check the media type, treating a missing one as unknown
            String trackMediaType = track.getTrackMediaType();
            // A null media type is mapped to "unknown" because a Java string switch on null throws
            // NullPointerException.
            if (trackMediaType == null)
            {
                trackMediaType = "unknown";
            }
            // Only "pdf" and "video" get an icon; every other media type shows the track number.
            switch (trackMediaType)
            {
                // we have a pdf track
                case "pdf":
                    // show the pdf icon
                    wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.ic_pdf);
                    wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                    wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;

                case "video":
                    // show the video icon
                    wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.ic_video);
                    wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                    wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;

                case "unknown":
                default:
                    // show the track number
                    wrapper.mTrackNumberTextView.setVisibility(View.VISIBLE);
                    wrapper.mLeftIconImageView.setVisibility(View.GONE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                    break;
            }
        }

        // update the tint
        Drawable leftIconDrawable = wrapper.mLeftIconImageView.getBackground();
        // The background may be one set by an earlier bind even when the icon view is now hidden,
        // and it is tinted all the same.
        if (leftIconDrawable != null)
        {
            final int color = getContext().getResources().getColor(R.color.icon_tint_grey);
            mTintManager.tintDrawable(leftIconDrawable, color);
            // The tinted background is also set as the image drawable.
            wrapper.mLeftIconImageView.setImageDrawable(leftIconDrawable);
            if (leftIconDrawable instanceof AnimationDrawable)
            {
                // Starting is posted to run later because an AnimationDrawable started before its
                // view is attached to a window may not animate.
                wrapper.mLeftIconImageView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // start the animation
                        ((AnimationDrawable)leftIconDrawable).start();
                    }
                });
            }
        }

        // set the visibility of the download button
        final boolean trackIsCachedOnDevice = SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack() ? trackCachedOnDevice : trackCachedForDownload;
        // For example, a downloadable, available track that is not cached shows the button; if any
        // of these fails, the button is hidden.
        final boolean showDownloadButton = isDownloadable && !trackIsCachedOnDevice && track.isAvailable();
        // The track id is set even when the button ends up hidden.
        wrapper.mDownloadButton.setTrackId(track.get_id());
        wrapper.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);

        // The touch delegate is added only while the button is visible and removed otherwise, so a
        // hidden button does not keep one.
        if (showDownloadButton)
        {
            // add the touch delegate
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), wrapper.mDownloadButton);
        }
        else
        {
            // remove the touch delegate
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(wrapper.mDownloadButton);
        }
    }

    /**
     * Returns a value indicating whether or not the row at the specified position is enabled.
     *
     * @param position The position to check.
     *
     * @return True if enabled, false otherwise.
     */
    @Override
    public boolean isEnabled(final int position)
    {
        // Track rows are enabled only while their track is available; heading rows are never
        // enabled.
        AdapterItem adapterItem = getItem(position);
        if (adapterItem == null)
        {
            throw new IllegalStateException("adapter item cannot be null");
        }
        return adapterItem.isEnabled();
    }

    /**
     * Returns a value indicating the view type of the row at the specified position.
     *
     * @param position The position of the row to get the view type for.
     *
     * @return The view type for the row.
     */
    @Override
    public int getItemViewType(final int position)
    {
        // Returns 0 for track items and 1 for heading items, matching the layout order given in
        // the constructor.
        AdapterItem adapterItem = getItem(position);
        if (adapterItem == null)
        {
            throw new IllegalStateException("adapter item cannot be null");
        }
        return adapterItem.getItemViewType();
    }

    /**
     * Passing null stops forwarding download clicks.
     */
    public void setOnDownloadButtonAdapterClickListener(final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackListTrackAdapter> listener)
    {
        mOnDownloadButtonAdapterClickListener = listener;
    }

    /**
     * Does nothing, because all row filling is done by the position-based overload.
     */
    @Override
    protected void updateRow(final Wrapper wrapper, final AdapterItem adapterItem)
    {
        // rows are updated by position instead
    }

    /**
     * Holds the row's child views, looked up once when the wrapper is created; heading rows use
     * only mTitleTextView.
     */
    public static class Wrapper extends JSACustomRowWrapper
    {
        RelativeLayout mRowLayout;
        TextView mTrackNumberTextView;
        ProgressBar mPlayProgressBar;
        TextView mTitleTextView;
        TextView mArtistTextView;
        ImageView mLeftIconImageView;
        SDIDownloadButton mDownloadButton;

        /**
         * findViewById returns null for any id the inflated layout lacks.
         */
        public Wrapper(final View row)
        {
            super(row);
            mRowLayout = (RelativeLayout)row.findViewById(R.id.row_layout);
            mTrackNumberTextView = (TextView)row.findViewById(R.id.track_number_textview);
            mPlayProgressBar = (ProgressBar)row.findViewById(R.id.progress_small);
            mTitleTextView = (TextView)row.findViewById(R.id.primary_textview);
            mArtistTextView = (TextView)row.findViewById(R.id.track_artist_textview);
            mLeftIconImageView = (ImageView)row.findViewById(R.id.left_icon_imageview);
            mDownloadButton = (SDIDownloadButton)row.findViewById(R.id.download_button);
        }
    }

    /**
     * Each row's view type, clickability and rendering come from its item, so new row kinds need
     * no changes to the adapter methods.
     */
    public interface AdapterItem
    {
        int getItemViewType();

        boolean isEnabled();

        void updateRow(SDITrackListTrackAdapter adapter, Wrapper wrapper, int position);
    }

    /**
     * Row item for one track; its enabled state tracks the track's availability.
     */
    public static final class TrackAdapterItem implements AdapterItem
    {
        private final SDITrack.TaggedTrack mTrack;

        public TrackAdapterItem(final SDITrack.TaggedTrack track)
        {
            mTrack = track;
        }

        public SDITrack.TaggedTrack getTrack()
        {
            return mTrack;
        }

        @Override
        public boolean isEnabled()
        {
            return mTrack.isAvailable();
        }

        @Override
        public void updateRow(final SDITrackListTrackAdapter adapter, final Wrapper wrapper, final int position)
        {
            // Delegates to the adapter's private updateTrackRow, which is reachable here because
            // this is a nested class.
            adapter.updateTrackRow(wrapper, mTrack, position);
        }

        @Override
        public int getItemViewType()
        {
            // Selects the first layout in the constructor's array, the track row.
            return 0;
        }
    }

    /**
     * Row item for a section heading that only shows text and cannot be clicked.
     */
    public static final class HeadingAdapterItem implements AdapterItem
    {
        private final String mHeading;

        public HeadingAdapterItem(final String heading)
        {
            mHeading = heading;
        }

        @Override
        public void updateRow(final SDITrackListTrackAdapter adapter, final Wrapper wrapper, final int position)
        {
            // Only the title view is touched; the heading's other views keep whatever state the
            // layout gives them.
            wrapper.mTitleTextView.setText(mHeading);
        }

        @Override
        public int getItemViewType()
        {
            // Selects the second layout in the constructor's array, the heading row.
            return 1;
        }

        @Override
        public boolean isEnabled()
        {
            return false;
        }
    }
}
