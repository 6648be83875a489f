package uk.co.braratra.android.library.util;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;

public class SDIParallaxHelper implements AbsListView.OnScrollListener {

	private static final boolean DEBUG = false;

	private static final ArgbEvaluator COLOR_EVALUATOR = new ArgbEvaluator();

	private static final float CROSSOVER = 0.9f;

	private static final int TRANSITION_DURATION = 250;


	private final AppCompatActivity mActivity;

	private final SDITintHelper mTintHelper;
	private final ListView mListView;
	private final ImageView mImageView;
	private final View mFooterSpacer;
	private final View mActionBarShade;

	private ParallaxInterpolator<? super DrawableTarget> mStatusBarInterpolator;
	private ParallaxInterpolator<? super DrawableTarget> mActionBarInterpolator;
	private ParallaxInterpolator<ColorTarget> mToolbarItemInterpolator;
	private Interpolator mActionBarShadeInterpolator;

	private long mInitialScrollUptimeEnd;


	public SDIParallaxHelper(final AppCompatActivity activity, final SDITintHelper tintHelper,
	                         final ListView listView, final ImageView imageView, final View headerView,
	                         final View footerSpacerView, final View actionBarShadeView) {
		mActivity = activity;
		mTintHelper = tintHelper;
		mListView = listView;
		mImageView = imageView;
		mFooterSpacer = footerSpacerView;
		mActionBarShade = actionBarShadeView;

		final Interpolator accelerateShadeInterpolator = new AccelerateInterpolator(10.0f);

		setStatusBarInterpolator(new TransitionStatusBarInterpolator());
		setActionBarInterpolator(new TransitionActionBarInterpolator(mActivity));
		setToolbarItemInterpolator(new TransitionToolbarItemInterpolator(mActivity));
		mActionBarShadeInterpolator = accelerateShadeInterpolator;

		// Allow a very short time to perform the initial scroll
		mInitialScrollUptimeEnd = SystemClock.uptimeMillis() + 500L;

		// The header row reserves the full image height so list content starts beneath the image.
		headerView.getLayoutParams().height = getMaxImageHeight();

		mListView.setOnScrollListener(this);
		mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom,
			                           final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
				updateImageMatrix();
			}
		});

		// Adapter changes can move the footer, so the spacer is resized; the adapter must be set
		// before this helper is constructed.
		mListView.getAdapter().registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				updateFooterSpacerHeight();
			}

		});

		// Applies the current scroll state once so bars and image are correct before the first
		// scroll event.
		updateOnScroll(getListViewScrollPosition());
		updateImageMatrix();
		updateFooterSpacerHeight();

		attemptInitialScroll();
	}



// API //////////////////////////////////////////////////////////////////////////////////////////



	public final void setStatusBarInterpolator(final ParallaxInterpolator<? super DrawableTarget> interpolator) {
		// The outgoing interpolator is detached so its running animator stops writing to the tint
		// helper.
		if (mStatusBarInterpolator != null) {
			mStatusBarInterpolator.setTarget(null);
		}

		mStatusBarInterpolator = interpolator;
		// Setting a target on TransitionAlphaInterpolator also pushes its drawable, so this
		// replaces the status bar drawable immediately.
		mStatusBarInterpolator.setTarget(new DrawableTarget() {

			@Override
			public void setDrawable(final Drawable drawable) {
				mTintHelper.setStatusBarDrawable(drawable);
			}

			@Override
			public void setAlpha(final float alpha) {
				mTintHelper.setStatusBarAlpha(alpha);
			}

			@Override
			public void setColor(final int color) {
				mTintHelper.setStatusBarColor(color);
			}

		});
	}

	public final void setActionBarInterpolator(final ParallaxInterpolator<? super DrawableTarget> interpolator) {
		if (mActionBarInterpolator != null) {
			mActionBarInterpolator.setTarget(null);
		}

		mActionBarInterpolator = interpolator;
		mActionBarInterpolator.setTarget(new DrawableTarget() {

			@Override
			public void setDrawable(final Drawable drawable) {
				mTintHelper.setActionBarBackgroundDrawable(drawable);
			}

			@Override
			public void setAlpha(final float alpha) {
				mTintHelper.setActionBarBackgroundAlpha(alpha);
			}

			@Override
			public void setColor(final int color) {
				mTintHelper.setActionBarBackgroundColor(color);
			}

		});
	}

	public final void setToolbarItemInterpolator(final ParallaxInterpolator<ColorTarget> interpolator) {
		if (mToolbarItemInterpolator != null) {
			mToolbarItemInterpolator.setTarget(null);
		}

		mToolbarItemInterpolator = interpolator;
		mToolbarItemInterpolator.setTarget(new ColorTarget() {

			@Override
			public void setColor(final int color) {
				mTintHelper.setToolbarItemColor(color);
			}

		});
	}



