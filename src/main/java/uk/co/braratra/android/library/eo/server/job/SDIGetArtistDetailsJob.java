/*
 * Returns artist details for a numeric id, using the local database copy unless a forced update is
 * requested. Otherwise execute fetches the artist's XML from the URL built by SDICoverHelper,
 * unzips a gzip body and deserialises it into the private Response class. It rejects artists whose
 * image URL matches one of several fixed image paths. Otherwise it writes the name, share URL and
 * image URL onto the stored or a new SDIArtist and then updates or inserts that row.
 */
package uk.co.braratra.android.library.eo.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.server.xml.SDIRawXmlArtist;
import uk.co.braratra.android.library.util.SDIServerUtil;

public class SDIGetArtistDetailsJob extends JSABackgroundJob.SimpleBackgroundJob<SDIArtist> {

    private static final String ARTIST_SDI_ID = "artistSdiId";
    private static final String FORCE_UPDATE = "forceUpdate";

    public static Bundle buildBundle(long artistSdiId) {
        // Defaults to returning a stored row when one exists.
        return buildBundle(artistSdiId, false);
    }

    public static Bundle buildBundle(long artistSdiId, boolean forceUpdate) {
        Bundle b = new Bundle();
        b.putLong(ARTIST_SDI_ID, artistSdiId);
        b.putBoolean(FORCE_UPDATE, forceUpdate);
        return b;
    }

    @Override
    public SDIArtist execute(Context context, Bundle b, Handler handler) throws Exception {
        long artistSdiId = b.getLong(ARTIST_SDI_ID);
        boolean forceUpdate = b.getBoolean(FORCE_UPDATE);

        // retrieve the artist from DB
        SDIArtist artist = SDIArtist.getBySdiIdAndType(SDIApplication.getDbHelper().getReadableDatabase(), artistSdiId, 0);

        // if we have it in DB and don't really care about updating it, return
        if (artist != null && !forceUpdate) {
            return artist;
        }

        // call getArtist, and the image URL will be there
        HttpClient client = SDIServerUtil.getHttpClient();
        // The URL is built from the artist id with 50 as its size argument, and the response
        // carries the artist's image URL.
        HttpGet getArtistGet = SDIServerUtil.getHttpGet(SDICoverHelper.getArtistImageUrl(context, 50, artistSdiId), true, true);
        HttpResponse getArtistResponse = client.execute(getArtistGet);
        InputStream inputStream = getArtistResponse.getEntity().getContent();

        // unzip it if we need to
        Header contentEncoding = getArtistResponse.getFirstHeader("Content-Encoding");
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }

        // retrieve it as a string and deserialize into proper objects
        String inputString = SDIHelper.covertInputStreamToString(inputStream);
        Response deser = SDIApplication.getSerializer().read(Response.class, inputString);

        // The artist element is optional in Response, so an absent artist yields null without
        // touching the database.
        if (deser.artist == null) {
            return null;
        }

        // make sure artist isn't some kind of generic artist
        if (isGenericOrUnknownArtist(deser.artist.getImage())) {
            return null;
        }

        // if we already have it, we don't need to create it
        boolean alreadyHaveArtist = artist != null;
        // A stored row is reused so that update writes to it; otherwise a new object is created
        // and inserted below.
        if (!alreadyHaveArtist) {
            artist = new SDIArtist();
        }

        // populate values on the Artist, and insert/update it
        artist.setSdiId(artistSdiId);
        artist.setName(deser.artist.getName());
        // Kept at 0 to match the type used in the lookup above.
        artist.setArtistType(0);
        artist.setRawShareUrl(deser.artist.getUrl());
        artist.setImageUrl(deser.artist.getImage());

        if (alreadyHaveArtist) {
            artist.update(SDIApplication.getDbHelper().getWritableDatabase());
        } else {
            artist.insert(SDIApplication.getDbHelper().getWritableDatabase());
        }

        return artist;
    }

    private boolean isGenericOrUnknownArtist(String imageUrl) {
        return (imageUrl.contains("http://cdn.imagehost.example/static/img/artistimages/00/000/002/0000000209")
                || imageUrl.contains("http://cdn.imagehost.example/static/img/artistimages/00/003/145/0000314523")
                || imageUrl.contains("http://cdn.imagehost.example/static/img/artistimages/00/008/770/0000877049")
                || imageUrl.contains("http://cdn.imagehost.example/static/img/artistimages/00/000/000/0000000000"));
    }

    @Override
    public SDIArtist handleException(Context context, Bundle b, Exception e, Handler handler) {
        JSAShowDebugToastRunnable.show(context, "problem retrieving artist genres", 1);
        return null;
    }

    /**
     * strict = false lets the parser skip elements and attributes not declared here; status is
     * read but execute does not use it.
     */
    @Root(strict = false)
    private static class Response {
        @SuppressWarnings("UnusedDeclaration")
        @Attribute
        private String status;

        @SuppressWarnings("UnusedDeclaration")
        @Element(required = false)
        private SDIRawXmlArtist artist;
    }

}
