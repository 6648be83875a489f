package uk.co.braratra.android;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric runner for the app's tests: Apache HttpClient 4.5 comes from its own jars, not from
 * android-all's old copies, the store stand-in is one instance shared by every sandbox, and each test starts
 * with an empty JobWork queue and its own LocalBroadcastManager.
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

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Robolectric calls the @Resetter of its own shadows only, not of a test's; before the app starts (and queues its start-up work)
        sandbox.bootstrappedClass(JobWork.class).getMethod("reset").invoke(null);
        // each test's app gets a new LocalBroadcastManager, as a new process would: the receivers of an earlier test's screens
        // and services (whose threads the sandbox has ended) hear none of this test's broadcasts
        Field instance = sandbox.bootstrappedClass(LocalBroadcastManager.class).getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
