/*
 * Hands out Volley request queues for the app.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;

import com.android.volley.RequestQueue;

import uk.co.braratra.commons.util.SCMVolleyUtil;

/**
 * Volley helpers of the app.
 */
public class SDIVolleyUtil {

	/**
	 * Creates and starts a request queue with a disk cache in the app's cache folder.
	 */
	public static RequestQueue newRequestQueue(Context context) {
		// All queue setup is done by SCMVolleyUtil; this method adds nothing to it.
		return SCMVolleyUtil.newRequestQueue(context);
	}
}
