/*
 * Reports WebView load errors to the camera-angle listener. Each error is posted through the
 * handler, so the callback runs on the handler's thread with the stored longitude, latitude and
 * error code. The handler and listener must be set before any error arrives.
 */
package nz.co.meldavia.android.util;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class JSAStreetViewCameraAngleWebViewClient extends WebViewClient {
	Handler handler;
    JSALocationUtil.OnStreetViewCameraAngleListener listener;
    double longitude;
    double latitude;
    @Override
    public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
            	listener.onCameraAngleError(longitude, latitude, errorCode);
            }
        });
    }
}
