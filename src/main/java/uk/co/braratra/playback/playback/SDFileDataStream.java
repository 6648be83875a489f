/*
 * Reads a byte range of a local file through RandomAccessFile. open() seeks to the spec's position
 * and fixes how many bytes remain, read() never returns more than that count, and close() releases
 * the file. open() must come before read(), since read() uses the file handle and remaining count
 * that open() sets.
 */
package uk.co.braratra.playback.playback;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File based implementation of {@link SDDataStream}.
 *
 */
public final class SDFileDataStream implements SDDataStream {

  /** The file to read. */
  private final File mTarget;

  /** The opened file, or null if the file is closed. */
  private RandomAccessFile mFile;

  /** The number of bytes remaining in the file. */
  private long mBytesRemaining;

  private boolean mOpen;

  public SDFileDataStream(File target) {
    mTarget = target;
  }

  @Override
  public long open(SDDataSpec dataSpec) throws IOException {
    // Each open makes a new read-only handle, so the file must exist and be readable or open fails
    // with an IOException.
    mFile = new RandomAccessFile(mTarget, "r");
    final long offset = dataSpec.getPosition();
    long length = dataSpec.getLength();
    mFile.seek(offset);
    // An unbounded spec (-1) means the rest of the file: a 1000-byte file opened at 300 leaves
    // 700. A position past the end gives a negative count and fails below.
    mBytesRemaining = length == -1L ? mFile.length() - offset : length;
    if (mBytesRemaining < 0) {
      throw new EOFException();
    }
    mOpen = true;
    return mBytesRemaining;
  }

  @Override
  public int read(final byte[] buffer, final int offset, int readLength) throws IOException {
    // Returns end-of-stream once the counted range is used up, even if the file holds more bytes.
    if (mBytesRemaining == 0) {
      return -1;
    }

    // Clamps the request to what is left, e.g. 10 bytes left and a 4096-byte request reads at most
    // 10; the cast is safe because the minimum never exceeds the int argument.
    readLength = (int) Math.min(mBytesRemaining, readLength);
    int readResult = mFile.read(buffer, offset, readLength);

    // Only positive results are counted, so a -1 from RandomAccessFile leaves the remaining count
    // untouched.
    if (readResult > 0) {
      mBytesRemaining -= readResult;
    }

    return readResult;
  }

  @Override
  public void close() throws IOException {
    // The null check makes a second close, or a close before open, do nothing.
    if (mFile != null) {
      try {
        mFile.close();
      } finally {
        mFile = null;
        mOpen = false;
      }
    }
  }
}
