package nz.co.meldavia.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Gallery;

@Deprecated
public class JSAGalleryUtil {

    /**
     * Positions the thumbnails in a Gallery object to be left aligned instead of centered on the gallery
     *
     * @param activity The current activity
     * @param negativeThumbsInPixels The number of pixels (total including spacing) of thumbnails that should be hidden behind the left hand side of the screen when the gallery is fully scrolled to the left
     * @param paddingInDips The number of DIPs of padding on the left of this gallery view
     * @param gallery The gallery view you want to customise
     */
    public static void initialiseGalleryLeftAligned(Activity activity, int negativeThumbsInPixels, int paddingInDips, Gallery gallery) {
        // Fixes the spacing between thumbnails at 2 dips, regardless of any spacing set earlier.
        gallery.setSpacing(JSADimensionUtil.getPixelsForDips(2.0f, activity));

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int paddingInPixels = JSADimensionUtil.getPixelsForDips(paddingInDips, activity);
        // The negative margin shifts the gallery left so its centred first item appears at the
        // left edge. For example, width 480, negativeThumbsInPixels 100 and padding 10 px give
        // -(480 - 100 - 20) = -360.
        int leftMargin = -(screenWidth-negativeThumbsInPixels-(2*paddingInPixels));

        // This assumes the gallery's layout params are MarginLayoutParams, otherwise it throws
        // ClassCastException. The landscape and portrait branches apply the same margins.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        if(dm.widthPixels > dm.heightPixels) {
            mlp.setMargins(leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        } else {
            mlp.setMargins(leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        }
    }
}
