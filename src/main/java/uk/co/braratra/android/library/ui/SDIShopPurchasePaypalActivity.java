/*
 * Hosts the purchase fragment declared in the layout, passes it the application's current basket,
 * and turns the fragment's callbacks into progress dialogs, error dialogs and activity results.
 * Callers start it for a result through the static helper and get one of the three result codes
 * below: success on onPurchaseComplete, or an aborted code from onAbortTransaction, which is
 * called directly, from the error dialog's OK button, or on a configuration change. Cancel events
 * from the progress dialog are routed back to the fragment through onDialogEvent.
 */
package uk.co.braratra.android.library.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.io.Serializable;

import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.meldavia.android.widget.dialog.JSAProgressDialogFragment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIUiApplication;
import uk.co.braratra.android.library.eo.SDIBasket;
import uk.co.braratra.android.library.ui.fragment.SDIShopPurchasePaypalFragment;

public class SDIShopPurchasePaypalActivity extends FragmentActivity implements SDIShopPurchasePaypalFragment.FragmentListener, JSADialog.DialogFragmentEventListener {

     private static final String FRAGMENT_DIALOG_TAG = "paypal_fragment_dialog";

     /**
      * Custom result codes: 10 for success, 11 for a user abort, 12 for an invalid transaction.
      */
     public static final int ACTIVITY_RESULT_CODE_PURCHASE_SUCCESSFUL = 10;
     public static final int ACTIVITY_RESULT_CODE_PURCHASE_ABORTED_BY_USER = 11;
     public static final int ACTIVITY_RESULT_CODE_PURCHASE_ABORTED_INVALID = 12;

     private SDIBasket mBasket;
     private SDIShopPurchasePaypalFragment mFragment;
     private JSAProgressDialogFragment mProgressDialog;

     public static void startActivityForResult(Fragment callingFragment, int requestCode) {
          // Starting through the fragment means the result goes to that fragment's
          // onActivityResult, matched by requestCode.
          final Intent intent = new Intent(callingFragment.getActivity(), SDIShopPurchasePaypalActivity.class);
          callingFragment.startActivityForResult(intent, requestCode);
     }


     @Override protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.shop_purchase_paypal_activity);

          // shop purchase paypal activity etc require an initialised basket, fail if one doesn't exist
          mBasket = SDIUiApplication.getApplicationModel().getBasketModel().getBasket();
          // With no basket the activity finishes without calling setResult, so the caller gets the
          // default RESULT_CANCELED rather than one of the custom codes.
          if (mBasket == null) {
               finish();
               return;
          }

          // The cast assumes the layout declares the purchase fragment under this id; the basket
          // is set on it straight after inflation.
          mFragment = (SDIShopPurchasePaypalFragment)getSupportFragmentManager().findFragmentById(R.id.paypal_fragment);
          mFragment.setBasket(mBasket);
     }


     @Override public void onShowProgress(String title, String message, boolean cancellable) {
          // Any dialog already under the shared tag is removed first, so at most one progress
          // dialog is shown at a time.
          JSADialog.DialogFragment.removeDialog(this, FRAGMENT_DIALOG_TAG);
          mProgressDialog = JSAProgressDialogFragment.create(title, message, cancellable);
          mProgressDialog.show(this, FRAGMENT_DIALOG_TAG);
     }


     @Override public void onHideProgress() { JSADialog.DialogFragment.removeDialog(this, FRAGMENT_DIALOG_TAG); }


     @Override public void onAbortTransaction(boolean cancelledByUser) {
          // Example: cancelledByUser true gives 11, false gives 12.
          final int resultCode = cancelledByUser ? ACTIVITY_RESULT_CODE_PURCHASE_ABORTED_BY_USER : ACTIVITY_RESULT_CODE_PURCHASE_ABORTED_INVALID;
          setResult(resultCode);
          finish();
     }


     @Override public void onTransactionError(final String errorMessage, int dialogRequestCode, final boolean abortTransaction) {
          // do nothing if the activity is finishing or destroyed
          if (isFinishing()) { return; }
          // isDestroyed exists only from API 17, so the check is skipped on older devices.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) { return; }

          // if rotation occurs when the dialog is shown, trigger a dismiss
          if (isChangingConfigurations() && abortTransaction) { onAbortTransaction(true); }

          // The dialog cannot be cancelled, so only OK dismisses it, and OK aborts with the
          // user-cancelled code only when abortTransaction is true.
          new AlertDialog.Builder(this)
                  .setTitle(R.string.error)
                  .setMessage(errorMessage)
                  .setCancelable(false)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       @Override public void onClick(DialogInterface dialog, int which) { if (abortTransaction) { onAbortTransaction(true); } }
                  })
                  .show();
     }


     @Override public void onPurchaseComplete() {
          setResult(ACTIVITY_RESULT_CODE_PURCHASE_SUCCESSFUL);
          finish();
     }


     /**
      * Any dialog event of type "cancel" is forwarded to the fragment whatever its request code,
      * so the fragment can stop its own progress work.
      */
     @Override public void onDialogEvent(int requestCode, Serializable userData, JSADialog.DialogEvent dialogEvent) {
          // cancel progress ui in paypal fragment
          if (dialogEvent.getType().equals("cancel")) { mFragment.onProgressCancelled(); }
     }
}
