package nz.co.meldavia.android.animation.interpolator;

import android.view.animation.Interpolator;

public class JSADelayedInterpolator implements Interpolator {
	protected Interpolator mInterpolator;
	protected float mDelayUntil;
	
	/**
	 * Delay an interpolator until a value of between 0 and 1, where 1 is the digital end of the animation.
	 * @param interpolator the interpolator to delay
	 * @param when the digital value of the animation (0 - 1) to delay the interpolator until.  Using this value ensures that all animations have the same start/end time even if the interpolator is returning 0 (which may happen surprisingly for a long period of time when using, for example, a BackEaseIn interpolator).  Using this value also facilitates creating subsequent animations using this delayed interpolator which start at a similar digital value irrespective of how the interpolator defines time.
	 */
	public JSADelayedInterpolator(Interpolator interpolator, float when) {
		if(interpolator == null) throw new IllegalArgumentException("interpolator cannot be null");
		mInterpolator = interpolator;
		// Negative delays are clamped to 0, which leaves the wrapped interpolator unchanged.
		mDelayUntil = Math.max(0, when);
	}

	@Override
	public float getInterpolation(float input) {
		// Inputs before mDelayUntil give 0; the rest is rescaled to 0..1, e.g. with a delay of
		// 0.25 an input of 0.625 becomes (0.625-0.25)/0.75 = 0.5.
		if(input < mDelayUntil) {
			return(0);
		}
		
		// A delay of 1 gives a zero divisor at input 1, and float division by zero yields infinity
		// or NaN, not an exception.
		return(mInterpolator.getInterpolation((input-mDelayUntil)/(1-mDelayUntil)));
	}

}
