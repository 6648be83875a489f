package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.util.JSAMapUtil;

/**
 * Like the flip controller, but each view shrinks while it turns away and grows back after turning
 * in.
 */
public class JSAFlipZoomAnimationController implements JSAAnimationController {
	protected static final long DEFAULT_DURATION = 1000L;
	
	/**
	 * 0.75 means the view shrinks to three quarters of its size.
	 */
	protected static final float DEFAULT_ZOOM_DOWN_TO_LEVEL = 0.75f;
	
	/**
	 * Fraction of the zoom time that overlaps the flip; zero means flip and zoom each take a
	 * quarter, one-quarter apart.
	 */
	protected static final double DEFAULT_ZOOM_FLIP_OVERLAP = 0.75;
	
	protected static Map<Integer, Boolean> mLastInPlaceAnimationMap;
	
	protected long mDuration = DEFAULT_DURATION;
	
	protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
	
	protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
	
	protected boolean mToggleInPlaceDirection;
	
	protected View mFirstView, mSecondView;
	
	public JSAFlipZoomAnimationController(View... views) {
		mFirstView = views[0];
		mSecondView = views[1];
	}
	
	@Override
	public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> l) {
		if (mFirstView == mSecondView) { return getInPlaceAnimations(l); }
		
		List<JSATargettedAnimation> result = new ArrayList<JSATargettedAnimation>();
		boolean rightFlip = flipRight();
		
		// Each segment lasts a quarter plus the overlap share; with 1000 ms and 0.75 that is 250 +
		// 187 = 437 ms.
		long flip0Duration = mDuration / 4 + (long) (mDuration / 4 * mZoomFlipOverlap);
		// Flip starts after the non-overlapping part of the zoom: 250 × 0.25 = 62 ms with
		// defaults.
		long flip0StartOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap));
		
		//Animation for first view
		View firstView = mFirstView;
		// Shared interpolator replaces any set on the children, so all pieces accelerate together.
		AnimationSet animationSet0 = new AnimationSet(true);		
		animationSet0.setInterpolator(new AccelerateInterpolator());
		result.add(new JSATargettedAnimation(animationSet0, firstView));
		
		Animation zoomDown0 = new ScaleAnimation(1, mZoomDownToLevel, 1, mZoomDownToLevel, firstView.getWidth() / 2,
				firstView.getHeight() / 2);
		zoomDown0.setDuration(flip0Duration);
		animationSet0.addAnimation(zoomDown0);
		
		Animation flip0 = new JSAFlip3d(0, rightFlip ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip0.setDuration(flip0Duration);
		flip0.setStartOffset(flip0StartOffset);
		animationSet0.addAnimation(flip0);
		
		//Animation for second view
		View secondView = mSecondView;
		AnimationSet animationSet1 = new AnimationSet(true);
		animationSet1.setInterpolator(new DecelerateInterpolator());
		// The second view starts at half time, after the first has zoomed and turned away.
		animationSet1.setStartOffset(mDuration / 2);
		result.add(new JSATargettedAnimation(animationSet1, secondView));
		
		Animation flip1 = new JSAFlip3d(rightFlip ? 90 : -90, 0, secondView.getWidth() / 2, secondView.getHeight() / 2);
		flip1.setDuration(flip0Duration);
		animationSet1.addAnimation(flip1);
		
		// Reverse order to the first view: turn in at once, then grow after the same offset.
		Animation zoomDown1 = new ScaleAnimation(mZoomDownToLevel, 1,
				mZoomDownToLevel, 1, secondView.getWidth() / 2, secondView.getHeight() / 2);
		zoomDown1.setDuration(flip0Duration);
		zoomDown1.setStartOffset(flip0StartOffset);
		animationSet1.addAnimation(zoomDown1);
		
		return result;
	}
	
	protected List<JSATargettedAnimation> getInPlaceAnimations(List<JSATargettedAnimation> last) {		
		List<JSATargettedAnimation> result = new ArrayList<JSATargettedAnimation>();
		
		int viewId = System.identityHashCode(mFirstView);		
		if (mLastInPlaceAnimationMap == null) {
			mLastInPlaceAnimationMap = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
		}
		//Get whether true upcurl last time
		boolean lastUpcurl = mLastInPlaceAnimationMap.containsKey(viewId) ? mLastInPlaceAnimationMap.get(viewId) : false;			
		//If the last animation played same direction and we want to toggle, change to opposite
		//Whether curling up this time
		boolean upcurl = !mToggleInPlaceDirection || !lastUpcurl;
		//Save for next time
		mLastInPlaceAnimationMap.put(System.identityHashCode(mFirstView), upcurl);
		
		long flip0Duration = mDuration / 4 + (long) (mDuration / 4 * mZoomFlipOverlap);
		long flip0StartOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap));
		
		AnimationSet animationSet = new JSAAnimationSet(false);
		animationSet.setFillBefore(false);
		View view = mFirstView;
		
		Animation zoomDown0 = new ScaleAnimation(1, mZoomDownToLevel, 1, mZoomDownToLevel,
				view.getWidth() / 2, view.getHeight() / 2);
		zoomDown0.setInterpolator(new AccelerateInterpolator());
		zoomDown0.setDuration(flip0Duration);
		// Keeps the shrunken scale after the zoom ends so the view stays small through both flips.
		zoomDown0.setFillAfter(true);
		animationSet.addAnimation(zoomDown0);
		
		Animation flip0 = new JSAFlip3d(0, upcurl ? -90 : 90, view.getWidth() / 2, view.getHeight() / 2);
		flip0.setInterpolator(new AccelerateInterpolator());
		flip0.setDuration(flip0Duration);
		flip0.setStartOffset(flip0StartOffset);
		animationSet.addAnimation(flip0);
		
		Animation flip1 = new JSAFlip3d(upcurl ? 90 : -90, 0, view.getWidth() / 2, view.getHeight() / 2);
		flip1.setInterpolator(new DecelerateInterpolator());
		flip1.setDuration(flip0Duration);
		flip1.setStartOffset(mDuration / 2);
		animationSet.addAnimation(flip1);
		
		Animation zoomDown1 = new ScaleAnimation(mZoomDownToLevel, 1, mZoomDownToLevel, 1,
				view.getWidth() / 2, view.getHeight() / 2);
		zoomDown1.setInterpolator(new DecelerateInterpolator());
		zoomDown1.setDuration(flip0Duration);
		// With defaults begins at 500 + 62 = 562 ms, after the view has turned back in part way.
		zoomDown1.setStartOffset(mDuration / 2 + flip0StartOffset);
		// Holds full size at the end instead of snapping back to the shrunk scale.
		zoomDown1.setFillAfter(true);
		animationSet.addAnimation(zoomDown1);
		
		// Index 0 is zoomDown0, the first animation added; this swaps its fill so the two scale
		// steps do not both apply at once.
		FunctionalAnimation jumpAnimation = new FunctionalAnimation(animationSet.getAnimations().get(0), zoomDown1);
		// Same length as zoomDown0 and no offset, so the swap happens when zoomDown0 finishes.
		jumpAnimation.setDuration(flip0Duration);
		animationSet.addAnimation(jumpAnimation);
		
		result.add(new JSATargettedAnimation(animationSet, view));
		
		return result;
	}
	
	/**
	 * Determine whether the first view comes before the second view in its parent.
	 * If so return true.
	 * */
	protected boolean flipRight() {
		//Both views must sit in ViewGroups; otherwise flip left.
		boolean rightFlip = false;
		 
		if (mFirstView.getParent() instanceof ViewGroup
				&& mSecondView.getParent() instanceof ViewGroup) {
			ViewGroup firstParent = (ViewGroup) mFirstView.getParent();
			ViewGroup secondParent = (ViewGroup) mSecondView.getParent();
			
			rightFlip = firstParent.indexOfChild(mFirstView) 
					< secondParent.indexOfChild(mSecondView);
		}
		
		return rightFlip;
	}
	
	@Override
	public boolean allowInterruptions() {
		return false;
	}
	
	@Override
	public void onAnimationStart(JSATargettedAnimation animation, List<JSATargettedAnimation> remaining) {
		//Display correct image
		View firstView = mFirstView;
		View secondView = mSecondView;
		View view = animation.getTarget();
		
		if (view == firstView && firstView != secondView) {
			secondView.setVisibility(View.INVISIBLE);
			firstView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationRepeat(JSATargettedAnimation animation, List<JSATargettedAnimation> remaining) {
		//Do nothing
	}
	
	@Override
	public void onAnimationEnd(JSATargettedAnimation animation, List<JSATargettedAnimation> remaining) {
		View firstView = mFirstView;
		View secondView = mSecondView;
		View view = animation.getTarget();
		
		if (view == firstView && firstView != secondView) {
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.VISIBLE);
		}
	}
	
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... target) {
			return new JSAFlipZoomAnimationController(target);
		}
	}
	
	/**
	 * Not final unlike the flip controller's builder, so it can be subclassed.
	 */
	public static class DetailedBuilder implements
			JSAAnimationController.Builder {
		protected long mDuration = DEFAULT_DURATION;
		
		protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
		
		protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
		
		protected boolean mToggleInPlaceDirection;
		
		/**
		 * Allow setting all options
		 * @param duration
		 * Time zoom down and flip are to take over whole animation
		 * @param zoomDownToLevel
		 * Scale the view zooms to after zooming down (1 - equal in size to source,
		 * 0.5 - Half the size).
		 * @param zoomFlipOverlap
		 * How much the zoom and the flip overlap.
		 * @param toggleInPlaceDirection
		 * Whether to toggle flip direction on consecutive in-place animations
		 * 
		 * */
		public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap, boolean toggleInPlaceDirection) {
			mDuration = duration;
			mZoomDownToLevel = zoomDownToLevel;
			mZoomFlipOverlap = zoomFlipOverlap;
			mToggleInPlaceDirection = toggleInPlaceDirection;
		}
		/**
		 * @param duration
		 * Time zoom down and flip are to take over whole animation
		 * @param zoomDownToLevel
		 * Scale the view zooms to after zooming down (1 - equal in size to source,
		 * 0.5 - Half the size).
		 * @param zoomFlipOverlap
		 * How much the zoom and the flip overlap.
		 * 
		 * */
		public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap) {
			mDuration = duration;
			mZoomDownToLevel = zoomDownToLevel;
			mZoomFlipOverlap = zoomFlipOverlap;
		}
		/**
		 * @param duration
		 * Time zoom down and flip are to take over whole animation
		 * */
		public DetailedBuilder(long duration) {
			mDuration = duration;
		}
		
		@Override
		public JSAAnimationController build(View... target) {
			JSAFlipZoomAnimationController animation = new JSAFlipZoomAnimationController(target);
			animation.mDuration = mDuration;
			animation.mZoomDownToLevel = mZoomDownToLevel;
			animation.mZoomFlipOverlap = mZoomFlipOverlap;
			animation.mToggleInPlaceDirection = mToggleInPlaceDirection;
			return animation;
		}
	}
	
	/**
	 * When finished, stops the first animation filling after and lets
	 * the second animation fill before.
	 * */
	public static class FunctionalAnimation extends Animation {		
		/**
		 * Changes fill flags on the given animations as a side effect; it applies no
		 * transformation itself.
		 */
		protected Animation mAnimation1, mAnimation2;
		
		public FunctionalAnimation(Animation animation1, Animation animation2) {
			mAnimation1 = animation1;
			mAnimation2 = animation2;
		}
		
		@Override
		protected void applyTransformation(
				float interpolatedTime, Transformation t) {
			// Acts only on the final frame; an interpolator that never returns exactly 1 stops the
			// swap from happening.
			if (interpolatedTime != 1) { return; }
			
			mAnimation1.setFillAfter(false);
			mAnimation2.setFillBefore(true);
		}
	}
}
