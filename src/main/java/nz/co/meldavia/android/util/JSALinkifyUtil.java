package nz.co.meldavia.android.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Utility functions for common operations when using the {@link android.text.util.Linkify} API.
 */
public final class JSALinkifyUtil {
    /**
     * Hijacks the link click events instead of having the default link click behaviour of launching an
     * external web or email activity.
     *
     * @param textView          the TextView containing links to hijack
     * @param linkClickListener the listener called when the link is clicked
     */
    public static void hijackLinks(TextView textView, OnLinkClickListener linkClickListener) {
        CharSequence text = textView.getText();
        // Plain String text cannot carry replaceable spans, so nothing is hijacked unless the text
        // was set as a Spannable, for example after Linkify or with BufferType.SPANNABLE.
        if (!(text instanceof Spannable)) return;
        Spannable spannable = (Spannable) text;
        hijackUrlLinks(spannable, linkClickListener);
    }

    /**
     * Occasionally used if the text was not set on a TextView via the TextView#setText() method so
     * that the Spannable is not in the Text of a TextView.
     *
     * @param spannable         the Spannable to be hijacked
     * @param linkClickListener the listener called when the link is clicked
     */
    public static void hijackUrlLinks(Spannable spannable, OnLinkClickListener linkClickListener) {
        // The span array is collected up front, so removing and adding spans inside the loop does
        // not affect which spans are visited.
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (int i = urlSpans.length - 1; i >= 0; i--) {
            URLSpan urlSpan = urlSpans[i];
            // The bounds must be read before removeSpan, because a span that has been removed
            // reports -1 for its start and end.
            int linkStart = spannable.getSpanStart(urlSpan);
            int linkEnd = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan); // Removes the generic URLSpan
            // The listener receives the visible linked text, not the URLSpan's URL. For a phone
            // link this means the number as written, not a tel: URL. subSequence may copy the
            // range together with its spans.
            spannable.setSpan(new LinkClickableSpan(linkClickListener, spannable.subSequence(linkStart, linkEnd)), linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // Sets a clickable span that calls the listener back with the link text when clicked
        }
    }

    /**
     * A listener implemented in your Activity/Fragment in which you will call
     * {@link #hijackLinks(TextView, OnLinkClickListener)} to hijack the link click handling.
     */
    public interface OnLinkClickListener {
        /**
         * Called upon the link being clicked. The contents of the link will be passed in.
         * This is the actual contents of the link found in the TextView text, i.e. for phone
         * numbers it will be the contents of the phone number in the text, and for web links
         * it will be the web link.
         *
         * @param link the content of the link that was clicked
         */
        void onLinkClick(CharSequence link);
    }

    /**
     * A ClickableSpan used in the OnLinkClickListener.
     */
    private static class LinkClickableSpan extends ClickableSpan {
        private OnLinkClickListener mLinkClickListener;
        private CharSequence mLink;

        /**
         * Constructor in which the OnLinkClickListener and link are provided.
         *
         * @param linkClickListener the link click listener
         * @param link              the link content to be provided via the callback, i.e. a phone number or a url
         */
        private LinkClickableSpan(OnLinkClickListener linkClickListener, CharSequence link) {
            mLinkClickListener = linkClickListener;
            mLink = link;
        }

        /**
         * Passes the link to the link click listener callback.
         *
         * @param textView the TextView view that called this click listener
         */
        @Override
        public void onClick(View textView) {
            // No null check is made, so a null listener passed to hijackLinks only fails here on
            // the first click.
            mLinkClickListener.onLinkClick(mLink);
        }
    }
}
