/*
 * Downloads one editorial list of shop releases on a background thread, parses the XML reply into
 * release objects and merges them into a list and adapter owned by the caller. onPreExecute shows
 * progress and clears the adapter. doInBackground checks the network, downloads the reply and
 * hands the text to populateEditorialReleases, which walks listItems, listItem, release, price and
 * artist elements into mParsedResults. onPostExecute copies those results into the caller's list,
 * then broadcasts either success or an error string resource id. A finished "new_releases" run
 * starts a second task for "featured_albums" that shares the same list and adapter.
 */
package uk.co.braratra.android.library.ui.helper.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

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
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.shop.SDIShopHelper;

/**
 * The Integer result is 0 when no error was reported, otherwise a string resource id for the
 * message to show. The caller's list mResults is written only in onPostExecute, on the UI thread;
 * parsing fills the separate mParsedResults instead.
 */
public class SDIFetchEditorialListAsyncTask extends AsyncTask<Void, Void, Integer> {

	private ArrayAdapter<SDIShopRelease> mAdapter;
	private List<SDIShopRelease> mResults;
	/**
	 * Stays null until the first listItem is parsed, so a run that parses nothing leaves the
	 * caller's list untouched.
	 */
	private List<SDIShopRelease> mParsedResults;
	private Activity mActivity;
	private Fragment mFragment;
	private String mEditorialKey;
	private ProgressBar mProgressBar;

	/**
	 * Both broadcasts carry EXTRA_EDITORIAL_KEY; the error one also carries
	 * EXTRA_EDITORIAL_FETCH_ERROR holding the resource id.
	 */
	public static final String BROADCAST_FINISH_FETCH_EDITORIAL_LIST = "uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FINISH_FETCH_EDITORIAL_LIST";
	public static final String BROADCAST_FETCH_EDITORIAL_LIST_ERROR = "uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FETCH_EDITORIAL_LIST_ERROR";

	/**
	 * adapter and progressBar may be null, since every use checks them; activity is used without a
	 * check and must not be null.
	 */
	public SDIFetchEditorialListAsyncTask(final String editorialKey, final Activity activity, final Fragment fragment, final List<SDIShopRelease> results, final ArrayAdapter<SDIShopRelease> adapter, final ProgressBar progressBar) {
		this.mFragment = fragment;
		this.mActivity = activity;
		this.mResults = results;
		this.mAdapter = adapter;
		this.mEditorialKey = editorialKey;
		this.mProgressBar = progressBar;
	}

	@Override
	protected Integer doInBackground(Void... params) {

		Thread.currentThread().setName(this.getClass().getName());

		// A nonzero value is a resource id describing the network problem and is returned straight
		// away, so onPostExecute sends the error broadcast.
		final int errorResId = SDIHelper.errorIfNetworkUnvailable(SDIApplication.getApplication().getApplicationContext());

		if (errorResId != 0) {
			return errorResId;
		}

		try {

			final String url = SDIShopHelper.getEditorialURLForKey(mEditorialKey, mActivity);

			// this params relate to how long we wait before completely timed out
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect timeout and the read timeout are in milliseconds, so 30000 means 30
			// seconds each.
			int timeoutConnection = 30000; // 30 secs, 1000 = 1sec
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient defaultHttpClient = new DefaultHttpClient(httpParameters);
			final HttpGet getMethod = new HttpGet(url);
			getMethod.setHeader("Accept-Encoding", "gzip");
			getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mActivity));

