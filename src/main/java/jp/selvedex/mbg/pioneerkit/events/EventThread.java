/*
 * A HandlerThread that builds one EventHandler on its own looper, on first request, and hands out
 * that same handler on every call.
 */
package jp.selvedex.mbg.pioneerkit.events;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * イベント処理スレッド
 */
class EventThread extends HandlerThread {
	private EventHandler handler = null;

	public EventThread(String name) {
		super(name);
	}

	/**
	 * Waits for the thread's looper, so it may be called right after start().
	 */
	public synchronized Handler getHandler() {
		// Call this only after start(), because before that getLooper returns null.
		if (handler == null) {
			handler = new EventHandler(this, getLooper());
		}
		return handler;
	}
}
