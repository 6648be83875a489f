/*
 * Plays an item on this device through LibVLC by streaming it from the app's media-server URL, and
 * translates VLC's numeric player states into the base class's State values. loadMedia creates the
 * VLC MediaPlayer when none exists, builds a Media with hardware-acceleration and audio options,
 * seeks and optionally plays; start, pause, seek and unload act on that same player. VLC events
 * are reposted to the player-service looper, where each one re-derives the state and reports it
 * only when it differs from the last reported state. That comparison also drives completion or a
 * looping restart.
 */
package uk.co.braratra.android.library.service.playerservice.remote.ffmpeg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.service.playerservice.remote.SDIRemoteMediaPlayer;
import uk.co.braratra.android.library.service.playerservice.remote.SDISingleRemoteMediaPlayer;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDIVLCMediaPlayer<Item extends SDIPlayableItem, ItemData extends SDIRemoteMediaPlayer.PlayableItemData> extends SDISingleRemoteMediaPlayer<Item, ItemData> implements MediaPlayer.EventListener {
	private static final boolean DEBUG = false;
	private static final String TAG = SDIVLCMediaPlayer.class.getSimpleName();

	@Inject
	SDIPlayerModel mPlayerModel;

	/**
	 * Handler on the listener's player-service looper; onEvent reposts VLC events here, and
	 * assertPlayerThread compares against its thread.
	 */
	private final Handler mPlayerThreadHandler;

	private MediaPlayer mMediaPlayer;
	/**
	 * Volume kept as a fraction even when no player exists, and sent to VLC scaled by 100; for
	 * example, 0.5 becomes 50.
	 */
	private float mVolume = 1.0f;
	private boolean mLooping;
	/**
	 * Set by loadMedia and cleared by unloadMedia; together with mMediaLoadedPlay it lets state
	 * and position be reported while VLC still reads uninitialised.
	 */
	private boolean mMediaLoaded;
	private boolean mMediaLoadedPlay;

	public SDIVLCMediaPlayer(Context context, MediaPlayerListener<Item, ItemData> listener) {
		super(context, listener);

		// Injection runs after super so that mPlayerModel is set before loadMedia reads the
		// acceleration preference.
		JDHInjectUtil.inject(context, this);
		mPlayerThreadHandler = new Handler(listener.getPlayerServiceThreadLooper());
	}

	private static LibVLC LibVLC() {
		return VLCInstance.get();
	}

	@Override
	protected State getCurrentMediaPlayerStateFromMediaPlayer() {
		return getRemoteMediaPlayerState();
	}

	@Override
	protected void loadMedia(Item item, int position, boolean play) throws IOException {
		// create a media player instance
		initialiseMediaPlayer();

		// prefer an ipv4 address, falling back to any address
		String uri = getMediaServerUrl(item, JSANetworkUtil.IpAddressType.IPV4, false);
		if (uri == null)
			uri = getMediaServerUrl(item, null, false);
		if (uri == null) {
			throw new IOException("no ip address detected");
		}

		// create a new media from the path and set options by preference
		Media media = new Media(LibVLC(), Uri.parse(uri));

		// read the preferred hardware acceleration
		final int hardwareAcceleration;
		// Preference strings map to -1, 0, 1 or 2; any unrecognised string falls back to -1, the
		// same value as "Automatic".
		switch (mPlayerModel.getPreferredHardwareAcceleration()) {
		case "Automatic":
			hardwareAcceleration = -1;
			break;
		case "Disabled":
			hardwareAcceleration = 0;
			break;
		case "Decoding":
			hardwareAcceleration = 1;
			break;
		case "Full":
			hardwareAcceleration = 2;
			break;
		default:
			hardwareAcceleration = -1;
		}
		// media option flag 2 is set only when hardware acceleration is disabled
		final int customLibVlcOptions = hardwareAcceleration == 0 ? VLCOptions.MEDIA_NO_HWACCEL : 0;

		// choose the audio output and note whether the file is FLAC
		boolean isPlayingFlac = false;
		boolean dalvik = true;
		File file = item.getFileForPlayback(getContext());
		if (file != null && file.getName().toLowerCase().contains(".flac")) {
			if (SDIApplication.isDebugging())
				JSALogUtil.i("Playing FLAC file");
			isPlayingFlac = true;
			mMediaPlayer.setAudioOutput(VLCOptions.getAout(dalvik));
		} else {
			if (SDIApplication.isDebugging())
				JSALogUtil.i("Playing non-FLAC file");
			mMediaPlayer.setAudioOutput(VLCOptions.getAout(dalvik));
		}
		// MEDIA_FORCE_AUDIO is added to every media, so with acceleration "Disabled" both flags
		// are set.
		final int mediaCustomLibVlcOptions = customLibVlcOptions | VLCOptions.MEDIA_FORCE_AUDIO;
		VLCOptions.setMediaOptions(media, getContext(), mediaCustomLibVlcOptions, isPlayingFlac);

		// set the media
		mMediaPlayer.setMedia(media);
		mMediaPlayer.setVolume((int) (mVolume * 100F));
		media.release();

		// update requested position & playback
		mMediaPlayer.setTime(getCurrentMediaPlayerItemPreparePosition());
		if (play)
			mMediaPlayer.play();

		// update media player states
		mMediaLoaded = true;
		mMediaLoadedPlay = play;

		updateMediaPlayerState();
	}

	@Override
	protected void unloadMedia() throws IOException {
		// update media player states
		mMediaLoaded = false;
		mMediaLoadedPlay = false;

		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return;

		mMediaPlayer.stop();

		updateMediaPlayerState();
	}

	@Override
	protected boolean startMedia() throws IOException {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return false;

		State state = getCurrentMediaPlayerState();
		// A completed item restarts through a fresh prepare at position 0 with play requested.
		if (state.isPlaybackCompleted()) {
			Item item = getCurrentMediaPlayerItem();
			if (item == null) {
				notifyPlaybackFailure(new IOException("attempted to start completed media with no current media player item"));
				return false;
			} else {
				setCurrentMediaPlayerItemPrepareAsync(item, getCurrentMediaPlayerItemData(), 0, true);
				return true;
			}
		} else if (mMediaLoaded && !mMediaLoadedPlay) {
			Item item = getCurrentMediaPlayerItem();
			if (item == null) {
				notifyPlaybackFailure(new IOException("attempted to start completed media with no current media player item"));
				return false;
			} else {
				loadMedia(item, getCurrentMediaPlayerPosition(), true);
				return true;
			}
		} else if (state.isPaused()) {
			mMediaPlayer.play();
			updateMediaPlayerState();
			return true;
		} else {
			// nothing to be done
			return false;
		}
	}

	@Override
	public boolean stopCurrentMediaPlayer() {
		// Stop is mapped to pause, so the player and its media stay in place for a later start.
		return pauseCurrentMediaPlayer();
	}

	@Override
	protected boolean pauseMedia() throws IOException {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return false;

		// The VLC-derived state is used rather than the last reported one, so a pause is refused
		// unless VLC itself reports playing.
		State state = getRemoteMediaPlayerState();
		if (!state.isPlaying())
			return false;

		mMediaPlayer.pause();

		updateMediaPlayerState();
		return true;
	}

	@Override
	protected boolean seekMedia(int milliseconds) throws IOException {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return false;

		State state = getRemoteMediaPlayerState();
		// Seeking is accepted while opening or buffering as well; idle, completed or error states
		// refuse it.
		if (state.isPreparing() || state.isPaused() || state.isPlaying()) {
			mMediaPlayer.setTime(milliseconds);
			updateMediaPlayerState();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setMediaPlayerVolume(float volume) {
		mVolume = volume;

		// abort if media player not yet initialised or playback has ended
		if (mMediaPlayer == null || mMediaPlayer.getPlayerState() == VLCPlayerState.ENDED.mId)
			return;

		mMediaPlayer.setVolume((int) (mVolume * 100F));
	}

	@Override
	public float getMediaPlayerVolume() {
		return mVolume;
	}

	@Override
	public int getCurrentMediaPlayerPosition() {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return -1;

		// While media is loaded without play, the stored prepare position is reported instead of
		// VLC's time.
		if (mMediaLoaded && !mMediaLoadedPlay)
			return getCurrentMediaPlayerItemPreparePosition();

		long time = mMediaPlayer.getTime();
		// A negative VLC time maps to -1, the unknown value the other getters also return.
		return time >= 0 ? (int) time : -1;
	}

	@Override
	public int getCurrentMediaPlayerDuration() {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return -1;

		long length = mMediaPlayer.getLength();
		// A zero or negative length is treated as unknown and returns -1.
		return length > 0 ? (int) length : -1;
	}

	@Override
	public int getCurrentMediaPlayerBufferPercent() {
		// buffered percent is not reported
		return -1;
	}

	@Override
	public boolean isAudioFocusRequired() {
		return true;
	}

	@Override
	public boolean isPlaybackFromThisDevice() {
		return true;
	}

	@Override
	public boolean isSeekSupported() {
		return true;
	}

	@Override
	public boolean setCurrentMediaPlayerLooping(boolean looping) {
		mLooping = looping;
		return true;
	}

	@Override
	public void releaseAsync(boolean stopOnly) {
		if (mMediaPlayer == null)
			return;

		mMediaPlayer.release();
		// Nulling the field makes the next loadMedia create a new player through
		// initialiseMediaPlayer.
		mMediaPlayer = null;
	}

	private void initialiseMediaPlayer() throws IOException {
		// initialise only the media player that is missing
		if (mMediaPlayer != null)
			return;

		// create the media player and set its settings
		mMediaPlayer = new MediaPlayer(LibVLC());
		// The event listener is set only when the player is created, not when an existing one is
		// reused; loadMedia applies the volume again for each item.
		mMediaPlayer.setVolume((int) (mVolume * 100F));
		mMediaPlayer.setEventListener(this);
	}

	private void updateMediaPlayerState() {
		State oldState = getLastReportedCurrentMediaPlayerState();
		State state = getRemoteMediaPlayerState();
		// States are compared with the last reported one, so repeated events with no change, such
		// as TimeChanged during playback, report nothing.
		if (oldState == state) {
			return;
		}

		// Without looping, completion reports the completed state and then the completion
		// callback. With looping, the completed state is never reported; the item is prepared
		// again at 0 with play.
		if (!state.isPlaybackCompleted())
			onStateChange(true, state);
		else if (!mLooping) {
			onStateChange(true, state);
			onCurrentMediaPlayerCompletion();
		} else {
			Item currentItem = getCurrentMediaPlayerItem();
			if (currentItem == null) {
				notifyPlaybackFailure(new IOException("attempted to loop with null current media player item"));
				return;
			}
			try {
				setCurrentMediaPlayerItemPrepareAsync(currentItem, getCurrentMediaPlayerItemData(), 0, true);
			} catch (IOException e) {
				notifyPlaybackFailure(e);
			}
		}
	}

	private State getRemoteMediaPlayerState() {
		// abort if media player not yet initialised
		if (mMediaPlayer == null)
			return State.IDLE;

		// fromId throws for any id outside the enum, so an unrecognised VLC state surfaces as an
		// IllegalArgumentException.
		VLCPlayerState playerState = VLCPlayerState.fromId(mMediaPlayer.getPlayerState());
		boolean playOnPrepared = isCurrentMediaPlayerItemPlayOnPrepared();
		// An uninitialised VLC player with media loaded is answered from the load flags:
		// PREPARING_TO_PLAY if play was requested, otherwise PAUSED. Opening and buffering follow
		// the base class's play-on-prepared flag.
		if (playerState.isUninitialised() && mMediaLoaded)
			return mMediaLoadedPlay ? State.PREPARING_TO_PLAY : State.PAUSED;
		else if (playerState.isIdle() || playerState.isStopping() || playerState.isUninitialised())
			return State.IDLE;
		else if (playerState.isBuffering() || playerState.isOpening())
			return playOnPrepared ? State.PREPARING_TO_PLAY : State.PREPARING_TO_PAUSE;
		else if (playerState.isPaused())
			return State.PAUSED;
		else if (playerState.isPlaying())
			return State.PLAYING;
		else if (playerState.isEnded())
			return State.PLAYBACK_COMPLETED;
		else if (playerState.isError())
			return State.ERROR;
		else
			throw new IllegalArgumentException("unknown state: " + playerState);
	}

	@Override
	public void onEvent(final MediaPlayer.Event event) {
		// VLC may call this off the player thread; reposting keeps all state access on the
		// player-service looper.
		runOnPlayerThread(new Runnable() {
			@Override
			public void run() {
				onEventPlayerThread(event);
			}
		});
	}

	private void onEventPlayerThread(MediaPlayer.Event event) {
		// Throws if this runs off the player thread, which catches any path that skipped onEvent's
		// repost.
		assertPlayerThread();

		switch (event.type) {
			case MediaPlayer.Event.Opening:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.Playing:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.Paused:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.Stopped:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.EncounteredError:
				updateMediaPlayerState();
				// After the ERROR state has been reported, the listener's onError is also invoked.
				getMediaPlayerListener().onError(true, 0, 0, true);
				break;
			case MediaPlayer.Event.EndReached:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.TimeChanged:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.PositionChanged:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.Vout:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.ESAdded:
				updateMediaPlayerState();
				break;
			case MediaPlayer.Event.ESDeleted:
				updateMediaPlayerState();
				break;
		}
	}

	private void assertPlayerThread() {
		if (Thread.currentThread() != mPlayerThreadHandler.getLooper().getThread())
			throw new IllegalStateException("expected player thread: " + mPlayerThreadHandler.getLooper().getThread() + " but was: " + Thread.currentThread());
	}

	private boolean isPlayerThread() {
		return Thread.currentThread() == mPlayerThreadHandler.getLooper().getThread();
	}

	/**
	 * When already on the looper thread the runnable runs inline. Otherwise Handler posts keep
	 * events in arrival order.
	 */
	private void runOnPlayerThread(Runnable runnable) {
		if (Thread.currentThread() == mPlayerThreadHandler.getLooper().getThread())
			runnable.run();
		else
			mPlayerThreadHandler.post(runnable);
	}

	/**
	 * The ids are compared with the integers from MediaPlayer.getPlayerState.
	 * getRemoteMediaPlayerState treats -1 together with mMediaLoaded.
	 */
	public enum VLCPlayerState {
		UNINITIALISED(-1),
		IDLE(0),
		OPENING(1),
		BUFFERING(2),
		PLAYING(3),
		PAUSED(4),
		STOPPING(5),
		ENDED(6),
		ERROR(7);

		private final int mId;

		VLCPlayerState(int state) {
			mId = state;
		}

		public boolean isUninitialised() {
			return this == UNINITIALISED;
		}

		public boolean isIdle() {
			return this == IDLE;
		}

		public boolean isOpening() {
			return this == OPENING;
		}

		public boolean isBuffering() {
			return this == BUFFERING;
		}

		public boolean isPlaying() {
			return this == PLAYING;
		}

		public boolean isPaused() {
			return this == PAUSED;
		}

		public boolean isStopping() {
			return this == STOPPING;
		}

		public boolean isEnded() {
			return this == ENDED;
		}

		public boolean isError() {
			return this == ERROR;
		}

		/**
		 * Linear scan over the nine values; for example, 4 returns PAUSED.
		 */
		private static VLCPlayerState fromId(int state) {
			for (VLCPlayerState mediaPlayerState : VLCPlayerState.values()) {
				if (mediaPlayerState.mId == state)
					return mediaPlayerState;
			}

			// unknown state
			throw new IllegalArgumentException("invalid state: " + state);
		}
	}
}
