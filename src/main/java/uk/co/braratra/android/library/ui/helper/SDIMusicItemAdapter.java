/*
 * Backs a grid or gallery of square cover tiles, each showing one music item that is either a
 * release (entity type 1) or an artist (entity type 2). getView inflates a tile or reuses a
 * recycled one, keeps its child views in a RowWrapper stored as the tile's tag, shows a
 * placeholder colour, then asks the shared image loader for the cover and fills the captions by
 * entity type. setData adds items as they are, while setResultsData first copies search results
 * into new SDIMusicItem objects. onItemClick moves the single selection, whose index is kept in
 * mIndexOfLastSelectedItem (-1 meaning none), and opens a release or artist screen; unselectAll
 * and any clearing of the list reset that index.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIMusicItem;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.ui.SDIMusicReleaseActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.xlarge.shop.SDIGalleryItemSelectedListener;

/**
 * This is the adapter that handles the displaying of search items
 */
public class SDIMusicItemAdapter extends ArrayAdapter<SDIMusicItem> implements AdapterView.OnItemClickListener {
    /** Activity */
    private FragmentActivity mActivity;
    /** Fragment */
    private Fragment mFragment;
    /** The AsyncImageLoader we will use to retrieve the images */
    private SDIImageLoader mAsyncImageLoader;
    /** The image size in pixels */
    private int mImageSizeInPixels;
    /** Padding in pixels */
    private int mPaddingPixels = 0;
    /** View group */
    private ViewGroup mViewGroup;
    /** Index of last selected item */
    private int mIndexOfLastSelectedItem = -1;
    /** List of temporary color drawables */
    private List<ColorDrawable> mTemporaryColorDrawables;

    /**
     * Constructor
     * @param activity
     * @param data
     * @param viewContainer
     * @param imageSizeInPixels 
     * @param fragment
     */
    public SDIMusicItemAdapter(FragmentActivity activity, List<SDIMusicItem> data, ViewGroup viewContainer, int imageSizeInPixels, Fragment fragment) {
        // Resource id 0 is handed to ArrayAdapter because getView is overridden and inflates its
        // own layout, so the superclass never creates a view from it.
        super(activity, 0, data);
        mActivity = activity;
        mAsyncImageLoader = SDIApplication.getApplication().getImageLoader();
        mViewGroup = viewContainer;
        mFragment = fragment;
        mImageSizeInPixels = imageSizeInPixels;
        // The placeholder drawables are fetched once per adapter; each getView call then picks one
        // of them through getTempLoadingColorDrawable.
        mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowWrapper rowWrapper;
        
        // for row creation
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Inflating against mViewGroup without attaching gives the tile layout params of that
            // container's type, which is what the instanceof checks below depend on.
            row = inflater.inflate(R.layout.square_item_layout, mViewGroup, false);
            
            RelativeLayout rl = (RelativeLayout) row.findViewById(R.id.wrapper_layout);
            
            if (row.getLayoutParams() instanceof AbsListView.LayoutParams) {
                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) row.getLayoutParams();
                // The tile side is the image size plus padding; mPaddingPixels starts at 0 and
                // nothing here changes it, so an imageSizeInPixels of 120 gives a 120 by 120 tile.
                lp.height = mImageSizeInPixels + mPaddingPixels;
                lp.width = mImageSizeInPixels + mPaddingPixels;     
                // The row's own AbsListView params are resized in place, and the same object is
                // also set on the inner wrapper layout.
                rl.setLayoutParams(lp);
            } else if (row.getLayoutParams() instanceof Gallery.LayoutParams) {
                // Inside a Gallery, fresh params of the same square size replace the row's params
                // instead.
                row.setLayoutParams(new Gallery.LayoutParams(mImageSizeInPixels + mPaddingPixels, mImageSizeInPixels + mPaddingPixels));
            }
            
