/*
 * Shows one shop release on a large screen: its cover, title, version, artist, label, release date
 * and price, a buy button, its track list and a play-all or download-all button. The release comes
 * from the host activity's intent or from setRelease. onActivityCreated binds the views, registers
 * a receiver on the application context for player, download and track-loading broadcasts, and
 * then calls updateViews to fill everything. When the price or artist is missing,
 * RetrieveReleaseInformation fetches the release details as XML in the background, parses them
 * with the unmarshall methods and copies the values back into the release before refreshing. Each
 * broadcast re-runs updateDownloadPlayAllButton, which picks one of five button states and swaps
 * the click handler to match.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIAnimationHelper;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.server.SDITrackListItem;
import uk.co.braratra.android.library.server.SDIXMLRelease;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.shop.SDIFetchCreditCardsAsyncTask;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDILogin;
import uk.co.braratra.android.library.ui.SDIShopArtistXLargeActivity;
import uk.co.braratra.android.library.ui.SDIShopPurchaseConfirmationActivity;
import uk.co.braratra.android.library.ui.custom.SDIShopItemTracksListView;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueAllSongsForDownloadFromReleaseAsyncTask;

public class SDIShopHomeReleaseFragment extends Fragment {

	private ScrollView mScrollView;
	private TextView mReleaseTitleTextView;
	private TextView mReleaseVersionTextView;
	private TextView mArtistNameTextView;
	private TextView mLabelNameTextView;
	private TextView mReleaseDateTextView;
	private ImageView mCoverImageView;
	private Button mBuyButton;
	private TextView mPriceTextView;
	private SDIShopItemTracksListView mTracksList;
	/**
	 * The release being shown; it is read from the intent key "sdirelease" or replaced through
	 * setRelease, and RetrieveReleaseInformation fills its missing fields in place.
	 */
	private SDIShopItem release = null;
	private ImageView mBuyAllProgressBarImageView;
	private ImageView mPlayOrDownloadAllProgressImageView;
	private ImageView mPlayOrDownloadAllImageView;
	private ProgressBar mLoadingTracksProgressBar;
	private String mCoverUrl;
	private SDIPlayerService mPlayerService;

	// Broadcast Receiver
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Only read as a guard in updatePriceViews, together with mGettingReleaseInfo, before a
	 * details request is started.
	 */
	private boolean fetchedPriceInfo = false;
	private TextView mByTextView;
	/**
	 * Set at the end of onActivityCreated; updateViews does nothing until then, so a release set
	 * earlier is only stored and is drawn later.
	 */
	private boolean mViewsInitialised;

	/**
	 * Set partway through onActivityCreated; setRelease only calls updateViews once this is true.
	 */
	private boolean mHasInitialised = false;
	/**
	 * Track to highlight in the list; it keeps -1 unless the intent's release supplies an id, and
	 * it is handed to every track list initialise call, including retries.
	 */
	private long mSelectedTrackSdiId = -1;
	/**
	 * True from onPreExecute to the end of onPostExecute of RetrieveReleaseInformation, so at most
	 * one details request runs at a time.
	 */
	private boolean mGettingReleaseInfo = false;

	/**
	 * States of the play/download-all button; updateDownloadPlayAllButton picks one and the
	 * matching changeStateOfPlayAllButtonTo method applies it.
	 */
	private static final int UNKNOWN = 0;
	private static final int PLAY = 1;
	private static final int STOP = 2;
	private static final int DOWNLOAD = 3;
	private static final int DOWNLOADING = 4;
	private int mPlayOrDownloadButtonState;



	/**
	 * Because the instance is retained, the fields still hold the previous view's track list and
	 * cover; their receiver and image binding are released here before the new layout is inflated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mTracksList != null) {
			mTracksList.unregisterBroadcastReceiver();
		}
		if(mCoverImageView != null) {
			SDIApplication.getApplication().getImageLoader().clearImageView(mCoverImageView);
		}
		
		return inflater.inflate(R.layout.shop_home_release_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Retains the fragment across configuration changes, so fields such as release,
		// mPlayerService and mBroadcastReceiver carry over to the next onActivityCreated.
		setRetainInstance(true);
		
		mScrollView = (ScrollView) getView().findViewById(R.id.scrollview);
		mReleaseTitleTextView = (TextView) getView().findViewById(R.id.release_title_textview);
		mReleaseVersionTextView = (TextView) getView().findViewById(R.id.release_version_textview);
		mByTextView = (TextView) getView().findViewById(R.id.by_textview);
		// Stays hidden until updateViews sees a non-empty artist name.
		mByTextView.setVisibility(View.INVISIBLE);

		mArtistNameTextView = (TextView) getView().findViewById(R.id.artist_name_textview);
		mPriceTextView = (TextView) getView().findViewById(R.id.release_price_textview);
		mReleaseDateTextView = (TextView) getView().findViewById(R.id.release_date_textview);
		mLabelNameTextView =	(TextView) getView().findViewById(R.id.label_textview);

		mCoverImageView = (ImageView) getView().findViewById(R.id.cover_imageview);
		mBuyButton = (Button) getView().findViewById(R.id.buy_all_button);
		mBuyAllProgressBarImageView = (ImageView) getView().findViewById(R.id.buy_progress);
		mPlayOrDownloadAllProgressImageView = (ImageView) getView().findViewById(R.id.play_all_progress_imageview);
		mPlayOrDownloadAllImageView = (ImageView) getView().findViewById(R.id.play_all_imageview);
		mPlayOrDownloadAllProgressImageView.setBackgroundResource(R.anim.progress_large_white);
		// Hidden until updateDownloadPlayAllButton decides which state to show.
		mPlayOrDownloadAllImageView.setVisibility(View.INVISIBLE);

		
		// Tracks views
		mTracksList = (SDIShopItemTracksListView) getView().findViewById(R.id.release_tracks_list);
		mLoadingTracksProgressBar = (ProgressBar) getView().findViewById(R.id.loading_tracks_progressbar);
		
		// Setup image view sizes to avoid unnecessary scaling
		mHasInitialised = true;
		
		// Example: 1280 wide by 800 high is landscape, so the cover is capped at 800 by 800; in
		// portrait 800 by 1280 it is again capped at 800, so the cover is square and limited by
		// the shorter side.
		int deviceWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int deviceHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		
		boolean isLandscape = (deviceWidth > deviceHeight) ? true : false;
		
		mCoverImageView.setMaxWidth(isLandscape ? deviceHeight : deviceWidth);
		mCoverImageView.setMaxHeight(isLandscape ? deviceHeight : deviceWidth);

		// Each call reads the release again from the activity's intent, which replaces any release
		// that setRelease stored earlier.
		release = (SDIShopItem) getActivity().getIntent().getSerializableExtra("sdirelease");
		
		if(release != null) {
			mSelectedTrackSdiId = release.getTrackSdiId();
		}
		
		// A card fetch started before the view was re-created gets its dialog shown again on the
		// new view.
		if(mTracksList.getFetchCreditCardsAsyncTask() != null && mTracksList.getFetchCreditCardsAsyncTask().isRunning()) {
			mTracksList.getFetchCreditCardsAsyncTask().showDialog();
		}
		
		// Only registers the first time; later calls keep the existing receiver.
		registerBroadcastReceiver();
		
		if(mPlayerService == null) {
			mPlayerService = SDIApplication.getApplication().getPlayerService();
		}

		mViewsInitialised = true;
		
		updateViews();
	}



	/**
	 * The receiver is registered on the application context, so it outlives the view and must be
	 * unregistered here; the cover is cleared from the image loader before being recycled.
	 */
	@Override
	public void onDestroy() {
		if(mCoverImageView != null) {
			SDIApplication.getApplication().getImageLoader().clearImageView(mCoverImageView);
		}
		
		if(mBroadcastReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
		}
		
		if(mTracksList != null) {
			mTracksList.unregisterBroadcastReceiver();
		}

		super.onDestroy();
		
		SDICoverHelper.recycleImage(mCoverImageView);
		System.gc();
	}



	/**
	 * Dismisses the card fetch dialog while its view goes away; onActivityCreated shows it again
	 * if the task is still running.
	 */
	@Override
	public void onDestroyView() {
		if(mTracksList.getFetchCreditCardsAsyncTask() != null && mTracksList.getFetchCreditCardsAsyncTask().isRunning()) {
			mTracksList.getFetchCreditCardsAsyncTask().dismissDialog();
		}
		
		super.onDestroyView();
	}



	/**
	 * Brings the track list in line with the player after the fragment was hidden; when nothing
	 * plays, setTrackFinished gets 0 instead of a track id and the play-all button is recomputed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(mPlayerService != null) {
			if(mPlayerService.isPlaying()) {
				if(mPlayerService.getCurrentTrackItem() != null) {
					mTracksList.setTrackPlaying(mPlayerService.getCurrentTrackItem().getTrackSdiId());
				}
			} else {
				mTracksList.setTrackFinished(0);
				updateDownloadPlayAllButton();
			}
		}
	}



	/**
	 * SDIShopHelper handles the results of the login and purchase screens started with request
	 * codes 102 and 103; when it returns true, every buy spinner is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean hideBuyProgresses = SDIShopHelper.shopOnActivityResult(requestCode, resultCode, data, this);

		if(hideBuyProgresses) {
			hideBuyProgresses();
		}
	}
	
	/**
	 * Clears the release buy spinner and the buy selection on every track row, then redraws the
	 * rows if the list has an adapter.
	 */
	private void hideBuyProgresses() {
		hideBuyProgress();

		for(SDITrackListItem item : mTracksList.getListItems()) {
			item.setBuySelected(false);
		}

		if(mTracksList.getListAdapter() != null) {
			mTracksList.getListAdapter().notifyDataSetChanged();
		}
	}

	private void hideBuyProgress() {
		mBuyButton.setBackgroundResource(R.drawable.shop_button);
		mBuyAllProgressBarImageView.setVisibility(View.GONE);
		mBuyAllProgressBarImageView.setAnimation(null);
	}



	private void showBuyProgress() {
		mBuyButton.setBackgroundResource(R.drawable.shop_button_pressed_bg);
		mBuyAllProgressBarImageView.setVisibility(View.VISIBLE);
		mBuyAllProgressBarImageView.startAnimation(SDIAnimationHelper.getSpiningWheelAnimation(SDIApplication.getApplication().getApplicationContext(), R.anim.progress_small_white));
	}
	
	public SDIShopItem getRelease() {
		return release;
	}

	/**
	 * A non-null release redraws the views at once after initialisation; before that it is only
	 * stored.
	 */
	public void setRelease(SDIShopItem release) {
		this.release = release;

		if(release != null && mHasInitialised) {
			updateViews();
		}
	}
	
	/**
	 * The receiver routes player, download and track-loading broadcasts to the track list and to
	 * the play-all button.
	 */
	private void registerBroadcastReceiver() {
		if(mBroadcastReceiver == null) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Both ids default to -1 when the broadcast does not carry them.
					long trackSdiId = intent.getLongExtra("uk.co.braratra.android.library.service.EXTRA_TRACK_SDIID", -1);
					long releaseSdiId = intent.getLongExtra("uk.co.braratra.android.library.service.EXTRA_RELEASE_SDIID", -1);

					if(action != null) {
						if(action.equals("uk.co.braratra.android.library.service.BROADCAST_START_PREPARE")) {
							mTracksList.setTrackLoading(trackSdiId);

							// Only preparing a track from this release changes the play-all
							// button; the other player actions refresh it for any release.
							if(releaseSdiId == release.getReleaseSdiId()) {
								updateDownloadPlayAllButton();
							}

						} else if(action.equals("uk.co.braratra.android.library.service.BROADCAST_START_PLAY")) {
							mTracksList.setTrackPlaying(trackSdiId);
							updateDownloadPlayAllButton();


						} else if(action.equals("uk.co.braratra.android.library.service.BROADCAST_PAUSE_PLAY")) {
							mTracksList.setTrackPaused(trackSdiId);
							updateDownloadPlayAllButton();


						} else if(action.equals("uk.co.braratra.android.library.service.BROADCAST_FINISH_PLAY")) {
							mTracksList.setTrackFinished(trackSdiId);
							updateDownloadPlayAllButton();


						} else if(action.equals("uk.co.braratra.android.library.ui.custom.UPDATE_TRACK_ACTION_FINISHED")) {
							updateDownloadPlayAllButton();
						} else if(action.equals("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED")) {
							updateDownloadPlayAllButton();
						} else if(action.equals("uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_FINISHED")) {
							if(mLoadingTracksProgressBar != null) {
								mLoadingTracksProgressBar.setVisibility(View.GONE);
							}

							// A missing count defaults to -1, so both a missing extra and zero
							// tracks show the error layout with a retry button.
							int trackCount = intent.getIntExtra("EXTRA_TRACK_COUNT", -1);
							if(trackCount <= 0) {
								populateEmptyLayout(R.string.network_error_please_reconnect_and_try_again);
							}
						} else if(action.equals("uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_STARTED")) {
							if(mLoadingTracksProgressBar != null) {
								mLoadingTracksProgressBar.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			};

			IntentFilter iFilter = new IntentFilter("uk.co.braratra.android.library.service.BROADCAST_START_PREPARE");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_START_PLAY");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_PAUSE_PLAY");
			iFilter.addAction("uk.co.braratra.android.library.service.BROADCAST_FINISH_PLAY");
			iFilter.addAction("uk.co.braratra.android.library.ui.custom.UPDATE_TRACK_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.service.DOWNLOAD_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_FINISHED");
			iFilter.addAction("uk.co.braratra.android.library.ui.helper.asynctask.LOAD_TRACKS_ACTION_STARTED");
			
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mBroadcastReceiver, iFilter);
		}
	}
	
	/**
	 * With no formatted price the buy button is hidden and a details request is started, unless
	 * one is already running; onPostExecute calls updateViews again once a price arrives.
	 */
	private void updatePriceViews() {
		if(release.getFormattedPrice() == null || release.getFormattedPrice().length() == 0) {
			mBuyButton.setVisibility(View.GONE);
			hideBuyProgress();

			if(!fetchedPriceInfo && !mGettingReleaseInfo) {
				new RetrieveReleaseInformation().execute();
			}
		} else {
			mPriceTextView.setText(release.getFormattedPrice());
			mBuyButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Derives the button state from the track list. Example: one locker track downloaded and
	 * another in the locker but neither downloaded nor queued gives PLAY in the first loop, and
	 * the second loop then overrides it with DOWNLOAD.
	 */
	public void updateDownloadPlayAllButton() {
		mPlayOrDownloadButtonState = UNKNOWN;

		// An empty or missing track list leaves the state UNKNOWN, which hides the button.
		if(mTracksList.getListItems() != null && mTracksList.getListItems().size() > 0) {
			// At least set to play
			mPlayOrDownloadButtonState = PLAY;
			// The first downloaded locker track ends the loop with PLAY; locker tracks in the
			// download queue seen before it set DOWNLOADING.
			for(SDITrackListItem item  : mTracksList.getListItems()) {
				if(item.isInLocker()) {
					if(item.isDownloaded()) {
						mPlayOrDownloadButtonState = PLAY;
						break;
					} else if(item.isInDownloadQueue()) {
						mPlayOrDownloadButtonState = DOWNLOADING;
					}
				}
			}
			
			// Any locker track that is neither downloaded nor queued makes the state DOWNLOAD,
			// whatever the first loop chose.
			for(SDITrackListItem item : mTracksList.getListItems()) {
				if(item.isInLocker() && !item.isDownloaded() && !item.isInDownloadQueue()) {
					mPlayOrDownloadButtonState = DOWNLOAD;
				}
			}

			// PLAY becomes STOP only if the player's current track is one of this list's tracks;
			// STOP is therefore reached only with a non-null mPlayerService, which
			// changeStateOfPlayAllButtonToStop relies on.
			if(PLAY == mPlayOrDownloadButtonState && mPlayerService != null && mPlayerService.isPlaying()) {
				if(mPlayerService.getCurrentTrackItem() != null) {
					Long currentTrackInPlayer = mPlayerService.getCurrentTrackItem().getTrackSdiId();

					for(SDITrackListItem item : mTracksList.getListItems()) {
						if(currentTrackInPlayer == item.getSdiId()) {
							mPlayOrDownloadButtonState = STOP;
							
							if(mTracksList.getListAdapter() != null) {
								mTracksList.setTrackPlaying(currentTrackInPlayer);
								mTracksList.getListAdapter().notifyDataSetChanged();
							}
							
							break;
						} else {
							mPlayOrDownloadButtonState = PLAY;
						}
					}
				} else {
					mPlayOrDownloadButtonState = PLAY;
				}
			}
		}

		switch(mPlayOrDownloadButtonState) {
		case UNKNOWN:
			changeStateOfPlayAllButtonToUnknown();
			break;
		case PLAY:
			changeStateOfPlayAllButtonToPlay();
			break;
		case STOP:
			changeStateOfPlayAllButtonToStop();
			break;
		case DOWNLOAD:
			changeStateOfPlayAllButtonToDownload();
			break;
		case DOWNLOADING:
			changeStateOfPlayAllButtonToDownloading();
			break;
		}
	}
	
	/**
	 * The scroll is posted so it runs after pending layout; the view is made visible 100 ms later,
	 * so it appears only after the posted scroll has had its turn on the queue.
	 */
	public void scrollToPosition(final int y) {
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.scrollTo(0, y);
			}
		});

		mScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollView.setVisibility(View.VISIBLE);
			}
		}, 100);
	}
	
	/**
	 * Does nothing before the fragment is added and its views are bound. It fills the price first,
	 * hands the release to the track list once, and initialises the list only while it has no
	 * context. If the artist name is missing it starts a details request instead of filling the
	 * text fields.
	 */
	private void updateViews() {
		if(isAdded() && mViewsInitialised) {
			updatePriceViews();

			if(mTracksList.getRelease() == null) {
				mTracksList.setRelease(getRelease());	
			}
			
			if(mTracksList.getApplicationContext() == null) {
				mTracksList.initialise(SDIApplication.getApplication().getApplicationContext(), this, mSelectedTrackSdiId);
			}

			// While mGettingReleaseInfo is still true, a nested call from onPostExecute does not
			// start a second request.
			if(release.getArtistName() == null) {
				if(!mGettingReleaseInfo) {
					new RetrieveReleaseInformation().execute();
				}
			} else {
				mReleaseTitleTextView.setText(release.getReleaseTitle());
				
				if(release.getReleaseVersion() != null && release.getReleaseVersion().trim().length() != 0) {
					mReleaseVersionTextView.setText("(" + release.getReleaseVersion().trim() + ")");
					mReleaseVersionTextView.setVisibility(View.VISIBLE);
				} else {
					mReleaseVersionTextView.setVisibility(View.GONE);
				}
				
	            // The artist name is underlined and opens the artist screen with the artist's name
	            // and id.
	            SpannableString content = new SpannableString(release.getArtistName());
	            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				mArtistNameTextView.setText(content);

				if(release.getArtistName().length() > 0) {
					mByTextView.setVisibility(View.VISIBLE);
				}
				mPriceTextView.setText(release.getFormattedPrice());
				mArtistNameTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIShopArtistXLargeActivity.class);
						i.putExtra("ARTIST_NAME_EXTRA", release.getArtistName());
						i.putExtra("ARTIST_SDIID_EXTRA", release.getArtistSdiId());
						startActivity(i);
					}
				});

				// The buy click logs an analytics event and shows the spinner. A logged-out user
				// goes to SDILogin with request 102; a logged-in user with no valid stored cards
				// starts the card fetch task; otherwise the purchase confirmation opens with
				// request 103.
				mBuyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Flurry
						String FLURRY_EVENT_PARAMETER_RELEASE_ID = "FLURRY_EVENT_PARAMETER_RELEASE_ID";
						String FLURRY_EVENT_PARAMETER_TITLE = "FLURRY_EVENT_PARAMETER_TITLE";
						String FLURRY_EVENT_PARAMETER_ARTIST = "FLURRY_EVENT_PARAMETER_ARTIST";
						String FLURRY_EVENT_PARAMETER_COUNTRY_CODE = "FLURRY_EVENT_PARAMETER_COUNTRY_CODE";

						Map<String, String> flurryEventParameters = new HashMap<String, String>();
						flurryEventParameters.put(FLURRY_EVENT_PARAMETER_RELEASE_ID, String.valueOf(release.getReleaseSdiId()));
						flurryEventParameters.put(FLURRY_EVENT_PARAMETER_TITLE, release.getReleaseTitle());
						flurryEventParameters.put(FLURRY_EVENT_PARAMETER_ARTIST, release.getArtistName());
						// The country setting falls back to an empty string when it is not stored.
						flurryEventParameters.put(FLURRY_EVENT_PARAMETER_COUNTRY_CODE, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("COUNTRY_SETTING", ""));
						FlurryAgent.onEvent("FLURRY_EVENT_CODE_RELEASE_VIEW_RELEASE_BUY_CLICKED", flurryEventParameters);

						showBuyProgress();

						if(SDIShopHelper.isUserLoggedIn(SDIApplication.getApplication().getApplicationContext())) {
							int numberOfCards = SDIShopHelper.getNumberOfValidCardsFromDatabase(SDIApplication.getApplication().getApplicationContext());
							
							if(numberOfCards == 0) {
								new SDIFetchCreditCardsAsyncTask(SDIShopHomeReleaseFragment.this, release.getReleaseSdiId(), null, release.getReleaseTitle(), null ,release.getArtistName(), release.getFormattedPrice(), release.getReleaseImageUrl(), release.getReleaseDate()).execute();
							} else {
								Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIShopPurchaseConfirmationActivity.class);
								i.putExtra("EXTRA_PURCHASE_ARTIST", release.getArtistName());
								i.putExtra("EXTRA_PURCHASE_FORMATTED_PRICE", release.getFormattedPrice());
								i.putExtra("EXTRA_PURCHASE_TITLE", release.getReleaseTitle());
								i.putExtra("EXTRA_RELEASE_COVER_URL", release.getReleaseImageUrl());
								i.putExtra("EXTRA_RELEASE_PURCHASE_DATE", release.getReleaseDate());
								i.putExtra("EXTRA_RELEASE_SDIID", release.getReleaseSdiId());

								startActivityForResult(i, 103);
							}
						} else {
							Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDILogin.class);
							i.putExtra("EXTRA_PURCHASE_ARTIST", release.getArtistName());
							i.putExtra("EXTRA_PURCHASE_FORMATTED_PRICE", release.getFormattedPrice());
							i.putExtra("EXTRA_PURCHASE_PRICE", release.getPrice());
							i.putExtra("EXTRA_PURCHASE_TITLE", release.getReleaseTitle());
							i.putExtra("EXTRA_RELEASE_COVER_URL", release.getReleaseImageUrl());
							i.putExtra("EXTRA_RELEASE_PURCHASE_DATE", release.getReleaseDate());
							i.putExtra("EXTRA_RELEASE_SDIID", release.getReleaseSdiId());
							i.putExtra("MY_MUSIC_EXTRA", false);

							startActivityForResult(i, 102);
						}
					}
				});
				
			}


			// Produces text such as the localised "on" followed by a space and the label; an empty
			// or missing label hides the view.
			if(release.getLabel() == null || release.getLabel().length() == 0) {
				mLabelNameTextView.setVisibility(View.GONE);
			} else {
				String onText = getString(R.string.on);
				String label = release.getLabel();
				mLabelNameTextView.setText(onText + " " + label);
			}


			// No cover is requested while the image URL is null; onPostExecute may fill it in from
			// the fetched details.
			if(release.getReleaseImageUrl() != null) {
				fetchImage();
			}
			
			if(release.getReleaseDate() == null || release.getReleaseDate().length() == 0) {
				mReleaseDateTextView.setVisibility(View.GONE);
			} else {
				// The date string must begin with a four-digit year, a month at positions 5 and 6
				// and a day at 8 and 9; the month is reduced by one because Calendar months count
				// from zero, so a month field of 03 becomes index 2.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, Integer.valueOf(release.getReleaseDate().substring(0,4)));
				cal.set(Calendar.MONTH, Integer.valueOf(release.getReleaseDate().substring(5,7)) - 1);
				cal.set(Calendar.DATE,  Integer.valueOf(release.getReleaseDate().substring(8,10)));

				String releasedText = getString(R.string.released);

				// Formatted with the device's short date format for the application context.
				String formattedDate = DateFormat.getDateFormat(SDIApplication.getApplication().getApplicationContext()).format(cal.getTime());
				mReleaseDateTextView.setText(releasedText + " " + formattedDate);
				
				// A future release date labels the button as a preorder and hides the play-all
				// views.
				if(SDIShopHelper.isReleaseDateInFuture(release.getReleaseDate())) {
					mBuyButton.setText(R.string.preorder);	
				} else {
					mBuyButton.setText(R.string.buy);	
				}

				if(SDIShopHelper.isReleaseDateInFuture(release.getReleaseDate())) {
					mPlayOrDownloadAllImageView.setVisibility(View.GONE);
					mPlayOrDownloadAllProgressImageView.setVisibility(View.GONE);
					mPlayOrDownloadAllProgressImageView.setAnimation(null);	
				}
			}
			
			updateDownloadPlayAllButton();
		}
	}
	
	/**
	 * Swaps the track list for the error layout with the given message; retry shows the list and
	 * its spinner again and re-initialises the list with the same selected track.
	 */
	private void populateEmptyLayout(int result) {
		final LinearLayout mErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_layout);
		mTracksList.setVisibility(View.GONE);
		mErrorLayout.setVisibility(View.VISIBLE);

		final TextView errorTextView = (TextView) getView().findViewById(R.id.error_textview);
		final Button retryButton = (Button) getView().findViewById(R.id.retry_button);

		errorTextView.setText(result);
		errorTextView.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTracksList.setVisibility(View.VISIBLE);
				mLoadingTracksProgressBar.setVisibility(View.VISIBLE);
				mErrorLayout.setVisibility(View.GONE);

				mTracksList.initialise(SDIApplication.getApplication().getApplicationContext(), SDIShopHomeReleaseFragment.this, mSelectedTrackSdiId);

				errorTextView.setVisibility(View.INVISIBLE);
				retryButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Picks a cover size from the screen height: above 550 px or at most 200 px keeps 800, 351 to
	 * 550 gives 550, and 201 to 350 gives 350. Example: 480 px high requests 550, 1280 px high
	 * requests 800.
	 */
	private void fetchImage() {
		int imageViewSize = 800;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		
		if(height <= 550 && height > 350) {
			imageViewSize = 550;
		} else if(height <= 350 && height > 200) {
			imageViewSize = 350;
		}
		
		// The same size is used to rewrite the image URL and to tell the loader the target size,
		// and the release id goes with it to the loader.
		mCoverUrl = SDICoverHelper.getUrlSwappedForImageSize(release.getReleaseImageUrl(), imageViewSize);
		SDIImageLoader asyncImageLoader = SDIApplication.getApplication().getImageLoader();
		asyncImageLoader.displayImage(mCoverUrl, mCoverImageView, release.getReleaseSdiId(), 0, imageViewSize, 1);
	}

	/**
	 * The id attribute defaults to "-1" when it is absent. Price goes into r, while the release
	 * date and, through unmarshallArtist, the artist id, name and image URL are written straight
	 * onto the fragment's release. When called from doInBackground this happens on the background
	 * thread. Elements other than price, releaseDate and artist are skipped.
	 */
	public SDIXMLRelease unmarshallRelease(Node releaseNode, SDIXMLRelease r) {
		NodeList nodes;
		Node n;

		// Fetch attributes
		if(releaseNode.hasAttributes()) {
			r.setSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(releaseNode, "id", "-1")));
		}

		// Checks to see if the DOM node has children
		if(releaseNode.hasChildNodes()) {
			nodes = releaseNode.getChildNodes();

			for(int i = 0; i < nodes.getLength(); i++ ) {
				n = nodes.item(i);

				if(n.getNodeType() == Node.ELEMENT_NODE) {

					if(n.getNodeName().equals("price")){
						unmarshallPrice(n, r);

					} else if(n.getNodeName().equals("releaseDate")) {
						release.setReleaseDate(SDIXMLHelper.getTagValue((Element)n, n.getNodeName()));
						
					} else if(n.getNodeName().equals("artist")) {
						unmarshallArtist(n, r);
						
					} 
				}
			}
		}

		return r;
	}

	/**
	 * Reads formattedPrice and value child elements into r as strings; a null r skips both, and
	 * other elements are ignored.
	 */
	public void unmarshallPrice(Node priceNode, SDIXMLRelease r) {
		NodeList nodes;
		Node n;

		// Checks to see if the DOM node has children
		if(priceNode.hasChildNodes()){
			nodes = priceNode.getChildNodes();

			for(int i = 0; i < nodes.getLength(); i++ ) {
				n = nodes.item(i);

				if(n.getNodeType() == Node.ELEMENT_NODE) {

					if(n.getNodeName().equals("formattedPrice")) {
						if(r != null) { r.setFormattedPrice(SDIXMLHelper.getTagValue((Element)n, n.getNodeName())); }

					} else if(n.getNodeName().equals("value")) {
						if(r != null) { r.setPrice(SDIXMLHelper.getTagValue((Element)n, n.getNodeName())); }

					}
				}
			}
		}
	}

	/**
	 * The artist id attribute defaults to "-1"; the appearsAs and image children become the
	 * release's artist name and artist image URL.
	 */
	private void unmarshallArtist(Node artistNode, SDIXMLRelease r) {
		NodeList nodes;
		Node n;
		// Fetch attributes
		if(artistNode.hasAttributes()) {
			release.setArtistSdiId(Long.valueOf(SDIXMLHelper.unmarshallAttribute(artistNode, "id", "-1")));
		}
		
		// Checks to see if the DOM node has children
		if(artistNode.hasChildNodes()){ 
			nodes = artistNode.getChildNodes();

			for(int i = 0; i < nodes.getLength(); i++ ) {
				n = nodes.item(i);

				if(n.getNodeType() == Node.ELEMENT_NODE) {

					if(n.getNodeName().equals("appearsAs")) {
						release.setArtistName(SDIXMLHelper.getTagValue((Element)n, "appearsAs"));

					} else if(n.getNodeName().equals("image")) {
						String artistImageUrl = SDIXMLHelper.getTagValue((Element)n, "image");
						release.setArtistImageUrl(artistImageUrl);

					}
				}
			}
		}
	}

	/**
	 * Shows the play button and sets its click to build a play queue from the adapter's rows. Rows
	 * with an empty track number, and locker tracks that are not downloaded, are left out. Rows
	 * with id -1 are queued as remote tracks with a preview URL. The player service is started
	 * only if at least one row was queued; otherwise the click only changes the button's
	 * background.
	 */
	private void changeStateOfPlayAllButtonToPlay() {
		// Update play/download button
		mPlayOrDownloadAllProgressImageView.setVisibility(View.GONE);
		mPlayOrDownloadAllProgressImageView.setAnimation(null);
		mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.release_play_all_button);
		mPlayOrDownloadAllImageView.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = PLAY;

		mPlayOrDownloadAllImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.release_stop_button);

				if(mTracksList.getAdapter() == null || mTracksList.getAdapter().getCount() == 0) {
				} else {
					ArrayList<SDIPlayQueueItem> items = new ArrayList<SDIPlayQueueItem>();

					for(int i = 0; i < mTracksList.getAdapter().getCount(); i++) {
						SDITrackListItem item = (SDITrackListItem) (mTracksList.getAdapter().getItem(i));

						if(item.getTrackNumber().length() > 0) {
							// 1 = remote track (no local id), 0 = local track
							int type = (-1 == item.getId()) ? 1 : 0;
							boolean shouldQueue = true;

							// If the track is in the user's locker, but it is not downloaded then do not attempt to queue it for playback
							if(item.isInLocker() && !item.isDownloaded()) {
								shouldQueue = false;
							}

							if(shouldQueue) {
								SDIPlayQueueItem pqi = new SDIPlayQueueItem(
										item.getId(), 
										item.getSdiId(), 
										0, 
										item.getReleaseId(), 
										item.getTitle(), 
										item.getVersion(), 
										release.getArtistName(), 
										item.getDownloadDate(), 
										release.getReleaseSdiId(), 
										release.getReleaseTitle(), 
										type, 
										release.getReleaseImageUrl(),
										item.getArtistSdiId(),
										release.getShareUrl());

								if(type == 1) {
									// Only remote tracks get a preview URL; local tracks are
									// queued with their local id.
									pqi.setTrackUrl(SDIShopHelper.getPreviewUrl(getActivity(), item.getSdiId()));
								}

								pqi.setShareUrl(release.getShareUrl());

								items.add(pqi);
							}
						}
					}

					if(items.size() != 0) {
						Intent intent = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class);
						intent.setAction("uk.co.braratra.android.library.service.PLAY_REMOTE_TRACKS");
						intent.putExtra("uk.co.braratra.android.library.service.EXTRA_REMOTE_PLAY_QUEUE_ITEMS", items);

						SDIApplication.getApplication().getApplicationContext().startService(intent);
					}
				}
			}
		});
	}

	/**
	 * Reached only when updateDownloadPlayAllButton found a non-null player playing one of this
	 * list's tracks, so mPlayerService is not null here; the click sends STOP_PLAYER to the
	 * service.
	 */
	private void changeStateOfPlayAllButtonToStop() {
		// Update play/download button
		mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.release_stop_button);
		mPlayOrDownloadAllImageView.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = STOP;


		if(mPlayerService.isPlaying() && mPlayerService.getCurrentTrackItem() != null ) {
			if(mTracksList.getListAdapter() != null) {
				mTracksList.setTrackPlaying(mPlayerService.getCurrentTrackItem().getTrackSdiId());
				mTracksList.getListAdapter().notifyDataSetChanged();	
			}
		}

		mPlayOrDownloadAllImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayOrDownloadAllProgressImageView.setVisibility(View.INVISIBLE);
				mPlayOrDownloadAllProgressImageView.setAnimation(null);
				mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.release_play_all_button);

				Intent stopIntent = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIPlayerService.class);
				stopIntent.setAction("uk.co.braratra.android.library.service.STOP_PLAYER");
				SDIApplication.getApplication().getApplicationContext().startService(stopIntent);
			}
		});
	}

	/**
	 * A click queues every track of the release for download in a background task, keyed by
	 * getReleaseId rather than the shop id.
	 */
	private void changeStateOfPlayAllButtonToDownload() {
		// Update play/download button
		mPlayOrDownloadAllProgressImageView.setVisibility(View.GONE);
		mPlayOrDownloadAllProgressImageView.setAnimation(null);
		mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.download_button);
		mPlayOrDownloadAllImageView.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = DOWNLOAD;

		mPlayOrDownloadAllImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.download_button_pressed);

				SDIQueueAllSongsForDownloadFromReleaseAsyncTask downloadAllSongsFromReleaseAsyncTask = new SDIQueueAllSongsForDownloadFromReleaseAsyncTask(release.getReleaseId(), getActivity());
				downloadAllSongsFromReleaseAsyncTask.execute();
			}
		});
	}

	/**
	 * Downloads are already queued, so the click handler is removed and taps do nothing.
	 */
	private void changeStateOfPlayAllButtonToDownloading() {
		// Update play/download button
		mPlayOrDownloadAllImageView.setBackgroundResource(R.drawable.download_button_pressed);
		mPlayOrDownloadAllImageView.setVisibility(View.VISIBLE);
		mPlayOrDownloadButtonState = DOWNLOADING;

		mPlayOrDownloadAllImageView.setOnClickListener(null);
	}

	/**
	 * Hides the button and spinner and removes the click handler while there are no tracks to act
	 * on.
	 */
	private void changeStateOfPlayAllButtonToUnknown() {
		// Update play/download button
		mPlayOrDownloadAllProgressImageView.setVisibility(View.INVISIBLE);
		mPlayOrDownloadAllProgressImageView.setAnimation(null);
		mPlayOrDownloadAllImageView.setVisibility(View.INVISIBLE);
		mPlayOrDownloadButtonState = UNKNOWN;

		mPlayOrDownloadAllImageView.setOnClickListener(null);
	}

	/**
	 * Fetches release details for the shown release. The background step returns 0 on success or a
	 * string resource id to toast. The parsed values sit in r and are only copied onto the release
	 * in onPostExecute, on the UI thread.
	 */
	class RetrieveReleaseInformation extends AsyncTask<Void, Void, Integer> {

		SDIXMLRelease r = new SDIXMLRelease();

		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName("RetrieveReleaseInformation");
			int errorResId = 0;

			// A release id of -1 skips the request and returns 0, so onPostExecute runs with an
			// empty r.
			if(-1 != release.getReleaseSdiId()) {
				
				SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SDIApplication.getApplication().getApplicationContext());
				// The shop id comes from preferences, with a fixed default when none is stored.
				String shopId = mSharedPreferences.getString("shop_id", "34");

				try {
					StringBuffer sb = new StringBuffer();
					sb.append("http://api.7digital.com/1.2/release/details");
					sb.append("?releaseid=");
					sb.append(URLEncoder.encode(String.valueOf(release.getReleaseSdiId()), "UTF-8"));
					
					if(shopId != null) {
						sb.append("&shopId=");
						sb.append(shopId);
					}
					
					sb.append("&oauth_consumer_key=");
					sb.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));

					HttpParams httpParams = new BasicHttpParams();
					// Both the connect and the read timeouts are 30000 ms; a read that runs over
					// ends in the SocketTimeoutException branch.
					HttpConnectionParams.setConnectionTimeout(httpParams, 30000); // 30 seconds
					HttpConnectionParams.setSoTimeout(httpParams, 30000); // 30 seconds
					HttpClient httpClient = new DefaultHttpClient(httpParams);
					HttpGet getMethod = new HttpGet(sb.toString());
					getMethod.setHeader("Accept-Encoding", "gzip");
					getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(getActivity()));
					HttpResponse response = httpClient.execute(getMethod);

					InputStream instream = response.getEntity().getContent();

					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// gzip is asked for in the request, but the stream is only unwrapped when the
					// response says it is gzip.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						instream = new GZIPInputStream(instream);
					}

					String xmlResponse = SDIHelper.covertInputStreamToString(instream);
					// Any bytes before the XML declaration are cut off; a response with no
					// declaration counts as a connectivity error.
					if(-1 != xmlResponse.indexOf("<?xml")) {
						xmlResponse = xmlResponse.substring(xmlResponse.indexOf("<?xml"));

						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = dbf.newDocumentBuilder();
						Document doc = builder.parse(new ByteArrayInputStream(xmlResponse.getBytes()));	

						NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
						String responseStatus = attributes.getNamedItem("status").getNodeValue();

						NodeList errorNodeList = doc.getElementsByTagName("error");

						// A status other than "ok" or "error" gives the connectivity message. With
						// status "error", only code 2002 maps to the release-not-available
						// message; other codes leave errorResId at 0, so parsing still goes ahead.
						if(!responseStatus.equals("ok")) {
							if(responseStatus.equals("error")) {
								if(errorNodeList.item(0) != null) {
									if(errorNodeList.item(0).getAttributes() != null) {
										if(errorNodeList.item(0).getAttributes().getNamedItem("code").getNodeValue().equals("2002")) {
											errorResId = R.string.error_2002_release_not_available;
										}
									}
								}
							} else {
								errorResId = R.string.connectivity_lost_try_again;
							}
						}

						if(errorResId == 0) {
							Element docEle = doc.getDocumentElement();
							NodeList nl = docEle.getElementsByTagName("release");

							// Every element named release anywhere under the root is parsed into
							// the same r, so later matches overwrite earlier ones.
							if(nl != null && nl.getLength() > 0) {
								for(int i = 0; i < nl.getLength(); i++) {
									Node n = nl.item(i);

									if(n.getNodeType() == Node.ELEMENT_NODE) {
										if(n.getNodeName().equals("release")) {
											unmarshallRelease(n, r);
										}
									}
								}
							}
						}
					} else {
						errorResId = R.string.connectivity_lost_try_again;
					}

				} catch(SocketTimeoutException e) {
					errorResId = R.string.connectivity_lost_try_again;
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					errorResId = R.string.connectivity_lost_try_again;
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (FactoryConfigurationError e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (Exception e) {
					errorResId = R.string.connectivity_lost_try_again;
					e.printStackTrace();
				}
			}
			
			return errorResId;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// A non-zero result is toasted as a string resource. On success each non-null value of
			// r replaces the release's value; the cover URL is only filled in when the release has
			// none.
			if(result != 0) {
				Toast.makeText(SDIApplication.getApplication().getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else {
				if(r.getFormattedPrice() != null) {
					release.setFormattedPrice(r.getFormattedPrice());
					// Redraws as soon as a price is known; mGettingReleaseInfo is still true here,
					// so this nested updateViews cannot start another request.
					updateViews();
				}
				
				if(r.getPrice() != null) {
					release.setPrice(r.getPrice());
				}
				
				if(r.getTitle() != null) {
					release.setReleaseTitle(r.getTitle());
				}
				
				if(release.getReleaseImageUrl() == null) {
					release.setReleaseImageUrl(r.getCoverUrl());
				}
				
				if(r.getReleaseDate() != null) {
					release.setReleaseDate(r.getReleaseDate());
				}
				if(r.getArtistName() != null) {
					release.setArtistName(r.getArtistName());
				}
				
				if(r.getVersion() != null) {
					release.setReleaseVersion(r.getVersion());
				}
			}

			// Cleared after every outcome, including errors, so a later updateViews may try again.
			mGettingReleaseInfo = false;
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground starts, so an updateViews call made right
			// after execute already sees a request running.
			mGettingReleaseInfo = true;
			super.onPreExecute();
		}
	}
}
