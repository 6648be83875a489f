/*
 * Groups a list of shop releases under a key and an optional display name.
 */
package uk.co.braratra.android.library.eo.model;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIShopRelease;

public class SDISectionData {

    private String mKey;
    private String mName;
    private List<? extends SDIShopRelease> mReleases;

    public SDISectionData(String key, List<? extends SDIShopRelease> releases) {
        this(key, releases, null);
    }

    public SDISectionData(String key, List<? extends SDIShopRelease> releases, String name) {
        this.mKey =key;
        // A null release list is replaced by an empty one, so getReleases never returns null; the
        // name stays null when the two-argument constructor is used.
        this.mReleases = releases != null ? releases : new ArrayList<SDIShopRelease>();
        this.mName = name;
    }

    public String getKey() {
        return mKey;
    }
    public List<? extends SDIShopRelease> getReleases() {
        return mReleases;
    }

    public String getName() {
        return mName;
    }
}
