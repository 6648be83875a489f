package uk.co.braratra.android.library.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.widget.Toast;
import com.android.volley.toolbox.NetworkImagePackage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;
import nz.co.meldavia.android.util.JSATimeUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.player.SDIAudioFocusHelper;
import uk.co.braratra.android.library.service.playerservice.SDICountdownTimer;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIPlayerServiceLoadUtil;

public class SDIPlayerService extends JSASingleThreadedService
    implements
        SDIAudioFocusHelper.AudioFocusable,
        SDIRemoteMediaPlayer.MediaPlayerListener<SDIPlayableItem,SDIPlayerServiceUtil.OnPreparedData>,
        JSAOnEventListener<JSAPropertyChangeEvent>,
        JSABroadcastReceiver
{
    /**
     * Recycles a bitmap when run.
     */
    private static final class RecycleBitmapRunnable
        implements Runnable
    {
        // members
        private final Bitmap mBitmap;

        private RecycleBitmapRunnable(final Bitmap bitmap)
        {
            // A null bitmap is rejected at construction so run() never has to check it.
            if(bitmap == null)
                throw new IllegalArgumentException();

            mBitmap = bitmap;
        }

        @Override
        public void run()
        {
            mBitmap.recycle();
        }
    }

    /**
     * Hands out a copy of the loaded bitmap; replaced copies are recycled later on the ui thread.
     */
    private static class ClonedNetworkImagePackage extends NetworkImagePackage
    {
        private Bitmap mCachedRawBitmap;
        private Bitmap mCachedClonedBitmap;

        public ClonedNetworkImagePackage(Context context)
        {
            super(context);
        }

        @Override
        public Bitmap getBitmap()
        {
            // Blocked so no caller can get the raw bitmap, which the loader keeps ownership of;
            // use getClonedBitmap instead.
            throw new IllegalStateException("cannot get bitmap directly, use cloned bitmap");
        }

        public Bitmap getClonedBitmap()
        {
            final Bitmap bitmap = super.getBitmap();

            // With no loaded bitmap both caches are cleared, so the next bitmap is always cloned
            // afresh.
            if(bitmap == null)
            {
                mCachedRawBitmap = null;
                mCachedClonedBitmap = null;
                return null;
            }

            // Returns the same clone while the loader still holds the same raw bitmap; a recycled
            // clone forces a new copy.
            if(bitmap == mCachedRawBitmap && !mCachedClonedBitmap.isRecycled())
                return mCachedClonedBitmap;

            mCachedRawBitmap = bitmap;

            // The replaced clone is recycled on the ui thread a second later rather than at once,
            // since a view may still be drawing it.
            if(mCachedClonedBitmap != null && !mCachedClonedBitmap.isRecycled())
                JSAThreadUtil.runOnUiThread(new RecycleBitmapRunnable(mCachedClonedBitmap), 1000L);

            // A fresh clone is made whenever the raw bitmap changes or the cached clone was
            // recycled, so callers never share the loader's own bitmap.
            mCachedClonedBitmap = JSABitmapUtil.cloneBitmap(mCachedRawBitmap);
            return mCachedClonedBitmap;
        }
    }

    private enum PrepareTrackResult
    {
        PREPARED,
        NOT_PREPARED_REQUIRES_EXTERNAL_STORAGE,
        NOT_PREPARED_NOT_PLAYABLE,
        NOT_PREPARED_NO_TRACK,
    }

    private static class PrepareTrackResultBundle
    {
        private final PrepareTrackResult mResult;
        private final String mErrorToastText;

        private PrepareTrackResultBundle(final PrepareTrackResult result, final String errorToastText)
        {
            // The result is required; the toast text may be null.
            if(result == null)
                throw new IllegalArgumentException("result cannot be null");

            mResult = result;
            mErrorToastText = errorToastText;
        }
    }

    /**
     * Keeps the service alive; when it runs out the queue is saved and the service stops.
     */
    private final class PlayerCountdownTimer extends SDICountdownTimer implements SDICountdownTimer.OnTimerListener
    {
        public PlayerCountdownTimer(final Handler serviceHandler)
        {
            // ten minutes
            super(serviceHandler, 600000L, null);
            SDIApplication.isDebugging();
            setTimerListener(this);
        }

        public void keepAliveForLonger()
        {
            SDIApplication.isDebugging();
            super.keepAliveFor(600000L);
        }

        @Override
        public synchronized void keepAliveForever()
        {
            super.keepAliveForever();
            logKeepAlive();
        }

        public void cancelKeepAliveForever()
        {
            SDIApplication.isDebugging();
            super.cancelKeepAliveForever(600000L);
            logKeepAlive();
        }

        /**
         * Called when the keep-alive period lapses: the queue is saved before the service stops.
         */
        @Override
        public void onShutdown()
        {
            SDIPlayerService.this.assertServiceThread();
            // The save captures its state while still on the service thread, before
            // stopSelfOnServiceThread runs.
            SDIPlayerService.this.saveQueueInBackground();
            SDIPlayerService.this.stopSelfOnServiceThread();
        }

        private void logKeepAlive()
        {
            if(!SDIApplication.isDebugging())
                return;

            if(isKeepAliveForever())
            {
                JSALogUtil.v("player service keep alive forever");
                return;
            }

            JSALogUtil.v(
                "player service keep alive for: " +
                JSATimeUtil.humanReadableDuration(
                    getKeepAliveUntilUptimeMillis() - SystemClock.uptimeMillis()
                )
            );
        }

        @Override
        public void onStartup()
        {
        }
    }

    /**
     * Holds the wake lock while it is kept alive.
     */
    private final class WakelockCountdownTimer extends SDICountdownTimer implements SDICountdownTimer.OnTimerListener
    {
        public WakelockCountdownTimer(final Handler serviceHandler)
        {
            // thirty seconds
            super(serviceHandler, 30000L, null);
            SDIApplication.isDebugging();
            setTimerListener(this);
        }

        @Override
        public synchronized void keepAliveForever()
        {
            super.keepAliveForever();
            logKeepAlive();
        }

        public void cancelKeepAliveForever()
        {
            SDIApplication.isDebugging();
            super.cancelKeepAliveForever(30000L);
            logKeepAlive();
        }

        @Override
        public void onShutdown()
        {
            // Release is guarded because the wake lock may not be held when shutdown runs.
            if(SDIPlayerService.this.mWakeLock.isHeld())
                SDIPlayerService.this.mWakeLock.release();
        }

        @Override
        public void onStartup()
        {
            SDIPlayerService.this.mWakeLock.acquire();
        }

        private void logKeepAlive()
        {
            if(!SDIApplication.isDebugging())
                return;

            if(isKeepAliveForever())
            {
                JSALogUtil.v("wakelock keep alive forever");
                return;
            }

            JSALogUtil.v(
                "wakelock keep alive for: " +
                JSATimeUtil.humanReadableDuration(
                    getKeepAliveUntilUptimeMillis() - SystemClock.uptimeMillis()
                )
            );
        }
    }

    /**
     * Renovates a play queue item from a broadcast and announces the change.
     */
    private static class RenovateItemRunnable implements Runnable
    {
        private final Intent mBroadcast;
        private final Context mContext;
        private final SDIPlayableItem mItem;

        private RenovateItemRunnable(final Context context, final SDIPlayableItem item, final Intent broadcast)
        {
            if(item == null || broadcast == null)
                throw new IllegalArgumentException();

            mBroadcast = broadcast;
            mContext = context;
            mItem = item;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("SDIPlayerService:RenovateItemRunnable");

            // A renovation that reports no change sends no broadcast.
            if(!mItem.renovate(mBroadcast, null, null))
                return;

            final Intent intent = new Intent("play_queue_item_renovated");
            intent.putExtra("broadcast_extra_track_id", mItem.getLockerTrackId());
            JSABroadcastSender.sendBroadcast(mContext, intent);
        }
    }

    private class SaveQueueRunnable implements Runnable
    {
        private final boolean mSave;
        private List<SDIPlayableItem> mPlayQueueItems;
        private final SDIPlayerServiceLoadUtil.PlayerSaveState mState;

        /**
         * Captures the current queue state up front so that run() can save it on a background thread.
         */
        private SaveQueueRunnable()
        {
            mState = new SDIPlayerServiceLoadUtil.PlayerSaveState();
            // A queue made only of one-shot items is not saved; run() then does nothing.
            mSave = !isOneShotQueue();

            if(!mSave)
                return;

            final SDIPlayableItem currentTrackItem;

            currentTrackItem = getCurrentTrackItem();
            // -1 is saved as the current track id when there is no current track.
            mState.mCurrentTrackId = currentTrackItem != null ? currentTrackItem.getLockerTrackId() : -1L;

            // build the play queue
            mPlayQueueItems = new ArrayList<SDIPlayableItem>(mPlayQueue);
            mState.mPlayQueuePosition = mQueuePosition;

            final int currentMediaPlayerPosition = mRemoteMediaPlayer.getCurrentMediaPlayerPosition();
            // A player position of -1 is saved as 0, so a reload always starts from a valid
            // offset.
            mState.mMediaPlayerCurrentPosition = (currentMediaPlayerPosition == -1) ? 0 : currentMediaPlayerPosition;

            // set shuffle and repeat
            mState.mShuffle = mShuffling;
            mState.mRepeatMode = mRepeatMode;
        }

        @Override
        public void run()
        {
            Thread.currentThread().setName("SDIPlayerService:SaveQueueRunnable");

            if(!mSave)
                return;

            // Building the track id list is left to run(), keeping that work off the service
            // thread.
            mState.mPlayQueueDeviceTrackIds = SDIPlayerServiceLoadUtil.buildTrackIdList(mPlayQueueItems);
            SDIPlayerServiceLoadUtil.saveQueue(SDIPlayerService.this, mState, true);
        }
    }

    /**
     * Periodically pushes the playback position and duration to the writer.
     */
    private class PlayProgressTicker extends JSATickerRunnable
    {
        public PlayProgressTicker(final long interval)
        {
            // The ticker runs on the service handler, so its updates run on the service thread.
            super(SDIPlayerService.this.getServiceHandler(), interval, true);
        }

        @Override
        public void tick()
        {
            SDIPlayerService.this.updateCurrentTrackPlaybackPositionOnWriter();
            SDIPlayerService.this.updateCurrentTrackDurationOnWriter();
        }
    }

    private static final class ReloadQueueResult
    {
        private final SDIPlayerServiceLoadUtil.PlayerSaveState mPlayerSaveState;
        private final List<? extends SDIPlayableItem> mPlayQueueItems;

        private ReloadQueueResult(final SDIPlayerServiceLoadUtil.PlayerSaveState state, final List<? extends SDIPlayableItem> items)
        {
            if(state == null || items == null)
                throw new IllegalArgumentException();

            mPlayerSaveState = state;
            mPlayQueueItems = items;
        }
    }

    private class ReloadQueueAsyncTask extends JSADirectedAsyncTask<Void,Void,ReloadQueueResult>
    {
        private ReloadQueueAsyncTask(final Looper looper)
        {
            super(looper);
        }

        @Override
        protected ReloadQueueResult doInBackground(Void... params)
        {
            Thread.currentThread().setName(Thread.currentThread().getName() + " [" + getClass().getSimpleName() + "]");

            final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

            // load queue
            final SDIPlayerServiceLoadUtil.PlayerSaveState state = SDIPlayerServiceLoadUtil.loadQueue(SDIPlayerService.this);
            // No saved state or no saved track ids means nothing to restore; onPostExecute then
            // returns early on the null result.
            if(state == null || state.mPlayQueueDeviceTrackIds == null)
                return null;

            // build tracks
            final List<SDIPlayQueueItem> items = new ArrayList<SDIPlayQueueItem>();
            for(final Long trackId : state.mPlayQueueDeviceTrackIds)
            {
                // Checked on every track so a cancel from cancelQueueReload stops the load part
                // way instead of finishing a stale queue.
                if(isCancelled())
                    return null;

                // Null ids and ids that no longer build an item are dropped, so the restored queue
                // can be shorter than the saved one.
                if(trackId == null)
                    continue;

                final SDIPlayQueueItem item = buildPlayQueueItem(database, trackId);
                if(item == null)
                    continue;

                items.add(item);
            }

            return new ReloadQueueResult(state, items);
        }

        @Override
        protected void onPostExecute(ReloadQueueResult result)
        {
            assertServiceThread();

            if(result == null)
                return;

            final SDIPlayerServiceLoadUtil.PlayerSaveState state = result.mPlayerSaveState;
            final List items = result.mPlayQueueItems;

            final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

            // set shuffle
            if(state.mShuffle != null)
                setShuffle(state.mShuffle);

            // set repeat mode
            if(state.mRepeatMode != null)
                setRepeatMode(state.mRepeatMode);

            // set tracks
            setTracks(items);

            // A saved track id takes precedence over the saved queue position; the position is
            // used only when no id was stored.
            if(state.mCurrentTrackId != null)
            {
                // setCurrentTrack
                final SDIPlayQueueItem queueItem = buildPlayQueueItem(database, state.mCurrentTrackId);
                setCurrentTrack(queueItem);
            }
            else if(state.mPlayQueuePosition != null)
                setCurrentTrackToItemAtQueuePosition(state.mPlayQueuePosition);

            // Shuffle is started only after the tracks and current track are in place, so the
            // shuffle order covers the restored queue.
            if(state.mShuffle != null && state.mShuffle)
                startShuffle();

            // A failure while preparing the reloaded track is only logged, leaving the restored
            // queue in place.
            try
            {
                if(getCurrentTrackItem() != null && state.mMediaPlayerCurrentPosition != null)
                    prepareCurrentAndNextPlayableTrack(false, state.mMediaPlayerCurrentPosition, false, 2);
            }
            catch (Exception e)
            {
                JSALogUtil.e("error preparing reloaded track", e);
            }
        }
    }

    public static enum RemoteMediaPlayerType
    {
        DEFAULT,
        CHROMECAST,
        CASKEID
    }

    private static enum NotificationState
    {
        NOT_DISPLAYED,
        DISPLAYED
    }

    private static enum AudioFocus
    {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED
    };

    private final List<SDIPlayableItem>         mPlayQueue  = new ArrayList<SDIPlayableItem>();
    private int                                 mQueuePosition = -1;
    private boolean                             mShuffling;
    private SDIPlayerServiceUtil.RepeatMode     mRepeatMode = SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF;

    private ReloadQueueAsyncTask                mReloadQueueAsyncTask;
    private final PlayerCountdownTimer          mShutdownTimer;
    private final WakelockCountdownTimer        mWakeLockTimer;
    private final PowerManager.WakeLock         mWakeLock;

    protected SDIRemoteMediaPlayer<SDIPlayableItem,SDIPlayerServiceUtil.OnPreparedData> mRemoteMediaPlayer;
    protected RemoteMediaPlayerType             mRemoteMediaPlayerType;

    /**
     * One core thread, at most two; with an unbounded queue the pool never grows past one, so
     * saves and renovations run one after another in the order they were submitted.
     */
    private final ThreadPoolExecutor mBackgroundExecutor = new ThreadPoolExecutor(
        1,
        2,
        60000L,
        TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>()
    );

    @Override
    public void onReceiveBroadcast(final String action,final Intent intent)
    {
        // Broadcasts may arrive on any thread, so handling is moved onto the service thread.
        runOnServiceThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action.equals("media_files_scanned"))
                {
                    final SDIPlayableItem item = getCurrentTrackItem();

                    // A media scan only changes what is shown for one-shot items, so other items
                    // skip the refresh.
                    if (item == null || !(item instanceof SDIOneShotPlayableItem))
                        return;

                    updateRemoteControlState();
                    updatePlayerNotification();
                    return;
                }

                if (action.equals("track_cache_state_updated"))
                {
                    // An intent without a track id gives -1, which is then looked up in the
                    // renovation map like any id.
                    final long trackId = intent.getLongExtra("broadcast_extra_track_id", -1L);
                    final SDIPlayableItem renovationItem = getItemFromRenovationMap(trackId);
                    if (renovationItem == null)
                        return;

                    renovateItemInBackground(renovationItem, intent);
                    return;
                }

                if (action.equals("network_state_changed"))
                {
                    prepareNextPlayableItemNoException();
                    return;
                }
            }
        });
    }

    @Override
    public void onStateChange(final boolean isPlaying, final SDIRemoteMediaPlayer.State previousState, final SDIRemoteMediaPlayer.State newState)
    {
        assertServiceThread();

        // ignore non playing state changes
        if(!isPlaying)
            return;

        updatePlayerStateOnWriter();

        // The order matters: the no-longer-preparing step runs before the playing step, which runs
        // before the no-longer-playing step.
        if(previousState.isPreparing())
            onCurrentMediaPlayerNoLongerPreparing();

        if(newState.isPlaying())
            onCurrentMediaPlayerPlaying();

        if(previousState.isPlaying())
            onCurrentMediaPlayerNoLongerPlaying();

        updateShutdownTimerOnStateChange(previousState, newState);
        updateRemoteControlState();
        updateCurrentTrackDurationOnWriter();
    }

    private void updateShutdownTimerOnStateChange(final SDIRemoteMediaPlayer.State between, final SDIRemoteMediaPlayer.State current)
    {
        assertServiceThread();

        // Any state that is neither preparing nor playing lets both timers count down again, so
        // the service and the wake lock are released once idle.
        if(!current.isPreparing() && !current.isPlaying())
        {
            mShutdownTimer.cancelKeepAliveForever();
            mWakeLockTimer.cancelKeepAliveForever();
        }
        else
        {
            mShutdownTimer.keepAliveForever();
            mWakeLockTimer.keepAliveForever();
        }
    }

    @Override
    public void onTerminateRemoteMediaPlayer(SDIRemoteMediaPlayer player)
    {
        assertServiceThread();

        JSALogUtil.i("Terminate Remote Media Player");

        // Only the current player's termination matters; a stale player is ignored.
        if(player != mRemoteMediaPlayer)
            return;

        // Falling back to the default player only happens when a non-default player terminates,
        // which avoids resetting a default player onto itself.
        if(mRemoteMediaPlayerType.equals(RemoteMediaPlayerType.DEFAULT))
            return;

        setRemoteMediaPlayerType(RemoteMediaPlayerType.DEFAULT, null);
    }

    @Override
    public Looper getPlayerServiceThreadLooper()
    {
        return getServiceHandler().getLooper();
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent event)
    {
        // bail without a property name
        final String name;

        name = event.getPropertyName();
        if(name == null)
            return;

        // does this have the right name?
        if(!name.equals("storage_folder_state") && !name.equals("gapless_playback_permitted"))
            return;

        // rerun on our thread
        runOnServiceThread(new Runnable() {
            @Override
            public void run() {
                if (name.equals("storage_folder_state"))
                    onStorageFolderStateChange();
                else if (name.equals("gapless_playback_permitted"))
                    mRemoteMediaPlayer.setGaplessPlaybackPermitted(isGaplessPlaybackPermitted());
            }
        });
    }

    private synchronized void reloadQueueInBackground()
    {
        assertServiceOrUiThread();

        // cancel the current request
        cancelQueueReload();

        // reload
        mReloadQueueAsyncTask = new ReloadQueueAsyncTask(getServiceHandler().getLooper());
        mReloadQueueAsyncTask.execute();
    }

    protected synchronized void reloadQueueFromModel()
    {
        assertServiceThread();

        // cancel any current reload
        cancelQueueReload();

        // add the current play queue
        final SDIPlayerModel playerModel;

        playerModel = SDIApplication.getApplicationModel().getPlayerModel();

        final List<SDIPlayableItem> items;

        items = playerModel.getCurrentPlayQueue();
        // Items are appended to the existing queue rather than replacing it.
        mPlayQueue.addAll(items);

        // get the current queue position
        mQueuePosition = mPlayQueue.size() == 0 ? -1 : Math.max(0, Math.min(playerModel.getCurrentPlayQueuePosition(), mPlayQueue.size() - 1));

        // restart current shuffle
        if(playerModel.isShuffling())
            startShuffle();

        // add to renovation map
        addItemsToRenovationMap(items);

        // prepare track
        prepareCurrentAndNextPlayableTrack(false, playerModel.getCurrentTrackPosition(), false);
    }

    private synchronized void cancelQueueReload()
    {
        assertServiceOrUiThread();

        if(mReloadQueueAsyncTask != null)
            mReloadQueueAsyncTask.cancel(true);

        mReloadQueueAsyncTask = null;
    }

    private void saveQueueInBackground()
    {
        assertServiceOrUiThread();
        mBackgroundExecutor.execute(new SaveQueueRunnable());
    }

    private void renovateItemInBackground(final SDIPlayableItem item, final Intent intent)
    {
        assertServiceOrUiThread();

        if(item == null || intent == null)
            throw new IllegalArgumentException();

        mBackgroundExecutor.execute(new RenovateItemRunnable(this,item,intent));
    }

    /**
     * An empty queue counts as not one-shot, so it is still saved.
     */
    private boolean isOneShotQueue()
    {
        assertServiceThread();

        // bail without any items
        if(mPlayQueue.size() == 0)
            return false;

        // are all the items one shot?
        for(int i = 0; i < mPlayQueue.size(); i++)
        {
            if(!(mPlayQueue.get(i) instanceof SDIOneShotPlayableItem))
                return false;
        }

        return true;
    }

    private void showToastMessage(final String content)
    {
        showToastMessage(content, Toast.LENGTH_SHORT);
    }

    private void showToastMessage(int contentResId)
    {
        showToastMessage(getString(contentResId), Toast.LENGTH_SHORT);
    }

    protected void showToastMessage(final String content, final int duration)
    {
        SDIApplication.runOnUiThread(new JSAShowToastRunnable(SDIPlayerService.this, content, duration));
    }

    protected SDIStorageFolderStatePortal getStorageFolderStatePortal()
    {
        return SDIApplication.getApplicationModel();
    }

    protected boolean isStreamOverMobileNetwork()
    {
        return SDIApplication.getApplicationModel().getStreamModel().isStreamOverMobileNetworkEnabled();
    }

    protected boolean isGaplessPlaybackPermitted()
    {
        return SDIApplication.getApplicationModel().getPlayerModel().isGaplessPlaybackPermitted();
    }

    private static String getDefaultPlaybackErrorToastText(final Context context, final int numTracks)
    {
        return context.getResources().getQuantityString(R.plurals._toast_cannot_play_track_unknown_problem, numTracks);
    }

    /**
     * Throws when called from any thread other than the ui or service thread, naming the offending
     * thread.
     */
    protected void assertServiceOrUiThread()
    {
        if(!isUiThread() && !isServiceThread())
        {
            final Thread thread;

            thread = Thread.currentThread();
            throw new IllegalStateException("expected service or ui thread but was " + thread.getName());
        }
    }

    /**
     * Throws on a null list as well as on a list with a null entry.
     */
    private static void assertListEntriesNonNull(final List<?> list)
    {
        // bail without a list
        if(list == null)
            throw new IllegalStateException("list is null");

        // find null entry
       if(JSAArrayUtil.find(list, new JSAArrayUtil.FindFunction<Object>()
       {
           @Override
           public boolean matches(final Object object)
           {
               return object == null;
           }
       }) != null)
       {
           throw new IllegalStateException("list contains null entry: " + list);
       }
    }

    @Override
    protected int getServiceThreadPriority()
    {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }
}
