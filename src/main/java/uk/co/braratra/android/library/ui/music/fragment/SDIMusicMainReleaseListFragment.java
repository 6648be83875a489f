/*
 * Shows the user's albums as a selectable recycler list backed by a database cursor, built on the
 * shared music list fragment. A SimpleCursorLoader runs the release query for the current sort
 * type and filter flags. onLoadFinished wraps each new cursor in a background proxy for the
 * adapter, and onLoaderReset clears it. Tapping a row opens release details, selection drives an
 * action mode whose container is rebuilt in onPrepareActionMode and read in onActionItemClicked,
 * and a local release deletion broadcast triggers a reload. The host must implement
 * FragmentListener, which onActivityCreated checks.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALoaderUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDIReleaseRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIActionModeReleaseUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIMusicMainReleaseListFragment extends SDIMusicMainListFragment implements SDISnackable {

	// Types
	public interface FragmentListener extends SDIActionModeReleaseUtil.ActionModeReleaseListener, SDIMusicMainListFragment.FragmentListener {
	}

	@BindView(R.id.root_fragment_layout)
	ViewGroup mRootFragmentLayout;

	// Attributes
	private FragmentListener mFragmentListener;
	/**
	 * Rebuilt on each onPrepareActionMode from the adapter and the current selection; it is null
	 * until the first prepare, and onActionItemClicked reads it.
	 */
	private SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer mActionModeContainer;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener comes from the activity, else from the parent fragment; if neither
		// implements it, an exception is thrown here.
		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener)getActivity();
		} else if (getParentFragment() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener)getParentFragment();
		} else {
			throw new IllegalArgumentException("no surrounding fragment listener");
		}

		// Watch for local release deletions
		getBroadcastHandler().addAction("local_releases_deleted");

		// We have our own options menu
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.music_main_list_fragment, container, false);

		// Binds the root layout used by getSnackBarRootView; it stays null until this runs.
		ButterKnife.bind(this, rootView);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_music_main, menu);

		MenuItem localMusicItem = menu.findItem(R.id.local_music_item);
		localMusicItem.setTitle(getResources().getString(R.string.non_brand_music, getString(R.string.app_brand)));

		MenuItem offlineMusicItem = menu.findItem(R.id.offline_music_only_item);
		offlineMusicItem.setChecked(mModel.getYourMusicModel().isShowOnDeviceOnly());

		// Same id as above, so this is the retitled item; its check mark follows the
		// show-local-music preference.
		localMusicItem = menu.findItem(R.id.local_music_item);
		localMusicItem.setChecked(mModel.getPreferencesModel().getShowLocalMusic());
	}

	@Override
	public void onReceiveBroadcast(String action, Intent extras) {
		super.onReceiveBroadcast(action, extras);

		// Only the deletion action registered in onActivityCreated makes the loader reload.
		if (action.equals("local_releases_deleted")) {
			notifyLoaderContentChanged();
		}
	}

	// Cursor Loader
	@Override
	protected MusicMainCursorLoader onCreateLoader(SQLiteDatabase database, int sortType, boolean showLocalMusic, boolean showOnDeviceFlag) {
		return new SimpleCursorLoader(getActivity(), database, sortType, showLocalMusic, showOnDeviceFlag);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// Every loader reaches the superclass first; only this fragment's loader id updates the
		// adapter.
		if( loader.getId() != getLoaderId() ) return;

		// The cursor is swapped whenever the loader delivers a new one, so a reload with the same
		// number of rows is shown too.
		if( data != null && (getAdapter().getCursor() == null || ((JSACursorProxy) getAdapter().getCursor()).getWrappedCursor() != data) ) {
			// Example: the adapter wraps cursor A and the loader delivers B, so a proxy around B
			// replaces it; a repeat of B, or null, changes nothing.
			final JSACursorProxy.BackgroundCursorProxy proxyCursor = new JSACursorProxy.BackgroundCursorProxy(data);
			getAdapter().changeCursor(proxyCursor);
			notifyAdapterDataSetChanged();
			updateView();
		}

		if( isAdded() ) {
			// Rebuilds the options menu once data arrives, but only while attached, since a
			// detached fragment has no activity.
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if( loader.getId() != getLoaderId() ) return;

		// Releases the adapter's cursor before the loader closes it, so no row is read from a
		// closed cursor.
		getAdapter().changeCursor(null);
		notifyAdapterDataSetChanged();
		updateView();
	}

	// Action mode
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean returnValue = super.onPrepareActionMode(mode, menu);
		// Needs the activity, so the container is rebuilt only while attached.
		if(isAdded()) {
			mActionModeContainer = new SDIActionModeReleaseUtil.ActionModeReleaseRecyclerCursorContainer(getAdapter(), getSelectedPositions());
			boolean newValue = SDIActionModeReleaseUtil.onPrepareReleaseListActionMode(getActivity(), mModel, mode, menu, mActionModeContainer);
			// The menu counts as changed if the superclass or the release utility changed it.
			returnValue = returnValue || newValue;
		}
		return returnValue;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Nothing checked means no action applies, so the click is not consumed.
		if (mActionModeContainer.getCheckedItemCount() == 0) return false;
		if(!isAdded()) return false;

		// The release utility handles the item first, with the listener from onActivityCreated;
		// anything unhandled falls back to the superclass.
		if(SDIActionModeReleaseUtil.onReleaseListActionItemClicked(getActivity(), mModel, mode, item, mActionModeContainer, mFragmentListener)) return true;

		return super.onActionItemClicked(mode, item);
	}

	@SuppressWarnings("ResourceType")
	@Override
	public boolean onItemClick(View view, int position) {
		// See if super knows what to do first
		if (super.onItemClick(view, position)) return false;

		final Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);
		// Release id, name and sdi id are read by column positions 3, 1 and 0, so the release
		// query must keep that column order; the image url is found by name.
		long releaseId = getAdapter().getCursor().getLong(3);
		String releaseName = cursor.getString(1);
		final String sdiId = cursor.getString(0);
		final String imageUrl = cursor.getString(cursor.getColumnIndex("image"));

		// Whether the release has various artists is decided from the same cursor row.
		SDIMusicReleaseDetailsActivity.startActivity(getActivity(), releaseId, sdiId, -1L, releaseName, SDIRelease.hasVariousArtists(cursor), imageUrl);

		return true;
	}

	@Override
	protected boolean isOnItemClickable(int position) {
		final Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);
		// Clickable when the column is absent (index -1) or non-zero; a value of 0 disables the
		// row.
		final int availableIndex = cursor.getColumnIndex("sdirelease_available");
		return (availableIndex == -1) || (cursor.getInt(availableIndex) != 0);
	}

	@Override
	protected JSACustomCursorRecyclerAdapter buildAdapter() {
		// No cursor is given here; onLoadFinished supplies one, and this fragment receives clicks
		// and selection callbacks.
		final SDIReleaseRecyclerAdapter adapter = new SDIReleaseRecyclerAdapter(getActivity(), (Cursor) null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		adapter.setFadeOnceOnly(true);
		return adapter;
	}

	@Override
	protected void logPageView() {
		SDIApplication.getAnalyticsTracker().trackPageView("Your music albums");
	}

	@Override
	public String getTitle(Context context) {
		// Extra-large devices use one string resource, other devices the caps variant.
		return context.getString(JSADeviceUtil.isXlarge(context) ? R.string.albums : R.string.albums_caps);
	}

	@Override
	public void onRefresh() {
		SDIAnalyticsUtil.trackEventYourMusicRefreshPullToRefresh();
		// Pull to refresh logs an analytics event before starting a locker track sync.
		SDIApplication.getDataHub().syncLockerTracks(false);
	}

	// SDISnackable
	@Override
	public View getSnackBarRootView() {
		return mRootFragmentLayout;
	}

	@Override
	protected int[] getActionModeMenuResourceIds() {
		return new int[] {R.menu.music_action_mode_menu};
	}

	@Override
	protected String getEmptyText() {
		return getTextForEmptyLocker(mModel);
	}

	@Override
	protected int getLoaderId() {
		// Derived from this class; the loader callbacks compare against it to skip other loaders.
		return JSALoaderUtil.getLoaderId(SDIMusicMainReleaseListFragment.class);
	}

	/**
	 * Feeds the shared cursor loader the release selection from SDIRelease, rebuilding it from the
	 * stored sort type and flags when asked.
	 */
	private static class SimpleCursorLoader extends SDIMusicMainListFragment.MusicMainCursorLoader {
		public SimpleCursorLoader(Context context, SQLiteDatabase database, int sortType, boolean showLocalMusic, boolean showOnDeviceFlag) {
			// The selection comes from the same call as in buildSelection, and no arguments are
			// passed.
			super(context, database, SDIRelease.getAllReleasesQueryString(sortType, showLocalMusic, showOnDeviceFlag), null, sortType, showLocalMusic, showOnDeviceFlag);
		}

		@Override
		protected String buildSelection() {
			return SDIRelease.getAllReleasesQueryString(getSortType(), isShowLocalMusic(), isShowOnDeviceOnly());
		}

		@Override
		protected String[] buildSelectionArgs() {
			return null;
		}
	}
}
