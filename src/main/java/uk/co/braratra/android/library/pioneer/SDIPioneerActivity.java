package uk.co.braratra.android.library.pioneer;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Receives the model's property change events and is told when advanced mode starts or stops.
 */
public interface SDIPioneerActivity extends JSAOnEventListener<JSAPropertyChangeEvent> {

    /**
     * Called when the app goes into or out of advanced mode.
     */
    public void onAdvancedAppModeChanged();

}
