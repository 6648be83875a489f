/*
 * Counts back-and-forth scrubbing strokes from touch events, treating each reversal of direction
 * as a lap. onTouchEvent keeps a sliding window of recent touch points, each paired with its step
 * vector. Once the window is full, updateGesture measures the distance from the current anchor. It
 * ends the gesture if the newest point drifts too far off the line through the last two anchors.
 * It then compares the window's net direction with the direction between its middle point and the
 * anchor. A match moves the anchor to the middle point, trims the window and reports a lap, and
 * endGesture resets all lap state.
 */
package nz.co.meldavia.android.view;

import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAGeometryUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;

@SuppressWarnings("unused")
public class JSAScrubGestureDetector {

    // CONSTANTS
    protected final static double DEFAULT_TURN_ANGLE = 30.0;      // angle of difference to detect reverse
    /**
     * Largest allowed perpendicular distance, in the event's coordinate units, of the newest point
     * from the line through the last two anchors.
     */
    protected final static double DEFAULT_CANCEL_DISTANCE = 50.0; // distance before automatically ending
    /**
     * Window size: updateGesture waits for this many queued points, and the queue never holds
     * more.
     */
    protected final static int DEFAULT_SNAPSHOT_COUNT = 5;        // number of points in the list used to determine a reverse

    // EVENT ACTION MASKS
    protected static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;

    // INVALID POINTER ID
    protected static final int INVALID_POINTER_ID = -1;

    // META VARIABLES
    protected OnScrubGestureListener mListener;
    /**
     * INVALID_POINTER_ID means no gesture is tracked, which isInProgress and the start-on-move
     * check rely on.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;

    // DATA VARIABLES
    protected List<JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector>> mPointVectorQueue;
    /**
     * The two-argument constructor rejects values below 2.
     */
    protected int mSnapshotCount = DEFAULT_SNAPSHOT_COUNT;

    // COUNTERS
    protected double mTotalLapDistance;
    /**
     * mTotalLapDistance sums the anchor-to-point distances of completed laps; endGesture resets
     * both counters.
     */
    protected int mCurrentLap;

    // CONFIGURATION VARIABLES
    protected double mTurnAngleDegrees = DEFAULT_TURN_ANGLE;
    protected double mCancelDistance = DEFAULT_CANCEL_DISTANCE;

    // MISC
    protected boolean mStartOnMove = true;
    /**
     * mLastAnchor is where the current lap is measured from, and mNextExpectedAnchor holds the
     * previous anchor, which sets the drift line. Both are null between gestures.
     */
    protected JSAGeometryUtil.Point mLastAnchor, mNextExpectedAnchor;

    public JSAScrubGestureDetector(OnScrubGestureListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException();
        }

