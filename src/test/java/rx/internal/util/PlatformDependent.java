/*
 * Answers RxJava's platform questions from android.os.Build.VERSION.SDK_INT as the test sandbox
 * sees it; isAndroid is true whenever that value is not zero.
 */
package rx.internal.util;

/**
 * Test host shim, found before RxJava's own class on the test class path: RxJava 1.1 looks
 * android.os.Build$VERSION up through the system class loader, outside Robolectric's sandbox, where
 * its native property call fails. This copy asks the sandbox's Build, as RxJava does on a device.
 */
public final class PlatformDependent {

    public static final int ANDROID_API_VERSION_IS_NOT_ANDROID = 0;

    private PlatformDependent() {
    }

    public static boolean isAndroid() {
        // Under Robolectric SDK_INT is the configured API level, which is nonzero, so RxJava takes
        // its Android paths.
        return getAndroidApiVersion() != ANDROID_API_VERSION_IS_NOT_ANDROID;
    }

    public static int getAndroidApiVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    static ClassLoader getSystemClassLoader() {
        return ClassLoader.getSystemClassLoader();
    }
}
