/*
 * Extends the pull-to-refresh attacher so that, below API 14, the header view handed to the view
 * overrides is wrapped in a FrameLayout and that wrapper is passed up instead. On API 14 and above
 * the view passes through unchanged. The wrapper lives in one field shared by a(View), b(View) and
 * c(View): a creates it, b reuses it, and c passes it up and then drops it. The class also
 * supplies its own environment delegate, which prefers the action bar's themed context, and a
 * header transformer that animates on both start and stop.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

import uk.co.senab.actionbarpulltorefresh.library.EnvironmentDelegate;
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class SDIPullToRefreshAttacher extends PullToRefreshAttacher {


    // Fields ////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private FrameLayout wrapperLayout;


    // Constructors //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    protected SDIPullToRefreshAttacher(Activity activity, Options options) {
        super(activity, options);
    }


    // Protected Methods //////////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    protected void a(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.a(view);
        } else {
            // below API 14 the header view is wrapped in a frame layout
            this.wrapperLayout = new FrameLayout(n());
            this.wrapperLayout.addView(view);
            super.a(this.wrapperLayout);
        }
    }


    @Override
    protected void b(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.b(view);
        } else if (this.wrapperLayout != null) {
            // On older APIs this does nothing unless a(View) has created a wrapper since the last
            // c(View). The view passed in is ignored and the wrapper is used in its place.
            super.b(this.wrapperLayout);
        }
    }


    @Override
    protected void c(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.c(view);
        } else {
            if (this.wrapperLayout != null) {
                super.c(this.wrapperLayout);
                // Cleared so that a later b(View) is skipped until a(View) wraps a new header.
                this.wrapperLayout = null;
            }
        }
    }


    @Override
    protected EnvironmentDelegate a() {
        return new AbsEnvironmentDelegate();
    }



    @Override
    protected HeaderTransformer b() {
        // With both flags true, the transformer uses the short system animation time both on start
        // and on stop.
        return new SDIPullToRefreshHeaderTransformer(true, true);
    }


    // Static Classes //////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Provides the themed context of the activity's support action bar, if available.
     */
    public static class AbsEnvironmentDelegate implements EnvironmentDelegate {

        @SuppressWarnings("deprecation")
        @Override
        public Context a(Activity activity) {
            // Falls back to the activity itself when it is none of the five Sherlock activity
            // types checked below, or when the action bar or its themed context is null.
            Context context = activity;

            ActionBar actionBar = null;
            if (activity instanceof SherlockActivity) {
                actionBar = ((SherlockActivity) activity).getSupportActionBar();
            } else if (activity instanceof SherlockListActivity) {
                actionBar = ((SherlockListActivity) activity).getSupportActionBar();
            } else if (activity instanceof SherlockFragmentActivity) {
                actionBar = ((SherlockFragmentActivity) activity).getSupportActionBar();
            } else if (activity instanceof SherlockExpandableListActivity) {
                actionBar = ((SherlockExpandableListActivity) activity).getSupportActionBar();
            } else if (activity instanceof SherlockPreferenceActivity) {
                actionBar = ((SherlockPreferenceActivity) activity).getSupportActionBar();
            }

            Context themedContext = null;
            if (actionBar != null) {
                themedContext = actionBar.getThemedContext();
            }

            if (themedContext != null) {
                context = themedContext;
            }

            return context;
        }

    }


}
