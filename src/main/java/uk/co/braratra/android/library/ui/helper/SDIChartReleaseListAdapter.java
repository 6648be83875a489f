/*
 * Binds chart release items to rows of the generic item row layout. Each row shows a title, an
 * artist, a chart number, a buy button styled by whether the release is purchasable, a cover image
 * and a small purchase progress bar. The fade-in base adapter builds a RowWrapper per row, which
 * looks up its views once, and updateRow fills it from a release by calling the private helpers in
 * turn. setCurrentPurchaseSdiId only stores an id, and a row's progress bar appears only when
 * updateRow next runs for a release whose sdi id equals it.
 */
package uk.co.braratra.android.library.ui.helper;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIPurchaseUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;

public class SDIChartReleaseListAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIChartRelease, SDIChartReleaseListAdapter.RowWrapper> {
	private final Fragment mFragment;
	private final int mImageSize;
	private final SDIPurchaseUtil.OnCurrentPurchaseListener mOnCurrentPurchaseListener;

	/**
	 * Compared with each release's sdi id in updateRow; as a long field it holds 0 until
	 * setCurrentPurchaseSdiId is first called.
	 */
	private long mCurrentPurchaseSdiId;

	public SDIChartReleaseListAdapter(final Fragment fragment, final List<SDIChartRelease> items, final SDIPurchaseUtil.OnCurrentPurchaseListener onCurrentPurchaseListener) {
		super(RowWrapper.class, fragment.getActivity(), R.layout.generic_item_row, items);
		mFragment = fragment;
		mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext()); // Used as both image width and height
		mOnCurrentPurchaseListener = onCurrentPurchaseListener;
	}

	@Override
	protected void updateRow(final RowWrapper row, final SDIChartRelease chartRelease) {
		// Update text
		SDIShopItemRowUtil.updatePurchasableRowText(getContext(), row, chartRelease);
		// A null title or artist shows as an empty string; otherwise HTML entities are unescaped
		// before display.
		row.mTitleTextView.setText(chartRelease.getTitle() != null ? SDIHtmlUtil.unescapeHtml4(chartRelease.getTitle()) : "");
		row.mArtistTextView.setText(chartRelease.getArtistName() != null ? SDIHtmlUtil.unescapeHtml4(chartRelease.getArtistName()) : "");

		// Update chart number, tempting to set this to visibility GONE but but we need this to
		// be shown otherwise there is no gap before the content textviews starts so reduce
		// width to a miniumum but then hide the text.
		final String chartNumberText = chartRelease.getChartNumber() != null ? SDIHtmlUtil.unescapeHtml4(chartRelease.getChartNumber()) : "";
		row.mChartNumberTextView.setText(chartNumberText);
		// A null chart number arrives here as "", so it takes the shrunk branch too. The else
		// branch restores the params captured when the row was wrapped, because a row that was
		// shrunk for an earlier item would otherwise keep its 8dp width.
		if (TextUtils.isEmpty(chartNumberText)) {
			// Converts 8dp to pixels for the screen density and rounds; at a density of 2.0 this
			// gives 16 px, and the height is fixed at 1 px.
			final int w = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, 1);
			row.mChartNumberTextView.setLayoutParams(lp);
		} else {
			row.mChartNumberTextView.setLayoutParams(row.mChartNumberLayoutParams);
		}

		// Update price text view
		updatePriceTextView(row, chartRelease);

		// Update cover image
		updateRowUpdateImage(row, chartRelease);

		// Update on click listener
		setBuyReleaseButtonOnClickListener(row, chartRelease);

		// Show correct purchase progress
		final boolean isPurchasing = mCurrentPurchaseSdiId == chartRelease.getSdiId() ? true : false;

		// Both branches set visibility, so a row moved from the purchasing release to another one
		// loses its spinner.
		row.mBuyProgressBar.setVisibility(isPurchasing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the themed album placeholder before the URL, picks whether to fade, then loads the
	 * cover at mImageSize by mImageSize.
	 */
	private void updateRowUpdateImage(final RowWrapper row, final SDIChartRelease chartRelease) {
		final String coverUrl = chartRelease.getCoverUrl();
		final long sdiId = chartRelease.getSdiId();

		// Apply image
		final SDIVolleyNetworkImageView imageView = row.getImageView();

		// Set default res BEFORE url
		imageView.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);

		// Fade in unless this release has already faded once
		imageView.setFadeIn(getFadeOnceOnly() ? !hasFadedOnce(sdiId) : true);

		SDIVolleyImageLoaderUtil.loadReleaseImage(imageView, coverUrl, 0, sdiId, false, mImageSize, mImageSize);
	}

	/**
	 * Bold for purchasable releases and the default typeface otherwise; setting both cases keeps a
	 * reused button from carrying the previous item's style.
	 */
	private void updatePriceTextView(final RowWrapper row, final SDIChartRelease chartRelease) {
		final boolean isPurchasable = chartRelease.isPurchasable();

		row.mBuyButton.setTypeface(isPurchasable ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	private void setBuyReleaseButtonOnClickListener(final RowWrapper row, final SDIChartRelease chartRelease) {
		row.mBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
			}
		});
	}

	public void setCurrentPurchaseSdiId(final long currentPurchaseSdiId) {
		mCurrentPurchaseSdiId = currentPurchaseSdiId;
	}

	/**
	 * Looks up every row view once and keeps the chart number's original layout params so
	 * updateRow can restore them after shrinking.
	 */
	protected static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper {
		private final TextView mTitleTextView;
		private final TextView mChartNumberTextView;
		private final ViewGroup.LayoutParams mChartNumberLayoutParams;
		private final TextView mArtistTextView;
		private final Button mBuyButton;
		private final ProgressBar mBuyProgressBar;
		private final ImageView mImageView;

		public RowWrapper(final View row) {
			super(row);
			mTitleTextView = (TextView) getRow().findViewById(R.id.primary_textview);
			mChartNumberTextView = (TextView) getRow().findViewById(R.id.number_textview);
			mChartNumberLayoutParams = mChartNumberTextView.getLayoutParams();
			mArtistTextView = (TextView) getRow().findViewById(R.id.secondary_textview);
			mBuyButton = (Button) getRow().findViewById(R.id.buy_item_button);
			mBuyProgressBar = (ProgressBar) getRow().findViewById(R.id.buy_progress_small);
			mImageView = (ImageView) getRow().findViewById(R.id.release_icon);
		}

		/**
		 * Ignores its argument and returns the view cached by the constructor.
		 */
		@Override
		protected ImageView findImageView(final View row) {
			return mImageView;
		}

		@Override
		protected SDIVolleyNetworkImageView getImageView() {
			// The release_icon view must be an SDIVolleyNetworkImageView, or this cast throws
			// ClassCastException.
			return (SDIVolleyNetworkImageView) mImageView;
		}

		/**
		 * Exposes the buy button through the PurchasableRowWrapper interface, as which the row is
		 * passed to SDIShopItemRowUtil.
		 */
		@Override
		public Button getBuyButton() {
			return mBuyButton;
		}
	}
}
