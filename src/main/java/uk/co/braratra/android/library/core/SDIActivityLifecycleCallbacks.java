/*
 * Each time any activity of the app resumes, checks whether a logged-in user still has to accept
 * the latest terms and conditions, and if so sends that activity to the terms screen through
 * SDIRuntimeConfig. The two collaborators arrive by field injection while the object is being
 * built.
 */
package uk.co.braratra.android.library.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import javax.inject.Inject;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;

public class SDIActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Inject
    SDIRuntimeConfig mRuntimeConfig;
    @Inject
    SDIApplicationModel mApplicationModel;

    /**
     * The injected fields are filled here from the application's object graph, so they are null
     * until this call returns.
     */
    public SDIActivityLifecycleCallbacks(SDIApplication application) {
        application.getObjectGraph().inject(this);
    }

    // ---- Lifecycle callbacks ----
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        boolean isTermsEnabled = mRuntimeConfig.showLoginTermsConfirmation();
        // A result of -1, the fallback passed in, counts as no user; any other id, such as 5,
        // counts as logged in.
        boolean isUserLoggedIn = mApplicationModel.getUserId(-1L) != -1L;
        boolean isUserTermsCurrent = mApplicationModel.getUserAcceptedTermsAndConditionsVersion() == mRuntimeConfig.getLatestTermsAndConditionsVersion();
        // Without this exclusion, the terms or login screen would be redirected to the terms
        // screen again each time it resumed itself.
        boolean isUserOnTermsActivity = mRuntimeConfig.isAcceptTermsAndConditionsActivity(activity) || mRuntimeConfig.isLoginActivity(activity);
        if (isTermsEnabled && isUserLoggedIn && !isUserTermsCurrent && !isUserOnTermsActivity) {
            mRuntimeConfig.navigateToAcceptTermsAndConditions(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
