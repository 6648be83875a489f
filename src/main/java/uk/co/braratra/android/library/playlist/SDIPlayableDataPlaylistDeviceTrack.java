/*
 * Models a playlist track stored on a device, identified by a device id and MediaStore track and
 * release ids, with no cover art and no artist id. Playback works only for tracks that are in the
 * locker: the local file path is resolved through SDITrackHelper and served by the local media
 * server or streamed straight from the file. A track outside the locker gets a null URL, a null
 * streamable and an "unplayable" row action. Device tracks can't be downloaded, never update their
 * cache state from broadcasts, and log a local-play analytics event, keyed by title, when
 * prepared. Instances are built from a Composition or from a Parcel.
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
import java.util.Set;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistDeviceTrack;

public class SDIPlayableDataPlaylistDeviceTrack extends SDIPlayableDataPlaylistTrack implements SCMPlaylistDeviceTrack, SDIPlayableItem {

    private static final long serialVersionUID = -3627808542540908858L;

    /**
     * The device id feeds the encoded source string. The MediaStore ids serve as the external
     * track and release ids and, for the track id, as the key for playback equivalence.
     */
    private final String mDeviceId;
    private final long mMediaStoreId;
    private final long mMediaStoreReleaseId;
    /**
     * Final, and set only by the two constructors, so streamability can't change during an
     * instance's lifetime.
     */
    private final boolean mIsStreamable;

    /**
     * Rebuilds instances through the protected Parcel constructor, which mirrors the field order
     * of writeToParcel.
     */
    public static Parcelable.Creator<SDIPlayableDataPlaylistDeviceTrack> CREATOR
            = new Parcelable.Creator<SDIPlayableDataPlaylistDeviceTrack>() {

        public SDIPlayableDataPlaylistDeviceTrack createFromParcel(Parcel in) {
            return new SDIPlayableDataPlaylistDeviceTrack(in);
        }

        public SDIPlayableDataPlaylistDeviceTrack[] newArray(int size) {
            return new SDIPlayableDataPlaylistDeviceTrack[size];
        }
    };

    /**
     * Adds no members. It only joins the parent playlist-track and device-track compositions that
     * the constructor reads from.
     */
    public interface Composition extends SDIPlayableDataPlaylistTrack.Composition, SDIDataPlaylistDeviceTrack.Composition {
    }

    /**
     * Each field is copied once from the composition. The superclass constructor has to run first
     * because it reads the shared track fields.
     */
    public SDIPlayableDataPlaylistDeviceTrack(Composition composition) {
        super(composition);
        mDeviceId = composition.getDeviceId();
        mMediaStoreId = composition.getMediaStoreId();
        mMediaStoreReleaseId = composition.getMediaStoreReleaseId();
        mIsStreamable = composition.isStreamable();
    }

    @Override
    public String getDeviceId() {
        return mDeviceId;
    }

    @Override
    public long getMediaStoreId() {
        return mMediaStoreId;
    }

    @Override
    public long getMediaStoreReleaseId() {
        return mMediaStoreReleaseId;
    }

    // SCMPlaylistDeviceTrack

    @Override
    public String getSource() {
        // Instead of a fixed label, the source is the device id passed through
        // SourceEncoder.encodeSource.
        return SourceEncoder.encodeSource(mDeviceId);
    }

    @Override
    public long getExternalTrackId() {
        return mMediaStoreId;
    }

    @Override
    public long getExternalReleaseId() {
        return mMediaStoreReleaseId;
    }

    @Override
    public String getRawCoverUrl() {
        // Device tracks never have cover art, so both cover methods return null.
        return null;
    }

    @Override
    public String getCoverUrl(int size) {
        return null;
    }

    // SCMPlaylistDeviceTrack - playback

    @Override
    public void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException {
        // A null URL leaves the player without a data source rather than throwing. This happens
        // when the track is outside the locker or its file path can't be found.
        final String mediaServerUrl = getMediaServerUrl(context);
        if (mediaServerUrl != null) {
            mediaPlayer.setDataSource(mediaServerUrl);
        }
    }

    @Override
    public String getMediaServerUrl(Context context) throws IOException {
        // Returns null for tracks outside the locker and for tracks whose local file path can't be
        // resolved. Otherwise the file is served through the media server.
        if (!isInLocker()) {
            return null;
        }
        final String filePath = SDITrackHelper.getLocalTrackFilePath(context, this);
        if (filePath == null) {
            return null;
        }
        return SDIMediaServer.getInstance().buildMediaServerUrl(new File(filePath), null);
    }

    @Override
    public boolean isStorageFolderReadable(SDIStorageFolderStatePortal context) {
        if (isInLocker()) {
            // For locker tracks, readability depends only on whether primary external storage is
            // mounted. Other tracks always report false.
            return context.isPrimaryExternalStorageMounted();
        }
        return false;
    }

    // SDIPlayableItem

    @Override
    public boolean isPlayable() {
        // Playability depends only on whether the track is in the locker, not on release date or
        // audio type.
        return isInLocker();
    }

    @Override
    public boolean isPlayable(boolean isWifiConnected, boolean isOnlyDownloadViaWifi, SDIStorageFolderStatePortal context, boolean performNetworkCallsNow) {
        // Network settings are ignored. Only locker membership and readable storage count.
        return isInLocker() && isStorageFolderReadable(context);
    }

    @Override
    public boolean isDownloadable() {
        // Device tracks are already local, so both download checks return false.
        return false;
    }

    @Override
    public boolean isDownloadable(boolean isWifiConnected, boolean isOnlyDownloadViaWifi, SDIStorageFolderStatePortal context) {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return mIsStreamable;
    }

    @Override
    public SDIStreamService.Streamable buildStreamable(Context context, SDIStreamUtil.HttpGetRequestContents contents, int statusCode, InputStream responseStream, OutputStream requestStream,
                                      SQLiteDatabase sqLiteDatabaseRead) throws SDIMediaServer.StreamableException {
        // As with getMediaServerUrl, null is returned when the track is outside the locker or has
        // no resolvable file path. Otherwise the file is streamed directly.
        if (!isInLocker()) {
            return null;
        }
        final String filePath = SDITrackHelper.getLocalTrackFilePath(context, this);
        if (filePath == null) {
            return null;
        }
        return SDIMediaServer.buildLocalFilePlaybackStreamable(context, contents, statusCode, responseStream, requestStream,
                new File(filePath), null);
    }

    @Override
    public File getFileForPlayback(Context context) {
        // The local path is looked up when the track is in the locker or is not cached on the
        // device. Null comes back in every other case, and also when the path can't be resolved.
        if (isInLocker() || !isCachedOnDevice()) {
            final String filePath = SDITrackHelper.getLocalTrackFilePath(context, this);
            if (filePath != null) {
                return new File(filePath);
            }
        }
        return null;
    }

    @Override
    public int getTrackType() {
        // Sent with the MediaStore id to isPlaybackEquivalent, so device tracks never match cloud
        // tracks, which report 0.
        return 1;
    }

    @Override
    public long getExternalArtistId() {
        // No artist id is kept for device tracks, so -1 is returned in place of an id.
        return -1L;
    }

    @Override
    public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(Context context, boolean isWifiAvailable, boolean isOnlyDownloadViaWifi,
                                                                   SDIStorageFolderStatePortal contextStorageFolderPortal) {
        // Tracks outside the locker go straight to the unplayable toast, skipping the player and
        // cache lookups below.
        if (!isInLocker()) {
            return SDITrackUtil.TrackRowClickAction.TOAST_TRACK_UNPLAYABLE;
        }
        final SDIPlayableItem currentTrackItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
        final boolean isThisTrackPlaying = (currentTrackItem != null) && isPlaybackEquivalent(currentTrackItem);
        final boolean isPlayable = isPlayable(isWifiAvailable, isOnlyDownloadViaWifi, contextStorageFolderPortal, false);
        final SDITrack.CacheState cacheState = getLockerTrackCacheState(SDITrack.CacheState.NO_TRACK_CACHED);
        final boolean isTrackCachedOnDevice = (cacheState != null) && SDIPlayableUtil.isTrackCachedOnDevice(cacheState);
        // Device tracks have no release date check, so the released argument is always true.
        return SDITrackUtil.getTrackRowClickAction(context, true, isAudioTrack(), isPlayable, isStreamable(), isThisTrackPlaying,
                isTrackCachedOnDevice, false);
    }

    @Override
    public boolean isPlaybackEquivalent(SDIPlayableItem otherTrack) {
        // Tracks match on the MediaStore id, and the final flag is always false.
        return SDIPlayableUtil.isPlaybackEquivalent(otherTrack, getTrackType(), getMediaStoreId(), false);
    }

    @Override
    public boolean renovate(Intent cacheStateUpdateBroadcast, String broadcastAction, Object hardcodedBroadcastActionKey) {
        // There is no cache state to update, so the track is never changed.
        return false;
    }

    @Override
    public Set<String> getRenovationBroadcastActions() {
        // not needed
        return null;
    }

    @Override
    public Set<String> getRenovationEvents() {
        return null;
    }

    @Override
    public void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType playerType) {
        // Logs a local-track play, identified by the title instead of an id.
        SDIAnalyticsUtil.trackEventPlayLocalTrack(playerType, getTitle());
    }

    @Override
    public void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType playerType) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields are written first, then the four device fields, in the order the
        // Parcel constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeString(mDeviceId);
        dest.writeLong(mMediaStoreId);
        dest.writeLong(mMediaStoreReleaseId);
        // The streamable flag is written with SDITrack's database conversion, and the Parcel
        // constructor reverses it with the matching convert-from call.
        dest.writeInt(SDITrack.convertIsStreamableToDbValue(mIsStreamable));
    }

    /**
     * The reads have to follow writeToParcel's order: device id, the two MediaStore ids, then the
     * converted streamable flag.
     */
    protected SDIPlayableDataPlaylistDeviceTrack(Parcel in) {
        super(in);
        mDeviceId = in.readString();
        mMediaStoreId = in.readLong();
        mMediaStoreReleaseId = in.readLong();
        mIsStreamable = SDITrack.convertIsStreamableFromDbValue(in.readInt());
    }

}
