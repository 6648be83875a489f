/*
 * Shows the track list of one release and turns a tap on a track into playback, a download or a
 * preview. getView binds each SDITrackListItem to a row: title with version, artist, duration,
 * colours that mark downloaded tracks, a highlight for the selected track, and icons for playing
 * or queued tracks. It also sets a click listener whose action depends on whether the track is in
 * the locker and whether it is downloaded, playing or queued for download. Downloaded locker
 * tracks are queued for local play together with every other downloaded track of the list. Tracks
 * outside the locker are streamed as a preview through SDIPlayerService, using fields of the
 * release passed to the constructor. setData replaces the whole list.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.server.SDITrackListItem;
import uk.co.braratra.android.library.service.SDIDownloadService;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueTracksForPlayAsyncTask;

public class SDIMusicReleaseTrackListAdapter extends ArrayAdapter<SDITrackListItem> {

    private Activity mActivity;
    /** The release to which this track list belongs to */
    private SDIMusicItem release;
    /** Handle to fragment */
    private Fragment mFragment;
    /** Row layout to use */
    private int rowLayout;
    /** Row background to use */
    private int rowBackground;

    public SDIMusicReleaseTrackListAdapter(Fragment fragment, int textViewResourceId, List<SDITrackListItem> objects, SDIMusicItem musicRelease, int rowLayout, 
            int rowBackground) {
        // The activity is read from the fragment here, so the fragment must be attached when the
        // adapter is built. textViewResourceId goes only to the superclass; rows are inflated from
        // rowLayout.
        super(fragment.getActivity(), textViewResourceId, objects);
        mActivity = fragment.getActivity();
        this.release = musicRelease;
        mFragment = fragment;
        
        this.rowLayout = rowLayout;
        this.rowBackground = rowBackground;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowWrapper rowWrapper;
        
        // for row creation
        if (row == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // Inflating against parent without attaching gives the row params suited to the list.
            row = inflater.inflate(rowLayout, parent, false);
            rowWrapper = new RowWrapper(row);
            row.setTag(rowWrapper);
        } else {
            rowWrapper = (RowWrapper) row.getTag();
        }
        
        // A selected track gets the highlight colour; every other row gets rowBackground back, so
        // a reused row does not keep an old highlight.
        if (getItem(position).isSelected()) {
            row.setBackgroundColor(mActivity.getResources().getColor(R.color.sdi_highlighted_track));
        } else {
            row.setBackgroundResource(rowBackground);
        }
        
        String titleToAdd = getItem(position).getTitle();
        String version = getItem(position).getVersion();
        
        if (titleToAdd != null) {
            // A version is appended in brackets only when it is non-empty; title "Song" and
            // version "Remix" give "Song (Remix)".
            if (version != null && version.length() > 0) {
                titleToAdd = titleToAdd + " (" + version + ")";
            }
            
            // Html.fromHtml renders markup and entities in the title, so "&amp;" in the data
            // appears as "&".
            rowWrapper.getTitleTextView().setText(Html.fromHtml(titleToAdd));
            
            if (getItem(position).isDownloaded()) {
                rowWrapper.getTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
            } else {
                rowWrapper.getTitleTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
            }
          }
        
        if (getItem(position).getTrackArist() != null) {
            rowWrapper.getTrackArtistTextView().setText(getItem(position).getTrackArist());
            
            if (getItem(position).isDownloaded()) {
                rowWrapper.getTrackArtistTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
            } else {
                rowWrapper.getTrackArtistTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
            }
        }
        
        // The artist line is hidden on every bind and shown again only for tracks with several
        // artists.
        rowWrapper.getTrackArtistTextView().setVisibility(View.GONE);
        
        if (getItem(position).hasMultipleArtists()) {
            rowWrapper.getTrackArtistTextView().setVisibility(View.VISIBLE);
        }
        
        if (getItem(position).getDuration() != null) {
            rowWrapper.getDurationTextView().setText(getItem(position).getDuration());
            
            if (getItem(position).isDownloaded()) {
                rowWrapper.getDurationTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_downloaded));
            } else {
                rowWrapper.getDurationTextView().setTextColor(mActivity.getResources().getColor(R.color.sdi_music_not_downloaded));
            }
        }
        
        // Both icons are reset first. A downloaded track that is playing then shows the playing
        // icon, and a track not yet downloaded shows the download icon only while it is queued for
        // download.
        rowWrapper.getDownloadImageView().setVisibility(View.INVISIBLE);        
        rowWrapper.getPlayingTrackImageView().setVisibility(View.INVISIBLE);
        
        rowWrapper.getDownloadImageView().setVisibility(View.INVISIBLE);
        if (getItem(position).isDownloaded()) {
            if (getItem(position).isPlaying()) {
                rowWrapper.getPlayingTrackImageView().setVisibility(View.VISIBLE);
            }
        }  else {
            
            if (getItem(position).isInDownloadQueue()) {
                rowWrapper.getDownloadImageView().setVisibility(View.VISIBLE);
            }
        }
        
        
        // A new listener is attached on each bind and captures the final position, so a reused row
        // acts on its current track.
        row.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (getItem(position).isInLocker()) {
                    
                    // A downloaded track that is not playing starts playback; one that is already
                    // playing only reopens the player screen.
                    if (getItem(position).isDownloaded()) {
                        if (!getItem(position).isPlaying()) {
                            // Two passes over the list: the first counts the downloaded tracks to
                            // size the array, the second fills it with their ids. With tracks
                            // downloaded, not, downloaded, downloaded and a tap on the fourth,
                            // trackIds holds three ids and queuePosition is 2.
                            int arraySize = 0;
                            int queuePosition = 0;
                            
                            for (int i = 0; i < getCount(); i++) {
                                SDITrackListItem track = getItem(i);
                                if (track.isDownloaded()){
                                    arraySize++;
                                }
                            }
                            
                            long[] trackIds = new long[arraySize];
                            int index = 0;
                            
                            for (int i = 0; i < getCount(); i++) {
                                SDITrackListItem track = getItem(i);
                                if (track.isDownloaded()){
                                    
                                    // queuePosition is the clicked track's index among downloaded
                                    // tracks only, taken before index moves on.
                                    if (track.equals(getItem(position))) {
                                        queuePosition = index;
                                    }
                                    
                                    trackIds[index] = track.getId();
                                    index++;
                                }
                            }
                            
                            // The async task receives the fragment, the player service, the
                            // downloaded ids and the start index, so playback begins at the tapped
                            // track and can move on to the others.
                            new SDIQueueTracksForPlayAsyncTask(mFragment, SDIApplication.getApplication().getPlayerService(), trackIds, queuePosition, true).execute();
                        } else {
                            SDIMusicPlayerActivity.startActivityForResultClearTop(mFragment);
                        }
                        
                    } else {
                        // A locker track already queued for download opens the download list
                        // instead of queueing it twice.
                        if (getItem(position).isInDownloadQueue()) {
                            Intent i = new Intent(mFragment.getActivity(), SDIDownloadTrackListActivity.class);
                            mFragment.startActivity(i);
                            
                        } else {
                            // Otherwise the track is handed to the download service and marked as
                            // queued here, and the refresh shows its download icon without waiting
                            // for the service.
                            SDIDownloadService.checkAndAddTrackToQueue(mActivity, getItem(position).getSdiId(), getItem(position).getId(), getItem(position).getTitle(), getItem(position).getVersion());
                            getItem(position).setInDownloadQueue(true);
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    
                    // Tracks outside the locker are not downloaded: tapping one starts a remote
                    // preview, tapping it while playing stops the player.
                    if (!getItem(position).isPlaying()) {
                        // The single queue item combines the track's id, title, version and artist
                        // id with the release's artist name, id, title, image URL and share URL.
                        SDIPlayQueueItem pqi = new SDIPlayQueueItem(-1L, getItem(position).getSdiId(), 0, -1L, getItem(position).getTitle(),
                                getItem(position).getVersion(), release.getArtistName(), 0L, release.getReleaseSdiId(), release.getReleaseTitle(), 1, 
                                release.getReleaseImageUrl(), getItem(position).getArtistSdiId(), release.getShareUrl());
                        
                        ArrayList<SDIPlayQueueItem> items = new ArrayList<SDIPlayQueueItem>();
                        items.add(pqi);

                        // The item streams from the preview URL that SDIShopHelper builds from the
                        // track id.
                        pqi.setTrackUrl(SDIShopHelper.getPreviewUrl(mActivity, getItem(position).getSdiId()));
                        pqi.setShareUrl(release.getShareUrl());
                        
                        // The player service is started with the play action and a one-item list,
                        // using the application context instead of the activity.
                        Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class);        
                        i.setAction("uk.co.braratra.android.library.service.PLAY_REMOTE_TRACKS");
                        i.putExtra("uk.co.braratra.android.library.service.EXTRA_REMOTE_PLAY_QUEUE_ITEMS", items);
                        SDIApplication.getApplication().getApplicationContext().startService(i);
                                                
                    } else {
                        // A preview that is already playing is stopped through the same service,
                        // with the stop action.
                        Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class);        
                        i.setAction("uk.co.braratra.android.library.service.STOP_PLAYER");
                        SDIApplication.getApplication().getApplicationContext().startService(i);
                    }
                }
            }
        });
        
        
        // Any context menu listener left on a reused row is removed.
        row.setOnCreateContextMenuListener(null);
        
        return row;
    }
    
    /**
     * Existing rows are always cleared first; a null list throws NullPointerException in the loop,
     * so callers must pass a list, even an empty one.
     */
    public void setData(List<SDITrackListItem> results) {
        clear();
        for (SDITrackListItem result : results) {
            add(result);
        }
    }
    
    /**
     * Each view lookup is done with findViewById on first use only and then cached for the life of
     * the row.
     */
    class RowWrapper {
        View row;
        TextView titleTextView;
        TextView trackArtistTextView;
        TextView durationTextView;
        RelativeLayout trackNumberTitleDurationRelativeLayout;
        ImageView downloadingImageView;
        ImageView playingTrackImageView;
        
        public RowWrapper(View row) {
            this.row = row;
        }        
        
        public TextView getTitleTextView() {
            
            if (titleTextView == null) {
                titleTextView = (TextView) row.findViewById(R.id.track_title_textview);
            }
            
            return titleTextView;
        }
        
        public TextView getTrackArtistTextView() {
            
            if (trackArtistTextView == null) {
                trackArtistTextView = (TextView) row.findViewById(R.id.track_artist_textview);
            }

            return trackArtistTextView;
        }        
        
        public TextView getDurationTextView() {
            
            if (durationTextView == null) {
                durationTextView = (TextView) row.findViewById(R.id.duration_textview);
            }
            
            return durationTextView;
        }
        
        public RelativeLayout getTrackNumberTitleDurationRelativeLayout() {
            if (trackNumberTitleDurationRelativeLayout == null) {
                trackNumberTitleDurationRelativeLayout = (RelativeLayout) row.findViewById(R.id.track_number_title_duration_relativelayout);
            }
            
            return trackNumberTitleDurationRelativeLayout;
        }
        
        public ImageView getDownloadImageView() {
            if (downloadingImageView == null) {
                downloadingImageView = (ImageView) row.findViewById(R.id.downloading_imageview);
            }
            
            return downloadingImageView;
        }
        
        public ImageView getPlayingTrackImageView() {
            if (playingTrackImageView == null) {
                playingTrackImageView = (ImageView) row.findViewById(R.id.playing_track_imageview);
            }
            
            return playingTrackImageView;
        }
    }

}
