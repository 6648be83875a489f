package uk.co.braratra.playback.stream.inputstream;

import java.io.InputStream;

/**
 * An {@link InputStream} which can be asked if it believes it's complete or not.
 * This allows an InputStream to determine when it's underlying InputStream has finished,
 * only throw an IOException when a premature EOF is detected.
 */
public abstract class SDCompleteInputStream extends InputStream {

    /**
     * The listener alone decides whether an end of stream is genuine. Subclasses consult it
     * whenever they are about to report an end or a failure at the end.
     */
    private final CompleteListener mCompleteListener;

    protected SDCompleteInputStream(final CompleteListener completeListener) {
        super();
        mCompleteListener = completeListener;
    }

    /**
     * Subclasses reach the listener only through this accessor and pass it their current position.
     */
    protected CompleteListener getCompleteListener() {
        return mCompleteListener;
    }

    /**
     * Listener to be notified when an {@link SDCompleteInputStream} finishes.
     * The listener determines whether the InputStream is complete or incomplete,
     * with the InputStream throwing an {@link java.io.IOException} if it's incomplete.
     */
    public static interface CompleteListener {
        /**
         * This method is called when the {@link SDCompleteInputStream} is considering signalling an
         * end of stream. It should return whether or not the stream's reached its end or not.
         * For example, a stream whose content length is known might implement the following
         * <code><pre>
         *  public boolean isComplete(final SDCompleteInputStream stream, final long position) {
         *      return position == mContentLength;
         *  }
         * </pre></code>
         *
         * @param stream a stream being checked for completeness
         * @param position the position the InputStream has read to
         * @return true if the {@link SDCompleteInputStream} has come to an end sensibly, and can return -1
         * from subsequent read calls, or false if it has not and should throw an {@link java.io.IOException}.
         */
        boolean isComplete(SDCompleteInputStream stream, long position);
    }

}
