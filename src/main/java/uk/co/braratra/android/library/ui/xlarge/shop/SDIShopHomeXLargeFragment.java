/*
 * Runs the extra-large shop home screen. onActivityCreated wires up four editorial galleries
 * (staff recommendations, new releases, promotions and pre-orders), each with a label and a
 * progress bar. It then registers a broadcast receiver on the application context. A finish
 * broadcast carries an editorial key, and updateViews uses that key to show or hide one gallery
 * and its label by the size of its list. An error broadcast replaces all galleries with an error
 * text and a retry button. onResume and onPause record the shop affinity and, depending on the
 * launching intent and stored preferences, may finish the activity or start SDIMusicMainActivity;
 * onDestroy unregisters the receiver and uninitialises the galleries.
 */
package uk.co.braratra.android.library.ui.xlarge.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.custom.SDIShopHomeEditorialGallery;

/**
 * Acts as the SDIGalleryItemSelectedListener; onGalleryItemSelected receives the gallery whose
 * item was chosen.
 */
public class SDIShopHomeXLargeFragment extends Fragment implements SDIGalleryItemSelectedListener {

	// UI
	private SDIShopHomeEditorialGallery mStaffRecommendationsGallery;
	private SDIShopHomeEditorialGallery mOnPromotionGallery;
	private SDIShopHomeEditorialGallery mPreOrdersGallery;
	private SDIShopHomeEditorialGallery mNewReleasesGallery;

	private TextView mStaffTextView;
	private TextView mOnPromoTextView;
	private TextView mPreOrdersTextView;
	private TextView mNewReleasesTextView;

	private ProgressBar mLoadingStaffProgressBar;
	private ProgressBar mLoadingOnPromotionProgressBar;
	private ProgressBar mLoadingPreOrdersProgressBar;
	private ProgressBar mLoadingNewReleasesProgressBar;

	private LinearLayout mReleasesErrorLayout;


	// Storage
	private List<SDIShopRelease> mStaffResults = new ArrayList<SDIShopRelease>();
	/**
	 * The result lists start empty, and because the instance is retained they keep their contents
	 * across activity re-creation. An empty list is what sends its gallery down the loading path
	 * in onActivityCreated.
	 */
	private List<SDIShopRelease> mOnPromotionResults = new ArrayList<SDIShopRelease>();
	private List<SDIShopRelease> mNewReleasesResults = new ArrayList<SDIShopRelease>();
	private List<SDIShopRelease> mPreOrderResults = new ArrayList<SDIShopRelease>();

	// Broadcast receiver
	private BroadcastReceiver mListBroadcastReceiver;

	// Storage
	private SharedPreferences mSettings;
	/**
	 * Set only when onResume finishes the activity for a switch back to the shop; onDestroy then
	 * skips passing false to updateHomeRunning.
	 */
	private boolean wasHackFinished = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.shop_home_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the result lists and the receiver field across
		// configuration changes, so a re-created view may find lists already filled and take the
		// else branches below.
		setRetainInstance(true);

		SharedPreferences mSharedPreferences = SDIApplication.getApplication().getPrivateSharedPreferences();
		SharedPreferences.Editor settingsEditor = mSharedPreferences.edit();

