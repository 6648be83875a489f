/*
 * Base for a music search screen that runs one asynchronous search at a time and routes taps on
 * result rows. A subclass supplies an Observable of CursorResult for a query. startSearch
 * subscribes to it on the io scheduler, delivers each emitted cursor on the main thread to the
 * matching setXItems method by result type, and toggles the progress view around the search.
 * mSearchSubscription holds the only live search. It is cancelled whenever a new search starts and
 * when the view is destroyed. The click handlers read the clicked cursor row and then open detail
 * screens, start playback or queue downloads, using the injected model, queue and device state.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import javax.inject.Inject;

import butterknife.BindView;

import nz.co.meldavia.android.database.JSACursorProxy;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.SDIUiHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.server.xml.SDISearchResult;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.state.SDIDeviceState;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;
import uk.co.braratra.android.library.ui.core.SDIActionModeRecyclerBaseFragment;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

public abstract class SDIBaseMusicSearchFragment extends SDIActionModeRecyclerBaseFragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Last query passed to startSearch; it survives configuration changes because the instance is
     * retained.
     */
    protected String mSearchQuery;

    /**
     * Null until the first search; afterwards it may be already unsubscribed once that search
     * completes or errors.
     */
    protected Subscription mSearchSubscription;

    @Inject
    SDIApplicationModel mModel;

    @Inject
    SDIDownloadQueue mDownloadQueue;

    @Inject
    SDIAnalyticsUtil.AnalyticsTracker mTracker;

    @Inject
    SDIRuntimeConfig mRuntimeConfig;

    @Inject
    SDIDbHelper mDbHelper;

    @Inject
    SDIDeviceState mDeviceState;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    @BindView(android.R.id.list)
    RecyclerView mRecyclerView;

    @BindView(android.R.id.empty)
    View mEmpty;

    @BindView(uk.co.braratra.android.library.R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.fragment_layout)
    View mFragmentLayout;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);

        // The fragment instance is kept across configuration changes, so mSearchQuery and the
        // injected fields persist while the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(final View view, final Bundle state) {
        super.onViewCreated(view, state);

        // The cast requires the host to be an AppCompatActivity; any other host fails here with a
        // ClassCastException.
        AppCompatActivity activity = (AppCompatActivity)getActivity();

        activity.setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed on the line
        // above.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The search callbacks touch mRecyclerView, mEmpty and mProgressBar, so the search is
        // cancelled before those views outlive their layout.
        if(mSearchSubscription != null && !mSearchSubscription.isUnsubscribed()) {
            mSearchSubscription.unsubscribe();
        }
    }

    protected void startSearch(final String query) {
        // The query is stored first so that subclasses and the analytics call below see the new
        // value.
        mSearchQuery = query;

        setProgressVisible(true);

        // Results are cleared before the old subscription is cancelled and the new one starts.
        clearSearchResults();

        SDIAnalyticsUtil.trackEventSearch(mSearchQuery);

        // Cancelling the previous search stops its late cursors from landing in the freshly
        // cleared results.
        if(mSearchSubscription != null && !mSearchSubscription.isUnsubscribed()) {
            mSearchSubscription.unsubscribe();
        }

        // Work in the observable runs on an io thread, while onNext, onCompleted and onError run
        // on the main thread, where the view fields may be touched.
        mSearchSubscription = constructSearchObservables(mSearchQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CursorResult>() {
                    @Override
                    public void onCompleted() {
                        setProgressVisible(false);
                        onSearchCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the search exactly like completion, so subclasses get one
                        // onSearchCompleted call either way and never see the exception.
                        e.printStackTrace();

                        setProgressVisible(false);
                        onSearchCompleted();
                    }

                    @Override
                    public void onNext(final CursorResult cursor) {
                        // A null emission is skipped, and a result type not listed in the switch
                        // is ignored as well.
                        if(cursor == null) {
                            return;
                        }

                        switch(cursor.getSearchType()) {
                            case RELEASE:
                                setReleaseItems(cursor.getCursor());
                                break;
                            case ARTIST:
                                setArtistItems(cursor.getCursor());
                                break;
                            case TRACK:
                                setTrackItems(cursor.getCursor());
                                break;
                        }
                    }
                });
    }

    protected void setProgressVisible(final boolean progressVisible) {
        // While loading, the list is INVISIBLE rather than GONE, so it keeps its layout space. The
        // empty view is hidden in both states, and this method never shows it.
        mRecyclerView.setVisibility(progressVisible ? View.INVISIBLE : View.VISIBLE);
        mEmpty.setVisibility(View.GONE);
        mProgressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called once per startSearch with the new query. It may emit one CursorResult per result
     * type, or several.
     */
    protected abstract Observable<CursorResult> constructSearchObservables(final String query);

    protected abstract void clearSearchResults();

    /**
     * Called on the main thread with the cursor of an ARTIST result.
     */
    protected abstract void setArtistItems(final Cursor items);

    protected abstract void setReleaseItems(final Cursor items);

    protected abstract void setTrackItems(final Cursor items);

    /**
     * Called on the main thread after the search completes or fails, once the progress bar is
     * hidden.
     */
    protected abstract void onSearchCompleted();

    protected void onArtistResultClicked(final Cursor cursor, final int position) {
        // The cursor is moved to the tapped row, and all of the following reads come from that
        // row.
        cursor.moveToPosition(position);

        long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        long artistId = cursor.getLong(cursor.getColumnIndex("sdiid"));

        String artistName = cursor.getString(cursor.getColumnIndex("name"));
        String artworkUrl = cursor.getString(cursor.getColumnIndex("url"));

        int artistTypeNumber = cursor.getInt(cursor.getColumnIndex("artisttype"));

        // The row id and the server-side id are both passed so the details screen can identify the
        // artist.
        SDIMusicArtistDetailsActivity.startActivityForResult(getActivity(), rowId, artistId, artistName, artworkUrl, artistTypeNumber, 1);
    }

    protected void onReleaseResultClicked(final Cursor cursor, final int position) {
        cursor.moveToPosition(position);

        // This handler reads columns by fixed position: title at 0, release date at 1 and id at 3.
        // The release cursor's column order must therefore match, while the image is looked up by
        // name.
        long releaseId = cursor.getLong(3);
        String releasedDate = cursor.getString(1);
        String releaseTitle = cursor.getString(0);
        String imageUrl = cursor.getString(cursor.getColumnIndex("image"));

        SDIMusicReleaseDetailsActivity.startActivity(getActivity(), releaseId, releaseTitle, -1L, releasedDate, SDIRelease.hasVariousArtists(cursor), imageUrl);
    }

    protected void onTrackResultClicked(final JSACursorProxy.CloneableCursorProxy cursor, final int position) {
        FragmentActivity activity = getActivity();

        boolean available;

        cursor.moveToPosition(position);

        // Columns 0 and 1 hold the local row id and the track id, and column 2 is read as the file
        // name further down. The track cursor's column order must keep these positions.
        long trackRowId = cursor.getLong(0);
        long trackId = cursor.getLong(1);
        int trackType = cursor.getInt(cursor.getColumnIndex("tracktype"));
        String releasedDate = cursor.getString(cursor.getColumnIndex("releaseddate"));
        String trackMediaType = cursor.getString(cursor.getColumnIndex("track_media_type"));
        String trackCacheState = cursor.getString(cursor.getColumnIndex("sditrack_cachestate"));

        int remainingDownloads = cursor.getInt(cursor.getColumnIndex("remainingdownloads"));

        available = cursor.getInt(cursor.getColumnIndex("sdirelease_available")) != 0;

        // A cursor without a "streamable" column makes getColumnIndex return -1, which
        // short-circuits to false instead of reading an invalid column.
        boolean streamable = cursor.getColumnIndex("streamable") != -1 && SDITrack.convertIsStreamableFromDbValue(cursor.getInt(cursor.getColumnIndex("streamable")));

        SDIApplicationModel model = mModel;
        SDIStreamModel streamModel = model.getStreamModel();
        // The clicked track counts as the playback item only when a track is currently loaded and
        // matches it by type and id.
        SDIPlayableItem playbackItem = model.getPlayerModel().getCurrentTrackItem();

        boolean isPlaybackItem = playbackItem != null && SDIPlayableUtil.isPlaybackEquivalent(playbackItem, trackType, trackId, false);
        boolean isNetworkAvailable = mDeviceState.isNetworkConnected();
        boolean isWifiAvailable = mDeviceState.isWifiConnected();
        boolean isMobileNetworkStreamEnabled = streamModel.isStreamOverMobileNetworkEnabled();

        boolean isAudioTrack = SDITrackUtil.isAudioTrack(trackMediaType);
        boolean isReleased = SDIRelease.isReleased(releasedDate);
        // For example, a remaining download count of 0 gives false here, and the negated value
        // true is passed below as the "no downloads left" flag.
        boolean isRemainingDownloads = remainingDownloads > 0;
        // NO_TRACK_CACHED is passed as the fallback cache state for the stored string.
        SDITrack.CacheState cacheState = SDITrack.CacheState.parse(trackCacheState, SDITrack.CacheState.NO_TRACK_CACHED);

        // Playability combines the release state, media type, cache, network, mobile-streaming
        // setting and release availability.
        boolean isPlayable = SDIPlayableUtil.isTrackPlayable(trackType, isReleased, isAudioTrack, cacheState, isNetworkAvailable, isWifiAvailable, model, isMobileNetworkStreamEnabled, available);

        // The utility reduces all the flags to one action, and the chain below carries it out.
        SDITrackUtil.TrackRowClickAction action = SDITrackUtil.getTrackRowClickAction(
                activity,
                isReleased,
                isAudioTrack,
                streamable,
                isPlayable,
                cacheState,
                isPlaybackItem,
                !isRemainingDownloads
        );

        if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_NOT_RELEASED)) {
            SDIUiTrackUtil.snackUserTrackNotReleased(SDIRelease.getReleaseDate(releasedDate), activity, mFragmentLayout);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE)) {
            SDITrackUtil.toastUserTrackUnplayable(activity, cacheState, isNetworkAvailable, isWifiAvailable, model.isPrimaryExternalStorageMounted(), isMobileNetworkStreamEnabled, cursor.getCount(), available);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO)) {
            // The audio and non-audio download actions behave the same here: queue the track by
            // row id and show a snackbar.
            mDownloadQueue.addTrackWithId(trackRowId);
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mFragmentLayout);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO)) {
            mDownloadQueue.addTrackWithId(trackRowId);
            SDIUiTrackUtil.snackUserTrackAddedToDownloadQueue(activity, mFragmentLayout);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_PLAYER)) {
            SDIMusicPlayerActivity.startActivityForResultClearTop(getActivity(), this, mModel);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.PLAY_TRACK)) {
            // The whole cursor is handed over with the clicked row id, so the player receives
            // every track row and not just the tapped one.
            SDIUiHelper.loadLockerTracksIntoPlayerFromCursor(cursor, getActivity(), trackRowId);
        }
        else if(action.equals(SDITrackUtil.TrackRowClickAction.NAVIGATE_TO_NON_AUDIO)) {
            String fileName = cursor.getString(2);
            SDITrackHelper.TrackFile trackFile = new SDITrackHelper.TrackFile(fileName, trackRowId, trackId, trackType, trackMediaType);
            SDITrackUtil.startIntentForNonAudioTrack(getActivity(), trackFile);
        }
        else {
            // Any TrackRowClickAction value without a branch above fails here, so a new action
            // value needs its own branch.
            throw new IllegalArgumentException("unhandled track row click action: " + action);
        }
    }

    protected void onDownloadItemClick(final SDIDownloadButton downloadButton, final long externalItemId) {
        SDIApplicationModel model = mModel;

        SDIAnalyticsUtil.trackEventDownloadTrackPressed();

        // if it's already been enqueued then start the 'display downloads' activity
        if(mDownloadQueue.isTrackQueuedWithId(externalItemId)) {
            SDIDownloadTrackListActivity.startActivity(getActivity());
            return;
        }

        boolean networkConnected = mDeviceState.isNetworkConnected();
        boolean wifiConnected = mDeviceState.isWifiConnected();

        // A download needs both the network condition and writable stream and download storage
        // folders.
        boolean isDownloadPossible = SDIDownloadUtil.isNetworkDownloadPossible(networkConnected, wifiConnected) && model.isStreamAndDownloadStorageFoldersWritable();

        if(!isDownloadPossible) {
            SDIDownloadUtil.toastUserDownloadImpossible(getActivity(), networkConnected, wifiConnected, model, 1);
        }

        // The button shows QUEUED before the queue call below.
        downloadButton.setState(SDIDownloadButton.State.QUEUED);

        mDownloadQueue.addTrackWithId(externalItemId);
    }

    protected void onViewDownloadsClick(final boolean complete) {
        SDIDownloadTrackListActivity.startActivity(getActivity());
    }

    /**
     * Pairs a cursor with its result type so that one observable stream can carry artist, release
     * and track results; onNext dispatches on the type.
     */
    public static class CursorResult {
        private JSACursorProxy.CloneableCursorProxy mCursor;
        private SDISearchResult.SearchResultType mType;

        public CursorResult(final JSACursorProxy.CloneableCursorProxy cursor, final SDISearchResult.SearchResultType type) {
            mCursor = cursor;
            mType = type;
        }

        public JSACursorProxy.CloneableCursorProxy getCursor() {
            return mCursor;
        }

        public SDISearchResult.SearchResultType getSearchType() {
            return mType;
        }
    }

}
