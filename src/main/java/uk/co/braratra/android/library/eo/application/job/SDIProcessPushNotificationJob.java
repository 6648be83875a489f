/*
 * Turns a push-notification Intent into one of seven PushNotification subclasses, chosen by its
 * "type" extra, and runs that object's behaviour: the five message types post a system
 * notification, and the locker-sync type asks the data hub to sync locker tracks. On the job path,
 * buildBundle wraps the Intent in a Bundle, and execute(Bundle, ...) unwraps it and calls the
 * static execute, which can also be called directly on the calling thread. A posted message
 * notification carries the serialized MessagePushNotification in its open and delete
 * PendingIntents. The two nested BroadcastReceivers later deserialize it, report the open or
 * dismissal to analytics and, on open, start the matching shop screen. Parsing or handling errors
 * propagate out of execute, while the receivers catch and log them.
 */
package uk.co.braratra.android.library.eo.application.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIScreenSizeHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.ui.SDIShopEditorialListActivity;
import uk.co.braratra.android.library.ui.SDIShopGenreReleaseArtistListsActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;

/**
 * This class handles a push notification intent and performs the required behaviour.
 */
public class SDIProcessPushNotificationJob extends JDHDaggerBackgroundJob<SDIProcessPushNotificationJob.Result> {

    /**
     * Extra key under which buildMessageNotification stores the serialized message and both
     * receivers read it back, so both sides must use the same key.
     */
    private static final String PUSH_NOTIFICATION = "push_notification";
    private static final String TAG = "push notifications";
    /**
     * Bundle key shared by buildBundle and execute(Bundle, ...) for the wrapped push Intent.
     */
    private static final String INTENT = "intent";

    /**
     * Filled by SDIProcessPushNotificationJob$$InjectAdapter.injectMembers.
     */
    @Inject SDIApplicationModel mModel;

    public SDIProcessPushNotificationJob(Context context) {
        super(context);
    }

    /**
     * Wraps the push Intent as a parcelable so it can travel in the job's parameter Bundle;
     * execute(Bundle, ...) reads it back under the same INTENT key.
     */
    public static Bundle buildBundle(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(INTENT, intent);
        return bundle;
    }

    @Override
    public Result execute(Bundle bundle, JSAStoppableProcess jsaStoppableProcess) throws Exception {
        // Null if the bundle was not built by buildBundle, in which case the static execute
        // rejects it with IllegalArgumentException.
        Intent intent = bundle.getParcelable(INTENT);
        return execute(getContext(), intent);
    }

    /**
     * Execute the push notification behaviour in the calling thread.
     *
     * @param context The {@link Context} to use.
     * @param intent  The push notification intent.
     * @return A {@link Result} object containing the result data.
     */
    public static Result execute(Context context, Intent intent) {

        if (context == null) throw new IllegalArgumentException("context cannot be null");
        if (intent == null) throw new IllegalArgumentException("intent cannot be null");

        if (SDIApplication.isDebuggingLogPushNotifications()) {
            JSALogUtil.v("push notification received: " + intent, TAG);
        }

        // Throws IllegalArgumentException for a missing or unknown type or a missing required id,
        // so nothing is posted and SUCCESS is not returned.
        PushNotification pushNotification = getPushNotificationFromIntent(intent);
        pushNotification.execute(context);

        // Reached only when creation and handling finished without throwing; handleException below
        // returns FAILURE_UNKNOWN for an exception instead.
        return new Result(ResultCode.SUCCESS);
    }

    /**
     * The result codes of this operation.
     */
    public static final class ResultCode {
        public static final int SUCCESS = 1;
        public static final int FAILURE_UNKNOWN = 2;

        /**
         * Only SUCCESS (1) counts; FAILURE_UNKNOWN (2) and any other value give false.
         */
        public static boolean isSuccess(int responseCode) {
            return responseCode == SUCCESS;
        }
    }

    /**
     * Details of a push notification intent.
     */
    private abstract static class PushNotification implements Serializable {

