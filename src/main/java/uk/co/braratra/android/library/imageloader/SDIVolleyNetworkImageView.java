/*
 * A Volley NetworkImageView with the three standard view constructors, each chaining to the next
 * with null attributes and a zero default style. The loaders in this package take it as their
 * target view.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class SDIVolleyNetworkImageView extends NetworkImageView {

    public SDIVolleyNetworkImageView(final Context context) {
        this(context, null);
    }

    public SDIVolleyNetworkImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDIVolleyNetworkImageView(final Context context, final AttributeSet attrs,
                                     final int defStyle) {
        super(context, attrs, defStyle);
    }
}
