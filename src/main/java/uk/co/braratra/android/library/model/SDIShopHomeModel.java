/*
 * Holds in-memory shop home state: release data per section name, per-section request flags, three
 * chart-updating flags, and two sorted lists of ids purchased or queued for download this session.
 * Mutators other than onUserLogout and clearHasRequestedSectionReleases take getLock(), change
 * state, and then call dispatchEvent after leaving the synchronized block. The event payload is
 * the section name, the new flag value or the affected list. The section maps are created lazily
 * on first write, so every reader treats a null map as empty or absent. The id lists are re-sorted
 * after each add because every lookup on them uses Collections.binarySearch.
 */
package uk.co.braratra.android.library.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAMapUtil;

import uk.co.braratra.android.library.eo.SDIShopRelease;
import uk.co.braratra.android.library.eo.model.SDISectionData;

public class SDIShopHomeModel extends JSAModelProxy {

    private static final long serialVersionUID = 3468301826901258440L;

    public static final String SECTION_RELEASES_CHANGED = "section_releases_changed";
    public static final String REQUESTING_SECTION_RELEASES_CHANGED = "requesting_section_releases_changed";
    public static final String IS_UPDATING_CHART_RELEASES = "is_updating_chart_releases";
    public static final String IS_UPDATING_CHART_ARTISTS = "is_updating_chart_artists";
    public static final String IS_UPDATING_CHART_TRACKS = "is_updating_chart_tracks";
    public static final String SHOP_CACHE_CLEARED = "shop_cache_cleared";

    public static final String SESSION_PURCHASED_SDI_IDS = "session_purchased_sdi_ids";
    public static final String SESSION_PURCHASED_DOWNLOAD_QUEUE = "session_purchased_download_sdi_ids";

    /**
     * Track/Release IDs purchased during this session.
     */
    private final transient List<Long> mSessionPurchasedSdiIds = new ArrayList<>();

    /**
     * Ids queued for download this session, kept in ascending order so
     * isInSessionPurchasedDownloadQueue can binary-search it; duplicates are not removed.
     */
    private final transient List<Long> mSessionPurchasedDownloadQueueTrackSdiIds = new ArrayList<>();

    /**
     * Section data keyed by section identifier; null until the first setSectionData call.
     */
    private transient Map<String, SDISectionData> mSectionData;

    /**
     * Records sections whose request has finished at least once; it is created together with
     * mIsRequestingSectionDataMap, and clearIsRequestingSectionReleases does not empty it.
     */
    private transient Map<String, Boolean> mHasRequestedSectionDataMap;
    private transient Map<String, Boolean> mIsRequestingSectionDataMap;

    private transient boolean mUpdatingChartReleases;
    private transient boolean mUpdatingChartArtists;
    private transient boolean mUpdatingChartTracks;

    public SDIShopHomeModel(final JSAModel jsaModel) {
        super(jsaModel);
    }

    /**
     * Empties both session id lists without dispatching any event.
     */
    public void onUserLogout() {
        mSessionPurchasedSdiIds.clear();
        mSessionPurchasedDownloadQueueTrackSdiIds.clear();
    }

    /**
     * A map that was never created, a missing entry and a false entry all read as false.
     */
    public boolean hasRequestedSectionReleases(final String sectionName) {
        if (mHasRequestedSectionDataMap == null) {
            return false;
        }
        final Boolean hasRequested = mHasRequestedSectionDataMap.get(sectionName);
        return hasRequested != null && hasRequested;
    }

    /**
     * Clears all the has-requested flags.
     */
    public void clearHasRequestedSectionReleases() {
        synchronized (getLock()) {
            if (mHasRequestedSectionDataMap == null) {
                return;
            }
            mHasRequestedSectionDataMap.clear();
        }
    }

    /**
     * Reads without taking the lock; a section never passed to setIsRequestingSectionReleases
     * reads as false.
     */
    public boolean isRequestingSectionReleases(final String sectionName) {
        if (mIsRequestingSectionDataMap == null) {
            return false;
        }
        final Boolean isRequesting = mIsRequestingSectionDataMap.get(sectionName);
        return isRequesting != null && isRequesting;
    }

