/*
 * Declares the operations of a remote-control link to another device: listener registration, bound
 * and connected queries, handling of incoming RemoteMessage commands, navigation and pause or
 * start driven by received request objects, and sending of player state, play queue state,
 * playlists, tracks, album images, artist biographies and storage space. Because it extends
 * RemoteControlListener, every implementation must also supply the device and file-transfer
 * callbacks, so one object both issues commands and receives their outcomes.
 */
package uk.co.braratra.android.library.service.remoteservice;

import java.io.File;

import uk.co.braratra.android.library.playlist.SDIDataPlaylist;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;
import uk.co.braratra.android.library.service.remoteservice.command.AlbumImageMessage;
import uk.co.braratra.android.library.service.remoteservice.command.ArtistBioMessage;
import uk.co.braratra.android.library.service.remoteservice.command.CurrentPlayQueueStateRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToNextTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousOrRestartTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToPreviousTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.NavigateToTrackRecv;
import uk.co.braratra.android.library.service.remoteservice.command.PausePlayerRecv;
import uk.co.braratra.android.library.service.remoteservice.command.PlayerStateRecv;
import uk.co.braratra.android.library.service.remoteservice.command.RemoteMessage;
import uk.co.braratra.android.library.service.remoteservice.command.StartPlayerRecv;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

/**
 * An implementation is itself a RemoteControlListener, so its type allows it to be passed to
 * registerRemoteControlListener like any other listener.
 */
public interface SDIRemoteControl extends SDIRemoteControlService.RemoteControlListener {

    public void registerRemoteControlListener(SDIRemoteControlService.RemoteControlListener listener);

    public void unregisterRemoteControlListener(SDIRemoteControlService.RemoteControlListener listener);

    public boolean isBound();

    /**
     * Takes any RemoteMessage, whereas the navigation and player methods below each take one
     * specific received message type.
     */
    public void handleCommand(RemoteMessage command);

    /**
     * Takes a primitive int here, while SDIRemoteControlService.cancelFileTransfer takes a
     * nullable Integer.
     */
    public void cancelFileTransfer(int messageId);

    public void navigateToPreviousOrRestartTrack(NavigateToPreviousOrRestartTrackRecv navigateToPreviousOrRestartTrackRecv);

    public void navigateToNextTrack(final NavigateToNextTrackRecv nextTrackRecv);

    public void navigateToPreviousTrack(NavigateToPreviousTrackRecv navigateToPreviousTrackRecv);

    public void navigateToTrack(NavigateToTrackRecv navigateToTrackRecv);

    public void pausePlayer(PausePlayerRecv pausePlayerRecv);

    public void startPlayer(StartPlayerRecv startPlayerRecv);

    public void sendCurrentPlayQueueState(CurrentPlayQueueStateRecv currentPlayQueueStateRecv);

    /**
     * Overloaded with sendAlbumImage(AlbumImageMessage): this form takes the image file and the
     * track id directly instead of a message object.
     */
    public void sendAlbumImage(final File file, final long trackId);

    public void connectToDevice();

    public void sendOnCurrentPlayQueueStateChange();

    public void sendOnCurrentPlayerStateChange();

    public void sendPlayerState(PlayerStateRecv playerStateRecv);

    public void sendPlaylist(SDIDataPlaylist playlist);

    public void sendAlbumImage(AlbumImageMessage command);

    public void sendArtistBio(ArtistBioMessage artistBioCommand);

    public void sendAvailableStorageSpace();

    public void sendPlaylistTrack(SDIPlayableDataPlaylistTrack newTrack, String sourceId);

    /**
     * The only send method that returns a value. The device's reply is described as arriving
     * through onReceiveIncomingTrackResponse, with result codes from SDIRemoteControlConstants.
     */
    public boolean sendReceiveIncomingTrack(SDIPlayableItem playableItem, File outputFile);

    public boolean isDeviceConnnected();
}
