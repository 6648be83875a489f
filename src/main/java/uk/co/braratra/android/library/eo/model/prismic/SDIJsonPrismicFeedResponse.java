/*
 * Jackson model of a feed response whose results array is reduced to release id strings by a
 * custom deserializer. The deserializer tries four layouts of the first result's data object in a
 * fixed order: tiles list items, a comma-separated tiles string, carousel items, and a
 * comma-separated carousel string. It returns the first non-empty result. Each layout helper
 * returns an empty array when its keys are missing, which lets the chain fall through to the next
 * layout.
 */
package uk.co.braratra.android.library.eo.model.prismic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An object representing the response from the prismic feed
 */
public class SDIJsonPrismicFeedResponse
{
    /**
     * The raw results array never reaches this field; ResponseDeserializer replaces it with the
     * extracted ids, and getReleaseIds returns that same array instance on every call.
     */
    @JsonProperty("results")
    @JsonDeserialize(using = ResponseDeserializer.class)
    private String[] mReleaseIds;

    public String[] getReleaseIds()
    {
        return mReleaseIds;
    }

    /**
     * Turns the "results" array into release ids by reading only the data object of the first
     * result. An empty array gives no ids; otherwise the first element must have a data field.
     */
    static class ResponseDeserializer extends JsonDeserializer<String[]>
    {
        /**
         * JSON field names of the feed; each helper below walks one fixed path built from them.
         */
        private static final String DATA = "data";
        private static final String CUSTOM_PAGE_TILES_LIST = "custom-page-tiles-list";
        private static final String TILES_LIST_ITEMS = "tiles-list-items";
        private static final String VALUE = "value";
        private static final String ITEM_ID = "item-id";
        private static final String TEXT = "text";

        private static final String CUSTOM_PAGE_CAROUSEL = "custom-page-carousel";
        private static final String CAROUSEL_ITEMS = "carousel-items";

        private static final String TILES_LIST_ITEMS_LIST = "tiles-list-items-list";
        private static final String CAROUSEL_ITEMS_LIST = "carousel-items-list";

        @Override
        public String[] deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException
        {
            final JsonNode sliceNode = jsonParser.readValueAsTree();
            // An empty results array returns here, before get(0) is called on it.
            if (sliceNode.size() == 0)
            {
                return new String[0];
            }
            final JsonNode firstSliceNode = sliceNode.get(0).get(DATA);

            String[] releaseIds;

            // The order sets priority. If data holds both a tiles list and a carousel, only the
            // tiles ids are returned, and under the same parent a structured item list wins over a
            // comma-separated string.
            releaseIds = deserializeTilesListItems(firstSliceNode);
            if (releaseIds.length > 0)
            {
                return releaseIds;
            }

            releaseIds = deserializeTilesListItemsList(firstSliceNode);
            if (releaseIds.length > 0)
            {
                return releaseIds;
            }

            releaseIds = deserializeCarouselItems(firstSliceNode);
            if (releaseIds.length > 0)
            {
                return releaseIds;
            }

            releaseIds = deserializeCarouselItemsList(firstSliceNode);
            if (releaseIds.length > 0)
            {
                return releaseIds;
            }

            return new String[0];
        }

        private String[] deserializeTilesListItems(final JsonNode dataNode)
        {
            final String[] emptyArray = new String[0];

            // Go down into the node
            if (!dataNode.has(CUSTOM_PAGE_TILES_LIST))
            {
                return emptyArray;
            }

            final JsonNode customPageTilesList = dataNode.get(CUSTOM_PAGE_TILES_LIST);

            if (!customPageTilesList.has(TILES_LIST_ITEMS))
            {
                return emptyArray;
            }

            // Each element is expected to hold item-id.value as an array whose first entry has a
            // text field: {"item-id":{"value":[{"text":"123"}]}} yields "123", and only that first
            // entry is read.
            final JsonNode tilesListItems = customPageTilesList.get(TILES_LIST_ITEMS).get(VALUE);

            // Lets add them to a list
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < tilesListItems.size(); i++)
            {
                final String id = tilesListItems.get(i).get(ITEM_ID).get(VALUE).get(0).get(TEXT).textValue();
                list.add(id);
            }

            // Convert the list to an array
            return list.toArray(new String[list.size()]);
        }

        private String[] deserializeTilesListItemsList(final JsonNode dataNode)
        {
            final String[] emptyArray = new String[0];

            if (!dataNode.has(CUSTOM_PAGE_TILES_LIST))
            {
                return emptyArray;
            }

            final JsonNode customPageTilesList = dataNode.get(CUSTOM_PAGE_TILES_LIST);
            if (!customPageTilesList.has(TILES_LIST_ITEMS_LIST))
            {
                return emptyArray;
            }

            final JsonNode tilesListItemsList = customPageTilesList.get(TILES_LIST_ITEMS_LIST);

            // Return the value as an array
            final String tilesListItemsListString = tilesListItemsList.get(VALUE).textValue();
            // Splitting on a comma followed by a space turns "12, 34" into ["12", "34"], while
            // "12,34" stays a single id. An empty string gives a one-element array holding "",
            // which counts as non-empty and stops the fallback chain.
            return tilesListItemsListString.split(", ");
        }

        private String[] deserializeCarouselItems(final JsonNode dataNode)
        {
            final String[] emptyArray = new String[0];

            // Go down into the node
            if (!dataNode.has(CUSTOM_PAGE_CAROUSEL))
            {
                return emptyArray;
            }

            final JsonNode customPageCarousel = dataNode.get(CUSTOM_PAGE_CAROUSEL);

            if (!customPageCarousel.has(CAROUSEL_ITEMS))
            {
                return emptyArray;
            }

            // Get all values
            final JsonNode carouselItems = customPageCarousel.get(CAROUSEL_ITEMS).get(VALUE);

            // Lets add them to a list
            final List<String> list = new ArrayList<String>();
            for (int i = 0; i < carouselItems.size(); i++)
            {
                // Unlike the tiles layout, item-id.value here is read directly as text:
                // {"item-id":{"value":"123"}} yields "123".
                final String id = carouselItems.get(i).get(ITEM_ID).get(VALUE).textValue();
                list.add(id);
            }

            // Convert the list to an array
            return list.toArray(new String[list.size()]);
        }

        private String[] deserializeCarouselItemsList(final JsonNode dataNode)
        {
            final String[] emptyArray = new String[0];

            if (!dataNode.has(CUSTOM_PAGE_CAROUSEL))
            {
                return emptyArray;
            }

            final JsonNode customPageCarousel = dataNode.get(CUSTOM_PAGE_CAROUSEL);
            if (!customPageCarousel.has(CAROUSEL_ITEMS_LIST))
            {
                return emptyArray;
            }

            final JsonNode carouselItemsList = customPageCarousel.get(CAROUSEL_ITEMS_LIST);

            // Return the value as an array
            final String tilesListItemsListString = carouselItemsList.get(VALUE).textValue();
            // Uses the same comma-and-space split as the tiles string, so the same spacing and
            // empty-string cases apply.
            return tilesListItemsListString.split(", ");
        }
    }
}
