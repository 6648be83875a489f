/*
 * View model for a shop section grid that passes each section-key request straight to the injected
 * data hub's Prismic content stream.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import javax.inject.Inject;

import rx.Observable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionGridViewModel;

public class SDIShopSectionGridPrismicViewModel implements SDIShopSectionGridViewModel {

    @Inject
    SDIDataHub mDataHub;

    public SDIShopSectionGridPrismicViewModel() {
        // Fills mDataHub through the application's object graph, so the field is usable as soon as
        // construction returns.
        SDIApplication.getApplication().getObjectGraph().inject(this);
    }

    @Override
    public Observable<SDISectionData> getSectionObservable(String sectionKey) {
        return mDataHub.getPrismicContent(sectionKey);
    }
}
