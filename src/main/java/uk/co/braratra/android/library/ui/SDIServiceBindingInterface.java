/*
 * Exposes the player service to callers through one getter.
 */
package uk.co.braratra.android.library.ui;

import uk.co.braratra.android.library.service.SDIPlayerService;

public interface SDIServiceBindingInterface {

	public abstract SDIPlayerService getmPlayerService();

}
