/*
 * Loads the shop home's configured sections through an Observable that each subclass supplies, and
 * exposes them to a UI listener with loading, content and error flags. initialize must run first:
 * it stores the listeners, injects dependencies and reads the section definitions, whose first
 * entry acts as the mandatory section. onStart registers with the model and tracks the page view.
 * If nothing is loaded yet or the first section failed, it requests the first section alone and
 * the rest once that settles; otherwise it requests only the missing sections. Results go into a
 * map keyed by section key, and onStop cancels pending requests through a shared subscription
 * pool.
 */
package uk.co.braratra.android.library.ui.shop.home;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.jallavia.android.pool.JRXSubscriptionPool;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.config.SDIRuntimeConfig.SectionDefinition;
import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDISectionData;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

/**
 * Base functional implementation for {@link uk.co.braratra.android.library.ui.viewmodel.SDIShopSectionViewModel}
 */
public abstract class SDIShopSectionBaseViewModel extends SDIShopSectionViewModel {

    /**
     * Filled by the object graph, which initialize invokes; the subclass constructors also trigger
     * it.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIAnalyticsUtil.AnalyticsTracker mAnalyticsTracker;

    private UiListener mUiListener;
    private Listener mListener;
    private String mAnalyticsPageView;
    /**
     * Collects every section subscription so that onStop can cancel them together.
     */
    private JRXSubscriptionPool mSubscriptionPool = new JRXSubscriptionPool();
    private List<SectionDefinition> mSectionDefinitions;
    /**
     * True from the moment the first-section request is issued until its success or error callback
     * runs.
     */
    private boolean mIsLoadingInitial = false;
    /**
     * Keyed by section key. A LinkedHashMap keeps sections in the order their data first arrived,
     * not in config order, and a repeated key replaces the value but keeps its original position.
     */
    private Map<String, Section> mSections = new LinkedHashMap<>();

    @Override
    public void initialize(final String pAnalyticsPageView,
                           final Listener pListener,
                           final UiListener pUiListener) {
        mAnalyticsPageView = pAnalyticsPageView;
        mListener = pListener;
        mUiListener = pUiListener;
        // Injection fills mRuntimeConfig, which the next line reads.
        SDIApplication.getApplication().getObjectGraph().inject(this);
        mSectionDefinitions = mRuntimeConfig.getSectionDefinitions();
        // Only a null list fails here. An empty list passes, and later mSectionDefinitions.get(0)
        // in isErrorState and requestInitialSectionData throws on it.
        if (mSectionDefinitions == null) {
            throw new IllegalStateException("No section feeds defined for application");
        }
    }

    @Override
    public void onStart() {
        mModel.registerListener(this);

        if (mAnalyticsPageView != null) {
            mAnalyticsTracker.trackPageView(mAnalyticsPageView);
        }

        // The check compares counts; for example, 5 definitions and 3 sections triggers a reload.
        // The reload itself picks sections by whether the shop home model lacks their data, not by
        // what mSections holds.
        if (hasLoadedContent() && !isErrorState()) {
            // We only need to load more if the previous home section content failed...
            if (mSectionDefinitions.size() != mSections.size()) {
                requestRemainingSectionsData();
            }
        } else {
            requestInitialSectionData();
        }
        mUiListener.updateView();
    }

    @Override
    public void onStop() {
        // Cancels every pending section request; the next onStart requests again whatever is still
        // missing.
        mSubscriptionPool.unsubscribe();
    }

    @Override
    public void onDestroy() {
        mModel.unregisterListener(this);
    }

    @Override
    public boolean getLoadingVisible() {
        // Shown while the first request is out, or when there are no sections and the mandatory
        // section has not failed, as before any request is made.
        return mIsLoadingInitial || (!hasLoadedContent() && !isErrorState());
    }

    @Override
    public boolean getContentVisible() {
        return !mIsLoadingInitial && !getErrorVisible() && hasLoadedContent();
    }

    @Override
    public boolean getErrorVisible() {
        // The error is hidden while a first-section request is in flight, so a retry shows loading
        // instead.
        return !mIsLoadingInitial && isErrorState();
    }

    @Override
    public void onRetrySelected() {
        // A retry starts again from the first section, and its callbacks then fetch the rest.
        requestInitialSectionData();
    }

    @Override
    public void onReleaseSelected(final SDIShopRelease pRelease, final Section pSection) {
        mListener.startReleaseActivity(pRelease, "up_home_finish");
    }

    @Override
    public void onViewAllSelected(final String pSectionName, final String pSectionTitle) {
        mListener.startShopSectionGridActivity(pSectionName, pSectionTitle);
    }

    @Override
    public void onEvent(final JSAPropertyChangeEvent pEvent) {
        // Only when pEvent.equals reports the cache-cleared name does the UI drop its data and
        // loading restart. mSections is not emptied, so reloaded sections replace entries with the
        // same key; the view is refreshed for every event.
        if (pEvent.equals("shop_cache_cleared")) {
            mUiListener.clearData();
            requestInitialSectionData();
        }
        mUiListener.updateView();
    }

    private boolean hasLoadedContent() {
        // Counts the sections this view model has received, not what the model has cached.
        return getSections().size() > 0;
    }

