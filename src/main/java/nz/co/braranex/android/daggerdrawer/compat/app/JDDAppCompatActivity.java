/*
 * Support-library base activity that obtains its activity container from an injected Provider when
 * it is created, and validates that container once, on the first start.
 */
package nz.co.braranex.android.daggerdrawer.compat.app;

import android.os.Bundle;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.compat.ui.JDHDaggerAppCompatActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivity;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;

/**
 * Base support-library {@link android.app.Activity} for JDD.
 *
 * @see nz.co.braranex.android.daggerdrawer.app.JDDActivity
 */
public class JDDAppCompatActivity extends JDHDaggerAppCompatActivity {

    /**
     * Left without a private modifier so the binding in this package can assign it directly.
     */
    @SuppressWarnings("unused")
    @Inject
    @InjectActivityContainer
    Provider<JDDActivityContainer> mActivityContainerProvider;

    private JDDActivityContainer mActivityContainer;
    private boolean mActivityContainerValidated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate; the Provider field must already be injected by then, and
        // getActivityContainer returns null until this line runs.
        mActivityContainer = mActivityContainerProvider.get();
    }

    protected JDDActivityContainer getActivityContainer() {
        return mActivityContainer;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag makes validation happen on the first onStart only, not again after each restart
        // from the stopped state.
        if (mActivityContainerValidated) return;
        mActivityContainerValidated = true;

        JDDActivity.validateActivityContainer(mActivityContainer);
    }
}
