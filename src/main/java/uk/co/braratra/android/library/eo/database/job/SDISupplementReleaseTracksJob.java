/*
 * Background job that takes a release id and a list of purchasable tracks from a Bundle made by
 * buildBundle and looks up that release's direct tracks in the readable database. Each input track
 * whose sdi id matches a direct track is replaced by a preview-track wrapper that carries the
 * matching database track. Tracks with no match are kept as given, and the input order and size
 * are preserved. If the release is not stored or has no direct tracks, a plain copy of the input
 * list comes back, and handleException shows a debug toast and returns null.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItemWrapper;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;

public class SDISupplementReleaseTracksJob extends JSABackgroundJob.SimpleBackgroundJob<List<SDIPurchasableTrack>> {
    private static final String RELEASE_SDI_ID = "release_sdi_id";
    private static final String TRACKS = "tracks";

    /**
     * The keys written here are the ones execute reads, so they must change together. A release id
     * of -1 cannot be passed, because execute treats -1 as the missing-value default and rejects
     * it.
     */
    public static Bundle buildBundle(long releaseSdiId, List<? extends SDIPurchasableTrack> tracks) {
        Bundle extras = new Bundle();
        // copy into an ArrayList when the given list is not serializable
        Serializable serializableTracks = tracks instanceof Serializable ? (Serializable)tracks : new ArrayList<SDIPurchasableTrack>(tracks);

        extras.putLong(RELEASE_SDI_ID, releaseSdiId);
        extras.putSerializable(TRACKS, serializableTracks);

        return extras;
    }

    @Override
    public List<SDIPurchasableTrack> execute(final Context context, final Bundle extras, final Handler handler) throws Exception {
        @SuppressWarnings("unchecked")
        List<SDIPurchasableTrack> tracks = (List<SDIPurchasableTrack>)extras.getSerializable(TRACKS);
        // Only reads happen in this job, so the readable database is enough; it is fetched before
        // the arguments are checked.
        final SQLiteDatabase db = SDIApplication.getDbHelper().getReadableDatabase();
        final long releaseSdiId = extras.getLong(RELEASE_SDI_ID, -1L);

        // A null list or a missing id fails at once. An empty list short-circuits to a new empty
        // list before any query runs.
        if (tracks == null || releaseSdiId == -1L) {
            throw new IllegalArgumentException();
        }
        else if (tracks.size() == 0) {
            return new ArrayList<SDIPurchasableTrack>();
        }

        // The release is looked up by sdi id with type 0. When none is stored there is nothing to
        // supplement from, so a copy of the input is returned.
        SDIRelease release = SDIRelease.getBySdiIdAndType(db, releaseSdiId, 0);

        if (release == null) {
            return new ArrayList<SDIPurchasableTrack>(tracks);
        }

        List<SDITrack.TaggedTrack> directTracks = SDITrack.getDirectTracksForRelease(db, release.get_id());

        // A null result from the lookup is treated as a fault, unlike an empty list, which just
        // returns a copy of the input.
        if (directTracks == null) {
            throw new IllegalStateException();
        }
        else if (directTracks.size() == 0) {
            return new ArrayList<SDIPurchasableTrack>(tracks);
        }

        List<SDIPurchasableTrack> supplementedTracks = new ArrayList<SDIPurchasableTrack>();

        // Each input track is matched by a linear search of directTracks on sdi id, so the cost is
        // the product of the two sizes; for example, 10 input tracks against 12 direct tracks take
        // up to 120 comparisons.
        for (final SDIPurchasableTrack track : tracks) {
            SDITrack.TaggedTrack supplementingTrack = JSAArrayUtil.find(directTracks, new JSAArrayUtil.FindFunction<SDITrack.TaggedTrack>() {
                @Override
                public boolean matches(SDITrack.TaggedTrack object) {
                    return object.getSdiId() == track.getSdiId();
                }
            });

            if (supplementingTrack == null) {
                supplementedTracks.add(track);
            }
            else {
                SDIPreviewTrackShopItemWrapper wrappedTrack = wrapPurchasableTrack(track, supplementingTrack);
                supplementedTracks.add(wrappedTrack);
            }
        }

        return supplementedTracks;
    }

    /**
     * A track that is already a wrapper is unwrapped to its preview track and wrapped again with
     * the new database track, so wrappers never nest. A bare SDIPreviewTrackShopItem is wrapped
     * directly. Any other SDIPurchasableTrack type throws, which ends the whole execute call.
     */
    private SDIPreviewTrackShopItemWrapper wrapPurchasableTrack(SDIPurchasableTrack track, SDITrack.TaggedTrack supplementingTrack) {
        SDIPreviewTrackShopItemWrapper previewTrackWrapper = track instanceof SDIPreviewTrackShopItemWrapper ?
                (SDIPreviewTrackShopItemWrapper)track : null;

        if (previewTrackWrapper != null) {
            return new SDIPreviewTrackShopItemWrapper(previewTrackWrapper.getPreviewTrack(), supplementingTrack);
        }
        else if (track instanceof SDIPreviewTrackShopItem) {
            return new SDIPreviewTrackShopItemWrapper((SDIPreviewTrackShopItem)track, supplementingTrack);
        }

        throw new IllegalArgumentException("invalid track type: " + track);
    }

    @Override
    public List<SDIPurchasableTrack> handleException(final Context context, final Bundle extras, final Exception exception, final Handler backgroundHandler) {
        boolean debugging = SDIApplication.isDebugging();

        JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

        if (debugging) {
            JSALogUtil.e("error in " + getClass().getSimpleName(), exception);
        }

        return null;
    }
}
