/*
 * Shows the user's artists as a selectable recycler list backed by a database cursor, built on the
 * shared music list fragment. A SimpleCursorLoader runs the artist query for the current sort type
 * and filter flags. onLoadFinished wraps each new cursor in a background proxy for the adapter,
 * and onLoaderReset clears it. Tapping a row opens the artist details screen, and selection drives
 * an action mode: its container is rebuilt in onPrepareActionMode and read in onActionItemClicked.
 * A local artist deletion broadcast makes the loader reload, and the host must implement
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
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDISnackable;
import uk.co.braratra.android.library.ui.fragment.SDIMusicMainListFragment;
import uk.co.braratra.android.library.ui.helper.adapter.music.SDIArtistRecyclerAdapter;
import uk.co.braratra.android.library.util.SDIActionModeArtistUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Also acts as the snackbar anchor through SDISnackable by returning the bound root layout.
 */
public class SDIMusicMainArtistListFragment extends SDIMusicMainListFragment implements SDISnackable {

	// Types
	public interface FragmentListener extends SDIActionModeArtistUtil.ActionModeArtistListener, SDIMusicMainListFragment.FragmentListener {
	}

	/**
	 * Set by ButterKnife in onCreateView and null before that and after unbind, so
	 * getSnackBarRootView returns null outside that span.
	 */
	@BindView(R.id.root_fragment_layout)
	ViewGroup mRootFragmentLayout;

	// Attributes
	private FragmentListener                                                     mFragmentListener;
	/**
	 * Rebuilt on each onPrepareActionMode from the adapter and the current selection, so
	 * onActionItemClicked acts on the selection as of the last prepare; it is null until the first
	 * prepare.
	 */
	private SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer mActionModeContainer;

