/*
 * Copies the app's database files into a cache folder and offers them to a send chooser, and
 * closes cursors or database helpers off the calling thread. The emailDatabase overloads all end
 * in the three-argument form. That form calls copyDatabaseFiles, maps each copy to a content URI,
 * builds a multi-attachment send intent and starts a chooser. Any exception along that path is
 * logged and turned into a false result. Each close helper starts one new thread per call and logs
 * a failure instead of throwing it.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JSADatabaseUtil {

	public static boolean emailDatabase(final Context context) {
		// The temp folder under the app's private cache is used as the copy target; the copies are
		// shared through the app's FileProvider.
		return emailDatabase(context, JSAFileUtil.buildFolderStructureNoException(context
				.getCacheDir().getAbsolutePath(), "temp"), null);
	}

	public static boolean emailDatabase(final Context context, final String emailTo) {
		return emailDatabase(context, JSAFileUtil.buildFolderStructureNoException(context
				.getCacheDir().getAbsolutePath(), "temp"), emailTo);
	}

	/**
	 * Copies all of the app's database files into <code>tempDir</code> and opens a chooser to send them as
	 * attachments.
	 *
	 * @return <code>true</code> if the chooser was started, <code>false</code> if an error occurred.
	 */
	public static boolean emailDatabase(final Context context, final File tempDir, final String emailTo) {
		try {
			// An IOException from any copy skips building the intent, so no chooser opens and the
			// method returns false.
			final ArrayList<Uri> uris = JSAArrayUtil.map(copyDatabaseFiles(context, tempDir),
					new JSAArrayUtil.MapFunction<File, Uri>() {
						@Override
						public Uri map(final File in) {
							// The authority must match a FileProvider declared by the app;
							// otherwise getUriForFile throws and the catch below returns false.
							return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", in);
						}
					});
			final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " database files");
			if (emailTo != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// Lets the receiving app read the content URIs without holding storage permission
			// itself.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			final Intent intentOut = Intent.createChooser(intent, "send email");
			// Needed on the chooser as well, since the context passed in may not be an Activity.
			intentOut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentOut);
			return true;
		} catch (final Exception e) {
			JSALogUtil.e("error emailing databases", e, JSADatabaseUtil.class);
			return false;
		}
	}

	public static List<File> copyDatabaseFiles(final Context context, final File tempDir) throws IOException {
		final ArrayList<File> files = new ArrayList<File>();
		final String[] databases = context.databaseList();
		for (final String d : databases) {
			final File original = context.getDatabasePath(d);
			// Each copy keeps the database's file name inside tempDir; an app with no databases
			// returns an empty list.
			final File newFile = new File(JSAFileUtil.buildPath(tempDir.getAbsolutePath(), original.getName()));
			JSAFileUtil.copyFile(original, newFile);
			files.add(newFile);
		}
		return files;
	}

	public static void closeCursorOnNewThread(final Cursor c) {
		// The close happens later on another thread, so the caller must stop using the cursor once
		// this returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					c.close();
				} catch (final Exception e) {
					JSALogUtil.e("error closing cursor", e, JSADatabaseUtil.class);
				}
			}
		}).start();
	}

	public static void closeDatabaseOnNewThread(final SQLiteOpenHelper dbo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					dbo.close();
				} catch (final Exception e) {
					JSALogUtil.e("error closing database", e, JSADatabaseUtil.class);
				}
			}
		}).start();
	}

}
