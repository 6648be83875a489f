/*
 * Test helpers obtain a Context from an AndroidTestCase by reflection and use it to read assets
 * and copy assets and raw resources to files. They also locate scratch files under the app's
 * external files directory and wipe the app's data directory. Each AndroidTestCase overload
 * fetches the context with getTestContext and passes it to the Context overload of the same name,
 * which does the work. The copy-to-temp methods first resolve the target with getTempFile, then
 * copy into it.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.test.AndroidTestCase;
import android.test.ServiceTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Utility methods to help with Android unit testing.
  */
public class JSAUnitTestUtil {
        /**
         * Looks up a public method named getTestContext through the ServiceTestCase class and
         * invokes it on the given case. Any failure gives null, which the Context overloads then
         * receive; this covers a missing method, a case of an unsuitable type, or a throwing call.
         */
        @SuppressWarnings("unchecked")
        public static Context getTestContext(AndroidTestCase testCase) {
                final Class<ServiceTestCase> testCaseClass = ServiceTestCase.class;
                try {
                        final Method getTestContextMethod = testCaseClass.getMethod("getTestContext");
                        return (Context) getTestContextMethod.invoke(testCase);
                } catch (Exception e) {
                        return null;
                }
        }

        public static String readAssetAsString(AndroidTestCase testCase, String filename) throws IOException {
                return readAssetAsString(getTestContext(testCase), filename);
        }

        /**
         * Reads the whole asset into a String. The stream is closed in finally so it is released
         * even when conversion throws, and a failing close is ignored so it can't hide the result
         * or the original exception.
         */
        public static String readAssetAsString(Context context, String filename) throws IOException {
                InputStream stream = context.getAssets().open(filename);

                try {
                        return JSAStringUtil.convertInputStreamToString(stream);
                } finally {
                        try {
                                stream.close();
                        } catch (Exception e) {
                                // do nothing
                        }
                }
        }

        public static void copyAssetToFile(AndroidTestCase testCase, String assetFilename, File destinationFile)
                throws IOException {
                copyAssetToFile(getTestContext(testCase), assetFilename, destinationFile);
        }

        public static void copyAssetToFile(Context context, String assetFilename, File destinationFile)
                throws IOException {
                // Creates missing parent directories so the destination path can be opened; the
                // result of mkdirs is not checked.
                destinationFile.getParentFile().mkdirs();

                InputStream inputStream = context.getAssets().open(assetFilename);

                JSAFileUtil.copyFile(inputStream, destinationFile.getAbsolutePath());
        }

        public static File copyAssetToTempFile(AndroidTestCase testCase, String assetFilename,
                                               String tempFilename) throws IOException {
                return copyAssetToTempFile(getTestContext(testCase), assetFilename, tempFilename);
        }

        public static File copyAssetToTempFile(Context context, String assetFilename, String tempFilename)
                throws IOException {
                File tempFile = getTempFile(context, tempFilename);
                copyAssetToFile(context, assetFilename, tempFile);
                return tempFile;
        }

        public static void copyAssetToPrivateFile(AndroidTestCase testCase, String assetFilename, String privateFilename)
                throws IOException {
                copyAssetToPrivateFile(getTestContext(testCase), assetFilename, privateFilename);
        }

        public static void copyAssetToPrivateFile(Context context, String assetFilename, String privateFilename)
                throws IOException {
                InputStream stream = context.getAssets().open(assetFilename);
                // MODE_PRIVATE writes into the app's internal files directory, replacing any
                // existing file of that name.
                FileOutputStream out = context.openFileOutput(privateFilename, Context.MODE_PRIVATE);
                JSAFileUtil.copyFile(stream, out);
        }

        public static void copyRawAssetToFile(AndroidTestCase testCase, int rawResourceId, File destinationFile)
                throws IOException {
                copyRawAssetToFile(getTestContext(testCase), rawResourceId, destinationFile);
        }

        public static void copyRawAssetToFile(Context context, int rawResourceId, File destinationFile)
                throws IOException {
                // The raw resource is read fully into memory, then written out in one call; the
                // file stream is closed in finally even if the write fails.
                ByteArrayOutputStream out = JSAResourceUtil.getRawResource(context, rawResourceId);

                byte[] outBytes = out.toByteArray();
                out.close();
                destinationFile.getParentFile().mkdirs();

                FileOutputStream fileOut = new FileOutputStream(destinationFile);
                try {
                        fileOut.write(outBytes);
                } finally {
                        fileOut.close();
                }
        }

        public static File copyRawAssetToTempFile(AndroidTestCase testCase, int rawResourceId, String tempFilename)
                throws IOException {
                return copyRawAssetToTempFile(getTestContext(testCase), rawResourceId, tempFilename);
        }

        public static File copyRawAssetToTempFile(Context context, int rawResourceId, String tempFilename)
                throws IOException {
                File tempFile = getTempFile(context, tempFilename);
                copyRawAssetToFile(context, rawResourceId, tempFile);
                return tempFile;
        }

        public static File getTempFile(AndroidTestCase testCase, String filename) {
                return getTempFile(getTestContext(testCase), filename);
        }

        /**
         * Only builds a path under the app-specific external files directory; nothing is created
         * on disk.
         */
        public static File getTempFile(Context context, String filename) {
                return new File(context.getExternalFilesDir(null), filename);
        }

        public static File getTempFolderFile(AndroidTestCase testCase, String tempFolder, String filename) {
                return getTempFolderFile(getTestContext(testCase), tempFolder, filename);
        }

        public static File getTempFolderFile(Context context, String tempFolder, String filename) {
                return new File(getTempFolder(context, tempFolder), filename);
        }

        public static File getTempFolder(AndroidTestCase testCase, String tempFolder) {
                return getTempFolder(getTestContext(testCase), tempFolder);
        }

        /**
         * There are three outcomes. An existing directory is returned as is, and an existing plain
         * file of that name throws IllegalStateException. Otherwise the directory and any missing
         * parents are created, throwing IllegalStateException if mkdirs fails.
         */
        public static File getTempFolder(Context context, String tempFolder) {
                File folder = new File(context.getExternalFilesDir(null), tempFolder);
                if (folder.exists() && folder.isDirectory()) {
                        return folder;
                } else if (folder.exists()) {
                        throw new IllegalStateException("folder specified exists as file: " + folder);
                } else {
                        if (folder.mkdirs()) {
                                return folder;
                        }
                        throw new IllegalStateException("folder cannot be constructed: " + folder);
                }
        }

        /**
         * Treats the parent of the cache directory as the app's data directory and deletes every
         * entry in it except the one named lib. A missing directory is a no-op.
         */
        public static void clearApplicationData(Context context) {
                File cache = context.getCacheDir();
                File appDir = new File(cache.getParent());

                if (!appDir.exists())
                        return;

                String[] children = appDir.list();
                for (String s : children) {
                        if (!s.equals("lib")) {
                                File file = new File(appDir, s);
                                JSAFileUtil.deleteFileOrDirectory(file);
                        }
                }
        }
}
