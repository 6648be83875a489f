/*
 * Jackson data holder for one merchandising section; SDINetworkHub walks its items to collect
 * release ids.
 */
package uk.co.braratra.android.library.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Merchandising section read from JSON, with its items.
 */
public class SDIJsonMerchandisingSection implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields do not change.
     */
    private static final long serialVersionUID = 3817460214932457716L;

    /**
     * There are no setters, so Jackson fills the fields through these annotations.
     */
    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("text")
    private String mText;

    @JsonProperty("type")
    private String mType;

    /**
     * Null when the JSON has no "items" key.
     */
    @JsonProperty("items")
    private List<SDIJsonMerchandisingSectionItem> mItems;

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }

    public List<SDIJsonMerchandisingSectionItem> getItems() {
        return mItems;
    }
}