        /**
         * The explicit serialVersionUID keeps serialized message objects, which ride inside
         * notification intents until a receiver reads them, readable while the fields stay
         * compatible.
         */
        private static final long serialVersionUID = -2449555568391162451L;
        private static final String NOTIFICATION_KEY_TYPE = "type";
        private static final String NOTIFICATION_KEY_CAMPAIGN = "campaign";
        private static final String NOTIFICATION_KEY_TIMESTAMP = "timestamp";

        private final String mAnalyticsCampaign;
        private final Calendar mAnalyticsTimestamp;

        /**
         * Reads only the campaign and timestamp extras and does not keep the Intent; requires
         * intent.getExtras() to be non-null, which getPushNotificationFromIntent already relies on
         * when reading the type.
         */
        private PushNotification(Intent intent) {
            mAnalyticsCampaign = intent.getExtras().getString(NOTIFICATION_KEY_CAMPAIGN);
            mAnalyticsTimestamp = parseTimestampOrCurrentTime(intent.getExtras().getString(NOTIFICATION_KEY_TIMESTAMP));
        }

        public abstract MessageType getType();

        public abstract void execute(Context context);

        @Deprecated public String getAnalyticsCampaign() {
            return mAnalyticsCampaign;
        }

        public Calendar getAnalyticsTimestamp() {
            return mAnalyticsTimestamp;
        }
    }

    /**
     * Abstract subclass for types of push notifications that conform to the message format - a title and a short body
     * text.
     */
    private abstract static class MessagePushNotification extends PushNotification {

        private static final long serialVersionUID = -8841096237997606565L;
        private static final String NOTIFICATION_KEY_MESSAGE_TITLE = "message_title";
        private static final String NOTIFICATION_KEY_MESSAGE_TEXT = "message_text";
        private static final String NOTIFICATION_KEY_MESSAGE_TICKER_TEXT = "message_ticker_text";

        private final String mMessageTitle;
        private final String mMessageText;
        private final String mMessageTickerText;

        /**
         * Title, text and ticker are each optional: a missing extra leaves the field null, and
         * buildMessageNotification skips the ticker in that case.
         */
        private MessagePushNotification(Intent intent) {
            super(intent);

            mMessageTitle = intent.getExtras().getString(NOTIFICATION_KEY_MESSAGE_TITLE);
            mMessageText = intent.getExtras().getString(NOTIFICATION_KEY_MESSAGE_TEXT);
            mMessageTickerText = intent.getExtras().getString(NOTIFICATION_KEY_MESSAGE_TICKER_TEXT);
        }

        public String getMessageTitle() {
            return mMessageTitle;
        }

        public String getMessageText() {
            return mMessageText;
        }

        public String getMessageTickerText() {
            return mMessageTickerText;
        }

        @Override
        public void execute(Context context) {

            Notification notification = buildNotification(context);

            if (notification == null) {
                return;
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under one fixed id means a new message notification replaces any earlier one
            // still shown, rather than stacking beside it.
            notificationManager.notify(SDIConstants.NOTIFICATION_ID_PUSH_NOTIFICATION, notification);
            final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
            // The displayed event is sent only after notify, so if getAnalyticsTarget throws here
            // (a release list with neither key), the notification is already on screen.
            SDIAnalyticsUtil.trackEventPushNotificationMessageDisplayed(
                    getType().getName(), countryCode, getAnalyticsTarget(), getMessageTitle(), getMessageText(), getAnalyticsTimestamp()
            );
        }

        /**
         * Final so every message type builds its notification the same way; the notification's
         * PendingIntents carry this object.
         */
        public final Notification buildNotification(Context context) {
            return buildMessageNotification(context, this);
        }

        /**
         * Base open handling only tracks analytics; each subclass calls it first and then starts
         * its own screen.
         */
        public void onNotificationOpen(Context context) {
            final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
            SDIAnalyticsUtil.trackEventPushNotificationMessageOpened(
                    getType().getName(), countryCode, getAnalyticsTarget(), getMessageTitle(), getMessageText(), getAnalyticsTimestamp()
            );
        }

        /**
         * Dismissal only tracks analytics and opens nothing; it is reached through the
         * notification's delete intent.
         */
        public void onNotificationDismiss(Context context) {
            final String countryCode = SDIApplication.getApplicationModel().getPreferencesModel().getCountryCode();
            SDIAnalyticsUtil.trackEventPushNotificationMessageDismissed(
                    getType().getName(), countryCode, getAnalyticsTarget(), getMessageTitle(), getMessageText(), getAnalyticsTimestamp()
            );
        }

        /**
         * Get the analytics target used when sending data to analytics.
         *
         * @return The analytics target for this push notification.
         */
        public abstract String getAnalyticsTarget();
    }

