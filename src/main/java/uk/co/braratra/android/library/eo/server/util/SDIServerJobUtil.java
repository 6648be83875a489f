/*
 * Starts server jobs in the background and resolves the OAuth credentials those jobs use. Each
 * nested service class has static startService methods that enqueue an SDIJobIntentService.Config
 * made of the service's own class, its ID constant and a Bundle from the matching job's
 * buildBundle, and getJobClass returns that same job class. Each nested AsyncTask class instead
 * builds a new job instance and passes it, the context and the job's bundle to
 * JSABackgroundJobAsyncTask. The static helpers return key and secret pairs, preferring values
 * stored in a bundle under caller-given keys and otherwise falling back to the application model.
 */
package uk.co.braratra.android.library.eo.server.util;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIArtistBiography;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistBiographiesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistReleasesJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetArtistTopTracksJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetGenreResultsJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseGenresJob;
import uk.co.braratra.android.library.eo.server.job.SDISendLastFmScrobblesJob;
import uk.co.braratra.android.library.eo.server.job.SDISendPingLogJob;
import uk.co.braratra.android.library.eo.service.util.SDIJobIntentService;

public class SDIServerJobUtil {

    /**
     * The bundle passed to startService comes from SDIGetReleaseGenresJob.buildBundle, and
     * getJobClass returns that same job class, so a change to one needs the matching change to the
     * other.
     */
    public static class UpdateReleaseGenresIntentService extends SDIJobIntentService {
        public static void startService(final Context context, final long releaseSdiId) {
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(UpdateReleaseGenresIntentService.class, SDIJobIntentService.ID.UpdateReleaseGenresIntentService, SDIGetReleaseGenresJob.buildBundle(releaseSdiId)));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDIGetReleaseGenresJob.class;
        }
    }

    /**
     * Uses buildReleaseBundle rather than a plain buildBundle, so this task fetches the release
     * results of the genre and yields them as shop items.
     */
    public static class GetGenreReleaseResultsAsyncTask extends JSABackgroundJobAsyncTask<List<? extends SDIShopItem>> {
        public GetGenreReleaseResultsAsyncTask(final Context context, final String genreCode) {
            super(new SDIGetGenreResultsJob(), context, SDIGetGenreResultsJob.buildReleaseBundle(genreCode));
        }
    }

    /**
     * Both startService overloads enqueue under the same service class and ID and differ only in
     * the bundle: one holds no scrobble, the other carries the single scrobble passed in.
     */
    public static class SendLastFmScrobblesIntentService extends SDIJobIntentService {
        public static void startService(final Context context) {
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(SendLastFmScrobblesIntentService.class, SDIJobIntentService.ID.SendLastFmScrobblesIntentService, SDISendLastFmScrobblesJob.buildBundle()));
        }

        public static void startService(final Context context, final SDIScrobble scrobble) {
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(SendLastFmScrobblesIntentService.class, SDIJobIntentService.ID.SendLastFmScrobblesIntentService, SDISendLastFmScrobblesJob.buildBundle(scrobble)));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDISendLastFmScrobblesJob.class;
        }
    }

    /**
     * The two-argument form uses the job's default bundle, and the second form adds trackCount to
     * limit how many top tracks are requested.
     */
    public static class GetArtistChartTracksAsyncTask extends JSABackgroundJobAsyncTask<SDIGetArtistTopTracksJob.Result> {
        public GetArtistChartTracksAsyncTask(final Context context, final long artistSdiId) {
            super(new SDIGetArtistTopTracksJob(), context, SDIGetArtistTopTracksJob.buildBundle(artistSdiId));
        }

        public GetArtistChartTracksAsyncTask(final Context context, final long artistSdiId, final int trackCount) {
            super(new SDIGetArtistTopTracksJob(), context, SDIGetArtistTopTracksJob.buildBundle(artistSdiId, trackCount));
        }
    }

    /**
     * The short form builds the bundle from the artist id alone, and the long form adds a release
     * filter and a page size.
     */
    public static class GetArtistReleasesAsyncTask extends JSABackgroundJobAsyncTask<SDIGetArtistReleasesJob.Result> {
        public GetArtistReleasesAsyncTask(final Context context, final long artistSdiId) {
            super(new SDIGetArtistReleasesJob(), context, SDIGetArtistReleasesJob.buildBundle(artistSdiId));
        }

        public GetArtistReleasesAsyncTask(final Context context, final long artistSdiId, final String filter, final int pageSize) {
            super(new SDIGetArtistReleasesJob(), context, SDIGetArtistReleasesJob.buildBundle(artistSdiId, filter, pageSize));
        }
    }

    /**
     * The artist is looked up either by numeric id or by name, and each of those has a form that
     * adds a page size and a social site.
     */
    public static class GetArtistBiographiesAsyncTask extends JSABackgroundJobAsyncTask<List<SDIArtistBiography>> {
        public GetArtistBiographiesAsyncTask(final Context context, final long artistSdiId) {
            super(new SDIGetArtistBiographiesJob(), context, SDIGetArtistBiographiesJob.buildBundle(artistSdiId));
        }

        public GetArtistBiographiesAsyncTask(final Context context, final long artistSdiid, final int pageSize, final String socialSite) {
            super(new SDIGetArtistBiographiesJob(), context, SDIGetArtistBiographiesJob.buildBundle(artistSdiid, pageSize, socialSite));
        }

        public GetArtistBiographiesAsyncTask(final Context context, final String artistName) {
            super(new SDIGetArtistBiographiesJob(), context, SDIGetArtistBiographiesJob.buildBundle(artistName));
        }

        public GetArtistBiographiesAsyncTask(final Context context, final String artistString, final int pageSize, final String socialSite) {
            super(new SDIGetArtistBiographiesJob(), context, SDIGetArtistBiographiesJob.buildBundle(artistString, pageSize, socialSite));
        }
    }

    /**
     * Only the key decides which source is used. If the bundle holds a key, the secret is taken
     * from the same bundle even when it is null. For example, a bundle with a key of "k" and no
     * secret gives ("k", null) and the default is not read. A null bundle or a missing key returns
     * getDefaultConsumer().
     */
    public static JSATuple<String, String> getBundleOrDefaultConsumer(final Bundle bundle, final String bundleOAuthConsumerKey, final String bundleOAuthConsumerSecret) {
        final String oAuthConsumerKey = null != bundle ? bundle.getString(bundleOAuthConsumerKey) : null;
        final String oAuthConsumerSecret = null != bundle ? bundle.getString(bundleOAuthConsumerSecret) : null;
        return null != oAuthConsumerKey ? new JSATuple<String, String>(oAuthConsumerKey, oAuthConsumerSecret) : getDefaultConsumer();
    }

    /**
     * Reads the consumer from the application model on every call, so it reflects whatever the
     * model holds at that moment.
     */
    public static JSATuple<String, String> getDefaultConsumer() {
        return SDIApplication.getApplicationModel().getOauthConsumer();
    }

    /**
     * Follows the same rule as getBundleOrDefaultConsumer: a non-null token from the bundle wins,
     * even when its secret is null, and otherwise the server access token from the application
     * model is returned.
     */
    public static JSATuple<String, String> getBundleOrDefaultAccessTokenTuple(final Bundle bundle, final String key, final String secret) {
        final String oAuthAccessToken = null != bundle ? bundle.getString(key) : null;
        final String oAuthAccessTokenSecret = null != bundle ? bundle.getString(secret) : null;
        return null != oAuthAccessToken ? new JSATuple<String, String>(oAuthAccessToken, oAuthAccessTokenSecret) : getDefaultAccessTokenTuple();
    }

    public static JSATuple<String, String> getDefaultAccessTokenTuple() {
        return SDIApplication.getApplicationModel().getServerAccessToken();
    }

    /**
     * The PingLog is built from the context, key and value at enqueue time and then serialised
     * into the bundle by SDISendPingLogJob.buildBundle.
     */
    public static class SendPingLogIntentService extends SDIJobIntentService {
        public static void startService(final Context context, final String key, final String value) {
            SDIJobIntentService.startService(context, new SDIJobIntentService.Config(SendPingLogIntentService.class, SDIJobIntentService.ID.SendPingLogIntentService, SDISendPingLogJob.buildBundle(new SDISendPingLogJob.PingLog(context, key, value))));
        }

        @Override
        public Class<? extends JSABackgroundJob> getJobClass() {
            return SDISendPingLogJob.class;
        }
    }
}
