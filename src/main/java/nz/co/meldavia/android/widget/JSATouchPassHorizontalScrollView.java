package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/** Extension of {@link HorizontalScrollView} to allow scrollviews within scrollviews. */
@SuppressWarnings("WeakerAccess")
public class JSATouchPassHorizontalScrollView extends HorizontalScrollView {

    /**
     * One pixel of movement on either axis counts as a move.
     */
    private static final float MIN_MOVEMENT_DISTANCE = 1L;

    private Point mLastTouchDown;
    private boolean mIntercept;

    /**
     * Constructs a new {@link JSATouchPassHorizontalScrollView} inflated via code.
     *
     * @param context the {@link Context} to inflate the view with.
     */
    public JSATouchPassHorizontalScrollView(final Context context){
        super(context);
    }

    /**
     * Constructs a new {@link JSATouchPassHorizontalScrollView} inflated via layout XML.
     *
     * @param context the {@link Context} to inflate the view with.
     * @param attrs   the {@link AttributeSet} specified in XML.
     */
    public JSATouchPassHorizontalScrollView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Constructs a new {@link JSATouchPassHorizontalScrollView} inflated via layout XML with a style.
     *
     * @param context  the {@link Context} to inflate the view with.
     * @param attrs    the {@link AttributeSet} specified in XML.
     * @param defStyle the additional {@code int} style specified.
     */
    public JSATouchPassHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    // FRAMEWORK VIEW OVERRIDDEN METHODS
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt){
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev){
        // Masking drops the pointer index so secondary-pointer actions compare as their base
        // action.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        final boolean isDown = (MotionEvent.ACTION_DOWN == action);
        final boolean isCancel = (MotionEvent.ACTION_CANCEL == action);
        final boolean isUp = (MotionEvent.ACTION_UP == action);

        if (isDown){
            mLastTouchDown = new Point((int) ev.getX(), (int) ev.getY());
            // Each new gesture starts with the child's touches held back until a vertical move is
            // seen.
            mIntercept = true;
        }

        if (!isUp){
            // Runs the parent's intercept logic only for its gesture tracking; the result is
            // ignored and nothing is intercepted.
            super.onInterceptTouchEvent(ev); // result ignored, never intercept
        }

        // Every event feeds the horizontal scroll handling so the view still scrolls itself.
        super.onTouchEvent(ev); // allow reaching onScrollChanged

        if (isDown){
            dispatchTouchEventToChild(ev);
        }else if (isCancel){
            dispatchTouchEventToChild(ev);
        }else if (isUp && !hasMoved(ev)){
            dispatchTouchEventToChild(ev);
        }else if (isUp && mIntercept){
            // Do Nothing
            return true;
        }else{
            // Once a vertical move of at least one pixel is seen, the rest of the gesture also
            // goes to the child.
            mIntercept = mIntercept && !hasMovedVertical(ev);
        }

        if (!mIntercept){
            dispatchTouchEventToChild(ev);
        }

        // Always consumed, so the parent never receives the gesture.
        return true;
    }

    /** Has there been a change to distinguish between potential horizontal movements and scrolls.
     *
     * @param ev the {@link MotionEvent} to check.
     *
     * @return {@code true} if the gesture has moved, {@code false} otherwise.
     */
    protected boolean hasMoved(final MotionEvent ev){

        // With no earlier down event every move check returns false.
        if (null == mLastTouchDown){
            return false;
        }

        final boolean hasMovedHorizontal = hasMovedHorizontal(ev);
        final boolean hasMovedVertical = hasMovedVertical(ev);

        return hasMovedHorizontal || hasMovedVertical;
    }

    /** Has there been a horizontal change to distinguish between potential horizontal movements and scrolls.
     *
     * @param ev the {@link MotionEvent} to check.
     *
     * @return {@code true} if the horizontal gesture has moved, {@code false} otherwise.
     */
    protected boolean hasMovedHorizontal(final MotionEvent ev){

        if (null == mLastTouchDown){
            return false;
        }

        final float horizontalDistance = Math.abs(mLastTouchDown.x - ev.getX());

        return MIN_MOVEMENT_DISTANCE <= horizontalDistance;
    }

    /** Has there been a vertical change to distinguish between potential horizontal movements and scrolls.
     *
     * @param ev the {@link MotionEvent} to check.
     *
     * @return {@code true} if the vertical gesture has moved, {@code false} otherwise.
     */
    protected boolean hasMovedVertical(final MotionEvent ev){

        if (null == mLastTouchDown){
            return false;
        }

        final float verticalDistance = Math.abs(mLastTouchDown.y - ev.getY());

        return MIN_MOVEMENT_DISTANCE <= verticalDistance;
    }

    /** Dispatch a {@link MotionEvent} to the managed child view.
     *
     * @param ev the {@link MotionEvent} to dispatch.
     */
    protected void dispatchTouchEventToChild(final MotionEvent ev){

        if (0 == getChildCount()){
            return;
        }

        // The event is moved into child coordinates and restored after, because the caller still
        // uses it.
        final PointF screenOffset = new PointF(ev.getX(), ev.getY());

        // the coordinates within the child are the event coordinates + ((scrollView canvas coordinate - scrollView screen coordinate) - child canvas coordinate)
        final int xOffset = (int)ev.getX() + (getScrollX() - getChildAt(0).getLeft());
        // Example: touch x 50 with scroll x 200 and child left 0 gives child x 250.
        final int yOffset = (int)ev.getY() + (getScrollY() - getChildAt(0).getTop());

        ev.setLocation(xOffset, yOffset);

        getChildAt(0).dispatchTouchEvent(ev);

        ev.setLocation(screenOffset.x, screenOffset.y);
    }
}
