/*
 * Converts between pixels and density independent pixels using the Context's display density, and
 * reads sizes from the theme and the default display. Pixel results from dips are rounded but dips
 * from pixels are not, so a round trip may not return the starting value.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Static helpers for display sizes and for converting between pixels and density independent pixels.
 */
public class JSADimensionUtil {

    /**
     * @return the dips in pixels, rounded
     */
    public static int getPixelsForDips(float dips, Context context) {
        // Example: 3 dips at density 1.5 give 4.5, which Math.round makes 5.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    public static float getDipsForPixels(float pixels, Context context) {
        // There is no rounding here: 5 pixels at density 1.5 give about 3.33 dips.
        return pixels / context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return the theme's {@code android:listPreferredItemHeight} in pixels
     */
    public static int getListPreferredItemHeight(Context context) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        // resolveAttribute follows references (true), and the int cast drops any fraction of the
        // dimension.
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    public static float getListPreferredItemHeightDips(Context context) {
        return getDipsForPixels(getListPreferredItemHeight(context), context);
    }

    /**
     * @return the width and height of the default display in pixels
     */
    public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(Context context) {
        final Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // Width is stored as A and height as B, which getDefaultDisplayWidth and
        // getDefaultDisplayHeight read back; each of those queries the display anew.
        return new JSATuple<>(size.x, size.y);
    }

    public static int getDefaultDisplayWidth(Context context) {
        return getDefaultDisplayDimensions(context).getA();
    }

    public static int getDefaultDisplayHeight(Context context) {
        return getDefaultDisplayDimensions(context).getB();
    }

    /**
     * @return the width of the screen in pixels, in the current orientation
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
