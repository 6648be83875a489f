/*
 * Launch activity that sends the user straight on to the shop and then finishes without showing
 * any screen of its own. It reads the parked flag from the application model; when that flag is
 * false it first starts the music main activity, then records a store-launch analytics event and
 * asks the runtime config to open the shop home.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;

import javax.inject.Inject;

import nz.co.braranex.android.ui.JDHDaggerActivity;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIShopLaunchActivity extends JDHDaggerActivity {


     @Inject SDIRuntimeConfig mRuntimeConfig;


     @Override protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          // The shop is only allowed while the model reports the parked state; otherwise the music
          // screen is started first so that it lies beneath the shop.
          final boolean allowShopNavigation = SDIUiApplication.getApplicationModel().getPioneerModel().isParked();

          if (SDIApplication.isDebugging()) { JSALogUtil.v("allowShopNavigation: " + allowShopNavigation); }

          // start music main activity in the background
          if (!allowShopNavigation) { SDIMusicMainActivity.startActivity(this); }

          // launch shop home
          SDIAnalyticsUtil.trackEventLaunchApplicationStore();
          mRuntimeConfig.navigateToShopHome(this);
          // Finishing removes this launcher from the back stack, so Back from the shop does not
          // return to it.
          finish();
     }
}
