package uk.co.braratra.android.library.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class SDIDownloadMediaHelper {

    /**
     * Download the file, using buffered data transfer to increase performance.
     *
     * @param downloadUrl      The download url.
     * @param saveToFilename   The filename to save the content to.
     * @return True if a file saved successfully, false if not.
     */
    public static boolean saveToUrl(String downloadUrl, String saveToFilename) {

        boolean succeeded = false;
        OutputStream outStream = null;
        InputStream is = null;

        try {
            int ByteWritten = 0;
            // A malformed address fails here, before the output file is created or touched.
            URL Url = new URL(downloadUrl);

            FileOutputStream fos = new FileOutputStream(saveToFilename);
            outStream = new BufferedOutputStream(fos, 8*1024);
            byte[] buf;

            URLConnection uCon = Url.openConnection();
            // Limits each blocking read to 30 seconds; connecting itself has no timeout set here.
            uCon.setReadTimeout(30000);

            is = uCon.getInputStream();
            buf = new byte[1024];
            int ByteRead = 0;
            while((ByteRead = is.read(buf)) != -1)
            {
                outStream.write(buf, 0, ByteRead);
                // Running total of bytes copied; an int wraps past about 2 GB.
                ByteWritten += ByteRead;
            }

            succeeded = true;

        } catch(Exception e) {
            // Any failure, including timeouts and I/O errors, ends up here and is reported as
            // false.
            e.printStackTrace();
            succeeded = false;

        } finally {

            // Removes a partial or empty file so a failed download leaves nothing behind.
            if (!succeeded) {
                File file = new File(saveToFilename);
                file.delete();
            }

            // If the input close throws, the output stream is never closed and its buffered bytes
            // may be lost.
            try {
                if (is != null) {
                    is.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ioEx) {
                // close failures are ignored
            }
        }
        return succeeded;
    }
}
