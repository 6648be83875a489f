package uk.co.braratra.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests: Apache HttpClient 4.5 comes from its own jars, not from
 * android-all's old copies, and the store stand-in is one instance shared by every sandbox.
 */
public class StoreTestRunner extends RobolectricTestRunner {

    public StoreTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.apache.http.")
            .doNotAcquirePackage("uk.co.braratra.standin.")
            .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
            .build();
    }
}
