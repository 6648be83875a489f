/*
 * Represents a one-off audio source, either a file path or a content URI, as a playable item for
 * the player and the local media server. Most metadata getters hand off to a shadow item when one
 * is set and otherwise return fixed defaults or resource strings. A path-based item looks up its
 * shadow item at construction, first through the media store and then through the local track
 * table, while a URI-based item starts without one. Playback uses a media server URL for files and
 * a read-only file descriptor for URIs. updateStreamed copies URI content into a file on a
 * background thread and attaches a shadow item for that file.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;

import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.media.SDIOneShotMediaScanner;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIPlayableUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIOneShotPlayableItem implements SDIPlayableItem {

    // --------------------------------------------------------------------------------------------
    // Constants
    // --------------------------------------------------------------------------------------------

    private static final long serialVersionUID = -4259082263618282714L;
    /**
     * Reads fields in the order writeToParcel writes them: path, URI, shadow item. A non-null URI
     * wins, and the path and shadow item that were read are dropped. Otherwise the path
     * constructor runs its own lookup, and the parcelled shadow item then overwrites that result,
     * even when it is null. A parcel holding neither a path nor a URI makes the path constructor
     * throw.
     */
    public static final Parcelable.Creator<SDIOneShotPlayableItem> CREATOR = new Parcelable.Creator<SDIOneShotPlayableItem>() {
        @Override
        public SDIOneShotPlayableItem createFromParcel(final Parcel source) {

            final String filePath = source.readString();
            final Uri uri = source.readParcelable(Uri.class.getClassLoader());
            final SDIPlayableItem shadowItem = source.readParcelable(SDIPlayableItem.class.getClassLoader());

            if (uri != null) {
                return new SDIOneShotPlayableItem(uri);
            }

            final SDIOneShotPlayableItem item = new SDIOneShotPlayableItem(filePath);
            item.mShadowItem = shadowItem;
            return item;
        }

        @Override
        public SDIOneShotPlayableItem[] newArray(final int size) {
            return new SDIOneShotPlayableItem[size];
        }
    };

    // --------------------------------------------------------------------------------------------
    // Protected variables
    // --------------------------------------------------------------------------------------------

    protected String mFilePath;
    /**
     * Being transient, the URI is left out of Java serialization and comes back null after it.
     */
    protected transient Uri mUri;
    /**
     * The item most getters delegate to; while it is null they fall back to this class's defaults.
     */
    protected SDIPlayableItem mShadowItem;

    // --------------------------------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------------------------------

    public SDIOneShotPlayableItem(final String filePath) {

        // A null path is refused here, so a path-based item always has a non-null mFilePath.
        if (filePath == null) {
            throw new IllegalArgumentException();
        }

        mFilePath = filePath;
        // Construction therefore queries the media store and the database on the calling thread.
        updateShadowItem();

    }

    /**
     * Passing false skips the media store and database lookup; updateStreamed relies on this for
     * its temporary item.
     */
    public SDIOneShotPlayableItem(final String filePath, final boolean updateShadow) {

        if (filePath == null) {
            throw new IllegalArgumentException();
        }

        mFilePath = filePath;

        if (updateShadow) {
            updateShadowItem();
        }

    }

    /**
     * URI items never run the shadow lookup and keep a null file path, which the playback methods
     * use to tell the two kinds apart.
     */
    public SDIOneShotPlayableItem(final Uri uri) {

        if (uri == null) {
            throw new IllegalArgumentException();
        }

        mUri = uri;

    }

    // --------------------------------------------------------------------------------------------
    // Accessors
    // --------------------------------------------------------------------------------------------

    public String getFilePath() {
        return mFilePath;
    }

    public Uri getUri() {
        return mUri;
    }


    // --------------------------------------------------------------------------------------------
    // SDIPlayableItem implementation
    // --------------------------------------------------------------------------------------------

    @Override
    public int getTrackType() {

        if (mShadowItem != null) {
            return mShadowItem.getTrackType();
        }

        // Without shadow metadata, the item counts as a local track.
        return SDITrack.TRACK_TYPE_LOCAL;

    }

    @Override
    public String getTrackTitle() {

        if (mShadowItem != null) {
            return mShadowItem.getTrackTitle();
        }

        // URI items have no name to show, so they use the unknown-track string. Path items use the
        // text after the last separator: "/sdcard/Music/song.mp3" gives "song.mp3". With no
        // separator, lastIndexOf gives -1, the substring starts at 0, and the whole path is
        // returned.
        if (mUri != null) {
            return SDIApplication.getApplication().getApplicationContext().getResources().getString(R.string.unknown_track_name);
        } else {
            return mFilePath.substring(mFilePath.lastIndexOf(File.separator) + 1);
        }

    }

    @Override
    public String getTrackVersion() {

        if (mShadowItem != null) {
            return mShadowItem.getTrackVersion();
        }

        return null;

    }

    @Override
    public String getArtistNames() {

        if (mShadowItem != null) {
            return mShadowItem.getArtistNames();
        }

        // Artist and release fall back to the localized unknown strings, never to null.
        return SDIApplication.getApplication().getApplicationContext().getResources().getString(R.string.unknown_artist_name);

    }

    @Override
    public String getReleaseTitle() {

        if (mShadowItem != null) {
            return mShadowItem.getReleaseTitle();
        }

        return SDIApplication.getApplication().getApplicationContext().getResources().getString(R.string.unknown_album_name);

    }

    @Override
    public String getRawCoverUrl() {

        if (mShadowItem != null) {
            return mShadowItem.getRawCoverUrl();
        }

        return null;

    }

    @Override
    public String getCoverUrl(final int desiredImageSize) {

        if (mShadowItem != null) {
            return mShadowItem.getCoverUrl(desiredImageSize);
        }

        return null;

    }

    @Override
    public String getTrackMediaType() {

        if (mShadowItem != null) {
            return mShadowItem.getTrackMediaType();
        }

        return null;

    }

    @Override
    public boolean isAudioTrack() {

        if (mShadowItem != null) {
            return mShadowItem.isAudioTrack();
        }

        // default to audio track
        return true;

    }

    @Override
    public boolean isDownloaded() {
        // Always false, even when a shadow item exists; it is not delegated.
        return false;
    }

    @Override
    public String getDisplayShareUrl() {

        if (mShadowItem != null) {
            return mShadowItem.getDisplayShareUrl();
        }

        return null;

    }

    @Override
    public String getRawShareUrl() {

        if (mShadowItem != null) {
            return mShadowItem.getRawShareUrl();
        }

        return null;

    }

    @Override
    public boolean isShareable() {

        if (mShadowItem != null) {
            return mShadowItem.isShareable();
        }

        return false;

    }

    @Override
    public boolean isCachedOnDevice() {

        if (mShadowItem != null) {
            return mShadowItem.isCachedOnDevice();
        }

        // Without a shadow item, the source is treated as already on the device.
        return true;

    }

    @Override
    public Date getReleaseDateDate() {

        if (mShadowItem != null) {
            return mShadowItem.getReleaseDateDate();
        }

        return null;

    }

    @Override
    public long getExternalTrackId() {

        if (mShadowItem != null) {
            return mShadowItem.getExternalTrackId();
        }

        // -1 is the "no id" value for this getter and the other id getters below, the same value
        // updateShadowItem checks for.
        return -1;

    }

    @Override
    public long getExternalReleaseId() {

        if (mShadowItem != null) {
            return mShadowItem.getExternalReleaseId();
        }

        return -1;

    }

    @Override
    public long getExternalArtistId() {

        if (mShadowItem != null) {
            return mShadowItem.getExternalArtistId();
        }

        return -1;

    }

    @Override
    public boolean isInLocker() {

        if (mShadowItem != null) {
            return mShadowItem.isInLocker();
        }

        return false;

    }

    @Override
    public long getLockerTrackId() {

        if (mShadowItem != null) {
            return mShadowItem.getLockerTrackId();
        }

        return -1;

    }

    @Override
    public long getLockerReleaseId() {

        if (mShadowItem != null) {
            return mShadowItem.getLockerReleaseId();
        }

        return -1;

    }

    @Override
    public long getLockerArtistId() {

        if (mShadowItem != null) {
            return mShadowItem.getLockerArtistId();
        }

        return -1;

    }

    @Override
    public boolean isLockerTrackInDownloadQueue() {

        if (mShadowItem != null) {
            return mShadowItem.isLockerTrackInDownloadQueue();
        }

        return false;

    }

    @Override
    public SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState defaultCacheState) {

        if (mShadowItem != null) {
            return mShadowItem.getLockerTrackCacheState(defaultCacheState);
        }

        // Without a shadow item this returns null, not defaultCacheState.
        return null;

    }

    /**
     * Runs only while no shadow item is set and a path exists, so repeat calls do nothing once one
     * is found. A media store id is first mapped to a local track row; if that gives -1, the row
     * is looked up by file path.
     */
    public void updateShadowItem() {

        if (mShadowItem == null && mFilePath != null) {

            final SDIPlayQueueItem mediaStoreItem = SDITrackHelper.getItemFromMediaStore(SDIApplication.getApplication().getApplicationContext(), getFilePath());

            final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();

            long trackId = -1;

            if (mediaStoreItem != null && mediaStoreItem.getExternalTrackId() != -1) {
                trackId = SDITrack.getIdForSdiIdAndType(db, mediaStoreItem.getExternalTrackId(), SDITrack.TRACK_TYPE_LOCAL);
            }

            if (trackId == -1) {
                trackId = SDITrackHelper.getTrackIdFromFilePath(db, mFilePath);
            }

            // The media store item is kept before the early return, so its metadata is still used
            // when no database row exists.
            mShadowItem = mediaStoreItem;

            if (trackId == -1) {
                return;
            }

            // A full play-queue item built from the database row replaces the media store item,
            // but only when it can be built.
            final SDIPlayQueueItem shadowItem = SDIPlayerService.buildPlayQueueItem(db, trackId);

            if (shadowItem != null) {
                mShadowItem = shadowItem;
            }

        }

    }

    // --------------------------------------------------------------------------------------------
    // Equality overrides
    // --------------------------------------------------------------------------------------------

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal items hash alike. The shadow
        // item takes no part in either.
        return JSAHashUtil.safeHashCode(mFilePath) + JSAHashUtil.safeHashCode(mUri);
    }

    @Override
    public boolean equals(final Object another) {

        // cast an instance of the right type
        if (!(another instanceof SDIOneShotPlayableItem)) {
            return false;
        }

        final SDIOneShotPlayableItem other = (SDIOneShotPlayableItem) another;

        // compare file paths and uris
        return (JSAObjectUtil.equals(mFilePath, other.mFilePath) && JSAObjectUtil.equals(mUri, other.mUri));

    }

    // --------------------------------------------------------------------------------------------
    // SDIPlayableItem implementation
    // --------------------------------------------------------------------------------------------

    @Override
    public boolean isPlayable(final boolean streamingEnabled, final boolean allowCellularStreaming, final SDIStorageFolderStatePortal storageFolderStatePortal, final boolean cachePoliciesEnabled) {

        // For this class, streaming, cellular and cache flags play no part: the result is whatever
        // isStorageFolderReadable returns, which here is true.
        return isStorageFolderReadable(storageFolderStatePortal);

    }

    @Override
    public boolean isPlayable() {

        // one shot items are always playable
        return true;

    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public boolean isDownloadable(final boolean streamingEnabled, final boolean allowCellularStreaming, final SDIStorageFolderStatePortal storageFolderStatePortal) {
        return false;
    }

    @Override
    public boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderStatePortal) {

        // Returns true whatever portal is passed, including null.
        return true;

    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public CharSequence getTrackTitleUserFormatted() {

        if (mShadowItem != null) {
            return mShadowItem.getTrackTitleUserFormatted();
        }

        // The fallback dispatches dynamically, so TempOneShotPlayableItem's own title override
        // applies here as well.
        return getTrackTitle();

    }

    @Override
    public CharSequence getReleaseTitleUserFormatted() {

        if (mShadowItem != null) {
            return mShadowItem.getReleaseTitleUserFormatted();
        }

        return getReleaseTitle();

    }

    @Override
    public CharSequence getArtistNamesUserFormatted() {

        if (mShadowItem != null) {
            return mShadowItem.getArtistNamesUserFormatted();
        }

        return getArtistNames();

    }

    @Override
    public void setDataSource(final Context context, final MediaPlayer mediaPlayer) throws IOException {

        // The path takes precedence. Files are served through the local media server's URL, and
        // URIs are opened read-only through the content resolver.
        if (mFilePath != null) {

            mediaPlayer.setDataSource(SDIMediaServer.getInstance().buildMediaServerUrl(new File(mFilePath), null));

        } else {

            mediaPlayer.setDataSource(context.getContentResolver().openFileDescriptor(mUri, "r").getFileDescriptor());

        }

    }

    @Override
    public String getMediaServerUrl(final Context context) throws IOException {

        // URI items have no media server URL and give null.
        if (mFilePath != null) {

            return SDIMediaServer.getInstance().buildMediaServerUrl(new File(mFilePath), null);

        } else {
            return null;
        }

    }

    @Override
    public SDIStreamService.Streamable buildStreamable(final Context context, final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents, final int playqueueItemId, final InputStream socketInputStream, final OutputStream socketOutputStream, final SQLiteDatabase db) throws SDIMediaServer.StreamableException {

        // Only file-backed items can be streamed over the socket; URI items give null.
        if (mFilePath != null) {
            return SDIMediaServer.buildLocalFilePlaybackStreamable(context, httpGetRequestContents, playqueueItemId, socketInputStream, socketOutputStream, new File(mFilePath), null);
        }

        return null;

    }

    /**
     * Acts only when the item is URI-based and a target file is given; otherwise it does nothing.
     * All work runs on a new thread and returns at once. The existing file is deleted, a media
     * scan of its path is started as "audio/mpeg", and once that scan completes the URI content is
     * copied into the file.
     */
    public static void updateStreamed(final SDIOneShotPlayableItem trackItem, final File file) {

        // The application context is obtained on the calling thread, before the argument checks.
        final Context context = SDIApplication.getApplication().getApplicationContext();

        if (trackItem != null && file != null && trackItem.mUri != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (file.exists()) {
                        file.delete();
                    }

                    final JSASimpleMediaScanner.SimpleMediaScannerConnectionClient client = new JSASimpleMediaScanner.SimpleMediaScannerConnectionClient() {
                        @Override
                        public void onScanCompleted(final String path, final Uri uri) {

                            try {

                                // The URI input stream is opened here, inside the scan callback,
                                // on whatever thread the scanner calls back on.
                                JSAFileUtil.copyFile(context.getContentResolver().openInputStream(trackItem.mUri), file.getAbsolutePath());

                                // Built with updateShadow false, so no media store or database
                                // lookup happens on this thread.
                                final TempOneShotPlayableItem updatedItem = new TempOneShotPlayableItem(file.getAbsolutePath(), false);

                                // The original item now hands its metadata to the temporary file
                                // item. Any shadow item set before this is replaced.
                                trackItem.mShadowItem = updatedItem;

                                SDIOneShotMediaScanner.scan(updatedItem);


                            } catch (final Exception exception) {

                                // A failed copy or open is only logged, and the item's shadow item
                                // stays as it was before.
                                JSALogUtil.e("error retrieving stream", exception, SDIOneShotPlayableItem.class);

                            }

                        }

                        @Override
                        public void onScansCompleted(final String[] paths, final Uri[] uris) {

                        }

                    };

                    new JSASimpleMediaScanner(client, context, file.getAbsolutePath(), "audio/mpeg").scan();

                }
            }).start();

        }

    }

    @Override
    public Set<String> getRenovationBroadcastActions() {
        // This item subscribes to no renovation broadcasts or events, and renovate below reports
        // no change.
        return null;
    }

    @Override
    public Set<String> getRenovationEvents() {
        return null;
    }

    @Override
    public boolean renovate(final Intent intent, final String renovationBroadcastAction, final Object renovationEvent) {
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // Parcelable implementation
    // --------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        // No flags to declare; the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // The order here must match the read order in CREATOR; changing one without the other
        // misreads the parcel.
        dest.writeString(mFilePath);
        dest.writeParcelable(mUri, flags);
        dest.writeParcelable(mShadowItem, flags);

    }

    // --------------------------------------------------------------------------------------------
    // Inner classes
    // --------------------------------------------------------------------------------------------

    private static class TempOneShotPlayableItem extends SDIOneShotPlayableItem {

        // --------------------------------------------------------------------------------------------
        // Constants
        // --------------------------------------------------------------------------------------------

        private static final long serialVersionUID = 8585628550908109579L;

        // --------------------------------------------------------------------------------------------
        // Constructors
        // --------------------------------------------------------------------------------------------

        private TempOneShotPlayableItem(String filePath, boolean updateShadow) {
            // Passes the flag through, so the caller decides whether the lookup runs.
            super(filePath, updateShadow);
        }

        /**
         * Unlike the parent, never shows the file name; without a shadow item it returns the
         * unknown-track string.
         */
        @Override
        public String getTrackTitle() {

            if (mShadowItem != null) {
                return mShadowItem.getTrackTitle();
            }

            return SDIApplication.getApplication().getApplicationContext().getResources().getString(R.string.unknown_track_name);

        }

    }

    @Override
    public SDITrackUtil.TrackRowClickAction getTrackRowClickAction(final Context context, final boolean cachePoliciesEnabled, final boolean streamingEnabled, final SDIStorageFolderStatePortal storageFolderStatePortalDelegate) {

        // The row is marked as currently playing when the player's current item counts as
        // equivalent to this one.
        final SDIPlayableItem currentTrackItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();

        final boolean isCurrentlyPlaying = currentTrackItem != null && isPlaybackEquivalent(currentTrackItem);

        // For this class the playable argument is always true, because isPlayable only returns
        // isStorageFolderReadable, which is true.
        return SDITrackUtil.getTrackRowClickAction(context, true, isAudioTrack(), isStreamable(), isPlayable(cachePoliciesEnabled, streamingEnabled, storageFolderStatePortalDelegate, false), isCurrentlyPlaying, true, false);

    }

    @Override
    public boolean isPlaybackEquivalent(final SDIPlayableItem otherItem) {

        // Matches on track type and external track id. Without a shadow item these are the local
        // type and -1.
        return SDIPlayableUtil.isPlaybackEquivalent(otherItem, getTrackType(), getExternalTrackId(), false);

    }

    @Override
    public void onPlaybackComplete(final SDIPlayerService.RemoteMediaPlayerType playerType) {

    }

    @Override
    public void onTrackPrepared(final SDIPlayerService.RemoteMediaPlayerType playerType) {

        // Each preparation records a local-track play event, with no extra track details.
        SDIAnalyticsUtil.trackEventPlayLocalTrack(playerType, null);

    }

    @Override
    public File getFileForPlayback(final Context context) {
        // URI items have no backing file here and return null.
        return getFilePath() != null ? new File(getFilePath()) : null;
    }

}
