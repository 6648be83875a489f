/*
 * Builds the absolute paths for a downloaded update: the folder is the external storage root
 * joined to the root folder name from SDIHelper, and the file path adds the application_filename
 * string resource inside that folder.
 */
package uk.co.braratra.android.library.update;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIHelper;

public class SDIAppUpdateHelper {

	public static String getAbsoluteFilePathForUpdateFolder(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append(File.separator);
		sb.append(SDIHelper.getRootFolderName(context));

		return sb.toString();
	}

	public static String getAbsoluteFilePathForUpdate(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(getAbsoluteFilePathForUpdateFolder(context));
		sb.append(File.separator);
		sb.append(context.getString(R.string.application_filename));

		return sb.toString();
	}
}
