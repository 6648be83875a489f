/*
 * Opens a release from the user's own music and hosts its details fragment, which calls back here
 * to delete tracks or add them elsewhere. Launch data travels as intent extras read by the
 * fragment. A delete request only shows a confirmation dialog, and the items handed back through
 * deleteItems are removed on a background task. The action bar keeps an up arrow and no title, and
 * the menu carries the cast items.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import java.io.Serializable;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;

/**
 * Shows one release of your music. {@link SDIMusicReleaseDetailsFragment} reads the release from
 * this activity's intent extras.
 */
public class SDIMusicReleaseDetailsActivity extends SDIBaseActivity implements SDIMusicReleaseDetailsFragment.FragmentListener,
        SDIDeleteMusicDialogFragment.DeleteMusicDialogFragmentListener, SDISnackable {

    /**
     * Extra keys shared with the details fragment, which must read each with the matching type:
     * long for the two ids, String for title, name and image, and int for the artists flag.
     */
    public static final String EXTRA_RELEASE_ID = "extra_release_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST_ID = "sdiartist";
    public static final String EXTRA_ARTIST_NAME = "name";
    public static final String EXTRA_HAS_MULTIPLE_ARTISTS = "hasmultipleartistsflag";
    public static final String EXTRA_IMAGE = "image";

    public static Intent getStartActivityIntent(final Activity activity, final long releaseId, final String title, final long artistId,
                                                final String artistName, final boolean hasVariousArtists, final String imageUrl) {
        final Intent intent = new Intent(activity, SDIMusicReleaseDetailsActivity.class);
        intent.putExtra(EXTRA_RELEASE_ID, releaseId);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ARTIST_ID, artistId);
        intent.putExtra(EXTRA_ARTIST_NAME, artistName);
        // The flag is stored as an int: hasVariousArtists true becomes 1 and false becomes 0, so
        // reading this key with getBooleanExtra would return the default instead.
        intent.putExtra(EXTRA_HAS_MULTIPLE_ARTISTS, hasVariousArtists ? 1 : 0);
        intent.putExtra(EXTRA_IMAGE, imageUrl);
        return intent;
    }

    public static void startActivity(final Activity activity, final long releaseId, final String title, final long artistId,
                                     final String artistName, final boolean hasVariousArtists, final String imageUrl) {
        activity.startActivity(getStartActivityIntent(activity, releaseId, title, artistId, artistName, hasVariousArtists, imageUrl));
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_release_details_layout;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Clears the title the activity would otherwise take from its manifest label, leaving the
        // bar with only the up arrow.
        setTitle(null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
        // Both menus are inflated before the superclass call, whose result decides whether the
        // menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View getSnackBarRootView() {
        return findViewById(R.id.player_sliding_layout);
    }

    @Override
    public void deleteTracks(final long[] trackIds) {
        // Nothing is deleted here; the ids go to a cancelable dialog in DELETE_TRACKS mode, shown
        // under DELETE_MUSIC_DIALOG, with null as its third argument.
        final SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(SDIDeleteMusicDialogFragment.DELETE_TRACKS, trackIds, null);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), SDIDeleteMusicDialogFragment.DELETE_MUSIC_DIALOG);
    }

    @Override
    public void showAddTracksToDialog(final long[] trackIds, final boolean doAddCollection) {
        // The cast requires the fragment at release_details_fragment to be an
        // SDIMusicReleaseDetailsFragment; only its tag is used, passed on to the add-to dialog.
        final SDIMusicReleaseDetailsFragment fragment = (SDIMusicReleaseDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.release_details_fragment);
        // TrackConfig bundles the ids with doAddCollection, and the dialog is shown under its own
        // TAG.
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.TrackConfig(trackIds, doAddCollection), fragment.getTag())
                .show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void deleteItems(final Serializable object) {
        // The object must be a DeleteTrackDetails or the cast throws ClassCastException; the
        // deletion runs on an async task given this activity.
        new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteTrackDetails) object).execute();
    }
}
