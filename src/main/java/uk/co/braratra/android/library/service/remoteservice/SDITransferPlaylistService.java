/*
 * Runs as a started Android service that copies one playlist and its track files to a gear device
 * through the injected remote control. A start action loads the playlist on a background task and
 * sends it. A second background task then connects if needed, checks free space, and offers each
 * local track file, waiting for the device's answer before sending it. Throughout, the service
 * listens to remote-control callbacks: ids of created transfers are kept in maps that drive the
 * progress notification, and the last pending track's completion or error ends the service. A
 * cancel action stops the task, cancels outstanding transfers and stops the service.
 */
package uk.co.braratra.android.library.service.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSARandomUtil;
import nz.co.meldavia.android.util.JSAThreadUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrack;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2RemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.gear2.SDIGear2Util;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDITransferPlaylistService extends Service implements SDIRemoteControlService.RemoteControlListener
{
    /* Tag for logging. */
    public static final String TAG = "SDITransferPlaylistService";

    /* Intent extra used to pass in playlist id. */
    public static final String EXTRA_PLAYLIST_ID = "playlist_id";

    /* Action that signals that a playlist should be transferred to the gear device. */
    public static final String ACTION_START_PLAYLIST_TRANSFER = "action_start_playlist_transfer";

    /**
     * Action that cancels the running send task and every recorded file transfer, then stops the
     * service.
     */
    public static final String ACTION_CANCEL_TRANSFER = "action_cancel_transfer";


    /* Mapping of transaction ids to tracks. */
    private Map<Integer, SDIDataPlaylistTrack> mTrackTransactionIds = new HashMap<>();

    /**
     * Transaction ids of non-track transfers, that is anything onFileTransferCreated receives that
     * is not a playlist track. An id is removed when its transfer completes or fails, and all
     * remaining ids are cancelled along with the tracks.
     */
    private Map<Integer, Object> mImageTransactionIds = new HashMap<>();

    /**
     * Tracks whose transfer completed, moved here from mTrackTransactionIds. Together with the
     * pending map, it lets onPlaylistTransferStarted tell a total failure apart from every track
     * already being on the device.
     */
    private Map<Integer, SDIDataPlaylistTrack> mSuccessfulTrackTransactions = new HashMap<>();

    /* Remote control used to talk to the gear device. */
    @Inject @Named("gear") SDIRemoteControl sRemoteControl;

    /* Application model. */
    @Inject SDIApplicationModel mModel;

    /* Media server. */
    @Inject SDIMediaServer mMediaServer;

    /* Playlist portal to get playlist tracks. */
    @Inject SDIPlaylistPortal mPlaylistPortal;

    /* Image loader to get album art. */
    @Inject ImageLoader mImageLoader;

    /* Db helper */
    @Inject SDIDbHelper mDbHelper;

    /**
     * Playlist loaded by GetPlaylist. It is null when no playlist has the id, which sendPlaylist
     * reports as an error. Its track count is the maximum shown in the progress notification.
     */
    private SDIDataPlaylist mPlaylist;

    /* Task offering the tracks, cancelled by ACTION_CANCEL_TRANSFER. */
    private AsyncTask<Void, Void, Integer> mSendTracksTask;

    /**
     * Latest start id, used by finishService so that stopSelf(startId) only stops the service if
     * no newer start request has arrived. It is null before any start.
     */
    private Integer mStartId;

    /**************************
     * Service overrides */
    /**************************/

    @JSAKeep
    public SDITransferPlaylistService()
    {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Fields are filled here, before any start command, because handleCommand uses them right
        // away.
        JDHInjectUtil.inject(SDIApplication.getApplication(), this);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        // Both start paths record the id and dispatch the intent. onStartCommand is overridden
        // without calling super, so the framework's default route from onStartCommand to onStart
        // is not taken and one intent is not handled twice.
        mStartId = startId;
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        mStartId = startId;
        handleCommand(intent);
        // If the process is killed before stopSelf, the system restarts the service and redelivers
        // the last intent, which starts or cancels the transfer again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(sRemoteControl != null)
        {
            // Removes the listener registered when a transfer starts, so callbacks stop reaching a
            // destroyed service.
            sRemoteControl.unregisterRemoteControlListener(this);
        }
    }

    /**************************
     * Private logic */
    /**************************/

    private void finishService()
    {
        // Clears the in-progress flag set when the transfer started, whatever the outcome.
        mModel.setGearPlaylistTransferInProgress(false);
        if(mStartId != null)
        {
            stopSelf(mStartId);
        }
        else
        {
            stopSelf();
        }
    }

    private void handleCommand(Intent intent)
    {
        // Actions other than the two handled below fall through the switch and do nothing, leaving
        // the service running.
        String action = intent.getAction();
        switch(action)
        {

            case ACTION_CANCEL_TRANSFER:
                // Cancel order: drop the notification, interrupt the send task (its onCancelled
                // then runs instead of onPostExecute), ask the device to cancel each recorded
                // transfer, and finally stop.
                SDITransferPlaylistNotification.cancel(getApplicationContext());
                if(mSendTracksTask != null)
                {
                    mSendTracksTask.cancel(true);
                }
                cancelTransactions();
                finishService();
                break;
            case ACTION_START_PLAYLIST_TRANSFER:
                mModel.setGearPlaylistTransferInProgress(true);
                // The id arrives as a long extra; if the extra is missing, Bundle.getLong yields
                // 0.
                Long playlistId = intent.getExtras().getLong(EXTRA_PLAYLIST_ID);
                SDITransferPlaylistNotification.notifyStartTransfer(getApplicationContext());

                // Bails out before registering the listener when there is no bound remote control.
                if(sRemoteControl == null || !sRemoteControl.isBound())
                {
                    /* Report no service. */
                    SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed("No remote control service found");
                    showErrorNotification();
                    stopSelf(mStartId);
                    finishService();
                    return;
                }

                /* Register to listen for remote control call backs. */
                sRemoteControl.registerRemoteControlListener(this);
                // Loading runs off the main thread; GetPlaylist.onPostExecute continues with
                // sendPlaylist.
                new GetPlaylist(playlistId).execute();
                break;
        }
    }

    private void sendPlaylist()
    {
        if(mPlaylist == null)
        {
            showErrorNotification();
            finishService();
            return;
        }
        // An empty track list is reported with its own message instead of the generic one.
        if(JSAArrayUtil.isEmpty(mPlaylist.getTracks()) == true)
        {
            String message = getString(R.string.playlist_transfer_error_no_tracks);
            SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed(message);
            showErrorNotification(message);
            finishService();
            return;
        }

        // The playlist itself is sent first, then SendTracksAsyncTask offers each track. The task
        // is kept so that a cancel action can stop it.
        sRemoteControl.sendPlaylist(mPlaylist);
        mSendTracksTask = new SendTracksAsyncTask(mPlaylist).execute();
    }

    private void cancelTransactions()
    {
        // Asks the device to cancel every pending track and image transfer. The maps themselves
        // are left unchanged, since finishService follows.
        for(Integer transactionId : mTrackTransactionIds.keySet())
        {
            sRemoteControl.cancelFileTransfer(transactionId);
        }
        for(Integer transactionId : mImageTransactionIds.keySet())
        {
            sRemoteControl.cancelFileTransfer(transactionId);
        }
    }

    /**
     * Called after SendTracksAsyncTask returns SUCCESS, and handles three cases. If nothing is
     * pending and nothing succeeded, no track was started, so it fails. If nothing is pending but
     * some tracks succeeded, every offered track was already on the device, so it completes.
     * Otherwise transfers are still running, and onFileTranferCompleted or onFileTransferError
     * will end the service.
     */
    private void onPlaylistTransferStarted()
    {
        if(mTrackTransactionIds.size() == 0 && mSuccessfulTrackTransactions.size() == 0)
        {
            SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed();
            showErrorNotification();
            finishService();
        }
        else if(mTrackTransactionIds.size() == 0 && mSuccessfulTrackTransactions.size() > 0)
        {
            /* All of the tracks already exist on the device. */
            SDIAnalyticsUtil.trackEventGear2SendPlaylistSuccessful();
            SDITransferPlaylistNotification.notifyMessage(getApplicationContext(), getString(R.string.playlist_transfer_complete));
            finishService();

        }
    }

    private void showErrorNotification()
    {
        showErrorNotification(null);
    }

    /**
     * A null message falls back to the generic error text.
     */
    private void showErrorNotification(String message)
    {
        if(message == null)
        {
            message = getString(R.string.playlist_transfer_error_generic);
        }
        SDITransferPlaylistNotification.notifyError(getApplicationContext(), message);
    }

    private void updateTransferProgress()
    {
        // Zero is used when a transaction starts or ends, resetting the per-file progress value.
        updateTransferProgress(0);
    }

    private void updateTransferProgress(int progress)
    {
        if(null == mPlaylist)
            return;

        // The done count is tracks minus pending transactions. With 10 tracks and 3 pending, the
        // notification shows 7 of 10 plus the per-file progress.
        int maxTracks = mPlaylist.getTracks().size();

        /* Update the progress notification. */
        SDITransferPlaylistNotification.notifyProgress(getApplicationContext(), maxTracks, (maxTracks - mTrackTransactionIds.size()), progress);
    }


    /**************************
     * SDIRemoteControlService.RemoteControlListener */
    /**************************/

    @Override
    public void onDeviceConnected()
    {

    }

    @Override
    public void onDeviceDisconnected()
    {

    }

    @Override
    public void onNoDevicesAvailable()
    {

    }

    @Override
    public void onAvailableStorageSpace(Long totalSpace, Long availableSpace)
    {

    }

    @Override
    public void onFileTransferCreated(Integer transactionId, Object object)
    {
        // Only a non-null id paired with a playlist track goes into the track map; everything else
        // goes to the image map.
        if(object instanceof SDIDataPlaylistTrack && transactionId != null)
        {
            mTrackTransactionIds.put(transactionId, (SDIDataPlaylistTrack) object);
        }
        else
        {
            mImageTransactionIds.put(transactionId, object);
        }
        updateTransferProgress();
    }

    @Override
    public void onFileTranferCompleted(Integer transactionId)
    {
        // A completed track moves from the pending map to the successful map, which shrinks the
        // pending count used for progress.
        if(mTrackTransactionIds.containsKey(transactionId) == true)
        {
            SDIDataPlaylistTrack playlistTrack = mTrackTransactionIds.get(transactionId);
            mSuccessfulTrackTransactions.put(transactionId, playlistTrack);
            mTrackTransactionIds.remove(transactionId);

            // Completion is only reached when the last pending track finishes. If the last pending
            // track fails instead, onFileTransferError reports the failure and finishes the service.
            if(mTrackTransactionIds.size() == 0)
            {
                /* Transfer has finished. */
                SDIAnalyticsUtil.trackEventGear2SendPlaylistSuccessful();
                SDITransferPlaylistNotification.notifyMessage(getApplicationContext(), getString(R.string.playlist_transfer_complete));
                finishService();
            }
            else
            {
                updateTransferProgress();
            }
        }
        else if(mImageTransactionIds.containsKey(transactionId) == true)
        {
            // Image completions only drop the id; they never affect completion of the playlist.
            mImageTransactionIds.remove(transactionId);
        }
    }

    @Override
    public void onFileTransferProgress(Integer transactionId, int progress)
    {
        // Progress from any transaction, track or image, is shown, because the id is not
        // consulted.
        updateTransferProgress(progress);
    }

    @Override
    public void onFileTransferError(Integer transactionId)
    {
        /* File transfer has encountered an error. */
        if(mTrackTransactionIds.containsKey(transactionId) == true)
        {
            mTrackTransactionIds.remove(transactionId);
            if(mTrackTransactionIds.size() == 0)
            {
                SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed();
                showErrorNotification();
                finishService();
            }
            else
            {
                // With tracks still pending, a failure only refreshes progress. The failed track
                // now counts as done in the notification because it has left the pending map.
                updateTransferProgress();
            }
        }
        else if(mImageTransactionIds.containsKey(transactionId))
        {
            mImageTransactionIds.remove(transactionId);
        }
    }

    @Override
    public void onReceiveIncomingTrackResponse(int response, Long trackId, boolean albumArtIncluded, int imageWidth, int imageHeight)
    {

    }

    /* Connects to the device, checks its storage space and sends the playlist tracks. */
    private class SendTracksAsyncTask extends AsyncTask<Void, Void, Integer>
    {
        /**
         * Result codes returned by doInBackground and dispatched in onPostExecute. TRACK_EXISTS is
         * only a per-track result and maps to SUCCESS overall.
         */
        public static final int SUCCESS = 0;

        public static final int NO_DEVICE_CONNECTED = 1;

        public static final int NO_SPACE_AVAILABLE = 2;

        public static final int NO_LOCAL_TRACKS = 3;

        public static final int TRACK_EXISTS = 4;

        public static final int UNKNOWN_ERROR = 10;
        /**
         * Shared by every wait in doInBackground. It is locked before a request, unlocked by the
         * listener that gets the answer, and waited on with a limit. One lock serves every step
         * because the steps run one after another.
         */
        private JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();

        private SDIDataPlaylist playlist;

        private SendTracksAsyncTask(SDIDataPlaylist playlist)
        {
            this.playlist = playlist;
        }

        @Override
        protected Integer doInBackground(Void... voids)
        {
            // Connect step: a one-shot listener releases the lock on connect, disconnect or no
            // devices. The connection state is checked again after the wait, so a timeout and a
            // failed connection both give NO_DEVICE_CONNECTED.
            if(sRemoteControl.isDeviceConnnected() == false)
            {
                // Let's get a connection to a device.
                lock.lock();
                sRemoteControl.registerRemoteControlListener(new SDIRemoteControlService.DefaultRemoteControlListener()
                {
                    @Override
                    public void onDeviceConnected()
                    {
                        sRemoteControl.unregisterRemoteControlListener(this);
                        if(lock.isLocked())
                            lock.unlock();
                    }

                    @Override
                    public void onDeviceDisconnected()
                    {
                        sRemoteControl.unregisterRemoteControlListener(this);
                        if(lock.isLocked())
                            lock.unlock();
                    }

                    @Override
                    public void onNoDevicesAvailable()
                    {
                        sRemoteControl.unregisterRemoteControlListener(this);
                        if(lock.isLocked())
                            lock.unlock();
                    }
                });
                sRemoteControl.connectToDevice();
                try
                {
                    lock.waitOnLock(5 * 1000);
                }
                catch(InterruptedException e)
                {
                    // Ignored.
                }
                if(sRemoteControl.isDeviceConnnected() == false)
                {
                    return NO_DEVICE_CONNECTED;
                }
            }

            // Storage step: the listener copies both values into Space and releases the lock. The
            // lock is also released here after the wait in case it timed out, so the track loop
            // starts unlocked.
            final Space space = new Space();
            lock.lock();
            sRemoteControl.registerRemoteControlListener(new SDIRemoteControlService.DefaultRemoteControlListener()
            {
                @Override
                public void onAvailableStorageSpace(Long totalSpace, Long availableSpace)
                {
                    space.setTotalSpace(totalSpace);
                    space.setAvailableSpace(availableSpace);
                    sRemoteControl.unregisterRemoteControlListener(this);
                    if(lock.isLocked())
                    {
                        lock.unlock();
                    }
                }
            });

            sRemoteControl.sendAvailableStorageSpace();

            try
            {
                lock.waitOnLock(2 * 1000);
            }
            catch(InterruptedException e)
            {
                // Ignored.
            }

            if(lock.isLocked())
            {
                lock.unlock();
            }

            if(space.getTotalSpace() == null || space.getAvailableSpace() == null)
            {
                // We return that we got an unknown error.
                return UNKNOWN_ERROR;
            }


            // Sums the sizes of the tracks that have a local file; tracks without one are left out
            // of fileMap and are never offered. File.length() gives 0 for a missing file, so a
            // playlist whose files are all missing ends as NO_LOCAL_TRACKS.
            Long totalTracksSize = 0l;
            Map<SDIPlayableDataPlaylistTrack, File> fileMap = new HashMap<>();
            // The double cast treats every track as playable; an element of any other type throws
            // ClassCastException in this loop.
            for(SDIPlayableDataPlaylistTrack playlistTrack : (List<SDIPlayableDataPlaylistTrack>) (List) playlist.getTracks())
            {
                File trackFile = playlistTrack.getFileForPlayback(getApplicationContext());
                if(trackFile == null || TextUtils.isEmpty(trackFile.getAbsolutePath()) == true)
                {
                    continue;
                }
                fileMap.put(playlistTrack, trackFile);
                if(trackFile != null)
                {
                    totalTracksSize += trackFile.length();
                }
            }

            JSALogUtil.d("Total size of playlist tracks: " + SDIGear2RemoteControlService.humanReadableByteCount(totalTracksSize, false));
            if(totalTracksSize == 0)
            {
                JSALogUtil.e("No Playlist tracks found");
                // We return saying that we could find not local tracks
                return NO_LOCAL_TRACKS;
            }

            // Example: 300 MB of tracks against 200 MB available returns NO_SPACE_AVAILABLE before
            // any track is offered.
            if(totalTracksSize > space.availableSpace)
            {
                JSALogUtil.e("Playlist size exceeds available space");
                // We return saying that we need more space to transfer the tracks.
                return NO_SPACE_AVAILABLE;
            }

            // Let's start sending the tracks.

            final ArrayList<Integer> trackResults = new ArrayList<>();
            // Tracks are offered one at a time in HashMap order, not playlist order, and each
            // waits for the device's answer or the time limit before the next one. A cancel stops
            // the loop before the next track; the interrupt from cancel(true) only ends the
            // current wait early.
            for(final Map.Entry<SDIPlayableDataPlaylistTrack, File> playlistTrackFile : fileMap.entrySet())
            {
                if(isCancelled() == true)
                {
                    break;
                }
                // Let's start the transfer of the tracks and wait for the response.
                lock.lock();
                final Long trackId = playlistTrackFile.getKey().getExternalTrackId();
                final File file = playlistTrackFile.getValue();
                final String filePath = file.getAbsolutePath();
                final SDIPlayableDataPlaylistTrack playableTrack = playlistTrackFile.getKey();
                sRemoteControl.registerRemoteControlListener(new SDIRemoteControlService.DefaultRemoteControlListener()
                {
                    @Override
                    public void onReceiveIncomingTrackResponse(int response, Long responseTrackId, boolean albumArtIncluded, int imageWidth, int imageHeight)
                    {
                        // Let's check we are talking about the same file.
                        if(responseTrackId == null || trackId.equals(responseTrackId) == false)
                        {
                            return;
                        }
                        sRemoteControl.unregisterRemoteControlListener(this);
                        switch(response)
                        {
                            case 2:
                                // Not enough space on the device.
                                trackResults.add(NO_SPACE_AVAILABLE);
                                break;
                            case 1:
                                // The track is already on the device.
                                mSuccessfulTrackTransactions.put(JSARandomUtil.randomInt(1000, 10000), null);
                                trackResults.add(TRACK_EXISTS);
                                break;
                            case 0:
                                // We should send the file
                                sRemoteControl.sendPlaylistTrack(playableTrack, filePath);
                                if(albumArtIncluded == true)
                                {
                                    /* Get an image. */
                                    Bitmap returned = SDIGetAlbumArtImageJob.execute(getApplicationContext(), mImageLoader, playableTrack, imageWidth, imageHeight);
                                    if(returned != null)
                                    {
                                        File albumArt = SDIGear2Util.writeBitmapToDisk(getApplicationContext(), playableTrack.getExternalReleaseId(), returned);
                                        sRemoteControl.sendAlbumImage(albumArt, playableTrack.getExternalReleaseId());
                                    }
                                }
                                trackResults.add(SUCCESS);
                                break;
                            default:
                                trackResults.add(UNKNOWN_ERROR);
                                break;
                        }
                        if(lock.isLocked())
                        {
                            lock.unlock();
                        }
                    }
                });
                // When the request could not be sent, there is no wait and no result is recorded,
                // so this track does not affect the overall result.
                boolean sent = sRemoteControl.sendReceiveIncomingTrack(playlistTrackFile.getKey(), playlistTrackFile.getValue());
                try
                {
                    if(sent == true)
                    {
                        lock.waitOnLock(5 * 1000);
                    }
                    else
                    {
                        lock.unlock();
                    }
                }
                catch(InterruptedException e)
                {
                    // Ignored for now.
                }
                // Releases the lock if the wait timed out, so the next track's lock() starts from
                // an unlocked state.
                lock.unlockIfLocked();
            }

            /* Work out the return response. */
            Integer returned = null;
            // The first NO_SPACE_AVAILABLE or UNKNOWN_ERROR in trackResults wins: for [SUCCESS,
            // UNKNOWN_ERROR, NO_SPACE_AVAILABLE] the result is UNKNOWN_ERROR. A list with only
            // SUCCESS and TRACK_EXISTS entries, or an empty list, gives SUCCESS.
            for(Integer trackResult : trackResults)
            {
                if(trackResult == NO_SPACE_AVAILABLE && returned == null)
                {
                    returned = NO_SPACE_AVAILABLE;
                }
                if(trackResult == UNKNOWN_ERROR && returned == null)
                {
                    returned = UNKNOWN_ERROR;
                }
            }
            if(returned == null || returned == TRACK_EXISTS)
            {
                returned = SUCCESS;
            }
            return returned;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            // Runs on the main thread in place of onPostExecute once a cancelled task ends; the
            // ACTION_CANCEL_TRANSFER handler has already finished the service.
            if(lock != null && lock.isLocked())
            {
                lock.unlock();
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            // The flag is cleared even for SUCCESS, while track transfers may still be running.
            mModel.setGearPlaylistTransferInProgress(false);
            // Only SUCCESS continues; every other result shows an error and stops the service.
            switch(result)
            {
                case SUCCESS:
                    onPlaylistTransferStarted();
                    break;
                case NO_DEVICE_CONNECTED:
                {
                    // No device connected.
                    String errorMessage = getString(R.string.playlist_transfer_error_no_gear_device);
                    SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed(errorMessage);
                    showErrorNotification(errorMessage);
                    finishService();
                    break;
                }
                case NO_SPACE_AVAILABLE:
                {
                    String errorMessage = getString(R.string.playlist_transfer_error_not_enough_space);
                    SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed(errorMessage);
                    showErrorNotification(errorMessage);
                    finishService();
                    // Not enough space to be able to send the tracks.
                    break;
                }
                case NO_LOCAL_TRACKS:
                {
                    String errorMessage = getString(R.string.playlist_transfer_error_no_tracks);
                    SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed(errorMessage);
                    showErrorNotification(errorMessage);
                    finishService();
                    // No tracks on device.
                    break;
                }
                case UNKNOWN_ERROR:
                default:
                {
                    String errorMessage = SDITransferPlaylistService.this.getString(R.string.playlist_transfer_error_generic);
                    SDIAnalyticsUtil.trackEventGear2SendPlaylistFailed(errorMessage);
                    showErrorNotification(errorMessage);
                    finishService();
                    // An unknown error.
                    break;
                }
            }
        }

        /**
         * Holder that the storage listener fills from the callback. Its fields are primitive
         * longs, so the Long setters unbox their arguments.
         */
        public class Space
        {
            private long totalSpace;

            private long availableSpace;

            public Space()
            {

            }

            public void setTotalSpace(Long totalSpace)
            {
                this.totalSpace = totalSpace;
            }

            public void setAvailableSpace(Long availableSpace)
            {
                this.availableSpace = availableSpace;
            }

            public Long getTotalSpace()
            {
                return totalSpace;
            }

            public Long getAvailableSpace()
            {
                return availableSpace;
            }
        }
    }

    /**
     * Loads the playlist record and then its playable tracks off the main thread. It returns null
     * when no record has that id.
     */
    private class GetPlaylist extends AsyncTask<Void, Void, SDIDataPlaylist>
    {
        private final long playlistId;

        private GetPlaylist(long playlistId)
        {
            this.playlistId = playlistId;
        }

        @Override
        protected SDIDataPlaylist doInBackground(Void... voids)
        {
            SDIDataPlaylist playlistWithoutTracks = mPlaylistPortal.getPlaylistWithoutTracks(playlistId);
            if(playlistWithoutTracks == null)
            {
                return null;
            }
            return new SDIDataPlaylist(playlistWithoutTracks, mPlaylistPortal.getPlayablePlaylistTracks(playlistWithoutTracks.getDatabaseId(), true));
        }

        @Override
        protected void onPostExecute(SDIDataPlaylist playlist)
        {
            super.onPostExecute(playlist);
            // Back on the main thread, stores the result even when it is null and continues with
            // sendPlaylist, which handles the null case.
            mPlaylist = playlist;
            sendPlaylist();
        }
    }
}
