package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Gallery that can report a tap on the item under the finger instead of only the centred, selected
 * item.
 */
public class SDIGallery extends Gallery {

    // region Fields

    protected boolean mScrollSelectedToCenter = true;
    protected int mDownTouchPosition = -1;
    protected boolean mForceLayoutChange;

    // endregion Fields

    // region Constructor

    public SDIGallery(final Context context) {
        super(context);
    }

    public SDIGallery(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SDIGallery(final Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    // endregion Constructor

    // region Interface - Public

    public void setScrollSelectedToCenter(final boolean scrollSelectedToCenter) {
        mScrollSelectedToCenter = scrollSelectedToCenter;

        // Clear the down touch position when the selection is scrolled to the center
        if (scrollSelectedToCenter) {
            mDownTouchPosition = -1;
        }
    }

    public boolean getScrollSelectedToCenter() {
        return mScrollSelectedToCenter;
    }

    // endregion Interface

    // region Interface - Overrides

    @Override
    public boolean onDown(final MotionEvent event) {
        // pointToPosition returns -1 when no child lies under the touch, which sends the tap to
        // the default handling below.
        mDownTouchPosition = pointToPosition((int) event.getX(), (int) event.getY());
        return super.onDown(event);
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent event) {
        if (mScrollSelectedToCenter) {
            return super.onSingleTapUp(event);
        }

        // Re-implementation of Gallery#onSingleTapUp to remove the assumption of center view as selection
        if (mDownTouchPosition < 0) return super.onSingleTapUp(event);

        // Child views are indexed from the first visible position, so the adapter position must be
        // offset to find the view.
        final View child = getChildAt(mDownTouchPosition - getFirstVisiblePosition());
        if (child != null) {
            // The click is reported for the touched item, not the current selection; the selection
            // does not move.
            performItemClick(child, mDownTouchPosition, getAdapter().getItemId(mDownTouchPosition));
        }

        return true;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // A layout pass with no size change only redraws the children, so a pass that does not
        // change size keeps the current child positions.
        if (!mForceLayoutChange && changed) {
            super.onLayout(changed, left, top, right, bottom);
        } else if (!mForceLayoutChange) {
            // just invalidate all children instead of laying them out again
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.invalidate();
            }
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }

        // The force flag only lasts for one layout pass and is cleared after it.
        if (mForceLayoutChange) {
            mForceLayoutChange = false;
        }
    }

    // Forces a full layout on the next layout pass
    public void forceLayoutChange(boolean force) {
        mForceLayoutChange = force;
    }

    // endregion Interface - Overrides

}
