/*
 * Shared UI configuration: brand colours for swipe-refresh spinners, a common tab typeface, and a
 * toolbar minimum height that is read from the view on newer platforms and from the theme's action
 * bar size on older ones. Pull-to-refresh checks decide whether a refresh may start, allowing it
 * only when a list is scrolled to its very top or has no child views while the caller reports it
 * empty.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.widget.AbsListView;

import com.astuetz.PagerSlidingTabStrip;

import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;

public class SDIUiUtil {

    public static void configureSwipeToRefresh(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(R.color.sdi_brand_primary, R.color.sdi_brand_accent_yellow);
    }

    /**
     * With no child views, the result is the caller's listIsEmpty flag. Otherwise position 0 must
     * be the first visible item and its top must be at zero, so a list scrolled by even one pixel
     * returns false.
     */
    public static boolean isPullToRefreshPermitted(AbsListView absListView, boolean listIsEmpty) {
        if(absListView.getChildCount() == 0) {
            return listIsEmpty;
        } else {
            return absListView.getFirstVisiblePosition() == 0 && absListView.getChildAt(0).getTop() == 0;
        }
    }

    public static boolean isPullToRefreshPermitted(RecyclerView recyclerView, LinearLayoutManager linearLayoutManager, boolean listIsEmpty) {
        if(recyclerView.getChildCount() == 0) {
            return listIsEmpty;
        } else {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no item is
            // fully visible, which also yields false here.
            return linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() == 0;
        }
    }

    /**
     * Simple wrapper to provide a common configuration for all tab views.
     * @param context Activity or fragment context
     * @param tabs Instance of {@link PagerSlidingTabStrip} class
     */
    public static void configurePagerTabSlidingStrip(Context context, PagerSlidingTabStrip tabs) {
        // The cast requires the running application to be an SDIUiApplication; any other
        // application class throws ClassCastException.
        Typeface tf = ((SDIUiApplication)SDIApplication.getApplication()).getTypeFace(context, "Roboto-Medium.ttf");
        tabs.setTypeface(tf, Typeface.NORMAL);
    }

    public static int getTolbarMinHeight(Toolbar toolbar) {
        // View.getMinimumHeight exists only from Jelly Bean; on older versions the theme's
        // actionBarSize is converted to pixels using the display metrics.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return toolbar.getMinimumHeight();
        } else {
            Context context = SDIApplication.getApplication().getApplicationContext();
            TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(context, android.R.attr.actionBarSize);
            int pixelSize = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
            return pixelSize;
        }
    }
}
