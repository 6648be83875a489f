/*
 * Asks a transfer service to send a playlist to a Gear device from a background job. The bundle
 * carries only the playlist id. The static execute first checks the application model and, if file
 * transfer is available, starts the transfer service with that id. It returns whether it started
 * the service, and handleException returns null after a failure.
 */
package uk.co.braratra.android.library.eo.service.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.service.remoteservice.SDITransferPlaylistService;

public final class SDISendPlaylistToGearJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    private static final String PLAYLIST_ID = "playlist_id";

    /**
     * The key written here is the one execute reads back, so a bundle from elsewhere must use the
     * same key or the id reads as 0.
     */
    public static Bundle buildBundle(final long playlistId) {
        final Bundle b = new Bundle();
        b.putLong(PLAYLIST_ID, playlistId);
        return b;
    }

    @Override
    public Boolean execute(final Context context, final Bundle inputData, final Handler outputHandler, final JSAStoppableProcess optionalStoppableProcess) throws Exception {
        final long playlistId = inputData.getLong(PLAYLIST_ID);
        return execute(context, playlistId);
    }

    public static Boolean execute(final Context context, final long playlistId) throws Exception {
        // When transfer is unavailable, no service is started and the caller gets false, which is
        // distinct from the null returned after an exception.
        if (SDIApplication.getApplicationModel().isGearFileTransferAvailable() == false) {
            return false;
        }
        final Intent i = new Intent(context, SDITransferPlaylistService.class);
        i.setAction("action_start_playlist_transfer");
        // The extra reuses the bundle key, so the service receives the id under playlist_id.
        i.putExtra(PLAYLIST_ID, playlistId);
        context.startService(i);
        return true;
    }

    @Override
    public Boolean handleException(final Context context, final Bundle inputData, final Exception exception, final Handler outputHandler) {
        final boolean isDebugging = SDIApplication.isDebugging();
        JSAShowDebugToastRunnable.show(context, "error in " + this.getClass().getSimpleName(), Toast.LENGTH_LONG);
        if (isDebugging) {
            JSALogUtil.e("error in " + this.getClass().getSimpleName(), exception);
        }
        return null;
    }

}
