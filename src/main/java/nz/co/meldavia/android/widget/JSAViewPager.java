package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/** Extension of {@link ViewPager} that supports disabling touch scrolling. */
@SuppressWarnings({"deprecation", "WeakerAccess", "UnusedDeclaration"})
public class JSAViewPager extends ViewPager {

    /** Used to proxy {@link android.support.v4.view.ViewPager.OnPageChangeListener} events. */
    public static class OnPageChangeListenerProxy implements OnPageChangeListener {

        protected final List<OnPageChangeListener> mListeners;

        /** Constructs a new empty {@link JSAViewPager.OnPageChangeListenerProxy}. */
        public OnPageChangeListenerProxy(){
            // An empty array gives a proxy with no listeners to which more can be added later.
            this(new OnPageChangeListener[0]);
        }

        /** Constructs a new {@link JSAViewPager.OnPageChangeListenerProxy} filled with listeners.
         *
         * @param listeners the listeners to add.
         */
        public OnPageChangeListenerProxy(final OnPageChangeListener... listeners){
            super();
            mListeners = new ArrayList<>();
            for (final OnPageChangeListener listener : listeners){
                // Listeners are called in the order given; null entries are kept and fail when an
                // event is forwarded.
                mListeners.add(listener);
            }
        }


        @Override
        public void onPageScrollStateChanged(final int state){

            // Events are forwarded in list order; a listener that throws stops the rest from being
            // called.
            for (final OnPageChangeListener listener : mListeners){
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels){

            for (final OnPageChangeListener listener : mListeners){
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position){

            for (final OnPageChangeListener listener : mListeners){
                listener.onPageSelected(position);
            }
        }
    }

    // MEMBER VARIABLES
    private boolean mTouchScrollingEnabled = true;
    // When true, touches are eaten while scrolling is off; when false they pass to the parent.
    private boolean mHandleDisabledTouchScrollingEvents = true;

    /**
     * Constructs a new {@link JSAViewPager} inflated via code.
     *
     * @param context the {@link Context} to inflate the view with.
     */
    public JSAViewPager(final Context context){
        super(context);
    }

    /**
     * Constructs a new {@link JSAViewPager} inflated via layout XML.
     *
     * @param context the {@link Context} to inflate the view with.
     * @param attrs   the {@link AttributeSet} specified in XML.
     */
    public JSAViewPager(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    /** Is touch scrolling enabled on the {@link JSAViewPager}.
     *
     * @return {@code true} if touch scrolling is enabled, {@code false} otherwise.
     */
    @Deprecated
    public boolean getTouchScrollingEnabled(){
        return mTouchScrollingEnabled;
    }

    /** Is touch scrolling enabled on the {@link JSAViewPager}.
     *
     * @return {@code true} if touch scrolling is enabled, {@code false} otherwise.
     */
    public boolean isTouchScrollingEnabled(){
        return mTouchScrollingEnabled;
    }

    /** Should touch scrolling be enabled on the {@link JSAViewPager}.
     *
     * @param touchScrollingEnabled should touch scrolling be enabled.
     */
    public void setTouchScrollingEnabled(final boolean touchScrollingEnabled){

        if (mTouchScrollingEnabled == touchScrollingEnabled){
            return;
        }

        mTouchScrollingEnabled = touchScrollingEnabled;
    }

    /** Are touch scrolling events when it is disabled being eaten by the {@link JSAViewPager}.
     *
     * @return {@code true} if they are being eaten, {@code false} otherwise.
     */
    public boolean isHandleDisabledTouchScrollingEvents(){
        return mHandleDisabledTouchScrollingEvents;
    }

    /** Should touch scrolling events be eaten when disabled on the {@link JSAViewPager}.
     *
     * @param handleDisabledTouchScrollingEvents should events be eaten or passed through.
     */
    public void setHandleDisabledTouchScrollingEvents(final boolean handleDisabledTouchScrollingEvents){

        if (mHandleDisabledTouchScrollingEvents == handleDisabledTouchScrollingEvents){
            return;
        }

        mHandleDisabledTouchScrollingEvents = handleDisabledTouchScrollingEvents;
    }

    // FRAMEWORK VIEW OVERRIDDEN METHODS
    @Override
    public boolean onTouchEvent(final MotionEvent event){

        if (!mTouchScrollingEnabled){
            // Returning the handle flag from both touch methods either eats the gesture or returns
            // it to the parent.
            return mHandleDisabledTouchScrollingEvents;
        }

        try{
            return super.onTouchEvent(event);
        }catch(final Exception e){
            // Any failure in the pager's touch handling is swallowed and counts the event as
            // consumed.
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event){

        if (!mTouchScrollingEnabled){
            return mHandleDisabledTouchScrollingEvents;
        }

        try{
            return super.onInterceptTouchEvent(event);
        }catch(final IndexOutOfBoundsException e){
            // Index errors while intercepting give the touch to the children.
            return false;
        }
    }

    @Override
    public void fakeDragBy(float xOffset){
        try{
            // Only a null pointer error is ignored; other failures during a fake drag still
            // propagate.
            super.fakeDragBy(xOffset);
        }catch(final NullPointerException e){
            // a NullPointerException during a fake drag is ignored
        }
    }
}
