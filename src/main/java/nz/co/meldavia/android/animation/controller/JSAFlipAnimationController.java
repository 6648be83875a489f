/*
 * Builds a 3D flip between two views, or an in-place flip of one view when both arguments are the
 * same object, and swaps their visibility around it. For two views, getAnimations returns one
 * targetted animation per view: the first turns from 0 toward ±90 over half the duration, and the
 * second turns from the opposite angle back to 0 over the full duration. For one view, both halves
 * go into a single JSAAnimationSet on that view. The direction of each view's last in-place flip
 * is kept in a static map shared by every instance. The start and end callbacks show the first
 * view and then the second, but only in the two-view case.
 */
package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.animation.interpolator.JSADelayedInterpolator;
import nz.co.meldavia.android.util.JSAMapUtil;

public class JSAFlipAnimationController implements JSAAnimationController {
	/**
	 * Full flip length in milliseconds, as passed to Animation.setDuration; each half-flip takes
	 * half of it.
	 */
	protected static final long DEFAULT_DURATION = 1000L;
	
	/**
	 * Static, so all controllers share one record of the last curl direction per view; it is
	 * created lazily on the first in-place flip with a capacity argument of 10.
	 */
	protected static Map<Integer, Boolean> mLastInPlaceAnimationMap;
	
	protected long mDuration = DEFAULT_DURATION;
	
	/**
	 * When true, consecutive in-place flips of the same view alternate direction; when false,
	 * every in-place flip curls up.
	 */
	protected boolean mToggleInPlaceDirection;
	
	protected View mFirstView, mSecondView;
	
	/**
	 * Only the first two views are used; fewer than two throws ArrayIndexOutOfBoundsException, and
	 * passing the same View twice selects the in-place flip.
	 */
	public JSAFlipAnimationController(View... views) {
		mFirstView = views[0];
		mSecondView = views[1];
	}
	
	@Override
	public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> last) {
		// Identity comparison: the same View object in both slots means flip that one view in
		// place.
		if (mFirstView == mSecondView) { return getInPlaceAnimations(last); }
		
		List<JSATargettedAnimation> result = new ArrayList<JSATargettedAnimation>();
		boolean rightFlip = flipRight();
		
		//Animation for first (current) view
		View firstView = mFirstView;
		// The end angle's sign follows flipRight, -90 for a right flip and 90 otherwise; the pivot
		// is half the current width and height, so a view not yet laid out pivots at 0,0.
		Animation animation0 = new JSAFlip3d(0, rightFlip ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		// First half only: with the default 1000 ms this runs for 500 ms.
		animation0.setDuration(mDuration / 2);
		animation0.setInterpolator(new AccelerateInterpolator());
		result.add(new JSATargettedAnimation(animation0, firstView));

		//Animation for second view
		View secondView = mSecondView;			
		// Starts from the angle opposite to animation0's end (90 against -90) and returns to 0.
		Animation animation1 = new JSAFlip3d(rightFlip ? 90 : -90, 0, secondView.getWidth() / 2, secondView.getHeight() / 2);
		// Lasts the whole mDuration, twice animation0's length; with the default that is 1000 ms
		// against 500 ms.
		animation1.setDuration(mDuration);
		animation1.setInterpolator(new JSADelayedInterpolator(new DecelerateInterpolator(), 0.5f));
		result.add(new JSATargettedAnimation(animation1, secondView));
		
		return result;
	}
	
	protected List<JSATargettedAnimation> getInPlaceAnimations(List<JSATargettedAnimation> last) {		
		List<JSATargettedAnimation> result = new ArrayList<JSATargettedAnimation>();
		
		// Keyed by identity hash, so the map stores Integers rather than a reference to the View.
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
		mLastInPlaceAnimationMap.put(viewId, upcurl);
				
		// JSAAnimationSet derives start and end from its children and composes only the children
		// inside their active or fill window; false lets each flip keep its own interpolator.
		AnimationSet animationSet = new JSAAnimationSet(false);
		// JSAAnimationSet applies a child before its start only when that child's own
		// getFillBefore is true.
		animationSet.setFillBefore(false);
		
		View view = mFirstView;		
		// upcurl was decided above: with toggling off it is always true; with toggling on, it is
		// the opposite of the stored value, and a view never flipped before reads false and so
		// gets true.
		Animation flip0 = new JSAFlip3d(0, upcurl ? -90 : 90, view.getWidth() / 2, view.getHeight() / 2);
		flip0.setDuration(mDuration / 2);
		flip0.setInterpolator(new AccelerateInterpolator());
		animationSet.addAnimation(flip0);
		
		Animation flip1 = new JSAFlip3d(upcurl ? 90 : -90, 0, view.getWidth() / 2, view.getHeight() / 2);
		flip1.setDuration(mDuration / 2);
		flip1.setInterpolator(new DecelerateInterpolator());
		// The offset makes the second half begin as flip0 ends: with the default, flip0 runs 0–500
		// ms and flip1 runs 500–1000 ms.
		flip1.setStartOffset(mDuration / 2);
		animationSet.addAnimation(flip1);
		
		result.add(new JSATargettedAnimation(animationSet, view));
		return result;
	}
	
	/**
	 * The indexes are compared even when the two parents differ.
	 */
	protected boolean flipRight() {
		//Flip right when both views sit in ViewGroups and the first view
		//comes before the second in its parent; otherwise flip left.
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
		View firstView = mFirstView;
		View secondView = mSecondView;
		View view = animation.getTarget();
		
		// Reacts only to the first view's animation in the two-view case: it shows the first view
		// and hides the second before the flip.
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
		
		// When the first view's animation ends, the roles swap: the first view is hidden and the
		// second is shown.
		if (view == firstView && firstView != secondView) {
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds a controller with the default duration and with direction toggling off.
	 */
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... target) {
			return new JSAFlipAnimationController(target);
		}
	}
	
	public static final class DetailedBuilder implements
			JSAAnimationController.Builder {
		/**
		 * These settings are copied onto each controller built; the one-argument constructor
		 * leaves toggling false.
		 */
		protected long mDuration = DEFAULT_DURATION;
		
		protected boolean mToggleInPlaceDirection;
		
		/**
		 * Allow setting all options
		 * @param duration
		 * Time the whole flip animation takes
		 * @param toggleInPlaceDirection
		 * Whether to toggle flip direction on consecutive in-place animations
		 * 
		 * */
		public DetailedBuilder(long duration, boolean toggleInPlaceDirection) {
			mDuration = duration;
			mToggleInPlaceDirection = toggleInPlaceDirection;
		}
		/**
		 * @param duration
		 * Time the whole flip animation takes
		 * */
		public DetailedBuilder(long duration) {
			mDuration = duration;
		}
		
		@Override
		public JSAAnimationController build(View... target) {
			// Sets the protected fields directly after construction, so one builder can make many
			// controllers with the same settings.
			JSAFlipAnimationController animation = new JSAFlipAnimationController(target);
			animation.mDuration = mDuration;
			animation.mToggleInPlaceDirection = mToggleInPlaceDirection;
			return animation;
		}
	}
}
