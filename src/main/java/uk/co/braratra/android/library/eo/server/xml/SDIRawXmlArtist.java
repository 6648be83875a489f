/*
 * Maps an artist XML element with the Simple XML framework. The id attribute and the name element
 * are required, while appearsAs, image and sortName stay null when absent. Because strict=false is
 * set, unknown child elements are ignored and do not cause parsing to fail.
 */
package uk.co.braratra.android.library.eo.server.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class SDIRawXmlArtist {
    /**
     * Required by default, so parsing fails if the id attribute is missing.
     */
    @Attribute(name="id")
    private long mId;

    @Element(name="name")
    private String mName;

    @Element(name="appearsAs", required=false)
    private String mNameAppearsAs;

    @Element(name="image", required=false)
    private String mImage;

    @Element(name="sortName", required=false)
    private String mSortName;

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getNameAppearsAs() {
        return mNameAppearsAs;
    }

    public String getImage() {
        return mImage;
    }

    /**
     * Always returns the empty string.
     */
    public String getUrl() {
        return "";
    }
}
