/*
 * Read-only view of one merchandising item, exposing its id, image link, descriptive text fields,
 * price string and link.
 */
package uk.co.braratra.android.library.eo.model;

import java.io.Serializable;

public interface SDIMerchandisingSectionItem extends Serializable {

    public Integer getId();

    public String getImageUrl();

    public String getTitle();

    public String getVersion();

    public String getArtistName();

    public String getType();

    public String getPrice();

    public String getUrl();
}
