/*
 * Forwards whether a panorama exists to the listener held by the shared interface object, with
 * that object's longitude and latitude. Both fields must be set before run().
 */
package nz.co.meldavia.android.util;

class JSAStreetViewPanoramaChangedRunnable implements Runnable {
	boolean hasPanorama;
	JSALocationUtil.StreetViewPanoramaJavascriptInterface javascriptInterface;
    @Override
    public void run() {
        this.javascriptInterface.listener.onPanoramaChanged(this.javascriptInterface.longitude, this.javascriptInterface.latitude,
                                                             this.hasPanorama);
    }
}
