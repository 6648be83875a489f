/*
 * Wraps the stream, preview and catalog track downloads so that an HTTP error naming a failed
 * format makes them retry with another format of the same track. Each builder stores the starting
 * cache track in a FailoverCacheTrackWrapper, and both the job config and the helper config read
 * the current track from that shared wrapper on every call. execute runs executeInternal, which
 * builds and runs one plain streamable per attempt; on HttpResponseException,
 * onHandleHttpResponseException may point the wrapper at a cache track with the next format, found
 * or inserted in one transaction, and the loop retries. Otherwise the caller's listener gets the
 * failure and the exception is rethrown.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.client.HttpResponseException;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseCacheTrackPortal;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadPreviewTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadPreviewTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;

/**
 * Has only static members and nested types; the one static field set at run time is the injected
 * portal, which every failover insert goes through, so static injection must happen before an
 * insert is needed.
 */
public class SDIFailoverStreamableUtil {
    private static final boolean DEBUG = false;
    
    private static final int[] FAILED_FILE_FORMAT_DOWNLOAD_STATUS_CODES = {403, 404}; // seaparate format codes for stream & download?
    /**
     * Status codes that count as a failed format; all three helper configs return this array, so a
     * 403 or 404 on a request starting at byte 0 leads to a format switch when a next format
     * exists, while any other code, such as 500, is reported and rethrown at once.
     */
    private static final int[] FAILED_FILE_FORMAT_STREAM_STATUS_CODES = {403, 404};
    
    /**
     * Set by the static injection that requests this portal for this class and null until then;
     * onHandleHttpResponseException uses it to insert a cache track when no row exists for the
     * next format.
     */
    @Inject
    static SDIDatabaseCacheTrackPortal sDatabaseCacheTrackPortal;
    
    /**
     * Builds a failover stream download for initialCacheTrack. The wrapper created here is shared
     * by the returned streamable and the config below, so after a switch the config's format,
     * length, track ids and destination all come from the new cache track. A null
     * initialCacheTrack is rejected by the wrapper with IllegalArgumentException.
     */
    public static FailoverCacheTrackDownloadStreamTrackStreamable buildFailoverCacheTrackDownloadStreamTrackStreamable(final SDIDbeCacheTrack initialCacheTrack,
                                                                                                                       final Context context,
                                                                                                                       final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                                                                                       final int rangeBytesFrom,
                                                                                                                       final InputStream inputStream,
                                                                                                                       final OutputStream outputStream,
                                                                                                                       final boolean cacheResponse,
                                                                                                                       final SDIStreamerUtil.StreamListener streamListener,
                                                                                                                       final SQLiteDatabase database) {
        final FailoverCacheTrackWrapper cacheTrackWrapper = new FailoverCacheTrackWrapper(initialCacheTrack);
        
        // Every getter goes through cacheTrackWrapper instead of capturing initialCacheTrack, so
        // values are read at call time and follow whatever track the last failover set.
        final SDIDownloadStreamTrackJob.ApplicationStreamTrackConfig apiConfig = new SDIDownloadStreamTrackJob.ApplicationStreamTrackConfig() {
            private static final long serialVersionUID = 2333902643477494512L;
            
            @Override
            public SDIFormat getStreamFileFormat() {
                return cacheTrackWrapper.getCurrentCacheTrack().getDerivedFormat();
            }
            
            @Override
            public int getStreamContentLengthBytes() {
                return cacheTrackWrapper.getCurrentCacheTrack().getContentLengthBytes();
            }
            
            @Override
            public long getStreamTrackId() {
                final SDIDbeCacheTrack currentCacheTrack = cacheTrackWrapper.getCurrentCacheTrack();
                final SDITrack track = currentCacheTrack.getDerivedTrack();
                // A cache track with no derived track cannot supply ids for the request, so this
                // fails fast with IllegalStateException instead of dereferencing null.
                if (track == null) {
                    throw new IllegalStateException("current cache track has no derived track: " + currentCacheTrack);
                }
                return track.get_id();
            }
            
            @Override
            public long getStreamTrackSdiId() {
                final SDIDbeCacheTrack currentCacheTrack = cacheTrackWrapper.getCurrentCacheTrack();
                final SDITrack track = currentCacheTrack.getDerivedTrack();
                if (track == null) {
                    throw new IllegalStateException("current cache track has no derived track: " + currentCacheTrack);
                }
                return track.getSdiId();
            }
            
            @Override
            public File getDestinationLocation() {
                // A destination file is given only when the current track is fully downloaded or
                // the caller asked to cache the response; for example, with cacheResponse false
                // and an incomplete download, the result is null.
                if (cacheTrackWrapper.getCurrentCacheTrack().isDownloadComplete() || cacheResponse) {
                    return cacheTrackWrapper.getCurrentCacheTrack().getLocalFile(context);
                }
                else {
                    return null;
                }
            }
        };
        
        // The streamable gets the same wrapper, so its getCurrentCacheTrack reports the track in
        // use after any failover.
        return new FailoverCacheTrackDownloadStreamTrackStreamable(cacheTrackWrapper, context, apiConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, streamListener, database);
    }
    
