package jp.selvedex.mbg.pioneerkit.common;

import android.util.Log;

/**
 * Static logger; output goes to Android Log only when the matching bit in logFlags is set.
 */
public class ExtScreenLogger {
	
	public static String TAG = "ExtScreenService";
	public static String logPrefix;

	// Bit 0x100 enables debug output, bit 0x10000 enables error output.
	private static int logFlags;

	/**
	 * writeLog runs before the flag check, so the hook sees every message even when logcat output
	 * is off.
	 */
	public static void debug(String msg) {
		writeLog("D", TAG, msg);

		if ((logFlags & 0x100) == 0) {
			return;
		}
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		writeLog("E", TAG, msg);
		
		if ((logFlags & 0x10000) == 0) {
			return;
		}
		Log.e(TAG, msg);
	}

	/**
	 * Log hook; does nothing.
	 * @param level
	 * @param tag
	 * @param msg
	 */
	public static void writeLog(String level, String tag, String msg) {
	}

}
