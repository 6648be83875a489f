/*
 * Resolves the device's country code in two HTTP steps on one client. The static execute first
 * fetches the caller's public IP address as plain text. It then queries the geo-IP service with
 * that address and the consumer key, and reads the XML reply into GeoLookup. Every failure is
 * caught and logged, so the method returns null instead of throwing. handleException logs the
 * exception and also returns null.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.commons.util.SCMServerUtil;

public final class SDIGetCountryCodeFromIpJob extends JSABackgroundJob.SimpleBackgroundJob<String> {

    @Override
    public String handleException(final Context context, final Bundle args, final Exception exception, final Handler handler, final JSAStoppableProcess process) {
        // A null country code is the failure value, the same one the static execute returns.
        JSALogUtil.e("problem getting country code", exception);
        return null;
    }

    @Override
    public String execute(final Context context, final Bundle args, final Handler handler, final JSAStoppableProcess process) throws Exception {
        return null;
    }

    public static String execute(final SCMServerUtil.OauthConsumer consumer, final Serializer serializer) throws Exception {
        String countryCode = null;
        final HttpClient httpClient = SDIServerUtil.getHttpClient();
        try {
            // Lookup IP Address.
            String ipAddress = null;
            final HttpResponse ipAddressHttpResponse = httpClient.execute(
                    SDIServerUtil.getHttpGet("http://iplookup-host.example/iplookup/iplookup.php")
            );
            // Read Content.
            final String content = EntityUtils.toString(ipAddressHttpResponse.getEntity(), "UTF-8");
            // If not empty.
            if(!TextUtils.isEmpty(content)) {
                // Remove line breaks and tabs.
                ipAddress = content.replaceAll("(\\r|\\n|\\t)", "");

                // Lookup Response.
                String oAuthKey = "";
                // With no consumer the key parameter is sent empty.
                if(consumer != null) {
                    oAuthKey = consumer.getKey();
                }
                final HttpResponse lookupHttpResponse = httpClient.execute(
                        SDIServerUtil.getHttpGet(SDIConstants.SEVEN_DIGITAL_IP_ADDRESS_COUNTRY_CODE_URL +
                                "?ipaddress=" + ipAddress +
                                "&oauth_consumer_key=" + oAuthKey
                        )
                );
                final String lookupResponse = EntityUtils.toString(lookupHttpResponse.getEntity(), "UTF-8");
                // Parse errors are caught here and always logged, leaving countryCode null;
                // network and read errors fall to the outer catch, which logs only in debug
                // builds.
                try {
                    final GeoLookup geoLookup = serializer.read(
                            GeoLookup.class, lookupResponse);
                    // A reply without a countryCode element leaves the result null.
                    if(geoLookup != null && geoLookup.mCountryCode != null) {
                        countryCode = geoLookup.mCountryCode;
                    }
                } catch(Exception e) {
                    JSALogUtil.e("error parsing xml response", e);
                }
            }
        } catch (Exception e) {
            if(SDIApplication.isDebugging()) {
                JSALogUtil.e("error parsing resolve country code response", e);
            }
        }
        return countryCode;
    }

    /**
     * strict=false lets the reader skip elements not declared here; both fields are read from
     * inside the GeoIpLookup element.
     */
    @JSAKeep
    @Root(strict=false)
    private static class GeoLookup {
        @Path("GeoIpLookup")
        @Element(name="countryCode")
        private String mCountryCode;
        @Path("GeoIpLookup")
        @Element(name="ipAddress")
        private String mIpAddress;
    }
}
