/*
 * Signs a user in to the Last.fm web service and uploads stored plays ("scrobbles") to it.
 * performLogin sends a signed auth.getMobileSession GET, reads the session key out of the XML
 * reply and stores it in the application model. It returns 0 on success or a string resource id
 * describing the failure. The public sendLastfmScrobbles reads unsent scrobbles from the database
 * and passes them to the private overload, which posts up to 50 as a signed track.scrobble form
 * and marks them sent on an "ok" reply. The public method then deletes sent rows and repeats. Both
 * requests sign their parameters by hashing names and values in alphabetical name order with the
 * API secret appended.
 */
package uk.co.braratra.android.library.lastfm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * Stateless holder of static methods; the only state it touches is the Last.fm token in the
 * application model and the scrobble rows in the database passed in.
 */
public class SDILastFmHelper {

    /*
     * we don't generally know how many tracks will be in the database when we send scrobbles.
     * if we try to send too many, all will get rejected. currently the max is 50
     */
    private static final int MAX_SEND_SCROBBLE_COUNT = 50;

    /**
     * The result is always a boxed int, never null: 0 means the session key was stored, anything
     * else is a string resource id. The username is trimmed before use but the password is not,
     * and a null username throws before the try, so that throw is not caught here.
     */
    public static Integer performLogin(final Context context, final String username, final String password) {

        // trim the username
        final String trimmedUsername = username.trim();

        // default to unknown error
        int errorMessageId = R.string.problem_authenticating_try_again;

        // The auth token is the MD5 of the username followed by the hex MD5 of the password. The
        // signature concatenates each parameter name and its value, with names in alphabetical
        // order (api_key, authToken, method, username), then the secret. Because method is
        // appended as one pre-joined string, its name and value still sit side by side. Values are
        // URL-encoded before hashing, so a username with spaces is hashed in its encoded form.
        try {

            // https://ws.audioscrobbler.com/2.0/?method=auth.getMobileSession
            // &username=<username>
            // &authToken=<auth token>
            // &api_sig=<signature>
            // &api_key=<api key>

            // auth token
            final String authToken = MD5(trimmedUsername + MD5(password));

            // signature
            final String signature = new StringBuilder()
                    .append(URLEncoder.encode("api_key", "UTF-8"))
                    .append(URLEncoder.encode(context.getString(R.string.lastfm_api_key), "UTF-8"))
                    .append(URLEncoder.encode("authToken", "UTF-8"))
                    .append(URLEncoder.encode(authToken, "UTF-8"))
                    .append(URLEncoder.encode("methodauth.getMobileSession", "UTF-8"))
                    .append(URLEncoder.encode("username", "UTF-8"))
                    .append(URLEncoder.encode(trimmedUsername, "UTF-8"))
                    .append(URLEncoder.encode(context.getString(R.string.lastfm_api_secret), "UTF-8"))
                    .toString();

            // md5 the signature
            final String signatureMD5 = MD5(signature);

            // uri
            final StringBuilder uriSb = new StringBuilder()
                    .append("https://ws.audioscrobbler.com/2.0/").append("?") // host
                    .append("method=auth.getMobileSession").append("&") // method
                    .append("api_key=" + URLEncoder.encode(context.getString(R.string.lastfm_api_key), "UTF-8")).append("&") // api key
                    .append("authToken=" + URLEncoder.encode(authToken, "UTF-8")).append("&") // auth token
                    .append("username=" + URLEncoder.encode(trimmedUsername, "UTF-8")).append("&") // username
                    .append("api_sig=" + URLEncoder.encode(signatureMD5, "UTF-8")); // signature

            // http get
            final HttpGet get = SDIServerUtil.getHttpGet(uriSb.toString(), false, false);
            // The User-Agent is the app name and version joined by a slash, as in the scrobble
            // POST below.
            get.setHeader("User-Agent", context.getString(R.string.app_name) + "/" + SDIServerUtil.getApplicationVersion(context));

            // scheme registry
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Both schemes are registered so the thread-safe connection manager can open the https
            // URL on port 443.
            schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            // params
            final HttpParams params = SDIServerUtil.getDefaultParams();

            // http client
            final HttpClient httpClient = SDIServerUtil.getHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
            // response
            final HttpResponse response = httpClient.execute(get);
            // The body is read in full even for error statuses, because the 403 branch searches it
            // for error codes.
            final int responseCode = response.getStatusLine().getStatusCode();

            // response body
            final String responseBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

            // check the response status
            if (responseCode != HttpStatus.SC_OK) {
                // forbidden
                if (responseCode == HttpStatus.SC_FORBIDDEN) {
                    // A 403 defaults to the credentials message, then plain substring tests over
                    // the whole body adjust it. The "4" test runs last, so a body containing both
                    // "13" and any "4" ends with the credentials message.
                    errorMessageId = R.string.invalid_username_or_password_please_try_again;

                    if (responseBody.contains("13")) {
                        errorMessageId = R.string.problem_authenticating_try_again;
                    }

                    if (responseBody.contains("4")) {
                        errorMessageId = R.string.invalid_username_or_password_please_try_again;
                    }
                }
                else {
                    // Any other non-200 status gets the generic authentication message.
                    errorMessageId = R.string.problem_authenticating_try_again;
                }
            }
            else {

                // Assumes success here; every content or parse failure below puts an error id
                // back.
                errorMessageId = 0;

                // we have a response. first parse it to check everything is copasetic
                try {

                    final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    final DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    // getBytes() re-encodes the body with the platform default charset before the
                    // parser reads it.
                    InputStream stream = new ByteArrayInputStream(responseBody.getBytes());

                    final Document doc = builder.parse(stream);
                    final Element docElement = doc.getDocumentElement();

                    // If the root has no status attribute, getNamedItem returns null. The
                    // resulting NullPointerException is not one of the inner catches, so it
                    // reaches the outer Exception catch and yields the generic message.
                    final Node statusAttr = docElement.getAttributes().getNamedItem("status");
                    // A status other than "ok" stores no token and reports an authentication problem.
                    if (statusAttr.getNodeValue().equals("ok")) {

                        // parse the key
                        if (-1 != responseBody.indexOf("<key>") && -1 != responseBody.indexOf("</key>")) {
                            // The key is cut from the raw text rather than the DOM: +5 skips the
                            // length of "<key>", so "<key>abc</key>" yields "abc". Only the first
                            // occurrence of each tag is used.
                            final String tag = responseBody.substring(responseBody.indexOf("<key>") + 5, responseBody.indexOf("</key>"));

                            // store the token
                            SDIApplication.getApplicationModel().setLastFmToken(tag);
                        }
                        else {
                            errorMessageId = R.string.problem_authenticating_try_again;
                        }
                    }
                    else {
                        errorMessageId = R.string.problem_authenticating_try_again;
                    }
                }
                catch (final SAXException e) {
                    // Malformed XML in a 200 reply counts as an authentication failure, and no
                    // token is stored.
                    errorMessageId = R.string.problem_authenticating_try_again;
                    e.printStackTrace();
                }
                catch (final ParserConfigurationException e) {
                    errorMessageId = R.string.problem_authenticating_try_again;
                    e.printStackTrace();
                }
                catch (final FactoryConfigurationError e) {
                    errorMessageId = R.string.problem_authenticating_try_again;
                    e.printStackTrace();
                }
            }
        }
        catch (final UnsupportedEncodingException e) {
            errorMessageId = R.string.problem_authenticating_try_again;
            e.printStackTrace();
        }
        catch (final ClientProtocolException e) {
            errorMessageId = R.string.problem_authenticating_try_again;
            e.printStackTrace();
        }
        catch (final UnknownHostException e) {
            // An unresolvable host is reported as lost connectivity and, unlike the other
            // failures, is not logged.
            errorMessageId = R.string.connectivity_lost_try_again;
        }
        catch (final IOException e) {
            errorMessageId = R.string.problem_authenticating_try_again;
            e.printStackTrace();
        }
        catch (final Exception e) {
            // Catch-all for runtime failures, such as a missing status attribute, so the method
            // reports an error id instead of throwing.
            errorMessageId = R.string.problem_authenticating_try_again;
            e.printStackTrace();
        }

        return errorMessageId;
    }

