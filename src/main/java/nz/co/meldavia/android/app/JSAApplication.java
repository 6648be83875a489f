package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastActionProvider;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.broadcast.JSALoggedBroadcastHandler;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Provides common fucntionality for an application with an underlying model.
 */
@Deprecated
public abstract class JSAApplication extends Application implements JSABroadcastReceiver {
	/**
	 * @return this application
	 */
	@Override
	public Context getApplicationContext() {
		return(this);
	}
	
	private static final boolean DEBUG = false;
	private static final String CURRENT_APPLICATION_VERSION_PREFERENCE_KEY = "jsaapplication_current_application_version";
	
	/**
	 * List of receivers against a broadcast intent filter.
	 */
	private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<String, List<JSABroadcastReceiver>>();
	
	private JSALoggedBroadcastHandler mBroadcastHandler;
	private Boolean mIsDebug;
	private JSAModel mModel;
	private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();
	private final Handler mUiThreadHandler = new Handler();
	
	/**
	 * The load id that is allowed to proceed; -1 stops every pending load, since ids start at 0.
	 */
	private volatile int mPermittedBackgroundModelLoadId = -1;
	/**
	 * Read and incremented only in initialiseModel and registerActivityCreation, so each new load
	 * gets a larger id than any earlier one.
	 */
	private int mNextPermittedBackgroundModelLoadId = 0;
	
	/**
	 * Ties one background model load to its id, so an older load drops out once a newer one is
	 * permitted.
	 */
	class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {
		private final int mLoadId;
		private final Set<String> mDispatchedEvents = new HashSet<String>();
		
		public OnLoadModelIntoListener(final int loadId) {
			mLoadId = loadId;
		}

		@Override
		public void onLoadModelIntoException(final Exception e, final boolean logError) {
			if(!logError) {
				return;
			}
			
			JSALogUtil.e("error loading model", e, JSAApplication.class, getClass());
		}

		@Override
		public void onLoadModelIntoComplete() {
		}

		@Override
		public boolean onLoadModelInto() {
			//only the most recently permitted load may proceed
			return(mPermittedBackgroundModelLoadId == mLoadId);
		}

		@Override
		public void addDispatchedEvent(final String eventId) {
			mDispatchedEvents.add(eventId);
		}

		@Override
		public Set<String> getDispatchedEvents() {
			return(mDispatchedEvents);
		}
	}
	
	protected final class StartServiceBroadcastReceiver implements JSABroadcastReceiver {
		private final Class<? extends JSABackgroundJobIntentService> mCls;
		
		public StartServiceBroadcastReceiver(final Class<? extends JSABackgroundJobIntentService> cls) {
			mCls = cls;
		}

		@Override
		public void onReceiveBroadcast(final String action, final Intent intent) {
			JSABackgroundJobIntentService.startService(getApplicationContext(), mCls);
		}
	}
	
	/**
	 * Holds one typed value for a key; exactly one value field is set, chosen by the constructor
	 * used.
	 */
	private static class WriteSharedPreferenceRunnable implements Runnable {
		private final SharedPreferences mPrefs;
		private Integer mIntValue;
		private Long mLongValue;
		private Float mFloatValue;
		private String mStringValue;
		private Boolean mBooleanValue;
		private final String mKey;
		
		public WriteSharedPreferenceRunnable(final SharedPreferences prefs, final String key, final boolean value) {
			if((prefs == null) || (key == null)) throw new IllegalArgumentException();
			mPrefs = prefs;
			mKey = key;
			mBooleanValue = value;
		}
		public WriteSharedPreferenceRunnable(final SharedPreferences prefs, final String key, final float value) {
			if((prefs == null) || (key == null)) throw new IllegalArgumentException();
			mPrefs = prefs;
			mKey = key;
			mFloatValue = value;
		}
		public WriteSharedPreferenceRunnable(final SharedPreferences prefs, final String key, final int value) {
			if((prefs == null) || (key == null)) throw new IllegalArgumentException();
			mPrefs = prefs;
			mKey = key;
			mIntValue = value;
		}
		public WriteSharedPreferenceRunnable(final SharedPreferences prefs, final String key, final long value) {
			if((prefs == null) || (key == null)) throw new IllegalArgumentException();
			mPrefs = prefs;
			mKey = key;
			mLongValue = value;
		}
		public WriteSharedPreferenceRunnable(final SharedPreferences prefs, final String key, final String value) {
			if((prefs == null) || (key == null)) throw new IllegalArgumentException();
			mPrefs = prefs;
			mKey = key;
			mStringValue = value;
		}
		
