/*
 * Fills a debug drawer container with titled sections of diagnostic rows, selection spinners and
 * buttons, covering dynamic modules, the current activity and its fragments, layout inflation
 * time, build, device, memory, database and application tools. Each add method reads its labels
 * from string resources and appends items to the JDDActivityContainer under a section title,
 * keeping the returned items where their text must change later. Fragment lists are read by
 * reflection on the private mAdded and mActive fields of the support or platform fragment manager,
 * and are refreshed through a handle the caller invokes when the drawer opens. The heap row is
 * refreshed by a ticker that is stopped through a container lifecycle callback when the activity
 * is destroyed. Dynamic modules are grouped by provider type into one spinner per type, whose
 * entry 0 means no active module.
 */
package nz.co.braranex.android.daggerdrawer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.braranex.android.daggerdrawer.R;
import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.dynamic.JDHDynamicModule;
import nz.co.braranex.android.dynamic.JDHDynamicModuleProvider;
import nz.co.meldavia.android.deprecated.JSAApplicationUtil;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.util.JSATimeUtil;
import nz.co.meldavia.android.util.JSAUnitTestUtil;

@SuppressWarnings("WeakerAccess")
public class JDDActivityContainerUtil {
	/**
	 * Log tag for the reflection errors in getFragmentInfo and getSupportFragmentInfo; it is taken
	 * from the container class's simple name, not this class's.
	 */
	private static final String TAG = JDDActivityContainer.class.getSimpleName();
	/**
	 * Add a way for the user to change dynamic modules.
	 * @param context The activity context
	 * @param activityContainer The activity container to add to
	 * @param dynamicModuleProvider The dynamic module provider to add dynamic modules from
	 */
	public static void addDynamicModuleInformation(
		final Context context,
		JDDActivityContainer activityContainer,
		final JDHDynamicModuleProvider dynamicModuleProvider) {

		// Groups modules by provider type so each type gets one spinner; the spinner is added to
		// the container when it is constructed, so spinners appear in the order their type is
		// first met.
		Map<Class<?>, DynamicSpinner> providerTypeToDynamicSpinner = new LinkedHashMap<>();

		for (final JDHDynamicModule dynamicModule : dynamicModuleProvider.getDynamicModules()) {
			final Class<?> providerType = dynamicModule.getProviderType();

			DynamicSpinner dynamicSpinner = providerTypeToDynamicSpinner.get(providerType);

			// Only the first module of a type creates a spinner, and the constructor adds the
			// spinner item to the container.
			if (dynamicSpinner == null) {
				dynamicSpinner = new DynamicSpinner(
					context,
					activityContainer,
					dynamicModuleProvider,
					providerType);
			}

			// Putting an already stored spinner again replaces it with itself, so the map keeps
			// exactly one entry per type.
			providerTypeToDynamicSpinner.put(providerType, dynamicSpinner);

			// addModule rebuilds the whole item list each time, so once the loop ends every
			// spinner lists all modules of its type.
			dynamicSpinner.addModule(dynamicModule);
		}
	}

	/**
	 * Returned by addActivityInformation; the caller invokes onDrawerOpened so the fragment rows
	 * show the fragment manager's state at that moment.
	 */
	public interface OnDrawerOpenedUpdateHandle {
		void onDrawerOpened();
	}

