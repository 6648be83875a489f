/*
 * Shows and hides the soft keyboard through the InputMethodManager of an Activity. Hiding needs a
 * window token, which is taken from the focused view or, if nothing has focus, from the window's
 * decor view.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers to show and hide the soft keyboard.
 */
public class JSAKeyboardUtil {

    /**
     * Hides the keyboard from the activity's focused view.
     */
    public static void hideKeyboard(Activity activity) {
        final View view = activity.getCurrentFocus();
        // The decor view stands in when nothing has focus, so a window token is still available.
        hideKeyboard(activity, view != null ? view : activity.getWindow().getDecorView());
    }

    /**
     * Hides the keyboard from the window of the view.
     */
    public static void hideKeyboard(Activity activity, View view) {
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity) {
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // toggleSoftInput switches the keyboard's state. SHOW_FORCED shows the keyboard, and
            // HIDE_IMPLICIT_ONLY lets the same call hide only a keyboard that was shown
            // implicitly.
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
