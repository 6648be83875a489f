/*
 * Runs "logcat -d -v time" as a child process, which dumps the current log buffer with a time on
 * each line and exits, and streams its output through JSAFileUtil.copyFile into the file,
 * replacing any earlier contents.
 */
package nz.co.meldavia.android.deprecated;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nz.co.meldavia.android.util.JSAFileUtil;

/**
 * Log helpers of the older library version, for the application info bundle.
 */
@Deprecated
public class JSALogUtil {

    /**
     * Writes the device log (logcat) of this process to the file.
     */
    public static void writeLogToFile(File file) throws IOException {
        final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
        final InputStream in = process.getInputStream();
        final OutputStream out = new FileOutputStream(file);
        try {
            JSAFileUtil.copyFile(in, out);
        }
        finally {
            // Runs whether or not the copy succeeds, so both streams are closed and the logcat
            // process is destroyed even when an IOException goes on to the caller.
            in.close();
            out.close();
            process.destroy();
        }
    }
}
