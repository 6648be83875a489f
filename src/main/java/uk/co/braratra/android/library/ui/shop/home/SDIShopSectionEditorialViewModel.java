/*
 * Editorial version of the shop home sections: each section key's data comes from the data hub's
 * editorial content. Tapping a release opens it through the base class and then fires an analytics
 * event chosen by the section's key.
 */
package uk.co.braratra.android.library.ui.shop.home;

import javax.inject.Inject;

import rx.Observable;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIShopSectionEditorialViewModel extends SDIShopSectionBaseViewModel {

    @Inject SDIDataHub mDataHub;

    public SDIShopSectionEditorialViewModel() {
        super();
        // Injecting in the constructor makes mDataHub available before initialize runs.
        SDIApplication.getApplication().getObjectGraph().inject(this);
    }

    @Override
    public void onReleaseSelected(final SDIShopRelease pRelease, final Section pSection) {
        // Navigation happens first, the analytics event after.
        super.onReleaseSelected(pRelease, pSection);

        // NOTE: section title may vary, so using section key for analytics
        switch (pSection.getKey()) {
            case "new-albums":
                SDIAnalyticsUtil.trackEventFeaturedNewReleasesItemPressed(pRelease.getTitle(), pRelease.getArtistName());
                break;
            case "new-tracks":
                SDIAnalyticsUtil.trackEventFeaturedSinglesEpsItemPressed(pRelease.getTitle(), pRelease.getArtistName());
                break;
            case "featured-products-last-week":
                SDIAnalyticsUtil.trackEventFeaturedFeaturedItemPressed(pRelease.getTitle(), pRelease.getArtistName());
                break;
            case "new-preorders":
                SDIAnalyticsUtil.trackEventFeaturedFutureReleasesItemPressed(pRelease.getTitle(), pRelease.getArtistName());
                break;
            case "new-hd":
                SDIAnalyticsUtil.trackEventFeaturedHdItemPressed(pRelease.getTitle(), pRelease.getArtistName());
                break;
            // Keys other than these five record no event.
            default:
                break;
        }
    }

    @Override
    public Observable<SDISectionData> getSectionObservable(final String pSectionKey) {
        // Called by the base class once for the first section and once for each section still
        // missing.
        return mDataHub.getEditorialContent(pSectionKey);
    }
}
