/*
 * Serves content that is only partly on disk by running two streamers at once. The disk streamer
 * replays the local file on the calling thread, while a background thread runs the network
 * streamer from the end of that file with no output stream and no listener. This object is the
 * parent of both and the bridge between them. The disk streamer waits on this object as a lock
 * whenever it catches up with the file. The operational flags tell each side whether the other is
 * still running, and the network thread passes the same lock to SDIStreamUtil.notifyLock when it
 * ends.
 */
package uk.co.braratra.android.library.stream.streamer;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.stream.streamer.util.SDIStreamerUtil;
import uk.co.braratra.android.library.stream.util.SDIStreamUtil;

public class SDIDiskNetworkStreamer implements SDIStreamerUtil.Streamer, SDINetworkStreamer.DiskStreamerBridge, SDIDiskStreamer.NetworkStreamerBridge {

    private static final boolean DEBUG = false;

    private final SDINetworkStreamer mNetworkStreamer;
    private final SDIDiskStreamer mDiskStreamer;
    /**
     * Set by stream() and cleared in each branch's finally block. The disk streamer reads the
     * network flag through the bridge to decide whether to wait or fail on a short file.
     */
    private boolean mDiskStreamerOperational;
    private boolean mNetworkStreamerOperational;
    /**
     * Stays true after the first stream() call, so isNetworkRequired can tell "not started yet"
     * apart from "network side finished".
     */
    private boolean mStreamRequested;

    /**
     * Both inner streamers get this object as parent and bridge, so getRootStreamer from the disk
     * streamer resolves to this object, and its waits use this object's monitor.
     */
    public SDIDiskNetworkStreamer(final Context context) {
        mDiskStreamer = new SDIDiskStreamer(this, this);
        mNetworkStreamer = new SDINetworkStreamer(context, this, this);
    }

    @Override
    public void stream(final SDIStreamService.Streamable streamable) throws IOException {

        // The network range starts at the current length of the partial file, so a 300,000-byte
        // local file makes the network stream begin at byte 300000. The cast assumes the length
        // fits in an int.
        final int networkRangeFromBytes = (int) streamable.getStreamContent().getLocalFile().length();

        // engage the flags
        mNetworkStreamerOperational = true;
        mDiskStreamerOperational = true;
        mStreamRequested = true;

        // the network stream runs on its own thread so the disk stream can proceed alongside it
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // create a new streamable that starts from the end of the partial file on disk
                    final SDIStreamService.ProxiedStreamable proxiedStreamable = new SDIStreamService.ProxiedStreamable(streamable) {
                        @Override
                        public int getRangeBytesFrom() {
                            return networkRangeFromBytes;
                        }

                        @Override
                        public OutputStream getOutputStream() {
                            return null; // reads to /dev/null
                        }

                        @Override
                        public SDIStreamerUtil.StreamListener getStreamListener() {
                            return null;
                        }
                    };

                    mNetworkStreamer.stream(proxiedStreamable);
                } catch (Exception e) {

                    // Failures are only logged, and only when debugging; the finally block still
                    // clears the flag and notifies the lock.
                    if (SDIApplication.isDebugging()) {
                        JSALogUtil.e("error handling network streamer: " + streamable, e);
                    }
                } finally {
                    // The flag is cleared before the lock is notified, so a woken disk streamer
                    // sees the network side as finished and then either completes or fails instead
                    // of waiting again.
                    mNetworkStreamerOperational = false;
                    SDIStreamUtil.notifyLock(getNetworkStreamerLock());
                }
            }
        }).start();

        try {
            // Runs on the caller's thread with the original streamable, so output and listener
            // callbacks come only from the disk side. Errors here are logged rather than rethrown,
            // and stream() returns when the disk side ends, even if the network thread is still
            // running.
            mDiskStreamer.stream(streamable);
        } catch (Exception e) {
            if (SDIApplication.isDebugging()) {
                JSALogUtil.e("error handling disk streamer: " + streamable, e);
            }
        } finally {
            mDiskStreamerOperational = false;
        }
    }

    @Override
    public void halt() {
        // Halting the disk streamer also notifies this object's lock, which releases a disk stream
        // that is waiting on the network side.
        mDiskStreamer.halt();
        mNetworkStreamer.halt();
    }

    @Override
    public boolean hasDiskStreamer() {
        return true;
    }

    @Override
    public boolean isDiskStreamerOperational() {
        return mDiskStreamerOperational;
    }

    @Override
    public boolean hasNetworkStreamer() {
        return true;
    }

    @Override
    public boolean isNetworkStreamerOperational() {
        return mNetworkStreamerOperational;
    }

    @Override
    public boolean isNetworkPotential() {
        return true;
    }

    @Override
    public boolean isNetworkRequired() {
        // True before any stream() call and while the network thread runs. False once a stream has
        // been requested and the network side has finished.
        if (!mStreamRequested || isNetworkStreamerOperational()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object getNetworkStreamerLock() {
        // The disk streamer synchronizes and waits on this object, and the network thread hands it
        // to SDIStreamUtil.notifyLock when it ends.
        return this;
    }

    @Override
    public SDIStreamerUtil.Streamer getParentStreamer() {
        // Null makes this the root, so listener callbacks from the inner disk streamer name this
        // object.
        return null;
    }

}
