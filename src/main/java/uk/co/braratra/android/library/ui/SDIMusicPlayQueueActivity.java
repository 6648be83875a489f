/*
 * Hosts the play queue fragment under the play queue title with an up button, and gives snackbars
 * the sliding player layout as their root view.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;
import android.view.View;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayQueueFragment;

/**
 * Shows the play queue; the player opens it for a result (request 4).
 */
public class SDIMusicPlayQueueActivity extends SDIBaseActivity implements SDIMusicPlayQueueFragment.FragmentListener, SDISnackable {

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_playqueue_layout;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.play_queue);
        // getSupportActionBar can return null when the activity has no action bar, so the up
        // button is only enabled when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }
}
