/*
 * Adapter for a grid of artist cards, each one grid column wide. updateRow fills in the artist
 * name and passes the artist image URL and id to the base class's ARTIST image load, sized to the
 * column width. The nested ViewHolder is bound by Butter Knife and owns the NetworkImagePackage
 * that tracks its row's image request.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImagePackage;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIItem;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;

public class SDIArtistCardRecyclerAdapter<T extends SDIItem> extends SDIAbsCardAdapter<T, SDIArtistCardRecyclerAdapter.ViewHolder> implements
        SDIRecyclerViewUtil.SpanSizeAdapter {

    private final int mGridColumnWidthPixels;
    private final int mImageSize;

    /**
     * Constructs the adapter using the same default layout for all rows.
     *
     * @param context                A Context.
     * @param objects                A List of Objects.
     * @param gridColumnWidthPixels  The width of the grid column for this adapter.
     */
    public SDIArtistCardRecyclerAdapter(final Context context, final List<T> objects, final int gridColumnWidthPixels) {
        super(ViewHolder.class, context, R.layout.shop_artist_card_row, objects);
        mGridColumnWidthPixels = gridColumnWidthPixels;
        // The column width doubles as the requested image size, which is used when the card has
        // not been laid out yet.
        mImageSize = mGridColumnWidthPixels;
    }

    @Override
    protected void updateRow(final ViewHolder holder, final int position) {
        final SDIItem item = getItem(position);
        // A null artist name leaves the text view unchanged, so a reused holder keeps the previous
        // row's name.
        if (item.getArtistName() != null) {
            holder.getArtistTextView().setText(SDIHtmlUtil.unescapeHtml4(item.getArtistName()));
        }
        updateRowUpdateImage(Type.ARTIST, holder, item.getArtistImageUrl(), item.getArtistSdiId(), mImageSize);
    }

    /**
     * Every row spans a single column.
     */
    @Override
    public int getSpanSize(final int position) {
        // rows only take up one size
        return 1;
    }

    @JSAKeep
    public static class ViewHolder extends JSACustomViewHolder implements SDICardViewHolder {

        TextView mArtistTextView;
        SDIVolleyNetworkImageView releaseImageView;

        private NetworkImagePackage mNetworkImagePackage;

        /**
         * Binding must come before setFadeIn, because releaseImageView is assigned only by
         * ButterKnife.bind; each holder gets its own NetworkImagePackage.
         */
        @JSAKeep
        public ViewHolder(final Context context, final View view) {
            super(context, view);
            ButterKnife.bind(this, view);
            mNetworkImagePackage = new NetworkImagePackage(context);
            releaseImageView.setFadeIn(true);
        }

        @Override
        public SDIVolleyNetworkImageView getImageView() {
            return releaseImageView;
        }

        public TextView getArtistTextView() {
            return mArtistTextView;
        }

        @Override
        public View getItemView() {
            // itemView is the row root from the superclass; the base adapter reads its width,
            // background and tag.
            return itemView;
        }

        @Override
        public NetworkImagePackage getNetworkImagePackage() {
            return mNetworkImagePackage;
        }
    }
}
