/*
 * Shows the terms text, formatted with the shop domain for the configured country, with both its
 * HTML anchors and any bare web addresses clickable. The caller receives RESULT_OK from the accept
 * button or RESULT_CANCELED from the cancel button, and both buttons close the activity.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.shop.SDIShopHelper;

/**
 * An activity that shows the terms and conditions and lets the user accept or cancel them.
 */
public class SDITermsActivity extends FragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms);
        TextView termsTextView = (TextView) findViewById(R.id.terms_textview);

        // The domain depends on the country code in the shop settings and is placed into the terms
        // string resource before the HTML is parsed.
        final String domain = SDIShopHelper.getShopDomain(this, SDIApplication.getSettings().getShopSettings().getCountryCode());
        final Spannable terms = new SpannableString(Html.fromHtml(getString(R.string.terms_and_conditions_dialog_message, domain)));
        // Each anchor's start and end are recorded before Linkify runs, so the same ranges can be
        // used to put the anchors back afterwards.
        final URLSpan[] anchors = terms.getSpans(0, terms.length(), URLSpan.class);
        final int[][] bounds = new int[anchors.length][];
        for (int i = 0; i < anchors.length; i++) {
            bounds[i] = new int[] {terms.getSpanStart(anchors[i]), terms.getSpanEnd(anchors[i])};
        }
        // Linkify turns plain web addresses into links too; it drops the HTML anchor links, so
        // those are put back afterwards. The movement method makes them tappable.
        Linkify.addLinks(terms, Linkify.WEB_URLS);
        for (int i = 0; i < anchors.length; i++) {
            // Each anchor is reattached to its recorded range, without extending to text typed at
            // either edge.
            terms.setSpan(anchors[i], bounds[i][0], bounds[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        termsTextView.setText(terms);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setLinksClickable(true);
        termsTextView.setAutoLinkMask(Linkify.WEB_URLS);
        // setPadding takes pixels, so this is a 16-pixel left inset whatever the screen density.
        termsTextView.setPadding(16, 0, 0, 0);
        termsTextView.setTextColor(getResources().getColor(R.color.sdi_medium_grey));
        // The single-argument setTextSize uses scaled pixels, so the text follows the user's font
        // size setting.
        termsTextView.setTextSize(18f);

        final Button acceptButton = (Button) findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is set before finish so the caller receives it when this activity
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        });

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
