/*
 * Loads the track list of one release from a remote catalogue API in the background and shows it
 * in a shop list view. onPreExecute clears the adapter and broadcasts a start action.
 * doInBackground builds the request URL, fetches the XML (which may be gzipped) and parses it into
 * mResults, marking tracks found in the local locker or the download queue. onPostExecute runs on
 * the UI thread and hands the items to the list view and adapter, broadcasts the finished action
 * with the adapter count, and resizes the view. The result integer is 0 on success or a string
 * resource id for an error message.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.meldavia.android.util.JSAArrayUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.player.SDIPlayerHelper;
import uk.co.braratra.android.library.server.SDITrackListItem;
import uk.co.braratra.android.library.ui.custom.SDIShopItemTracksListView;
import uk.co.braratra.android.library.ui.helper.SDIShopReleaseTrackListAdapter;

public class SDIRetrieveReleaseTracksAsyncTask extends AsyncTask<Void, Void, Integer> {

	/**
	 * Catalogue id of the release to fetch; -1 makes doInBackground skip the request and return 0.
	 */
	private long mReleaseSdiId;
	private Context mContext;
	private SDIShopReleaseTrackListAdapter mAdapter;
	private SDIShopItemTracksListView mListView;
	/**
	 * Set to the disc number of each track as it is parsed, so after parsing it holds the last
	 * track's disc; onPostExecute compares it with the literal "1".
	 */
	private String maxDiscNumber = "1";
	/**
	 * Starts true and is cleared by unmarshallTracks as soon as one track is not found in the
	 * locker; with no tracks it stays true.
	 */
	private boolean mFullyPurchased = true;
	/**
	 * Filled from the locker copy of the release when one exists; otherwise left as false and 0.
	 */
	private boolean mDownloaded = false;
	private long mReleaseId;
	private String mReleaseArtistName;
	/**
	 * Catalogue id of the track to mark as selected in the results.
	 */
	private long selectedTrackSdiId;
	
	/**
	 * Broadcast actions sent from onPreExecute and onPostExecute; the finished intent carries the
	 * adapter item count under EXTRA_TRACK_COUNT.
	 */
	public static final String LOAD_TRACKS_ACTION_STARTED = "uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_STARTED";
	public static final String LOAD_TRACKS_ACTION_FINISHED = "uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_FINISHED";
	public static final String EXTRA_TRACK_COUNT = "EXTRA_TRACK_COUNT";

	public SDIRetrieveReleaseTracksAsyncTask(long releaseId, Context context, SDIShopReleaseTrackListAdapter adapter, SDIShopItemTracksListView listView, String artistName, long selectedTrackSDIId) {
		mContext = context;
		mAdapter = adapter;
		mReleaseSdiId = releaseId;
		mListView = listView;
		mReleaseArtistName = artistName;
		selectedTrackSdiId = selectedTrackSDIId;
	}

	/**
	 * Filled on the background thread by unmarshallTracks and read in onPostExecute, after
	 * doInBackground has returned.
	 */
	private List<SDITrackListItem> mResults = new ArrayList<SDITrackListItem>();

	@Override
	protected Integer doInBackground(Void... params) {
		Thread.currentThread().setName("SDIRetrieveReleaseTracksAsyncTask");
		// 0 means success; any other value is a string resource id.
		int errorResId = 0;
		if (-1 != mReleaseSdiId) {
			String countryCode = SDIOauthHelper.getCountryCode(mContext);
			HttpResponse response;
			try
			{
				StringBuffer url = new StringBuffer();
				url.append("http://api.7digital.com/1.2/release/tracks");
				url.append("?releaseid=").append(URLEncoder.encode(String.valueOf(mReleaseSdiId),"UTF-8"));
				url.append("&oauth_consumer_key=").append(URLEncoder.encode(mContext.getString(R.string.oauth_consumer_key),"UTF-8"));
				// The country parameter is left out when no country code is known.
				if (null != countryCode) {
					url.append("&country=").append(countryCode);
				}
				// Asks for up to 200 tracks in one page; no further pages are requested.
				url.append("&pageSize=").append(URLEncoder.encode(String.valueOf(200),"UTF-8"));
				HttpParams httpParams = new BasicHttpParams();
				// 30-second connect and read timeouts; a read timeout surfaces as
				// SocketTimeoutException.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);
				HttpClient client = new DefaultHttpClient(httpParams);
				HttpGet getMethod = new HttpGet(url.toString());
				// The server may then gzip the body; the Content-Encoding check below wraps the
				// stream only when it did.
				getMethod.setHeader("Accept-Encoding", "gzip");
				getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mContext));
				response = client.execute(getMethod);
				InputStream instream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String xmlResponse = SDIHelper.covertInputStreamToString(instream);
				// Parsing runs here on the background thread, so the list and flags are complete
				// before onPostExecute reads them.
				errorResId = populateReleaseTracks(xmlResponse);
			} catch(SocketTimeoutException e) {
				errorResId = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// Encoding and protocol failures leave errorResId at 0, so onPostExecute proceeds
				// as on success with whatever mResults holds.
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				errorResId = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			} 
		}
		return errorResId;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Only a zero result updates the list; the finished broadcast and the resize below run
		// either way.
		if (result == 0) {
			if("1" != maxDiscNumber)
			{
				// The helper inserts extra disc rows when the parsed disc number is not the
				// literal "1".
				mResults=SDIHelper.addDiscNumberShamTracks(mResults,maxDiscNumber);	
			}
			mListView.setListItems(Collections.synchronizedList(mResults));
			// The adapter gets a clone made by JSAArrayUtil, while the list view keeps a
			// synchronized wrapper around the list itself.
			mAdapter.setData(JSAArrayUtil.clone(mResults, true));
			mAdapter.notifyDataSetChanged();
			
		}
		Intent si = new Intent(LOAD_TRACKS_ACTION_FINISHED);
		// On an error result the adapter was never refilled, so the count is that of the adapter
		// as cleared in onPreExecute.
		si.putExtra(EXTRA_TRACK_COUNT,mAdapter.getCount());
		SDIApplication.getApplication().sendBroadcast(si);
		if (mListView instanceof SDIShopItemTracksListView)
		{
			// Sets an explicit height from the view's own estimate and requestLayout applies it;
			// updateRelease passes the purchase and download state gathered while parsing.
			mListView.getLayoutParams().height = mListView.getUnspecifiedHeightEstimate();
			mListView.requestLayout();
			mListView.updateRelease(mFullyPurchased,mReleaseId,mDownloaded);
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground, so old rows are gone while loading.
		mAdapter.clear();
		Intent si = new Intent(LOAD_TRACKS_ACTION_STARTED);
		SDIApplication.getApplication().sendBroadcast(si);
		super.onPreExecute();
	}


	/**
	 * Parses the XML response into mResults and the release flags and returns 0 or an error string
	 * resource id. Text before the XML declaration is dropped; a response with no declaration
	 * returns 0 with nothing parsed.
	 */
	private int populateReleaseTracks(String result) {
		int errorResId = 0;
		if (-1 != result.indexOf("<?xml")) {
			String mReturnString = result.substring(result.indexOf("<?xml"));
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations so no external entities get resolved
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// Fallback for parsers that reject the disallow-doctype feature.
					factory.setExpandEntityReferences(false);
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(new ByteArrayInputStream(mReturnString.getBytes()));
				//check for OK status
				Node response = doc.getDocumentElement();
				// A root status other than "ok" becomes a connectivity error; a missing status
				// attribute throws and ends in the generic catch with 0.
				if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
					errorResId = R.string.connectivity_lost_try_again;
				}
				if (0 == errorResId) {
					//get all the tracks
					NodeList nl = doc.getDocumentElement().getElementsByTagName("tracks");
					// With no tracks element the method falls through to return 0 and mResults
					// stays empty.
					if (null != nl && nl.getLength() > 0) {
						for (int i = 0; i < nl.getLength(); i++) {
							Node n = (Node) nl.item(i);
							if (n.getNodeType() == Node.ELEMENT_NODE) {
								if (n.getNodeName().equals("tracks")) {
									unmarshallTracks(n);
								}
							}
							//see if the release is in the locker
							SDIRelease lockerRelease = SDIRelease.getBySdiIdAndType(mReleaseSdiId, 0);
							if (null != lockerRelease) {
								mDownloaded = (1 == lockerRelease.getIsDownloadedFlag()) ? true : false; 
								mReleaseId = lockerRelease.get_id();
							}

						}
						return errorResId;
					}
				}
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				errorResId = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (ArrayStoreException e)
			{
				// An ArrayStoreException is reported as a connectivity error.
				errorResId = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			} catch (Exception e) {
				// Any other exception, including a missing status attribute, leaves the current
				// errorResId.
				e.printStackTrace();
			}
		}
		return errorResId;
	}


	/**
	 * Turns each track child of a tracks element into a list item, merges locker and
	 * download-queue state into it, and appends it to mResults in document order.
	 */
	private void unmarshallTracks(Node node)
	{
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = (Node) nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("track")) {
					SDITrackListItem tli = unmarshallTrack(n);
					// see if the track is already in the locker
					SDITrack track = SDITrack.getBySdiIdAndType(tli.getSdiId(), 0);
					if (null != track) {
						tli.setInLocker(true);
						tli.setId(track.get_id());
						tli.setReleaseId(track.getReleaseId());
						// A positive download date marks the track downloaded; only locker tracks
						// without one are checked against the download queue.
						if (track.getDownloadDate() > 0) {
							tli.setDownloaded(true);
							tli.setDownloadDate(track.getDownloadDate());
						} else {
							// see if it is in the download queue
							SDIDownloadTrack dt = SDIDownloadTrack.getDownloadTrackForSdiId(tli.getSdiId());
							if (null != dt) {
								tli.setInDownloadQueue(true);
							}
						}
					} else {
						mFullyPurchased = false;
					}
					// Marks the item whose id matches the selectedTrackSdiId given to the
					// constructor.
					if (tli.getSdiId() == selectedTrackSdiId)
					{
						tli.setSelected(true);
					}
					mResults.add(tli);

				}

			}
		}
		
	}


	/**
	 * Builds one list item from a track element. A missing id attribute gives -1, each recognised
	 * child sets one field, and other children are ignored.
	 */
	public SDITrackListItem unmarshallTrack(Node node) {

		SDITrackListItem t = new SDITrackListItem();
		if (node.hasAttributes()) {
			t.setSdiId(Long.valueOf(unmarshallAttribute(node, "id", "-1")));
		}

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = (Node) nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("title")) {
					if (null != t.getTitle() && 0 != t.getTitle().length()) {
						// A second title element is put in front of the first, joined by a space.
						t.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()) + " " + t.getTitle());
					} else {
						t.setTitle(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
					}
				} else if (n.getNodeName().equals("artist")) {
					t.setArtistSdiId(Long.valueOf(unmarshallAttribute(n, "id", "-1")));
					NodeList artistNodes = n.getChildNodes();
					for (int j = 0; j < artistNodes.getLength(); j++) {
						Node an = (Node) artistNodes.item(j);
						if (an.getNodeName().equals("name")) {
							t.setTrackArist(SDIXMLHelper.getTagValue((Element) an, an.getNodeName()));
							// A track artist name different from the release artist name flags the
							// item as having multiple artists.
							if (!t.getTrackArist().equals(mReleaseArtistName)) {
								t.setHasMultipleArtists(true);
							}
						}
					}
				} else if (n.getNodeName().equals("version")) {
					t.setVersion(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				} else if (n.getNodeName().equals("duration")) {
					String duration = null;
					try {
						// A non-numeric duration is skipped and the field left unset; a valid one
						// is shown in parentheses.
						duration = SDIPlayerHelper.formatDurationToHoursMinutesSeconds(Integer.valueOf(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()))); 
					} catch (NumberFormatException e) {}
					if (null != duration) {
						StringBuffer durationText = new StringBuffer("(");
						durationText.append(duration);
						durationText.append(")");
						t.setDuration(durationText.toString());
					}
				} else if (n.getNodeName().equals("price")) {
					unmarshallPrice(n, t);
				} else if (n.getNodeName().equals("trackNumber")) {
					String rawTrackNumber = SDIXMLHelper.getTagValue((Element) n, n.getNodeName());
					StringBuffer trackNumber = new StringBuffer();
					// Worked cases: "5" gives "05." on disc 1, "12" gives "12." on disc 1, "203"
					// gives "03." on disc 2, and "105" stays "105." on disc 1 because it starts
					// with 1.
					if (rawTrackNumber.length() < 2) {
						trackNumber.append("0");
					}
					if (2 < rawTrackNumber.length() && !rawTrackNumber.startsWith("1")) {
						trackNumber.append(rawTrackNumber.substring(1));
						t.setDiscNumber(rawTrackNumber.substring(0, 1));
					} else {
						trackNumber.append(rawTrackNumber);
						t.setDiscNumber("1");
					}
					// Overwritten for every track, so it ends as the disc of the last trackNumber
					// parsed.
					maxDiscNumber = t.getDiscNumber();
					trackNumber.append(".");
					t.setTrackNumber(trackNumber.toString());
				}
			}
		}

		return t;
	}

	/** unmarshall the <code>price</code> element**/
	public void unmarshallPrice(Node node, SDITrackListItem t)
	{
		// Copies the formattedPrice and value children onto the item as text; other children are
		// ignored.
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = (Node) nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("formattedPrice")) {
					if (null != t) {
						t.setFormattedPrice(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
					}
				} else if (n.getNodeName().equals("value")) {
					if (null != t) {
						t.setPrice(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
					}
				} 
			}
		}
	}


	/**
	 * Returns the attribute text, or the default when the attribute is absent; the node must have
	 * an attribute map, as element nodes do.
	 */
	private String unmarshallAttribute(Node node, String name, String defaultValue) {
		Node n = node.getAttributes().getNamedItem(name);
		return null != n ? n.getNodeValue() : defaultValue;
	}

}
