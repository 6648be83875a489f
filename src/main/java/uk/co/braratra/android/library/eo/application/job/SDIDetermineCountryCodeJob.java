package uk.co.braratra.android.library.eo.application.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.Arrays;

import javax.inject.Inject;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.server.job.SDIGetCountryCodeFromIpJob;
import uk.co.braratra.android.library.util.SDICountryCodeUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Get the country code
 */
public final class SDIDetermineCountryCodeJob extends JSABackgroundJob.SimpleBackgroundJob<Void> {

    /**
     * Set only by the static injection class. Until that injection runs they are null and execute
     * fails at its first line.
     */
    @Inject
    public static SDIApplicationModel sApplicationModel;
    @Inject
    public static SCMServerUtil.OauthConsumer sOauthConsumer;
    @Inject
    public static Serializer sSerializer;

    /**
     * The code returned by the static execute is discarded; that method always returns null
     * anyway.
     */
    @Override
    public Void execute(final Context context, final Bundle arguments, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
        execute(context, handler, stoppableProcess);
        return null;
    }

    /**
     * Execute the determine country code job
     *
     * @param context         the application context
     * @param handler         the handler
     * @param stoppableProcess          the stoppable process
     * @return a null, but required
     * @throws Exception if the country code could not be determined
     */
    public static String execute(final Context context, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
        // Set before any work and cleared in the finally block, so it is reset on every exit:
        // normal return, the "XW" return and any exception.
        sApplicationModel.setDeterminingCountryCode(true);
        try {
            //  get the IP country code here
            final String ipCountryCode;
            if (SDIApplication.getDeviceState().isNetworkConnected()) {
                ipCountryCode = SDIGetCountryCodeFromIpJob.execute(sOauthConsumer, sSerializer);
            }
            else {
                // set to empty (i.e. ignored)
                ipCountryCode = "";
            }

            final String[] countryCodes = context.getResources().getStringArray(R.array.country_array_values);

            // get the array of matching shop ids for each country code
            final String[] shopIds = context.getResources().getStringArray(R.array.country_shop_id_values);

            // get the European Country Codes
            final String[] euCountryCodes = context.getResources().getStringArray(R.array.eu_country_array_values);

            if (SDIApplication.isTest()) {
                JSALogUtil.v("country codes: " + Arrays.toString(countryCodes) + ", country shop ids: " + Arrays.toString(shopIds) + ", eu country codes: " + Arrays.toString(euCountryCodes) + ", sim country code: " + null + ", ip country code: " + ipCountryCode);
            }

            // For "XW" the method returns before any preference is written, so
            // setCountryCodeDetermined(true) is never called. Any other rejected code is rethrown
            // to the caller.
            final SDICountryCodeUtil.DerivedCountryCode countryCode;
            try {
                // send them to the country code util
                countryCode = SDICountryCodeUtil.getDerivedCountryCode(countryCodes, shopIds, euCountryCodes, null, null, ipCountryCode);
            }
            catch (final SDICountryCodeUtil.IllegalCountryCodeException ex) {
                // an XW country code aborts quietly
                if (ex.getCountryCode().equals("XW")) {
                    // abort
                    return null;
                }
                else {
                    throw ex;
                }

            }

            if (SDIApplication.isDebugging()) {
                JSALogUtil.d("Country code is " + countryCode.getCountryCode());
                JSALogUtil.d("Shop id code is " + countryCode.getShopId());
            }

            // set the values
            sApplicationModel.getPreferencesModel().setCountryCode(countryCode.getCountryCode());
            // set the countries shop id
            sApplicationModel.getPreferencesModel().setShopId(countryCode.getShopId());
            // set to true
            sApplicationModel.getPreferencesModel().setCountryCodeDetermined(true);
        }
        finally {
            sApplicationModel.setDeterminingCountryCode(false);
        }
        return null;
    }

    /**
     * Errors are always logged. The toast appears only when debugging and is posted through the
     * handler so it runs on the handler's thread.
     */
    @Override
    public Void handleException(final Context context, final Bundle arguments, final Exception exception, final Handler handler, final JSAStoppableProcess stoppableProcess) {
        JSALogUtil.e("problem determining country code", exception);
        if (SDIApplication.isDebugging()) {
            handler.post(new JSAShowToastRunnable(context, "problem determining country code", Toast.LENGTH_LONG));
        }
        return null;
    }
}