    public void setIsRequestingSectionReleases(final String sectionName, final boolean isRequesting) {
        synchronized (getLock()) {
            if (mIsRequestingSectionDataMap == null) {
                // Both flag maps are created here, so the has-requested map exists whenever the
                // requesting map does.
                mIsRequestingSectionDataMap = new JSAMapUtil.FixedLengthMap<>(100, true);
            }
            if (mHasRequestedSectionDataMap == null) {
                mHasRequestedSectionDataMap = new JSAMapUtil.FixedLengthMap<>(100, true);
            }
            mIsRequestingSectionDataMap.put(sectionName, isRequesting);

            // Always set it to true, once we're done making a request to a section.
            if (!isRequesting) {
                // Only the false call marks the section, so while its first request is still
                // running hasRequestedSectionReleases stays false.
                mHasRequestedSectionDataMap.put(sectionName, true);
            }
        }
        // Dispatched outside the lock with the section name as payload, for both true and false.
        dispatchEvent(REQUESTING_SECTION_RELEASES_CHANGED, sectionName);
    }

    public void clearIsRequestingSectionReleases() {
        final Set<String> keys;
        synchronized (getLock()) {
            if (mIsRequestingSectionDataMap == null) {
                return;
            }
            // Copy the keys, as the key set view is emptied by clear()
            keys = new LinkedHashSet<>(mIsRequestingSectionDataMap.keySet());
            mIsRequestingSectionDataMap.clear();
        }

        // One event per section that had an entry, true or false, so listeners can re-read each
        // flag, which now reads false.
        for (final String key : keys) {
            dispatchEvent(REQUESTING_SECTION_RELEASES_CHANGED, key);
        }
    }


    /**
     * Concatenates the releases of each named section in argument order and skips unknown names;
     * identifiers ("a", "b", "a") with a holding [r1] and b missing give [r1, r1]. Both paths
     * return a new list.
     */
    public List<? extends SDIShopRelease> getSectionReleases(final String... identifiers) {
        if (mSectionData == null || mSectionData.isEmpty()) {
            return new ArrayList<>();
        }

        final List<SDIShopRelease> shopReleases = new ArrayList<>();
        for (final String sectionName : identifiers) {
            final SDISectionData sectionData = mSectionData.get(sectionName);
            if (sectionData != null) {
                shopReleases.addAll(sectionData.getReleases());
            }
        }
        return shopReleases;
    }

    public SDISectionData getSectionData(final String section) {
        if (mSectionData == null || mSectionData.isEmpty()) {
            // Returns null both when the section is unknown and when no data has been stored yet.
            return null;
        }
        return mSectionData.get(section);
    }

    public void setSectionData(final String section, final List<? extends SDIShopRelease> releases) {
        // Wraps the releases in an SDISectionData with a null third argument and stores it through
        // the other overload, which also dispatches the event.
        setSectionData(section, new SDISectionData(section, releases, null));
    }

    public void setSectionData(final String identifier, final SDISectionData sectionData) {
        synchronized (getLock()) {
            if (mSectionData == null) {
                mSectionData = new JSAMapUtil.FixedLengthMap<>(100, true);
            }
            mSectionData.put(identifier, sectionData);
        }
        // The identifier is the event payload, dispatched after the lock is released.
        dispatchEvent(SECTION_RELEASES_CHANGED, identifier);
    }

    public boolean hasSectionData(final String sectionName) {
        // Checks the key, not the value, so a section stored with null SDISectionData still
        // returns true.
        return mSectionData != null && mSectionData.containsKey(sectionName);
    }

    public void clearSectionReleases() {
        final Set<String> sectionNames;

        synchronized (getLock()) {
            if (mSectionData == null) {
                return;
            }

            // Copy the keys, as the key set view is emptied by clear()
            sectionNames = new LinkedHashSet<>(mSectionData.keySet());
            mSectionData.clear();
        }

        // Each removed section gets its own SECTION_RELEASES_CHANGED event, after which
        // getSectionData returns null for it.
        for (final String sectionName : sectionNames) {
            dispatchEvent(SECTION_RELEASES_CHANGED, sectionName);
        }
    }

