/*
 * Fills play-queue rows from a list of playable items, showing the title, the artist, a
 * now-playing or buffering indicator, the release image and a download button. Each bind goes
 * through the position-based updateRow, which reads the player state from the application model to
 * decide which row is current and whether its download button shows. Download taps are routed to a
 * listener set by the caller, but only after the user is asked for a preferred download format if
 * none is stored. RowWrapper holds a row's views, which the generated view-binding class fills.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDIPlayQueueAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIPlayableItem, SDIPlayQueueAdapter.RowWrapper> {

    /**
     * Supplies the current queue position, current track id, player state and download
     * preferences, all read on every bind.
     */
    private final SDIApplicationModel mModel;
    private Drawable mDownloadIconDrawable;

    /**
     * Receives download taps together with this adapter and the row position; while it is null,
     * taps on the download button do nothing.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIPlayQueueAdapter> mOnDownloadButtonAdapterClickListener;

    public SDIPlayQueueAdapter(final Context context, final SDIApplicationModel model, List<SDIPlayableItem> list) {
        super(RowWrapper.class, context, R.layout.music_generic_item_row, list);

        mModel = model;

        // The theme attribute is resolved to a drawable resource so the icon follows the active
        // theme, and its bounds are then set to the drawable's intrinsic size.
        int resourceId = JSAResourceUtil
                .resolveThemeAttribute(context, uk.co.braratra.android.library.R.attr.sdi_application_small_download_button_icon)
                .resourceId;
        mDownloadIconDrawable = getContext().getResources().getDrawable(resourceId);
        mDownloadIconDrawable.setBounds(0, 0, mDownloadIconDrawable.getIntrinsicWidth(), mDownloadIconDrawable.getIntrinsicHeight());
    }

    /**
     * Left empty because rows are drawn by the position-based overload, which needs the position
     * to recognise the current queue entry.
     */
    @Override
    protected void updateRow(RowWrapper w, SDIPlayableItem item) {
        // Intentionally empty.
    }

    @Override
    protected void updateRow(RowWrapper w, int position) {
        // A runtime failure for one item is logged and the row keeps what it showed before,
        // instead of the exception leaving this bind.
        try {
            updateRow(w, getItem(position), position);
        } catch (RuntimeException e) {
            JSALogUtil.e("error updating row", e, JSACustomArrayAdapter.class, getClass());
        }
    }

    private void updateRow(final RowWrapper w, final SDIPlayableItem item, final int position) {

        final boolean isTrackLockerDownloaded = item.isDownloaded();
        final boolean isTrackDownloadable = item.isDownloadable();
        final boolean isTrackCached = item.isCachedOnDevice();

        w.mTrackTextView.setText(item.getTrackTitleUserFormatted());

        // Artist text is replaced only when names exist; otherwise the line is made invisible
        // below, so it still keeps its space in the layout.
        if (item.getArtistNames() != null) {
            w.mArtistTextView.setText( item.getArtistNamesUserFormatted() );
        }

        w.mArtistTextView.setVisibility(item.getArtistNames() != null
                ? View.VISIBLE
                : View.INVISIBLE);

        final boolean isCurrentPosition = mModel.getPlayerModel().getCurrentPlayQueuePosition() == position;
        final SDIPlayerServiceUtil.PlayerState playerState = mModel.getPlayerModel().getPlayerState();
        // Both the track id and the queue position must match, so a track queued twice is marked
        // only at the playing entry. With the same track at positions 2 and 5 and position 5
        // current, row 2 gets no indicator.
        final boolean isCurrentlyPlayingTrack =
                mModel.getPlayerModel().getCurrentTrackSdiId() == item.getExternalTrackId()
                        && isCurrentPosition;

        if (isCurrentlyPlayingTrack) {
            if (playerState.isPreparing()) {
                w.mPlayProgressBar.setVisibility(View.VISIBLE);
                w.mNowPlayingImageView.setVisibility(View.GONE);
            } else {
                if (playerState.isPlayingOrPreparingToPlay()) {
                    w.mNowPlayingImageView.setBackgroundResource(R.drawable.now_playing_anim);
                    // Starting the animation is posted so it runs after this bind returns, and
                    // only if the background at that moment is an AnimationDrawable.
                    w.mNowPlayingImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            final Drawable background = w.mNowPlayingImageView.getBackground();
                            if (background instanceof AnimationDrawable) {
                                ((AnimationDrawable) background).start();
                            }
                        }
                    });

                } else {
                    w.mNowPlayingImageView.setBackgroundResource(R.drawable.ic_track_paused);
                }
                w.mNowPlayingImageView.setVisibility(View.VISIBLE);
                w.mPlayProgressBar.setVisibility(View.GONE);
            }
        } else {
            w.mNowPlayingImageView.setVisibility(View.GONE);
            w.mPlayProgressBar.setVisibility(View.GONE);
        }

        updateRowUpdateImage(w, item);

        final boolean showDownloadButton;
        // The runtime config picks which flag means the user already has the track: cached on the
        // device when a streamed track counts as downloaded, or downloaded to the locker
        // otherwise.
        boolean isTrackDownloadedOrStreamedTrackConstitutesDownloadedTrack = SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack()
                ? isTrackCached
                : isTrackLockerDownloaded;

        // For example, a downloadable track the user does not yet have shows the button, and the
        // button hides as soon as that track becomes the playing one.
        showDownloadButton = !isCurrentlyPlayingTrack && isTrackDownloadable && !isTrackDownloadedOrStreamedTrackConstitutesDownloadedTrack;
        w.mDownloadButton.setTrackId(item.getLockerTrackId());
        w.mDownloadButton.setVisibility(showDownloadButton
                ? View.VISIBLE
                : View.GONE);
        // The click listener is set again on every bind, so it always captures this row's current
        // item and position.
        w.mDownloadButton.setOnDownloadButtonClickListener(
            new SDIDownloadButton.OnDownloadButtonClickListener() {
                @Override
                public void onDownloadButtonClick(final SDIDownloadButton view) {
                    // Copying the field into a local means a pending format dialog still reports
                    // to the listener that was set when the button was tapped.
                    final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener listener = mOnDownloadButtonAdapterClickListener;
                    if (listener == null) {
                        return;
                    }

                    // If no preferred format is stored, a dialog is shown first and the listener
                    // runs only when the user confirms it.
                    if (!mModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                        // This needs the adapter's context to be a FragmentActivity; any other
                        // context makes the cast throw.
                        FragmentActivity activity = (FragmentActivity) getContext();
                        SDIDialogUtil.showPreferredDownloadFormatDialog(activity, mModel, new SDIDialogUtil.OnDownloadConfirmListener() {
                            @Override
                            public void onDownloadConfirm() {
                                listener.onDownloadButtonClick(view, SDIPlayQueueAdapter.this, position);
                            }
                        }, item.getLockerTrackId());
                    } else {
                        listener.onDownloadButtonClick(view, SDIPlayQueueAdapter.this, position);
                    }
                }
            });

        // The enlarged touch area is attached only while the button is visible and is removed
        // otherwise.
        if (showDownloadButton) {
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), w.mDownloadButton);
        } else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(w.mDownloadButton);
        }
    }

    private void updateRowUpdateImage(final RowWrapper w, final SDIPlayableItem item) {

        if (w.getImageView() == null) {
            return;
        }

        final SDIVolleyNetworkImageView niv = w.getImageView();
        niv.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);
        // With fade-once enabled, an image fades in only the first time its release is shown;
        // without it, every load fades in.
        niv.setFadeIn(!getFadeOnceOnly() || !(hasFadedOnce(item.getExternalReleaseId())));

        // Requests a square image whose sides equal the theme's preferred list item height.
        final int size = JSADimensionUtil.getListPreferredItemHeight(getContext());
        SDIVolleyImageLoaderUtil.loadReleaseImage(niv, item, size, size);
    }

    public void setOnDownloadButtonAdapterClickListener(SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIPlayQueueAdapter> onDownloadButtonAdapterClickListener) {

        mOnDownloadButtonAdapterClickListener = onDownloadButtonAdapterClickListener;
    }

    /**
     * Holds the views of one row, which SDIPlayQueueAdapter$RowWrapper_ViewBinding fills; by
     * default the image is hidden and the drag grabber is shown.
     */
    protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper {

        protected TextView mTrackTextView;

        protected TextView mArtistTextView;

        View mGrabberImageView;

        protected ProgressBar mPlayProgressBar;

        protected ImageView mNowPlayingImageView;

        protected SDIDownloadButton mDownloadButton;

        protected ImageView mImageView;

        public RowWrapper(View baseView) {
            super(baseView);
            ButterKnife.bind(this, baseView);

            // findImageView returns the field that was just bound, so this call must stay after
            // the bind; before it the field is null and the next line would throw.
            mImageView = findImageView(baseView);
            mImageView.setVisibility(View.GONE);
            mGrabberImageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected ImageView findImageView(View baseView) {
            return mImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return (SDIVolleyNetworkImageView) mImageView;
        }
    }
}
