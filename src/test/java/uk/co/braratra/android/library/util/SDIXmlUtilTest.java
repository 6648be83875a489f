/*
 * Fetches catalogue XML answers over HTTP from StoreStandIn and checks how SDIXmlUtil turns them
 * into track items, a release with its packages, and an error message resource. Every request goes
 * through get, which starts StoreStandIn, builds the GET with SCMServerUtil and reads the whole
 * body as UTF-8 text. The track and error tests hand that text to SDIXmlUtil as it is. The release
 * test first parses it into a DOM and passes the first release element to unmarshallRelease.
 * Release 201 exists, and release 999 is expected to map to the resource-not-found message.
 */
package uk.co.braratra.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.co.braratra.android.R;
import uk.co.braratra.android.StoreTestRunner;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.commons.util.SCMServerUtil;
import uk.co.braratra.standin.StoreStandIn;

/** The catalogue answers as the stand-in serves them, read as the release jobs read them (the application injects the serializer). */
@RunWith(StoreTestRunner.class)
public class SDIXmlUtilTest {

    /**
     * Base of every request; get prefixes it, so each path below starts with a slash.
     */
    private static final String API = "https://api.musicstore.example/1.2";

    @Test
    public void readsReleaseTracksAndTheirLowestPrice() throws Exception {
        // The expectations below assume the whole release, four tracks in track order, comes back
        // in this one answer.
        final List<SDIPreviewTrackShopItem> tracks = SDIXmlUtil.parseReleaseTracks(get("/release/tracks?releaseid=201&pageSize=200"));
        assertEquals(4, tracks.size());
        final SDIPreviewTrackShopItem first = tracks.get(0);
        assertEquals(301L, first.getTrackSdiId());
        assertEquals("Safe Harbour", first.getTitle());
        // The track number stays a string and is not parsed to an int.
        assertEquals("1", first.getTrackNumber());
        assertEquals(201L, first.getReleaseSdiId());
        assertEquals(2, first.getPackages().size());
        // the standard package (0.99) is cheaper than the premium one (1.485)
        assertEquals(0.99f, first.getDisplayPrice(), 0.001f);
        // The third track shares its title with the release read in the next test.
        assertEquals("Northern Tides", tracks.get(2).getTitle());
        assertEquals(304L, tracks.get(3).getTrackSdiId());
    }

    @Test
    public void readsAReleaseWithItsDownloadPackagesAndFormats() throws Exception {
        final String answer = get("/release/details?releaseid=201");
        // unmarshallRelease takes a DOM node rather than text, so the answer is parsed here with
        // the JDK's default builder. Encoding with UTF-8 matches the charset get decoded the body
        // with.
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(answer.getBytes("UTF-8")));
        final SDIXmlUtil.XMLRelease release = SDIXmlUtil.unmarshallRelease(document.getElementsByTagName("release").item(0));
        assertEquals(201L, release.getSdiId());
        assertEquals("Northern Tides", release.getTitle());
        assertEquals(101L, release.getArtistSdiId());
        assertEquals("Harbour Lights", release.getArtistName());
        assertEquals("Quayside Records", release.getLabelName());
        // Only the prefix is checked, so any time part after the day does not matter.
        assertTrue(release.getReleaseDate().startsWith("2024-02-16"));
        assertEquals("GBP", release.getCurrencyCode());
        assertEquals(7.99f, release.getPrice(), 0.001f);
        final List<? extends SDIPackage> packages = release.getPackages();
        assertEquals(2, packages.size());
        // Formats hang off each package as a list, and only the first format of the first package
        // is checked.
        assertEquals(17L, packages.get(0).getFormats().get(0).getSdiId());
        // A normal answer gives 0, meaning no error resource, since real Android resource ids are
        // never 0.
        assertEquals(0, SDIXmlUtil.unmarshallErrorCodeResId(answer));
    }

    @Test
    public void readsTheErrorCodeOfAnErrorAnswer() throws Exception {
        assertEquals(R.string.error_2001_resource_not_found, SDIXmlUtil.unmarshallErrorCodeResId(get("/release/details?releaseid=999")));
        assertEquals(R.string.error_2001_resource_not_found, SDIXmlUtil.unmarshallErrorCodeResId(get("/release/tracks?releaseid=999")));
        // Text that is no catalogue answer at all, such as an HTML page from a proxy, maps to the
        // connectivity message instead of throwing.
        assertEquals(R.string.connectivity_lost_try_again, SDIXmlUtil.unmarshallErrorCodeResId("<html>proxy error</html>"));
    }

    private static String get(String path) throws Exception {
        // Called before every request, so each test can run on its own.
        StoreStandIn.start();
        final HttpResponse response = SCMServerUtil.getHttpClient().execute(SCMServerUtil.getHttpGet(API + path, false, true));
        // The whole entity is read and decoded as UTF-8.
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }
}
