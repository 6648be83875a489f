/*
 * Stand-in for PullToRefreshLayout of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * the layout that owns a PullToRefreshAttacher. Nothing in this app sets one up (ActionBarPullToRefresh is
 * never called), so, as in the real library, using it before set-up throws IllegalStateException.
 * Its members carry the short names (a(), b(), ...) under which the app's code overrides and calls them.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the real layout, this one intercepts no touch events and passes none to an attacher, so a
 * pull never starts a refresh.
 */
public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher mPullToRefreshAttacher;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void a() {
        ensureAttacher();
        mPullToRefreshAttacher.setRefreshComplete();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.destroy();
        }
        super.onDetachedFromWindow();
    }

    protected PullToRefreshAttacher a(Activity activity, Options options) {
        return new PullToRefreshAttacher(activity, options != null ? options : new Options());
    }

    private void ensureAttacher() {
        if (mPullToRefreshAttacher == null) {
            throw new IllegalStateException("You need to setup the PullToRefreshLayout before using it");
        }
    }
}
