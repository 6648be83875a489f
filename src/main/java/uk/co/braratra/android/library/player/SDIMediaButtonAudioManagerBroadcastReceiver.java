package uk.co.braratra.android.library.player;

/**
 * A broadcast receiver to handle Android 2.2+ media button events from headsets.
 *
 * You must enable this in the manifest for it to work correctly:
 * <code>
 * <receiver android:name="MyApplication.SDIMediaButtonAudioManagerBroadcastReceiver">
 *     <intent-filter>
 *         <action android:name="android.intent.action.MEDIA_BUTTON" />
 *         <action android:name="android.media.AUDIO_BECOMING_NOISY"/>
 *         <category android:name="android.intent.category.LAUNCHER" />
 *     </intent-filter>
 * </receiver>
 * </code>
 */
public final class SDIMediaButtonAudioManagerBroadcastReceiver extends SDIMediaButtonDefaultBroadcastReceiver {}
