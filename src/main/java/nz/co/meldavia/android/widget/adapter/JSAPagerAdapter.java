/*
 * Uses each page's view as its own key. instantiateItem returns the view it added to the
 * container, so isViewFromObject compares by identity and destroyItem removes that same view.
 * SimplePagerAdapter provides instantiateItem by adding what the subclass's createView returns.
 */
package nz.co.meldavia.android.widget.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager adapter whose pages are views added to the pager: subclasses add a page's view in
 * {@link #instantiateItem(ViewGroup, int)} and return it; this class removes it again.
 */
public abstract class JSAPagerAdapter extends PagerAdapter {

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem always returns the View it added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A pager adapter that makes each page's view with {@link #createView(ViewGroup, int)}.
     */
    public static abstract class SimplePagerAdapter extends JSAPagerAdapter {

        /**
         * @return a new view for the page; it is added to the container by the adapter
         */
        public abstract View createView(ViewGroup container, int position);

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = createView(container, position);
            // The view is added before it is returned, and the pager later matches the returned
            // object to this child through isViewFromObject.
            container.addView(view);
            return view;
        }
    }
}
