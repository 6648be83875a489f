/*
 * Read-only view of one merchandising section: title, text, type label and its items.
 */
package uk.co.braratra.android.library.eo.model;

import java.io.Serializable;
import java.util.List;

public interface SDIMerchandisingSection extends Serializable {

    public String getTitle();

    public String getText();

    public String getType();

    public List<SDIMerchandisingSectionItem> getItems();
}
