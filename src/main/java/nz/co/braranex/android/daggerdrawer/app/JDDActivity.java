/*
 * Activity that gets a container from an injected, qualified provider in onCreate. On its first
 * onStart only, it checks whether that container has a content view. If not, each registered
 * lifecycle callback is removed from the container and then told the activity was destroyed.
 */
package nz.co.braranex.android.daggerdrawer.app;

import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;
import nz.co.braranex.android.ui.JDHDaggerActivity;

public class JDDActivity extends JDHDaggerActivity {
    private boolean mActivityContainerValidated;

    @Inject @InjectActivityContainer Provider<JDDActivityContainer> mActivityContainerProvider;
    private JDDActivityContainer mActivityContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate asks the provider again, so a recreated activity gets whatever instance
        // the provider hands out at that time.
        mActivityContainer = mActivityContainerProvider.get();
    }

    protected JDDActivityContainer getActivityContainer() {
        return mActivityContainer;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag lives as long as this instance, so a restart after onStop skips validation.
        if (mActivityContainerValidated) {
           return;
        }
        mActivityContainerValidated = true;

        validateActivityContainer(mActivityContainer);
    }

    public static void validateActivityContainer(JDDActivityContainer activityContainer) {
        if (activityContainer.isContentViewSet()) {
            return;
        }

        // Callbacks are notified only when no content view was set; otherwise the early return
        // leaves every registration in place.
        for (JDDActivityContainer.ActivityContainerLifecycleCallbacks callback : activityContainer.getActivityContainerLifecycleCallbacks()) {
            activityContainer.removeActivityContainerLifecycleCallbacks(callback);
            callback.onActivityDestroyed();
        }
    }
}
