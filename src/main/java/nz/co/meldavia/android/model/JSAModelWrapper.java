/*
 * Stands in for a JSAModel that may not exist yet, so callers can register and unregister
 * property-change listeners before it is set. While mModel is null, register and unregister calls
 * are recorded as WrapperAction objects in mActionQueue and report true. setModel then replays
 * them against the wrapper, which by then forwards each call to the real model. Once a model is
 * present, every JSAIModel call goes straight through to it, while events dispatched before
 * setModel are not kept.
 */
package nz.co.meldavia.android.model;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * A model wrapper, for when you want to pass a model wrapper to a class that doesn't know when
 * the model is available, and you want it to be able to register itself as a listener.
 */
public class JSAModelWrapper implements JSAIModel {

    // - Member Variables -------------------------------------------------------------------------

    protected JSAModel mModel;
    /**
     * Pending listener changes in the order they were requested; setModel replays the whole list.
     */
    protected List<WrapperAction> mActionQueue = new ArrayList<WrapperAction>();

    // - General Methods --------------------------------------------------------------------------

    public JSAModel getModel() {
        return mModel;
    }

    /**
     * Setting null only detaches the model, and later register calls queue again. Each non-null
     * model replays every queued action in insertion order, so a register followed by an
     * unregister of the same listener ends with it unregistered.
     */
    public void setModel(JSAModel model) {
        mModel = model;
        if (mModel != null) {
            for (WrapperAction action : mActionQueue) {
                // The action calls back into this wrapper; with mModel now set, that call forwards
                // to the model instead of queuing again.
                action.execute(this);
            }
        }
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public boolean dispatchEvent(String event, Object value) {
        // With no model the event is dropped rather than queued, and true is still returned.
        return (mModel != null) ? mModel.dispatchEvent(event, value) : true;
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<JSAPropertyChangeEvent> l) {
        // A listener that is only queued reports false here until setModel has replayed its
        // registration.
        return (mModel != null) ? mModel.isListenerRegistered(l) : false;
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> l) {
        boolean result;
        if (mModel != null) {
            result = mModel.registerListener(l);
        } else {
            // Deferred until setModel; true here means only that the request was recorded.
            mActionQueue.add(new RegisterListenerWrapperAction(l));
            result = true;
        }
        return result;
    }

    @Override
    public boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> l, boolean weak) {
        // The wrapper keeps no weak references: the listener is registered strongly.
        return registerListener(l);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> l) {
        boolean result;
        if (mModel != null) {
            result = mModel.unregisterListener(l);
        } else {
            // Recorded in the same list as registrations, so replay keeps their relative order.
            mActionQueue.add(new UnregisterListenerWrapperAction(l));
            result = true;
        }
        return result;
    }

    // - Inner Classes ----------------------------------------------------------------------------

    protected static interface WrapperAction {
        /**
         * Replays one deferred call against the wrapper passed in.
         */
        public void execute(JSAModelWrapper wrapper);
    }

    // -------------------------------------------------------------------------------------------

    protected static class DispatchEventWrapperAction implements WrapperAction {

        protected String mPropertyName;
        protected Object mValue;

        // -------------------------------------------------------------------------------------------

        protected DispatchEventWrapperAction(String propertyName, Object value) {
            mPropertyName = propertyName;
            mValue = value;
        }

        // -------------------------------------------------------------------------------------------

        @Override
        public void execute(JSAModelWrapper wrapper) {
            wrapper.dispatchEvent(mPropertyName, mValue);
        }
    }

    // -------------------------------------------------------------------------------------------

    protected static class RegisterListenerWrapperAction implements WrapperAction {

        protected JSAOnEventListener<JSAPropertyChangeEvent> mListener;

        // -------------------------------------------------------------------------------------------

        protected RegisterListenerWrapperAction(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            mListener = listener;
        }

        // -------------------------------------------------------------------------------------------

        @Override
        public void execute(JSAModelWrapper wrapper) {
            wrapper.registerListener(mListener);
        }
    }

    // -------------------------------------------------------------------------------------------

    protected static class UnregisterListenerWrapperAction implements WrapperAction {

        protected JSAOnEventListener<JSAPropertyChangeEvent> mListener;

        // -------------------------------------------------------------------------------------------

        protected UnregisterListenerWrapperAction(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            mListener = listener;
        }

        // -------------------------------------------------------------------------------------------

        @Override
        public void execute(JSAModelWrapper wrapper) {
            wrapper.unregisterListener(mListener);
        }
    }
}
