/*
 * Shows the terms text from the arguments in a dialog that cannot be cancelled, then reports the
 * user's choice to the host activity. newInstance stores the text in the argument Bundle, so it
 * survives recreation. onCreateDialog requires the activity to implement DialogListener, and each
 * button dismisses the dialog before calling the listener.
 */
package uk.co.braratra.android.library.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import uk.co.braratra.android.R;

/**
 * Asks the user to accept the terms of use (an HTML text with links). It cannot be cancelled: one
 * of the two buttons must be pressed.
 */
public class SDITermsOfUseDialogFragment extends DialogFragment
{
	private static final String TERMS_TEXT = "TERMS_TEXT";

	/**
	 * Taken from the host activity in onCreateDialog; it is null before that.
	 */
	private DialogListener mListener;

	/**
	 * The framework needs an empty public constructor to recreate the fragment; callers use
	 * newInstance.
	 */
	public SDITermsOfUseDialogFragment()
	{
	}

	public static SDITermsOfUseDialogFragment newInstance(String termsText)
	{
		SDITermsOfUseDialogFragment fragment = new SDITermsOfUseDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString(TERMS_TEXT, termsText);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Fails as soon as the dialog is created, rather than later at a button tap.
		if (!(getActivity() instanceof DialogListener))
		{
			throw new IllegalStateException("Activity not a DialogListener");
		}

		mListener = (DialogListener) getActivity();
		// Back presses and outside taps do not close the dialog, so it ends only through one of
		// its buttons.
		setCancelable(false);

		// A TextView with a link movement method, so the links in the text can be opened.
		TextView message = new TextView(getActivity());
		message.setText(Html.fromHtml(getArguments().getString(TERMS_TEXT)));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		// Converts 16dp to pixels; at a density of 2.0 this is 32 pixels, and the int cast drops
		// any fraction.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		message.setPadding(padding, padding, padding, padding);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.terms_of_use);
		builder.setView(message);

		builder.setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
				mListener.onTermsAccepted();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
				mListener.onTermsDeclined();
			}
		});

		return builder.create();
	}

	/**
	 * The host activity must implement this; either button calls exactly one of these methods.
	 */
	public interface DialogListener
	{
		void onTermsAccepted();
		void onTermsDeclined();
	}
}
