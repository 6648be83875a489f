/*
 * Fills release rows in a list from a Cursor. The constructor fixes a render size once, from the
 * screen size class. updateRow then fills one row's wrapper from the cursor's current position: it
 * sets the background, title and artist text, tints the text by the downloaded flag, and puts up a
 * placeholder cover before handing the real cover to the shared image loader. The wrapper looks up
 * its text views lazily and keeps them, so later updates of the same row skip the view search.
 * Xlarge (tablet) screens change the padding, cover size, scale type and placeholder at several
 * points.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;

/**
 * Custom adapter to use into the Release fragment lists
 */
public class SDIReleaseAdapter extends JSACustomCursorAdapter<SDIReleaseAdapter.SDIReleaseWrapper> {
	//--------------------------------------------------------------------------------------------------
	// Static Classes
	//--------------------------------------------------------------------------------------------------	
	public static class SDIReleaseWrapper extends SDIRowWithImageWrapper {
		
		/**
		 * Both fields stay null until their getter first runs, and after that hold the view found
		 * in this row.
		 */
		private TextView release = null;
		private TextView artist = null;
				
		//--------------------------------------------------------------------------------------------------
		// Constructor
		//--------------------------------------------------------------------------------------------------
		public SDIReleaseWrapper(View row) {
            super(row);
		}
		
		//--------------------------------------------------------------------------------------------------
		// Public methods
		//--------------------------------------------------------------------------------------------------
		TextView getReleaseTitleTextView() {
			// If the layout has no view with this id, findViewById returns null, the field stays
			// null and the search repeats on every call, which is why updateRow null-checks the
			// artist view.
			if( null==release ) {
				release = (TextView) getRow().findViewById(R.id.release_title_textview);
			}
			return release;
		}
		
		TextView getArtistTitleTextView() {
			if( null==artist ) {
				artist = (TextView) getRow().findViewById(R.id.artist_name_textview);
			}
			return artist;
		}
		
	}
	

	//--------------------------------------------------------------------------------------------------
	// Members
	//--------------------------------------------------------------------------------------------------
	private Activity mActivity;
	private SDIImageLoader asyncImageLoader;
	private List<ColorDrawable> mTemporaryColorDrawables;
	private int renderSize;
	