    /**
     * Carries no payload and changes no state here.
     */
    public void dispatchShopCacheCleared() {
        dispatchEvent(SHOP_CACHE_CLEARED);
    }


    public boolean isUpdatingChartReleases() {
        return mUpdatingChartReleases;
    }

    public void setIsUpdatingChartReleases(final boolean updatingChartReleases) {
        synchronized (getLock()) {
            // Repeated calls with the current value return early, so setting true twice dispatches
            // one event.
            if (updatingChartReleases == mUpdatingChartReleases) {
                return;
            }
            mUpdatingChartReleases = updatingChartReleases;
        }
        dispatchEvent(IS_UPDATING_CHART_RELEASES, updatingChartReleases);
    }

    public boolean isUpdatingChartArtists() {
        return mUpdatingChartArtists;
    }

    public void setIsUpdatingChartArtists(final boolean updatingChartArtists) {
        synchronized (getLock()) {
            // Same early return as setIsUpdatingChartReleases: only a real change dispatches.
            if (updatingChartArtists == mUpdatingChartArtists) {
                return;
            }
            mUpdatingChartArtists = updatingChartArtists;
        }
        dispatchEvent(IS_UPDATING_CHART_ARTISTS, updatingChartArtists);
    }

    public boolean isUpdatingChartTracks() {
        return mUpdatingChartTracks;
    }

    public void setIsUpdatingChartTracks(final boolean updatingChartTracks) {
        synchronized (getLock()) {
            // Same early return: only a real change dispatches.
            if (updatingChartTracks == mUpdatingChartTracks) {
                return;
            }
            mUpdatingChartTracks = updatingChartTracks;
        }
        dispatchEvent(IS_UPDATING_CHART_TRACKS, updatingChartTracks);
    }

    /**
     * Binary search over the sorted purchased list; a non-negative index means the id is present.
     */
    public boolean isSessionPurchased(final long sdiId) {
        synchronized (getLock()) {
            return Collections.binarySearch(mSessionPurchasedSdiIds, sdiId) >= 0;
        }
    }

    /**
     * Checks the ids in array order and returns the first one found in the purchased list; an
     * empty array or no match returns -1.
     */
    public long containsSessionPurchasedSdiId(final long[] sdiIds) {
        synchronized (getLock()) {
            for (final long sdiId : sdiIds) {
                final int index = Collections.binarySearch(mSessionPurchasedSdiIds, sdiId);
                if (index >= 0) {
                    return mSessionPurchasedSdiIds.get(index);
                }
            }
            return -1;
        }
    }

    public <T> long containsSessionPurchasedSdiId(final List<? extends T> list, JSAArrayUtil.MapFunction<T, Long> mapFunction) {
        if (list == null || mapFunction == null) {
            throw new IllegalArgumentException();
        }

        // Covers the whole list by delegating with start 0 and end list.size().
        return containsSessionPurchasedSdiId(list, mapFunction, 0, list.size());
    }

    public <T> long containsSessionPurchasedSdiId(final List<? extends T> list, JSAArrayUtil.MapFunction<T, Long> mapFunction, final int start, final int end) {
        if (list == null || mapFunction == null) {
            throw new IllegalArgumentException();
        }

        synchronized (getLock()) {
            // start is inclusive and end exclusive; an end past the list is cut short by the size
            // check, so end 10 on a 3-element list scans indices 0 to 2.
            for (int i=start; i < end; i++) {
                if (i >= list.size()) {
                    break;
                }

                // The mapped Long is unboxed, so a null from mapFunction throws
                // NullPointerException.
                final long sdiId = mapFunction.map(list.get(i));
                final int index = Collections.binarySearch(mSessionPurchasedSdiIds, sdiId);
                if (index >= 0) {
                    return mSessionPurchasedSdiIds.get(index);
                }
            }
            return -1;
        }
    }

