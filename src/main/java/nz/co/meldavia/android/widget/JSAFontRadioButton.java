/*
 * A radio button that applies the typeface named by the jsaTypeface attribute, read from the same
 * styleable as the font text views. The font comes from the application context when it implements
 * JSAFontCache, otherwise straight from the assets. A null result or a thrown exception leaves the
 * default typeface in place. The one-argument constructor reads no attributes, so that form always
 * keeps the default.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A {@link android.widget.RadioButton} class that supports custom {@link android.graphics.Typeface}s.
 */
public class JSAFontRadioButton extends AppCompatRadioButton {

    public JSAFontRadioButton(Context context) {
        super(context);
    }

    public JSAFontRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseAttributes(context, attrs);
    }

    public JSAFontRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

        final String typefaceName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);

        // Recycled before the typeface is loaded, since only the name string is needed from the
        // array.
        a.recycle();

        initialiseTypeface(context, typefaceName);
    }

    protected void initialiseTypeface(final Context context, final String typefaceName) {
        // Skipped in edit mode, where the layout is shown in a design preview rather than a
        // running app.
        if (context != null && typefaceName != null && !isInEditMode()) {
            final Context applicationContext = context.getApplicationContext();
            Typeface typeface = null;
            try {
                if (applicationContext instanceof JSAFontCache) {
                    typeface = ((JSAFontCache) applicationContext).getTypeFace(context, typefaceName);
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
                }

                // if the provided assets font isn't valid then moves on and uses the default typeface
                if (typeface != null) {
                    setTypeface(typeface);
                }

            } catch (final Exception e) {
                JSALogUtil.e("error assigning font to " + this.getClass().getSimpleName() + ": " + typefaceName, e);
            }
        }
    }
}
