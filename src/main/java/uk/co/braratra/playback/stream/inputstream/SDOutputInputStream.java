/*
 * Copies every byte read from the wrapped stream into an output stream as it passes, like a tee.
 * Reads write and flush each chunk, end of stream or a skip the output cannot follow closes the
 * output, and closing this stream closes both. A failure on the output side closes it and then
 * asks the listener whether to rethrow; once the output is closed it is ignored while reading
 * carries on.
 */
package uk.co.braratra.playback.stream.inputstream;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uk.co.braratra.playback.stream.index.SDInputStreamIndex;
import uk.co.braratra.playback.stream.outputstream.SDSkippableOutputStream;

public class SDOutputInputStream extends FilterInputStream implements SDInputStreamIndex {

    /**
     * Called after the failing output stream has already been closed; returning false lets the
     * read that triggered it succeed.
     */
    public static interface OnOutputStreamExceptionListener {
        /**
         * returns whether to throw the exception
         */
        public boolean onOutputStreamException(final OutputStream stream, final IOException exception);
    }

    private final OutputStream mOutputStream;
    private final OnOutputStreamExceptionListener mOutputStreamExceptionListener;
    private final boolean mOutputStreamSkippable;

    private boolean mClosed;
    /**
     * Set once the output is closed by any path; every later output operation then returns at
     * once.
     */
    private boolean mOutputStreamClosed;

    public SDOutputInputStream(final InputStream stream, final OutputStream outputStream) {
        // The default listener rethrows every output error, so an output failure fails the read.
        this(stream, outputStream, new OnOutputStreamExceptionListener() {
            @Override
            public boolean onOutputStreamException(final OutputStream stream, final IOException exception) {
                return true;
            }
        });
    }

    public SDOutputInputStream(final InputStream stream, final OutputStream outputStream, final OnOutputStreamExceptionListener outputStreamExceptionListener) {
        super(stream);
        mOutputStream = outputStream;
        mOutputStreamExceptionListener = outputStreamExceptionListener;
        mOutputStreamSkippable = outputStream instanceof SDSkippableOutputStream;
    }

    @Override
    public int read() throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final int read = super.read();
        // read() yields 0 to 255 and the byte cast keeps the low eight bits, so 200 becomes -56
        // and is still written as the same byte.
        if (read != -1) this.safeWriteToOutputStream((byte)read);
        else this.safeCloseOutputStream();
        return read;
    }

    @Override
    public int read(byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final int read = super.read(buffer, byteOffset, byteCount);
        if (read != -1) this.safeWriteToOutputStream(buffer, byteOffset, read);
        else this.safeCloseOutputStream();
        return read;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        if (mClosed) throw new IOException("stream closed");
        final long skipped = super.skip(byteCount);
        // A skip of nothing leaves the output open and in step with the input.
        if (skipped == 0) return 0;
        if (mOutputStreamSkippable) this.safeSkipOutputStream(skipped);
        else this.safeCloseOutputStream();
        return skipped;
    }

    @Override
    public void close() throws IOException {
        if (mClosed) return;
        mClosed = true;
        try {
            super.close();
        } finally {
            this.safeCloseOutputStream();
        }
    }

    private void safeWriteToOutputStream(final byte bite) throws IOException {
        if (mOutputStreamClosed) return;
        try {
            mOutputStream.write(bite);
            // Flushed per write so the output holds everything read so far.
            mOutputStream.flush();
        } catch (final IOException e) {
            this.silentCloseOutputStream();
            if (mOutputStreamExceptionListener.onOutputStreamException(mOutputStream, e)) throw e;
        }
    }

    private void safeWriteToOutputStream(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        if (mOutputStreamClosed) return;
        try {
            mOutputStream.write(buffer, byteOffset, byteCount);
            mOutputStream.flush();
        } catch (final IOException e) {
            this.silentCloseOutputStream();
            if (mOutputStreamExceptionListener.onOutputStreamException(mOutputStream, e)) throw e;
        }
    }

    private void safeSkipOutputStream(final long byteCount) throws IOException {
        if (mOutputStreamClosed) return;
        if (!mOutputStreamSkippable) throw new IOException("output stream is not skippable: " + mOutputStream);
        final SDSkippableOutputStream skippableOutputStream = (SDSkippableOutputStream)mOutputStream;
        try {
            skippableOutputStream.skip(byteCount);
        } catch (final IOException e) {
            this.silentCloseOutputStream();
            if (mOutputStreamExceptionListener.onOutputStreamException(mOutputStream, e)) throw e;
        }
    }

    private void safeCloseOutputStream() throws IOException {
        if (mOutputStreamClosed) return;
        // The flag is set before the close, so a second call, or the silent close in the catch,
        // returns without closing again.
        mOutputStreamClosed = true;
        try {
            mOutputStream.close();
        } catch (final IOException e) {
            this.silentCloseOutputStream();
            if (mOutputStreamExceptionListener.onOutputStreamException(mOutputStream, e)) throw e;
        }
    }

    private void silentCloseOutputStream() {
        if (mOutputStreamClosed) return;
        mOutputStreamClosed = true;
        try {
            mOutputStream.close();
        } catch (final IOException e) {
            // Errors are only logged here, because this path runs after the output has already
            // failed and is being dropped.
            Log.d(SDOutputInputStream.class.getSimpleName(), "error closing output stream: " + mOutputStream, e);
        }
    }

    @Override
    public <T> T lookup(final Class<T> type) {
        // Stops at this stream when it matches; a closed stream ends the search.
        if (type.isInstance(this)) return (T) this;
        if (mClosed) return null;
        return Lookup.lookup(in, type);
    }

}
