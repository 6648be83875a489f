/*
 * Maps a format XML element with the Simple XML framework. The id, file format, bit rate and
 * DRM-free flag are all required, so a document that lacks any of them fails to deserialise
 * instead of leaving zero, false or null behind.
 */
package uk.co.braratra.android.library.eo.server.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SDIRawXmlFormat {
    @Attribute(name = "id")
    private long mId;

    @Element(name = "fileFormat")
    private String mFileFormat;

    @Element(name = "bitRate")
    private int mBitrate;

    @Element(name = "drmFree")
    private boolean mDrmFree;

    public long getId() {
        return mId;
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public boolean isDrmFree() {
        return mDrmFree;
    }
}
