/*
 * Answers questions about the running device from platform state: the SDK level in Build, the
 * Configuration and DisplayMetrics of a given Context, and the secure settings. Every method is
 * stateless and reads fresh values on each call, so results follow configuration changes such as
 * rotation. getDeviceInfoLog builds the info text on each call, and writeDeviceInfoLogToFile only
 * adds the file output around it.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers about the device: its platform version, screen and identity.
 */
public class JSADeviceUtil {

    /**
     * Each version check compares with >=, so it also holds on every later level; on SDK 21, for
     * example, isGingerbread through isLollipop all return true.
     */
    public static boolean isGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Uses the same comparison as isLollipop, so both names always give the same answer.
     */
    public static boolean isLollipopOrLater() {
        return isLollipop();
    }

    /**
     * @return whether MediaPlayer.setNextMediaPlayer (gapless playback) is available
     */
    public static boolean supportsNextMediaPlayer() {
        return isJellyBean();
    }

    public static boolean isLarge(Context context) {
        return isScreenSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isXlarge(Context context) {
        return isScreenSizeAtLeast(context, Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    private static boolean isScreenSizeAtLeast(Context context, int screenLayoutSize) {
        // Masks out the size bits of screenLayout and compares them as numbers. This works because
        // the platform's size constants rise from small to xlarge, so an xlarge screen also counts
        // as large. An undefined size (0) passes neither check.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= screenLayoutSize;
    }

    public static boolean isOrientationLandscape(Context context) {
        // Orientation is read from the current configuration, so a square or undefined orientation
        // makes both this and isOrientationPortrait false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return the device's {@link Settings.Secure#ANDROID_ID}
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return a text describing the device, its platform and its display
     */
    public static String getDeviceInfoLog(Context context) {
        // Display metrics describe the current orientation, so width and height swap after
        // rotation.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The screen layout line prints the raw screenLayout int with all its bit fields, not just
        // the size bits.
        return "manufacturer: " + Build.MANUFACTURER + "\n"
            + "model: " + Build.MODEL + "\n"
            + "device: " + Build.DEVICE + "\n"
            + "product: " + Build.PRODUCT + "\n"
            + "release: " + Build.VERSION.RELEASE + "\n"
            + "sdk: " + Build.VERSION.SDK_INT + "\n"
            + "display: " + metrics.widthPixels + "x" + metrics.heightPixels + " density " + metrics.density + "\n"
            + "screen layout: " + context.getResources().getConfiguration().screenLayout + "\n";
    }

    public static void writeDeviceInfoLogToFile(Context context, File file) throws IOException {
        // Creates or truncates the file. The stream is closed in finally, so it is released even
        // when the write fails, and the IOException still reaches the caller.
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(getDeviceInfoLog(context).getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
