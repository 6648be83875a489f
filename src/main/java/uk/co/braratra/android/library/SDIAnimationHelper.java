/*
 * Static helpers that load view animations from resources. The four slide helpers start the loaded
 * animation on the given view immediately and return it, so callers can attach listeners or cancel
 * it. The spinner helper only loads an animation and makes it repeat forever; the caller must
 * start it. Each call loads a new Animation instance.
 */
package uk.co.braratra.android.library;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class SDIAnimationHelper {

    /**
     * Public string keys for slide-in and slide-out; the helpers here do not read them.
     */
    public static final String SLIDE_IN_ANIMATION = "slide_in_animation";
    public static final String SLIDE_OUT_ANIMATION = "slide_out_animation";

    /**
     * Returns the animation after starting it; a listener added afterward can miss nothing only if
     * set before the next frame.
     */
    public static Animation moveViewInFromTop(final Context _context, final View _view) {
        final Animation animation = AnimationUtils.loadAnimation(_context, R.anim.jsa__slide_in_from_top);
        _view.startAnimation(animation);
        return animation;
    }

    public static Animation moveViewOutToTop(final Context _context, final View _view) {
        final Animation animation = AnimationUtils.loadAnimation(_context, R.anim.jsa__slide_out_to_top);
        _view.startAnimation(animation);
        return animation;
    }

    public static Animation moveViewInFromBottom(final Context _context, final View _view) {
        final Animation animation = AnimationUtils.loadAnimation(_context, R.anim.jsa__slide_in_from_bottom);
        _view.startAnimation(animation);
        return animation;
    }

    public static Animation moveViewOutToBottom(final Context _context, final View _view) {
        final Animation animation = AnimationUtils.loadAnimation(_context, R.anim.jsa__slide_out_to_bottom);
        _view.startAnimation(animation);
        return animation;
    }

    /**
     * Takes any animation resource id and overrides its repeat count with INFINITE, so the
     * animation never ends unless the caller cancels or clears it.
     */
    public static Animation getSpiningWheelAnimation(final Context _context, final int _resId) {
        final Animation animation = AnimationUtils.loadAnimation(_context, _resId);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

}
