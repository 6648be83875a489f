package nz.co.meldavia.android.deprecated;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * a layout widget for creating, confirming, and entering PINs digit by digit.
 */
@SuppressLint("NewApi")
public class JSAPinEntryWidget extends LinearLayout implements OnKeyListener
{

	/**
	 * Digit fields are keyed from 1, matching the key used by getFirstDigitEditText.
	 */
	static int firstDigitIndex = 1;
	/**
	 * Each field's tag must be its Integer key here, because next and previous fields are found by
	 * tag plus or minus one.
	 */
	private Map<Integer, EditText> digitFields;
	private String[] invalidPasscodes;
	private PinEntryMode entryMode;
	private PinListener pinListener;

	public static enum PinEntryMode
	{
		ENTRY, CREATION, CONFIRM
	}

	public static interface PinListener
	{
		public void onPinCreated(final String pin);

		public void onPinRejected(final String pin);

		public void onPinConfirmed(final String pin);

		public void onEntryAccepted(final String pin);

		public void onMismatch();

		public boolean matches(final String pin);
	}

	protected JSAPinEntryWidget()
	{
		// No context is passed to the view, so this constructor is only for subclasses.
		super(null);
	}

	/**
	 * defines the pin listener which handles all of the events for creating and matching the PIN
	 * @param pinListener An implementation of the PinListener interface
	 */
	public void setPinListener(final PinListener pinListener)
	{
		this.pinListener = pinListener;
	}

	/**
	 * defines the PinEntryMode for this widget before use
	 * @param mode ENTRY for entering an existing PIN, CREATION for new PIN creation, or CONFIRM for PIN confirmation
	 */
	public void setPinEntryMode(final PinEntryMode mode)
	{
		this.entryMode = mode;
	}

	/**
	 * defines the passcodes that are not allowed for PIN creation
	 * <div>for example: 1234</div>
	 * @param invalid An array of Strings of passcodes that are not allowed
	 */
	public void setInvalidPasscodes(final String[] invalid)
	{
		this.invalidPasscodes = invalid;
	}

	/**
	 * defines the passcodes that are not allowed for PIN creation
	 * <div>for example: 1234</div>
	 * @param invalid A list of Strings of passcodes that are not allowed
	 */
	public void setInvalidPasscodes(List<String> invalid)
	{
		// The list is copied to an array, so later changes to the list are not seen.
		this.invalidPasscodes = invalid.toArray(new String[invalid.size()]);
	}

	/**
	 * returns the EditText view for the first PIN digit to set the focus
	 * 
	 * @return the focusable first PIN digit view
	 */
	public EditText getFirstDigitEditText()
	{
		return digitFields.get(1);
	}

