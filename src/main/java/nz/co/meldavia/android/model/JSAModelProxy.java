/*
 * Delegates context, shared preferences, event dispatch and background work to the owning model,
 * so the proxy's property changes reach the model's listeners and its work runs where the model's
 * does.
 */
package nz.co.meldavia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

/**
 * A part of a {@link JSAModel}: its shared preferences are the model's, and the events it dispatches are
 * dispatched by the model, to the model's listeners.
 */
public abstract class JSAModelProxy extends JSAModelBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private final JSAModel mModel;

    public JSAModelProxy(JSAModel model) {
        super(false);
        // Rejected at construction, since every delegate below would otherwise fail later on the
        // null model.
        if (model == null) {
            throw new IllegalArgumentException();
        }
        mModel = model;
    }

    protected JSAModel getModel() {
        return mModel;
    }

    protected Context getContext() {
        return mModel.getContext();
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return mModel.getSharedPreferences();
    }

    @Override
    protected boolean dispatchEvent(String propertyName, Object data) {
        return mModel.dispatchEvent(propertyName, data);
    }

    @Override
    protected boolean runOnBackgroundThread(Runnable runnable) {
        return mModel.runOnBackgroundThread(runnable);
    }
}
