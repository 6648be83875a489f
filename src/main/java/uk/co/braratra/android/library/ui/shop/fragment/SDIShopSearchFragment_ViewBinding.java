/*
 * Binds SDIShopSearchFragment's toolbar. The constructor finds the required R.id.toolbar view and
 * stores it into mToolbar, and the superclass binds the base fragment's views. unbind clears the
 * field and throws if it is called a second time.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.Utils;

import uk.co.braratra.android.library.R;

public class SDIShopSearchFragment_ViewBinding extends SDIBaseStoreSearchFragment_ViewBinding {
    private SDIShopSearchFragment target;

    public SDIShopSearchFragment_ViewBinding(SDIShopSearchFragment target, View source) {
        super(target, source);

        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SDIShopSearchFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mToolbar = null;

        super.unbind();
    }
}
