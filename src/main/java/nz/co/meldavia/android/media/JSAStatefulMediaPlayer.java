/*
 * Wraps the platform MediaPlayer so that each call is checked against a tracked playback state
 * before it reaches the native player. Calls that the current state does not allow are logged and
 * ignored, or return zero, instead of reaching the platform. Five internal listeners registered
 * with the superclass update the state, the buffering flag and the buffer percent, and then
 * forward each event to the user's listener. State changes, buffering changes and buffer-percent
 * resets are reported through a Handler bound to the creating thread's looper. All state is
 * guarded by the player's own monitor, which getLock exposes so callers can make compound checks
 * atomic.
 */
package nz.co.meldavia.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.log.JSALogger;
import nz.co.meldavia.android.util.JSAThreadUtil;

/**
 * MediaPlayer stateful wrapper: maintains state and logs calls to MediaPlayer, enforcing the state rules
 * of the android MediaPlayer api.
 */
public class JSAStatefulMediaPlayer extends MediaPlayer {

    /**
     * Records the error as a state change, remembering the state it interrupted, and then forwards
     * the event to the user's error listener. The return value decides whether the platform treats
     * the error as handled.
     */
    private class InternalOnErrorListener implements OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            JSAStatefulMediaPlayer player = JSAStatefulMediaPlayer.this;
            synchronized (player) {
                // After release the native player is gone, so the event is swallowed and reported
                // as handled without touching state or calling the user.
                if (player.mState == State.END) {
                    // end state means it's no longer usable
                    return true;
                }

                // keep track of prior state
                player.setPriorToErrorState(player.mState);
                // The prior state is stored before switching to ERROR, so getPriorToErrorState can
                // tell the user listener what was interrupted, for example STARTED or PREPARING.
                player.setState(State.ERROR);
            }
            // The user listener is read and called outside the lock, so its code can call back
            // into the player without holding the monitor during the callback.
            OnErrorListener onErrorListener = player.mOnErrorListener;

            // not handled without a listener
            if(onErrorListener == null) {
                // With no listener the prior state is never cleared, so getPriorToErrorState keeps
                // returning it. A false return makes the platform go on to call the completion
                // listener, where the ERROR check keeps the state from becoming
                // PLAYBACK_COMPLETED.
                return false;
            }

            boolean handled = onErrorListener.onError(mediaPlayer, what, extra);

            // The prior state is only valid while the user handler runs. It is cleared afterwards,
            // so a later read returns null until the next error.
            player.setPriorToErrorState(null);

            // The error is logged after the user handler, and only when state-change logging was
            // enabled at construction.
            if(player.mLogStateChange) {
                player.logError(what, extra);
            }