    private static class ArtistMessagePushNotification extends MessagePushNotification {

        private static final long serialVersionUID = -3359321850628056130L;
        private static final String NOTIFICATION_KEY_ARTIST_ID = "artist_id";

        private final long mArtistId;

        private ArtistMessagePushNotification(Intent intent) {
            super(intent);
            // -1 doubles as the missing marker, so an artist id of -1 is rejected as absent.
            mArtistId = getLongExtra(intent, NOTIFICATION_KEY_ARTIST_ID, -1);

            if (mArtistId == -1) {
                throw new IllegalArgumentException("intent must contain artist id");
            }
        }

        public MessageType getType() {
            return MessageType.ARTIST_MESSAGE;
        }

        public long getArtistId() {
            return mArtistId;
        }

        @Override
        public void onNotificationOpen(Context context) {
            super.onNotificationOpen(context);

            Intent intent = SDIScreenSizeHelper.getShopArtistStartActivityIntent(context, getArtistId(), 0, null);

            // NEW_TASK is required because this runs with a broadcast receiver's Context rather
            // than an Activity; CLEAR_TOP closes activities above an existing instance of the
            // target screen in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }

        @Override
        public String getAnalyticsTarget() {
            return Long.toString(mArtistId);
        }
    }

    private static class TrackMessagePushNotification extends MessagePushNotification {

        private static final long serialVersionUID = -8944133658858533245L;
        private static final String NOTIFICATION_KEY_TRACK_ID = "track_id";
        private static final String NOTIFICATION_KEY_RELEASE_ID = "release_id";

        private final long mTrackId;
        private final long mReleaseId;

        private TrackMessagePushNotification(Intent intent) {
            super(intent);
            // Both ids are required; the track id is checked before the release id is read, so a
            // message lacking both reports the track id.
            mTrackId = getLongExtra(intent, NOTIFICATION_KEY_TRACK_ID, -1);

            if (mTrackId == -1) {
                throw new IllegalArgumentException("intent must contain track id");
            }

            mReleaseId = getLongExtra(intent, NOTIFICATION_KEY_RELEASE_ID, -1);

            if (mReleaseId == -1) {
                throw new IllegalArgumentException("intent must contain release id");
            }
        }

        public MessageType getType() {
            return MessageType.TRACK_MESSAGE;
        }

        public long getTrackId() {
            return mTrackId;
        }

        public long getReleaseId() {
            return mReleaseId;
        }

        @Override
        public void onNotificationOpen(Context context) {
            super.onNotificationOpen(context);

            SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
            activityExtras.mReleaseSdiId = getReleaseId();
            activityExtras.mTrackSdiId = getTrackId();

            Intent intent = SDIShopReleaseActivity.getStartActivityNewTaskIntent(context, activityExtras, null);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }

        @Override
        public String getAnalyticsTarget() {
            // Combined target, e.g. track 12 and release 34 give "12:34".
            return mTrackId + ":" + mReleaseId;
        }
    }

    private static class ReleaseMessagePushNotification extends MessagePushNotification {

        private static final long serialVersionUID = 8629013875610663087L;
        private static final String NOTIFICATION_KEY_RELEASE_ID = "release_id";

        private final long mReleaseId;

        private ReleaseMessagePushNotification(Intent intent) {
            super(intent);
            // -1 is the missing marker, as with the other id-based types.
            mReleaseId = getLongExtra(intent, NOTIFICATION_KEY_RELEASE_ID, -1);

            if (mReleaseId == -1) {
                throw new IllegalArgumentException("intent must contain release id");
            }
        }

        public MessageType getType() {
            return MessageType.RELEASE_MESSAGE;
        }

        public long getReleaseId() {
            return mReleaseId;
        }

