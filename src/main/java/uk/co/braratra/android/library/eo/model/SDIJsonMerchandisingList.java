/*
 * Holds a merchandising list read from JSON by Jackson. The title, text, link and sections map
 * from the JSON keys, while the release list and index are plain state filled in later through
 * their setters.
 */
package uk.co.braratra.android.library.eo.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import uk.co.braratra.android.library.eo.SDIShopRelease;

public class SDIJsonMerchandisingList implements Serializable {

    private static final long serialVersionUID = -6551389750261172666L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("text")
    private String text;

    @JsonProperty("url")
    private String url;

    @JsonProperty("sections")
    private List<SDIJsonMerchandisingSection> sections;

    /**
     * Not annotated for JSON; it stays null until setReleases is called, and the setter stores the
     * caller's list reference.
     */
    private List<? extends SDIShopRelease> mReleases;
    /**
     * Defaults to zero until setIndex is called.
     */
    private int mIndex;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public List<SDIJsonMerchandisingSection> getSections() {
        return sections;
    }

    public List<? extends SDIShopRelease> getReleases() {
        return mReleases;
    }

    public void setReleases(List<? extends SDIShopRelease> releases) {
        mReleases = releases;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
