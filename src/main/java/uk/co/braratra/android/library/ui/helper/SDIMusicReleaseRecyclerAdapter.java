/*
 * Binds release rows of a cursor to a RecyclerView list, showing the title, an artist line or
 * various-artists label, and a square release image. Each bind sets the activated state from an
 * optional selection delegate. It also installs click handlers that pass the bind-time cursor
 * position to the listener given to setOnClickListener. Callers can pick the row layout, and the
 * two-argument constructor uses the generic music item row.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public class SDIMusicReleaseRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicReleaseRecyclerAdapter.ViewHolder>
{
    private SelectionDelegate                        mSelectionDelegate;
    private SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
    private int mImageSize;

    public SDIMusicReleaseRecyclerAdapter(Context context, Cursor cursor)
    {
        this(context, cursor, R.layout.music_generic_item_row);
    }

    public SDIMusicReleaseRecyclerAdapter(Context context, Cursor cursor, int layoutId)
    {
        super(ViewHolder.class, context, cursor, layoutId, "sdirelease_id");
        // Edge length of the square release image, taken from the theme's preferred list item
        // height.
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    public void updateRow(ViewHolder holder, Cursor cursor)
    {
        // determine artist field
        int     columnIndex    = cursor.getColumnIndex("name");
        // The name column is optional. getColumnIndex gives -1 when the projection lacks it, and
        // then no artist name is used.
        String  artistName     = (columnIndex != -1) ? cursor.getString(columnIndex) : null;
        String  artistUIString = null;
        boolean variousArtists = SDIRelease.hasVariousArtists(cursor);

        // The various-artists label wins over the name. With neither, artistUIString stays null
        // and the artist line is hidden below.
        if (variousArtists)
        {
            artistUIString = getContext().getString(R.string.various_artists);
        }
        else if (artistName != null)
        {
            artistUIString = SDIHtmlUtil.unescapeHtml4(artistName);
        }

        String release = cursor.getString(cursor.getColumnIndex("title"));
        // The title is unescaped from HTML entities, and a null title shows as empty text.
        holder.mReleaseTextView.setText(release != null ? SDIHtmlUtil.unescapeHtml4(release) : "");
        if (holder.mArtistTextView != null)
        {
            holder.mArtistTextView.setText(artistUIString);
            holder.mArtistTextView.setVisibility(artistUIString != null ? View.VISIBLE : View.GONE);
        }

        // Captured at bind time, so clicks report the position the row held when it was last
        // bound. The listener must be set before any click, because the handlers call it without a
        // null check.
        final int position = cursor.getPosition();
        // Without a delegate, the row's activated state is left untouched.
        if (mSelectionDelegate != null) holder.getRow().setActivated(mSelectionDelegate.isItemSelected(position));
        holder.getRow().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnItemClickListener.onItemClick(v, position);
            }
        });

        holder.getRow().setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                return mOnItemClickListener.onItemLongClick(v, position);
            }
        });

        updateRowUpdateImage(holder, cursor);
    }

    private void updateRowUpdateImage(ViewHolder holder, Cursor cursor)
    {
        // read the image details from the cursor
        int    releaseType = cursor.getInt(cursor.getColumnIndex("releasetype"));
        String imageURL    = cursor.getString(cursor.getColumnIndex("image"));
        int    placeHolder = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId;
        // The id from column index 4 keys the fade-once record and the image request.
        long   id          = cursor.getLong(4);

        SDIVolleyNetworkImageView image = holder.getImageView();
        // Layouts without an image view skip image loading, while their texts and handlers are
        // already set.
        if (image == null) return;

        // update placeholder image for the rare case when there is
        // no cached image
        image.setDefaultImageResId(placeHolder);
        // With fade-once on, a release fades in only on the first bind of its id. With fade-once
        // off, every bind fades in.
        image.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(id));

        // update the image
        SDIVolleyImageLoaderUtil.loadReleaseImage(image, imageURL, releaseType, id, true, mImageSize, mImageSize);
    }

    @JSAKeep
    protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder
    {
        protected TextView mReleaseTextView;
        protected TextView mArtistTextView;
        protected View     mDowloadButton;

        @JSAKeep
        public ViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
            // Every row hides the download button. This runs after binding, because the field is
            // null until then.
            mDowloadButton.setVisibility(View.GONE);
        }

        @Override
        protected ImageView findImageView(View view)
        {
            // Finds the image by id on the row view, since no image field is bound for this
            // holder.
            return (ImageView) view.findViewById(R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView()
        {
            // The cast throws when the release_icon view is not a network image view.
            return (SDIVolleyNetworkImageView) super.getImageView();
        }
    }

    public void setOnClickListener(SDIRecyclerItemClickListener.OnItemClickListener onClickListener)
    {
        mOnItemClickListener = onClickListener;
    }

    public void setSelectionDelegate(SelectionDelegate selectionDelegate)
    {
        mSelectionDelegate = selectionDelegate;
    }
}
