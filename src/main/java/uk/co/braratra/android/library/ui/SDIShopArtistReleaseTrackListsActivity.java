/*
 * Shows one of three store lists for one artist (tracks, albums or singles) on a single screen.
 * The static helpers pack the artist id, the name, an up-home value and a Type into the launch
 * Intent. onCreate unpacks these, sets the title and swaps the matching fragment into
 * R.id.fragment. onResume refreshes the menu and opens the music player screen when the player
 * model is not parked. It also logs a page view chosen by the same Type. The Type extra has to be
 * present, because both switches read it directly and a switch on a null enum throws.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import javax.inject.Inject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistReleaseListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopArtistTrackListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIShopArtistReleaseTrackListsActivity
    extends SDIBaseActivity
    implements SDIMusicPlayerFragment.FragmentListener, SDISnackable {

  @SuppressWarnings({"WeakerAccess"})
  public static final String ARTIST_SDI_ID = "artist_sdiid";
  @SuppressWarnings({"WeakerAccess"})
  public static final String ARTIST_NAME = "artist_name";
  @SuppressWarnings({"WeakerAccess"})
  public static final String TYPE = "type";

  @SuppressWarnings("WeakerAccess")
  public static final String UP_HOME_FINISH = "up_home_finish";
  @SuppressWarnings("WeakerAccess")
  public static final String UP_HOME_SHOP = "up_home_shop";
  /**
   * This extra key is private, so callers can set the up-home value only through the start helpers
   * below.
   */
  private static final String UP_HOME = "home";

  /**
   * The field stays -1 unless the Intent carries an id, and onCreate uses the same -1 as the
   * fallback when the extra is absent.
   */
  private long artistSdiId = -1L;
  private String artistName = "";
  private String mUpHome;
  private Type mType;

  @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

  /**
   * Builds the Intent without starting it. FLAG_ACTIVITY_NEW_TASK lets the Intent be started from
   * a context that is not an activity.
   */
  public static Intent getStartActivityNewTaskIntent(final Context context,
                                                     final long artistSdiId,
                                                     final String artistName,
                                                     final String upHomeAddress,
                                                     final Type type) {
    final Intent intent = new Intent(context, SDIShopArtistReleaseTrackListsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra(ARTIST_SDI_ID, artistSdiId);
    intent.putExtra(ARTIST_NAME, artistName);
    intent.putExtra(UP_HOME, upHomeAddress);
    intent.putExtra(TYPE, type);
    return intent;
  }

  public static void startActivity(final Context context,
                                   final long artistSdiId,
                                   final String artistName,
                                   final String upHomeAddress,
                                   final Type type) {
    // Passing 0 as flags means the private overload leaves the Intent's flags untouched, so the
    // screen opens in the caller's task.
    startActivity(context, 0, artistSdiId, artistName, upHomeAddress, type);
  }

  private static void startActivity(final Context context,
                                    final int flags,
                                    final long artistSdiId,
                                    final String artistName,
                                    final String upHomeAddress,
                                    final Type type) {
    final Intent intent = new Intent(context, SDIShopArtistReleaseTrackListsActivity.class);
    // A value of zero skips setFlags entirely rather than clearing the flags.
    if (flags != 0) { intent.setFlags(flags); }
    intent.putExtra(ARTIST_SDI_ID, artistSdiId);
    intent.putExtra(ARTIST_NAME, artistName);
    intent.putExtra(UP_HOME, upHomeAddress);
    intent.putExtra(TYPE, type);
    context.startActivity(intent);
  }

  @Override
  protected int getContentViewLayoutId() {
    return R.layout.shop_artist_releases_tracks_lists_layout;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    artistSdiId = getIntent().getLongExtra(ARTIST_SDI_ID, -1);
    artistName = getIntent().getStringExtra(ARTIST_NAME);
    mUpHome = getIntent().getStringExtra(UP_HOME);
    // Type is an enum and so Serializable, which is why it travels as a serializable extra and is
    // cast back here.
    mType = (Type) getIntent().getSerializableExtra(TYPE);

    setTitle(artistName);

    // Work out which fragment to load.
    SDIBaseDaggerFragment newFragment = null;
    // Tracks maps to the track-list fragment. Albums and Singles both map to the release-list
    // fragment, with the strings album and single passed in.
    switch (mType) {
      case Tracks:
        newFragment = SDIShopArtistTrackListFragment.newInstance(artistSdiId, artistName);
        break;

      case Albums:
        newFragment = SDIShopArtistReleaseListFragment.newInstance(artistSdiId, artistName, "album");
        break;

      case Singles:
        newFragment = SDIShopArtistReleaseListFragment.newInstance(artistSdiId, artistName, "single");
        break;
    }

    // Put the correct fragment in the layout.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment, newFragment).commit();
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

    // The page-view name follows the same Type as the fragment chosen in onCreate, so the
    // analytics label matches the list on screen.
    switch (mType) {
      case Tracks:
        mAnalyticsTracker.trackPageView("Store artist tracks - view all");
        break;

      case Albums:
        mAnalyticsTracker.trackPageView("Store artist albums - view all");
        break;

      case Singles:
        mAnalyticsTracker.trackPageView("Store artist singles - view all");
        break;
    }
  }

  @Override public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_application_wide_search_store, menu);
    inflater.inflate(R.menu.menu_remote_media_cast, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Snackbars are anchored on the view with the id player_sliding_layout, which is looked up again
   * on each call.
   */
  @Override public View getSnackBarRootView() {
    return findViewById(R.id.player_sliding_layout);
  }

  /**
   * Chooses both which list onCreate shows and which page view onResume logs.
   */
  public enum Type { Tracks, Albums, Singles };
}
