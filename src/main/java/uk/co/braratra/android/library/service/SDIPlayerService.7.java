package uk.co.braratra.android.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.support.v4.app.NotificationCompat;
import android.support.v7.media.MediaRouter;
import android.widget.RemoteViews;

import com.android.volley.VolleyUtil;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIScrobble;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.media.SDIOneShotMediaScanner;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.player.SDIMediaButtonHelper;
import uk.co.braratra.android.library.player.SDIRemoteControlClientCompat;
import uk.co.braratra.android.library.player.SDIRemoteControlHelper;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.chromecast.SDIChromecastMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPreviewPlayableItem;
import uk.co.braratra.android.library.util.SDIAppNotificationUtil;

public class SDIPlayerService extends JSASingleThreadedService implements
        SDIAudioFocusHelper.AudioFocusable,
        JSABroadcastReceiver,
        SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData>,
        JSAOnEventListener<JSAPropertyChangeEvent> {

    /* internal assets */
    private enum AudioFocus {
        NO_FOCUS_NO_DUCK, // we don't have audio focus, and can't duck
        NO_FOCUS_CAN_DUCK, // we don't have focus, but can play at a low volume ("ducking")
        FOCUSED   // we have full audio focus
    }

    private enum NotificationState {
        NOT_DISPLAYED,
        DISPLAYED,
    }

    @Inject
    VideoCastManager mVideoCastManager;

    /* play queue */
    private final List<SDIPlayableItem> mPlayQueue = new ArrayList<SDIPlayableItem>();
    /* renovation map */
    private final Map<Long, SDIPlayableItem> mLockerTrackRenovationMap = new HashMap<Long, SDIPlayableItem>();
    /* locks */
    private final Object mLockerTrackRenovationLock = new Object();
    /* audio focus */
    private AudioFocus mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    /* notification */
    private NotificationState mNotificationState = NotificationState.NOT_DISPLAYED;
    /* media router */
    private final MediaRouter mMediaRouter;

    /* remote media player */
    protected SDIRemoteMediaPlayer<SDIPlayableItem, SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;

    /* assets */
    private final AudioManager mAudioManager;
    private final ComponentName mMediaButtonBroadcastReceiver;
    private final SDIRemoteControlClientCompat mRemoteControlClient;
    private final SDIAudioFocusHelper mAudioFocusHelper;
    private final NetworkImagePackage mPlayerNotificationNetworkImagePackage;
    private final ClonedNetworkImagePackage mRemoteControlNetworkImagePackage;
    private final int mPlayerNotificationNetworkImageSize;
    private final int mRemoteControlNetworkImageSize;
    /* audio focus - records for resume */
    private long mLostAudioFocusTime;
    private boolean mPlayingWhenAudioFocusLost; // resume playback when audio focus is regained
    protected void updatePlayerNotification() {
        assertServiceThread();
        boolean applicationVisible = SDIApplication.getApplication().isApplicationVisible();
        SDIPlayableItem playableItem = getCurrentTrackItem();
        boolean jellyBean = JSADeviceUtil.isJellyBean();
        SDIRemoteMediaPlayer.State mediaPlayerState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        // No notification is shown when there is no current item, or when the app is visible and
        // playback is local (a Chromecast player keeps it even while visible), or when nothing is
        // playing and no notification is up yet. A notification already shown stays up through
        // pause.
        if (playableItem == null
                || (applicationVisible && !(mRemoteMediaPlayer instanceof SDIChromecastMediaPlayer))
                || (!mediaPlayerState.isPlaying() && mNotificationState.equals(NotificationState.NOT_DISPLAYED))) {
            cancelPlayerNotification();
            return;
        }
        RemoteViews collapsedRemoteViews = SDIAppNotificationUtil.getCollapsedRemoteViewsForPlayerNotification(
                this,
                playableItem,
                mediaPlayerState,
                mVideoCastManager);
        RemoteViews expandedRemoteViews = null;
        if (jellyBean) {
            expandedRemoteViews = SDIAppNotificationUtil.getExpandedRemoteViewsForPlayerNotification(
                    this,
                    playableItem,
                    mediaPlayerState,
                    mVideoCastManager);
        }
        /* image */
        int size = mPlayerNotificationNetworkImageSize;
        String imageUrl = SDIVolleyImageLoaderUtil.getReleaseRequestUrl(playableItem, size, size);
        if (imageUrl == null) {
            mPlayerNotificationNetworkImagePackage.clearImageUrl();
        }
        else {
            mPlayerNotificationNetworkImagePackage.setImageUrl(
                    imageUrl,
                    SDIApplication.getVolleyImageLoader(),
                    new VolleyUtil.SimpleImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap imageBitmap = response.getBitmap();
                            if (imageBitmap != null) {
                                // The image listener may fire off the service thread, and it fires
                                // again once the bitmap arrives, so the rebuild is posted back to
                                // the service thread. A null bitmap (request still pending)
                                // triggers nothing, which avoids a rebuild loop.
                                SDIPlayerService.this.runOnServiceThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePlayerNotification();
                                    }
                                });
                            }
                        }
                    },
                    size,
                    size);
        }
        // On the first call the bitmap may still be null while the image loads; the notification
        // is then built without cover art and rebuilt by the listener above.
        Bitmap imageBitmap = mPlayerNotificationNetworkImagePackage.getBitmap();
        collapsedRemoteViews.setImageViewBitmap(R.id.cover_imageview, imageBitmap);
        if (expandedRemoteViews != null) {
            expandedRemoteViews.setImageViewBitmap(R.id.cover_imageview, imageBitmap);
        }
        /* build notification */
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "uk.co.braratra.android.player_notification");
        int defaultNotificationIcon = JSAResourceUtil.resolveThemeAttribute(this, R.attr.sdi_application_player_notification_icon).resourceId;
        /* content intent */
        Intent contentIntent = new Intent(this, SDIApplication.getApplication().getExternalActionActivityClass());
        contentIntent.setAction("uk.co.braratra.android.intent.action.VIEW_PLAYER");
        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent, 0);
        notificationBuilder.setContentIntent(pendingContentIntent);
        /* content */
        notificationBuilder.setContent(collapsedRemoteViews);
        notificationBuilder.setContentTitle(playableItem.getTrackTitleUserFormatted());
        notificationBuilder.setContentText(playableItem.getArtistNamesUserFormatted());
        notificationBuilder.setSmallIcon(defaultNotificationIcon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        /* make notification */
        Notification notification = notificationBuilder.build();
        if (expandedRemoteViews != null) {
            notification.bigContentView = expandedRemoteViews;
        }
        // The state is set to DISPLAYED before the Lollipop check below, so that check always sees
        // DISPLAYED here.
        mNotificationState = NotificationState.DISPLAYED;
        /* this service runs in the foreground, with a notification displayed */
        if (JSADeviceUtil.isLollipop()) {
            /* on lollipop the notification is not made ongoing */
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        else {
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;
        }
        // Notification id 1 must match the id cancelled in cancelPlayerNotification, or the cancel
        // would leave this notification behind.
        startForeground(1, notification);
        // After startForeground, Lollipop and later drop foreground status when not playing or
        // preparing to play, but stopForeground(false) keeps the notification visible so the user
        // can resume from it; older versions stay in the foreground with an ongoing notification.
        if (JSADeviceUtil.isLollipop() && !isPlayingOrPreparingToPlay() && mNotificationState.equals(NotificationState.DISPLAYED)) {
            /* on lollipop, leave the foreground but keep the notification while not playing */
            stopForeground(false);
        }
    }
    protected void cancelPlayerNotification() {
        assertServiceOrUiThread();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The state is reset before cancelling so the next updatePlayerNotification treats a
        // paused player as having no notification and does not show one again.
        mNotificationState = NotificationState.NOT_DISPLAYED;
        notificationManager.cancel(1);
        // Passing true removes the foreground notification as well, since on Lollipop it may have
        // been left attached after stopForeground(false).
        stopForeground(true);
    }

    private void registerMediaButtonsAndRemoteControlClient() {
        assertServiceOrUiThread();
        if (SDIMediaButtonHelper.supportsMediaButtonEvents()) {
            SDIMediaButtonHelper.registerMediaButtonEventReceiver(mAudioManager, mMediaButtonBroadcastReceiver);
        }
        SDIRemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClient);
        // Adding to the MediaRouter is posted to the UI thread, because this method may run on the
        // service thread.
        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRemoteControlClient.addToMediaRouter(mMediaRouter);
            }
        });
    }
    private void unregisterMediaButtonsAndRemoteControlClient(boolean callRemoveFromMediaRouter) {
        assertServiceOrUiThread();
        if (SDIMediaButtonHelper.supportsMediaButtonEvents()) {
            SDIMediaButtonHelper.unregisterMediaButtonEventReceiver(mAudioManager, mMediaButtonBroadcastReceiver);
        }
        SDIRemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClient);
        // Pass false when audio focus is only lost temporarily, so the client stays attached to
        // the MediaRouter and is re-registered when focus is regained.
        if (callRemoveFromMediaRouter) {
            JSAThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRemoteControlClient.removeFromMediaRouter(mMediaRouter);
                }
            });
        }
    }
    private void updateRemoteControlState() {
        assertServiceThread();
        if (!SDIRemoteControlHelper.hasRemoteControlAPIs()) {
            return;
        }
        final SDIRemoteControlClientCompat remoteControlClient = mRemoteControlClient;
        SDIPlayableItem playableItem = getCurrentTrackItem();
        // With no current item the metadata is cleared by applying an empty editor with the clear
        // flag set.
        if (playableItem == null) {
            remoteControlClient.editMetadata(true).apply();
            return;
        }
        SDIRemoteMediaPlayer.State mediaPlayerState = mRemoteMediaPlayer.getCurrentMediaPlayerState();
        /* playback state */
        boolean preparing = mediaPlayerState.isPreparing();
        boolean preparingToPlay = mediaPlayerState.isPreparingToPlay();
        boolean preparingToPause = mediaPlayerState.isPreparingToPause();
        boolean playing = mediaPlayerState.isPlaying();
        boolean paused = mediaPlayerState.isPaused();
        boolean completed = mediaPlayerState.isPlaybackCompleted();
        boolean error = mediaPlayerState.isError();
        int state;
        // Order matters: preparing wins over playing, and any state that is neither completed nor
        // an error is reported as stopped. Only an error that is not completed gets
        // PLAYSTATE_ERROR.
        if (preparing) {
            state = RemoteControlClient.PLAYSTATE_BUFFERING;
        }
        else if (playing) {
            state = RemoteControlClient.PLAYSTATE_PLAYING;
        }
        else if (paused) {
            state = RemoteControlClient.PLAYSTATE_PAUSED;
        }
        else if (completed || !error) {
            /* not error or completed */
            state = RemoteControlClient.PLAYSTATE_STOPPED;
        }
        else {
            state = RemoteControlClient.PLAYSTATE_ERROR;
        }
        remoteControlClient.setPlaybackState(state);
        /* transportControlFlags */
        int transportControlFlags = 0;
        if (preparingToPause || paused || completed) {
            /* can play */
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        }
        if (preparingToPlay || playing) {
            /* can pause */
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
        }
        // Next and previous are offered in every state except error.
        if (state != RemoteControlClient.PLAYSTATE_ERROR) {
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
            transportControlFlags |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
        }
        remoteControlClient.setTransportControlFlags(transportControlFlags);
        /* compile metadata */
        SDIRemoteControlClientCompat.MetadataEditorCompat editor = remoteControlClient.editMetadata(true);
        CharSequence artistName = playableItem.getArtistNamesUserFormatted();
        CharSequence albumName = playableItem.getReleaseTitleUserFormatted();
        CharSequence trackName = playableItem.getTrackTitleUserFormatted();
        int duration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (artistName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artistName.toString());
        }
        if (albumName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, albumName.toString());
        }
        if (artistName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artistName.toString());
        }
        if (trackName != null) {
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, trackName.toString());
        }
        // The duration may be -1 when unknown, so it is clamped to 0 before it is given to the
        // metadata.
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, Math.max(0, duration));
        int size = mRemoteControlNetworkImageSize;
        String imageUrl = SDIVolleyImageLoaderUtil.getReleaseRequestUrl(playableItem, size, size);
        if (imageUrl == null) {
            mRemoteControlNetworkImagePackage.clearImageUrl();
        }
        else {
            mRemoteControlNetworkImagePackage.setImageUrl(
                    imageUrl,
                    SDIApplication.getVolleyImageLoader(),
                    new SDIVolleyImageLoaderUtil.FixedSizeImageRequestBuilder(size, size),
                    new VolleyUtil.SimpleImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap imageBitmap = response.getBitmap();
                            if (imageBitmap != null) {
                                SDIPlayerService.this.runOnServiceThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateRemoteControlState();
                                    }
                                });
                            }
                        }
                    },
                    size,
                    size);
        }
        // A cloned bitmap is handed over, presumably because the remote control client may recycle
        // what it is given; the package keeps its own copy.
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mRemoteControlNetworkImagePackage.getClonedBitmap());
        editor.apply();
    }

    private boolean seekTo(int trackPosition) {
        assertServiceThread();
        int totalDuration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        // A duration of -1 means it is unknown, so the seek is refused. Otherwise the position is
        // clamped to the range 0 to duration; for example, -500 becomes 0, and 400000 on a 300000
        // ms track becomes 300000.
        if (totalDuration == -1) {
            return false;
        }
        if (trackPosition < 0) {
            trackPosition = 0;
        }
        else if (trackPosition > totalDuration) {
            trackPosition = totalDuration;
        }
        return mRemoteMediaPlayer.seekCurrentMediaPlayerTo(trackPosition);
    }

    private void onStorageFolderStateChange() {
        assertServiceThread();
        prepareNextPlayableItemNoException();
    }

    /**
     * play the given {@link SDIOneShotPlayableItem} as a new one-item queue
     *
     * @param item the item to play
     */
    private void playOneShotTrack(SDIOneShotPlayableItem item) {
        assertServiceThread();
        if (item == null) {
            return;
        }
        // A one-shot item with a URI is streamed into the fixed file temp.mp3 in the stream
        // folder, so each new streamed one-shot reuses that file. An item without a URI is given
        // to the media scanner instead. In both cases the queue is replaced by this single item,
        // starting at index 0.
        if (item.getUri() != null) {
            File streamFile = new File(SDIHelper.getStreamFolderNoException(this), "temp.mp3");
            /* reset queue, and play this track */
            SDIPlayerServiceUtil.QueueParams params = new SDIPlayerServiceUtil.QueueParams(0, true, false);
            createQueueWithTracks(JSAArrayUtil.toArrayList(new SDIOneShotPlayableItem[]{item}), params);
            SDIOneShotPlayableItem.updateStreamed(item, streamFile);
        }
        else {
            /* reset queue, and play this track */
            SDIPlayerServiceUtil.QueueParams params = new SDIPlayerServiceUtil.QueueParams(0, true, false);
            createQueueWithTracks(JSAArrayUtil.toArrayList(new SDIOneShotPlayableItem[]{item}), params);
            SDIOneShotMediaScanner.scan(item);
        }
    }

    /**
     * add the given {@link SDIPlayableItem}s to the renovation map
     *
     * @param items the items to add
     */
    private void addItemsToRenovationMap(Collection<? extends SDIPlayableItem> items) {
        assertServiceOrUiThread();
        // The lock is held across the whole loop so that other threads see the batch added all at
        // once. The nested synchronized in addItemToRenovationMap is re-entrant.
        synchronized (mLockerTrackRenovationLock) {
            for (SDIPlayableItem item : items) {
                addItemToRenovationMap(item);
            }
        }
    }

    /**
     * add the given {@link SDIPlayableItem} to the renovation map, keyed by its locker track id
     *
     * @param item the {@link SDIPlayableItem} to add
     */
    private void addItemToRenovationMap(SDIPlayableItem item) {
        assertServiceOrUiThread();
        long lockerTrackId = item.getLockerTrackId();
        // Items with locker track id -1 are never stored in the map, and items with neither
        // renovation actions nor events are skipped. The map keeps at most one item per id, so a
        // later item replaces an earlier one.
        if (lockerTrackId == -1) {
            return;
        }
        if (item.getRenovationBroadcastActions() == null && item.getRenovationEvents() == null) {
            /* no renovation broadcast actions or events for this item */
            return;
        }
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.put(lockerTrackId, item);
        }
    }
    /**
     * remove the given {@link SDIPlayableItem} from renovation map
     *
     * @param item the {@link SDIPlayableItem} to remove
     */
    private void removeItemFromRenovationMap(SDIPlayableItem item) {
        assertServiceOrUiThread();
        removeItemFromRenovationMap(item.getLockerTrackId());
    }
    /**
     * remove the item with the given locker track id from renovation map
     *
     * @param lockerTrackId the locker track id to match
     */
    private void removeItemFromRenovationMap(long lockerTrackId) {
        assertServiceOrUiThread();
        if (lockerTrackId == -1) {
            return;
        }
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.remove(lockerTrackId);
        }
    }
    /**
     * get an {@link SDIPlayableItem} from the renovation map using the given locker track id
     *
     * @param lockerTrackId the locker track id
     * @return the item, null when not found
     */
    private SDIPlayableItem getItemFromRenovationMap(long lockerTrackId) {
        assertServiceOrUiThread();
        synchronized (mLockerTrackRenovationLock) {
            return mLockerTrackRenovationMap.get(lockerTrackId);
        }
    }
    /**
     * clear the renovation map
     */
    private void clearRenovationMap() {
        assertServiceOrUiThread();
        synchronized (mLockerTrackRenovationLock) {
            mLockerTrackRenovationMap.clear();
        }
    }

    /**
     * scrobble current
     *
     * @return true on successfully submit to scrobbler queue, else false if not supported/eligible/etc.
     */
    private boolean scrobbleCurrentTrack() {
        assertServiceThread();
        SDIPlayableItem playableItem = getCurrentTrackItem();
        // Callers must make sure a current item exists; a null item throws instead of returning
        // false.
        if (playableItem == null) {
            throw new IllegalStateException("current track item null");
        }
        if (!SDIApplication.getRuntimeConfig().isLastFmUsed()) {
            return false;
        }
        if (playableItem instanceof SDIPreviewPlayableItem) {
            return false;
        }
        int duration = mRemoteMediaPlayer.getCurrentMediaPlayerDuration();
        if (duration == -1) {
            return false;
        }
        // Eligibility rules: the track must be at least 30 seconds long, and it must have played
        // for more than 240 seconds or at least half its length. For example, on a 200000 ms
        // track, 100000 ms of progress qualifies but 99999 ms does not.
        if (duration < 30000) {
            return false;
        }
        int progress = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
        if (progress / 1000 <= 240 && (float)progress / duration < 0.5f) {
            return false;
        }
        SDIScrobble scrobble = new SDIScrobble();
        scrobble.setAlbumName(playableItem.getReleaseTitle());
        scrobble.setArtistName(playableItem.getArtistNames());
        // The duration and the timestamp are sent in whole seconds.
        scrobble.setDuration(duration / 1000);
        scrobble.setTitle(playableItem.getTrackTitle());
        scrobble.setTrackId(playableItem.getLockerTrackId());
        scrobble.setPlayTimestamp(new Date().getTime() / 1000);
        /* submit for scrobbling */
        SDIServerJobUtil.SendLastFmScrobblesIntentService.startService(getApplicationContext(), scrobble);
        /* added to queue */
        return true;
    }

    @Override
    public void onGainedAudioFocus() {
        // Remote players such as a cast device do not need local audio focus, so focus changes are
        // ignored for them.
        if (!mRemoteMediaPlayer.isAudioFocusRequired()) {
            return;
        }
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                AudioFocus previousAudioFocus = mAudioFocus;
                mAudioFocus = AudioFocus.FOCUSED;
                // Media buttons are re-registered only when there is something in the queue to
                // control.
                if (mPlayQueue.size() != 0) {
                    registerMediaButtonsAndRemoteControlClient();
                }
                updateMediaPlayerVolume();
                // Playback is auto-resumed only after a full (non-duck) loss, only if it was
                // playing then, and only within 30 seconds. Returning from a duck loss just
                // restores the volume.
                if (previousAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    /* only resume if focus was lost less than 30 seconds ago */
                    if (mPlayingWhenAudioFocusLost && time - mLostAudioFocusTime < 30000L) {
                        startPlayer(false);
                    }
                }
            }
        });
    }
    @Override
    public void onLostAudioFocus(final boolean canDuck) {
        if (!mRemoteMediaPlayer.isAudioFocusRequired()) {
            return;
        }
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                /* remember whether playback was active before pausing */
                boolean playingOrPreparingToPlay = isPlayingOrPreparingToPlay();
                long time = System.currentTimeMillis();
                mAudioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;
                // A duck loss only lowers the volume and keeps playing. A full loss records the
                // time, unregisters the media buttons while staying in the MediaRouter, and
                // pauses.
                if (canDuck) {
                    updateMediaPlayerVolume();
                }
                else {
                    mLostAudioFocusTime = time;
                    mPlayingWhenAudioFocusLost = playingOrPreparingToPlay;
                    unregisterMediaButtonsAndRemoteControlClient(false);
                    pausePlayer();
                }
            }
        });
    }

    private AudioFocus tryToGetAudioFocus() {
        assertServiceThread();
        if (mAudioFocus == AudioFocus.FOCUSED) {
            return mAudioFocus;
        }
        // If the request is refused, the previous focus state is kept and returned, so the caller
        // must check the result.
        if (mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.FOCUSED;
        }
        return mAudioFocus;
    }
    private AudioFocus giveUpAudioFocus() {
        assertServiceThread();
        if (mAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
            return mAudioFocus;
        }
        // The state changes only if abandoning focus succeeds. NO_FOCUS_CAN_DUCK also counts as
        // held focus and is abandoned here.
        if (mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        }
        return mAudioFocus;
    }

}
