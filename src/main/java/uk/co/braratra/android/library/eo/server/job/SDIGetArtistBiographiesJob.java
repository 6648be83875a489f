/*
 * Fetches artist biographies from a remote JSON API and returns them trimmed for display. The
 * buildBundle overloads take either a numeric artist id or a name, plus a result count and a
 * license filter, which default to 2 and cc-by-sa; execute reads these back and passes them to the
 * static execute. That method builds a sorted query string, issues a GET, unzips a gzip body and
 * maps the JSON onto the private response classes. It then flattens them into SDIArtistBiography
 * objects, capitalises each source site and cuts any text longer than 200 words.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeepNames;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIArtistBiography;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetArtistBiographiesJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIArtistBiography>> {

    /**
     * License filter values sent as the license query parameter; of these, the shown code uses
     * only LICENSE_TYPE_CC_BY_SA, as the default.
     */
    public static final String LICENSE_TYPE_ALL_RIGHTS_RESERVED = "all-rights-reserved";
    public static final String LICENSE_TYPE_CC_BY = "cc-by";
    public static final String LICENSE_TYPE_CC_BY_NC = "cc-by-nc";
    public static final String LICENSE_TYPE_CC_BY_NC_ND = "cc-by-nc-nd";
    public static final String LICENSE_TYPE_CC_BY_NC_SA = "cc-by-nc-sa";
    public static final String LICENSE_TYPE_CC_BY_ND = "cc-by-nd";
    public static final String LICENSE_TYPE_CC_BY_SA = "cc-by-sa";
    public static final String LICENSE_TYPE_PUBLIC_DOMAIN = "public-domain";
    public static final String LICENSE_TYPE_UNKNOWN = "unknown";
    public static final String LICENSE_TYPE_ECHO_SOURCE = "echo-source";

    /**
     * Result count used by the single-argument buildBundle overloads.
     */
    public static final int DEFAULT_NUMBER_OF_RESULTS = 2;

    /**
     * Bundle keys shared by the buildBundle overloads and the instance execute.
     */
    private static final String ARTIST_SDI_ID = "artistSdiId";
    private static final String ARTIST_NAME = "artistName";
    private static final String NUMBER_OF_RESULTS = "numberOfResults";
    private static final String LICENSE_TYPE = "licenseType";

    /**
     * Word limit per biography, with words counted by splitting the text on single spaces.
     */
    private static final int BIO_MAX_WORDS = 200;

    public static Bundle buildBundle(long artistSdiId) {
        // Leaves the name unset, so execute reads a null name and queries by id.
        return buildBundle(artistSdiId, DEFAULT_NUMBER_OF_RESULTS, LICENSE_TYPE_CC_BY_SA);
    }

    public static Bundle buildBundle(long artistSdiId, int numberOfResults, String licenseType) {
        Bundle bundle = buildCommonBundle(numberOfResults, licenseType);
        bundle.putLong(ARTIST_SDI_ID, artistSdiId);
        return bundle;
    }

    public static Bundle buildBundle(String artistName) {
        return buildBundle(artistName, DEFAULT_NUMBER_OF_RESULTS, LICENSE_TYPE_CC_BY_SA);
    }

    public static Bundle buildBundle(String artistName, int numberOfResults, String licenseType) {
        Bundle bundle = buildCommonBundle(numberOfResults, licenseType);
        bundle.putString(ARTIST_NAME, artistName);
        return bundle;
    }

    /**
     * Shared by both kinds of bundle; each caller then adds exactly one of the id or the name.
     */
    private static Bundle buildCommonBundle(int numberOfResults, String licenseType) {
        Bundle toReturn = new Bundle();
        toReturn.putInt(NUMBER_OF_RESULTS, numberOfResults);
        toReturn.putString(LICENSE_TYPE, licenseType);
        return toReturn;
    }

    @Override
    public List<SDIArtistBiography> execute(Context context, Bundle b, Handler handler, JSAStoppableProcess jsaStoppableProcess) throws Exception {
        long artistSdiId = b.getLong(ARTIST_SDI_ID);
        String artistName = b.getString(ARTIST_NAME);
        int numberOfResults = b.getInt(NUMBER_OF_RESULTS);
        String licenseType = b.getString(LICENSE_TYPE);
        return execute(context, artistSdiId, artistName, numberOfResults, licenseType);
    }

    public static List<SDIArtistBiography> execute(Context context, long artistSdiId, String artistName, int numberOfResults, String licenseType) throws Exception {
        // At least one identifier is required: -1 means no id, and a null or empty name counts as
        // no name.
        if (artistSdiId == -1 && TextUtils.isEmpty(artistName)) {
            throw new IllegalArgumentException();
        }

        // The country code decides which regional prefix the id-based query uses.
        String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();

        // add parameters to url
        List<JSATuple<String, String>> args = new ArrayList<JSATuple<String, String>>();

        // EchoNest API key
        args.add(new JSATuple<String, String>("api_key", context.getString(R.string.echonest_api_key)));

        // 7digital artist ID
        StringBuilder echoNestId = new StringBuilder();
        // Example: id 12345 with country code "us" gives an id ending in "-US:artist:12345",
        // because the comparison with Locale.US ignores case; any other country code gets UK
        // instead.
        if(artistSdiId != -1) {
            echoNestId.append("7digital-");
            echoNestId.append(countryCode.equalsIgnoreCase(Locale.US.getCountry()) ? "US" : "UK");
            echoNestId.append(":artist:");
            echoNestId.append(artistSdiId);
        } else {
            // Without an id, the raw artist name is sent as the id value.
            echoNestId.append(artistName);
        }
        args.add(new JSATuple<String, String>("id", echoNestId.toString()));

        // return format
        args.add(new JSATuple<String, String>("format", "json"));

        // number of results
        args.add(new JSATuple<String, String>("results", Integer.toString(numberOfResults)));

        // license
        if (licenseType != null) {
            // A null license type leaves out the parameter altogether, so the results are not
            // filtered by license.
            args.add(new JSATuple<String, String>("license", licenseType));
        }

        // sort alphabetically by key
        Collections.sort(args, SDIServerUtil.SORT_ALPHABETICAL_BY_KEY);

        // build the request URL
        StringBuilder requestString = new StringBuilder("http://developer.echonest.com/api/v4/artist/biographies");
        requestString.append("?");
        // Because the parameters were sorted by key, the query always lists api_key, format, id,
        // then license if present, then results, whatever the order in which they were added.
        requestString.append(SDIServerUtil.buildUrlParameterString(args));

        // call the URL
        HttpGet get = SDIServerUtil.getHttpGet(requestString.toString(), true, true);
        HttpClient client = SDIServerUtil.getHttpClient();
        HttpResponse response = client.execute(get);
        InputStream inputStream = response.getEntity().getContent();

        // unzip it if we need to
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // Only a Content-Encoding of gzip, in any case, wraps the stream; any other body is read
        // as it is.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }

        // retrieve it as a string and deserialize
        String inputString = SDIHelper.covertInputStreamToString(inputStream);
        // readValue maps the JSON onto the public fields of EchonestResponse and its nested
        // classes by field name.
        EchonestResponse parsedResponse = SDIApplication.getObjectMapper().readValue(inputString, EchonestResponse.class);
        // An unsuccessful status returns an empty list rather than null.
        if (!parsedResponse.isSuccess()) {
            return new ArrayList<SDIArtistBiography>();
        }

        // This is null when the response has no biographies field; the check below then skips the
        // trimming, and null is returned.
        List<SDIArtistBiography> toReturn = flattenResponse(parsedResponse.response);

        // truncate biographies to be of maximum reasonable lengths
        if (toReturn != null && !toReturn.isEmpty()) {
            for (SDIArtistBiography biography : toReturn) {
                String sourceSite = biography.getSourceSite();
                if (sourceSite != null) {
                    sourceSite = JSAStringUtil.capitalizeFirst(sourceSite);
                    biography.setSourceSite(sourceSite);
                }

                String biographyText = biography.getBiograpyText();
                // Splitting on single spaces means runs of spaces produce empty entries, and these
                // count towards the word limit.
                String[] biographyArray = biographyText.split(" ");

                // Example: a 250-word text keeps words 0 to 199, joined by spaces with an ellipsis
                // character appended, and is flagged as truncated; texts of 200 words or fewer are
                // left as they are.
                if (biographyArray.length > BIO_MAX_WORDS) {
                    String[] subsetArray = JSAArrayUtil.subList(biographyArray, 0, BIO_MAX_WORDS, String.class);
                    String joined = JSAArrayUtil.join(subsetArray, " ");
                    biography.setBiograpyText(joined + "\u2026");
                    biography.setIsTruncated(true);
                }
            }
        }

        return toReturn;
    }

    @Override
    public List<SDIArtistBiography> handleException(Context context, Bundle b, Exception e, Handler handler) {
        // Any exception produces a debug toast and a null result, unlike the empty list returned
        // for an unsuccessful status.
        JSAShowDebugToastRunnable.show(context, "problem retrieving artist biographies", 1);
        return null;
    }

    @JSAKeepNames
    private static class EchonestResponse {
        @SuppressWarnings("UnusedDeclaration")
        public Response response;

        public boolean isSuccess() {
            // Success needs the exact, case-sensitive message "Success"; a missing response or
            // status object counts as failure.
            return response != null && response.status != null && response.status.message.equals("Success");
        }
    }

    @JSAKeepNames
    private static class Response {
        /**
         * Of these fields, execute and flattenResponse read only status and biographies.
         */
        @SuppressWarnings("UnusedDeclaration")
        public Status status;
        @SuppressWarnings("UnusedDeclaration")
        public List<Biography> biographies;
        @SuppressWarnings("UnusedDeclaration")
        public int start;
        @SuppressWarnings("UnusedDeclaration")
        public int total;
    }

    @JSAKeepNames
    private static class Status {
        @SuppressWarnings("UnusedDeclaration")
        public String version;
        @SuppressWarnings("UnusedDeclaration")
        public String message;
        @SuppressWarnings("UnusedDeclaration")
        public int code;
    }

    @JSAKeepNames
    private static class Biography {
        /**
         * One biography entry; flattenResponse reads its license object's fields directly.
         */
        @SuppressWarnings("UnusedDeclaration")
        public String text;
        @SuppressWarnings("UnusedDeclaration")
        public String site;
        @SuppressWarnings("UnusedDeclaration")
        public String url;
        @SuppressWarnings("UnusedDeclaration")
        public License license;
    }

    @JSAKeepNames
    private static class License {
        /**
         * Type, url, attribution and version are copied onto the biography; attributionUrl is not.
         */
        @SuppressWarnings("UnusedDeclaration")
        public String type;
        @SuppressWarnings("UnusedDeclaration")
        public String url;
        @SuppressWarnings("UnusedDeclaration")
        public String attribution;
        @SuppressWarnings("UnusedDeclaration")
        public String attributionUrl;
        @SuppressWarnings("UnusedDeclaration")
        public String version;
    }

    /**
     * Flatten the parsed response classes into SDIArtistBiography objects
     *
     * @return a list containing zero or more SDIArtistBiography objects, or null
     */
    private static List<SDIArtistBiography> flattenResponse(Response response) {
        // A missing response or biographies list gives null, which is distinct from the empty list
        // returned for an empty biographies array.
        if (response == null || response.biographies == null) {
            return null;
        }

        if (response.biographies.isEmpty()) {
            return new ArrayList<SDIArtistBiography>();
        }

        // Each entry maps one-to-one, in order, to a new SDIArtistBiography carrying its text,
        // site, URL and license details.
        return JSAArrayUtil.map(response.biographies, new JSAArrayUtil.MapFunction<Biography, SDIArtistBiography>() {
            @Override
            public SDIArtistBiography map(Biography entry) {
                SDIArtistBiography toReturn = new SDIArtistBiography();

                toReturn.setBiograpyText(entry.text);

                toReturn.setSourceSite(entry.site);
                toReturn.setSourceUrl(entry.url);

                toReturn.setLicenseType(entry.license.type);
                toReturn.setLicenseAttribution(entry.license.attribution);
                toReturn.setLicenseUrl(entry.license.url);
                toReturn.setLicenseVersion(entry.license.version);

                return toReturn;
            }
        });
    }

}
