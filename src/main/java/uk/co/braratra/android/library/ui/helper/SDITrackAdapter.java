/*
 * Binds each cursor row of a track list to its row views. updateRow sets the row background and
 * the title text, then colours the text by the downloaded flag in column 7. It marks rows whose id
 * is in the shared download-track list, and marks the row matching the fragment's player service
 * current track as now playing. It then shows a placeholder cover, asks the shared image loader
 * for the real one, and fills the optional release, duration and date fields. SDITrackWrapper
 * looks up each sub-view once per row and caches it, so recycled rows reuse the lookups.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainTrackListFragment;

/**
 * Rows are cursor rows read by fixed column index, so the query feeding this adapter must keep
 * that column order.
 */
public class SDITrackAdapter extends SDIAdapterWithDownloadTracks<SDITrackAdapter.SDITrackWrapper> {
// -------------------------------------------------------------------------------
//	Member variables.
// -------------------------------------------------------------------------------
		
	/**
	 * Async image loader.
	 */
	private SDIImageLoader asyncImageLoader;

	/**
	 * Activity used for resources.
	 */
	private Activity mActivity;
	
	/**
	 * Placeholder colours shown in the cover slot on extra-large screens until the real image
	 * arrives; getTempLoadingColorDrawable picks one from this list.
	 */
	private List<ColorDrawable> mTemporaryColorDrawables;
	
	/**
	 * Size of render of the image.
	 */
	private int renderSize;
	
	/**
	 * Fragment that holds the player service.
	 */
	private SDIMusicMainTrackListFragment fragment;

// -------------------------------------------------------------------------------
//	Constructors.
// -------------------------------------------------------------------------------
	
	public SDITrackAdapter(final Activity context, SDIMusicMainTrackListFragment fragment, Cursor c, List<Long> downloadTracks) {
		// Passes the wrapper class, the row layout, the cursor and the ids of tracks in the
		// download list to the base adapter.
		super(SDITrackWrapper.class, context, c, downloadTracks, R.layout.music_track_row);
		
		this.mActivity = context;
		this.asyncImageLoader = SDIApplication.getApplication().getImageLoader();
		this.fragment = fragment;
		
		// The cover size follows the theme's preferred list item height, rounded, so 64.4 becomes
		// 64. Extra-large screens replace it with a fixed 50.
		this.renderSize = Math.round(JSADimensionUtil.getListPreferredItemHeight(getContext()));
		if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			this.renderSize = 50;
		} 
		
		mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
	}
	
