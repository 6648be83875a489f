/*
 * Shows the shop items held by the hosting activity in a grid sized from the screen, with a title
 * built from the activity's artist or search term. onActivityCreated finds the views, sets the
 * title, works out the column count and cover size, binds the adapter, and then registers one
 * application-context receiver. The actions it listens for depend on the shop item type (0 or 2)
 * and on whether an artist id or a search term is set. STARTED broadcasts show the loading
 * overlay, and FINISHED broadcasts copy the activity's results into the adapter and hide the
 * overlay. onDestroy unregisters the receiver.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.ui.SDIShopItemGridViewXLargeActivity;
import uk.co.braratra.android.library.ui.helper.SDIShopItemAdapter;

public class SDIShopItemGridViewXLargeFragment extends Fragment
{
	private GridView mGridView;
	private RelativeLayout mLoadingRelativeLayout;
	private SDIShopItemAdapter mAdapter;
	private SDIShopItemGridViewXLargeActivity mActivity;
	private List<SDIShopItem> mItems = new ArrayList<SDIShopItem>();
	private TextView mTitleTextView;
	
	private BroadcastReceiver mItemsUpdateReceiver = null;
	
	/**
	 * Dips used both for the cover size calculation and for the grid's left, right and top
	 * margins, so changing it moves both.
	 */
	private int mGridViewMarginInDips = 50;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.shop_item_gridview_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (SDIShopItemGridViewXLargeActivity)getActivity();
		
		mGridView = (GridView)getView().findViewById(R.id.items_gridview);
		mLoadingRelativeLayout = (RelativeLayout)getView().findViewById(R.id.loading_layout);
		mTitleTextView = (TextView)getView().findViewById(R.id.title_textview);
		
		configureTitle();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int screenWidthInPx = metrics.widthPixels;
		int screenHeightInPx = metrics.heightPixels;
		
		// Landscape gets 5 columns and portrait or square gets 3, because height >= width counts
		// as portrait; type 2 then overrides this with its own cover type and 6 or 4 columns.
		int numColumns = 5;
		int coverType = 1;
		
		if (screenHeightInPx >= screenWidthInPx)
			numColumns = 3;
		
		// shop item type 2: artists
		if (mActivity.getShopItemType() == 2)
		{
			coverType = 2;
			numColumns = screenHeightInPx < screenWidthInPx ? 6 : 4;
		}
		
		int coverSizeInPx = SDICoverHelper.getCoverSizeForGridView(getActivity(), coverType, numColumns, 100, mGridViewMarginInDips);
		int coverMarginInPixels = JSADimensionUtil.getPixelsForDips(mGridViewMarginInDips, getActivity());
		
		mAdapter = new SDIShopItemAdapter(getActivity(), mItems, mGridView, coverSizeInPx, this);
		
		mGridView.setColumnWidth(coverSizeInPx);
		mGridView.setNumColumns(numColumns);
		mGridView.setHorizontalSpacing(3);
		
		// The free width left after both margins and all covers is split per column, e.g. width
		// 1280 px, 50 px margins, 5 covers of 200 px gives (1280 - 100 - 1000) / 5 = 36 px.
		// Integer division truncates, and the result goes negative if the covers do not fit.
		int verticalSpacingInPx = (screenWidthInPx - coverMarginInPixels * 2 - numColumns * coverSizeInPx ) / (numColumns);
		mGridView.setVerticalSpacing(verticalSpacingInPx);
		
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mAdapter);
		mGridView.setFastScrollEnabled(true);

		// The cast requires the grid's parent in the layout to be a RelativeLayout, and the
		// margins are written into the existing params object.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mGridView.getLayoutParams();
		layoutParams.setMargins(coverMarginInPixels, coverMarginInPixels, coverMarginInPixels, 0);
		
		// Guards against registering a second receiver for this fragment instance.
		if (mItemsUpdateReceiver == null)
			registerItemsUpdateReceiver();
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters from the same application context used in registerItemsUpdateReceiver;
		// registering on one context and unregistering on another would fail.
		if (mItemsUpdateReceiver != null)
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mItemsUpdateReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * Leaves the loading overlay as it is when the activity has no results yet. The cast requires
	 * getResults() to return an ArrayList, and the clone is a shallow copy, so the adapter keeps
	 * its own list while sharing the item objects.
	 */
	private void refreshItems()
	{
		if (mActivity.getResults() == null || mActivity.getResults().size() == 0)
			return;
	
		mItems = (List<SDIShopItem>)((ArrayList<SDIShopItem>)mActivity.getResults()).clone();
		mAdapter.setData(mItems, true);
		mAdapter.notifyDataSetChanged();
		mLoadingRelativeLayout.setVisibility(View.GONE);
	}
	
	private void registerItemsUpdateReceiver()
	{
		if (mItemsUpdateReceiver == null)
		{
			mItemsUpdateReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent) 
				{
					String action = intent.getAction();
					
					// These branches must stay in step with setupFilter, which decides which of
					// these actions can arrive at all; an artist id of -1 means no artist is set,
					// so the search term branch is tried next.
					if (mActivity.getShopItemType() == 0)
					{
						if (action.equals("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT"))
						{
							mAdapter.unselectAll();
						}
						else
						{
							if (mActivity.getArtistSdiId() != -1)
							{
								if (action.equals("ARTIST_RELEASE_SEARCH_FINISHED"))
								{
									int error = intent.getIntExtra("ARTIST_RELEASE_SEARCH_ERROR", 0);
									
									if (error == 0)
										refreshItems();
								}
								else if (action.equals("ARTIST_RELEASE_SEARCH_STARTED"))
									mLoadingRelativeLayout.setVisibility(View.VISIBLE);
							}
							else if (mActivity.getSearchTerm() != null)
							{
								if (action.equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED"))
								{
									int error = intent.getIntExtra("EXTRA_SEARCH_ERROR", 0);
									
									if (error == 0)
										refreshItems();
								}
								else if (action.equals("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED"))
									mLoadingRelativeLayout.setVisibility(View.VISIBLE);		
							}
						}
					}
					else if (mActivity.getShopItemType() == 2)
					{
						if (mActivity.getArtistSdiId() != -1)
						{
							if (action.equals("ARTIST_SIMILAR_SEARCH_FINISHED"))
							{
								int error = intent.getIntExtra("ARTIST_SIMILAR_SEARCH_ERROR", 0);
								
								if (error == 0)
									refreshItems();
							}
							else if (action.equals("ARTIST_SIMILAR_SEARCH_STARTED"))
								mLoadingRelativeLayout.setVisibility(View.VISIBLE);
						}
						else if (mActivity.getSearchTerm() != null)
						{
							if (action.equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED"))
							{
								// Unlike the other FINISHED actions, this one refreshes only when
								// the error extra equals -1, which is also the value when the
								// extra is missing.
								int error = intent.getIntExtra("EXTRA_SEARCH_ERROR", -1);
								
								if (-1 == error)
									refreshItems();
							}
							else if (action.equals("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED"))
								mLoadingRelativeLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			};
			
			// The filter reads the activity state once, at registration, so later changes to the
			// type, artist or search term are not reflected in which actions arrive.
			IntentFilter iFilter = new IntentFilter();
			setupFilter(iFilter);
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mItemsUpdateReceiver, iFilter);
		}
	}
	
	private void setupFilter(IntentFilter iFilter)
	{
		if (mActivity.getShopItemType() == 0)
		{
			if (mActivity.getArtistSdiId() != -1)
			{
				iFilter.addAction("ARTIST_RELEASE_SEARCH_FINISHED");
				iFilter.addAction("ARTIST_RELEASE_SEARCH_STARTED");	
			}
			else if (mActivity.getSearchTerm() != null)
			{
				iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_FINISHED");
				iFilter.addAction("uk.co.braratra.android.intent.action.RELEASE_SEARCH_STARTED");
			}
			
			// For type 0 the close action is added whatever the artist or search state, so the
			// selection can be cleared even when neither is set.
			iFilter.addAction("ACTION_CLOSE_SHOP_HOME_RELEASE_FRAGMENT");
		}
		else if (mActivity.getShopItemType() == 2)
		{
			if (mActivity.getArtistSdiId() != -1)
			{
				iFilter.addAction("ARTIST_SIMILAR_SEARCH_FINISHED");
				iFilter.addAction("ARTIST_SIMILAR_SEARCH_STARTED");
			}
			else if (mActivity.getSearchTerm() != null)
			{
				iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_FINISHED");
				iFilter.addAction("uk.co.braratra.android.intent.action.ARTIST_SEARCH_STARTED");
			}
		}
	}
	
	/**
	 * Builds the title from the same type, artist and search term checks as the filter. If the
	 * type is not 0 or 2, or neither an artist id nor a search term is set, the text view keeps
	 * its layout text. Search terms are wrapped in curly quotes.
	 */
	private void configureTitle()
	{
		if (mActivity.getShopItemType() == 0)
		{
			if (mActivity.getArtistSdiId() != -1)
			{
				String prefix = getString(R.string.more_albums_by);
				String artistName = mActivity.getArtistName();
				mTitleTextView.setText(prefix +  " " + artistName);
			}
			else if (mActivity.getSearchTerm() != null)
			{
				String prefix = getString(R.string.more_album_results_for);
				String searchTerm = mActivity.getSearchTerm();
				mTitleTextView.setText(prefix + " " + "“" + searchTerm + "”");
			}
		}
		else if (mActivity.getShopItemType() == 2)
		{
			if (mActivity.getArtistSdiId() != -1)
			{
				String prefix = getString(R.string.artists_similar_to);
				String artistName = mActivity.getArtistName();
				mTitleTextView.setText(prefix + " " + artistName);
			}
			else if (mActivity.getSearchTerm() != null)
			{
				String prefix = getString(R.string.more_artist_results_for);
				String searchTerm = mActivity.getSearchTerm();
				mTitleTextView.setText(prefix + " " + "“" + searchTerm + "”");
			}
		}
	}
}
