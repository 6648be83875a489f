package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIChartTrack;

/**
 * Shows chart tracks from an in-memory list, recycling rows and caching their child views in a
 * RowWrapper held as the row's tag.
 */
public class SDIChartTrackListAdapter extends ArrayAdapter<SDIChartTrack> {

	private Activity mActivity;

	public SDIChartTrackListAdapter(Activity activity, int textViewResourceId, List<SDIChartTrack> objects) {
		super(activity, textViewResourceId, objects);
		this.mActivity = activity;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RowWrapper wrapper;

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = this.mActivity.getLayoutInflater();
			row = inflater.inflate(R.layout.chart_track_row, parent, false);
			wrapper = new RowWrapper(row);
			row.setTag(wrapper);
			// Android 3.0 specifics
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On Honeycomb and later the row takes the theme's list-choice background, so
				// checked or selected rows are highlighted. The background is set only when the
				// row is first inflated, not on reuse.
				row.setBackgroundDrawable(getContext().getResources().getDrawable(
						JSAResourceUtil.resolveThemeAttribute(getContext(), android.R.attr.listChoiceBackgroundIndicator).resourceId));
			}
		} else {
			wrapper = (RowWrapper) row.getTag();
		}

		String title = getItem(position).getTitle();
		String version = getItem(position).getTrackVersion();
		if (title != null) {
			// If we have a version string and some actual content, then append
			// it in parenthesis to the track title.
			if (version != null && version.length() > 0) {
				// For example, title "Song" with version "Remix" becomes "Song (Remix)". An empty
				// version string is treated like a missing one.
				title = title + " (" + version + ")";
			}
			// Ignore HTML tags.
			wrapper.getTitleTextView().setText(Html.fromHtml(title));
		}
		// A null artist clears the view's text, so a recycled row never shows the previous
		// item's artist. Null titles and chart numbers leave the view's old text in place.
		if (getItem(position).getArtistName() != null) {
			wrapper.getArtistTextView().setText(Html.fromHtml(getItem(position).getArtistName()));
		} else {
			wrapper.getArtistTextView().setText("");
		}
		// Without a chart number, the chart number view is shrunk to an 8dp
		// wide spacer in front of the track title and artist name.
		int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.mActivity.getResources().getDisplayMetrics()));
		if (getItem(position).getChartNumber() != null) {
			if (wrapper.chartNumberLayoutParams != null) {
				wrapper.getChartNumberTextView().setLayoutParams(wrapper.chartNumberLayoutParams);
			}
			wrapper.getChartNumberTextView().setText(getItem(position).getChartNumber());
		} else {
			// The original layout is kept so a recycled row can restore it for a later item
			// that has a chart number.
			if (wrapper.chartNumberLayoutParams == null) {
				wrapper.chartNumberLayoutParams = wrapper.getChartNumberTextView().getLayoutParams();
			}
			wrapper.getChartNumberTextView().setLayoutParams(new RelativeLayout.LayoutParams(padding, 1));
		}

		return row;
	}

	/**
	 * Replaces the whole list. A null argument leaves the adapter empty rather than failing. Each
	 * add notifies the list separately.
	 */
	public void setData(List<SDIChartTrack> data) {
		clear();
		if (data != null) {
			for (SDIChartTrack result : data) {
				add(result);
			}
		}
	}

	class RowWrapper {
		View row;
		TextView titleTextView;
		TextView chartNumberTextView;
		TextView durationTextView;
		TextView artistTextView;
		ViewGroup.LayoutParams chartNumberLayoutParams;

		public RowWrapper(View row) {
			this.row = row;
		}

		public TextView getTitleTextView() {
			if (titleTextView == null) {
				titleTextView = (TextView) row.findViewById(R.id.track_title_textview);
			}
			return titleTextView;
		}

		public TextView getChartNumberTextView() {
			if (chartNumberTextView == null) {
				chartNumberTextView = (TextView) row.findViewById(R.id.chart_number_textview);
			}
			return chartNumberTextView;
		}

		public TextView getDurationTextView() {
			if (durationTextView == null) {
				durationTextView = (TextView) row.findViewById(R.id.duration_textview);
			}
			return durationTextView;
		}

		public TextView getArtistTextView() {
			if (artistTextView == null) {
				artistTextView = (TextView) row.findViewById(R.id.artist_name_textview);
			}
			return artistTextView;
		}
	}
}
