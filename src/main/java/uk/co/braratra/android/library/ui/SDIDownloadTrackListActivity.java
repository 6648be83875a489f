/*
 * Shows the list of downloaded tracks. The layout hosts the download list fragment, and the
 * activity acts as listener for that fragment and the music player fragment. Static helpers build
 * or fire the launch intent, and startActivity sends logged-out users to login instead of opening
 * the list. The title is the downloads string, with a paused suffix whenever the injected
 * downloader is disabled. It is set in onCreate and refreshed when a "download_paused" model event
 * arrives. showAddTracksToDialog opens the add-to dialog for the given track ids and passes it the
 * list fragment's tag.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import javax.inject.Inject;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIDownloadListFragment;
import uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;

public class SDIDownloadTrackListActivity extends SDIBaseActivity
		implements SDIDownloadListFragment.FragmentListener,
		SDIMusicPlayerFragment.FragmentListener, SDISnackable {

	//==================================================================//
	// Class Methods
	//==================================================================//

	public static Intent getStartActivityIntent(final Context context, final Intent i) {
		// Targets the application context and sets FLAG_ACTIVITY_NEW_TASK, so the intent can be
		// started from a non-Activity context; any extras from i are copied over.
		final Intent result = new Intent(context.getApplicationContext(), SDIDownloadTrackListActivity.class);
		if (i != null) {
			result.putExtras(i);
		}
		result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}

	public static void startActivity(final Activity activity) {
		// A null intent means the screen opens with no extras.
		startActivity(activity, null);
	}

	public static void startActivity(final Activity activity, final Intent i) {
		// The login check comes first, so a logged-out user never gets this screen.
		if (!SDIShopHelper.isUserLoggedIn(activity)) {
			SDIApplication.getRuntimeConfig().navigateToLogin(activity, true);
		} else {
			final Intent intent = new Intent(activity, SDIDownloadTrackListActivity.class);
			if (i != null) {
				intent.putExtras(i);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}

	//==================================================================//
	// Dependencies
	//==================================================================//

	@Inject
	SDIDownloader mDownloader;

	//==================================================================//
	// Override Methods
	//==================================================================//

	@Override
	protected int getContentViewLayoutId() {
		// The layout must contain R.id.list_fragment, which showAddTracksToDialog looks up and
		// casts.
		return R.layout.download_list;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the initial title from the downloader's state; later pause changes arrive through
		// onModelEvent.
		updateHeaderText();
	}

	@Override
	public View getSnackBarRootView() {
		// The content frame that holds the inflated layout is used as the snackbar's parent view.
		return getWindow().getDecorView().findViewById(android.R.id.content);
	}

	@Override
	protected boolean onModelEvent(final JSAPropertyChangeEvent event) {
		// A handled event returns true without reaching the base class; any other event is passed
		// to super.
		if (event.equals("download_paused")) {
			updateHeaderText();
			return true;
		}
		return super.onModelEvent(event);
	}

	//==================================================================//
	// Private Methods
	//==================================================================//

	private void updateHeaderText() {
		final boolean isPaused = !mDownloader.isEnabled();
		// If the downloader is disabled, the title is the downloads string plus the paused string
		// in parentheses, such as "Downloads (Paused)"; otherwise it is the downloads string
		// alone.
		setTitle(getString(R.string.downloads) + (isPaused ? " (" + getString(R.string.paused) + ")" : ""));
	}

	//==================================================================//
	// Public Methods
	//==================================================================//

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The cast menu items are inflated first, then the base class runs and its return value is
		// passed on.
		getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void showAddTracksToDialog(final long[] trackIds, boolean isAdd) {
		// Assumes the list fragment is present; its tag is handed to the dialog along with the
		// track ids and the add flag.
		final SDIDownloadListFragment fragment = (SDIDownloadListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(trackIds, isAdd), fragment.getTag()).show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
	}
}
