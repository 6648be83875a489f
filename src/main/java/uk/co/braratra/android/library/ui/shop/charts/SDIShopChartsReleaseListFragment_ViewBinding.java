package uk.co.braratra.android.library.ui.shop.charts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * View binding
 *
 * @see Unbinder
 */
public class SDIShopChartsReleaseListFragment_ViewBinding implements Unbinder {

    /** Fields **/
    private SDIShopChartsReleaseListFragment target;

    /**
     * Constructor
     */
    public SDIShopChartsReleaseListFragment_ViewBinding(SDIShopChartsReleaseListFragment target, View source) {

        // Set target
        this.target = target;

        // target view binding
        target.mRecyclerView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    }

    /**
     * un-bind
     */
    @Override
    public void unbind() {

        // Copy to local reference
        SDIShopChartsReleaseListFragment target = this.target;

        // Check target has not been set null
        if (target == null) {
            // Unbinding twice is an error. The first call drops the target reference.
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Set target reference to null
        this.target = null;

        // ViewBinding
        target.mRecyclerView = null;
    }
}
