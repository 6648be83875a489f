/*
 * Hosts a four-page ViewPager of music list fragments with a tab strip, and acts as the listener
 * for each of those pages. Requests from the pages become add-to or delete dialog fragments shown
 * on this fragment's own fragment manager, and music player expansion is passed on to the host
 * activity. Views are bound in onCreateView, then onActivityCreated builds the adapter and picks
 * the starting page, so the bound views must exist by then. While started, the fragment is
 * registered with the injected model for property change events. The current page is written to
 * the saved bundle and, on destroy, to the preferences model.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.ui.core.SDIViewPagerActivity;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.util.SDISimpleFragmentPagerAdapter;
import uk.co.braratra.android.library.util.SDIUiUtil;

public class SDIYourMusicContainerFragment extends SDIBaseDaggerFragment implements SDIViewPagerActivity,
        JSAOnEventListener<JSAPropertyChangeEvent>,
        ViewPager.OnPageChangeListener,
        SDIMusicMainArtistListFragment.FragmentListener, SDIMusicMainReleaseListFragment.FragmentListener, SDIMusicMainTrackListFragment.FragmentListener, SDIMusicPlaylistListFragment.FragmentListener {

    /**
     * Used as the fallback page when no saved or stored index exists, as the forced home page, and
     * as the value returned by getHomePageIndex.
     */
    public static final int DEFAULT_PAGE_INDEX = 1; // 0 = Artists; 1 = Releases; 2 = Tracks; 3 = Playlists;

    // inner classes
    public interface FragmentListener {
        public void onExpandMusicPlayer();
    }


    protected ViewPager           mViewPager;
    protected PagerSlidingTabStrip mIndicator;
    @Inject                                           SDIApplicationModel mModel;

    private boolean                    mViewsInitialised;
    private SDIYourMusicContainerFragment.FragmentListener mFragmentListener;
    private SDISimpleFragmentPagerAdapter mFragmentPagerAdapter;
    private BroadcastReceiver          mLockerUpdateReceiver = null;

    public static SDIYourMusicContainerFragment newInstance() {
        return new SDIYourMusicContainerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields across configuration changes, and onCreate and
        // onDestroy are not called for those changes, so the preference write in onDestroy happens
        // only on real removal.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.your_music_container_fragment, container, false);
        // Fills mViewPager and mIndicator through the generated view binding; onActivityCreated
        // depends on both being set.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement FragmentListener, otherwise this cast throws
        // ClassCastException.
        mFragmentListener = (SDIYourMusicContainerFragment.FragmentListener) getActivity();

        // create adapter
        List<String> fragmentClassNameList = new ArrayList<>();
        // The order of this list fixes the page indices 0 to 3 that DEFAULT_PAGE_INDEX, the saved
        // "index" and getItem(3) in onDeletePlaylist rely on.
        fragmentClassNameList.add(SDIMusicMainArtistListFragment.class.getName());
        fragmentClassNameList.add(SDIMusicMainReleaseListFragment.class.getName());
        fragmentClassNameList.add(SDIMusicMainTrackListFragment.class.getName());
        fragmentClassNameList.add(SDIMusicPlaylistListFragment.class.getName());
        mFragmentPagerAdapter = new SDISimpleFragmentPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager(), fragmentClassNameList);

        // set adapter
        mViewPager.setAdapter(mFragmentPagerAdapter);
        // The strip takes its tabs from the pager's adapter, so the adapter is set on the pager
        // first.
        mIndicator.setViewPager(mViewPager);
        SDIUiUtil.configurePagerTabSlidingStrip(getActivity(), mIndicator);
        // Page changes from the strip go to the adapter; this fragment's own onPageSelected is not
        // registered here.
        mIndicator.setOnPageChangeListener(mFragmentPagerAdapter);

        // set view pager index
        updateViewPagerIndex(savedInstanceState);

        // finally set the flag
        mViewsInitialised = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop form a pair, so onEvent, which calls
        // getActivity, only runs while the fragment is started.
        mModel.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mModel.unregisterListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save index
        outState.putInt("index", mViewPager.getCurrentItem());
    }

    @Override
    public void onDestroy() {
        // remember the last tab index
        mModel.getPreferencesModel()
                .setYourMusicLastTabIndex(mViewPager.getCurrentItem());

        // release locker broadcast receiver
        if (mLockerUpdateReceiver != null) {
            mLockerUpdateReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Property names not listed in the switch are ignored; a null property name makes the string
     * switch throw NullPointerException.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // act on property changes
        switch (event.getPropertyName()) {
            // show-on-device-only changed - refresh the options menu
            case "show_on_device_only": {
                getActivity().supportInvalidateOptionsMenu();
                break;
            }
            case "updating": {
                updateView();
                break;
            }
            case "sync_playlists_running":
                updateView();
                break;
        }
    }

    private void updateView() {
        // Events can arrive before onActivityCreated has finished setting up the pager, so the
        // method returns until the flag is set.
        if (!mViewsInitialised) return;

    }

    private void updateViewPagerIndex(Bundle savedInstanceState) {
        updateViewPagerIndex(savedInstanceState, false);
    }

    /**
     * Precedence is saved bundle, then stored preference, then default; forceHomePage only
     * replaces the preference step. Example: preference 2 with no bundle gives 2; a bundle holding
     * 0 gives 0; forceHomePage with no bundle gives 1, but a bundle still wins.
     */
    private void updateViewPagerIndex(Bundle savedInstanceState, boolean forceHomePage) {
        // If current item already set, just call directly onPageSelected(), otherwise, call ViewPager.setCurrentItem(),
        // which will make ViewPager issue onPageSelected().

        // determine index
        SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        int index = forceHomePage ? DEFAULT_PAGE_INDEX : preferencesModel.getYourMusicLastTabIndex(DEFAULT_PAGE_INDEX);
        if (savedInstanceState != null) index = savedInstanceState.getInt("index", index);
        
        // set view pager index
        if (mViewPager.getCurrentItem() != index) {
            // Changing the item makes the pager report onPageSelected itself; in the else branch
            // each page fragment must implement OnPageChangeListener, or the cast throws.
            mViewPager.setCurrentItem(index);
        }
        // otherwise notify the current fragment directly
        else {
            ((ViewPager.OnPageChangeListener) mFragmentPagerAdapter.getItem(index)).onPageSelected(index);
        }

        // notify
        mIndicator.notifyDataSetChanged();
    }

    @Override
    public int getHomePageIndex() {
        return DEFAULT_PAGE_INDEX;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {


    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returns whatever the adapter gives for the current pager index; callers treat null as no
     * visible page.
     */
    public Fragment getCurrentFragment() {
        return mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    @Override
    public void showAddTracksToDialog(long[] tracks, boolean fromTrackList) {
        // The dialog receives the visible page's tag together with the ids. If no page is current,
        // nothing is shown.
        Fragment visibleFragment = getCurrentFragment();
        if (visibleFragment == null) return;

        SDIMusicAddToDialogFragment dialog = SDIMusicAddToDialogFragment
                .newInstance(new SDIMusicAddToDialogFragment.TrackConfig(tracks, fromTrackList), visibleFragment.getTag());
        dialog.show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void showAddReleasesToDialog(long[] releases, boolean fromTrackList) {
        Fragment visibleFragment = getCurrentFragment();
        if (visibleFragment == null) return;

        SDIMusicAddToDialogFragment dialog = SDIMusicAddToDialogFragment
                .newInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(releases, fromTrackList), visibleFragment.getTag());
        dialog.show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void showAddArtistsToDialog(long[] artists, boolean fromTrackList) {
        Fragment visibleFragment = getCurrentFragment();
        if (visibleFragment == null) return;

        SDIMusicAddToDialogFragment dialog = SDIMusicAddToDialogFragment
                .newInstance(new SDIMusicAddToDialogFragment.ArtistConfig(artists, fromTrackList), visibleFragment.getTag());
        dialog.show(getFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void deleteTracks(long[] trackIds) {
        // Every delete path shows its dialog under the same "DELETE_MUSIC_DIALOG" tag on the
        // parent fragment manager; only the first argument and the ids differ.
        SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(0, trackIds, null);
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void deleteReleaseTracks(long[] releaseIds) {
        SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(2, releaseIds, null);
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void deleteArtistTracks(long[] artistIds) {
        SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(1, artistIds, null);
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }

    @Override
    public void onExpandMusicPlayer() {
        // Forwards to the activity captured in onActivityCreated; if called before that, the field
        // is still null.
        mFragmentListener.onExpandMusicPlayer();
    }

    public void refreshLocalMusic() {
        // Runs a local track sync through the static data hub, passing false.
        SDIApplication.getDataHub().syncLocalTracks(false);
    }

    @Override
    public int getViewPagerIndex() {
        // Returns -1 when the pager has not been bound yet.
        return mViewPager != null ? mViewPager.getCurrentItem() : -1;
    }

    public void onDeletePlaylist(long playlistId) {
        // the playlist list is the fourth page
        SDIMusicPlaylistListFragment fragment = (SDIMusicPlaylistListFragment) mFragmentPagerAdapter.getItem(3);
        if (fragment == null) return;

        fragment.onDeletePlaylist(playlistId);
    }

    @Override
    public void onShowConfirmDeletePlaylistDialog(long playlistId, String playlistName) {
        // The single playlist id is wrapped in a one-element array, and its name is passed so the
        // dialog can use it.
        SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(3, new long[]{playlistId}, playlistName);
        dialog.setCancelable(true);
        dialog.show(getFragmentManager(), "DELETE_MUSIC_DIALOG");
    }
}