    private boolean isErrorState() {
        // An error means the first configured section was requested but the shop home model holds
        // no data for it. Failures of later sections never count, and before any request
        // hasRequestedData is false, so there is no error.
        final String mandatorySectionName = mSectionDefinitions.get(0).getKey();
        final boolean hasRequestedData = mModel.getShopHomeModel().hasRequestedSectionReleases(mandatorySectionName);
        final boolean hasElementData = mModel.getShopHomeModel().hasSectionData(mandatorySectionName);
        return hasRequestedData && !hasElementData;
    }

    @Override
    public Collection<Section> getSections() {
        return mSections.values();
    }

    private void processSectionReleases(final SectionDefinition pSectionDefinition,
                                        final SDISectionData pSectionData) {
        // A null or empty response name falls back to the configured title. fromHtml strips markup
        // and decodes entities, e.g. "Rock &amp; Pop" becomes "Rock & Pop".
        String name = (!TextUtils.isEmpty(pSectionData.getName())) ? pSectionData.getName() : pSectionDefinition.getTitle();
        mSections.put(
                pSectionDefinition.getKey(),
                new Section(
                        pSectionDefinition.getKey(),
                        Html.fromHtml(name).toString(),
                        pSectionDefinition.getAnalyticsScreenName(),
                        pSectionDefinition.getSpanConfig(),
                        pSectionData.getReleases()
                )
        );
    }

    /**
     * Linear search by key. It throws for a key that no definition has, such as a response whose
     * key matches no configured section.
     */
    private SectionDefinition getSectionDefinition(final String pSectionKey) {
        for (SectionDefinition definition : mSectionDefinitions) {
            if (pSectionKey.equals(definition.getKey())) {
                return definition;
            }
        }
        throw new IllegalArgumentException("No section definition found for: " + pSectionKey);
    }

    /**
     * Subclasses return the request for one section key. Callers choose its threads, and
     * requestRemainingSectionsData relies on the emitted data carrying that same key.
     */
    protected abstract Observable<SDISectionData> getSectionObservable(final String pSectionKey);

    private void requestInitialSectionData() {

        // Note: goal is minimize load time for first section, so we create request(s) for it before adding the remaining processes
        // to the queue:
        final int initialSectionLoadRequestCount = 1;
        // With the count fixed at 1, only the first definition's request goes out here. Both
        // callbacks handle index 0 by fetching the rest, so a failed first section still lets the
        // other sections load.
        for (int i = 0; i < initialSectionLoadRequestCount; i++) {
            final SectionDefinition section = mSectionDefinitions.get(i);
            final Observable<SDISectionData> observable =
                    getSectionObservable(section.getKey())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());

            // A final copy of i that the anonymous callbacks can capture.
            final int index = i;
            mSubscriptionPool.subscribe(observable, new Action1<SDISectionData>() {
                @Override
                public void call(final SDISectionData pReleases) {
                    processSectionReleases(section, pReleases);
                    if (index == 0) {
                        // Now fetch other sections...
                        requestRemainingSectionsData();
                    }
                    // Clearing the flag in both callbacks ends loading whether the first section
                    // succeeds or fails.
                    mIsLoadingInitial = false;
                    mUiListener.updateView();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(final Throwable throwable) {
                    if (SDIApplication.isDebugging()) {
                        throwable.printStackTrace();
                    }
                    if (index == 0) {
                        // Now fetch other sections...
                        requestRemainingSectionsData();
                    }
                    mIsLoadingInitial = false;
                    mUiListener.updateView();
                }
            });
        }

        // Results are delivered through the main-thread scheduler, so when this runs on the main
        // thread the callbacks come after this flag is set and clear it afterwards.
        mIsLoadingInitial = true;
        mUiListener.updateView();
    }

    /**
     * Builds one request for each definition whose data the shop home model lacks, each retried
     * once; for example, 5 definitions with 2 cached gives 3 requests.
     */
    private void requestRemainingSectionsData() {

        // We fire all the missing section requests off at once...
        final List<Observable<SDISectionData>> observables = new ArrayList<>();
        final SDIShopHomeModel shopHomeModel = mModel.getShopHomeModel();
        for (final SectionDefinition sectionDefinition : mSectionDefinitions) {
            if (!shopHomeModel.hasSectionData(sectionDefinition.getKey())) {
                observables.add(getSectionObservable(sectionDefinition.getKey()).retry(1));
            }
        }

        // mergeDelayError lets every successful section arrive even if others fail, and reports
        // errors once, after all of them finish. With an empty list the merged stream completes at
        // once and neither callback runs.
        final Observable<SDISectionData> resultObservable =
                Observable.mergeDelayError(observables)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        mSubscriptionPool.subscribe(resultObservable, new Action1<SDISectionData>() {
            @Override
            public void call(final SDISectionData pReleases) {
                // The response is matched to its definition by the key it carries, and the order
                // of arrival sets the position in mSections.
                processSectionReleases(getSectionDefinition(pReleases.getKey()), pReleases);
                mUiListener.updateView();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
                if (SDIApplication.isDebugging()) {
                    throwable.printStackTrace();
                }
                // Always called once, even when reporting errors from multiple elements...
                mUiListener.updateView();
            }
        });

        // Refreshes the view right after the requests are issued, before any results arrive.
        mUiListener.updateView();
    }
}
