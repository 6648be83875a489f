/*
 * Tests the app's media browser service by calling its binder directly, as a car's media browser
 * would. The Callbacks stub records the root id from onConnect in mRoot and each subscription's
 * children in mChildren, keyed by media id. load subscribes to one id and waits for that key, so
 * browsing walks down root, playlists and a playlist's tracks one level per call. Playback starts
 * by invoking the media session's service-side stub through reflection, and the caller rules are
 * checked by calling onGetRoot directly.
 */
package uk.co.braratra.android.library.service.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ParceledListSlice;
import android.content.pm.Signature;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.service.media.IMediaBrowserService;
import android.service.media.IMediaBrowserServiceCallbacks;
import android.service.media.MediaBrowserService;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.MusicTestSupport;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState;
import uk.co.braratra.standin.StoreStandIn;

/** Android Auto: a car's media browser connects, browses the user's playlists and plays from them; who may connect. */
@RunWith(StoreTestRunner.class)
@Config(shadows = SDIMediaBrowserServiceTest.WallpaperStandIn.class)
public class SDIMediaBrowserServiceTest {

    @After
    public void stopPlayer() {
        // the player service's broadcast receivers and thread would otherwise outlive this test's app
        MusicTestSupport.stopPlayer();
    }

    /**
     * The phone's wallpaper service, whose desired width the service sizes covers by. Stands in for Robolectric's
     * own shadow, which on SDK 35 names a class (android.app.wallpaper.WallpaperDescription) that SDK 35 lacks.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStandIn {
        @Implementation
        protected int getDesiredMinimumWidth() {
            // A fixed width, so cover sizing in the service gets the same input on every run.
            return 1080;
        }
    }

    /**
     * Its package name, uid and package manager act as the connecting car.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Children for each subscribed media id, written by Callbacks.onLoadChildren and read by load.
     * One map is shared by every level of browsing.
     */
    private final Map<String, List<MediaItem>> mChildren = new HashMap<>();
    /**
     * Holds the root id from onConnect. It stays null until the connection is accepted, which is
     * what the connect wait checks.
     */
    private final String[] mRoot = new String[1];

    @Before
    public void setUp() {
        StoreStandIn.start().reset();
    }

