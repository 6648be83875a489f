package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A text view that supports custom {@link Typeface}s and adjusts the horizontal text scale and the
 * text size so the text fills the available width.
 */
@SuppressWarnings("unused")
public class JSAFontTextView extends AppCompatTextView {
    private static final boolean DEBUG = false;

    /**
     * Upper bound for measuring; not referenced in this class.
     */
    protected static final int MAX_MEASURE_SIZE = 1024 * 1024;
    private static final int MAX_SEARCH_ITERATIONS = 10;  //max iterations when searching for best text size of the desired text

    protected TextPaint mTextPaint = new TextPaint();
    protected Rect mTextBounds = new Rect();
    protected float mTextScaleMin = 1; //minimum horizontal scaling of the text applied when fitting the text to the width
    protected float mTextScaleMax = 1; //maximum horizontal scaling of the text applied when fitting the text to the width
    protected float mTextSizeScaleMin = 1; //minimum scale the current text size can be changed to when fitting the text
    protected float mTextSizeScaleMax = 1; //maximum scale the current text size can be changed to when fitting the text
    /**
     * The base size that the scale ranges multiply. It must be refreshed on every external
     * setTextSize, but not when the fitting code sets the size itself.
     */
    protected float mTextSize; //current un-scaled text size applied during the scale calculations
    /**
     * Set when the size changes so the next layout pass recomputes the scaling.
     */
    protected boolean mResizeRequired;

    public JSAFontTextView(Context context) {
        super(context);
        mTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseAttributes(context, attrs);
        mTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseAttributes(context, attrs);
        mTextSize = getTextSize();
    }

    public JSAFontTextView(Context context, String fontName) {
        super(context);
        // Taken before the typeface is applied, so it holds the default text size.
        mTextSize = getTextSize();
        initialiseTypeface(context, fontName);
    }

