/*
 * Sends each key event to a list of KeyEvent.Callback objects in list order. Each method stops at
 * the first callback that returns true and returns true. It returns false when none handles the
 * event or the list is empty. The list is stored as given, so later changes to it change the
 * dispatch.
 */
package uk.co.braratra.android.library.util;

import android.view.KeyEvent;

import java.util.List;

public class SDIKeyEventUtil {

	public static class KeyEventCallbackProxy implements KeyEvent.Callback {

		private final List<KeyEvent.Callback> mCallbacks;

		public KeyEventCallbackProxy(List<KeyEvent.Callback> callbacks) {
			mCallbacks = callbacks;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			for (KeyEvent.Callback kc : mCallbacks) {
				if (kc.onKeyDown(keyCode, event)) return true;
			}
			return false;
		}

		@Override
		public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			for (KeyEvent.Callback kc : mCallbacks) {
				if (kc.onKeyLongPress(keyCode, event)) return true;
			}
			return false;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			for (KeyEvent.Callback kc : mCallbacks) {
				if (kc.onKeyUp(keyCode, event)) return true;
			}
			return false;
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
			for (KeyEvent.Callback kc : mCallbacks) {
				if (kc.onKeyMultiple(keyCode, repeatCount, event)) return true;
			}
			return false;
		}

	}

}
