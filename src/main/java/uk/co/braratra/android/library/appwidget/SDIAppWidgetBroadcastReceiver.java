/*
 * Relays broadcasts carrying the player service command action to SDIPlayerService, copying their
 * extras onto an explicit intent with the same action; other actions are ignored.
 */
package uk.co.braratra.android.library.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.braratra.android.library.service.SDIPlayerService;

public class SDIAppWidgetBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("uk.co.braratra.android.library.playerservicecommand"))
		{
			Intent i = new Intent(context, SDIPlayerService.class);
			i.putExtras(intent);
			i.setAction("uk.co.braratra.android.library.playerservicecommand");
			context.startService(i);
		}
	}
}
