/*
 * Binds search result items to list rows and reuses each row's views through a holder stored in
 * the row's tag. getView fills in the text and loads a cover or artist image through the shared
 * image loader. For entity type 1 items it also shows a price and a buy button. The button's click
 * opens the login screen, starts a card fetch task, or opens purchase confirmation, always through
 * the owning fragment. When a type 1 item has a blank or "N/A" price, fetchPriceForRelease asks
 * for the release details on a worker thread and sends the parsed prices to a handler, which
 * updates the item and calls notifyDataSetChanged so the rows are bound again.
 */
package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.shop.SDIFetchCreditCardsAsyncTask;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDILogin;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.fragment.SDIShopSearchReleaseListFragment;

public class SDISearchResultAdapter extends ArrayAdapter<SDISearchResultItem> {
	
	private Activity mActivity;
	/**
	 * getView calls equals on this value, so it must be non-null; "QUERY_TYPE_MY_MUSIC" selects
	 * the stricter image rules.
	 */
	private String mSearchType;
	private SDIImageLoader asyncImageLoader;
	/**
	 * Pixel size passed to every image load; the constructor replaces -1 with the list's preferred
	 * item height before any row is bound.
	 */
	private int listImageSize = -1;
	private Fragment mFragment;
	/**
	 * Placeholders to pick from on extra large screens while an image loads; built once for each
	 * adapter.
	 */
	private List<ColorDrawable> mTemporaryColorDrawables;
	
	/**
	 * Carries the two values parsed from a price response from the fetch thread to the handler, as
	 * the message object.
	 */
	class Prices {
		
		String formattedPrice;
		String price;
		
		public String getFormattedPrice() {
			return formattedPrice;
		}
		
		public void setFormattedPrice(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}
		
		public String getPrice() {
			return price;
		}
		
		public void setPrice(String price) {
			this.price = price;
		}
		
	}
	
	/**
	 * Row holder: each getter looks up its view by id on first use and keeps it, so a recycled row
	 * runs findViewById at most once for each view.
	 */
	class RowWrapper extends SDIRowWithImageWrapper {
		
		TextView priceTextView;
		Button buyReleaseButton;
		ProgressBar purchaseProgressBar;
		LinearLayout buyLinearLayout;
		TextView titleOrNameTextView = null;
		TextView releaseTitleOrArtistNameTextView = null;
		TextView durationTextView = null;
		
		public RowWrapper(View row) {
			super(row);
		}
		
		public TextView getTitleOrNameTextView() {
			if (titleOrNameTextView == null) {
				titleOrNameTextView = (TextView) getRow().findViewById(R.id.title_or_name_textview);
			}
			return titleOrNameTextView;
		}
		
		public TextView getReleaseTitleOrArtistNameTextView() {
			if (releaseTitleOrArtistNameTextView == null) {
				releaseTitleOrArtistNameTextView = (TextView) getRow().findViewById(R.id.release_title_or_artist_name_textview);
			}
			return releaseTitleOrArtistNameTextView;
		}
		
		public TextView getDurationTextView() {
			if (durationTextView == null) {
				durationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
			}
			return durationTextView;
		}
		
		public TextView getPriceTextView() {
			if (priceTextView == null) {
				priceTextView = (TextView) getRow().findViewById(R.id.price_textview);
			}
			return priceTextView;
		}
		
		public Button getBuyReleaseButton() {
			if (buyReleaseButton == null) {
				buyReleaseButton = (Button) getRow().findViewById(R.id.buy_release_button);
			}
			return buyReleaseButton;
		}
		
		public ProgressBar getPurchaseProgressBar() {
			if (purchaseProgressBar == null) {
				purchaseProgressBar = (ProgressBar) getRow().findViewById(R.id.buy_progress_small);
			}
			return purchaseProgressBar;
		}
		
		public LinearLayout getBuyLinearLayout() {
			if (buyLinearLayout == null) {
				buyLinearLayout = (LinearLayout) getRow().findViewById(R.id.buy_linearlayout);
			}
			return buyLinearLayout;
		}
		
	}
	
