/*
 * Models a playlist track that is identified by remote track, release and artist ids and may or
 * may not sit in the user's locker. Almost every playback method branches first on isInLocker():
 * locker tracks use the locker track id and the on-device cache, and other tracks go either to
 * catalog streaming or to preview playback, depending on the injected runtime config. It also
 * builds cover URLs, reports whether the track can be played or downloaded, updates its cache
 * state from broadcasts, and logs analytics once a locker track is prepared. Instances are built
 * from a Composition or from a Parcel, with the fields written in a fixed order after the
 * superclass's own fields.
 */
package uk.co.braratra.android.library.playlist;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIServerPlayQueueItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistCloudTrack;

/**
 * Playlist track that comes from the 7digital API (locker or catalog).
 */
public class SDIPlayableDataPlaylistCloudTrack extends SDIPlayableDataPlaylistTrack implements SCMPlaylistCloudTrack, SDIPlayableItem {

    private static final long serialVersionUID = -7593451362349249189L;

    /**
     * Shared by all instances. It stays null until the static injection's inject step assigns it.
     * getMediaServerUrl and buildStreamable dereference it for tracks outside the locker, so
     * injection must have run before either of them is called.
     */
    @Inject
    static SDIRuntimeConfig sRuntimeConfig;

    /**
     * Matches an image URL whose file name ends in "_$size$" followed by a jpg, jpeg or png
     * extension. Group 1 keeps everything up to and including the underscore, and group 2 keeps
     * the extension, so the size can be put back in between.
     */
    private static final Pattern SIZE_PLACEHOLDER_IMAGE_URL_PATTERN = Pattern.compile("(http.*_)\\$size\\$.(jpe?g|png)");

    /**
     * This remote track id is also returned as the external track id, and it is what the catalog
     * and preview paths use to address the track.
     */
    private final long mSdiId;
    private final long mReleaseSdiId;
    private final String mImageUrl;
    private final long mArtistSdiId;
    /**
     * The true default is always overwritten, because both constructors assign this field.
     */
    private boolean mIsAvailable = true;
    private boolean mIsStreamable;

    /**
     * Rebuilds instances through the Parcel constructor, which reads the fields in the same order
     * that writeToParcel writes them.
     */
    public static Parcelable.Creator<SDIPlayableDataPlaylistCloudTrack> CREATOR
            = new Parcelable.Creator<SDIPlayableDataPlaylistCloudTrack>() {

        public SDIPlayableDataPlaylistCloudTrack createFromParcel(Parcel in) {
            return new SDIPlayableDataPlaylistCloudTrack(in);
        }

        public SDIPlayableDataPlaylistCloudTrack[] newArray(int size) {
            return new SDIPlayableDataPlaylistCloudTrack[size];
        }
    };

    /**
     * Adds the artist id and the availability flag to what the two parent compositions supply.
     * These are the only two values this class reads beyond its parents.
     */
    public interface Composition extends SDIPlayableDataPlaylistTrack.Composition, SDIDataPlaylistCloudTrack.Composition {

        long getArtistSdiId();

        boolean isAvailable();

    }

    /**
     * The superclass reads its own fields first. The six reads that follow must keep the exact
     * order of writeToParcel, or every later value would be read from the wrong slot.
     */
    protected SDIPlayableDataPlaylistCloudTrack(Parcel in) {
        super(in);
        mSdiId = in.readLong();
        mReleaseSdiId = in.readLong();
        mImageUrl = in.readString();
        mArtistSdiId = in.readLong();
        mIsAvailable = in.readInt() != 0;
        mIsStreamable = in.readInt() != 0;
    }

    /**
     * Copies each value from the composition once. The ids and the image URL are final, so they
     * can't change after construction.
     */
    public SDIPlayableDataPlaylistCloudTrack(Composition composition) {
        super(composition);
        mSdiId = composition.getSdiId();
        mReleaseSdiId = composition.getReleaseSdiId();
        mImageUrl = composition.getImageUrl();
        mArtistSdiId = composition.getArtistSdiId();
        mIsAvailable = composition.isAvailable();
        mIsStreamable = composition.isStreamable();
    }

