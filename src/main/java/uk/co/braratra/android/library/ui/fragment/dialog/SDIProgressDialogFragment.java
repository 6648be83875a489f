/*
 * Shows a progress bar and a message in a MaterialDialog custom view whose text and bar can be
 * changed while it is open. The fragment retains itself across configuration changes. It binds its
 * views through ButterKnife in onCreateDialog and unbinds them in onDestroyView, so
 * setProgressMessage and setProgressBarVisibilty only work between those two calls. A host that
 * implements FragmentListener is told when the dialog is dismissed.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;

import uk.co.braratra.android.R;

public class SDIProgressDialogFragment extends DialogFragment
{
	public static final String TAG = SDIProgressDialogFragment.class.getName();
	private static final String EXTRA_MESSAGE = "extra_message";

	private Unbinder mViewUnbinder;
	private FragmentListener mListener;

	LinearLayout mDialogLayout;
	ProgressBar mProgressBar;
	TextView mProgressMessage;

	public interface FragmentListener
	{
		void onDialogDismissed();
	}

	@NonNull
	public static SDIProgressDialogFragment newInstance(@NonNull final String message)
	{
		SDIProgressDialogFragment progressDialogFragment = new SDIProgressDialogFragment();

		final Bundle args = new Bundle();
		args.putString(EXTRA_MESSAGE, message);
		progressDialogFragment.setArguments(args);

		return progressDialogFragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Retaining keeps this fragment instance across activity recreation; onAttach runs again
		// for the new activity and replaces the listener.
		setRetainInstance(true);

		// The listener is optional, so hosts without the interface simply get no dismiss callback.
		if (activity instanceof FragmentListener)
		{
			mListener = (FragmentListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_layout, null, false);
		// Fills mDialogLayout, mProgressBar and mProgressMessage, so it must precede the setText
		// below.
		mViewUnbinder = ButterKnife.bind(this, view);

		String message = getArguments().getString(EXTRA_MESSAGE);
		mProgressMessage.setText(message);

		return new MaterialDialog.Builder(getActivity())
				.customView(view, false).build();
	}

	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
		{
			// Clearing the dismiss message stops the dialog's teardown during view destruction
			// from reaching onDismiss, so a retained fragment isn't removed on rotation.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();

		if (mViewUnbinder != null)
		{
			mViewUnbinder.unbind();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// isAdded keeps a dismissal that happens after the fragment left its activity from calling
		// the listener.
		if (mListener != null && isAdded())
		{
			mListener.onDialogDismissed();
		}
	}

	public void setProgressBarVisibilty(boolean isVisible)
	{
		if(!isVisible)
		{
			// The height is read before hiding the bar and then fixed, so the dialog keeps its
			// size: a 200px layout stays 200px without the bar, and showing the bar again returns
			// to WRAP_CONTENT.
			int height = mDialogLayout.getHeight();
			mProgressBar.setVisibility(View.GONE);
			mDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		}
		else
		{
			mDialogLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	public void setProgressMessage(final String progressMessage)
	{
		mProgressMessage.setText(progressMessage);
	}
}
