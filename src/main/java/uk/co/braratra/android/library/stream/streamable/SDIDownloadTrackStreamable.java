/*
 * Wraps a track download's config and one request's input and output streams into a streamable
 * object that a streamer then drives. The constructor builds an InternalStreamContent from the
 * config and asks SDIStreamerUtil for a streamer bound to that content and the stream slot.
 * stream() hands this object back to that streamer, which can read the output stream, request
 * contents, slot and listener through the getters. The content object works out the MIME type,
 * size, file and download URL from the config each time it is asked. Two instances are equal when
 * they share a slot and an equal config.
 */
package uk.co.braratra.android.library.stream.streamable;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIDownloadTrackStreamable implements SDIStreamService.DownloadTrackStreamable {

    private final SDIDownloadTrackJob.DownloadTrackConfig config;
    private final SDIStreamUtil.HttpGetRequestContents requestContents;
    private final int streamSlot;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final SDIStreamerUtil.StreamListener listener;
    private final InternalStreamContent streamContent;
    private final SDIStreamerUtil.Streamer streamer;

    public SDIDownloadTrackStreamable(final Context applicationContext, final SDIDownloadTrackJob.DownloadTrackConfig config, final SDIStreamUtil.HttpGetRequestContents requestContents, int streamSlot, final InputStream inputStream, final OutputStream outputStream, final SDIStreamerUtil.StreamListener listener) {
        // Only the context and config are checked; the request, streams and listener may be null,
        // which is why closeStreams tests each stream before closing it.
        if (applicationContext == null || config == null) throw new IllegalArgumentException();
        this.config = config;
        this.requestContents = requestContents;
        this.streamSlot = streamSlot;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.listener = listener;
        // The content has to exist before the streamer is created, because createStreamer is given
        // it together with the slot.
        this.streamContent = new InternalStreamContent(applicationContext, config);
        this.streamer = SDIStreamerUtil.createStreamer(applicationContext, streamContent, streamSlot);
    }

    @Override
    public void stream() throws IOException {
        // Passes this object so the streamer can pull the output stream, request contents, slot
        // and listener it needs from the getters below.
        streamer.stream(this);
    }

    @Override
    public void closeStreams() {
        // Each stream is closed on its own and close failures are swallowed, so a failing input
        // close still lets the output stream be closed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void cancel() {
        streamer.cancel();
    }

    @Override
    public boolean isCancelled() {
        return streamer.isCancelled();
    }

    @Override
    public SDIStreamerUtil.StreamContent getStreamContent() {
        return streamContent;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public SDIStreamUtil.HttpGetRequestContents getRequestContents() {
        return requestContents;
    }

    @Override
    public int getStreamSlot() {
        return streamSlot;
    }

    @Override
    public SDIStreamerUtil.StreamListener getStreamListener() {
        return listener;
    }

    @Override
    public long getTrackId() {
        return config.getTrackId();
    }

    @Override
    public long getReleaseId() {
        return config.getReleaseId();
    }

    protected SDIStreamerUtil.Streamer getStreamer() {
        return streamer;
    }

    protected SDIDownloadTrackJob.DownloadTrackConfig getConfig() {
        return config;
    }

    public static String mimeTypeForFormat(final SDIFormat format) {
        // A null format or a format with no extension is rejected. The extension is lower-cased
        // with a fixed English locale so that, for example, "MP3" becomes "mp3" whatever the
        // device language.
        if (format == null || format.getExtension() == null) throw new IllegalArgumentException("format invalid");
        final String extension = format.getExtension().toLowerCase(Locale.ENGLISH);
        return mimeTypeForExtension(extension);
    }

    /**
     * The extension must be non-null and is compared case-sensitively. For example, "flac" gives
     * "audio/flac", "ogg" goes to MimeTypeMap, and an extension MimeTypeMap does not know gives
     * "audio/mpeg".
     */
    public static String mimeTypeForExtension(final String extension) {
        // known formats are mapped explicitly; anything else falls back to MimeTypeMap, defaulting to audio/mpeg
        if (extension.equals("mp3")) {
            return "audio/mpeg";
        } else if (extension.equals("m4a")) {
            return "audio/m4a";
        } else if (extension.equals("pdf")) {
            return "application/pdf";
        } else if (extension.equals("mp4")) {
            return "video/mp4";
        } else if (extension.equals("flac")) {
            return "audio/flac";
        } else if (extension.equals("aac")) {
            return "audio/aac";
        } else {
            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(extension)) {
                return mimeTypeMap.getMimeTypeFromExtension(extension);
            } else {
                return "audio/mpeg";
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + config.getTrackId() + ", " + config.getReleaseId() + "]";
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof SDIDownloadTrackStreamable) {
            // Uses the same two values, slot and config, as hashCode, so equal objects always hash
            // alike.
            equals = ((SDIDownloadTrackStreamable) o).streamSlot == streamSlot && ((SDIDownloadTrackStreamable) o).config.equals(config);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Slot plus the config's hash; for example, slot 2 with a config hash of 40 gives 42.
        return streamSlot + config.hashCode();
    }

    /**
     * Describes the download to the streamer; every value is read from the config when it is
     * requested rather than cached.
     */
    public static final class InternalStreamContent implements SDIStreamerUtil.StreamContent {

        private final SDIDownloadTrackJob.DownloadTrackConfig config;

        public InternalStreamContent(final Context applicationContext, final SDIDownloadTrackJob.DownloadTrackConfig config) {
            this.config = config;
        }

        @Override
        public String getMimeType() {
            // Recomputed on each call and throws IllegalArgumentException when the config's format
            // or its extension is null.
            return mimeTypeForFormat(config.getFormat());
        }

        @Override
        public int getFileSize() {
            return config.getFileSize();
        }

        @Override
        public String getFilePath() {
            // No local path is given; the content is reached through getUrl or getFile instead.
            return null;
        }

        @Override
        public String getUrl() {
            // The server is looked up on every call, so the URL follows whatever server
            // SDIServerUtil returns at that moment.
            return SDIDownloadTrackJob.buildDownloadUrl(SDIServerUtil.getServer(), config);
        }

        @Override
        public File getFile() {
            return config.getFile();
        }
    }
}
