/*
 * Robolectric test that opens SDIMusicReleaseDetailsActivity for the locker release with sdiid
 * 204. It waits for the more-items button and the release title, picks "Share" from the popup that
 * button opens, and checks the chooser intent Robolectric recorded. The intent that opens the
 * release is built with a plain Activity, created only to serve as its context.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.R;
import uk.co.braratra.android.ShopViews;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.ui.SDIMusicReleaseDetailsActivity;

/** B9: "Share" in the more-items menu of a release in your music sends its link (ACTION_SEND through a chooser). */
@RunWith(StoreTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SDIUiShareUtilTest {

    @Test
    public void shareFromYourMusicReleaseSendsItsLink() throws Exception {
        MusicTestSupport.signInWithLocker();
        // MusicTestSupport.count reads here the local _id of the row with sdiid 204, not a count.
        final long releaseId = MusicTestSupport.count("SELECT _id FROM sdirelease WHERE sdiid = 204");
        final Intent intent = SDIMusicReleaseDetailsActivity.getStartActivityIntent(
            Robolectric.buildActivity(android.app.Activity.class).setup().get(), releaseId, "Kettle Songs", -1L, null, false, null);
        final SDIMusicReleaseDetailsActivity activity = Robolectric.buildActivity(SDIMusicReleaseDetailsActivity.class, intent).setup().get();
        final View window = activity.getWindow().getDecorView();
        assertTrue("release: " + ShopViews.texts(window), Idle.until(() -> {
            View more = window.findViewById(R.id.more_items_button);
            return more != null && more.getVisibility() == View.VISIBLE && ShopViews.texts(window).contains("Kettle Songs");
        }, 20000));
        assertTrue(window.findViewById(R.id.more_items_button).performClick());
        final String share = activity.getString(R.string.share);
        assertTrue("menu", Idle.until(() -> {
            // The popup is read from the application's shadow, and its content view may be null
            // until it is shown.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.getContentView() != null && ShopViews.withText(popup.getContentView(), share) != null;
        }, 5000));
        assertTrue(ShopViews.clickRow(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Other started intents are skipped until a chooser appears, and a null ends the loop with
        // no chooser.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared intent carries the store id 204 in RELEASEID, not the local _id read above.
        assertEquals(204L, send.getLongExtra("RELEASEID", -1));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Kettle Songs"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http"));
    }
}