		try {
			// Stores the installed versionName under VERSION. If the package lookup throws
			// NameNotFoundException, the exception is swallowed and commit never runs, so nothing
			// is written.
			settingsEditor.putString("VERSION", getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
			settingsEditor.commit();
		} catch (PackageManager.NameNotFoundException e1) {
		}

		// mSettings must be assigned here, before onResume reads HOME_RUNNING from it.
		mSettings = SDIApplication.getApplication().getPrivateSharedPreferences();

		mStaffTextView = (TextView) getView().findViewById(R.id.staff_recommendations_gallery_label);
		// All four labels start hidden; each is shown when its list already has results, or later
		// by updateViews.
		mStaffTextView.setVisibility(View.GONE);

		mOnPromoTextView = (TextView) getView().findViewById(R.id.promo_gallery_label);
		mOnPromoTextView.setVisibility(View.GONE);

		mNewReleasesTextView = (TextView) getView().findViewById(R.id.new_releases_gallery_label);
		mNewReleasesTextView.setVisibility(View.GONE);

		mPreOrdersTextView = (TextView) getView().findViewById(R.id.preorders_gallery_label);
		mPreOrdersTextView.setVisibility(View.GONE);

		mStaffRecommendationsGallery = (SDIShopHomeEditorialGallery) getView().findViewById(R.id.staff_recommendations_gallery);
		mLoadingStaffProgressBar = (ProgressBar) getView().findViewById(R.id.loading_staff_progressbar);
		if(mStaffResults != null){
			mStaffRecommendationsGallery.setResults(mStaffResults);	
		}
		mStaffRecommendationsGallery.setImageWidth(200);
		mStaffRecommendationsGallery.setFragment(this);

		// With an empty list, the editorial key is set first, then the three-argument setActivity
		// gets the image width (200 here) and the progress bar. With a non-empty list, only the
		// activity is passed and the label is shown at once.
		if(mStaffResults != null && mStaffResults.size() == 0){
			mStaffRecommendationsGallery.setEditorialKey("staff_recommendations");
			mStaffRecommendationsGallery.setActivity(getActivity(), 200, mLoadingStaffProgressBar);
		} else {
			mStaffRecommendationsGallery.setActivity(this.getActivity());
			mStaffTextView.setVisibility(View.VISIBLE);
		}

		mNewReleasesGallery = (SDIShopHomeEditorialGallery) getView().findViewById(R.id.new_releases_gallery);
		mLoadingNewReleasesProgressBar = (ProgressBar) getView().findViewById(R.id.loading_new_releases_progressbar);
		mNewReleasesGallery.setResults(mNewReleasesResults);
		// New releases use an image width of 350, against 200 for the other three galleries; the
		// retry handler repeats the same widths.
		mNewReleasesGallery.setImageWidth(350);
		mNewReleasesGallery.setFragment(this);

		if(mNewReleasesResults.size() == 0){
			mNewReleasesGallery.setEditorialKey("new_releases");
			mNewReleasesGallery.setActivity(getActivity(), 350, mLoadingNewReleasesProgressBar);
		} else {
			mNewReleasesGallery.setActivity(this.getActivity());
			mNewReleasesTextView.setVisibility(View.VISIBLE);
		}

		mOnPromotionGallery = (SDIShopHomeEditorialGallery) getView().findViewById(R.id.promo_gallery);
		mLoadingOnPromotionProgressBar = (ProgressBar) getView().findViewById(R.id.loading_on_promotion_progressbar);
		mOnPromotionGallery.setResults(mOnPromotionResults);
		mOnPromotionGallery.setImageWidth(200);
		mOnPromotionGallery.setFragment(this);

		if(mOnPromotionResults.size() == 0){
			mOnPromotionGallery.setEditorialKey("promo_selection");
			mOnPromotionGallery.setActivity(getActivity(), 200, mLoadingOnPromotionProgressBar);
		} else {
			mOnPromotionGallery.setActivity(this.getActivity());
			mOnPromoTextView.setVisibility(View.VISIBLE);
		}

		mPreOrdersGallery = (SDIShopHomeEditorialGallery) getView().findViewById(R.id.preorders_gallery);
		mLoadingPreOrdersProgressBar = (ProgressBar) getView().findViewById(R.id.loading_preorders_progressbar);
		mPreOrdersGallery.setResults(mPreOrderResults);
		mPreOrdersGallery.setImageWidth(200);
		mPreOrdersGallery.setFragment(this);

		if(mPreOrderResults.size() == 0){
			mPreOrdersGallery.setEditorialKey("preorders");
			mPreOrdersGallery.setActivity(getActivity(), 200, mLoadingPreOrdersProgressBar);
		} else {
			mPreOrdersGallery.setActivity(this.getActivity());
			mPreOrdersTextView.setVisibility(View.VISIBLE);
		}

		// Shown by populateEmptyLayout and hidden again by its retry button.
		mReleasesErrorLayout = (LinearLayout) getView().findViewById(R.id.empty_release_list);

		// Registered last, after every gallery and the error layout are looked up, since both
		// receiver branches touch these views.
		registerListBroadcastReceiver();
	}

