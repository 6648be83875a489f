package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class JSAPreferenceUtil {

    /**
     * Both overloads use the default SharedPreferences of this context.
     */
    public static boolean emailPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return emailPreferences(context, prefs, null);
    }

    public static boolean emailPreferences(Context context, String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return emailPreferences(context, prefs, email);
    }

    /**
     * Opens a chooser to send the preferences as a plain text email.
     *
     * @param context a Context
     * @param prefs   the SharedPreferences
     * @param email   the recipient, or null
     *
     * @return false if the intent could not be started
     */
    public static boolean emailPreferences(Context context, SharedPreferences prefs, String email) {
        // Any failure is logged and turned into a false return. Nothing is thrown to the caller.
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " preferences");

            if (email != null) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email } );
            }

            String data = buildPreferencesString(prefs);
            emailIntent.putExtra(Intent.EXTRA_TEXT, data);
            // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so it is set on
            // both the intent and the chooser.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(emailIntent, "send email");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            return true;
        }
        catch (Exception ex) {
            JSALogUtil.e("error emailing databases", ex, JSAPreferenceUtil.class);
            return false;
        }
    }

    /**
     * Writes the preferences to a file, returning false if it cannot find the file, else true
     * 
     * @param preferences the SharedPreferences
     * @param file        the File
     * @return            false if the file cannot be found
     * 
     * @see #writePreferencesToFile(android.content.SharedPreferences, java.io.File)
     */
    public static boolean writePreferencesToFileNoException(SharedPreferences preferences, File file) {
        // Only FileNotFoundException becomes false. An IllegalArgumentException for null arguments
        // still propagates.
        try {
            writePreferencesToFile(preferences, file);
            return true;
        }
        catch (FileNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Writes the preferences to a file.
     *
     * @param preferences the SharedPreferences
     * @param file        the File to write to
     *
     * @throws java.io.FileNotFoundException if the File cannot be found
     * @throws IllegalArgumentException if either the SharedPreferences or File are null
     */
    public static void writePreferencesToFile(SharedPreferences preferences, File file) throws FileNotFoundException {
        if (preferences == null || file == null) {
            throw new IllegalArgumentException();
        }

        JSAFileUtil.writeFile(file, JSAPreferenceUtil.buildPreferencesString(preferences));
    }

    /**
     * Builds a user friendly string of the preferences, such as for emailing or writing to a file
     *
     * @param preferences the SharedPreferences
     * @return            a user friendly String representation
     * @throws IllegalArgumentException if preferences is null
     */
    private static String buildPreferencesString(SharedPreferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException();
        }

        // Keys are sorted so the output order is stable. Each line reads "key [Type] : value", and
        // for a null value it reads just "key :".
        Map<String, ?> prefsMap = preferences.getAll();
        List<String> prefKeys = new ArrayList<String>(prefsMap.keySet());
        StringBuilder sb = new StringBuilder();
        Collections.sort(prefKeys);

        for (String key : prefKeys) {
            Object value = prefsMap.get(key);
            List<String> parts = new ArrayList<String>();
            parts.add(key);

            if (value != null) {
                parts.add("[" + value.getClass().getSimpleName() + "]");
            }
 
            parts.add(":");

            if (value != null) {
                parts.add(value.toString());
            }

            sb.append(JSAArrayUtil.join(parts, " ") + "\n");
        }

        return sb.toString();
    }

    /**
     * Helper function for writing maps to SharedPreferences.
     *
     * @param prefs             the SharedPreferences
     * @param map               the map of values
     * @param alwaysOverwrite   true if it should always overwrite keys
     */
    public static void writePreferences(SharedPreferences prefs, Map<String, Object> map, boolean alwaysOverwrite) {
        // One editor and one synchronous commit for the whole map. Values of other types, such as
        // a Set or null, are skipped silently.
        final SharedPreferences.Editor editor = prefs.edit();
        final Iterator<String> keysIter = map.keySet().iterator();

        while (keysIter.hasNext()) {
            String key = keysIter.next();
            Object value = map.get(key);

            // With alwaysOverwrite false, only keys missing from prefs are written, so existing
            // settings keep their values.
            if ( alwaysOverwrite || !prefs.contains(key) ) {
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                }
                else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                }
                else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                }
                else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                }
                else if (value instanceof String) {
                    editor.putString(key, (String) value);
                }
            }
        }

        editor.commit();
    }

    /**
     * see {@link #getPreferenceKeys(android.content.SharedPreferences)}
     */
    public static Collection<String> getPreferenceKeys(Context context) {
        // Uses the default SharedPreferences of this context.
        return getPreferenceKeys(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Get the String keys for the preferences
     */
    public static Collection<String> getPreferenceKeys(SharedPreferences prefs) {
        // Returns the key set of the map from getAll directly. Nothing is copied here.
        Map<String, ?> map = prefs.getAll();
        return map.keySet();
    }

    /**
     * Helper class to write to SharedPreferences on another thread
     * to avoid blocking the UI thread which can result in Application Not Responding
     */
    public static class WriteSharedPreferenceThread extends Thread {

        /**
         * Does the write through the runnable, so the two classes share one code path.
         */
        private final WriteSharedPreferenceRunable mRunnable;

        public WriteSharedPreferenceThread(SharedPreferences prefs, String key, boolean value) {
            mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
        }

        public WriteSharedPreferenceThread(SharedPreferences prefs, String key, float value) {
            mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
        }

        public WriteSharedPreferenceThread(SharedPreferences prefs, String key, int value) {
            mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
        }

        public WriteSharedPreferenceThread(SharedPreferences prefs, String key, long value) {
            mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
        }

        public WriteSharedPreferenceThread(SharedPreferences prefs, String key, String value) {
            mRunnable = new WriteSharedPreferenceRunable(prefs, key, value);
        }

        @Override
        public void run() {
            mRunnable.run();
        }

    }

    /**
     * See {@link nz.co.meldavia.android.util.JSAPreferenceUtil.WriteSharedPreferenceThread}
     */
    public static class WriteSharedPreferenceRunable implements Runnable {

        /**
         * Exactly one of the value fields is set by a constructor. run() checks them in a fixed
         * order, and the String field is the fallback.
         */
        private final SharedPreferences mPrefs;
        private final String mKey;
        private Boolean mBooleanValue;
        private Float mFloatValue;
        private Integer mIntValue;
        private Long mLongValue;
        private String mStringValue;

        public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, boolean value) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
            mBooleanValue = value;
        }

        public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, float value) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
            mFloatValue = value;
        }

        public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, int value) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
            mIntValue = value;
        }

        public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, long value) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
            mLongValue = value;
        }

        /**
         * A null String value is allowed. It reaches the fallback branch in run() and is stored as
         * null.
         */
        public WriteSharedPreferenceRunable(SharedPreferences prefs, String key, String value) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
            mStringValue = value;
        }

        @Override
        public void run() {
            // commit() writes synchronously, which is why this is meant to run off the UI thread.
            SharedPreferences.Editor editor = mPrefs.edit();

            if (mBooleanValue != null) {
                editor.putBoolean(mKey, mBooleanValue);
            }
            else if (mFloatValue != null) {
                editor.putFloat(mKey, mFloatValue);
            }
            else if (mIntValue != null) {
                editor.putInt(mKey, mIntValue);
            }
            else if (mLongValue != null) {
                editor.putLong(mKey, mLongValue);
            }
            else {
                editor.putString(mKey, mStringValue);
            }

            editor.commit();
        }

    }

    /**
     * Helper class to remove from SharedPreferences
     * on another thread to avoid blocking the UI thread which
     * can result in Application Not Responding
     */
    public static class RemoveSharedPreferenceThread extends Thread {

        private final RemoveSharedPreferenceRunnable mRunnable;

        public RemoveSharedPreferenceThread(SharedPreferences prefs, String key) {
            mRunnable = new RemoveSharedPreferenceRunnable(prefs, key);
        }

        @Override
        public void run() {
            mRunnable.run();
        }

    }

    /**
     * See {@link nz.co.meldavia.android.util.JSAPreferenceUtil.RemoveSharedPreferenceThread}
     */
    public static class RemoveSharedPreferenceRunnable implements Runnable {

        private final SharedPreferences mPrefs;
        private final String mKey;

        /**
         * A null prefs or key is rejected here at construction, not later in run().
         */
        public RemoveSharedPreferenceRunnable(SharedPreferences prefs, String key) {
            if (prefs == null || key == null) {
                throw new IllegalArgumentException();
            }

            mPrefs = prefs;
            mKey = key;
        }

        @Override
        public void run() {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(mKey);
            editor.commit();
        }

    }

}