// INTERNALS ////////////////////////////////////////////////////////////////////////////////////



	private void updateOnScroll(final int scrollPosition) {
		// Order is not significant here; each update reads the same scroll position independently.
		updateStatusBarOnScroll(scrollPosition);
		updateActionBarOnScroll(scrollPosition);
		updateActionBarShadeOnScroll(scrollPosition);
		updateImageOnScroll(scrollPosition);
		updateFooterSpacerHeight();
	}

	private void updateStatusBarOnScroll(final int scrollPosition) {
		final int toolbarTopOffset = mTintHelper.getToolbarTopOffset();
		final int startPosition = 0;
		// The range ends when the bottom of the image meets the bottom of the toolbar, e.g. 400 -
		// 24 - 56 = 320 px of scroll.
		final int endPosition = getMaxImageHeight() - toolbarTopOffset - mTintHelper.getActionBarHeight();

		// Update our active interpolator
		final float progress = Math.min((float) (scrollPosition - startPosition) / (float) (endPosition - startPosition), 1.0f);

		mStatusBarInterpolator.update(progress);
	}

	private void updateActionBarOnScroll(final int scrollPosition) {
		final int toolbarTopOffset = mTintHelper.getToolbarTopOffset();
		final int startPosition = 0;
		final int endPosition = getMaxImageHeight() - toolbarTopOffset - mTintHelper.getActionBarHeight();

		// Update both the actionbar and the toolbar items with the same progress
		final float progress = Math.min((float) (scrollPosition - startPosition) / (float) (endPosition - startPosition), 1.0f);

		mActionBarInterpolator.update(progress);
		mToolbarItemInterpolator.update(progress);
	}

	private void updateActionBarShadeOnScroll(final int scrollPosition) {
		if (mActionBarShade == null) {
			return;
		}

		final int toolbarTopOffset = mTintHelper.getToolbarTopOffset();
		final int startPosition = 0;
		final int endPosition = getMaxImageHeight() - toolbarTopOffset - mTintHelper.getActionBarHeight();

		final Resources resources = mActivity.getResources();

		final int shadeSize = (int) resources.getDimension(R.dimen.actionbar_shade_height);
		final float progress = Math.min((float) (scrollPosition - startPosition) / (float) (endPosition - startPosition), 1.0f);
		final float interpolatedProgress = mActionBarShadeInterpolator.getInterpolation(progress);

		// The accelerating curve keeps the shade near full height for most of the range, e.g.
		// progress 0.5 leaves it close to shadeSize, then collapses it quickly near the end.
		final int shadeHeight = (int)((1.0f - interpolatedProgress) * shadeSize);

		mActionBarShade.getLayoutParams().height = shadeHeight;
		mActionBarShade.requestLayout();
		// Hidden once the image has scrolled under the toolbar, so a zero-height shade does not
		// linger.
		mActionBarShade.setVisibility(scrollPosition < endPosition ? View.VISIBLE : View.GONE);
	}

	private void updateImageOnScroll(final int scrollPosition) {
		final int imageHeight = getMaxImageHeight();

		// Shrinks the image by the scrolled distance; MAX_VALUE scroll clamps to 0 and the view is
		// hidden.
		mImageView.getLayoutParams().height = Math.max(0, imageHeight - scrollPosition);
		mImageView.requestLayout();
		mImageView.setVisibility(scrollPosition >= imageHeight ? View.GONE : View.VISIBLE);
	}

	private void updateImageMatrix() {
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		final Matrix matrix = getScrollImageMatrix(mImageView);

		mImageView.setImageMatrix(matrix);
	}

	private Matrix getScrollImageMatrix(final ImageView view) {
		final Drawable drawable = view.getDrawable();
		// Returning null hands a null matrix to setImageMatrix, which ImageView treats as
		// identity.
		if (drawable == null) {
			return null;
		}

		// Get the intrinsic image size.
		final int intrinsicWidth = drawable.getIntrinsicWidth();
		final int intrinsicHeight = drawable.getIntrinsicHeight();

		// Get the padding inclusive view size, then make sure its non padding aware (by subtracting padding)
		final int targetWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		final int targetHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();

		// Calculate our scaling factor for the horizontal size
		final float xScale = targetWidth / (float) intrinsicWidth;

		// Get the current image matrix then scale the horizontal size to match the view bounds
		final Matrix originalMatrix = view.getImageMatrix();
		final Matrix matrix = new Matrix(originalMatrix);
		// setScale replaces any scale or translation copied from the current matrix, so the result
		// depends only on the sizes read here.
		matrix.setScale(xScale, xScale);

		// Now we want to calculate a proportional vertical offset for the image.
		final float intersectionRatio = 0.75f;

		// Apply the vertical offset to the current image matrix.
		// This shifts the image by three quarters of the difference between the view and scaled image heights.
		final int xOffset = 0;
		// Example: view 300 px high, image 400 px after scaling gives (300 - 400) * 0.75 = -75,
		// shifting the image up by 75 px; +0.5 rounds to nearest for positive values.
		final int yOffset = (int)((targetHeight - intrinsicHeight * xScale) * intersectionRatio + 0.5f);
		matrix.postTranslate(xOffset, yOffset);

		// Done
		return matrix;
	}

	private void updateFooterSpacerHeight() {
		// Layout params are null until the spacer is attached to a parent, so there is nothing to
		// size yet.
		if (mFooterSpacer.getLayoutParams() == null) {
			return;
		}

		// Get the required footer height
		final int requiredSpacerHeight = getFooterSpacerHeight();
		// Skipping an unchanged height avoids a requestLayout on every scroll event.
		if (mFooterSpacer.getLayoutParams().height == requiredSpacerHeight) {
			return;
		}

		mFooterSpacer.getLayoutParams().height = requiredSpacerHeight;
		mFooterSpacer.setVisibility(View.INVISIBLE);
		mFooterSpacer.requestLayout();
	}

	private int getFooterSpacerHeight() {

		// We want to remove the offset of the maximum image height since it will always be there
		// and has its own spacer.
		final int imageDepth = getMaxImageHeight() - getInitialImageHeight();

		// If the bottom of the footer is visible, just add our maximum image offset
		// And enough space to be able to scroll so our footer is at the top of the list
		final int firstPosition = mListView.getFirstVisiblePosition();
		final int scrollPosition = getListViewScrollPosition();
		final int lastPosition = mListView.getLastVisiblePosition();
		// The footer row is taken to be second from the end of the adapter, with the spacer as the
		// last row.
		final int footerPosition = mListView.getAdapter().getCount() - 2;

		// If the footer isn't visible, only the image offset is needed
		if (lastPosition < footerPosition) {
			return imageDepth;
		}

		// Otherwise the footer is at least partially visible
		// So we'll want to calculate how much extra spacer is required to scroll the footer to the bottom.
		// This is either our maximum image offset
		// Or the amount of scroll needed to get the footer to the bottom
		if (firstPosition > footerPosition) {
			return JSADimensionUtil.getDefaultDisplayHeight(mActivity);
		}

		// If the footer is the last view
		// Then we are able to scroll the footer to the bottom
		// To do this, we determine how much space would available after the footer
		// If you scroll it to the bottom, and remove that from the list height
		final View footerView = mListView.getChildAt(footerPosition - firstPosition);
		if (footerView == mFooterSpacer) {
			return JSADimensionUtil.getDefaultDisplayHeight(mActivity);
		}

		// The footer is visible, so is the divider
		final int footerBottomEdge;
		// Adding to MAX_VALUE would overflow to a negative number, so the edge is held at
		// MAX_VALUE instead.
		if (scrollPosition != Integer.MAX_VALUE) {
			footerBottomEdge = scrollPosition + footerView.getBottom();
		} else {
			footerBottomEdge = Integer.MAX_VALUE;
		}

		// Use the space extra space to calculate how much space we still need for imageview
		// Also add any required space to scroll the footer to the top of list
		final int requiredScrollSpace = imageDepth + (mListView.getHeight() - footerBottomEdge);
		return Math.max(0, requiredScrollSpace);
	}

	private int getInitialImageHeight() {
		return mActivity.getResources().getDimensionPixelSize(R.dimen.shop_release_header_height);
	}

	private int getMaxImageHeight() {
		final int initialHeight = getInitialImageHeight();

		return initialHeight;
	}

	private int getListViewScrollPosition() {

		// If the first visible item doesn't include the header, then we want to try and give it all the room it needs
		int scrollPosition;
		final int firstPosition = mListView.getFirstVisiblePosition();
		if (firstPosition != 0) {
			// MAX_VALUE marks "header fully off screen"; every progress calculation clamps it to 1
			// and callers must not add to it without checking.
			scrollPosition = Integer.MAX_VALUE;
		}

		// Else the header was visible
		// So lets return the top of the header view
		// This will usually be a negative height since its scrolled off the top
		else if (mListView.getChildCount() != 0) {
			final View headerView = mListView.getChildAt(0);
			scrollPosition = -headerView.getTop();
		}

		// Else we have no children at all (not sure if this can ever happen)
		else {
			scrollPosition = 0;
		}

		return scrollPosition;
	}

	private void attemptInitialScroll() {

		// Are we in the time limit to scroll once we know our images
		if (SystemClock.uptimeMillis() > mInitialScrollUptimeEnd) {
			return;
		}

		// Lets scroll so that ImageView is in its initial bounds
		final int scrollPositionToMatch = getMaxImageHeight() - getInitialImageHeight();
		scrollToInitialPosition();

		// Check the current scroll position
		final int scrollPosition = getListViewScrollPosition();
		if (scrollPosition == scrollPositionToMatch) {
			mInitialScrollUptimeEnd -= 100L;
		}
	}

	private void scrollToInitialPosition() {
		mListView.smoothScrollToPositionFromTop(0, -(getMaxImageHeight() - getInitialImageHeight()), 0);
	}






