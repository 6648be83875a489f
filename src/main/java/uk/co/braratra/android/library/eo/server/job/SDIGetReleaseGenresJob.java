/*
 * Looks up the genre tags for one release and returns them as SDIGenre rows. It uses the local
 * database while the release's cache timestamp is still fresh, and otherwise asks the server. In
 * the server case the job builds a GET URL, reads and optionally gunzips the body, and parses it
 * into Response, TagList and Tag with the application serializer. It then matches tag ids against
 * stored genres, inserts the missing ones in one transaction, and writes release-genre links. The
 * timestamp is refreshed only if the links were saved. Both the cached and the server paths push
 * the final list into the genre model before returning it.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIActionTimestamp;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIReleaseGenre;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetReleaseGenresJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIGenre>> {

    /**
     * Bundle key shared by buildBundle and execute, so a bundle only works here if it was built by
     * buildBundle or uses this same key.
     */
    private final static String RELEASE_SDI_ID = "releaseSdiId";

    /**
     * Root of the server's XML reply. strict=false lets the serializer skip any elements and
     * attributes that are not mapped here. status is parsed but this job never checks it.
     */
    @Root(strict = false)
    private static class Response {

        @Attribute private String status;
        @Element private TagList tags;

    }

    /**
     * Paging block around the tag list; only tags is used. Because the list is not required, an
     * absent list leaves tags null, which execute treats the same as an empty one.
     */
    @Root(strict = false)
    private static class TagList {

        @Element private int totalItems;
        @Element private int page;
        @Element private int pageSize;
        @ElementList(inline = true, empty = false, required = false)
        private List<Tag> tags;

    }

    /**
     * One genre tag from the server. id is matched against SDIGenre.getSdiId() and text becomes
     * the genre name for new rows; url is parsed but never read.
     */
    @Root(strict = false)
    private static class Tag {

        @Attribute private String id;
        @Element private String text;
        @Element private String url;

    }

    public static Bundle buildBundle(final long releaseSdiId) {

        final Bundle bundle = new Bundle();
        bundle.putLong(RELEASE_SDI_ID, releaseSdiId);
        return bundle;

    }

    @Override
    public List<SDIGenre> execute(final Context context, final Bundle bundle, final Handler sourceHandler) throws Exception {

        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // -1 is the default for a missing key, so a bundle without the id is rejected before any
        // database or network work.
        final long releaseSdiId = bundle.getLong(RELEASE_SDI_ID, -1);
        if(releaseSdiId == -1) {
            throw new IllegalArgumentException();
        }

        // Per-release timestamp key. It decides whether the cache is used and is also the key
        // stamped at the end after a successful link write.
        final String updateActionTimestamp = SDIReleaseGenre.getUpdateActionTimestamp(releaseSdiId);
        // cached release genres are kept for 30 days
        if(!SDIActionTimestamp.isCacheRefreshRequired(updateActionTimestamp, 2592000000L)) {

            // Cache is still valid, retrieve the release genres from the db.
            final List<SDIReleaseGenre> releaseGenres = dbHelper.getReleaseGenreDatabase().getSelectedItems(
                    "sdireleasegenre_release_sdi_id", Long.toString(releaseSdiId),
                    db, false
            );
            // Turns each stored link into its genre id as a string so SDIGenre.getByIds can load
            // the full genre rows.
            final List<SDIGenre> genres = SDIGenre.getByIds(JSAArrayUtil.map(releaseGenres, new JSAArrayUtil.MapFunction<SDIReleaseGenre, String>() {
                @Override
                public String map(SDIReleaseGenre releaseGenre) {

                    return Long.toString(releaseGenre.getGenreId());

                }
            }));
            // The cached path publishes to the genre model just as the server path does, so
            // callers see the model updated either way.
            SDIApplication.getApplicationModel().getGenreModel().setReleaseGenres(releaseSdiId, genres);
            return genres;

        }

        // Construct URL for call
        final StringBuffer urlStringBuffer = new StringBuffer();
        // Example result:
        // base?releaseid=123&shopId=7&oauth_consumer_key=KEY&country=GB&usageTypes=download. Only
        // releaseid and the consumer key go through URLEncoder.
        urlStringBuffer.append(SDIConstants.SEVEN_DIGITAL_RELEASE_TAGS_URL);
        urlStringBuffer.append("?releaseid=" + URLEncoder.encode(String.valueOf(releaseSdiId), "UTF-8"));

        // Add shopId if one exists
        final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        if(shopId != null) {
            urlStringBuffer.append("&shopId=" + shopId);
        }

        // Add consumer key (empty if we have none)
        urlStringBuffer.append("&oauth_consumer_key=" + URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8"));

        final String country = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
        if(country != null) {
            urlStringBuffer.append("&country=" + country);
        }
        urlStringBuffer.append("&usageTypes=download");

        // Make server call and convert to a string
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(SDIServerUtil.getHttpGet(urlStringBuffer.toString(), true, true));
        InputStream instream = response.getEntity().getContent();
        final Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // The stream is wrapped for decompression only when the Content-Encoding header says gzip,
        // compared ignoring case. Otherwise the raw body is read.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            instream = new GZIPInputStream(instream);
        }
        final String responseString = SDIHelper.covertInputStreamToString(instream);

        // Convert to data object and return
        final Response tagResponse = SDIApplication.getSerializer().read(Response.class, responseString);
        // No tags means nothing is written, neither links nor the timestamp, so the next call for
        // this release goes to the server again.
        if(tagResponse.tags.tags == null || tagResponse.tags.tags.size() == 0) {
            return new ArrayList<>();
        }

        final List<SDIGenre> returnGenres;
        // Server ids in reply order, used both for the lookup and for the size comparison below.
        final List<String> dbSdiGenreIds = JSAArrayUtil.map(tagResponse.tags.tags, new JSAArrayUtil.MapFunction<Tag, String>() {
            @Override
            public String map(final Tag tag) {
                return tag.id;
            }
        });

        // Fetch the genres in the db.
        final List<SDIGenre> existingGenres = SDIGenre.getBySdiIds(dbSdiGenreIds);
        // If every requested id was found, for example 3 tags and 3 stored genres, the database is
        // not written at all. Any shortfall sends the code to the insert loop.
        if(existingGenres.size() == dbSdiGenreIds.size()) {
            // All genres for this release are known locally
            returnGenres = existingGenres;
        } else {

            // Save any new genres into the database
            db.beginTransaction();
            try {

                for(final Tag tag : tagResponse.tags.tags) {

                    // Only save the genre if it does not already exist in the database.
                    final SDIGenre existingGenre = JSAArrayUtil.find(existingGenres, new JSAArrayUtil.FindFunction<SDIGenre>() {
                        @Override
                        public boolean matches(SDIGenre genre) {
                            return genre.getSdiId().equals(tag.id);
                        }
                    });
                    if(existingGenre != null) // already exists
                        continue;

                    final SDIGenre newGenre = new SDIGenre();
                    newGenre.setSdiId(tag.id);
                    newGenre.setName(tag.text);
                    newGenre.setCount(1);
                    newGenre.save(db);
                    // Appending the new genre means it is returned and linked. It also means a
                    // repeated id later in the same reply is found by the search above instead of
                    // being saved twice.
                    existingGenres.add(newGenre);

                }
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            returnGenres = existingGenres;

        }

        // The model is updated before the links are stored, so it holds the genres even if the
        // link write fails.
        SDIApplication.getApplicationModel().getGenreModel().setReleaseGenres(releaseSdiId, returnGenres);

        // Save the release-genre links in the database.
        final ArrayList<SDIReleaseGenre> links = JSAArrayUtil.map(returnGenres, new JSAArrayUtil.MapFunction<SDIGenre, SDIReleaseGenre>() {
            @Override
            public SDIReleaseGenre map(final SDIGenre sdiGenre) {
                return new SDIReleaseGenre(releaseSdiId, sdiGenre.get_id());
            }
        });
        // The timestamp is written only when the link write reports success. A failed write leaves
        // the cache stale and forces a server refresh next time.
        if(dbHelper.getReleaseGenreDatabase().insertOrUpdateItems(links, db)) {
            dbHelper.getActionTimestampDatabase().insertOrUpdateItem(new SDIActionTimestamp(updateActionTimestamp), db);
        }

        return returnGenres;

    }

    /**
     * Shows a debug toast and returns null, which callers can tell apart from the empty list that
     * means the release has no genres.
     */
    @Override
    public List<SDIGenre> handleException(Context context, Bundle bundle, Exception exception, Handler sourceHandler) {

        JSAShowDebugToastRunnable.show(context, "problem retrieving release genres", Toast.LENGTH_LONG);

        return null;

    }

}
