/*
 * Binds download-queue cursor rows to list rows showing title, artists, a download colour, a
 * progress bar and a status icon. newView inflates a row and tags it with a
 * SDIDownloadTrackWrapper, bindView reuses that tag, and both end in populateFrom, which reads
 * cursor columns by name. The current download's sdi id and percentage are adapter fields shared
 * by every row and set from outside; the bound player service decides which row shows the
 * now-playing icon.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.SDIServiceBindingInterface;

public class SDIDownloadTrackAdapter extends CursorAdapter {

	// ------------------------------------------------------
	// Members
	// ------------------------------------------------------
	private Context mContext;
	private SDIServiceBindingInterface mServiceBindingInterface;
	int mCurrentDownloadPercentage = 0;
	/**
	 * The default -1 keeps every progress bar hidden unless a row's sdiid is -1. The setters only
	 * store values, so a row shows a change only when it is next bound.
	 */
	long mCurrentDownloadTrackSdiId = -1;

	public SDIDownloadTrackAdapter(Context context, SDIServiceBindingInterface serviceBindingInterface, Cursor c) {
		super(context, c);
		this.mContext = context;
		this.mServiceBindingInterface = serviceBindingInterface;
	}

	@Override
	public void bindView(View row, Context ctxt, Cursor c) {
		SDIDownloadTrackWrapper wrapper = (SDIDownloadTrackWrapper) row.getTag();
		wrapper.populateFrom(c);
	}

	@Override
	public View newView(Context ctxt, Cursor c, ViewGroup parent) {

		// The context is cast to Activity, so the adapter must be given an Activity; any other
		// Context throws ClassCastException here.
		LayoutInflater inflater = ((Activity) ctxt).getLayoutInflater();
		View row = inflater.inflate(R.layout.download_row, parent, false);
		SDIDownloadTrackWrapper wrapper = new SDIDownloadTrackWrapper(row);

		row.setTag(wrapper);
		// CursorAdapter's getView calls bindView right after newView, so populateFrom runs again
		// on this row at once.
		wrapper.populateFrom(c);

		return (row);
	}

	/**
	 * The ViewWrapper.
	 */
	class SDIDownloadTrackWrapper {
		View row = null;
		TextView trackTitle = null;
		TextView trackArtists = null;
		ImageView nowPlayingIcon = null;
		ProgressBar progressBar = null;

		public SDIDownloadTrackWrapper(View row) {
			this.row = row;
		}

		void populateFrom(Cursor c) {

			// Use the theme's list selection background for the row.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				row.setBackgroundDrawable(mContext.getResources().getDrawable(
						JSAResourceUtil.resolveThemeAttribute(mContext, android.R.attr.listChoiceBackgroundIndicator).resourceId));
			}
			String title = c.getString(c.getColumnIndex("title"));
			String version = c.getString(c.getColumnIndex("version"));
			// If we have a version string and some actual content, then
			// append it in parenthesis to the track title.
			if (version != null && version.length() > 0) {
				if (title != null) {
					getTrackTitle().setText(title + " (" + version + ")");
				} else {
					getTrackTitle().setText("");
				}
			} else {
				// Ignore HTML
				if (title != null) {
					getTrackTitle().setText(Html.fromHtml(title));
				} else {
					getTrackTitle().setText("");
				}
			}
			// If this track is downloaded, then cue it - render its title and
			// its artist in the downloaded colour to make this obvious to the user.
			if (0 != c.getLong(c.getColumnIndex("downlaoddate"))) {
				getTrackTitle().setTextColor(mContext.getResources().getColor(R.color.sdi_music_downloaded));
				getTrackArtists().setTextColor(mContext.getResources().getColor(R.color.sdi_music_downloaded));
			} else {
				getTrackTitle().setTextColor(mContext.getResources().getColor(R.color.sdi_music_not_downloaded));
				getTrackArtists().setTextColor(mContext.getResources().getColor(R.color.sdi_music_not_downloaded));
			}
			// Ignore HTML in the tags
			if (c.getString(c.getColumnIndex("artists")) != null) {
				getTrackArtists().setText(Html.fromHtml(c.getString(c.getColumnIndex("artists"))));
			} else {
				getTrackArtists().setText(c.getString(c.getColumnIndex("artists")));
			}
			if (mCurrentDownloadTrackSdiId == c.getLong(c.getColumnIndex("sdiid"))) {
				// Set the second progress bar to indicate to the user that at least we're
				// doing something!
				if (getProgressBar().getProgress() == 0) {
					getProgressBar().setSecondaryProgress(3);
				}
				getProgressBar().setProgress(mCurrentDownloadPercentage);
				getProgressBar().setVisibility(View.VISIBLE);
			} else {
				getProgressBar().setVisibility(View.GONE);
			}
			// The icon is hidden first so a recycled row drops its old icon. The downloadstate -1
			// alert is applied next, and the now-playing check runs last, so it replaces the alert
			// when both hold.
			getNowPlayingIcon().setVisibility(View.GONE);

			if (c.getInt(c.getColumnIndex("downloadstate")) == -1) {
				getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_dialog_alert));
				getNowPlayingIcon().setVisibility(View.VISIBLE);
			}
			// If the currently-playing item is this track, then show that in
			// its icon.
			if (mServiceBindingInterface.getmPlayerService() != null 
					&& mServiceBindingInterface.getmPlayerService().getCurrentTrackId() != -1
					&& c.getLong(c.getColumnIndex("trackid")) == mServiceBindingInterface.getmPlayerService().getCurrentTrackId()) {
				getNowPlayingIcon().setImageDrawable(mContext.getResources().getDrawable(R.drawable.now_playing_icon));
				getNowPlayingIcon().setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Each getter finds its child view once and caches it in the wrapper, which lives in the
		 * row's tag.
		 */
		TextView getTrackTitle() {
			if (trackTitle == null) {
				trackTitle = (TextView) row.findViewById(R.id.track_title_textview);
			}
			return trackTitle;
		}

		TextView getTrackArtists() {
			if (trackArtists == null) {
				trackArtists = (TextView) row.findViewById(R.id.artist_names_or_release_title_textview);
			}
			return trackArtists;
		}

		ImageView getNowPlayingIcon() {
			if (nowPlayingIcon == null) {
				nowPlayingIcon = (ImageView) row.findViewById(R.id.now_playing_icon);
			}
			return nowPlayingIcon;
		}

		ProgressBar getProgressBar() {
			if (progressBar == null) {
				progressBar = (ProgressBar) row.findViewById(R.id.download_progressbar);
			}
			return progressBar;
		}
	}

	public int getmCurrentDownloadPercentage() {
		return mCurrentDownloadPercentage;
	}

	public void setmCurrentDownloadPercentage(int mCurrentDownloadPercentage) {
		this.mCurrentDownloadPercentage = mCurrentDownloadPercentage;
	}

	public long getmCurrentDownloadTrackSdiId() {
		return mCurrentDownloadTrackSdiId;
	}

	/**
	 * Only the id changes here; the stored percentage is not reset, so the old value shows on the
	 * new row until it is set again.
	 */
	public void setmCurrentDownloadTrackSdiId(long mCurrentDownloadTrackSdiId) {
		this.mCurrentDownloadTrackSdiId = mCurrentDownloadTrackSdiId;
	}
}
