/*
 * Background job that finds releases whose pending user downloads leave no uncached,
 * non-downloading downloadable track, and stores their ids in the download model. It reads the
 * track ids of user downloads that are incomplete, in progress, failed or lacking licenses, and
 * maps them to release ids. It then counts, for each release, the tracks that have nothing cached,
 * and keeps the releases whose count is missing or zero.
 */
package uk.co.braratra.android.library.eo.model.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIDownloadModel;

public class SDIUpdateDownloadModelReleaseJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    @Override
    public Boolean execute(final Context context, final Bundle params, final Handler handler) throws Exception
    {
        final SDIDownloadModel downloadModel = SDIApplication.getApplicationModel().getDownloadModel();
        // Only queries are made, so a readable database handle is enough.
        final SQLiteDatabase database = SDIApplication.getDbHelper().getReadableDatabase();

        final SDIDownloadTrack.DownloadSource[] downloadSources = {
                SDIDownloadTrack.DownloadSource.USER_DOWNLOAD
        };

        final int[] statuses = {SDIDownloadTrack.DOWNLOAD_STATUS_INCOMPLETE, SDIDownloadTrack.DOWNLOAD_STATUS_IN_PROGRESS, SDIDownloadTrack.DOWNLOAD_STATUS_FAILURE, SDIDownloadTrack.DOWNLOAD_STATUS_NO_LICENSES};
        final long[] downloadTrackIds = JSAArrayUtil.toPrimitiveLong(SDIDownloadTrack.getDownloadTrackIds(database, statuses, downloadSources));
        final long[] releaseIds = JSAArrayUtil.toPrimitiveLong(SDITrack.getReleaseIdsForTracks(database, downloadTrackIds));

        // count the uncached, non-downloading downloadable tracks of each release
        final SDITrack.CacheState[] releaseCacheStates = {
                SDITrack.CacheState.NO_TRACK_CACHED
        };

        final Map<Long, Integer> releaseNoCachedTrackCounts = SDITrack.getNonDownloadingDownloadableTrackCounts(database, releaseIds, releaseCacheStates, downloadSources);
        final List<Long> entireFuzzyReleaseIds = new ArrayList<Long>();

        for (final long releaseId : releaseIds)
        {
            // if no downloadable track is left that is neither downloading nor cached
            final Integer releaseNoCachedTrackCount = releaseNoCachedTrackCounts.get(releaseId);
            // The null check comes first because comparing a null Integer with 0 unboxes it and
            // throws. A release absent from the map counts as zero. For example, counts {7: 2}
            // with releaseIds [7, 9] keep only 9.
            if (releaseNoCachedTrackCount == null || releaseNoCachedTrackCount == 0)
            {
                entireFuzzyReleaseIds.add(releaseId);
            }
        }

        // Called even when no release qualifies, in which case the model receives an empty list.
        downloadModel.setEntireFuzzyDownloadableReleaseInDownloadQueueReleaseIds(entireFuzzyReleaseIds);

        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle params, Exception exception, Handler handler)
    {
        JSAShowDebugToastRunnable.show(context, "problem in " + getClass().getSimpleName(), 1);
        JSALogUtil.e("problem in " + getClass().getSimpleName(), exception, SDIUpdateDownloadModelReleaseJob.class);

        // Returns null rather than false after logging, so the result differs from the normal true
        // of execute.
        return null;
    }
}