	public void updateViews(String mEditorialKey){
		
		// Only the gallery named by the key changes, and an unknown key changes no view. Example:
		// with key preorders, an empty mPreOrderResults hides the pre-orders gallery and label,
		// while three releases show both.
		if(mEditorialKey.equals("new_releases")){
			if(mNewReleasesResults.size() == 0){
				mNewReleasesGallery.setVisibility(View.GONE);
				mNewReleasesTextView.setVisibility(View.GONE);
			} else {
				mNewReleasesGallery.setVisibility(View.VISIBLE);
				mNewReleasesTextView.setVisibility(View.VISIBLE);
			}
		} else if(mEditorialKey.equals("preorders")){
			if(mPreOrderResults.size() == 0){
				mPreOrdersGallery.setVisibility(View.GONE);
				mPreOrdersTextView.setVisibility(View.GONE);
			} else {
				mPreOrdersGallery.setVisibility(View.VISIBLE);
				mPreOrdersTextView.setVisibility(View.VISIBLE);
			}
		} else if(mEditorialKey.equals("promo_selection")){
			if(mOnPromotionResults.size() == 0){
				mOnPromotionGallery.setVisibility(View.GONE);
				mOnPromoTextView.setVisibility(View.GONE);
			} else {
				mOnPromotionGallery.setVisibility(View.VISIBLE);
				mOnPromoTextView.setVisibility(View.VISIBLE);
			}
		} else if(mEditorialKey.equals("staff_recommendations")){
			if(mStaffResults.size() == 0){
				mStaffRecommendationsGallery.setVisibility(View.GONE);
				mStaffTextView.setVisibility(View.GONE);
			} else {
				mStaffRecommendationsGallery.setVisibility(View.VISIBLE);
				mStaffTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the selection in every gallery other than the one passed, compared with equals. For
	 * example, a selection in mNewReleasesGallery calls unselectAll on promotions, pre-orders and
	 * staff but leaves new releases alone.
	 */
	public void onGalleryItemSelected(Gallery gallery) {
		if(!(gallery.equals(mOnPromotionGallery))){
			mOnPromotionGallery.unselectAll();
		} 
		if(!(gallery.equals(mNewReleasesGallery))){
			mNewReleasesGallery.unselectAll();
		} 
		if(!(gallery.equals(mPreOrdersGallery))){
			mPreOrdersGallery.unselectAll();
		} 
		if(!(gallery.equals(mStaffRecommendationsGallery))){
			mStaffRecommendationsGallery.unselectAll();
		} 
	}

	// Hides the galleries and shows the error text with a retry button
	private void populateEmptyLayout(int result){

		mNewReleasesGallery.setVisibility(View.GONE);
		mNewReleasesTextView.setVisibility(View.GONE);
		mPreOrdersGallery.setVisibility(View.GONE);
		mPreOrdersTextView.setVisibility(View.GONE);
		mOnPromotionGallery.setVisibility(View.GONE);
		mOnPromoTextView.setVisibility(View.GONE);
		mStaffRecommendationsGallery.setVisibility(View.GONE);
		mStaffTextView.setVisibility(View.GONE);
		mReleasesErrorLayout.setVisibility(View.VISIBLE);

		// result is used as a string resource id through setText(int); it comes from the error
		// broadcast's extra, or 0 when that extra is absent.
		final TextView t = (TextView) mReleasesErrorLayout.findViewById(R.id.error_textview);
		t.setText(result);
		t.setVisibility(View.VISIBLE);

		final Button b = (Button) mReleasesErrorLayout.findViewById(R.id.retry_button);
		// Each error sets a new listener that replaces the previous one, so the button always acts
		// on the current t and b.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retry repeats the empty-list setup for all four galleries, whatever each list
				// holds. Nothing here makes the galleries or labels visible again; updateViews
				// does that for a key whose list is non-empty.
				mReleasesErrorLayout.setVisibility(View.GONE);

				mStaffRecommendationsGallery.setEditorialKey("staff_recommendations");
				mStaffRecommendationsGallery.setActivity(getActivity(), 200, mLoadingStaffProgressBar);

				mNewReleasesGallery.setEditorialKey("new_releases");
				mNewReleasesGallery.setActivity(getActivity(), 350, mLoadingNewReleasesProgressBar);

				mOnPromotionGallery.setEditorialKey("promo_selection");
				mOnPromotionGallery.setActivity(getActivity(), 200, mLoadingOnPromotionProgressBar);

				mPreOrdersGallery.setEditorialKey("preorders");
				mPreOrdersGallery.setActivity(getActivity(), 200, mLoadingPreOrdersProgressBar);

				// The text and button become INVISIBLE inside an already hidden layout; the next
				// error makes both visible again.
				t.setVisibility(View.INVISIBLE);
				b.setVisibility(View.INVISIBLE);
			}
		});
		b.setVisibility(View.VISIBLE);
	}

