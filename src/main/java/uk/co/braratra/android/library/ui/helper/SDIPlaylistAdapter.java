package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;

/**
 * The Adapter that is used for the Playqueue ListViews
 */
public class SDIPlaylistAdapter extends ArrayAdapter<SDIPlayQueueItem> {

	/**
	 * Holds one inflated track row and finds its two text views on first use, so recycled rows
	 * skip repeated findViewById lookups.
	 */
	class RowWrapper extends SDIRowWithImageWrapper {

		TextView trackTitle = null;
		TextView trackArtistNames = null;
		Bitmap releaseBitmap = null;


		//--------------------------------------------------------------------------------------------------
		// Constructor
		//--------------------------------------------------------------------------------------------------
		public RowWrapper(View row) {
            super(row);
		}

		/**
		 * Looks the view up once and caches it; it stays null if the layout has no view with this
		 * id.
		 */
		public TextView getTrackTitle() {
			if (trackTitle == null) {
				trackTitle = (TextView) getRow().findViewById(R.id.track_title_textview);
			}
			return trackTitle;
		}

		public TextView getTrackArtistNames() {
			if (trackArtistNames == null) {
				trackArtistNames = (TextView) getRow().findViewById(R.id.artist_names_or_release_title_textview);
			}
			return trackArtistNames;
		}

	}

	//--------------------------------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------------------------------
	private Activity mActivity;
	private Vector<SDIPlayQueueItem> tracks = null;
	private SDIImageLoader asyncImageLoader;
	private List<ColorDrawable> mTemporaryColorDrawables;
	private int renderSize;

