/*
 * Fills the title, artist, cover and buy button fields of a genre release row wrapper from the
 * inflated row, and empties them on unbind; the row wrapper's ButterKnife.bind call creates it.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIGenreReleaseListAdapter$RowWrapper_ViewBinding implements Unbinder {
    private SDIGenreReleaseListAdapter.RowWrapper target;

    public SDIGenreReleaseListAdapter$RowWrapper_ViewBinding(SDIGenreReleaseListAdapter.RowWrapper target,
                                                             View source) {
        this.target = target;

        target.titleTextView = Utils.findRequiredViewAsType(source,
            R.id.release_title_textview, "field 'titleTextView'", TextView.class);
        target.artistTextView = Utils.findRequiredViewAsType(source,
            R.id.secondary_textview, "field 'artistTextView'", TextView.class);
        // The RowWrapper constructor reassigns imageView right after binding, looking up the same
        // release_icon id through findImageView.
        target.imageView = Utils.findRequiredViewAsType(source,
            R.id.release_icon, "field 'imageView'", ImageView.class);
        target.mBuyButton = Utils.findRequiredViewAsType(source,
            R.id.buy_item_button, "field 'mBuyButton'", Button.class);
    }

    @Override
    public void unbind() {
        SDIGenreReleaseListAdapter.RowWrapper target = this.target;
        // Setting target to null before the fields are cleared makes a second unbind throw instead
        // of repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.titleTextView = null;
        target.artistTextView = null;
        target.imageView = null;
        target.mBuyButton = null;
    }
}