	/**
	 * If any item has entity type 1, fragment must be an SDIShopSearchReleaseListFragment, because
	 * getView casts it for the row click listener; activity supplies the inflater and preferences.
	 */
	public SDISearchResultAdapter(Activity activity, Fragment fragment, int row, List<SDISearchResultItem> objects, String searchType) {
		super(activity, row, objects);
		mActivity = activity;
		mFragment = fragment;
		mSearchType = searchType;
		asyncImageLoader = SDIApplication.getApplication().getImageLoader();
		listImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
		
		 // build a collection of default color drawables to use as loading placeholders on tablets
		mTemporaryColorDrawables = SDICoverHelper.getTemporaryColorDrawables(getContext());
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final RowWrapper wrapper;
		
		// A null convertView means a new row: it is inflated without attaching (the list view
		// attaches it) and its holder is stored as the tag for later reuse.
		if (row == null) {
			final LayoutInflater inflater = mActivity.getLayoutInflater();
			row = inflater.inflate(R.layout.search_result_row, parent, false);
			wrapper = new RowWrapper(row);
			row.setTag(wrapper);
			
			// On Honeycomb (API 11) and later, the row background is the drawable that the theme
			// attribute listChoiceBackgroundIndicator resolves to.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				row.setBackgroundDrawable(getContext().getResources().getDrawable(JSAResourceUtil.resolveThemeAttribute(getContext(), android.R.attr.listChoiceBackgroundIndicator).resourceId));
			}
		} else {
			wrapper = (RowWrapper) row.getTag();
		}
		
		String titleOrName = getItem(position).getTitleOrName();
		
		// A non-empty version is added in parentheses, e.g. "Song" with version "Live" becomes
		// "Song (Live)"; the text goes through Html.fromHtml, so HTML entities show as characters.
		final String version = getItem(position).getTrackVersion();		
		if (titleOrName != null) {
			if (version != null && version.length() > 0) {
				titleOrName = titleOrName + " (" + version + ")";
			}
			
			wrapper.getTitleOrNameTextView().setText(Html.fromHtml(titleOrName));
		}
		
		if (getItem(position).getReleaseTitleOrArtistName() != null) {
			wrapper.getReleaseTitleOrArtistNameTextView().setText(Html.fromHtml(getItem(position).getReleaseTitleOrArtistName()));
		}
		
		// Duration is shown only when it is non-null and non-empty; otherwise the view is GONE so
		// the row closes up.
		if (getItem(position).getDuration() != null && getItem(position).getDuration().length() != 0) {
			wrapper.getDurationTextView().setVisibility(View.VISIBLE);
			wrapper.getDurationTextView().setText(getItem(position).getDuration());
		} else {
			wrapper.getDurationTextView().setVisibility(View.GONE);
		}
		
		// A placeholder is set before every load so a recycled row does not keep showing the
		// previous item's image; screen size comes from masking screenLayout and comparing it with
		// XLARGE.
		if (wrapper.getImageView() != null) {
			if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// on extra large screens use a temporary color drawable while loading
				wrapper.getImageView().setImageDrawable(SDICoverHelper.getTempLoadingColorDrawable(mTemporaryColorDrawables));
			} else {
				// on other screens use the proxy cover image while loading
				wrapper.getImageView().setImageResource(R.drawable.cover_proxy_list);
			}
			