    /** G5: a car connects, browses the user's playlists down to a playlist's tracks and plays one: the player plays the playlist from it. */
    @Test
    @Config(shadows = JobWork.class)
    public void carBrowsesPlaylistAndPlaysTrack() throws Exception {
        MusicTestSupport.signInWithLocker();
        long[] trackIds = {MusicTestSupport.trackId(309), MusicTestSupport.trackId(310), MusicTestSupport.trackId(311)};
        // The playlist holds the three locker tracks in order, so its second entry is track 310.
        assertTrue(SDIApplication.getDatabasePlaylistJobLauncher().addPlaylist("Road trip", trackIds).isSuccess());
        // Only trackIds[1], the track that gets tapped below, is registered as playable audio.
        MusicTestSupport.registerAudio(trackIds[1]);
        SDIMediaBrowserService service = Robolectric.buildService(SDIMediaBrowserService.class).create().get();

        // the car connects and subscribes through the service's binder, as android.media.browse.MediaBrowser does
        IMediaBrowserService browser = IMediaBrowserService.Stub.asInterface(service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        // Maps the test's own uid to the app's package, so a package lookup for the connecting uid
        // finds the package passed to connect.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(Process.myUid(), mApp.getPackageName());
        Callbacks callbacks = new Callbacks();
        browser.connect(mApp.getPackageName(), null, callbacks);
        // The root arrives only through the callback, so it is awaited for up to 5000 rather than
        // read at once.
        assertTrue("not connected", Idle.until(() -> mRoot[0] != null, 5000));
        List<MediaItem> root = load(browser, callbacks, mRoot[0]);
        // The root has two entries, and the first one is browsed as the playlists node.
        assertEquals(2, root.size());
        List<MediaItem> playlists = load(browser, callbacks, root.get(0).getMediaId());
        assertEquals(1, playlists.size());
        assertEquals("Road trip", playlists.get(0).getDescription().getTitle().toString());
        // The playlist is browsable, so subscribing to its id lists its tracks rather than playing
        // it.
        assertTrue(playlists.get(0).isBrowsable());
        List<MediaItem> tracks = load(browser, callbacks, playlists.get(0).getMediaId());
        assertEquals(3, tracks.size());
        // Index 1 is the second track, the one registered as playable above.
        assertEquals("Hearth and Home", tracks.get(1).getDescription().getTitle().toString());

        // the driver taps the second track: Android hands the tap to the service's media session
        Object session = sessionStub(service);
        // Arguments follow the stub's onPlayFromMediaId: a caller package name, pid 0, the test's
        // uid, the tapped media id and no extras.
        session.getClass().getMethod("onPlayFromMediaId", String.class, int.class, int.class, String.class, Bundle.class)
            .invoke(session, "com.google.android.projection.gearhead", 0, Process.myUid(), tracks.get(1).getMediaId(), null);
        // Playing from the tapped track must queue the whole playlist of three tracks, with the
        // tapped track current.
        assertTrue("not playing: " + MusicTestSupport.playerState(), Idle.until(() -> MusicTestSupport.playerState() == PlayerState.PLAYING, 10000));
        SDIPlayerModel player = SDIApplication.getApplicationModel().getPlayerModel();
        assertEquals("Hearth and Home", player.getCurrentTrackItem().getTrackTitle());
        assertEquals(3, player.getCurrentPlayQueueCount());
    }

    /** Only the system, the app itself and listed callers get a root; anyone else is refused. */
    @Test
    public void refusesCallersNotAllowed() throws Exception {
        SDIMediaBrowserService service = Robolectric.buildService(SDIMediaBrowserService.class).create().get();
        // The app calling with its own package and uid gets a root.
        assertNotNull(service.onGetRoot(mApp.getPackageName(), Process.myUid(), null));
        // The system package under SYSTEM_UID gets a root.
        assertNotNull(service.onGetRoot("android", Process.SYSTEM_UID, null));
        // not installed
        assertNull(service.onGetRoot("com.example.car", 10123, null));
        // installed, signed by a certificate that xml/allowed_media_browser_callers does not list
        PackageInfo info = new PackageInfo();
        // The package is installed with a four-byte signature, so the second refusal comes from
        // the certificate rather than from a missing package.
        info.packageName = "com.example.car";
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(mApp.getPackageManager()).installPackage(info);
        assertNull(service.onGetRoot("com.example.car", 10123, null));
    }

    /** Android's media session service side of the session: the stub a controller's transport controls call. */
    private static Object sessionStub(SDIMediaBrowserService service) throws Exception {
        // Reads the service's private mSession and then MediaSession's private mCbStub from it.
        // Both are looked up by name, so renaming either field makes this throw
        // NoSuchFieldException.
        Field session = SDIMediaBrowserService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return stub.get(session.get(service));
    }

    /** The car subscribes to a media id, as android.media.browse.MediaBrowser.subscribe does, and gets its children. */
    private List<MediaItem> load(IMediaBrowserService browser, Callbacks callbacks, String mediaId) throws Exception {
        // A fresh Binder serves as the token for each subscription. The answer comes back through
        // callbacks.onLoadChildren under this media id.
        browser.addSubscription(mediaId, new Binder(), null, callbacks);
        // Waits for the key rather than a non-null value, so a null list answer also ends the
        // wait.
        assertTrue("no children of " + mediaId, Idle.until(() -> mChildren.containsKey(mediaId), 5000));
        return mChildren.get(mediaId);
    }

    private final class Callbacks extends IMediaBrowserServiceCallbacks.Stub {
        @Override
        public void onConnect(String root, MediaSession.Token session, Bundle extras) {
            // Only the root id is kept; the session token and extras are ignored.
            mRoot[0] = root;
        }

        @Override
        public void onConnectFailed() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onLoadChildren(String mediaId, ParceledListSlice list, Bundle options) {
            // A null list is stored as null under the id. Otherwise the list in the parceled slice
            // is cast to MediaItem entries.
            mChildren.put(mediaId, list == null ? null : (List<MediaItem>) list.getList());
        }

        @Override
        public void onDisconnect() {
        }
    }
}
