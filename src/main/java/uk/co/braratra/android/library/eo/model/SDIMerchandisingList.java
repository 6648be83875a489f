/*
 * Read-only view of a merchandising list: heading, text, link and its sections.
 */
package uk.co.braratra.android.library.eo.model;

import java.io.Serializable;
import java.util.List;

public interface SDIMerchandisingList extends Serializable {

    public String getTitle();

    public String getText();

    public String getUrl();

    public List<SDIMerchandisingSection> getSections();

}
