/*
 * Collects payment card details for a purchase, checks them locally, and posts them as an
 * OAuth-signed form request to a card-registration web service, or sends the user to a voucher
 * screen instead. onActivityCreated reads the purchase extras from the host activity's intent,
 * fills the summary views and spinners, seeds an SDIBasket and wires the two buttons. The voucher
 * path starts SDIShopApplyVoucherActivity with request code 106 and reacts either in
 * onActivityResult or through a local broadcast that finishes the activity. The card path
 * validates every field, including a Luhn checksum, then runs AddCreditCardAsyncTask, whose result
 * decides between an error toast and result code -10 followed by finish.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.SDIShopApplyVoucherActivity;

public class SDIShopVoucherOrAddCreditCardFragment extends Fragment {
	

	private Button mCompletePurchaseButton;
	private CheckBox mIHaveAVoucherCheckBox;
	
	/**
	 * Set in onActivityCreated and used by the listeners, the receiver and the background task, so
	 * none of them may run before that method.
	 */
	private FragmentActivity mFragmentActivity;
	
	/**
	 * Created in onPreExecute and dismissed both in onPostExecute and in onDestroy, so the dialog
	 * does not outlive the fragment's activity.
	 */
	private ProgressDialog addingCardProgressDialog = null;
	

	private String title = null;
	private String trackVersion = null;
	private String artist = null;
	private String price = null;
	private String formattedPrice = null;
	private String releaseCoverUrl = null;
    private String releaseDate = null;
	
	/**
	 * -1 is the default getLongExtra returns when the intent lacks the id; for the track id, -1
	 * also decides whether the voucher event carries a track parameter.
	 */
	long mReleaseSdiId=-1;
	long mTrackSdiId=-1;

	private TextView mTitleTextView;
	private TextView mPriceTextView;
	private TextView mArtistTextView;
	private ImageView mReleaseCoverImageView;

	private Spinner mCardTypeSpinner;
	private EditText mCardNumberEditText;
	private TextView mCardNumberErrorTextView;
	private EditText mCardNameEditText;
	private TextView mCardNameErrorTextView;
	private EditText mPostCodeEditText;
	private TextView mPostCodeErrorTextView;
	private Spinner mMonthSpinner;
	private Spinner mYearSpinner;
	private TextView mExpiryDateErrorTextView;
	private EditText mCardVerificationCodeEditText;
	private TextView mCVCErrorTextView;
	/**
	 * Built once the intent extras are read; its basket id and item id are filled in later only
	 * when the voucher screen returns result code -15.
	 */
	private SDIBasket basket = null;
	/**
	 * Registered once in onActivityCreated and unregistered in onDestroy; the null check in
	 * registerApplyVoucherReceiver keeps a second registration from happening.
	 */
	private BroadcastReceiver applyVoucherReceiver = null;
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		mFragmentActivity = getActivity();
        // Registering before the views are looked up is harmless, because the receiver only
        // touches mFragmentActivity and the checkbox when a broadcast arrives later.
        registerApplyVoucherReceiver();
        mIHaveAVoucherCheckBox = ((CheckBox) getView().findViewById(R.id.i_have_a_voucher_checkbox));
		mCompletePurchaseButton = (Button) getView().findViewById(R.id.complete_purchase_button);
		mTitleTextView = (TextView) getView().findViewById(R.id.title_textview);
		mPriceTextView = (TextView) getView().findViewById(R.id.purchase_price_textview);
		mArtistTextView = (TextView) getView().findViewById(R.id.artist_textview);
		mReleaseCoverImageView = (ImageView) getView().findViewById(R.id.release_cover_imageview);
		
		mCardTypeSpinner = (Spinner) getView().findViewById(R.id.card_type_spinner);
		mCardNumberEditText = (EditText) getView().findViewById(R.id.card_number_edittext);
		mCardNumberErrorTextView = (TextView) getView().findViewById(R.id.card_number_error_message_textview);
		mCardNameEditText = (EditText)getView().findViewById(R.id.card_holder_name_edittext);
		mCardNameErrorTextView = (TextView)getView().findViewById(R.id.card_holder_error_message_textview);
		mPostCodeEditText = (EditText)getView().findViewById(R.id.post_code_edittext);	
		mPostCodeErrorTextView = (TextView)getView().findViewById(R.id.post_code_error_message_textview);
		mMonthSpinner = (Spinner)getView().findViewById(R.id.expiry_month_spinner);	
		mYearSpinner = (Spinner)getView().findViewById(R.id.expiry_year_spinner);	
		mExpiryDateErrorTextView = (TextView) getView().findViewById(R.id.expiry_date_error_message_textview);
		mCardVerificationCodeEditText = (EditText)getView().findViewById(R.id.card_verification_code_edittext);	
		mCVCErrorTextView = (TextView) getView().findViewById(R.id.card_verification_error_message_textview);
		
		mReleaseSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_RELEASE_SDIID", -1);
		mTrackSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_TRACK_SDIID", -1);
		// The purchase details are read only when the intent has extras; otherwise title, artist
		// and the prices stay null.
		if(mFragmentActivity.getIntent()!=null&&mFragmentActivity.getIntent().getExtras() != null){

			mReleaseSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_RELEASE_SDIID",-1);
			mTrackSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_TRACK_SDIID",-1);
			title = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TITLE");
			trackVersion = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TRACKVERSION");
			artist = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_ARTIST");
			price = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_PRICE");
			formattedPrice =mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_FORMATTED_PRICE");
			releaseCoverUrl = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_COVER_URL");
            releaseDate = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_PURCHASE_DATE");
		}
		mPriceTextView.setText(formattedPrice);
		mArtistTextView.setText(Html.fromHtml(artist));
		mTitleTextView.setText(Html.fromHtml(title));
			

		// Card type labels come from a string-array resource, and the selected label is later sent
		// verbatim as the cardType parameter.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.card_types_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCardTypeSpinner.setAdapter(adapter);
		
		//Hide keyboard when post code focus is lost
		mPostCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only the loss of focus hides the soft keyboard; gaining focus is left to the
				// system.
				if (!hasFocus) {
				InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mPostCodeEditText.getWindowToken(), 0);
				}
				
			}
	        });
		
		// The month values are "01" to "12", so the expiry check can parse them with
		// Integer.valueOf and the request can append them straight after the year.
		ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(mFragmentActivity, android.R.layout.simple_spinner_item, getMonths());
		adapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMonthSpinner.setAdapter(adapterMonth);
		
		ArrayAdapter<String>adapterYear = new ArrayAdapter<String>(mFragmentActivity, android.R.layout.simple_spinner_item, getYears());
		adapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mYearSpinner.setAdapter(adapterYear);
		
		// With no cover URL the image view is left as inflated; otherwise the URL is rewritten for
		// the computed pixel size before the shared image loader displays it.
		if (releaseCoverUrl != null) {
			
    		int imageSizeInPixels = SDICoverHelper.getImageSizeDips(1, 80.0F);
    		releaseCoverUrl = SDICoverHelper.getUrlSwappedForImageSize(releaseCoverUrl, imageSizeInPixels);
    		SDIApplication.getApplication().getImageLoader().displayImage(releaseCoverUrl, mReleaseCoverImageView, mReleaseSdiId, 0, imageSizeInPixels, 1);
		}
    	
		// The basket holds the purchase identity and price so the voucher result can attach the
		// basket ids to the same object.
		basket = new SDIBasket();
		basket.setFragment(this);
		basket.setReleaseSdiId(mReleaseSdiId);
		basket.setTrackSdiId(mTrackSdiId);
		basket.setTitle(title);
        basket.setReleaseDate(releaseDate);
		basket.setPrice(price);
		basket.setFormattedPrice(formattedPrice);
				
		mIHaveAVoucherCheckBox.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {

				Map<String, String> flurryEventParameters = new HashMap<String, String>();
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(mReleaseSdiId));
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", title);
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artist);
				// A track id of -1 means the purchase is a whole release, so the track parameter
				// is left out of the analytics event.
				if(-1!=mTrackSdiId){
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TRACK_ID", String.valueOf(mTrackSdiId));
				}
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
				FlurryAgent.onEvent("FLURRY_EVENT_CODE_I_HAVE_A_VOUCHER_CLICKED",flurryEventParameters);
				
				Intent i = new Intent(mFragmentActivity, SDIShopApplyVoucherActivity.class);
				// Copying this activity's extras lets the voucher screen see the same ids, title
				// and price that this fragment read.
				i.putExtras(mFragmentActivity.getIntent());
				// Request code 106 must match the check in onActivityResult, or the voucher
				// outcome is ignored.
				startActivityForResult(i, 106);
				
			}
		});
		
		mCompletePurchaseButton.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View view) {
				
			// Send event to Flurry
			Map<String, String> flurryEventParameters = new HashMap<String, String>();
			flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
			FlurryAgent.onEvent("FLURRY_EVENT_CODE_REGISTER_NEW_CARD_CLICKED",flurryEventParameters);
				
			// All error labels are hidden first, so after this click only the fields that fail now
			// show an error.
			mCardNumberErrorTextView.setVisibility(View.INVISIBLE);
			mCardNameErrorTextView.setVisibility(View.INVISIBLE);
			mPostCodeErrorTextView.setVisibility(View.INVISIBLE);
			mExpiryDateErrorTextView.setVisibility(View.INVISIBLE);
			mCVCErrorTextView.setVisibility(View.INVISIBLE);
			boolean error = false;
			
			// Every check runs on its own rather than stopping at the first failure, so several
			// labels can appear at once; the card number is checked last, so its requestFocus wins
			// whenever it fails.
			if(mPostCodeEditText.getText().toString()==null||mPostCodeEditText.getText().toString().length()==0){
				mPostCodeErrorTextView.setVisibility(View.VISIBLE);
				mPostCodeEditText.requestFocus();
				error = true;
			}
			
			// The verification code needs at least three characters; longer codes pass.
			if(mCardVerificationCodeEditText.getText().toString()==null||mCardVerificationCodeEditText.getText().toString().length()<3){
				mCVCErrorTextView.setVisibility(View.VISIBLE);
				mCVCErrorTextView.requestFocus();
				error = true;
			}
			
			if(mCardNameEditText.getText().toString() == null || mCardNameEditText.getText().toString().length()==0){
				mCardNameErrorTextView.setVisibility(View.VISIBLE);
				mCardNameEditText.requestFocus();
				error = true;
			}
			// The card number is trimmed and then Luhn-checked by isValid, which also ignores any
			// non-digit characters.
			if(mCardNumberEditText.getText().toString()==null||mCardNumberEditText.getText().toString().length()==0||!isValid(mCardNumberEditText.getText().toString().trim())){
				error = true;
				mCardNumberErrorTextView.setVisibility(View.VISIBLE);
				mCardNumberEditText.requestFocus();
			}
			
			String expiryMonth = (String) mMonthSpinner.getSelectedItem();
			String expiryYear = (String) mYearSpinner.getSelectedItem();
			
			// Calendar.MONTH is zero-based, so currentMonth + 1 is the one-based month that
			// matches the spinner values; for example in May, currentMonth is 4, so "04" in the
			// current year is rejected and "05" passes.
			Calendar cal = Calendar.getInstance(); 
			cal.setTimeInMillis(System.currentTimeMillis()); 
			int currentMonth = cal.get(Calendar.MONTH);
			int currentYear = cal.get(Calendar.YEAR);
			// The year spinner starts at the current year, so the year test only flags a past
			// month in the current year.
			if (Integer.valueOf(expiryMonth).intValue() < (currentMonth + 1) && Integer.valueOf(expiryYear).intValue() <= currentYear) {
				mExpiryDateErrorTextView.setVisibility(View.VISIBLE);
				error = true;
			}
			
			// The network task starts only when every field passed; otherwise the visible error
			// labels are the only feedback.
			if(!error){
				new AddCreditCardAsyncTask().execute();
			}
		}
	});
		
}
	
	/**
	 * Listens on the local broadcast bus for the voucher-completed action; receiving it finishes
	 * the host activity, because the voucher covered the purchase.
	 */
	private void registerApplyVoucherReceiver(){
		if(applyVoucherReceiver == null){
			applyVoucherReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	if(intent.getAction().equals("uk.co.braratra.android.library.shop.COMPLETED_APPLY_VOUCHER")){
	            		
	            		mFragmentActivity.finish();
	            	}
	            	else{
	            		mIHaveAVoucherCheckBox.setChecked(false);
	            	}
	            }
	        };	
	        IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_APPLY_VOUCHER");
			// The application context is passed to LocalBroadcastManager, and onDestroy
			// unregisters with the same instance.
			LocalBroadcastManager.getInstance(SDIApplication.getApplication().getApplicationContext()).registerReceiver(applyVoucherReceiver, iFilter);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result -15 marks an applied voucher; when nothing remains to pay the activity finishes,
		// otherwise the new basket ids and the reduced price are kept for the card payment. Result
		// -16 clears the checkbox.
		if(requestCode == 106){
			if(resultCode == -15){
				mIHaveAVoucherCheckBox.setChecked(true);
				if(data.getBooleanExtra("EXTRA_AMOUNT_DUE_IS_ZERO", false)){
					//Mark transaction complete
					mFragmentActivity.finish();
				}else{
					basket.setBasketId(data.getStringExtra("EXTRA_BASKETID"));
					basket.setBasketItemId(data.getStringExtra("EXTRA_BASKETITEMID"));
					mPriceTextView.setText(data.getStringExtra("EXTRA_PURCHASE_FORMATTED_PRICE"));
				}
				
			}
			if(resultCode == -16){
				mIHaveAVoucherCheckBox.setChecked(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View viewer = inflater.inflate(R.layout.shop_voucher_or_add_creditcard_fragment, container, false);
		
		return viewer;
	}
	@Override
	public void onDestroy() {

	  // A dialog still showing when the activity goes would leak its window, so it is dismissed
	  // here as well as in onPostExecute.
	  if (addingCardProgressDialog != null) {
	    addingCardProgressDialog.dismiss();
	  }
	  
	  if(applyVoucherReceiver != null){
	  	LocalBroadcastManager.getInstance(SDIApplication.getApplication().getApplicationContext()).unregisterReceiver(applyVoucherReceiver);
	  }
	  
	  super.onDestroy();
	}
	
	
	/**
	 * Returns 20 consecutive years starting at the current one; if the current year is Y, the list
	 * runs from Y to Y+19.
	 */
	private String[] getYears(){
		
		String[] years = new String[20];
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int currentYear = cal.get(Calendar.YEAR);
		for(int i=0;i<20;i++){
			years[i] = String.valueOf(currentYear);
			currentYear++;
		}
		return years;
	}
	
	/**
	 * Pads months one to nine with a leading zero, so index 0 gives "01" and index 11 gives "12".
	 */
	private String[] getMonths(){
		String[] months = new String[12];
		for(int i=0;i<12;i++){
			StringBuffer month = new StringBuffer();
			if(i<9){
				month.append("0");
			}
			month.append(String.valueOf(i+1));
			months[i] = month.toString();
		}
		return months;
	}
	
	// Luhn checksum
	public boolean isValid(String cardNumber) {
 		String digitsOnly ="";
 		int digit = 0;
 		int sum = 0;
 		boolean timesTwo = false;
 		
 		digitsOnly = getDigitsOnly(cardNumber);
 		
 		for (int i = digitsOnly.length() - 1; i >= 0; i--) {
 			digit = Integer.parseInt(digitsOnly.substring(i, i + 1));
 			
 			if(timesTwo) {
 				digit *= 2;
 				
 				if(digit > 9) {
 					digit -= 9;
 				}
 			}
 			
 			sum += digit;
 			
 			if(timesTwo) {
 				timesTwo = false;
 			} else {
 				timesTwo = true;
 			}
 		}
 		
 		int modulus = sum % 10;

 		return modulus == 0;
 	}
	
	
	/**
	 * Drops spaces, dashes and any other non-digit characters, so "4111 1111" becomes "41111111"
	 * before the checksum.
	 */
	private String getDigitsOnly(String s) {
 		StringBuffer digitsOnly = new StringBuffer();
 		char c;
 		for (int i = 0; i < s.length(); i++) {
 			c = s.charAt(i);
 			
 			if (Character.isDigit(c)) {
 				digitsOnly.append(c);
 			}
 		}
 		
 		return digitsOnly.toString();
 	}
	
	/**
	 * Returns 0 on success, or the string resource id of the message to show; onPostExecute relies
	 * on that contract.
	 */
	class AddCreditCardAsyncTask extends AsyncTask<Void, Void, Integer> {
		// Do the long-running work in here
		@Override
		protected Integer doInBackground(Void... args) {
			
			Thread.currentThread().setName("AddCreditCardAsyncTask");
			
			int errorResId = 0;
			
		    String uri = "https://api.7digital.com/1.2/user/payment/card/add";
		    HttpClient client = new DefaultHttpClient();
		    HttpPost postMethod = new HttpPost(uri);

		    // Gzip is requested here, and the response is unwrapped below only when its
		    // Content-Encoding header says gzip.
		    postMethod.setHeader("Accept-Encoding", "gzip");
       	 	postMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(mFragmentActivity));

		    // The OAuth timestamp comes from the helper's server-time lookup, which uses the same
		    // client, so the signature carries that helper's time.
		    String time = SDIOauthHelper.getServerTime(mFragmentActivity, client);
			String nonce = SDIOauthHelper.getNonce();
			SharedPreferences mSettings = getActivity().getSharedPreferences(SDIHelper.getApplicationPreferencesString(mFragmentActivity), Context.MODE_PRIVATE);
			// Empty strings are the fallback when no access token has been stored; the request is
			// still signed and sent with them.
			String accessToken = mSettings.getString("ACCESS_TOKEN", "");
			String accessTokenSecret = mSettings.getString("ACCESS_TOKEN_SECRET","");
			try {
				StringBuffer sb = new StringBuffer(uri);
			  	sb.append("?");
			  	
			  	// OAuth 1.0 signs the parameters sorted by name, so these are added already in
			  	// alphabetical order; inserting a new parameter out of order would break the
			  	// signature.
			  	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			  	nameValuePairs.add(new BasicNameValuePair("cardCountry",PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", getString(R.string.default_country))));
			  	// The expiry is sent as year then month, so year YYYY with month "07" becomes
			  	// YYYY07.
			  	nameValuePairs.add(new BasicNameValuePair("cardExpiryDate", mYearSpinner.getSelectedItem().toString()+mMonthSpinner.getSelectedItem().toString()));
			  	nameValuePairs.add(new BasicNameValuePair("cardHolderName", mCardNameEditText.getText().toString())); 
			  	nameValuePairs.add(new BasicNameValuePair("cardNumber", mCardNumberEditText.getText().toString()));
			  	nameValuePairs.add(new BasicNameValuePair("cardPostCode", mPostCodeEditText.getText().toString()));
			  	nameValuePairs.add(new BasicNameValuePair("cardType", mCardTypeSpinner.getSelectedItem().toString()));
			  	nameValuePairs.add(new BasicNameValuePair("cardVerificationCode", mCardVerificationCodeEditText.getText().toString()));
			  	nameValuePairs.add(new BasicNameValuePair("oauth_consumer_key", getString(R.string.oauth_consumer_key)));
			  	nameValuePairs.add(new BasicNameValuePair("oauth_nonce", nonce));
			  	nameValuePairs.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
			  	nameValuePairs.add(new BasicNameValuePair("oauth_timestamp", time)); 
			  	nameValuePairs.add(new BasicNameValuePair("oauth_token", accessToken));
			  	nameValuePairs.add(new BasicNameValuePair("oauth_version", "1.0"));
			  	
			  	StringBuffer queryParameters= new StringBuffer();
			  	for(NameValuePair nvp :	nameValuePairs)
			  	{
			  	    // indexOf relies on pair equality; the names here are unique, so only the
			  	    // first pair skips the leading ampersand.
			  	    if(nameValuePairs.indexOf(nvp) != 0)
			  	    	queryParameters.append("&");
			  	    queryParameters.append(URLEncoder.encode(nvp.getName()));
			  	    queryParameters.append("=");
			  	    queryParameters.append(URLEncoder.encode(nvp.getValue()));
			  	}
			  	
			  	String sbs = SDIOauthHelper.getPostSignatureBaseString(uri, queryParameters.toString());			
				
			  	// The HMAC-SHA1 key is the encoded consumer secret and the encoded token secret
			  	// joined by an ampersand, as OAuth 1.0 requires.
			  	String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(sbs, Uri.encode(getString(R.string.oauth_consumer_secret))+"&"+Uri.encode(accessTokenSecret));
				StringBuffer header = new StringBuffer();
				header.append("oauth_version=\"1.0\"");
				header.append(","); 
				header.append("oauth_nonce=\""+URLEncoder.encode(nonce)+"\"");
				header.append(","); 
				header.append("oauth_timestamp=\""+URLEncoder.encode(time)+"\"");
				header.append(","); 
				header.append("oauth_signature_method=\""+URLEncoder.encode("HMAC-SHA1")+"\"");
				header.append(","); 
				header.append("oauth_consumer_key=\""+URLEncoder.encode(getString(R.string.oauth_consumer_key))+"\"");
				header.append(","); 
				header.append("oauth_signature=\""+URLEncoder.encode(sig)+"\"");
				header.append(","); 
				header.append("oauth_token=\""+URLEncoder.encode(accessToken)+"\"");
				// The OAuth values travel in the Authorization header, while the form body below
				// repeats only the card fields; both must hold the same card values for the
				// signature to match.
				postMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
				postMethod.addHeader("Authorization", "OAuth " + header.toString());
					  
				
				List<NameValuePair> formValuePairs = new ArrayList<NameValuePair>();
				// These card fields must equal those signed above, because the server checks the
				// signature against the body it receives.
				formValuePairs.add(new BasicNameValuePair("cardCountry",PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", getString(R.string.default_country))));
			  	formValuePairs.add(new BasicNameValuePair("cardExpiryDate", mYearSpinner.getSelectedItem().toString()+mMonthSpinner.getSelectedItem().toString()));
			  	formValuePairs.add(new BasicNameValuePair("cardHolderName", mCardNameEditText.getText().toString())); 
			  	formValuePairs.add(new BasicNameValuePair("cardNumber", mCardNumberEditText.getText().toString()));
			  	formValuePairs.add(new BasicNameValuePair("cardPostCode", mPostCodeEditText.getText().toString()));
			  	formValuePairs.add(new BasicNameValuePair("cardType", mCardTypeSpinner.getSelectedItem().toString()));
			  	formValuePairs.add(new BasicNameValuePair("cardVerificationCode", mCardVerificationCodeEditText.getText().toString()));
			  	postMethod.setEntity(new UrlEncodedFormEntity(formValuePairs, "UTF-8"));
			  	HttpResponse response = client.execute(postMethod);
				
			  	InputStream instream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
												  	
				String xmlResponse = SDIHelper.covertInputStreamToString(instream);
			  	
				// A quick substring test chooses the path; the root status attribute is then read
				// again from the parsed document before any card element is used.
				if(xmlResponse.contains("status=\"ok\"")){
					  
					try {
					  	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
						NamedNodeMap attributes = doc.getDocumentElement().getAttributes();
						String responseStatus = attributes.getNamedItem("status").getNodeValue();
						if(!responseStatus.equals("ok")){
							errorResId = R.string.connectivity_lost_try_again;
						}
						if(errorResId==0){
							Element docEle = doc.getDocumentElement();
								  
								  // get a nodelist of card elements
							NodeList nl = docEle.getElementsByTagName("card");
								  
							if(nl != null && nl.getLength() > 0) {
								// Each card element is handed to SDIShopHelper.unmarshallCard with
								// the activity as context.
								for(int i = 0 ; i < nl.getLength();i++) {
										   
									Node n = nl.item(i);
									
									if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("card")){
										
										SDIShopHelper.unmarshallCard(n, mFragmentActivity);
								 
									}
								}
							}							}
						
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						errorResId = R.string.connectivity_lost_try_again;
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (FactoryConfigurationError e) {
						e.printStackTrace();
					}catch (Exception e) {
						errorResId = R.string.connectivity_lost_try_again;
						e.printStackTrace();
					}
				}
				else{
					// The server error text is matched by substring in this order and the first
					// match wins; anything unmatched gets the generic card message.
					if(xmlResponse.contains("cardNumber is not valid")){
						errorResId = R.string.invalid_card_number;
					}
					else if(xmlResponse.contains("cardExpiryDaye is not valid")){
						errorResId = R.string.invalid_expiry_date;
					}
					else if(xmlResponse.contains("Invalid token")){
						errorResId = R.string.authentication_failed_please_sign_in_again;
					}
					else{
						errorResId = R.string.unexpected_problem_adding_card;
					}
				}
					

			}
				
			catch (SignatureException e) {
				errorResId = R.string.unexpected_problem_adding_card;
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				errorResId = R.string.unexpected_problem_adding_card;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				errorResId = R.string.unexpected_problem_adding_card;
				e.printStackTrace();
			} catch (IOException e) {
				errorResId = R.string.connectivity_lost_try_again;
				e.printStackTrace();
			}
			return errorResId;
		   
		}

		// This is in the UI thread, so we can mess with the UI
		@Override
		protected void onPostExecute(Integer result) {
				
			
			
			if (addingCardProgressDialog != null) {
				addingCardProgressDialog.dismiss();
			}
			// A nonzero result is a string resource id and is shown directly as a long toast.
			if(result != 0){
			
				Toast.makeText(mFragmentActivity, result, Toast.LENGTH_LONG).show();
			}else{
				
				
				
				//propagate finished
				Toast.makeText(mFragmentActivity, R.string.payment_card_added_to_account, Toast.LENGTH_LONG).show();
				Intent i = new Intent();
				i.putExtra("EXTRA_TRACK_SDIID",  mTrackSdiId);
				i.putExtra("EXTRA_RELEASE_SDIID", mReleaseSdiId);
				// putExtras runs after the two putExtra calls, so same-named extras from the
				// launching intent replace them.
				i.putExtras(mFragmentActivity.getIntent());
				// -10 is the result code the host activity's caller receives for a newly added
				// card.
				mFragmentActivity.setResult(-10, i);
				mFragmentActivity.finish();
				
			}
				
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
		
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request.
			addingCardProgressDialog = new ProgressDialog(mFragmentActivity, R.style.DarkProgressDialog);
			addingCardProgressDialog.setMessage(getString(R.string.adding_payment_card));
			addingCardProgressDialog.show();
			super.onPreExecute();
		}
		
	}

}
