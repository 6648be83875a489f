/*
 * Concrete application that, outside debug builds, passes itself to Crashlytics.a right after the
 * base context is attached, and supplies SDIRuntimeConfigImpl as its runtime configuration.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

public class SDIApplicationImpl extends SDIApplication
{

    @Override
    protected void attachBaseContext(Context base)
    {

        super.attachBaseContext(base);

        if (! SDIApplication.isDebugBuild())
            Crashlytics.a(this);

    }

    @Override
    protected SDIRuntimeConfig createRuntimeConfig()
    {
        return new SDIRuntimeConfigImpl();
    }

}
