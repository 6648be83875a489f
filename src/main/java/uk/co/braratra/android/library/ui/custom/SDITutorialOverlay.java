/*
 * Shows a tutorial layer over a screen: background drawables above and below one optional target
 * view, plus text callouts placed next to other views. The overlay holds all the state (items,
 * target, drawables, paddings, listener), while its child BackgroundView, linked after the first
 * layout pass, does all the drawing by reading that state. Each callout is rendered into a bitmap
 * from an inflated layout, once per placement gravity, and cached in its item. At draw time a
 * callout moves to the other vertical side when the requested side lacks room. Taps on the
 * confirmation button, or touch-downs on the target area, notify the hide listener.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSAMotionEventUtil;
import nz.co.meldavia.android.util.JSAViewUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;

public class SDITutorialOverlay extends RelativeLayout {

    /**
     * Items in the order added; BackgroundView draws them in this order, so later ones paint over
     * earlier ones where they overlap.
     */
    private final List<OverlayItem> mOverlayItems = new ArrayList<>();
    private final Paint mPaint = new Paint();

    private BackgroundView mBackgroundView;
    /**
     * When set, the top drawable is drawn only above this view and the bottom one only below it,
     * and only touch-downs inside its bounds dismiss the overlay; null means no backdrop and any
     * touch-down dismisses.
     */
    private View mBackgroundTarget;

    private final int mDefaultPaddingHorizontal;
    private final int mDefaultPaddingVertical;

    private final Drawable mBackgroundDrawableTop;
    private final Drawable mBackgroundDrawableBottom;

    /**
     * Minimum space, in pixels, between the background view's top edge and a callout placed above
     * its target (and, in the next field, below it) for getOverlayItemDisplayGravity to count that
     * side as having room.
     */
    private final int mMinItemPaddingAbove;
    private final int mMinItemPaddingBelow;

    private View mConfirmationButton;
    private OnHideOverlayListener mOnHideOverlayListener;

    /**
     * All three constructors read the same resources; getDimension returns a float that the casts
     * truncate toward zero, so 12.7 px becomes 12.
     */
    public SDITutorialOverlay(final Context context) {
        super(context);

        final Resources resources = getContext().getResources();
        mDefaultPaddingHorizontal = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_horizontal);
        mDefaultPaddingVertical = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_vertical);
        mBackgroundDrawableTop = resources.getDrawable(R.drawable.bg_tutorial_overlay_top);
        mBackgroundDrawableBottom = resources.getDrawable(R.drawable.bg_tutorial_overlay_bottom);
        mMinItemPaddingAbove = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_above);
        mMinItemPaddingBelow = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_below);

        initialise();
    }

    public SDITutorialOverlay(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        final Resources resources = getContext().getResources();
        mDefaultPaddingHorizontal = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_horizontal);
        mDefaultPaddingVertical = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_vertical);
        mBackgroundDrawableTop = resources.getDrawable(R.drawable.bg_tutorial_overlay_top);
        mBackgroundDrawableBottom = resources.getDrawable(R.drawable.bg_tutorial_overlay_bottom);
        mMinItemPaddingAbove = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_above);
        mMinItemPaddingBelow = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_below);

        initialise();
    }

    public SDITutorialOverlay(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        final Resources resources = getContext().getResources();
        mDefaultPaddingHorizontal = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_horizontal);
        mDefaultPaddingVertical = (int) resources.getDimension(R.dimen.tutorial_overlay_item_padding_vertical);
        mBackgroundDrawableTop = resources.getDrawable(R.drawable.bg_tutorial_overlay_top);
        mBackgroundDrawableBottom = resources.getDrawable(R.drawable.bg_tutorial_overlay_bottom);
        mMinItemPaddingAbove = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_above);
        mMinItemPaddingBelow = (int) resources.getDimension(R.dimen.tutorial_overlay_item_min_padding_below);

        initialise();
    }

    /**
     * Child views can't be looked up while the constructor runs, so the lookups wait for the
     * layout listener, which stays registered and so repeats them on every global layout pass.
     */
    private void initialise() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                onGlobalLayoutInitialise();
            }

        });
    }

    /**
     * Needs children with ids background_view (a BackgroundView) and confirmation_button; if
     * either is missing, the lookup returns null and the next line throws. Linking the background
     * view back to this overlay is what lets it start drawing.
     */
    private void onGlobalLayoutInitialise() {
        mBackgroundView = (BackgroundView) findViewById(R.id.background_view);
        mBackgroundView.mOverlay = this;

        mConfirmationButton = findViewById(R.id.confirmation_button);
        mConfirmationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (mOnHideOverlayListener != null) {
                    mOnHideOverlayListener.onHideOverlay();
                }
            }

        });

        // Every event other than a touch-down is consumed so it does not reach views underneath. A
        // touch-down outside the background target's bounds is also consumed with no effect;
        // otherwise the listener is told to hide, and returning false lets the event go on to this
        // view's own handling.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                if (JSAMotionEventUtil.getActionMasked(event) != MotionEvent.ACTION_DOWN) {
                    return true;
                }

                final int x = (int) event.getX();
                final int y = (int) event.getY();

                if (mBackgroundTarget != null && !JSAViewUtil.getViewBounds(mBackgroundTarget).contains(x, y)) {
                    return true;
                }

                if (mOnHideOverlayListener != null) {
                    mOnHideOverlayListener.onHideOverlay();
                }

                return false;

            }

        });

    }

    /**
     * Above places the callout at the target's top-left and below at its bottom-right; the
     * vertical side may still change at draw time.
     */
    public void addOverlayItemAbove(final View target, final int textResId) {
        addOverlayItemAbove(target, getContext().getString(textResId));
    }

    public void addOverlayItemAbove(final View target, final CharSequence text) {
        addOverlayItem(target, text, Gravity.TOP | Gravity.LEFT);
    }

    public void addOverlayItemBelow(final View target, final int textResId) {
        addOverlayItemBelow(target, getContext().getString(textResId));
    }

    public void addOverlayItemBelow(final View target, final CharSequence text) {
        addOverlayItem(target, text, Gravity.BOTTOM | Gravity.RIGHT);
    }

    public void addOverlayItem(final View target, final int textResId, final int gravity) {
        addOverlayItem(target, getContext().getString(textResId), gravity);
    }

    /**
     * The -1 paddings mean the default dimensions read in the constructor.
     */
    public void addOverlayItem(final View target, final CharSequence text, final int gravity) {
        addOverlayItem(target, text, gravity, -1, -1);
    }

    public void addOverlayItem(final View target, final int textResId, final int gravity, final int paddingHorizontal, final int paddingVertical) {
        addOverlayItem(target, getContext().getString(textResId), gravity, paddingHorizontal, paddingVertical);
    }

    /**
     * OverlayItem throws IllegalArgumentException for a null target or text. Duplicates are not
     * checked, so adding the same target twice draws two callouts.
     */
    public void addOverlayItem(final View target, final CharSequence text, final int gravity, final int paddingHorizontal, final int paddingVertical) {
        final OverlayItem overlayItem = new OverlayItem(getContext(), target, text, gravity, paddingHorizontal, paddingVertical);
        mOverlayItems.add(overlayItem);
        invalidate();
    }

    public void clearOverlayItems() {
        mOverlayItems.clear();
        invalidate();
    }

    public void setBackgroundTarget(final View target) {
        mBackgroundTarget = target;
        invalidate();
    }

    public void clearBackgroundTarget() {
        mBackgroundTarget = null;
        invalidate();
    }

    public void setOnHideOverlayListener(final OnHideOverlayListener onHideOverlayListener) {
        mOnHideOverlayListener = onHideOverlayListener;
    }

    /**
     * BackgroundView draws everything, so each redraw request here must reach it too; it stays
     * null until the first layout pass, hence the check.
     */
    @Override
    public void invalidate() {
        super.invalidate();

        if (mBackgroundView != null) {
            mBackgroundView.invalidate();
        }

    }

    /**
     * Inflates the above or below layout by vertical gravity, fills in the text, pins the arrow to
     * the left edge for LEFT and to the right edge otherwise, then renders the view into a bitmap.
     * For example, BOTTOM|RIGHT gives the below layout with the arrow on the right.
     */
    private static Bitmap buildBitmap(final Context context, final CharSequence text, final int gravity) {

        final boolean left = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        final boolean top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

        final int layoutResId = top ? R.layout.tutorial_overlay_item_above : R.layout.tutorial_overlay_item_below;

        final View itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);

        final TextView textView = (TextView) itemView.findViewById(uk.co.braratra.android.library.R.id.textview);
        textView.setText(text);

        final View arrowView = itemView.findViewById(R.id.arrow_imageview);
        final RelativeLayout.LayoutParams arrowViewLayoutParams = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        // addRule with 0 removes the opposite alignment, in case the inflated layout set it,
        // before the wanted one is added, so the two rules never conflict.
        arrowViewLayoutParams.addRule(left ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, 0);
        arrowViewLayoutParams.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

        // INVISIBLE keeps the views' space, so when streaming is off an above-placed callout keeps
        // its bitmap size but shows neither arrow nor text.
        if (!SDIApplication.getRuntimeConfig().isStreamingEnabled() && top) {
            arrowView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
        }

        return JSABitmapUtil.loadUnparentedBitmapFromView(itemView);

    }

    // keeps the requested vertical side if there is room for it, otherwise moves the item to the other side
    private static int getOverlayItemDisplayGravity(final SDITutorialOverlay overlay, final Rect bounds, final OverlayItem item) {

        // Needs the overlay's background view, which is set whenever this is called from
        // BackgroundView.onDraw. Target top is measured from the background view's top by
        // subtracting window positions. Example: target top 200, padding 16 and minimum above 150
        // give 184 > 150, so there is room above; with bounds height 1000, target bottom 900 and
        // minimum below 120, 1000 - 16 - 900 = 84 is not above 120, so there is no room below.
        if (overlay == null || item == null || bounds == null) {
            throw new IllegalArgumentException();
        }

        final boolean requestedTop = (item.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;

        final int paddingVertical = item.mPaddingVertical != -1 ? item.mPaddingVertical : overlay.mDefaultPaddingVertical;

        final int[] targetLocation = new int[2];
        item.mTarget.getLocationInWindow(targetLocation);
        final int[] viewLocation = new int[2];
        overlay.mBackgroundView.getLocationInWindow(viewLocation);
        final int targetTop = targetLocation[1] - viewLocation[1];
        final int targetBottom = targetTop + item.mTarget.getHeight();

        final boolean roomToTop = targetTop - paddingVertical > overlay.mMinItemPaddingAbove;

        if (requestedTop && roomToTop) {
            return item.mGravity;
        }

        final boolean roomToBottom = bounds.height() - paddingVertical - targetBottom > overlay.mMinItemPaddingBelow;

        if (!requestedTop && roomToBottom) {
            return item.mGravity;
        }

        // Neither requested side fits: take the top if it has room, else the bottom even without
        // room. Horizontal gravity is kept in every case.
        final int horiontal = item.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

        if (roomToTop) {
            return Gravity.TOP | horiontal;
        }

        return Gravity.BOTTOM | horiontal;

    }

    public static interface OnHideOverlayListener {

        public void onHideOverlay();

    }

    /**
     * Draws the overlay's content; its only state is the link to the overlay, set on the overlay's
     * first layout pass.
     */
    public static final class BackgroundView extends View {

        private SDITutorialOverlay mOverlay;

        public BackgroundView(final Context context) {
            super(context);
        }

        public BackgroundView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public BackgroundView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            super.onDraw(canvas);

            // Nothing is drawn until the overlay has linked itself.
            if (mOverlay == null) {
                return;
            }

            final int[] location = new int[2];
            getLocationInWindow(location);

            final Rect bounds = JSAViewUtil.getViewBounds(this);

            // getTop and getBottom are relative to the target's parent, so the gap matches the
            // target only when that parent shares this view's origin.
            if (mOverlay.mBackgroundTarget != null) {

                mOverlay.mBackgroundDrawableTop.setBounds(0, 0, getWidth(), mOverlay.mBackgroundTarget.getTop());
                mOverlay.mBackgroundDrawableTop.draw(canvas);

                mOverlay.mBackgroundDrawableBottom.setBounds(0, mOverlay.mBackgroundTarget.getBottom(), getWidth(), getHeight());
                mOverlay.mBackgroundDrawableBottom.draw(canvas);

            }

            for (final OverlayItem item : mOverlay.mOverlayItems) {

                // isShown is false when the target or any ancestor is not visible, so callouts for
                // hidden views are skipped.
                if (!item.mTarget.isShown()) {
                    continue;
                }

                final int[] targetLocation = new int[2];
                item.mTarget.getLocationInWindow(targetLocation);

                final int displayGravity = getOverlayItemDisplayGravity(mOverlay, bounds, item);

                final Bitmap bitmap = item.getBitmap(displayGravity);

                final boolean left = (displayGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;

                final int paddingHorizontal = item.mPaddingHorizontal != -1 ? item.mPaddingHorizontal : mOverlay.mDefaultPaddingHorizontal;
                final boolean requestedTop = (displayGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
                final int paddingVertical = item.mPaddingVertical != -1 ? item.mPaddingVertical : mOverlay.mDefaultPaddingVertical;

                // LEFT aligns the bitmap's left edge with the target's left plus padding;
                // otherwise its right edge sits at the target's right minus padding. For top
                // placement the bitmap ends padding above the target; otherwise it starts padding
                // below it. Example: a target at x 100, width 200, bitmap width 150, padding 10,
                // right-aligned gives 100 + 200 - 150 - 10 = 140.
                final int left_ = left ? targetLocation[0] + paddingHorizontal : targetLocation[0] + item.mTarget.getWidth() - bitmap.getWidth() - paddingHorizontal;
                final int top_ = requestedTop ? targetLocation[1] - bitmap.getHeight() - paddingVertical : targetLocation[1] + item.mTarget.getHeight() + paddingVertical;

                // Positions are window coordinates, so this view's own window position is
                // subtracted to get canvas coordinates.
                canvas.drawBitmap(bitmap, left_ - location[0], top_ - location[1], mOverlay.mPaint);

            }

        }

    }

    /**
     * One callout request. Its fields are fixed at construction, so a cached bitmap never goes
     * stale for its gravity.
     */
    private static class OverlayItem {

        private final Context mContext;
        private final View mTarget;
        private final CharSequence mText;
        private final int mGravity;
        private final int mPaddingHorizontal;
        private final int mPaddingVertical;

        private final SparseArray<Bitmap> mGravityBitmapMap = new SparseArray<>();

        private OverlayItem(final Context context, final View target, final CharSequence text, final int gravity) {
            this(context, target, text, gravity, -1, -1);
        }

        private OverlayItem(final Context context, final View target, final CharSequence text, final int gravity, final int paddingHorizontal, final int paddingVertical) {

            if (context == null || target == null || text == null) {
                throw new IllegalArgumentException();
            }

            mContext = context;
            mTarget = target;
            mText = text;
            mGravity = gravity;
            mPaddingHorizontal = paddingHorizontal;
            mPaddingVertical = paddingVertical;
        }

        /**
         * Builds the bitmap on first use for each gravity value and reuses it afterwards, so an
         * item keeps one bitmap per distinct display gravity it has been drawn with.
         */
        private Bitmap getBitmap(final int gravity) {

            final Bitmap preGeneratedBitmap = mGravityBitmapMap.get(gravity);

            if (preGeneratedBitmap != null) {
                return preGeneratedBitmap;
            }

            final Bitmap bitmap = SDITutorialOverlay.buildBitmap(mContext, mText, gravity);
            mGravityBitmapMap.put(gravity, bitmap);
            return bitmap;

        }

    }

}
