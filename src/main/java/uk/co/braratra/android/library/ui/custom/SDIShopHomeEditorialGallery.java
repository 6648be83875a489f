/*
 * Horizontal gallery of editorial releases that opens the shop release screen for the item that is
 * tapped. initialise must run first: it sets spacing, the item click listener and a negative left
 * margin, and it creates the adapter. setItems refills the one list that the adapter shares and
 * then refreshes the adapter and layout. A click turns the selected release into a shop item and
 * starts the release activity with it.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.library.eo.SDIEditorialRelease;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.helper.SDIGalleryEditorialReleaseAdapter;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

public class SDIShopHomeEditorialGallery extends SDIGallery implements AdapterView.OnItemClickListener {

    /*
     *** Members ***
      */

    private List<SDIEditorialRelease> mListItems = new ArrayList<SDIEditorialRelease>();
    /**
     * Created in initialise over the same mListItems instance, so setItems must run after
     * initialise and must change that list in place rather than replace it.
     */
    private SDIGalleryEditorialReleaseAdapter mListAdapter;

    /*
     *** Constructor ***
      */

    public SDIShopHomeEditorialGallery(Context context) {
        super(context);
        // Each constructor turns off the inherited mScrollSelectedToCenter flag once the
        // superclass is built.
        mScrollSelectedToCenter = false;
    }

    public SDIShopHomeEditorialGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollSelectedToCenter = false;
    }

    public SDIShopHomeEditorialGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScrollSelectedToCenter = false;
    }

    /*
     *** Public Methods ***
      */

    /**
     * Initialise the gallery
     *
     * @param itemWidth width of each gallery item, also passed to the adapter
     */
    public void initialise(int itemWidth) {
        // The 2dp gap between items is converted to pixels for the current display density.
        setSpacing(JSADimensionUtil.getPixelsForDips(2.0F, getContext()));

        setOnItemClickListener(this);
        JSATuple<Integer, Integer> defaultDisplayDimensions = JSADimensionUtil.getDefaultDisplayDimensions(getContext());
        int screenWidth = defaultDisplayDimensions.getA();
        int screenHeight = defaultDisplayDimensions.getB();

        // The width left over beside one item, for example a 1080px screen and a 900px item give
        // 180, which becomes a left margin of -180.
        int marginPadding = screenWidth - itemWidth;
        int paddingLeftAdjust, paddingTopAdjust, paddingRightAdjust, paddingBottomAdjust;
        // The cast needs the parent to have given margin-type layout params, so this must run
        // after the view is attached to such a parent.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (screenWidth > screenHeight) {

            paddingLeftAdjust = -marginPadding;
            paddingTopAdjust = layoutParams.topMargin;
            paddingRightAdjust = layoutParams.rightMargin;
            paddingBottomAdjust = layoutParams.bottomMargin;

        } else {

            paddingLeftAdjust = -marginPadding;
            paddingTopAdjust = layoutParams.topMargin;
            paddingRightAdjust = layoutParams.rightMargin;
            paddingBottomAdjust = layoutParams.bottomMargin;

        }

        // The params object is changed in place, so only the left margin is replaced and the top,
        // right and bottom margins keep their current values.
        layoutParams.setMargins(paddingLeftAdjust, paddingTopAdjust, paddingRightAdjust, paddingBottomAdjust);

        mListAdapter = new SDIGalleryEditorialReleaseAdapter(getContext(), mListItems, itemWidth);
        setAdapter(mListAdapter);
    }

    public void uninitialise() {

    }

    public void setItems(List<SDIEditorialRelease> items) {

        // Clearing and refilling keeps the list the adapter holds, so the adapter sees the new
        // items without being rebuilt.
        mListItems.clear();
        mListItems.addAll(items);

        mListAdapter.notifyDataSetChanged();

        forceLayoutChange(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mListItems directly, and it matches because the adapter was built over
        // this same list.
        SDIShopRelease item = mListItems.get(position);

        SDIReleaseShopItem shopItem = new SDIReleaseShopItem(0);
        shopItem.setType(0);
        shopItem.setArtistName(item.getArtistName());
        shopItem.setArtistImageUrl(item.getArtistImageUrl());
        shopItem.setArtistSdiId(item.getArtistSdiId());
        // Release fields are copied one by one around this transfer call, which receives both the
        // source release and the new shop item.
        SDIPurchasableItem.Helper.transfer(item, shopItem);
        shopItem.setReleaseImageUrl(item.getCoverUrl());
        shopItem.setLabel(item.getLabel());
        shopItem.setReleaseDate(item.getReleaseDate());
        shopItem.setReleaseSdiId(item.getSdiId());
        shopItem.setReleaseTitle(item.getTitle());
        shopItem.setRawShareUrl(item.getRawShareUrl());


        // The built shop item and the fixed "up_home_finish" string are passed to the release
        // activity.
        SDIShopReleaseActivity.startActivity(getContext(), shopItem, "up_home_finish");
    }
}
