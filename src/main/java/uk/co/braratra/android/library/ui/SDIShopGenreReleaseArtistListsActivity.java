/*
 * Shows a genre's store content as two tabs, releases then artists, in a ViewPager driven by a tab
 * strip, and titles the screen with the genre name from the Intent. On xlarge screens none of the
 * pager setup runs, so mViewPager and the adapter stay null, and onSaveInstanceState repeats the
 * same screen-size check before touching the pager. The selected tab index is saved under "index"
 * and restored in onCreate. Each page selection is forwarded to that page's fragment when the
 * fragment also listens for page changes.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreArtistListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIShopGenreReleaseListFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIRegexUtil;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

public class SDIShopGenreReleaseArtistListsActivity
    extends SDIBaseActivity
    implements SDIMusicPlayerFragment.FragmentListener, ViewPager.OnPageChangeListener, SDISnackable {

  public static final String EXTRA_GENRE_TAG = "EXTRA_GENRE_TAG";
  public static final String EXTRA_GENRE_TAG_CODE = "EXTRA_GENRE_TAG_CODE";

  /**
   * Defaults to empty so that the title code at the end of onCreate still works when the Intent
   * has no genre name.
   */
  private String mTagName = "";
  private ViewPager mViewPager;
  private SDISimpleFragmentPagerAdapter fragmentPagerAdapter;

  /**
   * Takes an Activity rather than a Context because the Intent carries no FLAG_ACTIVITY_NEW_TASK.
   */
  public static void startActivity(final Activity activity, String tagName, String tagCode) {
    activity.startActivity(SDIShopGenreReleaseArtistListsActivity.getStartActivityIntent(activity, tagName, tagCode));
  }

  public static Intent getStartActivityIntent(final Context context, String tagName, String tagCode) {
    Intent intent = new Intent(context, SDIShopGenreReleaseArtistListsActivity.class);
    intent.putExtra(EXTRA_GENRE_TAG, tagName);
    intent.putExtra(EXTRA_GENRE_TAG_CODE, tagCode);
    return intent;
  }

  /**
   * Only page selection matters to this screen, so scroll events are ignored.
   */
  @Override public void onPageScrollStateChanged(final int state) {
  }

  @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The tag is read only when both the Intent and the extra exist; otherwise mTagName keeps its
    // empty default.
    if (getIntent() != null && getIntent().getStringExtra(EXTRA_GENRE_TAG) != null) {
      mTagName = getIntent().getStringExtra(EXTRA_GENRE_TAG);
    }

    // The view pager is only set up on non-xlarge screens.
    if (!JSADeviceUtil.isXlarge(getApplicationContext())) {

      // Set up the view pager.
      mViewPager = (ViewPager) findViewById(R.id.viewpager);
      // The order of this list sets the tab order: index 0 is the release list and index 1 is the
      // artist list, and the saved "index" refers to these positions.
      List<String> pages = new ArrayList<>();
      pages.add(SDIShopGenreReleaseListFragment.class.getName());
      pages.add(SDIShopGenreArtistListFragment.class.getName());

      // Configure the adapter.
      fragmentPagerAdapter = new SDISimpleFragmentPagerAdapter(getApplicationContext(), getSupportFragmentManager(), pages);
      mViewPager.setAdapter(fragmentPagerAdapter);

      // Configure the strip.
      final PagerSlidingTabStrip strip = (PagerSlidingTabStrip) findViewById(R.id.indicator);
      strip.setViewPager(mViewPager);
      strip.setOnPageChangeListener(this);
      SDIUiUtil.configurePagerTabSlidingStrip(getActivity(), strip);

      int initPosition = 0;
      // After re-creation the saved tab is restored; on first launch the index is 0.
      if (savedInstanceState != null) {
        initPosition = savedInstanceState.getInt("index", 0);
      }
      // Example: restoring index 1 while the pager shows 0 goes through setCurrentItem, whose page
      // change reaches onPageSelected via the strip's listener. Restoring 0 would produce no
      // change event, which is why the else branch exists.
      if (mViewPager.getCurrentItem() != initPosition) {
        mViewPager.setCurrentItem(initPosition);
      } else {
        // If the viewpager is already showing the item then we have to call onPageSelected manually for the initial page.
        ((ViewPager.OnPageChangeListener) fragmentPagerAdapter.getItem(initPosition)).onPageSelected(initPosition);
      }
    }

    if (getSupportActionBar() != null) {
      // Year genres keep their original case and all others are upper-cased; for example, rock
      // becomes ROCK.
      getSupportActionBar().setTitle(SDIRegexUtil.GenreMatcher.isYearGenre(mTagName) ? mTagName : mTagName.toUpperCase());
    }
  }

  @Override protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Uses the same check as onCreate, because on xlarge screens mViewPager is never assigned.
    if (!JSADeviceUtil.isXlarge(getApplicationContext())) {
      outState.putInt("index", mViewPager.getCurrentItem());
    }
  }

  @Override protected int getContentViewLayoutId() {
    return R.layout.shop_genre_artists_releases_lists_layout;
  }

  @Override protected void onResume() {
    super.onResume();
    if (!SDIUiApplication.getApplicationModel().getPioneerModel().isParked()) {
      SDIMusicMainActivity.startActivity(this);
    }
    // invalidateOptionsMenu exists only from API 11 (Honeycomb), so older versions skip the menu
    // refresh.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      invalidateOptionsMenu();
    }
  }

  @Override public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_application_wide_search_store, menu);
    inflater.inflate(R.menu.menu_remote_media_cast, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public void onPageSelected(final int position) {
    // Looks up the fragment already registered for this index through the adapter, which may
    // return null.
    Fragment fragment = fragmentPagerAdapter.findFragmentByIndex(position);
    // The instanceof test also rejects null, so only fragments that implement OnPageChangeListener
    // are notified.
    if (fragment instanceof ViewPager.OnPageChangeListener) {
      ((ViewPager.OnPageChangeListener) fragment).onPageSelected(position);
    }
  }

  @Override public View getSnackBarRootView() {
    // Snackbars are anchored on the view with the id player_sliding_layout, which is looked up
    // again on each call.
    return findViewById(R.id.player_sliding_layout);
  }
}
