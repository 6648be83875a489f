/*
 * Generated ButterKnife binding that sets a country row holder's text view from the row layout and
 * nulls it on unbind.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public final class SDISelectCountryDialogFragment$RecyclerViewAdapter$ViewHolder_ViewBinding implements Unbinder
{
	private SDISelectCountryDialogFragment.RecyclerViewAdapter.ViewHolder target;

	@UiThread
	public SDISelectCountryDialogFragment$RecyclerViewAdapter$ViewHolder_ViewBinding(
			SDISelectCountryDialogFragment.RecyclerViewAdapter.ViewHolder target, View source)
	{
		this.target = target;

		// Throws when the row layout has no country_textview of type TextView.
		target.mCountryTextView = Utils.findRequiredViewAsType(source, R.id.country_textview, "field 'mCountryTextView'", TextView.class);
	}

	@Override
	public void unbind()
	{
		SDISelectCountryDialogFragment.RecyclerViewAdapter.ViewHolder target = this.target;
		// A null target means unbind already ran, so a second call throws.
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.mCountryTextView = null;
	}
}
