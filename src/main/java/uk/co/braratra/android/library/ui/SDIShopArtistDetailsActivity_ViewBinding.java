/*
 * Looks up the activity's six bound views in a root view, assigns them to its fields and clears
 * them on unbind.
 */
package uk.co.braratra.android.library.ui;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity_ViewBinding;

public class SDIShopArtistDetailsActivity_ViewBinding extends SDIBaseActivity_ViewBinding {
    private SDIShopArtistDetailsActivity target;

    public SDIShopArtistDetailsActivity_ViewBinding(SDIShopArtistDetailsActivity target) {
        // The no-view constructor searches the activity's window decor view.
        this(target, target.getWindow().getDecorView());
    }

    public SDIShopArtistDetailsActivity_ViewBinding(SDIShopArtistDetailsActivity target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws if an id is missing from the layout or its view has the
        // wrong type, and the quoted field name appears in that error.
        target.mArtistImageView = Utils.findRequiredViewAsType(source, R.id.artist_imageview, "field 'mArtistImageView'", SDIVolleyNetworkImageView.class);
        target.mArtistTitle = Utils.findRequiredViewAsType(source, R.id.artist_title_textview, "field 'mArtistTitle'", TextView.class);
        target.mIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'mIndicator'", PagerSlidingTabStrip.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, uk.co.braratra.android.library.R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mToolbarContainer = Utils.findRequiredViewAsType(source, R.id.toolbar_wrapper, "field 'mToolbarContainer'", LinearLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        SDIShopArtistDetailsActivity target = this.target;
        // A second unbind fails with this error, because target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mArtistImageView = null;
        target.mArtistTitle = null;
        target.mIndicator = null;
        target.mToolbar = null;
        target.mToolbarContainer = null;
        target.mViewPager = null;

        // This view binding's own fields are cleared first, and then the base binding releases its
        // own fields.
        super.unbind();
    }
}
