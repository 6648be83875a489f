/*
 * Declares what a playable item must answer: its ids and titles, its download, cache and playback
 * state, how it is streamed or opened for playback, and callbacks from the player. It extends
 * Serializable and Parcelable, so items can be serialized or written to a Parcel. In the
 * play-queue adapter, the external track id is matched against the player's current track, and the
 * download and cache flags decide whether a row offers a download button.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

/**
 * Represents a playable item.
 */
public interface SDIPlayableItem extends Serializable, Parcelable, SDISharableItem {

    boolean isPlaybackEquivalent(final SDIPlayableItem otherItem);

    long getExternalTrackId();

    long getExternalArtistId();

    /**
     * A null result makes the play-queue adapter hide the artist line.
     */
    String getArtistNames();

    CharSequence getArtistNamesUserFormatted();

    /**
     * The adapter also uses this id as the key for letting a release's image fade in only once.
     */
    long getExternalReleaseId();

    String getReleaseTitle();

    String getTrackTitle();

    CharSequence getTrackTitleUserFormatted();

    String getTrackVersion();

    String getTrackMediaType();

    @Deprecated
    int getTrackType();

    boolean renovate(Intent intent, String value, Object otherItem);

    CharSequence getReleaseTitleUserFormatted();

    Date getReleaseDateDate();

    boolean isDownloadable();

    boolean isDownloadable(boolean onWifiOnly, boolean haveCard, SDIStorageFolderStatePortal folderState);

    /**
     * Whether this flag or isCachedOnDevice decides the adapter's download button depends on the
     * runtime config's streamed-track setting.
     */
    boolean isDownloaded();

    boolean isCachedOnDevice();

    boolean isPlayable();

    boolean isPlayable(final boolean onWifiOnly, final boolean haveDefaultAccount, final SDIStorageFolderStatePortal folderState, final boolean allowPreviewTracks);

    boolean isStreamable();

    /**
     * The adapter passes this id to the row's download button and to the preferred-format dialog.
     */
    long getLockerTrackId();

    long getLockerReleaseId();

    SDITrack.CacheState getLockerTrackCacheState(final SDITrack.CacheState defaultCacheState);

    boolean isInLocker();

    boolean isLockerTrackInDownloadQueue();

    String getMediaServerUrl(final Context context) throws IOException;

    /**
     * Building a stream needs the parsed request, the buffer increment size, the source and output
     * streams and a database, and a failure is reported as a StreamableException.
     */
    SDIStreamService.Streamable buildStreamable(Context context, SDIStreamUtil.HttpGetRequestContents contents, int streamingBufferIncrementSizeBytes, InputStream randomAccessFile, OutputStream serverSocketOutputStream, SQLiteDatabase db) throws SDIMediaServer.StreamableException;

    File getFileForPlayback(final Context context);

    void setDataSource(Context context, MediaPlayer mediaPlayer) throws IOException;

    SDITrackUtil.TrackRowClickAction getTrackRowClickAction(Context context, boolean storageRequired, boolean networkRequired, SDIStorageFolderStatePortal storageFolderStatePortal);

    boolean isAudioTrack();

    boolean isStorageFolderReadable(final SDIStorageFolderStatePortal storageFolderStatePortal);

    // ##################################################################################################################
    // #                                      Misc
    // ##################################################################################################################

    Set<String> getRenovationBroadcastActions();

    Set<String> getRenovationEvents();

    long getLockerArtistId();

    String getCoverUrl(final int releaseSize);

    String getRawCoverUrl();

    /**
     * Player callbacks that say which remote player type prepared or finished the track.
     */
    void onTrackPrepared(SDIPlayerService.RemoteMediaPlayerType playerType);

    void onPlaybackComplete(SDIPlayerService.RemoteMediaPlayerType playerType);
}
