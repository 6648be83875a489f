/*
 * Shows a store editorial list whose content is described by its Intent: a list of editorial code
 * paths, a title, a layout mode and analytics strings. The start helpers either launch directly or
 * return an Intent. The shorter forms wrap a single code into a one-item list and default to
 * LIST_ONLY with no analytics. onCreate configures the fragment at R.id.list_fragment from the
 * Intent through configureFragment, asks it to log its page view, and then sets the screen title.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopEditorialListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

public class SDIShopEditorialListActivity
    extends SDIBaseActivity
    implements SDIShopEditorialListFragment.FragmentConfigurator, SDIMusicPlayerFragment.FragmentListener, SDISnackable {

  /**
   * These extra keys are private, so callers build the Intent only through the helpers below.
   */
  private static final String EDITORIAL_KEYS = "editorial_keys";
  private static final String TITLE_ID = "title_id";
  private static final String TITLE = "title";
  private static final String LAYOUT_MODE = "layout_mode";
  private static final String ANALYTICS_TITLE = "title_analytics";
  private static final String PAGE_VIEW = "page_view";

  public static void startActivity(final Context context, List<List<String>> editorialCodesWithPath, int titleId) {
    startActivity(context, editorialCodesWithPath, titleId, SDIShopEditorialListFragment.LayoutMode.LIST_ONLY, null, null);
  }

  public static void startActivity(final Context context,
                                   List<List<String>> editorialCodesWithPath,
                                   int titleId,
                                   SDIShopEditorialListFragment.LayoutMode layoutMode,
                                   String pageViewAnalytics,
                                   String titleAnalytics) {
    Intent intent = new Intent(context, SDIShopEditorialListActivity.class);
    // Intent extras need a Serializable. A List that is not one is copied into an ArrayList, which
    // is.
    intent.putExtra(EDITORIAL_KEYS, editorialCodesWithPath instanceof Serializable ? (Serializable) editorialCodesWithPath : new ArrayList<>(editorialCodesWithPath));
    intent.putExtra(TITLE_ID, titleId);
    // The enum is stored by its name and rebuilt with LayoutMode.valueOf in configureFragment, so
    // both sides depend on the same constant names.
    intent.putExtra(LAYOUT_MODE, layoutMode.toString());
    intent.putExtra(PAGE_VIEW, pageViewAnalytics);
    intent.putExtra(ANALYTICS_TITLE, titleAnalytics);
    context.startActivity(intent);
  }

  public static void startActivity(final Context context, final String editorialCode, final int titleId) {
    List<List<String>> editorialCodesWithPath = new ArrayList<>();
    // A single code becomes a path of length one inside a list of one path; for example, code X
    // gives [[X]].
    editorialCodesWithPath.add(JSAArrayUtil.toArrayList(new String[]{editorialCode}));
    SDIShopEditorialListActivity.startActivity(context, editorialCodesWithPath, titleId, SDIShopEditorialListFragment.LayoutMode.LIST_ONLY, null, null);
  }

  public static Intent getStartActivityIntent(final Context context, final String editorialCode, final String title) {
    List<List<String>> editorialCodesWithPath = new ArrayList<>();
    editorialCodesWithPath.add(JSAArrayUtil.toArrayList(new String[]{editorialCode}));
    return SDIShopEditorialListActivity.getStartActivityIntent(context, editorialCodesWithPath, title, SDIShopEditorialListFragment.LayoutMode.LIST_ONLY, null, null, null);
  }

  public static Intent getStartActivityIntent(final Context context, List<List<String>> editorialCodesWithPath, int titleId) {
    // The title resource is resolved to a string here, because the full builder stores only TITLE.
    return SDIShopEditorialListActivity.getStartActivityIntent(context, editorialCodesWithPath, context.getString(titleId), SDIShopEditorialListFragment.LayoutMode.LIST_ONLY, null, null, null);
  }

  public static Intent getStartActivityIntent(final Context context, List<List<String>> editorialCodesWithPath, String title) {
    return SDIShopEditorialListActivity.getStartActivityIntent(context, editorialCodesWithPath, title, SDIShopEditorialListFragment.LayoutMode.LIST_ONLY, null, null, null);
  }

  public static Intent getStartActivityIntent(final Context context,
                                              List<List<String>> editorialCodesWithPath,
                                              String title,
                                              SDIShopEditorialListFragment.LayoutMode layoutMode,
                                              String pageViewAnalytics,
                                              String titleAnalytics,
                                              String upHomeAddress) {

    // Unlike startActivity, this builder stores TITLE and no TITLE_ID. As a result, onCreate reads
    // titleId as 0 and falls back to the string title.
    final Serializable keysSerializable = editorialCodesWithPath instanceof Serializable ? (Serializable) editorialCodesWithPath : new ArrayList<>(editorialCodesWithPath);
    return new Intent(context, SDIShopEditorialListActivity.class)
        .putExtra(EDITORIAL_KEYS, keysSerializable)
        .putExtra(LAYOUT_MODE, layoutMode.toString())
        .putExtra(TITLE, title)
        .putExtra(PAGE_VIEW, pageViewAnalytics)
        .putExtra(ANALYTICS_TITLE, titleAnalytics);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Apply the config.
    int titleId = getIntent().getIntExtra(TITLE_ID, 0);
    String title = getIntent().getStringExtra(TITLE);

    SDIShopEditorialListFragment fragment = (SDIShopEditorialListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    configureFragment(fragment);
    // This runs on every onCreate, including when the activity is re-created after a configuration
    // change, so the page view is logged again each time.
    fragment.logPageView();
    // A title resource takes priority over a string title, and both are upper-cased. If neither is
    // present, the activity keeps its default title.
    if (titleId != 0) {
      setTitle(getString(titleId).toUpperCase());
    } else if (title != null) {
      setTitle(title.toUpperCase());
    }
  }

  /**
   * Implements FragmentConfigurator. Each call reads the current Intent again and passes every
   * value to fragment.configure.
   */
  @Override public void configureFragment(final SDIShopEditorialListFragment fragment) {
    final Intent intent = getIntent();
    fragment.configure(
        (List<List<String>>) intent.getSerializableExtra(EDITORIAL_KEYS),
        intent.getIntExtra(TITLE_ID, 0),
        SDIShopEditorialListFragment.LayoutMode.valueOf(intent.getStringExtra(LAYOUT_MODE)),
        intent.getStringExtra(PAGE_VIEW),
        intent.getStringExtra(ANALYTICS_TITLE));
  }

  @Override
  protected int getContentViewLayoutId() {
    return R.layout.shop_editorial_list_layout;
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

  /**
   * Snackbars are anchored on the view with the id player_sliding_layout, which is looked up again
   * on each call.
   */
  @Override public View getSnackBarRootView() {
    return findViewById(R.id.player_sliding_layout);
  }

}
