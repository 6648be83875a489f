/*
 * Checks for and downloads an app update in a background IntentService. It holds a shared partial
 * wake lock while it works, and it does the work only when Wi-Fi is connected or the
 * high_quality_downloads preference is set. It fetches a JSON version descriptor and, when the
 * version is newer, saves the package to the paths from SDIAppUpdateHelper. A finished download
 * sets admin_pref_update_available and stores the version name. A set flag skips later network
 * checks and triggers notifyPartnerUpdateAvailable.
 */
package uk.co.braratra.android.library.update;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDIPackageUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDICheckForUpdateService extends IntentService {

	public static final String serviceName = "CheckForUpdateService";
	public static final String LOCK_NAME_STATIC = "uk.co.braratra.android.library.update.SDICheckForUpdateService";
	/**
	 * Created lazily by getLock and shared by every instance and by acquireStaticLock callers.
	 */
	private static PowerManager.WakeLock lockStatic;

	private HttpClient client;
	/**
	 * Incremented once per checkForUpdate call, whether or not it succeeds; the retry loop in
	 * doWakefulWork stops when it reaches 2.
	 */
	private int mCheckCounter = 0;
	private SharedPreferences mSettings = null;
	private String currentVersion = "";


	public SDICheckForUpdateService() {
		super(serviceName);
		Log.i("SDI", "Checking for updates...");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		
		// Acquires only when the lock is not already held, so a count taken earlier through
		// acquireStaticLock is reused rather than added to.
		if (!getLock(this.getApplicationContext()).isHeld()) {
			getLock(this.getApplication()).acquire();
			Log.i("SDIUS", "Acquiring wakelock...");
		}
		
		final boolean highQuality = SDIApplication.getPublicSharedPreferences().getBoolean("high_quality_downloads", false);
		final NetworkInfo wifiInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Work goes ahead when Wi-Fi is connected, or when high_quality_downloads is true whatever
		// the Wi-Fi state.
		if (!wifiInfo.isConnected() && !highQuality) {
			Log.i("SDIUS", "Wifi required for update...");
		} else {
			doWakefulWork(intent);
		}
		
		// One release per handled intent, whether or not any work ran.
		if (getLock(this.getApplicationContext()).isHeld()) {
			getLock(this.getApplicationContext()).release();
			Log.i("SDIUS", "Releasing wakelock...");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a count that is still held when the service is torn down.
		if (getLock(this.getApplicationContext()).isHeld()) {
			getLock(this.getApplicationContext()).release();
		}
	}

	/**
	 * Sets client, mSettings and currentVersion, which checkForUpdate reads, so they must be
	 * assigned before the retry loop.
	 */
	protected void doWakefulWork(final Intent intent) {

		final boolean haveUpdate;

		client = SDIServerUtil.getHttpClient();
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);

		// get version name
		currentVersion = SDIPackageUtil.getAppVersionName(this.getApplicationContext());

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// If already downloaded, wait to install
		if (!preferences.getBoolean("admin_pref_update_available", false)) {
			boolean ok = false;

			// Retries until a check gets HTTP 200 or two calls have been made: a 500 on the first
			// call leaves ok false and the counter at 1, and the second call takes the counter to
			// 2.
			while ((ok == false) && (mCheckCounter < 2)) {
				ok = checkForUpdate();
			}
			
			// Read again because checkForUpdate sets the flag only after the downloaded file is
			// confirmed to exist.
			haveUpdate = preferences.getBoolean("admin_pref_update_available", false);
		} else {
			haveUpdate = true;
			System.out.println("Already Downloaded Version - waiting For install");
		}

		if (haveUpdate) {
			SDIApplication.getApplicationModel().notifyPartnerUpdateAvailable();
		}
	}

	/**
	 * Returns true whenever the server answered 200, even if there is no newer version or the
	 * download failed. It returns false on another status, an empty URI or an exception, and it
	 * always increments mCheckCounter.
	 */
	private boolean checkForUpdate() {

		boolean ok = false;
		
		// A stored admin_pref_update_site value overrides the URL built from resources.
		String uri = mSettings.getString("admin_pref_update_site", getUpdateVersionURL());

		if (uri != null && uri.length() != 0) {
			final HttpGet get = SDIServerUtil.getHttpGet(uri);

			try {
				final HttpResponse response = client.execute(get);
				int resCode = response.getStatusLine().getStatusCode();
				String content = EntityUtils.toString(response.getEntity(), "UTF-8");

				if (resCode == 200) {
					// the server answered, so this check counts as done whatever follows
					ok = true;
					
					// A body that is not an object, or that has no version key, throws here and is
					// caught below, but ok has already been set to true.
					JSONObject updateJSON = (JSONObject) new JSONTokener(content).nextValue();
					String strVersion = updateJSON.getString("version");

					if ((strVersion != null) && (strVersion.length() != 0)) {
						// Only versions containing a dot are compared, so "12" is ignored.
						if (strVersion.indexOf('.') != -1) {
							if (SDIPackageUtil.isNewVersion(currentVersion, strVersion)) {
								Log.i("SDI", "Update available...");

								String strAPKUri = getUpdateApplicationURL(strVersion);

								// Without a writable external storage root nothing is downloaded
								// and the flag stays unset.
								if (Environment.getExternalStorageDirectory().canWrite()) {
									File xSDCard = new File(SDIAppUpdateHelper.getAbsoluteFilePathForUpdateFolder(this));

									if (xSDCard.exists() == false) {
										xSDCard.mkdir();
									}

									int downloadCounter = 0;
									boolean success = false;
									// At most two attempts; setting the counter to 2 ends the loop
									// after a success.
									while (downloadCounter < 2) {
										success = saveToUrl(strAPKUri, SDIAppUpdateHelper.getAbsoluteFilePathForUpdate(this));

										if (success) {
											downloadCounter = 2;
										} else {
											downloadCounter++;
										}
									}

									if (success) {
										//	check the downloaded file is there
										File test = new File(SDIAppUpdateHelper.getAbsoluteFilePathForUpdate(this));
										if (test.exists()) {
											SharedPreferences.Editor editor = mSettings.edit();
											editor.putBoolean("admin_pref_update_available", true);
											editor.commit();
											
											// The version name goes to the private preferences,
											// separately from the flag in the default preferences.
											editor = SDIApplication.getPrivateSharedPreferences().edit();
											editor.putString("update_version_name", strVersion);
											editor.commit();
										}
									}
								}
							} else {
								Log.i("SDI", "No update...");
							}
						}
					}
				} else {
					System.out.println(uri);
					System.out.println("Problem: " + resCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mCheckCounter++;
		
		return ok;
	}

	/**
	 * Removes any file already at the destination, then streams the URL body in 1 KB reads through
	 * an 8 KB buffered stream. Returns true only when the end of the stream was reached; on any
	 * exception it deletes the file and returns false.
	 */
	public static boolean saveToUrl(String src, String destination) {

		boolean result = false;
		URL url = null;

		InputStream input = null;
		OutputStream output = null;

		File file = new File(destination);
		if (file.exists()) {
			file.delete();
		}

		try {
			url = new URL(src);

			output = new BufferedOutputStream(new FileOutputStream(destination), 8192);

			try {
				URLConnection ucon = url.openConnection();

				// A read that stalls for 30 seconds throws and ends in the partial-file delete.
				ucon.setReadTimeout(30000);

				input = ucon.getInputStream();

				byte[] buffer = new byte[1024];
				int count = -1;

				// read returns -1 at end of stream, and only count bytes are written because a
				// read can fill less than the buffer.
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
				result = true;

			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
			} finally {
				try {
					if (input != null) {
						input.close();
					}
					if (output != null) {
						output.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}

		return result;
	}

	/**
	 * Adds one count to the shared lock; onHandleIntent then sees it held, does not acquire again,
	 * and releases once when it finishes.
	 */
	public static void acquireStaticLock(final Context context) {
		getLock(context).acquire();
	}

	/**
	 * Synchronized so that concurrent first calls create a single lock; context is used only when
	 * the lock is created.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// With reference counting, each acquire needs its own release before the lock is let
			// go.
			lockStatic.setReferenceCounted(true);
		}
		return (lockStatic);
	}

	private String getUpdateVersionURL() {

		StringBuffer sb = new StringBuffer();

		sb.append(getString(R.string.netupdate_base_uri));
		sb.append("/");
		sb.append(getString(R.string.netupdate_partner_path));
		sb.append("/");
		sb.append(getString(R.string.netupdate_version_file));

		return sb.toString();
	}

	/**
	 * For version "1.2" this gives base/partner/ followed by prefix, "1.2" and suffix, with no
	 * separator around the version.
	 */
	private String getUpdateApplicationURL(String versionString) {

		StringBuffer sb = new StringBuffer();

		sb.append(getString(R.string.netupdate_base_uri));
		sb.append("/");
		sb.append(getString(R.string.netupdate_partner_path));
		sb.append("/");
		sb.append(getString(R.string.netupdate_package_file_prefix));
		sb.append(versionString);
		sb.append(getString(R.string.netupdate_package_file_suffix));

		return sb.toString();
	}
}
