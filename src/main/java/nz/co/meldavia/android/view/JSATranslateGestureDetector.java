package nz.co.meldavia.android.view;

import android.view.MotionEvent;

/**
 * Reports how far the active pointer has moved from where it first touched down.
 */
@SuppressWarnings("unused")
public class JSATranslateGestureDetector {

    // EVENT ACTION MASKS
    protected static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;

    // INVALID POINTER ID
    protected static final int INVALID_POINTER_ID = -1;

    // META VARIABLES
    protected OnTranslateGestureListener mListener;
    /**
     * Only ACTION_DOWN sets a valid id; moves before that are ignored.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;

    // DATA VARIABLES
    protected float mFirstTouchX, mFirstTouchY;
    protected float mDisplacementX, mDisplacementY;

    /**
     * The listener is not checked here, but ACTION_DOWN and ACTION_MOVE call it.
     */
    public JSATranslateGestureDetector(OnTranslateGestureListener listener) {
        mListener = listener;
    }

    public float getStartX() {
        return mFirstTouchX;
    }

    public float getStartY() {
        return mFirstTouchY;
    }

    public float getDisplacementX() {
        return mDisplacementX;
    }

    public float getDisplacementY() {
        return mDisplacementY;
    }

    public void cancel() {
        mActivePointerId = INVALID_POINTER_ID;
    }

    public boolean isInProgress() {
        return mActivePointerId != INVALID_POINTER_ID;
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Some important variables.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean handled = true;

        // If we are getting this event for the first time with a pointer becoming active.
        if (action == MotionEvent.ACTION_DOWN) {

            // First off, update our pointer tracking.
            mFirstTouchX = event.getX();
            mFirstTouchY = event.getY();
            mDisplacementX = 0;
            mDisplacementY = 0;
            // The first pointer of a down event is at index 0.
            mActivePointerId = event.getPointerId(0);

            // Then dispatch to one of our listeners.
            mListener.onTranslateBegin(this);
        }

        // Otherwise, if the action is a move, and we have a current pointer ID.
        else if (action == MotionEvent.ACTION_MOVE && mActivePointerId != INVALID_POINTER_ID) {

            // First we find which pointer index contains our pointer ID.
            final int pointerIndex = event.findPointerIndex(mActivePointerId);

            // Current position of the active pointer.
            final float translateX = event.getX(pointerIndex);
            // The pointer index is looked up by id, because indexes can shift when other pointers
            // go down or up.
            final float translateY = event.getY(pointerIndex);

            // Calculate the displacement from the first touch.
            mDisplacementX = translateX - mFirstTouchX;
            // Displacement is absolute from the start point, not a per-event delta. For example,
            // starting at 100 and now at 130 gives 30.
            mDisplacementY = translateY - mFirstTouchY;

            // Dispatch to our listener.
            mListener.onTranslate(this);
        }

        // Otherwise, if the action is an up.
        else if (action == MotionEvent.ACTION_UP) {
            // The gesture stops and the listener is told it has ended.
            mListener.onTranslateEnd(this);
            mActivePointerId = INVALID_POINTER_ID;
        }

        // Otherwise, if the action is a cancel.
        else if (action == MotionEvent.ACTION_CANCEL) {
            mListener.onTranslateEnd(this);
            mActivePointerId = INVALID_POINTER_ID;
        }

        // Otherwise, if the action is a pointer up.
        else if (action == MotionEvent.ACTION_POINTER_UP) {

            // Extract the index of the pointer that left the touch sensor.
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

            // If the lifted pointer isn't our active one, there is nothing to do.
            if (event.getPointerId(pointerIndex) != mActivePointerId) {
                return handled;
            }

            // Switch to another remaining pointer and restart from its position.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // The origin moves to the remaining pointer, but the displacement keeps its last value
            // until the next move recomputes it against this origin.
            mFirstTouchX = event.getX(newPointerIndex);
            mFirstTouchY = event.getY(newPointerIndex);
            // The replacement is index 1 if index 0 lifted, otherwise index 0.
            mActivePointerId = event.getPointerId(newPointerIndex);
        }

        return handled;
    }

    // LISTENERS
    public static interface OnTranslateGestureListener {

        void onTranslateBegin(JSATranslateGestureDetector detector);

        void onTranslate(JSATranslateGestureDetector detector);

        void onTranslateEnd(JSATranslateGestureDetector detector);

    }

    public static class SimpleOnTranslateGestureListener implements OnTranslateGestureListener {

        @Override
        public void onTranslateBegin(JSATranslateGestureDetector detector) {}

        @Override
        public void onTranslate(JSATranslateGestureDetector detector) {}

        @Override
        public void onTranslateEnd(JSATranslateGestureDetector detector) {}

    }

}