    /**
     * Builds a failover preview download. Its helper config returns null from getNextFileFormat,
     * so onHandleHttpResponseException returns false on every path here and the first
     * HttpResponseException is reported to streamListener and rethrown; the wrapper's track never
     * changes after construction.
     */
    public static FailoverCacheTrackDownloadPreviewTrackStreamable buildFailoverCacheTrackDownloadPreviewTrackStreamable(final SDIDbeCacheTrack initialCacheTrack,
                                                                                                                         final Context context,
                                                                                                                         final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                                                                                         final int rangeBytesFrom,
                                                                                                                         final InputStream inputStream,
                                                                                                                         final OutputStream outputStream,
                                                                                                                         final boolean cacheResponse,
                                                                                                                         final SDIStreamerUtil.StreamListener streamListener,
                                                                                                                         final SQLiteDatabase database) {
        final FailoverCacheTrackWrapper cacheTrackWrapper = new FailoverCacheTrackWrapper(initialCacheTrack);
        
        final SDIDownloadPreviewTrackJob.ApplicationPreviewTrackConfig apiConfig = new SDIDownloadPreviewTrackJob.ApplicationPreviewTrackConfig() {
            private static final long serialVersionUID = 8075051953003818445L;
            
            @Override
            public long getPreviewTrackSdiId() {
                // The preview id is the current track's external id parsed as a long; a
                // non-numeric or null id makes Long.parseLong throw NumberFormatException.
                return Long.parseLong(cacheTrackWrapper.getCurrentCacheTrack().getExternalId());
            }
            
            @Override
            public SDIFormat getPreviewFileFormat() {
                return cacheTrackWrapper.getCurrentCacheTrack().getDerivedFormat();
            }
            
            @Override
            public int getPreviewContentLengthBytes() {
                return cacheTrackWrapper.getCurrentCacheTrack().getContentLengthBytes();
            }
            
            @Override
            public File getDestinationLocation() {
                if (cacheTrackWrapper.getCurrentCacheTrack().isDownloadComplete() || cacheResponse) {
                    return cacheTrackWrapper.getCurrentCacheTrack().getLocalFile(context);
                }
                else {
                    return null;
                }
            }
        };
        
        return new FailoverCacheTrackDownloadPreviewTrackStreamable(cacheTrackWrapper, context, apiConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, streamListener, database);
    }
    
    /**
     * Builds a failover catalog download; like the stream builder, its next format comes from the
     * job class, and its config reads every value from the shared wrapper at call time.
     */
    public static FailoverCacheTrackDownloadCatalogTrackStreamable buildFailoverCacheTrackDownloadCatalogTrackStreamable(final SDIDbeCacheTrack initialCacheTrack,
                                                                                                                         final Context context,
                                                                                                                         final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                                                                                         final int rangeBytesFrom,
                                                                                                                         final InputStream inputStream,
                                                                                                                         final OutputStream outputStream,
                                                                                                                         final boolean cacheResponse,
                                                                                                                         final SDIStreamerUtil.StreamListener streamListener,
                                                                                                                         final SQLiteDatabase database) {
        final FailoverCacheTrackWrapper cacheTrackWrapper = new FailoverCacheTrackWrapper(initialCacheTrack);
        
        final SDIDownloadCatalogTrackJob.ApplicationCatalogTrackConfig apiConfig = new SDIDownloadCatalogTrackJob.ApplicationCatalogTrackConfig() {
            private static final long serialVersionUID = 8075051953003818445L;
            
            @Override
            public long getCatalogTrackSdiId() {
                // Same parsing rule as the preview id: a non-numeric or null external id throws
                // NumberFormatException.
                return Long.parseLong(cacheTrackWrapper.getCurrentCacheTrack().getExternalId());
            }
            
            @Override
            public SDIFormat getCatalogFileFormat() {
                return cacheTrackWrapper.getCurrentCacheTrack().getDerivedFormat();
            }
            
            @Override
            public int getCatalogContentLengthBytes() {
                return cacheTrackWrapper.getCurrentCacheTrack().getContentLengthBytes();
            }
            
            @Override
            public File getDestinationLocation() {
                if (cacheTrackWrapper.getCurrentCacheTrack().isDownloadComplete() || cacheResponse) {
                    return cacheTrackWrapper.getCurrentCacheTrack().getLocalFile(context);
                }
                else {
                    return null;
                }
            }
        };
        
        return new FailoverCacheTrackDownloadCatalogTrackStreamable(cacheTrackWrapper, context, apiConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, streamListener, database);
    }
    
