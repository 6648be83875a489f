package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A {@link GridView} class that supports not being scrolled. When it isn't scrollable and is measured
 * with an unspecified height, the grid expands to fit all of its items.
 */
@Deprecated
@SuppressWarnings("unused")
public class JSANonScrollingGridView extends GridView {

    /**
     * Height limit for the AT_MOST pass; 1024 * 1024 px acts as unbounded while still letting the
     * grid measure all of its items.
     */
    protected static final int MAX_LIST_HEIGHT = 1024 * 1024;

    protected boolean mScrollable;

    public JSANonScrollingGridView(Context context) {
        super(context);
    }

    public JSANonScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSANonScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Get whether or not the list is scrollable
     *
     * @return whether or not the list is scrollable
     */
    public boolean getScrollable() {
        return mScrollable;
    }

    /**
     * Set whether or not the list is scrollable
     *
     * @param scrollable whether or not the list is scrollable
     */
    public void setScrollable(final boolean scrollable) {
        // A repeated value returns early and does not invalidate the view.
        if (scrollable == mScrollable) {
            return;
        }

        mScrollable = scrollable;

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // if the list is defined to be scrollable then calling the base implementation.
        if (mScrollable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // if the measure mode isn't UNSPECIFIED then using the default behaviour.
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only an unspecified height, such as inside a ScrollView, gets the expanded measure; a
        // bounded height uses the normal grid behaviour.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // the max list height is used to find the height needed to show all items.
        final int maxHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_LIST_HEIGHT, MeasureSpec.AT_MOST);

        // calling the base implementation to get the full height that will be shown by the list.
        super.onMeasure(widthMeasureSpec, maxHeightMeasureSpec);

        // setting the specified height to fit the whole list
        final int height = getMeasuredHeight();

        // measuring again with the original spec
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // retaining the full height
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // if not scrollable, then dont forward any move events
        if (mScrollable) {
            return super.onTouchEvent(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
