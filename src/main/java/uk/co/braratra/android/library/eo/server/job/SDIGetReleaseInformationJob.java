/*
 * Fetches the details of one release and returns it parsed, or an error string resource id. The
 * bundle-based execute checks the id and calls a static overload that reads the OAuth consumer and
 * shop id from the application model, then hands off to the four-argument version, which callers
 * may also call directly. The reply is cut at its XML declaration and parsed with DOM, and a
 * non-ok status becomes an error Result. Otherwise the first release element is unmarshalled.
 * Exceptions go to handleException, which returns a connectivity error Result.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIGetReleaseInformationJob extends JDHDaggerBackgroundJob<SDIGetReleaseInformationJob.Result> {

    private final static String RELEASE_SDI_ID = "releaseSdiId";

    /**
     * Holds either mRelease or a non-zero mErrorResultId. The no-arg constructor leaves the error
     * id at 0 until mRelease is set.
     */
    public static class Result {
        public SDIXmlUtil.XMLRelease mRelease;
        public int mErrorResultId;
        public Result() {
            // Do nothing
        }
        public Result(int errorResultId) {
            mErrorResultId = errorResultId;
        }
    }

    public static Bundle buildBundle(final long releaseId) {

        final Bundle bundle = new Bundle();
        bundle.putLong(RELEASE_SDI_ID, releaseId);
        return bundle;

    }

    public SDIGetReleaseInformationJob(Context context) {

        super(context);

    }

    @Override
    public Result execute(final Bundle bundle, final JSAStoppableProcess stoppableProcess) throws Exception {

        // -1 is the default for a missing key, so a bundle that lacks the id is rejected with
        // IllegalArgumentException.
        final long releaseSdiId = bundle.getLong(RELEASE_SDI_ID, -1);
        if(releaseSdiId == -1) {
            throw new IllegalArgumentException();
        }

        return execute(getContext(), releaseSdiId);

    }

    public static Result execute(final Context context, final long releaseSdiId) throws Exception {

        final JSATuple<String, String> oauthConsumer = SDIApplication.getApplicationModel().getOauthConsumer();
        final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        return execute(context, releaseSdiId, oauthConsumer, shopId);

    }

    public static Result execute(final Context context, final long releaseSdiId, final JSATuple<String, String> oauthConsumer, final String shopId) throws Exception {

        // Construct URL for call
        final StringBuffer urlStringBuffer = new StringBuffer();
        urlStringBuffer.append(SDIConstants.SEVEN_DIGITAL_RELEASE_DETAILS_URL);
        urlStringBuffer.append("?releaseid=");
        // Example result: base?releaseid=123&shopId=7&oauth_consumer_key=KEY&usageTypes=download.
        // shopId is appended unencoded.
        urlStringBuffer.append(URLEncoder.encode(String.valueOf(releaseSdiId), "UTF-8"));

        // Add shopId if one exists
        if(shopId != null) {
            urlStringBuffer.append("&shopId=" + shopId);
        }

        // Add consumer key (empty if we have none)
        urlStringBuffer.append("&oauth_consumer_key=" + URLEncoder.encode(oauthConsumer != null ? oauthConsumer.getA() : "", "UTF-8"));

        urlStringBuffer.append("&usageTypes=download");

        // Make server call and convert to a string
        final HttpResponse response = SDIServerUtil.getHttpClient().execute(SDIServerUtil.getHttpGet(urlStringBuffer.toString(), true, true));
        InputStream instream = response.getEntity().getContent();
        final Header contentEncoding = response.getFirstHeader("Content-Encoding");
        // The stream is wrapped for decompression only for a gzip Content-Encoding, compared
        // ignoring case.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            instream = new GZIPInputStream(instream);
        }
        final String responseString = SDIHelper.covertInputStreamToString(instream);

        // Parse data into required format, stripping everything before <?xml.
        if(-1 == responseString.indexOf("<?xml")) {
            // A body with no XML declaration is treated as a failed read and routed to
            // handleException.
            throw new IOException();
        }

        // Find errors in xml response
        final String data = responseString.substring(responseString.indexOf("<?xml"));
        // Parsing starts at the XML declaration, so any leading bytes are discarded. getBytes uses
        // the platform default charset.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document doc = documentBuilder.parse(new ByteArrayInputStream(data.getBytes()));
        // getNamedItem returns null for a missing status attribute, so such a reply ends in an
        // exception rather than an error Result.
        String status = doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue();
        if (!status.equals("ok")) {
            // The trimmed XML is parsed again by SDIXmlUtil to choose the error message resource.
            return new Result(SDIXmlUtil.unmarshallErrorCodeResId(data));
        }

        // Load release from xml
        SDIXmlUtil.XMLRelease xmlRelease = null;
        // getElementsByTagName searches all descendants of the root. Only the first matching
        // element is used because of the break below.
        NodeList list = doc.getDocumentElement().getElementsByTagName("release");
        if(list != null && list.getLength() > 0) {
            for(int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("release")) {
                    xmlRelease = SDIXmlUtil.unmarshallRelease(node);
                    break;
                }
            }
        }

        if (xmlRelease == null) {
            // An ok status with no release element is a failure, so mRelease is never null in a
            // successful Result.
            throw new Exception("release not returned in xml");
        }

        final Result result = new Result();
        result.mRelease = xmlRelease;
        return result;

    }

    /**
     * Any failure returns the same connectivity resource after a debug toast, so callers cannot
     * tell network errors from parse errors.
     */
    @Override
    public Result handleException(final Bundle bundle, final Exception exception, final JSAStoppableProcess stoppableProcess) {

        SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(getContext(), "problem retrieving release information", Toast.LENGTH_LONG);
        return new Result(R.string.connectivity_lost_try_again);

    }

}
