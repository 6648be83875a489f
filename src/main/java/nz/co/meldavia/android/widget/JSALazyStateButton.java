/*
 * A font button that tints its background according to the view's state. Its four colours and a
 * disabled alpha come from the JSALazyStateImageView attributes, with resource values as defaults.
 * On every refreshDrawableState the background is mutated, faded to mDisabledAlpha when disabled,
 * and given an SRC_ATOP colour filter. The filter colour is the selected colour, else the pressed
 * colour, else the no-filter colour.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A {@link android.widget.Button} class that also handles the view's different states. This is done
 * by applying a filter to the button's background.
 */
@SuppressWarnings({"unused", "deprecation"})
@Deprecated
public class JSALazyStateButton extends JSAFontButton {
    private int mNoFilterColor;
    private int mPressedFilterColor;
    private int mSelectedFilterColor;
    private int mCheckedFilterColor;
    private int mDisabledAlpha;

    public JSALazyStateButton(Context context) {
        super(context);
    }

    public JSALazyStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialiseAttributes(context, attrs);
    }

    public JSALazyStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // use the attribute set to obtain the values defined in xml attributes
        initialiseAttributes(context, attrs);
    }

    // Reads only the state-filter attributes; super.initialiseAttributes is not called here.
    @Override
    protected void initialiseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView);

        final Resources res = getResources();
        mPressedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaPressedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_pressed_filter));
        mSelectedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaSelectedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_selected_filter));
        mCheckedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaCheckedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_checked_filter));
        mDisabledAlpha = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaDisabledAlpha, res.getInteger(nz.co.meldavia.android.legacy.R.integer.JSALazyStateImageView_disabled_alpha));

        // The no-filter colour has no attribute and always comes from resources.
        mNoFilterColor = res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_no_filter);

        a.recycle();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        Drawable background = getBackground();
        if (background == null) {
            return;
        }

        // Mutating keeps the alpha and filter from reaching other drawables that share the same
        // constant state.
        background = background.mutate();

        // Fully opaque (255) when enabled.
        final int alpha = isEnabled() ? 255 : mDisabledAlpha;
        background.setAlpha(alpha);

        // Selected wins over pressed; a button that is both selected and pressed gets
        // mSelectedFilterColor.
        final int color = isSelected() ? mSelectedFilterColor : (isPressed() ? mPressedFilterColor : mNoFilterColor);
        // the filter colour for the button's current state
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
