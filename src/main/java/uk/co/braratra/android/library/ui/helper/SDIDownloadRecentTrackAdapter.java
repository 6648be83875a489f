/*
 * Shows a list of playable items as download rows, each with a track title, artist names and a
 * bottom divider. The constructor hands the base adapter the download_row layout and the
 * RowWrapper class. RowWrapper binds its views with ButterKnife, and updateRow writes one item
 * into a wrapper and hides the divider under the final row.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;

public class SDIDownloadRecentTrackAdapter extends JSACustomArrayAdapter<SDIPlayableItem, SDIDownloadRecentTrackAdapter.RowWrapper> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public SDIDownloadRecentTrackAdapter(final Context context, final List<SDIPlayableItem> items) {
        super(RowWrapper.class, context, R.layout.download_row, items);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void updateRow(final RowWrapper row, final SDIPlayableItem item) {
        // A null formatted title or artist skips setText, so the view keeps whatever text it
        // already had.
        if (item.getTrackTitleUserFormatted() != null) {
            row.mTrackTitle.setText(item.getTrackTitleUserFormatted());
        }
        if (item.getArtistNamesUserFormatted() != null) {
            row.mTrackArtists.setText(item.getArtistNamesUserFormatted());
        }
        // The divider is made INVISIBLE, so it keeps its space, only when the item sits at the
        // last index: with 4 items, position 3 hides it and positions 0 to 2 show it.
        row.mDivider.setVisibility(getPosition(item) == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Structs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected static class RowWrapper extends JSACustomRowWrapper {

        protected TextView mTrackTitle;
        protected TextView mTrackArtists;
        protected View mDivider;

        /**
         * ButterKnife.bind assigns the three fields above, which is why they are not private.
         */
        public RowWrapper(final View row) {
            super(row);
            ButterKnife.bind(this, row);
        }

    }

}
