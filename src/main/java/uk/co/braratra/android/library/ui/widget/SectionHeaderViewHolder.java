/*
 * Holds the views of one section header, a title text and a view-all button, which are bound by
 * ButterKnife from a row view and exposed through getters.
 */
package uk.co.braratra.android.library.ui.widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import uk.co.braratra.android.R;

public class SectionHeaderViewHolder {

    @BindView(R.id.section_title_text_view)
    protected TextView mTitleTextView;
    @BindView(R.id.view_all_button)
    protected Button mViewAllButton;

    private View mView;

    public SectionHeaderViewHolder(View view) {
        mView = view;

        // The annotated fields are filled here from view IDs, so the getters return them only
        // after construction.
        ButterKnife.bind(this, view);
    }

    public View getView() {
        return mView;
    }

    public Button getViewAllButton() {
        return mViewAllButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }
}