        @Override
        public void onNotificationOpen(Context context) {
            super.onNotificationOpen(context);

            SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
            // Only the release id is set, unlike the track message, which also sets a track id.
            activityExtras.mReleaseSdiId = getReleaseId();

            Intent intent = SDIShopReleaseActivity.getStartActivityNewTaskIntent(context, activityExtras, null);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }

        @Override
        public String getAnalyticsTarget() {
            return Long.toString(mReleaseId);
        }
    }

    private static class ReleaseListMessagePushNotification extends MessagePushNotification {

        private static final long serialVersionUID = 7277669198334115617L;
        private static final String NOTIFICATION_KEY_EDITORIAL_KEY = "editorial_key";
        private static final String NOTIFICATION_KEY_PAGE_KEY = "page_key";
        private static final String NOTIFICATION_KEY_GENRE_KEY = "genre_key";

        /**
         * The shop home pages that can be deep linked to.
         */
        public static final String PAGE_GENRE = "genre";
        /**
         * Of these values, only genre, top_albums, top_tracks and new_releases lead to a screen on
         * open; any other page key makes buildShopHomeNotificationIntent throw.
         */
        public static final String PAGE_BESTSELLERS = "bestsellers";
        public static final String PAGE_FUTURE_RELEASES = "future_releases";
        public static final String PAGE_NEW_RELEASES = "new_releases";
        public static final String PAGE_RECOMMENDED = "recommended";
        public static final String PAGE_SALE = "sale";
        public static final String PAGE_TOP_ALBUMS = "top_albums";
        public static final String PAGE_TOP_TRACKS = "top_tracks";

        private final String mEditorialKey;
        private final String mPageKey;
        private final String mGenreKey;

        /**
         * All three keys are optional at construction; the editorial-or-page requirement is
         * checked later, in onNotificationOpen and getAnalyticsTarget.
         */
        private ReleaseListMessagePushNotification(Intent intent) {
            super(intent);
            mEditorialKey = intent.getExtras().getString(NOTIFICATION_KEY_EDITORIAL_KEY);
            mPageKey = intent.getExtras().getString(NOTIFICATION_KEY_PAGE_KEY);
            mGenreKey = intent.getExtras().getString(NOTIFICATION_KEY_GENRE_KEY);
        }

        public MessageType getType() {
            return MessageType.RELEASE_LIST_MESSAGE;
        }

        public String getEditorialKey() {
            return mEditorialKey;
        }

        public String getPageKey() {
            return mPageKey;
        }

        public String getGenreKey() {
            return mGenreKey;
        }

