package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIParsedOauthResponse;

/**
 * This activity is responsible for providing the user a mechanism to input their braratra username and password. It
 * follows a required process to retrieve an unauthorised request token and with the requisite information swaps the
 * unauthorised request token for an authorised access token.
 */
public class SDILogin extends Activity {
	/**
	 * Key for intent extras which instructs the activity to navigating to my music.
	 */
	public static final String NAVIGATE_TO_MY_MUSIC_EXTRA = "MY_MUSIC_EXTRA";

	/**
	 * Key for intent extras which instructs the activity to naviagte to the player once logged in.
	 */
	public static final String NAVIGATE_TO_PLAYER_EXTRA = "PLAYER_EXTRA";
	
	/**
	 * This is the activity request code which is passed to SDICreateAccount.class to return the username and password used to
	 * create the user's braratra account for us to use to sign in.
	 */
	static public final int VIEW_CREATE_ACCOUNT = 7;

	/**
	 * This is the activity result code returned from SDICreateAccount.class to indicate the successfull creation of a
	 * braratra account.
	 */
	static public final int ACCOUNT_CREATED = -7;

	/**
	 * This is the key to the email address in the application private shared preferences, stored with the users email
	 * address.
	 */
	static public final String EMAIL = "EMAIL";

	/**
	 * This is the key to the password in the bundle we pass to SDICreateAccount.class.
	 */
	static public final String PASSWORD = "PASSWORD";

	private ProgressDialog authenticatingProgressDialog = null;

	/**
	 * This holds both the token and token secret from the initial unauthorised token request to 7digital.
	 */
	private SDIParsedOauthResponse mRequestTokenResponse = null;

	/**
	 * This is the email address EditText which is used to capture the users email address and store the the application
	 * preferences once authenticated.
	 */
	private EditText emailAddressEditText = null;

	/**
	 * This is the password EditText which is used to capture the users password.
	 */
	private EditText passwordEditText = null;

	/**
	 * This is Log in button which starts the log in process.
	 */
	private Button loginButton = null;

	/**
	 * This button, which is currently a TextView on the xlarge layouts, leads the user to the create account screen when
	 * they have not already created an account.
	 */
	private Button createAccountButton = null;
	
	/**
	 * This TextView, which is currently a button on all layouts apart from the xlarge layout, and leads the user to the
	 * create account screen when they have not already created an account.
	 */
	private TextView createAccountTextView = null;

	/**
	 * This holds the error message presented to the user.
	 */
	private TextView mErrorTextView;

	/**
	 * If the user cannot work out their password, this offers an option to reset it.
	 */
	private TextView mForgotPasswordTextView;

	/**
	 * The applications shared preferences.
	 */
	private SharedPreferences mSettings;
	
	/**
	 * If true, once logged in the activity will navigate to the my music activity.
	 */
	private boolean navigateToMyMusic = false;
	
	/**
	 * If true, once logged in the activity will navigate to the player screen.
	 */
	private boolean navigateToPlayer = false;
	
	/**
	 * If true the layout on the xlarge.xml layout used.
	 */
	private boolean isXlarge = false;

