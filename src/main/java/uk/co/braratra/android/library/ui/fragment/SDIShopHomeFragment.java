/*
 * Shop home screen: it inflates its layout, wires the four buttons to the music, genre, charts and
 * new-releases screens, and sends touches on the search icon and hint to the host activity's
 * search. On resume it either finishes the activity when the launching intent asks to switch back
 * to the shop, or redirects to the music main screen when the home-running flag is set and the
 * last stored affinity is not the shop, unless the intent is a search. Each resume sets the
 * home-running flag to true, and destroy clears it unless the switch-back path finished the
 * activity. Pausing records the shop affinity.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.ui.SDILogin;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIShopChartsListsActivity;
import uk.co.braratra.android.library.ui.SDIShopGenreListActivity;
import uk.co.braratra.android.library.ui.SDIShopNewReleasesActivity;

public class SDIShopHomeFragment extends Fragment {
    private Button mMusicButton;
    private Button mChartsButton;
    private Button mNewReleasesButton;
    private Button mGenresButton;
    private RelativeLayout mBannerLayout;
    private ImageView mSearchImageView;
    private TextView mSearchHintTextView;
    private FragmentActivity mFragmentActivity;
    private SharedPreferences mSettings;
    /**
     * Set only by the switch-back branch of onResume, so that onDestroy leaves the home-running
     * flag as it is after that deliberate finish.
     */
    private boolean wasHackFinished = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of recreating it with
        // the activity.
        setRetainInstance(true);
        mFragmentActivity = getActivity();
        mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();
        mMusicButton = (Button) getView().findViewById(R.id.music_button);
        mChartsButton = (Button) getView().findViewById(R.id.charts_button);
        mNewReleasesButton = (Button) getView().findViewById(R.id.new_releases_button);
        mGenresButton = (Button) getView().findViewById(R.id.genres_button);
        mBannerLayout = (RelativeLayout) getView().findViewById(R.id.banner_layout);
        // The banner is hidden unconditionally on this screen.
        mBannerLayout.setVisibility(View.GONE);
        mSearchImageView = (ImageView) getView().findViewById(R.id.search_imageview);
        mSearchHintTextView = (TextView) getView().findViewById(R.id.search_hint_textview);


        mMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The music affinity is recorded before the login check, so it is stored even when
                // the user is sent to log in first.
                SDIHelper.updateCurrentAffinity("AFFINITY_MUSIC", SDIApplication.getApplication().getApplicationContext());
                String accessToken = mSettings.getString("ACCESS_TOKEN", "");
                // A missing token reads as the default empty string, so a missing key and an empty
                // value both count as logged out.
                if (accessToken == null || accessToken.length() == 0) { // not logged in, redirect to login activity
                    Intent i = new Intent(mFragmentActivity, SDILogin.class);
                    i.putExtra("MY_MUSIC_EXTRA", true);
                    startActivity(i);
                } else {
                    Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                }

            }
        });

        mGenresButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mFragmentActivity, SDIShopGenreListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            }
        });

        // Neither touch listener checks the event action, and both return false, so the touch is
        // not consumed.
        mSearchImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mFragmentActivity.onSearchRequested();
                return false;
            }
        });

        mSearchHintTextView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mFragmentActivity.onSearchRequested();
                return false;
            }
        });

        mChartsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> flurryEventParameters = new HashMap<String, String>();
                // The country code comes from the default shared preferences, not the private ones
                // that hold the token, and is an empty string when unset.
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
                FlurryAgent.onEvent("FLURRY_EVENT_CODE_CHARTS_BUTTON_CLICKED", flurryEventParameters);
                Intent i = new Intent(mFragmentActivity, SDIShopChartsListsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            }
        });

        mNewReleasesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> flurryEventParameters = new HashMap<String, String>();
                flurryEventParameters.put("FLURRY_EVENT_PARAMETER_COUNTRY_CODE", PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("COUNTRY_SETTING", ""));
                FlurryAgent.onEvent("FLURRY_EVENT_CODE_NEW_RELEASE_BUTTON_CLICKED", flurryEventParameters);
                Intent i = new Intent(mFragmentActivity, SDIShopNewReleasesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            }
        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.shop_home_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        if (!wasHackFinished) {
            SDIHelper.updateHomeRunning(false, mSettings);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Any extras at all select this branch, so an intent with extras but without the
        // switch-back flag does nothing here and also skips the redirect check below.
        if (mFragmentActivity.getIntent() != null && mFragmentActivity.getIntent().getExtras() != null) {
            if (mFragmentActivity.getIntent().getBooleanExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", false)) {
                SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
                wasHackFinished = true;// onDestroy then leaves the home running flag untouched
                mFragmentActivity.finish();
            }
        } else if (mSettings.getBoolean("HOME_RUNNING", false) && !"AFFINITY_SHOP".equals(PreferenceManager.getDefaultSharedPreferences(mFragmentActivity).getString("SETTINGS_LAST_AFFINITY", "AFFINITY_SHOP"))) {
            // Reached only with no extras, home running, and a stored last affinity other than the
            // shop. A missing affinity defaults to the shop, so it never redirects. A null intent
            // or a non-search action redirects to music. A standard or app-specific search action
            // stays in the shop and records the shop affinity.
            boolean shouldGoMyMusic = true;
            Intent intent = mFragmentActivity.getIntent();
            if (intent == null) {
                shouldGoMyMusic = true;
            } else if (intent.getAction() == null || (!intent.getAction().equals(android.content.Intent.ACTION_SEARCH) && !intent.getAction().equals("uk.co.braratra.android.intent.action.SEARCH"))) {
                shouldGoMyMusic = true;
            } else {
                shouldGoMyMusic = false;
                SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", mFragmentActivity);
            }

            if (shouldGoMyMusic) {
                Intent i = new Intent(mFragmentActivity, SDIMusicMainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }

        // Runs on every resume, including the switch-back path that has just called finish.
        SDIHelper.updateHomeRunning(true, mSettings);
        super.onResume();
    }

}
