/*
 * Lets the user enter a voucher code for a purchase whose details arrive as extras on the host
 * activity's intent. onActivityCreated reads those extras, fills the title, price, artist and
 * cover views, registers a local broadcast receiver, wires the Apply and Cancel buttons, and sets
 * a default result of -16 that carries the original extras. Apply checks the code length, logs an
 * analytics event and starts SDIApplyVoucherAsyncTask. When a COMPLETED_APPLY_VOUCHER broadcast
 * arrives, the result is replaced with -15 plus the broadcast's extras and the activity finishes.
 * Cancel logs its own event and finishes with the default result, and onDestroy unregisters the
 * receiver.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.shop.SDIApplyVoucherAsyncTask;

public class SDIShopApplyVoucherFragment extends Fragment {

	/**
	 * Handed unchanged to SDIApplyVoucherAsyncTask; onDestroy dismisses it only when it is
	 * non-null.
	 */
	private ProgressDialog applyingVoucherDialog = null;
	
	private FragmentActivity mFragmentActivity;
	private TextView mTitleTextView;
	private TextView mPriceTextView;
	private TextView mArtistTextView;
	private TextView mVoucherCodeErrorTextView;
	private ImageView mReleaseCoverImageView;
	private EditText mVoucherCodeEditText;
	private Button mApplyVoucherButton;
	private Button mCancelVoucherButton;

	/**
	 * The string fields stay null when the host intent has no extras, so the views below are then
	 * given null text.
	 */
	private String title = null;
	private String trackVersion = null;
	private String artist = null;
	private String formattedPrice = null;
	private String releaseCoverUrl = null;
	private String releaseDate = null;
	/**
	 * -1 marks a missing track id, and the analytics maps then leave out the track parameter.
	 */
	private long trackSdiId = -1;
	private long releaseSdiId = -1;
	private String mVoucherCode = null;
	
	/**
	 * Created lazily by registerApplyVoucherReceiver, and its null check keeps a second call from
	 * registering twice.
	 */
	private BroadcastReceiver applyVoucherReceiver = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragmentActivity = getActivity();
		// mFragmentActivity must be set first, because the receiver's success path calls finish
		// and setResult on it.
		registerApplyVoucherReceiver();
		
		mTitleTextView = (TextView) getView().findViewById(R.id.title_textview);
		mPriceTextView = (TextView) getView().findViewById(R.id.purchase_price_textview);
		mArtistTextView = (TextView) getView().findViewById(R.id.artist_textview);
		mReleaseCoverImageView = (ImageView) getView().findViewById(R.id.release_cover_imageview);

		mVoucherCodeEditText = (EditText) getView().findViewById(R.id.voucher_edittext);
		mVoucherCodeErrorTextView = (TextView) getView().findViewById(R.id.voucher_error_textview);
		mApplyVoucherButton = (Button) getView().findViewById(R.id.apply_voucher_button);
		mCancelVoucherButton = (Button) getView().findViewById(R.id.cancel_voucher_button);
		
		// Extras are read only when the intent exists and has a bundle; the ids then default to
		// -1.
		if ( null != mFragmentActivity.getIntent() && null != mFragmentActivity.getIntent().getExtras() ) {
			releaseSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_RELEASE_SDIID", -1);
			trackSdiId = mFragmentActivity.getIntent().getLongExtra("EXTRA_TRACK_SDIID", -1);
			title = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TITLE");
			trackVersion = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_TRACKVERSION");
			artist = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_ARTIST");
			formattedPrice = mFragmentActivity.getIntent().getStringExtra("EXTRA_PURCHASE_FORMATTED_PRICE");
			releaseCoverUrl = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_COVER_URL");
			releaseDate = mFragmentActivity.getIntent().getStringExtra("EXTRA_RELEASE_PURCHASE_DATE");
		}
		
		mPriceTextView.setText(formattedPrice);
		mArtistTextView.setText(artist);
		// For example, title "Song" with version "Remix" shows "Song (Remix)", while a null or
		// empty version shows just "Song".
		if ( null != trackVersion && trackVersion.length() > 0 ) {
			mTitleTextView.setText(title + " (" + trackVersion + ")");
		} else {
			mTitleTextView.setText(title);
		}
		
		// No cover URL means the image view is left untouched.
		if (null != releaseCoverUrl) {
			// Calculate the appropriate cover image size
			int imageSizeInPixels = SDICoverHelper.getImageSizeDips(Configuration.ORIENTATION_PORTRAIT, 80f);
			// Rewrite the cover art URL for the chosen image size
			releaseCoverUrl = SDICoverHelper.getUrlSwappedForImageSize(releaseCoverUrl, imageSizeInPixels);
			// Display image
			SDIApplication.getApplication().getImageLoader().displayImage(releaseCoverUrl, mReleaseCoverImageView, releaseSdiId, 0, imageSizeInPixels, Configuration.ORIENTATION_PORTRAIT);		
		}
		
		mApplyVoucherButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored in a field because applyVoucher reads mVoucherCode instead of taking it
				// as a parameter.
				mVoucherCode = mVoucherCodeEditText.getText().toString();
				// Voucher codes must be longer than three characters
				if ( 3 < mVoucherCode.length() ) {
					// "abcd" passes and "abc" fails. INVISIBLE rather than GONE keeps the error
					// row's space, so the layout does not jump.
					mVoucherCodeErrorTextView.setVisibility(View.INVISIBLE);
					applyVoucher();					
				} else {
					mVoucherCodeErrorTextView.setVisibility(View.VISIBLE);
					mVoucherCodeErrorTextView.setText(R.string.please_enter_a_voucher_code);
				}
			}
		});
		
		mCancelVoucherButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Construct parameter map
				Map<String, String> flurryEventParameters = new HashMap<String, String>();
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(releaseSdiId));
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", title);
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artist);
				if ( -1 != trackSdiId ) {
					flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TRACK_ID", String.valueOf(trackSdiId));
				}
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// The country parameter is an empty string when no COUNTRY_SETTING preference
				// exists.
				flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", prefs.getString("COUNTRY_SETTING", ""));
				// Report event to Flurry
				FlurryAgent.onEvent("FLURRY_EVENT_CANCEL_VOUCHER_CLICKED", flurryEventParameters);
				
				// Finishing here returns the -16 result set at the end of onActivityCreated,
				// because Cancel does not change it.
				mFragmentActivity.finish();
			}
		});

		// Default result carries the original extras back to the caller
		Intent i = new Intent();
		i.putExtras(mFragmentActivity.getIntent());
		// This is set up front, so any finish that does not pass through
		// successfullyCompletedVoucherApplication returns this code.
		mFragmentActivity.setResult(-16, i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shop_apply_voucher_fragment, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		
		if ( null != applyVoucherReceiver ) {
			// The receiver is unregistered from the same application-context LocalBroadcastManager
			// it was registered with.
			LocalBroadcastManager.getInstance(SDIApplication.getApplication().getApplicationContext()).unregisterReceiver(applyVoucherReceiver);
		}

		if ( null != applyingVoucherDialog ) {
			applyingVoucherDialog.dismiss();
		}
	
		super.onDestroy();
	}

	private void registerApplyVoucherReceiver() {
		// This guard makes the method idempotent, so the receiver is never registered twice.
		if ( null == applyVoucherReceiver ) {
			applyVoucherReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if ( action.equals("uk.co.braratra.android.library.shop.COMPLETED_APPLY_VOUCHER") ) {
						successfullyCompletedVoucherApplication(intent);
					}
				}
			};
			
			IntentFilter iFilter = new IntentFilter();	
			iFilter.addAction("uk.co.braratra.android.library.shop.COMPLETED_APPLY_VOUCHER");
			LocalBroadcastManager.getInstance(SDIApplication.getApplication().getApplicationContext()).registerReceiver(applyVoucherReceiver, iFilter);
		}
	}

	private void applyVoucher() {
		// Construct parameter map
		Map<String, String> flurryEventParameters = new HashMap<String, String>();
		flurryEventParameters.put("FLURRY_EVENT_PARAMETER_RELEASE_ID", String.valueOf(releaseSdiId));
		flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TITLE", title);
		flurryEventParameters.put("FLURRY_EVENT_PARAMETER_ARTIST", artist);
		if ( -1 != trackSdiId ) {
			flurryEventParameters.put("FLURRY_EVENT_PARAMETER_TRACK_ID", String.valueOf(trackSdiId));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", prefs.getString("COUNTRY_SETTING", ""));
		// Report event to Flurry
		FlurryAgent.onEvent("FLURRY_EVENT_APPLY_VOUCHER_CLICKED", flurryEventParameters);
		
		// Nothing is returned here; this class learns of success only through the
		// COMPLETED_APPLY_VOUCHER broadcast handled by its receiver.
		SDIApplyVoucherAsyncTask applyVoucherAsyncTask = new SDIApplyVoucherAsyncTask(this, releaseSdiId, trackSdiId, title, trackVersion, releaseDate, null, mVoucherCode, applyingVoucherDialog);
		applyVoucherAsyncTask.execute();
	}
	
	private void successfullyCompletedVoucherApplication(Intent intent) {

		// Return the original extras together with the voucher result
		Intent i = new Intent();
		i.putExtras(mFragmentActivity.getIntent());
		// Applied after the original extras, so any key in the broadcast that matches one of them
		// overwrites it.
		i.putExtras(intent);
		mFragmentActivity.setResult(-15, i);
		
		mFragmentActivity.finish();
	}
}