			// In my-music searches, types 0 and 1 load a release cover, type 2 loads an artist
			// image, and any other type keeps the placeholder; in other searches, every type
			// except 0 and 1 loads the artist image.
			if (mSearchType.equals("QUERY_TYPE_MY_MUSIC")) {
				
				// Releases and tracks
				if (getItem(position).getEntityType() == 1 || getItem(position).getEntityType() == 0) {

					if (getItem(position).getReleaseImageUrl() != null) {
						String url = getItem(position).getReleaseImageUrl();
						// The release cover URL is rewritten for the list cover size before
						// loading; artist image URLs are passed unchanged.
						url = SDICoverHelper.getUrlSwappedForImageSize(url, SDICoverHelper.getListCoverSize(getContext()));
						asyncImageLoader.displayImage(url, wrapper.getImageView(), getItem(position).getReleaseSdiId(), getItem(position).getType(), listImageSize, 1);
					}
				} // End Releases
				
				// Artists
				else if (getItem(position).getEntityType() == 2) {
					if (getItem(position).getArtistImageUrl() != null) {
						asyncImageLoader.displayImage(getItem(position).getArtistImageUrl(), wrapper.getImageView(), getItem(position).getArtistSdiId(), getItem(position).getType(), listImageSize, 2);
					}
				} // End Artists
				
			} else {
				
				// Releases and tracks
				if (getItem(position).getEntityType() == 1 || getItem(position).getEntityType() == 0) {

					if (getItem(position).getReleaseImageUrl() != null) {
						String url = getItem(position).getReleaseImageUrl();
						url = SDICoverHelper.getUrlSwappedForImageSize(url, SDICoverHelper.getListCoverSize(getContext()));
						asyncImageLoader.displayImage(url, wrapper.getImageView(), getItem(position).getReleaseSdiId(), getItem(position).getType(), listImageSize, 1);
					}
					
				} // End Releases
				
				// Artist
				else {

					if (getItem(position).getArtistImageUrl() != null) {
						asyncImageLoader.displayImage(getItem(position).getArtistImageUrl(), wrapper.getImageView(), getItem(position).getArtistSdiId(), getItem(position).getType(), listImageSize, 2);
					}
				}
			}
		}
		
		// Type 2 rows hide the second text line; every other type shows it again, which a recycled
		// row may need.
		if (getItem(position).getEntityType() == 2) {
			wrapper.getReleaseTitleOrArtistNameTextView().setVisibility(View.GONE);
		} else {
			wrapper.getReleaseTitleOrArtistNameTextView().setVisibility(View.VISIBLE);
		}
		
		// Release search results show a price and a buy button
		if (getItem(position).getEntityType() == 1) {
			// Only type 1 rows show the buy area; a null formatted price hides both the price and
			// the button.
			wrapper.getBuyLinearLayout().setVisibility(View.VISIBLE);
			if (getItem(position).getFormattedPrice() != null) {
				wrapper.getPriceTextView().setVisibility(View.VISIBLE);
				wrapper.getPriceTextView().setText(getItem(position).getFormattedPrice());
				
				// An "N/A" or blank price starts a background fetch and clears the text; when the
				// fetch succeeds, the handler's notifyDataSetChanged binds this row again with the
				// fetched price.
				if (getItem(position).getFormattedPrice().equals("N/A") || getItem(position).getFormattedPrice().trim().length() == 0) {
					fetchPriceForRelease(position);
					wrapper.getPriceTextView().setText("");
				}
				
				wrapper.getBuyReleaseButton().setVisibility(View.VISIBLE);
				
				wrapper.getBuyReleaseButton().setVisibility(View.VISIBLE);
				// The label changes only while no purchase is in progress. A future release date
				// gives preorder. A price that parses to zero, e.g. "0.00", gives free. Any other
				// number, e.g. "7.99", or unparsable text gives buy. A null price leaves the label
				// unchanged.
				if (!getItem(position).isBuySelected()) {
					if (SDIShopHelper.isReleaseDateInFuture(getItem(position).getReleaseDate())) {
						wrapper.getBuyReleaseButton().setText(R.string.preorder);
					} else {
						if (getItem(position).getPrice() != null) {
							try {
								if (0.0f == Float.valueOf(getItem(position).getPrice())) {
									wrapper.getBuyReleaseButton().setText(R.string.free);
								} else {
									wrapper.getBuyReleaseButton().setText(R.string.buy);
								}								
							} catch (NumberFormatException nex) {
								wrapper.getBuyReleaseButton().setText(R.string.buy);
							}
						}
					}
				}
			} else {
				wrapper.getPriceTextView().setVisibility(View.GONE);
				wrapper.getBuyReleaseButton().setVisibility(View.GONE);
			}
			
			// A new listener is set on every bind, replacing the recycled row's old one, so the
			// captured position and wrapper always belong to the item currently shown.
			wrapper.getBuyReleaseButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Flurry
					Map<String, String> flurryEventParameters = new HashMap<String, String>();
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(getItem(position).getSdiId()));
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", getItem(position).getTitleOrName());
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", getItem(position).getArtistName());
					// The country code comes from the default shared preferences and is an empty
					// string when it is not set.
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mActivity).getString(
									"COUNTRY_SETTING", ""));
					FlurryAgent.onEvent("FLURRY_EVENT_CODE_SEARCH_RESULTS_BUY_RELEASE_CLICKED", flurryEventParameters);
					
					// The busy flag is kept on the item rather than the view, so the spinner state
					// survives row recycling (see the check further down).
					getItem(position).setBuySelected(true);
					wrapper.getPurchaseProgressBar().setVisibility(View.VISIBLE);
					
					if (SDIShopHelper.isUserLoggedIn(mActivity)) {
						try {
							float f = Float.valueOf(getItem(position).getPrice());
							
							// A zero price skips the card check and opens confirmation with
							// request code 103; it is started from the fragment, so the result
							// goes to the fragment's onActivityResult.
							if (0.0f == f) {
			                	getItem(position).setBuySelected(true);
			        			wrapper.getPurchaseProgressBar().setVisibility(View.VISIBLE);
			        			
			        			Intent i = new Intent(mFragment.getActivity(), SDIShopPurchaseConfirmationActivity.class);
			        			i.putExtra("EXTRA_PURCHASE_ARTIST", getItem(position).getArtistName());
			        			i.putExtra("EXTRA_PURCHASE_FORMATTED_PRICE", getItem(position).getFormattedPrice());
			        			i.putExtra("EXTRA_PURCHASE_TITLE", getItem(position).getTitleOrName());
			        			i.putExtra("EXTRA_RELEASE_COVER_URL", getItem(position).getReleaseImageUrl());
			        			i.putExtra("EXTRA_RELEASE_PURCHASE_DATE", getItem(position).getReleaseDate());
			        			i.putExtra("EXTRA_RELEASE_SDIID", getItem(position).getSdiId());
			        			mFragment.startActivityForResult(i, 103);
							} else {
								// For a paid release, a count of zero valid cards in the local
								// database starts the async task with the purchase details;
								// otherwise confirmation opens exactly as on the free path.
								int numberOfValidCards = SDIShopHelper.getNumberOfValidCardsFromDatabase(mActivity);
								if (numberOfValidCards == 0) {
									new SDIFetchCreditCardsAsyncTask(
											mFragment, 
											getItem(position).getSdiId(), 
											null, 
											getItem(position).getTitleOrName(), 
											null, 
											getItem(position).getArtistName(), 
											getItem(position).getFormattedPrice(), 
											getItem(position).getReleaseImageUrl(), 
											getItem(position).getReleaseDate()
									).execute();
								} else {
				                	getItem(position).setBuySelected(true);
				        			wrapper.getPurchaseProgressBar().setVisibility(View.VISIBLE);
				        			
				        			Intent i = new Intent(mFragment.getActivity(), SDIShopPurchaseConfirmationActivity.class);
				        			i.putExtra("EXTRA_PURCHASE_ARTIST", getItem(position).getArtistName());
				        			i.putExtra("EXTRA_PURCHASE_FORMATTED_PRICE", getItem(position).getFormattedPrice());
				        			i.putExtra("EXTRA_PURCHASE_TITLE", getItem(position).getTitleOrName());
				        			i.putExtra("EXTRA_RELEASE_COVER_URL", getItem(position).getReleaseImageUrl());
				        			i.putExtra("EXTRA_RELEASE_PURCHASE_DATE", getItem(position).getReleaseDate());
				        			i.putExtra("EXTRA_RELEASE_SDIID", getItem(position).getSdiId());
				        			mFragment.startActivityForResult(i, 103);
								}
							}												
						} catch (NumberFormatException nex) {
							nex.printStackTrace();
						}
					} else {
		                // Users who are not logged in go to the login screen with request code
		                // 102, with the same purchase details plus the raw price and a title
		                // extra.
		                Intent i = new Intent(mActivity, SDILogin.class);
		                i.putExtra("MY_MUSIC_EXTRA", false);
		                i.putExtra("EXTRA_PURCHASE_ARTIST", getItem(position).getArtistName());
	        			i.putExtra("EXTRA_PURCHASE_FORMATTED_PRICE", getItem(position).getFormattedPrice());
	        			i.putExtra("EXTRA_PURCHASE_PRICE", getItem(position).getPrice());
	        			i.putExtra("EXTRA_PURCHASE_TITLE", getItem(position).getTitleOrName());
	        			i.putExtra("EXTRA_RELEASE_COVER_URL", getItem(position).getReleaseImageUrl());
	        			i.putExtra("EXTRA_RELEASE_PURCHASE_DATE", getItem(position).getReleaseDate());
	        			i.putExtra("EXTRA_RELEASE_SDIID", getItem(position).getSdiId());
	        			i.putExtra("EXTRA_TITLE", getItem(position).getTitleOrName());
		                mFragment.startActivityForResult(i, 102);
					} // End else isUserLoggedIn
				}
			});
			
			// The spinner follows the item's buy flag; INVISIBLE rather than GONE keeps its space
			// in the layout so the row does not shift.
			if (getItem(position).isBuySelected()) {
				wrapper.getPurchaseProgressBar().setVisibility(View.VISIBLE);
			}  else {
				wrapper.getPurchaseProgressBar().setVisibility(View.INVISIBLE);
			}
			
			// A row click goes to the fragment's inner listener built for this position; this is
			// the cast that needs the fragment type.
			row.setOnClickListener(((SDIShopSearchReleaseListFragment) this.mFragment).new OnReleaseItemClickListener(position));
			
		} else { // Not a release search result, so no price
			// Other types hide the buy area and drop the click listener, so a row recycled from a
			// type 1 item does not keep its old listener.
			wrapper.getBuyLinearLayout().setVisibility(View.GONE);
			row.setOnClickListener(null);
			row.setClickable(false);
		}
		return(row);
	}
	
	public String getSearchType() {
		return mSearchType;
	}
	
	/**
	 * Fetches one release's details and, when the response reports ok, stores the formatted and
	 * raw prices on the item; failures leave the item unchanged.
	 */
	private void fetchPriceForRelease(final int position) {
		
		// The item is captured once, so the result is written to this object even if the list
		// changes before the response arrives.
		final SDISearchResultItem item = getItem(position);
		
		// The no-argument Handler binds to the looper of the calling thread, which here is the
		// main thread running getView; handleMessage therefore runs where notifyDataSetChanged may
		// be called.
		final Handler handler = new Handler() {
        	
            @Override
            public void handleMessage(Message message) {
                // Either value may be null when its tag was missing from the response.
                item.setFormattedPrice(((Prices)message.obj).getFormattedPrice());
                item.setPrice(((Prices)message.obj).getPrice());
                
                notifyDataSetChanged();
            }
        };
        
        Thread thread = new Thread() {
		    @Override public void run() {
		    	// The country code is read on the worker thread and appended without encoding,
		    	// only when it is non-null.
		    	String countryCode = SDIOauthHelper.getCountryCode(mActivity);
		    	
		    	try {
					final StringBuffer stringRequest = new StringBuffer();
					stringRequest.append("http://api.7digital.com/1.2/release/details");
					stringRequest.append("?releaseId=");
					// The release id and consumer key are URL-encoded as UTF-8;
					// UnsupportedEncodingException is caught below along with the network errors.
					stringRequest.append(URLEncoder.encode(String.valueOf(item.getReleaseSdiId()), "UTF-8"));
					stringRequest.append("&oauth_consumer_key=");
					stringRequest.append(URLEncoder.encode(mActivity.getString(R.string.oauth_consumer_key), "UTF-8"));
					
					if (countryCode != null) {
						stringRequest.append("&country=");
						stringRequest.append(countryCode);
					}
					
					HttpParams httpGetParams = new BasicHttpParams();
		    		// 30000 ms, i.e. 30 seconds, each for connecting and for waiting on socket
		    		// reads.
		    		HttpConnectionParams.setConnectionTimeout(httpGetParams, 30000);
		    		HttpConnectionParams.setSoTimeout(httpGetParams, 30000);
					HttpClient client = new DefaultHttpClient(httpGetParams);
					HttpGet method = new HttpGet(stringRequest.toString());
					// The request asks for gzip, but the stream is wrapped in GZIPInputStream only
					// when Content-Encoding says gzip (in any letter case), so plain responses are
					// read as they are.
					method.setHeader("Accept-Encoding", "gzip");
					method.setHeader("User-Agent", SDIHelper.getUserAgentString(mActivity));
		    		HttpResponse response = client.execute(method);
					InputStream instream = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					final String xmlResponse = SDIHelper.covertInputStreamToString(instream);
					
					// The response is not parsed as XML, only searched as text; a message is sent
					// only when the text status="ok" appears, so any other response changes
					// nothing.
					if (xmlResponse.contains("status=\"ok\"")) {
						final Prices prices = new Prices();
						
						if (xmlResponse.contains("<formattedPrice>") && xmlResponse.contains("</formattedPrice>")) {
							// The text between the first opening tag and the first closing tag is
							// taken, e.g. "<formattedPrice>$7.99</formattedPrice>" gives "$7.99";
							// Html.fromHtml turns entities into characters.
							prices.setFormattedPrice(Html.fromHtml(xmlResponse.substring(xmlResponse.indexOf("<formattedPrice>") + "<formattedPrice>".length(), xmlResponse.indexOf("</formattedPrice>"))).toString());
						}
						if (xmlResponse.contains("<value>") && xmlResponse.contains("</value>")) {
							// The first value element anywhere in the response is taken as the raw
							// price, e.g. "<value>7.99</value>" gives "7.99".
							prices.setPrice(xmlResponse.substring(xmlResponse.indexOf("<value>") + "<value>".length(), xmlResponse.indexOf("</value>")));
						}
						final Message message = handler.obtainMessage(0, prices);
						handler.sendMessage(message);
					}
				} catch (final HttpHostConnectException e) {
					e.printStackTrace();
				} catch (final SocketTimeoutException e) {
					e.printStackTrace();
				} catch (final UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (final ClientProtocolException e) {
					e.printStackTrace();
				} catch (final IOException e) {
					e.printStackTrace();
				}
		    }
		};
		
		thread.start();
	}
	
	/**
	 * Replaces the contents with items in order; with ArrayAdapter's default notify-on-change
	 * setting, clear and each add notify observers, and an empty list leaves the adapter empty.
	 */
	public void setData(List<SDISearchResultItem> items) {
		clear();
		
		for(SDISearchResultItem item: items) {
			add(item);
		}
	}

}