    /**
     * Listener proxy placed between each streamable and the caller's listener. It remembers the
     * byte count of the latest failure and does not pass HTTP error failures on to the base class,
     * so a failed format attempt can be retried without the caller being told of a failure that
     * failover may still recover from.
     */
    private static class SimpleProxiedStreamListener extends SDIStreamerUtil.ProxiedStreamListener {
        /**
         * Bytes received when the most recent onStreamFailure call arrived; stays 0 if no failure
         * has been reported.
         */
        private int mStreamFailureOffsetBytes;
        
        private SimpleProxiedStreamListener(final SDIStreamerUtil.StreamListener streamListener) {
            super(streamListener);
        }
        
        @Override
        public void onStreamFailure(SDIStreamerUtil.Streamer streamer,
                                    SDIStreamService.Streamable streamable,
                                    int bytesReceived,
                                    Exception e) {
            // Recorded before the type check so the offset is kept for HTTP errors too, which are
            // the failures executeInternal later reports itself.
            mStreamFailureOffsetBytes = bytesReceived;
            
            // HttpResponseException failures stop here; executeInternal catches the same exception
            // and either retries or reports it to the caller's listener itself.
            if (e instanceof HttpResponseException) {
                return;
            }
            else {
                super.onStreamFailure(streamer, streamable, bytesReceived, e);
            }
        }
    }
    
    /**
     * Returns a new proxy on every call, so each streamable records its own failure offset
     * separately.
     */
    private static SDIStreamerUtil.StreamListener buildProxiedStreamListener(SDIStreamerUtil.StreamListener baseListener) {
        return new SimpleProxiedStreamListener(baseListener);
    }
    
    /**
     * Runs attempts until one succeeds or a failure cannot be recovered. Each pass builds a
     * streamable for the current cache track and executes it; an HttpResponseException that
     * onHandleHttpResponseException handles changes the current track and loops. Exceptions of any
     * other type, including other IOExceptions and the IllegalStateException from a failed insert,
     * are not caught here and propagate unchanged.
     */
    private static void executeInternal(final FailoverStreamableHelperConfig config, SQLiteDatabase database) throws IOException {
        if (config == null)
            throw new IllegalArgumentException();
        
        // Declared outside the try so the catch block can pass the attempt that just failed to
        // onHandleHttpResponseException.
        SDIStreamService.Streamable streamable = null;
        
        // The loop ends on success, on the rethrow below, or on any uncaught exception; each
        // handled failure moves to the next format, so it stops once getNextFileFormat returns
        // null or the server answers with a code outside the failed-format list.
        while (true) {
            try {
                // A fresh streamable is built each pass from the wrapper's current track, so after
                // a switch the retry requests the new format; the base-class download of this
                // outer streamable is not run here.
                streamable = config.buildStreamableForCacheTrack(config.getCurrentCacheTrack());
                streamable.execute();
                
                break;
            }
            catch (HttpResponseException e) {
                // False means no format switch happened, so the error is final: the caller's own
                // listener is told, with the outer streamable and streamer, and the exception is
                // rethrown.
                if (!onHandleHttpResponseException(streamable, config, e, database)) {
                    SDIStreamerUtil.Streamer initialStreamer = config.getInitialStreamer();
                    SDIStreamService.Streamable initialStreamable = config.getInitialStreamable();
                    SDIStreamerUtil.StreamListener initialStreamListener = config.getInitialStreamListener();
                    int streamFailureOffsetBytes = config.getStreamFailureOffsetBytes();
                    
                    // Reported here because the proxy listeners swallowed the HTTP failure; the
                    // caller sees the outer streamable it holds, not the per-attempt one, plus the
                    // offset recorded by the outer streamable's proxy.
                    initialStreamListener.onStreamFailure(initialStreamer, initialStreamable, streamFailureOffsetBytes, e);
                    
                    throw e;
                }
            }
        }
    }
    
