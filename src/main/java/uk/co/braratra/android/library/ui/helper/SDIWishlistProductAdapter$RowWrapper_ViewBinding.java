/*
 * Binds the six row views of a wishlist product row to a RowWrapper's fields, and clears them
 * again on unbind. The constructor looks up each view by id in the given row view and assigns it
 * to the matching field. unbind() then sets every field back to null. The holder keeps the target
 * only between construction and the first unbind().
 */
package uk.co.braratra.android.library.ui.helper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIWishlistProductAdapter$RowWrapper_ViewBinding implements Unbinder
{
    private SDIWishlistProductAdapter.RowWrapper target;

    @UiThread
    public SDIWishlistProductAdapter$RowWrapper_ViewBinding(SDIWishlistProductAdapter.RowWrapper target, View source)
    {
        this.target = target;

        // Each lookup is required, so ButterKnife throws if the layout lacks that id or the view
        // has a different type; the quoted text names the field in that error.
        target.mTitleTextView  = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
        target.mChartNumberTextView = Utils.findRequiredViewAsType(source, R.id.number_textview, "field 'mChartNumberTextView'", TextView.class);
        target.mArtistTextView  = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
        target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_item_button, "field 'mBuyButton'", Button.class);
        target.mBuyProgressBar = Utils.findRequiredViewAsType(source, R.id.buy_progress_small, "field 'mBuyProgressBar'", ProgressBar.class);
        target.mImageView = Utils.findRequiredViewAsType(source, R.id.release_icon, "field 'mImageView'", SDIVolleyNetworkImageView.class);
    }

    @Override
    @CallSuper
    public void unbind()
    {
        SDIWishlistProductAdapter.RowWrapper target = this.target;
        // Clearing target before nulling the fields makes a second unbind() fail fast with this
        // exception rather than silently repeat.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitleTextView = null;
        target.mChartNumberTextView = null;
        target.mArtistTextView = null;
        target.mBuyButton = null;
        target.mBuyProgressBar = null;
        target.mImageView = null;
    }
}
