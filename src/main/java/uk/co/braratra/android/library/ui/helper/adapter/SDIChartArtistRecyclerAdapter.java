package uk.co.braratra.android.library.ui.helper.adapter;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIChartArtist;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;

/**
 * Chart artist list rows with a chart number, the artist name and a square artist image sized to
 * the preferred list item height.
 */
public class SDIChartArtistRecyclerAdapter extends SDIImageFadeUtil.ImageFadeInRecyclerAdapter<SDIChartArtist, SDIChartArtistRecyclerAdapter.ViewHolder> {

    private final Fragment mFragment;
    private final int mImageSize;
    private long mCurrentPurchaseSdiId;

    public SDIChartArtistRecyclerAdapter(final Fragment fragment, final List<SDIChartArtist> objects) {
        super(ViewHolder.class, fragment.getActivity(), R.layout.generic_item_row, objects);
        mFragment = fragment;
        // The image size is taken from the theme's preferred list item height, once, when the
        // adapter is built.
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(final ViewHolder holder, final int position) {
        final SDIChartArtist item = getItem(position);
        holder.mPrimaryTextView.setText((item.getArtistName() != null) ? SDIHtmlUtil.unescapeHtml4(item.getArtistName()) : "");
        final String number = item.getChartNumber() != null ? SDIHtmlUtil.unescapeHtml4(item.getChartNumber()) : "";
        holder.mChartNumberTextView.setText(number);
        // An empty chart number shrinks the column to 8dp wide and 1px high rather than hiding it.
        // The original params are restored for later rows that do have a number.
        if (TextUtils.isEmpty(number)) {
            // just need to shrink the width
            final int chartNumberWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
            holder.mChartNumberTextView.setLayoutParams(new LinearLayout.LayoutParams(chartNumberWidth, 1));
        } else if (holder.mChartNumberTextView.getLayoutParams() != holder.mChartNumberLayoutParams) {
            holder.mChartNumberTextView.setLayoutParams(holder.mChartNumberLayoutParams);
        }
        // update the image
        updateRowUpdateImage(holder, item);
    }

    /**
     * Updates the image for the artist passed.
     *
     * @param holder       The view holder to fill with the image.
     * @param chartArtist  The chart artist whose image is loaded.
     */
    private void updateRowUpdateImage(final ViewHolder holder, final SDIChartArtist chartArtist) {
        // get the image url
        final String imageUrl = chartArtist.getArtistImageUrl();
        // With no URL no load starts; the view's earlier URL is cleared, so it shows the
        // placeholder and does not load the previous artist's image again on its next layout.
        if (TextUtils.isEmpty(imageUrl)) {
            holder.getImageView().setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_artist).resourceId);
            holder.getImageView().setImageUrl(null, null, 0, 0);
            return;
        }
        // get the artist id
        final long imageId = chartArtist.getArtistSdiId();
        // set the placeholder and load the artist image
        final SDIVolleyNetworkImageView imageView = holder.getImageView();
        // The placeholder comes from the theme attribute, so each theme can show its own artist
        // image.
        imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_artist).resourceId);
        SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), imageView, imageUrl, 0, imageId, mImageSize);
    }

    @JSAKeep
    public static class ViewHolder extends SDIImageFadeUtil.ImageFadeInViewHolder {

        TextView mPrimaryTextView;
        TextView mSecondaryTextView;
        TextView mChartNumberTextView;
        View mBuyLayout;
        final android.view.ViewGroup.LayoutParams mChartNumberLayoutParams;

        @JSAKeep
        public ViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);
            mChartNumberLayoutParams = mChartNumberTextView.getLayoutParams();
            // Buy controls and the secondary line are never shown for chart artist rows.
            mBuyLayout.setVisibility(View.GONE);
            mSecondaryTextView.setVisibility(View.GONE);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ImageView findImageView(final View row) {
            // Looks the image up from mRow, not from the row argument.
            return (ImageView) mRow.findViewById(R.id.release_icon);
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView() {
            return (SDIVolleyNetworkImageView) super.getImageView();
        }
    }
}
