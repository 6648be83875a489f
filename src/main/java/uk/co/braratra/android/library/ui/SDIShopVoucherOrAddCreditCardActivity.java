/*
 * Collects either new card details or a voucher choice, then ends the screen with a result code
 * that the caller reads. Tapping the purchase button validates the card view. Only valid input
 * runs SDIAddUserCreditCardJob on an io thread, with results delivered on the main thread; a
 * success sets the card-added code and finishes. The voucher checkbox opens
 * SDIShopApplyVoucherDialogFragment, which reports back through FragmentListener; its success sets
 * the voucher code and finishes. The single Subscription is kept so that onDestroy can drop a job
 * that is still running.
 */
package uk.co.braratra.android.library.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.application.job.SDIAddUserCreditCardJob;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.custom.SDIAddCreditCardView;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment;

/**
 * Lets a user without a usable card add one, or apply a voucher, before buying. The caller gets
 * -10 once a card was added and -15 once a voucher was applied, and restarts the purchase.
 */
public class SDIShopVoucherOrAddCreditCardActivity extends SDIBaseActivity implements SDIShopApplyVoucherDialogFragment.FragmentListener {

    /**
     * Both codes are negative and differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell which path closed the screen.
     */
    private static final int RESULT_CODE_CARD_ADDED = -10;
    private static final int RESULT_CODE_APPLY_VOUCHER_SUCCESS = -15;
    private static final String VOUCHER_DIALOG_TAG = "apply_voucher_dialog_tag";

    private SDIAddCreditCardView mAddCreditCardView;
    private Button mAddCardButton;
    /**
     * Assigned only in addCreditCard and released only in onDestroy.
     */
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar can be absent under some themes, hence the null check before enabling the
        // up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mAddCreditCardView = (SDIAddCreditCardView) findViewById(R.id.add_credit_card_view);
        mAddCardButton = (Button) findViewById(R.id.complete_purchase_button);
        mAddCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate() gates the job, so invalid input never starts a background call.
                if (mAddCreditCardView.validate()) {
                    addCreditCard();
                }
            }
        });
        findViewById(R.id.i_have_a_voucher_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the tag first, so a second tap while the dialog is open does not stack
                // another dialog.
                if (getSupportFragmentManager().findFragmentByTag(VOUCHER_DIALOG_TAG) == null) {
                    SDIShopApplyVoucherDialogFragment.newInstance().show(getSupportFragmentManager(), VOUCHER_DIALOG_TAG);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_voucher_or_add_creditcard_layout;
    }

    private void addCreditCard() {
        // Stays disabled until the job reports back, so repeated taps cannot start a second job
        // and overwrite mSubscription.
        mAddCardButton.setEnabled(false);
        final Bundle bundle = SDIAddUserCreditCardJob.buildBundle(mAddCreditCardView.getAddCreditCardParams());
        // subscribeOn(io) keeps the job off the main thread; observeOn(mainThread) is needed
        // because every callback touches views or finishes the activity.
        mSubscription = JRXBackgroundJobObservable.create(
            this,
            new SDIAddUserCreditCardJob(this),
            new JRXBackgroundJobObservable.BundleOnExecute(bundle)
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<SDIAddUserCreditCardJob.Result>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Re-enabled so the user can retry after an error.
                mAddCardButton.setEnabled(true);
                SDIApplication.showToast(R.string.unexpected_problem_adding_card, Toast.LENGTH_SHORT);
            }

            @Override
            public void onNext(SDIAddUserCreditCardJob.Result result) {
                mAddCardButton.setEnabled(true);
                // The two field-specific failures mark the matching field and keep the screen
                // open. Any other code falls to default, where isSuccess() chooses between
                // finishing with RESULT_CODE_CARD_ADDED and a generic toast.
                switch (result.getResultCode()) {
                    case SDIAddUserCreditCardJob.ResultCode.FAILURE_CARD_NUMBER_INVALID:
                        mAddCreditCardView.setCardNumberError(getString(R.string.unexpected_problem_adding_card));
                        break;
                    case SDIAddUserCreditCardJob.ResultCode.FAILURE_EXPIRY_DATE_INVALID:
                        mAddCreditCardView.setExpiryError(getString(R.string.unexpected_problem_adding_card));
                        break;
                    default:
                        if (result.isSuccess()) {
                            setResult(RESULT_CODE_CARD_ADDED);
                            finish();
                        } else {
                            SDIApplication.showToast(R.string.unexpected_problem_adding_card, Toast.LENGTH_SHORT);
                        }
                }
            }
        });
    }

    @Override
    public void onApplyVoucherSuccess() {
        // The voucher dialog calls this once a voucher has been applied.
        setResult(RESULT_CODE_APPLY_VOUCHER_SUCCESS);
        finish();
    }

    /**
     * Cancelling the voucher dialog leaves this screen open and unchanged.
     */
    @Override
    public void onApplyVoucherCancel() {
    }
}
