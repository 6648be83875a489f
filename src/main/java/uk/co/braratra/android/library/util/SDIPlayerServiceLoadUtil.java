/*
 * Saves and restores the player's queue, current track, queue position, seek position, shuffle and
 * repeat mode through the default shared preferences, with PlayerSaveState carrying the values
 * both ways. saveQueue writes on a background thread, while loadQueue reads synchronously and
 * fills in defaults for anything missing. The queue of device track ids is stored as one string by
 * encodeList, each id as reversed hex ended by a semicolon, and read back by decodeList.
 * buildTrackIdList builds such an id list from the playable items that are in the locker.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;

public final class SDIPlayerServiceLoadUtil {
    /**
     * Lowercase hex digits indexed by nibble value, used only by encodeList.
     */
    private static final char hexdigits[] = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Opens the shared preferences, OK
     */
    public static synchronized void saveQueue(final Context context, final PlayerSaveState playerSaveState, final boolean full) {

        // Nothing is saved without a state, its queue and a current track id, even when full is
        // false and the queue would not be written.
        if (playerSaveState == null || playerSaveState.mPlayQueueDeviceTrackIds == null || playerSaveState.mCurrentTrackId == null) {
            return;
        }

        // The runnable reads the state's fields when it runs, not when saveQueue is called, so
        // changes made to the object in between reach the preferences; the lock only covers
        // starting the thread.
        Runnable saveQueueRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("currenttrackid", playerSaveState.mCurrentTrackId);

                // The queue string is rewritten only on a full save; otherwise the stored queue
                // stays as it was.
                if (full) {
                    editor.putString("queue", encodeList(playerSaveState.mPlayQueueDeviceTrackIds));
                }

                if (playerSaveState.mPlayQueuePosition != null) {
                    editor.putInt("curpos", playerSaveState.mPlayQueuePosition);
                }

                if (playerSaveState.mMediaPlayerCurrentPosition != null) {
                    editor.putInt("seekpos", playerSaveState.mMediaPlayerCurrentPosition);
                } else {
                    // Missing seek, shuffle and repeat values are written as 0, false and
                    // REPEAT_OFF, while a missing queue position leaves the old stored value in
                    // place.
                    editor.putInt("seekpos", 0);
                }

                if (playerSaveState.mShuffle != null) {
                    editor.putBoolean("shufflemode", playerSaveState.mShuffle);
                } else {
                    editor.putBoolean("shufflemode", false);
                }

                if (playerSaveState.mRepeatMode != null) {
                    editor.putString("repeatmode", playerSaveState.mRepeatMode.toString());
                } else {
                    editor.putString("repeatmode", SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF.toString());
                }

                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                editor.apply();
            }
        };

        new Thread(saveQueueRunnable, "SDIPlayerService.saveQueue").start();
    }

    /**
     * Opens the shared preferences, OK
     */
    public static synchronized PlayerSaveState loadQueue(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        PlayerSaveState outPlayerSaveState = new PlayerSaveState();

        outPlayerSaveState.mCurrentTrackId = sharedPreferences.getLong("currenttrackid", -1);

        // -1 is the default when no id was stored and is turned back into null so callers can tell
        // it apart.
        if (outPlayerSaveState.mCurrentTrackId == -1) {
            outPlayerSaveState.mCurrentTrackId = null;
        }

        String sharedPreferencesPlayQueueDeviceTrackIds = sharedPreferences.getString("queue", null);
        // An absent or empty queue string leaves the queue null rather than an empty list.
        if (sharedPreferencesPlayQueueDeviceTrackIds != null && sharedPreferencesPlayQueueDeviceTrackIds.length() != 0) {
            outPlayerSaveState.mPlayQueueDeviceTrackIds = decodeList(sharedPreferencesPlayQueueDeviceTrackIds);
        }

        outPlayerSaveState.mPlayQueuePosition = sharedPreferences.getInt("curpos", 0);

        outPlayerSaveState.mMediaPlayerCurrentPosition = sharedPreferences.getInt("seekpos", 0);

        outPlayerSaveState.mShuffle = sharedPreferences.getBoolean("shufflemode", false);

        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
        // name.
        outPlayerSaveState.mRepeatMode = SDIPlayerServiceUtil.RepeatMode.valueOf(sharedPreferences.getString("repeatmode", SDIPlayerServiceUtil.RepeatMode.REPEAT_OFF.toString()));

        return outPlayerSaveState;
    }

    /**
     * Returns null for a null list; otherwise returns locker track ids in input order, skipping
     * null items and items not in the locker, and the result may be empty.
     */
    public static List<Long> buildTrackIdList(List<SDIPlayableItem> playableItemList) {
        List<Long> outDeviceTrackIdList = new ArrayList<Long>();

        if (playableItemList == null) {
            return null;
        }

        for (SDIPlayableItem playableItem : playableItemList) {

            if (playableItem == null || !playableItem.isInLocker()) {
                continue;
            }

            outDeviceTrackIdList.add(playableItem.getLockerTrackId());
        }

        return outDeviceTrackIdList;
    }

    /* THIS NEEDS TO BE FIXED IF WE EVER GET POSITIVE AND NEGATIVE ID'S (THE LONG VALUE IS NEVER USED) */
    private static String encodeList(List<Long> array) {
        StringBuilder sb = new StringBuilder();
        for (Long value : array) {
            if (value == null) {
                continue;
            }

            // Zero gets its own token because the loop below writes nothing for it.
            if (value == 0) {
                sb.append("0;");
            }
            else {
                // Writes nibbles least significant first: 26 (0x1a) becomes "a1;" and 255 becomes
                // "ff;".
                for (long i = value; i > 0; i >>= 4) {
                    sb.append(hexdigits[((int) (i & 0xf))]);
                }

                sb.append(";");
            }
        }

        return sb.toString();
    }

    private static List<Long> decodeList(String decodedString) {
        // split drops trailing empty strings, so the final semicolon adds no extra entry.
        String[] numstr = decodedString.split(";");
        int len = numstr.length;
        List<Long> outList = new ArrayList<Long>();

        for (int j = 0; j < len; j++) {
            String aNumstr = numstr[j];
            int curval = aNumstr.length();
            int cur = 0;

            // Reads each token from its last character back to its first, undoing the reversed
            // order: for "a1", '1' gives 1, then shifting by four and adding 'a' gives 26.
            for (int i = curval - 1; i >= 0; --i) {
                cur <<= 4;
                char c = aNumstr.charAt(i);
                if (c < '0' || c > '9') {
                    if (c >= 'a' && c <= 'f') {
                        cur += c - 'a' + 10;
                    } else {
                        // an invalid character stops decoding the rest of the list
                        len = 0;
                        break;
                    }
                } else {
                    cur += c - '0';
                }
            }

            // The value being decoded when an invalid character is met is still added before the
            // outer loop ends.
            outList.add((long) cur);
        }

        return outList;
    }

    /**
     * Holder passed between saveQueue and loadQueue; a null field means the value is unknown, and
     * each method handles that per field.
     */
    public static final class PlayerSaveState {
        public List<Long> mPlayQueueDeviceTrackIds;
        public Long mCurrentTrackId;
        public Integer mPlayQueuePosition;
        public Integer mMediaPlayerCurrentPosition;
        public Boolean mShuffle;
        public SDIPlayerServiceUtil.RepeatMode mRepeatMode;

        @Override
        public String toString() {
            // One line per field, with null shown as the word null.
            List<String> strings = new ArrayList<String>();
            strings.add("play queue: " + (mPlayQueueDeviceTrackIds == null ? "null" : mPlayQueueDeviceTrackIds.toString()));
            strings.add("current track id: " + (mCurrentTrackId == null ? "null" : mCurrentTrackId));
            strings.add("play queue position: " + (mPlayQueuePosition == null ? "null" : mPlayQueuePosition));
            strings.add("media player current position: " + (mMediaPlayerCurrentPosition == null ? "null" : mMediaPlayerCurrentPosition));
            strings.add("shuffle: " + (mShuffle == null ? "null" : mShuffle));
            strings.add("repeat: " + (mRepeatMode == null ? "null" : mRepeatMode));

            return JSAArrayUtil.join(strings, "\n");
        }
    }
}
