/*
 * Tints an AppCompat activity's status bar, action bar background and toolbar icons. A
 * SystemBarTintManager draws the status bar colour, and a ToolbarTintManager resolves theme
 * colours and tints menus. colorizeToolbar applies a colour filter directly to the views inside a
 * Toolbar. When no Toolbar is given, the icon tint is kept in mToolbarTintColor and applied only
 * when the activity calls onPrepareOptionsMenu after invalidateOptionsMenu. Status bar
 * translucency is read once from the theme and the window at construction.
 */
package uk.co.braratra.android.library.util;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.ThemeableMediaRouteButton;

public class SDITintHelper {

    /**
     * Indexes into the attrs array built in isStatusBarTranslucent; they must follow that array's
     * order.
     */
    private static final int WINDOW_TRANSLUCENT_STATUS = 0;
    private static final int WINDOW_DRAWS_SYSTEM_BAR_BACKGROUND = 1;

    private final Toolbar mToolbar;
    private final SystemBarTintManager mSystemBarTintManager;
    private final ToolbarTintManager mToolbarTintManager;
    /**
     * Fixed at construction, so isStatusBarTranslucent() does not see later changes to the window
     * flags.
     */
    private boolean mStatusBarTranslucent;
    /**
     * Shared by both toolbar tint setters and onPrepareOptionsMenu; it is null until a tint is
     * first set, and while null, menus stay untinted.
     */
    private ColorDrawable mToolbarTintColor;
    /**
     * Remembered so setActionBarBackgroundAlpha can change the alpha of the drawable currently
     * shown.
     */
    private Drawable mActionBarBackgroundDrawable;
    private final AppCompatActivity mActivity;
    /**
     * Created lazily on the first interpolateColors call and reused after that.
     */
    private ArgbEvaluator mArgbEvaluator;

    public SDITintHelper(final AppCompatActivity activity) {
        this(activity, null);
    }

    public SDITintHelper(final AppCompatActivity activity, final Toolbar toolbar) {
        mActivity = activity;
        mToolbar = toolbar;

        // Setup system bar tint manger
        mSystemBarTintManager = new SystemBarTintManager(activity);
        // The initial status bar colour comes from the theme's sdi_statusbar_background attribute,
        // and tinting is enabled straight away.
        mSystemBarTintManager.setStatusBarTintResource(JSAResourceUtil
                .resolveThemeAttribute(activity, R.attr.sdi_statusbar_background).resourceId);
        mSystemBarTintManager.setStatusBarTintEnabled(true);

        // Set up tool bar tint manager
        mToolbarTintManager = new ToolbarTintManager(activity);

        // Store whether or not the status bar is translucent
        mStatusBarTranslucent = isStatusBarTranslucent(activity);
    }

    public void setActionBarBackgroundDrawable(final Drawable drawable) {
        // getSupportActionBar() must be non-null here, so the activity needs an action bar or a
        // support toolbar set as one.
        mActivity.getSupportActionBar().setBackgroundDrawable(drawable);
        mActionBarBackgroundDrawable = drawable;
    }

