/*
 * Thin pass-through around one framework RemoteControlClient built from the media button
 * PendingIntent. Every method forwards directly to that client, and editMetadata wraps the
 * framework editor in MetadataEditorCompat, whose setters return the wrapper for chaining.
 * Metadata changes take effect only on apply(). addToMediaRouter and removeFromMediaRouter must be
 * called as a pair on the same router so the client is not left registered.
 */
package uk.co.braratra.android.library.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.support.v7.media.MediaRouter;

/**
 * Wraps the framework RemoteControlClient that drives the lock screen and other remote controls
 * of the player. It is registered through SDIRemoteControlHelper and given to the MediaRouter so
 * that route volume follows the player.
 */
public class SDIRemoteControlClientCompat
{
    /**
     * Created once in the constructor; every call goes to this same instance.
     */
    private final RemoteControlClient mActualRemoteControlClient;

    /**
     * Returns the framework class itself, for callers that need the type.
     */
    public static Class getActualRemoteControlClientClass()
    {
        return RemoteControlClient.class;
    }

    public SDIRemoteControlClientCompat(final PendingIntent mediaButtonIntent)
    {
        // The PendingIntent is what the client fires for media button presses.
        mActualRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Typed as Object, so callers cast it when they need the framework client.
     */
    public Object getActualRemoteControlClientObject()
    {
        return mActualRemoteControlClient;
    }

    public void setPlaybackState(final int state)
    {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(final int transportControlFlags)
    {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * @param startEmpty true to clear the metadata shown so far
     */
    public MetadataEditorCompat editMetadata(final boolean startEmpty)
    {
        // Each call returns a new wrapper around a fresh framework editor.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public void addToMediaRouter(final MediaRouter mediaRouter)
    {
        mediaRouter.addRemoteControlClient(mActualRemoteControlClient);
    }

    public void removeFromMediaRouter(final MediaRouter mediaRouter)
    {
        // Pairs with addToMediaRouter and must be given the same router.
        mediaRouter.removeRemoteControlClient(mActualRemoteControlClient);
    }

    /**
     * Collects metadata for the remote control; nothing is shown until apply() is called.
     */
    public static class MetadataEditorCompat
    {
        /**
         * All puts go to this one framework editor until apply().
         */
        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(final RemoteControlClient.MetadataEditor actualMetadataEditor)
        {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(final int key, final String value)
        {
            mActualMetadataEditor.putString(key, value);
            // Returning this lets calls chain, ending with apply().
            return this;
        }

        public MetadataEditorCompat putLong(final int key, final long value)
        {
            mActualMetadataEditor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(final int key, final Bitmap bitmap)
        {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply()
        {
            // Pushes all the values put so far to the remote control in one step.
            mActualMetadataEditor.apply();
        }
    }
}
