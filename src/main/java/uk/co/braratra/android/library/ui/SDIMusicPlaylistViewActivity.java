/*
 * Builds the intent that opens one playlist screen and, each time that screen becomes visible,
 * reports its page name to the analytics tracker. The playlist id, name and page name travel as
 * intent extras under the keys below.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistFragment;

/**
 * Shows one playlist. {@link SDIMusicPlaylistFragment} reads the playlist id and name from this
 * activity's intent and sets its own collapsing toolbar.
 */
public class SDIMusicPlaylistViewActivity extends SDIBaseActivity implements SDIMusicPlaylistFragment.FragmentListener, SDISnackable {

    /**
     * Keys shared with the playlist fragment, which reads the id and name back under these exact
     * strings.
     */
    public static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_NAME = "EXTRA_PLAYLIST_NAME";
    /**
     * Optional: when this extra is missing, onStart tracks nothing.
     */
    public static final String EXTRA_PAGE_NAME = "EXTRA_PAGE_NAME";

    /**
     * @param pageName the page name tracked when the playlist is shown.
     */
    public static Intent getStartActivityIntent(final Context context, final SDIPlaylist playlist, final String pageName) {
        final Intent intent = new Intent(context, SDIMusicPlaylistViewActivity.class);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
        intent.putExtra(EXTRA_PLAYLIST_NAME, playlist.getName());
        intent.putExtra(EXTRA_PAGE_NAME, pageName);
        return intent;
    }

    public static void startActivity(final Context context, final SDIPlaylist playlist, final String pageName) {
        context.startActivity(getStartActivityIntent(context, playlist, pageName));
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_playlist_view_layout;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tracking here rather than in onCreate counts a page view again each time the screen
        // returns to the foreground, for example when going back to it from another activity.
        final String pageName = getIntent().getStringExtra(EXTRA_PAGE_NAME);
        if (pageName != null) {
            SDIApplication.getAnalyticsTracker().trackPageView(pageName);
        }
    }

    @Override
    public View getSnackBarRootView() {
        // Snackbars shown through SDISnackable attach to the player's sliding layout rather than
        // to the window's content root.
        return findViewById(R.id.player_sliding_layout);
    }
}
