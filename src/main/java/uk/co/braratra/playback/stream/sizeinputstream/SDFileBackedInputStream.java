/*
 * Tees a size stream into a file. The Builder collects the source, the expected length, the
 * destination and an optional cipher and write-error policy. The private constructor opens the
 * file at once, wraps it in a CipherOutputStream when asked, and hands source and file to an
 * SDOutputInputStream, through which every read and skip then passes. The length comes from the
 * source once it knows it, otherwise from the builder's value, and close is guarded so that a
 * second call does nothing.
 */
package uk.co.braratra.playback.stream.sizeinputstream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

import uk.co.braratra.playback.encryption.SDCipherProvider;
import uk.co.braratra.playback.stream.inputstream.SDOutputInputStream;

/**
 * Reads a source stream and writes every byte read to a destination file, encrypted when a cipher
 * provider is given. The file is complete once the source has been read to its end.
 */
public class SDFileBackedInputStream extends SDSizeInputStream {

    /**
     * Setters return the builder for chaining; by default there is no cipher provider, so the file
     * is plain, and failOnFileWriteException is false.
     */
    public static class Builder {

        private final SDSizeInputStream mInputStream;
        private final long mLength;
        private final File mDestination;
        private SDCipherProvider mDestinationCipherProvider;
        private boolean mFailOnFileWriteException;

        /**
         * @param length the expected length of the source, -1 if unknown.
         */
        public Builder(final SDSizeInputStream inputStream, final long length, final File destination) {
            mInputStream = inputStream;
            mLength = length;
            mDestination = destination;
        }

        public Builder setDestinationCipherProvider(final SDCipherProvider destinationCipherProvider) {
            mDestinationCipherProvider = destinationCipherProvider;
            return this;
        }

        /**
         * @param failOnFileWriteException true to throw a failed file write from the read, false
         *                                 to stop writing the file and go on reading.
         */
        public Builder setFailOnFileWriteException(final boolean failOnFileWriteException) {
            mFailOnFileWriteException = failOnFileWriteException;
            return this;
        }

        /**
         * Opens the destination file, so an IOException from creating the FileOutputStream
         * surfaces here rather than on the first read.
         */
        public SDFileBackedInputStream build() throws IOException {
            return new SDFileBackedInputStream(this);
        }
    }

    private final SDSizeInputStream mSourceInputStream;
    private final long mLength;
    private final OutputStream mOutputStream;
    private final SDOutputInputStream mInputStream;
    private boolean mClosed;

    private SDFileBackedInputStream(final Builder builder) throws IOException {
        mSourceInputStream = builder.mInputStream;
        mLength = builder.mLength;
        // The file is opened before anything is read, so an existing file is emptied even if the
        // stream is never read.
        OutputStream outputStream = new FileOutputStream(builder.mDestination);
        if (builder.mDestinationCipherProvider != null) {
            // The cipher is taken from the provider once, at build time, and wraps the file stream
            // so that bytes are encrypted on their way to disk.
            outputStream = new CipherOutputStream(outputStream, builder.mDestinationCipherProvider.getEncryptionCipher());
        }
        mOutputStream = outputStream;
        // Copied to a final local so that the anonymous listener captures a boolean and not the
        // builder.
        final boolean failOnFileWriteException = builder.mFailOnFileWriteException;
        mInputStream = new SDOutputInputStream(mSourceInputStream, mOutputStream, new SDOutputInputStream.OnOutputStreamExceptionListener() {
            @Override
            public boolean onOutputStreamException(final OutputStream stream, final IOException exception) {
                // The returned value carries the policy: true asks SDOutputInputStream to throw
                // the write failure, and false to stop writing and keep reading, as the builder's
                // setter describes.
                return failOnFileWriteException;
            }
        });
    }

    /**
     * @return the source's length once known, otherwise the expected length.
     */
    @Override
    public long getLength() {
        // -1 from the source means unknown. With a source at -1 and a builder length of 5000 this
        // reports 5000; once the source reports 4800, it reports 4800.
        final long sourceLength = mSourceInputStream.getLength();
        return sourceLength != -1 ? sourceLength : mLength;
    }

    @Override
    public int read() throws IOException {
        return mInputStream.read();
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
        return mInputStream.read(buffer, offset, length);
    }

    @Override
    public long skip(final long byteCount) throws IOException {
        return mInputStream.skip(byteCount);
    }

    /**
     * Writes out what the file output holds.
     */
    public void flush() throws IOException {
        // With a cipher, flush passes on only the bytes the cipher has already produced; the final
        // block is written when the cipher stream is closed.
        mOutputStream.flush();
    }

    /**
     * Closes the source and the file.
     */
    @Override
    public void close() throws IOException {
        // mClosed makes a repeated close return at once.
        if (mClosed) {
            return;
        }
        mClosed = true;
        mInputStream.close();
    }

}
