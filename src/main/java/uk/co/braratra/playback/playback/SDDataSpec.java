package uk.co.braratra.playback.playback;

import java.io.Serializable;

/**
 * Immutable byte range of a stream: a start position and a length, where -1 means read to the end.
 */
public final class SDDataSpec implements Serializable {

    /**
     * General builder class for {@link SDDataSpec}.
     */
    public static final class Builder {

        /**
         * Fixed at construction. Only the length is optional.
         */
        private final long mPosition;
        private long mLength;

        /**
         * Constructor.
         *
         * @param position position into stream to begin reading
         */
        public Builder(final long position) {
            mPosition = position;
            // -1 is the unbounded marker that the data streams check for, so the default reads to
            // the end of the data.
            mLength = -1L;
        }

        /**
         * Set length of bytes to read. If not called, length will be unlimited -1L.
         *
         * @param length length of bytes to read
         */
        public Builder setLength(final long length) {
            mLength = length;
            return this;
        }

        public SDDataSpec build() {
            return new SDDataSpec(this);
        }
    }

    /**
     * Serial version ID, should ideally change when members change...
     */
    private static final long serialVersionUID = -3992707959410849531L;

    /**
     * The position into the stream to read from
     */
    private final long mPosition;

    /**
     * The length of the stream to read or -1L for unbounded
     */
    private final long mLength;

    private SDDataSpec(final Builder builder) {
        mPosition = builder.mPosition;
        mLength = builder.mLength;
    }

    /**
     * Obtain the position to begin reading a stream from.
     *
     * @return position in bytes
     */
    public long getPosition() {
        return mPosition;
    }

    /**
     * Obtained the length in bytes for the stream.
     *
     * @return length in bytes or -1L if unbounded
     */
    public long getLength() {
        return mLength;
    }

    /**
     * Obtain a string representation of the object.
     *
     * @return string
     */
    @Override
    public String toString() {
        return "position: " + mPosition + ", length: " + mLength;
    }
}
