/*
 * Text span that applies a custom typeface named by the jsaTypeface attribute on top of
 * TextAppearanceSpan styling. Each constructor lets the superclass set up family, style, size and
 * colours, then calls initSpan. initSpan reads jsaTypeface from the given appearance style or,
 * when passed -1, from the context's theme. When text is measured, updateMeasureState picks a
 * typeface from the font cache held by the application context, from the assets, or from the
 * system. It then fakes any bold or italic that the chosen face lacks.
 */
package nz.co.meldavia.android.text.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

import nz.co.meldavia.android.widget.JSAFontCache;
import nz.co.meldavia.android.widget.R;

public class JSATypefaceTextAppearanceSpan extends TextAppearanceSpan {

    /**
     * Kept so that asset and font-cache lookups can be made at measure time.
     */
    private Context mContext;

    private String mTypeface;

    /**
     * mTypeface is not restored from the parcel; it is read again from the context's theme.
     */
    public JSATypefaceTextAppearanceSpan(Context context, Parcel src) {
        super(src);
        initSpan(context, -1);
    }

    public JSATypefaceTextAppearanceSpan(Context context,
    								int appearance) {
    	super(context, appearance);
    	initSpan(context, appearance);
    }

    public JSATypefaceTextAppearanceSpan(Context context,
    								int appearance, int colorList) {
    	super(context, appearance, colorList);
    	initSpan(context, appearance);
    }

    public JSATypefaceTextAppearanceSpan(Context context,
                                        String family, int style, int size,
                                        ColorStateList color,
                                        ColorStateList linkColor) {
        super(family, style, size, color, linkColor);
        initSpan(context, -1);
    }

    /**
     * An appearanceResID of -1 means there is no style resource, so the attributes come from the
     * theme alone.
     */
    private void initSpan(Context context, int appearanceResID) {

        mContext = context;

        TypedArray values;
        if (appearanceResID == -1) {
            values = context.obtainStyledAttributes(R.styleable.JSAFontTextView);
        } else {
            values = context.obtainStyledAttributes(appearanceResID,R.styleable.JSAFontTextView);
        }

        mTypeface = values.getString(R.styleable.JSAFontTextView_jsaTypeface);

        // Recycled once the string has been read, because the array is not used afterwards.
        values.recycle();

    }

    // from TextAppearanceSpan
    @Override
    public void updateMeasureState(TextPaint ds) {

        // These are the style bits requested by this span; below they are merged with the paint's
        // current style.
        int newStyle = getTextStyle();

        // jsaTypeface takes priority over the family given to the superclass. When both are null,
        // only the style can change.
        String typefaceStr = mTypeface == null ? getFamily() : mTypeface;

        if (typefaceStr != null || newStyle != 0) {

            Typeface old = ds.getTypeface();
            int oldStyle = old != null ? old.getStyle() : 0;
            // Example: a BOLD (1) span over a paint whose typeface is ITALIC (2) gives newStyle 3.
            newStyle |= oldStyle;

            Typeface tf;
            if (typefaceStr != null) {
                // When the application object is a JSAFontCache, it serves both asset names and
                // family names, and the style is not passed to it.
                if (mContext.getApplicationContext() != null && mContext.getApplicationContext() instanceof JSAFontCache) {
                    JSAFontCache fontCache = (JSAFontCache)mContext.getApplicationContext();
                    tf = fontCache.getTypeFace(mContext, typefaceStr);
                } else {
                    // An asset path is loaded from the assets, while a plain family name is
                    // created with the merged style.
                    tf = mTypeface != null ? Typeface.createFromAsset(mContext.getAssets(), typefaceStr)
                            : Typeface.create(typefaceStr, newStyle);
                }

            } else if (old == null) {
                tf = Typeface.defaultFromStyle(newStyle);
            } else {
                tf = Typeface.create(old, newStyle);
            }

            // These are the bits that were requested but are not present in the chosen face.
            // Continuing the example, an asset face with style 0 gives fake 3, so both bold and
            // skew are faked.
            int fake = newStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                ds.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                ds.setTextSkewX(-0.25f);
            }

            ds.setTypeface(tf);
        }

        // A size of zero or less leaves the paint's size as it was.
        int textSize = getTextSize();
        if (textSize > 0) {
            ds.setTextSize(textSize);
        }
    }

}
