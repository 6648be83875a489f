/*
 * Hides Google Analytics behind two small interfaces, ITracker and ICampaignTrackingReceiver, so
 * callers never touch the library types directly. Factory methods return private implementations:
 * SimpleTracker owns one native Tracker created for a given analytics ID, and
 * SimpleCampaignTrackingReceiver forwards broadcasts to the library receiver. The static create
 * helpers turn plain arguments into hit parameter maps, which are then passed to ITracker.send.
 * setPage stores the screen name on the tracker before sending an app-view hit, so that hit and
 * later ones carry the name.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * =================================================================
 * SDIGoogleAnalyticsUtil
 * =================================================================
 * Simple class which wraps the Google Analytics tracking code. In
 * theory, the analytics can be changed by simply replacing this
 * implementation.
 */
public final class SDIGoogleAnalyticsUtil {
    /**
     * ================================================================================================================
     * BUILDERS
     * ================================================================================================================
     */

    /**
     * Build a tracker for use on code.
     *
     * @param pContext Context on which the tracker is bound.
     * @param pAnalyticsCode Google Analytics ID.
     *
     * @return ITracker instance to be used throughout code.
     */
    public static ITracker buildTracker(Context pContext, String pAnalyticsCode) {
        // Every call creates a new native tracker, so callers should build one per analytics ID
        // and reuse it.
        return new SimpleTracker(pContext, pAnalyticsCode);
    }

    /**
     * Build a campaign tracking receiver wrapper, for use with {@link android.content.BroadcastReceiver}'s.
     *
     * @return ICampaignTrackingReceiver to be used in {@link android.content.BroadcastReceiver}'s.
     */
    public static ICampaignTrackingReceiver buildCampaignTrackingReceiver() {
        // The wrapper holds no state; each broadcast is handled by a fresh library receiver.
        return new SimpleCampaignTrackingReceiver();
    }


    /**
     * ================================================================================================================
     * FIELDS
     * ================================================================================================================
     */

    /** Dimension field for screen/page name. */
    private static final String FIELD_SCREEN_NAME = "&cd";


    /**
     * ================================================================================================================
     * HIT TYPE BUILDERS
     * ================================================================================================================
     */

    /**
     * @see com.google.android.gms.analytics.HitBuilders.AppViewBuilder#build()
     */
    public static Map<String, String> createAppView() {
        // The map holds only the hit type, and the screen name comes from whatever was last set on
        // the tracker.
        Map<String, String> result = new HitBuilders.AppViewBuilder().build();
        return result;
    }

    /**
     * @see com.google.android.gms.analytics.HitBuilders.EventBuilder#build()
     */
    public static Map<String, String> createEvent(String pCategory, String pAction, String pLabel, long pValue) {
        // Pass data to the builder.
        Map<String, String> result = new HitBuilders.EventBuilder()
            .setCategory(pCategory)
            .setAction(pAction)
            .setValue(pValue)
            .setLabel(pLabel)
            .build();

        // The returned map is meant for ITracker.send; pValue is a primitive, so a value is always
        // present.
        return result;
    }

    /**
     * @see com.google.android.gms.analytics.HitBuilders.TransactionBuilder#build()
     */
    public static Map<String, String> createTransaction(String pTransactionId,
                                                        String pAffiliation,
                                                        Double pRevenue,
                                                        Double pTax,
                                                        Double pShipping,
                                                        String pCurrencyCode) {

        // Pass data to the builder.
        Map<String, String> result = new HitBuilders.TransactionBuilder()
            .setTransactionId(pTransactionId)
            .setAffiliation(pAffiliation)
            .setRevenue(pRevenue)
            .setTax(pTax)
            .setShipping(pShipping)
            .setCurrencyCode(pCurrencyCode)
            .build();

        // The Double arguments are unboxed into the builder's primitive setters, so passing null
        // throws NullPointerException.
        return result;
    }

    /**
     * @see com.google.android.gms.analytics.HitBuilders.ItemBuilder#build()
     */
    public static Map<String, String> createItem(String pTransactionId,
                                                 String pName,
                                                 String pSku,
                                                 String pCategory,
                                                 Double pPrice,
                                                 Long pQuantity,
                                                 String pCurrencyCode) {
        // Pass data to the builder.
        Map<String, String> result = new HitBuilders.ItemBuilder()
            .setTransactionId(pTransactionId)
            .setName(pName)
            .setSku(pSku)
            .setCategory(pCategory)
            .setPrice(pPrice)
            .setQuantity(pQuantity)
            .setCurrencyCode(pCurrencyCode)
            .build();

        // Items are tied to their transaction through a shared transaction ID; pPrice and
        // pQuantity are unboxed and must not be null.
        return result;
    }

