/*
 * Pairs an Android Animation with the View it should run on; the constructor routes both values
 * through the setters, and neither value is checked for null.
 */
package nz.co.meldavia.android.animation;

import android.view.View;
import android.view.animation.Animation;

public class JSATargettedAnimation {
	
	private Animation mAnimation;
	
	private View mTarget;
	
	public JSATargettedAnimation(Animation animation, View target) {
		setAnimation(animation);
		setTarget(target);
	}
	
	public Animation getAnimation() {
		return mAnimation;
	}
	
	public View getTarget() {
		return mTarget;
	}
	
	public void setAnimation(Animation animation) {
		mAnimation = animation;
	}
	
	public void setTarget(View target) {
		mTarget = target;
	}
	
}
