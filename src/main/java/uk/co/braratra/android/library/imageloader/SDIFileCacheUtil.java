/*
 * Maps image URLs to file names in a cache folder and clears that folder. Both getFile variants
 * name the file by the URL's hash, adding the size for resized copies. The file goes in the
 * external cache folder when primary external storage is mounted, otherwise in the application's
 * internal cache directory.
 */
package uk.co.braratra.android.library.imageloader;

import android.content.Context;

import java.io.File;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;

public class SDIFileCacheUtil {

    public static File getFile(Context context, String url) {
        final String fileName = String.valueOf(url.hashCode());
        if (!SDIApplication.getApplicationModel().isPrimaryExternalStorageMounted()) {
            return new File(SDIApplication.getApplication().getCacheDir(), fileName);
        }
        return new File(SDIHelper.getCacheFolderNoException(context), fileName);
    }

    public static File getFile(Context context, String url, int size) {
        // The size is added to the hash before the absolute value is taken, e.g. hash -1000 with
        // size 100 gives the file name 900.
        final String fileName = String.valueOf(Math.abs(url.hashCode() + size));
        if (!SDIApplication.getApplicationModel().isPrimaryExternalStorageMounted()) {
            return new File(SDIApplication.getApplication().getCacheDir(), fileName);
        }
        return new File(SDIHelper.getCacheFolderNoException(context), fileName);
    }

    /**
     * Only the external cache folder is cleared; when it is not mounted, files in the internal
     * cache directory are left in place.
     */
    public static void clear(Context context) {

        // is primary external storage mounted
        if (!SDIApplication.getApplicationModel().isPrimaryExternalStorageMounted()) {
            return;
        }

        // list files in cache folder
        final File[] files = SDIHelper.getCacheFolderNoException(context).listFiles();
        if (files == null) {
            return;
        }

        // delete all files
        for (final File f : files) {
            f.delete();
        }
    }

}