// LISTVIEW INTEGRATION /////////////////////////////////////////////////////////////////////////



	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {

	}

	@Override
	public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount,
	                     final int totalItemCount) {
		updateOnScroll(getListViewScrollPosition());
		attemptInitialScroll();
	}



// HELPER CLASSES //////////////////////////////////////////////////////////////////////////



	public static class SmoothColoredInterpolator implements ParallaxInterpolator<ColorTarget> {

		private ColorTarget mTarget;

		private final int mStartColor;
		private final int mEndColor;

		private final Interpolator mInterpolator;

		public SmoothColoredInterpolator(final int startColor, final int endColor) {
			this(startColor, endColor, null);
		}

		public SmoothColoredInterpolator(final int startColor, final int endColor, final Interpolator interpolator) {
			mStartColor = startColor;
			mEndColor = endColor;

			mInterpolator = interpolator;
		}

		@Override
		public void setTarget(final ColorTarget target) {
			mTarget = target;
		}

		@Override
		public void update(final float progress) {
			// Updates with no target are ignored, which lets a detached interpolator be reused
			// safely later.
			if (mTarget == null) {
				return;
			}

			final float interpolatedProgress = mInterpolator != null ? mInterpolator.getInterpolation(progress) : progress;

			final int currentColor = (Integer) COLOR_EVALUATOR.evaluate(interpolatedProgress,
					mStartColor, mEndColor);

			mTarget.setColor(currentColor);
		}

    }

	public static class TransitionColoredInterpolator implements ParallaxInterpolator<ColorTarget> {

		private ColorTarget mTarget;

		private final ValueAnimator mValueAnimator;

		private final int mStartColor;
		private final int mEndColor;
		private final float mCrossover;

		private boolean mShowingStart;

		public TransitionColoredInterpolator(final int startColor, final int endColor, final float crossover) {
			this(startColor, endColor, crossover, TRANSITION_DURATION);
		}

		public TransitionColoredInterpolator(final int startColor, final int endColor, final float crossover, final long duration) {
			mShowingStart = true;

			mStartColor = startColor;
			mEndColor = endColor;
			mCrossover = crossover;

			// Animated values go from end to start, which decides the meaning of start() and
			// reverse() in getColor.
			mValueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), mEndColor, mStartColor);
			mValueAnimator.setDuration(duration);
			mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(final ValueAnimator valueAnimator) {
					if (mTarget == null) {
						return;
					}

					mTarget.setColor((Integer) valueAnimator.getAnimatedValue());
				}
			});
		}

		@Override
		public void setTarget(final ColorTarget target) {
			mTarget = target;
		}

		@Override
		public void update(final float progress) {
			if (mTarget == null) {
				return;
			}

			mTarget.setColor(getColor(progress));
		}

		private int getColor(final float progress) {
			// Progress at or above the crossover shows the end color; with the default 0.9 the
			// switch happens once 90% of the image range has been scrolled.
			final boolean showStart = progress < mCrossover;
			final boolean continueTransition = showStart == mShowingStart;

			// If we're still transitioning, and we want to
			// Show the same thing, continue the current transition
			// Preventing multiple transitions
			if (mValueAnimator.isRunning() && continueTransition) {
				return (Integer) mValueAnimator.getAnimatedValue();
			}

			if (continueTransition) {
				return showStart ? mStartColor : mEndColor;
			}

			final int color;
			if (mValueAnimator.isRunning()) {
				color = (Integer) mValueAnimator.getAnimatedValue();
			} else {
				// The returned color is where the fade begins, so the first frame does not jump to
				// the new side before the animator's updates arrive.
				color = mShowingStart ? mStartColor : mEndColor;
			}

			// The animator runs from end to start, so start() fades toward the start color and
			// reverse() toward the end color; reversing a running animation turns it around from
			// its current value.
			if (mValueAnimator.isRunning()) {
				mValueAnimator.reverse();
			} else if (showStart) {
				mValueAnimator.start();
			} else {
				mValueAnimator.reverse();
			}

			mShowingStart = showStart;
			return color;
		}

	}

    public static final class SmoothStatusBarInterpolator extends SmoothColoredInterpolator {

        private static final int START_COLOR = 0x3300FF00;
        private static final int END_COLOR = 0xFFFF0000;

        public SmoothStatusBarInterpolator() {
            this(null);
        }

        public SmoothStatusBarInterpolator(final Interpolator interpolator) {
            super(START_COLOR, END_COLOR, interpolator);
        }

    }

    public static final class SmoothActionBarInterpolator extends SmoothColoredInterpolator {

        public SmoothActionBarInterpolator(final Context context) {
            this(context, null);
        }

        public SmoothActionBarInterpolator(final Context context, final Interpolator interpolator) {
            // Start from the fully transparent version of the themed colour
            super(getThemedColor(context) & 0x00ffffff, getThemedColor(context), interpolator);
        }

        private static int getThemedColor(final Context context) {
            return context.getResources().getColor(
                    JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_actionbar_background).resourceId
            );
        }

    }

    public static final class SmoothToolbarItemInterpolator extends SmoothColoredInterpolator {

        private static final int START_COLOR = Color.WHITE;

        public SmoothToolbarItemInterpolator(final Context context) {
            this(context, null);
        }

        public SmoothToolbarItemInterpolator(final Context context, final Interpolator interpolator) {
            super(START_COLOR, getThemedColor(context), interpolator);
        }

        private static int getThemedColor(final Context context) {
            return context.getResources().getColor(
                    JSAResourceUtil.resolveThemeAttribute(context,
                            uk.co.braratra.android.library.R.attr.sdi_toolbar_icon_tint).resourceId
            );
        }

    }

	public static class TransitionAlphaInterpolator implements ParallaxInterpolator<DrawableTarget> {

		private DrawableTarget mTarget;

		private final Drawable mDrawable;
		private final ValueAnimator mValueAnimator;

		private final float mStartAlpha;
		private final float mEndAlpha;
		private final float mCrossover;

		private boolean mShowingStart;

		public TransitionAlphaInterpolator(final Drawable drawable, final float startAlpha, final float endAlpha,
		                                   final float crossover) {
			this(drawable, startAlpha, endAlpha, crossover, TRANSITION_DURATION);
		}

		public TransitionAlphaInterpolator(final Drawable drawable, final float startAlpha, final float endAlpha,
		                                   final float crossover, final long duration) {
			mShowingStart = true;

			mDrawable = drawable;
			mStartAlpha = startAlpha;
			mEndAlpha = endAlpha;
			mCrossover = crossover;

			mValueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), mEndAlpha, mStartAlpha);
			mValueAnimator.setDuration(duration);
			mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(final ValueAnimator valueAnimator) {
					if (mTarget == null) {
						return;
					}

					mTarget.setAlpha((Float) valueAnimator.getAnimatedValue());
				}
			});
		}

		@Override
		public void setTarget(final DrawableTarget target) {
			mTarget = target;
			// The drawable is handed over on attach, so alpha changes apply to it; a null target
			// keeps nothing.
			if (mTarget != null) {
				mTarget.setDrawable(mDrawable);
			}
		}

		@Override
		public void update(final float progress) {
			if (mTarget == null) {
				return;
			}

			mTarget.setAlpha(getAlpha(progress));
		}

		private float getAlpha(final float progress) {
			final boolean showStart = progress < mCrossover;
			final boolean continueTransition = showStart == mShowingStart;

			// If we're still transitioning, and we want to
			// Show the same thing, continue the current transition
			// Preventing multiple transitions
			if (mValueAnimator.isRunning() && continueTransition) {
				return (Float) mValueAnimator.getAnimatedValue();
			}

			if (continueTransition) {
				return showStart
						? mStartAlpha
						: mEndAlpha;
			}

			final float alpha;
			if (mValueAnimator.isRunning()) {
				alpha = (Float) mValueAnimator.getAnimatedValue();
			} else {
				alpha = mShowingStart ? mStartAlpha : mEndAlpha;
			}

			// The animator runs from end alpha to start alpha, so start() fades back toward the
			// start alpha and reverse() toward the end alpha.
			if (mValueAnimator.isRunning()) {
				mValueAnimator.reverse();
			} else if (showStart) {
				mValueAnimator.start();
			} else {
				mValueAnimator.reverse();
			}

			mShowingStart = showStart;
			return alpha;
		}

	}







	public static final class TransitionStatusBarInterpolator extends TransitionColoredInterpolator {

		private static final int START_COLOR = 0x33181F20;
		private static final int END_COLOR = 0xFF181F20;

		public TransitionStatusBarInterpolator() {
			this(CROSSOVER);
		}

		public TransitionStatusBarInterpolator(final float crossover) {
			super(START_COLOR, END_COLOR, crossover);
		}

	}

	public static final class TransitionActionBarInterpolator extends TransitionAlphaInterpolator {

		public TransitionActionBarInterpolator(final Context context) {
			this(context, CROSSOVER);
		}

		public TransitionActionBarInterpolator(final Context context, final float crossover) {
			super(getThemedDrawable(context), 0.0f, 1.0f, crossover);
		}

		private static Drawable getThemedDrawable(final Context context) {
			return
				context.getResources().getDrawable(
						JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_actionbar_background_drawable).resourceId
				);
		}

	}

	public static final class TransitionToolbarItemInterpolator extends TransitionColoredInterpolator {

		private static final int START_COLOR = Color.WHITE;

		public TransitionToolbarItemInterpolator(final Context context) {
			this(context, CROSSOVER);
		}

		public TransitionToolbarItemInterpolator(final Context context, final float crossover) {
			super(START_COLOR, getThemedColor(context), crossover);
		}

		private static int getThemedColor(final Context context) {
			return context.getResources().getColor(
					JSAResourceUtil.resolveThemeAttribute(context,
							uk.co.braratra.android.library.R.attr.sdi_toolbar_icon_tint).resourceId
			);
		}

	}








	/**
	 * A drawable target must also accept a plain color, so a colored interpolator can drive it.
	 */
	public interface DrawableTarget extends ColorTarget {

		void setDrawable(final Drawable drawable);

		void setAlpha(final float alpha);

	}

	public interface ColorTarget {

		void setColor(final int color);

	}

	/**
	 * Progress is normally 0 to 1, but callers may pass negative values while the header is
	 * overscrolled.
	 */
	public interface ParallaxInterpolator<T> {

		void setTarget(final T target);

		void update(final float progress);

	}

}
