/*
 * Wraps a child JSAModel as a proxy and adds a setter that stores the home action flag under the
 * "action_home" key.
 */
package uk.co.braratra.android.library.model;

import nz.co.meldavia.android.deprecated.JSAModel;
import nz.co.meldavia.android.deprecated.JSAModelProxy;

public class SDIAffinityModel extends JSAModelProxy {

    public SDIAffinityModel(final JSAModel child) {
        super(child);
    }

    public boolean setHomeAction(final boolean enabled) {
        return setValue("action_home", Boolean.valueOf(enabled));
    }

}