    public void setActionBarBackgroundColor(final int color) {
        setActionBarBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Sets the alpha of the action bar drawable
     *
     * @param alpha the new alpha, from 0 to 1
     */
    public void setActionBarBackgroundAlpha(final float alpha) {
        // With no drawable yet, one is built from the theme's sdi_actionbar_background colour;
        // setActionBarBackgroundDrawable also stores it, so the next line has a target.
        if (mActionBarBackgroundDrawable == null) {
            setActionBarBackgroundDrawable(new ColorDrawable(
                    mActivity.getResources().getColor(
                            JSAResourceUtil.resolveThemeAttribute(mActivity,
                                    R.attr.sdi_actionbar_background).resourceId)));
        }
        // Alpha 0..1 maps to 0..255 by truncation; for example, 0.5 gives 127 and 1.0 gives 255.
        mActionBarBackgroundDrawable.setAlpha((int) (alpha * 255.0f));
    }

    public void setStatusBarColor(int color) {
        // Each status bar setter re-enables tinting, so the new colour, drawable or alpha shows
        // even if tinting had been switched off.
        mSystemBarTintManager.setStatusBarTintEnabled(true);
        mSystemBarTintManager.setStatusBarTintColor(color);
    }

    public void setStatusBarDrawable(final Drawable drawable) {
        mSystemBarTintManager.setStatusBarTintEnabled(true);
        mSystemBarTintManager.setStatusBarTintDrawable(drawable);
    }

    /**
     * Sets the status bar alpha
     *
     * @param alpha the alpha value, in the range 0 to 1
     */
    public void setStatusBarAlpha(final float alpha) {
        mSystemBarTintManager.setStatusBarTintEnabled(true);
        mSystemBarTintManager.setStatusBarAlpha(alpha);
    }

    /**
     * Sets the color used for tinting the icons in the toolbar
     *
     * @param color the color to set to the tint
     */
    public void setToolbarItemColor(final int color) {
        // One ColorDrawable is reused so that setToolbarItemAlpha and onPrepareOptionsMenu read
        // the same object.
        if (mToolbarTintColor == null) {
            mToolbarTintColor = new ColorDrawable(color);
        } else {
            mToolbarTintColor.setColor(color);
        }

        // With a toolbar, its views are recoloured directly; without one, the menu is rebuilt so
        // onPrepareOptionsMenu can apply the tint, which relies on the activity forwarding that
        // callback here.
        if (mToolbar != null) {
            colorizeToolbar(mToolbar, color, mActivity);
        } else {
            mActivity.invalidateOptionsMenu();
        }
    }

    public void setToolbarItemAlpha(final float alpha) {
        if (mToolbarTintColor == null) {
            // If no colour has been set yet, the alpha is applied to the theme's
            // sdi_toolbar_icon_tint colour.
            mToolbarTintColor = new ColorDrawable(mToolbarTintManager
                    .getThemeAttrColor(uk.co.braratra.android.library.R.attr.sdi_toolbar_icon_tint));
        }
        // getColor then returns the colour with this alpha applied; for example, alpha 0.5 on
        // opaque white gives about half-transparent white.
        mToolbarTintColor.setAlpha((int) (alpha * 255.0f));

        if (mToolbar != null) {
            colorizeToolbar(mToolbar, mToolbarTintColor.getColor(), mActivity);
        } else {
            mActivity.invalidateOptionsMenu();
        }
    }

    public void onPrepareOptionsMenu(final Menu menu) {
        // Nothing is done until a toolbar tint has been set, leaving menus with their own colours.
        if (mToolbarTintColor == null) {
            return;
        }
        mToolbarTintManager.tintMenu(menu, mToolbarTintColor.getColor());
    }

    /**
     * Linearly interpolate two colors
     *
     * @param startColor the start color
     * @param endColor   the end color
     * @param amount     the amount to interpolate
     * @return the resulting color
     */
    public int interpolateColors(final int startColor, final int endColor, final float amount) {
        if (mArgbEvaluator == null) {
            mArgbEvaluator = new ArgbEvaluator();
        }
        // An amount of 0 returns startColor and 1 returns endColor; values in between blend each
        // ARGB channel.
        return (Integer) mArgbEvaluator.evaluate(amount, startColor, endColor);
    }

    /**
     * Gets a color for a theme attribute
     *
     * @param colorAttr the theme attribute
     * @return the color
     */
    public int getThemeAttrColor(final int colorAttr) {
        return mToolbarTintManager.getThemeAttrColor(colorAttr);
    }

    /**
     * Gets a color for a theme attribute
     *
     * @param colorAttr the theme attribute
     * @param alpha     the alpha value to use, from 0 to 1
     * @return the color
     */
    public int getThemeAttrColor(final int colorAttr, final float alpha) {
        return mToolbarTintManager.getThemeAttrColor(colorAttr, alpha);
    }

    public int getStatusBarHeight() {
        return mSystemBarTintManager.getConfig().getStatusBarHeight();
    }

    public int getActionBarHeight() {
        return mSystemBarTintManager.getConfig().getActionBarHeight();
    }

    public int getToolbarTopOffset() {
        // Before Lollipop the offset is always 0; from Lollipop on it equals the status bar height
        // when the status bar is translucent, since content then extends under the status bar.
        if (!JSADeviceUtil.isLollipop()) {
            return 0;
        }
        return isStatusBarTranslucent() ? mSystemBarTintManager.getConfig().getStatusBarHeight() : 0;
    }

    public int getStatusBarColor() {
        return mSystemBarTintManager.getStatusBarColor();
    }

    public float getStatusBarAlpha() {
        return mSystemBarTintManager.getStatusBarAlpha();
    }

    public boolean isStatusBarTranslucent() {
        return mStatusBarTranslucent;
    }

    private static boolean isStatusBarTranslucent(final Activity activity) {
        int[] attrs = new int[]{android.R.attr.windowTranslucentStatus,
                android.R.attr.windowDrawsSystemBarBackgrounds};

        // Either theme attribute set to true counts as translucent; the array is recycled once
        // both values are read.
        TypedArray typedArray = activity.obtainStyledAttributes(attrs);
        boolean hasAttributes =
                typedArray.getBoolean(WINDOW_TRANSLUCENT_STATUS, false) ||
                        typedArray.getBoolean(WINDOW_DRAWS_SYSTEM_BAR_BACKGROUND, false);
        typedArray.recycle();

        if (hasAttributes) {
            return true;
        }

        // Fall back on the window's translucent status flag
        int windowFlags = activity.getWindow().getAttributes().flags;
        return (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public static void colorizeToolbar(final Toolbar toolbarView, final int toolbarIconsColor,
                                       final Activity activity) {

        // SRC_ATOP paints the colour only where the drawable has pixels, so icon shapes and
        // transparency are kept.
        final PorterDuffColorFilter colorFilter
                = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_ATOP);

        // Only the toolbar's direct children and the children of its ActionMenuView are inspected;
        // the title colours and the overflow lookup run again on every pass of this loop.
        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);

            //Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                //Action Bar back button
                ((ImageButton) v).getDrawable().setColorFilter(colorFilter);
            }

            if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                    //Step 2: Changing the color of any ActionMenuViews - icons that
                    //are not back button, nor text, nor overflow menu icon.
                    final View innerView = ((ActionMenuView) v).getChildAt(j);


                    if (innerView instanceof ActionMenuItemView) {
                        // Each non-null compound drawable of a menu item view is tinted, checked
                        // index by index.
                        int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
                        for (int k = 0; k < drawablesCount; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                // The index is copied to a final variable for the anonymous
                                // Runnable; the filter is posted to the item view's queue and
                                // re-reads the drawable array when it runs.
                                final int finalK = k;

                                //Set the color filter later, by adding it to the message queue
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    } else if (innerView instanceof ThemeableMediaRouteButton) {
                        // The media route button's remote indicator drawable may be null, so it is
                        // checked before the filter is applied.
                        Drawable drawable = ((ThemeableMediaRouteButton)innerView).getRemoteIndicator();
                        if (drawable != null) {
                            drawable.setColorFilter(colorFilter);
                        }
                    }
                }
            }

