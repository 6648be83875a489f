/*
 * Runs track downloads through the pool downloader and publishes the set of user-initiated
 * downloads that are in progress. A pause flag in shared preferences gates the queue: while it is
 * set, the provider wrapper hands the pool no items, and setEnabled flips the flag, then wakes or
 * puts to sleep the pool. A listener registered in the constructor rebuilds the published set on
 * each start, progress and stop event of a user download, while downloads from other sources never
 * trigger it. Callers can query the live downloading set directly or subscribe to the relay, which
 * replays its latest set.
 */
package uk.co.braratra.android.library.download;

import android.content.SharedPreferences;

import com.jakewharton.rxrelay.BehaviorRelay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func1;

import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.util.Optional;
import uk.co.braratra.playback.download.SDDownloader;
import uk.co.braratra.playback.download.SDPoolDownloader;
import uk.co.braratra.playback.logger.SDLogger;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;

public class SDIDownloader extends SDPoolDownloader<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

    /**
     * Holds the latest filtered set; BehaviorRelay hands the last value to new subscribers and has
     * none until the first user download event.
     */
    private final BehaviorRelay<Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> mDownloadingRelay = BehaviorRelay.create();

    public static SDIDownloader build(SDIDownloadQueue provider, SharedPreferences prefs, final SDLogger logger) {
        // Wraps the queue once here; the constructor wraps it again for the pool. Both wrappers
        // read the same preference key, so toggling through mProvider pauses both.
        return new SDIDownloader(new EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream>(provider, prefs), prefs, logger);
    }

    private final EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> mProvider;

    private SDIDownloader(EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream> provider, SharedPreferences prefs, final SDLogger logger) {
        super(new EnabledProvider<SDIDownloadQueue.DownloadItem, SDSizeInputStream>(provider, prefs), new Dependencies() {
            @Override public SDLogger getLogger() {
                return logger;
            }
        });
        mProvider = provider;
        addListener(new Listener());
    }

    public boolean isEnabled() {
        return mProvider.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // apply updates the in-memory preferences at once, so the pool sees the new flag when wake
        // asks for items again, even before the write reaches disk.
        mProvider.setEnabled(enabled);
        if (enabled) {
            wake();
        } else {
            sleep();
        }
    }

    public boolean isDownloading() {
        Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloading = getDownloadingItems();
        // Downloads from other sources are ignored, so this is true only when at least one user
        // download is in progress.
        if (downloading.size() == 0) {
            return false;
        }
        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> item : downloading) {
            if (item.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                return true;
            }
        }
        return false;
    }

    public Observable<? extends Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> observeDownloadProgress() {
        return mDownloadingRelay.asObservable();
    }

    /**
     * Searches the live downloading set, not the relay, and returns null when the track is not a
     * user download in progress.
     */
    public ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> getDownloadProgress(long drmTrackId) {
        for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> item : getDownloadingItems()) {
            if (item.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD) &&
                    item.getItem().getTrackId() == drmTrackId) {
                return item;
            }
        }
        return null;
    }

    public Observable<? extends Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> observeDownloadProgress(final long drmTrackId) {
        // No source check is needed here because the relay only holds user downloads. Emits
        // Optional.empty whenever the track is absent, including after its download stops, and
        // emits again on each update of any user download.
        return mDownloadingRelay.map(new Func1<Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>, Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>>() {
            @Override public Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> call(Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> progressItems) {
                for (ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> progressItem : progressItems) {
                    if (progressItem.getItem().getTrackId() == drmTrackId) {
                        return Optional.of(progressItem);
                    }
                }
                return Optional.empty();
            }
        });
    }

    private void updateDownloadRelay() {
        Set<? extends ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloadingItems = getDownloadingItems();
        // Copies into a set of its own so subscribers do not hold the pool's set; it is sized to
        // the unfiltered count as an upper bound.
        Set<ProgressItem<SDIDownloadQueue.DownloadItem,SDSizeInputStream>> downloadingFilteredItems = new HashSet<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>(downloadingItems.size());
        for (ProgressItem<SDIDownloadQueue.DownloadItem,SDSizeInputStream> downloadingItem : downloadingItems) {
            if (downloadingItem.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                downloadingFilteredItems.add(downloadingItem);
            }
        }
        mDownloadingRelay.call(downloadingFilteredItems);
    }

    /**
     * Each callback drops non-user downloads before rebuilding, so events from other sources never
     * make the relay emit.
     */
    private final class Listener implements SDDownloader.Listener<SDIDownloadQueue.DownloadItem, SDSizeInputStream> {

        @Override public void onDownloadStarted(ProgressItem<? extends SDIDownloadQueue.DownloadItem, ? extends SDSizeInputStream> progress) {
            if (!progress.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                return;
            }
            updateDownloadRelay();
        }

        @Override public void onDownloadProgress(ProgressItem<? extends SDIDownloadQueue.DownloadItem, ? extends SDSizeInputStream> progress) {
            if (!progress.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                return;
            }
            updateDownloadRelay();
        }

        @Override public void onDownloadStopped(ProgressItem<? extends SDIDownloadQueue.DownloadItem, ? extends SDSizeInputStream> progress, boolean success, Exception error) {
            if (!progress.getItem().getDownloadTrack().getDownloadSource().equals(SDIDownloadTrack.DownloadSource.USER_DOWNLOAD)) {
                return;
            }
            updateDownloadRelay();
        }
    }

    /**
     * Passes each callback through unchanged and gates only the item query, so pausing only stops
     * this provider from handing out new items.
     */
    private static final class EnabledProvider<I extends SDDownloader.Item<S>, S extends SDSizeInputStream> implements SDDownloader.Provider<I, S> {

        private final SDDownloader.Provider<I, S> mProvider;
        private final SharedPreferences mPrefs;

        EnabledProvider(SDDownloader.Provider<I, S> provider, SharedPreferences prefs) {
            mProvider = provider;
            mPrefs = prefs;
        }

        @Override public List<? extends I> getDownloadableItems(int i) {
            // Returns a fresh empty list while paused, so the pool finds nothing to start.
            return isEnabled() ? mProvider.getDownloadableItems(i) : new ArrayList<I>();
        }

        @Override public void onDownloadStarted(ProgressItem<? extends I, ? extends S> item) {
            mProvider.onDownloadStarted(item);
        }

        @Override public void onDownloadProgress(ProgressItem<? extends I, ? extends S> item) {
            mProvider.onDownloadProgress(item);
        }

        @Override public void onDownloadStopped(ProgressItem<? extends I, ? extends S> item, boolean success, Exception error) {
            mProvider.onDownloadStopped(item, success, error);
        }

        public boolean isEnabled() {
            // Stored inverted as a pause flag; a missing key reads as not paused, so downloads are
            // enabled by default.
            return !mPrefs.getBoolean("download_paused_pref", false);
        }

        public void setEnabled(boolean enabled) {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putBoolean("download_paused_pref", !enabled);
            edit.apply();
        }

    }
}
