/*
 * Finds a local IP address, encodes url parameters with the Apache HTTP client utilities, and
 * reads HTTP response bodies as text. getIpAddress scans interfaces in the order the platform
 * lists them and returns the first match. unzip hands its stream, gunzipped if needed, to
 * JSAStringUtil for UTF-8 decoding.
 */
package nz.co.meldavia.android.util;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers for network addresses, url parameters and HTTP responses.
 */
public class JSANetworkUtil {

    public enum IpAddressType {
        IPV4, IPV6
    }

    /**
     * @return an address of this device of the type on a network interface that is up and not the loopback, or null
     */
    public static String getIpAddress(IpAddressType type) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (type == IpAddressType.IPV4 ? address instanceof Inet4Address : address instanceof Inet6Address) {
                        // The first address of the requested type wins. A link-local IPv6 address
                        // may carry a scope suffix after %.
                        return address.getHostAddress();
                    }
                }
            }
        }
        catch (SocketException e) {
            JSALogUtil.e("error getting ip address", e, JSANetworkUtil.class);
        }
        return null;
    }

    /**
     * @return the parameters as a UTF-8 url query, {@code name=value&name=value}
     */
    public static String encodeParameters(List<? extends NameValuePair> parameters) {
        return encodeParameters(parameters, "UTF-8", '&');
    }

    public static String encodeParameters(List<? extends NameValuePair> parameters, String charset, char separator) {
        // Names and values are form-encoded, so spaces become +; a=1 and b="x y" give "a=1&b=x+y".
        // Charset.forName throws for an unknown charset name.
        return URLEncodedUtils.format(parameters, separator, Charset.forName(charset));
    }

    /**
     * @return the body of the response as text, gunzipped if its content encoding is gzip
     */
    public static String unzip(HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        final Header encoding = entity.getContentEncoding();
        InputStream in = entity.getContent();
        try {
            // The gzip check ignores case, and any other encoding is read as it is.
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                in = new GZIPInputStream(in);
            }
            return JSAStringUtil.convertInputStreamToString(in);
        }
        finally {
            // Closing the GZIPInputStream, when one wraps the entity's stream, also closes that
            // stream.
            in.close();
        }
    }
}