        @Override
        public void onNotificationOpen(Context context) {
            super.onNotificationOpen(context);

            Intent intent;

            // An editorial key wins over a page key: with editorial_key "x" and page_key "genre",
            // the editorial list opens. Page key "genre" leads to the genre screen, and any other
            // page key to the shop home screen.
            if (mEditorialKey != null) {
                intent = buildShopEditorialNotificationIntent(context);
            } else if (mPageKey != null) {
                if (mPageKey.equals(PAGE_GENRE)) {
                    intent = buildShopGenreNotificationIntent(context);
                } else {
                    intent = buildShopHomeNotificationIntent(context);
                }
            } else {
                throw new IllegalArgumentException("both editorial and page keys cannot be null");
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }

        /**
         * Builds an intent to display a shop editorial release list.
         *
         * @return The built intent.
         */
        private Intent buildShopEditorialNotificationIntent(Context context) {

            return SDIShopEditorialListActivity.getStartActivityIntent(context, getEditorialKey(), getMessageTitle());
        }

        /**
         * Builds an intent to display a shop genre release list.
         *
         * @return The built intent.
         */
        private Intent buildShopGenreNotificationIntent(Context context) {

            // A genre key that SDIGenre.getBySdiId does not find (null) falls back to the message
            // title as the screen title; the raw genre key is passed either way.
            SDIGenre genre = SDIGenre.getBySdiId(getGenreKey());

            return SDIShopGenreReleaseArtistListsActivity.getStartActivityIntent(context,
                    genre != null ? genre.getName() : getMessageTitle(), getGenreKey());
        }

        /**
         * Builds an intent to display a shop home list.
         *
         * @return The built intent.
         */
        private Intent buildShopHomeNotificationIntent(Context context) {
            String pageKey = getPageKey();

            if (pageKey == null) {
                throw new IllegalStateException("page key cannot be null");
            }

            String page;
            // Maps the accepted page keys to the "extra_initial_page" value, e.g. "top_tracks"
            // yields "top_tracks". A key such as "sale" throws IllegalStateException, which the
            // open receiver catches and logs, so no screen opens.
            if (pageKey.equals(PAGE_TOP_ALBUMS)) {
                page = "top_albums";
            } else if (pageKey.equals(PAGE_TOP_TRACKS)) {
                page = "top_tracks";
            } else if (pageKey.equals(PAGE_NEW_RELEASES)) {
                page = "new_releases";
            } else {
                throw new IllegalStateException("unknown page key: " + pageKey);
            }

            // The shop home intent comes from the runtime config, and the chosen page is added on
            // top as an extra.
            Intent intent = SDIApplication.getRuntimeConfig().getNavigateToShopHomeIntent(context, false, null);
            intent.putExtra("extra_initial_page", page);

            return intent;
        }

        @Override
        public String getAnalyticsTarget() {
            String target;

            // Same precedence as onNotificationOpen: the editorial key, then the genre key for the
            // genre page, else the page key itself. For example, page "genre" with genre_key "g"
            // reports "g", and it reports null if no genre key was sent.
            if (mEditorialKey != null) {
                target = mEditorialKey;
            } else if (mPageKey != null) {
                if (mPageKey.equals(PAGE_GENRE)) {
                    target = mGenreKey;
                } else {
                    target = mPageKey;
                }
            } else {
                throw new IllegalArgumentException("both editorial and page keys cannot be null");
            }

            return target;
        }
    }

    private static class SearchMessagePushNotification extends MessagePushNotification {

        private static final long serialVersionUID = -6625513058342212640L;
        private static final String NOTIFICATION_KEY_QUERY_STRING = "query_string";

        private final String mQueryString;

        private SearchMessagePushNotification(Intent intent) {
            super(intent);
            // The query may be null; it is passed on unchecked to the search screen and used as
            // the analytics target.
            mQueryString = intent.getExtras().getString(NOTIFICATION_KEY_QUERY_STRING);
        }

        public MessageType getType() {
            return MessageType.SEARCH_MESSAGE;
        }

        public String getQueryString() {
            return mQueryString;
        }

        @Override
        public void onNotificationOpen(Context context) {
            super.onNotificationOpen(context);

            Intent intent = SDIShopSearchActivity.getStartActivityIntent(context, getQueryString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        @Override
        public String getAnalyticsTarget() {
            return mQueryString;
        }
    }

    /**
     * Not a message type: it posts no notification and has no open or dismiss handling.
     */
    private static class LockerSyncPushNotification extends PushNotification {

        private static final long serialVersionUID = -7096203643293664379L;

        private LockerSyncPushNotification(Intent intent) {
            super(intent);
        }

        public MessageType getType() {
            return MessageType.LOCKER_SYNC;
        }

        @Override
        public void execute(Context context) {
            // Starts a locker track sync through the data hub instead of showing anything to the
            // user.
            SDIApplication.getDataHub().syncLockerTracks(false);
        }
    }

    private static class PlaylistSyncPushNotification extends PushNotification {

        private static final long serialVersionUID = 9054454968161145982L;

        private PlaylistSyncPushNotification(Intent intent) {
            super(intent);
        }

        public MessageType getType() {
            return MessageType.PLAYLIST_SYNC;
        }

        @Override
        public void execute(Context context) {
        }
    }

    /**
     * Target of the notification's content intent. The cast assumes the extra holds a
     * MessagePushNotification; any exception, including a missing extra, a failed cast or a
     * failing screen start, is logged so the receiver itself never throws.
     */
    public static class MessagePushNotificationOpenBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                MessagePushNotification pushNotification =
                        (MessagePushNotification) intent.getExtras().getSerializable(PUSH_NOTIFICATION);
                pushNotification.onNotificationOpen(context);
            } catch (Exception e) {
                JSALogUtil.e("error handling push notification open", e);
            }
        }
    }

