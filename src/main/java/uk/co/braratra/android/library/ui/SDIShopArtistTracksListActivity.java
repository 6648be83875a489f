/*
 * Shows an artist's store track list and keeps the action-bar title in step with the Intent it was
 * started or re-delivered with. The static helpers pack the artist id, name and an up-home value
 * into the Intent, and initialiseWithIntent reads the name and up-home value back. When a new
 * Intent reaches the running instance, onNewIntent stores it, re-reads it and asks the track-list
 * fragment at R.id.list_fragment to reload.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

public final class SDIShopArtistTracksListActivity
    extends SDIBaseActivity {

  @SuppressWarnings({"WeakerAccess"})
  public static final String ARTIST_SDI_ID = "artist_sdiid";
  @SuppressWarnings({"WeakerAccess"})
  public static final String ARTIST_NAME = "artist_name";
  @SuppressWarnings("WeakerAccess")
  public static final String UP_HOME_FINISH = "up_home_finish";
  @SuppressWarnings("WeakerAccess")
  public static final String UP_HOME_SHOP = "up_home_shop";

  /**
   * This extra key is private, so callers can supply the up-home value only through the helpers
   * below.
   */
  private static final String UP_HOME = "home";

  private String artistName = "";
  private String mUpHome;

  /**
   * Builds the Intent without starting it. FLAG_ACTIVITY_NEW_TASK lets it be started from a
   * context that is not an activity.
   */
  public static Intent getStartActivityNewTaskIntent(final Context context,
                                                     final long artistSdiId,
                                                     final String artistName,
                                                     final String upHomeAddress) {
    final Intent intent = new Intent(context, SDIShopArtistTracksListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(ARTIST_SDI_ID, artistSdiId);
    intent.putExtra(ARTIST_NAME, artistName);
    intent.putExtra(UP_HOME, upHomeAddress);
    return intent;
  }


  public static void startActivity(final Context context,
                                   final long artistSdiId,
                                   final String artistName,
                                   final String upHomeAddress) {
    // Passing 0 as flags leaves the Intent's flags unset, so the screen opens in the caller's
    // task.
    startActivity(context, 0, artistSdiId, artistName, upHomeAddress);
  }

  private static void startActivity(final Context context,
                                    final int flags,
                                    final long artistSdiId,
                                    final String artistName,
                                    final String upHomeAddress) {
    final Intent intent = new Intent(context, SDIShopArtistTracksListActivity.class);
    // A value of zero skips setFlags rather than clearing the flags.
    if (flags != 0) { intent.setFlags(flags); }
    intent.putExtra(ARTIST_SDI_ID, artistSdiId);
    intent.putExtra(ARTIST_NAME, artistName);
    intent.putExtra(UP_HOME, upHomeAddress);
    context.startActivity(intent);
  }

  @Override
  protected int getContentViewLayoutId() {
    return R.layout.shop_artist_tracklist_layout;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the intent stuff.
    initialiseWithIntent();
  }

  @Override protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);

    // Set the current intent then load it.
    setIntent(intent);
    // setIntent has to come first, because initialiseWithIntent reads getIntent(), which would
    // otherwise still return the first Intent.
    initialiseWithIntent();

    // Tell the fragment to reload if needed.
    final SDIShopArtistTrackListFragment fragment = (SDIShopArtistTrackListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    // If no fragment is found at that id, there is nothing to reload and the call is skipped.
    if (fragment != null) { fragment.initialiseWithNewIntent(); }
  }

  /**
   * Runs from both onCreate and onNewIntent, so the fields and the title always reflect the
   * current Intent.
   */
  private void initialiseWithIntent() {
    // Get the intent stuff.
    artistName = getIntent().getStringExtra(ARTIST_NAME);
    mUpHome = getIntent().getStringExtra(UP_HOME);
    // getSupportActionBar can return null when the theme has no action bar, so the title is set
    // only when one exists.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(artistName);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds the options menu each time the screen comes back to the foreground.
    supportInvalidateOptionsMenu();

    // Show the player if needed.
    if (!SDIUiApplication.getApplicationModel().getPioneerModel().isParked()) {
      SDIMusicMainActivity.startActivity(this);
    }
  }

  @Override public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_application_wide_search_store, menu);
    inflater.inflate(R.menu.menu_remote_media_cast, menu);
    return super.onCreateOptionsMenu(menu);
  }
}
