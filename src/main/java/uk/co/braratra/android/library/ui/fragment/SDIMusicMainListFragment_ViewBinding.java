/*
 * Looks up the fragment's seven views in an inflated layout by resource ID, assigns them to its
 * protected fields, and clears them again on unbind. The constructor fails straight away if any ID
 * is absent from the layout, and the held target reference records whether unbinding has already
 * happened.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.custom.SDISwipeRefreshLayout;
import uk.co.braratra.android.library.ui.widget.SDISimpleSectionTitleIndicator;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * View binding for base {@link uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment}
 */
public class SDIMusicMainListFragment_ViewBinding implements Unbinder {

    private SDIMusicMainListFragment target;

    public SDIMusicMainListFragment_ViewBinding(SDIMusicMainListFragment target, View source) {
        this.target = target;

        // Each lookup names its field in the message used if the view is missing or of the wrong
        // type, so the error points at the field.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
        target.mFastScroller = Utils.findRequiredViewAsType(source, R.id.fast_scroller, "field 'mFastScroller'", VerticalRecyclerViewFastScroller.class);
        target.mSectionTitleIndicator = Utils.findRequiredViewAsType(source, R.id.fast_scroller_section_title_indicator, "field 'mSectionTitleIndicator'", SDISimpleSectionTitleIndicator.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.ptr_layout, "field 'mSwipeRefreshLayout'", SDISwipeRefreshLayout.class);
        // The empty layout uses the platform's android.R.id.empty ID and is kept as a plain View,
        // with no type check.
        target.mEmptyLayout = Utils.findRequiredView(source, android.R.id.empty, "field 'mEmptyLayout'");
        target.mErrorTextView = Utils.findRequiredViewAsType(source, R.id.error_textview, "field 'mErrorTextView'", TextView.class);
        target.mRetryButton = Utils.findRequiredViewAsType(source, R.id.retry_button, "field 'mRetryButton'", Button.class);
    }

    @Override
    public void unbind() {
        SDIMusicMainListFragment target = this.target;
        // Clearing target before the fields means a second unbind finds null and throws instead of
        // nulling the fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mFastScroller = null;
        target.mSectionTitleIndicator = null;
        target.mSwipeRefreshLayout = null;
        target.mEmptyLayout = null;
        target.mErrorTextView = null;
        target.mRetryButton = null;
    }

}
