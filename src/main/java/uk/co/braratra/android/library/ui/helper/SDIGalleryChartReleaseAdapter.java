/*
 * Feeds chart releases into a Gallery as square cells holding a cover, title, artist and price.
 * getView inflates square_item_layout only for a new cell and keeps a RowWrapper in its tag that
 * caches the child views, reusing it when the Gallery hands back a recycled cell. Cover images
 * come from the application's shared image loader, which fills the ImageView asynchronously.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIChartRelease;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;

/**
 * The adapter for converting chart releases to a Gallery
 */
public class SDIGalleryChartReleaseAdapter extends ArrayAdapter<SDIChartRelease> {

	// ------------------------------------------------------
	// Members
	// ------------------------------------------------------
	private Activity mActivity;
	private SDIImageLoader mAsyncImageLoader;
	/**
	 * Used as the parent when inflating cells so they get the Gallery's layout params; getView's
	 * own parent argument is not used for inflation.
	 */
	private Gallery mGalleryView;

	/** 
	 * SDIGalleryChartReleaseAdapter constructor
	 * @param activity - Activity context
	 * @param results - List to convert      
	 * @param galleryView - Gallery view to use for converting views           
	 */
	public SDIGalleryChartReleaseAdapter(Activity activity, List<SDIChartRelease> results, Gallery galleryView){
		super(activity, 0, results);
		this.mActivity = activity;
		this.mAsyncImageLoader = SDIApplication.getApplication().getImageLoader();
		this.mGalleryView = galleryView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RowWrapper wrapper;

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(this.mActivity);
			// Inflated against the Gallery for its layout params but not attached to it, since the
			// Gallery adds the returned view itself.
			row = inflater.inflate(R.layout.square_item_layout, mGalleryView, false);
			wrapper = new RowWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (RowWrapper) row.getTag();
		}

		// The placeholder is set before the load starts so a recycled cell does not show the
		// previous release's cover while the new one is fetched.
		wrapper.getImageView().setImageResource(R.drawable.black_fill);
		// Load and display the cover image asynchronously.
		this.mAsyncImageLoader.displayImage(getItem(position).getCoverUrl(), wrapper.getImageView(), getItem(position).getSdiId(), 0, SDICoverHelper.getCoverSize(SDIApplication.getApplication().getDisplayDensity()), 1);

		// Null fields clear the recycled view's old text.
		if (getItem(position).getTitle() != null) {
			wrapper.getTitleTextView().setText(getItem(position).getTitle());
		} else {
			wrapper.getTitleTextView().setText("");
		}
		if (getItem(position).getArtistName() != null) {
			wrapper.getArtistNextView().setText(getItem(position).getArtistName());
		} else {
			wrapper.getArtistNextView().setText("");
		}
		if (getItem(position).getFormattedPrice() != null) {
			wrapper.getPriceTextView().setText(getItem(position).getFormattedPrice());
		} else {
			wrapper.getPriceTextView().setText("");
		}

		return (row);
	}

	/** 
	 * Adds the given releases to the adapter
	 * @param data - Releases to add
	 * @param runNotificationEvent - Whether to clear the adapter first
	 */
	public void setData(List<SDIChartRelease> data, boolean runNotificationEvent) {
		// With runNotificationEvent false the releases are appended after the current items; null
		// data adds nothing. Under ArrayAdapter's default notify-on-change setting, each add
		// notifies observers.
		if (runNotificationEvent){
			clear();
		}
		if (data != null) {
			for (SDIChartRelease result : data) {
				add(result);
			}
		}
	}

	/**
	 * Holds one cell's views; each getter finds its view on first call and caches it for later
	 * binds.
	 */
	class RowWrapper {
		View row;
		ImageView imageView;
		TextView titleTextView;
		TextView artistNextView;
		TextView priceTextView;

		public RowWrapper(View row) {
			this.row = row;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) row.findViewById(R.id.cover_imageview);
				// The scale type is applied only on first lookup and stays on the cached view for
				// every later release shown in this cell.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			return imageView;
		}

		public TextView getTitleTextView() {
			if (titleTextView == null) {
				titleTextView = (TextView) row.findViewById(R.id.top_textview);
			}
			return titleTextView;
		}

		public TextView getArtistNextView() {
			if (artistNextView == null) {
				artistNextView = (TextView) row.findViewById(R.id.bottom_textview);
			}
			return artistNextView;
		}

		public TextView getPriceTextView() {
			if (priceTextView == null) {
				priceTextView = (TextView) row.findViewById(R.id.price_textview);
			}
			return priceTextView;
		}
	}
}
