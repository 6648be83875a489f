/*
 * Runs a PayPal checkout for one basket as a state machine held in mFragmentState. setBasket or
 * onStart starts a background task that fetches a checkout URL, which is then loaded in a WebView.
 * The WebView client catches the redirect to the success or cancel URL. A success redirect starts
 * a second task that confirms the payment with the token and payer id from that URL. Each state
 * change redraws the view through updateView: the WebView is shown only while checkout is
 * displayed, and a retry button appears on errors. Progress, errors, aborts and completion are
 * reported to the host activity, which must implement FragmentListener.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.eo.server.job.purchase.SDICompletePaypalPurchaseJob;
import uk.co.braratra.android.library.eo.server.job.purchase.SDIGetPaypalCheckoutUrlJob;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIShopUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDIShopPurchasePaypalFragment extends SDIBaseDaggerFragment {

    /**
     * The checkout job receives these as redirect targets, and shouldOverrideUrlLoading matches
     * loaded URLs against them by prefix to detect the end of checkout.
     */
    private static final String CANCEL_URL = "http://m.musicstore.example/paypal/cancel";
    private static final String SUCCESS_URL = "http://m.musicstore.example/paypal/success";

    /**
     * Callbacks to the host activity; onAttach casts the activity to this type, so a host that
     * does not implement it fails with a ClassCastException.
     */
    public interface FragmentListener {

        public void onShowProgress(String title, String message, boolean isCancelable);
        public void onHideProgress();
        public void onTransactionError(String error, int resultCode, boolean isFatal);
        public void onAbortTransaction(boolean isCancelled);
        public void onPurchaseComplete();
    }

    /**
     * Only SHOWING_CHECKOUT makes the WebView visible; the three ERROR_ states show the retry
     * button and message; IDLE, ERROR_LOADING_CHECKOUT_URL and ERROR_CONFIRMING_PURCHASE are the
     * states from which a checkout URL may be fetched.
     */
    private enum FragmentState {
        IDLE,
        LOADING_CHECKOUT_URL,
        ERROR_LOADING_CHECKOUT_URL,
        SHOWING_CHECKOUT,
        ERROR_SHOWING_CHECKOUT,
        CONFIRMING_PURCHASE,
        ERROR_CONFIRMING_PURCHASE,
        PURCHASE_COMPLETE,
        PURCHASE_ABORTED,
    }

    private WebView mWebView;
    private TextView mFeedbackTextView;
    private Button mFeedbackButton;

    private SDIBasket mBasket;
    private FragmentListener mFragmentListener;
    private FragmentState mFragmentState;

    /**
     * Holds the last URL returned by the checkout job; the WebView callbacks compare against it,
     * and a retry after ERROR_SHOWING_CHECKOUT reloads it.
     */
    private String mCurrentCheckoutUrl;

    /**
     * Set once all views are found; updateView and setBasket check it so that views are not
     * touched before then.
     */
    private boolean mViewInitialised;

    /**
     * Kept so that onDestroy and setBasket can cancel a running task.
     */
    private GetPaypalCheckoutUrlAsyncTask mGetCheckoutUrlTask;
    private ConfirmPaypalPaymentAsyncTask mConfirmPaypalPaymentTask;
    
    @Inject
    SDIApplicationModel mModel;

    @Inject
    RequestQueue mRequestQueue;

    @Inject
    Serializer mSerializer;

    public SDIShopPurchasePaypalFragment() {

        // Starting in IDLE lets onStart begin fetching once a basket has been set.
        mFragmentState = FragmentState.IDLE;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // The retained instance keeps the basket, state and running tasks across activity
        // recreation, and the listener is re-bound to each new activity below.
        setRetainInstance(true);

        mFragmentListener = (FragmentListener)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.shop_purchase_paypal_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mWebView = (WebView)(getView().findViewById(R.id.webview));

        mFeedbackTextView = (TextView) getView().findViewById(R.id.feedback_textview);
        // Inserts the brand name into the help text's format string.
        mFeedbackTextView.setText(String.format(getString(R.string.help_improve_7digital), getString(R.string.app_brand)));
        mFeedbackButton = (Button) getView().findViewById(R.id.feedback_button);
        
        mViewInitialised = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // onViewCreated has already run at this point, so mWebView and mFeedbackButton are set.
        initialiseWebView();
        
        mFeedbackButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                onFeedbackButtonClick();
            }
        });
    }

    private void initialiseWebView() {

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            // Returning true keeps the WebView from navigating to the success or cancel URL, which
            // is handled here instead; the prefix match allows the query string that carries the
            // token and payer id.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean result;

                if(url.startsWith(SUCCESS_URL)) {

                    // paypal transaction is complete
                    onCheckoutPurchaseSuccess(url);
                    result = true;

                } else if(url.startsWith(CANCEL_URL)) {

                    // paypal transaction was cancelled
                    onCheckoutPurchaseCancel();
                    result = true;

                } else {

                    // let the web view handle the url
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }

            // Only a failure of the checkout URL itself moves to ERROR_SHOWING_CHECKOUT; errors
            // for other URLs are ignored.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

                // make sure that the url that failed matches the checkout url we are waiting to load
                if(failingUrl != null && failingUrl.equals(mCurrentCheckoutUrl)) {

                    mFragmentListener.onHideProgress();
                    onErrorShowingCheckout();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // check that we have an original url and that it matches the checkout url we are waiting to load
                if(view.getOriginalUrl() != null && view.getOriginalUrl().startsWith(mCurrentCheckoutUrl)) {

                    mFragmentListener.onHideProgress();
                }
            }
        });
    }

    @Override
    public void onStart() {

        super.onStart();

        // Fetching only from IDLE means a restart in the middle of the flow does not begin a
        // second checkout.
        if(mBasket != null && mFragmentState.equals(FragmentState.IDLE)) {

            // starting fresh, start fetching the checkout url
            startGetPaypalCheckoutUrl();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if(mWebView != null) {

            mWebView.stopLoading();
        }

        if(mGetCheckoutUrlTask != null) {

            // cancel(true) may interrupt the background thread, and the task's onCancelled hides
            // the progress.
            mGetCheckoutUrlTask.cancel(true);
        }

        if(mConfirmPaypalPaymentTask != null) {

            mConfirmPaypalPaymentTask.cancel(true);
        }
    }

    //*** public methods

    public void setBasket(SDIBasket basket) {
        
        // Passing the same basket instance again returns early, so repeated calls do not restart
        // the flow.
        if(basket == null) {

            throw new NullPointerException("basket cannot be null");
        } else if(basket == mBasket) {

            // basket hasn't changed
            return;
        }

        mBasket = basket;

        // basket has changed, reset the state and stop any existing async tasks
        setFragmentState(FragmentState.IDLE);

        if(mWebView != null) {

            mWebView.stopLoading();
        }

        if(mGetCheckoutUrlTask != null) {

            mGetCheckoutUrlTask.cancel(true);
        }

        if(mConfirmPaypalPaymentTask != null) {

            mConfirmPaypalPaymentTask.cancel(true);
        }

        // start getting the checkout url, if possible
        if(mViewInitialised) {

            startGetPaypalCheckoutUrl();
        }
    }

    /**
     * Only a cancel during LOADING_CHECKOUT_URL aborts; in every other state the cancel is
     * ignored.
     */
    public void onProgressCancelled() {

        JSALogUtil.v("progress cancelled by user");

        // user cancelled the progress, figure out what to do
        if(mFragmentState.equals(FragmentState.LOADING_CHECKOUT_URL)) {

            // we were loading the checkout url, so abort the transaction
            onAbortTransaction(true);
        }
    }

    //*** private methods

    private void setFragmentState(FragmentState state) {

        // Setting the current state again returns without calling updateView, so the view is
        // redrawn only on a real change.
        if(state == null) {

            throw new NullPointerException("state cannot be null");
        } else if(state.equals(mFragmentState)) {

            // state hasn't changed
            return;
        }

        mFragmentState = state;

        updateView();
    }

    private void updateView() {

        // Async task callbacks can change the state after the fragment is detached, so the views
        // are touched only while they exist and the fragment is added.
        if(mViewInitialised && isAdded()) {

            // only update the view if it exists and we are added to an activity
            mWebView.setVisibility(mFragmentState.equals(FragmentState.SHOWING_CHECKOUT) ? View.VISIBLE : View.GONE);

            // For example, ERROR_SHOWING_CHECKOUT hides the WebView, shows the retry button and
            // the failure message, and hides the progress.
            boolean showError = JSAArrayUtil.contains(new FragmentState[] { FragmentState.ERROR_LOADING_CHECKOUT_URL, FragmentState.ERROR_SHOWING_CHECKOUT, FragmentState.ERROR_CONFIRMING_PURCHASE }, mFragmentState);
            mFeedbackButton.setVisibility(showError ? View.VISIBLE : View.GONE);

            if(showError) {

                mFeedbackButton.setText(R.string.retry);
            }

            mFeedbackTextView.setVisibility(showError ? View.VISIBLE : View.GONE);

            if(showError) {

                mFeedbackTextView.setText(R.string.could_not_purchase_basket);
            }

            if(showError) {

                // remove the progress
                mFragmentListener.onHideProgress();
            }
        }
    }

    /**
     * Throws IllegalStateException without a basket or views. In debug mode, unless purchase
     * debugging is on, it skips the network and marks the purchase complete. Otherwise it starts a
     * task only from the three listed states, so a call during LOADING_CHECKOUT_URL or
     * SHOWING_CHECKOUT does nothing.
     */
    private void startGetPaypalCheckoutUrl() {

        if(mBasket == null || !mViewInitialised) {

            throw new IllegalStateException("basket or view uninitialised");
        }

        if(SDIApplication.isDebugging() && !SDIApplication.isDebuggingPurchase()) {

            // if we are debugging, shortcut here and complete the purchase
            onPaypalPaymentConfirmationComplete();

        } else if(JSAArrayUtil.contains(new FragmentState[] { FragmentState.IDLE, FragmentState.ERROR_LOADING_CHECKOUT_URL, FragmentState.ERROR_CONFIRMING_PURCHASE }, mFragmentState)) {

            // only allow us to load the checkout url, start loading now
            setFragmentState(FragmentState.LOADING_CHECKOUT_URL);

            // The basket id is captured when the task is created, so the task uses the basket that
            // was current at start.
            mGetCheckoutUrlTask = new GetPaypalCheckoutUrlAsyncTask(mBasket.getBasketId());
            mGetCheckoutUrlTask.execute();
        }
    }

    /**
     * A null result becomes -1 and falls to default, which leaves the user a retry. 201 and 202
     * abort as not user-cancelled. 203 and 204 report a fatal error with code 0 and leave the
     * state unchanged. The log text is, for example, "failed to load checkout: 204", or just the
     * prefix when the result is null.
     */
    private void onErrorLoadingCheckoutUrl(SDIGetPaypalCheckoutUrlJob.Result result) {

        // waiting for checkout url to be loaded and an error occurred, check if we can retry
        switch(result != null ? result.getResultCode() : -1) {

            case 201:
            case 202: {

                // abort
                onAbortTransaction(false);

                break;
            }

            case 203: {

                // unable to process paypal purchases in the user's country
                mFragmentListener.onTransactionError(getString(R.string.paypal_invalid_country_for_shop), 0, true);

                break;
            }

            case 204: {

                // connectivity issue - tell the user
                mFragmentListener.onTransactionError(getString(R.string.paypal_connectivity_issues), 0, true);

                break;
            }

            default: {

                // unknown error
                setFragmentState(FragmentState.ERROR_LOADING_CHECKOUT_URL);
                break;
            }
        }

        // log error
        String msg = "failed to load checkout: ";
        msg += result != null ? result.getResultCode() : "";
        SDIUiShopUtil.onPurchaseFailure(getActivity(), mBasket, msg);
        JSALogUtil.v(msg);
    }

    /**
     * The state is set before loadUrl so the WebView is visible while it loads; the progress is
     * cleared later by onPageFinished or onReceivedError.
     */
    private void onCheckoutUrlLoaded(String url) {
        
        mCurrentCheckoutUrl = url;

        // show checkout
        setFragmentState(FragmentState.SHOWING_CHECKOUT);
        mWebView.loadUrl(mCurrentCheckoutUrl);
    }

    /**
     * Reached only from onReceivedError when the checkout URL fails; the retry button then reloads
     * the same URL.
     */
    private void onErrorShowingCheckout() {

        JSALogUtil.v("error showing checkout");

        // let the user retry
        setFragmentState(FragmentState.ERROR_SHOWING_CHECKOUT);
        SDIUiShopUtil.onPurchaseFailure(getActivity(), mBasket, "failed to show checkout");
    }

    /**
     * Uri.getQueryParameter returns null for a missing parameter, so token or payerId can be null
     * and are passed to the confirm task as they are.
     */
    private void onCheckoutPurchaseSuccess(String url) {

        Uri uri = Uri.parse(url);

        // confirm the transaction
        String token = uri.getQueryParameter("token");
        String payerId = uri.getQueryParameter("PayerID");
        
        setFragmentState(FragmentState.CONFIRMING_PURCHASE);

        mConfirmPaypalPaymentTask = new ConfirmPaypalPaymentAsyncTask(mBasket.getBasketId(), token, payerId);
        mConfirmPaypalPaymentTask.execute();
    }

    private void onCheckoutPurchaseCancel() {

        JSALogUtil.v("error checkout cancelled");

        // abort the transaction
        onAbortTransaction(true);
    }

    /**
     * A null result maps to -1 and lands in default, so in the 201/202 and 204 branches result is
     * non-null. 201 and 202 abort, 204 reports a fatal connectivity error, and every other code
     * allows a retry.
     */
    private void onErrorConfirmingPaypalPayment(SDICompletePaypalPurchaseJob.Result result) {

        int resultCode = result != null ? result.getResultCode() : -1;
        String msg;

        // waiting for payment to be confirmed and an error occurred, check if we can retry
        switch(resultCode) {

            case 201:
            case 202: {

                // purchase invalid - quit
                Toast.makeText(getActivity(), R.string.could_not_purchase_basket, Toast.LENGTH_LONG).show();
                onAbortTransaction(false);

                msg = "purchase invalid: " + result.getResultCode();
                break;
            }

            case 204: {

                // connectivity error - quit
                mFragmentListener.onTransactionError(getString(R.string.paypal_connectivity_issues), 0, true);

                msg = "failed to confirm payment: " + result.getResultCode();
                break;
            }

            default: {

                // payment failed - let the user try again
                setFragmentState(FragmentState.ERROR_CONFIRMING_PURCHASE);

                msg = "failed to confirm payment: ";
                msg += result != null ? result.getResultCode() : "";
                break;
            }
        }

        // log the error
        SDIUiShopUtil.onPurchaseFailure(getActivity(), mBasket, msg);
        JSALogUtil.v(msg);
    }

    /**
     * Reached after a successful confirm task, or directly from the debug shortcut in
     * startGetPaypalCheckoutUrl.
     */
    private void onPaypalPaymentConfirmationComplete() {

        JSALogUtil.v("payment complete");

        // purchase is complete! exit 
        setFragmentState(FragmentState.PURCHASE_COMPLETE);

        SDIUiShopUtil.onPurchaseSuccess(getActivity(), mBasket, SDIShopUtil.PaymentAvenue.PAYPAL);

        mFragmentListener.onPurchaseComplete();
    }

    /**
     * A loading error and a confirm error both restart from fetching a new checkout URL; a display
     * error reloads the saved URL. In any other state the click does nothing.
     */
    private void onFeedbackButtonClick() {

        // determine what to do when the user clicks the feedback button
        if(mFragmentState.equals(FragmentState.ERROR_LOADING_CHECKOUT_URL)) {

            startGetPaypalCheckoutUrl();

        } else if(mFragmentState.equals(FragmentState.ERROR_SHOWING_CHECKOUT)) {

            onCheckoutUrlLoaded(mCurrentCheckoutUrl);

        } else if(mFragmentState.equals(FragmentState.ERROR_CONFIRMING_PURCHASE)) {

            startGetPaypalCheckoutUrl();
        }
    }

    /**
     * isCancelled is true for user cancels (the progress cancel or the cancel redirect) and false
     * when the server rejects the basket.
     */
    private void onAbortTransaction(boolean isCancelled) {

        // abort the transaction and notify listener
        setFragmentState(FragmentState.PURCHASE_ABORTED);

        Toast.makeText(getActivity(), R.string.could_not_purchase_basket, Toast.LENGTH_LONG).show();
        mFragmentListener.onAbortTransaction(isCancelled);
    }

    //*** async tasks

    private final class GetPaypalCheckoutUrlAsyncTask extends AsyncTask<Void, Void, SDIGetPaypalCheckoutUrlJob.Result> {

        private final String mBasketId;

        private GetPaypalCheckoutUrlAsyncTask(String basketId) {

            mBasketId = basketId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // show process
            mFragmentListener.onShowProgress(null, getString(R.string.preparing_basket), true);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            mFragmentListener.onHideProgress();
        }

        /**
         * Runs off the UI thread. Any of the three caught exceptions is logged, sent to
         * Crashlytics if Fabric is initialised, and yields null, which onPostExecute treats as a
         * failure.
         */
        @Override
        protected SDIGetPaypalCheckoutUrlJob.Result doInBackground(Void... voids) {

            SDIGetPaypalCheckoutUrlJob.Result result = null;

            // get required params for the task
            JSATuple<String, String> oauthConsumer = mModel.getOauthConsumer();
            String countryCode = mModel.getPreferencesModel().getCountryCode();
            String shopId = mModel.getPreferencesModel().getShopId();
            Locale locale = getResources().getConfiguration().locale;

            try {

                // execute the job
                result = SDIGetPaypalCheckoutUrlJob.execute(getActivity(), mRequestQueue, mSerializer, oauthConsumer, mBasketId, countryCode, shopId, locale.getCountry(), SUCCESS_URL, CANCEL_URL);

            } catch (UnsupportedEncodingException e) {

                JSALogUtil.e("error getting checkout url", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            } catch (InterruptedException e) {

                JSALogUtil.e("error getting checkout url", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            } catch (ExecutionException e) {

                JSALogUtil.e("error getting checkout url", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(SDIGetPaypalCheckoutUrlJob.Result result) {

            super.onPostExecute(result);

            // The progress is not hidden here on success; it stays up until the checkout page
            // finishes loading.
            if(result == null || result.isFailure()) {

                onErrorLoadingCheckoutUrl(result);

            } else {

                // got checkout url, show it
                onCheckoutUrlLoaded(result.getCheckoutUrl());
            }
        }
    }

    private final class ConfirmPaypalPaymentAsyncTask extends AsyncTask<Void, Void, SDICompletePaypalPurchaseJob.Result> {

        private final String mBasketId;
        private final String mPaypalToken;
        private final String mPaypalPayerId;

        private ConfirmPaypalPaymentAsyncTask(String mBasketId, String mPaypalToken, String mPaypalPayerId) {

            this.mBasketId = mBasketId;
            this.mPaypalToken = mPaypalToken;
            this.mPaypalPayerId = mPaypalPayerId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // show process dialog
            String msg = getActivity().getResources().getQuantityString(R.plurals.purchasing_d_items, 2);
            // false is passed as isCancelable, so the confirmation runs without a user cancel.
            mFragmentListener.onShowProgress(null, msg, false);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            mFragmentListener.onHideProgress();
        }

        @Override
        protected SDICompletePaypalPurchaseJob.Result doInBackground(Void... voids) {

            SDICompletePaypalPurchaseJob.Result result = null;

            // get required params for task
            JSATuple<String, String> oauthConsumer = mModel.getOauthConsumer();
            // Unlike the checkout job, this one also sends the server access token.
            JSATuple<String, String> accessToken = mModel.getServerAccessToken();
            String countryCode = mModel.getPreferencesModel().getCountryCode();
            String shopId = mModel.getPreferencesModel().getShopId();

            try {

                // attempt to confirm the purchase
                result = SDICompletePaypalPurchaseJob.execute(getActivity(), mRequestQueue, mSerializer, oauthConsumer, accessToken, mBasketId, mPaypalToken, mPaypalPayerId, countryCode, shopId);

            } catch (UnsupportedEncodingException e) {

                JSALogUtil.e("error completing paypal purchase", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            } catch (SignatureException e) {

                JSALogUtil.e("error completing paypal purchase", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            } catch (InterruptedException e) {

                JSALogUtil.e("error completing paypal purchase", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            } catch (ExecutionException e) {

                JSALogUtil.e("error completing paypal purchase", e);
                
                if(io.fabric.sdk.android.Fabric.isInitialized()) {
                    Crashlytics.logException(e);
                }
                
            }

            return result;
        }

        @Override
        protected void onPostExecute(SDICompletePaypalPurchaseJob.Result result) {

            super.onPostExecute(result);

            // remove progress
            mFragmentListener.onHideProgress();

            if(result != null && !result.isFailure()) {

                // succeeded
                onPaypalPaymentConfirmationComplete();

            } else {

                // failed to confirm payment
                onErrorConfirmingPaypalPayment(result);
            }
        }
    }
}
