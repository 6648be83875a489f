/*
 * Animates a colour change over COLOR_ANIMATION_DURATION milliseconds, with ArgbEvaluator blending
 * each channel from startColor to endColor. One overload drives a View's backgroundColor property.
 * The other drives a Drawable's color property and redraws the host View on every frame. Each call
 * builds and starts its own animator, and nothing cancels an animation that is already running.
 */
package uk.co.braratra.android.library.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import nz.co.meldavia.android.util.JSADeviceUtil;

public class SDIColorUtil {

	public static final int COLOR_ANIMATION_DURATION = 1000;

	public static void animateViewColor(final View v, int startColor, int endColor) {
		final ObjectAnimator anim = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(), startColor, endColor);
		// Lollipop devices get a cubic Bézier curve with control points (0.4, 0) and (1, 1); older
		// devices fall back to the stock accelerate-decelerate curve.
		if (JSADeviceUtil.isLollipop()) {
			anim.setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f));
		} else {
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		anim.setDuration(COLOR_ANIMATION_DURATION);
		anim.start();
	}

	public static void animateViewColor(final View view, final Drawable drawable, int startColor, int endColor) {
		final ObjectAnimator anim = ObjectAnimator.ofObject(drawable, "color", new ArgbEvaluator(), startColor, endColor);
		if (JSADeviceUtil.isLollipop()) {
			anim.setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f));
		} else {
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		// Changing the drawable's colour does not redraw the view that hosts it, so each frame
		// invalidates the view to make the new colour appear.
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				view.invalidate();
			}
		});
		anim.setDuration(COLOR_ANIMATION_DURATION);
		anim.start();
	}
}
