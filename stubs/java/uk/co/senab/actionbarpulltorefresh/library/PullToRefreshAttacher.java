/*
 * Stand-in for PullToRefreshAttacher of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * puts a header view (an indeterminate progress bar) at the top of the activity's window and shows it while
 * refreshing, through its HeaderTransformer.
 * Its members carry the short names (a(), b(), ...) under which the app's code overrides and calls them.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshAttacher {

    private final Activity mActivity;
    private final EnvironmentDelegate mEnvironmentDelegate;
    private final HeaderTransformer mHeaderTransformer;
    private final View mHeaderView;
    private final Rect mRect = new Rect();
    private boolean mIsRefreshing;

    protected PullToRefreshAttacher(Activity activity, Options options) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        if (options == null) {
            options = new Options();
        }
        mActivity = activity;
        mEnvironmentDelegate = options.environmentDelegate != null
                ? options.environmentDelegate : a();
        mHeaderTransformer = options.headerTransformer != null
                ? options.headerTransformer : b();

        // A bare indeterminate horizontal ProgressBar stands in for the header layout the real
        // attacher inflates, and no touch or pull is watched, so only setRefreshing(true) ever
        // shows it.
        final ProgressBar header = new ProgressBar(mEnvironmentDelegate.a(activity), null,
                android.R.attr.progressBarStyleHorizontal);
        header.setIndeterminate(true);
        header.setVisibility(View.GONE);
        mHeaderView = header;
        mHeaderTransformer.a(activity, mHeaderView);
        a(mHeaderView);
    }

    final void setRefreshing(boolean refreshing) {
        if (mIsRefreshing == refreshing) {
            return;
        }
        mIsRefreshing = refreshing;
        if (refreshing) {
            b(mHeaderView);
            mHeaderTransformer.a();
        } else {
            mHeaderTransformer.b();
        }
    }

    final void setRefreshComplete() {
        setRefreshing(false);
    }

    final void destroy() {
        c(mHeaderView);
    }

    protected final Activity n() {
        return mActivity;
    }

    protected EnvironmentDelegate a() {
        return new EnvironmentDelegate() {
            @Override
            public Context a(Activity activity) {
                return activity.getActionBar() != null ? activity.getActionBar().getThemedContext() : activity;
            }
        };
    }

    protected HeaderTransformer b() {
        return new DefaultHeaderTransformer();
    }

    protected void a(View headerView) {
        final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        decorView.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    protected void b(View headerView) {
        // The header sits just below the status bar.
        mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(mRect);
        final ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams && ((ViewGroup.MarginLayoutParams) lp).topMargin != mRect.top) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = mRect.top;
            headerView.setLayoutParams(lp);
        }
    }

    protected void c(View headerView) {
        if (headerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) headerView.getParent()).removeView(headerView);
        }
    }
}
