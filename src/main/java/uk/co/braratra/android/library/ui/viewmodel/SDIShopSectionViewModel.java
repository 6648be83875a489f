/*
 * Defines the contract for a view model behind a shop screen built from sections of releases. It
 * also receives property-change events as a JSAOnEventListener. A caller first passes a section
 * key and two callbacks to initialize, then drives the lifecycle through onStart, onStop and
 * onDestroy. The view reads getSections and the three visibility flags, and forwards taps to the
 * selection methods. Listener opens new screens, and UiListener is asked to redraw or to clear its
 * data.
 */
package uk.co.braratra.android.library.ui.viewmodel;

import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.SDIShopRelease;

public abstract class SDIShopSectionViewModel implements JSAOnEventListener<JSAPropertyChangeEvent> {

    public abstract void initialize(String sectionKey, Listener listener, UiListener uiListener);

    public abstract Collection<Section> getSections();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onReleaseSelected(SDIShopRelease selectedRelease, Section section);

    public abstract void onViewAllSelected(String dataId, String title);

    public abstract void onRetrySelected();

    public abstract boolean getLoadingVisible();

    public abstract boolean getErrorVisible();

    public abstract boolean getContentVisible();

    /**
     * Navigation callbacks that the view model uses to leave the current screen, either for one
     * release or for a full grid of a section.
     */
    public interface Listener {
        void startReleaseActivity(SDIShopRelease selectedRelease, String analyticsScreenName);

        void startShopSectionGridActivity(String key, String title);
    }

    /**
     * Immutable holder for one section row: its key, title, analytics screen name, span layout
     * config and releases. The release list is kept as the same reference that was passed in, so
     * later changes to that list show through getReleases.
     */
    public static class Section {
        private final String mKey;
        private final String mTitle;
        private final String mAnalyticsScreenName;
        private final SDIRuntimeConfig.SpanConfig mSpanConfig;
        private final List<? extends SDIShopRelease> mReleases;

        public Section(String key, String title, String analyticsScreenName, SDIRuntimeConfig.SpanConfig spanConfig, List<? extends SDIShopRelease> releases) {
            mKey = key;
            mTitle = title;
            mAnalyticsScreenName = analyticsScreenName;
            mSpanConfig = spanConfig;
            mReleases = releases;
        }

        public String getKey() {
            return mKey;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getAnalyticsScreenName() {
            return mAnalyticsScreenName;
        }

        public SDIRuntimeConfig.SpanConfig getSpanConfig() {
            return mSpanConfig;
        }

        public List<? extends SDIShopRelease> getReleases() {
            return mReleases;
        }

    }

    /**
     * View-side callbacks: updateView asks the view to redraw from the current getters, and
     * clearData asks it to drop what it shows.
     */
    public interface UiListener {
        void updateView();

        void clearData();
    }
}