            rowWrapper = new RowWrapper(row);
            // The chart number is hidden once, when the tile is created, and the tile keeps that
            // state whenever it is reused.
            rowWrapper.getChartNumberTextView().setVisibility(View.GONE);
            row.setTag(rowWrapper);
        } else {
            rowWrapper = (RowWrapper) row.getTag();
        }
        
        // Only positions other than 0 have the cover view's background cleared, so the first tile
        // keeps the background its layout gives it.
        if (position != 0) {
            rowWrapper.getImageView().setBackgroundResource(0);
        }
        
        // The placeholder is set before loadImage, so a reused tile does not go on showing the
        // previous item's cover while the new one loads.
        rowWrapper.getImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
        
        loadImage(position, rowWrapper);
        loadTopAndBottomText(position, rowWrapper);
        
        // INVISIBLE, not GONE, hides the selection overlay without changing the tile layout.
        if (getItem(position).isSelected()) {
            rowWrapper.getSelectionImageView().setVisibility(View.VISIBLE);
        } else {
            rowWrapper.getSelectionImageView().setVisibility(View.INVISIBLE);
        }
        
        return row;
    }
    
    /**
     * Set data
     * @param results
     * @param clearExisting
     */
    public void setData(List<? extends SDIMusicItem> results, boolean clearExisting) {
        // Clearing also drops the selection index, because it would otherwise point at a removed
        // or different item.
        if (clearExisting) {
            clear();
            mIndexOfLastSelectedItem = -1;
        }
        
        // A null list adds nothing; together with clearExisting it leaves the adapter empty.
        if (results != null) {
            for (SDIMusicItem result : results) {
                add(result);
            }
        }
    }
    
    /**
     * Set result data
     * @param results
     * @param clearExisting
     */
    public void setResultsData(List<? extends SDISearchResultItem> results, boolean clearExisting) {
        // The clear and the selection reset are skipped when the adapter is already empty.
        if (clearExisting && getCount() != 0) {
            clear();
            mIndexOfLastSelectedItem = -1;
        }
        
        if (results != null) {
            for (SDISearchResultItem result : results) {
                SDIMusicItem musicItem = new SDIMusicItem();               
                musicItem.setEntityType(result.getEntityType());
                musicItem.setArtistImageUrl(result.getArtistImageUrl());
                musicItem.setArtistName(result.getArtistName());
                musicItem.setArtistSdiId(result.getArtistSdiId());
                musicItem.setDuration(result.getDuration());
                musicItem.setReleaseDate(result.getReleaseDate());
                musicItem.setReleaseImageUrl(result.getReleaseImageUrl());
                musicItem.setReleaseSdiId(result.getReleaseSdiId());
                
                
                // For releases (type 1) the title comes from getTitleOrName and the version is
                // copied; any other type takes getReleaseTitleOrArtistName as the release title.
                if (result.getEntityType() == 1) {
                    musicItem.setReleaseTitle(result.getTitleOrName());
                    musicItem.setReleaseVersion(result.getReleaseVersion());
                } else {
                    musicItem.setReleaseTitle(result.getReleaseTitleOrArtistName());
                }
                
                // The track id and track title are set for every entity type, whatever branch ran
                // above.
                musicItem.setTrackSdiId(result.getSdiId());
                musicItem.setTrackTitle(result.getTitleOrName());
                
                // ArrayAdapter.add notifies observers by default, so the view refreshes once per
                // added result.
                add(musicItem);
            }
        }
    }

    /**
     * Load top and bottom text.
     * @param position current position
     * @param rowWrapper
     */
    private void loadTopAndBottomText(int position, RowWrapper rowWrapper) {
        StringBuilder topTextSb = new StringBuilder();
        StringBuilder bottomTextSb = new StringBuilder();
        
        // The bottom caption is the localised "by" string, a space, and then the artist name, for
        // example "by " followed by the artist's name.
        bottomTextSb.append(mActivity.getString(R.string.by));
        bottomTextSb.append(" ");
        
        switch (getItem(position).getEntityType()) {
            // A release shows its title on top and the "by" line beneath, and makes the bottom
            // view visible again; each text is set only when its value is non-null.
            case 1 :
                
                if (getItem(position).getReleaseTitle() != null) {
                    topTextSb.append(getItem(position).getReleaseTitle());     
                    rowWrapper.getTopTextView().setText(topTextSb.toString());
                }
                
                if (getItem(position).getArtistName() != null) {
                    bottomTextSb.append(getItem(position).getArtistName());
                    rowWrapper.getBottomTextView().setText(bottomTextSb.toString());
                    
                    rowWrapper.getBottomTextView().setVisibility(View.VISIBLE);
                }
                
                break;
                
            // An artist shows only its name, centred vertically in the tile, and the bottom
            // caption is removed from the layout. Types other than 1 and 2 match no case, so the
            // text views stay as they were.
            case 2 :
                if (getItem(position).getArtistName() != null) {
                    topTextSb.append(getItem(position).getArtistName()); 
                    rowWrapper.getTopTextView().setText(topTextSb.toString());
                    
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rowWrapper.getTopTextView().getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                
                rowWrapper.getBottomTextView().setVisibility(View.GONE);
                
                break;
        }           
    }

    /**
     * Load image.
     * @param position current position
     * @param rowWrapper
     */
    private void loadImage(int position, RowWrapper rowWrapper) {
        // The image view is tagged with the current time in milliseconds, and the same value is
        // passed to the loader helpers.
        long loadtime = System.currentTimeMillis();
        rowWrapper.getImageView().setTag(loadtime);
        
        // Releases load the release image URL and artists load the artist image URL; other types
        // start no load and keep the placeholder.
        switch (getItem(position).getEntityType()) {
            case 1 :
                loadReleaseDrawable(loadtime, position, getItem(position).getReleaseImageUrl(), rowWrapper);
                break;

            case 2 :
                loadArtistDrawable(loadtime, position, getItem(position).getArtistImageUrl(), rowWrapper);
                break;
        }
    }
    
    /**
     * Load release drawable.
     * @param loadtime
     * @param position
     * @param url
     * @param rowWrapper
     */
    private void loadReleaseDrawable(long loadtime, int position, String url, RowWrapper rowWrapper) {
        // With file type 1 the URL is dropped, so the loader gets only the release id and file
        // type. Any other file type gets the URL rewritten for mImageSizeInPixels. The last
        // argument, 1, matches the release entity type.
        if (url != null) {
            if (getItem(position).getFileType() == 1) {
                url = null;
            } else {
                url = SDICoverHelper.getUrlSwappedForImageSize(url, mImageSizeInPixels);    
            }
        }
        mAsyncImageLoader.displayImage(url, rowWrapper.getImageView(), getItem(position).getReleaseSdiId(), getItem(position).getFileType(), mImageSizeInPixels,
                1);
    }
    
    /**
     * Load artist drawable.
     * @param loadtime
     * @param position
     * @param url
     * @param rowWrapper
     */
    private void loadArtistDrawable(long loadtime, int position, String url, RowWrapper rowWrapper) {
        // A present URL is resized the same way as release covers; a null URL is passed on as
        // null. Both calls end with 2, the artist entity type.
        if (url != null) {
            String urlToUse = SDICoverHelper.getUrlSwappedForImageSize(url, mImageSizeInPixels);
            mAsyncImageLoader.displayImage(urlToUse, rowWrapper.getImageView(), getItem(position).getArtistSdiId(), getItem(position).getFileType(), mImageSizeInPixels,
                    2);
        } else {
            mAsyncImageLoader.displayImage(null, rowWrapper.getImageView(), getItem(position).getArtistSdiId(), getItem(position).getFileType(), mImageSizeInPixels,
                    2); 
        }
        
    }
    
    /**
     * Unselect all
     */
    public void unselectAll() {
        // Only the item that was last selected is cleared, then the view is refreshed; the index
        // is reset whether or not anything was selected.
        if (-1 != mIndexOfLastSelectedItem) {
            getItem(mIndexOfLastSelectedItem).setSelected(false);
            notifyDataSetChanged();
        }
        
        mIndexOfLastSelectedItem = -1;
        
    }
        
    /**
     * wrapper for the view to avoid excessive findviewbyid() calls
     */
    class RowWrapper {

        /**
         * Each lookup runs findViewById on first use only and caches the child view, so a recycled
         * tile does no repeated searches.
         */
        View row;
        ImageView imageView;
        TextView topTextView;
        TextView bottomTextView;
        ImageView selectionImageView;
        TextView chartNumberTextView;
        
        public RowWrapper(View row) {
            this.row = row;
        }

        public ImageView getImageView() {
            if (imageView == null) {
                imageView = (ImageView) row.findViewById(R.id.cover_imageview);
            }
            return imageView;
        }
        
        public TextView getTopTextView() {
            if (topTextView == null) {
                topTextView = (TextView) row.findViewById(R.id.top_textview);
            }
            return topTextView;
        }
        
        public TextView getBottomTextView() {
            if (bottomTextView == null) {
                bottomTextView = (TextView) row.findViewById(R.id.bottom_textview);
            }
            return bottomTextView;
        }
        
        public ImageView getSelectionImageView() {
            if (selectionImageView == null) {
                selectionImageView = (ImageView) row.findViewById(R.id.selection_overlay_imageview);
            }
            return selectionImageView;
        }
        
        public TextView getChartNumberTextView() {
            if (chartNumberTextView == null) {
                chartNumberTextView = (TextView) row.findViewById(R.id.chart_number_textview);
            }
            return chartNumberTextView;
        }
    }

    /**
     * The fragment, if it is a gallery listener, is told first, with the container cast to
     * Gallery. The clicked item is then flagged, the previous one unflagged, its index stored and
     * the view refreshed before the new screen starts.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // notify listener that this has selected
        if (mFragment instanceof SDIGalleryItemSelectedListener) {
            SDIGalleryItemSelectedListener listener = (SDIGalleryItemSelectedListener) mFragment;
            listener.onGalleryItemSelected((Gallery) mViewGroup);
        }
        
        getItem(position).setSelected(true);
        
        if (-1 != mIndexOfLastSelectedItem) {
            getItem(mIndexOfLastSelectedItem).setSelected(false);
        }
        
        mIndexOfLastSelectedItem = position;
        
        notifyDataSetChanged();

        
        Intent i;
        // A release opens SDIMusicReleaseActivity with the whole item as "sdirelease" and request
        // code 2. An artist opens SDIMusicReleaseListActivity with only its artist id as
        // "sdiartist" and request code 1.
        switch(getItem(position).getEntityType()) {
            case 1 :
                i = new Intent(mActivity, SDIMusicReleaseActivity.class);
                SDIMusicItem item = getItem(position);
                i.putExtra("sdirelease", item);
                mActivity.startActivityForResult(i, 2);
                break;
                
            case 2 :
                i = new Intent(mActivity, SDIMusicReleaseListActivity.class);
                i.putExtra("sdiartist", getItem(position).getArtistId());
                mActivity.startActivityForResult(i, 1);
                break;
        }
    }
}
