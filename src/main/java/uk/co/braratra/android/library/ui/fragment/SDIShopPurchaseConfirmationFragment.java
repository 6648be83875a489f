/*
 * Shows a confirmation screen for buying a whole release or a single track, and starts that
 * purchase. The details come from the host activity's intent extras. onActivityCreated shows the
 * title, artist, price and cover, and builds one SDIBasket that the purchase task gets. It also
 * starts two chained background tasks for the card digits: the first reads the local database, and
 * the second reads it again after refreshing cards from the shop. Ticking the voucher checkbox
 * opens the voucher activity for a result, which may update the basket and price or finish the
 * screen. A receiver registered on the application context finishes the host when a
 * completed-purchase broadcast arrives, and onDestroy unregisters it.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.shop.SDIPurchaseReleaseAsyncTask;
import uk.co.braratra.android.library.shop.SDIPurchaseTrackAsyncTask;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopApplyVoucherActivity;

public class SDIShopPurchaseConfirmationFragment extends Fragment {
	
	
	/**
	 * Set in onActivityCreated and read later by the click handlers, the receiver,
	 * onActivityResult and onDestroy.
	 */
	private FragmentActivity mFragmentActivity;
	
	private TextView mTitleTextView;
	private TextView mPriceTextView;
	private TextView mArtistTextView;
	private TextView mCreditCardTextView;
	
	private ImageView mReleaseCoverImageView; 
	private Button mCompletePurchaseButton;
	private CheckBox mIHaveAVoucherCheckBox;
	private String title = null;
	private String trackVersion = null;
	private String artist = null;
	private String price = null;
	private String formattedPrice = null;
	private String releaseCoverUrl = null;
	private String releaseDate = null;
	/**
	 * -1 means no id was passed; a trackSdiId of -1 also makes the confirm button buy the release
	 * instead of a track.
	 */
	private long trackSdiId = -1;
	private long releaseSdiId = -1;
	
	/**
	 * Built once per onActivityCreated; onActivityResult writes voucher basket ids into this same
	 * object, so a later confirm click sends them.
	 */
	private SDIBasket basket = null;
	/**
	 * Stays null until registerCompletedPurchaseReceiver runs; the null check there keeps it from
	 * being registered twice.
	 */
	private BroadcastReceiver completedPurchaseReceiver = null;
	
	private SDIDbHelper mDbHelper;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragmentActivity = getActivity();
		registerCompletedPurchaseReceiver();
		mDbHelper = SDIApplication.getApplication().getDbHelper();

		mCompletePurchaseButton = (Button)SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.complete_purchase_button);
		mTitleTextView = (TextView)(SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.title_textview));
		mPriceTextView = (TextView)(SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.purchase_price_textview));
		mArtistTextView = (TextView)(SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.artist_textview));
		mCreditCardTextView = (TextView)(SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.card_textview));
		mReleaseCoverImageView = (ImageView)(SDIShopPurchaseConfirmationFragment.this.getView().findViewById(R.id.release_cover_imageview));
		// Looked up in the activity's view hierarchy rather than the fragment's own view.
		mIHaveAVoucherCheckBox = (CheckBox)mFragmentActivity.findViewById(R.id.i_have_a_voucher_checkbox);
		
		// With no intent or no extras, the fields keep their defaults: ids of -1 and null strings.
		if(mFragmentActivity.getIntent() != null && mFragmentActivity.getIntent().getExtras() != null) {

			releaseSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_RELEASE_SDIID", -1);
			trackSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_TRACK_SDIID", -1);
			title = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TITLE");
			trackVersion = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TRACKVERSION");
			artist = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_ARTIST");
			price = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_PRICE");
			formattedPrice = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_FORMATTED_PRICE");
			releaseCoverUrl = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_COVER_URL");
			releaseDate = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_PURCHASE_DATE");
		}

		// The display uses the preformatted price, while the raw price is only stored in the
		// basket.
		mPriceTextView.setText(formattedPrice);
		mArtistTextView.setText(Html.fromHtml(artist));
		mTitleTextView.setText(Html.fromHtml(title));
		
		// Returns at once; the card text is filled in later on the main thread by the task chain.
		getCreditCardInfo();
		
		if (releaseCoverUrl != null) {
			// The size is worked out from 80 dips, and the URL is rewritten to ask for that size
			// before the loader shows it, keyed by the release id.
			int imageSizeInPixels = SDICoverHelper.getImageSizeDips(1, 80.0F);
			releaseCoverUrl = SDICoverHelper.getUrlSwappedForImageSize(releaseCoverUrl, imageSizeInPixels);
			SDIApplication.getApplication().getImageLoader().displayImage(releaseCoverUrl, mReleaseCoverImageView, releaseSdiId, 0, imageSizeInPixels, 1);
		}
		
		basket = new SDIBasket();		

		basket.setFragment(this);
		basket.setReleaseSdiId(releaseSdiId);
		basket.setTrackSdiId(trackSdiId);
		basket.setTitle(title);
		basket.setReleaseDate(releaseDate);
		basket.setPrice(price);
		basket.setFormattedPrice(formattedPrice);

		// Logs a Flurry event and then opens the voucher screen; the checkbox state is settled
		// later in onActivityResult.
		mIHaveAVoucherCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Map<String, String> flurryEventParameters = new HashMap<String, String>();
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(releaseSdiId));
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", title);
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artist);
				// Only a real track id is logged; a release purchase leaves the key out.
				if(-1 != trackSdiId) {
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TRACK_ID", String.valueOf(trackSdiId));
				}
				// The country code comes from default shared preferences, and is the empty string
				// when it was never set.
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
				FlurryAgent.onEvent("FLURRY_EVENT_CODE_I_HAVE_A_VOUCHER_CLICKED", flurryEventParameters);
				
				Intent i = new Intent(mFragmentActivity, SDIShopApplyVoucherActivity.class);
				// Copies every extra of the launching intent, so the voucher screen gets the same
				// ids, title and price as this one.
				i.putExtras(mFragmentActivity.getIntent());
				// Request code 106 is the one onActivityResult matches.
				startActivityForResult(i, 106);
			}

		});

		mCompletePurchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// launch async task to complete the purchase
				final Map<String, String> flurryEventParameters = new HashMap<String, String>();
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(releaseSdiId));
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", title);
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artist);
				if(-1 != trackSdiId) {
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TRACK_ID", String.valueOf(trackSdiId));
				}
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
				FlurryAgent.onEvent("FLURRY_EVENT_CODE_CONFIRM_PURCHASE_CLICKED", flurryEventParameters);
				// Both tasks get the same basket, which holds any voucher basket ids already
				// applied.
				if(-1 == trackSdiId) {
					// Purchase Release
					new SDIPurchaseReleaseAsyncTask(basket).execute();
					
				} else {
					new SDIPurchaseTrackAsyncTask(basket).execute();
				}
			}

		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_purchase_confirmation_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		if (completedPurchaseReceiver != null) {
			SDIApplication.getApplication().getApplicationContext().unregisterReceiver(completedPurchaseReceiver);
		}

		// Runs on every destroy, including after the receiver finishes the host, and returns
		// result -12 with the original intent.
		mFragmentActivity.setResult(-12,
				mFragmentActivity.getIntent());
		super.onDestroy();
	}

	private void registerCompletedPurchaseReceiver(){
		if (completedPurchaseReceiver == null) {
			completedPurchaseReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					// Either completion action finishes the host; the filter below admits only
					// these two.
					if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_RELEASE_PURCHASE")) {
						mFragmentActivity.finish();
					} else if (action.equals("uk.co.braratra.android.library.shop.COMPLETED_TRACK_PURCHASE")) {
						mFragmentActivity.finish();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_RELEASE_PURCHASE");
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_TRACK_PURCHASE");
			// Registered on the application context, which outlives this fragment, so onDestroy
			// must unregister it or it keeps the fragment referenced.
			SDIApplication.getApplication().getApplicationContext().registerReceiver(completedPurchaseReceiver, iFilter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the voucher screen's result is handled here.
		if (requestCode == 106) {
			// For -15 the checkbox stays ticked and data must not be null. If
			// EXTRA_AMOUNT_DUE_IS_ZERO is true, the host just finishes. Otherwise the basket ids
			// are taken from data and the shown price is replaced.
			if (resultCode == -15) {
				mIHaveAVoucherCheckBox.setChecked(true);
				final boolean amountDueIsZero = data.getBooleanExtra("EXTRA_AMOUNT_DUE_IS_ZERO", false);
				if (amountDueIsZero) {
					mFragmentActivity.finish();
				}
				else {
					basket.setBasketId(data.getStringExtra("EXTRA_BASKETID"));
					basket.setBasketItemId(data.getStringExtra("EXTRA_BASKETITEMID"));
					
					mPriceTextView.setText(data.getStringExtra("EXTRA_PURCHASE_FORMATTED_PRICE"));
				}
			}
			// -16 unticks the box; any other result code leaves whatever state the click toggled
			// it to.
			if (resultCode == -16) {
				mIHaveAVoucherCheckBox.setChecked(false);
			}
		}
		
	}

	private void getCreditCardInfo() {
		new GetCreditCardInfoAsyncTask().execute();
	}

	/**
	 * Reads the most recent card on a background thread, then shows it masked on the main thread.
	 * For example, "1234" shows as "xxxx-xxxx-xxxx-1234".
	 */
	class GetCreditCardInfoAsyncTask extends AsyncTask<Void, Void, Integer> {
		String lastFourDigits = "";
		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName("GetCreditCardInfoAsyncTask");
			lastFourDigits = SDICreditCard.getMostRecentCardNumber(mDbHelper.getReadableDatabase());
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mCreditCardTextView.setText("xxxx-xxxx-xxxx-" + lastFourDigits);
			// Started only after the local value is shown, so the stored card appears at once and
			// is replaced after the shop refresh.
			new GetCreditCardInfoAsyncTask2().execute();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Same display as the first task, but it first fetches the user's cards from the shop into the
	 * database, a blocking call kept off the main thread.
	 */
	class GetCreditCardInfoAsyncTask2 extends AsyncTask<Void, Void, Integer> {
		String lastFourDigits = "";
		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName("GetCreditCardInfoAsyncTask2");
			SDIShopHelper.fetchUserCardsFromShop(SDIApplication.getApplication().getApplicationContext());				
			// Reread after the fetch so that any card the shop just returned is picked up.
			lastFourDigits = SDICreditCard.getMostRecentCardNumber(mDbHelper.getReadableDatabase());
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mCreditCardTextView.setText("xxxx-xxxx-xxxx-" + lastFourDigits);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