	@SuppressWarnings("ConstantConditions")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.music_main_list_fragment, container, false);

		// Fields are bound first, then the shared setup in super.onCreateView runs on the same
		// root view.
		ButterKnife.bind(this, rootView);

		super.onCreateView(rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The listener is taken from the activity first, then from the parent fragment; if neither
		// implements it, the fragment fails here instead of handing the action mode utility a null
		// listener.
		if (getActivity() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener)getActivity();
		} else if (getParentFragment() instanceof FragmentListener) {
			mFragmentListener = (FragmentListener)getParentFragment();
		} else {
			throw new IllegalArgumentException("no surrounding fragment listener");
		}

		// Watch for local artist deletions
		getBroadcastHandler().addAction("local_artists_deleted");

		// We have our own options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_music_main, menu);

		MenuItem localMusicItem = menu.findItem(R.id.local_music_item);
		// The local music title is formatted with the brand string from resources.
		localMusicItem.setTitle(getResources().getString(R.string.non_brand_music, getString(R.string.app_brand)));

		MenuItem offlineMusicItem = menu.findItem(R.id.offline_music_only_item);
		offlineMusicItem.setChecked(mModel.getYourMusicModel().isShowOnDeviceOnly());

		// Same id as above, so this is the item whose title was just set; its check mark mirrors
		// the show-local-music preference, as the offline item mirrors the on-device-only flag.
		localMusicItem = menu.findItem(R.id.local_music_item);
		localMusicItem.setChecked(mModel.getPreferencesModel().getShowLocalMusic());
	}

	@Override
	public void onReceiveBroadcast(String action, Intent extras) {
		super.onReceiveBroadcast(action, extras);

		// Only the action registered in onActivityCreated forces a reload; other actions are left
		// to the superclass.
		if (action.equals("local_artists_deleted")) {
			notifyLoaderContentChanged();
		}
	}

	// Cursor Loader
	@Override
	protected MusicMainCursorLoader onCreateLoader(SQLiteDatabase database, int sortType, boolean showLocalMusic, boolean showOnDeviceFlag) {
		// The superclass calls this with the current database, sort type and filter flags.
		return new SimpleCursorLoader(getActivity(), database, sortType, showLocalMusic, showOnDeviceFlag);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// The superclass sees every loader first; only this fragment's own loader id goes on to
		// update the adapter.
		if( loader.getId() != getLoaderId() ) return;

		// The cursor is swapped whenever the loader delivers a new one, so a reload with the same
		// number of rows (a new sort order, changed values) is shown too.
		if( data != null && (getAdapter().getCursor() == null || ((JSACursorProxy) getAdapter().getCursor()).getWrappedCursor() != data) ) {
			// Example: the adapter holds a proxy around cursor A and the loader delivers B, so a
			// proxy around B is swapped in; a repeat delivery of B, or a null cursor, leaves the
			// adapter as it is.
			JSACursorProxy.BackgroundCursorProxy proxyCursor = new JSACursorProxy.BackgroundCursorProxy(data);
			getAdapter().changeCursor(proxyCursor);
			notifyAdapterDataSetChanged();
			updateView();
		}

		if( isAdded() ) {
			// Rebuilds the options menu so its checked items match the model; skipped when
			// detached, since there is then no activity to ask.
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if( loader.getId() != getLoaderId() ) return;

		// Dropping the cursor before the loader releases it keeps the adapter from reading a
		// closed cursor.
		getAdapter().changeCursor(null);
		notifyAdapterDataSetChanged();
		updateView();
	}

	// Action mode
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		boolean returnValue = super.onPrepareActionMode(mode, menu);
		// The selection container is rebuilt only while attached, because the utility needs the
		// activity.
		if(isAdded()) {
			mActionModeContainer = new SDIActionModeArtistUtil.ActionModeArtistRecyclerCursorContainer(getAdapter(), getSelectedPositions());
			boolean newValue = SDIActionModeArtistUtil.onPrepareArtistListActionMode(getActivity(), mModel, mode, menu, mActionModeContainer);
			// The menu counts as changed if either the superclass or the artist utility changed
			// it.
			returnValue = returnValue || newValue;
		}
		return returnValue;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// With nothing checked, no action applies and the click is not consumed.
		if (mActionModeContainer.getCheckedItemCount() == 0) return false;
		if(!isAdded()) return false;

		// The artist utility gets the item first, with the listener resolved in onActivityCreated;
		// items it does not handle go to the superclass.
		if(SDIActionModeArtistUtil.onArtistListActionItemClicked(getActivity(), mModel, mode, item, mActionModeContainer, mFragmentListener)) return true;

		return super.onActionItemClicked(mode, item);
	}

	@Override
	public boolean onItemClick(View view, int position) {
		// See if super knows what to do first
		if (super.onItemClick(view, position)) return false;

		// Otherwise, go to the artist screen
		Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);

		// Columns are looked up by name, so the artist query must return _id, sdiid, name, url and
		// artisttype.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		long sdiId = cursor.getLong(cursor.getColumnIndex("sdiid"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String url = cursor.getString(cursor.getColumnIndex("url"));
		int type = cursor.getInt(cursor.getColumnIndex("artisttype"));

		SDIMusicArtistDetailsActivity.startActivityForResult(getActivity(), id, sdiId, name, url, type, 1);

		return true;
	}

	@Override
	protected boolean isOnItemClickable(int position) {
		final Cursor cursor = getAdapter().getCursor();
		cursor.moveToPosition(position);
		// A row is clickable when the query has no such column (index -1) or its count is
		// non-zero; a count of 0 disables the row, a count of 3 enables it.
		final int availableIndex = cursor.getColumnIndex("available_sdirelease_count");
		return (availableIndex == -1) || (cursor.getInt(availableIndex) != 0);
	}

	@Override
	protected void logPageView() {
		SDIApplication.getAnalyticsTracker().trackPageView("Your music artists");
	}

	// Static methods
	private static String getSimpleCursorLoaderSelection(int sortType, boolean showLocalMusic, boolean showOnDeviceFlag) {
		// Only getA of the returned value is used as the selection string.
		return SDIArtist.getAllDisplayableArtistsQueryString(sortType, showLocalMusic, showOnDeviceFlag).getA();
	}

	private static String[] getSimpleCursorLoaderSelectionArgs(int sortType) {
		return SDIArtist.getAllDisplayableArtistsQueryStringArguments(sortType);
	}

	@Override
	public String getTitle(Context context) {
		// Extra-large devices get one string resource, other devices the caps variant.
		return context.getString(JSADeviceUtil.isXlarge(context) ? R.string.artists : R.string.artists_caps);
	}

	@Override
	protected JSACustomCursorRecyclerAdapter buildAdapter() {
		// Starts with no cursor until onLoadFinished supplies one; the fragment itself receives
		// item clicks and selection callbacks.
		final SDIArtistRecyclerAdapter adapter = new SDIArtistRecyclerAdapter(getActivity(), null);
		adapter.setOnItemClickListener(this);
		adapter.setSelectionDelegate(this);
		adapter.setFadeOnceOnly(true);
		return adapter;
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
		// Derived from this class; onLoadFinished and onLoaderReset compare against it to ignore
		// other loaders.
		return JSALoaderUtil.getLoaderId(SDIMusicMainArtistListFragment.class);
	}

	@Override
	public void onRefresh() {
		SDIAnalyticsUtil.trackEventYourMusicRefreshPullToRefresh();
		// Pull to refresh records an analytics event before asking the data hub to sync locker
		// tracks.
		SDIApplication.getDataHub().syncLockerTracks(false);
	}

	// SDISnackable
	@Override
	public View getSnackBarRootView() {
		return mRootFragmentLayout;
	}

	/**
	 * Gives the shared cursor loader the artist selection, both at construction and whenever the
	 * superclass rebuilds it from the stored sort type and flags.
	 */
	private static class SimpleCursorLoader extends SDIMusicMainListFragment.MusicMainCursorLoader {
		public SimpleCursorLoader(Context context, SQLiteDatabase database, int sortType, boolean showLocalMusic, boolean showOnDeviceFlag) {
			// Static helpers build the selection and its arguments from the constructor parameters
			// before the superclass is set up.
			super(context, database, getSimpleCursorLoaderSelection(sortType, showLocalMusic, showOnDeviceFlag), getSimpleCursorLoaderSelectionArgs(sortType), sortType, showLocalMusic, showOnDeviceFlag);
		}

		@Override
		protected String buildSelection() {
			return getSimpleCursorLoaderSelection(getSortType(), isShowLocalMusic(), isShowOnDeviceOnly());
		}

		@Override
		protected String[] buildSelectionArgs() {
			// Rebuilt selections are run without arguments.
			return null;
		}
	}
}
