/*
 * SwipeRefreshLayout that recomputes its enabled state after setPullPermitted, after each refresh
 * change, after each touch event and when a nested scroll stops. The layout stays enabled while a
 * refresh that is already running finishes, and is then disabled once pulls are forbidden.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pulls can be forbidden; while pulls are not
 * permitted the layout is disabled unless a refresh is in progress.
 */
public class SDISwipeRefreshLayout extends SwipeRefreshLayout {

    /*
     *** Constructors ***
     */

    public SDISwipeRefreshLayout(Context context) {
        super(context);
    }

    public SDISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     *** Members ***
     */

    private boolean mPullPermitted = true;

    /*
     *** Public Methods ***
     */

    public boolean isPullPermitted() {
        return mPullPermitted;
    }

    public void setPullPermitted(boolean isPullPermitted) {
        mPullPermitted = isPullPermitted;

        updateEnabled();
    }

    /*
     *** Private Methods ***
     */

    private void updateEnabled() {
        // Example: with pulls forbidden during a refresh, enabled stays true, and when
        // setRefreshing(false) arrives it becomes false.
        boolean enabled = mPullPermitted || isRefreshing();
        if (enabled == isEnabled()) {
            return;
        }

        setEnabled(enabled);
    }

    // Inherited

    @Override
    public void setRefreshing(boolean refreshing) {
        // Calling super first lets isRefreshing report the new value before updateEnabled reads
        // it.
        super.setRefreshing(refreshing);

        updateEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is handled with the current enabled state first, and the state is recomputed
        // only afterwards.
        boolean result = super.onTouchEvent(event);

        updateEnabled();

        return result;
    }

    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);

        updateEnabled();
    }
}
