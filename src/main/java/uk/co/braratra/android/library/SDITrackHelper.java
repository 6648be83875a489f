/*
 * Maps tracks to files on the device and file paths back to tracks, and formats track and disc
 * numbers. Server tracks resolve through the database and SDIMediaServer's cache track, returning
 * a result only once the download is complete. Local tracks resolve through a MediaStore query by
 * id, and paths through a MediaStore substring query. Legacy downloads are found by generating
 * candidate filenames for each format, ordered by filename flag and then by bitrate, and taking
 * the first that exists. getTrackSdiIdFromFilePath parses the numeric id out of a legacy filename,
 * and getTrackIdFromFilePath turns that id into the database id.
 */
package uk.co.braratra.android.library;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackFormat;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.stream.SDIMediaServer;
import uk.co.braratra.android.library.ui.helper.SDILocalPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayQueueItem;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public class SDITrackHelper {

	/*
	 * Legacy filenames are of the format name_id.ext, optionally with a further number before the extension
	 */
	private static final Pattern LEGACY_FILENAME = Pattern.compile("(\\w*)_(\\d+)\\.\\w{2,}", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches name_id_number.ext, for example "Artist_42_320.mp3" gives name "Artist" and id 42;
	 * it is tried before LEGACY_FILENAME.
	 */
	private static final Pattern LEGACY_FILENAME_WITH_FILE_FORMAT = Pattern.compile("(\\w*)_(\\d+)_\\d+\\.\\w{2,}", Pattern.CASE_INSENSITIVE);

	public static File getLocalFileForServerTrack(Context context, long trackId) {
        // get the database model
        final SDIDbHelper helper = SDIApplication.getDbHelper();
        SDIApplication.getMediaServer();
        final SQLiteDatabase db = helper.getReadableDatabase();
        // get the track for the given track id
        final SDITrack track = SDITrack.getById(db, trackId);
        // With the flag false the cache track is only resolved; a file is returned only when its
        // download is complete, otherwise null.
        final SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(context, db, track, false);
        return cacheTrack.isDownloadComplete() ? cacheTrack.getLocalFile(context) : null;
	}

	public static SDIDbeCacheTrack getCachedTrackForServerTrack(Context context, long trackId) {
		// get the database model
		SDIDbHelper helper = SDIApplication.getDbHelper();
		SDIApplication.getMediaServer();

		SQLiteDatabase db = helper.getReadableDatabase();

		// get the track for the given track id
		SDITrack track = SDITrack.getById(db, trackId);

        final SDIDbeCacheTrack cacheTrack = SDIMediaServer.resolveCacheTrackRequestPlayback(context, db, track, false);
        // Same resolution as getLocalFileForServerTrack, but it returns the cache record instead
        // of its file.
        return cacheTrack.isDownloadComplete() ? cacheTrack : null;
	}

	public static String getLocalTrackFilePath(Context context, SDIPlayableItem item) {
		// The item's external track id is used as the MediaStore audio id.
		return getLocalTrackFilePath(context, item.getTrackTitle(), item.getExternalTrackId(), item.getTrackType());
	}

	public static String getLocalTrackFilePath(Context context, TrackFile trackFile) {
		return getLocalTrackFilePath(context, trackFile.getTrackTitle(), trackFile.getTrackSdiId(), trackFile.getTrackType());
	}

	public static String getLocalTrackFilePath(Context context, String trackName, long mediaStoreAudioMediaId, int trackType) {

		// Only local tracks have a MediaStore entry, so any other type is rejected.
		if (trackType != SDITrack.TRACK_TYPE_LOCAL) {
			throw new IllegalArgumentException("invalid track type provided: " + trackType);
		}

		String filePath = null;
		final ContentResolver resolver = context.getContentResolver();
		String selectionClauses = new String("_id=?");

		// This is the value to fill the ? item in the selectionClauses above
		String[] selectionArgs = {String.valueOf(mediaStoreAudioMediaId)};
		String order = null; // we always get only one item, so order is irrelevant
		String columns[] = new String[] {MediaStore.Audio.Media.DATA};

		Cursor cursor = null;
		try {
			// Looks up the single MediaStore audio row with this _id and reads only its data path
			// column.
			cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selectionClauses, selectionArgs, order);

			// Returns null when the query fails or yields no row.
			if (cursor == null || !cursor.moveToFirst() || cursor.isAfterLast()) {
				return filePath;
			}

			// A row whose path no longer exists on disk also gives null, even though MediaStore
			// still lists it.
			File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
			if (file.exists()) {
				filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			}
			return filePath;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Deprecated
	public static File findNonAudioTrackFile(Context context, String artistName, long trackId) {
		// Builds the expected ".mp3" name, then drops its last four characters to get a prefix
		// that matches the same name with any extension.
		final File parentDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(context);
		final String destinationFilename = SDIDownloadTrackJob.getDestinationFilename(artistName, trackId, "mp3");
		final String nonAudioFileName = destinationFilename.substring(0, destinationFilename.length() - 4);
		final File nonAudioFile = new File(parentDirectory, destinationFilename);
		if (nonAudioFile.exists()) {
			return nonAudioFile;
		}
		final String[] fileNames = parentDirectory.list(new MusicFilenameFilter(nonAudioFileName));
		// list returns null if the directory cannot be read; otherwise the first name in list
		// order is taken, and that order is not defined.
		return (fileNames != null && fileNames.length != 0) ? new File(parentDirectory.getAbsolutePath(), fileNames[0]) : null;
	}

	public static JSATuple<File, SDIFormat> findServerTrackLegacyFile(Context context, SQLiteDatabase db, SDITrack track, List<SDIFormat> preferredFormats) {

		final File parentDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(context);

		// make a list of formats to check for legacy files
		final SDIFormat[] permittedFormats = SDIDownloadTrackJob.getPermittedFileFormats(db);
		// Preferred formats go in ahead of permitted ones; the later sort is stable, so among
		// equal bitrates a preferred format stays ahead.
		List<SDIFormat> formats = new ArrayList<SDIFormat>(preferredFormats);
		formats.addAll(JSAArrayUtil.toArrayList(permittedFormats));

		return findServerTrackLegacyFile(parentDirectory, track, formats);
	}

	public static JSATuple<File, SDIFormat> findServerTrackLegacyFile(File parentDirectory, SDITrack track, List<SDIFormat> formats) {

		// check for legacy files that match current format or permitted format
		final List<JSATuple<File, SDIFormat>> potentialLegacyFiles = getPotentialServerTrackLegacyFiles(parentDirectory, track, formats);
		// Candidates are tried in preference order, and the first one present on disk wins; null
		// means none exists.
		for (JSATuple<File, SDIFormat> potentialLegacyFile : potentialLegacyFiles) {
			if (potentialLegacyFile.getA().exists()) {
				return potentialLegacyFile;
			}
		}

		return null;
	}

	public static List<JSATuple<File, SDIFormat>> getPotentialServerTrackLegacyFiles(File parentDirectory, SDITrack track, List<SDIFormat> formats) {

		// param check
		if (parentDirectory == null || track == null || formats == null) {
			throw new IllegalArgumentException();
		}
		// Only tracks of type 0 can have legacy server files.
		if (track.getTrackType() != 0) {
			throw new IllegalArgumentException("invalid track: " + track.getTrackType());
		}
		if (formats.size() == 0) {
			throw new IllegalArgumentException("empty formats provided");
		}

		// collect candidate legacy files for all formats, highest bitrate first
		final Set<JSATuple<File, SDIFormat>> potentialLegacyFiles = new LinkedHashSet<JSATuple<File, SDIFormat>>();
		// Sorts a copy, so the caller's list keeps its order.
		final List<SDIFormat> sortedFormatsList = new ArrayList<SDIFormat>(formats);
		Collections.sort(sortedFormatsList, new Comparator<SDIFormat>() {
			@Override
			public int compare(SDIFormat a, SDIFormat b) {
				// Compares b with a, giving descending bitrate, for example 320 ahead of 128.
				return JSAIntegerUtil.compareTo(b.getBitrate(), a.getBitrate());
			}
		});

		// candidates with the filename flag set come first
		for (SDIFormat format : sortedFormatsList) {
			potentialLegacyFiles.addAll(getPotentialServerTrackLegacyFiles(parentDirectory, track, format, true));
		}
		// then candidates without it
		for (SDIFormat format : sortedFormatsList) {
			potentialLegacyFiles.addAll(getPotentialServerTrackLegacyFiles(parentDirectory, track, format, false));
		}

		// return the candidates in order of preference
		return new ArrayList<JSATuple<File, SDIFormat>>(potentialLegacyFiles);
	}

	/**
	 * Produces, for one format, the destination filename and, for m4a, the same base name with an
	 * aac extension.
	 */
	private static List<JSATuple<File, SDIFormat>> getPotentialServerTrackLegacyFiles(File parentDirectory, SDITrack track, SDIFormat format, boolean allowParking) {

		// get canonical file extensions
		final String aacExtension = "aac".toLowerCase(Locale.ENGLISH);
		final String m4aExtension = "m4a".toLowerCase(Locale.ENGLISH);

		// add unsuffixed files
		List<JSATuple<File, SDIFormat>> legacyFiles = new ArrayList<JSATuple<File, SDIFormat>>();
		final File unsuffixedFile = new File(parentDirectory, SDIDownloadTrackJob.getDestinationFilename(track, format, allowParking));
		legacyFiles.add(new JSATuple<File, SDIFormat>(unsuffixedFile, format));

		// check equivalent extension if necessary
		final String extension = format.getFileFormat().toLowerCase(Locale.ENGLISH);
		// For example, when the destination is "song_42.m4a", "song_42.aac" is also added as a
		// candidate for the same format.
		if (extension.equals(m4aExtension)) {
			final String[] splitExtension = splitFileNameOnExtension(unsuffixedFile.getName());
			if (splitExtension != null && splitExtension[1].toLowerCase(Locale.ENGLISH).equals(m4aExtension)) {
				legacyFiles.add(new JSATuple<File, SDIFormat>(new File(parentDirectory, splitExtension[0] + "." + aacExtension), format));
			}
		}

		return legacyFiles;
	}

	/**
	 * Splits at the last dot, so "a.b.m4a" becomes "a.b" and "m4a", and "file." gives an empty
	 * extension; a name with no dot gives null.
	 */
	private static String[] splitFileNameOnExtension(String fileName) {

		// param check
		if (fileName == null) {
			throw new IllegalArgumentException();
		}

		// locate final dot
		final int lastIndexOf = fileName.lastIndexOf(".");
		if (lastIndexOf == -1) {
			return null;
		}

		return new String[] {fileName.substring(0, lastIndexOf), fileName.substring(lastIndexOf + 1)};
	}

	/**
	 * Keeps characters that Character.isDigit accepts, which covers any Unicode digit, and only
	 * ASCII letters; "Café 9!" becomes "Caf9", and null gives "".
	 */
	public static String stringToDigitsAndLatinCharacters(String baseString) {
		if (baseString == null) {
			return "";
		}
		final StringBuilder result = new StringBuilder(baseString.length());
		for (int i = 0; i < baseString.length(); i++) {
			final char c = baseString.charAt(i);
			final boolean isValid = Character.isDigit(c) || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
			if (isValid) {
				result.append(c);
			}
		}
		return result.toString();
	}

    public static SDIPlayQueueItem getItemFromMediaStore(Context context, final String path) {

        if (path == null) {
            return null;
        }

        final ContentResolver resolver = context.getContentResolver();
        // LIKE with the path wrapped in % matches any stored path containing it, and any % or _ in
        // the path acts as a wildcard.
        String selectionClauses = new String("_data LIKE ?");

        // This is the value to fill the ? item in the selectionClauses above
        String[] selectionArgs = {"%" + path + "%"};
        String order = null;
        String columns[] = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM};

        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selectionClauses, selectionArgs, order);

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            // return the first row whose file extension is a supported track format
            while (!cursor.isAfterLast()) {

                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // Rows with no extension or an unsupported one are skipped, and the scan moves to
                // the next row.
                final int lastDotIndex = filePath.lastIndexOf('.');
                if (lastDotIndex != -1 && SDITrackFormat.isTrackFormatSupported(filePath.substring(lastDotIndex + 1))) {

                    final String mediaType = SDITrack.getTrackMediaTypeForFormat(filePath.substring(lastDotIndex + 1));

                    return new SDILocalPlayQueueItem(-1L, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                            cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), mediaType,
                            -1L, -1L, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            -1L, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));

                }

                cursor.moveToNext();
            }

            return null;

        } catch (SecurityException ex) {
            Crashlytics.logException(ex);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

	/**
	 * Returns -1 when the filename encodes no id; otherwise it returns the database id of the type
	 * 0 track with that sdi id.
	 */
	public static long getTrackIdFromFilePath(SQLiteDatabase db, String filePath) {

		// param check
		if (db == null || filePath == null) {
			throw new IllegalArgumentException();
		}

		// get track sdi id from file path where present
		final long trackSdiId = getTrackSdiIdFromFilePath(filePath);
		if (trackSdiId == -1) {
			return -1;
		}

		// get track for track sdi id
		final long trackId = SDITrack.getIdForSdiIdAndType(db, trackSdiId, 0);
		return trackId;
	}

	public static long getTrackSdiIdFromFilePath(String filePath) {

		if (filePath == null) {
			throw new IllegalArgumentException("path cannot be null");
		}

		// The last element after splitting on the separator is the bare filename.
		String[] tree = filePath.split(File.separator);
		final Matcher legacyMatcher = LEGACY_FILENAME_WITH_FILE_FORMAT.matcher(tree[tree.length - 1]);
		// The name part must be unchanged by the letters-and-digits filter, which rejects
		// underscores that \w accepts. An id longer than a long can hold makes Long.valueOf throw
		// NumberFormatException.
		if (legacyMatcher.matches() && (legacyMatcher.group(1)).equals(SDITrackHelper.stringToDigitsAndLatinCharacters(legacyMatcher.group(1)))) {
			return Long.valueOf(legacyMatcher.group(2));
		}
		final Matcher legacyMatcher2 = LEGACY_FILENAME.matcher(tree[tree.length - 1]);
		// For example, "Artist_42.mp3" gives 42, while "My_Band_42.mp3" fails because its name
		// part keeps an underscore.
		if (legacyMatcher2.matches() && (legacyMatcher2.group(1)).equals(SDITrackHelper.stringToDigitsAndLatinCharacters(legacyMatcher2.group(1)))) {
			return Long.valueOf(legacyMatcher2.group(2));
		}
		return -1;
	}

	@Deprecated
	public static class MusicFilenameFilter implements FilenameFilter {

		String prefix;

		public MusicFilenameFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String filename) {
			// Case-sensitive prefix match, so every extension of the same base name is accepted.
			return filename.startsWith(prefix);
		}
	}

	/**
	 * Mutable holder for the fields that identify a track's file. The SDIPlayableItem constructor
	 * takes the locker id as track id and the external id as sdi id.
	 */
	public static class TrackFile {

		private String mTrackTitle;
		private long mTrackId;
		private long mTrackSdiId;
		private int mTrackType;
		private String mTrackMediaType;

		public TrackFile() {
		}

		public TrackFile(SDITrack track) {
			this(track.getTitle(), track.get_id(), track.getSdiId(), track.getTrackType(), track.getTrackMediaType());
		}

		public TrackFile(SDIPlayableItem track) {
			this(track.getTrackTitle(), track.getLockerTrackId(), track.getExternalTrackId(), track.getTrackType(), track.getTrackMediaType());
		}

		public TrackFile(String trackTitle, long trackId, long trackSdiId, int trackType, String trackMediaType) {
			mTrackTitle = trackTitle;
			mTrackId = trackId;
			mTrackSdiId = trackSdiId;
			mTrackType = trackType;
			mTrackMediaType = trackMediaType;
		}

		public String getTrackTitle() {
			return mTrackTitle;
		}

		public long getTrackId() {
			return mTrackId;
		}

		public long getTrackSdiId() {
			return mTrackSdiId;
		}

		public int getTrackType() {
			return mTrackType;
		}

		public String getTrackMediaType() {
			return mTrackMediaType;
		}

		public void setTrackTitle(String trackTitle) {
			this.mTrackTitle = trackTitle;
		}

		public void setTrackId(long trackId) {
			this.mTrackId = trackId;
		}

		public void setTrackSdiId(long trackSdiId) {
			this.mTrackSdiId = trackSdiId;
		}

		public void setTrackType(int trackType) {
			this.mTrackType = trackType;
		}

		public void setTrackMediaType(String trackMediaType) {
			this.mTrackMediaType = trackMediaType;
		}

	}

    public static String formatTrackNumber(String text) {
        try {
            // Handles text of digits followed by a dot: "7." gives "7" and "107." gives "7". "0."
            // and "100." become null, "." fails to parse and is returned unchanged, and null input
            // is caught and returned as null.
            if (text.matches("\\d*\\.")) {
                final int trackNumber = Integer.parseInt(text.substring(0, text.length() - 1));
                text = formatTrackNumber(trackNumber);
            }
        } catch (Exception ex) {
            // do nothing
        }
        return text;
    }

    public static String formatTrackNumber(int trackNumber) {
        return formatTrackNumber(trackNumber, null, null);
    }

    public static String formatTrackNumber(int trackNumber, String prefix, String suffix) {
        if (trackNumber < 1) {
            return null;
        }
        // Keeps only the last two digits, so 1203 gives 3 and 200 gives 0, which is then rejected.
        trackNumber %= 100;
        if (trackNumber == 0) {
            return null;
        }
        final String trackNumberFormatted = String.format("%d", trackNumber);
        return (prefix == null ? "" : prefix) + trackNumberFormatted + (suffix == null ? "" : suffix);
    }

    /**
     * Below 1000 the hundreds are the disc, so 305 gives disc 3; from 1000 up the thousands are
     * the disc, so 1203 gives 1; values below 1 give 0.
     */
    public static int getDiscNumber(int trackNumberWithDiscNumber) {
        if (trackNumberWithDiscNumber < 1) {
            return 0;
        } else if (trackNumberWithDiscNumber < 1000) {
            return trackNumberWithDiscNumber / 100;
        } else {
            return trackNumberWithDiscNumber / 1000;
        }
    }

}
