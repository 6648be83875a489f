/*
 * When a dialog button is clicked, opens the system location-source settings screen and then
 * dismisses the dialog.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements DialogInterface.OnClickListener {

    /**
     * Must be assigned before the first click; it starts the settings screen.
     */
    Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which){
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The result comes back to this activity with request code 10.
        activity.startActivityForResult(myIntent, 10);
        dialog.dismiss();
    }

}
