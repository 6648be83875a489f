/*
 * Asks whether to show the device's local music and reports the choice to the hosting activity as
 * a boolean: Yes gives true and No gives false. The activity must implement
 * LocalMusicDialogFragmentListener. Dismissing with back or an outside touch reports nothing,
 * since no cancel handler is set.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import uk.co.braratra.android.R;

public class SDIMusicLocalMusicDialogFragment extends DialogFragment
{
	LocalMusicDialogFragmentListener mFragmentListener;

	public static SDIMusicLocalMusicDialogFragment newInstance()
	{
		SDIMusicLocalMusicDialogFragment fragment = new SDIMusicLocalMusicDialogFragment();
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A host without the interface fails here with ClassCastException; null means no activity
		// is attached.
		mFragmentListener = (LocalMusicDialogFragmentListener) getActivity();
		if (mFragmentListener == null)
		{
			throw new IllegalStateException();
		}

		// The title is a format string filled with the app_brand string.
		String title = getString(R.string._show_local_music_question, getString(R.string.app_brand));
		String body = getString(R.string._show_local_music_long_question);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(body);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				mFragmentListener.itemSelected(true);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				mFragmentListener.itemSelected(false);
			}
		});

		return builder.create();
	}

	public static final String LOCAL_MUSIC_DIALOG = "LOCAL_MUSIC_DIALOG";

	public interface LocalMusicDialogFragmentListener
	{
		void itemSelected(boolean deviceMusic);
	}
}