    /**
     * Target of the notification's delete intent, fired when the user clears the notification;
     * failures are logged in the same way.
     */
    public static class MessagePushNotificationDismissBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                MessagePushNotification pushNotification =
                        (MessagePushNotification) intent.getExtras().getSerializable(PUSH_NOTIFICATION);
                pushNotification.onNotificationDismiss(context);
            } catch (Exception e) {
                JSALogUtil.e("error handling push notification dismissal", e);
            }
        }
    }

    /**
     * Each name is the wire value matched against the intent's "type" extra and the label sent
     * with analytics events, so changing one stops that type from being recognised.
     */
    public enum MessageType {

        ARTIST_MESSAGE("artist_message"),
        TRACK_MESSAGE("track_message"),
        RELEASE_MESSAGE("release_message"),
        RELEASE_LIST_MESSAGE("release_list_message"),
        SEARCH_MESSAGE("search_message"),
        LOCKER_SYNC("locker_sync"),
        PLAYLIST_SYNC("playlist_sync");

        private final String mName;

        private MessageType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Process the lower level intent for push notifications (messages, locker sync, etc.) and returns an object
     * representing an instance of a push notification, with details of the behaviour required.
     *
     * @return Push notification details.
     */
    private static PushNotification getPushNotificationFromIntent(Intent intent) {

        // Same key as NOTIFICATION_KEY_TYPE. Extras are dereferenced directly, so an Intent with
        // no extras fails here with a NullPointerException rather than IllegalArgumentException.
        String messageType = intent.getExtras().getString("type");

        if (messageType == null) {
            throw new IllegalArgumentException("message type cannot be null");
        }

        // Exact, case-sensitive match against each MessageType name in turn; the chosen
        // constructor may still throw when a required id is missing.
        if (messageType.equals(MessageType.ARTIST_MESSAGE.getName())) {
            return new ArtistMessagePushNotification(intent);
        } else if (messageType.equals(MessageType.TRACK_MESSAGE.getName())) {
            return new TrackMessagePushNotification(intent);
        } else if (messageType.equals(MessageType.RELEASE_MESSAGE.getName())) {
            return new ReleaseMessagePushNotification(intent);
        } else if (messageType.equals(MessageType.RELEASE_LIST_MESSAGE.getName())) {
            return new ReleaseListMessagePushNotification(intent);
        } else if (messageType.equals(MessageType.SEARCH_MESSAGE.getName())) {
            return new SearchMessagePushNotification(intent);
        } else if (messageType.equals(MessageType.LOCKER_SYNC.getName())) {
            return new LockerSyncPushNotification(intent);
        } else if (messageType.equals(MessageType.PLAYLIST_SYNC.getName())) {
            return new PlaylistSyncPushNotification(intent);
        } else {
            throw new IllegalArgumentException("unknown message type: " + messageType);
        }
    }

    private static Notification buildMessageNotification(Context context, MessagePushNotification message) {

        // Set up intent for when notification is opened
        Intent mainIntent = new Intent(SDIApplication.getApplication().getApplicationContext(),
                MessagePushNotificationOpenBroadcastReceiver.class);
        // The whole message object is serialized into the open intent, so the receiver can rebuild
        // the analytics data and target without the original push Intent.
        mainIntent.putExtra(PUSH_NOTIFICATION, message);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                SDIApplication.getApplication().getApplicationContext(), "uk.co.braratra.android.info_notification"
        );

        // FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent before this one is
        // created, so the notification carries the latest message. The open and delete intents
        // target different receivers, so sharing request code 0 does not make them match each
        // other.
        notificationBuilder.setContentIntent(PendingIntent.getBroadcast(
                SDIApplication.getApplication().getApplicationContext(), 0, mainIntent,
                PendingIntent.FLAG_CANCEL_CURRENT));
        // Blinks the LED with 100 ms on and 10000 ms off where the device supports it.
        notificationBuilder.setLights(0xff002399, 100, 10000);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_now_playing);

        // Resolves the theme attribute to a color resource id, then loads that color from the
        // application context's resources.
        notificationBuilder.setColor(SDIApplication.getApplication().getApplicationContext().getResources().getColor(
                JSAResourceUtil.resolveThemeAttribute(
                        SDIApplication.getApplication().getApplicationContext(), R.attr.sdi_notification_highlight_color
                ).resourceId
        ));

        // Tapping removes the notification; the open receiver still fires through the content
        // intent.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(message.getMessageTitle());
        notificationBuilder.setContentText(message.getMessageText());

        if (message.getMessageTickerText() != null) {
            // Ticker text is displayed in the status bar when a new notification arrives
            notificationBuilder.setTicker(message.getMessageTickerText());
        }

        // Set up delete intent
        Intent deleteIntent = new Intent(
                SDIApplication.getApplication().getApplicationContext(),
                MessagePushNotificationDismissBroadcastReceiver.class
        );
        // Same serialized message as in the open intent, so a dismissal reports the same analytics
        // fields.
        deleteIntent.putExtra(PUSH_NOTIFICATION, message);
        notificationBuilder.setDeleteIntent(
                PendingIntent.getBroadcast(
                        SDIApplication.getApplication().getApplicationContext(),
                        0,
                        deleteIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                )
        );

        return notificationBuilder.getNotification();
    }

    /**
     * Accepts the value as a long extra or as a decimal string. Example: "artist_id" sent as the
     * string "42" makes getLong return the default -1, so the string path parses 42, while "abc"
     * is logged and gives the default. A real long equal to the default also falls through to the
     * string lookup, and the result is still the default.
     */
    private static long getLongExtra(Intent intent, String name, long defaultValue) {

        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }

        Bundle extras = intent.getExtras();

        // No extras at all means every key counts as missing.
        if (extras == null) {
            return defaultValue;
        }

        try {
            long longValue = extras.getLong(name, defaultValue);

            if (longValue != defaultValue) {
                return longValue;
            }
        } catch (ClassCastException e) {
            JSALogUtil.e("error parsing long value from key: " + name, e);
        }

        // Fall back to the value being delivered as a string
        String stringValue = extras.getString(name);

        if (stringValue == null) {
            return defaultValue;
        }

        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            JSALogUtil.e("error parsing long value from string: " + stringValue + " from key: " + name, e);
            return defaultValue;
        }
    }

    /**
     * Reads the value only as a string: "true" in any letter case gives true, and any other
     * non-null string gives false; a missing key or missing extras give the default.
     */
    private static boolean getBooleanExtra(Intent intent, String name, boolean defaultValue) {

        if (intent == null) {
            throw new IllegalArgumentException("intent cannot be null");
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            return defaultValue;
        }

        String stringValue = extras.getString(name);

        if (stringValue == null) {
            return defaultValue;
        }

        try {
            return Boolean.parseBoolean(stringValue);
        } catch (NumberFormatException e) {
            JSALogUtil.e("error parsing boolean value: " + stringValue + " from key: " + name, e);
            return defaultValue;
        }
    }

    /**
     * Turns any exception from execute into a FAILURE_UNKNOWN result. The toast call runs whatever
     * the debugging flag is, while the stack trace is logged only when debugging.
     */
    @Override
    public Result handleException(Bundle params, Exception exception, JSAStoppableProcess processController) {
        final boolean isDebug = SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(getContext(), "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
        if (isDebug) JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        return new Result(ResultCode.FAILURE_UNKNOWN);
    }

    /**
     * Returns a Calendar in the default time zone and locale, set to what
     * SDIDateUtil.decodeIsoDateTime returns for the string, with the current time passed as its
     * second argument.
     */
    private static Calendar parseTimestampOrCurrentTime(String timestampString) {
        Calendar calendar = Calendar.getInstance();
        Date date = SDIDateUtil.decodeIsoDateTime(timestampString, new Date());
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Meta-information about the outcome of calling this class.
     */
    public static final class Result {
        /**
         * One of the ResultCode constants; test it with ResultCode.isSuccess.
         */
        private final int mResultCode;

        /**
         * Private, so only this job can create results.
         */
        private Result(int resultCode) {
            mResultCode = resultCode;
        }

        public int getResultCode() {
            return mResultCode;
        }
    }
}
