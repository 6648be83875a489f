/*
 * Stand-in for android.support.v7.app.MediaRouteButton of the support library mediarouter-v7, which no
 * registry serves here: a plain view that draws its remote indicator drawable and keeps its selector and
 * dialog factory. No route is ever found, so it never shows a chooser dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.media.MediaRouteSelector;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory mDialogFactory = MediaRouteDialogFactory.getDefault();
    private Drawable mRemoteIndicator;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The support library's constructor reads the remote indicator and minimum size from the
        // styled attributes; this stub ignores them, so nothing is drawn until
        // setRemoteIndicatorDrawable.
        setClickable(true);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        // Only stored here; the support library also re-registers its router callback and
        // refreshes the route state.
        mSelector = selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        mDialogFactory = factory;
    }

    /**
     * @return false: there is no route to choose, so no dialog is shown.
     */
    public boolean showDialog() {
        return false;
    }

    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();
        return showDialog() || handled;
    }

    public void setRemoteIndicatorDrawable(Drawable d) {
        if (mRemoteIndicator != null) {
            mRemoteIndicator.setCallback(null);
        }
        mRemoteIndicator = d;
        if (d != null) {
            d.setCallback(this);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == mRemoteIndicator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getPaddingLeft() + getPaddingRight() + (mRemoteIndicator != null ? mRemoteIndicator.getIntrinsicWidth() : 0);
        final int height = getPaddingTop() + getPaddingBottom() + (mRemoteIndicator != null ? mRemoteIndicator.getIntrinsicHeight() : 0);
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRemoteIndicator != null) {
            final int w = mRemoteIndicator.getIntrinsicWidth();
            final int h = mRemoteIndicator.getIntrinsicHeight();
            final int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
            final int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            mRemoteIndicator.setBounds(left, top, left + w, top + h);
            mRemoteIndicator.draw(canvas);
        }
    }
}
