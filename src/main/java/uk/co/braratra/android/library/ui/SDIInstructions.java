/*
 * Shows the introduction text on a screen with no title bar. Pressing OK stores
 * SETTINGS_VIEWED_INSTRUCTIONS as true in the application's public shared preferences, sets the
 * result to -13 and finishes.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;

public class SDIInstructions extends Activity {

	private TextView mMessageTextView;
	private Button 	 mOkButton;
	
	private SharedPreferences mSharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instructions_prompt_dialog);
		
		mMessageTextView = (TextView) findViewById(R.id.message_textview);
		mOkButton = (Button) findViewById(R.id.ok_button);
		
		mSharedPreferences = ((SDIApplication) getApplication()).getPublicSharedPreferences();
		
		mMessageTextView.setText(getString(R.string.introduction));
		
		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
				prefsEditor.putBoolean("SETTINGS_VIEWED_INSTRUCTIONS", true);
				// commit writes synchronously, so the flag is stored before finish closes the
				// screen.
				prefsEditor.commit();
				setResult(-13);
				finish();
			}
			
		});
	}
}
