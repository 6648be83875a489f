/*
 * Sets a custom typeface named by a layout attribute, then binary-searches for a pixel text size
 * at which the text fits the view's width minus its horizontal padding. The search range comes
 * from jsaTextSizeMin/Max as dimensions, which the jsaTextScaleMin/Max floats replace when those
 * are present. onMeasure, onTextChanged and onSizeChanged each pass the current text and a width
 * to refitText. refitText measures candidate sizes on a separate Paint copied from the view's
 * paint, so the view's real paint changes only once, when the chosen size is applied in pixels.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A text view that supports custom {@link Typeface}s and changes its text size so the text
 * fits within the width of the view.
 */
@SuppressWarnings("All")
public class JSAFontFitTextView extends AppCompatTextView {
    /**
     * Value of mFittedTextSize before any fit has run; refitText replaces it with the size it
     * finds.
     */
    private final static float FITTED_TEXT_SIZE_UNSET = -1;

    protected float mTextScaleMin = 1; //smallest text size in pixels tried when fitting the text to the width
    protected float mTextScaleMax = 1; //largest text size in pixels tried when fitting the text to the width
    protected float mFittedTextSize = FITTED_TEXT_SIZE_UNSET; //size text is fit in the text view
    protected float mFittedViewHeight = 0;
    protected float mFittedViewWidth = 0;

    private Paint mTestPaint;

    public JSAFontFitTextView(final Context context) {
        super(context);
        initialise();
    }

    public JSAFontFitTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initialise();
        initialiseAttributes(context, attrs);
    }

    public JSAFontFitTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialise();
        initialiseAttributes(context, attrs);
    }

    protected void initialiseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

        final String typefaceName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        // The minimum is floored at 0.1 px and the maximum is never below the minimum. For
        // example, a min of 12px with a max of 8px gives a range of 12 to 12.
        mTextScaleMin = Math.max(0.1F, a.getDimension(R.styleable.JSAFontTextView_jsaTextSizeMin, 1));
        mTextScaleMax = Math.max(mTextScaleMin, a.getDimension(R.styleable.JSAFontTextView_jsaTextSizeMax, 1));
        // The float attributes default to the dimension values just read, so they change the range
        // only when set in the layout.
        mTextScaleMin = Math.max(0.1F, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, mTextScaleMin));
        mTextScaleMax = Math.max(mTextScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, mTextScaleMax));

        initialiseTypeface(context, typefaceName);

        a.recycle();
    }

    protected void initialiseTypeface(final Context context, final String typefaceName) {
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

    /**
     * Called before initialiseAttributes, so the copy made here lacks any custom typeface;
     * refitText copies the paint again before measuring.
     */
    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    private void refitText(final String text, final int textWidth) {
        // With zero width (before first layout) or empty text, the current text size is kept.
        if (textWidth <= 0 || TextUtils.isEmpty(text)) {
            return;
        }

        // If padding is wider than the view this is zero or negative, every measurement counts as
        // too big, and the search ends on the minimum size.
        final int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

        // Recopied so the measurements use the current typeface and paint settings, not those
        // present at construction.
        mTestPaint.set(this.getPaint());

        float hi = mTextScaleMax;
        float lo = mTextScaleMin;
        final float threshold = 0.5f; // How close we have to be

        // Halves the range until it is 0.5 px or less. For example, with 10 to 40 the first try is
        // 25: if 25 is too wide hi becomes 25, otherwise lo becomes 25. When min equals max the
        // loop never runs and the minimum is used.
        while (hi - lo > threshold) {
            final float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);
            if (mTestPaint.measureText(text) >= targetWidth) {
                hi = size; // too big
            } else {
                lo = size; // too small
            }
        }
        // Use lo so that we undershoot rather than overshoot
        mFittedTextSize = lo;
        // Pixel units, so the searched value is applied without density scaling.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Taken from the spec whatever its mode; a size of 0 makes refitText return without
        // fitting.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        int height = this.getMeasuredHeight();
        // Refits only when the measured height or the spec width differs from the last fit, so
        // repeated measure passes skip the search.
        if (height != mFittedViewHeight || parentWidth != mFittedViewWidth) {
            mFittedViewHeight = height;
            mFittedViewWidth = parentWidth;
            refitText(this.getText().toString(), parentWidth);
        }

        // The width is forced to the spec size rather than the text's own width.
        this.setMeasuredDimension(parentWidth, height);

    }

    @Override
    protected void onTextChanged(final CharSequence text,
                                 final int start, final int before, final int after) {

        // getWidth() is 0 until the first layout, so a text change before then is fitted by
        // onMeasure instead.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Only a width change affects the fit, so height-only changes are ignored.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }
}
