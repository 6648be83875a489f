/*
 * Stores an existing length and an array of resulting indices as given, and the UpdateMap getters
 * return them unchanged.
 */
package uk.co.braratra.playback.source;

import uk.co.braratra.playback.SDMusicSource;

/**
 * An update map holding the values it is given.
 */
public class SDBasicUpdateMap<Item> implements SDMusicSource.UpdateMap<Item> {

    private final int mExistingLength;
    private final int[] mResultingIndices;

    public SDBasicUpdateMap(final int existingLength, final int[] resultingIndices) {
        mExistingLength = existingLength;
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getResultingIndices.
        mResultingIndices = resultingIndices;
    }

    @Override
    public int getExistingLength() {
        return mExistingLength;
    }

    @Override
    public int[] getResultingIndices() {
        return mResultingIndices;
    }

}
