/*
 * Checks how push messages become notifications and which screen a tap opens. push builds a
 * RECEIVE broadcast carrying a type, a title of "Title " plus the type, a text and extra key-value
 * pairs. It idles the main looper so the receiver runs, then runs the queued processing job and
 * returns notification 8. tap drains earlier started activities, fires the notification's content
 * intent and reports the activity class it started. The first test walks a table of message types
 * and their screens; the second covers messages that post nothing or open nothing.
 */
package uk.co.braratra.android.library.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopEditorialListActivity;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIGcmBroadcastReceiverTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        StoreStandIn.start();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Running the processing job once in setUp clears any work already queued, so each push
        // sees only its own message.
        JobWork.run("ProcessPushNotificationIntentService");
    }

    /** Delivers a GCM message as the push service would, runs the job it queues; returns the notification posted (id 8). */
    private Notification push(String type, String... extras) throws Exception {
        // Cancelling every notification first means a null from getNotification(8) shows this
        // message posted nothing, rather than reading one left from an earlier push.
        mNotifications.cancelAll();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
            .setPackage(mApp.getPackageName()).putExtra("type", type).putExtra("message_title", "Title " + type)
            .putExtra("message_text", "Text");
        // Extras are read in pairs as key then value, e.g. {"artist_id", "101"} becomes
        // putExtra("artist_id", "101"); an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        mApp.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receiver before the job it queues
        // is run.
        ShadowLooper.idleMainLooper();
        JobWork.run("ProcessPushNotificationIntentService");
        return shadowOf(mNotifications).getNotification(8);
    }

    /** Taps the notification; returns the screen its receiver opens. */
    private String tap(Notification n) throws Exception {
        // Drains the started-activity list, so the activity read after the tap can only be the one
        // this tap started.
        while (shadowOf(mApp).getNextStartedActivity() != null) { }
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        // Returns null when the tap started no activity, which the unknown page key case expects.
        return started == null ? null : started.getComponent().getClassName();
    }

    /** H1: each message type posts its notification, and a tap opens its screen. */
    @Test
    public void messagesPostNotificationsThatOpenTheirScreens() throws Exception {
        // Each row pairs a message, as type followed by key-value extras, with the activity its
        // tap must open; release_list_message reaches three different screens depending on which
        // keys it carries.
        Object[][] table = {
            {new String[] {"artist_message", "artist_id", "101"}, SDIShopArtistDetailsActivity.class},
            {new String[] {"track_message", "track_id", "3001", "release_id", "201"}, SDIShopReleaseActivity.class},
            {new String[] {"release_message", "release_id", "201"}, SDIShopReleaseActivity.class},
            {new String[] {"release_list_message", "editorial_key", "featured"}, SDIShopEditorialListActivity.class},
            {new String[] {"release_list_message", "page_key", "genre", "genre_key", "rock"}, SDIShopGenreReleaseArtistListsActivity.class},
            {new String[] {"release_list_message", "page_key", "top_albums"}, SDIShopHomeActivity.class},
            {new String[] {"search_message", "query_string", "tides"}, SDIShopSearchActivity.class},
        };
        for (Object[] row : table) {
            String[] message = (String[]) row[0];
            // The first element is the type and the rest are the extras, so the copy starts at
            // index 1.
            Notification n = push(message[0], java.util.Arrays.copyOfRange(message, 1, message.length));
            assertNotNull(message[0], n);
            assertEquals(message[0], ((Class<?>) row[1]).getName(), tap(n));
        }
        // The content title must be exactly the "Title " plus type that push puts in
        // message_title.
        assertEquals("Title search_message", shadowOf(push("search_message", "query_string", "x")).getContentTitle().toString());
    }

    /** The parsing rules: sync messages and messages lacking their id post nothing; an unknown page opens nothing. */
    @Test
    public void syncAndMalformedMessagesPostNothing() throws Exception {
        assertNull(push("locker_sync"));
        assertNull(push("playlist_sync"));
        assertNull(push("artist_message"));
        // Unlike the table's track row, this message carries track_id alone, without release_id.
        assertNull(push("track_message", "track_id", "3001"));
        assertNull(push("no_such_type"));
        assertNull(tap(push("release_list_message", "page_key", "sale")));
    }
}