    /**
     * @see com.google.android.gms.analytics.HitBuilders.TimingBuilder#build()
     */
    public static Map<String, String> createTiming(String pCategory, Long pValue, String pVariable, String pLabel) {
        // Pass data to the builder.
        Map<String, String> result = new HitBuilders.TimingBuilder()
            .setCategory(pCategory)
            .setValue(pValue)
            .setVariable(pVariable)
            .setLabel(pLabel)
            .build();

        // pValue is unboxed into a primitive setter, so it must not be null.
        return result;
    }


    /**
     * ================================================================================================================
     * REAL IMPLEMENTATIONS
     * ================================================================================================================
     */

    // Delegates to the Google Analytics campaign tracking receiver.
    private static final class SimpleCampaignTrackingReceiver implements ICampaignTrackingReceiver {
        /**
         * Creates a new CampaignTrackingReceiver for each broadcast instead of keeping one.
         */
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            (new CampaignTrackingReceiver()).onReceive(pContext, pIntent);
        }
    }

    /**
     * Simple tracker class.
     */
    private static final class SimpleTracker implements ITracker {
        /**
         * ================================================================================================================
         * FIELDS
         * ================================================================================================================
         */

        /** Underlying implementation. */
        private Tracker mNativeTracker;


        /**
         * ================================================================================================================
         * CONSTRUCTOR
         * ================================================================================================================
         */

        private SimpleTracker(Context pContext, String pAnalyticsCode) {
            // GoogleAnalytics.getInstance returns the library's shared instance for the
            // application, and newTracker binds a tracker to pAnalyticsCode.
            mNativeTracker = GoogleAnalytics.getInstance(pContext).newTracker(pAnalyticsCode);
        }


        /**
         * ================================================================================================================
         * PUBLIC
         * ================================================================================================================
         */

        /**
         * @param pScreenName Current screen name.
         */
        @Override
        public void setPage(String pScreenName) {
            // Reads the field once into a local and returns early when there is no native tracker;
            // all three methods follow this guard.
            final Tracker nativeTracker = mNativeTracker;
            if (nativeTracker == null) {
                return;
            }

            // The screen name must be set before the hit is sent so that the app view reports it;
            // it stays on the tracker for later hits.
            nativeTracker.setScreenName(pScreenName);
            nativeTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        /**
         * @param pHitData Hit parameters to send.
         */
        @Override
        public void send(Map<String, String> pHitData) {
            final Tracker nativeTracker = mNativeTracker;
            if (nativeTracker == null) {
                return;
            }

            // Sends the map unchanged, usually one built by the create helpers, together with any
            // parameters set on the tracker.
            nativeTracker.send(pHitData);
        }

        /**
         * @param pKey Key name.
         * @param pValue New value.
         */
        @Override
        public void set(String pKey, String pValue) {
            final Tracker nativeTracker = mNativeTracker;
            if (nativeTracker == null) {
                return;
            }

            // Stores a parameter on the tracker that goes with every later hit, e.g. "&cd" for the
            // screen name, as FIELD_SCREEN_NAME holds.
            nativeTracker.set(pKey, pValue);
        }

    }


    /**
     * ================================================================================================================
     * INTERFACES
     * ================================================================================================================
     */

    /**
     * Simple tracker interface.
     */
    public static interface ITracker {
        /**
         * @param pScreenName Current screen name.
         */
        public void setPage(String pScreenName);

        /**
         * @param pHitData Hit parameters to send.
         */
        public void send(Map<String, String> pHitData);

        /**
         * @param pKey Key name.
         * @param pValue New value.
         */
        public void set(String pKey, String pValue);
    }

    /**
     * Wrapper campaign tracking receiver interface.
     */
    public static interface ICampaignTrackingReceiver {
        /**
         * Takes the same arguments as BroadcastReceiver.onReceive, so a receiver can pass its call
         * straight through.
         */
        public void onReceive(Context pContext, Intent pIntent);
    }
}
