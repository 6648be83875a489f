/*
 * Sets a text view's maximum length by rebuilding its input filters: every existing LengthFilter
 * is dropped, the other filters keep their order, and a single new LengthFilter for maxLength is
 * appended last.
 */
package nz.co.meldavia.android.util;

import android.text.InputFilter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class JSAWidgetUtil {
        public void setMaxLength(TextView textView, int maxLength) {
                List<InputFilter> filters = new ArrayList<InputFilter>();
                if (textView.getFilters() != null) {
                        for (InputFilter filter : textView.getFilters()) {
                                if (!(filter instanceof InputFilter.LengthFilter))
                                        filters.add(filter);
                        }
                }
                filters.add(new InputFilter.LengthFilter(maxLength));
                textView.setFilters(JSAArrayUtil.toArray(filters, InputFilter.class));
        }
}