// -------------------------------------------------------------------------------
//	Overridden methods.
// -------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateRow(SDITrackWrapper wrapper, Cursor c) {
			
		// The background is set again on every bind: the theme's list choice indicator from
		// Honeycomb on, or the app's own row background on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Drawable background = getContext().getResources().getDrawable(JSAResourceUtil.resolveThemeAttribute(getContext(), android.R.attr.listChoiceBackgroundIndicator).resourceId);
			
			wrapper.getRow().setBackgroundDrawable(background);
			
			// add padding if this is a tablet
			if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// Sets 10dip of top and bottom padding on extra-large screens and zero left and
				// right, replacing any padding the layout had.
				wrapper.getRow().setPadding(0, JSADimensionUtil.getPixelsForDips(10.0f, mContext), 0, JSADimensionUtil.getPixelsForDips(10.0f, mContext));
			}		
		} else {
			wrapper.getRow().setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.music_row_background));
		}
	
		// Column 2 is the title and column 16 the version. With a version, "Song" and "Remix"
		// become the plain text "Song (Remix)". Without one, the title alone is parsed as HTML. A
		// null title sets an empty string so a recycled row does not keep old text.
		final String title = c.getString(2);
		final String version = c.getString(16);
		if (version != null && version.length() > 0) {
			if (title != null) {
			wrapper.getTrackTitleTextView().setText(title + " (" + version + ")");
		} else {
		wrapper.getTrackTitleTextView().setText("");
	}
		
		} else {
			if (title != null) {
				wrapper.getTrackTitleTextView().setText(Html.fromHtml(title));
			} else { 
				wrapper.getTrackTitleTextView().setText("");
			}
		}
		
		
		
		// Artist names or release title are rendered as HTML when present.
		if (c.getColumnCount() > 10) {
			// Runs only when the cursor has more than 10 columns. A non-null column 9 is parsed as
			// HTML; a null is passed through to the view unparsed.
			if (c.getString(9) != null) {
				wrapper.getArtistsTitleTextView().setText(Html.fromHtml(c.getString(9)));
			} else {
				wrapper.getArtistsTitleTextView().setText(c.getString(9));
			}
		}
		
		// Hides the icon first, because a recycled row may still show the download or now-playing
		// icon from its previous item. The checks below decide whether it reappears.
		wrapper.getNowPlayingIcon().setVisibility(View.INVISIBLE);
		
		// A nonzero column 7 gives downloaded colours. The duration, date and release views are
		// checked for null because some row layouts do not have them.
		if (0 != c.getLong(7)) {
			wrapper.getTrackTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			wrapper.getArtistsTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			if (wrapper.getDurationTextView() != null) {
				wrapper.getDurationTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			} 
			if (wrapper.getReleaseDateTextView() != null) {
				wrapper.getReleaseDateTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			} 
			if (wrapper.getReleaseTextView() != null) {
				wrapper.getReleaseTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			} 
			
		} else {
			wrapper.getTrackTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			wrapper.getArtistsTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			
			if (wrapper.getDurationTextView() != null) {
				wrapper.getDurationTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			} 
			if (wrapper.getReleaseDateTextView() != null) {
				wrapper.getReleaseDateTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			} 
			if (wrapper.getReleaseTextView() != null) {
				wrapper.getReleaseTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
			} 
		}
		
		// Change the color and push the icon to a downloading icon if in download list.
		if (( getDownloadTracks() != null) && (getDownloadTracks().contains(c.getLong(1)))) {
			// Column 1 is matched against the download-track list. A track already marked
			// downloaded keeps its colours; otherwise the icon switches to the download-list icon
			// and is shown.
			if (0 != c.getLong(7)) {
				wrapper.getTrackTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
				wrapper.getArtistsTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
			} else {
				wrapper.getTrackTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
				wrapper.getArtistsTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
				wrapper.getNowPlayingIcon().setImageDrawable(mActivity.getResources().getDrawable(R.drawable.download_list_icon));
				wrapper.getNowPlayingIcon().setVisibility(View.VISIBLE);				
			}
		}
		
		// Set Now Playing look if now playing.
		if ((fragment.getmPlayerService() != null) && 
			(fragment.getmPlayerService().getCurrentTrackId() != -1) && 
			(c.getLong(0) == fragment.getmPlayerService().getCurrentTrackId())) {
			// Runs after the download-list check, so a track that is both queued and playing shows
			// the now-playing icon. A current track id of -1 matches no row.
			wrapper.getNowPlayingIcon().setImageDrawable(mActivity.getResources().getDrawable(R.drawable.now_playing_icon));
			wrapper.getNowPlayingIcon().setVisibility(View.VISIBLE);
		} 
		
		if (wrapper.getImageView() != null && c != null) {
	        
			if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// Extra-large screens show a placeholder colour while the cover loads; other
				// screens show the proxy cover image.
				wrapper.getImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
	        } else {
	        	// show the proxy cover until the image is loaded
		        wrapper.getImageView().setImageResource(R.drawable.cover_proxy_list);
	        }        
	
			//force image dimensions
	        wrapper.getImageView().getLayoutParams().width = this.renderSize;
	        // Forces the image view to a square of renderSize on every bind, for example 50 by 50
	        // on an extra-large screen.
	        wrapper.getImageView().getLayoutParams().height = this.renderSize;
	        
			// Column 4 is the id and column 5 the type passed to the loader. Type 1 rows get a
			// null URL, while other types read the URL from column 8.
			long id = c.getLong(4);
			int type = c.getInt(5);
			final String url;
			// type 1 rows have no image url
			if (type == 1) {
		        url = null;
			} else {
				url = c.getString(8);
			}
			
			// Layouts without a release view ask for a URL sized by getListCoverSize; layouts with
			// one ask for size 50. In both cases the view is rendered at renderSize.
			if (wrapper.getReleaseTextView() == null) {
				this.asyncImageLoader.displayImage(SDICoverHelper.getUrlSwappedForImageSize(url, SDICoverHelper.getListCoverSize(mActivity)), wrapper.getImageView(), id, type, this.renderSize, 1);
			} else {
		        this.asyncImageLoader.displayImage(SDICoverHelper.getUrlSwappedForImageSize(url, 50), wrapper.getImageView(), id, type, this.renderSize, 1);
			}
	        
	    }
		
		if (wrapper.getReleaseTextView() != null) {
    		// Cleared before being set so a recycled row shows nothing when column 6 is null.
    		wrapper.getReleaseTextView().setText("");
    		if (c.getString(6) != null ) {
    			wrapper.getReleaseTextView().setText(c.getString(6));
    		}
    	}
		
		if (wrapper.getDurationTextView() != null) {
    		wrapper.getDurationTextView().setText("");
    		// Column 11 holds the duration as an int. Zero leaves the field blank; other values
    		// are formatted by SDIPlayerHelper into hours, minutes and seconds.
    		if (c.getInt(11) != 0) {
    			wrapper.getDurationTextView().setText(SDIPlayerHelper.formatDurationToHoursMinutesSeconds(c.getInt(11)));
    		}
    	}
		
		if (wrapper.getReleaseDateTextView() != null) {
    		wrapper.getReleaseDateTextView().setText("");
    		// Column 12 is shown as-is. A null date leaves the field blank after the clear above.
    		if (c.getString(12) != null) {
    			wrapper.getReleaseDateTextView().setText(c.getString(12));
    		}
    	}
			
	}

	/**
	 * Wrapper class for efficiently caching sub views of each row. 
	 */
	public static class SDITrackWrapper extends SDIRowWithImageWrapper {

		/**
		 * Textview that's used for showing track title.
		 */
		private TextView title = null;
		
		/**
		 * Textview that's used for showing artist name or release title.
		 */
		private TextView artists = null;
		
		/**
		 * Icon that shows next to the row if in download list or now playing.
		 */
		private ImageView nowPlayingIcon = null;
		
		/**
		 * Optional release title TextView.
		 */
		private TextView releaseTextView = null;
		
		/**
		 * Optional duration textview.
		 */
		private TextView durationTextView = null;
		
		/**
		 * Optional release date textview.
		 */
		private TextView releaseDateTextView = null;
		
		/**
		 * Constructor.
		 * @param row Row for the wrapper.
		 */
		public SDITrackWrapper(View row) {
			// The base wrapper keeps the row, which every getter below reaches through getRow.
			super(row);
		}
		
		/**
		 * Gets track title textview.
		 * Sets it to member variable if it's null. 
		 */
		TextView getTrackTitleTextView() {
			// Each getter calls findViewById only while its field is null and reuses the cached
			// view afterwards.
			if (this.title == null) {
				this.title = (TextView)getRow().findViewById(R.id.track_title_textview);
			}
			
			return this.title;
		}
		
		/**
		 * Gets artists title textview.
		 * Sets it to member variable if it's null. 
		 */
		TextView getArtistsTitleTextView() {
			if (this.artists == null) {
				this.artists = (TextView)getRow().findViewById(R.id.artist_names_or_release_title_textview);
			}
			
			return this.artists;
		}

		/**
		 * Gets now playing icon.
		 * Sets it to member variable if it's null. 
		 */
		ImageView getNowPlayingIcon() {
			if (this.nowPlayingIcon == null) {
				this.nowPlayingIcon = ((ImageView)getRow().findViewById(R.id.now_playing_icon));
			}
			
			return this.nowPlayingIcon;
		}
		
		/**
		 * Gets release textview.
		 * Sets it to member variable if it's null. 
		 */
		TextView getReleaseTextView() {
			// When the layout has no view with this id, findViewById returns null, so the field
			// stays null. The lookup then repeats on every call, and callers must check for null.
			if (this.releaseTextView == null) {
				this.releaseTextView = ((TextView)getRow().findViewById(R.id.release_textview));
			}
			
			return this.releaseTextView;
		}
		
		/**
		 * Gets release date textview.
		 * Sets it to member variable if it's null. 
		 */
		TextView getReleaseDateTextView() {
			if (this.releaseDateTextView == null) {
				this.releaseDateTextView = ((TextView)getRow().findViewById(R.id.release_date_textview));
			}
			
			return this.releaseDateTextView;
		}
			
		/**
		 * Gets Duration textview.
		 * Sets it to member variable if it's null. 
		 */
		TextView getDurationTextView() {
			if (this.durationTextView == null) {
				this.durationTextView = ((TextView)getRow().findViewById(R.id.duration_textview));
			}
			
			return this.durationTextView;
		}
		
	}
	
}