	/**
	 * Add information about the current activity to the container.
	 * @param activity The activity context
	 * @param activityContainer The activity container to add to
	 * @return An update handle that triggers an up-to-date update when the drawer is opened.
	 */
	public static OnDrawerOpenedUpdateHandle addActivityInformation(
		final Activity activity,
		JDDActivityContainer activityContainer) {

		// One section title shared by the class row and the two fragment rows.
		String activityInformation = activity.getString(R.string.daggerdrawer_activity_information);

		activityContainer.addTextViewContainerItem(
			activityInformation,
			activity.getString(R.string.daggerdrawer_activity_information_class),
			activity.getClass().getSimpleName());

		// The added and active rows start empty and are filled by the runnable below; their items
		// are kept so later runs can set their text.
		final JDDActivityContainer.TextViewContainerItem addedFragmentClasses = activityContainer.addTextViewContainerItem(
			activityInformation,
			activity.getString(R.string.daggerdrawer_activity_information_added_fragments),
			"");

		final JDDActivityContainer.TextViewContainerItem activeFragmentClasses = activityContainer.addTextViewContainerItem(
			activityInformation,
			activity.getString(R.string.daggerdrawer_activity_information_active_fragments),
			"");

		// Re-reads fragment info on every run; a null result (no fragment support or a reflection
		// failure) clears both rows and sets their max lines to 0.
		final Runnable updateFragmentInfoRunnable = new Runnable() {
			@Override
			public void run() {
				FragmentInfo fragmentInfo = getFragmentInfo(activity);

				addedFragmentClasses.setText(fragmentInfo != null ? JSAArrayUtil.join(fragmentInfo.mAddedFragmentClasses, ", ") : "");
				// Allows two lines per listed class name, e.g. three added fragments give a
				// maximum of six lines.
				addedFragmentClasses.setMaxLines(fragmentInfo != null ? fragmentInfo.mAddedFragmentClasses.size() * 2 : 0);
				activeFragmentClasses.setText(fragmentInfo != null ? JSAArrayUtil.join(fragmentInfo.mActiveFragmentClasses, ", ") : "");
				activeFragmentClasses.setMaxLines(fragmentInfo != null ? fragmentInfo.mActiveFragmentClasses.size() * 2 : 0);
			}
		};

		// Runs once now so the rows are filled before the drawer is first opened.
		updateFragmentInfoRunnable.run();

		// The handle reuses the same runnable, so each call repeats the full reflective read.
		return new OnDrawerOpenedUpdateHandle() {
			@Override
			public void onDrawerOpened() {
				updateFragmentInfoRunnable.run();
			}
		};
	}

	/**
	 * Add information about the activity layout inflation time.
	 * @param context The activity context
	 * @param activityContainer The activity container to add to
	 * @param layoutInflationElapsedMilliseconds The time it took to inflate the layout
	 */
	public static void addLayoutInformation(
		Context context,
		JDDActivityContainer activityContainer,
		long layoutInflationElapsedMilliseconds) {

		// Only formats and shows the duration; the caller measures the inflation time.
		activityContainer.addTextViewContainerItem(
			context.getString(R.string.daggerdrawer_layout_information),
			context.getString(R.string.daggerdrawer_layout_information_inflation_time),
			JSATimeUtil.humanReadableDuration(layoutInflationElapsedMilliseconds, true));
	}

	/**
	 * Add information about the build to the container.
	 * @param context The application or activity context
	 * @param activityContainer The activity container to add to
	 */
	public static void addBuildInformation(
		Context context,
		JDDActivityContainer activityContainer) {

		String buildInformation = context.getString(R.string.daggerdrawer_build_information);

		try {
			// The class is loaded by name from the context's package, so it resolves to the host
			// application's generated BuildConfig; if the class or any field is missing or
			// inaccessible, the catch stops quietly and rows already added stay.
			Class<?> buildConfigClass = Class.forName(context.getPackageName() + ".BuildConfig");

			// get(null) reads a static field; String.valueOf turns any type into text, e.g. an int
			// VERSION_CODE of 12 becomes "12".
			activityContainer.addTextViewContainerItem(
				buildInformation,
				context.getString(R.string.daggerdrawer_build_information_build_type),
				String.valueOf(buildConfigClass.getDeclaredField("BUILD_TYPE").get(null)));

			activityContainer.addTextViewContainerItem(
				buildInformation,
				context.getString(R.string.daggerdrawer_build_information_build_flavour),
				String.valueOf(buildConfigClass.getDeclaredField("FLAVOR").get(null)));

			activityContainer.addTextViewContainerItem(
				buildInformation,
				context.getString(R.string.daggerdrawer_build_information_version_name),
				String.valueOf(buildConfigClass.getDeclaredField("VERSION_NAME").get(null)));

			activityContainer.addTextViewContainerItem(
				buildInformation,
				context.getString(R.string.daggerdrawer_build_information_version_code),
				String.valueOf(buildConfigClass.getDeclaredField("VERSION_CODE").get(null)));

		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
			// Do nothing.
		}
	}

