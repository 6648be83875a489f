package uk.co.braratra.android.library.ui.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.util.SDIApplicationJobUtil;
import uk.co.braratra.android.library.util.SDIViewTreeObserverUtil;

/**
 * A fragment that displays the shop welcome screen. It allows users to choose their home country.
 */
public class SDIShopWelcomeFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener {

	/** Extend this interface to be notified of events that happen in your activity. */
	public interface FragmentListener {

		/** Called when a country has been selected and saved. */
		void onCountrySaved();
	}


	/** Spinner that shows the available countries to shop within. */
	private Spinner countrySpinner;

	/** Text view used to prompt users to choose a country. */
	private View selectStoreTextView;

	/** Text view used to display a legal note. */
	private View legalNoteTextView;

	/**
	 * Full bleed header image; its laid-out size drives adjustHeaderLayout.
	 */
	private ImageView headerImageView;

	/** The listener notified when a country has been saved. */
	private FragmentListener listener;

	/** The layout listener for the header image. */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/** The text view which holds the welcome message from the store. */
	private TextView welcomeTextView;

	/**
	 * Set at the end of onActivityCreated; the layout and spinner methods return early until then,
	 * because the views and countries are not ready yet.
	 */
	private boolean viewReady;

	/** True if the screen is small and we need to apply extra layout logic. */
	private boolean smallScreen;

	/** The countries the user can choose from. */
	private CountryItem[] countries;

	/** The country the user has currently selected in the spinner, or the one they pre-selected. */
	private CountryItem selectedCountry;


	/** The adapter that provides the views for the country spinner. */
	private CountrySpinnerAdapter countryAdapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps countries, the selection and the adapter across rotation.
		// Views are looked up again in every onActivityCreated.
		super.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_welcome_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// save listener
		if(getActivity() instanceof FragmentListener) {
			this.listener = (FragmentListener)getActivity();
		}

		// find views
		headerImageView = (ImageView)getView().findViewById(R.id.header_imageview);
		welcomeTextView = (TextView)getView().findViewById(R.id.welcome_textview);
		countrySpinner = (Spinner)getView().findViewById(R.id.country_spinner);
		countrySpinner.setOnItemSelectedListener(this);
		selectStoreTextView = getView().findViewById(R.id.select_store_textview);
		legalNoteTextView = getView().findViewById(R.id.legal_note_textview);

