/*
 * Lets the user pick a country from a list and reports its id and shop id to the hosting activity.
 * Three resource string arrays are joined by index into CountryContainer rows, which are shown in
 * a RecyclerView inside an AlertDialog. Tapping a row calls FragmentListener.onCountrySelected and
 * then dismisses the dialog. The host must implement FragmentListener, which onAttach checks
 * before any row can be tapped.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.braratra.android.R;

public class SDISelectCountryDialogFragment extends DialogFragment
{
	public static final String SELECT_COUNTRY_DIALOG = "SELECT_COUNTRY_DIALOG";

	/**
	 * Not private because the generated SDISelectCountryDialogFragment_ViewBinding in this package
	 * assigns it.
	 */
	protected RecyclerView mRecyclerView;

	private RecyclerViewAdapter mAdapter;
	private FragmentListener mFragmentListener;

	public interface FragmentListener
	{
		public void onCountrySelected(String countryId, String shopId);
	}

	@NonNull
	public static SDISelectCountryDialogFragment newInstance()
	{
		return new SDISelectCountryDialogFragment();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A host without the interface fails here with ClassCastException.
		mFragmentListener = (FragmentListener) getActivity();
		if (mFragmentListener == null)
		{
			throw new IllegalStateException();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_country_layout, null);
		// Binding sets mRecyclerView, which initializeListViews needs, so the order must stay.
		ButterKnife.bind(this, view);
		initializeListViews();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_country);
		builder.setView(view);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Cancel only closes the dialog; the listener hears nothing.
				dismiss();
			}
		});

		return builder.create();
	}

	private void initializeListViews()
	{
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(layoutManager);
		List<CountryContainer> countries = getCountryList();

		mAdapter = new RecyclerViewAdapter(countries);
		mRecyclerView.setAdapter(mAdapter);
	}

	private List<CountryContainer> getCountryList()
	{
		// The three arrays are parallel: entry i of each describes one country.
		List<String> countryNames = Arrays.asList(getResources().getStringArray(uk.co.braratra.android.library.R.array.country_array));
		List<String> countryIds = Arrays.asList(getResources().getStringArray(R.array.country_array_values));
		List<String> shopIds = Arrays.asList(getResources().getStringArray(R.array.country_shop_id_values));

		// The names array sets the count, so the other two must be at least as long or get(i)
		// throws; with 3 names and 2 ids, i = 2 fails.
		List<CountryContainer> countries = new ArrayList<>(countryNames.size());
		for (int i = 0; i < countryNames.size(); i++)
		{
			countries.add(new CountryContainer(countryNames.get(i), countryIds.get(i), shopIds.get(i)));
		}

		return countries;
	}

	/**
	 * Inner rather than static so the row click can reach mFragmentListener and dismiss the outer
	 * fragment.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>
	{
		private List<CountryContainer> countries;

		public RecyclerViewAdapter(List<CountryContainer> countries)
		{
			this.countries = countries;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_row, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			final CountryContainer countryContainer = countries.get(position);
			holder.mCountryTextView.setText(countryContainer.mCountryName);
			// The listener is set on every bind because holders are recycled; it captures the
			// container for this position, so a reused row reports its current country.
			holder.mCountryTextView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Notifies before dismissing, so the host receives the choice while the
					// fragment is still attached.
					mFragmentListener.onCountrySelected(countryContainer.mCountryId, countryContainer.mShopId);
					SDISelectCountryDialogFragment.this.dismiss();
				}
			});
		}

		@Override
		public int getItemCount()
		{
			return countries.size();
		}

		public final class ViewHolder extends RecyclerView.ViewHolder
		{
			/**
			 * Protected so the generated holder binding in this package can assign it.
			 */
			protected TextView mCountryTextView;

			public ViewHolder(View itemView)
			{
				super(itemView);
				// Sets mCountryTextView from the row view.
				ButterKnife.bind(this, itemView);
			}
		}
	}

	/**
	 * Plain holder for one row: the display name plus the id and shop id passed to the listener.
	 */
	private static class CountryContainer
	{
		public String mCountryName;
		public String mCountryId;
		public String mShopId;

		public CountryContainer(String countryName, String countryId, String shopId)
		{
			this.mCountryName = countryName;
			this.mCountryId = countryId;
			this.mShopId = shopId;
		}
	}
}
