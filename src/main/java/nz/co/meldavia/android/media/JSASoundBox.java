package nz.co.meldavia.android.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class JSASoundBox {

    /**
     * Shared by every sound box, so tokens from different boxes never get the same index.
     * SoundToken equality and hashing rely on this. The first token gets index 0.
     */
    private static int sTokenIndex;

    /**
     * Holds one player for each live token. An entry is removed when the token is stopped, when
     * its start fails, or when its queue runs out.
     */
    private Map<SoundToken, QueuedMediaPlayer> mTokenMap;
    private OnCompletionListener mOnCompletionListener;

    /**
     * Starts playing the specified sound resource ID
     *
     * @param context Context to read the sound resources with
     * @param resId Sound resource ID
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, int resId) throws IOException {
        return start(context, new int[]{resId});
    }

    /**
     * Starts playing the specified sound resource ID
     *
     * @param context Context to read the sound resources with
     * @param resIds Sound resource ID list. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, List<Integer> resIds) throws IOException {
        return start(context, JSAArrayUtil.toPrimitiveInt(resIds));
    }

    /**
     * Starts playing the specified sound resource ID
     *
     * @param context Context to read the sound resources with
     * @param resIds Sound resource ID array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, int[] resIds) throws IOException {
        return start(null, context, resIds);
    }

    /**
     * Starts playing the specified sound resource ID
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound resources with
     * @param resId Sound resource ID
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, int resId) throws IOException {
        return start(token, context, new int[] { resId });
    }

    /**
     * Starts playing the specified sound resource ID
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound resources with
     * @param resIds Sound resource ID list. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, List<Integer> resIds) throws IOException {
        return start(token, context, JSAArrayUtil.toPrimitiveInt(resIds));
    }

    /**
     * Starts playing the specified sound resource ID
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound resources with
     * @param resIds Sound resource ID array. Sounds are run consecutively
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, int[] resIds) throws IOException {
        // Stopping first releases the player already attached to this token. stop removes the
        // token from the map, so getToken below finds no player and issues a new token. Callers
        // must keep the returned token rather than the one they passed in.
        if(token != null) {
            token.stop();
        }
        // The tuple's token may differ from the argument, so the local is reassigned before it is
        // used as a map key.
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(context, resIds);
        } catch(IOException e) {
            // Drops the entry created by getToken, so a token whose first sound failed to load has
            // no player. The exception still reaches the caller.
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Starts playing the specified sound resource path
     *
     * @param path The sound resource path
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(String path) throws IOException {
        return start((SoundToken)null, new String[]{ path });
    }

    /**
     * Starts playing the specified sound resource path
     *
     * @param paths The sound resource path list. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(List<String> paths) throws IOException {
        return start((SoundToken)null, JSAArrayUtil.toArray(paths, String.class));
    }

    /**
     * Starts playing the specified sound resource path
     *
     * @param paths The sound resource path array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(String[] paths) throws IOException {
        return start((SoundToken)null, paths);
    }

    /**
     * Starts playing the specified sound resource path
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param path The sound resource path
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, String path) throws IOException {
        return start(token, new String[] { path });
    }

    /**
     * Starts playing the specified sound resource path
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param paths The sound resource path list. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, List<String> paths) throws IOException {
        return start(token, JSAArrayUtil.toArray(paths, String.class));
    }

    /**
     * Starts playing the specified sound resource path
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param paths The sound resource path array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, String[] paths) throws IOException {
        // Same sequence as the resource ID variant: stop the old sound, take a new token, and
        // remove it again if loading fails.
        if(token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(paths);
        } catch(IOException e) {
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Starts playing the specified sound file
     *
     * @param file The sound file
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(File file) throws IOException {
        return start(null, new File[] { file });
    }

    /**
     * Starts playing the specified sound file
     *
     * @param file The sound file array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(File[] file) throws IOException {
        return start(null, file);
    }

    /**
     * Starts playing the specified sound file
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param file The sound file
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, File file) throws IOException {
        return start(token, new File[] { file });
    }

    /**
     * Starts playing the specified sound file
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param file The sound file array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, File[] file) throws IOException {
        // Same sequence as the resource ID variant: stop the old sound, take a new token, and
        // remove it again if loading fails.
        if(token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(file);
        } catch(IOException e) {
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Starts playing the specified sound file descriptor
     *
     * @param fd The sound file (or local resource) descriptor
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(FileDescriptor fd) throws IOException {
        return start(null, new FileDescriptor[] { fd });
    }

    /**
     * Starts playing the specified sound file descriptor
     *
     * @param fds The sound file (or local resource) descriptor array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(FileDescriptor[] fds) throws IOException {
        return start(null, fds);
    }

    /**
     * Starts playing the specified sound file descriptor
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param fd The sound file (or local resource) descriptor
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, FileDescriptor fd) throws IOException {
        return start(token, new FileDescriptor[] { fd });
    }

    /**
     * Starts playing the specified sound file descriptor
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param fds The sound file (or local resource) descriptor array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, FileDescriptor[] fds) throws IOException {
        // Same sequence as the resource ID variant: stop the old sound, take a new token, and
        // remove it again if loading fails.
        if(token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(fds);
        } catch(IOException e) {
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Starts playing the specified sound asset path
     *
     * @param context Context to read the sound assets with
     * @param assetPath The sound asset path
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, String assetPath) throws IOException {
        return start(null, context, new String[] { assetPath });
    }

    /**
     * Starts playing the specified sound asset path
     *
     * @param context Context to read the sound assets with
     * @param assetPaths The sound asset path array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, String[] assetPaths) throws IOException {
        return start(null, context, assetPaths);
    }

    /**
     * Starts playing the specified sound asset path
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound assets with
     * @param assetPath The sound asset path
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, String assetPath) throws IOException {
        return start(token, context, new String[]{ assetPath });
    }

    /**
     * Starts playing the specified sound asset path
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound assets with
     * @param assetPaths The sound asset path array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, String[] assetPaths) throws IOException {
        // Same sequence as the resource ID variant: stop the old sound, take a new token, and
        // remove it again if loading fails.
        if(token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(context, assetPaths);
        } catch(IOException e) {
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Starts playing the specified sound URI
     *
     * @param context Context to read the sound resources with
     * @param uri The sound URI
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, Uri uri) throws IOException {
        return start(null, context, new Uri[] { uri });
    }

    /**
     * Starts playing the specified sound URIs
     *
     * @param context Context to read the sound resources with
     * @param uris The sound resource URI array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(Context context, Uri[] uris) throws IOException {
        return start(null, context, uris);
    }

    /**
     * Starts playing the specified sound URI
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound resources with
     * @param uri The sound URI
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, Uri uri) throws IOException {
        return start(token, context, new Uri[]{ uri });
    }

    /**
     * Starts playing the specified sound URIs
     *
     * Note that if a sound token handle is given the sound attached to it will be stopped and
     * replaced with the new sound
     *
     * @param token The sound token to use
     * @param context Context to read the sound resources with
     * @param uris The sound resource URI array. Sounds are run consecutively.
     * @return Sound token handle to control the sound
     * @throws IOException
     */
    public SoundToken start(SoundToken token, Context context, Uri[] uris) throws IOException {
        // Same sequence as the resource ID variant: stop the old sound, take a new token, and
        // remove it again if loading fails.
        if(token != null) {
            token.stop();
        }
        JSATuple<SoundToken, QueuedMediaPlayer> tokenTuple = getToken(token);
        QueuedMediaPlayer player = tokenTuple.getB();
        token = tokenTuple.getA();
        try {
            player.start(context, uris);
        } catch(IOException e) {
            mTokenMap.remove(token);
            throw e;
        }
        return token;
    }

    /**
     * Retrieves the media player corresponding to the given sound token
     * This method will return the media player and sound token, even if a sound token was not provided
     *
     * @param token The sound token to use
     * @return The token together with its attached player
     */
    protected JSATuple<SoundToken, QueuedMediaPlayer> getToken(SoundToken token) {
        // A null token always gets a fresh token and player.
        if(token == null) {
            return newToken();
        }
        // A token that is no longer in the map, for example after stop, is treated like a null one
        // and replaced.
        QueuedMediaPlayer player = mTokenMap.get(token);
        if(player != null) {
            return new JSATuple<SoundToken, QueuedMediaPlayer>(token, player);
        }
        // Unknown tokens are replaced with a new one
        return newToken();
    }

    /**
     * Returns a newly created token
     *
     * @return The new token together with its attached player
     */
    protected JSATuple<SoundToken, QueuedMediaPlayer> newToken() {
        // Post-increment, so the indices run 0, 1, 2 and so on.
        final SoundToken token = new SoundToken(this, sTokenIndex++);
        QueuedMediaPlayer player = newMediaPlayer(token);
        // The listener captures the token, not the player. Completion is routed through the map,
        // so a token stopped in the meantime is ignored.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completedPlayer) {
                onPlayerCompletion(token);
            }
        });
        // Registered before the first data source is loaded, so a failing start must remove this
        // entry again.
        mTokenMap.put(token, player);
        return new JSATuple<SoundToken, QueuedMediaPlayer>(token, player);
    }

    /**
     * Creates a new media player for the given sound token
     *
     * Note: This method is intended to be overridden in custom implementations in case a specific
     *       media player implementation is required
     *
     * @param token The sound token attached to the new player
     * @return The new media player
     */
    protected QueuedMediaPlayer newMediaPlayer(SoundToken token) {
        // Subclasses may return a subclass of QueuedMediaPlayer. Queueing and completion handling
        // depend on its startNext.
        return new QueuedMediaPlayer();
    }

    /**
     * Internal method called when a sound has completed playing
     * @param token The sound token attached to the player
     */
    protected void onPlayerCompletion(SoundToken token) {
        // Called once for each finished item in a queue, not only after the last one. For a three
        // item queue the listener fires three times.
        try {
            if (mOnCompletionListener != null) {
                // who is the token's index, the same value as its hashCode.
                mOnCompletionListener.onCompletion(token, token.mIndex);
            }
            QueuedMediaPlayer player = mTokenMap.get(token);
            // The token was already stopped, so there is nothing left to advance or release.
            if (player == null) {
                return;
            }
            // True means the next queued item was loaded and is playing, so the token stays alive.
            if (player.startNext()) {
                return;
            }
        } catch (IOException e) {
            // Exceptions are swallowed so the sound is stopped and released
        }
        // Reached when the queue is exhausted or when loading the next item failed. Either way the
        // player is stopped, released and removed from the map.
        stop(token);
    }

    /**
     * Starts the sound with the specified token
     *
     * @param token The token attached to the player
     */
    public void start(SoundToken token) {
        // A null token is an argument error. A token with no player is silently ignored, both here
        // and in the other controls below.
        if(token == null) {
            throw new IllegalArgumentException();
        }
        // Resumes the existing player; nothing is reloaded. After the queue has ended the token is
        // gone and this does nothing.
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            return;
        }
        player.start();
    }

    /**
     * Pauses the sound with the specified token
     *
     * @param token The token attached to the player
     */
    public void pause(SoundToken token) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            return;
        }
        player.pause();
    }

    /**
     * Stops/releases the sound with the specified token
     *
     * @param token The token attached to the player
     */
    public void stop(SoundToken token) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        // Removed before stopping, so any later call with this token becomes a no-op and a second
        // stop never touches a released player.
        MediaPlayer player = mTokenMap.remove(token);
        if(player == null) {
            return;
        }
        player.stop();
        // After release the player cannot be reused, so a new start always creates a new player.
        player.release();
    }

    /**
     * Retrieves the current playing position (in milliseconds) of the sound with the specified token
     *
     * @param token The token attached to the player
     * @return The playing position (in milliseconds). 0 if the token has no player.
     */
    public int getCurrentPosition(SoundToken token) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            // Stopped and unknown tokens report 0 rather than failing.
            return 0;
        }
        return player.getCurrentPosition();
    }

    /**
     * Retrieves the duration (in milliseconds) of the sound with the specified token
     *
     * @param token The token attached to the player
     * @return The duration (in milliseconds). 0 if the token has no player.
     */
    public int getDuration(SoundToken token) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            // Stopped and unknown tokens report 0 rather than failing.
            return 0;
        }
        return player.getDuration();
    }

    /**
     * Seeks the playing position within the sound with the specified token
     *
     * @param token The token attached to the player
     * @param pos The playing position (in milliseconds)
     */
    public void seekTo(SoundToken token, int pos) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            return;
        }
        // Applies only to the item that is currently playing. The position is in milliseconds.
        player.seekTo(pos);
    }

    /**
     * Sets the listener to be run when an update to the buffering is received on the sound with the
     * specified token
     *
     * @param token The token attached to the player
     * @param listener The listener to the update
     * @see MediaPlayer#setOnBufferingUpdateListener(android.media.MediaPlayer.OnBufferingUpdateListener).
     */
    public void setOnBufferingUpdateListener(SoundToken token, MediaPlayer.OnBufferingUpdateListener listener) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            return;
        }
        // The listener stays on this player across queued items, because startNext only resets the
        // player and does not replace it.
        player.setOnBufferingUpdateListener(listener);
    }

    /**
     * Sets whether the sound should be looped upon completion
     *
     * @param token The token attached to the player
     * @param isLooping Whether this sound should be looped
     * @see MediaPlayer#setLooping(boolean).
     */
    public void setLooping(SoundToken token, boolean isLooping) {
        if(token == null) {
            throw new IllegalArgumentException();
        }
        MediaPlayer player = mTokenMap.get(token);
        if(player == null) {
            return;
        }
        // Loops only the current item. While it loops no completion fires, so the queue does not
        // advance.
        player.setLooping(isLooping);
    }

    /**
     * Sets a global listener to be run whenever any sound has completed playback
     *
     * @param listener The sound completion listener
     */
    public void setCompletionListener(OnCompletionListener listener) {
        // One listener serves all tokens of this box. Setting null disables it.
        mOnCompletionListener = listener;
    }

    /**
     * Constructor for creating a sound box
     */
    public JSASoundBox() {
        // Instances are plain HashMap based, with no synchronisation around the map or the shared
        // counter.
        mTokenMap = new HashMap<SoundToken, QueuedMediaPlayer>();
    }

    /**
     * Public interface containing the method to run when the sound has completed
     *
     * @see JSASoundBox#setCompletionListener(nz.co.meldavia.android.media.JSASoundBox.OnCompletionListener)
     */
    public interface OnCompletionListener {
        /**
         * who is the token's index.
         */
        void onCompletion(SoundToken token, int who);
    }

    /**
     * Internal class containing a complex media player implementation
     * Has support for queuing multiple sounds to play consecutively
     *
     * @see JSAStatefulMediaPlayer
     */
    protected static class QueuedMediaPlayer extends JSAStatefulMediaPlayer {

        private Context mContext;

        private File[] mFiles;

        private FileDescriptor[] mFileDescriptors;

        private int[] mResourceIds;

        private String[] mPaths;

        private String[] mAssetPaths;

        private Uri[] mUris;

        /**
         * Position in the active queue. It is -1 before the first item, and after the last item it
         * is equal to the array length.
         */
        private int mIndex;

        /**
         * Queues multiple files to be run one after the other
         *
         * @param files The sound file queue
         * @throws IOException If no files could be load
         */
        protected void start(File[] files) throws IOException {
            // A null queue is rejected. An empty array is accepted, but nothing plays because
            // startNext returns false straight away.
            if(files == null) {
                throw new IllegalArgumentException();
            }
            // The other sources are cleared because startNext checks them in a fixed order and
            // uses the first non-null one.
            mContext = null;
            mFiles = files;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            mUris = null;
            // -1 because startNext increments before it indexes, so the first item used is 0.
            mIndex = -1;
            // The result is ignored here. With an empty queue the player stays idle while its
            // token remains in the box until stopped.
            startNext();
        }

        /**
         * Queues multiple file descriptors to be run one after the other
         *
         * @param fd The sound file descriptor queue
         * @throws IOException If no files could be load
         */
        protected void start(FileDescriptor[] fd) throws IOException {
            if(fd == null) {
                throw new IllegalArgumentException();
            }
            mContext = null;
            mFiles = null;
            mFileDescriptors = fd;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            mUris = null;
            mIndex = -1;
            startNext();
        }

        /**
         * Queues multiple resources to be run one after the other
         *
         * @param context Context to read the sound resources with
         * @param ids The sound resource ID queue
         * @throws IOException If no files could be load
         */
        protected void start(Context context, int[] ids) throws IOException {
            // Resource IDs need a context to open the raw resource, so both arguments are
            // required.
            if(context == null || ids == null) {
                throw new IllegalArgumentException();
            }
            mContext = context;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = ids;
            mPaths = null;
            mAssetPaths = null;
            mUris = null;
            mIndex = -1;
            startNext();
        }

        /**
         * Queues multiple resource paths to be run one after the other
         *
         * @param paths The sound resource path queue
         * @throws IOException If no files could be load
         */
        protected void start(String[] paths) throws IOException {
            if(paths == null) {
                throw new IllegalArgumentException();
            }
            mContext = null;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = paths;
            mAssetPaths = null;
            mUris = null;
            mIndex = -1;
            startNext();
        }

        /**
         * Queues multiple asset paths to be run one after the other
         *
         * @param context Context to read the sound asset paths with
         * @param paths The sound asset path queue
         * @throws IOException If no files could be load
         */
        protected void start(Context context, String[] paths) throws IOException {
            // Asset paths need a context to reach the asset manager, so both arguments are
            // required.
            if(context == null || paths == null) {
                throw new IllegalArgumentException();
            }
            mContext = context;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = paths;
            mIndex = -1;
            startNext();
        }

        /**
         * Queues multiple resource URIs to be run one after the other
         *
         * @param context Context to read the sound resources with
         * @param uris The sound resource URI queue
         * @throws IOException If no files could be load
         */
        protected void start(Context context, Uri[] uris) throws IOException {
            // URIs are resolved through the context, so both arguments are required.
            if(context == null || uris == null) {
                throw new IllegalArgumentException();
            }
            mContext = context;
            mFiles = null;
            mFileDescriptors = null;
            mResourceIds = null;
            mPaths = null;
            mAssetPaths = null;
            mUris = uris;
            mIndex = -1;
            startNext();
        }

        /**
         * Tries to run the next sound in queue, if more are present
         *
         * @return True if a sound was started, false if not more in queue
         * @throws IOException If no files could be load
         */
        protected boolean startNext() throws IOException {
            // Incremented before the bounds checks, so a call at the end leaves mIndex past the
            // last item and every further call also returns false.
            mIndex++;
            // Each check only applies to the active array, because the cleared arrays are null.
            // For a two item queue the third call sees length 2 <= index 2 and returns false.
            if(mFiles != null && mFiles.length <= mIndex) {
                return false;
            }
            if(mFileDescriptors != null && mFileDescriptors.length <= mIndex) {
                return false;
            }
            if(mResourceIds != null && mResourceIds.length <= mIndex) {
                return false;
            }
            if(mPaths != null && mPaths.length <= mIndex) {
                return false;
            }
            if(mAssetPaths != null && mAssetPaths.length <= mIndex) {
                return false;
            }
            if(mUris != null && mUris.length <= mIndex) {
                return false;
            }

            // Returns the player to the idle state. MediaPlayer only accepts a new data source
            // when idle, and after the first item it is in a completed state.
            reset();

            if(mFiles != null) {
                // The descriptor is only needed while setDataSource runs, so the stream is closed
                // right after. A missing file throws here before the player is touched beyond
                // reset.
                FileInputStream file = new FileInputStream(mFiles[mIndex]);
                setDataSource(file.getFD());
                file.close();
            } else if(mFileDescriptors != null) {
                // The caller keeps ownership of these descriptors; they are not closed here.
                setDataSource(mFileDescriptors[mIndex]);
            } else if(mResourceIds != null) {
                // Raw resources are stored inside the package file, so the offset and length
                // select this sound's bytes within the shared descriptor.
                AssetFileDescriptor file = mContext.getResources().openRawResourceFd(mResourceIds[mIndex]);
                setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if(mPaths != null) {
                // Paths are passed as is, so this may be a file path or a URL that MediaPlayer
                // accepts.
                setDataSource(mPaths[mIndex]);
            } else if(mAssetPaths != null) {
                // Assets are read the same way as raw resources, by offset and length within the
                // package file. This only works for assets stored uncompressed.
                AssetFileDescriptor file = mContext.getAssets().openFd(mAssetPaths[mIndex]);
                setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if(mUris != null) {
                setDataSource(mContext, mUris[mIndex]);
            }

            // A synchronous prepare, so the calling thread blocks until the source is ready. That
            // includes network URLs and the completion callback's thread.
            prepare();
            // Playback begins immediately; there is no separate step to prepare a sound without
            // playing it.
            start();

            return true;
        }
    }

    /**
     * Class containing a handle used for sound box controls
     *
     * @see JSASoundBox
     */
    public static class SoundToken {

        /**
         * The box that issued this token. Every control call is routed back to it.
         */
        protected JSASoundBox mBox;

        /**
         * Unique within the process through the shared counter, and the only field used for
         * equality.
         */
        protected int mIndex;

        protected SoundToken(JSASoundBox box, int index) {
            mIndex = index;
            mBox = box;
        }

        /**
         * Resumes the token's current player, for example after pause. It does not reload the
         * sound.
         */
        public void start() {
            mBox.start(this);
        }

        public void pause() {
            mBox.pause(this);
        }

        /**
         * Releases the player and invalidates this token; later calls on it do nothing.
         */
        public void stop() {
            mBox.stop(this);
        }

        public int getCurrentPosition() {
            return mBox.getCurrentPosition(this);
        }

        public int getDuration() {
            return mBox.getDuration(this);
        }

        public void seekTo(int pos) {
            mBox.seekTo(this, pos);
        }

        public void setLooping(boolean isLooping) {
            mBox.setLooping(this, isLooping);
        }

        public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
            mBox.setOnBufferingUpdateListener(this, listener);
        }

        @Override
        public boolean equals(Object o) {
            // Tokens are equal by index alone, so a new SoundToken with the same index reaches the
            // same map entry.
            if(!(o instanceof SoundToken)) {
                return false;
            }
            SoundToken token = (SoundToken)o;
            return token.mIndex == mIndex;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: the index is used directly as the hash.
            return mIndex;
        }
    }
}
