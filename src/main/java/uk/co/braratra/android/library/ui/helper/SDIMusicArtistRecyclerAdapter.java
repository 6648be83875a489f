/*
 * Binds artist rows of a cursor to a RecyclerView list, showing the artist name, an album count
 * and a square artist image. Each bind sets the row's activated state from an optional selection
 * delegate. It also installs click and long-click handlers that pass the row's cursor position to
 * the listener given to setOnClickListener. Both setters only store their argument, which is read
 * at bind or click time.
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

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.helper.adapter.SelectionDelegate;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

public class SDIMusicArtistRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInCursorRecyclerAdapter<SDIMusicArtistRecyclerAdapter.ViewHolder>
{
    private       SelectionDelegate               mSelectionDelegate;
    private       SDIRecyclerItemClickListener.OnItemClickListener mOnItemClickListener;
    /**
     * Theme's preferred list item height in pixels, used as the edge length of the square artist
     * image.
     */
    private final int mRowHeight;

    public SDIMusicArtistRecyclerAdapter(Context context, Cursor cursor)
    {
        super(ViewHolder.class, context, cursor, R.layout.music_generic_item_row);
        mRowHeight = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(SDIMusicArtistRecyclerAdapter.ViewHolder holder, Cursor cursor)
    {
        final String name = cursor.getString(1);
        holder.mPrimaryTextView.setText(name != null ? SDIHtmlUtil.unescapeHtml4(name) : "");

        int releaseCount = cursor.getInt(cursor.getColumnIndex("sdirelease_count"));
        // A count of zero hides the second line, although its text is still set. A count of 1 uses
        // the album string and a count of 3 uses the albums string, giving "3 " followed by that
        // string.
        holder.mSecondaryTextView.setVisibility(releaseCount != 0 ? View.VISIBLE : View.GONE);
        String releaseCountText = (releaseCount + " " + getContext().getString(releaseCount == 1 ? R.string.album : R.string.albums));
        holder.mSecondaryTextView.setText(releaseCountText);

        updateRowUpdateImage(holder, cursor);

        // Captured at bind time, so the handlers report the cursor position the row had when it
        // was last bound.
        final int position = cursor.getPosition();

        // Without a delegate, the activated state is left as it is.
        if (mSelectionDelegate != null) holder.getRow().setActivated(mSelectionDelegate.isItemSelected(position));
        holder.getRow().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener is called without a null check, so setOnClickListener must be
                // called before any row can be clicked.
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
    }

    private void updateRowUpdateImage(ViewHolder holder, Cursor cursor)
    {
        final String imageURLString = cursor.getString(cursor.getColumnIndex("url"));
        final int    artistType     = cursor.getInt(cursor.getColumnIndex("artisttype"));
        final long   artistID       = cursor.getLong(cursor.getColumnIndex("sdiid"));

        // There is no null check here, so every row layout must contain the release_icon view.
        SDIVolleyNetworkImageView image = holder.getImageView();
        image.setDefaultImageResId(R.drawable.ic_artist_list_default);
        // The fade-once record is keyed by the artist id read from the sdiid column.
        image.setFadeIn(!getFadeOnceOnly() || !hasFadedOnce(artistID));
        SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), image, imageURLString, artistType, artistID, mRowHeight);
    }

    @JSAKeep
    protected static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder
    {
        protected TextView  mPrimaryTextView;
        protected TextView  mSecondaryTextView;
        protected View      mDowloadButton;
        protected ImageView mImageView;

        @JSAKeep
        public ViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
            mDowloadButton.setVisibility(View.GONE);
        }

        @Override
        protected ImageView findImageView(View view)
        {
            // Finds the image by id on the given view rather than through the bound field.
            return (ImageView) view.findViewById(R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView()
        {
            // Narrows the base holder's image to the network image type. The cast throws when
            // release_icon is another kind of image view.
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
