package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import nz.co.meldavia.android.util.JSAImageUtil;

/**
 * A {@link ImageView} class that also handles the view's different states. This is done by applying
 * an alpha and a colour filter to the image depending on the view's state.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class JSALazyStateImageView extends ImageView {
    private int mNoFilterColor;
    private int mPressedFilterColor;
    private int mSelectedFilterColor;
    private int mCheckedFilterColor;
    private int mDisabledAlpha;

    public JSALazyStateImageView(Context context) {
        super(context);

        initialiseAttributes(context, null);
    }

    public JSALazyStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialiseAttributes(context, attrs);
    }

    public JSALazyStateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // use the attribute set to obtain the values defined in xml attributes
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView);

        final Resources res = getResources();
        mPressedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaPressedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_pressed_filter));
        mSelectedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaSelectedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_selected_filter));
        mCheckedFilterColor = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaCheckedFilterColor, res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_checked_filter));
        mDisabledAlpha = a.getInteger(nz.co.meldavia.android.legacy.R.styleable.JSALazyStateImageView_jsaDisabledAlpha, res.getInteger(nz.co.meldavia.android.legacy.R.integer.JSALazyStateImageView_disabled_alpha));

        mNoFilterColor = res.getColor(nz.co.meldavia.android.legacy.R.color.JSALazyStateImageView_no_filter);

        a.recycle();
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        // set the opacity of the image if disabled or restore if enabled
        JSAImageUtil.setImageAlpha(this, isEnabled() ? 255 : mDisabledAlpha);

        // older devices skip the colour filter
        if(Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO){
            return;
        }

        // apply a filter to the image depending on the view's current state
        setColorFilter(isSelected() ? mSelectedFilterColor : (isPressed() ? mPressedFilterColor : mNoFilterColor));
    }
}
