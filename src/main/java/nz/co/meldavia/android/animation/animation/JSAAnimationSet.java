package nz.co.meldavia.android.animation.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import java.util.List;

/**
 * Reports start and end from its children's timing instead of its own, so the listener fires when
 * the children actually start and finish.
 */
public class JSAAnimationSet extends AnimationSet {

	protected Animation.AnimationListener mListener;
	
	private boolean mStarted;
	
	private boolean mEnded;
	
	/**
	 * Scratch transformation reused for each child animation.
	 * */
	private final Transformation temp = new Transformation();
	
	public JSAAnimationSet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSAAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}
	
	@Override
	public void setAnimationListener(AnimationListener listener) {
		super.setAnimationListener(listener);
		mListener = listener;
	}
	
	@Override
	public boolean hasStarted() {
		return mStarted;
	}
	
	@Override
	public boolean hasEnded() {
		return mEnded;
	}
	
	/**
	 * Children are walked last to first; each child is evaluated on every call, even after another
	 * has reported more frames, so all of them advance.
	 */
	@Override
	public boolean getTransformation(long currentTime, Transformation t) {
		List<Animation> children = getAnimations();
		int count = children.size();
		
		boolean more = false;		
		boolean started = false;
		boolean ended = true;		
		//The transformation contained in this AnimationSet is the
		//composition of the transformations of its enclosed animations,
		//applied in reverse order.
		t.clear();
		for (int i = count - 1; i >= 0; --i) {
			Animation a = children.get(i);
			// A child still waiting for its first frame is treated as starting now; its start
			// offset is added either way.
			long startTime = (a.getStartTime() == Animation.START_ON_FIRST_FRAME ? currentTime : a.getStartTime()) + a.getStartOffset();
			long endTime = startTime + a.getDuration();
			// A child contributes only inside its active window or when the matching fill flag
			// covers the time outside it.
			boolean applyBecauseOfFlag = (currentTime < startTime && a.getFillBefore())
					|| (currentTime >= startTime && currentTime <= endTime)
					|| (currentTime > endTime && a.getFillAfter());

			//Clear the temp here in order to get the correct transformation info
			temp.clear();
			if (a.getTransformation(currentTime, temp) || more) {
				//Once any of the animations has more transformations the
				//whole AnimationSet has more transformations.
				more = true;
			}
			if (applyBecauseOfFlag) {
				//Combine the temp transformation into the result.
				t.compose(temp);
			}
			
			if (started || a.hasStarted()) {
				started = true;
			}		
			// Ended stays true only if every child has ended; one running child makes the set
			// unfinished.
			if (ended && a.hasEnded()) {
				ended = true;
			} else {
				ended = false;
			}
		}
		
		if (started && !mStarted) {
			//Any of the animations has started; notify the listener once.
			if (mListener != null) {
				mListener.onAnimationStart(this);
			}
			mStarted = true;
		}		
		// Fires on any change, so if children end and then report not ended again, onAnimationEnd
		// runs a second time.
		if (ended != mEnded) {
			//The ended state of the included animations changed; notify the listener.
			if (mListener != null) {
				mListener.onAnimationEnd(this);
			}
			mEnded = ended;
		}
		
		return more;
	}
}
