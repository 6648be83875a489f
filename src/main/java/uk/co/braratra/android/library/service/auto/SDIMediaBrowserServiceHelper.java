/*
 * Holds the application model, player launcher and data hub for media-browser code, filling them
 * from the application-wide context when constructed and exposing each through a getter.
 */
package uk.co.braratra.android.library.service.auto;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;

public class SDIMediaBrowserServiceHelper {
	@Inject SDIApplicationModel mModel;
	@Inject SDIPlayerServiceLauncher mPlayerLauncher;
	@Inject SDIDataHub mDataHub;

	public SDIMediaBrowserServiceHelper() {
		// Injection needs the application's own context, so the helper can be built without a
		// Context argument.
		JDHInjectUtil.inject(SDIApplication.getApplication().getApplicationContext(), this);
	}

	public SDIApplicationModel getModel() {
		return mModel;
	}

	public SDIPlayerServiceLauncher getPlayerLauncher() {
		return mPlayerLauncher;
	}

	public SDIDataHub getDataHub() {
		return mDataHub;
	}
}
