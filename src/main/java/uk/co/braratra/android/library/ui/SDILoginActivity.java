/*
 * Shows a sign-in form, checks the email, the password and an optional terms checkbox, and runs a
 * server login job in the background while a progress dialog is shown. onCreate prefills the
 * fields, wires the login button and the Enter key to login, and may start a login at once when
 * attemptLogin returns true. login validates the input and starts a LoginAsyncTask held in
 * mLoginAsyncTask; onDestroy, the dialog cancel event and the task's own callbacks all clear that
 * handle. On success with terms confirmation on, acceptance is registered through the data hub
 * before onLoginSuccessful runs; on failure a dialog shows a message chosen by the result code.
 */
package uk.co.braratra.android.library.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.Serializable;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAIntentUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.ui.fragment.dialog.SDIProgressDialogFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Implements the dialog event listener so that cancelling the login progress dialog stops the
 * running task.
 */
public class SDILoginActivity extends SDIBaseLoginActivity implements JSADialog.DialogFragmentEventListener
    {
        /** Constants.*/
        private static final int DIALOG_ID_LOGIN = 1;

        public static final int VIEW_CREATE_ACCOUNT = 7;
        public static final int ACCOUNT_CREATED = -7;

        /**
         * Tag under which onPreExecute adds the progress dialog fragment, and under which
         * dissmissProgressDialog finds it again.
         */
        private static final String DIALOG_FRAGMENT_TAG_LOGIN = "login_tag";

        /**
         * Running login task, or null when none is running; login() replaces it with each new
         * task.
         */
        private LoginAsyncTask mLoginAsyncTask;

        /* Views are bound in SDILoginActivity_ViewBinding. */
        protected MaterialEditText mEmailAddressEditText;
        protected MaterialEditText mPasswordEditText;

        protected CheckBox mTermsCheckBox;
        protected View mTermsLayout;
        protected TextView mTermsTextView;
        protected TextView mTermsErrorTextView;

        protected Button loginButton;
        protected Button mForgotPasswordButton;

        /**
         * Package-private so that SDILoginActivity$$InjectAdapter can assign these fields
         * directly.
         */
        @Inject SDIApplicationModel mModel;
        @Inject SDIRuntimeConfig mRuntimeConfig;
        @Inject SDIDataHub mDataHub;

        @Override
        public void onCreate(final Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                // The views are looked up in the window, so binding must follow super.onCreate;
                // every view field used below is null until it runs.
                ButterKnife.bind(this);
                // The single-line transformation keeps the email on one line, and the password
                // transformation masks the typed characters.
                mEmailAddressEditText.setTransformationMethod(new SingleLineTransformationMethod());
                mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

                final String storedEmail = getEmail();
                // A stored email from getEmail takes priority; otherwise the model's saved email
                // is used, which onPause keeps current.
                mEmailAddressEditText.setText(storedEmail == null ? mModel.getUserEmail("") : storedEmail);

                final String storedPassword = getPassword();
                // A stored password is filled in only when one exists.
                if (storedPassword != null)
                    {
                        mPasswordEditText.setText(storedPassword);
                    }

                loginButton.setOnClickListener(new android.view.View.OnClickListener()
                    {
                        public void onClick(View v)
                            {
                                login();
                            }
                    });

                mPasswordEditText.setOnKeyListener(new android.view.View.OnKeyListener()
                    {
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                            {
                                // Only the key-down half of Enter triggers login, so one press
                                // does not log in twice; returning false still lets the field
                                // handle the key itself.
                                if ((event.getAction() == android.view.KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER))
                                    {
                                        login();
                                    }
                                return false;
                            }
                    });

                final boolean showTermsAndConditionsCheckBox = mRuntimeConfig.showLoginTermsConfirmation();
                // The terms row is hidden when the runtime config turns confirmation off, and
                // login() then skips the checkbox check.
                mTermsLayout.setVisibility(showTermsAndConditionsCheckBox ? View.VISIBLE : View.GONE);
                if (showTermsAndConditionsCheckBox)
                    {
                        final String shopId = mModel.getPreferencesModel().getShopId();

                        final String termsLink = SDIUiShopUtil.getCountryTermsAndConditionsUrl(getActivity(), shopId);
                        final String privacyUrl = getString(R.string._privacy_url);
                        final String appName = getString(R.string.app_name);
                        // The terms string is formatted with the shop's country terms URL, the
                        // privacy URL and the app name in that order, then rendered as HTML.
                        final String checkBoxText = getString(R.string.terms_and_conditions_text, termsLink, privacyUrl, appName);
                        mTermsTextView.setText(Html.fromHtml(checkBoxText));

                        mTermsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                            {
                                @Override
                                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
                                    {
                                        // Any change to the box hides the error that login() shows
                                        // when it was unchecked.
                                        mTermsErrorTextView.setVisibility(View.GONE);
                                    }
                            });
                    }

                // When attemptLogin returns true the box is ticked first so the terms check cannot
                // stop the login, then login starts without any tap.
                if (attemptLogin())
                    {
                        mTermsCheckBox.setChecked(true);
                        login();
                    }
            }

        /* Click handler for the forgot password button, wired up in SDILoginActivity_ViewBinding. */
        void onForgotPasswordClick()
            {
                // Opens the shop's country forgot-password page in a browser.
                SDIAnalyticsUtil.trackEventSignInForgotPassword();

                final SDIApplicationModel model = mModel;
                final String shopId = model.getPreferencesModel().getShopId();

                final String forgotPasswordUrl = SDIUiShopUtil.getCountryForgotPasswordUrl(this, shopId);
                final Intent emailIntent = JSAIntentUtil.getBrowserIntent(this, forgotPasswordUrl);

                final PackageManager packageManager = getPackageManager();
                // If no installed app can handle the intent, a snackbar explains it instead,
                // because starting an unresolvable intent would throw ActivityNotFoundException.
                if (emailIntent.resolveActivity(packageManager) != null)
                    {
                        startActivity(emailIntent);
                    }
                else
                    {
                        Snackbar.make(mEmailAddressEditText, R.string.no_app_installed_to_handle_action, Snackbar.LENGTH_LONG).show();
                    }
            }

        @Override
        protected void onStart()
            {
                // The page view is tracked before super.onStart on every start, including returns
                // to this screen.
                SDIApplication.getAnalyticsTracker().trackPageView("Sign in");
                super.onStart();
            }

        @Override
        protected void onDestroy()
            {
                // cancel(true) may also interrupt the background work; the field is cleared
                // whether or not a task existed.
                if (mLoginAsyncTask != null)
                    {
                        mLoginAsyncTask.cancel(true);
                    }
                mLoginAsyncTask = null;
                super.onDestroy();
            }

        @Override
        protected void onPause()
            {
                // Only a non-empty email is saved to the model, so leaving with a blank field
                // keeps the previously saved address.
                if (mEmailAddressEditText.getText().toString() != null && mEmailAddressEditText.getText().toString().length() != 0)
                    {
                        mModel.setUserEmail(mEmailAddressEditText.getText().toString());
                    }
                super.onPause();
            }

        @Override
        protected void onResume()
            {
                super.onResume();
            }

        @Override
        protected int getContentViewLayoutId()
            {
                return R.layout.login_activity;
            }

        @Override protected boolean getIncludeDebugOptionsMenuItems() { return false; }

        private void login()
            {
                // Clears earlier errors and hides the forgot-password button; only a failure with
                // code 201 shows it again.
                mEmailAddressEditText.setError(null);
                mPasswordEditText.setError(null);
                mForgotPasswordButton.setVisibility(View.GONE);

                final String email = mEmailAddressEditText.getText().toString();
                // Checks run in the order email, password, terms, and the first failure marks its
                // field and returns; for example, a valid email with an empty password shows
                // enter_password on the password field and starts no task.
                if (!SDIHelper.validEmailAddress(email))
                    {
                        mEmailAddressEditText.setError(getString(R.string.invalid_email_address_try_again));
                        mEmailAddressEditText.requestFocus();
                        return;
                    }

                final String password = mPasswordEditText.getText().toString();
                if (TextUtils.isEmpty(password))
                    {
                        mPasswordEditText.setError(getString(R.string.enter_password));
                        mPasswordEditText.requestFocus();
                        return;
                    }

                // The terms box matters only while the runtime config asks for confirmation.
                if (mRuntimeConfig.showLoginTermsConfirmation() && !mTermsCheckBox.isChecked())
                    {
                        mTermsErrorTextView.setVisibility(View.VISIBLE);
                        return;
                    }

                mLoginAsyncTask = new LoginAsyncTask(this, email, password);
                // The credentials already travel in the job bundle built by the constructor, so
                // execute gets an empty Bundle array.
                mLoginAsyncTask.execute(new Bundle[0]);
            }

        @Override
        public void onDialogEvent(final int dialogId, Serializable userData, JSADialog.DialogEvent dialogEvent)
            {
                switch (dialogId)
                    {
                        case DIALOG_ID_LOGIN:
                            {
                                // Only a cancel event of the login dialog stops the task; other
                                // event types and dialog ids are ignored.
                                if (dialogEvent.getType().equals("cancel"))
                                    {
                                        if (mLoginAsyncTask != null)
                                            {
                                                mLoginAsyncTask.cancel(true);
                                            }
                                        mLoginAsyncTask = null;
                                    }
                                break;
                            }
                    }
            }

        /**
         * Runs SCMLoginUserJob with a bundle built from the credentials and a LoginConfig, shows a
         * progress dialog while it runs, and turns the result into success or failure handling on
         * the activity.
         */
        private class LoginAsyncTask extends JSABackgroundJobAsyncTask<SCMLoginUserJob.Result>
            {
                /**
                 * Only the email is kept, because onLoginSuccessful and the acceptance
                 * registration need it again after the job; the password stays in the job bundle.
                 */
                private final String mEmail;

                private LoginAsyncTask(Context context, final String email, final String password)
                    {
                        super(new SCMLoginUserJob(context), context, SCMLoginUserJob.buildBundle(email, password, new SCMLoginUserJob.LoginConfig()
                            {
                                // The config is stored in the job bundle, so it carries a fixed
                                // serialVersionUID.
                                private static final long serialVersionUID = -4380400785759997565L;

                                @Override
                                public String getRequestShopId()
                                    {
                                        // The shop id and the consumer are read from the model
                                        // when the job asks for them, not when the task is built.
                                        return mModel.getPreferencesModel().getShopId();
                                    }

                                @Override
                                public JSATuple<String, String> getRequestOauthConsumer()
                                    {
                                        return mModel.getOauthConsumer();
                                    }
                            }));
                        mEmail = email;
                    }

                @Override
                protected void onPreExecute()
                    {
                        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden using the password field's window token before
                        // the progress dialog appears.
                        inputManager.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);

                        final SDIProgressDialogFragment pdf = SDIProgressDialogFragment.newInstance(getString(R.string.authenticating_please_wait));
                        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(pdf, DIALOG_FRAGMENT_TAG_LOGIN);
                        // commitAllowingStateLoss lets the dialog be added even after the
                        // activity's state has been saved, where a plain commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                @Override protected void onCancelled()
                    {
                        // Dismissing the dialog and clearing the field lets a later login start
                        // from scratch.
                        super.onCancelled();
                        dissmissProgressDialog();
                        mLoginAsyncTask = null;
                    }

                private void dissmissProgressDialog()
                    {
                        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG_LOGIN);
                        // Only a visible fragment is dismissed, so a missing or already hidden
                        // dialog is left alone and repeat calls do nothing.
                        if (fragment != null && fragment.isVisible())
                            {
                                ((DialogFragment) fragment).dismiss();
                            }
                    }

                @Override
                protected void onPostExecute(SCMLoginUserJob.Result result)
                    {
                        boolean forgotPassword = false;

                        // A cancelled task stops here and leaves cleanup to onCancelled.
                        if (isCancelled())
                            {
                                return;
                            }

                        mLoginAsyncTask = null;

                        // Success needs both a non-null authorised token and result code 101; for
                        // example, code 101 without a token takes the failure branch with status
                        // 101.
                        final SCMServerUtil.ServerAccessToken accessToken = result == null ? null : result.getAuthorisedAccessToken();
                        boolean successful = accessToken != null && JSAObjectUtil.equals(result.getResultCode(), 101);
                        if (successful)
                            {
                                if (mRuntimeConfig.showLoginTermsConfirmation())
                                    {
                                        // Acceptance is registered on an io thread and its outcome
                                        // handled on the main thread; onLoginSuccessful runs for
                                        // any emitted value, true or false.
                                        mDataHub.registerUserAcceptanceObservable(accessToken, mEmail).subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>()
                                            {
                                                @Override
                                                public void call(final Boolean registerSuccessful)
                                                    {
                                                        onLoginSuccessful(mEmail, accessToken.getToken(), accessToken.getSecret());
                                                        dissmissProgressDialog();
                                                    }
                                            }, new Action1<Throwable>()
                                            {
                                                @Override
                                                public void call(final Throwable t)
                                                    {
                                                        // The dialog is skipped while the activity is
                                                        // finishing, but the failure is tracked either way.
                                                        if (!getActivity().isFinishing())
                                                            {
                                                                new MaterialDialog.Builder(getActivity()).content("Failed to register user acceptance of Terms and Conditions")
                                                                    .title(R.string.sorry).positiveText(R.string.ok).show();
                                                            }

                                                        // This error is tracked with -1 as its code and with
                                                        // false as the forgot-password flag.
                                                        SDIAnalyticsUtil.trackEventSignInError(-1 + ": " + "Failed to register user acceptance of Terms and Conditions");
                                                        SDIAnalyticsUtil.trackEventSignInFailure(false);
                                                        dissmissProgressDialog();
                                                    }
                                            });
                                    }
                                else
                                    {
                                        onLoginSuccessful(mEmail, accessToken.getToken(), accessToken.getSecret());
                                        dissmissProgressDialog();
                                    }
                            }
                        else
                            {
                                // 102 is used when there is no result, so a missing result is
                                // reported as a login failure with that code.
                                int statusCode = 102;
                                // A present result reports its own code; for example, code 201
                                // picks the failure message for 201 and shows the forgot-password
                                // button.
                                if (result != null)
                                    {
                                        statusCode = result.getResultCode();
                                    }
                                // The message shown and tracked comes from the runtime config for
                                // this status code.
                                final String failureString = SDIApplication.getRuntimeConfig().getLoginFailureErrorMessage(SDILoginActivity.this, statusCode);

                                // Code 201 alone shows the forgot-password button and is reported
                                // to analytics as true.
                                forgotPassword = statusCode == 201;
                                mForgotPasswordButton.setVisibility(forgotPassword ? View.VISIBLE : View.GONE);

                                if (!getActivity().isFinishing())
                                    {
                                        new MaterialDialog.Builder(getActivity()).content(failureString).title(R.string.sorry)
                                            .positiveText(R.string.ok).show();
                                    }

                                SDIAnalyticsUtil.trackEventSignInError(statusCode + ": " + failureString);
                                SDIAnalyticsUtil.trackEventSignInFailure(forgotPassword);
                                // Every branch that finishes the task dismisses the progress
                                // dialog last.
                                dissmissProgressDialog();
                            }
                    }
            }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
            {
                getMenuInflater().inflate(R.menu.login_menu, menu);
                return true;
            }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
            {
                // The base class handles the item first; the sign-up item opens account creation
                // through the runtime config, and any other item returns false.
                if (super.onOptionsItemSelected(item))
                    {
                        return true;
                    }

                switch (item.getItemId())
                    {
                        case R.id.signup_item:
                            {
                                SDIApplication.getRuntimeConfig().navigateToCreateAccount(this);
                                return true;
                            }

                        default:
                            {
                                return false;
                            }
                    }
            }
    }