	// Dealloc
	public void onDestroy() {

		// Skipped after onResume finished the activity for a switch back to the shop, so the
		// home-running value is left as onResume last set it.
		if(!wasHackFinished){SDIHelper.updateHomeRunning(false, mSettings);}
		// Unregistered from the application context because that is where
		// registerListBroadcastReceiver registered it; the null check covers a destroy that
		// happens before registration.
		if(mListBroadcastReceiver != null){SDIApplication.getApplication().getApplicationContext().unregisterReceiver(mListBroadcastReceiver);}

		// Assumes onActivityCreated has assigned all four galleries.
		mNewReleasesGallery.uninitialise();
		mOnPromotionGallery.uninitialise();
		mPreOrdersGallery.uninitialise();
		mStaffRecommendationsGallery.uninitialise();

		super.onDestroy();
	}

	public void onPause(){
		// Records AFFINITY_SHOP each time the fragment pauses.
		SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", SDIApplication.getApplication().getApplicationContext());
		super.onPause();
	}

	public void onResume(){

		// Handles intents switching back to the shop
	    if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null){
	    	if(getActivity().getIntent().getBooleanExtra("EXTRAS_SWITCHING_BACK_TO_SHOP", false)){ 
	    		SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", SDIApplication.getApplication().getApplicationContext());
	    		wasHackFinished = true;
	    		// wasHackFinished is set before finish so that onDestroy does not pass false to
	    		// updateHomeRunning.
	    		getActivity().finish();
	    	}
	    } else if(mSettings.getBoolean("HOME_RUNNING", false) && !"AFFINITY_SHOP".equals(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("SETTINGS_LAST_AFFINITY", "AFFINITY_SHOP"))){

	    	// Reached only when there is no intent or it has no extras, HOME_RUNNING is true, and
	    	// the last affinity in the default preferences (default AFFINITY_SHOP) is not the
	    	// shop. A null intent or any non-search action then starts SDIMusicMainActivity.
	    	// Either of the two search actions keeps the shop and records its affinity instead.
	    	boolean shouldGoMyMusic = true;
			Intent intent = getActivity().getIntent();
			if (intent == null) {
				shouldGoMyMusic = true;
			} else if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SEARCH) || intent.getAction().equals("uk.co.braratra.android.intent.action.SEARCH"))) {
				// If it's a search intent
				shouldGoMyMusic = false;
				SDIHelper.updateCurrentAffinity("AFFINITY_SHOP", SDIApplication.getApplication().getApplicationContext());
			}
			if (shouldGoMyMusic) {
				Intent i = new Intent(SDIApplication.getApplication().getApplicationContext(), SDIMusicMainActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is set on an intent built with the application context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
	    }

	    // Runs on every resume, after the HOME_RUNNING check above, so that check sees the value
	    // left by an earlier resume or by onDestroy.
	    SDIHelper.updateHomeRunning(true, mSettings);
		super.onResume();
	}

	/**
	 * Public but guarded by the null check, so repeated calls register only one receiver.
	 */
	public void registerListBroadcastReceiver(){

		// If it wasn't registered already
		if(mListBroadcastReceiver == null){
			this.mListBroadcastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// Only the two actions added to the filter below arrive here. The finish
					// action passes EXTRA_EDITORIAL_KEY to updateViews, and the error action
					// passes EXTRA_EDITORIAL_FETCH_ERROR (default 0) to populateEmptyLayout.
					String action = intent.getAction();

					if (action.equals("uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FINISH_FETCH_EDITORIAL_LIST")) {
						String mEditorialKey = intent.getStringExtra("EXTRA_EDITORIAL_KEY");
						updateViews(mEditorialKey);
					} else if (action.equals("uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FETCH_EDITORIAL_LIST_ERROR")){
						int mEditorialFetchError = intent.getIntExtra("EXTRA_EDITORIAL_FETCH_ERROR", 0);
						populateEmptyLayout(mEditorialFetchError);
					}
				}
			};

			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FINISH_FETCH_EDITORIAL_LIST");
			iFilter.addAction("uk.co.braratra.android.library.ui.helper.asynctask.BROADCAST_FETCH_EDITORIAL_LIST_ERROR");
			// Registered on the application context rather than the activity, so onDestroy must
			// unregister it there.
			SDIApplication.getApplication().getApplicationContext().registerReceiver(mListBroadcastReceiver, iFilter);
		}
	}
}
