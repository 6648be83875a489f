/*
 * Gathers diagnostics about the running app and can email them as a zip bundle.
 * emailApplicationInfoBundle calls createApplicationInfoBundle, which picks a cache location and
 * output file and calls the three-argument overload. That overload gets loose files from
 * createApplicationInfoBundleFiles and zips them. The resulting zip is shared through a
 * FileProvider content URI in a chooser. The version getters both go through getAppPackageInfo,
 * and getApplicationDatabaseHelpers finds open helpers held in the Application's fields by
 * reflection; all methods are static and share no state.
 */
package nz.co.meldavia.android.deprecated;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;

@Deprecated
public class JSAApplicationUtil {

    /**
     * Scans only fields declared on the application's runtime class, not its superclasses, and
     * collects each non-null one whose type is SQLiteOpenHelper or a subclass; static fields
     * qualify too. Throws IllegalArgumentException on a null application.
     */
    public static List<SQLiteOpenHelper> getApplicationDatabaseHelpers(Application application) {

        if (application == null) throw new IllegalArgumentException();

        List<SQLiteOpenHelper> sqLiteOpenHelpers = new ArrayList<>();

        for (Field field : application.getClass().getDeclaredFields()) {

            // Made accessible before reading so private fields can be read; an
            // IllegalAccessException that still occurs just skips that field.
            field.setAccessible(true);

            if (SQLiteOpenHelper.class.isAssignableFrom(field.getType())) {
                try {

                    SQLiteOpenHelper sqLiteOpenHelper = ((SQLiteOpenHelper) field.get(application));

                    if (sqLiteOpenHelper != null) sqLiteOpenHelpers.add(sqLiteOpenHelper);

                } catch (IllegalAccessException e) {

                }
            }
        }

        return sqLiteOpenHelpers;
    }

    /**
     * Returns null when the package manager cannot find the package; a null context throws
     * NullPointerException at the first line.
     */
    public static PackageInfo getAppPackageInfo(Context context) {

        // Falls back to the given context only when it has no application context.
        context = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;

        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        return null;
    }

    /**
     * Null, not zero, when package info is unavailable, so callers must check before unboxing.
     */
    public static Integer getAppVersionCode(Context context) {

        PackageInfo packageInfo = getAppPackageInfo(context);

        return (packageInfo != null) ? packageInfo.versionCode : null;
    }

    public static String getAppVersionName(Context context) {

        PackageInfo packageInfo = getAppPackageInfo(context);

        return (packageInfo != null) ? packageInfo.versionName : null;
    }

    /**
     * Returns false on any failure, including a null bundle file from createApplicationInfoBundle,
     * which makes FileProvider.getUriForFile throw.
     */
    public static boolean emailApplicationInfoBundle(Context context) {

        try {

            // The authority is the package name plus ".fileprovider", which must match the
            // provider declared by the app, or getUriForFile throws and false is returned.
            ArrayList<Uri> uris = nz.co.meldavia.android.util.JSAArrayUtil.toArrayList(new Uri[] { FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", createApplicationInfoBundle(context)) });

            Intent bundleIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            bundleIntent.setType("*/*");
            bundleIntent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " application info bundle");
            bundleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            bundleIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            bundleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent sendBundleIntent = Intent.createChooser(bundleIntent, "send email");
            // The chooser is a new intent wrapping bundleIntent, so it needs its own NEW_TASK flag
            // to start from a non-activity context.
            sendBundleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(sendBundleIntent);

            return true;

        } catch (Exception e) {
            JSALogUtil.e("error emailing application info bundle", e, JSAApplicationUtil.class);
        }

        return false;
    }

    public static File createApplicationInfoBundle(Context context) {

        // Writes into a hidden ".temp" folder under the app's private cache, which the app's
        // FileProvider shares.
        File tempPath = JSAFileUtil.buildFolderStructureNoException(context.getCacheDir().getAbsolutePath(), ".temp");

        return createApplicationInfoBundle(context, tempPath, JSAFileUtil.getNextNonExistentFileInSequence(tempPath, "appbundle", 3, "zip", 1));
    }

    /**
     * Returns null when no files were collected or zipping fails. The loose files stay in
     * sourceFilesPath either way.
     */
    public static File createApplicationInfoBundle(Context context, File sourceFilesPath, File outputFile) {

        List<File> files = createApplicationInfoBundleFiles(context, sourceFilesPath);

        if (files.size() == 0) return null;


        try {

            JSAFileUtil.zipFiles(files, outputFile);

            return outputFile;

        } catch (IOException e) {
            JSALogUtil.e("error compressing application info bundle", e);
        }

        return null;
    }

    /**
     * Each of the four sections is tried on its own: a failure is logged and that section is left
     * out, so the list may hold anything from zero to all sections. A file is only added after its
     * writer returns without throwing.
     */
    public static List<File> createApplicationInfoBundleFiles(Context context, File outputPath) {

        List<File> files = new ArrayList<>();

        try {

            File deviceInfoFile = new File(outputPath, "device_info.txt");

            JSADeviceUtil.writeDeviceInfoLogToFile(context, deviceInfoFile);

            files.add(deviceInfoFile);

        } catch (IOException e) {
            JSALogUtil.e("error writing device info file", e);
        }

        try {

            File sharedPreferenceFile = new File(outputPath, "shared_preferences.txt");

            JSAPreferenceUtil.writePreferencesToFile(PreferenceManager.getDefaultSharedPreferences(context), sharedPreferenceFile);

            files.add(sharedPreferenceFile);

        } catch (FileNotFoundException e) {
            JSALogUtil.e("error writing shared preferences file", e);
        }

        try {

            files.addAll(JSADatabaseUtil.copyDatabaseFiles(context, outputPath));

        } catch (IOException e) {
            JSALogUtil.e("error copying database files", e);
        }

        try {

            File logCatFile = new File(outputPath, "logcat.txt");

            nz.co.meldavia.android.deprecated.JSALogUtil.writeLogToFile(logCatFile);

            files.add(logCatFile);

        } catch (IOException e) {
            JSALogUtil.e("error writing log files", e);
        }

        return files;
    }
}
