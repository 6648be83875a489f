/*
 * A play-queue entry for a locker track that is played through the local media server. It keeps
 * the track, release and artist metadata as given. The track and release locker ids and the cache
 * state can change later. Display titles are formatted once in the constructor. Playability and
 * downloadability are worked out by combining the release date, media type, cache state, network
 * state and storage-folder state, mostly through SDIPlayableUtil. Playback goes through a
 * media-server URL and a full-length streamable. The item parcels itself in a fixed field order,
 * and renovate keeps its cache state current from broadcasts or the database.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.job.SDIUpdateTrackCacheStateJob;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * SDIServerPlayQueueItem
 *
 * <br> A {@link SDIPlayQueueItem} backed by a track played through the media server.
 *
 */
public class SDIServerPlayQueueItem extends SDIPlayQueueItem implements SDISharableTrack {

    private static final long serialVersionUID = 3677801239317238407L;


    /**
     * Not final because setLockerTrackId can replace it. hashCode and equals rely only on this id,
     * so changing it while the item sits in a hash-based collection leaves it filed under its old
     * hash.
     */
    private long mTrackId;
    private final long mTrackSdiId;
    private final String mTrackTitle;
    private final String mTrackVersion;
    private final String mTrackMediaType;
    /**
     * May be null. Readers go through getLockerTrackCacheState with a default, and renovate
     * replaces it when a newer state arrives.
     */
    private SDITrack.CacheState mTrackCacheState;

    /**
     * Not final because setLockerReleaseId can replace it.
     */
    private long mReleaseId;
    private final long mReleaseSdiId;
    private final String mReleaseTitle;

    private final long mArtistId;
    private final long mArtistSdiId;
    private final String mArtistTitle;

    private final String mCoverUrl;
    private final String mShareUrl;
    private final Date mReleaseDate;
    /**
     * The three formatted titles are derived once from the raw titles in the constructor and are
     * never recomputed.
     */
    private final String mFormattedTrackTitle;
    private final String mFormattedReleaseTitle;
    private final String mFormattedArtistTitle;
    /**
     * Both flags are passed unchanged into the server playability check in isPlayable.
     */
    private final boolean mIsAvailable;
    private final boolean mIsStreamable;

    /**
     * Stores the values as given. A placeholder title is looked up from the application's
     * resources whenever a raw title is empty, so the application instance must already exist.
     */
    public SDIServerPlayQueueItem(long trackId, long trackSdiId, String trackTitle, String trackVersion, String trackMediaType, SDITrack.CacheState trackCacheState, long releaseId, long releaseSdiId, String releaseTitle, long artistId, long artistSdiId, String artistTitle, String coverUrl, String shareUrl, Date releaseDate, boolean isAvailable, boolean isStreamable) {
        mTrackId = trackId;
        mTrackSdiId = trackSdiId;
        mTrackTitle = trackTitle;
        mTrackVersion = trackVersion;
        mTrackMediaType = trackMediaType;
        mTrackCacheState = trackCacheState;
        mReleaseId = releaseId;
        mReleaseSdiId = releaseSdiId;
        mReleaseTitle = releaseTitle;
        mArtistId = artistId;
        mArtistSdiId = artistSdiId;
        mArtistTitle = artistTitle;
        mCoverUrl = coverUrl;
        mShareUrl = shareUrl;
        mReleaseDate = releaseDate;

        // Must run after the raw title fields are assigned, since the formatters read those
        // fields.
        mFormattedTrackTitle = SDIServerPlayQueueItem.getTrackTitleUserFormatted(mTrackTitle, mTrackVersion);
        mFormattedReleaseTitle = SDIServerPlayQueueItem.getReleaseTitleUserFormatted(mReleaseTitle);
        mFormattedArtistTitle = SDIServerPlayQueueItem.getArtistNamesUserFormatted(mArtistTitle);

        mIsAvailable = isAvailable;
        mIsStreamable = isStreamable;
    }

    public long getTrackId() {
        return mTrackId;
    }

    @Override
    public long getLockerTrackId() {
        return mTrackId;
    }

