/*
 * Abstract pager adapter that links zoomable image pages to a pager whose paging can be turned
 * off. Its default zoom listener disables paging while a horizontal gesture runs on the page being
 * shown and enables it again when the gesture ends. On each size change it resets the view's scale
 * from its initial scale factor, with a ceiling of that factor times the maximum zoom.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;
import nz.co.meldavia.android.widget.JSAZoomImageView;

/**
 * <b>JSAPageEnabledPagerAdapter is deprecated.</b>
 * 
 */
@Deprecated
public abstract class JSAPageEnabledPagerAdapter extends JSAPagerAdapter {
	/**
	 * Multiplier on the initial scale giving the highest scale; with an initial scale of 0.5 the
	 * ceiling is 1.5.
	 */
	private static final float DEFAULT_MAX_ZOOM_FACTOR = 3.0f;
	
	private JSAPageEnabledViewPager mViewPager;
	private Context mContext;
	private float mMaxZoomFactor;
	
	public JSAPageEnabledPagerAdapter(Context context, JSAPageEnabledViewPager viewPager) {
		this(context, viewPager, DEFAULT_MAX_ZOOM_FACTOR);
	}
	
	public JSAPageEnabledPagerAdapter(Context context, JSAPageEnabledViewPager viewPager, float maxZoomFactor) {
		mContext = context;
		mViewPager = viewPager;
		mMaxZoomFactor = maxZoomFactor;
	}
	
	/**
	 * Gestures on pages other than the current one are ignored, so an off-screen page cannot lock
	 * or unlock paging.
	 */
	protected void isInProgressChangeHandler(int position, boolean isInProgress) {
		if (mViewPager.getCurrentItem() != position) {
			return;
		}
		
		mViewPager.setPagingEnabled(!isInProgress);
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public JSAPageEnabledViewPager getViewPager() {
		return mViewPager;
	}
	
	protected JSAZoomImageView.ZoomImageViewListener buildDefaultZoomImageViewListener(final JSAZoomImageView zoomImageView, final int position) {
		return buildDefaultZoomImageViewListener(zoomImageView, position, mMaxZoomFactor);
	}
		
	/**
	 * Example: an initial scale of 2 with maxZoomFactor 3 passes 2, 2 and 6 to setScaleFactor.
	 */
	protected JSAZoomImageView.ZoomImageViewListener buildDefaultZoomImageViewListener(final JSAZoomImageView zoomImageView, final int position, final float maxZoomFactor) {
		return new JSAZoomImageView.ZoomImageViewListener() {
			@Override
			public void onIsGestureInProgressHorizontalChange(boolean isInProgress) {
				isInProgressChangeHandler(position, isInProgress);
			}

			@Override
			public boolean onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
				/**
				 * Make sure to set the initial and minimum scale factor when the size of
				 * the view changes.
				 */
				zoomImageView.setScaleFactor(zoomImageView.getInitialScaleFactor(), zoomImageView.getInitialScaleFactor(), zoomImageView.getInitialScaleFactor() * maxZoomFactor);
				
				return true;
			}

			@Override
			public void onIsGestureInProgressChange(boolean isInProgress) { }

			@Override
			public void onIsGestureInProgressVerticalChange(
					boolean isInProgress) {
			}
		};
	}
}
