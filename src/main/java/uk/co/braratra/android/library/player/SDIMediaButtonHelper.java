/*
 * Reaches the AudioManager media button calls through reflection, so the code compiles and loads
 * whether or not the platform has them. The static block looks both methods up once;
 * supportsMediaButtonEvents reports whether both were found. Register and unregister invoke the
 * stored methods and log any failure rather than throwing. When the lookup failed, the fields stay
 * null and invoke throws, which is caught and logged, so callers should check
 * supportsMediaButtonEvents first.
 */
package uk.co.braratra.android.library.player;

import android.content.ComponentName;
import android.media.AudioManager;

import java.lang.reflect.Method;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A media button Helper: registers the receiver of headset and hardware media button events
 */
public class SDIMediaButtonHelper
{

    //
    // Static
    //

    private static Method sRegisterMediaButtonEventReceiverMethod;
    /**
     * Null when the lookup failed.
     */
    private static Method sUnregisterMediaButtonEventReceiverMethod;
    /**
     * Set only after both lookups succeed, so it is true only when both fields are set.
     */
    private static boolean sHasMediaButtonAPIs = false;

    /**
     * Reflection looks up the register and unregister methods once; if either is missing, the
     * flag stays false.
     */
    static
    {
        try
        {
            // Both methods take the receiver ComponentName as their only argument.
            sRegisterMediaButtonEventReceiverMethod = AudioManager.class.getMethod("registerMediaButtonEventReceiver", ComponentName.class);
            sUnregisterMediaButtonEventReceiverMethod = AudioManager.class.getMethod("unregisterMediaButtonEventReceiver", ComponentName.class);

            sHasMediaButtonAPIs = true;
        }
        catch (final Exception ignored)
        {

        }
    }

    //
    // Public
    //

    public static boolean supportsMediaButtonEvents()
    {
        return sHasMediaButtonAPIs;
    }

    public static void registerMediaButtonEventReceiver(final AudioManager audioManager, final ComponentName receiver)
    {
        try
        {
            // Errors are logged and swallowed, so the caller cannot tell whether registration
            // happened.
            sRegisterMediaButtonEventReceiverMethod.invoke(audioManager, receiver);
        }
        catch (final Exception e)
        {
            JSALogUtil.e("cannot register media button event receiver", e, SDIMediaButtonHelper.class);
        }
    }

    public static void unregisterMediaButtonEventReceiver(final AudioManager audioManager, final ComponentName receiver)
    {
        try
        {
            sUnregisterMediaButtonEventReceiverMethod.invoke(audioManager, receiver);
        }
        catch (final Exception e)
        {
            JSALogUtil.e("cannot unregister media button event receiver", e, SDIMediaButtonHelper.class);
        }
    }
}
