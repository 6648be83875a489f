/*
 * Builds a credit-card entry form. initialiseLayout injects mModel, inflates and binds the child
 * views, fills the card type, month and year spinners, and attaches focus and selection listeners
 * that re-check one field when the user leaves it or changes it. Each private validator hides its
 * error view, tests one field, and on failure shows the error view and returns true; validate
 * chains them for a submit. getAddCreditCardParams then packs the raw field values into an
 * SDIAddCreditCardJob.AddCreditCardParams. Year entries hold only two digits and are widened with
 * a "20" prefix wherever they are parsed.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Calendar;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.job.SDIAddCreditCardJob;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDIAddCreditCardView extends FrameLayout
{
    // region - Fields

    protected EditText mCardNumberEditText;
    protected EditText mCardNameEditText;
    protected Spinner mCardTypeSpinner;
    protected EditText mPostCodeEditText;
    protected Spinner mMonthSpinner;
    protected Spinner mYearSpinner;
    protected EditText mCardVerificationCodeEditText;

    /**
     * The validators only switch these views between shown and hidden; only setCardNumberError and
     * setExpiryError change their text.
     */
    protected TextView mCardNumberErrorTextView;
    protected TextView mCardNameErrorTextView;
    protected TextView mCVCErrorTextView;
    protected TextView mPostCodeErrorTextView;
    protected TextView mExpiryDateErrorTextView;

    /**
     * Filled by JDHInjectUtil.inject at the start of initialiseLayout and read there for the shop
     * id, so injection has to come before the card type spinner is set up.
     */
    @Inject SDIApplicationModel mModel;

    /**
     * The expiry month spinner will call onItemSelected immediately when it's setup, not good for validation.
     * We need to ignore this call.
     */
    private boolean mExpiryMonthInitialised = false;

    /**
     * The expiry year spinner will call onItemSelected immediately when it's setup, not good for validation.
     * We need to ignore this call.
     */
    private boolean mExpiryYearInitialised = false;
    // endregion

    // region - Constructors

    public SDIAddCreditCardView(Context context)
    {
        super(context);
        // All three constructors end here, so the form is built the same way whichever inflation
        // path creates the view.
        initialiseLayout();
    }

    public SDIAddCreditCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialiseLayout();
    }

    public SDIAddCreditCardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialiseLayout();
    }
    // endregion

    // region - Constructor Helper

    private void initialiseLayout()
    {
        // Inject dependencies
        JDHInjectUtil.inject(getContext(), this);
        // Inflates into this FrameLayout itself, so the form's views become its children and
        // ButterKnife.bind(this) can find them by id.
        LayoutInflater.from(getContext()).inflate(R.layout.add_credit_card_view, this);
        // In the layout editor preview the method stops after inflation, so binding, the model
        // lookup, spinner filling and listeners never run there.
        if (isInEditMode()) return;
        ButterKnife.bind(this);

        // Populate Card Spinner
        final String shopId = mModel.getPreferencesModel().getShopId();
        // The card type names depend on the shop id from preferences; the selected name is later
        // passed to CreditCardType.fromName in getAddCreditCardParams.
        String[] creditCardTypes = SDIUiShopUtil.getCountryCreditCardTypes(getContext(), shopId);
        ArrayAdapter<String> creditCardSpinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                                                                                     R.layout.simple_spinner_item,
                                                                                     creditCardTypes);
        creditCardSpinnerArrayAdapter.setDropDownViewResource(uk.co.braratra.android.library.R.layout.support_simple_spinner_dropdown_item);
        mCardTypeSpinner.setAdapter(creditCardSpinnerArrayAdapter);

        // Populate Month Spinner
        String[] months = getMonths();
        ArrayAdapter<String> monthArrayAdapter = new ArrayAdapter<String>(getContext().getApplicationContext(),
                                                                          R.layout.simple_spinner_item,
                                                                          months);
        monthArrayAdapter.setDropDownViewResource(uk.co.braratra.android.library.R.layout.support_simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(monthArrayAdapter);
        // Calendar.MONTH is zero-based, matching the spinner position of the current month's entry.
        mMonthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH));

        // Populate Year Spinner
        ArrayAdapter<String> yearArrayAdapter = new ArrayAdapter<String>(getContext().getApplicationContext(),
                                                                         R.layout.simple_spinner_item,
                                                                         getYears());
        yearArrayAdapter.setDropDownViewResource(uk.co.braratra.android.library.R.layout.support_simple_spinner_dropdown_item);
        // No selection is set, so the first entry, the current year, starts selected.
        mYearSpinner.setAdapter(yearArrayAdapter);

        // Setup Fields
        mCardNumberEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The field is checked only when focus leaves it, so its error state changes as
                // the user moves on rather than on each keystroke.
                if (hasFocus == false) validateCardNumber();
            }
        });
        mCardNameEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus == false) validateCardName();
            }
        });
        mCardVerificationCodeEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus == false) validateCVC();
            }
        });
        mPostCodeEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus == false) validatePostCode();

                // hide keyboard when focus is lost
                if (JSADeviceUtil.isGingerbread()) return;
                if (hasFocus == true) return;
                InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mPostCodeEditText.getWindowToken(), 0);
            }
        });

        mMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The flag stays set once flipped, so every later selection, including one made in
                // code, runs validateExpiry.
                if (mExpiryMonthInitialised == false)
                {
                    mExpiryMonthInitialised = true;
                    return;
                }

                validateExpiry();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        mYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Same one-shot guard as the month spinner, kept in its own flag so each spinner
                // swallows only its own first callback.
                if (mExpiryYearInitialised == false)
                {
                    mExpiryYearInitialised = true;
                    return;
                }

                validateExpiry();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });
    }
    // endregion

    // region - Validation

    public boolean validate()
    {
        // checks run in reverse field order and stop at the first failure;
        // once an error is found each remaining field still requests focus
        boolean hasError = validatePostCode();
        if (hasError == true) mPostCodeEditText.requestFocus();
        // Returns true only when every check passes. Because || short-circuits, no check after the
        // first failure runs, so its error view keeps whatever visibility it had before.
        hasError = hasError || validateCVC();
        if (hasError == true) mCVCErrorTextView.requestFocus();
        hasError = hasError || validateCardName();
        if (hasError == true) mCardNameEditText.requestFocus();
        hasError = hasError || validateCardNumber();
        if (hasError == true) mCardNumberEditText.requestFocus();
        // validateExpiry runs only when all other fields passed, and its failure requests no
        // focus.
        hasError = hasError || validateExpiry();
        return hasError == false;
    }

    // region - Private Methods

    private boolean validateCardNumber()
    {
        boolean error = false;
        // Hiding the error view first lets a corrected field clear a message shown earlier; the
        // same pattern repeats in every validator.
        mCardNumberErrorTextView.setVisibility(GONE);
        // Empty text fails without reaching the Luhn check; otherwise the trimmed text goes
        // through getDigitsOnly, so a number typed with spaces or dashes is checked on its digits
        // alone.
        if (TextUtils.isEmpty(mCardNumberEditText.getText()) || isCreditCardNumberValid(mCardNumberEditText.getText().toString().trim()) == false)
        {
            error = true;
            mCardNumberErrorTextView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    private boolean validateCardName()
    {
        boolean error = false;
        mCardNameErrorTextView.setVisibility(GONE);
        if (TextUtils.isEmpty(mCardNameEditText.getText()))
        {
            error = true;
            mCardNameErrorTextView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    private boolean validateCVC()
    {
        boolean error = false;
        mCVCErrorTextView.setVisibility(GONE);
        // At least three characters are required and there is no upper limit: "12" fails while
        // "123" and "1234" pass. The length counts every character, not only digits.
        if (TextUtils.isEmpty(mCardVerificationCodeEditText.getText()) || mCardVerificationCodeEditText.getText().length() < 3)
        {
            error = true;
            mCVCErrorTextView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    private boolean validatePostCode()
    {
        boolean error = false;
        mPostCodeErrorTextView.setVisibility(GONE);
        // Only presence is checked, so any non-empty text, even spaces, passes.
        if (TextUtils.isEmpty(mPostCodeEditText.getText()))
        {
            error = true;
            mPostCodeErrorTextView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    private boolean validateExpiry()
    {
        boolean error = false;
        mExpiryDateErrorTextView.setVisibility(GONE);

        // get current month and year
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Calendar.MONTH is zero-based, hence the + 1 below to compare with the spinner's "01" to
        // "12" entries.
        int selectedMonth = cal.get(Calendar.MONTH);
        int selectedYear = cal.get(Calendar.YEAR);

        // get month and year of expiry spinners
        String selectedExpiryMonth = (String) mMonthSpinner.getSelectedItem();
        String selectedExpiryYear = (String) mYearSpinner.getSelectedItem();

        // convert spinner item to strings
        String expiryMonth = selectedExpiryMonth;
        // Spinner years hold two digits, so "20" rebuilds a four-digit year to compare with
        // Calendar.YEAR.
        String expiryYear = "20" + selectedExpiryYear; // need YYYY format

        // check if selected expiry date is before today
        if (Integer.valueOf(expiryMonth) < selectedMonth + 1 && Integer.valueOf(expiryYear) <= selectedYear)
        {
            error = true;
            mExpiryDateErrorTextView.setVisibility(View.VISIBLE);
        }
        return error;
    }

    // endregion

    // region - Public Methods

    public void setCardNumberError(String errorMessage)
    {
        // The new text persists: validateCardNumber only toggles visibility, so a later local
        // failure shows this message rather than the layout's original text.
        mCardNumberErrorTextView.setText(errorMessage);
        mCardNumberErrorTextView.setVisibility(View.VISIBLE);
        mCardNumberErrorTextView.requestFocus();
    }

    public void setExpiryError(String errorMessage)
    {
        // As with the card number, the text persists past later calls to validateExpiry, which
        // only toggles visibility.
        mExpiryDateErrorTextView.setText(errorMessage);
        mExpiryDateErrorTextView.setVisibility(View.VISIBLE);
        mExpiryDateErrorTextView.requestFocus();
    }
    // endregion

    // endregion

    // region - Luhn

    private static boolean isCreditCardNumberValid(String number)
    {
        // Walks the digits from right to left, doubling every second one; d / 10 + d % 10 adds the
        // digits of a doubled value, so 7 doubled to 14 adds 1 + 4 = 5. For "59": 9 adds 9, then 5
        // doubles to 10 and adds 1, giving a total of 10, which is divisible by 10, so the number
        // passes.
        String unspacedNumber = getDigitsOnly(number);
        int nDigits = unspacedNumber.length();
        int nSum = 0;
        boolean isSecond = false;
        for (int i = nDigits - 1; i >= 0; i--)
        {
            int d = Integer.parseInt(unspacedNumber.substring(i, i + 1));
            if (isSecond == true) d *= 2;
            nSum += d / 10;
            nSum += d % 10;
            isSecond = !isSecond;
        }

        return (nSum % 10 == 0);
    }

    private static String getDigitsOnly(String cardNumber)
    {
        StringBuffer digitsOnly = new StringBuffer();
        char c;
        for (int i = 0; i < cardNumber.length(); i++)
        {
            c = cardNumber.charAt(i);
            if (Character.isDigit(c))
            {
                digitsOnly.append(c);
            }
        }
        return digitsOnly.toString();
    }
    // endregion

    // region - Helper
    private static String[] getYears()
    {
        // Twenty entries, starting at the current year.
        String[] years = new String[20]; // get 20 years after today

        // get year date
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentYear = cal.get(Calendar.YEAR);

        // fill out year spinner with today's year and the following years
        for (int i = 0; i < 20; i++)
        {
            // substring(2) keeps the last two digits of the four-digit year, which is why
            // validateExpiry and getAddCreditCardParams prepend "20".
            years[i] = String.valueOf(currentYear).substring(2);
            currentYear++;
        }
        return years;
    }

    private static String[] getMonths()
    {
        String[] months = new String[12];

        for (int i = 0; i < 12; i++)
        {
            StringBuffer month = new StringBuffer();
            // Pads single-digit months: i = 0 gives "01", i = 8 gives "09" and i = 9 gives "10",
            // so position i holds month i + 1 and matches Calendar.MONTH.
            if (i < 9) month.append("0");
            months[i] = month.append(String.valueOf(i + 1)).toString();
        }
        return months;
    }

    // endregion

    @SuppressWarnings("UnusedDeclaration")
    public SDIAddCreditCardJob.AddCreditCardParams getAddCreditCardParams()
    {
        // Reads the fields as entered, without trimming or checking them; the card number keeps
        // any spaces or dashes that getDigitsOnly ignored during validation.
        SDIAddCreditCardJob.CreditCardType creditCardType = SDIAddCreditCardJob.CreditCardType.fromName(mCardTypeSpinner.getSelectedItem().toString());
        String cardHolderName = mCardNameEditText.getText().toString();
        String cardNumber = mCardNumberEditText.getText().toString();
        // Month entries parse to 1 to 12, and year entries become four-digit years through the
        // same "20" prefix that validateExpiry uses.
        int expiryMonth = Integer.parseInt(mMonthSpinner.getSelectedItem().toString());
        int expiryYear = Integer.parseInt("20" + (String) mYearSpinner.getSelectedItem());
        String cardVerificationCode = mCardVerificationCodeEditText.getText().toString();
        String postCode = mPostCodeEditText.getText().toString();
        return new SDIAddCreditCardJob.AddCreditCardParams(creditCardType, cardHolderName, cardNumber, expiryMonth, expiryYear, cardVerificationCode, postCode);
    }
}
