/*
 * Feeds new releases into a Gallery as square cells holding a cover, title, artist and price. A
 * cell is inflated only when none is recycled, carries a RowWrapper tag caching its child views,
 * and is reused for later positions. Covers load asynchronously through the application's shared
 * image loader.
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
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;

public class SDIGalleryNewReleaseAdapter extends ArrayAdapter<SDINewRelease> {

	private Activity mActivity;
	private SDIImageLoader mAsyncImageLoader;
	private Gallery mGalleryView;

	public SDIGalleryNewReleaseAdapter(Activity activity, List<SDINewRelease> results, Gallery galleryView){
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
			// Inflated against the Gallery so it gets the Gallery's layout params, but not
			// attached to it.
			row = inflater.inflate(R.layout.square_item_layout, mGalleryView, false);
			wrapper = new RowWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (RowWrapper) row.getTag();
		}

		// Every position except 0 has its cover background cleared; position 0 keeps whatever
		// background the cell already had.
		if (position != 0){
			wrapper.getImageView().setBackgroundResource(0);
		}

		// Load and display the cover image asynchronously.
		this.mAsyncImageLoader.displayImage(getItem(position).getCoverUrl(), wrapper.getImageView(), getItem(position).getSdiId(), 0, SDICoverHelper.getCoverSize(SDIApplication.getApplication().getDisplayDensity()), 1);

		// Each text is set only when non-null, so a recycled cell keeps the previous release's
		// text for any null field.
		if (getItem(position).getTitle() != null) {
			wrapper.getTitleTextView().setText(getItem(position).getTitle());
		}
		if (getItem(position).getArtistName() != null) {
			wrapper.getArtistNextView().setText(getItem(position).getArtistName());
		}
		if (getItem(position).getFormattedPrice() != null) {
			wrapper.getPriceTextView().setText(getItem(position).getFormattedPrice());
		}

		return (row);
	}

	public void setData(List<SDINewRelease> data, boolean runNotificationEvent) {
		// Clearing happens only when runNotificationEvent is true; otherwise the releases are
		// appended after the current items, and null data adds nothing.
		if (runNotificationEvent){
			clear();
		}
		if (data != null) {
			for (SDINewRelease result : data) {
				add(result);
			}
		}
	}

	class RowWrapper {
		View row;
		ImageView imageView;
		TextView titleTextView;
		TextView artistNextView;
		TextView priceTextView;

		public RowWrapper(View row) {
			this.row = row;
		}

		/**
		 * The view is looked up and given FIT_CENTER scaling once; later calls return the cached
		 * view unchanged.
		 */
		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) row.findViewById(R.id.cover_imageview);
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
