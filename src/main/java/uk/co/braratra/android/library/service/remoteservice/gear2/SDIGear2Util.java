/*
 * Writes an album bitmap as a JPEG into the app cache folder. The file is named by release id, so
 * a later write for the same release replaces the earlier file.
 */
package uk.co.braratra.android.library.service.remoteservice.gear2;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Helpers for the Gear 2 remote control: album images are written to the cache folder as JPEG
 * files, one per release, so they can be sent with the file transfer.
 */
public class SDIGear2Util
{
    public static File writeBitmapToDisk(final Context context, final long releaseId, final Bitmap bitmap)
    {
        // e.g. release 42 gives "gear2_album_42.jpg" in getCacheDir().
        final File file = new File(context.getCacheDir(), "gear2_album_" + releaseId + ".jpg");

        // try-with-resources closes the stream on every path. An IOException is logged, not
        // thrown, and the File is returned either way.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch (final IOException e)
        {
            JSALogUtil.e("cannot write album image", e, SDIGear2Util.class);
        }

        return file;
    }
}
