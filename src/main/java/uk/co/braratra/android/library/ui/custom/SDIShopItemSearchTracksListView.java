/*
 * Holds the tracks found by a shop search in a list view built on a non-scrolling list base. Each
 * constructor starts it with an empty item list, and getters expose the adapter, that item list
 * and the activity.
 */
package uk.co.braratra.android.library.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.widget.JSANonScrollingListView;

import uk.co.braratra.android.library.ui.helper.SDISearchResultItem;
import uk.co.braratra.android.library.ui.helper.SDIShopSearchTrackListAdapter;

public class SDIShopItemSearchTracksListView extends JSANonScrollingListView {
	
	// Search track list
	private SDIShopSearchTrackListAdapter mListAdapter;
	/**
	 * Created empty in each constructor, so getListItems never returns null on a constructed view.
	 */
	private List<SDISearchResultItem> mTrackListItems;

	// Activity wrapper
	private Activity activity;
	
	public SDIShopItemSearchTracksListView(Context context) {
		super(context);
		// The same empty-list setup is repeated in all three constructors, whichever one inflation
		// or code uses.
		this.mTrackListItems = new ArrayList<SDISearchResultItem>();
	}

	public SDIShopItemSearchTracksListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mTrackListItems = new ArrayList<SDISearchResultItem>();
	}
	
	public SDIShopItemSearchTracksListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mTrackListItems = new ArrayList<SDISearchResultItem>();
	}
	
	/*
	 * Get List Adapter
	 */
	public SDIShopSearchTrackListAdapter getListAdapter() {
		return this.mListAdapter;
	}
	
	/*
	 * Get collection of items displayed in the list
	 */
	public List<SDISearchResultItem> getListItems() {
		// Returns the stored list itself, not a copy, so changes callers make to it are seen by
		// this view.
		return this.mTrackListItems;
	}

	/*
	 * Get activity instance
	 */
	public Activity getActivity() {
		return this.activity;
	}
	
}
