package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** Extension of {@link ScrollView} that allows monitoring of scroll events via an {@link OnScrollChangedListener} callback. */
@SuppressWarnings("WeakerAccess")
public class JSAObservableScrollView extends ScrollView {

    /**
     * Represents a callback for scroll events in a {@link JSAObservableScrollView}.
     */
    public interface OnScrollChangedListener{

        /**
         * Called when the {@link JSAObservableScrollView} is scrolled.
         *
         * @param scrollView the scroll view being scrolled.
         * @param l          current horizontal scroll origin.
         * @param t          current vertical scroll origin.
         * @param oldl       previous horizontal scroll origin.
         * @param oldt       previous vertical scroll origin.
         */
        void onScrollChanged(ScrollView scrollView, int l, int t, int oldl, int oldt);

    }

    // MEMBER VARIABLES
    private OnScrollChangedListener mOnScrollChangedListener;

    /**
     * Constructs a new {@link JSAObservableScrollView} inflated via code.
     *
     * @param context the {@link Context} to inflate the view with.
     */
    public JSAObservableScrollView(final Context context){
        super(context);
    }

    /**
     * Constructs a new {@link JSAObservableScrollView} inflated via layout XML.
     *
     * @param context the {@link Context} to inflate the view with.
     * @param attrs   the {@link AttributeSet} specified in XML.
     */
    public JSAObservableScrollView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Constructs a new {@link JSAObservableScrollView} inflated via layout XML with a style.
     *
     * @param context  the {@link Context} to inflate the view with.
     * @param attrs    the {@link AttributeSet} specified in XML.
     * @param defStyle the additional {@code int} style specified.
     */
    public JSAObservableScrollView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    // FRAMEWORK VIEW OVERRIDDEN METHODS
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt){
        // The framework scroll handling runs before the listener, so a listener that reads scroll
        // state sees it already updated.
        super.onScrollChanged(l, t, oldl, oldt);

        // With no listener set, or after setting null, scroll changes are simply not reported.
        if (null != mOnScrollChangedListener){
            // This view is passed as the source so one listener can serve several scroll views and
            // tell them apart.
            mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * Sets a {@link OnScrollChangedListener} for the {@link JSAObservableScrollView}.
     *
     * @param onScrollChangedListener the {@link OnScrollChangedListener} callback to set.
     */
    public void setOnScrollChangedListener(final OnScrollChangedListener onScrollChangedListener){
        // Only one listener is held; setting a new one replaces the previous, and null removes it.
        mOnScrollChangedListener = onScrollChangedListener;
    }

}
