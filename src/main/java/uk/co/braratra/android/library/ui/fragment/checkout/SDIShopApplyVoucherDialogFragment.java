/*
 * Shows a voucher-code dialog for checkout and runs a background job to apply the code. onAttach
 * injects the model and takes the host activity as its listener. onCreateDialog builds the dialog
 * and binds the code field and progress layout, then onActivityCreated fills in a saved code and
 * watches edits to the field. Pressing Apply swaps the form for a progress view and runs the job
 * on an IO thread, with results on the main thread. A failure restores the form, while success
 * tells the listener and dismisses the dialog, and onDestroyView stops a pending job.
 */
package uk.co.braratra.android.library.ui.fragment.checkout;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.jallavia.android.observable.JRXBackgroundJobObservable;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.application.job.SDIApplyVoucherJob;

public class SDIShopApplyVoucherDialogFragment
        extends DialogFragment {

    /**
     * Takes no arguments, because the fragment reads its saved code from the injected model once
     * attached.
     */
    public static SDIShopApplyVoucherDialogFragment newInstance() {
        return new SDIShopApplyVoucherDialogFragment();
    }

    /**
     * Host activity set in onAttach, which receives the success and cancel callbacks.
     */
    private FragmentListener mFragmentListener;

    /**
     * Filled by the injection call in onAttach, so it is set by onActivityCreated, which reads the
     * saved voucher code from it.
     */
    @Inject
    SDIApplicationModel mModel;

    /**
     * Both views are set by ButterKnife.bind in onCreateDialog from the dialog's custom view.
     */
    protected EditText mVoucherCodeEditText;
    protected ViewGroup mProgressLayout;

    /**
     * Holds the apply-job subscription and is replaced on each Apply press.
     */
    private Subscription mSubscription;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SDIApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }
        // A saved code is shown and Apply is enabled; the cast to MaterialDialog holds because
        // onCreateDialog always returns one.
        String existingVoucherCode = mModel.getPreferencesModel().getShopVoucherCode();
        if (existingVoucherCode != null) {
            mVoucherCodeEditText.setText(existingVoucherCode);
            ((MaterialDialog)getDialog()).getActionButton(DialogAction.POSITIVE).setEnabled(true);
        }
        // Apply is enabled only for text longer than three characters, so "AB12" (length 4)
        // enables it and "ABC" (length 3) disables it.
        RxTextView.textChangeEvents(mVoucherCodeEditText)
            .subscribe(new Action1<TextViewTextChangeEvent>() {
                @Override
                public void call(TextViewTextChangeEvent textViewTextChangeEvent) {
                    ((MaterialDialog)getDialog()).getActionButton(DialogAction.POSITIVE).setEnabled(textViewTextChangeEvent.text().length() > 3);
                }
            });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        JDHInjectUtil.inject(activity, this);
        // The host must implement FragmentListener, or this cast throws ClassCastException.
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops delivery of a pending job result, whose handlers touch the dialog's views.
        if ((mSubscription != null) && (!mSubscription.isUnsubscribed())) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog;
        // autoDismiss(false) keeps the dialog open after a button press, so Apply can show
        // progress and errors; the dialog closes only on success or on cancel.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
            .title(uk.co.braratra.android.R.string.enter_voucher_code)
            .customView(uk.co.braratra.android.R.layout.shop_apply_voucher_fragment, true)
            .positiveText(uk.co.braratra.android.R.string.apply)
            .negativeText(uk.co.braratra.android.R.string.cancel)
            .positiveColor(getResources().getColor(JSAResourceUtil.resolveThemeAttribute(getActivity(), R.attr.colorPrimary).resourceId))
            .negativeColor(getResources().getColor(JSAResourceUtil.resolveThemeAttribute(getActivity(), R.attr.colorPrimary).resourceId))
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    applyVoucher();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    // Uses cancel rather than dismiss so that onCancel runs and notifies the
                    // listener.
                    getDialog().cancel();
                }
            })
            .autoDismiss(false);
        dialog = builder.build();
        // Binding here, before the dialog is returned, is what sets mVoucherCodeEditText and
        // mProgressLayout for the later callbacks.
        ButterKnife.bind(this, dialog.getCustomView());
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        // Runs for any cancel of the dialog, including the Cancel button.
        mFragmentListener.onApplyVoucherCancel();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setProgressVisible(boolean visible) {
        // Passing true hides the code field (GONE) and the buttons and title (INVISIBLE, which
        // keeps their space), leaving only the progress layout shown.
        mProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        mVoucherCodeEditText.setVisibility(visible ? View.GONE : View.VISIBLE);
        ((MaterialDialog)getDialog()).getActionButton(DialogAction.POSITIVE).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        ((MaterialDialog)getDialog()).getActionButton(DialogAction.NEGATIVE).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        ((MaterialDialog)getDialog()).getTitleView().setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void applyVoucher() {
        // The form, including the Apply button, is hidden before the job starts, so the button
        // cannot be pressed again while the job runs.
        setProgressVisible(true);
        // The text is passed exactly as typed, without trimming.
        Bundle bundle = SDIApplyVoucherJob.buildBundle(mVoucherCodeEditText.getText().toString());
        mSubscription = JRXBackgroundJobObservable.create(
            getActivity(),
            new SDIApplyVoucherJob(getActivity()),
            new JRXBackgroundJobObservable.BundleOnExecute(bundle)
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<SDIApplyVoucherJob.Result>() {
            @Override
            public void onCompleted() {
            }

            // A failed job only restores the form, and no error text is shown.
            @Override
            public void onError(Throwable e) {
                setProgressVisible(false);
            }

            @Override
            public void onNext(SDIApplyVoucherJob.Result result) {
                // An ERROR result keeps the dialog open: a null message shows the generic string,
                // and any other message is set on the field as it is.
                if (result.getResultCode() == SDIApplyVoucherJob.Result.ResultCode.ERROR) {
                    if (result.getMessage() == null) {
                        mVoucherCodeEditText.setError(getString(uk.co.braratra.android.R.string.could_not_apply_voucher));
                    } else if (result.getMessage().equals("Voucher not found")) {
                        mVoucherCodeEditText.setError("Voucher not found");
                    } else {
                        mVoucherCodeEditText.setError(result.getMessage());
                    }
                    setProgressVisible(false);
                } else {
                    mFragmentListener.onApplyVoucherSuccess();
                    // dismissAllowingStateLoss lets the result close the dialog even if it arrives
                    // after the activity has saved its state.
                    dismissAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Must be implemented by the host activity.
     */
    public interface FragmentListener {
        void onApplyVoucherSuccess();
        void onApplyVoucherCancel();
    }

}
