/*
 * Adds per-direction control of the header animation to the ActionBarSherlock default header
 * transformer. The short system animation time is read when a(Activity, View) runs. a() and b()
 * each write either that time or 0 into a superclass field before delegating, depending on the two
 * constructor flags. A static helper defers a layout call by 100 ms.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.AbsDefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class SDIPullToRefreshHeaderTransformer extends AbsDefaultHeaderTransformer {

    private boolean animateOnStart;

    private boolean animateOnStop;

    /**
     * Stays 0 until a(Activity, View) reads config_shortAnimTime, so a() or b() running before
     * that leave the duration at 0 whatever the flags.
     */
    private long animationDuration;

    public SDIPullToRefreshHeaderTransformer(boolean animateOnStart, boolean animateOnStop) {
        this.animateOnStart = animateOnStart;
        this.animateOnStop = animateOnStop;
    }


    @Override
    public void a(Activity activity, View headerView) {
        super.a(activity, headerView);
        animationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }


    @Override
    public boolean a() {
        setAnimationDuration(animateOnStart ? animationDuration : 0);
        return super.a();
    }


    @Override
    public boolean b() {
        setAnimationDuration(animateOnStop ? animationDuration : 0);
        return super.b();
    }



    // sets the animation duration field of the superclass via reflection
    private void setAnimationDuration(long duration) {
        try {
            Field declaredField = DefaultHeaderTransformer.class.getDeclaredField("i");
            declaredField.setAccessible(true);
            // Failures are only logged, and the superclass then keeps whatever duration it already
            // had.
            declaredField.set(this, duration);
        } catch (NoSuchFieldException e) {
            JSALogUtil.e("error updating header transformer animation duration", e);
        } catch (IllegalArgumentException e) {
            JSALogUtil.e("error updating header transformer animation duration", e);
        } catch (IllegalAccessException e) {
            JSALogUtil.e("error updating header transformer animation duration", e);
        }
    }



    public static void completeRefresh(final PullToRefreshLayout layout) {
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the layout's message queue about 100 ms after posting. Any exception
                    // thrown here is logged instead of propagating.
                    layout.a();
                } catch (Exception e) {
                    JSALogUtil.e("error on refresh complete on post", e);
                }
            }
        }, 100);
    }



}
