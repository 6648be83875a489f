/*
 * Compares a track with the ids the player model reports as current.
 */
package uk.co.braratra.android.library.util;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIPlayerModel;

public class SDIPurchasableTrackUtil {


    public static boolean isCurrentlyPlaying(SDITrack track) {
        SDIPlayerModel playerModel = SDIApplication.getModel().getPlayerModel();
        long currentTrackReleaseId = playerModel.getCurrentReleaseId();
        // True when the current release id is not -1 and equals the track's release id (for
        // example, both 42), or when the current track id and the track's id are both -1.
        long currentTrackId = playerModel.getCurrentTrackId();
        // if both player and current track are non-existent, they match!
        return (currentTrackReleaseId != -1 && (currentTrackReleaseId == track.getReleaseId())
                || (currentTrackId == -1 && (currentTrackId == track.getId())));
    }


}