	@Override
	/**
	 * onCreate, which is the first activity lifecycle method to be called. As a result it is used to set up the
	 * UI and member variables.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.login);

		// Check if xlarge
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// We are xlarge.
			isXlarge = true;
		}

		// Load the application's private shared preferences.
		mSettings = ((SDIApplication) this.getApplication()).getPrivateSharedPreferences();
		
		// With no extras both flags keep their false default, so navigate() returns a result to
		// the caller.
		if (getIntent() != null && getIntent().getExtras() != null) {
			navigateToMyMusic = getIntent().getBooleanExtra(NAVIGATE_TO_MY_MUSIC_EXTRA, false);
			
			navigateToPlayer = getIntent().getBooleanExtra(NAVIGATE_TO_PLAYER_EXTRA, false);
		}
		
		emailAddressEditText = (EditText) this.findViewById(R.id.email_edittext);
		// An email from an earlier session is put back in the field; on first run it stays blank.
		emailAddressEditText.setText(mSettings.getString(EMAIL, ""));

		// Assign password edit text.
		passwordEditText = (EditText) this.findViewById(R.id.password_edittext);

		// Assign log in button.
		loginButton = (Button) this.findViewById(R.id.login_button);

		// Assign create account button and text view.
		if (isXlarge) {
			createAccountTextView = (TextView) findViewById(R.id.i_want_to_signup_textview);
			SpannableString catvString = new SpannableString(getText(R.string.i_want_to_sign_up));
			createAccountTextView.setText(catvString);
		} else {
			createAccountButton = (Button) findViewById(R.id.create_account_button);
		}

		// Assign error message textview.
		mErrorTextView = (TextView) findViewById(R.id.error_textview);
		
		// Assign forgot password text view.
		mForgotPasswordTextView = (TextView) findViewById(R.id.forgot_password_textview);
		SpannableString forgotPasswordText = new SpannableString(getText(R.string.forgot_password_link));
		mForgotPasswordTextView.setText(forgotPasswordText);
		mForgotPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mForgotPasswordTextView.setFocusable(true);
		mForgotPasswordTextView.setTextSize(18);
		mForgotPasswordTextView.setLinksClickable(true);
		mForgotPasswordTextView.setAutoLinkMask(Linkify.WEB_URLS);

		// Viewing the email as a single line keeps an Enter press from adding a newline to it.
		emailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
			}
		});

		// Enter on the password field starts a login too. Returning false lets other handlers
		// still see the key, and only ACTION_DOWN is acted on, so one press logs in once rather
		// than twice.
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
				}
				return false;
			}
		});

		// Create account button / text view click.
		if (isXlarge) {
			createAccountTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(SDILogin.this, SDICreateAccount.class);
					startActivityForResult(i, VIEW_CREATE_ACCOUNT);
				}
			});
		} else {
			createAccountButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(SDILogin.this, SDICreateAccount.class);
					startActivityForResult(i, VIEW_CREATE_ACCOUNT);
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
		
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (authenticatingProgressDialog != null) {
			authenticatingProgressDialog.dismiss();
		}
		super.onDestroy();
	}		

	@Override
	protected void onPause() {
		// The typed email is saved only when it is not empty, so leaving with a blank field keeps
		// the last saved address.
		if (mSettings != null) {
			SharedPreferences.Editor settingsEditor = mSettings.edit();

			if (emailAddressEditText.getText().toString() != null
					&& emailAddressEditText.getText().toString().length() != 0) {
				settingsEditor.putString(EMAIL, emailAddressEditText.getText().toString());
				settingsEditor.commit();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a create-account result with ACCOUNT_CREATED gets here, and then the new details
		// are used to log in straight away. Any other result, or a cancel with no data, is
		// ignored.
		if (requestCode == VIEW_CREATE_ACCOUNT && resultCode == ACCOUNT_CREATED) {
			mErrorTextView.setText("");

			mErrorTextView.setVisibility(View.GONE);
			mForgotPasswordTextView.setVisibility(View.GONE);

			Bundle loginDetails = data.getExtras();

			String email = loginDetails.getString(EMAIL);
			String password = loginDetails.getString(PASSWORD);

			emailAddressEditText.setText(email);
			passwordEditText.setText(password);

			login(emailAddressEditText.getText().toString(), passwordEditText.getText().toString());
		}
	}

	/**
	 * In order to login to 7digital we need to first request an unauthorised OAUTH request token from 7digital. This
	 * token is then authorised with the user's email address and password.
	 * 
	 * @param email
	 *            User's email address.
	 * @param password
	 *            User's password.
	 */
	public void login(String email, String password) {
		
		// Log the user signing in.
		Map<String, String> parameters = new HashMap<String,String>();
		
		// Add the users current country to the message.
		parameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(this).getString("COUNTRY_SETTING", ""));
		
