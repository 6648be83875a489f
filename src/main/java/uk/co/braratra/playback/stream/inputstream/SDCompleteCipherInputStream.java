package uk.co.braratra.playback.stream.inputstream;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;

import uk.co.braratra.playback.util.SDStreamUtil;

/**
 * A cipher input stream which throws IOExceptions when reading encounters an error,
 * and uses a {@link CompleteListener} to determine if the end of the stream has
 * legitimately been seen.
 */
public class SDCompleteCipherInputStream extends SDFilterCompleteInputStream {

    private final Cipher mCipher;
    private final byte[] mInputBuffer;
    private byte[] mOutputBuffer;
    private int mOutputIndex;
    private int mOutputLength;

    private boolean mFinished;
    private boolean mClosed;
    private long mPosition;

    public SDCompleteCipherInputStream(final InputStream inputStream, final Cipher cipher, final CompleteListener completeListener) {
        super(inputStream, completeListener);

        mCipher = cipher;
        // Stream ciphers report a block size of 0; clamping to 1 avoids dividing by zero below.
        final int blockSize = Math.max(cipher.getBlockSize(), 1);
        // The largest multiple of the block size not over 8192, but at least one block. Block size
        // 16 gives 8192, 24 gives 8184 (341 x 24), and 1 gives 8192.
        final int bufferSizeBase = Math.max(blockSize, 8192 / blockSize * blockSize);
        mInputBuffer = new byte[bufferSizeBase];
        // Block ciphers get two extra blocks of room for bytes held back from earlier updates and
        // for padding. fillBuffer still grows the buffer if getOutputSize asks for more.
        mOutputBuffer = new byte[bufferSizeBase + ((blockSize > 1) ? (blockSize * 2) : 0)];
    }

    /**
     * Refills the output buffer. Returns true with at least one decrypted byte ready, or false at
     * end of stream. Loops because update can return nothing while the cipher holds back a partial
     * block.
     */
    private boolean fillBuffer() throws IOException {
        if (mFinished) {
            return false;
        }

        mOutputIndex = 0;
        mOutputLength = 0;

        while (mOutputLength == 0) {

            // make sure the buffer can hold the result
            // if it can't, we need to allocate a new one
            final int outputSize = mCipher.getOutputSize(mInputBuffer.length);
            if (mOutputBuffer == null || mOutputBuffer.length < outputSize) {
                mOutputBuffer = new byte[outputSize];
            }

            final int length = getWrappedInputStream().read(mInputBuffer);

            // if/when the wrapped InputStream has run out,
            // finalise the cipher and add the result to the buffer.
            // after this the stream is finished.
            if (length == -1) {


                try {
                    mOutputLength = mCipher.doFinal(mOutputBuffer, 0);
                    // mPosition counts decrypted output bytes, not input bytes, so the listener
                    // judges completeness by plaintext position.
                    mPosition += mOutputLength;
                } catch (Exception e) {

                    // if we believe the InputStream to be complete, something's gone wrong with the cipher
                    if (getCompleteListener().isComplete(this, mPosition)) {
                        throw new IOException("error finalizing cipher: " + e.getMessage());
                    }
                    // otherwise, treat it as the end of the stream
                    else {
                        mOutputLength = 0;
                        // mFinished stops later calls from reading the wrapped stream or
                        // finalising the cipher again.
                        mFinished = true;
                        return false;
                    }
                }

                // it's only correct to finalize the cipher when we're at the end of the stream
                // if this isn't considered to be the case, the stream has been truncated somehow.
                if (!getCompleteListener().isComplete(this, mPosition)) {
                    throw new IOException("cipher incorrectly finalised at position: " + mPosition);
                }
                else {
                    mFinished = true;
                }

                // don't count 0-length output as valid data
                return (mOutputLength != 0);

            }

            try {
                mOutputLength = mCipher.update(mInputBuffer, 0, length, mOutputBuffer, 0);
                mPosition += mOutputLength;
            } catch (final ShortBufferException e) {
                // The output buffer is at least getOutputSize of a full input buffer, and length
                // is never larger, so a short buffer means that sizing rule was broken.
                throw new AssertionError(e);
            }

        }

        return true;
    }

    @Override
    public int read() throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        if (mOutputIndex == mOutputLength) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        // Masked to 0..255 so a 0xFF byte is not read as -1.
        return mOutputBuffer[mOutputIndex++] & 0xff;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        if (mOutputIndex == mOutputLength) {
            if (!fillBuffer()) {
                return -1;
            }
        }

        final int bufferLength = mOutputLength - mOutputIndex;
        // Returns only what is already decrypted and does not refill to satisfy the whole request,
        // so short reads are normal.
        final int bytesRead = (bufferLength < length) ? bufferLength : length;

        System.arraycopy(mOutputBuffer, mOutputIndex, buffer, offset, bytesRead);
        mOutputIndex += bytesRead;
        return bytesRead;
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        if (mClosed) {
            throw new IOException("stream closed");
        }

        // Skipped bytes must still pass through the cipher, since its state depends on every input
        // byte in order.
        return SDStreamUtil.skipByReading(this, byteCount);
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }

        // Set before closing the wrapped stream, so if that close throws, this stream still counts
        // as closed and doFinal is not reached.
        mClosed = true;
        getWrappedInputStream().close();

        try {
            mCipher.doFinal();
        } catch (final GeneralSecurityException ignore) {
            // doFinal throws Exceptions sometimes, and there's not really anything we can do about that
        }
    }

    @Override
    public int available() throws IOException {
        // Counts only bytes already decrypted; it never reads from the wrapped stream.
        return mOutputLength - mOutputIndex;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
