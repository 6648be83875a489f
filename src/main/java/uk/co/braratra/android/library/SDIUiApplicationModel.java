package uk.co.braratra.android.library;

import android.content.Context;

import uk.co.braratra.android.library.model.SDIBasketModel;
import uk.co.braratra.android.library.model.SDIPushModel;
import uk.co.braratra.android.library.pioneer.SDIPioneerModel;

/**
 * Manages and loads all individual models.
 *
 */
public class SDIUiApplicationModel extends SDIApplicationModel {

    private static final long serialVersionUID = -2813372097932700141L;

    /* MODELS */

    private final SDIBasketModel mBasketModel;
    /**
     * Sub-models receive this model as their parent while construction is still in progress.
     */
    private final SDIPioneerModel mPioneerModel;
    private final SDIPushModel mPushModel;

    /**
     * Creates a new instance of the application model.
     *
     * @param context Application context.
     */
    public SDIUiApplicationModel(Context context) {
        // The base models are set up before the UI-specific ones.
        super(context);

        // Setup default models.
        mBasketModel = new SDIBasketModel(this);
        mPioneerModel = new SDIPioneerModel(this);
        mPushModel = new SDIPushModel(this);
    }

    /**
     * Returns a reference to the app basket model.
     *
     * @return Basket model.
     */
    public SDIBasketModel getBasketModel() {
        return mBasketModel;
    }

    /**
     * Returns a reference to the app pioneer model.
     *
     * @return Pioneer model.
     */
    public SDIPioneerModel getPioneerModel() {
        return mPioneerModel;
    }

    /**
     * Returns a reference to the app push model.
     *
     * @return Push model.
     */
    public SDIPushModel getPushModel() {
        return mPushModel;
    }

}
