package jp.selvedex.mbg.pioneerkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenLogger;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtPayload;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;

/**
 * Entry point of the kit: binds to the head unit app's service and hands it the app's
 * certification. Without a head unit app installed, start fails and nothing else happens.
 */
public class PioneerKit {
	/** Payload type of the app's certification. */
	private static final int PAYLOAD_CERTIFICATION = 1;

	private static KitConnection connection = null;

	/**
	 * @return true if the head unit app's service is being bound (or already was)
	 */
	public static synchronized boolean pStartPioneerKit(Context context, IExtRequiredListener listener) {
		if (connection != null) {
			return true;
		}
		Intent intent = new Intent(IExtEventControl.DESCRIPTOR);
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			ExtScreenLogger.error("pStartPioneerKit: no head unit app found");
			return false;
		}
		intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		KitConnection newConnection = new KitConnection(listener);
		if (!context.bindService(intent, newConnection, Context.BIND_AUTO_CREATE)) {
			ExtScreenLogger.error("pStartPioneerKit: bind failed");
			return false;
		}
		connection = newConnection;
		return true;
	}

	/**
	 * @return false if the kit was not started by this listener
	 */
	public static synchronized boolean pStopPioneerKit(Context context, IExtRequiredListener listener) {
		if (connection == null || connection.listener != listener) {
			return false;
		}
		context.unbindService(connection);
		connection = null;
		return true;
	}

	private static final class KitConnection implements ServiceConnection {
		private final IExtRequiredListener listener;

		private KitConnection(IExtRequiredListener listener) {
			this.listener = listener;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ExtEventControl control = IExtEventControl.Stub.asInterface(service);
			if (control == null) {
				ExtScreenLogger.error("onServiceConnected: no binder from " + name);
				return;
			}
			ExtCertifiedInfo info = listener.onRequireCertification();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(info.getCompanyName());
				dos.writeUTF(info.getPackageName());
				dos.writeUTF(info.getSecret());
				control.sendPayload(new ExtPayload(PAYLOAD_CERTIFICATION, baos.toByteArray()));
			} catch (IOException | RemoteException e) {
				ExtScreenLogger.error("onServiceConnected: certification not sent: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			listener.onStopAdvancedAppMode();
		}
	}
}
