/*
 * Hosts the artist details fragment and gives it the header controls it drives. The artist comes
 * in as intent extras built by getStartActivityIntent, and onCreate fills the header name and
 * image from them. Scroll data flows one way: the fragment pushes the list's top offset into
 * mScrollSubject, and the subscription made in onCreate stores that offset and shifts the header.
 * Delete and add-to requests from the fragment become dialogs here, and deleteItems runs the
 * actual delete as an SDIDeleteTracksAsyncTask.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSADimensionUtil;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.SDIMusicArtistDetailsFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIDeleteMusicDialogFragment;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIMusicAddToDialogFragment;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;

/**
 * Shows the releases of one artist of your music under a header with the artist's image, name,
 * download button and more-items button. {@link SDIMusicArtistDetailsFragment} reads the artist
 * from this activity's intent extras and publishes its scroll position, which moves the header.
 */
public class SDIMusicArtistDetailsActivity extends SDIBaseActivity implements SDIMusicArtistDetailsFragment.FragmentListener,
        SDIDeleteMusicDialogFragment.DeleteMusicDialogFragmentListener, SDISnackable {

    /**
     * The fragment reads the artist from these same keys, so a key changed here must also change
     * where the fragment reads it.
     */
    public static final String EXTRA_ARTIST_ID = "sdiartist";
    public static final String EXTRA_ARTIST_SDI_ID = "sdiid";
    public static final String EXTRA_ARTIST_NAME = "name";
    public static final String EXTRA_ARTIST_IMAGE_URL = "url";
    public static final String EXTRA_ARTIST_TYPE = "artisttype";

    private Toolbar mToolbar;
    private View mHeaderLayout;
    private SDIVolleyNetworkImageView mArtistImageView;
    private TextView mArtistTitle;
    private ImageButton mDownloadButton;
    private ImageView mMoreItemsButton;

    /**
     * A BehaviorSubject keeps its latest value and replays it to each new subscriber, so a
     * subscriber always starts from the current offset. It starts at 0, the unscrolled position.
     */
    private final BehaviorSubject<Integer> mScrollSubject = BehaviorSubject.create(0);
    /**
     * Last offset received, returned to the fragment through getCurrentScrollY.
     */
    private int mCurrentScrollY;

    /**
     * @param artistId the artist's row id.
     * @param artistSdiId the artist's store id.
     */
    public static Intent getStartActivityIntent(final Activity activity, final long artistId, final long artistSdiId, final String artistName,
                                                final String imageUrl, final int artistType) {
        final Intent intent = new Intent(activity, SDIMusicArtistDetailsActivity.class);
        intent.putExtra(EXTRA_ARTIST_ID, artistId);
        intent.putExtra(EXTRA_ARTIST_SDI_ID, artistSdiId);
        intent.putExtra(EXTRA_ARTIST_NAME, artistName);
        intent.putExtra(EXTRA_ARTIST_IMAGE_URL, imageUrl);
        intent.putExtra(EXTRA_ARTIST_TYPE, artistType);
        return intent;
    }

    public static void startActivityForResult(final Activity activity, final long artistId, final long artistSdiId, final String artistName,
                                              final String imageUrl, final int artistType, final int requestCode) {
        activity.startActivityForResult(getStartActivityIntent(activity, artistId, artistSdiId, artistName, imageUrl, artistType), requestCode);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_artist_details_layout;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar id comes from the library's R class, unlike the ids of the other views.
        mToolbar = (Toolbar) findViewById(uk.co.braratra.android.library.R.id.toolbar);
        mHeaderLayout = findViewById(R.id.artist_header_layout);
        mArtistImageView = (SDIVolleyNetworkImageView) findViewById(R.id.artist_imageview);
        mArtistTitle = (TextView) findViewById(R.id.artist_title_textview);
        mDownloadButton = (ImageButton) findViewById(R.id.download_button);
        mMoreItemsButton = (ImageView) findViewById(R.id.more_items_button);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A null title leaves the toolbar text empty, because the artist name is shown in the
        // header instead.
        setTitle(null);

        final String artistName = getIntent().getStringExtra(EXTRA_ARTIST_NAME);
        mArtistTitle.setText(artistName);

        final String imageUrl = getIntent().getStringExtra(EXTRA_ARTIST_IMAGE_URL);
        if (imageUrl != null) {
            // The display width is passed as both width and height, so the image is requested
            // square at full screen width. A missing store id reads as -1.
            final int width = JSADimensionUtil.getDefaultDisplayWidth(this);
            SDIVolleyImageLoaderUtil.loadArtistImage(this, mArtistImageView, imageUrl, 0, getIntent().getLongExtra(EXTRA_ARTIST_SDI_ID, -1), width, width, true);
        }

        // The list reports the top of its first row (0 or less); the header moves up with it.
        mScrollSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer topPixels) {
                mCurrentScrollY = topPixels;
                // e.g. an offset of -120 moves the header 120 pixels up so it stays with the list,
                // and 0 puts it back.
                mHeaderLayout.setTranslationY(topPixels);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_remote_media_cast, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * A dimmed icon marks an artist whose music is all queued.
     */
    @Override
    public void updateDownloadButton(final boolean enabled, final boolean queued) {
        // When enabled is false the button is hidden entirely; queued only chooses which icon is
        // shown.
        mDownloadButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mDownloadButton.setImageDrawable(ContextCompat.getDrawable(this, queued ? R.drawable.ic_download_white_60 : R.drawable.ic_download_white));
    }

    @Override
    public ImageView getMoreItemsButton() {
        return mMoreItemsButton;
    }

    @Override
    public ImageButton getDownloadButton() {
        return mDownloadButton;
    }

    @Override
    public int getCurrentScrollY() {
        return mCurrentScrollY;
    }

    @Override
    public BehaviorSubject getScrollSubject() {
        // Returns the same subject the header subscription listens to, so any value pushed into it
        // moves the header.
        return mScrollSubject;
    }

    @Override
    public void deleteReleaseTracks(final long[] releaseIds) {
        // Only shows the delete dialog for these release ids; nothing is deleted in this method.
        final SDIDeleteMusicDialogFragment dialog = SDIDeleteMusicDialogFragment.newInstance(SDIDeleteMusicDialogFragment.DELETE_ALBUMS, releaseIds, null);
        dialog.setCancelable(true);
        dialog.show(getSupportFragmentManager(), SDIDeleteMusicDialogFragment.DELETE_MUSIC_DIALOG);
    }

    @Override
    public void showAddReleasesToDialog(final long[] releaseIds, final boolean isLocalMusic) {
        // Requires the details fragment to be in the layout under artist_details_fragment, since
        // its tag is read without a null check and passed to the dialog.
        final SDIMusicArtistDetailsFragment fragment = (SDIMusicArtistDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.artist_details_fragment);
        SDIMusicAddToDialogFragment.newInstance(new SDIMusicAddToDialogFragment.ReleaseConfig(releaseIds, isLocalMusic), fragment.getTag())
                .show(getSupportFragmentManager(), SDIMusicAddToDialogFragment.TAG);
    }

    @Override
    public void deleteItems(final Serializable object) {
        // The object must be a DeleteReleaseDetails, otherwise the cast throws ClassCastException.
        new SDIDeleteTracksAsyncTask(this, (SDIDeleteTracksAsyncTask.DeleteReleaseDetails) object).execute();
    }

    @Override
    public View getSnackBarRootView() {
        // Snackbars use the sliding player layout as their root; findViewById returns null if the
        // layout has no view with that id.
        return findViewById(R.id.player_sliding_layout);
    }
}
