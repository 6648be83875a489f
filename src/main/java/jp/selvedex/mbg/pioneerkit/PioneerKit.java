/*
 * Connects the app to a head unit service and passes its status reports to one
 * IExtRequiredListener. The start method finds a service for the IExtEventControl descriptor
 * action and binds it; on connection KitConnection asks the listener for certification, serialises
 * it and sends it with a KitCallback binder. The head unit calls that binder back, and KitCallback
 * turns each status into a listener call posted to the main thread. A single static connection,
 * guarded by the class lock, keeps one binding at a time until the stop method is called with the
 * same listener.
 */
package jp.selvedex.mbg.pioneerkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import jp.selvedex.mbg.pioneerkit.common.ExtScreenLogger;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtEventControl;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtPayload;
import jp.selvedex.mbg.pioneerkit.common.aidl.ExtStatusData;
import jp.selvedex.mbg.pioneerkit.common.aidl.IExtEventControl;

/**
 * Entry point of the kit: binds to the head unit app's service and hands it the app's
 * certification with the kit's answer binder, whose status reports (certification result,
 * parking, driving, advanced app mode) reach the listener on the main thread. Without a head unit
 * app installed, start fails and nothing else happens.
 */
public class PioneerKit {
	/** Payload type of the app's certification. */
	private static final int PAYLOAD_CERTIFICATION = 1;

	/**
	 * Set from a successful bind until the stop method unbinds; losing the service connection
	 * leaves it set.
	 */
	private static KitConnection connection = null;

	/**
	 * @return true if the head unit app's service is being bound (or already was)
	 */
	public static synchronized boolean pStartPioneerKit(Context context, IExtRequiredListener listener) {
		if (connection != null) {
			// A second start, even with a different listener, keeps the first binding and its
			// listener.
			return true;
		}
		Intent intent = new Intent(IExtEventControl.DESCRIPTOR);
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			ExtScreenLogger.error("pStartPioneerKit: no head unit app found");
			return false;
		}
		// When several services answer the action, the first one returned is bound.
		intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
		KitConnection newConnection = new KitConnection(listener);
		// The field is set only after bindService accepts the intent, so after a failed bind a
		// later start tries again.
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
		// A reference comparison, so only the listener that started the kit can stop it.
		if (connection == null || connection.listener != listener) {
			return false;
		}
		context.unbindService(connection);
		connection = null;
		return true;
	}

	private static final class KitConnection implements ServiceConnection {
		private final IExtRequiredListener listener;
		private final KitCallback callback;

		private KitConnection(IExtRequiredListener listener) {
			this.listener = listener;
			this.callback = new KitCallback(listener);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ExtEventControl control = IExtEventControl.Stub.asInterface(service);
			if (control == null) {
				ExtScreenLogger.error("onServiceConnected: no binder from " + name);
				return;
			}
			// Runs on the main thread, as ServiceConnection callbacks do, and asks the listener
			// for the strings on every connection.
			ExtCertifiedInfo info = listener.onRequireCertification();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// writeUTF stores each string as a two-byte length followed by modified UTF-8, in
				// this fixed order; a string over 65,535 encoded bytes throws an IOException,
				// caught below, and nothing is sent.
				dos.writeUTF(info.getCompanyName());
				dos.writeUTF(info.getPackageName());
				dos.writeUTF(info.getSecret());
				// The callback binder goes with the payload, and status reports come back through
				// it.
				control.sendPayload(new ExtPayload(PAYLOAD_CERTIFICATION, baos.toByteArray(), callback));
			} catch (IOException | RemoteException e) {
				ExtScreenLogger.error("onServiceConnected: certification not sent: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost connection counts as the end of advanced mode, while the binding itself stays
			// until stopped.
			listener.onStopAdvancedAppMode();
		}
	}

	/**
	 * The kit's receiving side: reads the head unit app's {@link ExtEventControl#sendStatusData}
	 * calls as ExtEventControlProxy writes them and hands each status to the listener.
	 */
	private static final class KitCallback extends Binder {
		/** Transaction code of sendStatusData in ExtEventControlProxy. */
		private static final int TRANSACTION_SEND_STATUS_DATA = 5;

		private final IExtRequiredListener listener;
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		private KitCallback(IExtRequiredListener listener) {
			this.listener = listener;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_SEND_STATUS_DATA) {
				// Other transaction codes go to Binder's own handling.
				return super.onTransact(code, data, reply, flags);
			}
			// Reads the interface token, then a non-zero int that, in AIDL's parcel layout, marks
			// a following parcelable; a zero means a null status, which is skipped but still
			// answered with true.
			data.enforceInterface(IExtEventControl.DESCRIPTOR);
			if (data.readInt() != 0) {
				final ExtStatusData status = ExtStatusData.CREATOR.createFromParcel(data);
				// binder calls arrive on a binder thread; the listener changes the app's models
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(status);
					}
				});
			}
			return true;
		}

		private void deliver(ExtStatusData status) {
			// Each status carries at most one flag: true when its first data byte is non-zero,
			// false when the data is null or empty.
			boolean value = status.getData() != null && status.getData().length > 0 && status.getData()[0] != 0;
			switch (status.getStatus()) {
			case ExtStatusData.CERTIFIED_RESULT:
				listener.onCertifiedResult(value);
				break;
			case ExtStatusData.PARKING_INFO:
				listener.onReceiveParkingInfo(value);
				break;
			case ExtStatusData.PARKING_SWITCH:
				listener.onReceiveParkingSwitch(value);
				break;
			case ExtStatusData.DRIVE_STOPPING:
				listener.onReceiveDriveStopping(value);
				break;
			case ExtStatusData.START_ADVANCED_APP_MODE:
				// The spec object is created empty, and the status data is not passed on.
				listener.onStartAdvancedAppMode(new ExtDeviceSpecInfo());
				break;
			case ExtStatusData.STOP_ADVANCED_APP_MODE:
				listener.onStopAdvancedAppMode();
				break;
			default:
				ExtScreenLogger.error("deliver: unknown status " + status.getStatus());
				break;
			}
		}
	}
}