    /**
     * Returns every match in the range as (list index, purchased id) pairs in index order; list
     * ids [5, 9, 12] against purchased [9, 12] with start 0 and end 3 give [(1, 9), (2, 12)]. The
     * list is empty when nothing matches.
     */
    public <T> List<JSATuple<Integer, Long>> containsSessionPurchasedSdiIds(final List<? extends T> list, JSAArrayUtil.MapFunction<T, Long> mapFunction, final int start, final int end) {
        if (list == null || mapFunction == null) {
            throw new IllegalArgumentException();
        }

        List<JSATuple<Integer, Long>> results = new ArrayList<>();

        synchronized (getLock()) {
            for (int i=start; i < end; i++) {
                if (i >= list.size()) {
                    break;
                }

                final long sdiId = mapFunction.map(list.get(i));
                final int index = Collections.binarySearch(mSessionPurchasedSdiIds, sdiId);
                if (index >= 0) {
                    results.add(new JSATuple<Integer, Long>(i, mSessionPurchasedSdiIds.get(index)));
                }
            }

            return results;
        }
    }

    public int getSessionPurchasedSdiIdCount() {
        synchronized (getLock()) {
            return mSessionPurchasedSdiIds.size();
        }
    }

    public void addSessionPurchasedSdiIds(final Collection<Long> sdiIds) {
        if (sdiIds == null) {
            throw new IllegalArgumentException();
        }

        synchronized (getLock()) {
            // Ids already present are added again, and the list only shrinks through onUserLogout.
            mSessionPurchasedSdiIds.addAll(sdiIds);

            // The binarySearch method expects the provided list to be sorted, otherwise undefined behaviours result
            Collections.sort(mSessionPurchasedSdiIds);
        }

        // The event carries the list field itself rather than a copy, read after the lock is
        // released.
        dispatchEvent(SESSION_PURCHASED_SDI_IDS, mSessionPurchasedSdiIds);
    }

    public boolean isInSessionPurchasedDownloadQueue(final long sdiId) {
        synchronized (getLock()) {
            return Collections.binarySearch(mSessionPurchasedDownloadQueueTrackSdiIds, sdiId) >= 0;
        }
    }

    /**
     * Adding an id that is already queued leaves two entries, so a single
     * removeFromSessionPurchasedDownloadQueue call still leaves it queued.
     */
    public void addToSessionPurchasedDownloadQueue(final long sdiId) {
        synchronized (getLock()) {
            mSessionPurchasedDownloadQueueTrackSdiIds.add(sdiId);

            // The binarySearch method expects the provided list to be sorted, otherwise undefined behaviours result
            Collections.sort(mSessionPurchasedDownloadQueueTrackSdiIds);
        }
        dispatchEvent(SESSION_PURCHASED_DOWNLOAD_QUEUE, mSessionPurchasedDownloadQueueTrackSdiIds);
    }

    public void addToSessionPurchasedDownloadQueue(final Collection<Long> collection) {
        if (collection == null) {
            throw new IllegalArgumentException();
        }

        synchronized (getLock()) {
            mSessionPurchasedDownloadQueueTrackSdiIds.addAll(collection);

            // The binarySearch method expects the provided list to be sorted, otherwise undefined behaviours result
            Collections.sort(mSessionPurchasedDownloadQueueTrackSdiIds);
        }
        dispatchEvent(SESSION_PURCHASED_DOWNLOAD_QUEUE, mSessionPurchasedDownloadQueueTrackSdiIds);
    }

    public Collection<Long> getSessionPurchasedDownloadQueue() {
        synchronized (getLock()) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // add or remove ids.
            return new ArrayList<>(mSessionPurchasedDownloadQueueTrackSdiIds);
        }
    }

    public void removeFromSessionPurchasedDownloadQueue(final long sdiId) {
        synchronized (getLock()) {
            // Removes the first equal value, which keeps the list sorted; an id that is not queued
            // changes nothing but the event is still dispatched.
            mSessionPurchasedDownloadQueueTrackSdiIds.remove(Long.valueOf(sdiId));
        }
        dispatchEvent(SESSION_PURCHASED_DOWNLOAD_QUEUE, mSessionPurchasedDownloadQueueTrackSdiIds);
    }
}