			final HttpResponse response = defaultHttpClient.execute(getMethod);
			InputStream instream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// gzip is only requested, so the stream is unwrapped only when the reply's
			// Content-Encoding header confirms it.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				instream = new GZIPInputStream(instream);
			}

			final String xmlResponse = SDIHelper.covertInputStreamToString(instream);
			return populateEditorialReleases(xmlResponse);
		} catch (SocketTimeoutException stoe) {
			stoe.printStackTrace();
			return R.string.connectivity_lost_try_again;
		} catch (UnsupportedEncodingException et) {
			et.printStackTrace();
		} catch (ClientProtocolException et1) {
			et1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return R.string.connectivity_lost_try_again;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(final Integer result) {
		// This copy runs even when the activity is finishing or an error was returned, so items
		// parsed before a failure still reach the list.
		if (mParsedResults != null) {
			mResults.clear();
			mResults.addAll(mParsedResults);
		}
		// UI updates and broadcasts are skipped once the activity is finishing.
		if(!mActivity.isFinishing()) {

			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}

			if (result != 0) {

				final Intent i = new Intent(BROADCAST_FETCH_EDITORIAL_LIST_ERROR);
				i.putExtra("EXTRA_EDITORIAL_KEY", mEditorialKey);
				i.putExtra("EXTRA_EDITORIAL_FETCH_ERROR", result);
				mActivity.sendBroadcast(i);

			} else {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}

				// once we've loaded new releases then go fetch featured albums
				if (mEditorialKey.equals("new_releases")) {
					// The chained task gets a null progress bar. Because its key is
					// "featured_albums", onPreExecute keeps the adapter's contents and its items
					// are placed at the front.
					new SDIFetchEditorialListAsyncTask("featured_albums", mActivity, mFragment, mResults, mAdapter, null).execute();
				}

				final Intent i = new Intent(BROADCAST_FINISH_FETCH_EDITORIAL_LIST);
				i.putExtra("EXTRA_EDITORIAL_KEY", mEditorialKey);
				mActivity.sendBroadcast(i);
			}
		}

		// hide AB refresh icon once the editorial response is received
		mActivity.setProgressBarIndeterminateVisibility(false);

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		if (mAdapter != null) {
			// FA should not be cleared as we rely on these to remain the top XX
			if (!mEditorialKey.equals("featured_albums")) {
				mAdapter.clear();
			}
		}

		// show AB refresh icon during editorial download
		mActivity.setProgressBarIndeterminateVisibility(true);

		super.onPreExecute();
	}

	/**
	 * Returns 0 or a string resource id. Any text before "<?xml" is dropped, so "junk<?xml..." is
	 * parsed from index 4. A reply with no XML declaration returns 0 without parsing.
	 */
	private int populateEditorialReleases(final String xmlResponse) {
		int errorResId = 0;

		if (-1 != xmlResponse.indexOf("<?xml")) {
			final String s = xmlResponse.substring(xmlResponse.indexOf("<?xml"));
			DocumentBuilderFactory factory;
			DocumentBuilder builder;

			try {
				factory = DocumentBuilderFactory.newInstance();
				// keep external entities out of the parse where the parser allows it
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException unsupported) {
					// parser does not support these features
				}
				builder = factory.newDocumentBuilder();
				// getBytes uses the platform's default charset to encode the text back into bytes
				// for the parser.
				final Document doc = builder.parse(new ByteArrayInputStream(s.getBytes()));

				// EBNF for a response
				// <response>
				//	-	<listItems>
				//	-- <listItem>
				//	---	<release>
				//	----- <title/>
				//	----- <releaseDate />
				//	----- <image />
				//	----- <type />
				//	---	</release>
				//	--	</listItem>
				//	- </listItems>
				// </response>

				final Node response = doc.getDocumentElement();
				// A root without a status attribute makes getNamedItem return null. The
				// NullPointerException this causes is caught by the final Exception clause, which
				// yields the same connectivity message.
				if (!response.getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
					return R.string.connectivity_lost_try_again;
				}

				NodeList nl;
				Node n;
				// getElementsByTagName returns every descendant named listItems, in document
				// order, so nested lists are found too.
				if ((errorResId == 0)
						&& ((nl = doc.getDocumentElement().getElementsByTagName("listItems")) != null)
						&& (nl.getLength() > 0)) {

					for (int i = 0; i < nl.getLength(); i++) {
						n = nl.item(i);
						if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("listItems")) {
							unmarshallListItems(n);
						}
					}
				}
			} catch (SAXException sae) {
				// error parsing the XML
				sae.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				errorResId = R.string.connectivity_lost_try_again;
			} catch (ParserConfigurationException pce) {
				pce.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			}
			catch (Exception e)
			{
				// Covers runtime failures during unmarshalling, such as Long.valueOf on a
				// non-numeric id. Items merged before the failure stay in mParsedResults and are
				// still copied by onPostExecute.
				e.printStackTrace();
				errorResId = R.string.connectivity_lost_try_again; // TODO: Need actual error message
			}
		}

		return errorResId;
	}



	/**
	 * The first listItem seeds mParsedResults with a copy of the current list, so new items merge
	 * with the existing ones. An item already present, by SDIShopRelease.equals, is removed before
	 * it is re-added, which prevents duplicates. Featured items go to index 0, so A, B, C parsed
	 * in that order end up as C, B, A ahead of the existing items.
	 */
	private void unmarshallListItems(final Node Result) {
		NodeList Nodes = Result.getChildNodes();

		for (int i = 0; i < Nodes.getLength(); i++)	{
			final Node n = Nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE &&	n.getNodeName().equals("listItem")) {
				final SDIShopRelease tli = unmarshallListItem(n);

				if (mParsedResults == null) {
					mParsedResults = new ArrayList<SDIShopRelease>(mResults);
				}

				if (mParsedResults.contains(tli))
				{
					mParsedResults.remove(tli);
				}

				if (mEditorialKey.equals("featured_albums")) {
					mParsedResults.add(0, tli);
				} else {
					mParsedResults.add(tli);
				}
			}
		}
	}

	/**
	 * The id is read only when the element has attributes, with "-1" passed as the fallback. If
	 * several release children exist, each overwrites the fields set by the one before.
	 */
	private SDIShopRelease unmarshallListItem(final Node Result) {
		final SDIShopRelease shopRelease = new SDIShopRelease();
		// <listItem id="1">
		if (Result.hasAttributes()) {
			shopRelease.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(Result, "id", "-1")));
		}

		final NodeList Nodes = Result.getChildNodes();

		for (int i = 0; i < Nodes.getLength(); i++)	{
			final Node n = Nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE &&	n.getNodeName().equals("release")) {
				unmarshallRelease(n, shopRelease);
			}

		}
		return shopRelease;
	}

	private void unmarshallRelease(final Node Result, final SDIShopRelease shopRelease)	{
		// <release id="1">
		final NodeList Nodes = Result.getChildNodes();

		for (int i = 0; i < Nodes.getLength(); i++)	{
			final Node n = Nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("title")) {
					shopRelease.setTitle(SDIXMLHelper.getTagValue((Element) n, "title"));
				}
				else if (n.getNodeName().equals("image")) {
					String coverUrl = SDIXMLHelper.getTagValue((Element) n, "image");
					// When the cover size for this density is 240, the larger image is requested
					// by rewriting the URL: "x_50.jpg" becomes "x_100.jpg". String.replace
					// rewrites every occurrence.
					if (SDICoverHelper.getCoverSize(SDIApplication.getApplication().getDisplayDensity()) == 240) {
						coverUrl = coverUrl.replace("_50.", "_100.");
					}
					shopRelease.setCoverUrl(coverUrl);
				}
				else if (n.getNodeName().equals("price")) {
					unmarshallPrice(n, shopRelease);
				}
				else if (n.getNodeName().equals("artist")) {
					unmarshallArtist(n, shopRelease, SDIApplication.getApplication().getDisplayDensity());
				}
				else if (n.getNodeName().equals("releaseDate")) {
					shopRelease.setReleaseDate(SDIXMLHelper.getTagValue((Element) n, "releaseDate"));
				}
				else if (n.getNodeName().equals("url")) {
					// The release's url element is stored as the share URL.
					shopRelease.setShareUrl(SDIXMLHelper.getTagValue((Element) n, n.getNodeName()));
				}
			}
		}
	}


	/**
	 * Fills the formatted price and the raw value from child elements; a null r makes the loop
	 * read nothing.
	 */
	public void unmarshallPrice (final Node Result, final SDIShopRelease r) {
		final NodeList Nodes = Result.getChildNodes();

		for (int i = 0; i < Nodes.getLength(); i++)	{
			final Node n = Nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("formattedPrice")) {
					if (r != null) {
						final String price = SDIXMLHelper.getTagValue((Element) n, "formattedPrice");
						r.setFormattedPrice(price);
					}
				} else if (n.getNodeName().equals("value")) {
					if (r != null){
						r.setPrice(SDIXMLHelper.getTagValue((Element) n, "value"));
					}
				}
			}
		}
	}


	/**
	 * Sets the artist id, name and image on r, using the same "-1" id fallback and the same
	 * 240-size image rewrite as the release cover. The density is passed in by the caller.
	 */
	private void unmarshallArtist(final Node Result, final SDIShopRelease r, final int mDisplayDensity)	{

		if (Result.hasAttributes()) {
			r.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(Result, "id", "-1")));
		}

		final NodeList Nodes = Result.getChildNodes();

		for (int i = 0; i < Nodes.getLength(); i++)	{
			final Node n = Nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("appearsAs")) {
					r.setArtistName(SDIXMLHelper.getTagValue((Element) n, "appearsAs"));
				}
				else if (n.getNodeName().equals("image")) {
					String artistImageUrl = SDIXMLHelper.getTagValue((Element) n, "image");
					if (SDICoverHelper.getCoverSize(mDisplayDensity) == 240) {
						artistImageUrl = artistImageUrl.replace("_50.", "_100.");
					}
					r.setArtistImageUrl(artistImageUrl);
				}
			}
		}
	}
}
