/*
 * Binds each track row of a cursor-backed list. It reads the track's columns, queries the player,
 * download queue and network state, and from these sets the row's text, colours, now-playing
 * indicator, duration, release image and download button. updateRow is called per row, and
 * RowWrapper holds that row's views. updateRow sets or hides every varying view on each call, so a
 * reused row never keeps state from its previous track. Download clicks go to a listener set from
 * outside, which is read only when a click happens. Injection happens inside the constructor, but
 * the model passed in replaces the injected one.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDIMusicTrackAdapter extends SDIImageFadeUtil.ImageFadeInCursorAdapter<SDIMusicTrackAdapter.RowWrapper> {

    @Inject
    SDIDownloadQueue mDownloadQueue;
    @Inject
    SDIDeviceState mDeviceState;

    @Inject
    SDIApplicationModel mModel;
    /**
     * Read when a download button is clicked, not when the row is bound; while it is null,
     * download clicks do nothing.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackAdapter> mOnDownloadButtonAdapterClickListener;

    /**
     * Pixel size used for both the width and the height of the release image request.
     */
    private int mImageSize;

    public SDIMusicTrackAdapter(Context context, Cursor c, SDIApplicationModel model) {
        super(SDIMusicTrackAdapter.RowWrapper.class, context, c, R.layout.music_generic_item_row, "sditrack_id");
        // Fills the @Inject fields; this includes mModel, which is then overwritten by the
        // constructor argument on the next line.
        JDHInjectUtil.inject(context, this);
        mModel = model;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(final RowWrapper wrapper, Cursor cursor) {

        // Columns 0, 1 and 5 (and 2, 4, 8, 9, 11 and 17 further on) are read by fixed position, so
        // the query must keep that column order; the other columns are looked up by name.
        final long sdiTrackId = cursor.getLong(0);
        final long playbackId = cursor.getLong(1);
        final int braraTraAudioFlag = cursor.getInt(5);
        // If the cursor has no availability column, the release is treated as unavailable, and
        // that hides the download button.
        final boolean sdiReleaseAvailable = cursor.getColumnIndex("sdirelease_available") != -1 && cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
        final boolean released = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

        SDIPlayableItem currentTrackItem = mModel.getPlayerModel().getCurrentTrackItem();
        final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayerModel().getPlayerState();
        // A row counts as the current track only if the player has a current item and that item is
        // playback-equivalent to this row's flag and playback id.
        final boolean isCurrentTrack = (currentTrackItem != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrackItem, braraTraAudioFlag, playbackId, false));

        // NO_TRACK_CACHED is passed as the fallback state for the cache-state column.
        SDITrack.CacheState cacheState = SDITrack.CacheState.parse(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);

        final int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
        boolean hasBeenDownloaded = cacheState.isDownloadTrackCached();
        boolean isDownloadTrack = (braraTraAudioFlag == 0 && released);
        // The queue is asked only for released flag-0 tracks not yet downloaded; otherwise the &&
        // short-circuits and the value is false.
        boolean isInActiveQueue = (isDownloadTrack && !hasBeenDownloaded && mDownloadQueue.isTrackQueuedWithId(sdiTrackId));

        boolean isTrackMovedToPersisted = SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        boolean isDownloaded = hasBeenDownloaded;
        // A runtime switch decides which cache test counts as "downloaded": the device-cache check
        // replaces the download-cache check.
        if(SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack()){
            isDownloaded = isTrackMovedToPersisted;
        }
        // show download button if there is no copy available on the device
        final boolean showDownloadButton = !isCurrentTrack && isDownloadTrack && !isDownloaded && sdiReleaseAvailable;

        final boolean isAudioTrack = SDITrackUtil.isAudioTrack(cursor.getString(17));
        final boolean networkConnectedEnabled = mDeviceState.isNetworkConnected();
        final boolean wifiAvailable = mDeviceState.isWifiConnected();
        // The result decides only the text colours below: playable rows use the normal row
        // colours, and all others use the unavailable colour for both lines.
        final boolean playable = SDIPlayableUtil.isTrackPlayable(
            braraTraAudioFlag,
            released,
            isAudioTrack,
            cacheState,
            networkConnectedEnabled,
            wifiAvailable,
            mModel,
            mModel.getStreamModel().isStreamOverMobileNetworkEnabled(),
            sdiReleaseAvailable
        );

        final int primaryTextColor = getContext().getResources().getColor(playable ? R.color.music_item_row_primary :
            uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        final int secondaryTextColor = getContext().getResources().getColor(playable ? R.color.music_item_row_secondary :
            uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);

        // title and artist / subtitle
        wrapper.mTitleTextView.setTextColor(primaryTextColor);
        wrapper.mArtistsTextView.setTextColor(secondaryTextColor);

        // Title example: "Song" with version "Live" becomes "Song (Live)"; an empty version adds
        // nothing; a null title becomes "" and its version is ignored.
        String title = cursor.getString(2);
        String version = cursor.getString(cursor.getColumnIndex("version"));
        if (title == null) {
            title = "";
        }
        else if (version != null && version.length() != 0) {
            title += " (" + version + ")";
        }
        wrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(title));
        // Column 9 is read only when there are more than 10 columns, so a cursor with exactly 10
        // columns still shows an empty artist line.
        String artists = cursor.getColumnCount() > 10 ? cursor.getString(9) : "";

        wrapper.mArtistsTextView.setText(SDIHtmlUtil.unescapeHtml4(artists));

        // "now playing" indicator, with progress indicator
        if (isCurrentTrack) {

            // While the current track is preparing, the spinner replaces the icon; once it is past
            // preparing, the icon shows either the playing animation or the paused image.
            if (playerState.isPreparing()) {
                wrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                wrapper.mNowPlayingImageView.setVisibility(View.GONE);
            }
            else {
                // Update "now playing" icon
                if (playerState.isPlayingOrPreparingToPlay()) {
                    wrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.now_playing_anim);
                    // The animation is started in a posted runnable rather than right away; the
                    // instanceof check skips the start if the background is no longer an
                    // AnimationDrawable by then, for example after the row was rebound to a paused
                    // track.
                    wrapper.mNowPlayingImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (wrapper.mNowPlayingImageView.getBackground() instanceof AnimationDrawable) {
                                ((AnimationDrawable) wrapper.mNowPlayingImageView.getBackground()).start();
                            }
                        }
                    });
                }
                else {
                    wrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.ic_track_paused);
                }
                wrapper.mNowPlayingImageView.setVisibility(View.VISIBLE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            }
        }
        else {
            // Both indicators are hidden explicitly because a reused row may last have shown the
            // current track.
            wrapper.mNowPlayingImageView.setVisibility(View.GONE);
            wrapper.mPlayProgressBar.setVisibility(View.GONE);
        }

        if(wrapper.mDurationTextView != null){
            // INVISIBLE rather than GONE keeps the duration's space while a queued track shows its
            // download button.
            wrapper.mDurationTextView.setVisibility(showDownloadButton && isInActiveQueue ? View.INVISIBLE : View.VISIBLE);
        }
        // duration
        if(wrapper.mDurationTextView != null){
            // Column 11 holds the duration in seconds; a value of 0 shows an empty label rather
            // than a formatted zero.
            int durationSeconds = cursor.getInt(11);
            wrapper.mDurationTextView.setText(durationSeconds != 0 ? SDIPlayerHelper.formatDurationToHoursMinutesSeconds(durationSeconds) : "");
        }

        // rows without a release image skip the image and download button setup
        if (wrapper.getImageView() == null) {
            return;
        }
        // Loads the release image before the download button is set up.
        updateRowUpdateImage(wrapper, cursor);

        wrapper.mDownloadButton.setTrackId(sdiTrackId);
        wrapper.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);

        // The position is captured when the row is bound, so a click reports the row's position
        // from that bind.
        final int position = cursor.getPosition();
        wrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
            @Override
            public void onDownloadButtonClick(final SDIDownloadButton v) {
                // Copied into a local so the same listener is used in the dialog callback.
                final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackAdapter> listener = mOnDownloadButtonAdapterClickListener;
                if (listener == null) return;
                // The download count is also captured at bind time; a count of zero or less opens
                // the no-remaining-downloads dialog instead of notifying the listener.
                if(remainingDownloads > 0) {
                    if(!mModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                        // Requires the adapter's context to be a FragmentActivity; the listener is
                        // called only after the user confirms a preferred download format.
                        SDIDialogUtil.showPreferredDownloadFormatDialog((FragmentActivity) getContext(), mModel, new SDIDialogUtil.OnDownloadConfirmListener() {
                            @Override
                            public void onDownloadConfirm() {
                                listener.onDownloadButtonClick(v, SDIMusicTrackAdapter.this, position);
                            }
                        }, sdiTrackId);
                    } else {
                        listener.onDownloadButtonClick(v, SDIMusicTrackAdapter.this, position);
                    }
                } else {
                    SDIUiHelper.showNoRemainingDownloadsDialog((FragmentActivity)getContext());
                }
            }
        });


        // The enlarged touch area is added only while the button is visible and removed otherwise,
        // so a reused row does not keep one.
        if (showDownloadButton) {
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), wrapper.mDownloadButton);
        }
        else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(wrapper.mDownloadButton);
        }
    }

    private void updateRowUpdateImage(SDIMusicTrackAdapter.RowWrapper wrapper, Cursor cursor) {

        // Column 8 is the image URL and column 4 is the release id, which is used both for the
        // image request and to track fading.
        String url                = cursor.getString(8);
        int braraTraAudioFlag = cursor.getInt(5);
        long sdiReleaseId         = cursor.getLong(4);

        int placeholderId = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
        SDIVolleyNetworkImageView imageView = wrapper.getImageView();
        imageView.setDefaultImageResId(placeholderId);
        // Fades in every time, unless fade-once mode is on and this release has already faded
        // once.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(sdiReleaseId));

        SDIVolleyImageLoaderUtil.loadReleaseImage(
            imageView,
            url,
            braraTraAudioFlag,
            sdiReleaseId,
            true,
            mImageSize,
            mImageSize
        );
    }

    /**
     * Passing null turns off download clicks on every row, including rows already bound.
     */
    public void setOnDownloadButtonAdapterClickListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackAdapter> onDownloadButtonAdapterClickListener) {
        mOnDownloadButtonAdapterClickListener = onDownloadButtonAdapterClickListener;
    }

    @JSAKeep
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        @BindView(R.id.primary_textview) protected TextView mTitleTextView;
        @BindView(R.id.secondary_textview) protected TextView mArtistsTextView;
        @BindView(R.id.grabber_icon) View mGrabberImageView;
        @BindView(R.id.download_button) protected SDIDownloadButton mDownloadButton;
        @BindView(R.id.release_icon) protected ImageView mReleaseImageView;
        @BindView(R.id.progress_small) protected ProgressBar mPlayProgressBar;
        @BindView(R.id.now_playing_icon) protected ImageView mNowPlayingImageView;
        @Nullable @BindView(R.id.track_duration_textview) protected TextView mDurationTextView;

        @JSAKeep
        public RowWrapper(View view) {
            super(view);
            // Must run before the grabber line below, because the fields are null until bound.
            ButterKnife.bind(this, view);

            // the 'grabber' image (the drag handle for reordering items) is hidden
            mGrabberImageView.setVisibility(View.GONE);
        }

        @Override protected ImageView findImageView(View view) { return mReleaseImageView; }
        /**
         * Casts the release icon, so the row layout's release_icon must be an
         * SDIVolleyNetworkImageView.
         */
        @Override protected SDIVolleyNetworkImageView getImageView() { return (SDIVolleyNetworkImageView) mReleaseImageView; }

    }
}
