/*
 * Tests the home-screen widget provider against the player. The widget is created in Robolectric's
 * widget manager and drawn on an update broadcast; it must then show the playing track's title and
 * pause playback from its button. Job work runs through JobWork's shadow. The nested shadow
 * forwards updates addressed to the provider to each of its widget ids, so those updates reach the
 * view the test inspects. Each step polls with Idle.until for up to five seconds, because player
 * and widget updates arrive asynchronously.
 */
package uk.co.braratra.android.library.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;

@RunWith(StoreTestRunner.class)
@Config(shadows = {JobWork.class, SDIAppWidgetTest.WidgetHostStandIn.class})
public class SDIAppWidgetTest {

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
    }

    /**
     * The home screen's widget service. Robolectric's own shadow leaves out updates addressed to a provider
     * (updateAppWidget(ComponentName, RemoteViews)); Android applies them to every widget of that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHostStandIn extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists the ids created for that provider, and the parent shadow's
            // id-array overload applies the views to each of them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** F4: the home-screen widget is drawn on APPWIDGET_UPDATE, follows the player to the playing track, and its play/pause button pauses it. */
    @Test
    public void widgetShowsAndControlsThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates R.layout.widget for a new id bound to SDIAppWidget; that id
        // addresses the widget in all later lookups.
        int id = widgets.createWidget(SDIAppWidget.class, R.layout.widget);
        // the home screen asks the provider to draw the new widget
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SDIAppWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Before anything plays, the widget's title must show the app name.
        assertTrue(Idle.until(() -> app.getString(R.string.app_name).equals(title(widgets, id)), 5000));

        MusicTestSupport.playLockerTrack(311);
        // The current title is put in the failure message, so a failure shows what the widget did
        // display instead of the title of track 311.
        assertTrue("title: " + title(widgets, id), Idle.until(() -> "Long Road West".equals(title(widgets, id)), 5000));
        // The click goes through the view built from the widget's RemoteViews, so the provider
        // must have set a click action on this button.
        widgets.getViewFor(id).findViewById(R.id.pause_play_imagebutton).performClick();
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PAUSED, 5000));
    }

    private static String title(ShadowAppWidgetManager widgets, int id) {
        // The view is fetched again on each call, so it reflects the latest RemoteViews applied to
        // this id.
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.track_title_textview)).getText().toString();
    }
}
