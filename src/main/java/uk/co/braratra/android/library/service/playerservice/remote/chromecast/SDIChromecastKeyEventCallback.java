/*
 * Redirects the hardware volume keys to a connected cast device. The constructor injects a lazily
 * obtained cast manager. onKeyDown checks the connection and moves the remote volume by 0.05 per
 * press, and the other key hooks decline every event. Returning false lets a key fall through to
 * normal local handling.
 */
package uk.co.braratra.android.library.service.playerservice.remote.chromecast;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import dagger.Lazy;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class SDIChromecastKeyEventCallback implements KeyEvent.Callback {
	/**
	 * Gates verbose logging of handled volume keys.
	 */
	private static boolean DEBUG;

	@Inject
	Lazy<VideoCastManager> mVideoCastManager;

	public SDIChromecastKeyEventCallback(Context context) {
		// Injection happens in the constructor because onKeyDown dereferences the field without a
		// null check.
		JDHInjectUtil.inject(context, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no cast session the event is not consumed, so the device changes its own volume
		// instead.
		if (!mVideoCastManager.get().isConnected()) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			incrementVolume(0.05f);
			// The volume changes either way. The event is reported handled so it does not
			// also reach the next receiver.
			boolean handled = true;
			if (DEBUG) JSALogUtil.v("volume up handled: " + handled);
			return handled;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			incrementVolume(-0.05f);
			boolean handled = true;
			if (DEBUG) JSALogUtil.v("volume down handled: " + handled);
			return handled;
		} else
			return false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Cast failures are logged and swallowed, so a press during a dropped connection is still
	 * reported as handled by onKeyDown.
	 */
	private void incrementVolume(float increment) {
		try {
			mVideoCastManager.get().adjustVolume(increment);
		} catch (CastException | TransientNetworkDisconnectionException | NoConnectionException e) {
			JSALogUtil.e("error changing volume" + e);
		}
	}
}
