/*
 * Stand-in for com.viewpagerindicator.TitlePageIndicator (ViewPagerIndicator 2.4.1, served only as an
 * apklib): a view that draws the title of the ViewPager's current page, centred, and follows page changes.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private int mCurrentPage;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaintText.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        mPaintText.setTextAlign(Paint.Align.CENTER);
    }

    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Paint.FontMetrics metrics = mPaintText.getFontMetrics();
        final int height = (int) (metrics.bottom - metrics.top) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        if (adapter == null || mCurrentPage >= adapter.getCount()) {
            return;
        }
        // Only the current page's title is drawn; the real indicator also draws the neighbouring
        // titles and a footer line.
        final CharSequence title = adapter.getPageTitle(mCurrentPage);
        if (title != null) {
            final float baseline = getPaddingTop() - mPaintText.getFontMetrics().top;
            canvas.drawText(title.toString(), getWidth() / 2f, baseline, mPaintText);
        }
    }

    /**
     * Scroll offsets are ignored, so the title changes only when a page is selected; the real
     * indicator slides its titles during the scroll.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
