/*
 * Network image view kept square: it measures normally through the parent view and then forces the
 * height to equal the measured width.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The one- and two-argument constructors chain to the three-argument one with null attributes and
 * a defStyle of 0.
 */
public class SDISquareVolleyNetworkImageView extends SDIVolleyNetworkImageView {
    public SDISquareVolleyNetworkImageView(Context context) {
        this(context, null);
    }

    public SDISquareVolleyNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDISquareVolleyNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measure must run first so getMeasuredWidth reflects the given constraints
        // before the height is overridden.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();

        setMeasuredDimension(width, width);
    }
}