	/**
	 * Add information about the device to the container.
	 * @param context The application or activity context
	 * @param activityContainer The activity container to add to
	 */
	public static void addDeviceInformation(
		Context context,
		JDDActivityContainer activityContainer) {

		String deviceInformation = context.getString(R.string.daggerdrawer_device_information);
		// Resolution and density both come from the resources' current display metrics.
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_make),
			Build.MANUFACTURER);

		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_model),
			Build.MODEL);

		// Height comes first, e.g. heightPixels 1920 and widthPixels 1080 give "1920x1080".
		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_resolution),
			displayMetrics.heightPixels + "x" + displayMetrics.widthPixels);

		// For densityDpi 480 this shows "480dpi (xxhdpi)", with the bucket name from
		// getDensityString.
		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_density),
			displayMetrics.densityDpi + "dpi (" + getDensityString(displayMetrics) + ")");

		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_release),
			Build.VERSION.RELEASE);

		// Shows the numeric API level as text next to the release string row.
		activityContainer.addTextViewContainerItem(
			deviceInformation,
			context.getString(R.string.daggerdrawer_device_information_release),
			Integer.toString(Build.VERSION.SDK_INT));
	}

	/**
	 * Add information about the heap, memory class and maximum heap size to the container.
	 * @param context The application or activity context
	 * @param activityContainer The activity container to add to
	 */
	public static void addMemoryInformation(
		Context context,
		JDDActivityContainer activityContainer) {

		String memoryInformation = context.getString(R.string.daggerdrawer_memory_information);

		// Used heap is total minus free runtime memory; the item is kept so the ticker can update
		// it.
		final JDDActivityContainer.TextViewContainerItem heapInformation = activityContainer.addTextViewContainerItem(
			memoryInformation,
			context.getString(R.string.daggerdrawer_memory_information_heap),
			JSAFileUtil.humanReadableByteLength(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		// getMemoryClass reports megabytes, hence the " MB" suffix added here rather than byte
		// formatting.
		activityContainer.addTextViewContainerItem(
			memoryInformation,
			context.getString(R.string.daggerdrawer_memory_information_heap_recommended),
			activityManager.getMemoryClass() + " MB");

		// maxMemory is the most the runtime will try to use, in bytes, formatted like the heap
		// row.
		activityContainer.addTextViewContainerItem(
			memoryInformation,
			context.getString(R.string.daggerdrawer_memory_information_heap_max),
			JSAFileUtil.humanReadableByteLength(Runtime.getRuntime().maxMemory()));

		// The ticker's listener refreshes only the heap row; the recommended and maximum rows are
		// fixed once added.
		final JSATickerRunnable ticker = new JSATickerRunnable.SimpleTicker(10000, new JSATickerRunnable.OnTickListener() {
			@Override
			public void onTick() {
				heapInformation.setText(JSAFileUtil.humanReadableByteLength(
					Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
			}
		});

		// Ties the ticker's lifetime to the activity, so it stops updating the row once the
		// container reports the activity destroyed.
		activityContainer.addActivityContainerLifecycleCallbacks(new JDDActivityContainer.ActivityContainerLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed() {
				ticker.stop();
			}
		});

		// Started only after the stop callback is registered.
		ticker.start();
	}

	/**
	 * Matches only the exact bucket constants; any other value, e.g. 420, returns "unknown".
	 */
	private static String getDensityString(DisplayMetrics displayMetrics) {
		switch (displayMetrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				return "ldpi";
			case DisplayMetrics.DENSITY_MEDIUM:
				return "mdpi";
			case DisplayMetrics.DENSITY_TV:
				return "tvdpi";
			case DisplayMetrics.DENSITY_HIGH:
				return "hdpi";
			case DisplayMetrics.DENSITY_XHIGH:
				return "xhdpi";
			case DisplayMetrics.DENSITY_XXHIGH:
				return "xxhdpi";
			case DisplayMetrics.DENSITY_XXXHIGH:
				return "xxxhdpi";
			default:
				return "unknown";
		}
	}

	/**
	 * Add database utilities for the entire application.
	 * @param context The application or activity context
	 * @param activityContainer The activity container to add to
	 */
	public static void addDatabaseUtils(
		final Context context,
		JDDActivityContainer activityContainer) {

		// Section title shared by the two database buttons.
		String databaseUtils = context.getString(R.string.daggerdrawer_database_utils);

		activityContainer.addButtonContainerItem(
			databaseUtils,
			context.getString(R.string.JSAActivity_email_application_info_bundle),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSAApplicationUtil.emailApplicationInfoBundle(context);
				}
			});

		activityContainer.addButtonContainerItem(
			databaseUtils,
			context.getString(R.string.JSAActivity_print_database_table),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The helper list is fetched on each click; only the first helper is used, and
					// an empty list leaves the database null.
					List<SQLiteOpenHelper> applicationDatabaseHelpers = JSAApplicationUtil.getApplicationDatabaseHelpers((Application)context.getApplicationContext());

					SQLiteDatabase applicationDatabase = null;

					if (applicationDatabaseHelpers.size() != 0) {
						applicationDatabase = applicationDatabaseHelpers.get(0).getReadableDatabase();
					}

					// The null check covers both an empty helper list and a null readable
					// database, showing the toast instead of the dialog.
					if (applicationDatabase != null) {
						JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(
							context,
							applicationDatabase).show();
					} else {
						Toast.makeText(context,
							R.string.daggerdrawer_application_database_not_found,
							Toast.LENGTH_LONG).show();
					}
				}
			});
	}

	/**
	 * Add a way for the user to clear the application data for an activity's application.
	 * @param activity The activity context
	 * @param activityContainer The activity container to add to
	 */
	public static void addApplicationUtils(final Activity activity,
		JDDActivityContainer activityContainer) {
		// A single button in its own section; the click passes the activity to
		// clearApplicationData.
		activityContainer.addButtonContainerItem(
			activity.getString(R.string.daggerdrawer_application_utils),
			activity.getString(R.string.daggerdrawer_application_utils_clear_application_data),
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSAUnitTestUtil.clearApplicationData(activity);
				}
			});
	}

	@SuppressWarnings("unchecked")
	private static FragmentInfo getFragmentInfo(Activity activity) {
		// Three cases: a FragmentActivity uses the support manager, a false
		// JSADeviceUtil.isHoneycomb() gives null, and otherwise the platform manager is read by
		// reflection.
		if (activity instanceof FragmentActivity) {
			return getSupportFragmentInfo((FragmentActivity)activity);
		} else if (!JSADeviceUtil.isHoneycomb()) {
			return null;
		} else {
			try {
				android.app.FragmentManager nativeFragmentManager = activity.getFragmentManager();

				// getDeclaredField looks only at the manager's exact runtime class, not its
				// superclasses; a missing field is logged and gives null.
				Field mAddedField = nativeFragmentManager.getClass().getDeclaredField("mAdded");
				mAddedField.setAccessible(true);
				Field mActiveField = nativeFragmentManager.getClass().getDeclaredField("mActive");
				mActiveField.setAccessible(true);

				ArrayList<android.app.Fragment> addedFragments = (ArrayList<android.app.Fragment>)mAddedField.get(nativeFragmentManager);
				// The field's type is checked at runtime: a SparseArray is flattened by asList,
				// anything else is cast to ArrayList.
				Object activeObject = mActiveField.get(nativeFragmentManager);
				ArrayList<android.app.Fragment> activeFragments = activeObject instanceof SparseArray
					? asList((SparseArray<android.app.Fragment>)activeObject)
					: (ArrayList<android.app.Fragment>)activeObject;

				// Null fields become empty lists so FragmentInfo always receives lists.
				if (addedFragments == null) {
					addedFragments = new ArrayList<>();
				}

				if (activeFragments == null) {
					activeFragments = new ArrayList<>();
				}

				return FragmentInfo.initNative(addedFragments, activeFragments);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "error retrieving fragment manager info", e);
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "error retrieving fragment manager info", e);
			}

			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static FragmentInfo getSupportFragmentInfo(FragmentActivity activity) {
		try {
			android.support.v4.app.FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

			Field mAddedField = supportFragmentManager.getClass().getDeclaredField("mAdded");
			mAddedField.setAccessible(true);
			Field mActiveField = supportFragmentManager.getClass().getDeclaredField("mActive");
			mActiveField.setAccessible(true);

			ArrayList<Fragment> addedFragments = (ArrayList<Fragment>)mAddedField.get(supportFragmentManager);
			// Unlike the platform path, mActive is cast straight to SparseArray with no type
			// check.
			List<Fragment> activeFragments = asList((SparseArray<Fragment>)mActiveField.get(supportFragmentManager));

			if (addedFragments == null) {
				addedFragments = new ArrayList<>();
			}

			// A null mActive becomes an empty list, matching the handling of mAdded above.
			activeFragments = activeFragments == null ? new ArrayList<Fragment>() : activeFragments;

			// The cast back to ArrayList holds because asList and the empty default both produce
			// an ArrayList.
			return FragmentInfo.initSupport(addedFragments, (ArrayList<Fragment>)activeFragments);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "error retrieving fragment manager info", e);
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "error retrieving fragment manager info", e);
		}

		return null;
	}

	/**
	 * Copies values in index order and drops the keys, e.g. {0: A, 3: B} gives [A, B]; null input
	 * returns null so the callers' null checks apply.
	 */
	private static <C> ArrayList<C> asList(SparseArray<C> sparseArray) {
		if (sparseArray == null) {
			return null;
		}

		ArrayList<C> arrayList = new ArrayList<>(sparseArray.size());

		for (int i = 0; i < sparseArray.size(); i++) {
			arrayList.add(sparseArray.valueAt(i));
		}

		return arrayList;
	}

	/**
	 * Holds simple class names for display; the active list is built to leave out fragments
	 * already in the added list.
	 */
	private final static class FragmentInfo {
		private final List<String> mAddedFragmentClasses = new ArrayList<>();
		private final List<String> mActiveFragmentClasses = new ArrayList<>();

		public static FragmentInfo initSupport(final ArrayList<Fragment> addedFragments,
			ArrayList<Fragment> activeFragments) {
			FragmentInfo fragmentInfo = new FragmentInfo();

			// The mapper returns null for a null slot, since SparseArray values and list entries
			// may be null.
			fragmentInfo.mAddedFragmentClasses.addAll(JSAArrayUtil.filter(addedFragments,
				new JSAArrayUtil.MapFunction<Fragment, String>() {
					@Override
					public String map(Fragment fragment) {
						return fragment == null ? null : fragment.getClass().getSimpleName();
					}
				}));

			fragmentInfo.mActiveFragmentClasses.addAll(JSAArrayUtil.filter(activeFragments,
				new JSAArrayUtil.MapFunction<Fragment, String>() {
					@Override
					public String map(Fragment fragment) {
						// Returns null instead of a name for any fragment that contains() finds in
						// addedFragments, so an added fragment is named only in the added list.
						return fragment == null || addedFragments.contains(fragment) ? null
							: fragment.getClass().getSimpleName();
					}
				}));

			return fragmentInfo;
		}

		/**
		 * Same mapping as initSupport, repeated for platform fragments because the two Fragment
		 * types are unrelated.
		 */
		public static FragmentInfo initNative(final ArrayList<android.app.Fragment> addedFragments,
			ArrayList<android.app.Fragment> activeFragments) {
			FragmentInfo fragmentInfo = new FragmentInfo();

			fragmentInfo.mAddedFragmentClasses.addAll(JSAArrayUtil.filter(addedFragments,
				new JSAArrayUtil.MapFunction<android.app.Fragment, String>() {
					@Override
					public String map(android.app.Fragment fragment) {
						return fragment == null ? null : fragment.getClass().getSimpleName();
					}
				}));

			fragmentInfo.mActiveFragmentClasses.addAll(JSAArrayUtil.filter(activeFragments,
				new JSAArrayUtil.MapFunction<android.app.Fragment, String>() {
					@Override
					public String map(android.app.Fragment fragment) {
						return fragment == null || addedFragments.contains(fragment) ? null
							: fragment.getClass().getSimpleName();
					}
				}));

			return fragmentInfo;
		}
	}

	/*
	 * Handles conversion of Dynamic Modules to dynamic DaggerDrawer Spinners
	 */
	private static final class DynamicSpinner {
		/**
		 * Needed to read the "none" label each time the items are rebuilt.
		 */
		private final Context mContext;
		private final List<JDHDynamicModule> mModules = new ArrayList<>();
		private final JDDActivityContainer.SpinnerContainerItem mSpinnerContainerItem;
		/**
		 * The module currently shown as selected; null means the "none" entry, and the listener
		 * and constructor keep it in step with the provider.
		 */
		private JDHDynamicModule<?> mActiveModule;

		private DynamicSpinner(
			Context context,
			final JDDActivityContainer activityContainer,
			final JDHDynamicModuleProvider dynamicModuleProvider,
			final Class<?> providerType) {

			mContext = context;

			// Read before the spinner is built so the first updateSpinnerItems can select the
			// provider's current module.
			mActiveModule = dynamicModuleProvider.getActiveDynamicModuleForType(providerType);

			// Created with an empty list at position 0; updateSpinnerItems then sets the real
			// items.
			mSpinnerContainerItem = activityContainer.addSpinnerContainerItem(
				context.getString(R.string.daggerdrawer_dynamic_modules),
				providerType.getSimpleName(),
				new ArrayList<String>(),
				0,
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(
						AdapterView<?> parent,
						View view,
						int position,
						long id) {
						// Entry 0 is "none", so choosing it clears the provider's active module
						// for this type.
						if (position == 0) {
							mActiveModule = null;
							dynamicModuleProvider.setActiveDynamicModuleForType(providerType, null);
						} else {
							// Spinner positions are one ahead of mModules, e.g. position 2 selects
							// mModules.get(1).
							final JDHDynamicModule<?> dynamicModule = mModules.get(position - 1);

							dynamicModuleProvider.setActiveDynamicModuleForType(providerType, (JDHDynamicModule) dynamicModule);

							mActiveModule = dynamicModule;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});

			// At this point mModules is empty, so the spinner holds only the "none" entry until
			// addModule runs.
			updateSpinnerItems();
		}

		private void addModule(JDHDynamicModule<?> dynamicModule) {
			mModules.add(dynamicModule);

			// Rebuilding after each add keeps the active module selected once it has been added.
			updateSpinnerItems();
		}

		private void updateSpinnerItems() {
			final List<String> items = new ArrayList<>();

			items.add(0, mContext.getString(R.string.daggerdrawer_dynamic_modules_none));

			for (final JDHDynamicModule<?> dynamicModule : mModules) {
				items.add(dynamicModule.getDescription());
			}

			// indexOf uses equals; a null active module, or one not yet added, gives -1.
			int position = mModules.indexOf(mActiveModule);

			// Position 0 is the "none" entry, so module positions are shifted by one
			position = position != -1 ? position + 1 : 0;

			mSpinnerContainerItem.setItems(items, position);
		}
	}
}
