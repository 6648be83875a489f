package nz.co.meldavia.android.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Provides utility methods for creating and using animations. An animation is a single animation sequence, however,
 * a sequence of animations can make an animation set together.
 */
public class JSAAnimationUtil {

	/**
	 * Fades a view in by starting it with animation {@link android.R.anim#fade_in android.R.anim.fade_in}. The view
	 * is made visible when the animation starts.
	 *
	 * @param view
	 *            The view to fade in.
	 * @param context
	 *            The context to load the animations from.
	 */
	public static void fadeIn(final View view, final Context context) {
		fadeIn(view, context, android.R.anim.fade_in);
	}

	/**
	 * Fades a view in by starting it with animation {@code anim}. The view is made visible when the animation starts.
	 *
	 * @param view
	 *            The view to fade in.
	 * @param context
	 *            The context to load the animations from.
	 * @param anim
	 *            The animation resource id.
	 */
	public static void fadeIn(final View view, final Context context, final int anim) {
		fadeIn(view, AnimationUtils.loadAnimation(context, anim));
	}

	/**
	 * Fades a view in. The view is made visible when the animation starts.
	 *
	 * @param view
	 *            The view to fade in.
	 * @param animation
	 *            The animation that will fade in the view.
	 */
	public static void fadeIn(final View view, final Animation animation) {
		// This replaces any listener already on the animation, so a shared Animation instance
		// keeps only the last view's callbacks.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation anim) {
				// Visibility changes only when the animation actually starts, so a view that is
				// already hidden stays hidden until then.
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation anim) {}

			@Override
			public void onAnimationEnd(final Animation anim) {}
		});
		view.startAnimation(animation);
	}

	/**
	 * Fades a view out by starting it with animation {@link android.R.anim#fade_out android.R.anim.fade_out}. The view
	 * is made visible when the animation starts and {@link View#INVISIBLE invisible} after the animation.
	 *
	 * @param view
	 *            The view to fade out.
	 * @param context
	 *            The context to load the animations from.
	 */
	public static void fadeOut(final View view, final Context context) {
		fadeOut(view, context, android.R.anim.fade_out);
	}

	/**
	 * Fades a view out by starting it with animation {@code anim}. The view is made visible when the animation starts
	 * and {@link View#INVISIBLE invisible} after the animation.
	 *
	 * @param view
	 *            The view to fade out.
	 * @param context
	 *            The context to load the animations from.
	 * @param anim
	 *            The animation resource id.
	 */
	public static void fadeOut(final View view, final Context context, final int anim) {
		fadeOut(view, AnimationUtils.loadAnimation(context, anim));
	}

	/**
	 * Fades a view out. The view is made visible when the animation starts and {@link View#INVISIBLE invisible} after
	 * the animation.
	 *
	 * @param view
	 *            The view to fade out.
	 * @param animation
	 *            The animation that will fade out the view.
	 */
	public static void fadeOut(final View view, final Animation animation) {
		// The listener is replaced each call; reusing one Animation for several views leaves only
		// the last view to be hidden at the end.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation anim) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(final Animation anim) {}

			@Override
			public void onAnimationEnd(final Animation anim) {
				// INVISIBLE rather than GONE keeps the view's layout space after the fade.
				view.setVisibility(View.INVISIBLE);
			}
		});
		view.startAnimation(animation);
	}

}
