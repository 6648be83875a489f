/*
 * Prismic version of the shop home sections: the data for each section key comes from the data
 * hub's Prismic content, and the base class does all loading and display.
 */
package uk.co.braratra.android.library.ui.shop.home;

import javax.inject.Inject;

import rx.Observable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.model.SDISectionData;

public class SDIShopSectionPrismicViewModel extends SDIShopSectionBaseViewModel {

    @Inject SDIDataHub mDataHub;

    public SDIShopSectionPrismicViewModel() {
        super();
        // Injecting in the constructor makes mDataHub available before initialize runs.
        SDIApplication.getApplication().getObjectGraph().inject(this);
    }

    @Override
    public Observable<SDISectionData> getSectionObservable(final String pSectionKey) {
        return mDataHub.getPrismicContent(pSectionKey);
    }
}
