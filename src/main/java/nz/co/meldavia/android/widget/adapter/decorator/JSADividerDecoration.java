/*
 * Reserves a gap after each item in getItemOffsets and paints the divider into that gap in onDraw.
 * Both decide per item through hasDivider. The divider is read once from the context's theme. If
 * the theme has none, no item gets a gap or a divider. The orientation picks whether the gap is
 * the divider's intrinsic height below each item or its intrinsic width to its right.
 */
package nz.co.meldavia.android.widget.adapter.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's {@code android:listDivider} after the items of a linear {@link RecyclerView}: below them for
 * a vertical list, right of them for a horizontal one. A {@link DividerLookup} may leave out the divider of an item.
 */
public class JSADividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Receives adapter positions, not child indexes within the RecyclerView.
     */
    public interface DividerLookup {
        /**
         * @return whether to draw the divider of the item at the adapter position
         */
        boolean onDrawDivider(int itemIndex);
    }

    private final Drawable mDivider;
    private final int mOrientation;
    private final DividerLookup mDividerLookup;

    /**
     * @param orientation {@link LinearLayoutManager#VERTICAL} or {@link LinearLayoutManager#HORIZONTAL}
     */
    public JSADividerDecoration(Context context, int orientation) {
        this(context, orientation, null);
    }

    public JSADividerDecoration(Context context, int orientation, DividerLookup dividerLookup) {
        // Other values are refused up front, because onDraw and getItemOffsets treat anything that
        // is not vertical as horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        // Reads the attribute from the context's theme, and recycles the TypedArray as soon as the
        // drawable has been taken.
        final TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        mDivider = attributes.getDrawable(0);
        attributes.recycle();
        mOrientation = orientation;
        mDividerLookup = dividerLookup;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        final int position = parent.getChildAdapterPosition(child);
        // A child with no adapter position (NO_POSITION) gets neither a gap nor a divider. A
        // missing theme divider turns off every item.
        return mDivider != null && position != RecyclerView.NO_POSITION && (mDividerLookup == null || mDividerLookup.onDrawDivider(position));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Only children currently laid out are visited.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // The divider starts below the bottom margin and follows the child's translation,
                // so it moves with an animated item. Bottom 200, margin 8 and translationY 3.6
                // give top 200 + 8 + 4 = 212.
                final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                // Spans the parent's width inside its padding and is one intrinsic height tall,
                // which fills the gap reserved in getItemOffsets.
                mDivider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            }
            else {
                // The same placement turned sideways: it starts past the right margin and
                // translationX, and spans the height inside the padding.
                final int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                mDivider.setBounds(left, parent.getPaddingTop(), left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            // An empty rect gives the item no offset at all.
            outRect.setEmpty();
        }
        else if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Only the bottom edge, or the right edge below, is offset, which matches where onDraw
            // paints.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
        else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
