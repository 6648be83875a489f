/*
 * Connects PioneerKit device callbacks to the shared application model. Building an instance
 * starts the kit with this object as its listener. Each later callback writes certification,
 * parking or advanced-mode state into the model returned by getPioneerModel(), whose setters
 * dispatch change events. When the kit asks for credentials, the three values captured at
 * construction are handed back. Stopping resets the model flags, but only when the kit reports
 * that the stop succeeded.
 */
package uk.co.braratra.android.library.pioneer;

import jp.selvedex.mbg.pioneerkit.ExtCertifiedInfo;
import jp.selvedex.mbg.pioneerkit.ExtDeviceSpecInfo;
import jp.selvedex.mbg.pioneerkit.IExtRequiredListener;
import jp.selvedex.mbg.pioneerkit.PioneerKit;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;

public class SDIPioneerDeviceListener implements IExtRequiredListener {

    /**
     * Held for the object's lifetime and returned unchanged on every certification request.
     */
    private final String mCompanyName;
    private final String mPackageName;
    private final String mSecret;

    public SDIPioneerDeviceListener(final String companyName, final String packageName, final String secret) {
        mCompanyName = companyName;
        mPackageName = packageName;
        mSecret = secret;

        // Construction alone starts listening, so creating an instance registers it with the kit;
        // the boolean returned by the start call is discarded here.
        startPioneerDeviceListener();
    }

    public boolean startPioneerDeviceListener() {
        return PioneerKit.pStartPioneerKit(SDIApplication.getApplication(), this);
    }

    public boolean stopPioneerDeviceListener() {
        final boolean stopped = PioneerKit.pStopPioneerKit(SDIApplication.getApplication(), this);

        // If the kit did not stop, the model flags are left as they are so they still reflect the
        // device.
        if (!stopped) {
            return stopped;
        }

        // Resets to the state the model starts in: not connected, not certified, not advanced, and
        // parked true.
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsConnected(false);
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsCertified(false);
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsAdvanced(false);
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsParked(true);

        return stopped;
    }

    /*
     * 認証結果通知.
     */
    @Override
    public void onCertifiedResult(boolean result) {
        // The model setter ignores a result equal to the current flag, so repeated notifications
        // fire no event.
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsCertified(result);
    }

    /*
     * 駐車情報
     */
    @Override
    @Deprecated
    public void onReceiveParkingInfo(boolean isParking) {
        // do nothing.
    }
    /*
     * パーキングスイッチ通知.
     */
    @Override
    public void onReceiveParkingSwitch(boolean isParking) {
        JSALogUtil.i("Received parking switch: " + isParking);
        // This callback and onReceiveDriveStopping write the same parked flag, so whichever
        // arrives last decides its value.
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsParked(isParking);
    }
    /*
     * 非車両停止状態通知.
     */
    @Override
    public void onReceiveDriveStopping(boolean result) {
        JSALogUtil.i("Received stopping: " + result);
        // The boolean is stored directly as the parked state, with no inversion.
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsParked(result);
    }
    /*
     * アプリ認証要求.
     */
    @Override
    public ExtCertifiedInfo onRequireCertification() {
        // A new credentials object is built from the stored fields on each request.
        return new ExtCertifiedInfo(mCompanyName, mPackageName, mSecret);
    }
    /*
     * アドバンスドモード開始.
     */
    @Override
    public void onStartAdvancedAppMode(ExtDeviceSpecInfo devInfo) {
        JSALogUtil.i("Received start advanced app mode.");
        // The event and analytics run only when the flag actually changes from false to true.
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsAdvanced(true);
    }
    /*
     * アドバンスドモード終了.
     */
    @Override
    public void onStopAdvancedAppMode() {
        JSALogUtil.i("Received stop advanced app mode.");
        SDIUiApplication.getApplicationModel().getPioneerModel().setIsAdvanced(false);
    }

}
