/*
 * Stand-in for android.net.http.AndroidHttpClient (removed from Android's own classes, so absent from
 * android-all): an Apache HttpClient 4.5 with the real one's settings (60 s timeouts, no stale check,
 * no redirects, the given user agent).
 */
package android.net.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private AndroidHttpClient(ClientConnectionManager manager, HttpParams params) {
        super(manager, params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        // The platform class refuses requests made on the main looper thread; this stub adds no
        // such check, so requests go through from any thread.
        return new AndroidHttpClient(new PoolingClientConnectionManager(), params);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
