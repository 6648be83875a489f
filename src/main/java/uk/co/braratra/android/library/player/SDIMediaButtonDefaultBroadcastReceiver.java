package uk.co.braratra.android.library.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.KeyEvent;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.service.SDIPlayerService;

/**
 * A broadcast receiver to handle Android 2.2+ media button events from headsets.
 * <p>
 * You must enabled this in the manifest for it to work correctly:
 * <code>
 * <receiver android:name="MyApplication.SDIMediaButtonAudioManagerBroadcastReceiver">
 * <intent-filter>
 * <action android:name="android.intent.action.MEDIA_BUTTON" />
 * <action android:name="android.media.AUDIO_BECOMING_NOISY"/>
 * <category android:name="android.intent.category.LAUNCHER" />
 * </intent-filter>
 * </receiver>
 * </code>
 */
public class SDIMediaButtonDefaultBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If this receiver is not the right one for the running platform version, disable it
        final String action = intent.getAction();

        // A receiver that does not match the platform disables its own component without killing
        // the app, so later broadcasts are not delivered to it.
        if (!isValidBroadcastReceiver())
        {
            final ComponentName name = new ComponentName(context, getClass());
            context.getPackageManager().setComponentEnabledSetting(name,
                                                                   PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                                   PackageManager.DONT_KILL_APP);
            return;
        }

        // Handle output becoming noisy (moved from one output source to another)
        if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
        {
            // Audio becoming noisy is handled as a pause with the stop flag set, so playback stops
            // when the output route changes.
            SDIPlayerService.externalDispatchExternalActionIntent(context, "external_pause_player", true);
        }

        // Handle media button intents from headsets
        else if (action.equals(Intent.ACTION_MEDIA_BUTTON))
        {
            // Extract the key event
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key release events are handled, so a single press dispatches one command rather
            // than one for down and one for up.
            if (keyEvent == null) return;
            if (keyEvent.getAction() != KeyEvent.ACTION_UP) return;
            if (!isMediaButtonActionPermitted(context)) return;

            // Interpret the key code
            String message = null;
            boolean abort = false;
            boolean stopPlayback = false;
            switch (keyEvent.getKeyCode())
            {
                // Headset button, start/pause player
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // The headset hook does not abort the broadcast, so other receivers still get
                    // it.
                    message = "external_toggle_start_pause_player";
                    break;
                // Hardwired remote button, start/pause player
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    message = "external_toggle_start_pause_player";
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
                // Hardwired remote button, start/pause player
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    message = "external_toggle_start_pause_player";
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
                // Hardwired remote button, pause player
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause is mapped to the toggle message as well, so pressing it while paused
                    // starts playback.
                    message = "external_toggle_start_pause_player";
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
                // Hardwired remote button, play next track
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    message = "external_go_next_track";
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
                // Hardwired remote button, play previous track
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    message = "external_go_previous_or_restart_track";
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
                // Hardwired remote button, stop playback
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    // Stop sends the pause message with the stop flag set, not a separate stop
                    // message.
                    message = "external_pause_player";
                    stopPlayback = true;
                    abort = true; // ensure any other components don't also attempt to consume this intent
                    break;
            }

            // Verify some media button processing is required or not
            if (message == null)
            {
                // unhandled key code
                JSALogUtil.v("headset command ignored: " + keyEvent.getKeyCode(), SDIMediaButtonDefaultBroadcastReceiver.class);
                // Unmapped key codes return before any dispatch or abort, leaving the broadcast
                // for other receivers.
                return;
            }
            else JSALogUtil.v("headset command sent: " + message, SDIMediaButtonDefaultBroadcastReceiver.class);

            // Dispatch the message to the player
            SDIPlayerService.externalDispatchExternalActionIntent(context, message, stopPlayback);
            // The abort happens after the dispatch, so the player gets the command whether or not
            // the abort succeeds.
            if (abort)
            {
                // abortBroadcast throws for broadcasts that are not ordered; that failure is
                // swallowed so the key press is still handled.
                try
                {
                    this.abortBroadcast();
                }
                catch (Exception exception)
                {
                    // failing to abort the broadcast is ignored
                }
            }
        }
    }

    private boolean isValidBroadcastReceiver()
    {
        final boolean isAutomaticAudioBroadcastReceiver = this instanceof SDIMediaButtonAudioManagerBroadcastReceiver;
        // True for the AudioManager subclass on Froyo or later, and for any other subclass only
        // before Froyo, so exactly one receiver stays active.
        return isAutomaticAudioBroadcastReceiver == (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    private boolean isMediaButtonActionPermitted(Context context)
    {
        // Every media button action is currently allowed.
        return true;
    }
}
