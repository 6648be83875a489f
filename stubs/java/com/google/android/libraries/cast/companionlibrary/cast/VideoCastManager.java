/*
 * Stand-in for VideoCastManager of the Cast Companion Library, which no registry serves here. No cast device
 * is ever connected: isConnected() is false, there is no remote player, media status or queue, and each call
 * that needs a device throws NoConnectionException, as the real one does without a device.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

public class VideoCastManager {

    private static VideoCastManager sInstance;

    private VideoCastManager() {
    }

    /**
     * The context and configuration are ignored here; the library's initialize keeps both and sets
     * up media routing from the configuration.
     */
    public static synchronized VideoCastManager initialize(Context context, CastConfiguration castConfiguration) {
        if (sInstance == null) {
            sInstance = new VideoCastManager();
        }
        return sInstance;
    }

    public boolean isConnected() {
        return false;
    }

    public String getDeviceName() {
        return null;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return null;
    }

    public MediaStatus getMediaStatus() {
        return null;
    }

    public MediaQueue getMediaQueue() {
        return null;
    }

    public int getPlaybackStatus() {
        return MediaStatus.PLAYER_STATE_IDLE;
    }

    public void addVideoCastConsumer(VideoCastConsumer listener) {
        // No device ever connects, so no consumer is ever called.
    }

    public void removeVideoCastConsumer(VideoCastConsumer listener) {
    }

    /**
     * The flag is not kept here.
     */
    public void setStopOnDisconnect(boolean stopOnDisconnect) {
    }

    public void reconnectSessionIfPossible(int timeoutInSeconds) {
        // There is no earlier session to reconnect to.
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void seek(int position, JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void seekAndPlay(int position, JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public double getVolume() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public void adjustVolume(double delta) throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        throw new NoConnectionException();
    }
}
