package uk.co.braratra.android.library.ui.helper;

import java.util.Vector;

/**
 * Playback state kept as plain values: queue contents, shuffle order and where play stood.
 */
public class SDIPlayQueue {
   /** Position in track*/
    private int positionInTrack = 0;
    /** Queue position*/
    private int queuePosition = -1;
    /** Flag to show we were shuffling */
    private boolean wasShuffling = false;
    /** Flag to show we were playing */
    private boolean wasPlaying = false;
    /** Shuffle queue */
    private Vector<Long> shuffleQueue = new Vector<Long>();
    /** Play queue */
    private Vector<SDIPlayQueueItem> playQueue = new Vector<SDIPlayQueueItem>();
    
    /**
     * @return the positionInTrack
     */
    public int getPositionInTrack() {
        return positionInTrack;
    }
    /**
     * @param positionInTrack the positionInTrack to set
     */
    public void setPositionInTrack(int positionInTrack) {
        this.positionInTrack = positionInTrack;
    }
    /**
     * @return the queuePosition
     */
    public int getQueuePosition() {
        return queuePosition;
    }
    /**
     * @param queuePosition the queuePosition to set
     */
    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }
    /**
     * @return the wasShuffling
     */
    public boolean wasShuffling() {
        return wasShuffling;
    }
    /**
     * @param wasShuffling the wasShuffling to set
     */
    public void setWasShuffling(boolean wasShuffling) {
        this.wasShuffling = wasShuffling;
    }
    /**
     * @return the shuffleQueue
     */
    public Vector<Long> getShuffleQueue() {
        return shuffleQueue;
    }
    /**
     * @param shuffleQueue the shuffleQueue to set
     */
    public void setShuffleQueue(Vector<Long> shuffleQueue) {
        // The given vector is kept as is, not copied, so later changes by the caller show through
        // here.
        this.shuffleQueue = shuffleQueue;
    }
    /**
     * @return the playQueue
     */
    public Vector<SDIPlayQueueItem> getPlayQueue() {
        return playQueue;
    }
    /**
     * @param playQueue the playQueue to set
     */
    public void setPlayQueue(Vector<SDIPlayQueueItem> playQueue) {
        // As with the shuffle queue, the vector is stored by reference.
        this.playQueue = playQueue;
    }
    /**
     * @return the wasPlaying
     */
    public boolean wasPlaying() {
        return wasPlaying;
    }
    /**
     * @param wasPlaying the wasPlaying to set
     */
    public void setWasPlaying(boolean wasPlaying) {
        this.wasPlaying = wasPlaying;
    }
}
