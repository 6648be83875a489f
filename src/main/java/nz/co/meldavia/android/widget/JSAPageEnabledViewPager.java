/*
 * Wraps ViewPager so that swiping can be switched off: while mPagingEnabled is false, both touch
 * hooks return false, so the pager neither intercepts nor consumes touches and they fall to its
 * children or parents.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class JSAPageEnabledViewPager extends ViewPager{

    private boolean mPagingEnabled = true;

    public JSAPageEnabledViewPager(final Context context){
        super(context);
    }

    public JSAPageEnabledViewPager(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if (mPagingEnabled) {
            // Any exception from the pager's own touch handling is swallowed and the event
            // reported as handled.
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return true;
            }
        }else{
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        if (mPagingEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return true;
            }
        }else{
            return false;
        }
    }

    public void setPagingEnabled(boolean enabled){
        mPagingEnabled = enabled;
    }

    public boolean getPagingEnabled(){
        return mPagingEnabled;
    }
}
