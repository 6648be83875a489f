/*
 * Builds streamables around the given input and output streams and keeps a cache track database
 * row in step with their stream events. Each cache track builder checks the track's source and
 * opens a writable database. It then puts together a listener array: the caller's optional
 * listener first, then a CacheTrackStreamListener, and for stream or preview tracks a
 * source-specific listener. The array is wrapped in one ProxiedStreamListener and handed to
 * SDIFailoverStreamableUtil. Afterwards the resulting failover streamable is passed back to each
 * listener that asks for it. That back-fill must happen before streaming starts, because
 * CacheTrackStreamListener throws on begin or complete without it. The raw builders skip the
 * database and wrap fixed anonymous configs instead.
 */
package uk.co.braratra.android.library.stream.streamable.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.inject.Inject;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.database.portal.SDIDatabaseStorageFolderPortal;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderPortal.StorageFolderPath;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadCatalogTrackJob;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadStreamTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.SDIStreamService.Streamable;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadCatalogTrackStreamable;
import uk.co.braratra.android.library.stream.streamable.SDIDownloadStreamTrackStreamable;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.ProxiedStreamListener;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.StreamListener;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil.Streamer;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil.HttpGetRequestContents;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Holds only static factory methods plus the listener types they wire together.
 */
public class SDIStreamableUtil {

    /**
     * Static and injected, so it stays null until SDIStreamableUtil$$StaticInjection has run its
     * inject step.
     */
    @Inject
    static SDIDatabaseStorageFolderPortal sDatabaseStorageFolderPortal;

    private static final boolean DEBUG = false;

