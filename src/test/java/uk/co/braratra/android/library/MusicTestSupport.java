/*
 * Shared steps for the music tests, built on StoreStandIn, Idle, SignedIn and JobWork: signing in,
 * waiting for locker rows, playing, downloading, streaming and querying the app's database. Tracks
 * are passed in by store id and turned into local ids with trackId, and count runs any query and
 * returns its first column. The player service lives in the static sPlayer, so repeated
 * startPlayerService calls reach one instance; stopPlayer destroys it, while signIn only forgets
 * it.
 */
package uk.co.braratra.android.library;

import android.content.Intent;
import android.database.Cursor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.SignedIn;
import uk.co.braratra.standin.StoreStandIn;

/** Test support for the music jobs: sign in through the login screen and wait for the locker to arrive. */
public final class MusicTestSupport {

    private MusicTestSupport() {
    }

    /** Signs the stand-in's user in through the login screen, as the app does after sign-up. */
    public static void signIn() throws Exception {
        // Resets the shared StoreStandIn so each test starts from its initial data, and clears
        // sPlayer so the next startPlayerService builds a new service.
        StoreStandIn.start().reset();
        sPlayer = null;
        SignedIn.as(RuntimeEnvironment.getApplication(), "test@example.com", "password1");
    }

    /** Signs in and waits until the login's locker sync has stored the user's purchased tracks. */
    public static void signInWithLocker() throws Exception {
        signIn();
        // Counts rows having any of the three store ids, so the wait ends only once all three are
        // stored.
        if (!Idle.until(() -> count("SELECT count(*) FROM sditrack WHERE sdiid IN (309, 310, 311)") == 3, 20000)) {
            throw new AssertionError("locker sync did not store the purchased tracks");
        }
    }

