/*
 * Queues three locker tracks with start playing on, waits for PLAYING, opens the play queue screen
 * and checks that all three titles show, then taps the second row. A create listener on
 * ShadowMediaPlayer collects every device player the service opens. The final check can then find
 * one STARTED on the second track's media server URL while the player model reports that track as
 * current. The teardown stops the player after each test.
 */
package uk.co.braratra.android.library.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;

@RunWith(StoreTestRunner.class)
@Config(shadows = JobWork.class)
public class SDIMusicPlayQueueActivityTest {

    @After
    public void stopPlayer() {
        MusicTestSupport.stopPlayer();
    }

    /** F1: the play queue lists the queued locker tracks; a tap on another row makes it the player's current track. */
    @Test
    public void listsQueueAndPlaysTappedRow() throws Exception {
        MusicTestSupport.signInWithLocker();
        long first = MusicTestSupport.trackId(309);
        long second = MusicTestSupport.trackId(310);
        // Only the first track's audio is registered before queuing; the second is registered just
        // before its row is tapped.
        MusicTestSupport.registerAudio(first);
        // the device players the service opens (a start runs on the main thread)
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        new SDIQueueTracksForPlayAsyncTask(RuntimeEnvironment.getApplication(), new SDIQueueTracksForPlayAsyncTask.Builder(
            new long[] {first, second, MusicTestSupport.trackId(311)}).setStartPlaying(true)).execute();
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PLAYING, 10000));

        // the full player's queue button opens the screen
        ActivityController<SDIMusicPlayQueueActivity> screen = Robolectric.buildActivity(SDIMusicPlayQueueActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SDIMusicPlayQueueActivity.class)).setup();
        Activity activity = screen.get();
        View queue = activity.findViewById(R.id.playqueue_fragment);
        assertTrue(Idle.until(() -> MusicTestSupport.shows(queue, "The Copper Kettle") && MusicTestSupport.shows(queue, "Hearth and Home")
            && MusicTestSupport.shows(queue, "Long Road West"), 10000));

        MusicTestSupport.registerAudio(second);
        // The expected data source is built from the media server URL for the second track, the
        // same form the player is given.
        DataSource secondAudio = DataSource.toDataSource(SDIApplication.getMediaServer().buildMediaServerUrl(second));
        ListView list = (ListView) queue.findViewById(android.R.id.list);
        // Position 1 is the second queued track; the call passes the row view, its position and
        // its item id as a real tap would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // All three must hold together: a player state exists, the model's current locker track is
        // the second one, and a device player has started on that track's URL.
        assertTrue(Idle.until(() -> MusicTestSupport.playerState() != null
            && SDIApplication.getApplicationModel().getPlayerModel().getCurrentLockerTrackId() == second
            && players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED && secondAudio.equals(p.getDataSource())), 10000));
        screen.pause().stop().destroy();
    }
}
