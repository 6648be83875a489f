/*
 * Refreshes the local genre table from a remote tags endpoint. update(maxAge) reads a cached
 * timestamp from preferences and fetches only when the timestamp is missing or stale. A fetch
 * sends an OAuth-keyed GET, unzips gzip bodies, parses the XML and upserts each tag into SQLite
 * within one transaction. The cache timestamp is refreshed only once parsing yields a non-null
 * list, so a failed fetch leaves the cache stale and the next call retries. Every failure becomes
 * null internally and false to callers.
 */
package uk.co.braratra.android.library.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.oauth.SDIXMLHelper;
import uk.co.braratra.android.library.util.SDIServerUtil;

public final class SDIGenresUpdater {

    /**
     * Used only to check network availability before fetching.
     */
    private final Context mContext;

    public SDIGenresUpdater(Context context) {
        mContext = context;
    }

    /**
     * Example: with a last update 10 minutes ago and maxAgeMillis of one hour, the fetch is
     * skipped and true is returned. A stored -1 (never cached) always forces a fetch, as does an
     * age exactly equal to maxAgeMillis.
     */
    public boolean update(long maxAgeMillis) {
        long now = System.currentTimeMillis();
        long lastUpdateTime =
                SDIApplication.getApplicationModel().getPreferencesModel().getCacheDate("CACHE_GENRES_DATE", -1L);

        boolean cacheStillValid = lastUpdateTime != -1 && (now - lastUpdateTime) < maxAgeMillis;
        return cacheStillValid || update();

    }

    /**
     * Forces a fetch regardless of cache age. True means the reply parsed into a list, which may
     * be empty if the tags element had no tag children.
     */
    public boolean update() {
        return retrieveGenres() != null;
    }

    /**
     * Retrieves the list of tags from the server.
     *
     */
    private List<SDIGenre> retrieveGenres() {
        // check that network is available
        if (SDIHelper.errorIfNetworkUnvailable(mContext) != 0) return null;
        // get consumer key
        JSATuple<String, String> consumerPair = SDIApplication.getApplicationModel().getOauthConsumer();
        try {
            // The consumer key falls back to an empty string when no OAuth consumer is set; the
            // page size is fixed at 100.
            StringBuffer url = new StringBuffer()
                    .append(SDIConstants.SEVEN_DIGITAL_TAGS_URL).append("?")
                    .append("oauth_consumer_key=")
                    .append(URLEncoder.encode((consumerPair != null) ? consumerPair.getA() : "", "UTF-8"))
                    .append("&pageSize=").append(URLEncoder.encode(String.valueOf(100), "UTF-8"));
            // create and run the get request
            HttpResponse httpResponse = SDIServerUtil.getHttpClient()
                    .execute(SDIServerUtil.getHttpGet(url.toString(), true, true));
            // check for gzip ... set appropriate input stream
            InputStream inputStream = httpResponse.getEntity().getContent();
            // The body is decompressed only when the server declares gzip Content-Encoding;
            // otherwise the raw stream is read as-is.
            final Header encoding = httpResponse.getFirstHeader("Content-Encoding");
            if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            String response = SDIHelper.covertInputStreamToString(inputStream);
            // parse response for errors before returning genres
            List<SDIGenre> genres = populateTags(response);
            // Null covers a missing XML prolog, a non-ok status, a parse error or an absent tags
            // element; in each case the cache date is left untouched so the next update(maxAge)
            // fetches again.
            if (genres == null) {
                return null;
            } else {
                SDIApplication.getApplicationModel().getPreferencesModel().setCacheDateNow("CACHE_GENRES_DATE");
                return genres;
            }
        } catch (Exception ex) {
            // Network, IO and parse exceptions are logged and reported as null, so public callers
            // get false instead of an exception.
            JSALogUtil.e("error updating genres", ex, SDIGenresUpdater.class);
            return null;
        }
    }

