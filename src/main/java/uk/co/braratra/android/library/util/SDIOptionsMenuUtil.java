/*
 * Sets the title of the options menu's player-bar toggle item to hide or show, depending on
 * whether the given activity reports its player as visible.
 */
package uk.co.braratra.android.library.util;

import android.view.Menu;
import android.view.MenuItem;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.ui.core.SDIGlobalActivity;

public class SDIOptionsMenuUtil {

    public static void onPrepareOptionsMenuPlayerBar(SDIGlobalActivity activity, Menu menu) {
        SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();

        MenuItem togglePlayerBarMenuItem = menu.findItem(R.id.toggle_player_bar);
        // Menus without the toggle item are left unchanged.
        if(togglePlayerBarMenuItem != null) {
            // The title names the opposite of the current state, so a visible player gets the hide
            // label.
            final int titleId = activity.isPlayerVisible() ? R.string.hide_player_bar : R.string.show_player_bar;
            togglePlayerBarMenuItem.setTitle(titleId);
        }
    }

}
