package nz.co.meldavia.android.model;

import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Simple interface for a model.
 */
public interface JSAIModel extends JSAICompositeEventListener<JSAPropertyChangeEvent> {
    /**
     * Dispatches a property change event.
     *
     * @param eventName The event name.
     * @param value     The value of the change.
     * @return True if the dispatch was successful.
     */
    public boolean dispatchEvent(String eventName, Object value);
}