	/**
	 * uses setBackgroundDrawable before API 16 and setBackground from then on
	 * 
	 * @param background the drawable to set as background
	 */
	@SuppressLint("NewApi")
	private void setBackgroundCompat(Drawable background)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			super.setBackgroundDrawable(background);
		else
			super.setBackground(background);
	}

	public void getFocus()
	{
		getFirstDigitEditText().requestFocus();
	}

	/**
	 * determines the next field to become focused
	 * @param currentField the View that is/was focused
	 * @return the next View to be focused
	 */
	public View getNextField(View currentField)
	{
		Integer fieldFlag = (Integer) currentField.getTag();
		// Returns null for the last field, since there is no following key.
		return digitFields.get(fieldFlag + 1);
	}

	/**
	 * determines the previous field to become focused
	 * @param currentField the View that is/was focused
	 * @return the previous View to be focused
	 */
	public View getPreviousField(View currentField)
	{
		Integer fieldFlag = (Integer) currentField.getTag();
		// Returns null for the first field, since there is no earlier key.
		return digitFields.get(fieldFlag - 1);
	}

	/**
	 * verifies that an EditText is not empty before it can be saved
	 * @param v the EditText to verify
	 * @return true if there is a value present in this field
	 */
	public Boolean validateNotBlank(EditText v)
	{
		if (v.getText().length() == 0)
		{
			v.setError("Number can't be blank");
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * builds the PIN out of the component PIN digits
	 */
	public void submitPin()
	{
		if (pinListener == null)
			throw new IllegalArgumentException("a PinListener must be set");

		StringBuilder pinStringBuilder = new StringBuilder();
		// Digits are joined in the map's iteration order, so the map must iterate in key order for
		// the PIN to be correct.
		for (EditText currentDigit : digitFields.values())
		{
			if (validateNotBlank(currentDigit))
			{
				pinStringBuilder.append(currentDigit.getText().toString());
			}
			else
			{
				// Stops at the first blank digit, which is flagged with an error, and nothing is
				// reported to the listener.
				return;
			}
		}

		switch (entryMode)
		{
			case CREATION:
				final String newPin = pinStringBuilder.toString();
				// Rejection needs an exact string match with one of the listed passcodes.
				if (invalidPasscodes != null && Arrays.asList(invalidPasscodes).contains(newPin))
				{
					pinListener.onPinRejected(newPin);
				}
				else
				{
					pinListener.onPinCreated(newPin);
				}
				break;
			case CONFIRM:
				if (pinListener.matches(pinStringBuilder.toString()))
				{
					pinListener.onPinConfirmed(pinStringBuilder.toString());
				}
				else
				{
					pinListener.onMismatch();
				}
				break;
			case ENTRY:
				if (pinListener.matches(pinStringBuilder.toString()))
				{
					pinListener.onEntryAccepted(pinStringBuilder.toString());
				}
				else
				{
					pinListener.onMismatch();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * listens for the delete/backspace key [DEL] and moves focus when detected
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// a key-down event on the "delete" key (67)
		if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN))
		{
			EditText currentDigit = (EditText) v;
			// Delete on an already empty field moves back and clears the previous digit, so one
			// press removes the last entered digit.
			if (currentDigit.getText().length() == 0)
			{
				View previousField = getPreviousField(v);
				if (previousField == null)
				{
					return false;
				}
				v.clearFocus();
				previousField.requestFocus();
				((EditText) previousField).setText("");
				return true;
			}
		}
		return false;
	}

	/**
	 * accepts only digits, and nothing once the field already holds one character
	 */
	class DigitOnlyInputFilter implements InputFilter
	{

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{

			// Any edit to a field that already holds a character is refused, including replacing
			// it.
			if (dest.length() == 1)
			{
				return "";
			}
			else
			{
				for (int i = start; i < end; i++)
				{
					if (!Character.isDigit(source.charAt(i)))
					{
						return "";
					}
				}
			}
			// Null keeps the input unchanged when every character is a digit.
			return null;
		}
	}

	class CustomTextWatcher implements TextWatcher
	{
		protected EditText field;
		JSAPinEntryWidget owner;

		public void focusPrevious()
		{
			View previousField = owner.getPreviousField(field);
			field.clearFocus();
			previousField.requestFocus();
		}

		public void focusNext()
		{
			View lastField = owner.getNextField(field);
			field.clearFocus();
			lastField.requestFocus();
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// One character fills a field, so any text moves focus on.
			if (s.length() > 0)
			{
				focusNext();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	class FocusNextWatcher extends CustomTextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			if (s.length() > 0)
			{
				focusNext();
			}
		}
	}

	/**
	 * submits the PIN when the last digit is entered and moves back when it is cleared
	 */
	class SubmitOrFocusPreviousWatcher extends CustomTextWatcher
	{
		/**
		 * Hides the outer class's owner field, so focusPrevious uses the other owner field, which
		 * must also be set.
		 */
		JSAPinEntryWidget owner;

		@Override
		public void afterTextChanged(Editable s)
		{
			if (s.length() > 0)
			{
				owner.submitPin();
			}
			else
			{
				// Clearing the last field moves focus back instead of submitting.
				focusPrevious();
			}
		}
	}

	class SubmitEditorActionListener implements OnEditorActionListener
	{
		JSAPinEntryWidget owner;

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// Only the Done action submits; other actions are left to the default handling.
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				owner.submitPin();
				return true;
			}
			return false;
		}
	}
}
