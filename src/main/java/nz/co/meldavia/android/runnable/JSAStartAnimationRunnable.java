package nz.co.meldavia.android.runnable;

import android.view.View;
import android.view.animation.Animation;

/**
 * <p>A simple runnable that will start the given animation on the given view.</p>
 */
public class JSAStartAnimationRunnable implements Runnable {
	private Animation animation;
	private View view;

	public JSAStartAnimationRunnable(View view, Animation animation) {
		this.view = view;
		this.animation = animation;
	}
	
	@Override
	public void run() {
		// view must be set before run is called.
		this.view.startAnimation(animation);
	}
}
