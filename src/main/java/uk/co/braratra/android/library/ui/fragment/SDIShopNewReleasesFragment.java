/*
 * New-releases list screen: an AsyncTaskLoader reads the releases from the local database, and an
 * update service refreshes that database when the list comes back empty. A broadcast receiver
 * follows the service's started, completed and failed fetch broadcasts, showing the loading view,
 * reloading through the loader, or showing an error layout with a retry button. A bound player
 * service decides whether the player button is visible. onActivityCreated must set up the views
 * before initLoader, which calls onCreateLoader at once and uses the loading layout. onDestroy
 * releases the receiver and the service binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDINewRelease;
import uk.co.braratra.android.library.service.SDINewReleasesUpdateService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseListAdapter;

public class SDIShopNewReleasesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<SDINewRelease>> {
    private RelativeLayout mLoadingRelativeLayout = null;
    private SDIShopReleaseListAdapter<SDINewRelease> mAdapter = null;
    private FragmentActivity mFragmentActivity = null;
    private LinearLayout mReleasesErrorLayout = null;
    private ArrayList<SDINewRelease> mNewReleaseListItems = new ArrayList<SDINewRelease>();
    private RelativeLayout mBannerLayout = null;
    private BroadcastReceiver mNewReleasesUpdateReceiver = null;
    private Loader<List<SDINewRelease>> mLoader;
    private SDIPlayerService mPlayerService;
    /**
     * Set to true right after bindService is called, whatever that call returns, so
     * doUnbindPlayerService unbinds only after a bind attempt.
     */
    boolean isBoundToPlayerService = false;
    /**
     * Counts fetch requests made after empty loads. It is never reset in this class.
     */
    private int retryCount = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentActivity = getActivity();
        // The adapter is built on mNewReleaseListItems, the same list that hideBuyProgresses and
        // the receiver's empty check read.
        mAdapter = new SDIShopReleaseListAdapter<SDINewRelease>(this, R.layout.new_release_row, mNewReleaseListItems, SDIApplication.getApplication().getDisplayDensity(), getListView());
        getListView().setAdapter(mAdapter);

        doBindPlayerService();

        mLoadingRelativeLayout = (RelativeLayout) getView().findViewById(R.id.loading_layout);
        getListView().setEmptyView(getView().findViewById(R.id.empty_release_list));
        // The error layout is the list's empty view, so the list shows it by itself whenever the
        // adapter is empty.
        mReleasesErrorLayout = (LinearLayout) getListView().getEmptyView();

        mBannerLayout = (RelativeLayout) getView().findViewById(R.id.banner_layout);
        // From Honeycomb on, the banner is hidden and its listeners are never set.
        // updatePlayerButton still toggles the buttons inside the hidden banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mBannerLayout.setVisibility(View.GONE);
        } else {
            setupBannerComponents();
        }

        registerNewReleaseUpdateReceiver();
        // Uses the activity's loader manager with id 0. When no such loader exists, onCreateLoader
        // runs inside this call. The receiver registered above uses mLoader, which is assigned
        // here.
        mLoader = mFragmentActivity.getSupportLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_newreleases_list_fragment, container, false);
    }

    /**
     * result is a string resource id passed to setText(int). Retry hides the layout and asks the
     * update service for new releases. Its completion broadcast then triggers a reload through the
     * receiver.
     */
    private void populateEmptyLayout(int result) {
        mReleasesErrorLayout.setVisibility(View.VISIBLE);
        final TextView t = (TextView) mReleasesErrorLayout.findViewById(R.id.error_textview);
        t.setText(result);
        t.setVisibility(View.VISIBLE);
        final Button b = (Button) mReleasesErrorLayout.findViewById(R.id.retry_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReleasesErrorLayout.setVisibility(View.GONE);
                Intent i = new Intent(mFragmentActivity, SDINewReleasesUpdateService.class);
                i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES");
                mFragmentActivity.startService(i);
                t.setVisibility(View.INVISIBLE);
                b.setVisibility(View.INVISIBLE);
            }
        });
        b.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (mNewReleasesUpdateReceiver != null) {
            // The receiver was registered on the application context, so it is unregistered there
            // as well. The null check covers a destroy before onActivityCreated registered it.
            SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mNewReleasesUpdateReceiver);
        }
        doUnbindPlayerService();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing affinity defaults to the shop, so the redirect happens only when a different
        // affinity has been stored.
        if (!"AFFINITY_SHOP".equals(PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("SETTINGS_LAST_AFFINITY", "AFFINITY_SHOP"))) {
            Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        updatePlayerButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shop helper handles the result and reports whether pending buy states should be
        // cleared.
        boolean hideBuyProgresses = SDIShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);
        if (hideBuyProgresses) {
            hideBuyProgresses();
        }
    }

    private void hideBuyProgresses() {
        // Clears every item's buy-selected flag, then one notify redraws the whole list.
        for (SDINewRelease release : mNewReleaseListItems) {
            release.setBuySelected(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void setupBannerComponents() {
        ImageView bannerLogoImageView = (ImageView) mBannerLayout.findViewById(R.id.brand_logo_small_imageview);
        bannerLogoImageView.setImageResource(R.drawable.banner_logo_small);
        bannerLogoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIShopHomeActivity.class);
                // CLEAR_TOP returns to an existing shop home activity in the task, finishing the
                // activities above it, rather than stacking a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        ImageButton searchImageButton = (ImageButton) mBannerLayout.findViewById(R.id.search_imagebutton);
        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragmentActivity.onSearchRequested();
            }
        });

        ImageButton musicImageButton = (ImageButton) mBannerLayout.findViewById(R.id.my_music_imagebutton);
        musicImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });
        TextView titleTextView = (TextView) mBannerLayout.findViewById(R.id.banner_title_textview);
        titleTextView.setText(getString(R.string.new_releases));

        ImageButton playerImageButton = (ImageButton) mBannerLayout.findViewById(R.id.player_imagebutton);
        playerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the service is not yet connected, this only starts a bind and opens the
                // player without preloading a track. If it is connected, idle, and has no current
                // track (id -1), it loads the last or a random track first.
                if (mPlayerService == null) {
                    doBindPlayerService();
                } else {
                    if (!mPlayerService.isPlaying() && -1 == mPlayerService.getCurrentTrackId()) {
                        SDIPlayerService.loadUpLastOrRandomTrack(mFragmentActivity, mPlayerService);
                    }
                }
                SDIMusicPlayerActivity.startActivityForResultNewTask(SDIShopNewReleasesFragment.this);
            }
        });

    }

    private void registerNewReleaseUpdateReceiver() {
        if (mNewReleasesUpdateReceiver == null) {
            mNewReleasesUpdateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_FETCH_NEW_RELEASES")) {
                        // With no error extra the default -1 means success, so the loader is told
                        // its content changed and reloads from the database. Any other value is a
                        // string resource id for the error layout.
                        Integer result = intent.getIntExtra("EXTRA_ERROR_ID", -1);
                        if (-1 == result) {
                            mLoader.onContentChanged();
                        } else {
                            populateEmptyLayout(result);
                        }

                    } else if (action.equals("uk.co.braratra.android.library.service.FAILED_FETCH_NEW_RELEASES")) {
                        mLoadingRelativeLayout.setVisibility(View.GONE);
                    } else if (action.equals("uk.co.braratra.android.library.shop.STARTED_FETCH_NEW_RELEASES")) {
                        // The loading view is shown only when the list is empty, so a refresh does
                        // not cover releases already on screen.
                        if (mNewReleaseListItems == null || mNewReleaseListItems.size() == 0) {
                            mLoadingRelativeLayout.setVisibility(View.VISIBLE);
                        }
                    }

                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_FETCH_NEW_RELEASES");
            iFilter.addAction("uk.co.braratra.android.library.service.FAILED_FETCH_NEW_RELEASES");
            iFilter.addAction("uk.co.braratra.android.library.shop.STARTED_FETCH_NEW_RELEASES");
            SDIApplication.getApplication().getApplicationContext().registerReceiver(mNewReleasesUpdateReceiver, iFilter);
        }
    }

    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's LocalBinder, which works only because the
            // service runs in this process.
            mPlayerService = ((SDIPlayerService.LocalBinder) service).getService();
            updatePlayerButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mPlayerService = null;
            updatePlayerButton();
        }
    };

    /**
     * Starts the playerService and binds to it
     *
     */
    void doBindPlayerService() {
        // Starting the service before binding keeps it running after this fragment unbinds, since
        // a started service lives until it is stopped.
        mFragmentActivity.startService(new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class));
        mFragmentActivity.bindService(new Intent(mFragmentActivity, SDIPlayerService.class), mPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        isBoundToPlayerService = true;
    }

    /**
     * do Unbind from playerservice
     */
    void doUnbindPlayerService() {
        if (isBoundToPlayerService) {
            mFragmentActivity.unbindService(mPlayerServiceConnection);
            isBoundToPlayerService = false;
        }
    }

    public void updatePlayerButton() {
        ImageButton playerImageButton = (ImageButton) mBannerLayout.findViewById(R.id.player_imagebutton);
        ImageView delimiter1 = (ImageView) getView().findViewById(R.id.menu_button_delimiter1);
        // The button and its delimiter are hidden when the user is logged out, the service is not
        // connected, or the play queue is empty. They are shown only when all three checks pass.
        if (!SDIShopHelper.isUserLoggedIn(mFragmentActivity) || mPlayerService == null || mPlayerService.isPlayQueueEmpty()) {
            delimiter1.setVisibility(View.GONE);
            playerImageButton.setVisibility(View.GONE);
        } else {
            delimiter1.setVisibility(View.VISIBLE);
            playerImageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<List<SDINewRelease>> onCreateLoader(int id, Bundle args) {
        // Both loading indicators are turned on here. onLoadFinished turns them off on success or
        // on the final error, but not while retries are pending.
        mFragmentActivity.setProgressBarIndeterminateVisibility(true);
        mLoadingRelativeLayout.setVisibility(View.VISIBLE);
        return new NewReleaseListLoader(mFragmentActivity);
    }

    @Override
    public void onLoadFinished(Loader<List<SDINewRelease>> loader, List<SDINewRelease> data) {
        if (data == null || data.size() == 0) {
            // Trace: the first empty load starts a fetch and raises the count to 1, the second
            // raises it to 2, and the third shows the network error. After that, every later empty
            // load shows the error at once.
            if (retryCount >= 2) { // display error.
                populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
                mFragmentActivity.setProgressBarIndeterminateVisibility(false);
                mLoadingRelativeLayout.setVisibility(View.GONE);
            } else {

                retryCount++;
                Intent i = new Intent(mFragmentActivity, SDINewReleasesUpdateService.class);
                i.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE", "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES");
                mFragmentActivity.startService(i);
            }

        } else {
            // A non-empty result replaces the adapter data and hides both loading indicators.
            mAdapter.setData(data, true);
            mFragmentActivity.setProgressBarIndeterminateVisibility(false);
            mLoadingRelativeLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<SDINewRelease>> loader) {
        // On reset the adapter drops its data, so it keeps no rows from a loader that is going
        // away.
        mAdapter.setData(null, true);

    }

    /**
     * Static nested loader, so it holds no reference to the fragment. It reads every new release
     * from a readable database on a background thread.
     */
    public static class NewReleaseListLoader extends AsyncTaskLoader<List<SDINewRelease>> {
        Activity activity;

        public NewReleaseListLoader(Activity activity) {
            super(activity);
            this.activity = activity;
        }


        @Override
        public List<SDINewRelease> loadInBackground() {
            return SDINewRelease.getAllNewReleases(SDIApplication.getApplication().getDbHelper().getReadableDatabase());
        }

        @Override
        public void deliverResult(List<SDINewRelease> data) {
            // Passes the result straight to the base class without caching it or filtering it.
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // forceLoad on every start re-queries the database each time loading starts, instead
            // of delivering a kept result.
            forceLoad();
        }
    }
}
