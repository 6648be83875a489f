/*
 * Reads image files through BitmapFactory, either only their size or a sub-sampled bitmap, and
 * sets an ImageView's alpha. A missing file gives null from getImageDimensions, while a failed
 * decode gives zeros there and an IOException from loadImageFileWithException.
 */
package nz.co.meldavia.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Static helpers for image files and image views.
 */
public class JSAImageUtil {

    /**
     * @return the width and height of the image file, without decoding it; zeros if it cannot be decoded, or null if
     * the file does not exist
     */
    public static JSATuple<Integer, Integer> getImageDimensions(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, no pixels are decoded and only outWidth and outHeight are
        // filled. They stay -1 when decoding fails, and Math.max turns that into 0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new JSATuple<>(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * @param sampleSize the sub-sampling of the decoding: 1 for the full size, 2 for half, ...
     * @throws IOException if the file cannot be decoded
     */
    public static Bitmap loadImageFileWithException(File file, int sampleSize) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder uses powers of two and rounds other values down; a sample size of 4 turns a
        // 4000×3000 file into a 1000×750 bitmap.
        options.inSampleSize = sampleSize;
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            throw new IOException("unable to decode image file: " + file);
        }
        return bitmap;
    }

    /**
     * @param alpha from 0 (transparent) to 255 (opaque)
     */
    public static void setImageAlpha(ImageView imageView, int alpha) {
        imageView.setImageAlpha(alpha);
    }
}
