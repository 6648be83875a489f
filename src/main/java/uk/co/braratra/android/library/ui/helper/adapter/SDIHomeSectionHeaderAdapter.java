/*
 * A RecyclerView adapter with exactly one item: a section header showing a title and a "view all"
 * button. The key, the analytics screen name and the listener are handed to each holder when it is
 * created, and the title is copied in at bind time. A button click passes the view, the holder's
 * position and these values to the listener.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;

public class SDIHomeSectionHeaderAdapter extends RecyclerView.Adapter<SDIHomeSectionHeaderAdapter.SectionViewHolder> implements SDIRecyclerViewUtil.SpanSizeAdapter {


	public interface OnViewAllClickListener {
		void onViewAllClick(View view, int position, String mediaKey, String title, String analyticsScreenName);
	}

	private Context mContext;
	private final String mTitle;
	private OnViewAllClickListener mListener;
	private final int mSpanSize;
	private final String mContentKey;
	private final String mAnalyticsScreenName;

	public SDIHomeSectionHeaderAdapter(Context context, String title, String key, String analyticsScreenName, OnViewAllClickListener listener) {
		super();
		// Only the application context is kept; it is used to inflate the header layout.
		this.mContext = context.getApplicationContext();
		this.mTitle = title;
		mContentKey = key;
		this.mAnalyticsScreenName = analyticsScreenName;
		this.mListener = listener;
		// Read once from resources and returned for every position.
		mSpanSize = context.getResources().getInteger(R.integer.card_span_size_total);
	}


	@Override
	public SectionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.general_section_header_row,
				viewGroup, false);
		return new SectionViewHolder(view, mContentKey, mAnalyticsScreenName, mListener);
	}

	@Override
	public void onBindViewHolder(SectionViewHolder sectionViewHolder, int i) {
		// The holder's title is null until it is bound, so a click before binding reports a null
		// title.
		sectionViewHolder.mTitle = mTitle;
		sectionViewHolder.titleTextView.setText(mTitle);
	}

	public static class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final String mEditorialKey;
		private final String mAnalyticsScreenName;
		public TextView titleTextView;
		public Button viewAllBtn;
		private OnViewAllClickListener mClickListener;
		private String mTitle;

		public SectionViewHolder(View itemView, String editorialKey, String analyticsScreenName, OnViewAllClickListener clickListener) {
			super(itemView);
			mEditorialKey = editorialKey;
			mAnalyticsScreenName = analyticsScreenName;
			this.mClickListener = clickListener;
			titleTextView = (TextView) itemView.findViewById(R.id.section_title_textview);
			viewAllBtn = (Button) itemView.findViewById(R.id.view_all_button);
			viewAllBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// With no listener, clicks on "view all" do nothing.
			if (mClickListener != null) {
				mClickListener.onViewAllClick(view, getPosition(), mEditorialKey, mTitle, mAnalyticsScreenName);
			}
		}
	}


	@Override
	public int getItemCount() {
		// Always a single header row, whatever the title.
		return 1;
	}

	@Override
	public int getSpanSize(int position) {
		return mSpanSize;
	}
}
