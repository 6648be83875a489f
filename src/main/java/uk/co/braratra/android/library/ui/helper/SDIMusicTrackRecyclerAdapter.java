/*
 * Fills each row of a track list from a database cursor, built on a base adapter that is given the
 * row layout and the "sditrack_id" column. updateRow reads fixed column indexes to set the title,
 * artists, artwork, a now-playing icon and a download button. The download button's visibility
 * depends on the player model's current item, the item type, the release date and the track's
 * cache state under the runtime config's download rule. Click, long-click and download handlers
 * are replaced on every bind and pass the row's cursor position to listeners supplied through the
 * setters.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public class SDIMusicTrackRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicTrackRecyclerAdapter.ViewHolder> {

    @JSAKeep
    protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

        @BindView(R.id.primary_textview)
        TextView mTitleTextView;

        @BindView(R.id.secondary_textview)
        TextView mArtistsTextView;

        @BindView(R.id.now_playing_icon)
        ImageView mNowPlayingIcon;

        @BindView(R.id.download_button)
        SDIDownloadButton mDownloadButton;

        @JSAKeep
        @SuppressWarnings("unused")
        public ViewHolder(final View row) {
            super(row);
            ButterKnife.bind(this, row);

            // Both views start hidden; updateRow sets their real visibility on every bind.
            mNowPlayingIcon.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            // The cast assumes the view found by findImageView is an SDIVolleyNetworkImageView;
            // updateRowUpdateImage needs that type to set the placeholder and fade.
            return (SDIVolleyNetworkImageView)super.getImageView();
        }

        @Override
        protected ImageView findImageView(final View row) {
            return (ImageView)row.findViewById(R.id.release_icon);
        }
    }

    private final SDIApplicationModel mModel;
    private SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
    /**
     * Set once in the constructor and passed as both width and height to the image loader, so
     * artwork is requested square.
     */
    private int mImageSize;
    /**
     * Optional; while null, updateRow leaves the row's activated state untouched.
     */
    private SelectionDelegate mSelectionDelegate;
    /**
     * Read at click time, so download clicks are ignored while it is null.
     */
    private SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackRecyclerAdapter> mOnDownloadButtonAdapterClickListener;

    public SDIMusicTrackRecyclerAdapter(final Context context, final Cursor cursor, final SDIApplicationModel model) {
        super(ViewHolder.class, context, cursor, R.layout.music_generic_item_row, "sditrack_id");
        mModel = model;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(final ViewHolder row, final Cursor cursor) {

        // Retrieve cursor information.
        final long trackId                                      = cursor.getLong(0);
        // Columns are read by fixed index, so the cursor's projection must keep this order; only
        // the date, version and cache state columns are looked up by name.
        final long itemId                                       = cursor.getLong(1);
        final int itemType                                      = cursor.getInt(5);
        final boolean isReleased                                = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));

        // Check to see if the track is now playing.
        final SDIPlayableItem currentTrackItem                  = mModel.getPlayerModel().getCurrentTrackItem();
        // With no current track item, nothing counts as now playing.
        final boolean isNowPlaying                              = currentTrackItem != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrackItem, itemType, itemId, false);

        // Work out if the track needs a download button.
        final SDITrack.CacheState cacheState                    = SDITrack.CacheState.parse(cursor.getString(cursor.getColumnIndex("sditrack_cachestate")), SDITrack.CacheState.NO_TRACK_CACHED);
        final boolean isDownloadTrackCached                     = cacheState.isDownloadTrackCached();
        // Only items of type 0 whose release date has passed can be downloaded.
        final boolean isDownloadableType                        = itemType == 0 && isReleased;
        final boolean isTrackCachedOnDevice                     = SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        final boolean doesCompleteStreamingConstituteDownload   = SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack();
        // If the runtime config counts a completed stream as a download, a track cached only by
        // streaming counts as downloaded even though isDownloadTrackCached is false.
        final boolean hasDownloadedTrack                        = doesCompleteStreamingConstituteDownload ? isTrackCachedOnDevice : isDownloadTrackCached;
        // Example: a released type-0 track that is not playing and not downloaded shows the
        // button; the same track while playing hides it.
        final boolean showDownloadButton                        = !isNowPlaying && isDownloadableType && !hasDownloadedTrack;

        // Update track title and artist text.
        String title = cursor.getString(2);
        final String trackVersion = cursor.getString(cursor.getColumnIndex("version"));
        // A null title becomes empty and gets no version suffix; a title "Song" with version
        // "Remix" becomes "Song (Remix)", while an empty version adds nothing.
        if (title == null) {
            title = "";
        }
        else if ((trackVersion != null) && (trackVersion.length() != 0)) {
            title += " (" + trackVersion + ")";
        }
        row.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(title));

        String artists = "";
        // The artists column is read only when the cursor has more than ten columns; otherwise the
        // text is left empty.
        if (cursor.getColumnCount() > 10) {
            artists = cursor.getString(9);
        }
        row.mArtistsTextView.setText(SDIHtmlUtil.unescapeHtml4(artists));

        // Update the 'now playing' icon if necessary.
        row.mNowPlayingIcon.setVisibility(isNowPlaying ? View.VISIBLE : View.GONE);

        // Update artwork on row.
        this.updateRowUpdateImage(row, cursor);

        // Update the download button.
        row.mDownloadButton.setTrackId(trackId);
        row.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : View.GONE);
        // The position is captured at bind time, and every handler below reports this value.
        final int position = cursor.getPosition();
        row.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
            @Override
            public void onDownloadButtonClick(final SDIDownloadButton downloadButton) {
                // Copying the field lets the dialog callback use the same listener even if the
                // field changes before the user confirms.
                final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackRecyclerAdapter> listener = mOnDownloadButtonAdapterClickListener;
                if (listener == null) {
                    return;
                }

                // If no preferred download format is set yet, the dialog runs first and the
                // download goes ahead only on confirm; this cast requires the adapter's context to
                // be a FragmentActivity.
                if (!mModel.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                    SDIDialogUtil.showPreferredDownloadFormatDialog((FragmentActivity)getContext(), mModel, new SDIDialogUtil.OnDownloadConfirmListener() {
                        @Override
                        public void onDownloadConfirm() {
                            listener.onDownloadButtonClick(downloadButton, SDIMusicTrackRecyclerAdapter.this, position);
                        }
                    }, trackId);
                }
                else {
                    listener.onDownloadButtonClick(downloadButton, SDIMusicTrackRecyclerAdapter.this, position);
                }
            }
        });

        // Update the touch delegate for the download button (extend the touch area).
        if (showDownloadButton) {
            // Recycled rows may still carry a delegate from an earlier binding, so it is removed
            // whenever the button is hidden.
            SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), row.mDownloadButton);
        }
        else {
            SDIUiTrackUtil.removeDownloadButtonTouchDelegate(row.mDownloadButton);
        }

        // Update selection.
        if (mSelectionDelegate != null) {
            row.getRow().setActivated(mSelectionDelegate.isItemSelected(position));
        }

        // Update row click listeners.
        row.getRow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // setOnClickListener must be called before rows can be clicked, since both
                // handlers call the listener directly.
                mOnItemClickListener.onItemClick(view, position);
            }
        });

        row.getRow().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                return mOnItemClickListener.onItemLongClick(view, position);
            }
        });
    }

    private void updateRowUpdateImage(final ViewHolder row, final Cursor cursor) {
        final String imageID    = cursor.getString(8);
        final int type          = cursor.getInt(5);
        final long releaseID    = cursor.getLong(4);
        // The placeholder drawable comes from the theme attribute, so it follows the current
        // theme.
        final int thumbResDrawableID = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
        final SDIVolleyNetworkImageView imageView = row.getImageView();
        imageView.setDefaultImageResId(thumbResDrawableID);
        // Example: with fade-once-only on, a release that has already faded loads without fading;
        // with it off, every load fades.
        imageView.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(releaseID));
        // Image id, item type and release id come from columns 8, 5 and 4 of the same cursor row.
        SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, imageID, type, releaseID, true, mImageSize, mImageSize);
    }

    public void setOnDownloadButtonAdapterClickListener(final SDIShopReleaseTrackListAdapter.OnDownloadButtonAdapterClickListener<? super SDIMusicTrackRecyclerAdapter> listener) {
        mOnDownloadButtonAdapterClickListener = listener;
    }

    public void setOnClickListener(final SDIRecyclerItemClickListener.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setSelectionDelegate(SelectionDelegate delegate) {
        this.mSelectionDelegate = delegate;
    }
}
