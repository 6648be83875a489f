/*
 * Exposes an item's list of packages, the input the SDIPackage.Util helpers read.
 */
package uk.co.braratra.android.library.eo.model;

import java.io.Serializable;
import java.util.List;

public interface SDIPackaged extends Serializable {

    public List<? extends SDIPackage> getPackages();
}
