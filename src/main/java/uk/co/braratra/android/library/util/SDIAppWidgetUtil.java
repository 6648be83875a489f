package uk.co.braratra.android.library.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.appwidget.SDIAppWidget;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIDownloadImageJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIAppWidgetUtil {

	/**
     * Player model properties whose changes require the widget to be updated
     */
	private final static String[] EVENTS = new String[]{
		"player_state",
		"current_track_item",
		"current_play_queue_count"
	};

    /**
     * Update the App Widget
     * @param context The current context
     * @param applicationModel
     */
	public static void updateAppWidget(Context context, SDIApplicationModel applicationModel) {
		RemoteViews remoteViews = getRemoteViewsForWidget(context, applicationModel);
        // Null means no widget instances are placed, so nothing is loaded or pushed.
        if (remoteViews == null) return;

        // Pick Model
        SDIPlayerModel playerModel = applicationModel.getPlayerModel();
        SDIPlayableItem playableItem = playerModel.getCurrentTrackItem();

        // Release image
        int coverSizePixels = SDICoverHelper.getReleaseImageSizeBiggerThanHeightInDips(context, (int) JSADimensionUtil.getListPreferredItemHeightDips(context));

        // Attempt to get the image
        SDIImageLoader imageLoader = SDIApplication.getImageLoader();
        // The ImageView is a throwaway target; the real widget update comes from
        // sImageLoadCompleteHandler once the image loads.
        boolean imagedDisplayed = playableItem != null &&
			imageLoader.displayImage(
				playableItem.getCoverUrl(coverSizePixels),
				new ImageView(context),
				playableItem.getExternalReleaseId(),
				playableItem.getTrackType(),
				coverSizePixels,
				1,
				sImageLoadCompleteHandler
			);

		// Resource id for our themes default player background
		TypedValue typedValueApplicationPlayerBackground = JSAResourceUtil.resolveThemeAttribute(
			context,
			R.attr.sdi_application_player_background_small
		);

        // Set default a player background
		if (!imagedDisplayed) remoteViews.setImageViewResource(R.id.cover_imageview, typedValueApplicationPlayerBackground.resourceId);

        // Perform the update
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Updates every instance of SDIAppWidget with the same views.
        appWidgetManager.updateAppWidget(new ComponentName(context, SDIAppWidget.class), remoteViews);
	}

	/**
	 * Update View with just the Cover
	 * @param context The current context
	 * @param applicationModel
	 * @param coverBitmap
     */
	private static void updateAppWidgetAlbumArt(Context context, SDIApplicationModel applicationModel, Bitmap coverBitmap) {
		RemoteViews remoteViews = getRemoteViewsForWidget(context, applicationModel);
		if (remoteViews == null) return;

		// Resource id for our themes default player background
		TypedValue typedValueApplicationPlayerBackground = JSAResourceUtil.resolveThemeAttribute(
			context, 
			R.attr.sdi_application_player_background_small
		);

		// Set the cover bitmap
		if (coverBitmap != null) {
			remoteViews.setImageViewBitmap(R.id.cover_imageview, coverBitmap);
		}
		// No cover, fallback to my placeholder
		else {
			remoteViews.setImageViewResource(R.id.cover_imageview, typedValueApplicationPlayerBackground.resourceId);
		}

		// Perform the update
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(new ComponentName(context, SDIAppWidget.class), remoteViews);
	}

	/**
	 * Get {@link RemoteViews} for the widget
	 * @param context The current context
	 * @param applicationModel
     */
	private static RemoteViews getRemoteViewsForWidget(Context context, SDIApplicationModel applicationModel) {
		// Pick Model
		SDIPlayerModel playerModel = applicationModel.getPlayerModel();
		SDIPlayableItem playableItem = playerModel.getCurrentTrackItem();

		// App Widget Manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Remote view
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		// Anything to update?
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SDIAppWidget.class));
		// The views are built before this check, but returning null here lets callers skip all
		// further work when no widget is placed.
		if (widgetIds.length <= 0) return null;

		// Setup the visibility of the media ui buttons
		int viewVisibility = playerModel.getCurrentPlayQueueCount() != 0 ? View.VISIBLE : View.GONE;
		remoteViews.setViewVisibility(R.id.pause_play_imagebutton,	viewVisibility);
		remoteViews.setViewVisibility(R.id.next_imagebutton, viewVisibility);
		remoteViews.setViewVisibility(R.id.previous_imagebutton, viewVisibility);

		// Play / Pause button
		int playPauseResId = playerModel.getPlayerState().isPlayingOrPreparingToPlay() ?
			JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_pause).resourceId :
			JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_play).resourceId;
		remoteViews.setImageViewResource(R.id.pause_play_imagebutton, playPauseResId);

		// Selectable item background
		TypedValue typedValueBackground = JSAResourceUtil.resolveThemeAttribute(
			context, 
			uk.co.braratra.android.library.R.attr.selectableItemBackground
		);
		// RemoteViews can only call allowed setters by name, so the background and image resources
		// go through setInt with the method name.
		remoteViews.setInt(R.id.pause_play_imagebutton, "setBackgroundResource", typedValueBackground.resourceId);

		// Next
		remoteViews.setInt(
			R.id.next_imagebutton,
			"setImageResource",
			JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_next).resourceId
		);
		remoteViews.setInt(R.id.next_imagebutton, "setBackgroundResource", typedValueBackground.resourceId);

		// Previous
		remoteViews.setInt(
			R.id.previous_imagebutton,
			"setImageResource",
			JSAResourceUtil.resolveThemeAttribute(context, R.attr.sdi_notification_player_previous).resourceId
		);
		remoteViews.setInt(R.id.previous_imagebutton, "setBackgroundResource", typedValueBackground.resourceId);

		// Track title
		CharSequence trackTitle = playableItem != null ? playableItem.getTrackTitleUserFormatted() : context.getString(R.string.app_name);
		remoteViews.setTextViewText(R.id.track_title_textview, trackTitle);

		// Artist name
		CharSequence artistName = playableItem != null ? playableItem.getArtistNamesUserFormatted() : context.getString(R.string.unknown_artist_name);
		remoteViews.setTextViewText(R.id.track_artist_name_textview, artistName);
		remoteViews.setViewVisibility(R.id.track_artist_name_textview, playableItem != null ? View.VISIBLE : View.INVISIBLE);

		// Play / Pause button action
		PendingIntent playPausePendingIntent = SDIPlayerService.buildExternalActionPendingIntent(
			context, "external_toggle_start_pause_player", "home_screen_widget", 0
		);
		remoteViews.setOnClickPendingIntent(R.id.pause_play_imagebutton, playPausePendingIntent);

		// Next button action
		PendingIntent nextPendingIntent = SDIPlayerService.buildExternalActionPendingIntent(
			context, "external_go_next_track", "home_screen_widget", 0
		);
		remoteViews.setOnClickPendingIntent(R.id.next_imagebutton, nextPendingIntent);

		// Previous button action
		PendingIntent previousPendingIntent = SDIPlayerService.buildExternalActionPendingIntent(
			context, "external_go_previous_or_restart_track", "home_screen_widget", 0
		);
		remoteViews.setOnClickPendingIntent(R.id.previous_imagebutton, previousPendingIntent);

		// Track info area click action
		Intent navigateToHomeIntent = SDIApplication.getRuntimeConfig().getNavigateToShopHomeIntent(context, false, null);
		// With tracks queued, tapping the track info opens the player; otherwise it opens the shop
		// home.
		if (playerModel.getCurrentPlayQueueCount() != 0) {
			navigateToHomeIntent = SDIMusicPlayerActivity.getStartActivityClearTopIntent(context, applicationModel);
		}
		// setFlags replaces any flags the intent already had with just FLAG_ACTIVITY_CLEAR_TOP.
		navigateToHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 4 with flags 0 means a later call reuses the existing pending intent and
		// keeps its old extras.
		PendingIntent trackInfoPendingIntent = PendingIntent.getActivity(context, 4, navigateToHomeIntent, 0);

		// Track info area
		remoteViews.setOnClickPendingIntent(R.id.track_info_layout, trackInfoPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.track_title_textview, trackInfoPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.track_release_textview, trackInfoPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.track_artist_name_textview, trackInfoPendingIntent);

		return remoteViews;
	}

	/**
     * Cover image download progress job
     */
    private static final SDIImageLoader.OnImageLoadCompleteHandler sImageLoadCompleteHandler = new SDIImageLoader.OnImageLoadCompleteHandler() {
	    @Override
	    public void onImageLoadComplete(SDIDownloadImageJob.JobItem jobItem, Object uniqueId, Bitmap bitmap, boolean isCached) {
			SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();

			// External release id
			// Might have moved on to a different track
			SDIPlayableItem playableItem = applicationModel
				.getPlayerModel()
				.getCurrentTrackItem();
			// The load may finish after the track changed; only a cover for the current release is
			// applied, so a stale image never replaces the new one.
			if (playableItem == null || playableItem.getExternalReleaseId() != jobItem.mSdiId) return;

		    // Update with just the cover
		    updateAppWidgetAlbumArt(SDIApplication.getApplication(), SDIApplication.getApplicationModel(), bitmap);
	    }
    };

	/**
     * Will update the app widget
     */
	@SuppressWarnings("WeakerAccess")
	public static class WidgetUpdateListener implements JSAOnEventListener<JSAPropertyChangeEvent> {
		/**
         * The application model that is being listened to for changes
         */
		private final SDIApplicationModel mModel;

        /**
         * Constructor
         * @param model The application model to listen to for changes
         */
		public WidgetUpdateListener(SDIApplicationModel model) {
			// The listener holds the model for its whole life, and each update reads the current
			// track from it.
			mModel = model;
		}

        /**
         * Callback for changes relevant to the widget
         * @param event
         */
		@Override
		public void onEvent(JSAPropertyChangeEvent event) {
			// Only the properties in EVENTS trigger a rebuild, so other model changes never touch
			// the widget.
			if (!JSAArrayUtil.contains(EVENTS, event.getPropertyName())) return;
			SDIAppWidgetUtil.updateAppWidget(SDIApplication.getApplication(), mModel);
		}
	}

}