    /**
     * Parses the response and returns the genres it contains.
     *
     */
    private static List<SDIGenre> populateTags(String response) {
        // clear any additional characters added to start the reply
        if (-1 == response.indexOf("<?xml")) {
            return null;
        }
        // Anything before the XML prolog is dropped so the parser starts at the declaration; for
        // example, "junk<?xml ..." is parsed from "<?xml".
        String xmlContent = response.substring(response.indexOf("<?xml"));
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not expand entity references from the server response
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().
                    parse(new ByteArrayInputStream(xmlContent.getBytes()));
            // if valid reply ... unmarshall genres
            if (doc.getDocumentElement().getAttributes().getNamedItem("status").getNodeValue().equals("ok")) {
                // Reached only when the root's status attribute is "ok". A missing status
                // attribute throws, and the catch below turns that into null.
                NodeList tags = doc.getDocumentElement().getElementsByTagName("tags");
                if (tags != null && tags.getLength() > 0) {
                    for (int i = 0; i < tags.getLength(); i++) {
                        Node node = tags.item(i);
                        // getElementsByTagName searches all descendants; only the first matching
                        // tags element is unmarshalled and any later ones are ignored.
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("tags")) {
                            return unmarshallTags(node);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            JSALogUtil.e("error populating genre tags", ex, SDIGenresUpdater.class);
        }
        return null;
    }

    /**
     * Unmarshalls the tags element, saving each tag in a single transaction.
     *
     */
    private static List<SDIGenre> unmarshallTags(Node tagsXML) {
        List<SDIGenre> genres = new ArrayList<SDIGenre>();
        NodeList childList = tagsXML.getChildNodes();
        SQLiteDatabase database = SDIApplication.getDbHelper().getWritableDatabase();
        // The transaction is marked successful only if the whole loop finishes. An exception from
        // any tag therefore rolls back every insert and update, then propagates to the catch in
        // populateTags.
        database.beginTransaction();
        try {
            for (int i = 0; i < childList.getLength(); i++) {
                Node child = childList.item(i);
                // Whitespace text nodes and elements other than tag are skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("tag")) {
                    SDIGenre genre = unmarshallTag(child, database);
                    if (genre != null) {
                        genres.add(genre);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return genres;
    }

    /**
     * Reads Tag element and returns an object to represent the Tag.
     *
     */
    private static SDIGenre unmarshallTag(Node tagXML, SQLiteDatabase database) {
        SDIGenre genre = new SDIGenre();
        // search Tag attributes
        if (tagXML.hasAttributes()) {
            // The id defaults to "-1" when the attribute is absent, and that value is the skip
            // marker checked below. A node with no attributes keeps SDIGenre's own default id.
            genre.setSdiId(unmarshallAttribute(tagXML, "id", "-1"));
        }
        NodeList children = tagXML.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getNodeName().equals("text")) {

                    String genreValue = SDIXMLHelper.getTagValue((Element) child, child.getNodeName());
                    // make the genre value capitalized: hip hop => Hip hop
                    StringBuffer capitalizedGenreValue = new StringBuffer();
                    // Only the first character is upper-cased and the rest is kept as-is, so "rnB"
                    // becomes "RnB"; empty text yields an empty name.
                    if (genreValue.length() > 0) {
                        capitalizedGenreValue.append(genreValue.substring(0, 1).toUpperCase());
                        capitalizedGenreValue.append(genreValue.substring(1));
                    }

                    genre.setName(capitalizedGenreValue.toString());
                } else if (child.getNodeName().equals("count")) {
                    try {
                        genre.setCount(Long.valueOf(SDIXMLHelper.getTagValue((Element) child, child.getNodeName())));
                    } catch (NumberFormatException e) {
                        // A non-numeric count becomes 0 instead of dropping the genre.
                        genre.setCount(0L);
                    }
                }
            }
        }
        // skip tags without an id
        if (genre.getSdiId().equals("-1")) {
            return null;
        }
        // insert new genres, update existing ones
        if (SDIGenre.getBySdiId(genre.getSdiId()) == null) {
            // Both branches write through the caller's transaction handle, so these writes commit
            // or roll back together with the rest of the batch.
            genre.save(database);
        } else {
            genre.update(database);
        }
        return genre;
    }

    /**
     * Get a named attribute from a node.  Return a default value if no attribute exists.
     *
     */
    private static String unmarshallAttribute(Node node, String attributeName, String defaultValue) {
        NamedNodeMap namedNodeMap = node.getAttributes();
        Node attribute = namedNodeMap.getNamedItem(attributeName);
        // Called only after hasAttributes succeeds on an element, so the attribute map is non-null
        // here; an absent attribute returns defaultValue.
        return (attribute != null) ? attribute.getNodeValue() : defaultValue;
    }
}
