/*
 * Declares a callback that gives a span size for an item position.
 */
package uk.co.braratra.android.library.util;

public class SDIRecyclerViewUtil {
    public interface SpanSizeAdapter {
        int getSpanSize(int position);
    }
}
