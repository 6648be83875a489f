/*
 * Builds plain-text ACTION_SEND intents for sharing an artist, a release, a purchasable release or
 * a playable track, and launches each one through a system chooser titled with the share string.
 * Each public overload builds a subject from resource strings ("check out", item name, "on", app
 * name) joined by single spaces. It then resolves a web URL with getValidShareUrlOrWebsiteSearch
 * and adds extras describing the item, including a cover URL for size 200. All overloads share the
 * private intent builder.
 */
package uk.co.braratra.android.library.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.download.SDICoverHelper;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;

public class SDIUiShareUtil {

    /**
     * The text/plain type makes the chooser offer apps that accept text; the subject goes in
     * EXTRA_SUBJECT and only the URL goes in EXTRA_TEXT.
     */
    private static Intent getShareWithTwitterOrFacebookIntent(String subject, String imageAndWebsiteUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, imageAndWebsiteUrl);
        return intent;
    }

    /**
     * Uses the subject and URL exactly as given, with no fallback check, so the caller must pass a
     * usable URL.
     */
    public static void shareWithTwitterOrFacebook(Activity activity, String subject, String imageAndWebsiteUrl) {
        activity.startActivity(Intent.createChooser(getShareWithTwitterOrFacebookIntent(subject, imageAndWebsiteUrl), activity.getString(R.string.share)));
    }

    public static void shareWithTwitterOrFacebook(Activity activity, SDIArtist artist) {

        // build subject from strings
        final String subject = JSAArrayUtil.join(new String[]{
                activity.getString(R.string.check_out),
                artist.getName(),
                activity.getString(R.string.on),
                activity.getString(R.string.app_name)
        }, " ");

        // When the artist has no http share URL, this falls back to a website search on the artist
        // name.
        final String shareUrl = getValidShareUrlOrWebsiteSearch(artist.getDisplayShareUrl(), artist.getName());

        final Intent intent = getShareWithTwitterOrFacebookIntent(subject, shareUrl);
        // The extra keys are plain string literals, so any receiver must read them with exactly
        // the same keys.
        intent.putExtra("ARTISTNAME", artist.getName());
        intent.putExtra("ARTISTID", artist.getSdiId());
        intent.putExtra("COVERURL", SDICoverHelper.getUrlSwappedForImageSize(artist.getImageUrl(), 200));

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void shareWithTwitterOrFacebook(Activity activity, SDIRelease release, long artistSdiId, String artistName) {

        // build subject from strings
        final String subject = JSAArrayUtil.join(new String[]{
                activity.getString(R.string.check_out),
                release.getTitle(),
                activity.getString(R.string.on),
                activity.getString(R.string.app_name)
        }, " ");

        final String shareUrl = getValidShareUrlOrWebsiteSearch(release.getDisplayShareUrl(), release.getTitle());

        final Intent intent = getShareWithTwitterOrFacebookIntent(subject, shareUrl);

        // put extras describing the shared item
        intent.putExtra("ARTISTNAME", artistName);
        // The artist id and name come from the caller's arguments, not from the release object.
        intent.putExtra("ARTISTID", artistSdiId);
        intent.putExtra("RELEASETITLE", release.getTitle());
        intent.putExtra("RELEASEID", release.getSdiId());
        // This overload reads getImage(), while the purchasable-release overload reads
        // getImageUrl().
        intent.putExtra("COVERURL", SDICoverHelper.getUrlSwappedForImageSize(release.getImage(), 200));

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void shareWithTwitterOrFacebook(Activity activity, SDIPurchasableRelease release, long artistSdiId, String artistName) {

        // build subject from strings
        final String subject = JSAArrayUtil.join(new String[]{
                activity.getString(R.string.check_out),
                release.getTitle(),
                activity.getString(R.string.on),
                activity.getString(R.string.app_name)
        }, " ");

        // The title serves as part of the subject and also as the search term when no share URL is
        // usable.
        final String trackTitle = release.getTitle();

        final String displayShareUrl = release.getDisplayShareUrl();
        final String shareUrl = getValidShareUrlOrWebsiteSearch(displayShareUrl, trackTitle);

        final Intent intent = getShareWithTwitterOrFacebookIntent(subject, shareUrl);

        // put extras describing the shared item
        intent.putExtra("ARTISTNAME", artistName);
        intent.putExtra("ARTISTID", artistSdiId);
        intent.putExtra("RELEASETITLE", release.getTitle());
        intent.putExtra("RELEASEID", release.getSdiId());
        intent.putExtra("COVERURL", SDICoverHelper.getUrlSwappedForImageSize(release.getImageUrl(), 200));

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static void shareWithTwitterOrFacebook(Activity activity, SDIPlayableItem playable) {

        // build subject from strings
        final String subject = JSAArrayUtil.join(new String[]{
                activity.getString(R.string.check_out),
                playable.getTrackTitle().trim(),
                activity.getString(R.string.on),
                activity.getString(R.string.app_name)
        }, " ");

        // Unlike the trimmed title in the subject, this value is not trimmed, so surrounding
        // spaces end up encoded in the search query, e.g. " Song " becomes "%20Song%20".
        final String trackTitle = playable.getTrackTitle();

        final String displayShareUrl = playable.getDisplayShareUrl();
        final String shareUrl = getValidShareUrlOrWebsiteSearch(displayShareUrl, trackTitle);
        final Intent intent = getShareWithTwitterOrFacebookIntent(subject, shareUrl);

        // put extras describing the shared item
        intent.putExtra("ARTISTNAME", playable.getArtistNames());
        intent.putExtra("ARTISTID", playable.getExternalArtistId());
        intent.putExtra("RELEASETITLE", playable.getReleaseTitle());
        intent.putExtra("RELEASEID", playable.getExternalReleaseId());
        intent.putExtra("TRACKTITLE", playable.getTrackTitle());
        intent.putExtra("TRACKID", playable.getExternalTrackId());
        intent.putExtra("TRACKVERSION", playable.getTrackVersion());
        // The cover URL is requested at 200 from the playable and then also passed through the
        // size swap with 200.
        intent.putExtra("COVERURL", SDICoverHelper.getUrlSwappedForImageSize(playable.getCoverUrl(200), 200));

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Returns shareUrl unchanged when it is non-empty and starts with "http", which also accepts
     * https. Otherwise it returns a search URL; e.g. a null shareUrl with the title "Blue Monday"
     * gives "...search-term=Blue%20Monday".
     */
    public static String getValidShareUrlOrWebsiteSearch(String shareUrl, String trackTitle) {
        String url = shareUrl;

        final boolean shareUrlExists = !TextUtils.isEmpty(shareUrl) && shareUrl.startsWith("http");
        if(!shareUrlExists) {
            // if share url is missing or not a web url, instead
            // search the website using the title
            url = "http://www.musicshop.example/search/query?search-term=" + Uri.encode(trackTitle);
        }
        return url;
    }
}
