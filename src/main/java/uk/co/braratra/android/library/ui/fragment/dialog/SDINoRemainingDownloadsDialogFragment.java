/*
 * Shows a single-button MaterialDialog saying a download can't be delivered because no download
 * licenses remain; OK only closes it.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.braratra.android.R;

/**
 * Dialog Fragment to notify the user that no downloads are remaining.
 */
public class SDINoRemainingDownloadsDialogFragment extends DialogFragment
{
	public static final String NO_DOWNLOADS_DIALOG = "NO_DOWNLOADS_DIALOG";

	/**
	 * Fragments are recreated through a public no-argument constructor, so this must stay.
	 */
	public SDINoRemainingDownloadsDialogFragment()
	{
	}

	public static SDINoRemainingDownloadsDialogFragment newInstance()
	{
		SDINoRemainingDownloadsDialogFragment fragment = new SDINoRemainingDownloadsDialogFragment();

		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());


		builder.title(R.string.download_cant_be_delivered);
		builder.content(R.string.sorry_there_are_no_remaining_download_licenses);
		builder.positiveText(android.R.string.ok);
		builder.callback(new MaterialDialog.ButtonCallback()
		{
			@Override
			public void onPositive(MaterialDialog dialog)
			{
				super.onPositive(dialog);

				// Dismisses through the fragment so the fragment is removed along with its dialog,
				// not just the dialog window.
				dismiss();

			}
		});

		return builder.build();
	}
}
