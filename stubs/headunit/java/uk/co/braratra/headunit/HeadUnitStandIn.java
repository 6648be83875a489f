/*
 * Stand-in for the car head unit's app (test support only, not app code): the service that the app's head unit kit
 * (jp.selvedex.mbg.pioneerkit.PioneerKit) binds. Installed beside the app in Robolectric, it takes the app's
 * certification (company, package and secret, sent with the kit's answer binder), certifies the app that installed
 * it, and then reports the car's parking switch: the car is being driven until setParked(true).
 */
package uk.co.braratra.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import jp.selvedex.mbg.pioneerkit.common.aidl.ExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtStatusData;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;

public final class HeadUnitStandIn extends Binder {

    private static final String PACKAGE = "uk.co.braratra.headunit";
    /** Transaction code of sendPayload in the kit's ExtEventControlProxy, and the certification's payload type. */
    private static final int TRANSACTION_SEND_PAYLOAD = 10;
    private static final int PAYLOAD_CERTIFICATION = 1;

    private final String mAppPackage;
    private ExtEventControl mApp;
    private boolean mParked;

    private HeadUnitStandIn(String appPackage) {
        mAppPackage = appPackage;
    }

    /** Installs the head unit's app: its service answers the kit's intent, and binding it reaches this stand-in. */
    public static HeadUnitStandIn install(Application app) {
        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".HeadUnitService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(IExtEventControl.DESCRIPTOR));
        HeadUnitStandIn headUnit = new HeadUnitStandIn(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(IExtEventControl.DESCRIPTOR).setClassName(PACKAGE, service.getClassName()), service, headUnit);
        return headUnit;
    }

    /** The driver sets or releases the parking brake; a certified app is told. */
    public void setParked(boolean parked) throws RemoteException {
        mParked = parked;
        if (mApp != null) {
            report(mApp, ExtStatusData.PARKING_SWITCH, parked);
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_SEND_PAYLOAD) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(IExtEventControl.DESCRIPTOR);
        if (data.readInt() != 0) {
            int type = data.readInt();
            byte[] bytes = data.createByteArray();
            IBinder replyTo = data.readStrongBinder();
            if (type == PAYLOAD_CERTIFICATION) {
                certify(bytes, IExtEventControl.Stub.asInterface(replyTo));
            }
        }
        return true;
    }

    /** Certifies an app that names itself by the installing app's package and gives a company and a secret. */
    private void certify(byte[] certification, ExtEventControl app) throws RemoteException {
        boolean certified;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(certification))) {
            String company = in.readUTF();
            String appPackage = in.readUTF();
            String secret = in.readUTF();
            certified = !company.isEmpty() && !secret.isEmpty() && mAppPackage.equals(appPackage);
        } catch (IOException e) {
            certified = false;
        }
        report(app, ExtStatusData.CERTIFIED_RESULT, certified);
        if (certified) {
            mApp = app;
            report(app, ExtStatusData.PARKING_SWITCH, mParked);
        }
    }

    private static void report(ExtEventControl app, int status, boolean value) throws RemoteException {
        app.sendStatusData(new ExtStatusData(status, new byte[] {(byte) (value ? 1 : 0)}));
    }
}
