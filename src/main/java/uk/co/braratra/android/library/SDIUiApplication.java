/*
 * Adds crash reporting, multidex support, a widget-update model listener, push-notification tag
 * updates and a cached typeface lookup to the base application. It overrides base-class hooks so
 * that extra work runs during creation, initialisation, upgrade and broadcast setup. The widget
 * listener is kept in a static field so that onTerminate can unregister the same instance.
 * Typefaces live in a static table shared by every caller of getTypeFace.
 */
package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.evernote.android.job.JobManager;

import io.fabric.sdk.android.Fabric;

import java.util.Hashtable;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.widget.JSAFontCache;

import uk.co.braratra.android.library.dagger.SDIUiCoreModule;
import uk.co.braratra.android.library.eo.application.job.SDIRecurringUpdatePushNotificationTagsJob;
import uk.co.braratra.android.library.eo.application.util.SDIJobCreator;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.shop.SDIExternalActionActivity;
import uk.co.braratra.android.library.ui.SDIAutoUpgradeDialogActivity;
import uk.co.braratra.android.library.ui.core.SDIActivityManager;
import uk.co.braratra.android.library.util.SDIAppWidgetUtil;

/**
 * Establishes model and core DI components.
 *
 */
public abstract class SDIUiApplication extends SDIApplication implements JSAFontCache {

    /**
     * Global registry of currently loaded typefaces.
     */
    private static Hashtable<String, Typeface> sTypeFaces = new Hashtable<>(4);

    /**
     * Instance of the widget update listener, required for unregistering on {@link #onTerminate()}.
     */
    private static SDIAppWidgetUtil.WidgetUpdateListener sWidgetUpdateListener;

    @Override
    public void onCreate() {
        // Initialize Fabric with Crashlytics and NDK crash reporting.
        Crashlytics crashlytics = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build();
        CrashlyticsNdk ndk = new CrashlyticsNdk();
        // Fabric is started before super.onCreate(), so crash reporting is already active while
        // the base class initialises.
        Fabric.with(new Fabric.Builder(this).kits(crashlytics, ndk).appIdentifier("uk.co.braratra.android").build());

        super.onCreate();
    }

    @Override
    protected void initialiseApplication() {
        super.initialiseApplication();

        // Stored in a static field so that onTerminate can unregister this exact instance from the
        // model.
        sWidgetUpdateListener = new SDIAppWidgetUtil.WidgetUpdateListener(getApplicationModel());
        getApplicationModel().registerListener(sWidgetUpdateListener);

        // Push tag work runs only when the runtime config enables GCM: the tags are updated once
        // straight away and then again by a recurring job.
        if (getRuntimeConfig().isGCMEnabled()) {
            // Update push notification tags before we start.
            SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.startService(this);

            // Start recurring push notification tag update job.
            JobManager.create(this).addJobCreator(new SDIJobCreator());
            // Scheduled only after the job creator above is added, so the job manager can build
            // the job from its tag when it fires.
            SDIRecurringUpdatePushNotificationTagsJob.scheduleJob();
        }
    }

    @Override
    protected void onUpgrade(int oldVersion, int newVersion) {
        super.onUpgrade(oldVersion, newVersion);

        // Only installs upgrading from a version below 1620 run this locker track sync, with its
        // flag set to true; later upgrades skip it.
        if (oldVersion < 1620) {
            getDataHub().syncLockerTracks(true);
        }
    }

    @Override
    protected void initialiseApplicationBroadcasts() {
        super.initialiseApplicationBroadcasts();

        // A "user_login_successful" broadcast starts the push notification tag update service, so
        // the tags are refreshed after each login.
        addJobIntentServiceBroadcastReceiver(
                "user_login_successful",
                SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.getConfig()
        );
    }

    /**
     * Returns dagger modules for application.
     * @return Dagger modules.
     */
    @Override
    protected Object[] getDaggerModules() {
        return SDIUiApplication.getDaggerModules(this);
    }

    /**
     * Returns dagger modules for application.
     *
     * @param appContext Application context.
     * @return Dagger modules.
     */
    public static Object[] getDaggerModules(Context appContext) {
        // Appends SDIUiCoreModule after the base modules, and Object.class sets the element type
        // of the combined array. Being static, the same module list can be built from any context
        // without an application instance.
        return JSAArrayUtil.concat(
            SDIApplication.getDaggerModules(appContext),
            new Object[]{ SDIUiCoreModule.class },
            Object.class
        );
    }

    @Override
    protected void onBaseContextAttached(Context base) {
        // Multiple dex patch.
        MultiDex.install(this);

        // Runs after MultiDex.install, so any class that the base class loads from a secondary dex
        // file can be found.
        super.onBaseContextAttached(base);
    }

    /**
     * Returns the application model.
     *
     */
    @Override
    public SDIUiApplicationModel getModel() {
        // The cast assumes the base class holds an SDIUiApplicationModel; any other model type
        // throws ClassCastException.
        return (SDIUiApplicationModel)super.getModel();
    }

    /**
     * Returns the top level application model from {@link SDIApplication#getApplicationModel()}.
     *
     * @return Top level application model.
     */
    public static SDIUiApplicationModel getApplicationModel() {
        return (SDIUiApplicationModel)SDIApplication.getApplicationModel();
    }

    @Override
    public Class<? extends Activity> getExternalActionActivityClass() {
        return SDIExternalActionActivity.class;
    }

    @Override
    public boolean isApplicationVisible() {
        // Visible while at least one activity is visible.
        return (SDIActivityManager.getVisibleActivityCount() != 0);
    }

    @Override
    public void onShowAutoUpgradeDialog() {
        SDIAutoUpgradeDialogActivity.startActivity(this);
    }

    @Override
    public void onTerminate() {
        // Remove model listeners.
        SDIApplication.getApplicationModel()
            .unregisterListener(sWidgetUpdateListener);

        // Call super.
        super.onTerminate();
    }

    @Override
    public Typeface getTypeFace(Context context, String font) {
        // Looks up the asset name in the shared static table. On a miss it loads the font from the
        // given context's assets and stores it, so each font file is read once and later calls
        // from any context get the same Typeface instance.
        Typeface mCurrentTypeface = sTypeFaces.get(font);

        if (mCurrentTypeface == null) {
            Log.d("SDI", "Creating typeface " + font);

            // The context is used only here, on the first request for a given font.
            mCurrentTypeface = Typeface.createFromAsset(context.getAssets(), font);
            sTypeFaces.put(font, mCurrentTypeface);
        }

        return mCurrentTypeface;
    }

}
