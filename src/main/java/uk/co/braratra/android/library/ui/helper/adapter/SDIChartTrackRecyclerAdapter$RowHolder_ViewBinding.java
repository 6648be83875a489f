/*
 * Fills a chart track RowHolder's view fields from a source view by id, and clears them again on
 * unbind. Each lookup requires a view of the given type to exist, and uses the field name in the
 * error it raises otherwise.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIChartTrackRecyclerAdapter$RowHolder_ViewBinding implements Unbinder {

    private SDIChartTrackRecyclerAdapter.RowHolder target;

    /**
     * The target is kept so that unbind can null the same holder's fields.
     */
    public SDIChartTrackRecyclerAdapter$RowHolder_ViewBinding(SDIChartTrackRecyclerAdapter.RowHolder target, View source) {
        this.target = target;
        target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.primary_textview, "field 'mTitleTextView'", TextView.class);
        target.mChartNumberTextView = Utils.findRequiredViewAsType(source, R.id.number_textview, "field 'mChartNumberTextView'", TextView.class);
        target.mArtistTextView = Utils.findRequiredViewAsType(source, R.id.secondary_textview, "field 'mArtistTextView'", TextView.class);
        target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.buy_item_button, "field 'mBuyButton'", Button.class);
        target.mAlbumOnlyTextView = Utils.findRequiredViewAsType(source, R.id.album_only_textview, "field 'mAlbumOnlyTextView'", TextView.class);
        target.mPurchaseProgressBar = Utils.findRequiredViewAsType(source, R.id.buy_progress_small, "field 'mPurchaseProgressBar'", ProgressBar.class);
    }

    @Override public void unbind() {
        SDIChartTrackRecyclerAdapter.RowHolder target = this.target;
        // A second unbind throws because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields releases the holder's references to the row's views.
        target.mTitleTextView = null;
        target.mChartNumberTextView = null;
        target.mArtistTextView = null;
        target.mBuyButton = null;
        target.mAlbumOnlyTextView = null;
        target.mPurchaseProgressBar = null;
    }

}
