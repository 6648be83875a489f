/*
 * Stand-in for DefaultHeaderTransformer of ActionBar-PullToRefresh 0.9 (uk.co.senab.actionbarpulltorefresh), which no registry serves here (only 0.5 is served):
 * fades the header view in and out over mAnimationDuration milliseconds.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

public class DefaultHeaderTransformer extends HeaderTransformer {

    private View mHeaderView;
    private long mAnimationDuration;

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        mHeaderView = headerView;
        mAnimationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean showHeaderView() {
        final boolean changeVis = mHeaderView.getVisibility() != View.VISIBLE;
        if (changeVis) {
            mHeaderView.setAlpha(0f);
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.animate().alpha(1f).setDuration(mAnimationDuration).setListener(null);
        }
        return changeVis;
    }

    @Override
    public boolean hideHeaderView() {
        final boolean changeVis = mHeaderView.getVisibility() != View.GONE;
        if (changeVis) {
            mHeaderView.animate().alpha(0f).setDuration(mAnimationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mHeaderView.setVisibility(View.GONE);
                }
            });
        }
        return changeVis;
    }
}
