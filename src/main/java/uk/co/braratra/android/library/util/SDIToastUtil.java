/*
 * Provides a toast runnable built on JSAShowToastRunnable. It creates the toast through the
 * parent's build method and then adds extra padding above and below the toast's view, leaving
 * everything else as the parent set it.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.util.JSADimensionUtil;

public class SDIToastUtil {

    /**
     * Shows a toast with extra vertical padding.
     */
    public static final class SDIShowFatToastDialogRunnable extends JSAShowToastRunnable {

        /**
         * Constructors without a duration use Toast.LENGTH_SHORT; resource IDs are turned into
         * text at once through the given context.
         */
        public SDIShowFatToastDialogRunnable(final Context context, final CharSequence text) {
            super(context, text, Toast.LENGTH_SHORT);
        }

        public SDIShowFatToastDialogRunnable(final Context context, final int resId) {
            super(context, context.getString(resId), Toast.LENGTH_SHORT);
        }

        public SDIShowFatToastDialogRunnable(final Context context, final int resId, final int duration) {
            super(context, context.getString(resId), duration);
        }

        public SDIShowFatToastDialogRunnable(final Context context, final CharSequence text, final int duration) {
            super(context, text, duration);
        }

        public SDIShowFatToastDialogRunnable(final Context context, final CharSequence text, final int duration, final int gravity, final int x, final int y) {
            super(context, text, duration, gravity, x, y);
        }

        @Override protected Toast build() {
            // The padding is changed on the view of the toast the parent built, so that toast must
            // have a view.
            Toast toast = super.build();

            // increase padding
            final View toastView = toast.getView();
            // 20 dips are converted to pixels for the current display and added to both top and
            // bottom while left and right stay unchanged; for example, a top padding of 10 px
            // becomes 10 plus that value.
            final int padding = JSADimensionUtil.getPixelsForDips(20.0f, getContext());

            // increase toast padding
            toastView.setPadding(toastView.getPaddingLeft(), toastView.getPaddingTop() + padding,
                    toastView.getPaddingRight(), toastView.getPaddingBottom() + padding);
            return toast;
        }
    }
}
