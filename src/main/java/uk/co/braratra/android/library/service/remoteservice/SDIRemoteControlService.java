package uk.co.braratra.android.library.service.remoteservice;

/**
 * Low-level transport to the remote device: sends tracks and raw data and cancels transfers, with
 * results delivered through RemoteControlListener.
 */
public interface SDIRemoteControlService {

    public enum FileTransferType {
        ALBUM_IMAGE, PLAYLIST_TRACK
    }

    public interface RemoteControlListener {

        /**
         * Called when a device has been connected.
         */
        public void onDeviceConnected();

        /**
         * Called when the device has been disconnected.
         */
        public void onDeviceDisconnected();

        /**
         * Called when the device has reported its storage information
         *
         * @param availableSpace free space
         * @param totalSpace     total space
         */
        public void onAvailableStorageSpace(Long availableSpace, Long totalSpace);

        /**
         * Called when a file transfer has been created.
         *
         * @param deviceFileTransferId id of the file transfer.
         */
        public void onFileTransferCreated(Integer deviceFileTransferId, Object deviceFileDescription);

        /**
         * Called when a file transfer reports progress.
         *
         * @param deviceFileTransferId id of the file transfer.
         * @param progress transfer progress
         */
        public void onFileTransferProgress(Integer deviceFileTransferId, int progress);

        /**
         * Called when a file transfer fails.
         *
         * @param deviceFileTransferId id of the file transfer.
         */
        public void onFileTransferError(Integer deviceFileTransferId);

        /**
         * Called when a file transfer has completed.
         *
         * @param deviceFileTransferId id of the file transfer.
         */
        public void onFileTranferCompleted(Integer deviceFileTransferId);

        /**
         * Called with the device's response to an incoming track request.
         *
         * @param resultCode result of the request, see {@link SDIRemoteControlConstants} for error codes.
         * @param albumId the ID of the album the result applies to
         * @param downloadOffered whether the device has offered the media selection for download
         * @param numAvailableLocations the number of tracks available for playback on the device
         * @param numTotalTracks the total number of tracks applicable for the media selection.
         */
        public void onReceiveIncomingTrackResponse(int resultCode, Long albumId, boolean downloadOffered, int numAvailableLocations, int numTotalTracks);

        /**
         * Called when no devices are available.
         */
        void onNoDevicesAvailable();
    }

    /**
     * No-op listener so subclasses override only the callbacks they need; every method here does
     * nothing.
     */
    public static class DefaultRemoteControlListener implements RemoteControlListener {

        @Override
        public void onDeviceConnected() {

        }

        @Override
        public void onDeviceDisconnected() {

        }

        @Override
        public void onAvailableStorageSpace(Long freeSpace, Long totalSpace) {

        }

        @Override
        public void onFileTransferCreated(Integer deviceFileTransferId, Object remoteFileDescription) {

        }

        @Override
        public void onFileTransferProgress(Integer deviceFileTransferId, int progress) {

        }

        @Override
        public void onFileTransferError(Integer deviceFileTransferId) {

        }

        @Override
        public void onFileTranferCompleted(Integer deviceFileTransferId) {

        }

        @Override
        public void onReceiveIncomingTrackResponse(int resultCode, Long albumId, boolean downloadOffered, int numAvailbleLocations, int numTotalTracks) {

        }

        @Override
        public void onNoDevicesAvailable() {

        }
    }

    /**
     * Returns an Integer, not an int, so the result may be null; when present it identifies the
     * transfer that later listener callbacks report on.
     */
    public Integer sendPlaylistTrack(String localPath);

    public void cancelFileTransfer(Integer remoteServiceFileDescriptionId);

    public void sendData(Object data);
}