    @Override
    public long getSdiId() {
        return mSdiId;
    }

    @Override
    public long getReleaseSdiId() {
        return mReleaseSdiId;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    // SCMPlaylistCloudTrack

    @Override
    public long getExternalTrackId() {
        // The external ids required by the shared playlist interface simply return the same stored
        // remote ids.
        return mSdiId;
    }

    @Override
    public long getExternalReleaseId() {
        return mReleaseSdiId;
    }

    @Override
    public long getExternalArtistId() {
        return mArtistSdiId;
    }

    @Override
    public String getSource() {
        // Returns the same fixed source label for every instance, whether or not the track is in
        // the locker.
        return "7digital";
    }

    @Override
    public String getRawCoverUrl() {
        return getImageUrl();
    }

    @Override
    public String getCoverUrl(int size) {
        // A track without an image URL has no cover at any size, so null is returned.
        final String rawUrl = getImageUrl();
        if (rawUrl == null) {
            return null;
        }
        final Matcher sizeMatcher = SIZE_PLACEHOLDER_IMAGE_URL_PATTERN.matcher(rawUrl);
        // URLs without the size placeholder are passed to SDICoverHelper to swap the size in. For
        // a placeholder URL ending in "_$size$.png", a size of 350 gives the same prefix ending in
        // "_350.png".
        if (!sizeMatcher.matches()) {
            return SDICoverHelper.swapSizedImageUrlSize(rawUrl, size);
        }
        return sizeMatcher.group(1) + size + "." + sizeMatcher.group(2);
    }

    // SCMPlaylistTrack - playback

    @Override
    public void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException {
        // Any IOException from building the URL reaches the caller, and the player's data source
        // is then left unset.
        mediaPlayer.setDataSource(getMediaServerUrl(context));
    }

    @Override
    public String getMediaServerUrl(Context context) throws IOException {
        // Three routes are possible: a locker track plays through the media server by its locker
        // id; otherwise a catalog URL built from mSdiId is used if the config allows it; failing
        // both, a preview URL is built from the track and release ids.
        if (isInLocker()) {
            return SDIMediaServer.getInstance().buildMediaServerUrl(getLockerTrackId());
        }
        // the track is not in the locker - if the config says so, play it as a catalog track
        if (sRuntimeConfig.isPlaylistTrackOutsideLockerCatalogTrack()) {
            return SDIMediaServer.getInstance().buildMediaServerUrlCatalog(mSdiId);
        }
        return SDIPreviewTrackShopItem.getMediaServerUrl(context, mSdiId, mReleaseSdiId);
    }

    @Override
    public boolean isStorageFolderReadable(SDIStorageFolderStatePortal context) {
        // Only locker tracks can be read from the download folder. Catalog tracks always report
        // false here, which sends them to the stream service.
        if (isInLocker()) {
            return context.isDownloadStorageFolderReadable();
        }
        // track is from the catalog - must play via stream service
        return false;
    }

    // SDIPlayableItem

    public boolean isReleased() {
        // A missing release date counts as released. Otherwise the current time must be strictly
        // after the release date, so a track is not yet released at its exact release instant.
        Date date = getReleaseDateDate();
        return date == null || (new Date().after(date));
    }

    @Override
    public boolean isPlayable() {
        // This check ignores network, storage and cache state, which the overload with parameters
        // takes into account.
        return isReleased() && isAudioTrack();
    }

    @Override
    public boolean isPlayable(boolean isWifiConnected, boolean isOnlyDownloadViaWifi, SDIStorageFolderStatePortal context, boolean performNetworkCallsNow) {
        // When the track has no cache state, NO_TRACK_CACHED is passed as the fallback value.
        final SDITrack.CacheState cacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        // The result is checked for null again, so SDIPlayableUtil always receives a non-null
        // cache state.
        final SDITrack.CacheState safeCacheState = (cacheState == null ? SDITrack.CacheState.NO_TRACK_CACHED : cacheState);
        final boolean isOnlyStreamOverWifi = SDIApplication.getApplicationModel().getStreamModel().isStreamOverMobileNetworkEnabled();
        // The whole decision is delegated. This method only gathers release, audio, cache,
        // network, storage, availability and streamability inputs and passes them on in the order
        // the helper expects.
        return SDIPlayableUtil.isServerTrackPlayable(isReleased(), isAudioTrack(), safeCacheState, isWifiConnected, isOnlyDownloadViaWifi,
                context, isOnlyStreamOverWifi, mIsAvailable, isStreamable(), performNetworkCallsNow);
    }

    @Override
    public boolean isDownloadable() {
        // Only released tracks that are already in the locker can be downloaded. Catalog tracks
        // never can.
        return isInLocker() && isReleased();
    }

    @Override
    public boolean isDownloadable(boolean isWifiConnected, boolean isOnlyDownloadViaWifi, SDIStorageFolderStatePortal context) {
        // Conditions are checked in order and stop at the first failure. The track must be
        // downloadable in principle, the network settings must allow a download, and both the
        // stream and download folders must be writable.
        return isDownloadable() && SDIDownloadUtil.isNetworkDownloadPossible(isWifiConnected, isOnlyDownloadViaWifi) &&
                context.isStreamAndDownloadStorageFoldersWritable();
    }

    @Override
    public boolean isStreamable() {
        return mIsStreamable;
    }

    @Override
    public SDIStreamService.Streamable buildStreamable(Context context, SDIStreamUtil.HttpGetRequestContents contents, int statusCode, InputStream responseStream,
                                      OutputStream requestStream,
                                      SQLiteDatabase sqLiteDatabaseRead) throws SDIMediaServer.StreamableException {
        // Locker tracks are streamed as full-length server tracks by locker id. The later branches
        // handle tracks outside the locker.
        if (isInLocker()) {
            // track is in the locker - stream it as a server locker track
            return SDIServerPlayQueueItem.buildFullLengthStreamable(context, contents, statusCode, responseStream, requestStream,
                    getLockerTrackId(), sqLiteDatabaseRead);
        }
        final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
        // A catalog track is cached to disk only if all three are true: the user enabled caching
        // of streamed music, the stream storage folder is writable, and the runtime config enables
        // catalog caching.
        final boolean isCacheStreamedTracksToDisk =
                applicationModel.getStreamModel().isCacheStreamedMusic() && applicationModel.isStreamStorageFolderWritable() && sRuntimeConfig.isCacheCatalogTracksToDisk();
        // track is from the catalog, i.e. not in the locker - set up for catalog track streaming
        if (sRuntimeConfig.isPlaylistTrackOutsideLockerCatalogTrack()) {
            return SDIMediaServer.buildCatalogPlaybackStreamable(context, contents, statusCode, responseStream, requestStream,
                    isCacheStreamedTracksToDisk, mSdiId, sqLiteDatabaseRead);
        }
        // When catalog playback is disabled in the config, the track is streamed as a shop
        // preview, addressed by its track and release ids.
        return SDIPreviewTrackShopItem.buildStreamable(context, contents, statusCode, responseStream, requestStream, sqLiteDatabaseRead,
                mSdiId, mReleaseSdiId);
    }

    @Override
    public File getFileForPlayback(Context context) {
        // A local file is returned only for a locker track that is cached on the device. Null
        // tells the caller there is no local file, so the track has to be streamed.
        if (isInLocker() && isCachedOnDevice()) {
            return SDITrackHelper.getLocalFileForServerTrack(context, getLockerTrackId());
        }
        return null;
    }

    @Override
    public int getTrackType() {
        // isPlaybackEquivalent passes this value along with the id, so a cloud track and a device
        // track that share a numeric id are still kept apart.
        return 0;
    }

    @Override
    public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(Context context, boolean isWifiAvailable, boolean isOnlyDownloadViaWifi,
                                                                   SDIStorageFolderStatePortal contextStorageFolderPortal) {
        // Collects the current player and cache state, then lets SDITrackUtil pick the action for
        // a tap on the track's row.
        final SDIPlayableItem currentTrackItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
        final boolean isThisTrackPlaying = (currentTrackItem != null) && isPlaybackEquivalent(currentTrackItem);
        // Passing false for performNetworkCallsNow keeps this playability check from making
        // network calls while the row is being handled.
        final boolean isPlayable = isPlayable(isWifiAvailable, isOnlyDownloadViaWifi, contextStorageFolderPortal, false);
        final SDITrack.CacheState cacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        // A null cache state counts as not cached.
        final boolean isTrackCachedOnDevice = (cacheState != null) && SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        return SDITrackUtil.getTrackRowClickAction(context, isReleased(), isAudioTrack(), isStreamable(), isPlayable, isThisTrackPlaying,
                isTrackCachedOnDevice, false);
    }

    @Override
    public boolean isPlaybackEquivalent(SDIPlayableItem otherTrack) {
        // Equivalence uses the remote id, with the final flag set for tracks outside the locker so
        // the helper can tell catalog tracks from locker tracks that have the same id.
        return SDIPlayableUtil.isPlaybackEquivalent(otherTrack, getTrackType(), getSdiId(), !isInLocker());
    }

    @Override
    public boolean renovate(Intent cacheStateUpdatedIntent, String broadcastAction, Object hardcodedBroadcastActionKey) {
        // Catalog tracks have no cache state to update, so they never change here.
        if (!isInLocker()) {
            // catalog track
            return false;
        }
        final SDITrack.CacheState cacheState = SDIServerPlayQueueItem.renovateLockerCloudTrackCacheState(this, cacheStateUpdatedIntent, broadcastAction);
        // A null result means the broadcast did not change this track's state. The track is left
        // untouched, and false tells the caller nothing was updated.
        if (cacheState == null) {
            return false;
        }
        setCacheState(cacheState);
        return true;
    }

    @Override
    public Set<String> getRenovationBroadcastActions() {
        // Builds a new set on each call, holding the single cache-state action that renovate
        // responds to.
        final Set<String> broadcastActionsToListenFor = new HashSet<>();
        broadcastActionsToListenFor.add("track_cache_state_updated");
        return broadcastActionsToListenFor;
    }

    @Override
    public Set<String> getRenovationEvents() {
        // none needed for tracks
        return null;
    }

    @Override
    public void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType playerType) {
        // Analytics are logged only for locker tracks. Catalog and preview playback report nothing
        // here.
        if (!isInLocker()) {
            return;
        }
        final Context context = SDIApplication.getApplication().getApplicationContext();
        final SQLiteDatabase sqLiteDatabaseWrite = SDIApplication.getDbHelper().getWritableDatabase();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        // Loads the locker track from the writable database, and the media server then decides
        // which cache entry will serve playback, taking Wi-Fi into account.
        final SDITrack lockerTrack = SDITrack.getById(sqLiteDatabaseWrite, getLockerTrackId());
        final SDIDbeCacheTrack cacheTrack =
                SDIMediaServer.resolveCacheTrackRequestPlayback(context, sqLiteDatabaseWrite, lockerTrack, isWifiConnected);
        // If no cache entry is resolved, no play event is logged.
        if (cacheTrack == null) {
            return;
        }
        final long lockerTrackFormatSdiId = cacheTrack.getDerivedFormat().getSdiId();
        // A streamed source logs a stream event, including Wi-Fi and on-device cache state. Any
        // other source is logged as a downloaded-track play with its format id.
        if (cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM)) {
            SDIAnalyticsUtil.trackEventPlayStreamTrack(playerType, isWifiConnected, lockerTrackFormatSdiId, isCachedOnDevice());
        } else {
            SDIAnalyticsUtil.trackEventPlayDownloadedTrack(playerType, cacheTrack.getDerivedFormat().getSdiId());
        }
    }

    /**
     * Nothing happens when playback finishes.
     */
    @Override
    public void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType playerType) {

    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // The superclass fields go first, followed by this class's six fields in the order the
        // Parcel constructor reads them.
        super.writeToParcel(out, flag);
        out.writeLong(mSdiId);
        out.writeLong(mReleaseSdiId);
        out.writeString(mImageUrl);
        out.writeLong(mArtistSdiId);
        // Booleans are written as 1 or 0. The reader treats any non-zero value as true.
        out.writeInt(mIsAvailable ? 1 : 0);
        out.writeInt(mIsStreamable ? 1 : 0);
    }

}
