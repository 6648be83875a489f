/*
 * Runs checkout as a screen that holds only dialogs: the confirmation dialog is added on resume,
 * and its callbacks either finish with RESULT_OK, finish with no result, or open the voucher
 * dialog. Voucher outcomes are passed back to the confirmation dialog, found by its tag each time
 * rather than kept in a field.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopApplyVoucherDialogFragment;
import uk.co.braratra.android.library.ui.fragment.checkout.SDIShopPurchaseConfirmationDialogFragment;

/**
 * Checkout of the basket held by the basket model: shows the confirmation dialog, and the voucher
 * dialog when the user picks "voucher" as the payment method.
 */
public class SDIShopPurchaseConfirmationActivity extends SDIBaseActivity implements SDIShopPurchaseConfirmationDialogFragment.FragmentListener, SDIShopApplyVoucherDialogFragment.FragmentListener {

    /**
     * Tags used both to show the dialogs and to find them again; voucher callbacks reach the
     * confirmation dialog through its tag.
     */
    private static final String CONFIRMATION_DIALOG_TAG = "purchase_confirmation_dialog_tag";
    private static final String VOUCHER_DIALOG_TAG = "apply_voucher_dialog_tag";

    public static void startActivityForResult(final Fragment fragment, final int requestCode) {
        // The result goes to the fragment's onActivityResult; the intent carries no extras.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SDIShopPurchaseConfirmationActivity.class), requestCode);
    }

    public static void startActivityForResult(final Activity activity, final int requestCode) {
        activity.startActivityForResult(new Intent(activity, SDIShopPurchaseConfirmationActivity.class), requestCode);
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_purchase_confirmation_layout;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The retained dialog comes back by its tag after recreation, so only a first resume adds
        // one.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(CONFIRMATION_DIALOG_TAG) == null) {
            SDIShopPurchaseConfirmationDialogFragment.newInstance().show(fragmentManager, CONFIRMATION_DIALOG_TAG);
        }
    }

    @Override
    public void onAbortPayment() {
        // Finishing without setResult reports RESULT_CANCELED to the caller.
        finish();
    }

    @Override
    public void onApplyVoucher() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check keeps a second voucher dialog from opening if the option is picked twice.
        if (fragmentManager.findFragmentByTag(VOUCHER_DIALOG_TAG) == null) {
            SDIShopApplyVoucherDialogFragment.newInstance().show(fragmentManager, VOUCHER_DIALOG_TAG);
        }
    }

    @Override
    public void onPurchaseComplete() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onApplyVoucherSuccess() {
        // Looked up by tag on each call, so it reaches the current dialog instance even after
        // recreation.
        getConfirmationDialogFragment().onVoucherApplied();
    }

    @Override
    public void onApplyVoucherCancel() {
        getConfirmationDialogFragment().onApplyVoucherCancel();
    }

    private SDIShopPurchaseConfirmationDialogFragment getConfirmationDialogFragment() {
        return (SDIShopPurchaseConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag(CONFIRMATION_DIALOG_TAG);
    }
}