		@Override
		public void run() {
			final SharedPreferences.Editor edit = mPrefs.edit();
			if(mBooleanValue != null) {
				edit.putBoolean(mKey, mBooleanValue);
			}else if(mFloatValue != null) {
				edit.putFloat(mKey, mFloatValue.floatValue());
			}else if(mIntValue != null) {
				edit.putInt(mKey, mIntValue.intValue());
			}else if(mLongValue != null) {
				edit.putLong(mKey, mLongValue.longValue());
			}else {
				edit.putString(mKey, mStringValue);
			}
			
			//runs on a background thread, so a blocking commit is fine
			edit.commit();
		}
	}

	/**
	 * construct the model for this application.
	 * @return app model, must not be null
	 */
	protected abstract JSAModel constructModel();
	
	/**
	 * Set this to true to call {@link #onUpgrade(int, int)} automatically when the application is created with a
	 * newer version code than the one last recorded.  This allows the application to execute version specific code,
	 * for example one time initialisation for changes introduced in a specific build of your application.
	 * @return
	 */
	protected boolean isCheckOnUpgrade() {
		return(false);
	}
	
	@Override
	protected final void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		onBaseContextAttached(base);
	}
	
	/**
	 * This method is called from {@link #attachBaseContext(Context)} after the base context has been set up.
	 */
	protected void onBaseContextAttached(Context base) {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Created first, since addBroadcastReceiver and the logging methods throw
		// IllegalStateException while this handler is null.
		mBroadcastHandler = new JSALoggedBroadcastHandler(this, this);
		
		//construct and initialise the model (to default state, etc.)
		mModel = constructModel();
		if(mModel == null) throw new IllegalStateException("model must not be null");
		// Registered before any load starts, so the events dispatched from then on are collected
		// and can be passed to resetPersistentData on a main launch.
		JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);
		
		if(isForceActionBarOverflow()) {
			forceActionBarOverflow(this);
		}
		
		// The order matters: the proxy is set before the model loads, and the version check runs
		// on the model's background thread once the model exists.
		initialiseDebugProxy();
		initialiseModel();
		initialiseApplicationOnUpgrade();
		
		if(isInitialiseApplicationPermitted()) {
			initialiseApplication();
		}
	}

	@Override
	public void onTerminate() {
		if(mBroadcastHandler != null) {
			mBroadcastHandler.stopHandling();
		}
		
		super.onTerminate();
	}

	/**
	 * Called at the end of {@link #onCreate()} when {@link #isInitialiseApplicationPermitted()} returns true,
	 * and again when the model is reloaded on activity creation.
	 */
	protected void initialiseApplication() {
	}
	
	/**
	 * @return true if {@link #initialiseApplication()} should be called from {@link #onCreate()}, false if not.
	 */
	protected boolean isInitialiseApplicationPermitted() {
		return(true);
	}
	
	/**
	 * return the app model for this application
	 * @return app model
	 */
	protected JSAModel getModel() {
		return(mModel);
	}
	
	private void initialiseModel() {
		if(mModel == null) throw new IllegalArgumentException("model cannot be null");
		
		//when an activity is created it wants to load the model, so prevent out of order loads
		mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
		if(isModelReloadPermitted()) {
			JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
		}
	}
	
	/**
	 * Normally true but this can be overridden if you need to prevent model reloads in some circumstances (for example if your activities
	 * are attached to a service).
	 * @return true if automatic loading of the model should be performed, false if not.
	 */
	protected boolean isModelReloadPermitted() {
		return(true);
	}
	
	/**
	 * Called when the application version code is higher than the one last recorded in shared preferences.
	 * <p>
	 * implementing sub classes should handle the case when oldVersion is -1 (no version was
	 * previously stored in shared preferences).
	 * @param oldVersion
	 * @param newVersion
	 */
	protected void onUpgrade(int oldVersion, int newVersion) {
	}
	
	/**
	 * Check if the current application version has been seen before.  This is a convenient way to
	 * find when an application has been upgraded and then perform migrations or other one time tasks.
	 */
	private void initialiseApplicationOnUpgrade() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getAppVersionCode returns null when no package info is found, and unboxing that null
		// throws NullPointerException.
		final int currentVersionCode = getAppVersionCode(getApplicationContext()).intValue();
		
		//perform a check on upgrade only if this feature is enabled
		if(isCheckOnUpgrade()) {
			// -1 means no version was recorded before, so the first run with this check enabled
			// always calls onUpgrade.
			final int recordedVersionCode = prefs.getInt(CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, -1);
			if(recordedVersionCode < currentVersionCode) {
				onUpgrade(recordedVersionCode, currentVersionCode);
			}
		}
		
		//save the current app version - but do this in a background thread to avoid blocking the main thread on
		//the SharedPreferences commit
		WriteSharedPreferenceRunnable wspr = new WriteSharedPreferenceRunnable(prefs, CURRENT_APPLICATION_VERSION_PREFERENCE_KEY, currentVersionCode);
		// The version is recorded on every start, even when the upgrade check is disabled, so
		// turning the check on later compares against the last run.
		JSAModel.Trojan.runOnBackgroundThread(mModel, wspr);
	}

	/**
	 * Called by the base activities when an activity is created.  A main launch intent resets the persistent
	 * model data; otherwise, in debug builds, the model may be reloaded.
	 * @param activity
	 * @param intent
	 */
	void registerActivityCreation(final Activity activity, Intent intent) {
		if(intent == null) throw new IllegalArgumentException();
		
		//check the current intent
		boolean mustResetPersistentData = (((intent.getAction() == null) == false) && intent.getAction().equals(Intent.ACTION_MAIN));
		
		//in debug builds, reload the model when the subclass requests it
		boolean mustReloadModel = false;
		if(isDebug() && isModelReloadPermitted()) {
			if(onDebugRegisterActivityCreationReloadModel(activity)) {
				mustReloadModel = true;
			}
		}
		
		if(mustResetPersistentData) {
			// Both branches lock the model, so a reset and a reload do not interleave on the main
			// thread.
			synchronized(mModel) {
				//prevent currently launching background model loads
				mPermittedBackgroundModelLoadId = -1;
				
				JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
			}
		}else if(mustReloadModel) {
			synchronized(mModel) {
				JSAModel.Trojan.resetPersistentData(mModel);
				
				//allow this load model invocation (we just created an activity, we want its data reloaded even if there is a current model load).
				mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
				JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
				// Called while the model is still locked, after the new load has been queued.
				initialiseApplication();
			}
		}
	}

	protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
		return(false);
	}
	
	/**
	 * @return true if this is a debug build; false if the base context is not yet available
	 */
	public boolean isDebug() {
		//unboxing a null mIsDebug throws, in which case the value is initialised from the base context
		try {
			// Relies on unboxing a null Boolean throwing; the result is cached only once a base
			// context exists.
			return(mIsDebug);
		}catch(NullPointerException e) {
			//base context not set yet so we can't query the build type
			if(getBaseContext() == null) return(false);
			mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
			return(mIsDebug);
		}
	}
	
	/**
	 * Configure the default proxy settings when {@link #isDebug()} returns true.
	 * @return
	 * @see {@link #getDebugProxyHost()}
	 */
	protected boolean isDebugProxy() {
		return(false);
	}
	
	/**
	 * Specify a debug proxy when {@link #isDebug()} is set to true and {@link #isDebugProxy()} also returns true
	 * @return
	 * @see {@link #isDebugProxy()}
	 */
	protected String getDebugProxyHost() {
		return(null);
	}
	
	/**
	 * Specify a debug proxy port when {@link #isDebug()} is set to true and {@link #isDebugProxy()} also returns true and a debug proxy host has been set
	 */
	protected int getDebugProxyHostPort() {
		return(0);
	}
	
	/**
	 * configure system proxy when required
	 */
	private void initialiseDebugProxy() {
		// Proxy properties are set only when both the debug build and the override agree.
		if((isDebug() == false) || (isDebugProxy() == false)) return;
		String proxyHost = getDebugProxyHost();
		if(proxyHost != null) { 
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", proxyHost);
			// Written into the JVM system properties, so they apply across the whole process.
			System.getProperties().put("proxyPort", Integer.toString(getDebugProxyHostPort()));
		}
	}
	
	/**
	 * get the handler created with this application, normally on the ui-thread.
	 * @return
	 */
	public final Handler getUiThreadHandler() {
		return(mUiThreadHandler);
	}
	
	protected final void addBroadcastReceiver(final String intent, final Class<? extends JSABackgroundJobIntentService> serviceClass) {
		addBroadcastReceiver(intent, new StartServiceBroadcastReceiver(serviceClass));
	}

	/**
	 * This is how to hook broadcast events into the app.
	 * @param intent
	 * @param receiver
	 */
	protected final synchronized void addBroadcastReceiver(final String intent, final JSABroadcastReceiver receiver) {
		if(mBroadcastHandler == null) throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		
		// Receivers for the same intent pile up in the order they are added, and adding one twice
		// gets it called twice.
		List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(intent);
		if(receivers == null) {
			receivers = new ArrayList<JSABroadcastReceiver>();
		}
		receivers.add(receiver);
		mBroadcastReceiverMap.put(intent, receivers);
		mBroadcastHandler.addAction(intent);
		// Called after each add; what repeated calls do is decided by JSALoggedBroadcastHandler.
		mBroadcastHandler.startHandling();
	}
	
	protected final void addBroadcastHandlerAction(final String action) {
		if(mBroadcastHandler == null) throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		mBroadcastHandler.addAction(action);
	}
	
	protected final void removeBroadcastHandlerAction(final String action) {
		if(mBroadcastHandler == null) throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		mBroadcastHandler.removeAction(action);
	}
	
	@Override
	public void onReceiveBroadcast(final String intentName, final Intent intent) {
		final List<JSABroadcastReceiver> receivers = mBroadcastReceiverMap.get(intentName);
		// Intents with no registered receivers are ignored.
		if((receivers == null) || (receivers.size() == 0)) return;
		
		//dispatch the event to all clients registered for this intent name
		for(JSABroadcastReceiver receiver: receivers) {
			receiver.onReceiveBroadcast(intentName, intent);
		}
	}
	
	/**
	 * Start logging broadcasts for this JSA appliction.  This log can be deactivated and retrieved
	 * by later calls to {@link #stopBridgeLogging(JSABroadcastActionProvider)}.
	 * @param provider
	 */
	public final void startBridgeLogging(final JSABroadcastActionProvider provider) {
		if(mBroadcastHandler == null) throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		mBroadcastHandler.startLogging(provider);
	}
	
	/**
	 * Stop logging broadcasts for this JSA application (this can be turned on later by calls
	 * to {@link #startBridgeLogging(JSABroadcastActionProvider)}.
	 * @param provider
	 * @return
	 */
	public final Set<String> stopBridgeLogging(final JSABroadcastActionProvider provider) {
		if(mBroadcastHandler == null) throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		return(mBroadcastHandler.stopLogging(provider));
	}
	
	/**
	 * @param context
	 * @return appVersionCode or null if the app version code was not found.
	 */
	private static Integer getAppVersionCode(final Context context) {
		Integer appVersionCode = null;
		
		PackageInfo pInfo = JSAApplication.getAppPackageInfo(context);
		if(pInfo != null) {
			appVersionCode = Integer.valueOf(pInfo.versionCode);
		}
		
		return(appVersionCode);
	}

	/**
	 * @param context any context
	 * @return the {@link PackageInfo} for the app
	 */
	private static PackageInfo getAppPackageInfo(Context context) {
		PackageInfo retval = null;
		
		// The application context is used whenever one is available.
		if(context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}
		
		try {
			retval = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			//do nothing, can't happen if we have a context
		}
		
		return(retval);
	}
	
	/**
	 * hide the permanent menu key flag so the action bar shows its overflow menu
	 * @param context
	 */
	private static void forceActionBarOverflow(final Context context) {
		try {
		    ViewConfiguration config = ViewConfiguration.get(context);
		    // Reads a private framework field by reflection; any failure is swallowed, and the
		    // device then keeps its default overflow behaviour.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
		    // Do nothing
		}
	}
	
	/**
	 * set to true to force overflow in the action bar
	 * @return
	 */
	protected boolean isForceActionBarOverflow() {
		return(false);
	}
}