		FlurryAgent.onEvent("FLURRY_EVENT_CODE_SIGN_IN", parameters);
		
		// Clear the error message.
		mErrorTextView.setText("");

		mErrorTextView.setVisibility(View.GONE);
		mForgotPasswordTextView.setVisibility(View.GONE);

		// The check uses the field text, not the email argument; every caller passes the field
		// text, so the two match.
		if (!SDIHelper.validEmailAddress(emailAddressEditText.getText().toString())) {
			mErrorTextView.setText(this.getString(R.string.invalid_email_address_try_again));

			mErrorTextView.setVisibility(View.VISIBLE);

		} else {
			// The login is done off the UI thread; a successful result then starts the token swap.
			new SDigitalLogin().execute(new String[] { email, password });
		}
	}

	/**
	 * To finalise the log in process we need to swap the unauthorised request token for an authorised access token.
	 */
	public void swapAuthToken() {
		new SwapAuthToken().execute();
	}

	/**
	 * This is used to navigate the user to the appropriate screen once logged in.
	 */
	private void navigate() {
		// My music takes priority over the player when both extras are set. In the first two
		// branches this activity finishes and a new task is started in place of returning a
		// result.
		if (navigateToMyMusic) {
			// Navigate to my music.
			finish();

			Intent i = new Intent(this, SDIMusicMainActivity.class);
			i.putExtra("HAS_JUST_LOGGED_IN_EXTRA", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

		} else if (navigateToPlayer) {
			// Navigate to the player.
			finish();
			SDIMusicPlayerActivity.startActivityNewTask(this);
		} else {
			// Return the 'logged in' result code to the caller.
			Intent i = new Intent();
			i.putExtras(getIntent());
			// Result code -11 tells the calling activity that the login worked; the caller's
			// extras are passed back with it.
			setResult(SDIConstants.RESULT_CODE_LOGGED_IN_SUCCESS, i);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(this, SDIPreferences.class);
			startActivityForResult(i, 0);
		} else if (item.getItemId() == R.id.shop) {
			SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", this);

			boolean shouldStartHomeActivity = true;
			// If the shop home screen started this activity, finishing returns to it, so a second
			// copy is not started.
			if (getCallingActivity() != null) {
				if (getCallingActivity().getClassName().equals(SDIShopHomeActivity.class.getName())) {
					shouldStartHomeActivity = false;
				}
			}

			finish();

			if (shouldStartHomeActivity) {
				Intent intent = new Intent(this, SDIShopHomeActivity.class);
				// CLEAR_TOP reuses an existing shop home activity in the task and removes the ones
				// above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		} else if (item.getItemId() == R.id.shop_search) {
			onSearchRequested();
		} else {
			result = super.onMenuItemSelected(featureId, item);
		}
		
		return result;
	}
	
	/**
	 * This carries out the primary authentication steps against 7digital.
	 */
	class SDigitalLogin extends AsyncTask<String, Void, Integer> {
		/**
		 * This runs as the background task to complete all of the authentication steps. On completion it assigned the
		 * appropriate error message.
		 */
		protected Integer doInBackground(String... params) {
			// The thread name makes this task easy to find in thread dumps.
			Thread.currentThread().setName("SDILogin SDigitalLogin");

			String email = params[0];
			String password = params[1];

			// This is the error message which is displayed on completion.
			int errorMessage = 0;

			/*
			 * The whole operation is placed in a try catch block to deal with any thrown exceptions.
			 */
			try {
				/*
				 * Retrieve an unauthorised request token from 7digital.
				 */
				mRequestTokenResponse = SDIOauthHelper.getRequestToken(SDILogin.this, new DefaultHttpClient());

				/*
				 * Check the unauthorised request token was retrieved.
				 */
				if (mRequestTokenResponse != null && mRequestTokenResponse.getResponseStatus() != null
						&& mRequestTokenResponse.getResponseStatus().equals("ok")
						&& mRequestTokenResponse.getToken() != null && mRequestTokenResponse.getTokenSecret() != null) {
					/*
					 * Check the unauthorised request token response contains the necessary information.
					 */
					if (mRequestTokenResponse == null) {
						errorMessage = R.string.problem_authenticating_try_again;
					} else {
						try {
							/*
							 * Authorise the request token with the user's credentials.
							 */
							HttpParams httpParams = new BasicHttpParams();
							// Connect and read timeouts are both 30 seconds, so a server that
							// never answers ends in the catch below and does not hang the task.
							HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
							HttpConnectionParams.setSoTimeout(httpParams, 30000);
							HttpClient client = new DefaultHttpClient(httpParams);

							String uri = "https://api.7digital.com/1.2/oauth/requesttoken/authorise";

							// The parameters are added in alphabetical order because the signature
							// base string must list them sorted. Moving one breaks the signature.
							StringBuffer queryParameters = new StringBuffer();
							queryParameters.append("oauth_consumer_key=");
							queryParameters.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));
							queryParameters.append("&oauth_nonce=");
							queryParameters.append(SDIOauthHelper.getNonce());
							queryParameters.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
							// The timestamp comes from the server clock, so a wrong device clock
							// does not get the request rejected.
							queryParameters.append(SDIOauthHelper.getServerTime(SDILogin.this, client));
							queryParameters.append("&password=");
							queryParameters.append(URLEncoder.encode(password, "UTF-8"));
							queryParameters.append(SDIOauthHelper.getShopIdParameter(SDILogin.this));
							queryParameters.append("&token=");
							queryParameters.append(URLEncoder.encode(mRequestTokenResponse.getToken(), "UTF-8"));
							queryParameters.append("&username=");
							queryParameters.append(URLEncoder.encode(email, "UTF-8"));

							String sbs = SDIOauthHelper.getGetSignatureBaseString(uri, queryParameters.toString());

							// The HMAC key is the encoded consumer secret plus "&". The token
							// secret part after the "&" stays empty because no token is authorised
							// yet.
							String sig = SDISHA1HashCalculator.calculateRFC2104HMAC(sbs,
									URLEncoder.encode(getString(R.string.oauth_consumer_secret), "UTF-8") + "&");

							String message = uri + "?" + queryParameters.toString() + "&oauth_signature="
									+ URLEncoder.encode(sig, "UTF-8");

							HttpGet getMethod = new HttpGet(message);
							getMethod.setHeader("Accept-Encoding", "gzip");
							getMethod.setHeader("User-Agent", SDIHelper.getUserAgentString(SDILogin.this));

							HttpResponse response = client.execute(getMethod);

							InputStream instream = response.getEntity().getContent();
							Header contentEncoding = response.getFirstHeader("Content-Encoding");
							// The body is unzipped only when the server says it is gzip, since the
							// Accept-Encoding header only asks for it.
							if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
								instream = new GZIPInputStream(instream);
							}

							// Success is found by searching for the ok status text, not by parsing
							// the XML.
							if (SDIHelper.covertInputStreamToString(instream).contains("response status=\"ok\"")) {
								// The email is saved only after the server accepts the
								// credentials.
								SharedPreferences.Editor editor = mSettings.edit();
								editor.putString(EMAIL, email);
								editor.commit();
							} else {
								errorMessage = R.string.authentication_failed_try_again;
							}
						} catch (Exception e) {
							errorMessage = R.string.problem_authenticating_try_again;
						}
					}
				} else {
					errorMessage = R.string.unable_to_start_authentication_process;
				}
			} catch (HttpResponseException e) {
				/*
				 * This catches any response failure when retrieving the unauthorised request token.
				 */
				errorMessage = R.string.unable_to_start_authentication_process;
			} catch (UnknownHostException e) {
				errorMessage = R.string.connectivity_lost_try_again;

			} catch (SocketException e) {
				errorMessage = R.string.connectivity_lost_try_again;

			} catch (Exception e) {
				/*
				 * This section catches all other execeptions.
				 */
				errorMessage = R.string.unable_to_start_authentication_process;
			}

			return errorMessage;
		}

		/**
		 * Only called on the UI thread after the taask has completed. If no authorisation problems, this then starts
		 * swapping the request token for an access token.
		 */
		protected void onPostExecute(Integer result) {
			// A non-zero result dismisses the dialog here. On success the dialog stays open until
			// SwapAuthToken ends.
			if (result != 0) {
				/*
				 * There's been a problem authenticating.
				 */
				if (authenticatingProgressDialog != null) {
					authenticatingProgressDialog.dismiss();
				}
				mErrorTextView.setText(result);

				mErrorTextView.setVisibility(View.VISIBLE);

				// The forgot-password link appears only when the credentials were rejected, not
				// after network or server errors.
				if (result == R.string.authentication_failed_try_again) {
					mForgotPasswordTextView.setVisibility(View.VISIBLE);
				}
			} else {
				/*
				 * The request token was authorised so carry on with authentication.
				 */
				swapAuthToken();
			}
			super.onPostExecute(result);
		}

		protected void onPreExecute() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);

			// The dialog is kept in a field so either task, or onDestroy, can dismiss it.
			authenticatingProgressDialog = new ProgressDialog(SDILogin.this, R.style.DarkProgressDialog);
			authenticatingProgressDialog.setMessage(SDILogin.this.getString(R.string.authenticating_please_wait,
					true));
			authenticatingProgressDialog.show();			
			super.onPreExecute();
		}
	}

	/**
	 * Swaps the unauthorised request token for an authorised access token.
	 */
	class SwapAuthToken extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Thread.currentThread().setName("SDILogin SwapAuthToken");

			int errorMessage = 0;

			try {
				/*
				 * Ensure we have the application shared preferences.
				 */
				if (mSettings == null) {
					mSettings = getSharedPreferences(SDIHelper.getApplicationPreferencesString(SDILogin.this), MODE_PRIVATE);
				}

				/*
				 * Swap the unauthorised request token for an authorised access token.
				 */
				SDIParsedOauthResponse ar = SDIOauthHelper.getAccessToken(SDILogin.this, new DefaultHttpClient(),
						mRequestTokenResponse.getToken(), mRequestTokenResponse.getTokenSecret());

				/*
				 * Check we've retrieved an authorised access token.
				 */
				if (ar.getToken() != null) {
					// Store the access token.
					SharedPreferences.Editor settingsEditor = mSettings.edit();
					settingsEditor.putString("ACCESS_TOKEN", ar.getToken());
					settingsEditor.putString("ACCESS_TOKEN_SECRET", ar.getTokenSecret());
					settingsEditor.commit();
				} else {
					errorMessage = R.string.unable_to_retrieve_access_token;
				}
			} catch (HttpResponseException e) {
				/*
				 * An error occured retrieving the authorised access token.
				 */
				errorMessage = R.string.unable_to_retrieve_access_token;
			} catch (UnknownHostException e) {
				errorMessage = R.string.connectivity_lost_try_again;

			} catch (SocketException e) {
				errorMessage = R.string.connectivity_lost_try_again;

			} catch (Exception e) {
				/*
				 * This catches all other exceptions.
				 */
				errorMessage = R.string.unable_to_retrieve_access_token;
			}

			// Return the error message if one has been set.
			return errorMessage;
		}

		/**
		 * Only executed on the UI thread in response to the background task.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Clear the login progress dialog.
			if (authenticatingProgressDialog != null) {
				authenticatingProgressDialog.dismiss();
			}

			if (result != 0) {
				/*
				 * There was an error so display the message.
				 */
				mErrorTextView.setText(result);
				mErrorTextView.setVisibility(View.VISIBLE);
			} else {
				/*
				 * There was no errors so navigate to the appropriate screen.
				 */
				navigate();
			}
			super.onPostExecute(result);
		}

		/**
		 * Only executed on the UI thread.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
