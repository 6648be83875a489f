/*
 * A dialog anchored to the bottom of the screen whose content, inflated from a layout the caller
 * supplies, can be dragged down to dismiss it. onCreate inflates the content into the draggable
 * frame, hands it to the listener and pins the window to the bottom at full width; onStart then
 * measures the content and sizes both frames. dispatchTouchEvent feeds every touch to a gesture
 * detector whose scroll handling pushes the draggable frame down through its top margin. On
 * release the dialog either dismisses or animates the margin back to zero. mDragOffset, mDragging
 * and mDraggableLayoutParams are shared by the dialog, the gesture listener and the restore
 * animation.
 */
package uk.co.braratra.android.library.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import uk.co.braratra.android.R;

public class SDIBottomSheetDialog extends Dialog
{
    // region - Fields

    private BottomSheetDialogListener mListener;
    /**
     * Layout resource inflated into the draggable frame in onCreate.
     */
    private int mUserContentLayoutResource;

    private FrameLayout mRootLayout;
    private FrameLayout mDraggableLayout;

    /**
     * Set on the first onStart and kept afterwards; the dismissal threshold is a quarter of it.
     */
    private int mBottomSheetHeight;
    private FrameLayout.LayoutParams mDraggableLayoutParams;

    private GestureDetectorCompat mGestureDetector;
    /**
     * Current downward drag in pixels; once a drag ends it becomes the margin the restore
     * animation starts from.
     */
    private int mDragOffset;
    private boolean mDragging;
    private boolean mDragToDismiss;
    // endregion

    // region - Constructor

    public SDIBottomSheetDialog(Context context, int userContentLayoutResource, BottomSheetDialogListener listener)
    {
        super(context, R.style.BottomSheetDialogTheme);
        mUserContentLayoutResource = userContentLayoutResource;
        mListener = listener;
        mDragging = false;
        mDragToDismiss = true;
    }

    // endregion

    // region - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Configure layout
        setContentView(R.layout.bottom_sheet_layout);
        mRootLayout = (FrameLayout) findViewById(R.id.root_layout);
        mDraggableLayout = (FrameLayout) findViewById(R.id.draggable_layout);
        ViewGroup contentLayout = (ViewGroup) getLayoutInflater().inflate(mUserContentLayoutResource, mDraggableLayout);
        // Called during onCreate, so the listener can set up the content's views before the dialog
        // is first shown.
        mListener.onContentLayoutInflated(contentLayout);

        // Configure dialog appearance
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);

        // Configure drag gesture detection
        mGestureDetector = new GestureDetectorCompat(getContext(), new BottomSheetGestureListener());
    }

    @Override
    protected void onStart()
    {
        // Get the final layout height of the root, draggable layouts
        super.onStart();
        // Kept so the gesture listener and the animation can change topMargin directly; onCreate
        // must have run first.
        mDraggableLayoutParams = (FrameLayout.LayoutParams) mDraggableLayout.getLayoutParams();
        FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
        int maxHeight = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_max_height);
        View contentLayout = mDraggableLayout.getChildAt(0);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(getContext().getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
        // Measured at the full screen width and at most the max-height dimension. With maxHeight
        // 600, content that wants 800 gets 600, while content that wants 300 gets 300.
        contentLayout.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        int desiredHeight = contentLayout.getMeasuredHeight();
        int userContentHeight = Math.min(desiredHeight, maxHeight);

        // Apply the measured height to both layouts
        if (mBottomSheetHeight == 0) mBottomSheetHeight = userContentHeight;
        rootLayoutParams.height = userContentHeight;
        mDraggableLayoutParams.height = userContentHeight;
    }

    // endregion

    // region - Override

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Try to consume gesture events
        mGestureDetector.onTouchEvent(ev);

        // Handle UP gesture separately to allow us to swipe down and restore
        if (mDragging)
        {
            // While a drag is under way, every event is consumed here and never reaches the
            // dialog's views; release or cancel ends the drag.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
            {
                mDragging = false;
                // Dismisses when dragged past a quarter of the measured height. With a height of
                // 400 the threshold is 100, so a margin of 120 dismisses and 80 animates back.
                if (mDraggableLayoutParams.topMargin > mBottomSheetHeight / 4) dismiss();
                else
                {
                    // The restore animation scales the margin from this offset down to zero.
                    mDragOffset = mDraggableLayoutParams.topMargin;
                    Animation animation = new BottomSheetRestoreAnimation();
                    mDraggableLayout.setAnimation(animation);
                    animation.start();
                    ((View) mDraggableLayout.getParent()).invalidate();
                }
            }
            return true;
        }
        else return super.dispatchTouchEvent(ev);
    }

    // endregion

    // region - Public Methods

    public void setDragToDismiss(boolean dragToDismiss)
    {
        // When false, onDown reports touches as not consumed and onScroll starts no new drag,
        // though a drag already in progress continues.
        mDragToDismiss = dragToDismiss;
    }

    // endregion

    class BottomSheetGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private float mInitialScrollPosition;

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Reports the touch as consumed only when dragging is enabled; otherwise any leftover
            // offset is reset.
            boolean consumed = mDragToDismiss;
            if (consumed == false) mDragOffset = 0;
            return consumed;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // If we can't drag down, then don't initiate scroll if we aren't scrolling.
            if (mDragToDismiss == false && mDragging == false)
            {
                mDragOffset = 0;
                return false;
            }

            // Cache our finger Y when a drag starts
            if (mDragToDismiss == true && mDragging == false)
                mInitialScrollPosition = e2.getRawY();

            // While not dragging, the finger position is re-cached on each scroll event, so the
            // first event gives an offset of 0 and starts the drag; later events measure from that
            // position. Moving above it gives a negative offset and ends the drag.
            mDragOffset = (int) (e2.getRawY() - mInitialScrollPosition);
            if (mDragOffset < 0)
            {
                // cancel, we aren't dragging
                mDragOffset = 0;
                mDragging = false;
                return true;
            }

            // we are dragging
            mDragging = true;
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            getWindow().setAttributes(layoutParams);

            // show drag
            mDraggableLayoutParams.topMargin = mDragOffset;
            mDraggableLayout.setLayoutParams(mDraggableLayoutParams);
            return true;
        }
    }

    class BottomSheetRestoreAnimation extends Animation
    {
        /**
         * Restore duration in milliseconds.
         */
        private static final long DURATION = 200;

        public BottomSheetRestoreAnimation()
        {
            super();
            setInterpolator(new AccelerateDecelerateInterpolator());
            setDuration(DURATION);
            setAnimationListener(new AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Clears the offset once the margin has reached zero, leaving no drag for the
                    // next gesture.
                    mDragOffset = 0;
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            // The margin shrinks from mDragOffset to zero: with an offset of 80, interpolated time
            // 0.5 gives 40 and 1.0 gives 0.
            mDraggableLayoutParams.topMargin = (int) (mDragOffset * (1.0f - interpolatedTime));
            mDraggableLayout.setLayoutParams(mDraggableLayoutParams);
            mDraggableLayout.requestLayout();
        }
    }

    /**
     * Callback that receives the inflated content during onCreate.
     */
    public static interface BottomSheetDialogListener
    {
        public void onContentLayoutInflated(View contentLayout);
    }
}
