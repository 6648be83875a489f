/*
 * Helpers for track rows and user feedback: they enlarge a download button's tap area through its
 * parent's TouchDelegate, remove that delegate, and show Snackbars. Positive and negative messages
 * differ only in background colour, and both go through snackUserMessage. That method pads the
 * bar, colours it, makes the text white and shows it at once. snackUserMessageAction does the same
 * with a caller-chosen colour and duration, plus an action button.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.Snackbar;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import uk.co.braratra.android.R;

public class SDIUiTrackUtil {

    /**
     * Work is posted to the parent so that getHitRect reads the button's bounds after layout;
     * before layout the hit rect would still be zero-sized.
     */
    public static void addDownloadButtonTouchDelegate(final Context context, final View downloadButton) {
        final ViewParent viewParent = downloadButton.getParent();
        final boolean validContainer = viewParent != null && viewParent instanceof View;
        if(validContainer) {
            final View parent = (View) viewParent;
            parent.post(new Runnable() {
                @Override
                public void run() {

                    // getDimension returns pixels, truncated here to int, and the value is added
                    // on all four sides: with 12 px, a 48x48 button gets a 72x72 touch area.
                    final int dp = (int) context.getResources().getDimension(R.dimen.row_download_button_touch_delegate_padding);

                    final Rect rect = new Rect();
                    downloadButton.getHitRect(rect);
                    rect.left -= dp;
                    rect.right += dp;
                    rect.top -= dp;
                    rect.bottom += dp;

                    TouchDelegate touchDelegate = new TouchDelegate(rect, downloadButton);
                    // A parent holds only one TouchDelegate, so this replaces any delegate already
                    // set for another child of the same parent.
                    parent.setTouchDelegate(touchDelegate);
                }
            });
        }
    }

    /**
     * Unlike the add method, this rejects a null button with IllegalArgumentException; it does
     * nothing when the parent is not a View.
     */
    public static void removeDownloadButtonTouchDelegate(View downloadButton) {
        if(downloadButton == null) {
            throw new IllegalArgumentException();
        }
        final ViewParent viewParent = downloadButton.getParent();
        final boolean validContainer = viewParent != null && viewParent instanceof View;
        if(validContainer) {
            final View parent = (View) viewParent;
            // Clears whatever delegate the parent holds, not only one that was set for this
            // button.
            parent.setTouchDelegate(null);
        }
    }

    public static Snackbar snackUserTrackNotReleased(Date date, Context context, View snackbarParent) {
        DateFormat df = android.text.format.DateFormat.getDateFormat(context);
        // Formats the date with the device's user-chosen date format and returns the shown bar so
        // callers can dismiss it.
        return snackNegativeUserMessage(context, snackbarParent, context.getString(R.string.this_album_is_a_preorder_you_can_download_) + " " + df.format(date));
    }

    public static void snackUserTrackAddedToDownloadQueue(Context context, View snackbarParent) {
        // Quantity 1 picks the singular plural form and fills the count placeholder with 1.
        snackPositiveUserMessage(context, snackbarParent, context.getResources().getQuantityString(R.plurals._toast_track_added_to_download_queue, 1, 1));
    }

    public static void snackUserNotAvailableSeparately(Context context, View snackbarParent) {
        snackNegativeUserMessage(context, snackbarParent, context.getString(R.string.not_available_separately));
    }

    public static void snackUserTrackAddedToWishlist(Context context, View snackbarParent) {
        snackPositiveUserMessage(context, snackbarParent, context.getString(R.string.added_to_wishlist));
    }

    public static Snackbar snackPositiveUserMessage(Context context, View snackbarParent, String message) {
        return snackUserMessage(context, snackbarParent, message, R.color.sdi_snackbar_positive);
    }

    public static Snackbar snackNegativeUserMessage(Context context, View snackbarParent, String message) {
        return snackUserMessage(context, snackbarParent, message, R.color.sdi_release_status_negative);
    }

    private static Snackbar snackUserMessage(Context context, View snackbarParent, String message, int colorId) {
        Snackbar snackbar = Snackbar.make(snackbarParent, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // setPadding takes raw pixels, so this padding is 8 px at every screen density.
        snackbarView.setPadding(8, 8, 8, 8);
        snackbarView.setBackgroundColor(context.getResources().getColor(colorId));
        // Finds the bar's message TextView by R.id.snackbar_text so the text can be made white.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(context.getResources().getColor(R.color.sdi_text_white));
        snackbar.show();
        return snackbar;
    }

    public static Snackbar snackUserMessageAction(Context context, View snackbarParent, String message, int backgroundColor, String actionText, int actionColor, int duration, View.OnClickListener action) {
        // actionColor and backgroundColor are colour resource ids resolved through getColor, not
        // ARGB values; duration is passed straight to Snackbar.make.
        Snackbar snackbar = Snackbar.make(snackbarParent, message, duration).setAction(actionText, action).setActionTextColor(context.getResources().getColor(actionColor));

        View snackbarView = snackbar.getView();
        snackbarView.setPadding(8, 8, 8, 8);
        snackbarView.setBackgroundColor(context.getResources().getColor(backgroundColor));
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(context.getResources().getColor(R.color.sdi_text_white));

        snackbar.show();

        return snackbar;
    }
}