            //Step 3: Changing the color of title and subtitle.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            toolbarView.setSubtitleTextColor(toolbarIconsColor);

            //Step 4: Changing the color of the Overflow Menu icon.
            setOverflowButtonColor(activity, colorFilter);
        }
    }

    private static void setOverflowButtonColor(final Activity activity,
                                               final PorterDuffColorFilter colorFilter) {

        // The tint is tried at once in case the overflow view exists, then again after the next
        // global layout pass, when it may first appear.
        setOverflowButtonColorImmediate(activity, colorFilter);

        // Overflow button is not drawn yet, need to delay to after the layout
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                setOverflowButtonColorImmediate(activity, colorFilter);
                // The listener removes itself after its first run, so each call adds exactly one
                // extra lookup.
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    private static void setOverflowButtonColorImmediate(final Activity activity,
                                                        final PorterDuffColorFilter colorFilter) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        ArrayList<View> outViews = new ArrayList<View>();
        // The overflow button is found by matching its content description to the AppCompat
        // overflow string; only the first match is tinted, and it is expected to be an
        // AppCompatImageView.
        decorView.findViewsWithText(outViews,
                activity.getString(uk.co.braratra.android.library.R.string.abc_action_menu_overflow_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        // Finding no match, for example before the menu is laid out or when there are no overflow
        // items, is not treated as an error.
        if (outViews.isEmpty()) {
            return;
        }

        AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
        overflow.setColorFilter(colorFilter);
    }

    @SuppressLint("NewApi")
    private static void removeOnGlobalLayoutListener(final View v,
                                                     final ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below API 16 the older removeGlobalOnLayoutListener name is used; the lint suppression
        // covers the newer call on the other branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }
}
