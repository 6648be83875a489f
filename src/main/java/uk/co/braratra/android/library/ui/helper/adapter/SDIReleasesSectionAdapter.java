/*
 * Supplies exactly one row: a section header with a title and a "view all" button. The button text
 * comes from a string resource id. The title is copied into the holder on each bind so that a
 * button click can report it to the listener along with the holder's position. The span size is
 * read once from an integer resource and returned for every position.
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

/**
 * Adapter for a section.
 * <p/>
 * Displays a section header.
 */
public class SDIReleasesSectionAdapter
        extends RecyclerView.Adapter<SDIReleasesSectionAdapter.SectionViewHolder>
        implements SDIRecyclerViewUtil.SpanSizeAdapter {

    private final String mTitle;
    private Context mContext;
    private final int mSpanSize;
    /**
     * This is a string resource id, passed to setText(int), not a literal text.
     */
    private final int mMoreText;
    private OnViewAllClickListener mListener;

    public SDIReleasesSectionAdapter(final Context context, String title, int landingLoadMoreCardTitle,
                                     OnViewAllClickListener listener) {
        super();
        // Only the application context is kept. It is used to inflate the header row.
        mContext = context.getApplicationContext();
        mTitle = title;
        mMoreText = landingLoadMoreCardTitle;
        mListener = listener;
        // The span size is read from resources once, at construction.
        mSpanSize = context.getResources().getInteger(R.integer.card_span_size_total);

    }

    @Override
    public SDIReleasesSectionAdapter.SectionViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.general_section_header_row, parent, false);
        return new SectionViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(SDIReleasesSectionAdapter.SectionViewHolder customViewHolder, int position) {
        // The title is copied to the holder so its click handler can pass it on, since the holder
        // has no reference to the adapter.
        customViewHolder.mTitle = mTitle;
        customViewHolder.titleTextView.setText(mTitle);
        customViewHolder.viewAllBtn.setText(mMoreText);
    }

    @Override
    public int getSpanSize(int position) {
        return mSpanSize;
    }

    @Override
    public int getItemCount() {
        // The adapter always has exactly one row, so position is 0 in every call.
        return 1;
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleTextView;
        public Button viewAllBtn;
        private OnViewAllClickListener mClickListener;
        private String mTitle;

        public SectionViewHolder(View view, OnViewAllClickListener listener) {
            super(view);

            mClickListener = listener;
            titleTextView = (TextView) view.findViewById(R.id.section_title_textview);
            viewAllBtn = (Button) view.findViewById(R.id.view_all_button);
            viewAllBtn.setOnClickListener(this);
         }

        @Override
        public void onClick(View v) {
            // With a null listener, clicks on the button do nothing.
            if (mClickListener != null)
                mClickListener.onViewAllClick(v, getPosition(), mTitle);
        }
    }

    public interface OnViewAllClickListener {

        void onViewAllClick(View view, int position, String title);
    }
}