	//--------------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------------------------
	public SDIPlaylistAdapter(Activity context, int resource, Vector<SDIPlayQueueItem> tracks) {
		// The base adapter shares this same Vector, so add and clear in setData change the list
		// that getView reads through tracks.
		super(context, resource, tracks);

		this.mActivity = context;
		this.tracks = tracks;
		this.asyncImageLoader = SDIApplication.getApplication().getImageLoader();
		mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
		// Square image side in pixels, taken from the theme's preferred list item height and
		// rounded to a whole pixel.
		renderSize = Math.round(JSADimensionUtil.getListPreferredItemHeight(getContext()));

		// If device is a tablet, render size for images is fixed to 50
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// On extra-large screens this overrides the theme height with a fixed 50 pixels,
			// whatever the screen density.
			renderSize = 50;
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// Overriden methods
	//--------------------------------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RowWrapper wrapper = null;

		// Size, background and padding are set only when a row is first inflated; recycled rows
		// keep them and only get their content refreshed.
		if (row == null) {
			// get new instance
			LayoutInflater inflater = mActivity.getLayoutInflater();
			row = inflater.inflate(R.layout.music_track_row, parent, false);
			wrapper = new RowWrapper(row);
			// The wrapper is stored as the tag so a recycled convertView can get its cached views
			// back in the else branch.
			row.setTag(wrapper);

			// change rowWidth
			wrapper.getImageView().getLayoutParams().width = renderSize;
			wrapper.getImageView().getLayoutParams().height = renderSize;

			// Honeycomb and later take the theme's list choice indicator as background, so
			// selected rows look like the platform default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Set the list choice background color
				TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(mActivity, android.R.attr.listChoiceBackgroundIndicator);
				wrapper.getRow().setBackgroundDrawable(getContext().getResources().getDrawable(typedValue.resourceId));
				if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					// If tablet, add padding above / below each row
					wrapper.getRow().setPadding(0, JSADimensionUtil.getPixelsForDips(10.0f, getContext()), 0, JSADimensionUtil.getPixelsForDips(10.0f, getContext()));				
				}
			} else {
				wrapper.getRow().setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.music_row_background));
			}
		} else {
			// get previously created instance
			wrapper = (RowWrapper)row.getTag();
		}

		// populate row
		String trackVersion = tracks.get(position).getTrackVersion();
		String trackTitle = tracks.get(position).getTrackTitle();
		// A null or empty title leaves the old text in place, so a recycled row can still show the
		// previous track's title.
		if( trackTitle!=null && trackTitle.length()>0 ) {
			if ( trackVersion != null && trackVersion.length() > 0 ) {
				// The version goes in brackets after the title, so "Song" with "Live" reads "Song
				// (Live)"; the whole string is parsed as HTML.
				wrapper.getTrackTitle().setText(Html.fromHtml(trackTitle + " (" + trackVersion + ")"));
			}
			else {
				wrapper.getTrackTitle().setText(Html.fromHtml(trackTitle));
			}
		}

		// Change color for downloaded track
		if( 0 != tracks.get(position).getDownloadDate() ) {
			wrapper.getTrackTitle().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			wrapper.getTrackArtistNames().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
		}
		else {
			wrapper.getTrackTitle().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			wrapper.getTrackArtistNames().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
		}

		// If artist is an HTML string (for example, if it contained an '&' sign) handle it accordingly
		wrapper.getTrackArtistNames().setText( tracks.get(position).getArtistNames() != null ? Html.fromHtml(tracks.get(position).getArtistNames()) : "");

		// Set up proxy cover while under loading and fetch real one in background
		if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// A placeholder is set before the async load so a recycled row does not show the
			// previous item's cover while the new one loads.
			wrapper.getImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
		} else {
			wrapper.getImageView().setImageResource(R.drawable.cover_proxy_list);
		}

		// Will set the real cover by a future task that will fetch it or retrieve it from the cache
		String coverURL = getItem(position).getCoverUrl();

		// Picks the cover size used on the list
		int imageSizeInPixels = SDICoverHelper.getListCoverSize(mActivity);
		if ((SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// On extra-large screens the requested image size follows renderSize, and CENTER
			// scaling shows it without stretching.
			imageSizeInPixels = SDICoverHelper.getMaxSquareSizeImageForTypeAndMaxSizeInPixels(1, renderSize);
			wrapper.getImageView().setScaleType(ImageView.ScaleType.CENTER);
		}
		if( coverURL!=null ) {
			// if coverURL is empty, force it to be null
			if( coverURL.length()==0 ) {
				// An empty URL becomes null before swapping, so the image loader gets null and not
				// an empty string.
				coverURL = null;
			}

			coverURL = SDICoverHelper.getUrlSwappedForImageSize(coverURL, imageSizeInPixels);
		}
		if( wrapper.getImageView()!=null ) {
			// The -1 is the size argument; SDIReleaseAdapter passes renderSize in the same place.
			asyncImageLoader.displayImage(coverURL, wrapper.getImageView(), tracks.get(position).getReleaseSdiId(), tracks.get(position).getTrackType(), -1, 1);
		}

		return row;
	}

	/**
	 * Returns the index of the first item whose track id matches. If nothing matches it returns 0,
	 * which cannot be told apart from a match at the first position.
	 */
	public int getPositionForPlayQueueItemWithTrackId(long pqiId) {
		for (SDIPlayQueueItem pqi : tracks) {
			if (pqi.getTrackId() == pqiId) {
				// indexOf scans the list again and finds the first equal element, so this depends
				// on the items' equals.
				return tracks.indexOf(pqi);
			}
		}
		return 0;
	}
	/**
	 * To retrieve the actual tracks we're covering
	 * @return Vector<SDIPlayQueueItem>
	 */
	public Vector<SDIPlayQueueItem> getTracks() {
		// This is the same Vector the adapter shows, not a copy, so changing it skips
		// notifyDataSetChanged.
		return tracks;
	}

	/**
	 * Use this instead of re-setting the whole data structure array itself (which would require to re-allocate memory again).
	 *
	 * @param queueTracks the items to show; null leaves the adapter empty
	 */
	public void setData(Vector<SDIPlayQueueItem> queueTracks) {
		// clear and add work on the backing Vector in place, so the list keeps the same instance
		// that tracks points to.
		this.clear();

		if (queueTracks != null) {
			// Add all tracks
			for (SDIPlayQueueItem queueTrack : queueTracks) {
				this.add(queueTrack);
			}
		}
	}
}
