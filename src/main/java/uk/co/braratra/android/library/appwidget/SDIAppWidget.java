package uk.co.braratra.android.library.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.util.SDIAppWidgetUtil;

/**
 * Home screen widget provider.
 * <p>
 * Both {@link #onUpdate(android.content.Context, android.appwidget.AppWidgetManager, int[])} and
 * {@link #onEnabled(android.content.Context)} refresh the widget from the application model.
 * </p>
 */
public class SDIAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The appWidgetIds argument is ignored; the widget is always refreshed as a whole from the
        // current application model.
        SDIAppWidgetUtil.updateAppWidget(context, SDIApplication.getApplicationModel());
    }

    @Override
    public void onEnabled(Context context) {
        // The super call comes first so the base provider's enable handling runs before the widget
        // is first drawn.
        super.onEnabled(context);
        SDIAppWidgetUtil.updateAppWidget(context, SDIApplication.getApplicationModel());
    }

}
