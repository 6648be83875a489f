package uk.co.braratra.android.library.model;

import com.microsoft.windowsazure.messaging.Registration;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;
import nz.co.meldavia.android.util.JSACalendarUtil;

/**
 * A push model.
 */
public class SDIPushModel extends JSAModelProxy {
    /**
     * Stores push registration state in the proxied shared preferences: the Google Cloud Messaging
     * (GCM) ID, plus the Azure expiry time and tags.
     */
    private static final long serialVersionUID = -5350652994654364712L;

    /**
     * Constructor.
     * @param model The parent model.
     */
    public SDIPushModel(final JSAModel model) {
        super(model);
    }

    /**
     * A wrapper class to store and extract push notification registration details from shared preferences.
     */
    public static final class PushNotificationRegistration {
        /**
         * All three fields are final, so a snapshot never changes after it is built, even if the
         * preferences are rewritten.
         */
        private final String mGoogleCloudMessagingRegistrationId;
        private final Calendar mAzureRegistrationExpiryTime;
        private final String mAzureRegistrationTags;

        /**
         * Constructor.
         * @param googleCloudMessagingRegistrationId The Google Cloud Messaging (GCM) registration ID.
         * @param azureRegistrationExpiryTime The Azure registration expiry time.
         * @param azureRegistrationTags The tags associated with the Azure registration.
         */
        private PushNotificationRegistration(final String googleCloudMessagingRegistrationId,
                                             final Calendar azureRegistrationExpiryTime,
                                             final String azureRegistrationTags) {
            // Private, so instances come only from getPushNotificationRegistration, which applies
            // the null rules.
            super();
            mGoogleCloudMessagingRegistrationId = googleCloudMessagingRegistrationId;
            mAzureRegistrationExpiryTime = azureRegistrationExpiryTime;
            mAzureRegistrationTags = azureRegistrationTags;
        }

        /**
         * Retrieves the Google Cloud Messaging (GCM) registration ID.
         * @return The Google Cloud Messaging (GCM) registration ID.
         */
        public String getGoogleCloudMessagingRegistrationId() {
            return mGoogleCloudMessagingRegistrationId;
        }

        /**
         * Retrieves the Azure registration expiry time.
         * @return The Azure registration expiry time, <code>null</code> if this has never been set.
         */
        public Calendar getAzureRegistrationExpiryTime() {
            return mAzureRegistrationExpiryTime;
        }

        /**
         * Return <code>true</code> if the Azure registration has expired.
         *
         * A return value of <code>true</code> may also indicate that there has never been a registration:
         * <code>getAzureRegistrationExpiryTime()</code> will return <code>null</code> in this case.
         *
         * @return <code>true</code> if the Azure registration has expired, or has never been previously registered.
         */
        public boolean isAzureRegistrationExpired() {
            // Compared against the current time on every call, so the same snapshot can flip to
            // expired later.
            return (mAzureRegistrationExpiryTime == null
                    || mAzureRegistrationExpiryTime.before(Calendar.getInstance()));
        }

        /**
         * Return the Azure registration tags.
         * @return The Azure registration tags, <code>null</code> if this has never been set.
         */
        public String getAzureRegistrationTags() {
            // Also null whenever no GCM ID is stored, even if tags were saved.
            return mAzureRegistrationTags;
        }
    }

    /**
     * Get the current push notification registration settings.
     *
     * If an Azure registration has been previously made, this method will return a non-<code>null</code> result, but
     * the <code>isAzureRegistrationExpired()</code> method on <code>PushNotificationRegistration</code> may
     * return <code>true</code>.
     *
     * @return The stored push notification registration settings, whether expired or not.
     */
    public PushNotificationRegistration getPushNotificationRegistration() {
        // Get the cached Google Cloud Messaging registration ID
        final String googleCloudMessagingRegistrationId
                = getCachedStringSharedPreference("google_cloud_messaging_registration_id",
                                                  null);

        // Get the registration expiry time in milliseconds since 1st January 1970
        final long azureRegistrationExpiryTimeLong
                = getCachedLongSharedPreference("azure_registration_expiry_time",
                                                0L);

        // Convert the registration expiry time long into a calendar object
        final Calendar azureRegistrationExpiryTime
                = (googleCloudMessagingRegistrationId != null && azureRegistrationExpiryTimeLong != 0L)
                ? JSACalendarUtil.toCalendar(new Date(azureRegistrationExpiryTimeLong))
                : null;

        // Get the Azure notification hub registration tags
        final String azureRegistrationTags = (googleCloudMessagingRegistrationId != null)
                ? getCachedStringSharedPreference("azure_registration_tags",
                                                  null)
                : null;

        // Return the result
        return new PushNotificationRegistration(googleCloudMessagingRegistrationId,
                                                azureRegistrationExpiryTime,
                                                azureRegistrationTags);
    }

    /**
     * @param googleCloudMessagingRegistrationId The Google Cloud Messaging registration ID.
     */
    public void setGoogleCloudMessagingRegistrationId(final String googleCloudMessagingRegistrationId) {
        // Changing the ID does not clear the stored Azure expiry. The Azure fields are only hidden
        // while this ID is null.
        setSharedPreference("google_cloud_messaging_registration_id",
                            googleCloudMessagingRegistrationId);
    }

    /**
     * Stores credentials related to a successful Azure registration.
     * @param azureRegistration The Azure notification hub registration. Cannot be <code>null</code>.
     * @param azureRegistrationTags The tags associated with the Azure notification hub registration. Cannot be
     *                              <code>null</code>.
     */
    public void setAzureRegistration(final Registration azureRegistration,
                                     final String azureRegistrationTags) {
        // Both arguments are required so the stored expiry and tags always describe the same
        // registration.
        if (azureRegistration == null) throw new IllegalArgumentException();
        if (azureRegistrationTags == null) throw new IllegalArgumentException();

        // Set the time at which the Azure registration will expire as a shared preference
        final Calendar expiryTimeCalendar = Calendar.getInstance();
        // The Calendar starts at the current time, so the fallback below counts forward from now.
        try {
            // If this throws, the Calendar keeps its initial time and the fallback adds to that.
            expiryTimeCalendar.setTime(azureRegistration.getExpirationTime());
        } catch (final ParseException e) {
            // If the parsing fails, assume a 30-day validity
            expiryTimeCalendar.add(Calendar.SECOND, 2592000);
        }

        // Set the expiry time as a shared preference
        setSharedPreference("azure_registration_expiry_time",
                            expiryTimeCalendar.getTime().getTime());

        // Set the tags associated with the Azure registration
        setSharedPreference("azure_registration_tags",
                            azureRegistrationTags);
    }
}
