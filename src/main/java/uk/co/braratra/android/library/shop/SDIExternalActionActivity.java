/*
 * Activity that takes an incoming intent, remembers any partner code it carries, turns the action
 * string into one screen or playback request, and then finishes itself. In onCreate, the action is
 * matched against a fixed set of action strings. For several actions the user's login state picks
 * between the real target and a shop-home or login fallback. Helpers normalise the intent's
 * extras, which can come under either of two key spellings, into an IntentExtras object, which
 * viewAlbum, viewArtist, playTrack and playRelease consume. For plain VIEW links, viewWebLink
 * instead builds IntentExtras from the URI's query parameters.
 */
package uk.co.braratra.android.library.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import javax.inject.Inject;

import nz.co.braranex.android.ui.JDHDaggerActivity;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.InjectPublicSharedPreferences;
import uk.co.braratra.android.library.ui.SDIDownloadTrackListActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopReleaseActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.ui.helper.asynctask.SDIQueueSdiIdForPlayAsyncTask;
import uk.co.braratra.android.library.ui.music.SDIMusicMainActivity;

/**
 * Handles external intents and delegates to the correct actions
 *
 */
public class SDIExternalActionActivity extends JDHDaggerActivity {

    /**
     * These injected fields must be set before onCreate reads them to store the partner code and
     * to navigate.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @InjectPublicSharedPreferences @Inject SharedPreferences mPublicSharedPreferences;

    @Override protected void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Determine what action has been requested
        final Intent intent = getIntent();

        // Do we accurately know the intentPartner?
        String intentPartner = intent != null ? intent.getStringExtra("uk.co.braratra.android.intent.extra.PARTNER_CODE") : null;
        // PARTNER_CODE takes precedence. PARTNER is read only when PARTNER_CODE is missing.
        if(intentPartner == null) {
            intentPartner = intent != null ? intent.getStringExtra("uk.co.braratra.android.intent.extra.PARTNER") : null;
        }

        if(intentPartner != null) {
            // The code is stored only when one was supplied, and an intent without one does not
            // clear a code stored earlier.
            SDIUiShopHelper.storeProxyPartnerCode(mPublicSharedPreferences, intentPartner);
        }

        // The action is null when the activity has no intent.
        final String action = intent != null ? intent.getAction() : null;

        final boolean viewIntentSearch = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.SEARCH") ||
                JSAObjectUtil.equals(action, Intent.ACTION_SEARCH);
        final boolean viewIntentShop = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_SHOP");
        final boolean viewIntentYourMusic = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_YOUR_MUSIC");
        final boolean viewIntentDownloads = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_DOWNLOADS");
        final boolean viewIntentSyncDownloads = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_SYNC_DOWNLOADS");
        final boolean viewIntentRecentlyDownloaded = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_RECENTLY_DOWNLOADED");
        final boolean viewIntentStreamSettings = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_STREAM_SETTINGS");
        final boolean viewIntentRelease = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_ALBUM")
                || JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_RELEASE");
        final boolean viewIntentArtist = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_ARTIST");
        final boolean viewIntentArtistPlayer = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.VIEW_PLAYER");
        final boolean viewIntentPlayStraightToTrack = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.PLAY_TRACK");
        final boolean viewIntentPlayStraightToRelease = JSAObjectUtil.equals(action, "uk.co.braratra.android.intent.action.PLAY_RELEASE");
        final boolean viewIntentGenericHttpUrl = JSAObjectUtil.equals(action, Intent.ACTION_VIEW);

        // Login state is read once here. A user counts as logged in when the application model
        // holds a server access token.
        final boolean isLoggedIn = SDIShopHelper.isUserLoggedIn(this);

        // Perform the action based on what was requested
        if(viewIntentSearch) {
            showSearch(this, intent);
        } else if(viewIntentRelease) {
            viewAlbum(this, intent);
        } else if(viewIntentArtist) {
            viewArtist(this, intent);
        } else if(viewIntentArtistPlayer) {
            viewPlayer(this, mModel, intent);
        } else if(viewIntentShop) {
            // Calling intent.getExtras() here cannot fail on a null intent, because a matched
            // action implies an intent exists. The extras are forwarded to the shop home.
            mRuntimeConfig.navigateToShopHome(this, false, intent.getExtras());
        } else if(viewIntentYourMusic && isLoggedIn) {
            SDIMusicMainActivity.startActivity(this, intent);
        } else if(viewIntentYourMusic) {
            mRuntimeConfig.navigateToShopHome(this, true);
        } else if(viewIntentDownloads && isLoggedIn) {
            SDIDownloadTrackListActivity.startActivity(this, intent);
        } else if(viewIntentDownloads) {
            mRuntimeConfig.navigateToLogin(this, true);
        } else if(viewIntentSyncDownloads && isLoggedIn) {
            downloadAndSync(this, intent);
        } else if(viewIntentSyncDownloads) {
            mRuntimeConfig.navigateToShopHome(this, true);
        } else if(viewIntentRecentlyDownloaded && isLoggedIn) {
            SDIDownloadTrackListActivity.startActivity(this);
        } else if(viewIntentRecentlyDownloaded) {
            mRuntimeConfig.navigateToShopHome(this, true);
        } else if(viewIntentPlayStraightToTrack && isLoggedIn) {
            playTrack(this, intent);
        } else if(viewIntentPlayStraightToTrack) {
            // When the user is logged out, PLAY_TRACK opens the release screen with start-playing
            // set instead of queuing playback. PLAY_RELEASE below does the same.
            viewAlbum(this, intent, true);
        } else if(viewIntentPlayStraightToRelease && isLoggedIn) {
            playRelease(this, intent);
        } else if(viewIntentPlayStraightToRelease) {
            viewAlbum(this, intent, true);
        } else if(viewIntentStreamSettings) {
            viewPreferences(intent, "upgrade_stream_tracks_pref");
        } else if(viewIntentGenericHttpUrl) {
            // For a generic VIEW intent, the target is chosen from the link's query parameters
            // rather than from extras.
            viewWebLink(this, intent);
        }

        // finish is reached after every branch, including when no action matched.
        finish();
    }

    /**
     * Query parameters are checked in the order release+track, release, artist; a link with none
     * of these opens nothing. Non-digits are stripped before parsing, so "r-123" becomes 123; a
     * value that then does not parse as a long opens nothing.
     */
    private void viewWebLink(final Context pContext, final Intent pIntent) {
        final Uri uri = pIntent.getData();
        if(uri != null) {
            // Any id that is not set stays null in these extras, unlike the -1 that
            // getIntentExtras produces.
            final IntentExtras extras = new IntentExtras();
            final String release = uri.getQueryParameter("release");
            final String track = uri.getQueryParameter("track");
            final String artist = uri.getQueryParameter("artist");

            try {
                // A track parameter counts only when a release is also present. For example,
                // "?track=5&artist=9" opens artist 9.
                if(release != null && track != null) {
                    extras.mReleaseSdiId = Long.parseLong(release.replaceAll("[^0-9]", ""));
                    // If the release id parses but the track id does not, the exception skips
                    // viewAlbum and nothing opens.
                    extras.mTrackSdiId = Long.parseLong(track.replaceAll("[^0-9]", ""));
                    viewAlbum(pContext, extras, false);
                }
                else if(release != null) {
                    extras.mReleaseSdiId = Long.parseLong(release.replaceAll("[^0-9]", ""));
                    viewAlbum(pContext, extras, false);
                }
                else if(artist != null) {
                    extras.mArtistSdiId = Long.parseLong(artist.replaceAll("[^0-9]", ""));
                    viewArtist(pContext, extras);
                }
            } catch(final NumberFormatException e) {
                // A link whose id is not a usable number opens nothing.
            }
        }
    }

