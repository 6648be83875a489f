package uk.co.braratra.android.library.eo.server.xml;

import uk.co.braratra.android.library.ui.helper.SDIPurchasableItem;

/**
 * Joins the search-result accessors with a purchasable item's getters and setters in one type.
 */
public interface SDIPurchasableSearchResult extends SDISearchResult, SDIPurchasableItem, SDIPurchasableItem.Setter {

}