		// attach listeners
		getView().findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelectedCountry();
			}
		});

		// once the header image has been laid out, adjust the layout accordingly
		if (layoutListener == null) {
			// The listener is created once and kept while it is pending. It is cleared after the
			// first real layout or in onDestroyView, so a new view gets a fresh one.
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Before measurement the sizes are zero, so the listener stays attached until
					// a real layout arrives.
					if (headerImageView.getWidth() == 0 || headerImageView.getHeight() == 0) {
						// nothing to do here
						return;
					}
					// remove the listener
					SDIViewTreeObserverUtil.removeOnGlobalLayoutListener(headerImageView, layoutListener);
					layoutListener = null;
					// adjust
					adjustHeaderLayout();
				}
			};
		}
		headerImageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		// determine screen size and ratio for layout tweaks
		JSATuple<Integer, Integer> dimensions = JSADimensionUtil.getScreenSize(getSherlockActivity());
		// Height over width of the screen, for example 1280 / 800 = 1.6, which is not small; 800 /
		// 480 ≈ 1.67 is not small either, while anything below 1.6 counts as small.
		float ratio = (float) dimensions.second() / (float) dimensions.first();
		smallScreen = ratio < 1.6f;

		viewReady = true;

		// Countries must be loaded before populateSpinner, which builds the adapter from them.
		loadCountries();
		populateSpinner();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// clean up layout listener
		if (layoutListener != null) {
			SDIViewTreeObserverUtil.removeOnGlobalLayoutListener(headerImageView, layoutListener);
			layoutListener = null;
		}
	}

	/**
	 * Read the countries from the resources.
	 */
	private void loadCountries() {

		String selectedCountryShopId = SDIApplication.getModel().getShopSettings().getShopId();

		// read resource arrays
		String[] names = getResources().getStringArray(R.array.country_array);
		String[] values = getResources().getStringArray(R.array.country_array_values);
		String[] shopIds = getResources().getStringArray(R.array.country_shop_id_values);
		// The four resource arrays are read in parallel by index, so they must have the same
		// length and order as country_array.
		TypedArray flags = getResources().obtainTypedArray(R.array.country_flags_ids);

		// create country items
		int countCount = names.length;
		countries = new CountryItem[countCount];
		for (int i = 0; i < countCount; i++) {
			String shopId = shopIds[i];
			// A missing flag gives a resource id of 0, which sets no drawable.
			countries[i] = new CountryItem(names[i], values[i], shopId, flags.getResourceId(i, 0));

			// find default selection, based on currently selected country's shop id
			if (shopId.equals(selectedCountryShopId)) {
				// If more than one shop id matches, the last one wins; if none matches,
				// selectedCountry keeps its earlier value, possibly null.
				selectedCountry = countries[i];
			}
		}
		// The TypedArray has to be recycled after use.
		flags.recycle();
	}



	/**
	 * Adjusts the layout for the welcome text so as to conform with the full bleed header image.
	 * Should only be called if the header image has changed.
	 */
	private void adjustHeaderLayout() {
		// only proceed if we've got all the info we need.
		if (!isAdded() || !viewReady ) {
			return;
		}

		// position the text along the lower half of the header image
		int heightHalf = (int) ((float) headerImageView.getMeasuredHeight() / 2f);
		welcomeTextView.setPadding(welcomeTextView.getPaddingLeft(), heightHalf
			+ (int) ((float) welcomeTextView.getPaddingTop() / 2f), 0, welcomeTextView
			.getPaddingBottom());

		// tighten up the spacing and size on smaller screens
		if (smallScreen) {
			// It shrinks by 2 px each time this runs, so it must run only once per layout, as the
			// listener removal ensures.
			welcomeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, welcomeTextView.getTextSize() - 2);
		}

		// scale adjust background image to fit square full screen
		int dim = JSADimensionUtil.getScreenWidth(getActivity());
		JSAImageUtil.scaleImageView(headerImageView, dim, dim);
	}

	/**
	 * Populates the spinner with countries, and selects the previously selected one.
	 */
	private void populateSpinner() {

		if (!isAdded() || !viewReady) {
			return;
		}

		// The adapter is reused on recreation; it holds the application context so the retained
		// fragment keeps no old activity.
		if (countryAdapter == null) {
			countryAdapter = new CountrySpinnerAdapter(
				SDIApplication.getInstance()
					.getApplicationContext(),
				R.layout.country_spinner_item,
				countries
			);
		}
		countrySpinner.setAdapter(countryAdapter);
		updateSpinnerSelection();
	}

	/**
	 * Updates views associated with the spinner, based on what the user has selected. For example,
	 * if there is only one country in the list, we can hide other views since selecting a store is
	 * irrelevant.
	 */
	private void updateSpinnerSelection() {
		// only proceed if we've got all the info we need.
		if (!isAdded() || !viewReady) {
			return;
		}

		// try to use the selected index, if nothing selected, try the 2nd
		// item, failing that, stick with the first
		int selIndex = JSAArrayUtil.indexOf(selectedCountry, countries);
		// Example: with three countries and no match, the second item (index 1) is chosen; with
		// one country, index 0.
		int defIndex = Math.min(countries.length - 1, 1);
		countrySpinner.setSelection(selIndex == -1 ? defIndex : selIndex);

		// hide the elements that are only relevant while picking a store
		boolean singleCountry = countries.length == 1;
		selectStoreTextView.setVisibility(singleCountry ? View.GONE : View.VISIBLE);
		legalNoteTextView.setVisibility(singleCountry ? View.GONE : View.VISIBLE);
		countrySpinner.setVisibility(singleCountry ? View.GONE : View.VISIBLE);
	}

	// --- IMPL: OnItemSelectedListener ---

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// setSelection inside updateSpinnerSelection fires this callback again; the selection then
		// already matches, which ends the loop.
		selectedCountry = countries[position];
		updateSpinnerSelection();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

	/** Save the selected country, update the app model and notify the listener. */
	private void saveSelectedCountry() {
		// save shop country
		String countryValue = selectedCountry != null ? selectedCountry.value : countries[0].value;
		SDIApplication.getModel().getShopSettings().setCountry(countryValue);

		// use the country shop id
		String shopId = selectedCountry != null ? selectedCountry.shopId : countries[0].shopId;
		SDIApplication.getModel().getShopSettings().setShopId(shopId);

		// update the push notification tags
		SDIApplicationJobUtil.UpdatePushNotificationTagsIntentService.start(getActivity());

		// notify the listener
		if(listener != null) {
			listener.onCountrySaved();
		}
	}


	/**
	 * A class that displays an individual row in the countries item view, for when the dropdown is
	 * opened.
	 */
	private static class CountryRowWrapper extends JSACustomRowWrapper {

		public TextView mCountryTextView;

		public CountryRowWrapper(View view) {
			super(view);
			mCountryTextView = (TextView)view.findViewById(R.id.country_textview);
		}
	}

	/**
	 * Populate the views for the country spinner and its dropdown view.
	 */
	private static class CountrySpinnerAdapter extends JSACustomArrayAdapter<CountryItem, CountryRowWrapper> {

		/** the padding to use between the flag drawable and the country text view */
		private int padding;

		/** Creates a new adapter to populate the country spinner. */
		public CountrySpinnerAdapter(Context context, int resource, CountryItem[] countries) {
			super(CountryRowWrapper.class, context, resource, countries);

			// work out padding once only
			padding = JSADimensionUtil.dipToPixels(6f, context.getApplicationContext());
		}


		@Override
		protected void populateRow(CountryRowWrapper holder, CountryItem dto) {
			holder.mCountryTextView.setText(dto.name);

			// add image to a country textview
			holder.mCountryTextView.setCompoundDrawablesWithIntrinsicBounds(dto.flagResId, 0, 0, 0);
			holder.mCountryTextView.setCompoundDrawablePadding(padding);
		}


		/** Populates the views for the drop down, attaching instances of {@link CountryRowWrapper} for performance. */
		@Override
		public View getDropDownView(int position, View view, ViewGroup viewGroup) {

			// create and attach the wrapper if necessary
			CountryRowWrapper holder;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the root's layout params are ignored.
				view = inflater.inflate(R.layout.country_spinner_dropdown_item, null);
				holder = new CountryRowWrapper(view);
				view.setTag(holder);
			// otherwise re-use the existing wrapper
			} else {
				holder = (CountryRowWrapper)view.getTag();
			}

			CountryItem country = getItem(position);
			populateRow(holder, country);
			return view;
		}
	}


	/**
	 * A data transfer object which represents a renderable country choice in the app/spinner.
	 * It has a display name, a value, a shop id and a flag icon.
	 */
	private static class CountryItem {

		/** The name of the country, as displayed in the UI. */
		public final String name;

		/** The value saved as the shop country. */
		public final String value;

		/** The shop-id for the country. */
		public final String shopId;

		/** The resource id for the flag icon that represents this country. */
		public final int flagResId;


		public CountryItem(String name, String value, String shopId, int flagResId) {
			this.name = name;
			this.value = value;
			this.shopId = shopId;
			this.flagResId = flagResId;
		}
	}
}
