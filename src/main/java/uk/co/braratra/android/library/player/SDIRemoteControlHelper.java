/*
 * Registers and unregisters a remote control client with AudioManager through reflection, so
 * callers work the same whether or not the platform offers those methods. A static block looks
 * both methods up once, using the client class reported by SDIRemoteControlClientCompat. If either
 * lookup throws, sHasRemoteControlAPIs stays false and each public call returns without doing
 * anything.
 */
package uk.co.braratra.android.library.player;

import android.media.AudioManager;

import java.lang.reflect.Method;

import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A remote control Helper
 */
public class SDIRemoteControlHelper
{

    //
    // Static
    //

    private static Method sRegisterRemoteControlClientMethod;
    private static Method sUnregisterRemoteControlClientMethod;
    private static boolean sHasRemoteControlAPIs = false;

    static
    {
        try
        {
            Class audioManagerClass = AudioManager.class;
            Class remoteControlClientClass = SDIRemoteControlClientCompat.getActualRemoteControlClientClass();

            sRegisterRemoteControlClientMethod = audioManagerClass.getMethod("registerRemoteControlClient", remoteControlClientClass);
            sUnregisterRemoteControlClientMethod = audioManagerClass.getMethod("unregisterRemoteControlClient", remoteControlClientClass);

            // Set only after both lookups succeed, so a true flag means neither method field is
            // null.
            sHasRemoteControlAPIs = true;
        }
        catch (final Exception ignored)
        {

        }
    }

    //
    // Public
    //

    public static void registerRemoteControlClient(final AudioManager audioManager, final SDIRemoteControlClientCompat remoteControl)
    {
        if (!sHasRemoteControlAPIs) return;

        try
        {
            // The compat wrapper supplies the underlying platform client object. Invocation
            // failures are logged rather than rethrown, so callers carry on.
            sRegisterRemoteControlClientMethod.invoke(audioManager, remoteControl.getActualRemoteControlClientObject());
        }
        catch (final Exception e)
        {
            JSALogUtil.e("cannot register remote control", e, SDIRemoteControlHelper.class);
        }
    }

    public static void unregisterRemoteControlClient(final AudioManager audioManager, final SDIRemoteControlClientCompat remoteControl)
    {
        if (!sHasRemoteControlAPIs) return;

        try
        {
            sUnregisterRemoteControlClientMethod.invoke(audioManager, remoteControl.getActualRemoteControlClientObject());
        }
        catch (final Exception e)
        {
            JSALogUtil.e("cannot unregister remote control", e, SDIRemoteControlHelper.class);
        }
    }

    public static boolean hasRemoteControlAPIs()
    {
        return sHasRemoteControlAPIs;
    }
}
