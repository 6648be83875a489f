/*
 * Copies a local file, from a starting byte, to an optional HTTP output stream and reports
 * progress to an optional listener; the file may still be growing. It reads 8 KB chunks until the
 * file ends. If the content is not yet complete and the bridge reports a running network streamer,
 * it waits on the bridge's lock, then reopens the file where it stopped. halt() may come from
 * another thread: it raises a volatile flag and notifies the lock. The loop's exits report either
 * completion or failure to the listener before returning or rethrowing.
 */
package uk.co.braratra.android.library.stream.streamer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;

public class SDIDiskStreamer implements SDIStreamerUtil.Streamer {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_STREAM = false;

    private final SDIStreamerUtil.Streamer mParentStreamer;
    private static final int BUFFER_SIZE = 1024 * 8; // 8kb
    private final NetworkStreamerBridge mBridge;
    /**
     * Volatile because halt() runs on another thread. It is checked before each chunk and after
     * each pass over the file.
     */
    private volatile boolean mIsHalted;

    /**
     * Both collaborators are required. A bridge that claims a network streamer must supply a lock,
     * since stream() and halt() synchronize on it.
     */
    public SDIDiskStreamer(final SDIStreamerUtil.Streamer parentStreamer, final NetworkStreamerBridge bridge) {
        if (parentStreamer == null) {
            throw new IllegalArgumentException("parent streamer invalid");
        }

        if (bridge == null) {
            throw new IllegalArgumentException("bridge invalid");
        }

        if (bridge != null && bridge.hasNetworkStreamer() && bridge.getNetworkStreamerLock() == null) {
            throw new IllegalArgumentException("lock invalid");
        }

        mParentStreamer = parentStreamer;
        mBridge = bridge;
    }

    @Override
    public SDIStreamerUtil.Streamer getParentStreamer() {
        return mParentStreamer;
    }

