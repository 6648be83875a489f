/*
 * Fills the title, artist and divider fields of a recent-track download row wrapper from the
 * inflated row, and empties them again on unbind; the ButterKnife.bind call in that row wrapper
 * creates one of these.
 */
package uk.co.braratra.android.library.ui.helper;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDIDownloadRecentTrackAdapter$RowWrapper_ViewBinding implements Unbinder {
    private SDIDownloadRecentTrackAdapter.RowWrapper target;

    public SDIDownloadRecentTrackAdapter$RowWrapper_ViewBinding(SDIDownloadRecentTrackAdapter.RowWrapper target,
                                                                View source) {
        this.target = target;

        // Each required lookup throws, with the field named in its message, when the id is absent
        // from the row or the view is not of the given type.
        target.mTrackTitle = Utils.findRequiredViewAsType(source,
            R.id.primary_textview, "field 'mTrackTitle'", TextView.class);
        target.mTrackArtists = Utils.findRequiredViewAsType(source,
            R.id.artist_names_or_release_title_textview, "field 'mTrackArtists'", TextView.class);
        target.mDivider = Utils.findRequiredView(source,
            R.id.bottom_divider, "field 'mDivider'");
    }

    @Override
    public void unbind() {
        SDIDownloadRecentTrackAdapter.RowWrapper target = this.target;
        // Clearing target first makes unbind single-use: a second call finds null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTrackTitle = null;
        target.mTrackArtists = null;
        target.mDivider = null;
    }
}
