/*
 * Builds a row of single-digit password-style EditText boxes, one per configured digit, and turns
 * what is typed into a PIN string for a PinListener. Attributes read during inflation set the
 * digit count, the mode and an optional typeface. Each box gets a shared digit filter and a text
 * watcher that moves focus forward as digits arrive, while backspace on an empty box, handled by
 * onKey, clears and focuses the previous box. Filling the last box or pressing Done calls
 * validatePin, which joins the boxes' text and reports success or failure to the listener
 * according to the mode.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAPinEntryWidget extends LinearLayout implements View.OnKeyListener{

    /**
     * INVALID_PIN is reported in CREATION mode when the PIN is in the invalid list;
     * VALIDATION_FAILURE is reported in ENTRY mode when the listener's validatePin returns false.
     */
    public enum PinFailureType {INVALID_PIN, VALIDATION_FAILURE}

    public enum PinEntryMode {ENTRY, CREATION}

    /**
     * Static counter shared by every instance; findId advances it past ids already used in this
     * widget's hierarchy, so ids given to boxes keep growing across instances.
     */
    static int id = 1;


    /**
     * Keyed by each box's 1-based position, which is also stored as its tag; the focus helpers
     * look neighbours up by tag plus or minus one, and a missing key yields null.
     */
    private Map<Integer, EditText> mDigitEditTexts = new HashMap<Integer, EditText>();
    private int mNumberOfDigits = 4;
    private PinEntryMode mMode = null;
    private PinListener mPinListener = null;
    /**
     * Checked only in CREATION mode; null means no PIN is rejected there.
     */
    private String[] mInvalidPasscodes;

    /**
     * Loaded from assets by the first box that needs it and reused for the rest.
     */
    protected Typeface mTypeFaceAsset;

    /**
     * Unlike the attribute constructors, this one does not call initialiseAttributes, so no digit
     * boxes are created.
     */
    public JSAPinEntryWidget(Context context) {
        super(context);
    }

    public JSAPinEntryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseAttributes(context, attrs);
    }

    public JSAPinEntryWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseAttributes(context, attrs);
    }

    public void setPinListener(PinListener listener) {
        mPinListener = listener;
    }

    public void setPinEntryMode(PinEntryMode pinEntryMode) {
        mMode = pinEntryMode;
    }

    public void setInvalidPasscodes(String[] invalids) {
        this.mInvalidPasscodes = invalids;
    }

    /**
     * Copies the list into a new array sized to the list, so later changes to the list do not
     * alter the stored codes.
     */
    public void setInvalidPasscodes(List<String> invalids) {
        String[] array = new String[invalids.size()];
        this.mInvalidPasscodes = invalids.toArray(array);
    }



    /**
     * Clears the background, reads the typeface from the JSAFontTextView styleable and the digit
     * count and mode from JSAPinEntryWidget, then builds and adds the boxes. A mode value other
     * than 0 or 1 leaves mMode unchanged.
     */
    protected void initialiseAttributes(Context context, AttributeSet attrs){

        setBackgroundCompat(null);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JSAFontTextView);
        final String typeFaceAsset = a.getString(R.styleable.JSAFontTextView_jsaTypeface);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.JSAPinEntryWidget);
        int digits = a.getInt(R.styleable.JSAPinEntryWidget_jsaNumberOfPinDigits, 4); //default 4 number of digits
        int modeType = a.getInt(R.styleable.JSAPinEntryWidget_jsaPinEntryMode, 0);
        switch(modeType) {
            case 0:
                mMode = PinEntryMode.ENTRY;
                break;
            case 1:
                mMode = PinEntryMode.CREATION;
                break;
        }

        a.recycle();

        mNumberOfDigits = digits;

        this.setOrientation(LinearLayout.HORIZONTAL);

        // Only zero is rejected here; with a negative count the loop below creates no boxes.
        if(mNumberOfDigits == 0) {
            throw new IllegalArgumentException("number of pin digits canno't be 0");
        }

        for(int i = 1; i <= mNumberOfDigits; i++) {

            final EditText pet = new EditText(getContext(), attrs);
            pet.setTextAppearance(getContext(), R.style.JSAPinEntryWidgetPinStyle);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pet.setLayoutParams(params);
            // The tag records the 1-based position that mDigitEditTexts and the focus helpers rely
            // on.
            pet.setTag(i);
            pet.setMaxLines(1);
            pet.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            pet.setEms(2);
            pet.setId(findId());
            // One PinFilter instance is shared by all boxes; it keeps each box to at most one
            // digit.
            pet.setFilters(new InputFilter[] {pinFilter});

            pet.setInputType(InputType.TYPE_CLASS_NUMBER);
            pet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            if(typeFaceAsset != null){
                initialiseTypeface(context, pet, typeFaceAsset);
            }

            CustomTextWatcher mTextWatcher;


            // The first box gets no key listener because backspace has no previous box to move to;
            // it only advances focus once a digit is entered.
            if(i == 1) {
                mTextWatcher = new CustomTextWatcher(pet) {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.length() > 0) {
                            focusNext();
                        }
                    }
                };
                pet.addTextChangedListener(mTextWatcher);
            }
            else if(i == mNumberOfDigits) {

                // Last box: a digit triggers validatePin, emptying it moves focus back one box,
                // and the keyboard's Done action also validates.
                pet.setOnKeyListener(this);
                mTextWatcher = new CustomTextWatcher(pet) {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s.length() > 0) {
                            validatePin();
                        }
                        else {
                            focusPrevious();
                        }
                    }
                };
                pet.addTextChangedListener(mTextWatcher);

                pet.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            validatePin();
                            return true;
                        }
                        return false;
                    }
                });
            }
            else {

                // Middle boxes use the default watcher, which advances focus on a digit, plus the
                // key listener for backspace.
                pet.setOnKeyListener(this);
                mTextWatcher = new CustomTextWatcher(pet) {

                };
                pet.addTextChangedListener(mTextWatcher);
            }

            mDigitEditTexts.put((Integer)pet.getTag(), pet);
            addView(pet);

        }

        // Focuses the first box and asks for the soft keyboard, except in the layout editor where
        // isInEditMode is true.
        if(mDigitEditTexts != null && mDigitEditTexts.size() > 0) {
            if(!isInEditMode()) {
                EditText firstDigit = getFirstDigitEditText();
                firstDigit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }
    /**
     * A failed asset load is swallowed, leaving this box with its default typeface and
     * mTypeFaceAsset still null, so the next box tries loading again.
     */
    protected void initialiseTypeface(final Context context, final EditText pinEntry, final String asset){
        try{
            if(mTypeFaceAsset == null){
                mTypeFaceAsset = Typeface.createFromAsset(context.getAssets(), asset);
                pinEntry.setTypeface(mTypeFaceAsset);
            }else{
                pinEntry.setTypeface(mTypeFaceAsset);
            }
        }catch(final Exception e){
            //Typeface could not be loaded...
        }
    }

    public EditText getFirstDigitEditText() {
        return mDigitEditTexts.get(1);
    }

    /**
     * setBackground exists only from JELLY_BEAN on, so older releases use the deprecated
     * setBackgroundDrawable; passing null removes the background.
     */
    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(final Drawable drawable) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(drawable);
        }
        else {
            super.setBackground(drawable);
        }
    }

    /**
     * Starting from the shared counter, skips every id that findViewById already finds in this
     * widget, returns the first free one and advances the counter past it. For example, with the
     * counter at 5 and a view already using 5, it checks 6, returns 6 and leaves the counter at 7.
     */
    public int findId() {

        View v = findViewById(id);

        while (v != null) {
            v = findViewById(++id);
        }

        return id++;
    }

    private PinFilter pinFilter = new PinFilter();

    /**
     * Keeps the box it watches so focusNext and focusPrevious can find neighbours through that
     * box's tag.
     */
    private class CustomTextWatcher implements TextWatcher {
        protected EditText mEditText;

        public CustomTextWatcher(EditText pet) {
            mEditText = pet;
        }

               @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void focusPrevious() {
            View previous = findPreviousFocus(mEditText);
            mEditText.clearFocus();
            previous.requestFocus();
        }

        public void focusNext() {
            View next = findNextFocus(mEditText);
            mEditText.clearFocus();
            next.requestFocus();
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length() > 0) {
                focusNext();
            }
        }
    }


    /**
     * Rejects any edit when the box already holds one character, so each box keeps a single digit;
     * a deletion still goes through because its replacement is already empty. Otherwise one
     * non-digit drops the whole insertion, and returning null keeps the input. For example, typing
     * "7" into an empty box is kept, while pasting "7a" inserts nothing.
     */
    private class PinFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (dest.length() == 1) {
                return "";
            }
            else {
                for (int i = start; i < end; i++) {
                    if(!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        }
    }



    /**
     * Focuses the first box without requesting the soft keyboard.
     */
    public void getFocus() {
        mDigitEditTexts.get(1).requestFocus();
    }

    public void forceShowKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(getFirstDigitEditText(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns null past the last box.
     */
    public View findNextFocus(View v) {
        Integer id = (Integer) v.getTag();
        return mDigitEditTexts.get(id + 1);
    }

    /**
     * Returns null for the first box.
     */
    public View findPreviousFocus(View v) {
        Integer id = (Integer) v.getTag();
        return mDigitEditTexts.get(id - 1);
    }

    /**
     * Clearing the last box fires its watcher, which moves focus back one box, so the first box is
     * focused afterwards to restart entry from the beginning.
     */
    public void resetPinDigits() {
        for(EditText pet : mDigitEditTexts.values()) {
            pet.setText("");
        }
        getFirstDigitEditText().requestFocus();
        forceShowKeyboard();
    }

    /**
     * Marks an empty box with an error message and returns false so validatePin stops.
     */
    public Boolean checkPinBox(EditText pet) {
        if(pet.getText().length() != 0) {
            return true;
        }
        else {
            pet.setError("Number can't be blank");
            return false;
        }
    }

    /**
     * Throws if no listener is set and stops without any callback at the first empty box.
     * Otherwise concatenates each box's digit in the map's iteration order and dispatches by mode:
     * ENTRY lets the listener decide, CREATION rejects only codes in the invalid list. For
     * example, with invalid codes {"0000"} in CREATION mode, "0000" yields INVALID_PIN and "1234"
     * yields onPinEntrySucceeded.
     */
    public void validatePin() {

        if(mPinListener == null) {
            throw new IllegalArgumentException("a PinListener must be set");
        }

        String pinString = "";
        for(EditText pet : mDigitEditTexts.values()) {

            if(!checkPinBox(pet)) {
                return;
            }
            else {
                pinString += pet.getText().toString();
            }

        }

        switch(mMode) {
            case ENTRY:
                if(mPinListener.validatePin(pinString)) {
                    mPinListener.onPinEntrySucceeded(pinString);
                }
                else {
                    mPinListener.onPinEntryFailed(PinFailureType.VALIDATION_FAILURE, pinString);
                }
                break;

            case CREATION:

                if(mInvalidPasscodes != null) {
                    if(Arrays.asList(this.mInvalidPasscodes).contains(pinString)) {
                        mPinListener.onPinEntryFailed(PinFailureType.INVALID_PIN, pinString);
                        return;
                    }
                }

                mPinListener.onPinEntrySucceeded(pinString);
                break;
        }
    }

    /**
     * validatePin is consulted only in ENTRY mode; the other two callbacks receive the assembled
     * PIN string.
     */
    public interface PinListener {
        boolean validatePin(String pin);
        void onPinEntrySucceeded(String pin);
        void onPinEntryFailed(PinFailureType failureType, String pin);
    }

    /**
     * On the key-down of delete in an empty box, moves focus to the previous box and clears its
     * digit, consuming the event; other keys return false so the box handles them normally. Only
     * middle and last boxes register this listener, so a previous box exists.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if(((EditText)v).getText().length() == 0) {

                View prev = findPreviousFocus(v);
                v.clearFocus();
                prev.requestFocus();
                ((EditText)prev).setText("");
                return true;
            }
        }
        return false;
    }
}
