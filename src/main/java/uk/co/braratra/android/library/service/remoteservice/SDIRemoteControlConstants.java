/*
 * Holds integer error codes grouped by hundreds: 100 unexpected, 200 artist, 300 track, 400 album,
 * 500 play queue index, 600 storage and existing files.
 */
package uk.co.braratra.android.library.service.remoteservice;

public class SDIRemoteControlConstants {

    public static final int ERROR_UNEXPECTED = 100;
    public static final int ERROR_ARTIST_ID_UNKOWN = 200;
    public static final int ERROR_TRACK_ID_UNKOWN = 300;
    public static final int ERROR_TRACK_NOT_DOWNLOADABLE = 301;
    public static final int ERROR_ALBUM_ID_UNKNOWN = 400;
    public static final int ERROR_PLAY_QUEUE_INDEX_INVALID = 500;
    public static final int ERROR_NOT_ENOUGH_SPACE_AVAILABLE = 600;
    public static final int ERROR_FILE_ALREADY_EXISTS = 601;
}