        mListener = listener;
    }

    public JSAScrubGestureDetector(OnScrubGestureListener listener, final int numberOfSnapshots) {

        if (listener == null || numberOfSnapshots < 2) {
            throw new IllegalArgumentException();
        }

        mListener = listener;
        mSnapshotCount = numberOfSnapshots;
    }

    /**
     * Clears only the pointer id; the queue, anchors and counters keep their values and no
     * onScrubEnd is sent.
     */
    public void cancel() {
        mActivePointerId = INVALID_POINTER_ID;
    }

    public boolean isInProgress() {
        return mActivePointerId != INVALID_POINTER_ID;
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Some important variables
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        boolean handled = true;

        // Check if we should start on an ACTION_MOVE event
        boolean wantsStart = action == MotionEvent.ACTION_MOVE && mActivePointerId == INVALID_POINTER_ID && mStartOnMove;

        // If we are getting this event for the first time with a pointer becoming active
        if (action == MotionEvent.ACTION_DOWN || wantsStart) {

            // First off, update our pointer tracking
            mPointVectorQueue = new LinkedList<>();
            mActivePointerId = event.getPointerId(0);

            mLastAnchor = new JSAGeometryUtil.Point(event.getX(), event.getY());

            // Then dispatch to one of our listeners
            mListener.onScrubBegin(this, 0);
        }

        // Otherwise, if the action is a move, and we have a current pointer ID
        else if (action == MotionEvent.ACTION_MOVE && mActivePointerId != INVALID_POINTER_ID) {

            // Extract the pointer index encoded in the action
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

            // If the pointer ID doesn't match our ID, we can't continue
            if (event.getPointerId(pointerIndex) != mActivePointerId) {
                // Events from other pointers are ignored but still reported as handled.
                return handled;
            }

            // The previous point is the last queued one, or the anchor if the queue is empty
            JSAGeometryUtil.Point currentAnchor = mPointVectorQueue.size() != 0 ? mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA() : mLastAnchor;

            JSAGeometryUtil.Point currentMotion = new JSAGeometryUtil.Point(event.getX(pointerIndex), event.getY(pointerIndex));

            // Step from the previous point to this one; updateGesture sums these to get the
            // window's net movement.
            JSAGeometryUtil.Vector vector = new JSAGeometryUtil.Vector(new JSAGeometryUtil.Point(currentAnchor), new JSAGeometryUtil.Point(currentMotion));

            mPointVectorQueue.add(new JSATuple<>(currentMotion, vector));

            // With the default 5, the sixth move drops the oldest entry.
            if (mPointVectorQueue.size() > mSnapshotCount) {
                mPointVectorQueue.remove(0);
            }

            updateGesture();
        }

        // Otherwise, if the action is an up...
        else if (action == MotionEvent.ACTION_UP) {
            JSALogUtil.v("action ended with action up", JSAScrubGestureDetector.class);

            endGesture();
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            JSALogUtil.v("action ended with action cancel", JSAScrubGestureDetector.class);

            endGesture();
        }

        else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Ignore unless our active pointer was lifted
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

            if (event.getPointerId(pointerIndex) != mActivePointerId) {
                return handled;
            }

            // Switch to another remaining pointer and restart tracking from it
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            // Tracking restarts from the remaining pointer, but the lap count and total distance
            // carry over and no onScrubBegin is sent.
            mPointVectorQueue = new LinkedList<>();
            mActivePointerId = event.getPointerId(newPointerIndex);

            mLastAnchor = new JSAGeometryUtil.Point(event.getX(newPointerIndex), event.getY(newPointerIndex));
        }

        return handled;
    }

    protected void updateGesture() {

        if (mPointVectorQueue.size() < mSnapshotCount) {
            return;
        }

        JSAGeometryUtil.Vector aggregateVector = new JSAGeometryUtil.Vector();

        for (JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector> pointVector: mPointVectorQueue) {
            aggregateVector.add(pointVector.getB());
        }

        // With 5 points the middle is index 2; it becomes the new anchor if a reversal is found.
        JSAGeometryUtil.Point middlePoint = mPointVectorQueue.get(mPointVectorQueue.size() / 2).getA();
        JSAGeometryUtil.Point lastPoint = mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA();

        // Applies only after the first lap, once two anchors define a line.
        if (mNextExpectedAnchor != null && JSAGeometryUtil.perpendicularDistance(lastPoint, mLastAnchor, mNextExpectedAnchor) > mCancelDistance) {
            JSALogUtil.v("action ended from perpendicular distance: " + JSAGeometryUtil.perpendicularDistance(lastPoint, mLastAnchor, mNextExpectedAnchor), JSAScrubGestureDetector.class);
            endGesture();

            // endGesture has nulled the queue and anchors, so the code below must not run.
            return;
        }

        double distance = JSAGeometryUtil.distance(mLastAnchor, lastPoint);

        // Sent on every full-window move, before the turn test.
        mListener.onScrubDistanceChanged(this, mCurrentLap, distance, mTotalLapDistance + distance);

        double angleDelta = JSAGeometryUtil.angleToPoint(middlePoint.x, middlePoint.y, mLastAnchor.x, mLastAnchor.y) - JSAGeometryUtil.angleToPoint(aggregateVector.x, aggregateVector.y);
        // Wraps the difference into -π..π, so a raw 6.11 rad (about 350°) becomes about -0.17 rad
        // (-10°), within the default 30°.
        angleDelta = Math.atan2(Math.sin(angleDelta), Math.cos(angleDelta));

        // Above the turn angle there is no reversal yet, and the window keeps sliding.
        if (JSAMathUtil.toDegrees(Math.abs(angleDelta)) > mTurnAngleDegrees) {
            return;
        }

        mTotalLapDistance += distance;
        mNextExpectedAnchor = mLastAnchor;
        mLastAnchor = middlePoint;

        // Drop the points up to and including the new anchor
        int halvedIndex = mPointVectorQueue.size() / 2;

        // Removes indices 0..size/2, so with 5 points three are dropped and the window must refill
        // before the next test.
        for (int i = 0; i <= halvedIndex; i++) {
            mPointVectorQueue.remove(0);
        }

        mCurrentLap += 1;

        // Reports the incremented count, so the first reversal is lap 1.
        mListener.onScrub(this, mCurrentLap);
    }

    protected void endGesture() {
        mActivePointerId = INVALID_POINTER_ID;

        // Called before the counters are reset, so the listener sees the final lap count.
        mListener.onScrubEnd(this, mCurrentLap);

        mPointVectorQueue = null;
        mLastAnchor = mNextExpectedAnchor = null;
        mTotalLapDistance = 0;
        mCurrentLap = 0;
    }

    public double getLapDistance() {

        // Returns 0 between gestures and before any move is queued.
        if (mLastAnchor == null || mPointVectorQueue == null || mPointVectorQueue.size() == 0) {
            return 0;
        }

        JSAGeometryUtil.Point lastPoint = mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA();

        // Straight-line distance from the anchor, not the path length travelled.
        return JSAGeometryUtil.distance(mLastAnchor, lastPoint);
    }

    public double getTotalLapDistance() {
        return mTotalLapDistance + getLapDistance();
    }

    public int getCurrentLap() {
        return mCurrentLap;
    }

    // GETTER/SETTER
    public double getTurnAngle() {
        return mTurnAngleDegrees;
    }

    public void setTurnAngle(double turnAngleDegrees) {
        // In degrees; updateGesture compares it with the absolute wrapped angle difference.
        mTurnAngleDegrees = turnAngleDegrees;
    }

    public double getCancelDistance() {
        return mCancelDistance;
    }

    public void setCancelDistance(double cancelDistance) {
        mCancelDistance = cancelDistance;
    }

    // LISTENERS
    public static interface OnScrubGestureListener {

        /**
         * onTouchEvent always passes 0 here.
         */
        void onScrubBegin(JSAScrubGestureDetector detector, int lap);

        /**
         * currentLapDistance is measured from the current anchor; totalDistance adds the completed
         * laps' distances to it.
         */
        void onScrubDistanceChanged(JSAScrubGestureDetector detector, int lap, double currentLapDistance, double totalDistance);

        void onScrub(JSAScrubGestureDetector detector, int lap);

        void onScrubEnd(JSAScrubGestureDetector detector, int lap);

    }

    /**
     * Empty implementations of every callback, so a caller overrides only the ones it needs.
     */
    public static class SimpleOnTranslateGestureListener implements OnScrubGestureListener {

        @Override
        public void onScrubBegin(JSAScrubGestureDetector detector, int lap) {}

        @Override
        public void onScrubDistanceChanged(JSAScrubGestureDetector detector, int lap, double currentLapDistance, double totalDistance) {}

        @Override
        public void onScrub(JSAScrubGestureDetector detector, int lap) {}

        @Override
        public void onScrubEnd(JSAScrubGestureDetector detector, int lap) {}

    }

}
