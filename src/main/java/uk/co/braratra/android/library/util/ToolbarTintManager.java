/*
 * Reads colors from the theme of the context given at construction and applies them to drawables
 * and menu icons.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints toolbar and row icons with colors of the context's theme.
 */
public class ToolbarTintManager {

	private final Context mContext;

	public ToolbarTintManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns the color of a theme attribute.
	 */
	public int getThemeAttrColor(int attr) {
		final TypedArray array = mContext.obtainStyledAttributes(new int[] { attr });
		try {
			// Returns 0, fully transparent, when the theme lacks the attribute.
			return array.getColor(0, 0);
		} finally {
			// Recycled in finally, since a TypedArray must be handed back even when reading
			// throws.
			array.recycle();
		}
	}

	/**
	 * Returns the color of a theme attribute with the given alpha, from 0 to 1.
	 */
	public int getThemeAttrColor(int attr, float alpha) {
		final int color = getThemeAttrColor(attr);
		// Scales the color's own alpha: 255 with alpha 0.5 rounds 127.5 up to 128. Red, green and
		// blue are kept.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	public void tintDrawable(Drawable drawable, int color) {
		// mutate() keeps the filter off other drawables that share this one's state, such as the
		// same icon elsewhere. SRC_IN keeps the drawable's shape and replaces its colors.
		drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Tints the icons of every item of the menu.
	 */
	public void tintMenu(Menu menu, int color) {
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			// Items without an icon are skipped, and items inside submenus are not visited.
			if (item.getIcon() != null) {
				tintDrawable(item.getIcon(), color);
			}
		}
	}
}
