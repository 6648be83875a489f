/*
 * A dialog-styled activity that asks whether to import the local music library. OK stores true in
 * "show_local_music_preference" in the public preferences and returns
 * RESULT_CODE_SHOW_LOCAL_MUSIC. Cancel stores false and finishes without setting a result. The
 * artists fragment compares this flag in onResume and reloads its loaders when the value changes.
 */
package uk.co.braratra.android.library.ui.xlarge.music;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;

public class SDIMusicLocalMusicLibraryDialog extends Activity {
	
	private TextView mMessageTextView;
	private Button mOkButton;
	private Button mCancelButton;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_music_library_dialog);
		this.mMessageTextView = (TextView)findViewById(R.id.message_textview);
		this.mOkButton = (Button) findViewById(R.id.ok_button);
		this.mCancelButton = (Button) findViewById(R.id.cancel_button);
		this.mSharedPreferences = ((SDIApplication)getApplication()).getPublicSharedPreferences();
		
		// Set the message
		mMessageTextView.setText(getString(R.string.do_you_want_to_import_your_local_music_library));
		
		// Add behaviour for OK button
		mOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// Set the shared preferences value for importing local music library in the UI
				SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
				prefsEditor.putBoolean("show_local_music_preference", true);
				// commit writes synchronously, so the flag is already stored when the calling
				// screen resumes.
				prefsEditor.commit();
				
				setResult(SDIConstants.RESULT_CODE_SHOW_LOCAL_MUSIC);
				finish();
			}
		});
		
		// Add behaviour for cancel button
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				// Set the shared preferences value for importing local music library in the UI
				SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
				prefsEditor.putBoolean("show_local_music_preference", false);
				prefsEditor.commit();
								
				// No setResult call here, so the caller receives the default cancelled result.
				finish();
			}
		});
		
	}

}
