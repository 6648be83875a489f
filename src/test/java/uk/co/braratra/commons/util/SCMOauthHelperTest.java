/*
 * Checks the OAuth 1.0 signing helpers against a known base string and signature, then checks
 * parameter encoding, the nonce and the server time lookup. Parameters are JSATuple key-value
 * pairs, sorted with SCMServerUtil.SORT_ALPHABETICAL_BY_KEY and joined by buildUrlParameterString.
 * SDIOauthHelper works on the joined string, while SCMOauthHelper takes the sorted tuple list, and
 * both must reach the same signature. The server time test starts StoreStandIn and compares its
 * clock with the local one.
 */
package uk.co.braratra.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.standin.StoreStandIn;

@RunWith(StoreTestRunner.class)
public class SCMOauthHelperTest {

    private static final String URL = "http://photos.example.net/photos";
    /**
     * Method, percent-encoded URL and percent-encoded parameter string joined by ampersands;
     * inside it the parameters run in key order.
     */
    private static final String BASE_STRING = "GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg%26oauth_consumer_key%3Ddpf43f3p2l4k3l03"
        + "%26oauth_nonce%3Dkllo9940pd9333jh%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D1191242096"
        + "%26oauth_token%3Dnnpp935s01sl7vtp%26oauth_version%3D1.0%26size%3Doriginal";
    /**
     * Expected Base64 HMAC-SHA1 result for the two secrets passed below.
     */
    private static final String SIGNATURE = "tR3+Ty81lMeYAr/Fid0kMTYa/WM=";

    /** The OAuth 1.0 specification's example, built as the jobs build it: tuples sorted by key, then signed. */
    @Test
    public void buildsTheBaseStringAndSignatureOfSortedParameters() throws Exception {
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        // Added out of key order, so only the sort below puts them in base-string order.
        parameters.add(tuple("size", "original"));
        parameters.add(tuple("oauth_token", "nnpp935s01sl7vtp"));
        parameters.add(tuple("oauth_consumer_key", "dpf43f3p2l4k3l03"));
        parameters.add(tuple("oauth_version", "1.0"));
        parameters.add(tuple("oauth_nonce", "kllo9940pd9333jh"));
        parameters.add(tuple("file", "vacation.jpg"));
        parameters.add(tuple("oauth_timestamp", "1191242096"));
        parameters.add(tuple("oauth_signature_method", "HMAC-SHA1"));
        // Without this sort the base string would differ and neither signature would match.
        Collections.sort(parameters, SCMServerUtil.SORT_ALPHABETICAL_BY_KEY);
        final String parameterString = SCMServerUtil.buildUrlParameterString(parameters);

        assertEquals(BASE_STRING, SDIOauthHelper.getGetSignatureBaseString(URL, parameterString));
        // SCMOauthHelper gets the tuple list and SDIOauthHelper the joined string, yet both give
        // the same signature.
        assertEquals(SIGNATURE, SCMOauthHelper.generateGetOauthSignature(URL, parameters, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
        assertEquals(SIGNATURE, SDIOauthHelper.generateGetOathSignature(URL, parameterString, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
        // the method is part of what is signed; a consumer-only call signs with an empty token secret
        assertNotEquals(SIGNATURE, SCMOauthHelper.generatePostOauthSignature(URL, parameters, "kd94hf93k423kf44", "pfkkdhi9sl3r4s00"));
        assertEquals(SCMOauthHelper.generateGetOauthSignature(URL, parameters, "kd94hf93k423kf44"),
            SDIOauthHelper.generateGetOathSignature(URL, parameterString, "kd94hf93k423kf44", ""));
        // The unsigned URL is the base URL, a question mark and the parameter string, with nothing
        // added.
        assertEquals("http://photos.example.net/photos?" + parameterString, SDIOauthHelper.getUnsignedURL(URL, parameterString));
    }

    @Test
    public void encodesParameterValuesAsOauthAsks() {
        final List<JSATuple<String, String>> parameters = new ArrayList<JSATuple<String, String>>();
        // A space becomes %20 rather than +, and the ampersand is encoded so it cannot split
        // parameters.
        parameters.add(tuple("q", "rock & roll"));
        // The star, plus and slash are encoded, the tilde stays, and é becomes its two UTF-8
        // bytes.
        parameters.add(tuple("name", "a*b~c+d/é"));
        // Tuples are joined in list order without sorting, so q comes before name.
        assertEquals("q=rock%20%26%20roll&name=a%2Ab~c%2Bd%2F%C3%A9", SCMServerUtil.buildUrlParameterString(parameters));
        assertTrue(SCMOauthHelper.getNonce().matches("[0-9a-z]+"));
        // Two nonces taken one after the other must differ.
        assertNotEquals(SCMOauthHelper.getNonce(), SCMOauthHelper.getNonce());
    }

    /** The timestamp of signed calls is the server's clock, read from the status answer of the stand-in. */
    @Test
    public void readsTheServerTime() throws Exception {
        StoreStandIn.start();
        // The local clock in seconds; the server's value must lie within 120 seconds of it.
        final long now = System.currentTimeMillis() / 1000L;
        // The tuple holds the consumer key and secret, and the server time comes back as a decimal
        // string.
        final long serverTime = Long.parseLong(SDIOauthHelper.getServerTime(SCMServerUtil.getHttpClient(), tuple("consumer", "secret")));
        assertTrue("server time " + serverTime + " vs " + now, Math.abs(serverTime - now) < 120);
    }

    private static JSATuple<String, String> tuple(String key, String value) {
        return new JSATuple<String, String>(key, value);
    }
}
