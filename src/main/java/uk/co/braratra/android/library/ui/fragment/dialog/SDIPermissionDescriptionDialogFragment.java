/*
 * Explains why a permission is needed before it is requested, using a title and text supplied by
 * the caller, and tells the hosting activity which button was pressed. newInstance puts name and
 * description in the arguments. onCreateDialog reads them and routes Request to requestPermission
 * and Cancel to cancelled.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import uk.co.braratra.android.R;

public class SDIPermissionDescriptionDialogFragment extends DialogFragment
{
	private static final String NAME = "NAME";
	private static final String DESCRIPTION = "DESCRIPTION";

	private DialogListener mListener;

	public SDIPermissionDescriptionDialogFragment()
	{
	}

	public static SDIPermissionDescriptionDialogFragment newInstance(String name, String description)
	{
		SDIPermissionDescriptionDialogFragment fragment = new SDIPermissionDescriptionDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString(NAME, name);
		bundle.putString(DESCRIPTION, description);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Checked before the cast so a wrong host fails with a readable message instead of a
		// ClassCastException.
		if (!(getActivity() instanceof DialogListener))
		{
			throw new IllegalStateException("Activity not a DialogListener");
		}

		mListener = (DialogListener) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString(NAME));
		builder.setMessage(getArguments().getString(DESCRIPTION));

		builder.setPositiveButton(R.string.request_permission, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// Each button closes the dialog first and only then notifies the listener.
				dialogInterface.dismiss();
				mListener.requestPermission();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
				mListener.cancelled();
			}
		});

		return builder.create();
	}

	public static final String PERMISSION_DESCRIPTION_DIALOG = "PERMISSION_DESCRIPTION_DIALOG";

	public interface DialogListener
	{
		void requestPermission();
		/**
		 * Back or outside-touch dismissal calls neither method, since only the two buttons are
		 * wired.
		 */
		void cancelled();
	}
}
