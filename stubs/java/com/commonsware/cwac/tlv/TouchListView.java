/*
 * Stand-in for com.commonsware.cwac.tlv.TouchListView (CommonsWare cwac-touchlist, as modified by the app),
 * which no registry serves here: a ListView whose rows can be dragged by their grabber view and dropped on
 * another row; the drop is reported to the DropListener as (from, to).
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private final Rect mTempRect = new Rect();
    private DropListener mDropListener;
    private int[] mGrabbers = new int[0];
    private int mNormalHeight;
    private int mDragPos = INVALID_POSITION;

    public TouchListView(Context context) {
        super(context);
    }

    /**
     * No XML attributes are read here, unlike cwac-touchlist, so grabbers and row height come only
     * from the setters.
     */
    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /** Ids of the views inside a row that start a drag when touched. */
    public void setGrabbers(int[] grabberIds) {
        mGrabbers = grabberIds;
    }

    /** Height of a row, used to find the drop row when the finger is between rows. */
    public void setNormalHeight(int normalHeight) {
        mNormalHeight = normalHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            final int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION && isOnGrabber(getChildAt(position - getFirstVisiblePosition()), ev)) {
                mDragPos = position;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPos == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                final int to = getDropPosition((int) ev.getX(), (int) ev.getY());
                if (to != mDragPos) {
                    mDropListener.drop(mDragPos, to);
                }
                mDragPos = INVALID_POSITION;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragPos = INVALID_POSITION;
                break;
        }
        return true;
    }

    private boolean isOnGrabber(View row, MotionEvent ev) {
        if (!(row instanceof ViewGroup)) {
            return false;
        }
        for (int grabberId : mGrabbers) {
            final View grabber = row.findViewById(grabberId);
            if (grabber != null) {
                grabber.getDrawingRect(mTempRect);
                ((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, mTempRect);
                mTempRect.offset(row.getLeft(), row.getTop());
                if (mTempRect.contains((int) ev.getX(), (int) ev.getY())) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getDropPosition(int x, int y) {
        final int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) {
            return position;
        }
        if (getChildCount() == 0 || y < getChildAt(0).getTop()) {
            return getFirstVisiblePosition();
        }
        final int rowHeight = mNormalHeight > 0 ? mNormalHeight : getChildAt(0).getHeight();
        final int below = rowHeight > 0 ? (y - getChildAt(0).getTop()) / rowHeight : 0;
        return Math.min(getFirstVisiblePosition() + below, getCount() - 1);
    }
}
