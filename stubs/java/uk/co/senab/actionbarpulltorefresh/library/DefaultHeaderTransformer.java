/*
 * Stand-in for DefaultHeaderTransformer of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * fades the header view in and out over its duration field i, in milliseconds.
 * Its members carry the short names (a(), b(), ...) under which the app's code overrides and calls them.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

public class DefaultHeaderTransformer extends HeaderTransformer {

    private View mHeaderView;
    private long i;

    @Override
    public void a(Activity activity, View headerView) {
        mHeaderView = headerView;
        i = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean a() {
        final boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;
        if (changeVis) {
            mHeaderView.setAlpha(0f);
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.animate().alpha(1f).setDuration(i).setListener(null);
        }
        return changeVis;
    }

    @Override
    public boolean b() {
        final boolean changeVis = mHeaderView.getVisibility() != View.GONE;
        if (changeVis) {
            mHeaderView.animate().alpha(0f).setDuration(i).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mHeaderView.setVisibility(View.GONE);
                }
            });
        }
        return changeVis;
    }
}