    @Override
    public int getTrackType() {
        // Type 0 is the value passed to SDIPlayableUtil.isPlaybackEquivalent when this item is
        // compared with other playable items.
        return 0;
    }

    @Override
    public long getTrackSdiId() {
        return mTrackSdiId;
    }

    @Override
    public long getExternalTrackId() {
        // The external track id is the same value as the Sdi id.
        return getTrackSdiId();
    }

    @Override
    public String getTrackTitle() {
        return mTrackTitle;
    }

    @Override
    public String getTrackVersion() {
        return mTrackVersion;
    }

    @Override
    public String getTrackMediaType() {
        return mTrackMediaType;
    }

    @Override
    public boolean isAudioTrack() {
        return SDITrackUtil.isAudioTrack(getTrackMediaType());
    }

    public long getReleaseId() {
        return mReleaseId;
    }

    @Override
    public long getLockerReleaseId() {
        return mReleaseId;
    }

    @Override
    public long getReleaseSdiId() {
        return mReleaseSdiId;
    }

    @Override
    public long getExternalReleaseId() {
        return getReleaseSdiId();
    }

    @Override
    public String getReleaseTitle() {
        return mReleaseTitle;
    }

    @Override
    public long getLockerArtistId() {
        return mArtistId;
    }

    public long getArtistSdiId() {
        return mArtistSdiId;
    }

    @Override
    public long getExternalArtistId() {
        return getArtistSdiId();
    }

    @Override
    public String getArtistNames() {
        return mArtistTitle;
    }

    @Override
    public boolean isInLocker() {
        // Every item of this class reports itself as being in the locker.
        return true;
    }