    /**
     * Decides whether an HTTP error can be recovered by switching format and, if so, points config
     * at a cache track for the next format. Returns true only after that switch has been
     * committed; other normal outcomes return false, and a null config or exception throws
     * IllegalArgumentException.
     */
    private static boolean onHandleHttpResponseException(final SDIStreamService.Streamable streamableToExecute,
                                                         final FailoverStreamableHelperConfig config,
                                                         final HttpResponseException httpResponseException,
                                                         final SQLiteDatabase database) {
        if (config == null || httpResponseException == null)
            throw new IllegalArgumentException();
        
        // Only attempts that started at byte 0 may switch format; a resumed request with
        // rangeBytesFrom 4096, for example, returns false, so a switch never continues from an
        // offset into a different file.
        if (streamableToExecute == null || streamableToExecute.getRangeBytesFrom() != 0) {
            return false;
        }
        
        // Worked case: 404 is in {403, 404}, so a switch is tried; 500 is not, so the method skips
        // to return false.
        if (JSAArrayUtil.contains(config.getFailedFormatStatusCode(), httpResponseException.getStatusCode())) {
            // the status code marks the current format as failed, so try again with the next format
            final SDIDbeCacheTrack currentCacheTrackWithSameTrackAndChangingBitRate = config.getCurrentCacheTrack();
            // The next format is chosen from the current track's derived format by the helper
            // config; the stream and catalog configs ask their job class, and the preview config
            // always answers null.
            final SDIFormat nextFormatWithTheSameFileFormat = config.getNextFileFormat(currentCacheTrackWithSameTrackAndChangingBitRate.getDerivedFormat());
            
            // No further format remains, so the current failure is final.
            if (nextFormatWithTheSameFileFormat == null) {
                return false;
            }
            
            // The cache track table comes from the application's database helper, while its
            // queries run on the database passed in.
            JSATypedDbBase<SDIDbeCacheTrack> sdiDbeCacheTrackTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);
            
            // The lookup, optional insert, read-back and switch run in one transaction; an
            // exception before setTransactionSuccessful makes endTransaction roll the database
            // work back.
            database.beginTransaction();
            
            try {
                // first trying to get an existing cache track with the next format
                SDIDbeCacheTrack nextCacheTrackWithExistingFormat = sdiDbeCacheTrackTable.getSelectedItem(
                    new String[]{
                        "sdicachetrack_external_id",
                        "sdicachetrack_track_source",
                        "sdicachetrack_format_id",
                    },
                    new String[]{
                        currentCacheTrackWithSameTrackAndChangingBitRate.getExternalId(),
                        currentCacheTrackWithSameTrackAndChangingBitRate.getTrackSource().toString(),
                        Long.toString(nextFormatWithTheSameFileFormat.getDbId()),
                    },
                    database,
                    true);
                
                // When the lookup finds a row the insert is skipped and that row is reused, so
                // repeating a failover for the same track and format adds no second cache track.
                if (nextCacheTrackWithExistingFormat == null) {
                    // otherwise inserting the current cache track with the next format
                    try {
                        final SDITrack emittedTrack = currentCacheTrackWithSameTrackAndChangingBitRate.getDerivedTrack();
                        final SDIFormat newFormat = nextFormatWithTheSameFileFormat;
                        // The new row keeps the track and track source of the current one and
                        // changes only the format; -1 and STREAM_EXTERNAL are passed as they stand
                        // for every failover kind, including catalog.
                        final SDIDbeCacheTrack.TrackSource source = currentCacheTrackWithSameTrackAndChangingBitRate.getTrackSource();
                        
                        // inserting new cache track with the same track but with another format
                        final SDIDbeCacheTrack newCacheTrackWithForeignFormat = sDatabaseCacheTrackPortal.insertCacheTrack(emittedTrack,
                                                                                                                           newFormat,
                                                                                                                           source,
                                                                                                                           -1,
                                                                                                                           SDIDbeStorageFolder.FolderType.STREAM_EXTERNAL);
                        // A null result is treated as a failed insert and thrown as
                        // IllegalStateException, which leaves the transaction unsuccessful.
                        if (newCacheTrackWithForeignFormat == null) {
                            throw new IllegalStateException("new track cannot be inserted: " + emittedTrack + " " + newFormat + " " + source);
                        }
                        
                        // The inserted track is read back from the table inside the same
                        // transaction, and that stored copy, not the object the portal returned,
                        // becomes the current track.
                        nextCacheTrackWithExistingFormat = sdiDbeCacheTrackTable.getItem(newCacheTrackWithForeignFormat, database, true);
                    }
                    catch (IOException e) {
                        // An IOException from the insert is logged and turned into an unchecked
                        // IllegalStateException; it passes through the finally block, so the
                        // transaction rolls back and the current track stays as it was.
                        JSALogUtil.e("error inserting new cache track", e);
                        throw new IllegalStateException("new track cannot be inserted: " + currentCacheTrackWithSameTrackAndChangingBitRate.getDerivedTrack()
                                                        + " " + nextFormatWithTheSameFileFormat
                                                        + " " + currentCacheTrackWithSameTrackAndChangingBitRate.getTrackSource());
                    }
                }
                
                // From here on every config getter and the next built streamable use this track,
                // and the caller can read it back through getCurrentCacheTrack.
                config.setCurrentCacheTrack(nextCacheTrackWithExistingFormat);
                database.setTransactionSuccessful();
            }
            finally {
                // Runs on every path, committing only when setTransactionSuccessful was reached.
                database.endTransaction();
            }
            
            // True tells executeInternal to loop and retry with the track just set.
            return true;
        }
        
