package uk.co.braratra.android.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIUserActionTimestamp;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.service.SDINewReleasesUpdateService;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

/**
 * a class to help with interfcae stuff.
 */
public class SDIHelper
{
    /**
     * Get the application preferences string.
     * @param context the app context to work on.
     * @return a string.
     */
    public static String getApplicationPreferencesString(final Context context) {
    	// The name is built from the root folder resource, so changing that resource also moves
    	// the stored preferences.
    	return getRootFolderName(context) + ".7digitalPreferences";
    }

    /**
	 * A function to validate an email's structure.
	 */
	public static boolean validEmailAddress(final String emailAddress)
	{
		// Requires word characters on both sides of '@' and at least one dot in the domain; a null
		// address throws.
		final Pattern pattern = Pattern.compile(
				"^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");

		final Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

    /**
     * A function to convert the input stream to strings.
     * @param is the inputstream to parse through.
     * @return a string representation of the stream.
     * @throws IOException if an error occurs.
     */
	public static String covertInputStreamToString(final InputStream is) throws IOException 
	{ 
		// A null stream yields an empty string, not null.
		String result = "";

		if( is != null )
		{ 
			final Writer writer = new StringWriter();

			final char[] buffer = new char[1024]; 
			try 
			{ 
				// Always decoded as UTF-8; the stream is closed in finally even if reading fails,
				// but the reader itself is not closed separately.
				final Reader reader = new BufferedReader( new InputStreamReader(is, "UTF-8"));
				int n; 
				while ((n = reader.read(buffer)) != -1) { 
					writer.write(buffer, 0, n); 
				} 
			} 
			finally 
			{ 
				is.close(); 
			} 
			result = writer.toString();
		} 

		return result;
	}

    /**
     * a function to get the root cache folder object.
     * @param context, the ap context.
     * @return a valid cache file.
     * @throws IOException thrown if error.
     */
	public static File getCacheFolder(final Context context) throws IOException
	{
		final File ret = getCacheFolderNoException(context);

		// Creation is tried only when the folder is missing; failing mkdirs turns into IOException
		// so callers never get a path they cannot use.
		if (!ret.exists() && !ret.mkdirs())
		{
			throw new IOException("cache folder inaccessible");
		}

		return ret;
	}

    /**
     * Get a function to get the root cache folder object.
     * @param context the app context.
     * @return a cache folder object.
     */
    public static File getCacheFolderNoException(final Context context) {
        // All folders sit under the external storage root plus the app root folder name; the
        // NoException variants do not guarantee the folder exists.
        final File ret = JSAFileUtil.buildFolderStructureNoException(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getRootFolderName(context),
                ".cache");

        // create no media file to hide us from android music player
        touchNoMediaFile(ret);

        return ret;
    }

    /**
     * a function ot get the cache stream folder object.
     * @param context, the ap context.
     * @return a valid cache file.
     * @throws IOException thrown if error.
     */
	public static File getStreamFolder(final Context context) throws IOException
	{
		final File ret = getStreamFolderNoException(context);

		if (!ret.exists() && !ret.mkdirs())
		{
			throw new IOException("stream folder inaccessible");
		}

		return ret;
	}

    /**
     * Get the stream foleder.
     * @param context the app context.
     * @return a folder
     */
    public static File getStreamFolderNoException(final Context context) {
        final File ret = JSAFileUtil.buildFolderStructureNoException(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getRootFolderName(context),
                ".stream");

        // create no media file to hide us from android music player
        touchNoMediaFile(ret);

        return ret;
    }

    /**
     * Get the preview cache folder.
     * @param context the app context.
     * @return a valid folder.
     * @throws IOException if no access.
     */
	public static File getPreviewFolder(final Context context) throws IOException
	{
		final File ret =  getPreviewFolderNoException(context);
		if (!ret.exists() && !ret.mkdirs())
		{
			throw new IOException("preview folder inaccessible");
		}

		return ret;
	}

    /**
     * Get a preview folder.
     * @param context the app context.
     * @return a folder.
     */
    public static File getPreviewFolderNoException(final Context context) {
        final File ret = JSAFileUtil.buildFolderStructureNoException(
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                getRootFolderName(context),
                ".preview");

        // create no media file to hide us from android music player
        touchNoMediaFile(ret);

        return ret;
    }

    /**
     * Control the 7digital "no media" file.
     * @param folder the folder to set.
     */
    public static void touchNoMediaFile(final File folder) {
        try {
            // .nomedia stops the media scanner from indexing the app's files; failure is ignored,
            // so a missing folder is harmless here.
            final File noMediaObj = new File(folder, ".nomedia");
            noMediaObj.createNewFile();
        } catch (final IOException ex) {
            // we don't care
        }

    }

    /**
     * Helper function for the default music storage directory.
     * @param context the app context to work on.
     * @return a string value.
     */
    public static String getDefaultMusicStorageDirectory(final Context context)
    {
        // build the file to save the track as
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + getRootFolderName(context)
                + File.separator + context.getResources().getString(R.string.track_folder_name);
    }

    /**
     * a function to get the root folder name for app.
     * @param context for getResources()
     * @return the <code>root</code>, ie. 7digital/
     */
    public static String getRootFolderName(final Context context)
    {
        return context.getString(R.string.app_root_folder_name);
    }

    /**
     * a function that wil create, if it doesn't exist, the root <code>/mnt/sdcard/7digital/</code>
     * and the cover folder <code>/mnt/sdcard/7digital/covers</code>
     * @param context the app context.
     */
    public static void checkAndSetupFolders(final Context context)
    {
        final StringBuilder filepath = new StringBuilder();

        filepath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        filepath.append(File.separator);
        filepath.append(getRootFolderName(context));

        /* finally check and create if not exist already, the path
         * <code>/mnt/sdcard/7digital/</code> */
        File dir = new File(filepath.toString());
        if (!dir.exists())
        {
            // mkdir, not mkdirs, so a missing parent is not created and failure is silently
            // ignored.
            dir.mkdir();
        }
        /* note as above, the 7digital is now also a variable... so this does the look up to complete
         * the full directory from the package */
        filepath.append(File.separator);
        filepath.append(context.getString(R.string.cover_folder_name));
        
        /* finally check and create if not exist already, the path
         * <code>/mnt/sdcard/7digital/covers/</code> */
        dir = new File(filepath.toString());
        if (!dir.exists())
        {
            dir.mkdir();
        }

        // create the no media file in the cover folder.
        touchNoMediaFile(new File(filepath.toString()));
    }

    /**
     * Update the cached data at home screen and wishlist.
     *
     * @param context
     *          the App context.
     * @param settings
     *          the pref storage object.
     */
    public static void checkUpdateCachesInBackground(final Context context,
                                                            final SharedPreferences settings) {

        // kick off a new release update check
        final Intent newreleaseIntent = new Intent(context, SDINewReleasesUpdateService.class);

        // add the extra
        newreleaseIntent.putExtra("uk.co.braratra.android.library.service.UPDATE_TYPE",
                        "uk.co.braratra.android.library.service.UPDATE_TYPE_NEWRELEASES");

        // New-release refresh runs for every user; the wishlist part below needs a logged-in user.
        context.startService(newreleaseIntent);

        if(!SDIShopHelper.isUserLoggedIn())
            return;

        /* For the wishlist, the time directive is controlled locally:
         * The last update time for the whishlist is taken and
         * - if the list is undefined OR
         * - it is a day "old" THEN
         * a new load of the wishlist is started in the background.
         */
        final Thread wishListLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // get the database
                final SDIDbHelper dbHandler = SDIApplication.getDbHelper();
                // Database access happens on a fresh thread to stay off the caller's thread.
                final SQLiteDatabase db = dbHandler.getWritableDatabase();

                final SDIUserActionTimestamp timerObj = dbHandler.getUserActionTimestampDatabase().getItem(
                        "WISHLIST_LAST_UPDATE_KEY", db, false);

                // what is the "now" time stamp ?
                final long nowTS = System.currentTimeMillis();

                // what is the "last update" time stamp ?
                final long lastTS = timerObj != null ? timerObj.getTimestamp() : 0;

                // Refresh when the wishlist is unloaded or older than a day (86400000 ms); HD-only
                // builds never refresh. With no stored timestamp, lastTS is 0, so it always counts
                // as stale.
                if (!SDIApplication.getRuntimeConfig().isHdOnly() && (SDIApplication.getApplicationModel().getWishlistModel().getWishListProducts() == null
                        || nowTS - lastTS > SDIConstants.WISHLIST_PRODUCTS_CACHE_UPDATE_PERIOD_IN_MILLIS)) {
                    if (SDIApplication.isDebugging())
                        Log.i("SDI", "Fetching wishlist");

                    SDIDatabaseJobLauncher.UpdateLocalWishlistIntentService.startService(SDIApplication.getApplication().getApplicationContext());

                }
            }
        });
        wishListLoadThread.start();

    }

    /**
     * Method to determine the user agent string for 7digital services.
     * It should go as follows:
     * <br><code>AppName/Model/Operating System/SDK/APK version</code>
     * <br>where:
     * <li>The model is The model string of an Android device, as provided by Build.MODEL.</li>
     * <li>The operating system is ANDROID.</li>
     * <li>The SDK is the version of the Android SDK as provided by Build.VERSION.SDK_INT</li>
     * <li>The APK version is the application version with the partner code.</li>
     *
     * @param context the application context.
     * @return a valid <code>UserAgent</code> string for 7digital.
     */
    public static String getUserAgentString(final Context context) {
        final StringBuilder result = new StringBuilder();
        result.append(context.getString(R.string.app_name));
        result.append("/");
        result.append(Build.MODEL);
        result.append("/");
        result.append("ANDROID");
        result.append("/");
        result.append(Build.VERSION.SDK_INT);
        result.append("/");
        final String versionString = SDIServerUtil.getApplicationVersionWithPartnerCode(context);
        result.append(versionString);

        // return the result.
        return result.toString();
    }

    public static String getDefaultUserAgentString() {
        final StringBuilder result = new StringBuilder();
        result.append("7digital");
        result.append("/");
        result.append(Build.MODEL);
        result.append("/");
        result.append("ANDROID");
        result.append("/");
        result.append(Build.VERSION.SDK_INT);
        result.append("/");
        // Fixed fallback used where no Context is available to read the real version.
        result.append("5.26");

        // return to caller.
        return result.toString();
    }



    /**
     * Values must line up by index with getMusicSortTypeNames and getMusicSortTypeLabels.
     */
    public static int[] getMusicSortTypes() {
            return new int[] {
                    SDIConstants.SHARED_SORT_TYPE_ATOZ,
                    SDIConstants.SHARED_SORT_TYPE_PURCHASE_DATE,
                    SDIConstants.SHARED_SORT_TYPE_DOWNLOAD_DATE
            };
    }

    public static String[] getMusicSortTypeNames(final Context context) {
    	return new String[] {
    			context.getResources().getString(R.string.atoz),
    			context.getResources().getString(R.string.recently_purchased),
    			context.getResources().getString(R.string.recently_downloaded)
    	};
    }
    
    /**
     * An unknown sort type falls back to the first name instead of failing.
     */
    public static String getMusicSortTypeName(final Context context, final int sortType) {
    	// find out position in sort type array by the sort type
		final int sortTypeIndex=JSAArrayUtil.indexOf(sortType,getMusicSortTypes());
        // get sort type names string array
        final String[] sortTypeNames=getMusicSortTypeNames(context);
        // return the sort type name
    	return sortTypeIndex!=-1 ? sortTypeNames[sortTypeIndex] : sortTypeNames[0];
    }

    public static void checkForTokenAndFinish(final Activity activity) {
        if(!SDIShopHelper.isUserLoggedIn(activity))
            activity.finish();
    }

    /**
     * Returns a string resource id on failure and 0 when connected, so callers test for 0.
     */
    public static int errorIfNetworkUnvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null)
            // if the active network info is null
            return R.string.connectivity_lost_try_again;
        // if I have no connected active network.
        if (!activeNetInfo.isConnected())
            return R.string.connectivity_lost_try_again;

        return 0;
    }

    public static String[] getMusicSortTypeLabels() {
        return new String[] {"A-Z", "Recently purchased", "Recently downloaded"};
    }

}
