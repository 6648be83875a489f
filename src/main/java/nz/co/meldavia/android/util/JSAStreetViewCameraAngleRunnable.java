/*
 * Passes this runnable's angle to the interface object's listener, together with that object's
 * stored longitude and latitude. Both fields must be set before run().
 */
package nz.co.meldavia.android.util;

class JSAStreetViewCameraAngleRunnable implements Runnable {
	double angle;
	JSALocationUtil.StreetViewCameraAngleJavascriptInterface javascriptInterface;
    @Override
    public void run() {
        this.javascriptInterface.listener.onCameraAngleChanged(this.javascriptInterface.longitude, this.javascriptInterface.latitude,
                                                               this.angle);
    }
}
