/*
 * Opens a screen with a fixed layout and no options menu; startActivity targets it with an
 * explicit component built from the calling activity.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;

public class SDIAboutPreferenceActivity extends SDIBaseActivity {

    public static void startActivity(final Activity activity) {

        // A null activity throws IllegalArgumentException at once.
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        final Intent intent = new Intent();

        final ComponentName name = new ComponentName(activity, SDIAboutPreferenceActivity.class);
        intent.setComponent(name);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle bundle) {

        super.onCreate(bundle);
    }

    @Override
    protected int getContentViewLayoutId() {

        return R.layout.about_preference_activity;
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return false;
    }
}
