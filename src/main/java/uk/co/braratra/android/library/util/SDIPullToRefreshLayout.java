/*
 * Pull-to-refresh layout whose only change is that its attacher factory builds an
 * SDIPullToRefreshAttacher, so the older-API wrapping and the custom header transformer apply to
 * this layout. The three constructors pass straight through, allowing creation from code and from
 * XML with or without a default style.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class SDIPullToRefreshLayout extends PullToRefreshLayout {


    public SDIPullToRefreshLayout(Context context) {
        super(context);
    }


    public SDIPullToRefreshLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    public SDIPullToRefreshLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }


    @Override
    protected PullToRefreshAttacher a(Activity activity, Options options) {
        return new SDIPullToRefreshAttacher(activity, options);
    }


}
