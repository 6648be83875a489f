/*
 * Fetches the editorial review and staff recommendation for one release and returns the parsed
 * reply. execute builds a parameter list, sorts it by key, encodes it into the query string, and
 * parses the possibly gzipped body with the application serializer. During deserialization,
 * Review's commit hook turns its HTML text into plain text, and Editorial's commit hook drops any
 * review whose text is empty, so callers only need to test for null. handleException returns null,
 * which callers must treat as failure.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetReleaseReviewsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIGetReleaseReviewsJob.Response> {

    /**
     * strict=false lets the serializer ignore unmapped parts of the reply. editorial is optional
     * and stays null when the server sends none.
     */
    @Root(strict = false)
    public static class Response {

        @Attribute
        public String status;
        @Element(required = false)
        public Editorial editorial;

    }

    @Root(strict = false)
    public static class Editorial {

        @Element(required = false)
        public Review review;
        @Element(required = false)
        public Review staffRecommendation;

        /**
         * Called by the serializer once the Editorial is read. It sets an empty review or staff
         * recommendation to null, so a non-null Review always has non-empty text.
         */
        @Commit
        public void commitReviews() {

            if(review != null && TextUtils.isEmpty(review.text)) {
                review = null;
            }

            if(staffRecommendation != null && TextUtils.isEmpty(staffRecommendation.text)) {
                staffRecommendation = null;
            }

        }

    }

    @Root(strict = false)
    public static class Review {

        @Element(required = false)
        public String author;
        @Element
        public String text;

        /**
         * Called by the serializer once the Review is read. It replaces the HTML text with its
         * plain-text rendering, for example "<b>Great</b> album" becomes "Great album". Empty text
         * is left untouched.
         */
        @Commit
        public void commitText() {

            if(TextUtils.isEmpty(text)) {
                return;
            }

            text = Html.fromHtml(text).toString();

        }

    }

    private final static String RELEASE_SDI_ID = "releaseSdiId";

    public static Bundle buildBundle(long releaseSdiId) {

        final Bundle bundle = new Bundle();
        bundle.putLong(RELEASE_SDI_ID, releaseSdiId);
        return bundle;

    }

    @Override
    public Response execute(Context context, Bundle bundle, Handler sourceHandler) throws Exception {

        final long releaseSdiId = bundle.getLong(RELEASE_SDI_ID);
        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        if(releaseSdiId == -1) {
            throw new IllegalArgumentException();
        }

        final String country = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
        final StringBuilder albumEditorialSearchURL = new StringBuilder(SDIConstants.SEVEN_DIGITAL_RELEASE_EDITORIAL_URL);
        final List<JSATuple<String, String>> parameterTuples = new ArrayList<>();
        parameterTuples.add(new JSATuple<>("releaseid", Long.toString(releaseSdiId)));
        parameterTuples.add(new JSATuple<>("oauth_consumer_key", oauthConsumer != null ? oauthConsumer.getA() : ""));
        // Lowercased with Locale.US so a code like "GB" always becomes "gb", whatever the device's
        // locale rules are.
        parameterTuples.add(new JSATuple<>("country", country.toLowerCase(Locale.US)));
        // The language comes from the device's default locale, so the reply may differ between
        // devices for the same release.
        parameterTuples.add(new JSATuple<>("lang", Locale.getDefault().getLanguage()));
        parameterTuples.add(new JSATuple<>("usageTypes", "download"));
        // Sorting by key gives one fixed query order whatever order the tuples were added in.
        Collections.sort(parameterTuples, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);
        albumEditorialSearchURL.append("?").append(SDIServerUtil.buildUrlParameterString(parameterTuples));

        // Make server call and convert to a string
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(SDIServerUtil.getHttpGet(albumEditorialSearchURL.toString(), true, true));
        InputStream instream = response.getEntity().getContent();
        final Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // The body is decompressed only when the response declares gzip encoding, compared
        // ignoring case.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            instream = new GZIPInputStream(instream);
        }
        final String responseString = SDIHelper.covertInputStreamToString(instream);

        // Convert to data object and return
        final Response albumEditorialResponse = SDIApplication.getSerializer().read(Response.class, responseString);
        // A null parse result is turned into an exception so it reaches handleException instead of
        // being returned.
        if(albumEditorialResponse == null) {
            throw new Exception("invalid response");
        }

        return albumEditorialResponse;

    }

    /**
     * Shows a debug toast and returns null. A null Response therefore means the request or parse
     * failed, as distinct from a reply that has no editorial.
     */
    @Override
    public Response handleException(Context context, Bundle bundle, Exception exception, Handler sourceHandler) {

        JSAShowDebugToastRunnable.show(context, "problem retrieving release information", Toast.LENGTH_LONG);

        return null;

    }

}
