/*
 * Adds a checked flag to a RelativeLayout and exposes it as the checked drawable state, so
 * state-list drawables on the layout can react when a list or grid checks the item. The outer
 * class only holds the shared state array and the nested layout.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Layouts that can be checked (as list and grid items in a choice mode are), adding the checked state to their
 * drawable state.
 */
public class JSACheckableLayout {

    /**
     * This one-element array is shared by every instance and only read, when it is merged into a
     * layout's drawable state.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    public static class RelativeLayout extends android.widget.RelativeLayout implements Checkable {

        private boolean mChecked;

        public RelativeLayout(final Context context) {
            super(context);
        }

        public RelativeLayout(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public RelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void setChecked(final boolean checked) {
            // Only a real change refreshes the drawable state and redraws, so setting the same
            // value again does nothing.
            if (checked != mChecked) {
                mChecked = checked;
                refreshDrawableState();
                invalidate();
            }
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }

        @Override
        protected int[] onCreateDrawableState(final int extraSpace) {
            // One extra slot is requested so that mergeDrawableStates has room to write the
            // checked state into the returned array.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            }
            return drawableState;
        }
    }
}