    @Override
    public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState defaultValue) {
        // A null stored state yields the caller's default. renovateLockerCloudTrackCacheState
        // passes null here so it can compare against the raw stored value, while other callers
        // pass NO_TRACK_CACHED.
        return (mTrackCacheState != null) ? mTrackCacheState : defaultValue;
    }

    @Override
    public boolean isLockerTrackInDownloadQueue() {
        // Asks the application-wide download queue about this item's locker track id.
        return SDIApplication.getDownloadQueue().isTrackQueuedWithId(getTrackId());
    }

    @Override
    public void setLockerTrackId(long trackId) {
        mTrackId = trackId;
    }

    @Override
    public void setLockerReleaseId(long releaseId) {
        mReleaseId = releaseId;
    }

    @Override
    public boolean isShareable() {
        // A null or empty share URL makes the item not shareable.
        return !TextUtils.isEmpty(mShareUrl);
    }

    @Override
    public String getRawShareUrl() {
        return mShareUrl;
    }

    @Override
    public String getDisplayShareUrl() {
        // The display URL is built by the runtime config from this item, not from mShareUrl
        // directly.
        return SDIApplication.getRuntimeConfig().getDisplayShareUrl(this);
    }

    @Override
    public String getRawCoverUrl() {
        // An empty cover URL is returned as null, so callers only need to check for null.
        return TextUtils.isEmpty(mCoverUrl) ? null : mCoverUrl;
    }

    @Override
    public String getCoverUrl(int imageSize) {
        // Returns null for an empty cover URL. Otherwise the helper rewrites the URL for the
        // requested image size.
        return TextUtils.isEmpty(mCoverUrl) ? null : SDICoverHelper.getUrlSwappedForImageSize(mCoverUrl, imageSize);
    }

    @Override
    public boolean isCachedOnDevice() {
        // A missing cache state counts as NO_TRACK_CACHED, so an item with no known state is never
        // treated as cached.
        return SDIPlayableUtil.isTrackCachedOnDevice(getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED));
    }

    public boolean isReleased() {
        // A null release date counts as released. Otherwise the item is released only strictly
        // after that instant; if the date is now plus one hour, this returns false until that hour
        // has passed.
        return mReleaseDate != null ? new Date().after(mReleaseDate) : true;
    }

    @Override
    public  Date getReleaseDateDate() {
        return mReleaseDate;
    }

    @Override
    public int hashCode() {
        // The hash uses only the locker track id, which keeps it consistent with equals.
        return JSAHashUtil.hashCode(getTrackId());
    }

    @Override
    public boolean equals(final Object other) {
        // Two items with the same locker track id are equal even if their titles, cache states or
        // other metadata differ.
        return other instanceof SDIServerPlayQueueItem && getTrackId() == ((SDIServerPlayQueueItem)other).getTrackId();
    }



    @Override
    public boolean isPlayable() {
        // Checks release and media type only; network and storage state are not considered.
        return isReleased() && isAudioTrack();
    }

    /**
     * The app-wide stream-over-mobile preference and the caller's override are passed separately.
     * SDIPlayableUtil weighs them with the cache state, the network flags, storage, availability
     * and streamability.
     */
    @Override
    public boolean isPlayable(final boolean isWifiConnected, final boolean isMobileConnected, final SDIStorageFolderStatePortal storageFolderState, final boolean isStreamOverMobileAllowedOverride) {

        // get track cache state
        final SDITrack.CacheState trackCacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);

        // app stream over mobile override enabled?
        final boolean isStreamOverMobileAllowedAppPreference = SDIApplication.getApplicationModel().getStreamModel().isStreamOverMobileNetworkEnabled();

        // check for playability
        return SDIPlayableUtil.isServerTrackPlayable(isReleased(), isAudioTrack(), trackCacheState, isWifiConnected, isMobileConnected, storageFolderState, isStreamOverMobileAllowedAppPreference, mIsAvailable, isStreamable(), isStreamOverMobileAllowedOverride);
    }

    @Override
    public boolean isStreamable() {
        return mIsStreamable;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    @Override
    public boolean isDownloadable() {
        // Only the release date decides here; network and storage state are considered by the
        // overload below.
        return isReleased();
    }

    @Override
    public boolean isDownloadable(boolean isWifiConnected, boolean isMobileConnected, SDIStorageFolderStatePortal storageFolderState) {
        // Short-circuits in order, so storageFolderState is only read once the item is released
        // and a network download is possible.
        return isDownloadable() && SDIDownloadUtil.isNetworkDownloadPossible(isWifiConnected, isMobileConnected) && storageFolderState.isStreamAndDownloadStorageFoldersWritable();
    }

    @Override
    public boolean isDownloaded() {
        final SDITrack.CacheState trackCacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        return trackCacheState != null && trackCacheState.isDownloadTrackCached();
    }


    @Override
    public CharSequence getTrackTitleUserFormatted() {
        return mFormattedTrackTitle;
    }

    @Override
    public CharSequence getReleaseTitleUserFormatted() {
        return mFormattedReleaseTitle;
    }

    @Override
    public CharSequence getArtistNamesUserFormatted() {
        return mFormattedArtistTitle;
    }

    /**
     * Hands the media player the local media-server URL for this track.
     */
    @Override
    public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException {
        final String mediaServerUrl = getMediaServerUrl(context);
        // If the URL comes back null, no data source is set and the player stays unprepared.
        if (mediaServerUrl != null) {
            mediaPlayer.setDataSource(mediaServerUrl);
        }
    }

    @Override
    public String getMediaServerUrl(final Context context) throws IOException {
        // The URL is built only from the locker track id, so two items with the same id resolve to
        // the same stream.
        return SDIMediaServer.getInstance().buildMediaServerUrl(getTrackId());
    }

    @Override
    public SDIStreamService.Streamable buildStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, final int startPosition, final InputStream clientRequestStream, final OutputStream outputStream, final SQLiteDatabase db) throws SDIMediaServer.StreamableException {
        // Items of this class always build a full-length streamable, never a shorter one.
        return SDIServerPlayQueueItem.buildFullLengthStreamable(context, httpGetRequestContents, startPosition, clientRequestStream, outputStream, getTrackId(), db);
    }

    /**
     * Shared static builder that also takes the track id directly, so callers can use it without
     * an item instance.
     */
    public static SDIStreamService.Streamable buildFullLengthStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, final int startPosition, final InputStream clientRequestStream, final OutputStream outputStream, final long trackId, final SQLiteDatabase db) throws SDIMediaServer.StreamableException {

        final SDIApplicationModel model = SDIApplication.getApplicationModel();
        final boolean userOptsIn = model.getStreamModel().isCacheStreamedMusic();
        final boolean diskSpaceAvailable = SDIDownloadUtil.isDiskSpaceAvailableForStream(context);
        // Streamed audio is cached only when all three hold: the user has opted in, the stream
        // storage folder is writable and there is disk space. If any one fails, the stream still
        // plays but is not written to the cache.
        final boolean actuallyCacheAudio = userOptsIn && model.isStreamStorageFolderWritable() && diskSpaceAvailable;
        return SDIMediaServer.buildServerPlaybackStreamable(context, httpGetRequestContents, startPosition, clientRequestStream, outputStream, actuallyCacheAudio, trackId, db);
    }

    @Override
    public File getFileForPlayback(final Context context) {
        // Relies on the stored cache state alone. A track whose state is unknown or uncached gets
        // null even if a file happens to exist.
        if (!isCachedOnDevice()) {
            return null;
        }

        return SDITrackHelper.getLocalFileForServerTrack(context, getLockerTrackId());
    }

    @Override
    public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderState) {
        // Only the download folder's readability is checked for these items.
        return storageFolderState.isDownloadStorageFolderReadable();
    }

    @Override
    public boolean isPlaybackEquivalent(final SDIPlayableItem other) {
        // Equivalence uses the track type and Sdi id, not the locker id.
        return SDIPlayableUtil.isPlaybackEquivalent(other, getTrackType(), getTrackSdiId(), false);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in CREATOR.createFromParcel exactly; adding,
     * moving or removing a field means changing both sides.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // track
        parcel.writeLong(getTrackId());
        parcel.writeLong(getTrackSdiId());
        parcel.writeString(mTrackTitle);
        parcel.writeString(mTrackVersion);
        parcel.writeString(mTrackMediaType);
        // The enum is written by name, and null is written as a null string so the reader can
        // restore null.
        parcel.writeString(mTrackCacheState != null ? mTrackCacheState.toString() : null);

        // rel
        parcel.writeLong(getReleaseId());
        parcel.writeLong(getReleaseSdiId());
        parcel.writeString(mReleaseTitle);

        // art
        parcel.writeLong(getLockerArtistId());
        parcel.writeLong(getArtistSdiId());
        parcel.writeString(mArtistTitle);

        parcel.writeString(mCoverUrl);
        parcel.writeString(mShareUrl);
        // A missing date is written as -1, which the reader maps back to null.
        parcel.writeLong(mReleaseDate != null ? mReleaseDate.getTime() : -1L);
        // Booleans are written as ints; any non-zero value reads back as true.
        parcel.writeInt(mIsAvailable ? 1 : 0);
        // Streamability uses the track's database encoding; the reader decodes it with the
        // matching converter.
        parcel.writeInt(SDITrack.convertIsStreamableToDbValue(mIsStreamable));
    }

    /**
     * Rebuilds items from parcels by reading fields in the same order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<SDIServerPlayQueueItem> CREATOR = new Parcelable.Creator<SDIServerPlayQueueItem>() {

        @Override
        public SDIServerPlayQueueItem createFromParcel(final Parcel parcel) {
            // track
            final long trackId = parcel.readLong();
            final long trackSdiId = parcel.readLong();
            final String trackTitle = parcel.readString();
            final String trackVersion = parcel.readString();
            final String trackMediaType = parcel.readString();
            final String trackCacheStateString = parcel.readString();
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
            // CacheState.
            final SDITrack.CacheState trackCacheState = trackCacheStateString != null ? SDITrack.CacheState.valueOf(trackCacheStateString) : null;

            // release
            final long releaseId = parcel.readLong();
            final long releaseSdiId = parcel.readLong();
            final String releaseTitle = parcel.readString();

            // artist
            final long artistId = parcel.readLong();
            final long artistSdiId = parcel.readLong();
            final String artistTitle = parcel.readString();

            final String coverUrl = parcel.readString();
            final String shareUrl = parcel.readString();
            final long releaseDateMilliseconds = parcel.readLong();
            final Date releaseDate = releaseDateMilliseconds != -1 ? new Date(releaseDateMilliseconds) : null;
            final boolean isAvailable = parcel.readInt() != 0;
            final boolean isStreamable = SDITrack.convertIsStreamableFromDbValue(parcel.readInt());

            // Going through the constructor means the formatted titles are derived again rather
            // than parcelled.
            return new SDIServerPlayQueueItem(trackId, trackSdiId, trackTitle, trackVersion, trackMediaType, trackCacheState, releaseId, releaseSdiId, releaseTitle, artistId, artistSdiId, artistTitle, coverUrl, shareUrl, releaseDate, isAvailable, isStreamable);
        }

        @Override
        public SDIServerPlayQueueItem[] newArray(final int size) {
            return new SDIServerPlayQueueItem[size];
        }
    };

    /**
     * With both parts present the result is "Title (Version)"; for example "Song" and "Live" give
     * "Song (Live)". A title without a version is used alone. A version without a title, or
     * neither part, gives the unknown-track resource string. HTML entities in the combined text
     * are unescaped.
     */
    public static String getTrackTitleUserFormatted(final String trackTitle, final String trackVersion) {
        String formattedTrackTitle = null;

        String realTrackTitle = null;
        if (!TextUtils.isEmpty(trackTitle) && !TextUtils.isEmpty(trackVersion)) {
            realTrackTitle = trackTitle + " (" + trackVersion + ")";
        } else if (!TextUtils.isEmpty(trackTitle)) {
            realTrackTitle = trackTitle;
        }

        if (!TextUtils.isEmpty(realTrackTitle)) {
            formattedTrackTitle = SDIHtmlUtil.unescapeHtml4(realTrackTitle);
        } else {
            final Context context = SDIApplication.getApplication().getApplicationContext();
            formattedTrackTitle = context.getResources().getString(R.string.unknown_track_name);
        }

        return formattedTrackTitle;
    }

    /**
     * A non-empty title is HTML-unescaped; an empty or null one becomes the unknown-album resource
     * string.
     */
    public static String getReleaseTitleUserFormatted(final String releaseTitle) {
        String formattedReleaseTitle = null;

        if (!TextUtils.isEmpty(releaseTitle)) {
            formattedReleaseTitle = SDIHtmlUtil.unescapeHtml4(releaseTitle);
        } else {
            final Context context = SDIApplication.getApplication().getApplicationContext();
            formattedReleaseTitle = context.getResources().getString(R.string.unknown_album_name);
        }

        return formattedReleaseTitle;
    }

    /**
     * Unlike the track and release titles, the artist name is returned without HTML unescaping. An
     * empty or null name becomes the unknown-artist resource string.
     */
    public static String getArtistNamesUserFormatted(final String artistTitle) {
        String formattedArtistTitle = null;

        if (!TextUtils.isEmpty(artistTitle)) {
            formattedArtistTitle = artistTitle;
        } else {
            final Context context = SDIApplication.getApplication().getApplicationContext();
            formattedArtistTitle = context.getResources().getString(R.string.unknown_artist_name);
        }

        return formattedArtistTitle;
    }

    /**
     * Gathers the inputs SDITrackUtil needs to choose what a tap on this track's row should do.
     */
    @Override
    public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context context, final boolean isWifiConnected, final boolean isMobileConnected, final SDIStorageFolderStatePortal storageFolderState) {
        // is this the item currently loaded in the player?
        final SDIPlayableItem currentPlayableItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
        // The item counts as current when it is playback-equivalent to the player model's current
        // track.
        final boolean isCurrentPlayQueueItem = currentPlayableItem != null && isPlaybackEquivalent(currentPlayableItem);

        // is this item playable
        final boolean isPlayable = isPlayable(isWifiConnected, isMobileConnected, storageFolderState, false);

        // get locker track cache state
        // (this is handled via a broadcast receiver / listener and then set in the model when it changes)
        final SDITrack.CacheState trackCacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);

        // fall back to no cached track
        final SDITrack.CacheState trackCacheStateNotNull = trackCacheState != null ? trackCacheState : SDITrack.CacheState.NO_TRACK_CACHED;

        // is represented track in current download queue
        final boolean isTrackInDownloadQueue = false;

        // using defaults and providing row clicked, return button states
        return SDITrackUtil.getTrackRowClickAction(context, isReleased(), isAudioTrack(), isStreamable(), isPlayable, trackCacheStateNotNull, isCurrentPlayQueueItem, isTrackInDownloadQueue);
    }

    @Override
    public void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType type) {
        // no-op
    }

    /**
     * Resolves how the prepared track will actually be sourced and logs the matching analytics
     * event.
     */
    @Override
    public void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType type) {
        // get database and model values
        final Context context = SDIApplication.getApplication().getApplicationContext();
        final SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();
        final boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
        // Looks the track up by locker id and resolves its cache track, which gives the source and
        // the derived format.
        final SDITrack track = SDITrack.getById(db, getLockerTrackId());
        // resolve cache track to ascertain source and format
        final SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(context, db, track, isWifiConnected);
        // No event is logged when no cache track can be resolved.
        if (cacheTrack == null) {
            // nothing to log
            return;
        }

        // log playback
        final long formatSdiId = cacheTrack.getDerivedFormat().getSdiId();
        // Streamed playback logs Wi-Fi state, format and whether the track is cached; any other
        // source logs a downloaded-track event with the format only.
        if (cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM)) {
            SDIAnalyticsUtil.trackEventPlayStreamTrack(type, isWifiConnected, formatSdiId, isCachedOnDevice());
        } else {
            SDIAnalyticsUtil.trackEventPlayDownloadedTrack(type, cacheTrack.getDerivedFormat().getSdiId());
        }
    }


    /**
     * Stores the new cache state and returns true only when the helper reports a real change;
     * otherwise nothing is modified.
     */
    @Override
    public boolean renovate(final Intent broadcastIntent, final String formatString, final Object args) {
        // locker track cache state
        SDITrack.CacheState updatedCacheState = renovateLockerCloudTrackCacheState(this, broadcastIntent, formatString);
        if (updatedCacheState == null) {
            return false;
        }
        mTrackCacheState = updatedCacheState;

        return true;
    }

    @Override
    public Set<String> getRenovationBroadcastActions() {
        final Set<String> intentActions = new HashSet<String>();
        // Cache-state broadcasts are the only action this item listens for.
        intentActions.add("track_cache_state_updated");

        return intentActions;
    }

    @Override
    public Set<String> getRenovationEvents() {
        // Returns null rather than an empty set, so callers must handle null.
        return null;
    }

    /**
     * Static so other playable items can reuse it. Returns the new cache state, or null when the
     * input does not apply or nothing changed.
     */
    public static SDITrack.CacheState renovateLockerCloudTrackCacheState(final SDIPlayableItem previousPlayQueueItem, final Intent broadcastIntent, final String formatString) {
        SDITrack.CacheState updatedCacheState = null;

        if (broadcastIntent != null && broadcastIntent.getAction().equals("track_cache_state_updated")) {
            // update cache state from broadcast if broadcast intent track id matches
            final long broadcastTrackId = broadcastIntent.getLongExtra("broadcast_extra_track_id", -1L);
            if (broadcastTrackId != previousPlayQueueItem.getLockerTrackId()) {
                return null;
            }

            // safe to pull from intent now
            updatedCacheState = (SDITrack.CacheState)broadcastIntent.getSerializableExtra("broadcast_extra_track_cache_state");

            // short circuit if nothing substantially changed
            if (JSAObjectUtil.equals(updatedCacheState, previousPlayQueueItem.getLockerTrackCacheState(null))) {
                return null;
            }

        } else if (formatString == null && broadcastIntent == null) {
            // update locker track cache state from database because it hasn't been provided
            final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
            updatedCacheState = SDIUpdateTrackCacheStateJob.getCacheState(db, previousPlayQueueItem.getLockerTrackId());

            // short circuit if nothing substantially changed
            if (JSAObjectUtil.equals(updatedCacheState, previousPlayQueueItem.getLockerTrackCacheState(null))) {
                return null;
            }
        } else {
            return null;
        }

        // success! updated cache state
        return updatedCacheState;
    }

}