    /**
     * Throws IllegalArgumentException if any argument is null. Returns the total number of
     * scrobbles confirmed across all batches. Each pass re-queries unsent rows and sends at most
     * 50. The loop ends when the query comes back empty, when a batch confirms nothing, or when
     * sending throws.
     */
    public static int sendLastfmScrobbles(final Context context, final String token, final SQLiteDatabase db) throws Exception {

        if (null == context || null == token || null ==db) {
            throw new IllegalArgumentException();
        }

        // Running total across batches; this is the value returned on every exit path.
        int scrobblesSent = 0;

        // loop through sending until there are no more scrobbles to send
        while (true) {

            // get a list of all unsent scrobbles
            List<SDIScrobble> scrobbles = SDIScrobble.getAllUnsentScrobbles(db);

            // if we have no scrobbles to send, return
            if (0 == scrobbles.size()) {
                return scrobblesSent;
            }

            int length = 0;
            // An exception from the sender is swallowed here: sent rows are still deleted and the
            // count so far is returned. The query and delete calls outside this try can still
            // throw out of the method.
            try {
                // send the scrobbles
                length = sendLastfmScrobbles(scrobbles, context, token, db);

                // delete the ones that are sent
                SDIScrobble.deleteSentScrobbles(db);
            }
            catch (final Exception e) {
                // delete the ones that were sent and stop sending
                SDIScrobble.deleteSentScrobbles(db);
                return scrobblesSent;
            }

            // increase the number of scrobbles sent
            if (0 != length) {
                // A zero count means the server rejected the batch or its reply could not be
                // confirmed. Stopping avoids resending the same unsent rows forever.
                scrobblesSent += length;
            }
            else {
                // return immediately because this means we are not receiving a valid code from last.fm.
                return scrobblesSent;
            }
        }
    }

