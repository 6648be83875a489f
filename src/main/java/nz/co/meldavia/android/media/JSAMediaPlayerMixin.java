/*
 * Wraps an Android MediaPlayer, and optionally a SeekBar, with play, pause and stop controls,
 * listener notification and seek bar syncing. While playing, a ticker repeatedly moves the seek
 * bar to the playback position on a 0 to 1000 scale unless the user is pressing the bar. Dragging
 * the bar seeks the player only when the touch ends. The mixin can pause during the drag and
 * resumes if playback was running when the drag began. The seek bar is disabled at construction
 * and by stop, and enabled by load.
 */
package nz.co.meldavia.android.media;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.runnable.JSATickerRunnable;

public class JSAMediaPlayerMixin {
	protected MediaPlayer mMediaPlayer;
	protected SeekBar mSeekBar;

	/**
	 * When true, touching the seek bar pauses playback until the touch ends.
	 */
	protected boolean mPauseOnSeek;

	protected JSATickerRunnable mPlayTicker;

	/**
	 * Captured when a drag starts and read on release to decide whether to resume playback.
	 */
	protected boolean mPlayingOnSeekBarInteractionStart;

	/**
	 * Register, unregister and lookup lock on this; notifyListeners copies the set under the same
	 * lock.
	 */
	protected Set<Listener> mListeners = new HashSet<>();

	/**
	 * Progress is kept in thousandths of the duration.
	 */
	private final static int SEEK_BAR_MAX = 1000;

	private final static int SEEK_BAR_PROGRESS_UPDATE_INTERVAL = 100;

	public JSAMediaPlayerMixin() {
		mMediaPlayer = new MediaPlayer();
		initialise();
	}

	/**
	 * Rejects null with IllegalArgumentException, whereas the no-argument form creates its own
	 * player.
	 */
	public JSAMediaPlayerMixin(MediaPlayer mediaPlayer) {
		if (mediaPlayer == null) throw new IllegalArgumentException("media player cannot be null");
		mMediaPlayer = mediaPlayer;
		initialise();
	}

	public JSAMediaPlayerMixin(MediaPlayer mediaPlayer, SeekBar seekBar) {
		if (mediaPlayer == null) throw new IllegalArgumentException("media player cannot be null");
		mMediaPlayer = mediaPlayer;
		mSeekBar = seekBar;
		initialise();
	}

	/**
	 * A null seekBar is accepted; every seek bar step then becomes a no-op.
	 */
	public JSAMediaPlayerMixin(SeekBar seekBar) {
		mMediaPlayer = new MediaPlayer();
		mSeekBar = seekBar;
		initialise();
	}


