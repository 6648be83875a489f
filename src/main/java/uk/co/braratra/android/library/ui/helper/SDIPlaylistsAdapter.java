/*
 * Shows a list of playlists; each row gives the name, a plural track count and up to four album
 * covers. updateRow sets the text at once, then fetches the playlist's tracks from the injected
 * portal on an IO thread. Back on the main thread it sets which cover views are shown and queues
 * the image loads. Each row wrapper keeps one live subscription and four image listeners, one per
 * cover view, and the static helpers receive these as arguments and keep no state.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.eo.SDIPlaylist;
import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.playlist.SDIPlayableDataPlaylistTrack;

/**
 * Class that handles displaying a list of playlists
 */
public class SDIPlaylistsAdapter extends JSACustomArrayAdapter<SDIPlaylist, SDIPlaylistsAdapter.RowWrapper> {

    /**
     * Set by the inject call in the constructor; the background fetch in updateRow reads it.
     */
    @Inject
    SDIPlaylistPortal mPlaylistPortal;

    /**
     * One preferred list item height in pixels, used as both width and height when picking and
     * loading covers, so every cover is requested square.
     */
    private final int mWidth;

    public SDIPlaylistsAdapter(final Context context, final int resourceId, final ArrayList<SDIPlaylist> playlists) {
        super(RowWrapper.class, context, resourceId, playlists);

        // inject
        JDHInjectUtil.inject(context, this);

        mWidth = JSADimensionUtil.getListPreferredItemHeight(getContext());
    }

