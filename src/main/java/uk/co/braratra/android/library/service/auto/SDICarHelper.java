/*
 * Writes or clears three Android Auto slot-reservation flags in a media session extras bundle,
 * changing the bundle in place. A true argument stores its key with the value true. A false
 * argument removes the key, so the bundle never holds a false flag and keys left from an earlier
 * call are cleared.
 */
package uk.co.braratra.android.library.service.auto;

import android.os.Bundle;

/**
 * Android Auto helpers for the media session.
 */
public class SDICarHelper {

    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";

    /**
     * Sets the session extras that tell Android Auto to keep a slot free for the queue, skip to
     * next and skip to previous, so that custom actions do not take their places.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot,
            boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        putOrRemove(extras, SLOT_RESERVATION_QUEUE, reservePlayingQueueSlot);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        putOrRemove(extras, SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    /**
     * Removing the key rather than storing false leaves only the reserved slots in the bundle:
     * e.g. (extras, true, false, false) leaves just the queue key, even if both skip keys were set
     * before.
     */
    private static void putOrRemove(Bundle extras, String key, boolean reserve) {
        if (reserve) {
            extras.putBoolean(key, true);
        } else {
            extras.remove(key);
        }
    }
}
