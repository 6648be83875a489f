/*
 * Shows a checkout dialog that prepares the shared basket on a background thread, lists its items
 * and payment choices, and then either buys free or fully vouchered baskets at once or hands
 * payment to the PayPal activity. A single FragmentState value moves through setup, user entry,
 * purchasing and a final state, and updateView redraws every view from that value and from the
 * basket. Lifecycle order matters: onAttach injects dependencies and takes the basket,
 * onCreateDialog binds the views, onActivityCreated sets up the adapters, and onStart captures the
 * title and button before it starts the basket setup. Outcomes go to the host activity through
 * FragmentListener, a broadcast, an event-bus post or by finishing the activity.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIUiApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.SDICreditCard;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.shop.SDIUiShopHelper;
import uk.co.braratra.android.library.ui.SDIShopPurchasePaypalActivity;
import uk.co.braratra.android.library.ui.helper.SDIBasketAdapter;
import uk.co.braratra.android.library.util.SDIShopUtil;

public class SDIShopPurchaseConfirmationDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Action of the broadcast sent once a basket purchase succeeds.
     */
    public static final String COMPLETED_BASKET_PURCHASE = "uk.co.braratra.android.library.shop.COMPLETED_BASKET_PURCHASE";

    private FragmentListener mFragmentListener;
    /**
     * Starts as IDLE, and onStart only begins the basket setup in that state. Because the instance
     * is retained, a recreated activity finds the state already past IDLE and does not run setup a
     * second time.
     */
    private FragmentState mFragmentState = FragmentState.IDLE;

    private View mTitleView;
    private View mCompletePurchaseButton;

    private SDIBasket mBasket;
    private PurchaseBasketAsyncTask mCreditCardPurchaseTask;
    private SetupBasketAsyncTask mSetupBasketAsyncTask;

    /**
     * This is the same list instance that the payment-method spinner adapter wraps, so adding or
     * clearing entries here changes the spinner once the adapter is notified.
     */
    private final List<SDICreditCard> mCreditCards = new ArrayList<SDICreditCard>();
    /**
     * Placeholder entries appended after any real cards. They are recognised by the isDummy
     * checks, either as the same object or by _id.
     */
    private final SDICreditCard mDummyPayWithPaypayCard = new SDICreditCard();
    private final SDICreditCard mDummyPayWithVoucherCard;

    @Inject SDIApplicationModel mModel;
    @Inject SDIUiApplicationModel mUiModel;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    /**
     * Set only at the end of onActivityCreated, and updateView returns early until then, so state
     * changes made earlier never touch views that are still unbound.
     */
    private boolean mViewsInitialised;
    protected Spinner mPaymentMethodSpinner;
    protected TextView mTotalPriceTextView;
    protected View mPaymentHeader;
    protected ListView mListView;
    protected ViewGroup mContent;
    protected ImageView mBannerImageView;
    protected ViewGroup mProgressLayout;
    protected TextView mProgressTextView;

    private SDIBasketAdapter mBasketAdapter;

    private SimpleSpinnerAdapter mPaymentMethodAdapter;

    /**
     * The host activity has to implement this, because onAttach casts the activity to it.
     */
    public interface FragmentListener {
        /**
         * occurs when payment is aborted because the basket setup failed
         */
        void onAbortPayment();

        /**
         * occurs when user selects 'I have a voucher'
         */
        void onApplyVoucher();

        /**
         * occurs when purchase of the item(s) was successfully completed
         */
        void onPurchaseComplete();

    }

    public static SDIShopPurchaseConfirmationDialogFragment newInstance() {
        return new SDIShopPurchaseConfirmationDialogFragment();
    }

    public SDIShopPurchaseConfirmationDialogFragment() {

        // this is a dummy credit card object, used to indicate that user wants to purchase using paypal
        mDummyPayWithPaypayCard.setCardHolderName("paypal");
        // The ids -200 and -300 are what isDummyPayWithPaypalCard and isDummyPayWithVoucherCard
        // compare against when an entry is not the same object.
        mDummyPayWithPaypayCard.setSdiId(-200L);
        mDummyPayWithPaypayCard.set_id(-200L);

        // this is a dummy credit card object, used to indicate that user has a voucher
        mDummyPayWithVoucherCard = new SDICreditCard();
        mDummyPayWithVoucherCard.setCardHolderName("voucher");
        mDummyPayWithVoucherCard.setSdiId(-300L);
        mDummyPayWithVoucherCard.set_id(-300L);

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Injection has to run before the next line but one, which reads the basket from the
        // injected mUiModel.
        JDHInjectUtil.inject(activity, this);

        // Throws ClassCastException if the activity does not implement FragmentListener.
        mFragmentListener = (FragmentListener)activity;

        mBasket = mUiModel.getBasketModel().getBasket();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment survives configuration changes, so running tasks and mFragmentState carry
        // over to the new activity, and onDestroy only cancels the tasks when the fragment is
        // really destroyed.
        this.setRetainInstance(true);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // The list adapter wraps the basket's item list directly, and
        // SetupBasketAsyncTask.onPostExecute later notifies it once setup has finished.
        mBasketAdapter = new SDIBasketAdapter(this.getActivity(), mBasket.getBasketItems());
        mBasketAdapter.setFadeOnceOnly(true);
        mListView.setAdapter(mBasketAdapter);
        mListView.setRecyclerListener(mBasketAdapter);

        mPaymentMethodAdapter = new SimpleSpinnerAdapter(this.getActivity().getApplicationContext(), mCreditCards);
        mPaymentMethodSpinner.setAdapter(mPaymentMethodAdapter);
        mPaymentMethodSpinner.setOnItemSelectedListener(this);

        int bannerImageRes = mRuntimeConfig.getBannerImageRes();
        // A banner resource of 0 means no banner is configured, so the image view is removed from
        // the layout.
        if (bannerImageRes == 0) {
            mBannerImageView.setVisibility(View.GONE);
        } else {
            mBannerImageView.setImageResource(bannerImageRes);
            mBannerImageView.setVisibility(View.VISIBLE);
        }

        mViewsInitialised = true;

    }

    @Override
    public void onStart() {

        super.onStart();

        // The dialog's window is stretched to full width, and the title view and positive button
        // are captured before onSetupBasket. This matters because setFragmentState, updateView and
        // setProgressVisible all use them.
        if (this.getDialog() != null) {

            WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.getDialog().getWindow().setAttributes(params);

            // The cast holds because onCreateDialog always builds a MaterialDialog.
            mTitleView = ((MaterialDialog)this.getDialog()).getTitleView();
            mCompletePurchaseButton = ((MaterialDialog)this.getDialog()).getActionButton(DialogAction.POSITIVE);

        }

        if (mFragmentState.equals(FragmentState.IDLE)) {
            onSetupBasket();
        }

    }

    @Override
    @SuppressWarnings(value = "deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With autoDismiss(false), tapping the positive button leaves the dialog open, and the
        // dialog's outcome comes from onActivityResult instead.
        MaterialDialog dialog = new MaterialDialog.Builder(this.getActivity())
                .title(R.string.checkout)
                .titleColorRes(R.color.sdi_base_grey_dark_80)
                .customView(R.layout.shop_purchase_confirmation_fragment, true)
                .positiveText(R.string.complete_purchase)
                .positiveColor(this.getResources().getColor(JSAResourceUtil.resolveThemeAttribute(this.getActivity(), R.attr.sdi_purchase_actionbutton_color).resourceId))
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        onCompletePurchaseClick();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {/*do nothing*/}
                })
                .autoDismiss(false)
                .build();

        // Binds the protected view fields from the custom layout; onActivityCreated and updateView
        // rely on them being set.
        ButterKnife.bind(this, dialog.getCustomView());

        return dialog;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling the dialog also closes the host activity.
        this.getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSetupBasketAsyncTask != null) {
            mSetupBasketAsyncTask.cancel(true);
        }
        if (mCreditCardPurchaseTask != null) {
            mCreditCardPurchaseTask.cancel(true);
        }
    }

    private void onCompletePurchaseClick() {
        // Launches the PayPal purchase activity with request code 109 whatever entry the spinner
        // shows; the result is handled in onActivityResult.
        SDIShopPurchasePaypalActivity.startActivityForResult(this, 109);
    }

    /**
     * Moves to SETTING_UP_BASKET, which shows the progress layout without text, and then starts
     * the background setup. The IDLE guard makes any repeated call a no-op.
     */
    private void onSetupBasket() {

        if (!mFragmentState.equals(FragmentState.IDLE)) {
            return;
        }

        setFragmentState(FragmentState.SETTING_UP_BASKET);

        mSetupBasketAsyncTask = new SetupBasketAsyncTask();
        mSetupBasketAsyncTask.execute();

    }

    /**
     * Runs on the main thread when the setup task finishes, where a null basketError means
     * success. The state guard drops any result that arrives after the state has moved on. An
     * error aborts the flow. A zero amount due triggers an immediate purchase with no card.
     * Otherwise the placeholder entries are added and the user is asked to choose a payment
     * method.
     */
    private void onSetupBasketComplete(SDIBasket.BasketError basketError) {

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        if (!mFragmentState.equals(FragmentState.SETTING_UP_BASKET)) {
            return;
        }

        // basket setup failure
        if (basketError != null) {
            // The state changes before the listener is called, so anything the listener triggers
            // sees PURCHASE_ABORTED.
            setFragmentState(FragmentState.PURCHASE_ABORTED);
            mFragmentListener.onAbortPayment();
            String shopId = mModel.getPreferencesModel().getShopId();
            SDIApplication.showToast(basketError.getMessage(this.getActivity(), shopId), Toast.LENGTH_SHORT);
            return;
        }

        // items are free, purchase them now
        if (mBasket.isAmountDueZero()) {
            onPurchaseWith(null, SDIShopUtil.PaymentAvenue.NO_PAYMENT_REQUIRED);
        } else {
            includeDummyPaymentMethods();
            mPaymentMethodAdapter.notifyDataSetChanged();
            setFragmentState(FragmentState.ENTERING_USER_DETAILS);
            updateView();
        }

    }

    /**
     * Shared by the free-basket path and the voucher path, both of which pass a null card.
     * COMPLETING_CREDIT_CARD_PURCHASE shows the "completing purchase" progress text until
     * PurchaseBasketAsyncTask reports back.
     */
    private void onPurchaseWith(SDICreditCard sdiCreditCard, SDIShopUtil.PaymentAvenue paymentAvenue) {

        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        setFragmentState(FragmentState.COMPLETING_CREDIT_CARD_PURCHASE);

        // make the purchase on a bg thread
        mCreditCardPurchaseTask = new PurchaseBasketAsyncTask(sdiCreditCard, paymentAvenue);
        mCreditCardPurchaseTask.execute();

    }

    /**
     * The guard means a success result only counts while a purchase is still in progress. The
     * broadcast goes out first, then the state becomes PURCHASE_COMPLETE, and only then is the
     * host told.
     */
    private void onCreditCardPurchaseComplete() {

        if (!mFragmentState.equals(FragmentState.COMPLETING_CREDIT_CARD_PURCHASE)) {
            return;
        }

        // stop the bg task
        mCreditCardPurchaseTask.cancel(true);
        mCreditCardPurchaseTask = null;

        // notify any listeners
        Intent intent = new Intent(COMPLETED_BASKET_PURCHASE);
        this.getActivity().sendBroadcast(intent);

        setFragmentState(FragmentState.PURCHASE_COMPLETE);
        mFragmentListener.onPurchaseComplete();

    }

    /**
     * Called only with a non-null error from PurchaseBasketAsyncTask. NO_CARDS_SAVED rebuilds the
     * list so that it holds only the PayPal and voucher entries. The state goes back to
     * ENTERING_USER_DETAILS so the user can choose again, and the error message is shown for the
     * long toast duration.
     */
    private void onCreditCardPurchaseFailure(SDIBasket.BasketError error) {

        // stop the bg task
        mCreditCardPurchaseTask.cancel(true);
        mCreditCardPurchaseTask = null;

        // reset the credit card list to the dummy payment methods only
        if (error.equals(SDIBasket.BasketError.NO_CARDS_SAVED)) {
            mCreditCards.clear();
            includeDummyPaymentMethods();
        }

        setFragmentState(FragmentState.ENTERING_USER_DETAILS);

        // inform user of any errors that occurred
        String shopId = mModel.getPreferencesModel().getShopId();
        SDIApplication.showToast(error.getMessage(this.getActivity(), shopId), Toast.LENGTH_LONG);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 109 comes from onCompletePurchaseClick. Result code 10 posts
        // ItemsPurchasedBusEvent and finishes the activity. Result code 12 finishes the activity
        // without posting, result code 11 leaves the dialog open, and any other code is ignored.
        switch (requestCode) {
            // result of the paypal purchase activity
            case 109: {
                switch (resultCode) {
                    case 10: {
                        SDIApplication.getEventBus().post(new SDIConstants.ItemsPurchasedBusEvent());
                        this.getActivity().finish();
                        break;
                    }
                    case 11: {
                        break;
                    }
                    case 12: {
                        this.getActivity().finish();
                        break;
                    }
                }
                break;
            }
        }

    }

    /**
     * Called from outside after a voucher is applied to the shared basket. The purchase only goes
     * ahead when the basket has an id, is not in error and now owes nothing. In every other case
     * only the views are refreshed, for example to show the new amount due.
     */
    public void onVoucherApplied() {
        if (mBasket.getBasketId() == null || mBasket.isError() || !mBasket.isAmountDueZero()) {
            updateView();
        } else {
            onPurchaseWith(null, SDIShopUtil.PaymentAvenue.VOUCHER);
        }
    }

    public void onApplyVoucherCancel() {
        // Clearing the voucher code before updateView lets the redraw show the basket without the
        // voucher.
        mBasket.setVoucherCode(null);
        updateView();
    }

    /**
     * sets and saves the fragment state, and updates the fragment views
     */
    private void setFragmentState(FragmentState fragmentState) {

        // If the state is unchanged, the method returns without a redraw. Callers that need fresh
        // views anyway, such as onSetupBasketComplete, call updateView themselves.
        if (fragmentState == null) {
            throw new IllegalArgumentException();
        }

        if (mFragmentState.equals(fragmentState)) {
            return;
        }

        mFragmentState = fragmentState;

        updateView();

    }

    /**
     * updates all views in this fragment
     */
    private void updateView() {

        // isAdded, together with mViewsInitialised, keeps background callbacks from touching views
        // after the fragment is detached or before they are set up.
        if (!this.isAdded() || !mViewsInitialised) {
            return;
        }

        // Example for ENTERING_USER_DETAILS: isLoading is false, so the progress is hidden.
        // isBasketSetup is true, so the total is shown. Retrieval is complete, so the header and
        // spinner are shown and the button is enabled. For SETTING_UP_BASKET, the progress shows
        // with no text, the total is hidden and the button is disabled.
        setProgressVisible(mFragmentState.isLoading(), mFragmentState.equals(FragmentState.COMPLETING_CREDIT_CARD_PURCHASE) ? getString(R.string.completing_purchase) : null);

        boolean basketSetup = mFragmentState.isBasketSetup();
        mTotalPriceTextView.setVisibility(basketSetup ? View.VISIBLE : View.GONE);
        mTotalPriceTextView.setText(mBasket.getFormattedAmountDue());

        boolean creditCardRetrievalComplete = mFragmentState.isCreditCardRetrievalComplete();
        mPaymentHeader.setVisibility(creditCardRetrievalComplete ? View.VISIBLE : View.GONE);
        mPaymentMethodSpinner.setVisibility(creditCardRetrievalComplete ? View.VISIBLE : View.GONE);
        mCompletePurchaseButton.setEnabled(creditCardRetrievalComplete);

        // credit card retrieval not yet complete
        if (!creditCardRetrievalComplete) {
            return;
        }

        // After retrieval, a basket that owes nothing hides the payment header and spinner again,
        // even though the lines above made them visible.
        boolean amountDueZero = mBasket.isAmountDueZero();
        mPaymentHeader.setVisibility(amountDueZero ? View.GONE : View.VISIBLE);
        mPaymentMethodSpinner.setVisibility(amountDueZero ? View.GONE : View.VISIBLE);

    }

    /**
     * Appends the PayPal entry and then the voucher entry after any real cards. The contains
     * checks keep repeated calls, such as the ones after a failed purchase, from adding second
     * copies.
     */
    private void includeDummyPaymentMethods() {

        // add the dummy paypal card object to credit card list
        if (!mCreditCards.contains(mDummyPayWithPaypayCard)) {
            int position = mCreditCards.size();
            mCreditCards.add(position, mDummyPayWithPaypayCard);
        }

        // add the dummy voucher card object to credit card list
        if (!mCreditCards.contains(mDummyPayWithVoucherCard)) {
            int position = mCreditCards.size();
            mCreditCards.add(position, mDummyPayWithVoucherCard);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Spinner selections, including the first automatic one, are ignored unless the user is
        // entering details. Only the voucher entry does anything here; picking any other entry
        // just leaves it selected.
        if (mFragmentState != FragmentState.ENTERING_USER_DETAILS) {
            return;
        }

        SDICreditCard creditCard = (SDICreditCard)mPaymentMethodSpinner.getSelectedItem();
        if (creditCard == null) {
            return;
        }

        if (isDummyPayWithVoucherCard(creditCard)) {
            mFragmentListener.onApplyVoucher();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { /*do nothing, this callback is required to be implemented */}

    /**
     * Returns true for the placeholder object itself or for any card that has the same _id; null
     * returns false.
     */
    private boolean isDummyPayWithPaypalCard(SDICreditCard sdiCreditCard) {

        if (sdiCreditCard == null) {
            return false;
        } else if (sdiCreditCard == mDummyPayWithPaypayCard) {
            return true;
        } else if (sdiCreditCard.get_id() == mDummyPayWithPaypayCard.get_id()) {
            return true;
        }

        return false;

    }

    private boolean isDummyPayWithVoucherCard(SDICreditCard sdiCreditCard) {

        if (sdiCreditCard == null) {
            return false;
        } else if (sdiCreditCard == mDummyPayWithVoucherCard) {
            return true;
        } else if (sdiCreditCard.get_id() == mDummyPayWithVoucherCard.get_id()) {
            return true;
        }

        return false;

    }

    /**
     * Real cards show masked, with only their last four digits: a card whose getLast4digits is
     * "1234" shows as "xxxx-xxxx-xxxx-1234".
     */
    private String getCreditCardText(Context context, SDICreditCard sdiCreditCard) {

        if (isDummyPayWithPaypalCard(sdiCreditCard)) {
            return context.getString(R.string.paypal);
        } else if (isDummyPayWithVoucherCard(sdiCreditCard)) {
            return context.getString(R.string.i_have_a_voucher);
        } else {
            return "xxxx-xxxx-xxxx-" + sdiCreditCard.getLast4digits();
        }

    }

    private static String getBasketDialogText(Context context, SDIBasket basket) {

        // A track purchase needs exactly one item whose track id is non-null and not -1. With one
        // item and no such track id, the album text is used. Any other count, zero included, uses
        // the plural text, so for example 3 items gives the purchasing_d_items quantity string for
        // 3.
        boolean hasTrackItems = basket.getBasketItems().size() == 1 && basket.getBasketItems().get(0).getTrackSdiId() != null && basket.getBasketItems().get(0).getTrackSdiId() != -1;

        if (basket.getBasketItems().size() == 1 && hasTrackItems) {
            return context.getString(R.string.purchasing_track);
        } else if (basket.getBasketItems().size() == 1) {
            return context.getString(R.string.purchasing_album);
        } else {

            int numberItems = basket.getBasketItems().size();
            return context.getResources().getQuantityString(R.plurals.purchasing_d_items, numberItems, numberItems);

        }

    }

    private void setProgressVisible(boolean visible) {
        setProgressVisible(visible, null);
    }

    /**
     * A null or empty progressText hides the text view entirely. While loading, the content is
     * GONE, but the title and positive button become INVISIBLE, so the dialog keeps their space.
     */
    private void setProgressVisible(boolean visible, String progressText) {
        mProgressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        mProgressTextView.setText(progressText);
        mProgressTextView.setVisibility(TextUtils.isEmpty(mProgressTextView.getText().toString()) ? View.GONE : View.VISIBLE);

        mContent.setVisibility(!visible ? View.VISIBLE : View.GONE);

        mCompletePurchaseButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        mTitleView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

    }

    private enum FragmentState {

        IDLE,
        SETTING_UP_BASKET,
        RETRIEVING_CREDIT_CARDS,
        ENTERING_USER_DETAILS,
        COMPLETING_CREDIT_CARD_PURCHASE,
        PURCHASE_COMPLETE,
        PURCHASE_ABORTED;

        /**
         * This is true for every state after SETTING_UP_BASKET, including PURCHASE_ABORTED and
         * PURCHASE_COMPLETE.
         */
        public boolean isBasketSetup() {
            return !this.equals(IDLE) && !this.equals(SETTING_UP_BASKET);
        }

        /**
         * The same states as isBasketSetup, except RETRIEVING_CREDIT_CARDS.
         */
        public boolean isCreditCardRetrievalComplete() {
            return isBasketSetup() && !this.equals(RETRIEVING_CREDIT_CARDS);
        }

        /**
         * Exactly these three states show the progress layout and hide the content in updateView.
         */
        public boolean isLoading() {
            return this.equals(SETTING_UP_BASKET) || this.equals(RETRIEVING_CREDIT_CARDS) || this.equals(COMPLETING_CREDIT_CARD_PURCHASE);
        }

    }

    /**
     * represents a row of the payment method spinner
     */
    private static class RowWrapper extends JSACustomRowWrapper {

        private TextView mCheckedTextView;

        public RowWrapper(View rowView) {
            super(rowView);
        }

        /**
         * Looks up android.R.id.text1 once and caches it in the wrapper, so rows that are reused
         * skip findViewById.
         */
        public TextView getCheckedTextView() {
            if (mCheckedTextView == null) {
                mCheckedTextView = (TextView)mRow.findViewById(android.R.id.text1);
            }
            return mCheckedTextView;
        }

    }

    /**
     * represents an adapter that populates the payment method spinner elements
     */
    private class SimpleSpinnerAdapter extends JSACustomArrayAdapter<SDICreditCard, RowWrapper> {

        private LayoutInflater mInflater;

        public SimpleSpinnerAdapter(Context context, List<SDICreditCard> creditCards) {
            super(RowWrapper.class, context, R.layout.creditcard_spinner_item, creditCards);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Fills the closed spinner's row, giving it the body text appearance and a black colour on
         * top of the label from getCreditCardText.
         */
        @Override
        protected void updateRow(RowWrapper rowWrapper, SDICreditCard creditCard) {
            String creditCardText = SDIShopPurchaseConfirmationDialogFragment.this.getCreditCardText(this.getContext(), creditCard);
            rowWrapper.getCheckedTextView().setText(creditCardText);
            rowWrapper.getCheckedTextView().setTextAppearance(this.getContext(), uk.co.braratra.android.library.R.style.TextAppearance_AppCompat_Body1);
            rowWrapper.getCheckedTextView().setTextColor(SDIShopPurchaseConfirmationDialogFragment.this.getResources().getColor(R.color.sdi_text_black));
        }

        /**
         * Drop-down rows use their own layout and reuse convertView through its tag, setting only
         * the label text.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            RowWrapper rowWrapper;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.creditcard_spinner_dropdown_item, parent, false);
                rowWrapper = new RowWrapper(convertView);
                convertView.setTag(rowWrapper);
            } else {
                rowWrapper = (RowWrapper)convertView.getTag();
            }

            SDICreditCard creditCard = getItem(position);
            rowWrapper.getCheckedTextView().setText(SDIShopPurchaseConfirmationDialogFragment.this.getCreditCardText(this.getContext(), creditCard));

            return convertView;

        }

    }

    private class PurchaseBasketAsyncTask extends AsyncTask<Object, Void, SDIBasket.BasketError> {

        private final SDICreditCard mCreditCard;
        private final SDIShopUtil.PaymentAvenue mPaymentAvenue;

        private PurchaseBasketAsyncTask(SDICreditCard creditCard, SDIShopUtil.PaymentAvenue paymentAvenue) {
            mCreditCard = creditCard;
            mPaymentAvenue = paymentAvenue;
        }

        /**
         * Runs off the main thread. It stores the chosen card on the shared basket, which is null
         * for free or voucher purchases, and clears any earlier error. It returns null when the
         * purchase succeeds, or the helper's error otherwise.
         */
        @Override
        protected SDIBasket.BasketError doInBackground(Object... params) {

            Thread.currentThread().setName(this.getClass().getName());

            mBasket.setCreditCard(mCreditCard);
            mBasket.setError(null);

            try {
                return SDIUiShopHelper.makePurchase(mBasket, mPaymentAvenue);
            } catch (Exception ex) {
                JSALogUtil.e("error purchasing basket", ex);
            }

            // Any exception from the helper is logged and reported as UNKNOWN, so onPostExecute
            // always receives a non-null error for a failure.
            return SDIBasket.BasketError.UNKNOWN;

        }

        @Override
        protected void onPostExecute(SDIBasket.BasketError basketError) {
            super.onPostExecute(basketError);
            // A null result means success. On failure the progress layout is hidden explicitly,
            // after onCreditCardPurchaseFailure has reset the state.
            if (basketError == null) {
                onCreditCardPurchaseComplete();
            } else {
                onCreditCardPurchaseFailure(basketError);
                setProgressVisible(false);
            }
        }

    }

    private class SetupBasketAsyncTask extends AsyncTask<Void, Void, SDIBasket.BasketError> {

        @Override
        protected SDIBasket.BasketError doInBackground(Void... params) {

            Thread.currentThread().setName(this.getClass().getSimpleName());

            // The helper fills in the shared basket using the model's OAuth consumer and server
            // access token, and the basket's own error, null on success, becomes the task result.
            Context context = SDIApplication.getApplication().getApplicationContext();
            JSATuple<String, String> oAuthConsumer = mModel.getOauthConsumer();
            JSATuple<String, String> serverAccessToken = mModel.getServerAccessToken();

            SDIUiShopHelper.setupBasket(context, mModel, oAuthConsumer, serverAccessToken, mBasket);

            return mBasket.getError();

        }

        @Override
        protected void onPostExecute(SDIBasket.BasketError basketError) {
            // The outcome is handled first, and then the item list is redrawn from the basket's
            // items.
            onSetupBasketComplete(basketError);
            mBasketAdapter.notifyDataSetChanged();
        }

    }

}
