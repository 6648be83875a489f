/*
 * Shows the voucher screen inside the shop, with no title bar and a hidden progress spinner. The
 * shop menu is inflated once, and before each display its downloads item is shown only to
 * logged-in users. Menu choices open settings for a result, or open the user's music, search, the
 * shop home or the downloads list. When settings returns with result code -2 on Honeycomb and
 * later, the menu is invalidated so that the login state is checked again.
 */
package uk.co.braratra.android.library.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.flurry.android.FlurryAgent;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

public class SDIShopApplyVoucherActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window features are requested before setContentView, as the platform requires, and
		// the spinner is hidden only after the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shop_apply_voucher_layout);
		setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shop_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!SDIShopHelper.isUserLoggedIn(SDIShopApplyVoucherActivity.this)) {
			menu.findItem(R.id.downloads).setVisible(false);
		} else {
			menu.findItem(R.id.downloads).setVisible(true);
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = false;
    	if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(SDIShopApplyVoucherActivity.this, SDIPreferenceActivity.class);
        	// Request code 0 is the code onActivityResult checks when deciding whether the menu
        	// needs refreshing.
        	startActivityForResult(i,0);
			retVal = true;
		} else if (item.getItemId() == R.id.your_music) {
			Intent i = new Intent(SDIShopApplyVoucherActivity.this, SDIMusicMainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.shop_search) {
			onSearchRequested();
			retVal = true;
		} else if (item.getItemId() == android.R.id.home) {
			Intent i = new Intent(SDIShopApplyVoucherActivity.this, SDIShopHomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.shop_home) {
			Intent i = new Intent(SDIShopApplyVoucherActivity.this, SDIShopHomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		} else if (item.getItemId() == R.id.downloads) {
			Intent i = new Intent(SDIShopApplyVoucherActivity.this, SDIDownloadTrackListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			retVal = true;
		} else {
    		retVal = super.onOptionsItemSelected(item);
    	}

		return retVal;
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and results leave the menu as it is. Before Honeycomb the menu
        // passes through onPrepareOptionsMenu each time it opens anyway.
        if (requestCode == 0) {
        	if (resultCode == -2) {
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        		invalidateOptionsMenu();
	        	}
        	}
        }
    }

}
