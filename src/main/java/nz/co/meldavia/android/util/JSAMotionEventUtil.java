package nz.co.meldavia.android.util;

import android.view.MotionEvent;

/**
 * Utility class for dealing with MotionEvents in a backwards compatible manner
 */
public class JSAMotionEventUtil {

    /**
     * Pointer index bits within getAction(): bits 8 to 15, and the low byte holds the action.
     */
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;
    public static final int ACTION_POINTER_INDEX_MASK = 0xff00;
    public static final int ACTION_MASK = 0xff;

    /**
     * Implementation of {@link android.view.MotionEvent#getActionMasked()}.
     * <p/>
     * Returns the masked action being performed, without pointer index information.
     * Use {@link #getActionIndex} to return the index associated with pointer actions.
     *
     * @param event this event
     * @return The action, such as {@link android.view.MotionEvent#ACTION_DOWN}.
     */
    public static int getActionMasked(MotionEvent event) {
        // Keeps only the low byte, for example 0x0105 becomes 0x05 (ACTION_POINTER_DOWN).
        return event.getAction() & ACTION_MASK;
    }

    /**
     * Implementation of {@link android.view.MotionEvent#getActionIndex()}.
     * <p/>
     * In general, use {@link #getPointerId(MotionEvent)} if you want the pointer id this
     * event is associated with
     *
     * @param event this event
     * @return The pointer index encoded in the action.
     */
    public static int getActionIndex(MotionEvent event) {
        // Shift the action index into lower order bits
        return (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
    }

    /**
     * Return the pointer id of the pointer at the action index of the event.
     * <p/>
     * @param event this event
     * @return the pointer id
     */
    public static int getPointerId(MotionEvent event) {
        // Reads the pointer index from the action bits, for example 0x0105 gives index 1. It then
        // maps that index to the pointer's stable id.
        int index = getActionIndex(event);
        return event.getPointerId(index);
    }

    /**
     * Returns a copy of event whose low action byte is replaced and whose pointer index bits are
     * kept. The caller owns the copy and should recycle it.
     */
    public static MotionEvent obtain(MotionEvent event, int action) {
        if (event == null) {
            throw new IllegalArgumentException();
        }

        MotionEvent result = MotionEvent.obtain(event);
        // Clears the low byte before adding action, so action must fit in 0 to 0xff or it spills
        // into the index bits.
        result.setAction((event.getAction() & ~ACTION_MASK) + action);
        return result;
    }

}
