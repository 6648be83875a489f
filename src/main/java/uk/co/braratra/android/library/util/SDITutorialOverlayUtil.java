/*
 * Decides whether and where to show the stream/download tutorial overlay above a track list, and
 * fills it. The index finders read the list view's visible range and return -1 once preferences
 * mark the tutorial as viewed. They convert visible positions to data indices by removing the
 * header rows, then pick the qualifying row nearest the centre of the visible range.
 * updateViewStreamDownloadTutorialOverlay takes such an index, inflates the overlay from its
 * ViewStub on first use, and anchors two text items to that row when there is room below it.
 * dismissStreamDownloadTutorialOverlay marks the tutorial as viewed, so later lookups return -1 or
 * false, and hides the overlay through the same update method.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAListUtil;
import nz.co.meldavia.android.util.JSAViewUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.ui.custom.SDITutorialOverlay;

public class SDITutorialOverlayUtil {

    /**
     * True only when this session has purchases, the tutorial has not been viewed, and this
     * particular id was bought in this session.
     */
    public static boolean getShowStreamDownloadTutorialOverlaySessionPurchased(long sdiId) {
        final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();

        if(shopHomeModel.getSessionPurchasedSdiIdCount() == 0) {
            return false;
        }

        final int tutorialId = SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD;

        if(SDIApplication.getApplicationModel().getPreferencesModel().isUserTutorialViewed(tutorialId)) {
            return false;
        }

        return shopHomeModel.isSessionPurchased(sdiId);
    }

    /**
     * Returns the index of the visible session purchased item closest to the center of the list
     * view, or -1 if none of the visible items meet criteria.
     *
     * @param sdiIdExtractor maps a list item to its sdiId
     * @throws IllegalArgumentException
     */
    public static <T> int getShowStreamDownloadTutorialOverlaySessionPurchasedItemIndex(List<? extends T> list, JSAArrayUtil.MapFunction<T, Long> sdiIdExtractor, final ListView listView) {
        // All three arguments are required. The checks run cheapest first: an unlaid-out list
        // (negative positions), then no session purchases, then the tutorial already viewed.
        if(list == null || sdiIdExtractor == null || listView == null) {
            throw new IllegalArgumentException();
        }

        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = listView.getLastVisiblePosition();

        final int headerViewCount = listView.getHeaderViewsCount();

        if(firstPosition < 0 || lastPosition < 0) {
            return -1;
        }

        final SDIShopHomeModel shopHomeModel = SDIApplication.getApplicationModel().getShopHomeModel();

        if(shopHomeModel.getSessionPurchasedSdiIdCount() == 0) {
            return -1;
        }

        final int tutorialId = SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD;

        if(SDIApplication.getApplicationModel().getPreferencesModel().isUserTutorialViewed(tutorialId)) {
            return -1;
        }

        // Converts visible positions to a half-open range of data indices. Example: 1 header,
        // first visible 0, last visible 5 and 10 items give start max(0,1)-1 = 0 and end
        // min(6,11)-1 = 5, so rows 0 to 4. With 3 items the end becomes min(6,4)-1 = 3, which
        // keeps it inside the list.
        final int firstPositionAdjusted = Math.max(firstPosition, headerViewCount) - headerViewCount;
        final int lastPositionAdjusted = Math.min(lastPosition + 1, list.size() + headerViewCount) - headerViewCount;

        // Each returned tuple's first value is used as the list index, both for the distance to
        // the centre and as the result.
        final List<JSATuple<Integer, Long>> sessionPurchasedIndices = shopHomeModel.containsSessionPurchasedSdiIds(list, sdiIdExtractor, firstPositionAdjusted, lastPositionAdjusted);

        if(sessionPurchasedIndices.size() == 0) {
            return -1;
        }

        // Order matches by distance to visible region center, lowest first
        final int visibleDiff = lastPositionAdjusted - firstPositionAdjusted;
        // Example: range 0 to 5 gives diff 5 and centre max(0, 2+0-1) = 1. The -1 moves the centre
        // one row up, and the max keeps it at or after the range start when the range is only one
        // or two rows.
        final int visibleCenter = Math.max(firstPositionAdjusted, visibleDiff / 2 + firstPositionAdjusted - 1);

        // Collections.sort is stable, so matches at equal distance from the centre keep the order
        // in which containsSessionPurchasedSdiIds returned them.
        Collections.sort(sessionPurchasedIndices, new Comparator<JSATuple<Integer, Long>>() {
            @Override
            public int compare(JSATuple<Integer, Long> innerLeft, JSATuple<Integer, Long> innerRight) {
                return JSAIntegerUtil.compareTo(Math.abs(innerLeft.getA() - visibleCenter), Math.abs(innerRight.getA() - visibleCenter));
            }
        });

        return sessionPurchasedIndices.get(0).getA();
    }

    /**
     * Unlike the session-purchase variant, this one has no purchase check. findItemFunction is an
     * optional filter, and null accepts every row. A row qualifies when its cache state is null or
     * reports no track cached.
     */
    public static <T> int getShowStreamDownloadTutorialOverlayDownloadableItemIndex(List<? extends T> list, JSAArrayUtil.MapFunction<T, SDITrack.CacheState> cacheStateExtractor, final ListView listView, final JSAArrayUtil.FindFunction<T> findItemFunction) {
        if(list == null || cacheStateExtractor == null || listView == null) {
            throw new IllegalArgumentException();
        }

        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = listView.getLastVisiblePosition();

        final int headerViewCount = listView.getHeaderViewsCount();

        if(firstPosition < 0 || lastPosition < 0) {
            return -1;
        }

        final int tutorialId = SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD;

        if(SDIApplication.getApplicationModel().getPreferencesModel().isUserTutorialViewed(tutorialId)) {
            return -1;
        }

        final int firstPositionAdjusted = Math.max(firstPosition, headerViewCount) - headerViewCount;
        final int lastPositionAdjusted = Math.min(lastPosition + 1, list.size() + headerViewCount) - headerViewCount;

        final int visibleDiff = lastPositionAdjusted - firstPositionAdjusted;
        final int visibleCenter = Math.max(firstPositionAdjusted, visibleDiff / 2 + firstPositionAdjusted - 1);

        int indexClosestCenter = -1;
        int indexClosestCenterDistance = Integer.MAX_VALUE;

        SDITrack.CacheState trackCacheState;
        boolean trackIsUncached;
        int trackCenterDistance;

        // Rows are scanned from the top, and the strict < keeps the first one found on ties. With
        // centre 3, uncached rows 1 and 5 are both 2 away, so 1 is returned.
        for(int i = firstPositionAdjusted; i < lastPositionAdjusted; i++) {
            if(findItemFunction != null && !findItemFunction.matches(list.get(i))) {
                continue;
            }

            trackCacheState = cacheStateExtractor.map(list.get(i));
            trackIsUncached = trackCacheState == null || trackCacheState.isNoTrackCached();

            if(trackIsUncached) {
                trackCenterDistance = Math.abs(visibleCenter - i);

                if(trackCenterDistance < indexClosestCenterDistance) {
                    indexClosestCenter = i;
                    indexClosestCenterDistance = trackCenterDistance;
                }
            }
        }

        return indexClosestCenter;
    }

    /**
     * Cursor form of the same search, with the row count from cursor.getCount().
     */
    public static <T> int getShowStreamDownloadTutorialOverlayDownloadableItemIndex(Cursor cursor, JSAArrayUtil.MapFunction<Cursor, SDITrack.CacheState> cacheStateExtractor, final ListView listView) {
        if(cursor == null || cacheStateExtractor == null || listView == null) {
            throw new IllegalArgumentException();
        }

        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = listView.getLastVisiblePosition();

        final int headerViewCount = listView.getHeaderViewsCount();

        if(firstPosition < 0 || lastPosition < 0) {
            return -1;
        }

        final int tutorialId = SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD;

        if(SDIApplication.getApplicationModel().getPreferencesModel().isUserTutorialViewed(tutorialId)) {
            return -1;
        }

        final int firstPositionAdjusted = Math.max(firstPosition, headerViewCount) - headerViewCount;
        final int lastPositionAdjusted = Math.min(lastPosition + 1, cursor.getCount() + headerViewCount) - headerViewCount;

        final int visibleDiff = lastPositionAdjusted - firstPositionAdjusted;
        final int visibleCenter = Math.max(firstPositionAdjusted, visibleDiff / 2 + firstPositionAdjusted - 1);

        int indexClosestCenter = -1;
        int indexClosestCenterDistance = Integer.MAX_VALUE;

        SDITrack.CacheState trackCacheState;
        boolean trackIsUncached;
        int trackCenterDistance;

        for(int i = firstPositionAdjusted; i < lastPositionAdjusted; i++) {
            // The cursor is repositioned for each row and left on the last visible row scanned, so
            // callers that depend on its position must move it again.
            cursor.moveToPosition(i);
            trackCacheState = cacheStateExtractor.map(cursor);
            trackIsUncached = trackCacheState == null || trackCacheState.isNoTrackCached();

            if(trackIsUncached) {
                trackCenterDistance = Math.abs(visibleCenter - i);

                if(trackCenterDistance < indexClosestCenterDistance) {
                    indexClosestCenter = i;
                    indexClosestCenterDistance = trackCenterDistance;
                }
            }
        }

        return indexClosestCenter;
    }

    /**
     * Populates a SDITutorialOverlay with content which describes the Stream/Download service,
     * inflating it from the stub if needed, or hides it when the overlay is disabled.
     *
     * @return the (possibly newly inflated) tutorial overlay
     */
    public static SDITutorialOverlay updateViewStreamDownloadTutorialOverlay(Context activity, ViewStub tutorialOverlayStub, SDITutorialOverlay tutorialOverlay, ListView listView, boolean tutorialOverlayEnabled, int listViewItemIndex, SDITutorialOverlay.OnHideOverlayListener onHideOverlayListener) {
        // Returns the overlay the caller should keep. The stub can be inflated only once, so the
        // returned instance must be passed back on later calls.
        if(activity == null || tutorialOverlayStub == null || listView == null) {
            throw new IllegalArgumentException();
        }

        // Disabled with nothing inflated yet: nothing is created and null is returned.
        if(!tutorialOverlayEnabled && tutorialOverlay == null) {
            return tutorialOverlay;
        }

        if(!tutorialOverlayEnabled) {
            tutorialOverlay.setVisibility(View.GONE);
        }

        if(!tutorialOverlayEnabled) {
            return tutorialOverlay;
        }

        // First enabled call: the stub is replaced by the overlay it inflates.
        if(tutorialOverlay == null) {
            tutorialOverlay = (SDITutorialOverlay)tutorialOverlayStub.inflate();
        }

        // Items are cleared before adding, so repeated updates during scrolling don't stack
        // duplicate labels.
        tutorialOverlay.clearOverlayItems();

        final int streamDownloadTitleMargin = JSADimensionUtil.getPixelsForDips(15, activity);
        final int streamDownloadSubtitleMargin = (int)activity.getResources().getDimension(R.dimen.shop_release_fragment_content_padding_side);
        final int streamDownloadSubtitleOffset = JSADimensionUtil.getPixelsForDips(10, activity);

        // A null child, for example an index off screen, fails isTargetValid and hides the
        // overlay.
        final View trackListViewItem = JSAListUtil.getListViewChild(listView, listViewItemIndex);
        tutorialOverlayEnabled &= isTargetValid(activity, listView, tutorialOverlay, trackListViewItem);

        tutorialOverlay.setVisibility(tutorialOverlayEnabled ? View.VISIBLE : View.GONE);

        if(!tutorialOverlayEnabled) {
            return tutorialOverlay;
        }

        tutorialOverlay.setBackgroundTarget(trackListViewItem);

        final String spannableLargeUnformatted = activity.getString(R.string._tutorial_overlay_tap_to_stream);
        final String spannableSmallUnformatted = activity.getString(R.string._tutorial_overlay_saved_to_phone_after_streaming);

        final TextAppearanceSpan largeTextAppearanceSpan = new TextAppearanceSpan(activity, R.style.TutorialOverlayItem_TextView);
        final TextAppearanceSpan smallTextAppearanceSpan = new TextAppearanceSpan(activity, R.style.TutorialOverlayItem_TextView_Small);

        // A two-line label: the large style covers the first string, and the small style covers
        // everything from its end to the end of the text, including the newline.
        final SpannableStringBuilder streamDownloadTitleText = new SpannableStringBuilder(spannableLargeUnformatted + "\n" + spannableSmallUnformatted);
        streamDownloadTitleText.setSpan(largeTextAppearanceSpan, 0, spannableLargeUnformatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        streamDownloadTitleText.setSpan(smallTextAppearanceSpan, spannableLargeUnformatted.length(), streamDownloadTitleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The title sits at the top left of the target row; the "download" label sits at the
        // bottom right with the content side padding as its margin.
        tutorialOverlay.addOverlayItem(trackListViewItem, streamDownloadTitleText, Gravity.TOP | Gravity.LEFT, streamDownloadTitleMargin, streamDownloadSubtitleOffset);
        tutorialOverlay.addOverlayItem(trackListViewItem, R.string.download, Gravity.BOTTOM | Gravity.RIGHT, streamDownloadSubtitleMargin, streamDownloadSubtitleOffset);
        tutorialOverlay.setOnHideOverlayListener(onHideOverlayListener);
        tutorialOverlay.invalidate();

        return tutorialOverlay;
    }

    private static boolean isTargetValid(final Context context, final ListView listView, final SDITutorialOverlay tutorialOverlay, final View track) {
        if(track == null) {
            return false;
        }

        // A just-inflated overlay has zero width before its first layout, so the list view's
        // bounds are used in its place.
        Rect displayBounds = JSAViewUtil.getViewBounds(tutorialOverlay);

        if(displayBounds.width() == 0) {
            displayBounds = JSAViewUtil.getViewBounds(listView);
        }

        final int minShowDistanceBelowTrack = (int)context.getResources().getDimension(R.dimen.tutorial_overlay_item_min_show_distance_below);

        // Requires more than the minimum free height below the row's bottom edge, measured in its
        // parent's coordinates. Example: height 1000, bottom 850 and minimum 200 leave 150, which
        // is too little, so the overlay is not shown.
        return displayBounds.height() - track.getBottom() > minShowDistanceBelowTrack;
    }

    /**
     * tutorialOverlay must be non-null because it is used directly. Clearing happens before the
     * preference write, and the final update with enabled set to false only sets the overlay to
     * GONE and returns without inflating.
     */
    public static void dismissStreamDownloadTutorialOverlay(Context context, ViewStub tutorialOverlayStub, SDITutorialOverlay tutorialOverlay, ListView listView) {
        final int streamDownloadTutorialOverlayId = SDIConstants.TUTORIAL_ID_STREAM_DOWNLOAD;

        final SDIPreferencesModel preferencesModel = SDIApplication.getApplicationModel().getPreferencesModel();

        tutorialOverlay.clearOverlayItems();
        tutorialOverlay.clearBackgroundTarget();

        preferencesModel.setUserTutorialViewed(streamDownloadTutorialOverlayId, true);

        updateViewStreamDownloadTutorialOverlay(context, tutorialOverlayStub, tutorialOverlay, listView, false, 0, null);
    }
}
