/*
 * Runs SCMLoginUserJob two ways. Inside a JSABackgroundJobAsyncTask it runs for three bundles
 * (right password, wrong password, no config), collecting each onPostExecute result in order.
 * Through SCMServerLoginJobLauncher it runs with the shop id from the preferences. The assertions
 * then tie result codes to the GenericNetworkResultCode success and failure checks.
 */
package nz.co.meldavia.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import uk.co.braratra.android.Idle;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.commons.eo.server.login.launcher.SCMServerLoginJobLauncher;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.standin.StoreStandIn;

/** The login job as the login screen runs it (an async task over the job) and as the launcher runs it, against the stand-in. */
@RunWith(StoreTestRunner.class)
public class JSABackgroundJobTest {

    /** The login screen's config: shop id and consumer read from the model when the job runs. */
    static class ModelLoginConfig implements SCMLoginUserJob.LoginConfig {
        @Override
        public String getRequestShopId() {
            return SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        }

        @Override
        public JSATuple<String, String> getRequestOauthConsumer() {
            return SDIApplication.getApplicationModel().getOauthConsumer();
        }
    }

    @Test
    public void asyncTaskDeliversTheJobResultOrTheResultOfItsError() throws Exception {
        StoreStandIn.start();
        final Context context = RuntimeEnvironment.getApplication();
        // A synchronised list, as it is written from the task's callback and read by the waiting
        // check.
        final List<SCMLoginUserJob.Result> results = Collections.synchronizedList(new ArrayList<SCMLoginUserJob.Result>());
        final Bundle[] bundles = {
            SCMLoginUserJob.buildBundle("test@example.com", "password1", new ModelLoginConfig()),
            SCMLoginUserJob.buildBundle("test@example.com", "wrong", new ModelLoginConfig()),
            new Bundle() // no login config: execute throws, handleException answers
        };
        for (Bundle bundle : bundles) {
            new JSABackgroundJobAsyncTask<SCMLoginUserJob.Result>(new SCMLoginUserJob(context), context, bundle) {
                @Override
                protected void onPostExecute(SCMLoginUserJob.Result result) {
                    results.add(result);
                }
            }.execute();
            // One task runs at a time, and its result is awaited before the next starts, so
            // results.get(i) belongs to bundles[i].
            final int expected = results.size() + 1;
            assertTrue("job did not finish", Idle.until(() -> results.size() == expected, 20000));
        }
        assertEquals(SCMServerUtil.GenericResultCode.SUCCESS, results.get(0).getResultCode());
        // The same SUCCESS code passes isSuccess and, further down, fails isFailure.
        assertTrue(SCMServerUtil.GenericNetworkResultCode.isSuccess(results.get(0).getResultCode()));
        assertNotNull(results.get(0).getAuthorisedAccessToken().getToken());
        // A wrong password still returns a result, with code 201 and no access token.
        assertEquals(201, results.get(1).getResultCode());
        assertNull(results.get(1).getAuthorisedAccessToken());
        // The empty bundle's failure surfaces as FAILURE_UNKNOWN, which isFailure accepts, as it
        // does FAILURE_NETWORK.
        assertEquals(SCMServerUtil.GenericResultCode.FAILURE_UNKNOWN, results.get(2).getResultCode());
        assertTrue(SCMServerUtil.GenericNetworkResultCode.isFailure(results.get(2).getResultCode()));
        assertFalse(SCMServerUtil.GenericNetworkResultCode.isFailure(results.get(0).getResultCode()));
        assertTrue(SCMServerUtil.GenericNetworkResultCode.isFailure(SCMServerUtil.GenericNetworkResultCode.FAILURE_NETWORK));
    }

    @Test
    public void launcherRunsTheJobWithItsInjectedEndpoints() throws Exception {
        StoreStandIn.start();
        final SCMServerLoginJobLauncher launcher = new SCMServerLoginJobLauncher(RuntimeEnvironment.getApplication());
        final String shopId = SDIApplication.getApplicationModel().getPreferencesModel().getShopId();
        // loginUser returns the result directly, so no waiting is needed here, unlike the async
        // task path.
        final SCMLoginUserJob.Result result = launcher.loginUser("test@example.com", "password1", shopId);
        assertEquals(SCMServerUtil.GenericResultCode.SUCCESS, result.getResultCode());
    }
}