	/**
	 * Progress changes while dragging are ignored, so the player seeks only in the stop-touch
	 * handler.
	 */
	protected void initialise() {
		if (mSeekBar != null) {
			mSeekBar.setEnabled(false);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seekBarStartTrackingTouchHandler();
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					seekBarStopTrackingTouchHandler();
				}
			});
		}
	}


	protected void seekBarStartTrackingTouchHandler() {
		// Recorded before the optional pause, so playback resumes on release if it was playing.
		mPlayingOnSeekBarInteractionStart = mMediaPlayer.isPlaying();
		if (mPauseOnSeek) pause();
	}


	/**
	 * Maps the bar position to a player position using the bar's current max. For example,
	 * duration 200000, progress 250 and max 1000 give seekTo(50000). A zero duration returns
	 * early, which skips both the seek and the resume.
	 */
	protected void seekBarStopTrackingTouchHandler() {
		int duration = mMediaPlayer.getDuration();
		if (duration == 0) return;
		double position = (double) duration * mSeekBar.getProgress() / mSeekBar.getMax();
		mMediaPlayer.seekTo((int)position);
		// Resumes only if playback was running when the drag began and is not running now, as
		// after a pause-on-seek.
		if (!mMediaPlayer.isPlaying() && mPlayingOnSeekBarInteractionStart) {
			play();
		}
	}

	/**
	 * Every constructor sets mMediaPlayer, so this creates a player only if the field was later
	 * set to null.
	 */
	protected MediaPlayer createMediaPlayerIfRequired() {
		if (mMediaPlayer != null) return mMediaPlayer;
		mMediaPlayer = new MediaPlayer();
		return mMediaPlayer;
	}

	/**
	 * The seek bar is enabled before loading, so it stays enabled even if setDataSource or prepare
	 * throws. reset() returns the player to idle so it can take a new source after earlier use;
	 * prepare() blocks until ready.
	 */
	public void load(String path) throws IllegalArgumentException, IllegalStateException, IOException {
		if (mSeekBar != null) mSeekBar.setEnabled(true);
		createMediaPlayerIfRequired().reset();
		mMediaPlayer.setDataSource(path);
		mMediaPlayer.prepare();
	}

	public void play(String fileName) throws IllegalArgumentException, IllegalStateException, IOException {
		load(fileName);
		play();
	}

	public void play() {
		createMediaPlayerIfRequired().start();
		// Set on every play call, replacing the previous completion listener.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				onMediaCompletion();
			}
		});
		// The ticker is started and listeners receive true on every call, even if the player was
		// already playing.
		createPlayTickerIfRequired().start();
		notifyListeners(true);
	}

	public void pause() {
		// Returns silently when not playing, so listeners hear false only on a real transition.
		if (!createMediaPlayerIfRequired().isPlaying()) return;
		mMediaPlayer.pause();
		createPlayTickerIfRequired().stop();
		notifyListeners(false);
	}

	/**
	 * Unlike pause, this always notifies listeners. After MediaPlayer.stop the player needs
	 * preparing again, which load does through reset and prepare.
	 */
	public void stop() {
		createMediaPlayerIfRequired().stop();
		createPlayTickerIfRequired().stop();
		notifyListeners(false);
		if (mSeekBar == null) return;
		mSeekBar.setEnabled(false);
		mSeekBar.setProgress(0);
	}

	public boolean isLooping() {
		return createMediaPlayerIfRequired().isLooping();
	}

	public boolean isPlaying() {
		return createMediaPlayerIfRequired().isPlaying();
	}

	public boolean getPauseOnSeek() {
		return mPauseOnSeek;
	}

	public void setPauseOnSeek(boolean value) {
		mPauseOnSeek = value;
	}

	/**
	 * If the user is holding the bar, its progress is left untouched. Otherwise
	 * updateSeekBarProgress also sets the max to SEEK_BAR_MAX before progress goes back to 0.
	 */
	protected void onMediaCompletion() {
		createPlayTickerIfRequired().stop();
		notifyListeners(false);
		if (mSeekBar == null) return;
		if (mSeekBar.isPressed()) return;
		updateSeekBarProgress();
		mSeekBar.setProgress(0);
	}

	/**
	 * Created once and reused, so play, pause, stop and completion all start or stop the same
	 * ticker.
	 */
	protected JSATickerRunnable createPlayTickerIfRequired() {
		if (mPlayTicker != null) return mPlayTicker;
		mPlayTicker = new JSATickerRunnable(SEEK_BAR_PROGRESS_UPDATE_INTERVAL) {
			@Override
			public void tick() {
				playTickerTick();
			}
		};
		return mPlayTicker;
	}

	/**
	 * Skips updates while the player is paused, when there is no bar, or while the bar is pressed,
	 * so a drag in progress is not overwritten.
	 */
	protected void playTickerTick() {
		if (!mMediaPlayer.isPlaying()) return;
		if (mSeekBar == null) return;
		if (mSeekBar.isPressed()) return;
		updateSeekBarProgress();
	}

	/**
	 * Converts the playback position to the 0 to 1000 scale. For example, position 45000 of
	 * duration 180000 gives round(0.25 * 1000) = 250.
	 */
	protected void updateSeekBarProgress() {
		if(mSeekBar == null) return;
		mSeekBar.setMax(SEEK_BAR_MAX);
		double current = mMediaPlayer.getCurrentPosition();
		double total = mMediaPlayer.getDuration();
		int progress = (int)Math.round(current / total * SEEK_BAR_MAX);
		mSeekBar.setProgress(progress);
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public SeekBar getSeekBar() {
		return mSeekBar;
	}

	/**
	 * Copies the set under the lock and calls listeners outside it, so a callback can register or
	 * unregister without ConcurrentModificationException. Call order is unspecified because the
	 * copy is a HashSet.
	 */
	private void notifyListeners(boolean playing) {
		Set<Listener> listeners;
		if (mListeners.size() == 0) return;
		synchronized (this) {
			listeners = new HashSet<>(mListeners);
		}
		for (Listener listener : listeners) {
			listener.onPlayingChange(playing);
		}
	}


	public synchronized boolean isListenerRegistered(Listener listener) {
		return mListeners.contains(listener);
	}

	/**
	 * Returns false if an equal listener is already registered; each listener is notified once.
	 */
	public synchronized boolean registerListener(Listener listener) {
		return mListeners.add(listener);
	}

	public synchronized boolean unregisterListener(Listener listener) {
		return mListeners.remove(listener);
	}

	/**
	 * Called with true on play, and false on pause, stop and playback completion.
	 */
	public interface Listener {
		void onPlayingChange(boolean playing);
	}
}
