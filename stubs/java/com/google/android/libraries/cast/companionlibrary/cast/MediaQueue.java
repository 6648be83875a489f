/*
 * Stand-in for MediaQueue of the Cast Companion Library, which no registry serves here: the queue of a cast
 * session. No session exists here, so VideoCastManager never has one.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.gms.cast.MediaQueueItem;

public class MediaQueue {

    public MediaQueueItem getCurrentItem() {
        return null;
    }
}
