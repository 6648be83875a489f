/*
 * Sign-up screen that validates input locally, then runs the account job on a background task and
 * reports the outcome through the activity result. onSignUpClick clears old errors, checks the
 * email, the password and the terms box in that order, and starts at most one
 * CreateAccountAsyncTask, held in mCreateAccountAsyncTask. The task shows a progress dialog. When
 * it completes, it either finishes the screen with the credentials or maps the job's result code
 * to an error message. onDestroy cancels any running task.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.application.job.SDICreateAccountJob;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIProgressDialogFragment;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

/**
 * Sign-up screen: checks the email, password and terms checkbox, creates the account (and, when
 * the switch is on, signs the email up to the newsletter), then finishes with
 * SDILoginActivity.ACCOUNT_CREATED and the email and password as extras, so the caller can log in.
 */
public class SDICreateAccountActivity extends SDIBaseActivity {

    /**
     * Tag under which the task adds its progress dialog and later finds it again to dismiss it.
     */
    private static final String DIALOG_FRAGMENT_TAG_CREATE_ACCOUNT = "create_account_tag";

    /* Views are bound in SDICreateAccountActivity_ViewBinding. */
    ScrollView mScrollView;
    EditText mEmailAddressEditText;
    EditText mPasswordEditText;
    TextView mErrorTextView;
    CheckBox mTermsCheckBox;
    TextView mTermsTextView;
    TextView mTermsErrorTextView;
    SwitchCompat mNewsletterSwitch;
    TextView mTermsAndConditionsTextView;

    /**
     * Non-null while an account creation is running. It blocks a second submit and is cleared on
     * cancel or completion.
     */
    private CreateAccountAsyncTask mCreateAccountAsyncTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        final String termsLink = SDIUiShopUtil.getCountryTermsAndConditionsUrl(this, shopId);
        // The terms text takes the shop's country terms link, the privacy link and the app name.
        // LinkMovementMethod makes the resulting HTML links tappable.
        mTermsTextView.setText(Html.fromHtml(getString(R.string.terms_and_conditions_text, termsLink, getString(R.string._privacy_url), getString(R.string.app_name))));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTermsAndConditionsTextView.setText(Html.fromHtml(getString(R.string.terms_and_conditions_dialog_message, termsLink)));
        mTermsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Ticking or unticking the box hides the terms error that a failed submit showed.
        mTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                mTermsErrorTextView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onStart() {
        SDIApplication.getAnalyticsTracker().trackPageView("Create account");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) marks the task cancelled, so its onPostExecute returns early and never
        // updates this destroyed screen.
        if (mCreateAccountAsyncTask != null) {
            mCreateAccountAsyncTask.cancel(true);
        }
        mCreateAccountAsyncTask = null;
        super.onDestroy();
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.create_account_activity;
    }

    @Override protected boolean getIncludeDebugOptionsMenuItems() { return false; }

    /* Click handler for the create account button, wired up in SDICreateAccountActivity_ViewBinding. */
    void onSignUpClick() {
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
        mTermsErrorTextView.setVisibility(View.GONE);

        // Both fields are trimmed, so a password of only spaces becomes "" and is rejected as
        // empty.
        final String email = mEmailAddressEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString().trim();
        // The checks run in the order email, password, terms and stop at the first failure, so one
        // tap shows only one error.
        if (!SDIHelper.validEmailAddress(email)) {
            showError(getString(R.string.invalid_email_address_try_again));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.invalid_password));
            return;
        }
        if (!mTermsCheckBox.isChecked()) {
            mTermsErrorTextView.setVisibility(View.VISIBLE);
            return;
        }
        // A tap while a task is running is ignored, so repeated taps send only one request.
        if (mCreateAccountAsyncTask != null) {
            return;
        }
        mCreateAccountAsyncTask = new CreateAccountAsyncTask(this, email, password, mNewsletterSwitch.isChecked());
        // The job's arguments were passed in the constructor, so execute gets an empty Bundle
        // array.
        mCreateAccountAsyncTask.execute(new Bundle[0]);
    }

    private void showError(final String error) {
        mErrorTextView.setText(error);
        mErrorTextView.setVisibility(View.VISIBLE);
        // Scrolls so the top of the error text is at the top of the visible area.
        mScrollView.smoothScrollTo(0, mErrorTextView.getTop());
    }

    /**
     * Maps a job result code to a message string. Any code not listed, including UNABLE_TO_START,
     * gives the generic start failure message.
     */
    private static int getErrorMessage(final int resultCode) {
        switch (resultCode) {
            case SDICreateAccountJob.ResultCode.INVALID_EMAIL_ADDRESS: return R.string.invalid_email_address_try_again;
            case SDICreateAccountJob.ResultCode.INVALID_PASSWORD: return R.string.invalid_password;
            case SDICreateAccountJob.ResultCode.ACCOUNT_EXISTS: return R.string.account_already_exists;
            case SDICreateAccountJob.ResultCode.PROBLEM_CREATING_ACCOUNT: return R.string.problem_creating_account;
            default: return R.string.unable_to_start_account_creation_process;
        }
    }

    /** Runs the create account job; its result closes the screen or shows the error. */
    private class CreateAccountAsyncTask extends JSABackgroundJobAsyncTask<SDICreateAccountJob.Result> {

        /**
         * Kept so a successful result can return these credentials to the caller.
         */
        private final String mEmail;
        private final String mPassword;

        private CreateAccountAsyncTask(final Context context, final String email, final String password, final boolean shouldJoinNewsletter) {
            // The job receives the email, password and newsletter choice as a Bundle built by the
            // job class itself.
            super(new SDICreateAccountJob(context), context, SDICreateAccountJob.buildBundle(email, password, shouldJoinNewsletter));
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Hides the keyboard so it does not cover the progress dialog or a later error.
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

            final SDIProgressDialogFragment pdf = SDIProgressDialogFragment.newInstance(getString(R.string.creating_account));
            // commitAllowingStateLoss lets the dialog be added even after the activity's state has
            // been saved.
            getSupportFragmentManager().beginTransaction().add(pdf, DIALOG_FRAGMENT_TAG_CREATE_ACCOUNT).commitAllowingStateLoss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            dismissProgressDialog();
            // Clearing the field lets the user submit again after a cancel.
            mCreateAccountAsyncTask = null;
        }

        private void dismissProgressDialog() {
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG_CREATE_ACCOUNT);
            if (fragment != null) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }

        @Override
        protected void onPostExecute(final SDICreateAccountJob.Result result) {
            // A cancelled task leaves dismissal and reset to onCancelled.
            if (isCancelled()) {
                return;
            }
            mCreateAccountAsyncTask = null;
            dismissProgressDialog();

            // A null result is treated as UNABLE_TO_START, so the user sees the generic message.
            if (result != null && result.isSuccess()) {
                Toast.makeText(SDICreateAccountActivity.this, R.string.account_created, Toast.LENGTH_SHORT).show();
                final Intent loginDetails = new Intent();
                loginDetails.putExtra(SDIBaseLoginActivity.EXTRA_EMAIL, mEmail);
                loginDetails.putExtra(SDIBaseLoginActivity.EXTRA_PASSWORD, mPassword);
                // SDIBaseLoginActivity.onActivityResult matches this result code together with
                // non-null data, and restarts the login with these two extras.
                setResult(SDILoginActivity.ACCOUNT_CREATED, loginDetails);
                finish();
            } else {
                showError(getString(getErrorMessage(result != null ? result.getResultCode() : SDICreateAccountJob.ResultCode.UNABLE_TO_START)));
            }
        }
    }
}
