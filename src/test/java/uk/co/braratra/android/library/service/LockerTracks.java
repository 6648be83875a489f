package uk.co.braratra.android.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.tuple.JSATuple;

import uk.co.braratra.android.Idle;
import uk.co.braratra.android.JobWork;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.standin.StoreStandIn;

/** Test support: signs the stand-in's user in as the login screen does and waits for the locker's tracks. */
public final class LockerTracks {

    private LockerTracks() {
    }

    /** Runs the login job and the login screen's success steps; returns the local ids of locker tracks 309, 310, 311. */
    public static long[] signIn() throws Exception {
        StoreStandIn.start().reset();
        Context context = RuntimeEnvironment.getApplication();
        SDIApplicationModel model = SDIApplication.getApplicationModel();
        SCMLoginUserJob.Result result = new SCMLoginUserJob(context).execute(
            SCMLoginUserJob.buildBundle("test@example.com", "password1", new SCMLoginUserJob.LoginConfig() {
                @Override
                public String getRequestShopId() {
                    return model.getPreferencesModel().getShopId();
                }

                @Override
                public JSATuple<String, String> getRequestOauthConsumer() {
                    return model.getOauthConsumer();
                }
            }), null);
        assertEquals(101, result.getResultCode());
        model.setUserEmail("test@example.com");
        model.setServerAccessToken(result.getAuthorisedAccessToken().getToken(), result.getAuthorisedAccessToken().getSecret());
        JSABroadcastSender.sendBroadcast(context, SDIConstants.BROADCAST_USER_LOGIN_SUCCESSFUL);
        long[] ids = new long[3];
        assertTrue("locker sync did not store the purchased tracks", Idle.until(() -> {
            JobWork.run();
            try (Cursor c = SDIApplication.getDbHelper().getReadableDatabase()
                    .rawQuery("SELECT _id FROM sditrack WHERE sdiid IN (309, 310, 311) ORDER BY sdiid", null)) {
                for (int i = 0; c.moveToNext() && i < 3; i++) {
                    ids[i] = c.getLong(0);
                }
                return c.getCount() == 3;
            }
        }, 30000));
        return ids;
    }
}
