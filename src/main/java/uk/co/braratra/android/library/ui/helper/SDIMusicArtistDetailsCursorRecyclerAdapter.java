/*
 * Binds release rows of a cursor to a RecyclerView list of an artist's releases. Each row shows
 * the title, an artist line or a various-artists label, a square release image, and text colours
 * that mark releases which cannot be played. updateRow reads the cursor row and asks the playable
 * check about the release, using the current network and Wi-Fi state and the application model. It
 * then sets the colours, the texts and the activated state taken from the fragment's selection.
 * Clicks are handled inside each row holder, which forwards them to the listener the adapter
 * handed it at its last bind.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerCursorBaseFragment;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;

public class SDIMusicArtistDetailsCursorRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicArtistDetailsCursorRecyclerAdapter.ViewHolder>
{
    /**
     * Fragment that is asked, by cursor position, whether each row is selected.
     */
    private final SDIActionModeRecyclerCursorBaseFragment mFragment;
    private final SDIApplicationModel mModel;
    /**
     * Edge length in pixels of the square release image, taken from the theme's preferred list
     * item height.
     */
    private       int                  mImageSize;

    public SDIMusicArtistDetailsCursorRecyclerAdapter(Context context, Cursor cursor, SDIActionModeRecyclerCursorBaseFragment fragment, SDIApplicationModel model)
    {
        super(ViewHolder.class, context, cursor, R.layout.music_generic_item_row);
        mFragment  = fragment;
        mModel     = model;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    public void updateRow(ViewHolder holder, Cursor cursor)
    {
        int position = cursor.getPosition();
        // The activated state is set on every bind, so a recycled row does not keep the selection
        // of the row it showed before.
        holder.getRow().setActivated(mFragment.isItemSelected(position));
        // The listener is copied at bind time, so a listener set later reaches a row only once
        // that row is bound again.
        holder.mItemClickListener = mItemClickListener;

        // determine availability
        boolean available = cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;
        int primaryTextColor, secondaryTextColor;

        boolean releaseBought = false;
        boolean releaseReleased   = SDIRelease.isReleased(cursor.getString(cursor.getColumnIndex("releaseddate")));
        int     releaseType       = cursor.getInt(cursor.getColumnIndex("releasetype"));
        // The second argument is the cache state used as the fallback: no stream or download
        // tracks cached.
        SDIRelease.CacheState releaseCacheState = SDIRelease.CacheState.parse(cursor.getString(cursor.getColumnIndex("sdirelease_cachestate")), SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED);

        // Playability depends on release type, release date, cache state, network and Wi-Fi
        // connectivity, and the model. A playable release counts as bought for the colour choice
        // below.
        boolean isReleasePlayable = SDIPlayableUtil.isReleasePlayable(releaseType, releaseReleased, releaseCacheState, SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected(), mModel);

        if (isReleasePlayable)
        {
            releaseBought = true;
        }
        {
            // Normal colours need both the availability column and playability. For example,
            // sdirelease_available of 1 with a release that is not playable gives the unavailable
            // colour to both lines.
            primaryTextColor = getContext().getResources().getColor((available && releaseBought) ? R.color.music_item_row_primary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
            secondaryTextColor = getContext().getResources().getColor((available && releaseBought) ? R.color.music_item_row_secondary : uk.co.braratra.android.library.R.color.sdi_release_unavailable_text);
        }

        holder.mReleaseTextView.setTextColor(primaryTextColor);
        holder.mArtistTextView.setTextColor(secondaryTextColor);


        // determine artist field
        int     columnIndex    = cursor.getColumnIndex("name");
        // The name column may be absent from the projection. getColumnIndex then returns -1 and no
        // artist name is used.
        String  artistName     = columnIndex != -1 ? cursor.getString(columnIndex) : null;
        String  artistUIString = null;
        boolean variousArtists = SDIRelease.hasVariousArtists(cursor);

        // The various-artists label wins over the name column. When neither applies,
        // artistUIString stays null and the artist line is hidden.
        if (variousArtists)
        {
            artistUIString = getContext().getString(R.string.various_artists);
        }
        else if (artistName != null)
        {
            artistUIString = SDIHtmlUtil.unescapeHtml4(artistName);
        }

        // update text views
        String release = cursor.getString(cursor.getColumnIndex("title"));
        // Titles and names are unescaped from HTML entities before display, and a null title shows
        // as empty text.
        holder.mReleaseTextView.setText(release != null ? SDIHtmlUtil.unescapeHtml4(release) : "");
        if (holder.mArtistTextView != null)
        {
            holder.mArtistTextView.setText(artistUIString);
            holder.mArtistTextView.setVisibility(artistUIString != null ? View.VISIBLE : View.GONE);
        }

        // if the view is not configured to show an image, return here
        if (holder.getImageView() == null) return;

        // load the release image
        updateRowUpdateImage(holder, cursor);
    }

    private void updateRowUpdateImage(ViewHolder holder, Cursor cursor)
    {
        // read the image details from the cursor
        int    releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
        String imageURL    = cursor.getString(cursor.getColumnIndex("image"));
        int    placeHolder = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
        // The id read from column index 4 keys both the fade-once record and the image request.
        long   id          = cursor.getLong(4);

        SDIVolleyNetworkImageView image = holder.getImageView();
        if (image == null) return;

        // update placeholder image for the rare case when there is
        // no cached image
        image.setDefaultImageResId(placeHolder);
        // With fade-once on, a release with id 12 fades in on its first bind only. With fade-once
        // off, every bind fades in.
        image.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(id));

        // update the image
        SDIVolleyImageLoaderUtil.loadReleaseImage(image, imageURL, releaseType, id, true, mImageSize, mImageSize);

        if (image == null) new ViewHolder(null);
    }

    /**
     * Row holder whose clicks go to the listener of the adapter that last bound it.
     */
    protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder implements View.OnLongClickListener
    {
        // view injection
        protected                          TextView                 mReleaseTextView;
        protected                          TextView                 mArtistTextView;
        protected                          View                     mDownloadButton;
        protected                          SDIVolleyNetworkImageView mReleaseImageView;
        protected                          View                     mNowPlayingIcon;
        protected                          OnItemClickListener      mItemClickListener;

        /**
         * Binding must run before the visibility calls, because the fields are null until it
         * assigns them. Rows of this adapter never show the download button or the now-playing
         * icon.
         */
        public ViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
            mDownloadButton.setVisibility(View.GONE);

            // hide now playing icon
            mNowPlayingIcon.setVisibility(View.GONE);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        protected ImageView findImageView(View view)
        {
            // Ignores its argument and returns the view bound to release_icon.
            return mReleaseImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView()
        {
            return mReleaseImageView;
        }

        @Override
        public void onClick(View v)
        {
            super.onClick(v);
            // The position is looked up from the holder when the click happens, not captured at
            // bind time. The click is dropped when no listener has been handed over.
            if (mItemClickListener != null) mItemClickListener.onItemClick(v, this.getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v)
        {
            // Without a listener, the long click is reported as not consumed.
            return mItemClickListener != null ? mItemClickListener.onItemLongClick(v, this.getAdapterPosition()) : false;
        }
    }

    /**
     * The holder ignores the result of onItemClick, but the result of onItemLongClick becomes the
     * long-click return value.
     */
    public interface OnItemClickListener
    {
        boolean onItemClick(View row, int position);

        boolean onItemLongClick(View row, int position);
    }

    public void setOnItemClickListener(OnItemClickListener onClickListener)
    {
        // The listener belongs to this adapter and is handed to each row holder when it is bound.
        mItemClickListener = onClickListener;
    }

    /**
     * Stays null until setOnItemClickListener is called, and rows bound before then ignore clicks.
     */
    private OnItemClickListener mItemClickListener;
}