        // Status codes outside the failed-format list are never retried.
        return false;
    }
    
    /**
     * Per-streamable bridge used by executeInternal and onHandleHttpResponseException, so one
     * retry loop serves all three download kinds; each implementation is an anonymous class built
     * in a streamable constructor and bound to that streamable's wrapper, listener and database.
     */
    private interface FailoverStreamableHelperConfig {
        SDIDbeCacheTrack getInitialCacheTrack();
        
        SDIDbeCacheTrack getCurrentCacheTrack();
        
        void setCurrentCacheTrack(SDIDbeCacheTrack cacheTrack);
        
        SDIStreamService.Streamable getInitialStreamable();
        
        SDIStreamerUtil.Streamer getInitialStreamer();
        
        SDIStreamerUtil.StreamListener getInitialStreamListener();
        
        /**
         * Codes that mark the current format as failed and allow a switch.
         */
        int[] getFailedFormatStatusCode();
        
        /**
         * Bytes received at the last recorded failure, passed to the caller's listener with the
         * final error.
         */
        int getStreamFailureOffsetBytes();
        
        /**
         * Format to try after currentFormat, or null when none remains.
         */
        SDIFormat getNextFileFormat(SDIFormat currentFormat);
        
        /**
         * Creates the streamable for one attempt; it must not be a failover streamable itself, or
         * its execute would start a nested retry loop.
         */
        SDIStreamService.Streamable buildStreamableForCacheTrack(final SDIDbeCacheTrack cacheTrack);
    }
    
    /**
     * Catalog download that retries with other formats on failed-format HTTP errors. execute never
     * runs its own base-class download; it is the handle the caller holds and the streamable named
     * on final failure, while the per-attempt streamables built by its helper config do the
     * requests.
     */
    public static class FailoverCacheTrackDownloadCatalogTrackStreamable extends SDIDownloadCatalogTrackStreamable implements SDIStreamService.CacheTrackDownloadCatalogTrackStreamable, FailoverCacheTrackable {
        private final SQLiteDatabase mDatabase;
        private final FailoverCacheTrackWrapper mFailoverCacheTrackWrapper;
        private final FailoverStreamableHelperConfig mHelperConfig;
        
        private FailoverCacheTrackDownloadCatalogTrackStreamable(final FailoverCacheTrackWrapper failoverTrackNullable,
                                                                 final Context context,
                                                                 final SDIDownloadCatalogTrackJob.CatalogTrackConfig config,
                                                                 final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                                 final int rangeBytesFrom,
                                                                 final InputStream inputStream,
                                                                 final OutputStream outputStream,
                                                                 final SDIStreamerUtil.StreamListener streamListener,
                                                                 final SQLiteDatabase database) {
            // The superclass receives a proxy rather than streamListener; the proxy's recorded
            // offset is what getStreamFailureOffsetBytes reads, and the raw streamListener is kept
            // for the final failure report.
            super(context, config, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
            mDatabase = database;
            mFailoverCacheTrackWrapper = failoverTrackNullable;
            // Captures this streamable, the constructor arguments and the shared wrapper, so every
            // retry rebuilds its request from the same inputs.
            mHelperConfig = new FailoverStreamableHelperConfig() {
                @Override
                public SDIDbeCacheTrack getInitialCacheTrack() {
                    return mFailoverCacheTrackWrapper.getInitialCacheTrack();
                }
                
                @Override
                public SDIDbeCacheTrack getCurrentCacheTrack() {
                    return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
                }
                
                @Override
                public void setCurrentCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    mFailoverCacheTrackWrapper.setCurrentCacheTrack(cacheTrack);
                }
                
                @Override
                public SDIStreamService.Streamable getInitialStreamable() {
                    // The outer streamable, not an attempt, is what the caller's listener is told
                    // failed.
                    return FailoverCacheTrackDownloadCatalogTrackStreamable.this;
                }
                
                @Override
                public SDIStreamerUtil.Streamer getInitialStreamer() {
                    // Streamer of this outer streamable, passed to the caller's listener with the
                    // final failure.
                    return getStreamer();
                }
                
                @Override
                public SDIStreamerUtil.StreamListener getInitialStreamListener() {
                    // The caller's unwrapped listener, so the final failure is not swallowed by a
                    // proxy.
                    return streamListener;
                }
                
                @Override
                public int[] getFailedFormatStatusCode() {
                    return FAILED_FILE_FORMAT_STREAM_STATUS_CODES;
                }
                
                @Override
                public int getStreamFailureOffsetBytes() {
                    SimpleProxiedStreamListener simpleProxiedStreamListener;
                    // The cast expects getStreamListener to return the proxy handed to the
                    // superclass; any other listener type would throw ClassCastException here.
                    simpleProxiedStreamListener = (SimpleProxiedStreamListener) getStreamListener();
                    
                    return simpleProxiedStreamListener.mStreamFailureOffsetBytes;
                }
                
                @Override
                public SDIFormat getNextFileFormat(SDIFormat currentFormat) {
                    // Catalog format order comes from the catalog job, reading the database this
                    // streamable holds.
                    return SDIDownloadCatalogTrackJob.getNextFileFormat(currentFormat, mDatabase);
                }
                
                @Override
                public SDIStreamService.Streamable buildStreamableForCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    // Wraps the original config and overrides only the file format with the given
                    // track's format; length, ids and destination still come from the original
                    // config, which reads the wrapper's current track, already updated by
                    // setCurrentCacheTrack before each retry build.
                    final SDIDownloadCatalogTrackJob.ProxiedCatalogTrackConfig newProxiedConfig = new SDIDownloadCatalogTrackJob.ProxiedCatalogTrackConfig(config) {
                        private static final long serialVersionUID = 6011450755519371858L;
                        
                        @Override
                        public SDIFormat getCatalogFileFormat() {
                            return cacheTrack.getDerivedFormat();
                        }
                    };
                    // A plain catalog streamable, so its execute runs one download with no
                    // failover; it reuses the same request contents, range start and input and
                    // output streams, and gets its own new proxy listener.
                    final SDIDownloadCatalogTrackStreamable streamable = new SDIDownloadCatalogTrackStreamable(context, newProxiedConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
                    
                    return streamable;
                }
            };
        }
        
        @Override
        public void execute() throws IOException {
            // Runs the retry loop instead of a single base-class download.
            executeInternal(mHelperConfig, mDatabase);
        }
        
        @Override
        public SDIDbeCacheTrack getCurrentCacheTrack() {
            // The track set by the latest successful switch, or the initial track if none
            // happened.
            return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
        }
    }
    
    /**
     * Preview download built the same way as the catalog one, but since its next format is always
     * null it never switches track.
     */
    public static class FailoverCacheTrackDownloadPreviewTrackStreamable extends SDIDownloadPreviewTrackStreamable implements SDIStreamService.CacheTrackDownloadPreviewTrackStreamable, FailoverCacheTrackable {
        private final SQLiteDatabase mDatabase;
        private final FailoverCacheTrackWrapper mFailoverCacheTrackWrapper;
        private final FailoverStreamableHelperConfig mHelperConfig;
        
        private FailoverCacheTrackDownloadPreviewTrackStreamable(final FailoverCacheTrackWrapper failoverTrackNullable,
                                                                 final Context context,
                                                                 final SDIDownloadPreviewTrackJob.PreviewTrackConfig config,
                                                                 final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                                 final int rangeBytesFrom,
                                                                 final InputStream inputStream,
                                                                 final OutputStream outputStream,
                                                                 final SDIStreamerUtil.StreamListener streamListener,
                                                                 final SQLiteDatabase database) {
            super(context, config, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
            mDatabase = database;
            mFailoverCacheTrackWrapper = failoverTrackNullable;
            mHelperConfig = new FailoverStreamableHelperConfig() {
                @Override
                public SDIDbeCacheTrack getInitialCacheTrack() {
                    return mFailoverCacheTrackWrapper.getInitialCacheTrack();
                }
                
                @Override
                public SDIDbeCacheTrack getCurrentCacheTrack() {
                    return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
                }
                
                @Override
                public void setCurrentCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    mFailoverCacheTrackWrapper.setCurrentCacheTrack(cacheTrack);
                }
                
                @Override
                public SDIStreamService.Streamable getInitialStreamable() {
                    return FailoverCacheTrackDownloadPreviewTrackStreamable.this;
                }
                
                @Override
                public SDIStreamerUtil.Streamer getInitialStreamer() {
                    return getStreamer();
                }
                
                @Override
                public SDIStreamerUtil.StreamListener getInitialStreamListener() {
                    return streamListener;
                }
                
                @Override
                public int[] getFailedFormatStatusCode() {
                    return FAILED_FILE_FORMAT_STREAM_STATUS_CODES;
                }
                
                @Override
                public int getStreamFailureOffsetBytes() {
                    SimpleProxiedStreamListener simpleProxiedStreamListener;
                    simpleProxiedStreamListener = (SimpleProxiedStreamListener) getStreamListener();
                    
                    return simpleProxiedStreamListener.mStreamFailureOffsetBytes;
                }
                
                @Override
                public SDIFormat getNextFileFormat(SDIFormat currentFormat) {
                    // Null ends every preview failover at once, so HTTP errors are final for
                    // previews.
                    return null;
                }
                
                @Override
                public SDIStreamService.Streamable buildStreamableForCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    final SDIDownloadPreviewTrackJob.ProxiedPreviewTrackConfig newProxiedConfig = new SDIDownloadPreviewTrackJob.ProxiedPreviewTrackConfig(config) {
                        private static final long serialVersionUID = -8961933416863979925L;
                        
                        @Override
                        public SDIFormat getPreviewFileFormat() {
                            return cacheTrack.getDerivedFormat();
                        }
                    };
                    final SDIDownloadPreviewTrackStreamable streamable = new SDIDownloadPreviewTrackStreamable(context, newProxiedConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
                    
                    return streamable;
                }
            };
        }
        
        @Override
        public void execute() throws IOException {
            executeInternal(mHelperConfig, mDatabase);
        }
        
        @Override
        public SDIDbeCacheTrack getCurrentCacheTrack() {
            return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
        }
    }
    
    /**
     * Stream download with failover; next formats come from the stream job, and its config also
     * supplies track ids taken from the current track's derived track.
     */
    public static class FailoverCacheTrackDownloadStreamTrackStreamable extends SDIDownloadStreamTrackStreamable implements SDIStreamService.CacheTrackDownloadStreamTrackStreamable, FailoverCacheTrackable {
        private final SQLiteDatabase mDatabase;
        private final FailoverCacheTrackWrapper mFailoverCacheTrackWrapper;
        private final FailoverStreamableHelperConfig mHelperConfig;
        
        public FailoverCacheTrackDownloadStreamTrackStreamable(final FailoverCacheTrackWrapper failoverTrackNullable,
                                                               final Context context,
                                                               final SDIDownloadStreamTrackJob.StreamTrackConfig config,
                                                               final SDIStreamUtil.HttpGetRequestContents httpGetRequestContents,
                                                               final int rangeBytesFrom,
                                                               final InputStream inputStream,
                                                               final OutputStream outputStream,
                                                               final SDIStreamerUtil.StreamListener streamListener,
                                                               final SQLiteDatabase database) {
            super(context, config, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
            mDatabase = database;
            mFailoverCacheTrackWrapper = failoverTrackNullable;
            mHelperConfig = new FailoverStreamableHelperConfig() {
                @Override
                public SDIDbeCacheTrack getInitialCacheTrack() {
                    return mFailoverCacheTrackWrapper.getInitialCacheTrack();
                }
                
                @Override
                public SDIDbeCacheTrack getCurrentCacheTrack() {
                    return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
                }
                
                @Override
                public void setCurrentCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    mFailoverCacheTrackWrapper.setCurrentCacheTrack(cacheTrack);
                }
                
                @Override
                public SDIStreamService.Streamable getInitialStreamable() {
                    return FailoverCacheTrackDownloadStreamTrackStreamable.this;
                }
                
                @Override
                public SDIStreamerUtil.Streamer getInitialStreamer() {
                    return getStreamer();
                }
                
                @Override
                public SDIStreamerUtil.StreamListener getInitialStreamListener() {
                    return streamListener;
                }
                
                @Override
                public int[] getFailedFormatStatusCode() {
                    return FAILED_FILE_FORMAT_STREAM_STATUS_CODES;
                }
                
                @Override
                public int getStreamFailureOffsetBytes() {
                    SimpleProxiedStreamListener simpleProxiedStreamListener;
                    simpleProxiedStreamListener = (SimpleProxiedStreamListener) getStreamListener();
                    
                    return simpleProxiedStreamListener.mStreamFailureOffsetBytes;
                }
                
                @Override
                public SDIFormat getNextFileFormat(SDIFormat currentFormat) {
                    // Stream format order comes from the stream job, reading this streamable's
                    // database.
                    return SDIDownloadStreamTrackJob.getNextFileFormat(currentFormat, mDatabase);
                }
                
                @Override
                public SDIStreamService.Streamable buildStreamableForCacheTrack(final SDIDbeCacheTrack cacheTrack) {
                    final SDIDownloadStreamTrackJob.ProxiedStreamTrackConfig newProxiedConfig = new SDIDownloadStreamTrackJob.ProxiedStreamTrackConfig(config) {
                        private static final long serialVersionUID = -8961933416863979925L;
                        
                        @Override
                        public SDIFormat getStreamFileFormat() {
                            return cacheTrack.getDerivedFormat();
                        }
                    };
                    // A plain stream streamable per attempt, so retries never nest; each gets its
                    // own proxy listener.
                    final SDIDownloadStreamTrackStreamable streamable = new SDIDownloadStreamTrackStreamable(context, newProxiedConfig, httpGetRequestContents, rangeBytesFrom, inputStream, outputStream, buildProxiedStreamListener(streamListener));
                    
                    return streamable;
                }
            };
        }
        
        @Override
        public void execute() throws IOException {
            executeInternal(mHelperConfig, mDatabase);
        }
        
        @Override
        public SDIDbeCacheTrack getCurrentCacheTrack() {
            return mFailoverCacheTrackWrapper.getCurrentCacheTrack();
        }
    }
    
    /**
     * Holds the starting track and the track now in use; the job config and helper config of one
     * streamable share one instance, which is how a switch reaches both.
     */
    private static class FailoverCacheTrackWrapper {
        private final SDIDbeCacheTrack mInitialCacheTrack;
        private SDIDbeCacheTrack mCurrentCacheTrack;
        
        private FailoverCacheTrackWrapper(final SDIDbeCacheTrack cacheTrack) {
            if (cacheTrack == null) {
                throw new IllegalArgumentException();
            }
            
            mInitialCacheTrack = cacheTrack;
            // Both start as the given track, so before any failover current equals initial.
            mCurrentCacheTrack = cacheTrack;
        }
        
        private SDIDbeCacheTrack getInitialCacheTrack() {
            return mInitialCacheTrack;
        }
        
        private SDIDbeCacheTrack getCurrentCacheTrack() {
            return mCurrentCacheTrack;
        }
        
        private void setCurrentCacheTrack(final SDIDbeCacheTrack currentCacheTrack) {
            // A null track is rejected, so the config getters never dereference a null current
            // track.
            if (currentCacheTrack == null) {
                throw new IllegalArgumentException();
            }
            
            mCurrentCacheTrack = currentCacheTrack;
        }
    }
    
    /**
     * Lets code that holds any of the three failover streamables ask which cache track, and so
     * which format, was used after execute.
     */
    public interface FailoverCacheTrackable {
        public SDIDbeCacheTrack getCurrentCacheTrack();
    }
}
