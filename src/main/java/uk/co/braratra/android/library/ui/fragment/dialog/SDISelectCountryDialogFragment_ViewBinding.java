/*
 * Generated ButterKnife binding that assigns the country dialog's RecyclerView from the inflated
 * layout and clears it on unbind.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.braratra.android.R;

public class SDISelectCountryDialogFragment_ViewBinding implements Unbinder
{
	private SDISelectCountryDialogFragment target;

	@UiThread
	public SDISelectCountryDialogFragment_ViewBinding(SDISelectCountryDialogFragment target, View source)
	{
		this.target = target;

		// Throws when the layout lacks a RecyclerView with id recyclerview, before
		// initializeListViews could use it.
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
	}

	@Override
	public void unbind()
	{
		SDISelectCountryDialogFragment target = this.target;
		// A second unbind throws because target was already cleared.
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.mRecyclerView = null;
	}
}
