package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.core.SDIGlobalActivity;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.custom.SDIPlayerBarFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

/**
 * Collection of util methods for use with Activity instances
 */

public class SDIActivityUtil {
	
	/**
	 * Creates the Options Menu for the Activity
	 * @param applicationModel
	 * @param activity
	 * @param menu
	 */
	public static void onCreateOptionsMenu(SDIApplicationModel applicationModel, SDIGlobalActivity activity, Menu menu) {
		MenuInflater menuInflater = activity.getMenuInflater();

		// All activities
		menuInflater.inflate(R.menu.menu_application_wide, menu);
		// Activities with a PlayerBar (Shop and MusicTab actually)
		if (activity.hasPlayer()) {
			// The playerbar menu is added whenever the activity has a player, in debug and
			// release builds alike.
			menuInflater.inflate(R.menu.menu_application_wide_playerbar, menu);
		}
	}
	
	/**
	 * OnPrepareOptionsMenu shared
	 */
	public static void onPrepareOptionsMenu(SDIGlobalActivity activity, Menu menu) {
		boolean isLoggedIn = SDIShopHelper.isUserLoggedIn(activity.getActivity()); 

		// Our runtime configuration
		SDIApplication.getRuntimeConfig();

		// PlayerBar
		SDIOptionsMenuUtil.onPrepareOptionsMenuPlayerBar(activity, menu);
		
		// Add to playlist
		MenuItem addToPlaylist = menu.findItem(R.id.add_to_playlist);
		// The item exists only in some menus, so a null lookup is skipped; when present it is
		// shown only to logged-in users.
		if (addToPlaylist != null) addToPlaylist.setVisible(isLoggedIn);
		
		// Tint
		ToolbarTintManager toolbarTintManager = new ToolbarTintManager(activity.getActivity());
		// Looked up from the theme on every prepare, so each menu icon takes the tint of the
		// current theme.
		int colorLight = toolbarTintManager.getThemeAttrColor(uk.co.braratra.android.library.R.attr.sdi_toolbar_icon_tint);
		toolbarTintManager.tintMenu(menu, colorLight);
	}

	/**
	 * OptionsItemSelected shared
	 * @return false for pass-through calls, so we can do more than just call this method
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static boolean onOptionsItemSelected(SDIGlobalActivity activity, SDIApplicationModel applicationModel, MenuItem item) {
		final Activity rawActivity = activity.getActivity();
		
		// Home
		if (item.getItemId() == android.R.id.home) {
            // On Lollipop and later the activity finishes after its shared element transition;
            // older devices finish at once.
            if (JSADeviceUtil.isLollipop()) {
                activity.getActivity().finishAfterTransition();
            }
            else {
                activity.getActivity().finish();
            }
		}
		
		// Toggle PlayerBar
		if (item.getItemId() == R.id.toggle_player_bar) {
			// If PlayQueue is empty, we can't show the PlayerBar
			// (unless we're in debug mode, where the BAR can show off its looks)
			if (applicationModel.getPlayerModel().isCurrentPlayQueueEmpty() && !JSAApplicationUtil.isDebugBuild(activity.getActivity())) {
				// With an empty queue in a release build the bar is not toggled and only a toast
				// is shown.
				SDIApplication.showToast(R.string.no_music_queued, Toast.LENGTH_LONG);
			}
			else {
				applicationModel.toggleShowPlayerBar();
			}
			return true;
		}
		
		// Handle search
		if (item.getItemId() == R.id.search) {
			activity.getSupportActionBar().setIcon(android.R.color.transparent);

			// Search
			SearchManager searchManager = (SearchManager) rawActivity.getSystemService(Context.SEARCH_SERVICE);
			// Resolves the searchable activity declared for this component; getSearchableInfo
			// returns null if none is declared, and this line would then throw.
			ComponentName componentName = searchManager.getSearchableInfo(rawActivity.getComponentName()).getSearchActivity();
			Intent intent = new Intent();
			intent.setComponent(componentName);
			rawActivity.startActivity(intent);
			return true;
		}

		// Sync dropdown
		if (item.getItemId() == R.id.sync) {
			SDIAnalyticsUtil.trackEventYourMusicRefreshMenuRefresh();
			SDIApplication.getDataHub().syncLockerTracks(false);
			return true;
		}

		// Unhandled items return false so the caller can go on handling them itself.
		return false;
	}

	/**
	 * SearchRequested shared
	 * @return always true
	 */
	@Deprecated
    public static boolean onSearchRequested(Activity activity) {
		// Starts the search with no initial query and no selection, searching locally, not
		// globally.
		activity.startSearch(null, false, new Bundle(), false);
		return true;
	}

