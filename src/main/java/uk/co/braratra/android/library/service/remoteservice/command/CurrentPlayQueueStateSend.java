/*
 * Declares a remote message carrying a page of the play queue: its start index, the total track
 * count, the current queue index and the tracks as PlayerStateSend.TrackInfo.
 */
package uk.co.braratra.android.library.service.remoteservice.command;

import java.util.List;

public interface CurrentPlayQueueStateSend extends RemoteMessage {

    public interface Details extends RemoteMessage.Details {


        int getStartIndex();

        void setStartIndex(final int startIndex);

        int getTotalTrackCount();

        void setTotalTrackCount(final int totalTrackCount);

        int getCurrentPlayQueueIndex();

        void setCurrentPlayQueueIndex(final int currentPlayQueueIndex);

        <T extends PlayerStateSend.TrackInfo> void setTracks(List<T> tracks);

        /**
         * setTracks accepts a list of any TrackInfo subtype, but getTracks hands it back typed as
         * the base TrackInfo.
         */
        List<PlayerStateSend.TrackInfo> getTracks();
    }

}
