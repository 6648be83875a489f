/*
 * Calls SCMLoginUserJob.handleException directly on a Robolectric application context, with no
 * network, and reads only the result code it returns.
 */
package uk.co.braratra.commons.eo.server.login;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import uk.co.braratra.android.StoreTestRunner;

@RunWith(StoreTestRunner.class)
public class SCMLoginUserJobTest {

    /** Sign-in errors: a lost connection (also wrapped, as the server-time call delivers it) is 111; any other failure 102. */
    @Test
    public void errorsMapToResultCodes() {
        SCMLoginUserJob job = new SCMLoginUserJob(RuntimeEnvironment.getApplication());
        // One Bundle is shared by all four calls, so each expectation has to hold whatever earlier
        // calls may have written into it.
        Bundle data = new Bundle();
        // The last argument is a callback that answers false on every call.
        assertEquals(111, job.handleException(data, new UnknownHostException("api"), () -> false).getResultCode());
        assertEquals(111, job.handleException(data, new ExecutionException(new SocketException("reset")), () -> false).getResultCode());
        assertEquals(102, job.handleException(data, new IllegalStateException("response invalid"), () -> false).getResultCode());
        // Wrapping alone does not make a failure a connection error; the wrapped cause decides the
        // code.
        assertEquals(102, job.handleException(data, new ExecutionException(new IllegalStateException("x")), () -> false).getResultCode());
    }
}