    /**
     * Mutable carrier for ids and display strings passed between the helpers. Ids are boxed, so
     * the no-argument constructor leaves them null.
     */
    public static class IntentExtras {
        public IntentExtras() {

        }

        public IntentExtras(final Long pArtistSdiId, final Long pReleaseSdiId,
                final Long pTrackSdiId, final String pArtistName, final String pReleaseTitle,
                final String pTrackTitle, final String pTrackVersion, final String pCoverUrl) {
            mArtistSdiId = pArtistSdiId;
            mReleaseSdiId = pReleaseSdiId;
            mTrackSdiId = pTrackSdiId;
            mArtistName = pArtistName;
            mReleaseTitle = pReleaseTitle;
            mTrackTitle = pTrackTitle;
            mTrackVersion = pTrackVersion;
            mCoverUrl = pCoverUrl;
        }

        public Long mArtistSdiId;
        public Long mReleaseSdiId;
        public Long mTrackSdiId;
        public String mArtistName;
        public String mReleaseTitle;
        public String mTrackTitle;
        public String mTrackVersion;
        public String mCoverUrl;
    }

    public static void showSearch(final Context pContext, final Intent pIntent) {
        // The incoming intent (query included) goes on to the shop search screen; restarted
        // unchanged it would come back to this activity.
        pContext.startActivity(new Intent(pIntent).setClass(pContext, SDIShopSearchActivity.class));
    }

