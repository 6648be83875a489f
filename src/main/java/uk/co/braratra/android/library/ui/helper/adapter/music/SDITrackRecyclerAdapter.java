/*
 * RecyclerView adapter that renders one track per cursor row. It combines cursor columns with
 * injected player, download queue, network and config state to colour each row and to show the
 * now-playing indicator, duration, release image and download button. The constructor injects
 * dependencies before anything reads them. updateRow then runs on each bind, wiring row clicks to
 * the item listener and download clicks to the download listener with the cursor position captured
 * at bind time. Fast-scroll sections are '#' plus A to Z, chosen from the first letter of the
 * title column.
 */
package uk.co.braratra.android.library.ui.helper.adapter.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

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
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIRecyclerItemClickListener;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDITrackRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDITrackRecyclerAdapter.RowWrapper> implements SectionIndexer {

    /**
     * Holds one row's views. The grabber is always hidden, and the release image serves as the
     * fading image. getImageView casts it to SDIVolleyNetworkImageView, so the layout's
     * release_icon must be that type.
     */
    @JSAKeep protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInViewHolder {

        protected TextView          mTitleTextView;
        protected TextView          mArtistsTextView;
        View                        mGrabberImageView;
        protected SDIDownloadButton mDownloadButton;
        protected ImageView         mReleaseImageView;
        protected ProgressBar       mPlayProgressBar;
        protected ImageView         mNowPlayingImageView;
        // optional, not present in every row layout
        protected TextView          mDurationTextView;

        @JSAKeep public RowWrapper(View row) {
            super(row);
            // Fills the view fields through the row's ViewBinding; the grabber line below depends
            // on this, since the grabber is a required view.
            ButterKnife.bind(this, row);
            mGrabberImageView.setVisibility(View.GONE);
        }

        @Override
        protected ImageView findImageView(View row) {
            return mReleaseImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return (SDIVolleyNetworkImageView)mReleaseImageView;
        }
    }

    @Inject SDIApplicationModel                mModel;
    @Inject SDIRuntimeConfig                   mRuntimeConfig;
    @Inject SDIDownloadQueue                   mDownloadQueue;
    @Inject SDIDeviceState                     mDeviceState;
    private   SelectionDelegate                                     mSelectionDelegate;
    private   int                                              mImageSize;
    private   SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
    private   SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackRecyclerAdapter> mOnDownloadButtonAdapterClickListener;
    /**
     * Section labels for SectionIndexer, filled once in the constructor and returned as they are
     * by getSections.
     */
    private final    String[]                                       mSections;

    public SDITrackRecyclerAdapter(final Context context, final Cursor cursor) {
        super(RowWrapper.class, context, cursor, R.layout.music_generic_item_row);
        // Injection runs here, before any row is bound, because updateRow reads the injected
        // models, queue and device state.
        JDHInjectUtil.inject(context, this);
        // The list's preferred item height, used as both width and height when requesting release
        // images.
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
        // 27 labels: '#' at index 0 and A to Z at indices 1 to 26, one character each.
        mSections = new String[27];
        for(int i = 0; i < mSections.length; ++i) {
            mSections[i] = String.valueOf("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i));
        }
    }

    public void setOnItemClickListener(final SDIRecyclerItemClickListener.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setSelectionDelegate(final SelectionDelegate selectionDelegate) {
        mSelectionDelegate = selectionDelegate;
    }

    public void setOnDownloadButtonAdapterClickListener(final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDITrackRecyclerAdapter> listener) {
        mOnDownloadButtonAdapterClickListener = listener;
    }

    @Override
    protected void updateRow(final RowWrapper wrapper, final Cursor cursor) {
        final long trackId = cursor.getLong(0);
        final long releaseId = cursor.getLong(1);
        final int mediaType = cursor.getInt(5);
        // The availability column may be absent from the cursor. In that case the release counts
        // as unavailable, which hides the download button and can grey the row.
        final boolean isReleaseAvailable = cursor.getColumnIndex("sdirelease_available") != -1 && cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
        final boolean isReleased = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

        final SDIPlayableItem currentTrack = mModel.getPlayerModel().getCurrentTrackItem();
        final SDIPlayerServiceUtil.PlayerState playbackState = mModel.getPlayerModel().getPlayerState();
        // The row is the current item when the player's current track is playback-equivalent to
        // this row's media type and release id; trackId takes no part in this check.
        final boolean isCurrentItem = (currentTrack != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrack, mediaType, releaseId, false));

        // NO_TRACK_CACHED is passed to parse as the fallback state.
        final SDITrack.CacheState cacheState = SDITrack.CacheState.parse(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);

        final int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));
        final boolean isTrackStored = cacheState.isDownloadTrackCached();

        final boolean isTrackAudio = mediaType == 0;
        // Only media type 0 counts as audio here, and only audio that is already released can be
        // downloaded.
        final boolean isTrackAvailableForDownload = isTrackAudio && isReleased;

        // The queue is consulted only for downloadable tracks not yet stored, so a stored track
        // never reports as queued.
        final boolean isTrackQueuedForDownload = isTrackAvailableForDownload && !isTrackStored && mDownloadQueue.isTrackQueuedWithId(trackId);

        final boolean isTrackCachedOnDevice = SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        // When the runtime config says a streamed track counts as downloaded, any on-device cache
        // is enough; otherwise only a stored download copy counts.
        final boolean isTrackDownloaded = SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack() ? isTrackCachedOnDevice : isTrackStored;
        // The button shows only for a row that is not the current item, can be downloaded, is not
        // yet downloaded and has an available release. For example, a released audio track that is
        // playing now shows no button even if it is not stored.
        final boolean isTrackDownloadRelevant = !isCurrentItem && isTrackAvailableForDownload && !isTrackDownloaded && isReleaseAvailable;

        final boolean isTrackAudioFormat = SDITrackUtil.isAudioTrack(cursor.getString(17));
        final boolean isNetworkConnected = mDeviceState.isNetworkConnected();
        final boolean isNetworkWiFi = mDeviceState.isWifiConnected();
        final boolean streamOverMobile = mModel.getStreamModel().isStreamOverMobileNetworkEnabled();

        // With streaming disabled in the runtime config, the row is always treated as playable,
        // whatever the network or cache state.
        final boolean canPlayTrack = SDIPlayableUtil.isTrackPlayable(mediaType, isReleased, isTrackAudioFormat, cacheState, isNetworkConnected, isNetworkWiFi, mModel, streamOverMobile, isReleaseAvailable) || !mRuntimeConfig.isStreamingEnabled();

        // Unplayable rows use the unavailable colour for both the title and the artists.
        final int primaryTextColorId = getContext().getResources().getColor(canPlayTrack ? R.color.music_item_row_primary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        final int secondaryTextColorId = getContext().getResources().getColor(canPlayTrack ? R.color.music_item_row_secondary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);

        wrapper.mTitleTextView.setTextColor(primaryTextColorId);
        wrapper.mArtistsTextView.setTextColor(secondaryTextColorId);

        String primaryText = cursor.getString(2);
        final String versionText = cursor.getString(cursor.getColumnIndex("version"));
        // A null title becomes empty and drops the version. Otherwise a non-empty version is
        // appended in brackets, so title Song with version Live shows Song (Live).
        if(primaryText == null) {
            primaryText = "";
        }
        else if(versionText != null && versionText.length() != 0) {
            primaryText += " (" + versionText + ")";
        }
        wrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(primaryText));

        String artistNames = "";
        // Artist names are read from column 9 only when the cursor has more than 10 columns;
        // otherwise the row shows an empty artist line.
        if(cursor.getColumnCount() > 10) {
            artistNames = cursor.getString(9);
        }
        wrapper.mArtistsTextView.setText(SDIHtmlUtil.unescapeHtml4(artistNames));

        if(isCurrentItem) {
            // While preparing, the spinner shows instead of the icon. Once past preparing, the
            // icon shows either the animated playing drawable or the paused drawable.
            if(playbackState.isPreparing()) {
                wrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                wrapper.mNowPlayingImageView.setVisibility(View.GONE);
            }
            else {
                if(playbackState.isPlayingOrPreparingToPlay()) {
                    wrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.now_playing_anim);
                    // The animation start is posted to the view's queue. The instanceof check
                    // skips it if the background is no longer an AnimationDrawable when it runs,
                    // for instance after a rebind set the paused drawable.
                    wrapper.mNowPlayingImageView.post(new Runnable() {

                        @Override
                        public void run() {
                            if (wrapper.mNowPlayingImageView.getBackground() instanceof AnimationDrawable) {
                                AnimationDrawable animation = (AnimationDrawable)wrapper.mNowPlayingImageView.getBackground();
                                animation.start();
                            }
                        }
                    });
                } else {
                    wrapper.mNowPlayingImageView.setBackgroundResource(R.drawable.ic_track_paused);
                }
                wrapper.mNowPlayingImageView.setVisibility(View.VISIBLE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            }
        }
        else {
            // Rows other than the current item hide both indicators, which clears any state left
            // from an earlier bind of a recycled holder.
            wrapper.mNowPlayingImageView.setVisibility(View.GONE);
            wrapper.mPlayProgressBar.setVisibility(View.GONE);
        }

        // Hide the duration text while the track is queued for download.
        if ( wrapper.mDurationTextView != null ) {
            // The text turns INVISIBLE only when the download is both relevant and queued, so its
            // space in the layout is kept.
            wrapper.mDurationTextView.setVisibility(!isTrackDownloadRelevant || !isTrackQueuedForDownload ? View.VISIBLE : View.INVISIBLE);
        }

        if (wrapper.mDurationTextView != null) {
            // A zero duration in column 11 shows as empty text rather than a formatted zero.
            wrapper.mDurationTextView.setText(cursor.getInt(11) != 0 ? SDIPlayerHelper.formatDurationToHoursMinutesSeconds(cursor.getInt(11)) : "");
        }

        // Returning here also skips the download button, selection state and click listeners, so a
        // row without an image view keeps whatever listeners it had before.
        if(wrapper.getImageView() == null) {
            return;
        }

        // load image
        updateRowImage(wrapper, cursor);

        wrapper.mDownloadButton.setTrackId(trackId);
        wrapper.mDownloadButton.setVisibility(isTrackDownloadRelevant ? View.VISIBLE : View.GONE);
        // Positions are captured from the cursor now, so callbacks report the position the row had
        // when it was bound.
        final int position = cursor.getPosition();
        wrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {

            @Override
            public void onDownloadButtonClick(final SDIDownloadButton button) {
                // The listener is read at click time rather than at bind time, so a listener set
                // later still takes effect and a null listener ignores the click.
                final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener listener = mOnDownloadButtonAdapterClickListener;
                if ( listener == null ) {
                    return;
                }
                // The remaining download count was read at bind time. With none left, a dialog is
                // shown instead. Without a chosen download format, the listener runs only after
                // the format dialog confirms. Both dialogs cast the context to FragmentActivity,
                // so the adapter must be built with one.
                if ( remainingDownloads > 0 ) {
                    if ( !mModel.getPreferencesModel().hasSetPreferredDownloadFormat() ) {
                        SDIDialogUtil.showPreferredDownloadFormatDialog((FragmentActivity)getContext(), mModel, new SDIDialogUtil.OnDownloadConfirmListener() {

                            @Override
                            public void onDownloadConfirm() {
                                listener.onDownloadButtonClick(button, SDITrackRecyclerAdapter.this, position);
                            }
                        }, trackId);
                    }
                    else {
                        listener.onDownloadButtonClick(button, SDITrackRecyclerAdapter.this, position);
                    }
                } else {
                    SDIUiHelper.showNoRemainingDownloadsDialog((FragmentActivity)getContext());
                }
            }
        });

        // The enlarged touch area is added only while the button is visible, and removed otherwise
        // so a recycled row does not keep it.
        if(isTrackDownloadRelevant) {
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), wrapper.mDownloadButton);
        }
        else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(wrapper.mDownloadButton);
        }

        final int adapterPosition = cursor.getPosition();
        if(mSelectionDelegate != null) {
            wrapper.getRow().setActivated(mSelectionDelegate.isItemSelected(adapterPosition));
        }
        wrapper.getRow().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // There is no null check here, so setOnItemClickListener must be called before
                // rows can be clicked or long-clicked.
                mOnItemClickListener.onItemClick(view, adapterPosition);
            }
        });
        wrapper.getRow().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View view) {
                return mOnItemClickListener.onItemLongClick(view, adapterPosition);
            }
        });
    }

    public void updateRowImage(final RowWrapper wrapper, final Cursor cursor) {
        final String url = cursor.getString(8);
        final int mediaType = cursor.getInt(5);
        final long catalogueId = cursor.getLong(4);
        final int defaultThumbImageResId = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;

        final SDIVolleyNetworkImageView imageView = wrapper.getImageView();
        imageView.setDefaultImageResId(defaultThumbImageResId);
        // Images fade in on every bind unless fade-once mode is on and this catalogue id has
        // already faded once.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(catalogueId));

        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, url, mediaType, catalogueId, true, mImageSize, mImageSize);
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getSectionForPosition(int position) {

        // A position past the end is clamped to the last row.
        if (position >= getItemCount()) {
            position = getItemCount()-1;
        }

        // A cursor still positioned before its first row yields section 0.
        if (getCursor().getPosition() == -1) {
            return 0;
        }

        // This moves the shared adapter cursor, so any caller that relies on its position
        // afterwards sees the row requested here.
        getCursor().moveToPosition(position);
        String letter = getCursor().getString(2);
        if(TextUtils.isEmpty(letter)) {
            return 0;
        }
        // The first character of the upper-cased title is matched against the labels. For example,
        // title beta gives B at index 2, while a title starting with a digit matches nothing and
        // falls back to 0, the '#' section.
        for (int i = 0; i < mSections.length; i++) {
            if (letter.toUpperCase().charAt(0) == mSections[i].charAt(0)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getPositionForSection(int i) {
        return 0;
    }
}
