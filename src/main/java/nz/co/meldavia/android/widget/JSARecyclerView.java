package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import nz.co.meldavia.android.util.JSALogUtil;

/** Extension of {@link RecyclerView} that logs instead of throwing when {@code scrollTo} is unsupported. */
@SuppressWarnings("WeakerAccess")
public class JSARecyclerView extends RecyclerView {

    /**
     * Constructs a new {@link JSARecyclerView} inflated via code.
     *
     * @param context the {@link Context} to inflate the view with.
     */
    public JSARecyclerView(final Context context){
        // Code construction with no attributes.
        super(context);
    }

    /**
     * Constructs a new {@link JSARecyclerView} inflated via layout XML.
     *
     * @param context the {@link Context} to inflate the view with.
     * @param attrs   the {@link AttributeSet} specified in XML.
     */
    public JSARecyclerView(final Context context, final AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Constructs a new {@link JSARecyclerView} inflated via layout XML with a style.
     *
     * @param context  the {@link Context} to inflate the view with.
     * @param attrs    the {@link AttributeSet} specified in XML.
     * @param defStyle the additional {@code int} style specified.
     */
    public JSARecyclerView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
    }

    // FRAMEWORK VIEW OVERRIDDEN METHODS
    @Override
    public void scrollTo(final int x, final int y){

        try{
            // scrollTo is unsupported by RecyclerView; the exception is logged rather than thrown,
            // so callers that scroll every view do not crash.
            super.scrollTo(x, y);
        }catch(final UnsupportedOperationException e){
            JSALogUtil.e("error scrolling recycler view", e);
        }
    }

}