    /**
     * Public entry point that passes no caller listener, so only the internal listeners are
     * attached.
     */
    public static SDIStreamService.CacheTrackStreamable buildStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream) {
        return buildStreamable(context, cacheTrack, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, null);
    }

    /**
     * Dispatches on the track's source. DOWNLOAD throws IllegalStateException. STREAM and PREVIEW
     * go to their builders. Any other source, CATALOG included, reaches the default and throws
     * IllegalArgumentException, so catalog tracks must use buildDownloadCatalogTrackStreamable
     * directly.
     */
    private static SDIStreamService.CacheTrackStreamable buildStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream, SDIStreamerUtil.StreamListener listener) {
        if (context == null || cacheTrack == null) throw new IllegalArgumentException();
        switch (cacheTrack.getTrackSource()) {
            case DOWNLOAD:
                throw new IllegalStateException("download tracks can no longer be made into streamables");
            case STREAM:
                return buildDownloadStreamTrackStreamable(context, cacheTrack, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, listener);
            case PREVIEW:
                return buildDownloadPreviewTrackStreamable(context, cacheTrack, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, listener);
            default:
                throw new IllegalArgumentException("streamable track source unknown: " + cacheTrack.getTrackSource());
        }
    }

    /**
     * Stream-track builder. It attaches the cache row listener plus a listener that starts
     * background services when streaming completes.
     */
    private static SDIStreamService.CacheTrackDownloadStreamTrackStreamable buildDownloadStreamTrackStreamable(final Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream, SDIStreamerUtil.StreamListener listener) {
        if (context == null || cacheTrack == null) throw new IllegalArgumentException();
        // Rejects every source except STREAM; a track with a null source fails here with a
        // NullPointerException.
        if (!cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.STREAM)) throw new IllegalArgumentException("source invalid");

        // The same database handle goes to both the cache listener and the failover streamable.
        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

        StreamListener[] listeners;
        CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(context, db);
        DownloadStreamTrackStreamListener downloadTrackStreamListener = new DownloadStreamTrackStreamListener(context);
        // The caller's listener takes the first slot in the array when given; otherwise the array
        // holds just the two internal listeners.
        if (listener != null) {
            listeners = new StreamListener[]{listener, cacheTrackStreamListener, downloadTrackStreamListener};
        } else {
            listeners = new StreamListener[]{cacheTrackStreamListener, downloadTrackStreamListener};
        }

        // The streamable sees all listeners through this single proxy, which must exist before the
        // streamable does.
        SDIFailoverStreamableUtil.FailoverCacheTrackDownloadStreamTrackStreamable cacheTrackStreamable = SDIFailoverStreamableUtil.buildFailoverCacheTrackDownloadStreamTrackStreamable(cacheTrack, context, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, new ProxiedStreamListener(listeners), db);

        // The streamable only exists now, so it is handed back to every listener that implements
        // FailoverCacheTrackableStreamListener. That includes CacheTrackStreamListener and also a
        // caller listener that implements the interface.
        for (StreamListener streamListener : listeners) {
            if (streamListener instanceof FailoverCacheTrackableStreamListener) {
                ((SDIStreamableUtil.FailoverCacheTrackableStreamListener)streamListener).setFailoverCacheTrackable(cacheTrackStreamable);
            }
        }

        return cacheTrackStreamable;
    }

    /**
     * Convenience overload that passes a null caller listener.
     */
    public static SDIStreamService.CacheTrackDownloadPreviewTrackStreamable buildDownloadPreviewTrackStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream) {
        return buildDownloadPreviewTrackStreamable(context, cacheTrack, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, null);
    }

    /**
     * Preview-track builder, built the same way as the stream builder. Its extra listener only
     * reports stream failures to analytics.
     */
    public static SDIStreamService.CacheTrackDownloadPreviewTrackStreamable buildDownloadPreviewTrackStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream, SDIStreamerUtil.StreamListener listener) {
        if (context == null || cacheTrack == null) throw new IllegalArgumentException();
        // Rejects every source except PREVIEW.
        if (!cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.PREVIEW)) throw new IllegalArgumentException("source invalid");

        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

        StreamListener[] listeners;
        CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(context, db);
        DownloadPreviewTrackStreamListener downloadPreviewTrackStreamListener = new DownloadPreviewTrackStreamListener();
        if (listener != null) {
            listeners = new StreamListener[]{listener, cacheTrackStreamListener, downloadPreviewTrackStreamListener};
        } else {
            listeners = new StreamListener[]{cacheTrackStreamListener, downloadPreviewTrackStreamListener};
        }

        SDIFailoverStreamableUtil.FailoverCacheTrackDownloadPreviewTrackStreamable cacheTrackPreviewStreamable = SDIFailoverStreamableUtil.buildFailoverCacheTrackDownloadPreviewTrackStreamable(cacheTrack, context, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, new ProxiedStreamListener(listeners), db);

        for (StreamListener streamListener : listeners) {
            if (streamListener instanceof FailoverCacheTrackableStreamListener) {
                ((SDIStreamableUtil.FailoverCacheTrackableStreamListener)streamListener).setFailoverCacheTrackable(cacheTrackPreviewStreamable);
            }
        }

        return cacheTrackPreviewStreamable;
    }

    /**
     * Convenience overload that passes a null caller listener.
     */
    public static SDIStreamService.CacheTrackDownloadCatalogTrackStreamable buildDownloadCatalogTrackStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream) {
        return buildDownloadCatalogTrackStreamable(context, cacheTrack, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, null);
    }

    /**
     * Catalog-track builder. It has no source-specific listener, so only the cache row listener
     * and an optional caller listener are attached.
     */
    public static SDIStreamService.CacheTrackDownloadCatalogTrackStreamable buildDownloadCatalogTrackStreamable(Context context, SDIDbeCacheTrack cacheTrack, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream, boolean willCloseStream, SDIStreamerUtil.StreamListener listener) {
        if (context == null || cacheTrack == null) throw new IllegalArgumentException();
        // Rejects every source except CATALOG; buildStreamable never routes here, so callers must
        // invoke this builder directly.
        if (!cacheTrack.getTrackSource().equals(SDIDbeCacheTrack.TrackSource.CATALOG)) throw new IllegalArgumentException("source invalid");

        SQLiteDatabase db = SDIApplication.getDbHelper().getWritableDatabase();

        StreamListener[] listeners;
        CacheTrackStreamListener cacheTrackStreamListener = new CacheTrackStreamListener(context, db);
        if (listener != null) {
            listeners = new StreamListener[]{listener, cacheTrackStreamListener};
        } else {
            listeners = new StreamListener[]{cacheTrackStreamListener};
        }

        SDIFailoverStreamableUtil.FailoverCacheTrackDownloadCatalogTrackStreamable cacheTrackCatalogStreamable = SDIFailoverStreamableUtil.buildFailoverCacheTrackDownloadCatalogTrackStreamable(cacheTrack, context, requestContents, bufferSizeBytes, inputStream, outputStream, willCloseStream, new ProxiedStreamListener(listeners), db);

        for (StreamListener streamListener : listeners) {
            if (streamListener instanceof FailoverCacheTrackableStreamListener) {
                ((SDIStreamableUtil.FailoverCacheTrackableStreamListener)streamListener).setFailoverCacheTrackable(cacheTrackCatalogStreamable);
            }
        }

        return cacheTrackCatalogStreamable;
    }

    /**
     * Builds a stream-track streamable that has no cache row, database or internal listeners,
     * using a config that carries only the format and track id.
     */
    public static SDIDownloadStreamTrackStreamable buildRawDownloadStreamTrackStreamable(Context context, long trackSdiId, final SDIFormat format, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream) {
        if (context == null) throw new IllegalArgumentException();

        // The anonymous config reports no destination file and -1 for both content length and
        // track id. Only the format and the SDI id come from the caller.
        SDIDownloadStreamTrackJob.ApplicationStreamTrackConfig streamTrackConfig = new SDIDownloadStreamTrackJob.ApplicationStreamTrackConfig() {
            // A serialVersionUID is declared because the config type is serializable.
            private static final long serialVersionUID = 2333902643477494512L;
            @Override public SDIFormat getStreamFileFormat() {
                return format;
            }
            @Override public long getStreamTrackSdiId() {
                return trackSdiId;
            }
            @Override public File getDestinationLocation() {
                return null;
            }
            @Override public int getStreamContentLengthBytes() {
                return -1;
            }
            @Override public long getStreamTrackId() {
                return -1;
            }
        };

        return new SDIDownloadStreamTrackStreamable(context, streamTrackConfig, requestContents, bufferSizeBytes, inputStream, outputStream);
    }

    /**
     * Catalog counterpart of the raw stream builder. Its config likewise has no destination and a
     * content length of -1.
     */
    public static SDIDownloadCatalogTrackStreamable buildRawDownloadCatalogTrackStreamable(Context context, long trackSdiId, final SDIFormat format, HttpGetRequestContents requestContents, int bufferSizeBytes, final InputStream inputStream, final OutputStream outputStream) {
        if (context == null) throw new IllegalArgumentException();

        // Only the SDI id and format are real values; the content length and destination stay at
        // -1 and null.
        SDIDownloadCatalogTrackJob.ApplicationCatalogTrackConfig catalogTrackConfig = new SDIDownloadCatalogTrackJob.ApplicationCatalogTrackConfig() {
            private static final long serialVersionUID = 6094785915446736045L;
            @Override public long getCatalogTrackSdiId() {
                return trackSdiId;
            }
            @Override public SDIFormat getCatalogFileFormat() {
                return format;
            }
            @Override public int getCatalogContentLengthBytes() {
                return -1;
            }
            @Override public File getDestinationLocation() {
                return null;
            }
        };

        return new SDIDownloadCatalogTrackStreamable(context, catalogTrackConfig, requestContents, bufferSizeBytes, inputStream, outputStream);
    }


    /**
     * Lets a listener receive the failover streamable after the streamable has been built with
     * that listener already inside.
     */
    public interface FailoverCacheTrackableStreamListener {
        public void setFailoverCacheTrackable(SDIFailoverStreamableUtil.FailoverCacheTrackable failoverCacheTrackable);
    }

    /**
     * Supplies a new storage folder and path for a cache track that has just completed. An
     * IOException it throws is rethrown by onStreamComplete as IllegalStateException.
     */
    public interface CacheTrackStreamCompleteRenamer {
        public SDIStorageFolderPortal.StorageFolderPath<SDIDbeStorageFolder> getRenamedStorageFolderPath(SDIDbeCacheTrack cacheTrack) throws IOException;
    }


    /**
     * Mirrors stream events into the cache track row. On begin it refreshes the length and access
     * time; on complete it marks the row COMPLETE and may move the file. Bytes and failure events
     * are ignored.
     */
    private static class CacheTrackStreamListener implements StreamListener, FailoverCacheTrackableStreamListener {

        private final Context mContext;
        private final SQLiteDatabase mDatabase;
        /**
         * Null until setFailoverCacheTrackable is called; onStreamBegin and onStreamComplete throw
         * IllegalStateException while it is null.
         */
        private SDIFailoverStreamableUtil.FailoverCacheTrackable mFailoverCacheTrackable;
        /**
         * When null, a completed track keeps its current file name and storage folder.
         */
        private CacheTrackStreamCompleteRenamer mStreamCompleteRenamer;


        private CacheTrackStreamListener(Context context, SQLiteDatabase database) {
            // Only the database is checked; a null context is accepted and only surfaces later in
            // onStreamComplete's getLocalFile call.
            if (database == null) throw new IllegalArgumentException();

            mContext = context;
            mDatabase = database;
        }

        @Override
        public void setFailoverCacheTrackable(SDIFailoverStreamableUtil.FailoverCacheTrackable failoverCacheTrackable) {
            mFailoverCacheTrackable = failoverCacheTrackable;
        }

        private void setCacheTrackStreamCompleteRenamer(CacheTrackStreamCompleteRenamer streamCompleteRenamer) {
            mStreamCompleteRenamer = streamCompleteRenamer;
        }

        @Override
        public void onStreamBegin(Streamer streamer, Streamable streamable, int contentLengthBytes) {
            if (mFailoverCacheTrackable == null) throw new IllegalStateException("cache trackable invalid");
            // The row to update comes from the failover streamable's current cache track, so after
            // a failover the listener follows whichever track is now active.
            final SDIDbeCacheTrack targetCacheTrack = mFailoverCacheTrackable.getCurrentCacheTrack();
            if (targetCacheTrack == null) throw new IllegalStateException("current cache track invalid");

            JSATypedDbBase cacheTrackTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);

            // Read and update share one transaction. If anything throws before
            // setTransactionSuccessful, endTransaction in the finally block rolls it back.
            mDatabase.beginTransaction();
            try {
                // Reloads the row by its id rather than trusting the in-memory track, so the
                // update starts from the stored state.
                SDIDbeCacheTrack cacheTrack = (SDIDbeCacheTrack) cacheTrackTable.getItem(Integer.toString(targetCacheTrack.getId()), mDatabase, true);
                if (cacheTrack == null) throw new IllegalStateException("cache track not found in database: " + targetCacheTrack.getId());

                // The reported length is stored only while the row is INCOMPLETE; a COMPLETE row
                // keeps the length it already has.
                if (cacheTrack.getCacheState().equals(SDIDbeCacheTrack.CacheState.INCOMPLETE)) cacheTrack.setContentLengthBytes(contentLengthBytes);

                JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
                // The access time is refreshed on every begin, whatever the cache state.
                cacheTrack.setLastAccessTimestamp(new Date());
                cacheTrackTable.updateItem(cacheTrack, mDatabase, updateParams);

                mDatabase.setTransactionSuccessful();
            } finally {
                mDatabase.endTransaction();
            }
        }

        @Override
        public void onStreamComplete(Streamer streamer, Streamable streamable, int contentLengthBytes) {
            // Same preconditions as onStreamBegin.
            if (mFailoverCacheTrackable == null) throw new IllegalStateException("cache trackable invalid");
            final SDIDbeCacheTrack targetCacheTrack = mFailoverCacheTrackable.getCurrentCacheTrack();
            if (targetCacheTrack == null) throw new IllegalStateException("current cache track invalid");

            // check the content length
            File streamFile = streamable.getStreamContent().getLocalFile();
            // With no local file, nothing is recorded and the row keeps its state.
            if (streamFile == null) return;
            long streamContentLengthBytes = streamFile.length();
            // The file on disk must match the reported length exactly. For example, a reported
            // length of 5000 against a file of 4096 bytes returns early and leaves the row
            // INCOMPLETE.
            if (streamContentLengthBytes != contentLengthBytes) return;

            JSATypedDbBase cacheTrackTable = SDIApplication.getDbHelper().getTable(SDIDbeCacheTrack.class);

            // Everything below runs in one transaction, so a throw rolls back both the state
            // change and the new file name.
            mDatabase.beginTransaction();
            try {
                SDIDbeCacheTrack cacheTrack = (SDIDbeCacheTrack) cacheTrackTable.getItem(Integer.toString(targetCacheTrack.getId()), mDatabase, true);
                if (cacheTrack == null) throw new IllegalStateException("cache track not found in database: " + targetCacheTrack.getId());

                // cache track is already complete
                if (cacheTrack.getCacheState().equals(SDIDbeCacheTrack.CacheState.COMPLETE)) {
                    // Marked successful so that endTransaction in the finally block commits
                    // instead of rolling back; nothing was changed.
                    mDatabase.setTransactionSuccessful();
                    return;
                }

                // check the file names are what we'd expect
                File targetCacheFile = cacheTrack.getLocalFile(mContext);
                File newcacheFile = streamFile;
                // A mismatch throws, the transaction rolls back, and the row stays INCOMPLETE.
                if (!JSAObjectUtil.equals(targetCacheFile, newcacheFile)) throw new IllegalStateException("newly completed cache track local file differs from stream content: " + targetCacheFile + " " + newcacheFile);

                JSATypedDbBase.TypedUpdateParams updateParams = new JSATypedDbBase.TypedUpdateParams(0);
                // State and length are set before the renamer runs, so the renamer receives a row
                // already marked COMPLETE.
                cacheTrack.setCacheState(SDIDbeCacheTrack.CacheState.COMPLETE);
                cacheTrack.setContentLengthBytes(contentLengthBytes);
                if (mStreamCompleteRenamer != null) {
                    // The new name and folder are written to the row before the move, so
                    // getLocalFile below resolves the destination path.
                    StorageFolderPath<SDIDbeStorageFolder> renamedStorageFolderPath = mStreamCompleteRenamer.getRenamedStorageFolderPath(cacheTrack);
                    cacheTrack.setLocalFilename(renamedStorageFolderPath.getPath());
                    cacheTrack.setStorageFolder(renamedStorageFolderPath.getStorageFolder());

                    File renamedCacheFile = cacheTrack.getLocalFile();
                    // If the move fails this throws, and the rollback leaves the stored row
                    // pointing at the old location.
                    if (!JSAFileUtil.moveFileNoException(targetCacheFile, renamedCacheFile)) throw new IllegalStateException("error renaming complete cache track: " + targetCacheFile + " " + renamedCacheFile);
                }
                // A failed update also throws and rolls back. The file may already have been moved
                // by then.
                if (!cacheTrackTable.updateItem(cacheTrack, mDatabase, updateParams)) throw new IllegalStateException("complete cache track not updated: " + cacheTrack);
                mDatabase.setTransactionSuccessful();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                mDatabase.endTransaction();
            }
        }

        @Override
        public void onStreamBytes(Streamer streamer, Streamable streamable, int bytesLength, int byteOffset, int totalBytesRead) {

        }

        @Override
        public void onStreamFailure(Streamer streamer, Streamable streamable, int totalBytesRead, Exception exception) {

        }
    }

    /**
     * Acts only on completion: it starts a service to update the track's cache state, and
     * sometimes a cache clean-up service.
     */
    private static class DownloadStreamTrackStreamListener implements StreamListener {

        private final Context mContext;

        private DownloadStreamTrackStreamListener(Context context) {
            mContext = context;
        }

        @Override
        public void onStreamComplete(Streamer streamer, Streamable streamable, int contentLengthBytes) {
            // The streamable must be an SDIDownloadStreamTrackStreamable, or this cast throws
            // ClassCastException.
            long trackId = (((SDIDownloadStreamTrackStreamable)streamable).getTrackId());
            SDIDatabaseJobLauncher.UpdateTrackCacheStateIntentService.startService(mContext, trackId);
            // The clean-up service is started only when the streamer reports network potential;
            // the cache state update above always runs.
            if (!streamer.isNetworkPotential()) return;
            SDIFileSystemJobUtil.SpringCleanCacheTracksIntentService.startService(mContext);
        }

        @Override
        public void onStreamBegin(Streamer streamer, Streamable streamable, int contentLengthBytes) {

        }

        @Override
        public void onStreamBytes(Streamer streamer, Streamable streamable, int bytesLength, int byteOffset, int totalBytesRead) {

        }

        @Override
        public void onStreamFailure(Streamer streamer, Streamable streamable, int totalBytesRead, Exception exception) {

        }
    }

    /**
     * Does nothing except report stream failures to analytics.
     */
    private static class DownloadPreviewTrackStreamListener implements StreamListener {

        public DownloadPreviewTrackStreamListener() {

        }

        @Override
        public void onStreamComplete(Streamer streamer, Streamable streamable, int contentLengthBytes) {

        }

        @Override
        public void onStreamBegin(Streamer streamer, Streamable streamable, int contentLengthBytes) {

        }

        @Override
        public void onStreamBytes(Streamer streamer, Streamable streamable, int bytesLength, int byteOffset, int totalBytesRead) {

        }

        @Override
        public void onStreamFailure(Streamer streamer, Streamable streamable, int totalBytesRead, Exception exception) {
            // A failure reported without an exception is not sent to analytics.
            if (exception != null) {
                SDIAnalyticsUtil.trackEventPreviewError(exception);
            }
        }
    }

}