	/**
	 * Gets the PlayerBarFragment in the given Activity
	 * @param activity
	 * @return
	 */
	public static SDIPlayerBarFragment getPlayerBarFragment(SDIGlobalActivity activity) {
		// Returns null when the layout has no playerbar fragment.
		SDIPlayerBarFragment playerBarFragment = (SDIPlayerBarFragment) activity.getSupportFragmentManager().findFragmentById(R.id.playerbar_fragment);
		return playerBarFragment;
	}

	/**
	 * 
	 * @param activity
	 * @return null if PlayerFragment isn't in the given Activity
	 */
	public static SDIMusicPlayerFragment getPlayerFullScreenFragment(SDIGlobalActivity activity) {
		// Not all Activities have a Player
		SDIMusicPlayerFragment playerFragment = (SDIMusicPlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment);
		return playerFragment;
	}

	/**
	 * Start Activity with no transition on Jelly Bean
	 * 
	 * @param context
	 * @param intent
	 */
	public static void startActivityWithoutTransitionPostJellyBean(Context context, Intent intent) {
		// ActivityOptions.makeCustomAnimation needs Jelly Bean or later; callers must check the
		// platform version first.
		context.startActivity(
			intent, 
			ActivityOptions.makeCustomAnimation(context, R.anim.instant_transition, R.anim.instant_transition).toBundle()
		);
	}
	
	/**
	 * Start Activity with no transition before Jelly Bean
	 * @param context
	 * @param intent
	 */
	public static void startActivityWithoutTransitionPreJellyBean(Context context, Intent intent) {
		// overridePendingTransition must come right after startActivity, and only an Activity
		// context has it; other contexts start with the default transition.
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.instant_transition, R.anim.instant_transition);
		}
	}

	/**
	 * Start Activity with no transition
	 * @param context
	 * @param intent
	 */
	public static void startActivityWithoutTransition(Context context, Intent intent) {
		// Chooses the options-bundle path where the platform supports it, otherwise the override
		// path.
		if (JSADeviceUtil.isJellyBean()) {
			startActivityWithoutTransitionPostJellyBean(context, intent);
		}
		else {
			startActivityWithoutTransitionPreJellyBean(context, intent);
		}
	}

	/**
	 * Is the given Activity showing its home fragment
	 * @param activity
	 * @return
	 */
	public static boolean isShowingHomePage(Activity activity) {
		// Not supported
		if (!(activity instanceof SDIShopHomeActivity || activity instanceof SDIMusicMainActivity)) {
			return false;
		}
		// The cast assumes both supported activity types extend SDIViewPagerActivity; adding a
		// type to the check above without that would throw here.
		SDIViewPagerActivity viewPagerActivity = (SDIViewPagerActivity) activity;
		// Yes we are
		return viewPagerActivity.getViewPagerIndex() == viewPagerActivity.getHomePageIndex();
	}

	/**
	 * Sets the {@link ActivityManager.TaskDescription} for this activity.
	 */
	public static void setTaskDescription(Activity activity) {
		// TaskDescription exists only on Lollipop and later; older devices skip this entirely.
		if (JSADeviceUtil.isLollipop()) {
			TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(activity, uk.co.braratra.android.library.R.attr.colorPrimary);
			// Uses the resource id resolved from the theme, so colorPrimary must point to a color
			// resource, not an inline value.
			int colorPrimary = activity.getResources().getColor(typedValue.resourceId);
			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
					activity.getTitle().toString(),
					BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_recents),
					colorPrimary
			);
			activity.setTaskDescription(taskDescription);
		}
	}
}
