package uk.co.braratra.android.library.model;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

public class SDIYourMusicModel extends JSAModelProxy {
    private static final long serialVersionUID = -7091456132536282806L;

    /**
     * Event dispatched with int values when the sort order has changed.
     */
    public static final String SORT_TYPE = "sort_type";

    /**
     * Event dispatched with boolean values when whether to show the on-device only has changed.
     */
    public static final String SHOW_ON_DEVICE_ONLY = "show_on_device_only";

    private transient boolean mUpdateLockerAfterPurchase;

    public SDIYourMusicModel(final JSAModel jsaModel) {
        super(jsaModel);
    }

    /**
     * the current order in which to show the items in the locker
     * @return the sort type
     */
    public int getSortType() {
        // 20 is the default sort type when nothing is stored.
        final int sortType = getCachedIntSharedPreference("SHARED_SORT", 20);

        // A stored 23 is never returned, so callers always see 20 in its place.
        if (sortType == 23) {
            // Do not return this value, falling back to the default
            return 20;
        }

        return sortType;
    }

    public void setSortType(final int lockerSort) {
        setSharedPreference("SHARED_SORT", lockerSort, SORT_TYPE);
    }

    /**
     * whether this user has opted to only see his device content in the locker
     */
    public boolean isShowOnDeviceOnly() {
        return getCachedBooleanSharedPreference("pref_show_on_device_only", false);
    }

    public void setShowOnDeviceOnly(final boolean showOnDeviceOnly) {
        setSharedPreference("pref_show_on_device_only", showOnDeviceOnly, SHOW_ON_DEVICE_ONLY);
    }

    /**
     * Whether the locker should be updated after a purchase.
     */
    public boolean shouldUpdateLockerAfterPurchase() {
        return mUpdateLockerAfterPurchase;
    }

    /**
     * This value is not stored in preferences and resets to false when a new instance is created.
     */
    public void setUpdateLockerAfterPurchase(final boolean updateLockerAfterPurchase) {
        mUpdateLockerAfterPurchase = updateLockerAfterPurchase;
    }
}
