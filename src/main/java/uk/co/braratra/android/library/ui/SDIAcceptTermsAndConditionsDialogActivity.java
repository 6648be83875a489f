/*
 * Shows a terms-of-use dialog and routes its outcome. Acceptance queues a background job and
 * closes the screen. Declining or pressing Back signs the user out and goes to login. The dialog
 * is looked up by tag on each resume, so only one copy is shown, and callers start the activity
 * for a result with a request code.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.TagConstraint;

import javax.inject.Inject;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.application.job.SDIAcceptTermsAndConditionsJob;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.util.SDIUiShopUtil;

public class SDIAcceptTermsAndConditionsDialogActivity extends SDIBaseActivity implements SDITermsOfUseDialogFragment.DialogListener {

    /**
     * This variant starts through the fragment, so the result is delivered to that fragment's
     * onActivityResult.
     */
    @Deprecated
    public static void startActivityForResult(final Fragment fragment, final int requestCode) {

        final Intent intent = new Intent(fragment.getActivity(), SDIAcceptTermsAndConditionsDialogActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(final Activity activity, final int requestCode) {

        final Intent intent = new Intent(activity, SDIAcceptTermsAndConditionsDialogActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private static final String TERMS_DIALOG_TAG = "terms_dialog_tag";

    @Inject SDIApplicationModel mApplicationModel;
    @Inject JobManager mJobManager;
    @Inject SDIRuntimeConfig mRuntimeConfig;

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.shop_purchase_confirmation_layout;
    }

    @Override
    protected void onResume() {

        super.onResume();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment manager keeps a shown dialog across recreation, so looking it up by tag
        // first stops a second dialog from stacking on each resume.
        Fragment termsDialogFragment = fragmentManager.findFragmentByTag(TERMS_DIALOG_TAG);
        if (termsDialogFragment == null) {

            final String id = mApplicationModel.getPreferencesModel().getShopId();
            final String url = SDIUiShopUtil.getCountryTermsAndConditionsUrl(getActivity(), id);

            // The format string receives, in order, the country terms URL for the stored shop id,
            // the privacy URL and the app name.
            final String termsAndConditionsText = getString(
                    R.string.terms_and_conditions_text,
                    url,
                    getString(R.string._privacy_url),
                    getString(R.string.app_name)
            );

            termsDialogFragment = SDITermsOfUseDialogFragment.newInstance(termsAndConditionsText);
            ((SDITermsOfUseDialogFragment) termsDialogFragment).show(fragmentManager, TERMS_DIALOG_TAG);
        }
    }

    @Override
    public void onTermsAccepted() {

        // cancel all previous Terms accepted Jobs
        mJobManager.cancelJobsInBackground(null, TagConstraint.ANY,
                "SDIAcceptTermsAndConditionsJob");

        // queue a new job recording the acceptance
        mJobManager.addJobInBackground(new SDIAcceptTermsAndConditionsJob());

        // Closes the activity right after queueing; the job is not awaited.
        finish();
    }

    @Override
    public void onTermsDeclined() {

        // A stored -1 means there is no user id, and it is passed on as null rather than -1.
        final long savedUserId = mApplicationModel.getUserId(-1L);

        final Long userId = (savedUserId != -1) ? Long.valueOf(savedUserId) : null;
        final String email = mApplicationModel.getUserEmail();

        // we cannot continue without the user accepting the terms and conditions
        // so log them out and take them back to the login screen
        new SDIUiApplicationJobUtil.SignoutUserAsyncTask(getActivity(), userId, email).execute(new Bundle[0]);
        // The id and email for the sign-out task are captured above, before this call.
        mApplicationModel.onUserLogout();
        mRuntimeConfig.navigateToLogin(this);
    }

    /**
     * Back counts as declining, so leaving the dialog this way also signs the user out.
     */
    @Override
    public void onBackPressed() {

        onTermsDeclined();
    }
}
