/*
 * Remembers the last drawable passed to setRemoteIndicatorDrawable and returns it from
 * getRemoteIndicator, so a caller can tint it like the other action icons.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

/**
 * A {@link MediaRouteButton} that hands out its remote indicator drawable, so a toolbar tint can
 * colour it like the other action icons.
 */
public class ThemeableMediaRouteButton extends MediaRouteButton {

	private Drawable mRemoteIndicator;

	public ThemeableMediaRouteButton(Context context) {
		super(context);
	}

	public ThemeableMediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThemeableMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setRemoteIndicatorDrawable(Drawable d) {
		// Stored before the super call, so the getter returns the same object the button draws.
		mRemoteIndicator = d;
		super.setRemoteIndicatorDrawable(d);
	}

	/**
	 * The drawable shown as the remote indicator, or null if none was set.
	 */
	public Drawable getRemoteIndicator() {
		return mRemoteIndicator;
	}

}
