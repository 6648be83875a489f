/*
 * Decides whether a track, release or artist can be played, and whether a queued item matches a
 * requested track. Each entity has a dispatcher that sends source 1 to a local check and any other
 * source to a server check. The local check only needs primary external storage mounted. The
 * server check combines cache state, download folder readability, network and WiFi state, and the
 * stream-over-mobile setting. Overloads that take a Context read device state and the application
 * model from SDIApplication and pass the model in as the storage folder portal. The others take
 * these values as arguments, and null cache states are rejected with IllegalArgumentException.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;

@SuppressWarnings({"WeakerAccess"})
public class SDIPlayableUtil {
    // Rejects a null state, then defers to the cache state's own stream-cached-or-higher test;
    // both track checks below rely on it.
    public static boolean isTrackCachedOnDevice(SDITrack.CacheState trackCacheState) {
        if (trackCacheState == null) { throw new IllegalArgumentException(); }
        return trackCacheState.isStreamTrackCachedOrHigher();
    }

    // Short form for callers with no preview in play: it passes false for both preview flags, so
    // the preview rule in isServerTrackPlayable can never block the track.
    public static boolean isTrackPlayable(int eoSource,
                                          boolean isFormatAvailable,
                                          boolean hasDownloadedTrack,
                                          SDITrack.CacheState trackCacheState,
                                          boolean isReleaseAvailable,
                                          boolean isFreeTrack,
                                          SDIStorageFolderStatePortal storageFolderStatePortal,
                                          boolean isPurchaseUnaffected,
                                          boolean isAlternatelyPlayable) {
        // source 1 is a local track
        return eoSource == 1 ?
                isLocalTrackPlayable(hasDownloadedTrack, storageFolderStatePortal) :
                isServerTrackPlayable(isFormatAvailable, hasDownloadedTrack, trackCacheState, isReleaseAvailable, isFreeTrack, storageFolderStatePortal, isPurchaseUnaffected, isAlternatelyPlayable, false, false);
    }

    // Same dispatch with preview flags; a local track ignores every argument except the downloaded
    // flag and the portal.
    public static boolean isTrackPlayable(int eoSource,
                                          boolean isFormatAvailable,
                                          boolean isDownloadedTrack,
                                          SDITrack.CacheState trackCacheState,
                                          boolean isReleaseAvailable,
                                          boolean isFreeTrack,
                                          SDIStorageFolderStatePortal storageFolderStatePortal,
                                          boolean isPurchaseUnaffected,
                                          boolean isAlternatelyPlayable,
                                          boolean hasRequestedPreview,
                                          boolean isPreviewAvailable) {
        return eoSource == 1 ?
                isLocalTrackPlayable(isDownloadedTrack, storageFolderStatePortal) :
                isServerTrackPlayable(isFormatAvailable, isDownloadedTrack, trackCacheState, isReleaseAvailable, isFreeTrack, storageFolderStatePortal, isPurchaseUnaffected, isAlternatelyPlayable, hasRequestedPreview, isPreviewAvailable);
    }

    // A local track needs both the downloaded flag and mounted primary external storage; the
    // portal must be non-null.
    public static boolean isLocalTrackPlayable(boolean hasDownloadedTrack,
                                               SDIStorageFolderStatePortal storageFolderStatePortal) {
        return hasDownloadedTrack && storageFolderStatePortal.isPrimaryExternalStorageMounted();
    }

    // Checks run in a fixed order and the first that decides wins. Format and download flags are
    // hard requirements. After them, a readable download folder plus a cached copy returns true
    // before any preview, queue, streaming, release or purchase rule applies. Example: format
    // available, downloaded, folder unreadable, no preview, alternately playable, streaming on,
    // release available, not free, purchase unaffected gives true; the same with the release
    // unavailable gives false.
    public static boolean isServerTrackPlayable(boolean isFormatAvailable,
                                                boolean hasDownloadedTrack,
                                                SDITrack.CacheState trackCacheState,
                                                boolean isReleaseAvailable,
                                                boolean isFreeTrack,
                                                SDIStorageFolderStatePortal storageFolderStatePortal,
                                                boolean isPurchaseUnaffected,
                                                boolean isAlternatelyPlayable,
                                                boolean hasRequestedPreview,
                                                boolean isPreviewAvailable) {
        // Checked first, so a null state fails even when a later flag would have returned false.
        if (trackCacheState == null) { throw new IllegalArgumentException(); }

        if (!isFormatAvailable) { return false; }

        if (!hasDownloadedTrack) { return false; }

        // if the track is cached on device and the download storage folder is readable, the track is playable.
        if (storageFolderStatePortal.isDownloadStorageFolderReadable() &&
                isTrackCachedOnDevice(trackCacheState)) { return true; }

        // if a preview is available but was not requested, the track is not playable.
        if (isPreviewAvailable && !hasRequestedPreview) { return false; }

        // if this track cannot be played now, or further deeper in the play queue, the track is not playable.
        if (!isAlternatelyPlayable) { return false; }

        // if this application is in Stream Mode (the user has stream credentials), or the track is cached on device,
        // continue.
        if (!SDIApplication.getRuntimeConfig().isStreamingEnabled() &&
                !isTrackCachedOnDevice(trackCacheState)) { return false; }

        // if the track is not enabled, the track is not playable.
        if (!isReleaseAvailable) { return false; }

        // if none of the above conditions equate to being false, and the track is free to play or
        // purchased to play, the track is playable.
        return isFreeTrack || isPurchaseUnaffected;
    }

    // Fully cached means every stream-or-download track, or every download track, is cached, as
    // the release state reports it.
    public static boolean isReleaseFullyCachedOnDevice(SDIRelease.CacheState releaseCacheState) {
        if (releaseCacheState == null) { throw new IllegalArgumentException(); }
        return releaseCacheState.isAllStreamOrDownloadTracksCached() ||
                releaseCacheState.isAllDownloadTracksCached();
    }

    // The Context argument is not read; device state and the application model come from
    // SDIApplication, and the model is passed as the storage folder portal.
    public static boolean isReleasePlayable(Context applicationContext,
                                            int eoSource,
                                            boolean isReleaseAvailable,
                                            SDIRelease.CacheState releaseCacheState) {
        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

        return eoSource == 1 ?
                isLocalReleasePlayable(applicationModel) :
                isServerReleasePlayable(isReleaseAvailable,
                        releaseCacheState,
                        SDIApplication.getDeviceState().isNetworkConnected(),
                        SDIApplication.getDeviceState().isWifiConnected(),
                        applicationModel);
    }

    // Reads no device state from SDIApplication, though the server branch still reads the stream
    // setting from the application model.
    public static boolean isReleasePlayable(int eoSource,
                                            boolean isReleaseAvailable,
                                            SDIRelease.CacheState releaseCacheState,
                                            boolean isNetworkConnected,
                                            boolean isWiFiConnected,
                                            SDIStorageFolderStatePortal storageFolderStatePortal) {

        return eoSource == 1 ?
                isLocalReleasePlayable(storageFolderStatePortal) :
                isServerReleasePlayable(isReleaseAvailable, releaseCacheState,
                        isNetworkConnected, isWiFiConnected, storageFolderStatePortal);
    }

    // Local releases ignore availability and cache state and depend only on mounted primary
    // external storage.
    public static boolean isLocalReleasePlayable(SDIStorageFolderStatePortal storageFolderStatePortal) {
        return storageFolderStatePortal.isPrimaryExternalStorageMounted();
    }

    // Throws on a null Context or cache state, though the Context is not used past this check.
    public static boolean isServerReleasePlayable(Context applicationContext,
                                                  boolean isReleaseAvailable,
                                                  SDIRelease.CacheState releaseCacheState) {
        if (applicationContext == null || releaseCacheState == null) { throw new IllegalArgumentException(); }

        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

        return isServerReleasePlayable(isReleaseAvailable,
                releaseCacheState,
                SDIApplication.getDeviceState().isNetworkConnected(),
                SDIApplication.getDeviceState().isWifiConnected(),
                applicationModel);
    }

    // An unavailable release fails first. Then any cached track in a readable download folder is
    // enough, even offline. Otherwise it needs a network connection plus either WiFi or streaming
    // over mobile networks enabled. Example: available, nothing cached, connected on mobile data
    // with the mobile setting off gives false; turning the setting on gives true.
    public static boolean isServerReleasePlayable(boolean isReleaseAvailable,
                                                  SDIRelease.CacheState releaseCacheState,
                                                  boolean isNetworkConnected,
                                                  boolean isWiFiConnected,
                                                  SDIStorageFolderStatePortal storageFolderStatePortal) {

        if (releaseCacheState == null) { throw new IllegalArgumentException(); }

        if (!isReleaseAvailable) { return false; }

        // if the download path is available, and any tracks are cached, it's playable.
        if (storageFolderStatePortal.isDownloadStorageFolderReadable() &&
                !releaseCacheState.isNoStreamOrDownloadTracksCached()) { return true; }

        if (!isNetworkConnected) { return false; }

        // The stream setting always comes from the application-wide model, not from the portal
        // argument.
        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        boolean isStreamOverMobileNetworkEnabled = applicationModel.getStreamModel().isStreamOverMobileNetworkEnabled();

        return isWiFiConnected || isStreamOverMobileNetworkEnabled;
    }

    // Same full-cache rule as releases, applied to an artist's cache state.
    public static boolean isArtistFullyCachedOnDevice(SDIArtist.CacheState artistCacheState) {
        if (artistCacheState == null) { throw new IllegalArgumentException(); }
        return artistCacheState.isAllStreamOrDownloadTracksCached() ||
                artistCacheState.isAllDownloadTracksCached();
    }

    // Mirrors the release dispatcher without an availability flag; the Context is not read.
    public static boolean isArtistPlayable(Context applicationContext,
                                           int eoSource,
                                           SDIArtist.CacheState artistCacheState) {
        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

        return eoSource == 1 ?
                isLocalArtistPlayable(applicationModel) :
                isServerArtistPlayable(artistCacheState,
                        SDIApplication.getDeviceState().isNetworkConnected(),
                        SDIApplication.getDeviceState().isWifiConnected(),
                        applicationModel);
    }

    public static boolean isArtistPlayable(int eoSource,
                                           SDIArtist.CacheState artistCacheState,
                                           boolean isNetworkConnected,
                                           boolean isWiFiConnected,
                                           SDIStorageFolderStatePortal storageFolderStatePortal) {

        return eoSource == 1 ?
                isLocalArtistPlayable(storageFolderStatePortal) :
                isServerArtistPlayable(artistCacheState, isNetworkConnected,
                        isWiFiConnected, storageFolderStatePortal);
    }

    public static boolean isLocalArtistPlayable(SDIStorageFolderStatePortal storageFolderStatePortal) {
        return storageFolderStatePortal.isPrimaryExternalStorageMounted();
    }

    // Throws on a null Context or cache state, then takes network and WiFi state and the portal
    // from SDIApplication.
    public static boolean isServerArtistPlayable(Context applicationContext,
                                                 SDIArtist.CacheState artistCacheState) {
        if (applicationContext == null || artistCacheState == null) { throw new IllegalArgumentException(); }

        return isServerArtistPlayable(artistCacheState,
                SDIApplication.getDeviceState().isNetworkConnected(),
                SDIApplication.getDeviceState().isWifiConnected(),
                SDIApplication.getApplicationModel());
    }

    // Same order as the server release check minus the availability step. Cached tracks in a
    // readable folder win; otherwise it needs a network and either WiFi or mobile streaming
    // enabled.
    public static boolean isServerArtistPlayable(SDIArtist.CacheState artistCacheState,
                                                 boolean isNetworkConnected,
                                                 boolean isWiFiConnected,
                                                 SDIStorageFolderStatePortal storageFolderStatePortal) {
        if (artistCacheState == null) { throw new IllegalArgumentException(); }

        if (storageFolderStatePortal.isDownloadStorageFolderReadable() &&
                !artistCacheState.isNoStreamOrDownloadTracksCached()) { return true; }

        if (!isNetworkConnected) { return false; }

        SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        boolean isStreamOverMobileNetworkEnabled = applicationModel.getStreamModel().isStreamOverMobileNetworkEnabled();
        return isWiFiConnected || isStreamOverMobileNetworkEnabled;
    }

    // Every item must match the track type, have a given id (-1 means none) and match the external
    // id. Type 1 items are then equivalent whatever the preview flag. For any other type, being an
    // SDIPreviewPlayableItem must match isPreviewPlayback, so a preview and a full play of the
    // same server track differ. Example: type 2, id 42, a preview item and isPreviewPlayback false
    // gives false.
    public static boolean isPlaybackEquivalent(SDIPlayableItem playableItem, int trackType, long externalTrackId, boolean isPreviewPlayback) {
        // track type does not match.
        if (playableItem.getTrackType() != trackType) { return false; }

        // no track id given.
        if (externalTrackId == -1) { return false; }

        // track ids don't match.
        if (playableItem.getExternalTrackId() != externalTrackId) { return false; }

        // if the track is local, continue.
        if (trackType == 1) { return true; }

        // track is from the server, both track ids are the same.
        boolean isPreviewPlayableItem = playableItem instanceof SDIPreviewPlayableItem;

        return isPreviewPlayableItem == isPreviewPlayback;
    }
}
