package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * A {@link android.widget.ListView} class that supports not being scrolled. When measured with an
 * unspecified height, the list expands to fit all of its items.
 */
@SuppressWarnings("unused")
@Deprecated
public class JSANonScrollingListView extends ListView {
    /**
     * Large AT_MOST bound used to make the list measure every item when its height is unspecified.
     */
    protected static final int MAX_LIST_HEIGHT = 1024 * 1024;

    private boolean mScrollable;

    public JSANonScrollingListView(final Context context) {
        super(context);
    }

    public JSANonScrollingListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public JSANonScrollingListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Get whether or not the list is scrollable
     *
     * @return whether or not the list is scrollable
     */
    public boolean isScrollable() {
        return mScrollable;
    }

    /**
     * Set whether or not the list is scrollable
     *
     * @param scrollable whether or not the list is scrollable
     */
    public void setScrollable(final boolean scrollable) {
        // Unlike the grid, expanding the height does not depend on this flag; it only affects
        // touch handling.
        mScrollable = scrollable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // if the measure mode isn't UNSPECIFIED then using the default behaviour.
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Only an unspecified height triggers the full-height measure; scrollability is not
        // checked here.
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

        // if not scrollable, then don't forward any move events
        if (mScrollable) {
            return super.onTouchEvent(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /** Calculate an estimation of the unspecified height estimate. */
    public int getUnspecifiedHeightEstimate(){
        return getUnspecifiedHeightEstimate(JSADimensionUtil.getListPreferredItemHeight(getContext()));
    }

    /**
     * @param estimatedItemHeight Expected height of each item in the list.
     * @return Height of list with all items in list visible.
     */
    public int getUnspecifiedHeightEstimate(int estimatedItemHeight) {
        final ListAdapter adapter = getAdapter();
        int height = getListPaddingTop() + getListPaddingBottom();
        // An empty or missing adapter gives just the top and bottom padding.
        if (adapter != null && adapter.getCount() != 0) {
            int divider = 0;
            // A divider counts only if it has a drawable and a positive height.
            if (getDivider() != null && getDividerHeight() > 0) {
                divider = getDividerHeight();
            }

            // There is one divider fewer than items. For example, 5 items of 48 px with 2 px
            // dividers give 240 + 8 = 248 px plus padding.
            height += (adapter.getCount() * estimatedItemHeight) + ((adapter.getCount() - 1) * divider);
        }

        return height;
    }
}
