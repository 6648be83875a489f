/*
 * Builds a view intent for a url that any Context can start.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Static helpers that build intents.
 */
public class JSAIntentUtil {

    /**
     * @return an intent that opens the url in a browser
     */
    public static Intent getBrowserIntent(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
