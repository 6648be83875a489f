/*
 * Configures a support SearchView to stay expanded, offer query refinement and send text and
 * suggestion events to the given listeners. It also stretches the view to the full available width
 * and collapses the search icon.
 */
package uk.co.braratra.android.library.util;

import android.os.Build;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.braratra.android.library.R;

@SuppressWarnings("deprecation")
public class SDISearchUtil {
    public static void customiseSearchView(SearchView searchView, SearchView.OnQueryTextListener onQueryTextListener, SearchView.OnSuggestionListener onSuggestListener) {
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryRefinementEnabled(true);
        searchView.setOnQueryTextListener(onQueryTextListener);
        searchView.setOnSuggestionListener(onSuggestListener);

        // have the search view fill up the total width available.
        View searchViewTextView = searchView.findViewById(R.id.search_src_text);
        // getLayoutParams must return non-null, so the search view needs a parent or explicit
        // params before this call.
        searchViewTextView.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams searchViewLayoutParams = searchView.getLayoutParams();
        searchViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        searchView.setLayoutParams(searchViewLayoutParams);

        // remove the margins between the search mag icon and the text edit view.
        View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        // The cast assumes the text view sits in a LinearLayout; any other parent's params throw
        // ClassCastException.
        LinearLayout.LayoutParams searchEditFrameLayoutParams = (LinearLayout.LayoutParams)searchViewTextView.getLayoutParams();
        searchEditFrameLayoutParams.setMargins(0,0,0,0);

        // setMarginStart and setMarginEnd exist only from API 17, so older versions keep just the
        // plain margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            searchEditFrameLayoutParams.setMarginStart(0);
            searchEditFrameLayoutParams.setMarginEnd(0);
        }

        searchEditFrame.setLayoutParams(searchEditFrameLayoutParams);

        // tell the mag icon to take up as minimal space as possible.
        ImageView magImage = (ImageView)searchView.findViewById(R.id.search_mag_icon);
        magImage.setAdjustViewBounds(true);
        // With adjusted bounds and a maximum width of 0 the icon shrinks to no width, and clearing
        // its drawable below leaves nothing to draw.
        magImage.setMaxWidth(0);

        // remove the default padding.
        LinearLayout.LayoutParams magImageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        magImage.setLayoutParams(magImageLayoutParams);
        magImage.setImageDrawable(null);
    }
}
