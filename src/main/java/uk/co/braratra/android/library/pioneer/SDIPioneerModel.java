/*
 * Holds the external device's connected, certified, parked and advanced-mode flags and fires a
 * property event when one of them changes. The device listener's lifetime follows the registered
 * activities. Registering creates the SDIPioneerDeviceListener if none exists, which also starts
 * the kit. Removing the last registered activity stops the listener and drops it. Each setter is
 * synchronized, returns early when the value is unchanged, and calls dispatchEvent; the connected
 * and advanced setters also report to analytics.
 */
package uk.co.braratra.android.library.pioneer;

import java.util.Vector;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIPioneerModel extends JSAModelProxy {

    public static final String CONNECTED = "connected";
    public static final String CERTIFIED = "certified";
    public static final String PARKED = "parked";
    public static final String ADVANCED_MODE = "advanced_mode";

    private static final long serialVersionUID = -3749009877848502738L;

    /**
     * Transient fields skip their initializers on deserialization, which leaves this vector null;
     * that is why the register and unregister methods null-check it.
     */
    private transient Vector<SDIPioneerActivity> mListeners = new Vector<SDIPioneerActivity>();

    private transient SDIPioneerDeviceListener mPioneerDeviceListener;

    private transient boolean mIsConnected;
    private transient boolean mIsCertified;
    /**
     * Starts true, the same value stopPioneerDeviceListener restores.
     */
    private transient boolean mIsParked = true;
    private transient boolean mIsAdvancedMode;

    public SDIPioneerModel(final JSAModel root) {
        super(root);
    }

    /**
     * Idempotent: the listener is built only when none exists, and building it starts the kit.
     */
    private void createPioneerDeviceListenerIfNull() {
        if (mPioneerDeviceListener != null) {
            return;
        }

        mPioneerDeviceListener = new SDIPioneerDeviceListener(SDIPioneerConstants.SDI_PIONEER_CERTIFICATE,
                                                              SDIPioneerConstants.SDI_PIONEER_PACKAGE,
                                                              SDIPioneerConstants.SDI_PIONEER_SECRET);
    }

    private void destroyPioneerListener() {
        if (mPioneerDeviceListener == null) {
            return;
        }

        // The stop result is not checked, and the reference is cleared either way, so the next
        // registration builds a fresh listener.
        mPioneerDeviceListener.stopPioneerDeviceListener();
        mPioneerDeviceListener = null;
    }

    public boolean registerPioneerListener(final SDIPioneerActivity model) {
        // The proxy registration runs on every call, duplicates included, before the vector check.
        registerListener(model);
        createPioneerDeviceListenerIfNull();

        if (mListeners == null) {
            mListeners = new Vector<SDIPioneerActivity>();
        }

        // Returns true only when the activity is newly added; a duplicate is not added again, so a
        // single unregister removes it.
        if (!mListeners.contains(model)) {
            return mListeners.add(model);
        }

        return false;
    }

    public boolean unregisterPioneerListener(final SDIPioneerActivity model) {
        unregisterListener(model);

        // Returns false with nothing to remove, for example when the vector was lost to
        // deserialization or never filled.
        if (mListeners == null || mListeners.isEmpty()) {
            return false;
        }

        final boolean result = mListeners.remove(model);

        // Only removing the last tracked activity stops the device listener.
        if (mListeners.isEmpty()) {
            destroyPioneerListener();
        }

        return result;
    }

    /**
     * @return Is a Pioneer device connected?
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Specify that the Pioneer device is connected.
     *
     * @param isConnected true for connected, false otherwise
     */
    public synchronized void setIsConnected(final boolean isConnected) {
        // Both flags are autoboxed for comparison. For example, a second setIsConnected(false)
        // returns here, with no analytics call and no event.
        if (JSAObjectUtil.equals(mIsConnected, isConnected)) {
            return;
        }

        mIsConnected = isConnected;

        // Analytics is recorded before listeners are notified.
        SDIAnalyticsUtil.trackAppRadioConnected(isConnected);

        // The event carries the property key and the new value.
        dispatchEvent(CONNECTED, isConnected);
    }

    /**
     * @return Is 7digital certified in the Pioneer?
     */
    public boolean isCertified() {
        return mIsCertified;
    }

    /**
     * Specify that 7digital is certified in the Pioneer.
     *
     * @param isCertified true for certified, false otherwise
     */
    public synchronized void setIsCertified(final boolean isCertified) {
        if (JSAObjectUtil.equals(mIsCertified, isCertified)) {
            return;
        }

        mIsCertified = isCertified;

        dispatchEvent(CERTIFIED, isCertified);
    }

    /**
     * @return Is the car parked?
     */
    public boolean isParked() {
        return mIsParked;
    }

    /**
     * Specify that the car is parked.
     *
     * @param isParked true for parked, false otherwise
     */
    public synchronized void setIsParked(final boolean isParked) {
        if (JSAObjectUtil.equals(mIsParked, isParked)) {
            return;
        }

        mIsParked = isParked;

        // Unlike the connected and advanced setters, a parked change is not sent to analytics.
        dispatchEvent(PARKED, isParked);
    }

    /**
     * @return Are we in advanced mode?
     */
    public boolean isAdvancedMode() {
        return mIsAdvancedMode;
    }

    /**
     * Specify that advanced mode is on.
     *
     * @param isAdvancedMode true for advanced mode, false otherwise
     */
    public synchronized void setIsAdvanced(final boolean isAdvancedMode) {
        if (JSAObjectUtil.equals(mIsAdvancedMode, isAdvancedMode)) {
            return;
        }

        mIsAdvancedMode = isAdvancedMode;

        SDIAnalyticsUtil.trackAppRadioAdvancedModeEnabled(isAdvancedMode);

        dispatchEvent(ADVANCED_MODE, isAdvancedMode);
    }

}