    protected void initialiseAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);

        final String typefaceName = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        mTextScaleMin = Math.max(0.1F, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMin, 1));
        mTextScaleMax = Math.max(mTextScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextScaleMax, 1));
        mTextSizeScaleMin = Math.max(0.1F, a.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMin, 1));
        mTextSizeScaleMax = Math.max(mTextSizeScaleMin, a.getFloat(R.styleable.JSAFontTextView_jsaTextSizeScaleMax, 1));

        a.recycle();

        initialiseTypeface(context, typefaceName);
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
     * Get the smallest scale a text must be used for when calculating the scale-to-fit functionality
     *
     * @return The minimum scale that the text will be used in the scale-to-fit functionality
     */
    public float getTextScaleMin() {
        return mTextScaleMin;
    }

    /**
     * Get the largest scale a text can be used for when calculating the scale-to-fit functionality
     *
     * @return The maximum scale that the text will be used in the scale-to-fit functionality
     */
    public float getTextScaleMax() {
        return mTextScaleMax;
    }

    /**
     * Set the smallest scale a text must be used for when calculating the scale-to-fit functionality
     *
     * @param scale The minimum scale that the text will be used in the scale-to-fit functionality
     */
    public void setTextScaleMin(float scale) {

        if(scale < 0){
            throw new IllegalArgumentException();
        }

        // A scale of 0 passes the check but is raised to 0.1, and max is raised so it never falls
        // below min.
        mTextScaleMin = Math.max(0.1F, scale);
        mTextScaleMax = Math.max(mTextScaleMin, mTextScaleMax);
    }

    /**
     * Set the largest scale a text can be used for when calculating the scale-to-fit functionality
     *
     * @param scale The maximum scale that the text will be used in the scale-to-fit functionality
     */
    public void setTextScaleMax(float scale) {

        if(scale < 0){
            throw new IllegalArgumentException();
        }

        mTextScaleMax = Math.max(0.1F, scale);
        // Lowering max can drag min down with it; only this setter requests a new layout.
        mTextScaleMin = Math.min(mTextScaleMin, mTextScaleMax);

        requestLayout();

    }

    /**
     * Get the smallest scale the text can get when used for Scale-to-fit font size text height feature.
     *
     * @return min scaling for using the scale-to-fit text height function
     */
    public float getTextSizeScaleMin() {
        return mTextSizeScaleMin;
    }

    /**
     * Get the largest scale the text can get when used for Scale-to-fit font size text height feature.
     *
     * @return max scaling for using the scale-to-fit text height function
     */
    public float getTextSizeScaleMax() {
        return mTextSizeScaleMax;
    }

    /**
     * Set the smallest scale the text can become when used for Scale-to-fit font size text height feature. The minimum value it can be changed to is 0.1F and is also the minimum it gets set to.
     *
     * @param scale min scaling for using the scale-to-fit text height function
     */
    public void setTextSizeScaleMin(float scale) {

        if(scale < 0){
            throw new IllegalArgumentException();
        }

        mTextSizeScaleMin = Math.max(0.1F, scale);
        mTextSizeScaleMax = Math.max(mTextSizeScaleMin, mTextSizeScaleMax);
    }

    /**
     * Set the largest scale the text can become when used for Scale-to-fit font size text height feature. It will automatically set the minimum value if it will be smaller than this max value.
     *
     * @param scale max scaling for using the scale-to-fit text height function
     */
    public void setTextSizeScaleMax(float scale) {

        if(scale < 0){
            throw new IllegalArgumentException();
        }

        mTextSizeScaleMax = Math.max(0.1F, scale);
        mTextSizeScaleMin = Math.min(mTextSizeScaleMin, mTextSizeScaleMax);
    }

    @Override
    public void setTextSize(int unit, float size){
        super.setTextSize(unit, size);
        // Keeps the base size in step with sizes set by callers; setTextSizePixels skips this so
        // fitting does not compound.
        mTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Before the first layout the width or height works out to zero or less, and
        // updateTextScale returns early.
        updateTextScale(getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(), getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mResizeRequired = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed || mResizeRequired) {
            updateTextScale(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(), bottom - top - getCompoundPaddingBottom() - getCompoundPaddingTop());
            mResizeRequired = false;
        }
    }

    // Calculate the correct text scaling and size
    protected void updateTextScale(final int availableWidth, final int availableHeight) {

        // Empty text or no space leaves the current scale and size as they are.
        if (getText() == null || getText().length() == 0 || availableHeight <= 0 || availableWidth <= 0) {
            return;
        }

        // Set the size range for the current text size
        float minTextSize = mTextSize * mTextSizeScaleMin;
        float maxTextSize = mTextSize * mTextSizeScaleMax;

        // No scale range to search when the min and max scales are equal
        if (mTextScaleMin == mTextScaleMax) {
            setTextScaleX(mTextScaleMin); // Only scale, leave size alone
            setTextSizePixels(mTextSize);
        } // Scale min not good enough (Can't be scaled down and be larger than the available area we want to fill)
        else if (getMeasuredWidth(minTextSize, mTextScaleMin) >= availableWidth) {
            setTextScaleX(mTextScaleMin); // Scale down by min amount and then scaling
            setTextSizePixels(minTextSize); // Reduce the size down until it gets closer to fitting within the area
        } // Scale max won't do (Can't be scaled up more than we want and be smaller than the available area we want to fill)
        else if (getMeasuredWidth(mTextSize, mTextScaleMax) <= availableWidth) {
            setTextScaleX(mTextScaleMax); // Scale by max and leave size intact
            setTextSizePixels(mTextSize); // Leave size intact
        } // Scale needed to fill width
        else {
            // Start off by setting size to scale needed (This is uniform scale not just horizontal)
            float baseTextSize = mTextSize;
            if (getMeasuredWidth(mTextSize, mTextScaleMin) <= availableWidth) {
                setTextSizePixels(mTextSize);  // Leave size intact
            } else {
                baseTextSize = minTextSize;
                setTextSizePixels(minTextSize);  // Reduce size
            }

            // Start in middle of current min and max scales and adjust so it occupies the area width available
            final float scale = getScaleForWidth(availableWidth, mTextScaleMin, mTextScaleMax);
            setTextScaleX(scale); // Scale horizontally

            // If the found scale doesn't fill the width exactly, search for a text size between the
            // current size and the max size that uses more of the available width
            if (getMeasuredWidth(baseTextSize, scale) != availableWidth) {
                setTextSizePixels(getSizeForWidth(availableWidth, baseTextSize, maxTextSize));
            }

        }
    }

    // Adjust the scale so that the text takes up as much of the area horizontally as possible
    protected float getScaleForWidth(final int availableWidth, float minScale, float maxScale) {

        // A fixed 10 halvings narrows the range to 1/1024 of its start; an exact pixel match ends
        // the search early.
        for (int trials = 0; trials < MAX_SEARCH_ITERATIONS; trials++) {
            final float scale = (minScale + maxScale) / 2;

            final int measuredWidth = getMeasuredWidth(mTextSize, scale);

            if (measuredWidth == availableWidth) {
                return scale;
            } else if (measuredWidth < availableWidth) {
                minScale = scale;
            } else {
                maxScale = scale;
            }
        }
        // The lower bound is returned because it always measured narrower than the available
        // width, unless it was never moved from minScale.
        return minScale; // Return the smallest scale the text needs
    }

    // Adjust the text size so the text takes up as much of the available width as possible
    protected float getSizeForWidth(final int availableWidth, float lowTextSize, float highTextSize) {

        // Reads the horizontal scale already set on the view, so setTextScaleX must run before
        // this search.
        final float textScale = getTextScaleX();
        for (int trials = 0; trials < MAX_SEARCH_ITERATIONS; trials++) {
            final float size = (lowTextSize + highTextSize) / 2;
            final int measuredWidth = getMeasuredWidth(size, textScale);

            if (measuredWidth == availableWidth) {
                return size;
            } else if (measuredWidth < availableWidth) {
                lowTextSize = size;
            } else {
                highTextSize = size;
            }
        }
        return lowTextSize; // Return the smallest text size that fits
    }


    protected void setTextSizePixels(float textSizePixels) {
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
    }

    protected int getMeasuredWidth(final float aTextSize, final float aTextScale) {
        // A copy is measured so that trial sizes never change the paint the view draws with.
        final TextPaint textPaint = new TextPaint(getPaint());
        textPaint.setTextSize(aTextSize);
        textPaint.setTextScaleX(aTextScale);
        // Truncated to whole pixels, so the exact-match checks in the searches compare integers.
        return (int) Layout.getDesiredWidth(getText(), textPaint);
    }
}
