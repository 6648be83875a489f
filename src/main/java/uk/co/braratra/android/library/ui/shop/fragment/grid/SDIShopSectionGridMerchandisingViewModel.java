/*
 * Grid view model that gets section data from the data hub's merchandising content. The
 * constructor injects the instance from the application object graph, so mDataHub is ready before
 * getSectionObservable is called.
 */
package uk.co.braratra.android.library.ui.shop.fragment.grid;

import javax.inject.Inject;

import rx.Observable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionGridViewModel;

public class SDIShopSectionGridMerchandisingViewModel implements SDIShopSectionGridViewModel {

    @Inject SDIDataHub mDataHub;

    public SDIShopSectionGridMerchandisingViewModel() {
        SDIApplication.getApplication().getObjectGraph().inject(this);
    }

    /**
     * The grid fragment's section key is passed unchanged to the data hub as previewUrl.
     */
    @Override public Observable<SDISectionData> getSectionObservable(final String previewUrl) {
        return mDataHub.getMerchandisingContent(previewUrl);
    }
}