    private static IntentExtras getIntentExtras(final Intent pIntent) {
        // Each id prefers its first key, falls back to the second, and uses -1 when neither is
        // present. For example, an intent holding only ALBUM_SDI_ID=42 gives release 42 and track
        // -1.
        final long releaseId = pIntent.getLongExtra("RELEASEID", pIntent.getLongExtra("ALBUM_SDI_ID", -1));
        // For titles and names, ALBUM_NAME wins over RELEASETITLE, and ARTIST_NAME wins over
        // ARTISTNAME.
        String releaseTitle = pIntent.getStringExtra("ALBUM_NAME");
        if(releaseTitle == null) {
            releaseTitle = pIntent.getStringExtra("RELEASETITLE");
        }
        final long trackId = pIntent.getLongExtra("TRACKID", pIntent.getLongExtra("TRACK_SDI_ID", -1));
        final long artistId = pIntent.getLongExtra("ARTISTID", pIntent.getLongExtra("ARTIST_SDI_ID", -1));
        String artistName = pIntent.getStringExtra("ARTIST_NAME");
        if(artistName == null) {
            artistName = pIntent.getStringExtra("ARTISTNAME");
        }
        final String trackTitle = pIntent.getStringExtra("TRACKTITLE");
        final String version = pIntent.getStringExtra("TRACKVERSION");
        final String coverUrl = pIntent.getStringExtra("COVERURL");
        // The ids are autoboxed from primitives, so on this path they are never null, which lets
        // downloadAndSync unbox them safely.
        return new IntentExtras(artistId, releaseId, trackId, artistName, releaseTitle, trackTitle, version, coverUrl);
    }

    private static void downloadAndSync(final Context pContext, final Intent pIntent) {
        final IntentExtras intentExtras = getIntentExtras(pIntent);

        // The download list is opened whatever ids are present, and the sync request follows it.
        pContext.startActivity(SDIDownloadTrackListActivity.getStartActivityIntent(pContext, pIntent));

        // Syncing a track needs both ids. For example, track 7 with release -1 syncs nothing,
        // while track -1 with release 3 syncs the whole release 3.
        if(intentExtras.mTrackSdiId > -1 && intentExtras.mReleaseSdiId > -1) {
            SDIApplication.getDataHub().syncLockerTrack(intentExtras.mTrackSdiId, intentExtras.mReleaseSdiId, true);
        }
        else if(intentExtras.mReleaseSdiId > -1) {
            SDIApplication.getDataHub().syncLockerRelease(intentExtras.mReleaseSdiId, true);
        }
    }

    public static void viewAlbum(final Context pContext, final Intent pIntent) {
        viewAlbum(pContext, pIntent, false);
    }

    public static void viewAlbum(final Context pContext, final Intent pIntent, final boolean pStartPlaying) {
        final IntentExtras intentExtras = getIntentExtras(pIntent);
        viewAlbum(pContext, intentExtras, pStartPlaying);
    }

    /**
     * Only ids, the release title, the cover URL and the artist fields are copied. The artist
     * fields become the release's artist, while the track title and version are dropped.
     */
    public static void viewAlbum(final Context pContext, final IntentExtras pExtras, final boolean pStartPlaying) {
        final SDIShopReleaseActivity.ActivityExtras activityExtras = new SDIShopReleaseActivity.ActivityExtras();
        activityExtras.mReleaseSdiId = pExtras.mReleaseSdiId;
        activityExtras.mTrackSdiId = pExtras.mTrackSdiId;
        activityExtras.mReleaseTitle = pExtras.mReleaseTitle;
        activityExtras.mReleaseCoverUrl = pExtras.mCoverUrl;
        activityExtras.mReleaseArtistName = pExtras.mArtistName;
        activityExtras.mReleaseArtistSdiId = pExtras.mArtistSdiId;
        activityExtras.mStartPlayingOnLoad = pStartPlaying;

        pContext.startActivity(SDIShopReleaseActivity.getStartActivityNewTaskIntent(pContext, activityExtras, "up_home_shop"));
    }

    public static void viewArtist(final Context pContext, final Intent pIntent) {
        viewArtist(pContext, getIntentExtras(pIntent));
    }

    public static void viewArtist(final Context pContext, final IntentExtras pExtras) {
        // Only the artist id and name are passed on. From a web link the name is null and the id
        // may be null.
        pContext.startActivity(SDIShopArtistDetailsActivity.getStartActivityNewTaskIntent(pContext, pExtras.mArtistSdiId, pExtras.mArtistName, "up_home_shop"));
    }

    public static void viewPlayer(final Context pContext, final SDIApplicationModel pModel, final Intent pIntent) {
        SDIMusicPlayerActivity.startActivityClearTop(pContext, pModel);
    }

    /**
     * This is an instance method because it uses this activity as the starting context.
     */
    public void viewPreferences(final Intent pIntent, final String pPreferenceKey) {
        SDIPreferenceActivity.startActivity(this, pPreferenceKey);
    }

    public static void playTrack(final Context pContext, final Intent pIntent) {
        final IntentExtras intentExtras = getIntentExtras(pIntent);

        // The task receives the application context, which outlives this activity, and the
        // activity finishes right after this call.
        final SDIQueueSdiIdForPlayAsyncTask task = new SDIQueueSdiIdForPlayAsyncTask(pContext.getApplicationContext(), intentExtras);
        task.execute();
    }

    public static void playRelease(final Context pContext, final Intent pIntent) {
        final IntentExtras intentExtras = getIntentExtras(pIntent);

        // This builds the same task from the same extras as playTrack, so any difference comes
        // only from the ids the intent carries.
        final SDIQueueSdiIdForPlayAsyncTask task = new SDIQueueSdiIdForPlayAsyncTask(pContext.getApplicationContext(), intentExtras);
        task.execute();
    }
}