    /** Whether a visible TextView under the view shows the text. */
    public static boolean shows(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        // Hidden subtrees are skipped, and the match must cover the whole text.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The database id of the locker track with the store's id. */
    public static long trackId(long sdiId) {
        // count returns -1 when no row matches, so an unknown store id gives -1 instead of an
        // exception.
        return count("SELECT _id FROM sditrack WHERE sdiid = ?", Long.toString(sdiId));
    }

    /** Starts the player service with the intent the app last started it with, as Android would. */
    public static boolean startPlayerService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        boolean started = false;
        // Each started service intent is taken off the shadow's list once, so a later call sees
        // only intents started since; intents for other services are dropped.
        while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("SDIPlayerService")) {
                // The service is created once, from the first intent; later intents reach the same
                // instance as further start commands with rising start ids.
                if (sPlayer == null) {
                    sPlayer = Robolectric.buildService(uk.co.braratra.android.library.service.SDIPlayerService.class, intent).create();
                }
                sPlayer.withIntent(intent).startCommand(0, ++sStartId);
                started = true;
            }
        }
        return started;
    }

    /** Ends the player service started through startPlayerService, so its broadcast receivers and thread end with its test. */
    public static void stopPlayer() {
        if (sPlayer != null) {
            sPlayer.destroy();
            sPlayer = null;
        }
    }

    private static org.robolectric.android.controller.ServiceController<uk.co.braratra.android.library.service.SDIPlayerService> sPlayer;
    private static int sStartId;

    /** Registers the audio of the locker tracks at the URLs the app's media server gives the player for them. */
    public static void registerAudio(long... trackIds) {
        // The provider answers only for sources equal to a registered track's URL, reporting a
        // 178000 ms duration and no preparation delay; any other source gets null.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                for (long trackId : trackIds) {
                    String url = uk.co.braratra.android.library.stream.SDIMediaServer.getInstance().buildMediaServerUrl(trackId);
                    if (url != null && org.robolectric.shadows.util.DataSource.toDataSource(url).equals(source)) {
                        return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(178000, 0);
                    }
                }
                return null;
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The player model's state once the player service has handled the intents started so far. */
    public static uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState playerState() {
        // Delivering pending service intents first makes the state reflect what the app has asked
        // for; inside Idle.until, each poll delivers newly started intents.
        startPlayerService();
        return SDIApplication.getApplicationModel().getPlayerModel().getPlayerState();
    }

    /** Signs in and plays the locker tracks (the first, then the rest queued) through the app's queue-for-play task, as a play button does. */
    public static void playLockerTrack(long... sdiIds) throws Exception {
        signInWithLocker();
        long[] tracks = new long[sdiIds.length];
        // Store ids become local ids in the same order, so the first id given is the track played
        // first.
        for (int i = 0; i < sdiIds.length; i++) {
            tracks[i] = trackId(sdiIds[i]);
        }
        registerAudio(tracks);
        new uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask(RuntimeEnvironment.getApplication(),
            new uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask.Builder(tracks)
                .setStartPlaying(true)).execute();
        // playerState delivers pending player intents on every poll, so this wait covers both the
        // service starting and the media being prepared.
        if (!Idle.until(() -> playerState() == uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil.PlayerState.PLAYING, 10000)) {
            throw new AssertionError("the locker track did not play: " + playerState());
        }
    }

    /** The start-up work that finds the storage folders and caches their states, as the job scheduler runs it. */
    public static void storageFolders() throws Exception {
        // Must run first: the rows it writes to sdistoragefolder are what the loop below marks as
        // mounted.
        JobWork.run("UpdateStorageFoldersIntentService");
        // the storage folders found are mounted (Robolectric knows no storage state for them)
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery("SELECT sdistoragefolder_path FROM sdistoragefolder", null)) {
            while (c.moveToNext()) {
                org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(new java.io.File(c.getString(0)), android.os.Environment.MEDIA_MOUNTED);
            }
        }
        // Runs after the mount states are set, so the states it caches see every found folder as
        // mounted.
        JobWork.run("CacheStorageFolderStatesIntentService");
    }

    /** Queues the locker track for download as the download buttons do and waits until the downloader has stored it. */
    public static long download(long sdiId) throws Exception {
        long track = trackId(sdiId);
        storageFolders();
        // the device is on Wi-Fi (downloads over mobile data are off by default)
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher.AddToDownloadQueueIntentService
            .startTrackService(RuntimeEnvironment.getApplication(), false, track);
        // Returns once this job's onHandleWork has ended; the checks below then poll for the
        // download's own end.
        JobWork.run("AddToDownloadQueueIntentService");
        // the download is done once its row is complete and its file has been renamed into the download folder
        if (!Idle.until(() -> count("SELECT count(*) FROM sdidownloadtrack WHERE trackid = ? AND downloadstate = 1", Long.toString(track)) == 1
                && count("SELECT count(*) FROM sdicachetrack WHERE sdicachetrack_external_id = ? AND sdicachetrack_cache_state = 'COMPLETE'",
                Long.toString(track)) == 1, 20000)) {
            // On timeout the message gathers the row count, the highest state and each
            // precondition the app exposes, so a failure shows which one was not met.
            android.content.Context c = RuntimeEnvironment.getApplication();
            throw new AssertionError("the locker track was not downloaded: rows " + count("SELECT count(*) FROM sdidownloadtrack WHERE trackid = ?", Long.toString(track))
                + " state " + count("SELECT max(downloadstate) FROM sdidownloadtrack WHERE trackid = ?", Long.toString(track))
                + " writable " + SDIApplication.getApplicationModel().isStreamAndDownloadStorageFoldersWritable()
                + " space " + uk.co.braratra.android.library.util.SDIDownloadUtil.isDiskSpaceAvailableForDownload(c)
                + " network " + uk.co.braratra.android.library.util.SDIDownloadUtil.isNetworkDownloadPossible(c)
                + " enabled " + SDIApplication.getDownloader().isEnabled());
        }
        // the work the finished download hands on (queued just after its row is complete): the track's cache state and download date
        int[] ran = new int[2];
        // The totals in ran keep a job counted once it has run, and && calls the date job only
        // after the cache job has run. For example, if the cache job runs in the first poll and
        // the date job only in the third, ran goes {1,0}, {1,0}, {1,1}, and the wait ends.
        if (!Idle.until(() -> (ran[0] += JobWork.run("UpdateTrackCacheStateIntentService")) > 0
                && (ran[1] += JobWork.run("UpdateTrackDownloadDateIntentService")) > 0, 10000)) {
            throw new AssertionError("the finished download queued no cache state and download date work");
        }
        return track;
    }

    /** Reads the locker track from the app's media server as the player would; returns the bytes read. */
    public static long stream(long track) throws Exception {
        String url = uk.co.braratra.android.library.stream.SDIMediaServer.getInstance().buildMediaServerUrl(track);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setReadTimeout(10000);
        try (java.io.InputStream in = c.getInputStream()) {
            // Counts bytes by reading the response to its end; the 10-second read timeout makes a
            // stalled server fail the test instead of hanging it.
            long n = 0;
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) != -1; ) {
                n += r;
            }
            return n;
        } finally {
            // Runs even when opening or reading the stream throws, so the connection is always
            // released.
            c.disconnect();
        }
    }

    /** The first visible view of the type under the view, or null. */
    public static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        // Unlike ShopViews.find, this skips invisible views along with their subtrees.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static long count(String sql, String... args) {
        try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase().rawQuery(sql, args)) {
            // Answers the first column of the first row, or -1 when the query yields no rows.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
