/*
 * Declares a source of section data, fetched by section key and delivered as an Observable stream.
 */
package uk.co.braratra.android.library.ui.viewmodel;

import rx.Observable;

import uk.co.braratra.android.library.eo.model.SDISectionData;

public interface SDIShopSectionGridViewModel {

    Observable<SDISectionData> getSectionObservable(String sectionKey);

}