	//--------------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------------------------
	public SDIReleaseAdapter(Activity activity_, Cursor c) {
		// The wrapper class and the release_row layout go to the base adapter, and the getters of
		// SDIReleaseWrapper look up ids from that layout.
		super(SDIReleaseWrapper.class, activity_, c, R.layout.release_row);
		
		mActivity = activity_;
		mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
		
		asyncImageLoader = SDIApplication.getApplication().getImageLoader();
		
		// get image size in pixels
		if ((activity_.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			 // If device is a tablet, fix image resolution to 4/25 of the screen width to save memory
			Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Multiplying before dividing keeps precision under integer division: a 1280 px wide
			// display gives 1280 * 4 = 5120, and 5120 / 25 = 204, since 204.8 is truncated.
			renderSize = (display.getWidth() * 4) / 25;
		} else {
			// if phone'n'small, render at nominal list size
			renderSize = Math.round(JSADimensionUtil.getListPreferredItemHeightDips(getContext()));
		}
	}
	
	//--------------------------------------------------------------------------------------------------
	// Overriden methods
	//--------------------------------------------------------------------------------------------------
	@Override
	public void updateRow( SDIReleaseWrapper wrapper, Cursor cursor ) {
		// The background and padding are set again on every update because row views can be
		// reused. Below Honeycomb, this method sets no background at all.
		if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB ) {
			// Set the list choice background color
			TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(mActivity, android.R.attr.listChoiceBackgroundIndicator);
			wrapper.getRow().setBackgroundDrawable(getContext().getResources().getDrawable(typedValue.resourceId));
			
			if( (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
				// If tablet, add padding above / below each row
				wrapper.getRow().setPadding(0, JSADimensionUtil.getPixelsForDips(10.0f, mContext), 0, JSADimensionUtil.getPixelsForDips(10.0f, mContext));
			}
		}

		// Only a non-null title goes through Html.fromHtml. A null title reaches setText as null,
		// which a TextView shows as empty text.
		if( cursor.getString(cursor.getColumnIndex("title"))!=null ) {
			wrapper.getReleaseTitleTextView().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("title"))));
		}
		else {
			wrapper.getReleaseTitleTextView().setText(cursor.getString(cursor.getColumnIndex("title")));
		}
		
		// Change tint color if downloaded
		if( 1 == cursor.getInt(cursor.getColumnIndex("isdownloadedflag")) ) {
			// Only a flag value of exactly 1 counts as downloaded. Any other value, 0 included,
			// takes the not-downloaded colour.
			wrapper.getReleaseTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			// The artist view may be missing from the inflated row, so each use of it is guarded.
			if( wrapper.getArtistTitleTextView()!=null ) {
				wrapper.getArtistTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			}			
		}
		else {
			wrapper.getReleaseTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			if( wrapper.getArtistTitleTextView()!=null ) {
				wrapper.getArtistTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			}
		}
		
		if( wrapper.getArtistTitleTextView()!=null ) {
			// If the release has multiple artists, use the default string, else use the artist name
			wrapper.getArtistTitleTextView().setText("");
			// The text was cleared just above. So when the cursor has no name column, a reused row
			// shows nothing rather than the artist of an earlier release.
			if( 1 == cursor.getInt(cursor.getColumnIndex("hasmultipleartistsflag")) ) {
				wrapper.getArtistTitleTextView().setText(R.string.various_artists);
			} else {
				// getColumnIndex returns -1 when the cursor has no such column, so the name is
				// only read when the query included it.
				if( -1!=cursor.getColumnIndex("name") ) {
					// If the artist name is an HTML string (for example, if it contained an '&' sign) handle it accordingly
					if( cursor.getString(cursor.getColumnIndex("name"))!=null ) {
						wrapper.getArtistTitleTextView().setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("name"))));
					}
					else {
						wrapper.getArtistTitleTextView().setText(cursor.getString(cursor.getColumnIndex("name")));
					}
				}
			}
		}

		if( (wrapper.getImageView()!=null) && (cursor!=null) ) {
			// The id is read by column position 4, not by name, so it depends on the column order
			// of the query that built the cursor.
			long id = cursor.getLong(4);
			int itemType = cursor.getInt(cursor.getColumnIndex("releasetype"));
			
			// Set up proxy cover while under loading and fetch real one in background
			if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// On tablets the placeholder comes from the colour drawables prepared in the
				// constructor. Phones use a fixed proxy image instead.
				wrapper.getImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
			} else {
				wrapper.getImageView().setImageResource(R.drawable.cover_proxy_list);
			}

			// Will set the real cover by a future task that will fetch it or retrieve it from the cache
			String coverURL = cursor.getString(cursor.getColumnIndex("image"));

			// Picks the cover size used on the list
			int imageSizeInPixels = SDICoverHelper.getListCoverSize(mActivity);
			// This size check reads the application context's configuration, while the other
			// checks in this class read the adapter's context.
			if ((SDIApplication.getApplication().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				imageSizeInPixels = SDICoverHelper.getMaxSquareSizeImageForTypeAndMaxSizeInPixels(1, renderSize);
				wrapper.getImageView().setScaleType(ImageView.ScaleType.CENTER);
				// The image view is resized on every update, on both branches. This keeps a reused
				// row from keeping a size set for another screen class.
				wrapper.getImageView().getLayoutParams().width = imageSizeInPixels;
				wrapper.getImageView().getLayoutParams().height = imageSizeInPixels;
			} else {
				// change rowWidth
				wrapper.getImageView().getLayoutParams().width = JSADimensionUtil.getListPreferredItemHeight(getContext());
				wrapper.getImageView().getLayoutParams().height = JSADimensionUtil.getListPreferredItemHeight(getContext());
			}

			// An empty URL, or a release type of 1, becomes null before reaching the loader. Only
			// a non-empty URL for another type is rewritten for imageSizeInPixels.
			if( coverURL!=null ) {
				// if coverURL is empty or the item type is 1, force it to be null
				if( coverURL.length()==0 ) {
					coverURL = null;
				} else if (itemType == 1){
					coverURL = null;
				} else {
					coverURL = SDICoverHelper.getUrlSwappedForImageSize(coverURL, imageSizeInPixels);
				}
			}
			// The loader gets the possibly null URL, the id read from column 4 and the release
			// type, with renderSize from the constructor rather than the per-row
			// imageSizeInPixels.
			asyncImageLoader.displayImage(coverURL, wrapper.getImageView(), id, itemType, renderSize, 1);
		}
	}
}
