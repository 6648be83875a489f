/*
 * Bridges a bound remote-control service and the app's player so that a connected peer device can
 * drive playback and fetch state. The constructor injects dependencies and binds the service, and
 * until the binding callback stores the service instance, every outgoing send is skipped by a null
 * check. Incoming RemoteMessage objects enter handleCommand, which dispatches on the message type
 * string either to player actions or to background tasks. Each task builds a reply from the player
 * model or the database in doInBackground and sends it from onPostExecute on the main thread.
 * Device and file-transfer events are fanned out to registered listeners, always over a copy of
 * the listener list.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPlaylistTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.job.SDIGetAlbumArtImageJob;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIDataPlaylistTrackCursor;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControl;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlConstants;
import uk.co.braratra.android.library.service.remoteservice.SDIRemoteControlService;
import uk.co.braratra.android.library.service.remoteservice.command.AlbumImageMessage;
import uk.co.braratra.android.library.service.remoteservice.command.ArtistBioMessage;
import uk.co.braratra.android.library.service.remoteservice.command.AvailableStorageSpaceRecv;
import uk.co.braratra.android.library.service.remoteservice.command.CurrentPlayQueueStateRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToNextTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousOrRestartTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.PausePlayerRecv;
import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateRecv;
import uk.co.braratra.android.library.service.remoteservice.command.ReceiveIncomingTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.RemoteMessage;
import uk.co.braratra.android.library.service.remoteservice.command.StartPlayerRecv;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageRecv;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AlbumImageSentSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2AvailableStorageSpaceSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2CurrentPlayQueueStateSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2OnCurrentPlayQueueStateChangeSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2OnPlayerStateChangeSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2PlayerStateSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2PlaylistSend;
import uk.co.braratra.android.library.service.remoteservice.command.gear2.Gear2ReceiveIncomingTrackSend;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDITrackUtil;

public class SDIGear2RemoteControl implements SDIRemoteControl {
	@Inject ImageLoader sImageLoader;
	@Inject SDIApplicationModel sModel;
	@Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
	@Inject SDIDbHelper mDbHelper;

	/**
	 * Set only by the service connection callbacks, so it reports the binding state rather than
	 * whether a peer device is connected.
	 */
	boolean mBound = false;
	/**
	 * Null until onServiceConnected runs; every use in this class checks for null first.
	 */
	private SDIGear2RemoteControlService mRemoteService;
	/**
	 * Kept free of duplicates by registerRemoteControlListener; dispatch loops iterate over copies
	 * so a listener can unregister itself during a callback without breaking the iteration.
	 */
	private List<SDIRemoteControlService.RemoteControlListener> mRemoteControlListeners = new ArrayList<SDIRemoteControlService.RemoteControlListener>();
	private Context mContext;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// bound to the remote control service, keep its instance
			SDIGear2RemoteControlService.LocalBinder binder = (SDIGear2RemoteControlService.LocalBinder)service;
			mRemoteService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; mRemoteService keeps the last instance it was given.
			mBound = false;
		}
	};


	public SDIGear2RemoteControl(Context context) {
		// Injection has to come before any use of sModel, mPlayerServiceLauncher, mDbHelper or
		// sImageLoader in the methods below.
		JDHInjectUtil.inject(SDIApplication.getApplication(), this);
		mContext = context;
		// Binding completes asynchronously, so right after construction mRemoteService is still
		// null and sends made in that window are dropped.
		mContext.bindService(new Intent(mContext, SDIGear2RemoteControlService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Synchronized on this instance, like listener registration, so command handling cannot
	 * interleave with changes to the listener list.
	 */
	@Override
	public synchronized void handleCommand(RemoteMessage message) {
		// A null message or a null type is ignored, and a type string with no matching case falls
		// through the switch and does nothing.
		if (message == null || message.getMessageType() == null) {
			return;
		}

		// Each case casts the message to the class tied to that type string, so a message whose
		// type and class disagree throws a ClassCastException here.
		switch (message.getMessageType()) {
			case "pause_player":
				PausePlayerRecv pausePlayerCommand = (PausePlayerRecv) message;
				pausePlayer(pausePlayerCommand);
				break;
			case "start_player":
				// Only the start_player command records an analytics event before acting.
				SDIAnalyticsUtil.trackEventGear2PlayTrack();
				StartPlayerRecv startPlayerCommand = (StartPlayerRecv) message;
				startPlayer(startPlayerCommand);
				break;
			case "navigate_to_track":
				NavigateToTrackRecv navigateToTrackCommand = (NavigateToTrackRecv) message;
				navigateToTrack(navigateToTrackCommand);
				break;
			case "navigate_to_next_track":
				NavigateToNextTrackRecv navigateToNextTrackCommand = (NavigateToNextTrackRecv) message;
				navigateToNextTrack(navigateToNextTrackCommand);
				break;
			case "navigate_to_previous_track":
				NavigateToPreviousTrackRecv navigateToPreviousTrackCommand = (NavigateToPreviousTrackRecv) message;
				navigateToPreviousTrack(navigateToPreviousTrackCommand);
				break;
			case "navigate_to_previous_or_restart_track":
				NavigateToPreviousOrRestartTrackRecv navigateToPreviousOrRestartTrackRecv = (NavigateToPreviousOrRestartTrackRecv) message;
				navigateToPreviousOrRestartTrack(navigateToPreviousOrRestartTrackRecv);
				break;
			case "send_current_player_state":
				PlayerStateRecv getPlayerState = (PlayerStateRecv)message;
				sendPlayerState(getPlayerState);
				break;
			case "send_artist_bio":
				ArtistBioMessage artistBioMessage = (ArtistBioMessage)message;
				sendArtistBio(artistBioMessage);
				break;
			case "send_album_image":
				AlbumImageMessage albumImageMessage = (AlbumImageMessage)message;
				sendAlbumImage(albumImageMessage);
				break;
			case "send_current_play_queue_state":
				CurrentPlayQueueStateRecv currentPlayQueueState = (CurrentPlayQueueStateRecv)message;
				sendCurrentPlayQueueState(currentPlayQueueState);
				break;
			case "available_storage_space":
				// These two cases read the details payload directly and only notify listeners,
				// without sending anything back to the device.
				AvailableStorageSpaceRecv.Details availableStorageSpaceDetails = (AvailableStorageSpaceRecv.Details) message.getDetails();
				List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);
				for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
					listener.onAvailableStorageSpace(availableStorageSpaceDetails.getTotalSpace(), availableStorageSpaceDetails.getAvailableSpace());
				}
				break;
			case "on_receive_incoming_track":
				ReceiveIncomingTrackRecv.Details details = (ReceiveIncomingTrackRecv.Details) message.getDetails();
				List<SDIRemoteControlService.RemoteControlListener> someListeners = new ArrayList<>(mRemoteControlListeners);

				for (SDIRemoteControlService.RemoteControlListener listener : someListeners) {
					listener.onReceiveIncomingTrackResponse(details.getResult(), details.getTrackId(), details.getSendAlbumArt(), details.getBitmapMinWidth(), details.getBitmapMinHeight());
				}
				break;
		}
	}

	@Override
	public boolean isBound() {
		return mBound;
	}



	@Override public void onAvailableStorageSpace(Long totalSpace, Long availableSpace) { }

	@Override
	public synchronized void registerRemoteControlListener(SDIRemoteControlService.RemoteControlListener listener) {
		// Registering the same listener twice has no effect, so each listener receives each event
		// at most once.
		if (!mRemoteControlListeners.contains(listener)) {
			mRemoteControlListeners.add(listener);
		}
	}

	@Override
	public synchronized void unregisterRemoteControlListener(SDIRemoteControlService.RemoteControlListener listener) {
		mRemoteControlListeners.remove(listener);
	}

	@Override
	public void sendOnCurrentPlayerStateChange() {
		// A bare change notification carrying no state; the device is expected to ask for details
		// through send_current_player_state.
		Gear2OnPlayerStateChangeSend onPlayerStateChangeSend = new Gear2OnPlayerStateChangeSend();
		if (mRemoteService != null) {
			mRemoteService.sendData(onPlayerStateChangeSend);
		}
	}


	@Override
	public void sendPlayerState(PlayerStateRecv getPlayerState) {
		// The player state is gathered off the main thread and sent in
		// SendPlayerStateAsyncTask.onPostExecute.
		new SendPlayerStateAsyncTask().execute(getPlayerState);
	}

	@Override
	public void sendArtistBio(ArtistBioMessage artistBio) {
	}

	@Override
	public void sendCurrentPlayQueueState(CurrentPlayQueueStateRecv currentPlayQueueState) {
		new SendCurrentPlayQueueStateAsyncTask().execute(currentPlayQueueState);
	}


	@Override
	public void sendOnCurrentPlayQueueStateChange() {
		Gear2OnCurrentPlayQueueStateChangeSend apiCall = new Gear2OnCurrentPlayQueueStateChangeSend();
		if (mRemoteService != null) {
			mRemoteService.sendData(apiCall);
		}
	}


	@Override
	public void sendAlbumImage(AlbumImageMessage getAlbumImageMessage) {
		// The cast requires the message to be a Gear2AlbumImageRecv; any other AlbumImageMessage
		// throws here before the task is created.
		new GetAlbumImageAsyncTask(mContext, (Gear2AlbumImageRecv)getAlbumImageMessage).execute();
	}

	@Override
	public void sendAlbumImage(File imageFile, long externalAlbumId) {
		// The MIME type is fixed rather than read from the file, so callers must pass a JPEG file.
		String mimeType = "image/jpeg";

		Gear2AlbumImageSentSend albumImageSent = new Gear2AlbumImageSentSend();
		albumImageSent.getDetails().setFileName(imageFile.getName());
		albumImageSent.getDetails().setFilePath(imageFile.getAbsolutePath());
		albumImageSent.getDetails().setMimeType(mimeType);
		albumImageSent.getDetails().setAlbumId(externalAlbumId);

		if (mRemoteService != null) {
			// Listeners receive the transfer id together with the album id as payload, and they
			// are notified only when the service is bound.
			Integer transferId = mRemoteService.sendAlbumImage(albumImageSent);
			List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);

			for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
				listener.onFileTransferCreated(transferId, externalAlbumId);
			}
		}
	}

	@Override
	public void onFileTransferCreated(Integer transferId, Object payload) { }

	@Override
	public void pausePlayer(PausePlayerRecv pausePlayer) {
		// The toggle is only issued while playing or preparing, so a pause request never resumes
		// playback; the state-change notice is sent in either case.
		if (sModel.getPlayerModel().getPlayerState().isPlayingOrPreparingToPlay()) {
			mPlayerServiceLauncher.externalToggleStartPausePlayer(false);
		}
		sendOnCurrentPlayerStateChange();
	}

	@Override
	public void startPlayer(StartPlayerRecv startPlayer) {
		// The mirror of pausePlayer: the toggle is skipped when playback is already running, so
		// repeated start commands do not pause.
		if (!sModel.getPlayerModel().getPlayerState().isPlayingOrPreparingToPlay()) {
			mPlayerServiceLauncher.externalToggleStartPausePlayer(true);
		}
		sendOnCurrentPlayerStateChange();
	}

	@Override
	public void navigateToTrack(NavigateToTrackRecv navigateToTrack) {
		// The track index from the device is used directly as a position in the current play
		// queue.
		int queuePosition = navigateToTrack.getDetails().getTrackIndex();
		mPlayerServiceLauncher.externalSetCurrentTrackToItemAtQueuePosition(queuePosition, true, true);
	}

	@Override
	public void navigateToNextTrack(NavigateToNextTrackRecv navigateToNextTrack) {
		mPlayerServiceLauncher.externalGoNextTrack(true, true, true);
	}


	@Override
	public void navigateToPreviousTrack(NavigateToPreviousTrackRecv navigateToPreviousTrack) {
		mPlayerServiceLauncher.externalGoPreviousTrack(true, true);
	}


	@Override
	public void navigateToPreviousOrRestartTrack(NavigateToPreviousOrRestartTrackRecv navigateToPreviousOrRestartTrack) {
		mPlayerServiceLauncher.externalGoPreviousOrRestartTrack(true, true);
	}

	@Override
	public void sendPlaylist(SDIDataPlaylist playlist) {
		new SendPlaylistAsyncTask().execute(playlist);
	}

	@Override
	public void sendAvailableStorageSpace() {
		Gear2AvailableStorageSpaceSend availableStorageSpaceSend = new Gear2AvailableStorageSpaceSend();
		if (mRemoteService != null) {
			mRemoteService.sendData(availableStorageSpaceSend);
		}
	}

	@Override
	public boolean sendReceiveIncomingTrack(SDIPlayableItem track, File cachedTrackFile) {
		Gear2ReceiveIncomingTrackSend receiveIncomingTrackSend = new Gear2ReceiveIncomingTrackSend();
		// Returns false only when there is no track, or when the track is neither cached on the
		// device nor a local track. For example, a local track that is not cached passes this
		// check, while an uncached non-local track returns false.
		if (track == null || (!track.isCachedOnDevice() && track.getTrackType() != SDITrack.TRACK_TYPE_LOCAL)) {
			return false;
		}

		receiveIncomingTrackSend.getDetails().setTrackId(track.getExternalTrackId());

		// A missing file still produces a message, with ERROR_UNEXPECTED set and no file details,
		// and the method still returns true.
		if (cachedTrackFile == null) {
			receiveIncomingTrackSend.setErrorId(SDIRemoteControlConstants.ERROR_UNEXPECTED);
		} else {
			String mimeType = SDITrackUtil.getMimeType(cachedTrackFile);
			receiveIncomingTrackSend.getDetails().setMimeType(mimeType);
			receiveIncomingTrackSend.getDetails().setFileName(cachedTrackFile.getName());
			receiveIncomingTrackSend.getDetails().setFileSize(cachedTrackFile.length());
		}

		if (mRemoteService != null) {
			mRemoteService.sendData(receiveIncomingTrackSend);
		} else {
			Log.e("SDI", "RemoteService is null");
		}
		// True means the track was accepted, even if the message was dropped because the service
		// was not bound.
		return true;
	}

	@Override
	public void sendPlaylistTrack(SDIPlayableDataPlaylistTrack playlistTrack, String filePath) {
		if (mRemoteService != null) {
			// The service returns a transfer id, which each listener receives together with the
			// playlist track so it can match later progress events to that track.
			Integer transferId = mRemoteService.sendPlaylistTrack(filePath);
			List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);
			for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
				listener.onFileTransferCreated(transferId, playlistTrack);
			}
		}
	}

	@Override
	public void cancelFileTransfer(int transferId) {
		if (mRemoteService != null) {
			mRemoteService.cancelFileTransfer(transferId);
		}
	}

	@Override
	public void onFileTranferCompleted(Integer transferId) {
		// The transfer completion, progress and error callbacks below only forward the event to a
		// copy of the listener list.
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);

		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onFileTranferCompleted(transferId);
		}
	}

	@Override
	public void onFileTransferProgress(Integer transferId, int progress) {
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);

		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onFileTransferProgress(transferId, progress);
		}
	}

	@Override
	public void onFileTransferError(Integer transferId) {
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);

		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onFileTransferError(transferId);
		}
	}

	@Override
	public boolean isDeviceConnnected() {
		// Both conditions must hold: the service is bound and it reports a connected peer agent.
		return mRemoteService != null && mRemoteService.hasConnectedPeerAgent();
	}

	@Override
	public void onDeviceConnected() {
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);
		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onDeviceConnected();
		}
	}

	@Override
	public void onDeviceDisconnected() {
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);

		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onDeviceDisconnected();
		}
	}

	@Override
	public void onNoDevicesAvailable() {
		List<SDIRemoteControlService.RemoteControlListener> listeners = new ArrayList<>(mRemoteControlListeners);
		for (SDIRemoteControlService.RemoteControlListener listener : listeners) {
			listener.onNoDevicesAvailable();
		}
	}

	@Override
	public void connectToDevice() {
		if (mRemoteService != null) {
			mRemoteService.connectToDevice();
		}
	}

	@Override
	public void onReceiveIncomingTrackResponse(int errorId, Long trackId, boolean sendAlbumArt, int albumImageMinWidth, int albumImageMinHeight) { }

	/**
	 * Runs in three steps: find a play-queue track for the requested album, load its art, and
	 * write it to disk. It always sends a reply, which carries either file details or an error id.
	 */
	private class GetAlbumImageAsyncTask extends AsyncTask<String, Void, Gear2AlbumImageSentSend> {

		Gear2AlbumImageRecv mRequest;
		Context mContext;

		private GetAlbumImageAsyncTask(Context context, Gear2AlbumImageRecv request) {
			mContext = context;
			mRequest = request;
		}

		@Override
		protected Gear2AlbumImageSentSend doInBackground(String... strings) {
			Gear2AlbumImageSentSend returnVal = new Gear2AlbumImageSentSend();
			try {
				// The requested album id is compared against each queued track's external release
				// id, and the first match is used.
				long releaseId = mRequest.getDetails().getAlbumId();
				// find the matching track in playable play queue
				SDIPlayableItem matchingTrack = null;
				SDIPlayerModel playerModel = sModel.getPlayerModel();
				for (SDIPlayableItem track : playerModel.getCurrentPlayQueue()) {
					if (track.getExternalReleaseId() == releaseId) {
						matchingTrack = track;
						break;
					}
				}

				if (matchingTrack == null) {
					// An album that is not in the current play queue is reported to the device as
					// an error instead of being looked up elsewhere.
					returnVal.setErrorId(SDIRemoteControlConstants.ERROR_ALBUM_ID_UNKNOWN);
				} else {
					Bitmap bitmap = SDIGetAlbumArtImageJob.execute(mContext, sImageLoader, matchingTrack, mRequest.getDetails().getMinWidth(), mRequest.getDetails().getMinHeight());
					if (bitmap == null) {
						// A null bitmap is turned into an exception so the catch below reports it
						// as ERROR_UNEXPECTED, like any other failure.
						throw new IllegalArgumentException("Bitmap is null");
					}
					File bitmapFile = SDIGear2Util.writeBitmapToDisk(mContext, releaseId, bitmap);
					String mimeType = "image/jpeg";

					returnVal.getDetails().setFileName(bitmapFile.getName());
					returnVal.getDetails().setFilePath(bitmapFile.getAbsolutePath());
					returnVal.getDetails().setMimeType(mimeType);
					returnVal.getDetails().setAlbumId(releaseId);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				returnVal.setErrorId(SDIRemoteControlConstants.ERROR_UNEXPECTED);
			}
			return returnVal;
		}

		private void runOnUiThread(Runnable runnable) {
			Thread mainThread = Looper.getMainLooper().getThread();
			if( Thread.currentThread() != mainThread ) {
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(runnable);
			} else{
				runnable.run(); // UI already available, just run
			}
		}

		@Override
		protected void onPostExecute(Gear2AlbumImageSentSend getAlbumImageResult) {
			super.onPostExecute(getAlbumImageResult);
			// onPostExecute runs on the main thread, so the send happens there with whatever
			// result doInBackground built, including error replies.
			if (mRemoteService != null) {
				mRemoteService.sendAlbumImage(getAlbumImageResult);
			}
		}
	}

	private class SendCurrentPlayQueueStateAsyncTask extends AsyncTask<CurrentPlayQueueStateRecv, Void, Gear2CurrentPlayQueueStateSend> {

		@Override
		protected Gear2CurrentPlayQueueStateSend doInBackground(CurrentPlayQueueStateRecv... stateRecvs) {
			// A missing or empty argument array yields null.
			CurrentPlayQueueStateRecv currentPlayQueueStateRecv = stateRecvs != null && stateRecvs.length > 0 ? stateRecvs[0] : null;
			Gear2CurrentPlayQueueStateSend returnState = new Gear2CurrentPlayQueueStateSend();
			SDIPlayerModel playerModel = sModel.getPlayerModel();
			List<SDIPlayableItem> currentPlayQueue = playerModel.getCurrentPlayQueue();

			// A start index at or past the queue size gives error 500. Without details the whole
			// queue is sent from index 0. The end is capped to the queue size, so with a queue of
			// 10, start 4 and max 20 the slice is [4, 10). The maximum is a track count counted
			// from the start index.
			if (currentPlayQueueStateRecv.getDetails() != null && currentPlayQueueStateRecv.getDetails().getStartIndex() >= currentPlayQueue.size()) {
				returnState.setErrorId(SDIRemoteControlConstants.ERROR_PLAY_QUEUE_INDEX_INVALID);
			} else {
				int startIndex = 0;
				if (currentPlayQueueStateRecv.getDetails() != null) {
					startIndex = currentPlayQueueStateRecv.getDetails().getStartIndex();
					int maxIndex = startIndex + currentPlayQueueStateRecv.getDetails().getMaxTrackCount();
					if (maxIndex >= currentPlayQueue.size()) {
						maxIndex = currentPlayQueue.size();
					}
					currentPlayQueue = currentPlayQueue.subList(startIndex, maxIndex);
				}

				// The mapping runs right away, while the sliced view of the queue is still
				// current.
				ArrayList<Gear2PlayerStateSend.TrackInfo> trackInfos = JSAArrayUtil.map(currentPlayQueue, new JSAArrayUtil.MapFunction<SDIPlayableItem, Gear2PlayerStateSend.TrackInfo>() {
					@Override
					public Gear2PlayerStateSend.TrackInfo map(SDIPlayableItem object) {
						return Gear2PlayerStateSend.TrackInfo.getTrackInfo(object);
					}
				});

				// The total count is the count of the whole queue, not of the slice. For example,
				// a queue of 10 with start 2 and max 3 sends tracks [2, 5) with a start index of 2
				// and a total of 10.
				returnState.getDetails().setTotalTrackCount(playerModel.getCurrentPlayQueueCount());
				returnState.getDetails().setCurrentPlayQueueIndex(playerModel.getCurrentPlayQueuePosition());
				returnState.getDetails().setStartIndex(startIndex);
				returnState.getDetails().setTracks(trackInfos);
			}
			return returnState;
		}

		@Override
		protected void onPostExecute(Gear2CurrentPlayQueueStateSend state) {
			super.onPostExecute(state);
			if (mRemoteService != null) {
				mRemoteService.sendData(state);
			} else {
				Log.e("SDI", "RemoteService is null");
			}
		}
	}

	private class SendPlaylistAsyncTask extends AsyncTask<SDIDataPlaylist, Void, Gear2PlaylistSend> {
		@Override
		protected Gear2PlaylistSend doInBackground(SDIDataPlaylist... playlists) {
			SDIDataPlaylist playlist = playlists != null && playlists.length > 0 ? playlists[0] : null;
			Gear2PlaylistSend returnVal = new Gear2PlaylistSend();
			if (playlist == null) {
				returnVal.setErrorId(SDIRemoteControlConstants.ERROR_UNEXPECTED);
			} else {
				// A read-only handle is enough because the task only reads playlist tracks.
				SQLiteDatabase db = mDbHelper.getReadableDatabase();
				List<Gear2PlayerStateSend.TrackInfo> playlistTrackInfo = new ArrayList<>();
				SDIDataPlaylistTrackCursor playlistTrackCursor = SDIPlaylistTrack.getAllPlaylistTracksCursor(mContext, db, playlist.getDatabaseId(), true, true);
				try {
					// Every row is visited in cursor order, and each row adds one TrackInfo, so
					// the list order matches the cursor.
					playlistTrackCursor.moveToFirst();
					while (!playlistTrackCursor.isAfterLast()) {
						SDIPlayableDataPlaylistTrack track = playlistTrackCursor.getPlayablePlaylistTrack();
						// The cached copy, when it exists, is looked up by the track's locker
						// track id.
						SDIDbeCacheTrack cacheTrack = SDITrackHelper.getCachedTrackForServerTrack(mContext, track.getLockerTrackId());

						Gear2PlayerStateSend.TrackInfo trackInfo = Gear2PlayerStateSend.TrackInfo.getTrackInfo(track);
						// check if track is cached on device so that we have exact track duration
						if (cacheTrack != null && cacheTrack.getDerivedTrack() != null) {
							trackInfo.setTrackDuration(cacheTrack.getDerivedTrack().getDuration());
						} else {
							trackInfo.setTrackDuration(playlistTrackCursor.getTrackDuration());
						}
						playlistTrackInfo.add(trackInfo);
						playlistTrackCursor.moveToNext();

					}
				} finally {
					// Closing in finally releases the cursor even when building a TrackInfo
					// throws.
					playlistTrackCursor.close();
				}

				returnVal.getDetails().setPlaylistId(playlist.getExternalId());
				returnVal.getDetails().setPlaylistName(playlist.getName());
				// The total comes from the playlist record and is not recomputed from the rows
				// collected here.
				returnVal.getDetails().setTotalTrackCount(playlist.getTrackCount());
				returnVal.getDetails().setTracks(playlistTrackInfo);
			}
			return returnVal;
		}

		@Override
		protected void onPostExecute(Gear2PlaylistSend gear2PlaylistSend) {
			super.onPostExecute(gear2PlaylistSend);
			if (mRemoteService != null) {
				mRemoteService.sendData(gear2PlaylistSend);
			} else {
				Log.e("SDI", "RemoteService is null");
			}
		}
	}

	private class SendPlayerStateAsyncTask extends AsyncTask<PlayerStateRecv, Void, Gear2PlayerStateSend> {
		@Override
		protected Gear2PlayerStateSend doInBackground(PlayerStateRecv... stateRecvs) {
			PlayerStateRecv playerStateRecv = stateRecvs != null && stateRecvs.length > 0 ? stateRecvs[0] : null;
			SDIPlayerModel playerModel = sModel.getPlayerModel();
			Gear2PlayerStateSend.PlayerState playerState = new Gear2PlayerStateSend.PlayerState();
			// The enum constant name of the player state is sent in lower case.
			playerState.setPlayerState(playerModel.getPlayerState().name().toLowerCase());
			Gear2PlayerStateSend.TrackInfo currentTrackInfo = Gear2PlayerStateSend.TrackInfo.getTrackInfo(playerModel.getCurrentTrackItem());
			// The duration is set only when a TrackInfo was built for the current track, because
			// getTrackInfo can return null.
			if (currentTrackInfo != null) {
				currentTrackInfo.setTrackDuration(playerModel.getCurrentTrackDuration());
			}
			playerState.setCurrentTrackInfo(currentTrackInfo);
			playerState.setCurrentTrackPosition(playerModel.getCurrentTrackPosition());
			playerState.setPreviousTrackInfo(Gear2PlayerStateSend.TrackInfo.getTrackInfo(playerModel.getPreviousTrackItem()));
			playerState.setNextTrackInfo(Gear2PlayerStateSend.TrackInfo.getTrackInfo(playerModel.getNextTrackItem()));
			Gear2PlayerStateSend playerStateSend;
			// When the request carries an id, it is echoed back so the device can pair this reply
			// with its request; unsolicited sends use the constructor without an id.
			if (playerStateRecv != null && playerStateRecv.getRequestId() != null) {
				playerStateSend = new Gear2PlayerStateSend(playerStateRecv.getRequestId().intValue(), playerState);
			} else {
				playerStateSend = new Gear2PlayerStateSend(playerState);
			}

			return playerStateSend;
		}

		@Override
		protected void onPostExecute(Gear2PlayerStateSend gear2PlayerStateSend) {
			super.onPostExecute(gear2PlayerStateSend);
			// As in the other tasks, the reply is dropped with a log entry when the service is not
			// bound.
			if (mRemoteService != null) {
				mRemoteService.sendData(gear2PlayerStateSend);
			} else {
				Log.e("SDI", "RemoteService is null");
			}
		}
	}
}
