/*
 * Opens a "you might also like" list for one release, with an up arrow, a fixed title and the
 * store search and cast menus. The release id travels under a private extra key, and every resume
 * checks the player model and opens the main music screen unless it is parked.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

/**
 * Lists the releases recommended for one release. The list fragment is declared in the layout and
 * reads the release id from the intent.
 */
public class SDIShopRecommendedReleaseListActivity extends SDIBaseActivity implements SDISnackable {

    private static final String EXTRA_RELEASE_SDIID = "EXTRA_RELEASE_SDIID";

    public static void startActivity(final Context context, final long releaseSdiId) {
        final Intent intent = new Intent(context, SDIShopRecommendedReleaseListActivity.class);
        // Stored as a long, so it must be read back with getLongExtra under the same key.
        intent.putExtra(EXTRA_RELEASE_SDIID, releaseSdiId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.you_might_also_like);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_recommended_releaselist_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show the player if needed.
        if (!SDIUiApplication.getApplicationModel().getPioneerModel().isParked()) {
            // Runs on every resume, not just the first, so returning here while the player is not
            // parked opens the main music screen again.
            SDIMusicMainActivity.startActivity(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_application_wide_search_store, menu);
        // Store search is inflated before cast into the same menu.
        inflater.inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }
}
