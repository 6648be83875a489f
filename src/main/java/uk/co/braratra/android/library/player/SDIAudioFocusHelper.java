/*
 * Requests and releases Android audio focus for playback, and turns the system's focus-change
 * callbacks into two simpler events on a caller-supplied AudioFocusable. On API 26 and above it
 * uses a prebuilt AudioFocusRequest that names this object as listener. On older versions it
 * passes itself directly with the music stream, so requestFocus and abandonFocus take the same
 * version branch as the constructor.
 */
package uk.co.braratra.android.library.player;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import nz.co.meldavia.android.util.JSALogUtil;

public class SDIAudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private AudioManager mAudioManager;
    private AudioFocusable mFocusable;
    private AudioFocusRequest mAudioFocusRequest;

    /**
     * Callback target for focus changes; if it is null, every focus change is ignored.
     */
    public interface AudioFocusable
    {
        void onGainedAudioFocus();

        void onLostAudioFocus(boolean canDuck);
    }


    public SDIAudioFocusHelper(Context context, AudioFocusable focusable)
    {
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;

        // The request is built only on API 26+, and it is read only under the same version check.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this).build();
        }
    }


    public boolean requestFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A result of 1 is the granted value; any other result returns false.
            return 1 == mAudioManager.requestAudioFocus(mAudioFocusRequest);
        }
        else {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }


    public boolean abandonFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return 1 == mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
        }
        else {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange)
    {
        if (mFocusable == null)
        {
            return;
        }

        // Permanent and transient losses both end in onLostAudioFocus(false): the LOSS case logs,
        // then falls through and logs again. Any other focus value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                JSALogUtil.d("AUDIOFOCUS_GAIN");
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                JSALogUtil.d("AUDIOFOCUS_LOSS");
                // falls through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                JSALogUtil.d("AUDIOFOCUS_LOSS_TRANSIENT");
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                JSALogUtil.d("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