    @Override
    protected void updateRow(final RowWrapper wrapper, final SDIPlaylist playlist) {
        wrapper.getPlaylistNameTextView().setText(playlist.getName());
        // The count is used both to choose the plural form and as the format argument; in English
        // a count of 3 picks the plural form and fills in 3.
        wrapper.getPlaylistCountTextView().setText(getContext().getResources().getQuantityString(R.plurals.playlist_track_count_format, playlist.getTrackCount(), playlist.getTrackCount()));

        // get tracks
        wrapper.unsubscribe();
        // Rows are recycled, so the wrapper's previous fetch is cancelled just above; otherwise a
        // slower earlier result could put another playlist's covers into this row.
        wrapper.setSubscription(
                Observable.create(new Observable.OnSubscribe<List<? extends SDIPlayableDataPlaylistTrack>>() {
                    @Override
                    public void call(final Subscriber<? super List<? extends SDIPlayableDataPlaylistTrack>> sub) {
                        // This blocking portal call runs on the IO scheduler chosen below, not on
                        // the main thread.
                        final List<? extends SDIPlayableDataPlaylistTrack> playlistTracks = mPlaylistPortal.getPlayablePlaylistTracks(playlist.getId());
                        // If the row was rebound while the fetch ran, nothing is emitted, so the
                        // old list never reaches the views.
                        if (sub.isUnsubscribed()) {
                            return;
                        }

                        sub.onNext(playlistTracks);
                        sub.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<? extends SDIPlayableDataPlaylistTrack>>() {
                            @Override
                            public void call(List<? extends SDIPlayableDataPlaylistTrack> playlistTracks) {
                                // update visibility before doing anything else
                                updateAlbumArtVisibility(wrapper.mAlbumArt1, wrapper.mAlbumArt2, wrapper.mAlbumArt3, wrapper.mAlbumArt4, playlistTracks);

                                // load the images on a later pass of the ui thread
                                wrapper.mAlbumArt1.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The listeners come from the same wrapper whose views
                                        // were just shown or hidden.
                                        loadAlbumArtImages(wrapper.mAlbumArt1Listener, wrapper.mAlbumArt2Listener, wrapper.mAlbumArt3Listener, wrapper.mAlbumArt4Listener, mWidth, mWidth, playlistTracks);
                                    }
                                });
                            }
                        })
        );
    }

    @SuppressWarnings("unchecked")
    public static void updateAlbumArtVisibility(final View albumArt1,
                                                final View albumArt2,
                                                final View albumArt3,
                                                final View albumArt4,
                                                final List<? extends SDIPlayableDataPlaylistTrack> playlistTracks) {

        // Counts tracks with a non-empty raw cover URL and stops at four. Example: five tracks
        // where the 1st, 3rd and 5th have raw URLs give 3, so views 2 and 3 are shown and view 4
        // is hidden.
        int counter = 0;
        for (final SDIPlayableDataPlaylistTrack playlistTrack : playlistTracks) {
            if (!TextUtils.isEmpty(playlistTrack.getRawCoverUrl())) {
                counter++;
            }
            if (counter == 4) break;
        }

        // update visibility, 1 is left as is, rest change based on counter
        albumArt2.setVisibility(counter > 1 ? View.VISIBLE : View.GONE);
        // An empty track list leaves the counter at 0, which hides views 2 to 4 and leaves view 1
        // as it was.
        albumArt3.setVisibility(counter > 2 ? View.VISIBLE : View.GONE);
        albumArt4.setVisibility(counter > 3 ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    public static void loadAlbumArtImages(final AlbumArtListener listener1,
                                          final AlbumArtListener listener2,
                                          final AlbumArtListener listener3,
                                          final AlbumArtListener listener4,
                                          final int width,
                                          final int height,
                                          final List<? extends SDIPlayableDataPlaylistTrack> playlistTracks) {

        // build list of covers, prefer sized, but real will do as well
        final ArrayList<SDIPlayableDataPlaylistTrack> copy = new ArrayList<SDIPlayableDataPlaylistTrack>(playlistTracks);
        // Shuffling a copy keeps the caller's list in order and picks a different random set of
        // covers on each bind when more than four are usable.
        Collections.shuffle(copy);

        // valid cover list
        final List<JSATuple<Long, String>> covers = new ArrayList<JSATuple<Long, String>>();

        // For each track the URL sized for width is taken first, and the raw URL only if there is
        // no sized one; tracks with neither are skipped. Example: six tracks, two with sized URLs
        // and one with only a raw URL, give three entries.
        for (final SDIPlayableDataPlaylistTrack track : copy) {
            // check for a sized cover
            if (!TextUtils.isEmpty(track.getCoverUrl(width))) {
                covers.add(new JSATuple<Long, String>(track.getExternalReleaseId(), track.getCoverUrl(width)));
            } else if(!TextUtils.isEmpty(track.getRawCoverUrl())) {

                // backup in case we need to revert back to a real cover
                covers.add(new JSATuple<Long, String>(track.getExternalReleaseId(), track.getRawCoverUrl()));
            }

            // don't continue to search once we have 4 items
            if (covers.size() == 4) {
                break;
            }
        }

        // if we don't have any covers at all show the default for the first one
        if (covers.size() == 0) {
            // Only the first view gets the placeholder. An empty list means no track had a raw
            // URL, so the visibility pass has already hidden views 2 to 4.
            listener1.getImageView().setImageResource(R.drawable.ic_album_list_default);
            return;
        }

        // iterate over and apply all this stuff
        for (int i = 0; i < 4; i++) {
            // break if we dont have a size of covers that is large enough, can happen if we have < 4 covers
            if (i == covers.size()) break;

            // get cover tuple
            final JSATuple<Long, String> coverTuple = covers.get(i);

            // apply
            switch (i) {
                // Index i maps to listener i+1. Each view is reset to the placeholder with its URL
                // cleared before the new load starts. With three covers, listeners 1 to 3 load and
                // listener 4 is not touched.
                case 0:
                    clearAlbumArtData(listener1);
                    listener1.getNetworkImagePackage().clearImageUrl();
                    // The tuple's string is the cover URL and its long is the release id.
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener1.getNetworkImagePackage(), listener1, coverTuple.getB(), 0, coverTuple.getA(), false, width, height);
                    break;
                case 1:
                    clearAlbumArtData(listener2);
                    listener2.getNetworkImagePackage().clearImageUrl();
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener2.getNetworkImagePackage(), listener2, coverTuple.getB(), 0, coverTuple.getA(), false, width, height);
                    break;
                case 2:
                    clearAlbumArtData(listener3);
                    listener3.getNetworkImagePackage().clearImageUrl();
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener3.getNetworkImagePackage(), listener3, coverTuple.getB(), 0, coverTuple.getA(), false, width, height);
                    break;
                case 3:
                    clearAlbumArtData(listener4);
                    SDIVolleyImageLoaderUtil.loadReleaseImage(listener4.getNetworkImagePackage(), listener4, coverTuple.getB(), 0, coverTuple.getA(), false, width, height);
                    break;
            }
        }
    }

    /**
     * Shows the default album drawable and clears the stored image URL; the listener's response
     * callback replaces the drawable when a bitmap arrives.
     */
    private static void clearAlbumArtData(final AlbumArtListener listener) {
        listener.getImageView().setImageResource(R.drawable.ic_album_list_default);
        listener.getNetworkImagePackage().clearImageUrl();
    }

    /**
     * Holds one row's views, a listener for each cover view, and the current track fetch, so a
     * recycled row can cancel its old fetch before starting a new one.
     */
    protected static class RowWrapper extends JSACustomRowWrapper {

        AlbumArtListener mAlbumArt1Listener;
        AlbumArtListener mAlbumArt2Listener;
        AlbumArtListener mAlbumArt3Listener;
        AlbumArtListener mAlbumArt4Listener;

        TextView playlistNameTextView;
        TextView playlistCountTextView;
        SDIVolleyNetworkImageView mAlbumArt1;
        SDIVolleyNetworkImageView mAlbumArt2;
        SDIVolleyNetworkImageView mAlbumArt3;
        SDIVolleyNetworkImageView mAlbumArt4;

        private Subscription mSub;

        public RowWrapper(final Context context, final View view) {
            super(context, view);
            // Binding has to happen before the listeners below are built, because each listener
            // keeps the image view it is given; in the other order they would hold null.
            ButterKnife.bind(this, view);

            //
            // setup image loading / clearing
            //
            mAlbumArt1.setFadeIn(true);
            mAlbumArt1Listener = new AlbumArtListener(context, mAlbumArt1);
            mAlbumArt2.setFadeIn(true);
            mAlbumArt2Listener = new AlbumArtListener(context, mAlbumArt2);
            mAlbumArt3.setFadeIn(true);
            mAlbumArt3Listener = new AlbumArtListener(context, mAlbumArt3);
            mAlbumArt4.setFadeIn(true);
            mAlbumArt4Listener = new AlbumArtListener(context, mAlbumArt4);
        }

        public TextView getPlaylistNameTextView() {
            return playlistNameTextView;
        }

        public TextView getPlaylistCountTextView() {
            return playlistCountTextView;
        }

        /**
         * Replaces the stored subscription without cancelling it; updateRow calls unsubscribe
         * first.
         */
        public void setSubscription(final Subscription subscription) {
            mSub = subscription;
        }

        /**
         * Does nothing if no subscription is held or the one held has already ended.
         */
        public void unsubscribe() {
            if (mSub != null && !mSub.isUnsubscribed()) {
                mSub.unsubscribe();
                mSub = null;
            }
        }
    }

    /**
     * Receives image loader callbacks for one cover view and owns that view's NetworkImagePackage,
     * which loadReleaseImage receives together with this listener.
     */
    public static class AlbumArtListener implements ImageLoader.ImageListener {

        private SDIVolleyNetworkImageView mImageView;
        private NetworkImagePackage mNetworkImagePackage;

        public AlbumArtListener(final Context context, final SDIVolleyNetworkImageView imageView) {
            mImageView = imageView;
            mNetworkImagePackage = new NetworkImagePackage(context);
        }

        /**
         * Sets whatever bitmap the container holds, which Volley may pass as null.
         */
        @Override
        public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
            mImageView.setImageBitmap(response.getBitmap());
        }

        /**
         * A failed load leaves the view empty, not showing the default drawable.
         */
        @Override
        public void onErrorResponse(final VolleyError error) {
            mImageView.setImageBitmap(null);
        }

        public SDIVolleyNetworkImageView getImageView() {
            return mImageView;
        }

        public NetworkImagePackage getNetworkImagePackage() {
            return mNetworkImagePackage;
        }
    }
}
