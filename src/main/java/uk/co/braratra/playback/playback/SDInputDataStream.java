/*
 * Adapts a stream supplied by a builder to the open, read and close calls. Each open asks the
 * builder for a new stream, skips it forward to the spec's position, and wraps it so its length is
 * known. When both the stream length and the requested length are known, reads are capped at the
 * smaller by a fixed-length stream; otherwise the stream is used as it is. read() and close()
 * forward to whichever stream open stored.
 */
package uk.co.braratra.playback.playback;

import java.io.IOException;
import java.io.InputStream;

import uk.co.braratra.playback.stream.inputstream.SDFixedLengthInputStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDDelegateSizeInputStream;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;
import uk.co.braratra.playback.util.SDStreamUtil;

public class SDInputDataStream<S extends SDSizeInputStream> implements SDDataStream {

	private final InputStreamBuilder<S> mBuilder;
	
	private InputStream mInputStream;
	
	public SDInputDataStream(final InputStreamBuilder<S> builder) {
		mBuilder = builder;
	}
	
	@Override
	public long open(final SDDataSpec dataSpec) throws IOException {
		// Takes a freshly built stream already moved to the requested position.
		final SDSizeInputStream in = open(dataSpec.getPosition());
		final long inputStreamLength = in.getLength();
		final long requestedLength = dataSpec.getLength();
		
		final boolean unbounded = inputStreamLength == -1L;
		final boolean dataSpecUnbounded = requestedLength == -1;
		// Example: a 5000-byte stream with a 1000-byte request gives a fixed-length stream of 1000
		// bytes. If either length is -1, the stream is used unwrapped and its own length, possibly
		// -1, is returned.
		final boolean fixedStreamRequired = !unbounded && !dataSpecUnbounded;
		if (!fixedStreamRequired) {
			
			mInputStream = in;
			return inputStreamLength;
		} else {
			final long availableLength = Math.min(inputStreamLength, requestedLength);
			mInputStream = new SDFixedLengthInputStream(in, availableLength);
			return availableLength;
		}
	}
	
	/**
	 * Builds a stream and moves it to the given position. At position 0 the stream is used from
	 * its start; otherwise exactly that many bytes must be skipped.
	 */
	private SDSizeInputStream open(final long position) throws IOException {
		final S in = mBuilder.newInputStream();
		try {
			if (position == 0) {
				final SDSizeInputStream input = SDSizeInputStream.readToInitialise(in);
				return new SDDelegateSizeInputStream(input, in);
			} else {
				final long skipped = SDStreamUtil.skip(in, position);
				// A short skip, e.g. a 500-byte stream asked to skip to 1000, fails with both
				// counts in the message.
				if (position != skipped) {
					throw new IOException("failed to skip to initial position: " + position + ". skipped: " + skipped);
				}
				
				final SDSizeInputStream input = SDSizeInputStream.readToInitialise(in);
				// The length passed on is what is left after the skip: 5000 bytes at position 1000
				// gives 4000, and an unknown length stays -1.
				return new SDDelegateSizeInputStream(input, input.getLength() == -1L ? -1L : input.getLength() - position);
			}
		} catch (final IOException e) {
			// The new stream is closed before the failure is rethrown, so it is not left open.
			in.close();
			throw e;
		}
	}
	
	@Override
	public int read(byte[] bytes, int offset, int length) throws IOException {
		// Reading before any successful open fails with an IOException that has an empty message.
		if (mInputStream == null) {
			throw new IOException("");
		} else {
			return mInputStream.read(bytes, offset, length);
		}
	}

	@Override
	public void close() throws IOException {
		if (mInputStream != null) {
			mInputStream.close();
		}
	}
	
	/**
	 * Called once for each open, so each call must return a new stream positioned at its start.
	 */
	public static interface InputStreamBuilder<S extends InputStream> {
		public S newInputStream() throws IOException;
	}
}
