/*
 * Exposes the app's music player to car media clients through a MediaBrowserService and a
 * MediaSession. Browsing starts at a root with two folders, playlists and the play queue. Their
 * children come either from the model or from asynchronous data hub queries, and each child
 * carries a media id that encodes its position and the track or playlist it came from. Transport
 * commands and voice searches arrive on the session callback and are passed to the player
 * launcher. Property change events from the model flow the other way and refresh the session's
 * playback state, queue and metadata.
 */
package uk.co.braratra.android.library.service.auto;

import android.content.Context;
import android.content.Intent;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import rx.functions.Action1;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Acts both as the browser service clients bind to and as a listener on the app model, so that
 * player changes made anywhere are mirrored into the session.
 */
public class SDIMediaBrowserService extends MediaBrowserService implements JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Custom action id put on every built playback state and matched in onCustomAction; both sites
     * must use the same string.
     */
    private static final String ACTION_TOGGLE_SHUFFLE = "ACTION_TOGGLE_SHUFFLE";
    private static final String TAG = "SDIMBS";
    /**
     * Id of the browse root handed out by onGetRoot; onLoadChildren answers it with the two
     * top-level folders.
     */
    private static final String MEDIA_ID_ROOT = "ROOT";
    private static final String MBS_PLAYLISTS = "MBS_PLAYLISTS";
    private static final String MBS_PLAY_QUEUE = "MBS_PLAY_QUEUE";
    private static final String MBS_PLAYLIST = "MBS_PLAYLIST";
    /**
     * Markers placed inside media ids. A queue track id is position + PLAY_QUEUE + locker track
     * id, for example "3__PLAY_QUEUE__42". A playlist track id is position + PLAY_LIST + playlist
     * id, for example "2__PLAY_LIST__17". A browsable playlist node is PLAY_LIST + playlist id,
     * for example "__PLAY_LIST__17". Only the node starts with the marker, and onLoadChildren
     * relies on that to tell nodes from tracks.
     */
    private static final String PLAY_QUEUE = "__PLAY_QUEUE__";
    private static final String PLAY_LIST = "__PLAY_LIST__";
    private MediaSession mSession;
    /**
     * The service's own Context is not yet attached when the constructor runs, so resource strings
     * are read through the application context captured here.
     */
    private final Context mContext;
    private SDIMediaBrowserServiceHelper mHelper;
    private SDIPackageValidator mPackageValidator;

    /**
     * Width used to pick the cover image size for every icon and album art URI; it is set in
     * onCreate, before any browse or event work can build one.
     */
    private int mDisplayWidth;

    public SDIMediaBrowserService() {
        mContext = SDIApplication.getApplication().getApplicationContext();
        mHelper = new SDIMediaBrowserServiceHelper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPackageValidator = new SDIPackageValidator(this);
        // The session must exist before setSessionToken and before the model listener is
        // registered, because every event handler writes to mSession.
        mSession = new MediaSession(this, TAG);
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Bundle extras = new Bundle();
        // Reserves slots in the client's control bar; the three flags are passed as given.
        SDICarHelper.setSlotReservationFlags(extras, true, true, true);
        mSession.setExtras(extras);
        mDisplayWidth = getWallpaperDesiredMinimumWidth();
        // Publishes an initial paused state so the client has actions and the shuffle button
        // before any player event arrives.
        mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_PAUSED));
        // From here on, model property changes reach onEvent; the registration is undone in
        // onDestroy.
        mHelper.getModel().registerListener(this);
        SDIAnalyticsUtil.trackEventExternalDevicesAndroidAutoConnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The session is released before the listener is removed.
        mSession.release();
        mHelper.getModel().unregisterListener(this);
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        JSALogUtil.d("OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + (rootHints == null ? "" : " ; rootHints=" + rootHints.toString()));
        // Returning null from onGetRoot refuses the connection, so a caller the validator rejects
        // can never browse or control playback.
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            JSALogUtil.w("OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return null;
        }
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }

    /**
     * Builds the children of a browse node. The root and play queue folders are answered at once
     * from local data. The playlists folder and any PLAY_LIST node detach the result first and
     * fill the shared mediaItems list inside an Rx callback. Without detach the framework would
     * expect a result before this method returns. A parent id that matches no branch is detached
     * and no list is sent from here.
     */
    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaItem>> result) {
        JSALogUtil.d("OnLoadChildren: parentId=" + parentId);
        final List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        // Root children: two browsable folders whose ids are the MBS_PLAYLISTS and MBS_PLAY_QUEUE
        // constants handled by the next branches.
        if (MEDIA_ID_ROOT.equals(parentId)) {
            MediaDescription desc = new MediaDescription.Builder()
                    .setDescription(mContext.getString(R.string.playlists))
                    .setTitle(mContext.getString(R.string.playlists))
                    .setMediaId(MBS_PLAYLISTS)
                    .build();
            mediaItems.add(new MediaItem(desc, MediaItem.FLAG_BROWSABLE));

            MediaDescription desc2 = new MediaDescription.Builder()
                    .setDescription(mContext.getString(R.string.play_queue))
                    .setTitle(mContext.getString(R.string.play_queue))
                    .setMediaId(MBS_PLAY_QUEUE)
                    .build();
            mediaItems.add(new MediaItem(desc2, MediaItem.FLAG_BROWSABLE));
            result.sendResult(mediaItems);
        } else if (parentId.equals(MBS_PLAYLISTS)) {
            // Detach before subscribing, because the playlist list arrives through an asynchronous
            // callback that calls sendResult later.
            result.detach();
            mHelper.getDataHub().getPlaylists().subscribe(new Action1<List<SDIPlaylist>>() {
                @Override
                public void call(List<SDIPlaylist> playlists) {
                    for (SDIPlaylist playlist : playlists) {
                        // Each playlist becomes a browsable node with id PLAY_LIST + its id;
                        // selecting one comes back here through the startsWith branch.
                        mediaItems.add(createMediaItemForPlaylist(playlist));
                    }
                    result.sendResult(mediaItems);
                }
            });

        } else if (parentId.equals(MBS_PLAY_QUEUE)) {
            // The queue comes from the model at call time, so positions encoded in the ids match
            // the queue as it stands now. An empty queue sends an empty list.
            List<SDIPlayableItem> playQueue = mHelper.getModel().getPlayerModel().getCurrentPlayQueueOrEmptyList();
            for (int i = 0; i < playQueue.size(); i++) {
                mediaItems.add(createMediaItemFromPlayQueueItem(PLAY_QUEUE, i, playQueue.get(i)));
            }
            result.sendResult(mediaItems);
        } else if (parentId.startsWith(PLAY_LIST)) {
            // "__PLAY_LIST__17" gives playlist id 17; the id is captured as final so the callback
            // can tag every track with it.
            final long playlistId = getPlaylistIdFromParentId(parentId);
            result.detach();
            mHelper.getDataHub().getPlaylistTracks(playlistId, mHelper.getModel().getPreferencesModel(), mHelper.getModel().getYourMusicModel()).subscribe(new Action1<List<SDIPlayableDataPlaylistTrack>>() {
                @Override
                public void call(List<SDIPlayableDataPlaylistTrack> playlistItems) {
                    for (int i = 0; i < playlistItems.size(); i++) {
                        SDIPlayableDataPlaylistTrack track = playlistItems.get(i);
                        mediaItems.add(createMediaItemFromPlaylistTrack(PLAY_LIST, i, track, playlistId));
                    }
                    result.sendResult(mediaItems);
                }
            });
        } else {
            result.detach();
        }
    }

    /**
     * Builds the queue-style id: position, then the marker, then the item's locker track id. Index
     * 3 with prefix PLAY_QUEUE and locker id 42 gives "3__PLAY_QUEUE__42".
     */
    private String getMediaIdForPlayQueueItem(String prefix, int index, SDIPlayableItem playableItem) {
        return String.valueOf(index) + prefix + playableItem.getLockerTrackId();
    }

    /**
     * Builds a playlist track id from position and playlist id, with no track id in it. Index 2 in
     * playlist 17 gives "2__PLAY_LIST__17".
     */
    private String getMediaIdForPlayListItem(String prefix, int index, long playlistId) {
        return String.valueOf(index) + prefix + String.valueOf(playlistId);
    }

    /**
     * Matches by containment, not by prefix, because ids begin with the position digits.
     */
    private boolean isPlayQueue(String mediaId) {
        return mediaId.contains(PLAY_QUEUE);
    }

    private boolean isPlayList(String mediaId) {
        return mediaId.contains(PLAY_LIST);
    }

    /**
     * Reads the digits before whichever marker the id contains. The playlist marker is checked
     * first. "2__PLAY_LIST__17" gives 2 and "3__PLAY_QUEUE__42" gives 3. An id with neither marker
     * yields 0, and non-numeric leading text makes Integer.valueOf throw NumberFormatException.
     */
    public int getPositionFromMediaId(String mediaId) {
        if (isPlayList(mediaId)) {
            String positionAsString = mediaId.substring(0, mediaId.indexOf(PLAY_LIST));
            return Integer.valueOf(positionAsString);
        } else if (isPlayQueue(mediaId)) {
            String positionAsString = mediaId.substring(0, mediaId.indexOf(PLAY_QUEUE));
            return Integer.valueOf(positionAsString);
        }
        return 0;
    }

    /**
     * Takes everything after the playlist marker, so "2__PLAY_LIST__17" gives 17. The id must
     * contain the marker; otherwise indexOf returns -1 and the substring starts partway into the
     * id.
     */
    public long getPlaylistIdFromMediaId(String mediaId) {
        String playlistIdAsString = mediaId.substring(mediaId.indexOf(PLAY_LIST) + PLAY_LIST.length());
        return Long.valueOf(playlistIdAsString);
    }

    /**
     * Strips the marker length from the start, so "__PLAY_LIST__17" gives 17. This only works for
     * node ids that begin with the marker, which onLoadChildren checks before calling it.
     */
    public long getPlaylistIdFromParentId(String parentId) {
        String playlistIdAsString = parentId.substring(PLAY_LIST.length());
        return Long.valueOf(playlistIdAsString);
    }


    /**
     * Routes a voice request. An empty query means "just play". With an empty queue that plays
     * random library tracks. Otherwise it skips to the next queued track if there is one, or
     * resumes if the player is paused or preparing to pause. In any other state, such as playing
     * the last track, nothing is done. A non-empty query is routed by the media focus extra.
     */
    private void handleVoiceSearchQuery(String query, Bundle extras) {
        if (TextUtils.isEmpty(query)) {
            SDIPlayerModel playerModel = mHelper.getModel().getPlayerModel();
            // play queue is empty, play random tracks from the library
            if (playerModel.isCurrentPlayQueueEmpty()) {
                getTracksByRandom();
            } else {
                if (playerModel.getNextTrackItem() != null) {
                    // there's something in play queue, play it
                    mHelper.getPlayerLauncher().externalGoNextTrack(true, true, true);
                } else if (playerModel.getPlayerState() == SDIPlayerServiceUtil.PlayerState.PAUSED ||
                        playerModel.getPlayerState() == SDIPlayerServiceUtil.PlayerState.PREPARING_TO_PAUSE) {
                    // no next track, play queue isn't empty and the player is paused, resume playback
                    mHelper.getPlayerLauncher().externalToggleStartPausePlayer(true);
                }
            }
        } else {

            String mediaFocus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);
            JSALogUtil.i("onPlayFromSearch  query = " + query);
            JSALogUtil.i("onPlayFromSearch  mediaFocus = " + mediaFocus);
            // With no focus extra the whole spoken query is used as free text.
            if (mediaFocus == null) {
                getTracksByQuery(query);
            } else {
                switch (mediaFocus) {
                    case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE:
                        getTracksByArtist(extras.getString(MediaStore.EXTRA_MEDIA_ARTIST));
                        break;
                    case MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE:
                        getTracksByAlbum(extras.getString(MediaStore.EXTRA_MEDIA_ALBUM));
                        break;
                    // Song focus reuses the free-text track query with the title extra rather than
                    // a dedicated title lookup.
                    case MediaStore.Audio.Media.ENTRY_CONTENT_TYPE:
                        getTracksBySong(extras.getString(MediaStore.EXTRA_MEDIA_TITLE));
                        break;
                    case MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE:
                        getTracksByPlaylist(extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST));
                        break;
                    // Unrecognised focus types fall back to the free-text query.
                    default:
                        getTracksByQuery(query);
                }
            }
        }
    }

    /**
     * Each of these lookups subscribes to an asynchronous data hub query and hands the list to
     * handleSearchResults, together with the message to show if it is empty.
     */
    private void getTracksByQuery(String query) {
        mHelper.getDataHub().getLockerTracksForQuery(query).subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.sorry_your_search_returned_no_results));
            }
        });
    }

    private void getTracksByArtist(String artist) {
        mHelper.getDataHub().getLockerTracksForArtistQuery(artist).subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.sorry_your_search_returned_no_results));
            }
        });
    }

    private void getTracksByAlbum(String album) {
        mHelper.getDataHub().getLockerTracksForAlbumQuery(album).subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.sorry_your_search_returned_no_results));
            }
        });
    }

    private void getTracksBySong(String title) {
        mHelper.getDataHub().getLockerTracksForQuery(title).subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.sorry_your_search_returned_no_results));
            }
        });
    }

    private void getTracksByPlaylist(String playlist) {
        mHelper.getDataHub().getLockerTracksForPlaylistQuery(playlist).subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.sorry_your_search_returned_no_results));
            }
        });
    }

    /**
     * The random fallback uses its own message, because an empty result here means the library has
     * no music at all rather than a query that missed.
     */
    private void getTracksByRandom() {
        mHelper.getDataHub().getLockerTracksForRandomPlaylistQuery().subscribe(new Action1<List<SDIPlayableItem>>() {
            @Override
            public void call(List<SDIPlayableItem> sdiPlayableItems) {
                handleSearchResults(sdiPlayableItems, SDIMediaBrowserService.this.getString(R.string.no_music_in_your_library));
            }
        });
    }

    /**
     * Reports a failed voice request on the session. The position is unknown and the speed is 0,
     * and the current actions stay available so the user can still start playback another way.
     */
    private void setErrorState(String message) {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setActions(getAvailableActions())
                .setErrorMessage(message)
                .setState(PlaybackState.STATE_ERROR, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        mSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Null or empty results become an error state and the player is left untouched. Otherwise the
     * results are mirrored into the session queue with ids 0 to n-1, and the same list is sent to
     * the player launcher to become the play queue. A later current_play_queue event rebuilds the
     * session queue from the model.
     */
    private void handleSearchResults(List<SDIPlayableItem> results, String noResultsMessage) {
        if (results == null || results.size() == 0) {
            setErrorState(noResultsMessage);
            return;
        }
        // set queue
        List<MediaSession.QueueItem> queue = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            MediaSession.QueueItem queueItem = createQueueItemFromSdiPlayQueueItem(results.get(i), i);
            queue.add(queueItem);
        }
        mSession.setQueue(queue);
        mHelper.getPlayerLauncher().externalCreateQueueWithTracks(results, new SDIPlayerServiceUtil.QueueParams(0, 0, true, true, true));
    }

    /**
     * Each check compares the event with one property key. They are separate ifs rather than an
     * else-if chain, but a single key can match only one of them.
     */
    @Override
    public void onEvent(JSAPropertyChangeEvent event) {

        // Buffering is shown straight away without refreshing metadata; the next player_state
        // event replaces it.
        if (event.equals("current_track_is_buffering")) {
            JSALogUtil.i("Player event: " + event.getValue());
            mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_BUFFERING));
        }

        // Shuffling is handled with player state because the shuffle custom action's icon is
        // chosen when the state is built, so a rebuild is needed to show the new mode.
        if (event.equals("player_state") ||
                event.equals("shuffling")) {
            JSALogUtil.i("Player event: " + event.getValue());
            // PAUSED and PLAYBACK_COMPLETED both map to STATE_PAUSED, and PLAYING and
            // PREPARING_TO_PLAY both map to STATE_PLAYING. Any other player state leaves the
            // previous session state in place, but metadata is still refreshed below.
            if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PAUSED ||
                    mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PLAYBACK_COMPLETED) {
                mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_PAUSED));
            } else if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PLAYING ||
                    mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PREPARING_TO_PLAY) {
                mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_PLAYING));
            } else if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.ERROR) {
                mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_ERROR));
            }
            updateSessionWithCurrentTrackInfo();
        }

        if (event.equals("next_track_item")) {
            JSALogUtil.i("Player event: " + event.getValue());
            updateSessionWithCurrentTrackInfo();
        }

        if (event.equals("previous_track_item")) {
            JSALogUtil.i("Player event: " + event.getValue());
            updateSessionWithCurrentTrackInfo();
        }

        // Rebuilds the session queue from the model's current play queue, with each queue item id
        // equal to its position; onSkipToQueueItem depends on that.
        if (event.equals("current_play_queue")) {
            JSALogUtil.i("Player event: " + event.getValue());
            List<MediaSession.QueueItem> queue = new ArrayList<>();
            List<SDIPlayableItem> queueTracks = new ArrayList<>();
            // The model queue is copied into a fresh list before it is iterated.
            queueTracks.addAll(mHelper.getModel().getPlayerModel().getCurrentPlayQueue());
            for (int i = 0; i < queueTracks.size(); i++) {
                MediaSession.QueueItem queueItem = createQueueItemFromSdiPlayQueueItem(queueTracks.get(i), i);
                queue.add(queueItem);
            }
            mSession.setQueue(queue);
        }
    }

    /**
     * Sends the current track as session metadata, tagged with its queue position. Without a
     * current track it returns early and the previous metadata stays.
     */
    private void updateSessionWithCurrentTrackInfo() {
        if (mHelper.getModel().getPlayerModel().getCurrentTrackItem() == null) {
            return;
        }
        JSALogUtil.i("Updating session tracks");
        mSession.setMetadata(createMediaMetaDataForQueueItem(mHelper.getModel().getPlayerModel().getCurrentTrackItem(), mHelper.getModel().getPlayerModel().getCurrentPlayQueuePosition()));
    }

    private PlaybackState buildPlaybackState(int state) {
        return buildPlaybackStateBuilder(state).build();
    }

    /**
     * Every state carries the model's current track position, a speed of 1.0 and the actions valid
     * for the queue at this moment. It also carries the shuffle custom action, whose icon shows
     * whether shuffle is on.
     */
    private PlaybackState.Builder buildPlaybackStateBuilder(int state) {
        JSALogUtil.i("Updating session playback state");
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                .setState(state, mHelper.getModel().getPlayerModel().getCurrentTrackPosition(), 1.0f)
                .setActions(getAvailableActions());
        boolean isShuffleMode = mHelper.getModel().getPlayerModel().isShuffling();

        stateBuilder.addCustomAction(new PlaybackState.CustomAction.Builder(ACTION_TOGGLE_SHUFFLE, getString(R.string.shuffle),
                (isShuffleMode ? R.drawable.ic_auto_control_shuffle_enabled : R.drawable.ic_auto_control_shuffle))
                .build());
        return stateBuilder;
    }

    /**
     * Play, play-from-media-id and play-from-search are always offered. Pause and skip are added
     * only for a non-empty queue: pause while playing, previous when the position is above 0, and
     * next when it is below the last index. In a queue of 3, position 0 allows next only, position
     * 1 allows both and position 2 allows previous only.
     */
    private long getAvailableActions() {
        int posistion = mHelper.getModel().getPlayerModel().getCurrentPlayQueuePosition();
        List<SDIPlayableItem> queue = mHelper.getModel().getPlayerModel().getCurrentPlayQueueOrEmptyList();
        SDIPlayerServiceUtil.PlayerState playerState = mHelper.getModel().getPlayerModel().getPlayerState();
        long actions =
                PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackState.ACTION_PLAY_FROM_SEARCH;

        if (queue == null || queue.isEmpty()) {
            return actions;
        }

        if (playerState == SDIPlayerServiceUtil.PlayerState.PLAYING) {
            actions |= PlaybackState.ACTION_PAUSE;
        }
        if (posistion > 0) {
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }
        if (posistion < queue.size() - 1) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    /**
     * Turns a player item into a session queue entry. The queue id is the position i and the media
     * id uses the play-queue format, so both lead back to the same slot.
     */
    private MediaSession.QueueItem createQueueItemFromSdiPlayQueueItem(SDIPlayableItem trackItem, int i) {
        MediaDescription desc = new MediaDescription.Builder()
                .setDescription(trackItem.getTrackTitle())
                .setTitle(trackItem.getTrackTitle())
                .setSubtitle(trackItem.getArtistNames())
                .setMediaId(getMediaIdForPlayQueueItem(PLAY_QUEUE, i, trackItem))
                .build();
        return new MediaSession.QueueItem(desc, i);
    }

    /**
     * A null cover URL becomes "" before resizing. The media id is built with the PLAY_LIST marker
     * followed by the track's locker track id, not its playlist id.
     */
    private MediaMetadata createMediaMetaDataForPlaylistTrack(SDIPlayableDataPlaylistTrack track, int trackPosition) {
        String url = track.getRawCoverUrl() == null ? "" : track.getRawCoverUrl();
        String swapSizedImageUrlSize = SDICoverHelper.swapSizedImageUrlSize(url, SDICoverHelper.getReleaseImageSize(mDisplayWidth));

        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, getMediaIdForPlayQueueItem(PLAY_LIST, trackPosition, track))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, track.getReleaseTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, track.getArtistNames())
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, swapSizedImageUrlSize)
                .putString(MediaMetadata.METADATA_KEY_TITLE, track.getTrackTitle()).build();
    }

    /**
     * Metadata for the current queue item, with art resized for the display width and a media id
     * in the play-queue format at the given position.
     */
    private MediaMetadata createMediaMetaDataForQueueItem(SDIPlayableItem currentTrackItem, int currentPlayQueuePosition) {
        String url = currentTrackItem.getRawCoverUrl() == null ? "" : currentTrackItem.getRawCoverUrl();
        String swapSizedImageUrlSize = SDICoverHelper.swapSizedImageUrlSize(url, SDICoverHelper.getReleaseImageSize(mDisplayWidth));

        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, getMediaIdForPlayQueueItem(PLAY_QUEUE, currentPlayQueuePosition, currentTrackItem))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, currentTrackItem.getReleaseTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, currentTrackItem.getArtistNames())
                .putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, swapSizedImageUrlSize)
                .putString(MediaMetadata.METADATA_KEY_TITLE, currentTrackItem.getTrackTitle()).build();
    }


    /**
     * A playable browse entry for a queue track. Its icon is the resized cover, and its media id
     * sends a later onPlayFromMediaId down the play-queue branch.
     */
    private MediaItem createMediaItemFromPlayQueueItem(String prefix, int position, SDIPlayableItem trackItem) {
        String url = trackItem.getRawCoverUrl() == null ? "" : trackItem.getRawCoverUrl();
        String swapSizedImageUrlSize = SDICoverHelper.swapSizedImageUrlSize(url, SDICoverHelper.getReleaseImageSize(mDisplayWidth));

        MediaDescription desc = new MediaDescription.Builder()
                .setDescription(trackItem.getTrackTitle())
                .setTitle(trackItem.getTrackTitle())
                .setSubtitle(trackItem.getArtistNames())
                .setIconUri(Uri.parse(swapSizedImageUrlSize))
                .setMediaId(getMediaIdForPlayQueueItem(prefix, position, trackItem))
                .build();

        return new MediaItem(desc, MediaItem.FLAG_PLAYABLE);
    }

    /**
     * A playable browse entry for a playlist track. Its id holds only the position and the
     * playlist id, which is all onPlayFromMediaId needs to reload the playlist and start at that
     * track.
     */
    private MediaItem createMediaItemFromPlaylistTrack(String prefix, int position, SDIPlayableDataPlaylistTrack trackItem, long playlistId) {
        String url = trackItem.getRawCoverUrl() == null ? "" : trackItem.getRawCoverUrl();
        String swapSizedImageUrlSize = SDICoverHelper.swapSizedImageUrlSize(url, SDICoverHelper.getReleaseImageSize(mDisplayWidth));

        MediaDescription desc = new MediaDescription.Builder()
                .setDescription(trackItem.getTrackTitle())
                .setTitle(trackItem.getTrackTitle())
                .setSubtitle(trackItem.getArtistNames())
                .setIconUri(Uri.parse(swapSizedImageUrlSize))
                .setMediaId(getMediaIdForPlayListItem(prefix, position, playlistId))
                .build();

        return new MediaItem(desc, MediaItem.FLAG_PLAYABLE);
    }

    /**
     * A browsable, not playable, node whose id is the bare marker plus playlist id, for example
     * "__PLAY_LIST__17".
     */
    private MediaItem createMediaItemForPlaylist(SDIPlaylist playlist) {
        MediaDescription desc = new MediaDescription.Builder()
                .setDescription(playlist.getName())
                .setTitle(playlist.getName())
                .setMediaId(PLAY_LIST + String.valueOf(playlist.getId()))
                .build();

        return new MediaItem(desc, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Receives client transport commands and sends them to the player launcher. The resulting
     * model events, not these methods, update the session state.
     */
    private final class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public void onPlay() {
            // Play is sent as a start/pause toggle.
            mHelper.getPlayerLauncher().externalToggleStartPausePlayer(true);
            SDIAnalyticsUtil.trackEventExternalDevicesAndroidAutoPlayTrack();
        }

        /**
         * Play-queue ids are checked first. The player jumps to the decoded position, and metadata
         * is set right away from the model queue at that index, which must still hold that many
         * items. Playlist ids reload the playlist's tracks asynchronously, build a new queue
         * starting at the decoded position, and set metadata from the freshly loaded list.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (isPlayQueue(mediaId)) {
                int position = getPositionFromMediaId(mediaId);
                mHelper.getPlayerLauncher().externalSetCurrentTrackToItemAtQueuePosition(position, true, true);
                mSession.setMetadata(createMediaMetaDataForQueueItem(mHelper.getModel().getPlayerModel().getCurrentPlayQueue().get(position), position));
            } else if (isPlayList(mediaId)) {
                final long playlistId = getPlaylistIdFromMediaId(mediaId);
                final int position = getPositionFromMediaId(mediaId);
                mHelper.getDataHub().getPlaylistTracks(playlistId, mHelper.getModel().getPreferencesModel(), mHelper.getModel().getYourMusicModel()).subscribe(new Action1<List<SDIPlayableDataPlaylistTrack>>() {
                    @Override
                    public void call(List<SDIPlayableDataPlaylistTrack> sdiPlayableDataPlaylistTracks) {
                        mHelper.getPlayerLauncher().externalCreateQueueWithTracks(sdiPlayableDataPlaylistTracks, new SDIPlayerServiceUtil.QueueParams(position, true, true));
                        mSession.setMetadata(createMediaMetaDataForPlaylistTrack(sdiPlayableDataPlaylistTracks.get(position), position));
                    }
                });
            }
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {

            // Shows a connecting state first, because the voice search state arrives
            // asynchronously.
            mSession.setPlaybackState(buildPlaybackState(PlaybackState.STATE_CONNECTING));
            mHelper.getDataHub().getVoiceSearchState().subscribe(new Action1<SDIVoiceSearchState>() {
                @Override
                public void call(SDIVoiceSearchState voiceSearchState) {
                    // Only a searchable state runs the query. A signed-out user gets a sign-in
                    // message, and any other state is reported as an empty library.
                    switch (voiceSearchState) {
                        case SEARCHABLE:
                            handleVoiceSearchQuery(query, extras);
                            break;
                        case USER_NOT_LOGGED_IN:
                            setErrorState(getString(R.string.you_must_be_signed_in_to_play_music));
                            break;
                        default:
                            setErrorState(getString(R.string.no_music_in_your_library));
                            break;
                    }
                }
            });
        }

        @Override
        public void onPause() {
            // Pause is also sent as a toggle, so it is only sent while playing or preparing to
            // play; sending it when already paused or idle would start playback instead.
            if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PAUSED) {
                return;
            }
            if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PLAYING ||
                    mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PREPARING_TO_PLAY) {
                mHelper.getPlayerLauncher().externalToggleStartPausePlayer(true);
            }
        }

        @Override
        public void onSkipToNext() {
            mHelper.getPlayerLauncher().externalGoNextTrack(true, true, true);
        }

        @Override
        public void onSkipToPrevious() {
            mHelper.getPlayerLauncher().externalGoPreviousOrRestartTrack(true, true);
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onStop() {
            // Stop uses the same guard as pause and only pauses, through the toggle.
            if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PAUSED) {
                return;
            }
            if (mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PLAYING ||
                    mHelper.getModel().getPlayerModel().getPlayerState() == SDIPlayerServiceUtil.PlayerState.PREPARING_TO_PLAY) {
                mHelper.getPlayerLauncher().externalToggleStartPausePlayer(true);
            }

        }

        @Override
        public void onRewind() {
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        /**
         * The queue id is the position assigned when the queue was mirrored, so casting it back to
         * int gives the player's queue index.
         */
        @Override
        public void onSkipToQueueItem(long id) {
            mHelper.getPlayerLauncher().externalSetCurrentTrackToItemAtQueuePosition((int) id, true, true);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only the shuffle action is handled. The model's shuffling event then rebuilds the
            // state with the new icon.
            if (action.equals(ACTION_TOGGLE_SHUFFLE)) {
                mHelper.getPlayerLauncher().externalToggleShuffle();
            }

        }
    }


}
