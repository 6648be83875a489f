package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.R;

/** A Dialogue Class with an option of any number of buttons.
 * Dialog Listeners added to it receive a {@link ButtonDialogEvent} carrying the
 * ButtonLabel of the button clicked.
 * @see #notifyDialogListeners(DialogEvent)
 */
public class JSAButtonDialog extends JSADialog {
	/**
	 * Stays null until onCreate inflates the layout, so label changes made before then are only
	 * stored and the buttons are built later.
	 */
	protected LinearLayout mLinearLayout;
	protected List<String> mButtonLabels;

	protected JSAButtonDialog(Context context, DialogConfigurator configurator) {
		super(context, true, null, configurator);
	}

	protected JSAButtonDialog(final Context context) {
		super(context);
	}

    protected JSAButtonDialog(Context context, int theme) {
        super(context, theme);
    }

	protected JSAButtonDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener onCancelListener) {
		super(context, cancelable, onCancelListener);
	}

    /** Create a JSA Button Dialog.
     * @param context The Context this Dialog is to be running in.
     * @param title The title of the Dialog, this can be null.
     */
	public static JSAButtonDialog create(Context context, final String title) {
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		return dialog;
	}

	/** Create a JSA Button Dialog.
	 * @param context The Context this Dialog is to be running in.
	 * @param title The title of the Dialog, this can be null.
	 * @param buttonLabels An array of button labels for the Dialog.
	 */
	public static JSAButtonDialog create(Context context, final String title, final String... buttonLabels) {
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(JSAArrayUtil.toArrayList(buttonLabels));
		return dialog;
	}

	/** Create a JSA Button Dialog.
	 * @param context The Context this Dialog is to be running in.
	 * @param title The title of the Dialog, this can be null.
	 * @param buttonLabels A List of button labels for the Dialog.
	 */
	public static JSAButtonDialog create(Context context, final String title, List<String> buttonLabels) {
		JSAButtonDialog dialog = new JSAButtonDialog(context);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		return dialog;
	}

	/** Create a JSA Button Dialog.
	 * @param context The Context this Dialog is to be running in.
	 * @param title The title of the Dialog, this can be null.
	 * @param buttonLabels A List of button labels for the Dialog.
	 * @param configurator A DialogConfigurator for use in configuring the underlying Dialog.
	 */
	public static JSAButtonDialog create(Context context, final String title,
			List<String> buttonLabels, DialogConfigurator configurator) {
		JSAButtonDialog dialog = new JSAButtonDialog(context, configurator);
		dialog.setTitle(title);
		dialog.setButtonLabels(buttonLabels);
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// inflate and set the layout for the dialog
		View view = LayoutInflater
				.from(getContext())
				.inflate(R.layout.jsa__button_dialog, null);
		mLinearLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		// Builds buttons for labels set before the dialog was created. setButtonLabels skipped the
		// build then because the layout did not exist yet.
		updateButtonLabels();
		setView(view);
		super.onCreate(savedInstanceState);

	}

	/**
	 * Rebuilds every button from the current labels. Views are removed first so repeated calls
	 * never stack duplicates. Null labels leave the layout empty. Does nothing before onCreate.
	 */
	protected void updateButtonLabels() {
		if (mLinearLayout == null) {
        	return;
		}

		mLinearLayout.removeAllViews();

		if (mButtonLabels == null) {
			return;
        }

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
		for (final String label : mButtonLabels) {
	        Button button = createButton(label);
	        mLinearLayout.addView(button, params);
        }

	}

	/**
	 * The click event carries only the label text, so two buttons with equal labels cannot be told
	 * apart by listeners.
	 */
	protected Button createButton(final String label) {
		Button button = new Button(mLinearLayout.getContext());
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
	        public void onClick(View v) {
				// Each button captures its own label, so later label changes do not alter the
				// label of a button already built.
				notifyDialogListeners(new ButtonDialogEvent(JSAButtonDialog.this, label));
	        }
		});
		return button;
	}

	private JSAButtonDialog setButtonLabels(List<String> newLabels) {
		// An equal list skips the rebuild. A null list is always assigned and clears all buttons.
		if (newLabels != null && newLabels.equals(mButtonLabels)) {
            return this;
        }

		mButtonLabels = newLabels;
		updateButtonLabels();
		return this;
	}

	public static final class ButtonDialogEvent extends DialogEvent {
		public static final int EVENT_TYPE_BUTTON = 301;
		
		private final String mLabel;
		
		protected ButtonDialogEvent(JSADialog dialog, String label) {
			super(dialog, EVENT_TYPE_BUTTON, label);
			mLabel = label;
		}
		
		/** Get the Label of the Button that was clicked.
		 * @see #getLabel()
		 */
		@Override
		@Deprecated
		public String getType() {
			return mLabel;
		}

		/** Get the Label of the Button that was clicked. */
		public String getLabel() {
			return mLabel;
		}

	}

}
