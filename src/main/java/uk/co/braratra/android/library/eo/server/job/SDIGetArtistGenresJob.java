/*
 * Resolves the genre list for one artist, either from the local database or from the remote artist
 * tags service, and mirrors it into the application's genre model. execute first consults the
 * action timestamp keyed on the artist; while no refresh is required, stored artist-genre rows are
 * mapped to genre ids and loaded. Otherwise it sends a GET request, parses the XML into the nested
 * Response, TagList and Tag classes, and creates any genres not yet stored inside one transaction.
 * It then rewrites the artist-genre links and stamps the timestamp. buildBundle produces the only
 * bundle key execute reads.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIActionTimestamp;
import uk.co.braratra.android.library.eo.SDIArtistGenre;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetArtistGenresJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIGenre>> {

    /**
     * Bundle key shared by buildBundle and execute; the id only reaches execute if both use it.
     */
    private static final String ARTIST_SDI_ID = "artistSdiId";

    /**
     * Wraps the artist id for execute; -1 must not be passed, since execute treats it as a missing
     * id and throws.
     */
    public static Bundle buildBundle(long artistSdiId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARTIST_SDI_ID, artistSdiId);
        return bundle;
    }

    @Override
    public List<SDIGenre> execute(Context context, Bundle bundle, Handler handler) throws Exception {

        List<SDIGenre> genres;
        SDIDbHelper dbHelper = SDIApplication.getDbHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        // The -1 default makes a bundle without the key fail the check below rather than query
        // some other artist id.
        final long artistSdiId = bundle.getLong(ARTIST_SDI_ID, -1L);

        // check bundle
        if (artistSdiId == -1L) {
            throw new IllegalArgumentException();
        }

        // check cache
        final String actionTimestampKey = SDIArtistGenre.getUpdateActionTimestamp(artistSdiId);
        // The window is 30 days: 30 × 86,400,000 = 2,592,000,000 ms. When no refresh is required,
        // the stored links are served and no network call is made.
        boolean forceUpdate = SDIActionTimestamp.isCacheRefreshRequired(actionTimestampKey, DateUtils.DAY_IN_MILLIS * 30);
        if(!forceUpdate) {
            // Loads every artist-genre row whose artist column equals this id; their genre ids are
            // then turned into strings because getByIds takes string ids.
            List<SDIArtistGenre> artistGenres = dbHelper.getArtistGenreDatabase().getSelectedItems("sdiartistgenre_artist_sdi_id", Long.toString(artistSdiId), db, false);
            List<String> ids = JSAArrayUtil.map(artistGenres, new JSAArrayUtil.MapFunction<SDIArtistGenre, String>() {
                @Override public String map(SDIArtistGenre artistGenre) {
                    return Long.toString(artistGenre.getGenreId());
                }
            });
            genres = SDIGenre.getByIds(ids);
            // The model is updated on the cached path too, so both paths leave it holding the list
            // that is returned.
            SDIApplication.getApplicationModel().getGenreModel().setArtistGenres(artistSdiId, genres);
            return genres;
        }

        // build url
        String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        String requestedCountryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode().toLowerCase();
        // Without a consumer the key parameter is still sent, with an empty value.
        String oauthConsumerKey = oauthConsumer != null ? oauthConsumer.getA() : "";
        StringBuilder urlBuilder = new StringBuilder(SDIConstants.SEVEN_DIGITAL_ARTIST_TAGS_URL);
        List<JSATuple<String, String>> getParameters = new ArrayList<>();
        getParameters.add(new JSATuple<>("artistid", Long.toString(artistSdiId)));
		getParameters.add(new JSATuple<>("oauth_consumer_key", oauthConsumerKey));
		getParameters.add(new JSATuple<>("usageTypes", "download"));
		if (shopId != null) {
			getParameters.add(new JSATuple<>("shopId", shopId));
		}
		if (requestedCountryCode != null) {
			getParameters.add(new JSATuple<>("country", requestedCountryCode));
		}
        // Parameters are ordered with SDIServerUtil.SORT_ALPHABETICAL_BY_KEY before the query
        // string is built, so the URL does not depend on the order they were added in.
        Collections.sort(getParameters, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        urlBuilder.append("?").append(SDIServerUtil.buildUrlParameterString(getParameters));

        // execute query
        DefaultHttpClient httpClient = SDIServerUtil.getHttpClient();
        HttpGet httpGet = SDIServerUtil.getHttpGet(urlBuilder.toString(), true, true);
        HttpResponse response = httpClient.execute(httpGet);
        InputStream responseStream = response.getEntity().getContent();
        List<Tag> tags;

        // de-compress input stream (if required)
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // The body is only unzipped when the server labels it gzip, matched ignoring case; any
        // other encoding is read as is.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            responseStream = new GZIPInputStream(responseStream);
        }

        // retrieve results
        String responseString = SDIHelper.covertInputStreamToString(responseStream);
        // Parsing goes through the shared application serializer into the Response class below.
        Response tagsResponse  = SDIApplication.getSerializer().read(Response.class, responseString);
        // An absent or empty tag list returns an empty list without touching the model, the links
        // or the timestamp, so the next call queries the server again.
        if(tagsResponse.tags.tags == null || tagsResponse.tags.tags.size() == 0) return new ArrayList<>();
        else tags = tagsResponse.tags.tags;
        List<String> tagSdiIds = JSAArrayUtil.map(tags, new JSAArrayUtil.MapFunction<Tag, String>() {
            @Override public String map(Tag tag) {
                return tag.id;
            }
        });
        // Looks up already stored genres by their remote tag id; a result size different from the
        // tag id count triggers the creation pass below.
        genres = SDIGenre.getBySdiIds(tagSdiIds);

        // create genres from new tags (if required)
        if(genres.size() != tagSdiIds.size()) {
            // All new genres are saved in one transaction; if any save throws,
            // setTransactionSuccessful is never reached and endTransaction in the finally block
            // rolls every save back.
            db.beginTransaction();
            try {
                for (final Tag tag : tags) {
                    // Linear search per tag. Because new genres are appended to genres, a tag id
                    // repeated in the response finds the genre created for its first occurrence
                    // and is not saved twice.
                    SDIGenre existingGenre = JSAArrayUtil.find(genres, new JSAArrayUtil.FindFunction<SDIGenre>() {
                        @Override
                        public boolean matches(SDIGenre genre) {
                            return genre.getSdiId().equals(tag.id);
                        }
                    });
                    if (existingGenre == null) {
                        SDIGenre genre = new SDIGenre();
                        genre.setSdiId(tag.id);
                        genre.setName(tag.text);
                        genre.setCount(1L);
                        genre.save(db);
                        // Appending requires the list from getBySdiIds to accept additions; the
                        // new genre then becomes part of the returned list and gets a link below.
                        genres.add(genre);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // set model
        SDIApplication.getApplicationModel().getGenreModel().setArtistGenres(artistSdiId, genres);

        // creates artist genres
        List<SDIArtistGenre> artistGenres = JSAArrayUtil.map(genres, new JSAArrayUtil.MapFunction<SDIGenre, SDIArtistGenre>() {
            @Override
            public SDIArtistGenre map(SDIGenre genre) {
                // Each link pairs the artist id with the genre's local get_id value, not its
                // remote tag id.
                return new SDIArtistGenre(artistSdiId, genre.get_id());
            }
        });

        // ...persist values
        if (dbHelper.getArtistGenreDatabase().insertOrUpdateItems(artistGenres, db)) {
            dbHelper.getActionTimestampDatabase().insertOrUpdateItem(new SDIActionTimestamp(actionTimestampKey), db);
        }

        return genres;
	}

	@Override
	public List<SDIGenre> handleException(Context context, Bundle bundle, Exception e, Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving artist genres", Toast.LENGTH_LONG);
		// Returns null, unlike the empty list execute gives for an artist with no tags, so callers
		// can tell a failure from no genres.
		return null;
	}

    /**
     * strict = false lets the parser skip XML content the class does not declare. id, text and url
     * are required, so a tag missing any of them fails the whole parse.
     */
    @Root(strict = false)
    private static class Tag {

        @Attribute
        private String id;

        @Element
        private String text;

        @Element
        private String url;
    }

    /**
     * The paging counts are required elements but nothing here reads them. The tags list is
     * inline, so tag elements sit directly under this element, and required = false leaves the
     * field null when there are none, which execute checks.
     */
    @Root(strict = false)
    private static class TagList {

        @Element
        private int page;

        @Element
        private int pageSize;

        @Element
        private int totalItems;

        @ElementList(empty = false, inline = true, required = false)
        private List<Tag> tags;
    }

    /**
     * Root of the response document: a status attribute, read by nothing here, and the tags
     * element.
     */
    @Root(strict = false)
    private static class Response {

        @Attribute
        private String status;

        @Element
        private TagList tags;
    }
}
