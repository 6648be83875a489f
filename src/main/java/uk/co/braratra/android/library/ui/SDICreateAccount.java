/*
 * Lets a user sign up for a store account. The button, or Enter on the confirm field, opens a
 * terms dialog; accepting it validates the form, and a background task then posts a form signed
 * with OAuth 1.0 HMAC-SHA1 to the signup endpoint. The task returns 0 on success or a string
 * resource id naming the failure. The activity then either shows that text, or hands the email and
 * password back to its caller with the ACCOUNT_CREATED result and finishes. The progress dialog
 * field is shared by the task and onDestroy, and both analytics services record views and clicks
 * along the way.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.tuple.JSATuple;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;

public class SDICreateAccount extends Activity implements View.OnKeyListener {
	
	/**
	 * Created in the task's onPreExecute and closed in onPostExecute or onDestroy; it is null
	 * until the first sign-up attempt.
	 */
	private ProgressDialog	creatingAccountDialog;
	private EditText 		mEmailAddressEditText;
	private EditText 		mPasswordEditText;
	private EditText 		mConfirmPasswordEditText;
	private Button			mCreateAccountButton;
	private TextView		mErrorTextView;
	
	// Google Analytics tracker variable
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
        
        // Get instance of the tracker
		tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("UA-XXXXXXXX-X", this);
        tracker.trackPageView("Create Account Page View");
		
		setContentView(R.layout.create_account);
		
		mEmailAddressEditText = (EditText) findViewById(R.id.email_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		mConfirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edittext);
		mCreateAccountButton = (Button) findViewById(R.id.create_account_button);
		
		mEmailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		
		// Only the confirm field listens for keys, so Enter there is the keyboard route into the
		// same terms dialog the button opens.
		mConfirmPasswordEditText.setOnKeyListener(this);
		
		mErrorTextView = (TextView) findViewById(R.id.error_textview);
		
		mCreateAccountButton.setOnClickListener(new View.OnClickListener() {
	           
			public void onClick(View v) {
				// Sign-up never starts straight from the button; the accept button of the terms
				// dialog is what runs validation.
				showTermsAndConditionsDialog();
			}
			
		});

	}
	
	@Override
	  protected void onStart() {
	    // Start a new Flurry session for this app.
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_key));

	    // log an event when the Activity has been viewed
	    FlurryAgent.onPageView();
	    super.onStart();
	  }
	  
	  @Override
	  protected void onStop() {
	    // Tell FlurryAgent, using onEndSession(), that this
	    // Activity should no longer be tracked.
	    FlurryAgent.onEndSession(this);
	    super.onStop();
	  }
	  
	  
	  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  // If still running, destroy this dialog
	  if(creatingAccountDialog != null){
	  	// Closes a progress dialog that is still showing if the activity is destroyed while the
	  	// task runs.
	  	creatingAccountDialog.dismiss();
	  }
	  // For Google Analytics
	  tracker.dispatch();
	  // dispatch sends any queued analytics hits before stop shuts the tracker down.
	  tracker.stop();
  }

	/**
	 * Records the click in both analytics services, then starts a new signup task; a fresh
	 * AsyncTask is built each time because one instance can be executed only once.
	 */
	public void createAccount(String emailAddress, String password) {
		
		// Track the click on Create Account button
		tracker.trackEvent("Clicks","Click","Create Account", 0);
		
		// Also track in Flurry
		Map<String, String> flurryEventParameters = new HashMap<String, String>();
		
		// Add parameters to identify for example the country from which the button is clicked
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to an empty string when no country has been chosen, so the event is still
		// logged with the parameter present.
		String countrySetting = mSharedPreferences.getString("COUNTRY_SETTING", "");
		flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", countrySetting);
		
		FlurryAgent.onEvent("FLURRY_EVENT_CODE_CREATE_ACCOUNT_CLICKED", flurryEventParameters);
		
		Create7DigitalAccount mCreate7DigitalAccount = new Create7DigitalAccount();
		mCreate7DigitalAccount.execute(emailAddress, password);
	}

	/**
	 * Checks run in order (valid email, non-empty password, matching confirmation) and only the
	 * first failure is shown. All values are trimmed, so "abc " and "abc" count as matching. The
	 * error text is cleared first so that a stale message does not remain after a check passes.
	 */
	public void checkFormAndCreateAccount () {
		mErrorTextView.setText("");
		if(SDIHelper.validEmailAddress(mEmailAddressEditText.getText().toString().trim())) {
			if(mPasswordEditText.getText().toString().trim().length() > 0) {
				if(mPasswordEditText.getText().toString().trim().equals(mConfirmPasswordEditText.getText().toString().trim())) {
					createAccount(mEmailAddressEditText.getText().toString().trim(), mPasswordEditText.getText().toString().trim());
				} else {
					mErrorTextView.setText(getString(R.string.passwords_dont_match));
			    }
			} else {
				mErrorTextView.setText(getString(R.string.invalid_password));
		    }
		} else {
			mErrorTextView.setText(getString(R.string.invalid_email_address_try_again));
			
	    }
		// Focus moves to the error view on every path, including success, where the view is empty.
		mErrorTextView.requestFocus();
	}
	
	/**
	 * Reacts only to key-down, so one press of Enter opens one dialog rather than two, one for
	 * down and one for up. Returning false leaves the event to the field's normal handling.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_ENTER)) {
        	showTermsAndConditionsDialog();
          	return false;
        }        
        return false;
	}
	
	public void showTermsAndConditionsDialog() {
		TermsAndConditionsAlertDialog d = new TermsAndConditionsAlertDialog(this, R.style.LightDialog);
		d.show();
	}
	/**
	 * Runs the signup request off the UI thread with params[0] as the email and params[1] as the
	 * password, returning 0 for success or a string resource id for the message to show.
	 */
	class Create7DigitalAccount extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			Thread.currentThread().setName("Create7DigitalAccount");
			
			int errorMessage = 0;
			
			String email = params[0];
			String password = params[1];

			try {
				final String uri = "https://api.store.example/1.2/user/signup";
				final HttpClient client = new DefaultHttpClient();
				final HttpPost postMethod = new HttpPost(uri);

				// Gzip is requested here and undone below only when the response's
				// Content-Encoding says gzip.
				postMethod.setHeader("Accept-Encoding", "gzip");
				postMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(SDICreateAccount.this));
				
				// The timestamp comes from the server through the helper rather than from the
				// device clock, and a fresh nonce is made per request. Both go into the signed
				// string and the Authorization header, so the same values must be used in each.
				final String time = SDIOauthHelper.getServerTime(client, new JSATuple<>(getString(R.string.oauth_consumer_key), getString(R.string.oauth_consumer_secret)));
				final String nonce = SDIOauthHelper.getNonce();
				
				// Pairs are added in alphabetical order by name (emailAddress, the oauth_ entries,
				// password, shopid), so the string joined below is already sorted for the
				// signature base string.
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("emailAddress", email));
				nameValuePairs.add(new BasicNameValuePair("oauth_consumer_key", getString(R.string.oauth_consumer_key)));
				nameValuePairs.add(new BasicNameValuePair("oauth_nonce", nonce));
				nameValuePairs.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));
				nameValuePairs.add(new BasicNameValuePair("oauth_timestamp", time));
				nameValuePairs.add(new BasicNameValuePair("oauth_version", "1.0"));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				
				SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SDICreateAccount.this);
				// A missing preference falls back to the default. shopid is added here and again
				// to the form body under the same check, so the signed parameters match what is
				// sent.
				final String shopIdResource = mSharedPreferences.getString("shop_id", "34");
				
				if(shopIdResource != null && shopIdResource.length() != 0) {
					nameValuePairs.add(new BasicNameValuePair("shopid", shopIdResource));
				}
				
				StringBuffer queryParameters = new StringBuffer();
				for (NameValuePair nvp : nameValuePairs) {
					// A separator goes before every pair except the one at index 0; for example,
					// two pairs give "a=1&b=2".
					if (nameValuePairs.indexOf(nvp) != 0) {
						// Don't put a separator before the first parameter
						queryParameters.append("&");
					}
					// URLEncoder leaves '*' as it is and turns '~' into %7E; the replacements
					// encode '*' and restore '~' to match the percent-encoding OAuth signs.
					queryParameters.append(URLEncoder.encode(nvp.getName(), "UTF-8").replace("*", "%2A").replace("%7E", "~"));
					queryParameters.append("=");
					queryParameters.append(URLEncoder.encode(nvp.getValue(), "UTF-8").replace("*", "%2A").replace("%7E", "~"));
				}

				final String sbs = SDIOauthHelper.getPostSignatureBaseString(uri, queryParameters.toString());
				// The HMAC key is the encoded consumer secret followed by '&' with no token secret
				// after it, since this request carries no access token.
				final String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(sbs, Uri.encode(getString(R.string.oauth_consumer_secret)) + "&");

				StringBuffer headerParameters = new StringBuffer();
				// The header repeats the OAuth values from the signed string and adds the
				// signature, each value quoted and separated by commas.
				headerParameters.append("oauth_version=\"1.0\"");
				headerParameters.append(",");
				headerParameters.append("oauth_nonce=\"" + URLEncoder.encode(nonce) + "\"");
				headerParameters.append(",");
				headerParameters.append("oauth_timestamp=\"" + URLEncoder.encode(time) + "\"");
				headerParameters.append(",");
				headerParameters.append("oauth_signature_method=\"" + URLEncoder.encode("HMAC-SHA1") + "\"");
				headerParameters.append(",");
				headerParameters.append("oauth_consumer_key=\"" + URLEncoder.encode(getString(R.string.oauth_consumer_key)) + "\"");
				headerParameters.append(",");
				headerParameters.append("oauth_signature=\"" + URLEncoder.encode(sig) + "\"");

				postMethod.addHeader("Content-Type", "application/x-www-form-urlencoded");
				postMethod.addHeader("Authorization", "OAuth " + headerParameters.toString() + "");
				
				// The body carries only the non-OAuth parameters; the oauth_ values travel in the
				// Authorization header.
				List<NameValuePair> formValuePairs = new ArrayList<NameValuePair>();
				formValuePairs.add(new BasicNameValuePair("emailAddress", email));
				formValuePairs.add(new BasicNameValuePair("password", password));
				
				if(shopIdResource != null && shopIdResource.length() != 0) {
					formValuePairs.add(new BasicNameValuePair("shopid", shopIdResource));
				}
				
				postMethod.setEntity(new UrlEncodedFormEntity(formValuePairs, HTTP.UTF_8));
				HttpResponse response = client.execute(postMethod);
				
				InputStream instream = response.getEntity().getContent();
				
				// Gzip
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String xmlResponse = SDIHelper.covertInputStreamToString(instream);
				
				// Any body without the ok status is a failure. Known server messages are checked
				// in this order and the first match picks the resource id; otherwise a generic
				// message is used.
				if(!xmlResponse.contains("response status=\"ok\"")) {
					int emailErrorMessageStart = xmlResponse.indexOf("Email is not valid");
					int passwordErrorMessageStart = xmlResponse.indexOf("password is not valid");
					int userExistsMessageStart = xmlResponse.indexOf("User with given email already exists");
					
					if(-1 != emailErrorMessageStart) {
						errorMessage = R.string.invalid_email_address_try_again;
					} else if(-1 != passwordErrorMessageStart) {
						errorMessage = R.string.invalid_password;
					} else if (-1 != userExistsMessageStart) {
						errorMessage = R.string.account_already_exists;
					} else {
						errorMessage = R.string.problem_creating_account;
					}
				}

			} catch (Exception e) {
				// Any exception, network or parsing, maps to this one message, so a failed request
				// reaches onPostExecute as a resource id and not as a thrown error.
				errorMessage = R.string.unable_to_start_account_creation_process;
			}			
			
			return errorMessage;
		}		
		
		@Override
		protected void onPostExecute(Integer result) {
			
			if (!isFinishing() && creatingAccountDialog != null) {
				creatingAccountDialog.dismiss();
			}
				
			// result is a string resource id, so setText(int) loads the matching text.
			if(result != 0) {
				mErrorTextView.setText(result);
				mErrorTextView.requestFocus();
			} else {
				Toast.makeText(SDICreateAccount.this, getResources().getString(R.string.account_created), Toast.LENGTH_SHORT).show();
		
				// Create intent to store email and password with result of account created
		        Intent loginDetails = new Intent();
		        // The values are read again from the fields, trimmed as in validation, and passed
		        // back so the login screen can use the new credentials.
		        loginDetails.putExtra("EMAIL", mEmailAddressEditText.getText().toString().trim());
		        loginDetails.putExtra("PASSWORD", mPasswordEditText.getText().toString().trim());
		        setResult(SDILoginActivity.ACCOUNT_CREATED, loginDetails);
		        finish();
			}
			super.onPostExecute(result);
		}

		/**
		 * Runs on the UI thread before doInBackground, so the progress dialog is on screen while
		 * the request is made.
		 */
		@Override
		protected void onPreExecute() {
			
			// Create and show dialog
			if(!isFinishing()) {
				creatingAccountDialog = new ProgressDialog(SDICreateAccount.this, R.style.DarkProgressDialog);
			}
			creatingAccountDialog.setMessage(getString(R.string.creating_account, true));
			creatingAccountDialog.show();
			
			super.onPreExecute();
		}		
	}
	
	/**
	 * Shows the terms text with clickable web links; accepting dismisses the dialog and runs form
	 * validation, while cancelling only dismisses it.
	 */
	public class TermsAndConditionsAlertDialog extends AlertDialog {
		
		protected TermsAndConditionsAlertDialog(Context context, int theme) {
			super(context, theme);
	        TextView message = new TextView(context);
	        final SpannableString s = new SpannableString(context.getText(R.string.terms_and_conditions_dialog_message));
	        message.setText(s);
	        message.setMovementMethod(LinkMovementMethod.getInstance());
	        message.setLinksClickable(true);
	        message.setAutoLinkMask(Linkify.WEB_URLS);
	        message.setPadding(16,0,0,0);
	        message.setTextSize(18);
	        // Links are white by default and blue on extra-large screens.
	        message.setLinkTextColor(Color.WHITE);
	        
	        if((SDICreateAccount.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	        	message.setLinkTextColor(Color.BLUE);
	        }
	        
	        setTitle(R.string.terms_of_use);
	        setButton(SDICreateAccount.this.getResources().getString(R.string.i_accept), new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        		checkFormAndCreateAccount();
	        	}
	        });
	        
	        setButton2(SDICreateAccount.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
	        	public void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        	}
	        });        
	        setView(message);
		}
	}
}