    @Override
    public void stream(final SDIStreamService.Streamable streamable) throws IOException {

        final SDIStreamerUtil.StreamContent content = streamable.getStreamContent();
        final OutputStream os = streamable.getOutputStream();
        int rangeBytesFrom = streamable.getRangeBytesFrom();
        final SDIStreamerUtil.StreamListener listener = streamable.getStreamListener();
        // Callbacks name the topmost streamer, so a wrapper such as SDIDiskNetworkStreamer is
        // reported instead of this object.
        final SDIStreamerUtil.Streamer rootStreamer = SDIStreamerUtil.getRootStreamer(this);

        // The argument errors below are RuntimeExceptions, so they reach the catch at the end,
        // which reports the failure and rethrows.
        try {

            if (content == null) {
                throw new IllegalArgumentException("content invalid");
            }

            if (content.getLocalFile() == null) {
                throw new IllegalArgumentException("content file invalid");
            }

            // -1 marks an unknown length. Completion is judged against this length, so it must be
            // known.
            if (content.getContentLengthBytes() == -1) {
                throw new IllegalArgumentException("invalid content length bytes");
            }

            // return immediately if exit has been requested
            if (mIsHalted) {

                if (listener != null) {
                    listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, null);
                }

                return;
            }

            final byte[] buffer = new byte[BUFFER_SIZE];

            // notify listener as we're starting to stream
            if (listener != null) {
                // Reports the total content length, not the length of the requested range.
                listener.onStreamBegin(rootStreamer, streamable, content.getContentLengthBytes());
            }

            // if an output stream is specified, start the headers
            if (os != null) {
                // A start of 0 gets a 200 response with the full length. Any other start gets a
                // 206 whose range runs to the last byte; for example, start 400 of 1000 bytes
                // gives "bytes 400-999/1000" with 600 body bytes.
                if (rangeBytesFrom == 0) {
                    SDIStreamerUtil.writeOutputStreamHeadersOk(os, content.getContentType(), content.getContentLengthBytes(), content.getETag());
                } else {
                    SDIStreamerUtil.writeOutputStreamHeadersPartialContent(os, content.getContentType(), rangeBytesFrom, content.getContentLengthBytes() - 1, content.getContentLengthBytes(), content.getETag()); // we know the range will end where content does
                }
            }

            // Each pass sends every byte currently in the file, then completes, fails or waits for
            // the network side before passing again.
            while (true) {

                // stream the file
                if (content.getLocalFile().exists()) {

                    // Opened anew on each pass and closed in the finally block, so no file handle
                    // stays open while waiting.
                    final RandomAccessFile raf = new RandomAccessFile(content.getLocalFile(), "r");
                    try {
                        // stop handling bytes if the flag is raised
                        while (!mIsHalted) {

                            // shift to the file position
                            raf.seek(rangeBytesFrom);

                            // A read may return fewer than 8192 bytes; only the returned count is
                            // written and added to the offset.
                            final int bytes = raf.read(buffer, 0, BUFFER_SIZE);

                            // stop handling bytes if nothing comes back from the file
                            if (bytes == -1) {
                                break;
                            }

                            if (os != null) {
                                os.write(buffer, 0, bytes);
                            }

                            if (os != null) {
                                // Flushing each chunk pushes it to the client as it is read.
                                os.flush();
                            }

                            if (listener != null) {
                                // The offset passed is where this chunk starts, before
                                // rangeBytesFrom advances.
                                listener.onStreamBytes(rootStreamer, streamable, rangeBytesFrom, bytes, content.getContentLengthBytes());
                            }

                            rangeBytesFrom += bytes;

                        }
                    } finally {
                        try {
                            raf.close();
                        } catch (Exception e) {
                            // swallow
                        }
                    }
                }

                // abort here if exit has been requested
                if (mIsHalted) {

                    if (listener != null) {
                        listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, null);
                    }

                    return;
                }

                // if the disk stream has completed the whole file, we can finish here
                if (rangeBytesFrom >= content.getContentLengthBytes()) {

                    if (listener != null) {
                        listener.onStreamComplete(rootStreamer, streamable, content.getContentLengthBytes());
                    }

                    return;
                }

                // if there is however a partial file in progress where there's a current network stream, we wait for that stream to potentially increase the size of the file
                if (mBridge.hasNetworkStreamer() && mBridge.isNetworkStreamerOperational()) {

                    // The halt and operational flags are re-checked while holding the lock. A
                    // halt, or a network side that has already stopped, is then seen before
                    // waiting rather than leaving a wait that has no timeout and no one to notify
                    // it.
                    synchronized (mBridge.getNetworkStreamerLock()) {

                        try {
                            if (!mIsHalted && mBridge.isNetworkStreamerOperational()) {
                                mBridge.getNetworkStreamerLock().wait();
                            }
                        } catch (InterruptedException e) {
                            // ignored, the file is checked again
                        }
                    }
                } else {

                    // as there are no network streams that can progress the file, and this case has slipped through the cracks, we should fail here
                    if (!mIsHalted) {
                        throw new FileNotFoundException("incomplete file stream");
                    }

                    if (listener != null) {
                        listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, null);
                    }

                    return;
                }
            }
        } catch (final IOException e) {

            // Failures carry the byte offset reached, so a listener knows how much was sent.
            if (listener != null) {
                listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, e);
            }

            throw e;
        } catch (final RuntimeException e) {

            if (listener != null) {
                listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, e);
            }

            throw e;
        } catch (final Throwable e) {

            // Anything not caught above is reported with a null exception, because the listener
            // takes an Exception, and is then rethrown unchanged.
            if (listener != null) {
                listener.onStreamFailure(rootStreamer, streamable, rangeBytesFrom, null);
            }

            throw e;
        }
    }

    @Override
    public boolean isNetworkPotential() {
        return false;
    }

    @Override
    public boolean isNetworkRequired() {
        return false;
    }

    @Override
    public void halt() {

        // Set before notifying, so the woken stream() sees the flag on its re-check and exits
        // through a failure callback.
        mIsHalted = true;

        // Skipped when the bridge has no lock, as for a disk-only streamer. Notify requires
        // holding the monitor, hence the synchronized block, and it wakes one waiting thread.
        if (mBridge != null && mBridge.getNetworkStreamerLock() != null) {

            synchronized (mBridge.getNetworkStreamerLock()) {
                mBridge.getNetworkStreamerLock().notify();
            }
        }
    }

    /**
     * Lets the disk streamer ask whether a network streamer exists, whether it is still running,
     * and which object to wait on. The lock must be non-null whenever hasNetworkStreamer() is
     * true.
     */
    public static interface NetworkStreamerBridge {

        boolean hasNetworkStreamer();
        boolean isNetworkStreamerOperational();
        Object getNetworkStreamerLock();
    }

}