            return handled;
        }
    }

    /**
     * Sends a completion event to one of two listeners, chosen by whether the player is looping
     * when the event arrives. Each completion calls exactly one of them.
     */
    private class InternalOnCompletionListener implements OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            boolean loopingCompletion;
            JSAStatefulMediaPlayer player = JSAStatefulMediaPlayer.this;

            synchronized (player) {
                if (player.mState == State.END) {
                    return;
                }

                // change state as appropriate
                // NOTE: change state to completed before completing - if necessary, override within completion
                loopingCompletion = player.isLooping();
                // A looping completion leaves the state as it was, because playback carries on. A
                // completion that follows an unhandled error keeps ERROR instead of overwriting
                // it.
                if (!loopingCompletion && player.mState != State.ERROR) {
                    player.setState(State.PLAYBACK_COMPLETED);
                }
            }

            // The looping flag is captured under the lock, so the listener that is chosen matches
            // the state decision, even if setLooping is called before the listeners run.
            if(loopingCompletion) {
                // only call looping completion listener when we are looping
                OnLoopingCompletionListener onLoopingCompletionListener = player.mOnLoopingCompletionListener;

                if (onLoopingCompletionListener != null) {
                    onLoopingCompletionListener.onLoopingCompletion(mediaPlayer);
                }
            } else {
                // only call standard completion listener when we are not looping
                OnCompletionListener onCompletionListener = player.mOnCompletionListener;

                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mediaPlayer);
                }
            }

        }
    }

    /**
     * Finishes an asynchronous prepare by moving the state from PREPARING to PREPARED, then tells
     * the user listener.
     */
    private class InternalOnPreparedListener implements OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            JSAStatefulMediaPlayer player = JSAStatefulMediaPlayer.this;

            synchronized (player) {
                // If the state is no longer PREPARING, for example after reset or release while
                // preparing, the event is dropped and the user listener is not called.
                if (!player.mState.equals(State.PREPARING)) {
                    return;
                }

                player.setState(State.PREPARED);
            }

            // explicitly call delegate on prepared after setting state
            OnPreparedListener listener = player.mOnPreparedListener;
            if (listener != null) {
                listener.onPrepared(mediaPlayer);
            }
        }
    }

    /**
     * Stores every buffer percent reported by the platform but forwards only those that cross into
     * a new band. The width of a band is getOnBufferingUpdateNotifyPercent.
     */
    private class InternalOnBufferingUpdateListener implements OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            JSAStatefulMediaPlayer player = JSAStatefulMediaPlayer.this;
            boolean notify = false;

            synchronized (player) {
                    int notifyPercent = player.getOnBufferingUpdateNotifyPercent();
                    // The test compares which band each value falls in. With a band width of 5, a
                    // move from 12 to 14 gives 2 both times and is dropped, while a move from 14
                    // to 15 gives 2 then 3 and is forwarded.
                    if (player.mBufferPercent / notifyPercent != percent / notifyPercent) {
                        notify = true;
                    }
                    // The stored percent is updated even when nothing is forwarded, so
                    // getBufferPercent always returns the latest value the platform reported.
                    player.mBufferPercent = percent;
            }

            OnBufferingUpdateListener listener = player.mOnBufferingUpdateListener;

            if (!notify) {
                return;
            }

            if (listener != null) {
                listener.onBufferingUpdate(mediaPlayer, percent);
            }
        }
    }

    /**
     * Turns the platform's buffering-start and buffering-end info codes into on/off buffering
     * events, then passes every info event on to the user's info listener.
     */
    private class InternalOnInfoListener implements OnInfoListener {

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            boolean callOnBufferingChange = false;
            boolean bufferingValue = false;

            synchronized (JSAStatefulMediaPlayer.this) {
                // Repeated start or end codes are deduplicated against mBuffering. Two starts in a
                // row give a single true event, and an end with no start before it gives none.
                // Other codes leave the flag untouched.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // only call on buffering change if was not buffering beforehand
                    callOnBufferingChange = !mBuffering;

                    mBuffering = true;
                    bufferingValue = true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // only call on buffering change if was buffering beforehand
                    callOnBufferingChange = mBuffering;

                    mBuffering = false;
                }
            }

            OnBufferingChangeListener onBufferingChangeListener = mOnBufferingChangeListener;
            if (callOnBufferingChange && onBufferingChangeListener != null) {
                // The buffering listener receives this wrapper rather than the mediaPlayer
                // argument. bufferingValue stays false for an end event.
                onBufferingChangeListener.onBufferingChange(JSAStatefulMediaPlayer.this, bufferingValue);
            }

            OnInfoListener onInfoListener = mOnInfoListener;
            if (onInfoListener == null) {
                return false;
            }

            // With no user info listener the event is reported as not handled.
            return onInfoListener.onInfo(mediaPlayer, what, extra);
        }
    }

    // tag to identify class in log
    private static final String TAG = "JSAStatefulMediaPlayer";

    /**
     * A band width of 1 forwards every change of the buffer percent.
     */
    private static final int DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT = 1;

    private static final boolean DEBUG = false;

    // state as defined in the android MediaPlayer api
    public enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        /**
         * END is set only by release. After it, reset, release and the internal listeners all
         * return early.
         */
        END,
        /**
         * ERROR is set only by the internal error listener. reset leaves it for IDLE, and release
         * leaves it for END.
         */
        ERROR;

        public boolean isIdle() {
            return this == IDLE;
        }

        public boolean isInitialized() { return this == INITIALIZED; }

        public boolean isPreparing() { return this == PREPARING; }

        public boolean isPrepared() { return this == PREPARED; }

        public boolean isStarted() {
            return this == STARTED;
        }

        public boolean isPaused() {
            return this == PAUSED;
        }

        public boolean isStopped() { return this == STOPPED; }

        public boolean isPlaybackCompleted() {
            return this == PLAYBACK_COMPLETED;
        }

        public boolean isEnd() {
            return this == END;
        }

        public boolean isError() { return this == ERROR; }
    }

    /**
     * Records which setDataSource overload set the source: a Uri (with or without headers), a
     * FileDescriptor (with or without a range), or a path String. It is null while no source is
     * set.
     */
    public enum DataSourceOrigin {
        URI,
        FILE_DESCRIPTOR,
        STRING
    }

    /**
     * Called through the callback handler after every real state change, with the old and new
     * state. Setting the same state again does not trigger it.
     */
    public interface OnStateChangeListener {
        public void onStateChange(JSAStatefulMediaPlayer player, State oldState, State newState);
    }

    /**
     * Called only when the buffering flag actually flips, whether from the platform's info codes
     * or from start, pause, stop, reset or release clearing it.
     */
    public interface OnBufferingChangeListener {
        public void onBufferingChange(MediaPlayer player, boolean buffering);
    }

    /**
     * Called in place of the standard completion listener when the player is looping at the moment
     * the platform reports completion.
     */
    public interface OnLoopingCompletionListener {
        public void onLoopingCompletion(MediaPlayer player);
    }

    // guarded by synchronizing on this player
    private State mState = State.IDLE;

    // track origin of data source
    private DataSourceOrigin mDataSourceOrigin;

    /**
     * Fixed at construction. It controls the output of logState, logError and logInfo and the
     * error logging in the internal error listener.
     */
    private final boolean mLogStateChange;

    // whether the player is currently buffering
    private boolean mBuffering;
    /**
     * The last buffer percent the platform reported. stop, reset and release set it back to 0, and
     * a listener is told only if it was non-zero.
     */
    private int mBufferPercent;

    private final JSALogger mLogger;

    private OnStateChangeListener mOnStateChangeListener;

    /**
     * The next player last passed to the superclass. It is compared against new requests so that
     * an unchanged next player is not set again.
     */
    private MediaPlayer mNextMediaPlayer;

    // keep track of prior state in case error occurs
    private State mPriorToErrorState;

    private OnInfoListener mOnInfoListener; // after we handle internal buffering

    // buffer update change percent at which the callback is notified
    // e.g. default 1 = notify whenever percent changes
    //      e.g. 2 = notify whenever percent / 2 changes
    private int mOnBufferingUpdateNotifyPercent = DEFAULT_ON_BUFFERING_UPDATE_NOTIFY_PERCENT;

    private OnBufferingChangeListener mOnBufferingChangeListener;

    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    // user listeners, called after internal handling
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnPreparedListener mOnPreparedListener;

    private OnLoopingCompletionListener mOnLoopingCompletionListener;

    /**
     * Opaque data given to prepareAsync(Object), which getOnPreparedData returns. It is never
     * cleared, so it keeps the value from the last such call.
     */
    private Object mOnPreparedData;

    // handler on which listener callbacks are run
    private final Handler mCallbackHandler;

    /**
     * The internal listeners go straight to the superclass, because this class's own
     * setOn...Listener overrides only store user listeners and would never reach the platform.
     */
    public JSAStatefulMediaPlayer(boolean logStateChange, JSALogger logger) {
        // internal listeners track state, then delegate to the user-set ones
        super.setOnErrorListener(new InternalOnErrorListener());
        super.setOnCompletionListener(new InternalOnCompletionListener());
        super.setOnPreparedListener(new InternalOnPreparedListener());
        super.setOnBufferingUpdateListener(new InternalOnBufferingUpdateListener());
        super.setOnInfoListener(new InternalOnInfoListener());

        mLogStateChange = logStateChange;
        mLogger = logger;

        if (logStateChange) {
            logState();
        }

        // callbacks run on the creating thread's looper, or the main looper if it has none
        if (Looper.myLooper() != null) {
            // The callback handler is bound to whichever thread constructs the player. A thread
            // with no looper falls back to the main looper.
            mCallbackHandler = new Handler(Looper.myLooper());
        } else {
            mCallbackHandler = new Handler(Looper.getMainLooper());
        }
    }

    public JSAStatefulMediaPlayer() {
        this(false);
    }

    public JSAStatefulMediaPlayer(boolean logStateChange) { this(logStateChange, new JSAAndroidLogger()); }

    /**
     * Builds the player on the callback handler's thread, so the new player's callbacks are bound
     * to that thread's looper, and blocks the caller until construction finishes. The lock is
     * taken before the runnable exists and is released only by the runnable.
     */
    public static JSAStatefulMediaPlayer create(Handler callbackHandler, final boolean logStateChange) throws InterruptedException {
        // create media player: runs on thread provided by callback handler
        final JSAStatefulMediaPlayer[] result = new JSAStatefulMediaPlayer[1];
        final JSAThreadUtil.BinaryLock lock = new JSAThreadUtil.BinaryLock();
        lock.lock();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                result[0] = new JSAStatefulMediaPlayer(logStateChange);
                lock.unlock();
            }
        };

        // run directly if already on the handler's thread, otherwise post to it
        if (Thread.currentThread() == callbackHandler.getLooper().getThread()) {
            // Running inline on the handler's own thread avoids posting to a queue that could not
            // be served while this thread waits on the lock below.
            runnable.run();
        } else {
            callbackHandler.post(runnable);
        }

        // result[0] is filled by the runnable before it unlocks, so it holds the new player once
        // the wait returns.
        lock.waitOnLock();
        return result[0];
    }

    public State getState() {
        return mState;
    }

    /**
     * The single place where the state changes. It ignores a repeat of the current state, logs the
     * new state, and schedules the state-change listener.
     */
    private void setState(final State state) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }

        synchronized (this) {
            // A repeated state, such as start while STARTED, produces no log line and no listener
            // call.
            if (state == mState) {
                return;
            }

            final State oldState = mState;
            mState = state;
            logState();

            // notify on the callback handler
            runOnCallbackHandler(new Runnable() {

                @Override
                public void run() {
                    // This always runs as a posted message, because setState holds the monitor
                    // when it schedules it. The listener is read when the message runs, and by
                    // then newer changes may already have been applied.
                    OnStateChangeListener onStateChangeListener = mOnStateChangeListener;
                    if (onStateChangeListener != null) {
                        onStateChangeListener.onStateChange(JSAStatefulMediaPlayer.this, oldState, state);
                    }
                }
            });
        }
    }

    public DataSourceOrigin getDataSourceOrigin() {
        return mDataSourceOrigin;
    }

    /**
     * Called from setDataSource with the matching origin and from reset and release with null.
     */
    protected void setDataSourceOrigin(DataSourceOrigin dataSourceOrigin) {
        synchronized (this) {
            if (dataSourceOrigin == mDataSourceOrigin) {
                return;
            }
            mDataSourceOrigin = dataSourceOrigin;
        }
    }

    /**
     * Shows the pattern shared by the guarded platform calls. Under the lock, a state not allowed
     * by the matching can... check is logged as a warning and ignored. A platform
     * IllegalStateException is logged with the current state and rethrown.
     */
    @Override
    public void attachAuxEffect(int effectId) {
        synchronized (this) {
            if (!canAttachAuxEffect()) {
                mLogger.w(TAG, "can't attach aux effect in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.attachAuxEffect(effectId);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling attachAuxEffect in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Returns 0 instead of calling the platform in IDLE, PREPARING, ERROR or END. The logger null
     * checks here and in isPlaying differ from most other guarded methods.
     */
    @Override
    public int getCurrentPosition() {
        synchronized (this) {
            if (!canGetCurrentPosition()) {
                if (mLogger != null) {
                    mLogger.w(TAG, "can't get current position in state: " + mState + ". returning zero.");
                }
                return 0;
            }

            try {
                return super.getCurrentPosition();
            } catch (IllegalStateException e) {
                if (mLogger != null) {
                    mLogger.e(TAG, "error calling getCurrentPosition in state: " + mState);
                }
                throw e;
            }
        }
    }

    @Override
    public int getDuration() {
        synchronized (this) {
            if (!canGetDuration()) {
                mLogger.w(TAG, "can't get video duration in state: " + mState + ". returning zero.");
                return 0;
            }

            try {
                return super.getDuration();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling getDuration in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public int getVideoHeight() {
        synchronized (this) {
            if (!canGetVideoSize()) {
                mLogger.w(TAG, "can't get video height in state: " + mState + ". returning zero.");
                return 0;
            }

            try {
                return super.getVideoHeight();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling getVideoHeight in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public int getVideoWidth() {
        synchronized (this) {
            if (!canGetVideoSize()) {
                mLogger.w(TAG, "can't get video width in state: " + mState + ". returning zero.");
                return 0;
            }

            try {
                return super.getVideoWidth();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling getVideoWidth in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Reports false without asking the platform in IDLE, ERROR or END. Every other state is passed
     * to the platform.
     */
    @Override
    public boolean isPlaying() {
        synchronized (this) {
            if (mState == State.IDLE || mState == State.ERROR || mState == State.END) {
                return false;
            }

            try {
                return super.isPlaying();
            } catch (IllegalStateException e) {
                if (mLogger != null) {
                    mLogger.e(TAG, "error calling isPlaying in state: " + mState);
                }
                throw e;
            }
        }
    }

    /**
     * Pausing while already PAUSED is allowed and calls the platform again, and setState then
     * makes no change.
     */
    @Override
    public void pause() throws IllegalStateException {
        synchronized (this) {
            if (!canPause()) {
                mLogger.w(TAG, "can't pause in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.pause();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling pause in state: " + mState);
                throw e;
            }

            // Buffering is cleared after the lock is released, so the buffering listener, when
            // posted, runs outside the monitor.
            setState(State.PAUSED);
        }

        // no longer buffering
        internalResetBuffering();
    }

    /**
     * A synchronous prepare goes straight from INITIALIZED or STOPPED to PREPARED. An IOException
     * from the platform propagates and leaves the state unchanged.
     */
    @Override
    public void prepare() throws IOException, IllegalStateException {
        synchronized (this) {
            if (!canPrepare()) {
                mLogger.w(TAG, "can't prepare in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.prepare();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling prepare in state: " + mState);
                throw e;
            }

            setState(State.PREPARED);
        }
    }

    /**
     * The data is stored before the state check, so it is kept even when prepareAsync is ignored
     * because of the current state.
     */
    public void prepareAsync(Object onPreparedData) {
        mOnPreparedData = onPreparedData;
        prepareAsync();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        synchronized (this) {
            if (!canPrepare()) {
                mLogger.w(TAG, "can't prepare async in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.prepareAsync();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling prepareAsync in state: " + mState);
                throw e;
            }

            // The state becomes PREPARING only after the platform accepts the call. The internal
            // prepared listener later moves it to PREPARED.
            setState(State.PREPARING);
        }
    }

    /**
     * Moves any state except END to END and clears the data source origin. Buffering and the
     * buffer percent are reset afterwards, outside the lock.
     */
    @Override
    public void release() {
        synchronized (this) {
            if (mState == State.END) {
                // already released
                return;
            }

            try {
                super.release();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling release in state: " + mState);
                throw e;
            }

            // Once END is set, every guarded call and every internal listener treats the player as
            // unusable.
            setState(State.END);

            // set data source origin to null
            setDataSourceOrigin(null);
        }

        // reset buffering if necessary
        internalResetBuffering();
        internalResetBufferPercent();
    }

    /**
     * Returns any state except END to IDLE, including ERROR and PREPARING. Clearing the origin
     * here lets a new setDataSource be recorded.
     */
    @Override
    public void reset() {
        synchronized (this) {
            if (mState == State.END) {
                return;
            }

            try {
                super.reset();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling reset in state: " + mState);
                throw e;
            }

            setState(State.IDLE);

            // set data source origin to null when we reset
            setDataSourceOrigin(null);
        }

        // make sure we aren't still tracking buffering, reset percentage
        internalResetBuffering();
        internalResetBufferPercent();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        synchronized (this) {
            if (!canSeekTo()) {
                mLogger.w(TAG, "can't seek in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.seekTo(msec);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling seekTo in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (!canSetAudioSessionId()) {
                mLogger.w(TAG, "can't set session id in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.setAudioSessionId(sessionId);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setAudioSessionId in state: " + mState);
                throw e;
            }
        }
    }

    @Override
    public void setAudioStreamType(int streamType) {
        synchronized (this) {
            if (!canSetAudioStreamType()) {
                mLogger.w(TAG, "can't set audio stream type in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.setAudioStreamType(streamType);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setAudioStreamType in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Outside IDLE the call returns without any log and the source is not replaced; reset is
     * needed first. An IOException or another exception from the platform propagates before the
     * state changes.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(context, uri);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setDataSource in state: " + mState + " with uri: " + uri);
                throw e;
            }

            // The state moves to INITIALIZED and the origin is recorded only after the platform
            // accepts the source. The other setDataSource overloads follow the same order.
            setState(State.INITIALIZED);

            // mark that data source came from uri
            setDataSourceOrigin(DataSourceOrigin.URI);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(context, uri, headers);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setDataSource in state: " + mState + " with uri: " + uri);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.URI);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(fd);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(fd, offset, length);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setDataSource in state: " + mState + " with file descriptor: " + fd);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.FILE_DESCRIPTOR);
        }
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
        synchronized (this) {
            if (mState != State.IDLE) {
                return;
            }

            try {
                super.setDataSource(path);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setDataSource in state: " + mState + " with path: " + path);
                throw e;
            }

            setState(State.INITIALIZED);
            setDataSourceOrigin(DataSourceOrigin.STRING);
        }
    }

    /**
     * Looping is routed through the shared next-player path, because a next player and looping
     * cannot both stay set.
     */
    @Override
    public void setLooping(boolean looping) {
        synchronized (this) {
            if (!canSetLooping()) {
                mLogger.w(TAG, "can't set looping in state: " + mState + ". ignoring.");
                return;
            }

            try {
                // on api 16+ looping is set together with the next media player
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Passing false keeps the current next player unless looping is true and a
                    // next player is set, in which case the next player is cleared to null and
                    // looping is kept.
                    setNextMediaPlayer(mNextMediaPlayer, looping, false);
                } else {
                    super.setLooping(looping);
                }
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setLooping in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * These overrides only store the user listener. The platform keeps calling the internal
     * listener, which delegates to the stored one.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        synchronized (this) {
            if (!canSetVolume()) {
                mLogger.w(TAG, "can't set volume in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.setVolume(leftVolume, rightVolume);
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setVolume in state: " + mState);
                throw e;
            }
        }
    }

    /**
     * Posts start to the UI thread through JSAThreadUtil and returns at once. The state checks
     * happen only when the posted start runs.
     */
    public void startOnUiThread() {
        JSAThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSAStatefulMediaPlayer.this.start();
            }
        });
    }

    @Override
    public void start() throws IllegalStateException {
        synchronized (this) {
            if (!canStart()) {
                mLogger.w(TAG, "can't start in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.start();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling start in state: " + mState);
                throw e;
            }

            setState(State.STARTED);
        }

        // no longer buffering
        internalResetBuffering();
    }

    /**
     * Stop is allowed again while STOPPED. Both the buffering flag and the buffer percent are
     * cleared afterwards, each listener being told only if its value was set.
     */
    @Override
    public void stop() throws IllegalStateException {
        synchronized (this) {
            if (!canStop()) {
                mLogger.w(TAG, "can't stop in state: " + mState + ". ignoring.");
                return;
            }

            try {
                super.stop();
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling stop in state: " + mState);
                throw e;
            }

            setState(State.STOPPED);
        }

        // no longer buffering
        internalResetBuffering();
        internalResetBufferPercent();
    }

    protected MediaPlayer getNextMediaPlayer() {
        return mNextMediaPlayer;
    }

    // note - available in api 16+
    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
        synchronized (this) {
            if (!canSetNextMediaPlayer()) {
                mLogger.w(TAG, "can't set next media player in state: " + mState + ". ignoring.");
                return;
            }

            // The current looping flag is carried over. If the player is looping and next is
            // non-null, the shared path keeps next and turns looping off.
            setNextMediaPlayer(next, isLooping());
        }
    }

    /**
     * Uses default constraints, so when both a non-null next player and looping are requested, the
     * next player wins and looping becomes false.
     */
    public void setNextMediaPlayer(MediaPlayer next, boolean looping) {
        setNextMediaPlayer(next, looping, true);
    }

    /**
     * Sets the next player and the looping flag together, resolving the case where a non-null next
     * player and looping are both requested. With defaultConstraints true, looping is dropped;
     * with false, the next player is dropped.
     */
    private void setNextMediaPlayer(MediaPlayer next, boolean looping, boolean defaultConstraints) {
        // just output explicit warning if both looping and non-null next are specified
        final boolean clearNext = next != null && looping && !defaultConstraints; // without default constraints - can't keep both
        final boolean clearLooping = next != null && looping && defaultConstraints; // with default constraints - take next

        if (clearNext) {
            mLogger.w(TAG, "non-null next media player and looping were requested. next media player now requested null.");
        } else if (clearLooping) {
            mLogger.w(TAG, "non-null next media player and looping were requested. looping now requested false.");
        }

        // now knows if is going to be set to null
        final MediaPlayer nextToSet = clearNext ? null : next;
        // Example: next = p and looping = true. With defaultConstraints true this gives nextToSet
        // = p and loopingToSet = false. With false it gives nextToSet = null and loopingToSet =
        // true.
        final boolean loopingToSet = clearLooping ? false : looping;

        synchronized (this) {
            try {
                // The next-player step and the looping step are checked separately, so in
                // PLAYBACK_COMPLETED the next player is skipped while looping is still applied.
                if (!canSetNextMediaPlayer()) {
                    mLogger.w(TAG, "can't set next media player in state: " + mState + ". ignoring.");
                }
                else if (nextToSet != mNextMediaPlayer){
                    super.setNextMediaPlayer(nextToSet);
                    mNextMediaPlayer = nextToSet;
                }

                // Looping is sent to the platform even when unchanged. Only the next player is
                // compared against the stored value.
                if (!canSetLooping()) {
                    mLogger.w(TAG, "can't set looping in state: " + mState + ". ignoring.");
                }
                else {
                    super.setLooping(loopingToSet);
                }
            } catch (IllegalStateException e) {
                mLogger.e(TAG, "error calling setNextMediaPlayer in state: " + mState + " with next: " + next + ", looping: " + looping + " and next override: " + defaultConstraints);
                throw e;
            }
        }
    }

    /**
     * Non-null from the moment an error is recorded until the user error listener returns, and
     * left set when no error listener exists.
     */
    public State getPriorToErrorState() {
        return mPriorToErrorState;
    }

    private void setPriorToErrorState(State mPriorToErrorState) {
        this.mPriorToErrorState = mPriorToErrorState;
    }

    public int getOnBufferingUpdateNotifyPercent() {
        return mOnBufferingUpdateNotifyPercent;
    }

    /**
     * The value is used as a divisor in the buffering band test, so it sets how coarse the
     * forwarded updates are.
     */
    public void setOnBufferingUpdateNotifyPercent(int mOnBufferingUpdateChangePercent) {
        this.mOnBufferingUpdateNotifyPercent = mOnBufferingUpdateChangePercent;
    }

    /**
     * Read without the lock, so the value may lag slightly behind a change made on another thread.
     */
    public boolean isBuffering() {
        return mBuffering;
    }

    public int getBufferPercent() {
        return mBufferPercent;
    }

    /**
     * These checks take the monitor, so a caller already holding getLock gets a consistent answer
     * together with a later call.
     */
    public synchronized boolean isIdle() {
        return mState == State.IDLE;
    }

    public synchronized boolean isInitialized() {
        return mState == State.INITIALIZED;
    }

    public synchronized boolean isPreparing() { return mState == State.PREPARING; }

    public synchronized boolean isPrepared() {
        return mState == State.PREPARED;
    }

    public synchronized boolean isStarted() {
        return mState == State.STARTED;
    }

    public synchronized boolean isPaused() {
        return mState == State.PAUSED;
    }

    public synchronized boolean isStopped() {
        return mState == State.STOPPED;
    }

    public synchronized boolean isPlaybackCompleted() { return mState == State.PLAYBACK_COMPLETED; }

    public synchronized boolean isEnd() {
        return mState == State.END;
    }

    public synchronized boolean isError() {
        return mState == State.ERROR;
    }

    /**
     * Each can... method lists the states in which the matching call reaches the platform. Their
     * guarded methods test them while holding the same monitor, so the state cannot change between
     * the check and the call.
     */
    public synchronized boolean canAttachAuxEffect() {
        return mState != State.IDLE && mState != State.PREPARING &&
               mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canGetCurrentPosition() {
        return mState != State.IDLE && mState != State.PREPARING &&
               mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canGetDuration() {
        return mState == State.PREPARED || mState == State.STARTED ||
               mState == State.STOPPED || mState == State.PAUSED ||
               mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canGetVideoSize() {
        return mState == State.PREPARED || mState == State.STARTED ||
               mState == State.STOPPED || mState == State.PAUSED ||
               mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetLooping() {
        return mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canPause() {
        return mState == State.STARTED ||
               mState == State.PAUSED;
    }

    public synchronized boolean canPrepare() {
        return mState == State.INITIALIZED ||
               mState == State.STOPPED;
    }

    public synchronized boolean canSeekTo() {
        return mState == State.PREPARED  || mState == State.STARTED ||
               mState == State.PAUSED || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canSetAudioSessionId() {
        return mState == State.IDLE;
    }

    public synchronized boolean canSetAudioStreamType() {
        return mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canSetVolume() {
        return mState != State.ERROR && mState != State.END;
    }

    public synchronized boolean canStart() {
        return mState == State.PREPARED || mState == State.STARTED ||
                mState == State.PAUSED  || mState == State.PLAYBACK_COMPLETED;
    }

    public synchronized boolean canStop() {
        return mState == State.PREPARED || mState == State.STARTED ||
               mState == State.STOPPED || mState == State.PAUSED ||
               mState == State.PLAYBACK_COMPLETED;
    }

    /**
     * IDLE, END and PLAYBACK_COMPLETED are excluded; every other state, including ERROR, lets the
     * next player be set.
     */
    public synchronized boolean canSetNextMediaPlayer() {
        return mState != State.IDLE && mState != State.END &&
               mState != State.PLAYBACK_COMPLETED;
    }

    /**
     * Each log line carries toString and the identity hash, so several player instances can be
     * told apart in the log.
     */
    protected void logState() {
        if(!mLogStateChange) {
            return;
        }

        mLogger.v(TAG, this + " " + mState.toString() + " - " + System.identityHashCode(this));
    }

    protected void logError(int what, int extra) {
        if(!mLogStateChange) {
            return;
        }

        mLogger.v(TAG, this + " error " + what + " " + extra + " - " + System.identityHashCode(this));
    }

    protected void logInfo(String info) {
        if(!mLogStateChange) {
            return;
        }

        mLogger.v(TAG, this + " " + info + " - " + System.identityHashCode(this));
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        mOnStateChangeListener = onStateChangeListener;
    }

    public void setOnBufferingChangeListener(OnBufferingChangeListener onBufferingChangeListener) {
        mOnBufferingChangeListener = onBufferingChangeListener;
    }

    public void setOnLoopingCompletionListener(OnLoopingCompletionListener onLoopingCompletionListener) {
        mOnLoopingCompletionListener = onLoopingCompletionListener;
    }

    /**
     * Clears the buffering flag and posts a false buffering event, but only if the flag was set,
     * so repeated calls notify at most once.
     */
    private void internalResetBuffering() {
        synchronized (this) {
            if (!mBuffering) {
                return;
            }

            mBuffering = false;
        }

        // run on callback handler
        runOnCallbackHandler(new Runnable() {
            @Override
            public void run() {
                OnBufferingChangeListener listener = mOnBufferingChangeListener;

                if (listener != null) {
                    listener.onBufferingChange(JSAStatefulMediaPlayer.this, false);
                }
            }
        });
    }

    /**
     * Sets the stored percent back to 0 and tells the buffering-update listener with 0, but only
     * when the percent was non-zero.
     */
    private void internalResetBufferPercent() {
        synchronized (this) {
            if (mBufferPercent == 0) {
                return;
            }

            mBufferPercent = 0;
        }

        // run on callback handler
        runOnCallbackHandler(new Runnable() {
            @Override
            public void run() {
                OnBufferingUpdateListener listener = mOnBufferingUpdateListener;

                if(listener != null) {
                    listener.onBufferingUpdate(JSAStatefulMediaPlayer.this, 0);
                }
            }
        });
    }

    public Object getOnPreparedData() {
        return mOnPreparedData;
    }

    /**
     * Runs a listener task inline only when the caller is on the handler's looper and does not
     * hold this player's monitor. Otherwise the task is posted, so listener code never runs while
     * the monitor is held.
     */
    private void runOnCallbackHandler(Runnable runnable) {
        // run directly only when on the callback looper and not holding the lock, otherwise post
        boolean holdsLock = Thread.holdsLock(this);

        // Thread.holdsLock covers nested synchronized blocks too. Any call made from inside a
        // synchronized method of this player therefore always posts.
        if(mCallbackHandler.getLooper() == Looper.myLooper() && !holdsLock) {
            runnable.run();
        } else {
            mCallbackHandler.post(runnable);
        }
    }

    /**
     * Lock object guarding the player's state: synchronize on it for the same atomicity as the player's own methods.
     *
     * @return this player
     */
    public Object getLock() {
        return this;
    }
}