    /**
     * Returns the number of scrobbles confirmed, which is the trimmed list size, or 0 for a
     * non-200 status, a status other than "ok", or an unparseable reply. Network and encoding
     * exceptions propagate to the caller.
     */
    private static int sendLastfmScrobbles(final List<SDIScrobble> scrobbles, final Context context, final String token, final SQLiteDatabase db) throws Exception {

        if (null == scrobbles || null == context || null == token || null ==db) {
            throw new IllegalArgumentException();
        }

        // don't bother sending if we don't have anything to send
        if (0 == scrobbles.size()) {
            return 0;
        }

        // it is possible that we could store more scrobbles than we can send, so trim the array to the max send scrobble count
        final List<SDIScrobble> trimmedScrobbles = JSAArrayUtil.trim(scrobbles, MAX_SEND_SCROBBLE_COUNT);

        /*
         * the parameters need to be in alphabetical order, otherwise the request fails since the md5 hashes cannot be successfully regenerated at their end.
         * we create a string array of the order of the paramaters, then sort them and use this to name the parameters in our scrobble list.
         */
        // this cannot just be filled with the numbers from 0 to trimmedScrobbles.count()
        final String[] keys = new String[trimmedScrobbles.size()];
        // Plain index strings would sort "1" before "10", but the server orders names like
        // "album[1]" and "album[10]" by character. There ']' comes after '0', so "album[10]"
        // precedes "album[1]". Appending 'z', which also sorts above digits, to single digits
        // mimics that. With 12 scrobbles the keys are "0z".."9z","10","11", which sort to
        // 0z,10,11,1z,2z,...,9z.
        for (int i = 0; i < keys.length; ++i) {
            if (i < 10) {
                keys[i] = i + "z";
            }
            else {
                keys[i] = String.valueOf(i);
            }
        }

        // sort the array
        Arrays.sort(keys);

        // Strips the marker so each key is a bare index again, keeping the sorted order, e.g.
        // 0,10,11,1,2,...,9.
        for (int i = 0; i < keys.length; ++i) {
            final String key = keys[i];
            if (key.contains("z")) {
                keys[i] = key.replaceAll("z", "");
            }
        }

        // List order is the order hashed into the signature, so the groups below must stay in
        // alphabetical order of parameter names. That order is albumArtist, album, api_key,
        // artist, method, sk, timestamp, trackNumber, track. 'A' sorts before '[' and 'N' before
        // '[', which is why albumArtist precedes album and trackNumber precedes track.
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        /****************************   ALBUM ARTIST NAME   ****************************/
        for (int i = 0; i < keys.length; ++i) {
            // The key is both the index into the trimmed list and the bracketed suffix of the
            // parameter name, tying each value to its scrobble.
            final int keyInt = Integer.valueOf(keys[i]);
            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            // Album artist is sent only when it is non-empty and differs from the track artist.
            if (null != forScrobble.getAlbumArtistName()
                    && (0 != forScrobble.getAlbumArtistName().length())
                    && !forScrobble.getAlbumArtistName().equals(forScrobble.getArtistName())) {
                final BasicNameValuePair param = new BasicNameValuePair("albumArtist[" + keyInt + "]", forScrobble.getAlbumArtistName());
                nvps.add(param);
            }
        }

        /****************************   ALBUM NAME   ****************************/
        for (int i = 0; i < keys.length; ++i) {
            final int keyInt = Integer.valueOf(keys[i]);

            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            // Album is optional: null or empty names add no parameter.
            if (null != forScrobble.getAlbumName() && (0 != forScrobble.getAlbumName().length())) {
                final BasicNameValuePair param = new BasicNameValuePair("album[" + keyInt + "]", forScrobble.getAlbumName());
                nvps.add(param);
            }
        }

        /****************************   API KEY   ****************************/
        final BasicNameValuePair param = new BasicNameValuePair("api_key", context.getString(R.string.lastfm_api_key));
        nvps.add(param);

        /****************************   ARTIST NAME   ****************************/
        for (int i = 0; i < keys.length; ++i) {

            final int keyInt = Integer.valueOf(keys[i]);

            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            // Artist and track title are added for every scrobble, with no emptiness check.
            final BasicNameValuePair param2 = new BasicNameValuePair("artist[" + keyInt + "]", forScrobble.getArtistName());
            nvps.add(param2);
        }

        /****************************   METHOD   ****************************/
        nvps.add(new BasicNameValuePair("method", "track.scrobble"));

        /****************************   SESSION KEY   ****************************/
        nvps.add(new BasicNameValuePair("sk", token));

        /****************************   TIME STAMP   ****************************/
        for (int i = 0; i < keys.length; ++i) {
            final int keyInt = Integer.valueOf(keys[i]);
            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            // The play time is sent as the decimal string of getPlayTimestamp.
            final BasicNameValuePair param2 = new BasicNameValuePair("timestamp[" + keyInt + "]", String.valueOf(forScrobble.getPlayTimestamp()));
            nvps.add(param2);
        }

        /****************************   TRACK NUMBER   ****************************/
        for (int i = 0; i < keys.length; ++i) {
            final int keyInt = Integer.valueOf(keys[i]);
            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            // -1 marks a scrobble with no track number, and no parameter is sent for it.
            if (-1 != forScrobble.getTrackNumber()) {
                final BasicNameValuePair param2 = new BasicNameValuePair("trackNumber[" + keyInt + "]", String.valueOf(forScrobble.getTrackNumber()));
                nvps.add(param2);
            }
        }

        /****************************   TRACK NAME   ****************************/
        for (int i = 0; i < keys.length; ++i) {
            final int keyInt = Integer.valueOf(keys[i]);
            final SDIScrobble forScrobble = trimmedScrobbles.get(keyInt);

            final BasicNameValuePair param2 = new BasicNameValuePair("track[" + keyInt + "]", forScrobble.getTitle());
            nvps.add(param2);
        }


        /****************************   API SIG   ****************************/
        final StringBuffer sigSb = new StringBuffer();
        // The signature is every name followed by its value, in list order with no separators,
        // then the secret. Values are hashed raw here, unlike the URL-encoded login signature. The
        // hash is computed before api_sig is appended, so api_sig is not part of it.
        for (int i = 0; i < nvps.size(); ++i) {
            final NameValuePair pair = nvps.get(i);
            sigSb.append(pair.getName());
            sigSb.append(pair.getValue());
        }
        sigSb.append(context.getString(R.string.lastfm_api_secret));
        final String md5SigStr = MD5(sigSb.toString());
        final NameValuePair sigParam = new BasicNameValuePair("api_sig", md5SigStr);
        nvps.add(sigParam);

        // uri
        final StringBuffer sb = new StringBuffer().append("https://ws.audioscrobbler.com/2.0/"); // host

        // create the post object
        final HttpPost post = new HttpPost(sb.toString());
        post.setHeader("User-Agent", context.getString(R.string.app_name) + "/" + SDIServerUtil.getApplicationVersion(context));
        // UTF-8 form encoding must match the UTF-8 bytes hashed by MD5, or non-ASCII values would
        // not verify.
        post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8)); // forces utf-8 encoding of non ascii characters

        // scheme registry
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // params
        final HttpParams params = SDIServerUtil.getDefaultParams();

        // http client
        final HttpClient httpClient = SDIServerUtil.getHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);

        // response
        final HttpResponse response = httpClient.execute(post);
        final int responseCode = response.getStatusLine().getStatusCode();

        // response body
        final String responseBody = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

        // check the response status
        if (responseCode != HttpStatus.SC_OK) {
            // forbidden
            if (responseCode == HttpStatus.SC_FORBIDDEN) {

                // drop the stored token on these error codes
                if (responseBody.contains("15")
                        || responseBody.contains("14")
                        || responseBody.contains("9")) {
                    // Substring tests over the whole 403 body clear the stored token, so the user
                    // must sign in again before later sends.
                    SDIApplication.getApplicationModel().setLastFmToken(null);
                }
            }
            // bad response
            else if (responseCode == HttpStatus.SC_BAD_REQUEST) {

                // On a 400, the error element is taken as the root's second child, which expects a
                // text node (such as whitespace) before it. Any parse or lookup failure is only
                // logged, and the method still returns 0.
                try {
                    final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    final DocumentBuilder builder = builderFactory.newDocumentBuilder();
                    final InputStream stream = new ByteArrayInputStream(responseBody.getBytes());
                    final Document doc = builder.parse(stream);
                    final Element docElement = doc.getDocumentElement();

                    final Node statusAttr = docElement.getAttributes().getNamedItem("status");
                    if (!statusAttr.getNodeValue().equals("ok")) {
                        if (statusAttr.getNodeValue().equals("failed")) {
                            if (-1 != responseBody.indexOf("<error code=\"")) {
                                final Node errorNode = docElement.getFirstChild().getNextSibling();
                                final Integer errorCode = Integer.valueOf(Integer.parseInt(errorNode.getAttributes().getNamedItem("code").getNodeValue()));

                                // drop the stored token on error code 9
                                if (errorCode.intValue() == 9) {
                                    // The same token-clearing rule as the 403 branch, but matched
                                    // on the parsed code attribute instead of a substring.
                                    SDIApplication.getApplicationModel().setLastFmToken(null);
                                }
                            }
                        }
                    }
                }
                catch (final Exception e) {
                    JSALogUtil.e("error parsing last.fm response code", e);
                }
            }

            // return 0 as the scrobbles were not sent
            return 0;
        }
        else {

            // Only a 200 whose root status is "ok" marks the batch sent. Any other status, or a
            // parse failure, returns 0 and leaves the rows unsent.
            try {
                final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder builder = builderFactory.newDocumentBuilder();
                final InputStream stream = new ByteArrayInputStream(responseBody.getBytes());
                final Document doc = builder.parse(stream);
                final Element docElement = doc.getDocumentElement();
                final Node statusAttr = docElement.getAttributes().getNamedItem("status");

                if (statusAttr.getNodeValue().equals("ok")) {

                    // set the sent status
                    for (int i = 0; i < trimmedScrobbles.size(); ++i) {
                        final SDIScrobble scrobble = trimmedScrobbles.get(i);
                        // Each row is marked and written back one by one. These are the rows
                        // deleteSentScrobbles is then called to remove in the public loop.
                        scrobble.setSentStatus(1);
                        scrobble.update(db);
                    }
                }
                else {
                    // return 0 as the scrobbles were not sent
                    return 0;
                }
            }
            catch (final Exception e) {
                JSALogUtil.e("error parsing last.fm response", e);

                // return 0 as the scrobbles were not sent
                return 0;
            }

            // return the number of scrobbles that were sent
            return trimmedScrobbles.size();
        }
    }

    /**
     * Hex MD5 of the text's UTF-8 bytes; used for the password hash, the auth token and both
     * request signatures.
     */
    public static String MD5(final String text) throws NoSuchAlgorithmException, IOException {
        return JSAHashUtil.MD5Hex(text.getBytes("UTF-8"));
    }
}
