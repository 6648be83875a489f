/*
 * Records each status bar tint change after passing it to the library, so the current color and
 * alpha can be read back.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;

/**
 * The system bar tint manager of the SystemBarTint library, which also reports the status bar tint
 * color and alpha last set.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

	private final Activity mActivity;
	/**
	 * Until a setter runs, the getters report the library's default color and full opacity.
	 */
	private int mStatusBarColor = DEFAULT_TINT_COLOR;
	private float mStatusBarAlpha = 1.0f;

	public SystemBarTintManager(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public void setStatusBarTintColor(int color) {
		super.setStatusBarTintColor(color);
		mStatusBarColor = color;
	}

	@Override
	public void setStatusBarTintResource(int res) {
		super.setStatusBarTintResource(res);
		// The resource is resolved to a color value, so getStatusBarColor always returns a color,
		// never a resource id.
		mStatusBarColor = mActivity.getResources().getColor(res);
	}

	@Override
	public void setStatusBarAlpha(float alpha) {
		super.setStatusBarAlpha(alpha);
		mStatusBarAlpha = alpha;
	}

	public int getStatusBarColor() {
		return mStatusBarColor;
	}

	public float getStatusBarAlpha() {
		return mStatusBarAlpha;
	}
}
