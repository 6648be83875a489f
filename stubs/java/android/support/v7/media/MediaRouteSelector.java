/*
 * Stand-in for android.support.v7.media.MediaRouteSelector of the support library mediarouter-v7, which no
 * registry serves here: the set of control categories a route must offer.
 */
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    public static final MediaRouteSelector EMPTY = new MediaRouteSelector(new ArrayList<String>());

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = controlCategories;
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    /**
     * A null list or a null filter throws here, whereas the support library skips nulls.
     */
    public boolean matchesControlFilters(List<IntentFilter> filters) {
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaRouteSelector && mControlCategories.equals(((MediaRouteSelector) o).mControlCategories);
    }

    @Override
    public int hashCode() {
        return mControlCategories.hashCode();
    }

    /**
     * Lacks the support library's addControlCategories, addSelector and copying constructor.
     */
    public static final class Builder {
        private final List<String> mControlCategories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return mControlCategories.isEmpty() ? EMPTY : new MediaRouteSelector(new ArrayList<String>(mControlCategories));
        }
    }
}
