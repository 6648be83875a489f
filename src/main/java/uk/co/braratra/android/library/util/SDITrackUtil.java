/*
 * Holds static helpers for tracks: it opens a non-audio track's local file in another app with an
 * ACTION_VIEW intent chosen by media type, checks whether a tagged track list runs over
 * consecutive discs, picks and shows the "cannot play" toast text, decides what a tap on a track
 * row should do, and maps file extensions to MIME types. The toast, toast-text and click-action
 * methods are overload chains: each overload that takes a track reduces it to a cache state or to
 * booleans, then forwards to the most general overload, which holds the decision logic. The class
 * keeps no state of its own; what it reads comes from SDIApplication's application model, player
 * model and runtime config.
 */
package uk.co.braratra.android.library.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.runnable.JSAShowToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.portal.SDIStorageFolderStatePortal;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDITrackUtil {

	/**
	 * Throws on a null context or track file, finds the local file by track title and id, and
	 * dispatches on the media type string: "video" and "pdf" get explicit MIME types and any other
	 * value goes to the untyped intent.
	 */
	public static void startIntentForNonAudioTrack(Context context, SDITrackHelper.TrackFile trackFile) {
		if(context == null || trackFile == null) {
			throw new IllegalArgumentException();
		}

		final String mediaType = trackFile.getTrackMediaType();
		final File file = SDITrackHelper.findNonAudioTrackFile(context, trackFile.getTrackTitle(), trackFile.getTrackSdiId());

		// When no local file is found, nothing is opened and the user is shown no message.
		if(file == null) {
			return;
		}

        if(JSAObjectUtil.equals(mediaType, "video")) {
			startVideoIntent(context, file, mediaType);
		} else if(JSAObjectUtil.equals(mediaType, "pdf")) {
			startPdfIntent(context, file, mediaType);
		} else {
            startUnknownIntent(context, file, mediaType);
        }
	}

	private static void startVideoIntent(Context context, File file, final String mediaType) {
		if(file == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "video/*");

		startIntent(context, intent, mediaType);
	}

	private static void startPdfIntent(Context context, File file, final String mediaType) {
		if(file == null) {
			throw new IllegalArgumentException();
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// An explicit "application/pdf" type lets PDF viewers match even though the file URI
		// itself carries no type.
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");

		startIntent(context, intent, mediaType);
	}

    private static void startUnknownIntent(Context context, File file, final String mediaType) {
        if(file == null) {
            throw new IllegalArgumentException();
        }

        // No MIME type is set here, so the chooser has only the file URI to match on; an unmatched
        // intent ends in the toast in startIntent.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        startIntent(context, intent, mediaType);
    }

    /**
     * Only ActivityNotFoundException is caught; it becomes a long toast naming the media type,
     * posted through SDIApplication.runOnUiThread so it is shown on the UI thread. Any other
     * exception from startActivity reaches the caller.
     */
    private static void startIntent(Context context, Intent intent, final String mediaType) {
        try {
			context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			SDIApplication.runOnUiThread(new JSAShowToastRunnable(context, context.getString(R.string.no_app_found_to_open_file_type, mediaType), Toast.LENGTH_LONG));
		}
    }

    /**
     * Returns (true, last disc number) when the disc numbers start at 0 or 1 and, in list order,
     * never go down and never skip a number; otherwise it returns (false, 0). Examples: discs
     * 1,1,2,3 give (true, 3); 0,0,1 give (true, 1), so the second value is the highest disc
     * number, not the number of discs; 1,3 and 2,2 both give (false, 0). An empty or null list
     * also gives (false, 0).
     */
    public static JSATuple<Boolean, Integer> areSequentialDiscs(List<? extends SDITrack.TaggedTrack> tracks) {
        Boolean sequentialDiscs = false;
        Integer discCount = 0;

        if(tracks == null || tracks.size() == 0) {
            return new JSATuple<Boolean, Integer>(sequentialDiscs, discCount);
        }

        // NOTE: this assumes lowest disc is either 0 or 1 and disc counts increment by 1
        int lastDiscNumber = tracks.get(0).getDiscNumber();

        if(lastDiscNumber != 0 && lastDiscNumber != 1) {
            return new JSATuple<Boolean, Integer>(sequentialDiscs, discCount);
        }

        // The first track is compared with itself, so it always falls into the "same disc" branch.
        for(SDITrack.TaggedTrack track : tracks) {
            final int discNumber = track.getDiscNumber();

            // The pre-increment in the third test changes lastDiscNumber even when that test
            // fails. With last = 1 and disc = 2, ++last makes last 2 and 2 > 2 is false, so the
            // else branch runs and the assignment leaves last at 2. With disc = 3, 3 > 2 returns
            // false at once.
            if(discNumber == lastDiscNumber) {
                // Track on the same disc as previous track
            } else if(discNumber < lastDiscNumber) {
                // Track on earlier disc than previous
                return new JSATuple<Boolean, Integer>(sequentialDiscs, discCount);
            } else if(discNumber > ++lastDiscNumber) {
                // Track on later disc than previous, with a gap
                return new JSATuple<Boolean, Integer>(sequentialDiscs, discCount);
            } else {
                // Track on later disc than previous, with no gap
                lastDiscNumber = discNumber;
            }
        }

        sequentialDiscs = true;
        // After a full pass, lastDiscNumber holds the disc number of the final track.
        discCount = lastDiscNumber;

        return new JSATuple<Boolean, Integer>(sequentialDiscs, discCount);
    }

    public static void toastUserTrackUnplayable(
            Context context,
            SDITrack track,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled) {

        // Reads the track's cache state, passing NO_TRACK_CACHED, and forwards it as a single
        // track with toasting allowed.
        if(context == null || track == null) {
            throw new IllegalArgumentException();
        }

        toastUserTrackUnplayable(
                context,
                track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED),
                networkAvailable,
                wifiAvailable,
                externalStorageAvailable,
                perTrackStreamEnabled,
                1,
                true);
    }

    public static void toastUserTrackUnplayable(
            Context context,
            SDITrack.CacheState cacheState,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled,
            int trackCount,
            boolean toastAllowed) {

        // The toastAllowed test runs before the null checks, so a disallowed call returns quietly
        // even with null arguments.
        if(!toastAllowed) {
            return;
        }

        if(context == null || cacheState == null) {
            throw new IllegalArgumentException();
        }

        // The cache state is reduced to one flag: it is true when isStreamTrackCachedOrHigher
        // holds.
        toastUserTrackUnplayable(
                context,
                cacheState.isStreamTrackCachedOrHigher(),
                networkAvailable,
                wifiAvailable,
                externalStorageAvailable,
                perTrackStreamEnabled,
                trackCount);
    }

    public static void toastUserTrackUnplayable(
            Context context,
            boolean cachedOrPlayable,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled,
            int trackCount) {
        toastUserTrackUnplayable(
                context,
                cachedOrPlayable,
                networkAvailable,
                wifiAvailable,
                externalStorageAvailable,
                perTrackStreamEnabled,
                trackCount,
                true);
    }

    /**
     * Final overload of the toast chain: it builds the text with getToastUserTrackUnplayableText
     * and shows it through SDIApplication.showToast for the long duration.
     */
    public static void toastUserTrackUnplayable(
            Context context,
            boolean cachedOrPlayable,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled,
            int trackCount,
            boolean toastAllowed) {
        if(!toastAllowed) {
            return;
        }

        if(context == null) {
            throw new IllegalArgumentException();
        }

        SDIApplication.showToast(
                getToastUserTrackUnplayableText(
                    context,
                    cachedOrPlayable,
                    networkAvailable,
                    wifiAvailable,
                    externalStorageAvailable,
                    perTrackStreamEnabled,
                    trackCount
                ),
                Toast.LENGTH_LONG
        );
    }

    public static String getToastUserTrackUnplayableText(
            Context context,
            SDITrack track,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled) {

        if(context == null || track == null) {
            throw new IllegalArgumentException();
        }

        // Same reduction as the toast overload: the track's cache state is read with
        // NO_TRACK_CACHED passed, and the track count is 1.
        return getToastUserTrackUnplayableText(
                context,
                track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED),
                networkAvailable,
                wifiAvailable,
                externalStorageAvailable,
                perTrackStreamEnabled,
                1
        );
    }

    public static String getToastUserTrackUnplayableText(
            Context context,
            SDITrack.CacheState cacheState,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled,
            int trackCount)
    {
        if(context == null || cacheState == null) {
            throw new IllegalArgumentException();
        }

        return getToastUserTrackUnplayableText(
                context,
                cacheState.isStreamTrackCachedOrHigher(),
                networkAvailable,
                wifiAvailable,
                externalStorageAvailable,
                perTrackStreamEnabled,
                trackCount);
    }

    public static String getToastUserTrackUnplayableText(
            Context context,
            boolean cachedOrPlayable,
            boolean networkAvailable,
            boolean wifiAvailable,
            boolean externalStorageAvailable,
            boolean perTrackStreamEnabled,
            int trackCount)
    {
        // Chooses a plural message by priority. A missing network wins, then a missing Wi-Fi; both
        // apply only when the track is not cached or playable. Next comes unavailable external
        // storage, whatever the cache state, and last an unknown problem. Example: network up, no
        // Wi-Fi, not cached gives the no-Wi-Fi text; cached with storage missing gives the storage
        // text.
        if(context == null) {
            throw new IllegalArgumentException();
        }

        final int id;

        if(!networkAvailable && !cachedOrPlayable) {
            id = R.plurals._toast_cannot_play_track_without_network_connection;
        } else if(!wifiAvailable && !cachedOrPlayable) {
            id = R.plurals._toast_cannot_play_track_no_wifi_connection;
        } else if(!externalStorageAvailable) {
            id = R.plurals._toast_cannot_play_track_external_storage_unavailable;
        } else {
            id = R.plurals._toast_cannot_play_track_unknown_problem;
        }

        // trackCount only selects the plural form, such as one form for 1 and another for several;
        // no format arguments are passed.
        return context.getResources().getQuantityString(id, trackCount);
    }

    public static boolean isAudioTrack(String mediaType) {
        // Exact match against "audio"; the other recognised values, "video" and "pdf", are handled
        // in startIntentForNonAudioTrack.
        return JSAObjectUtil.equals(mediaType, "audio");
    }

    /**
     * Returns the event defining what should ensue on an SDITrack being clicked, based on a variety
     * of track and user specific vars.
     */
    public static TrackRowClickAction getTrackRowClickAction(final Context context, final SDITrack.TaggedTrack track, boolean networkAvailable, boolean networkWifiAvailable, SDIStorageFolderStatePortal storageFolderState) {
        // Gathers the inputs for the boolean overload. The track is "playing" when the player's
        // current item is playback-equivalent to it. It is "cached" per SDIPlayableUtil.
        // Playability comes from the current network, Wi-Fi and storage state. The download
        // allowance counts as used up at zero or below.
        if(context == null || track == null) {
            throw new IllegalArgumentException();
        }

        final SDIPlayableItem currentTrackItem = SDIApplication.getApplicationModel().getPlayerModel().getCurrentTrackItem();
        final boolean trackIsPlaying = currentTrackItem != null && SDIPlayableUtil.isPlaybackEquivalent(currentTrackItem, track.getTrackType(), track.getSdiId(), false);
        final boolean releaseIsReleased = SDIRelease.isReleased(track.getReleaseDate());
        final boolean trackIsCached = SDIPlayableUtil.isTrackCachedOnDevice(track.getCacheState(SDITrack.CacheState.NO_TRACK_CACHED));
        final boolean trackIsPlayable = track.isPlayable(networkAvailable, networkWifiAvailable, storageFolderState, false);
        final boolean noRemainingDownloads = track.getRemainingDownloads() <= 0;

        // The argument order matters, because the target overload takes trackIsPlayable, then
        // trackIsPlaying, then trackIsCached.
        return getTrackRowClickAction(context, releaseIsReleased, track.isAudioTrack(), track.isStreamable(), trackIsPlayable, trackIsPlaying, trackIsCached, noRemainingDownloads);
    }

    public static TrackRowClickAction getTrackRowClickAction(final Context context, final boolean releaseIsReleased, final boolean trackIsAudioTrack, final boolean trackIsStreamable,
                                                             final boolean trackIsPlayable, final SDITrack.CacheState trackCacheState, final boolean trackIsPlaying, final boolean noRemainingDownloads) {
        if(context == null || trackCacheState == null) {
            throw new IllegalArgumentException();
        }

        // Reduces the cache state to the cached flag with the same SDIPlayableUtil check the
        // track-based overload uses, then forwards.
        return getTrackRowClickAction(context, releaseIsReleased, trackIsAudioTrack, trackIsStreamable, trackIsPlayable, trackIsPlaying, SDIPlayableUtil.isTrackCachedOnDevice(trackCacheState), noRemainingDownloads);
    }

    /**
     * Returns the event defining what should ensue on an SDITrack being clicked, based on a variety
     * of track and user specific vars.
     */
    @Deprecated
    public static TrackRowClickAction getTrackRowClickAction(final Context context, final boolean releaseIsReleased, final boolean trackIsAudioTrack, final boolean trackIsStreamable,
                                                             final boolean trackIsPlayable, final boolean trackIsPlaying, final boolean trackIsCached, final boolean noRemainingDownloads) {
        // Precedence: unreleased comes first. Then non-audio tracks are opened if cached,
        // downloaded if allowance remains, and otherwise get the no-downloads dialog. Then a
        // playing track opens the player. Then an uncached, unstreamable audio track downloads or
        // shows the dialog. Then an unplayable track is toasted, and only then is the track
        // played.
        if(context == null) {
            throw new IllegalArgumentException();
        }

        if(!releaseIsReleased) {
            return TrackRowClickAction.TOAST_TRACK_NOT_RELEASED;
        }

        if(!trackIsAudioTrack && trackIsCached) {
            return TrackRowClickAction.NAVIGATE_TO_NON_AUDIO;
        }

        if(!trackIsAudioTrack && !noRemainingDownloads) {
            return TrackRowClickAction.TOAST_AND_DOWNLOAD_NON_AUDIO;
        }

        // Reached only by a non-audio track that is not cached and has no downloads left.
        if(!trackIsAudioTrack) {
            return TrackRowClickAction.SHOW_NO_REMAINING_DOWNLOADS_DIALOG;
        }

        if (trackIsPlaying) {
            return TrackRowClickAction.NAVIGATE_TO_PLAYER;
        }

        // Streaming counts only when the track itself is streamable and the runtime config has
        // streaming enabled; either alone is not enough.
        final boolean perTrackStreamEnabled = trackIsStreamable && SDIApplication.getRuntimeConfig().isStreamingEnabled();

        // Example: an audio track that is not playing, not cached and not streamable, with 0
        // downloads left, gets SHOW_NO_REMAINING_DOWNLOADS_DIALOG; with 2 left it gets
        // TOAST_AND_DOWNLOAD_AUDIO.
        if (!trackIsCached && !perTrackStreamEnabled) {
            if(noRemainingDownloads) {
                return TrackRowClickAction.SHOW_NO_REMAINING_DOWNLOADS_DIALOG;
            } else {
                return TrackRowClickAction.TOAST_AND_DOWNLOAD_AUDIO;
            }
        }

        // Reached when the audio track is cached or may stream; the isPlayable result can still
        // block it.
        if(!trackIsPlayable) {
            return TrackRowClickAction.TOAST_TRACK_UNPLAYABLE;
        }

        return TrackRowClickAction.PLAY_TRACK;
    }

    public static String getMimeType(final File file) {
        return getMimeType(file, "mp3");
    }

    /**
     * The extension is the text after the last dot, so "song.flac" gives "flac" and a name with no
     * dot gives the whole name. The fallback is used only when the split gives no pieces, which
     * happens for names made only of dots, such as "...".
     */
    public static String getMimeType(final File file, final String fallbackExtension) {
        final String[] extensionSplit = file.getName().split("\\.");
        final String extension = extensionSplit.length == 0 ? fallbackExtension : extensionSplit[extensionSplit.length - 1];
        return getContentType(extension);
    }

    public static String getContentType(final SDIFormat format) {
        if(format == null || format.getFileFormat() == null) {
            throw new IllegalArgumentException("format invalid");
        }

        // Lowercasing with Locale.ENGLISH keeps the device locale's casing rules, such as Turkish
        // dotted and dotless i, from changing the extension before the case-sensitive comparisons.
        return getContentType(format.getFileFormat().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Checks a fixed table of six extensions first and then the platform MimeTypeMap. Any
     * extension that neither knows maps to "audio/mpeg", so the result is never the "unknown" null
     * for an unrecognised extension.
     */
    public static String getContentType(final String extension) {
        final String contentType;

        if(extension.equals("mp3")) {
            contentType = "audio/mpeg";
        } else if(extension.equals("m4a")) {
            contentType = "audio/m4a";
        } else if(extension.equals("pdf")) {
            contentType = "application/pdf";
        } else if(extension.equals("mp4")) {
            contentType = "video/mp4";
        } else if(extension.equals("flac")) {
            contentType = "audio/flac";
        } else if(extension.equals("aac")) {
            contentType = "audio/aac";
        } else {
            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if(!mimeTypeMap.hasExtension(extension)) {
                contentType = "audio/mpeg";
            } else {
                contentType = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }

        return contentType;
    }


    /**
     * Outcomes of getTrackRowClickAction; the caller decides how to carry out each one.
     */
    public static enum TrackRowClickAction {
        TOAST_TRACK_NOT_RELEASED,
        TOAST_TRACK_UNPLAYABLE,
        TOAST_AND_DOWNLOAD_NON_AUDIO,
        TOAST_AND_DOWNLOAD_AUDIO,
        NAVIGATE_TO_NON_AUDIO,
        NAVIGATE_TO_PLAYER,
        PLAY_TRACK,
        /**
         * Returned both for non-audio tracks and for uncached, unstreamable audio tracks when no
         * downloads remain.
         */
        SHOW_NO_REMAINING_DOWNLOADS_DIALOG,
    }

}
