/*
 * Builds the RemoteViews for the player notification in its collapsed and expanded forms, and
 * registers the app's notification channels on Android 8 and above. Both public getters resolve a
 * theme attribute to a layout resource id and pass it to the private builder. The builder compares
 * that id with the expanded-layout attribute to decide whether to fill the release-title row. It
 * reads the player state, the current item and the cast manager's connection to set icons, texts,
 * visibility and button actions, and each button sends a named external action to
 * SDIPlayerService.
 */
package uk.co.braratra.android.library.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIAppNotificationUtil {

    /**
     * Notification channel ids
     */
	public final static String PLAYER_NOTIFICATION_ID = "uk.co.braratra.android.player_notification";
	/**
	 * Each id string must match the one passed to NotificationChannel in
	 * createNotificationChannels, because notifications posted with an unregistered channel id are
	 * not shown on Android 8 and above.
	 */
	public final static String DOWNLOADS_NOTIFICATION_ID = "uk.co.braratra.android.downloads_notification";
	public final static String TRANSFER_NOTIFICATION_ID = "uk.co.braratra.android.transfer_notification";
	public final static String INFO_NOTIFICATION_ID = "uk.co.braratra.android.info_notification";

	/**
	 * Gets the {@link RemoteViews} that represent the layout of the collapsed mode of the player notification.
	 *
	 * @return Returns the {@link RemoteViews}
	 */
	public static RemoteViews getCollapsedRemoteViewsForPlayerNotification(Context context, SDIPlayableItem playableItem, SDIRemoteMediaPlayer.State playerState, VideoCastManager videoCastManager) {
		// The collapsed layout comes from the theme, so each theme can supply its own layout. The
		// builder treats any id other than the expanded attribute's id as collapsed.
		TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_layout_player);
		return getRemoteViewsForPlayerNotification(context, playableItem, playerState, typedValue.resourceId, videoCastManager);
	}

	/**
	 * Gets the {@link RemoteViews} that represent the layout of the expanded mode of the player notification.
	 *
	 * @return Returns the {@link RemoteViews}
	 */
	public static RemoteViews getExpandedRemoteViewsForPlayerNotification(Context context, SDIPlayableItem playableItem, SDIRemoteMediaPlayer.State playerState, VideoCastManager videoCastManager) {
		// The builder resolves this same attribute again and compares ids, so passing this layout
		// is what turns on the release-title section.
		TypedValue typedValue = JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_layout_player_expanded);
		return getRemoteViewsForPlayerNotification(context, playableItem, playerState, typedValue.resourceId, videoCastManager);
	}

	/**
	 * Gets the {@link RemoteViews} that represent the layout of the player notification.
	 *
	 * @param context - The {@link Context} for access resources from the package manager
	 * @param playerState - The state of the player
	 * @param layoutResId - The resource id of the layout of the notification
	 * @return Returns the {@link RemoteViews}
	 */
	private static RemoteViews getRemoteViewsForPlayerNotification(Context context, SDIPlayableItem playableItem, SDIRemoteMediaPlayer.State playerState, int layoutResId, VideoCastManager videoCastManager) {
		// Is this expanded or collapsed
		boolean isExpanded = layoutResId == JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_layout_player_expanded).resourceId;

		// Create the remote views
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutResId);

		// Is the item being cast to the chromecast from this device
		String senderDeviceId = SDIChromecastMediaPlayer.getChromecastSenderDeviceId("", videoCastManager);
		// The check short-circuits, so the sender id is only compared with this device's id once
		// the manager exists and is connected. Casting started from another device therefore
		// counts as not casting from here.
		boolean castingFromThisDevice = videoCastManager != null && videoCastManager.isConnected()
				&& senderDeviceId.equals(JSADeviceUtil.getDeviceId(context));

		// Setup the visibility of the media ui buttons
		remoteViews.setViewVisibility(R.id.pause_play_imagebutton, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.next_imagebutton, View.VISIBLE);
		// Previous is hidden only in the collapsed layout while this device is casting. For
		// example, casting and collapsed gives GONE, casting and expanded gives VISIBLE, and not
		// casting gives VISIBLE.
		remoteViews.setViewVisibility(R.id.previous_imagebutton, castingFromThisDevice && !isExpanded ? View.GONE : View.VISIBLE);

		// Only show divider for Pre-Lollipop as it is doing a manual job for how Lollipop does naturally
		remoteViews.setViewVisibility(R.id.divider, JSADeviceUtil.isLollipop() ? View.GONE : View.VISIBLE);

		// Pause or play a song
		int buttonPlayResId = !playerState.isPlaying() && !playerState.isPreparingToPlay() ?
							  JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_play).resourceId :
							  JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_pause).resourceId;
		// Preparing counts as playing here, so the pause icon already shows while a track is
		// buffering. Play shows only when the player is neither playing nor preparing.
		remoteViews.setImageViewResource(R.id.pause_play_imagebutton, buttonPlayResId);

		// Playlist next
		remoteViews.setImageViewResource(R.id.next_imagebutton, JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_next).resourceId);

		// Playlist previous
		remoteViews.setImageViewResource(R.id.previous_imagebutton, JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_previous).resourceId);

		// Cancel
		remoteViews.setImageViewResource(R.id.close_imagebutton, JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_close).resourceId);

		// Track title
		CharSequence trackTitle = playableItem != null ? playableItem.getTrackTitleUserFormatted() : context.getString(R.string.app_name);
		// With no current item, the title row shows the app name instead of being left empty.
		remoteViews.setTextViewText(R.id.track_title_textview, trackTitle);

		// Artist name
		CharSequence artistName = null;
		// Both branches below overwrite these initial values.
		int artistNameViewVisibility = View.VISIBLE;
		if (videoCastManager != null && videoCastManager.isConnected()) {
			// While connected to a cast device, the artist row shows the casting-to-device text
			// rather than the artist. With no item the text is null and the row is INVISIBLE,
			// which keeps its space in the layout, unlike GONE.
			artistName = playableItem != null ? context.getString(R.string.ccl_casting_to_device, videoCastManager.getDeviceName()) : null;
			artistNameViewVisibility = playableItem != null ? View.VISIBLE : View.INVISIBLE;
		}
		else {
			// With no item, the unknown-artist text is set but the row is still INVISIBLE, so that
			// fallback text is never visible.
			artistName = playableItem != null ? playableItem.getArtistNamesUserFormatted() : context.getString(R.string.unknown_artist_name);
			artistNameViewVisibility = playableItem != null ? View.VISIBLE : View.INVISIBLE;
		}
		remoteViews.setTextViewText(R.id.track_artist_name_textview, artistName);
		remoteViews.setViewVisibility(R.id.track_artist_name_textview, artistNameViewVisibility);

		// Pause and play button action
		PendingIntent playPausePendingIntent = SDIPlayerService.buildExternalActionPendingIntent(context, "external_toggle_start_pause_player", PendingIntent.FLAG_UPDATE_CURRENT);
		// Each button gets a PendingIntent keyed by an action string that the player service
		// handles. FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras
		// instead of keeping stale ones.
		remoteViews.setOnClickPendingIntent(R.id.pause_play_imagebutton, playPausePendingIntent);

		// Next playlist track button action
		PendingIntent skipNextPendingIntent = SDIPlayerService.buildExternalActionPendingIntent(context, "external_go_next_track", PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.next_imagebutton, skipNextPendingIntent);

		// Previous playlist track button action
		PendingIntent skipPreviousPendingIntent = SDIPlayerService.buildExternalActionPendingIntent(context, "external_go_previous_or_restart_track", PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.previous_imagebutton, skipPreviousPendingIntent);

		// Cancel button
		PendingIntent actionStopPendingIntent = SDIPlayerService.buildExternalActionPendingIntent(context, "external_stop_player", PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.close_imagebutton, actionStopPendingIntent);

		// Only the expanded layout has the release-title row, so the collapsed layout skips these
		// updates entirely.
		if (isExpanded) {
			// Release Title
			if (videoCastManager != null && videoCastManager.isConnected()) {
				// While casting, the artist row already holds the casting text, so the artist
				// names move into the release-title row.
				CharSequence contentTitle = playableItem != null ? playableItem.getArtistNamesUserFormatted() : context.getString(R.string.unknown_artist_name);
				remoteViews.setTextViewText(R.id.release_title_textview, contentTitle);
				remoteViews.setViewVisibility(R.id.release_title_textview, playableItem != null ? View.VISIBLE : View.INVISIBLE);
			}
			else {
				// With no item, the text is null and the row is hidden, but it stays INVISIBLE so
				// the expanded layout keeps its height.
				CharSequence contentTitle = playableItem != null ? playableItem.getReleaseTitleUserFormatted() : null;
				remoteViews.setTextViewText(R.id.release_title_textview, contentTitle);
				remoteViews.setViewVisibility(R.id.release_title_textview, playableItem != null ? View.VISIBLE : View.INVISIBLE);
			}
		}

		return remoteViews;
	}

	/**
	 * Create notification channels for Android 8 and above
	 *
	 * @param context context required to register channels
	 */
	public static void createNotificationChannels(Context context) {
		// Notification channels only exist from API 26. On older versions this method does
		// nothing, and notifications there ignore the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> notificationChannels = new ArrayList<>();

			// Player
			String playerName = context.getString(R.string.player_notification_name);
			String playerDescription = context.getString(R.string.player_notification_description);
			NotificationChannel playerNotificationChannel =
					new NotificationChannel(PLAYER_NOTIFICATION_ID, playerName, NotificationManager.IMPORTANCE_HIGH);
			playerNotificationChannel.setDescription(playerDescription);
			// Every channel is created with IMPORTANCE_HIGH. The name and description come from
			// string resources, so they follow the device language.
			notificationChannels.add(playerNotificationChannel);

			// Downloading
			String downloadingName = context.getString(R.string.downloads_notification_name);
			String downloadingDescription = context.getString(R.string.downloads_notification_description);
			NotificationChannel downloadingNotificationChannel =
					new NotificationChannel(DOWNLOADS_NOTIFICATION_ID, downloadingName, NotificationManager.IMPORTANCE_HIGH);
			downloadingNotificationChannel.setDescription(downloadingDescription);
			notificationChannels.add(downloadingNotificationChannel);

			// Transfer
			String transferName = context.getString(R.string.transfer_notification_name);
			String transferDescription = context.getString(R.string.transfer_notification_description);
			NotificationChannel transferNotificationChannel =
					new NotificationChannel(TRANSFER_NOTIFICATION_ID, transferName, NotificationManager.IMPORTANCE_HIGH);
			transferNotificationChannel.setDescription(transferDescription);
			notificationChannels.add(transferNotificationChannel);

			// Info
			String infoName = context.getString(R.string.info_notification_name);
			String infoDescription = context.getString(R.string.info_notification_description);
			NotificationChannel infoNotificationChannel =
					new NotificationChannel(INFO_NOTIFICATION_ID, infoName, NotificationManager.IMPORTANCE_HIGH);
			infoNotificationChannel.setDescription(infoDescription);
			notificationChannels.add(infoNotificationChannel);

			// All four channels are registered in one call. Calling this again with the same ids
			// only updates their names and descriptions. The importance cannot be changed once a
			// channel exists, so a new importance level needs a new channel id.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannels(notificationChannels);
		}
	}
}
