package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;

/**
 * Adapter class for the track list used in the shop. 
 * The data is populated using an list of SDISearchResultItems. 
 */
public class SDIShopSearchTrackListAdapter extends ArrayAdapter<SDISearchResultItem> {

	/**
	 * Activity of the fragment that contains the list which gets populated.
	 */
	private Activity mActivity;
	/**
	 * Row layout used for this adapter.
	 */
	private int rowLayout;
	
	/**
	 * Proxy cover image to be used in lists. 
	 */
	private Drawable proxyCover = null;
	/**
	 * Placeholder colours filled once per adapter; on xlarge screens each row picks one of them
	 * while its cover loads.
	 */
	private List<ColorDrawable> mTemporaryColorDrawables;

	/**
	 * Constructor.
	 * @param fragment Fragment that's using this adapter.
	 * @param rowLayout Layout resource for the row to inflate.
	 * @param objects List of SDISearchResultItems to set as the data for the list.
	 */
	public SDIShopSearchTrackListAdapter(Fragment fragment, int rowLayout, List<SDISearchResultItem> objects) {
		// The fragment must already be attached, because getActivity() is used here and again
		// below; a detached fragment would leave mActivity null and fail on the next line.
		super(fragment.getActivity(), rowLayout, objects);

		this.mActivity = fragment.getActivity();
		this.rowLayout = rowLayout;
		
		// Loaded only for its intrinsic size, which getCoverImageView uses to fix the cover
		// dimensions.
		this.proxyCover = mActivity.getResources().getDrawable(R.drawable.cover_proxy_list);
		mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());

	}
	
	/**
	 * Rows are recycled, so every field that can change must be reset on each call; text views
	 * whose value is null keep the previous row's text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowWrapper wrapper;
		View row = convertView;
		
		if (row == null) {
			
			LayoutInflater inflater = mActivity.getLayoutInflater();
			// Inflated with attachToRoot false because the list itself adds the returned row to
			// the parent.
			row = inflater.inflate(rowLayout, parent, false);
			wrapper = new RowWrapper(row);
			row.setTag(wrapper);
			
			// The theme's list choice background is applied only when the row is first inflated,
			// on Honeycomb and later; recycled rows keep it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Drawable background = getContext().getResources().getDrawable(JSAResourceUtil.resolveThemeAttribute(getContext(), android.R.attr.listChoiceBackgroundIndicator).resourceId);
				row.setBackgroundDrawable(background);
			}
		
		} else {
			wrapper = (RowWrapper)row.getTag();
		}
		
		String title = getItem(position).getTitleOrName();
		String version = getItem(position).getTrackVersion();
		
		// Row has a track title.
		if (title != null) {
			
			// Track version was supplied. Combine it with track name.
			if (version != null && version.length() > 0) {
				// Worked example: title "Song" with version "Live" is shown as "Song (Live)"; an
				// empty version leaves the title as it is.
				title = title + " (" + version + ")";
			} 
		
			wrapper.getTitleTextView().setText(title);
		}
		
		// Row has artist name 
		if (getItem(position).getArtistName() != null) {
			wrapper.getTrackArtistTextView().setText(getItem(position).getArtistName());
		}
		
		// Row has release title
		if (getItem(position).getReleaseTitleOrArtistName() != null) {
			wrapper.getReleaseTitleTextView().setText(getItem(position).getReleaseTitleOrArtistName());
		}
		
		// Row has track duration.
		if ((getItem(position).getDuration() != null) && (wrapper.getDurationTextView() != null)) {
			wrapper.getDurationTextView().setText(getItem(position).getDuration());
		}
				
		// On xlarge screens a temporary colour stands in for the cover; on smaller screens the
		// proxy cover image does.
		if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			wrapper.getCoverImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
		} else {
			// show the proxy cover until the image is loaded
	        wrapper.getCoverImageView().setImageResource(R.drawable.cover_proxy_list);
		}        
        
        if ((getItem(position).getReleaseImageUrl() != null)) {
        	// Without a release image URL the placeholder set just above remains as the cover.
        	SDIApplication.getApplication().getImageLoader().displayImage(getItem(position).getReleaseImageUrl(), wrapper.getCoverImageView(), getItem(position).getReleaseSdiId(), 0, -1, 1);
        }
		
		// Row has a release date
		if ((getItem(position).getReleaseDate() != null) && (wrapper.getReleaseDateTextView() != null)) {
			wrapper.getReleaseDateTextView().setText(getItem(position).getReleaseDate());
		}

		return row;
	}
	
	/**
	 * With shouldClear false the results are appended to the current items, so repeated calls can
	 * add duplicates.
	 */
	public void setData(List<SDISearchResultItem> results, boolean shouldClear) {
		if (shouldClear) {
			clear();
		}

		// Each add may notify the list separately, depending on the adapter's notify setting.
		for (SDISearchResultItem result : results) {
			add(result);
		}
	}
	
	/**
	 * Wrapper class for efficiently caching sub views of each row. 
	 */
	class RowWrapper {
		
		/**
		 * View that this wrapper wraps.
		 */
		View row;
		
		/**
		 * ImageView that's used to show the artwork.
		 */
		ImageView coverImageView;
		
		/**
		 * Textview that's used for showing release title.
		 */
		TextView releaseTitleTextView;
		
		/**
		 * Textview that's used for showing artist name.
		 */
		TextView trackArtistTextView;
		
		/**
		 * Textview that's used for showing track title.
		 */
		TextView titleTextView;
		
		/**
		 * Textview that's used for showing release date.
		 */
		TextView releaseDateTextView;
		
		/**
		 * Textview that's used for showing track duration.
		 */
		TextView durationTextView;
			
		/**
		 * Constructor.
		 * @param row View to be wrapped.
		 */
		public RowWrapper(View row) {
			super();
			this.row = row;
		}
		
		/**
		 * Gets track title textview.
		 * Sets it to member variable if it's null. 
		 */
		public TextView getTitleTextView() {
			if (this.titleTextView == null) {
				this.titleTextView = (TextView)row.findViewById(R.id.track_title_textview);
			}
			
			return this.titleTextView;
		}
		
		/**
		 * Gets artist name textview.
		 * Sets it to member variable if it's null. 
		 */
		public TextView getTrackArtistTextView() {
			if (this.trackArtistTextView == null) {
				this.trackArtistTextView = (TextView)row.findViewById(R.id.track_artist_textview);
			}
			
			return this.trackArtistTextView;
		}
		
		/**
		 * Gets release title textview.
		 * Sets it to member variable if it's null. 
		 */
		public TextView getReleaseTitleTextView() {
			if (this.releaseTitleTextView == null) {
				this.releaseTitleTextView = (TextView)row.findViewById(R.id.release_title_textview);
			}
			
			return this.releaseTitleTextView;
		}
		
		/**
		 * Gets release date textview.
		 * Sets it to member variable if it's null. 
		 */
		public TextView getReleaseDateTextView() {
			if (this.releaseDateTextView == null) {
				this.releaseDateTextView = (TextView)row.findViewById(R.id.release_date_textview);
			}
			
			return this.releaseDateTextView;
		}
		
		/**
		 * Gets duration textview.
		 * Sets it to member variable if it's null. 
		 */
		public TextView getDurationTextView() {
			if (this.durationTextView == null) {
				this.durationTextView = (TextView)row.findViewById(R.id.duration_textview);
			}
			
			return this.durationTextView;
		}
		
		/**
		 * Gets cover imageview, sized to the proxy cover.
		 * Sets it to member variable if it's null. 
		 */
		public ImageView getCoverImageView() {
			// Looked up once and then cached; the first lookup also sizes the view to the proxy
			// cover so every row's cover has the same dimensions.
			if (this.coverImageView == null) {
				this.coverImageView = ((ImageView)row.findViewById(R.id.cover_imageview));
				// Requires the layout params to exist, which holds once the row has been inflated
				// with a parent.
				this.coverImageView.getLayoutParams().width = proxyCover.getIntrinsicWidth();
				this.coverImageView.getLayoutParams().height = proxyCover.getIntrinsicHeight();
			}
			
			return this.coverImageView;

		}
		
	}

}
