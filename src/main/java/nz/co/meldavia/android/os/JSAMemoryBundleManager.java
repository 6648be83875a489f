/*
 * Keeps objects out of a Bundle or Intent by storing them in a map and putting only an integer id
 * under the key. A get reads that id back, removes the object from the map and returns it if it is
 * an instance of the requested class. Each put takes the current counter value under the instance
 * lock and then increments it, so the counter's next value is handed out.
 */
package nz.co.meldavia.android.os;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A class for managing things you put into a bundle or an intent extra that
 * can't be serialized OR you don't want to be serialized.
 */
public class JSAMemoryBundleManager {

    protected int mCurrentId;
    protected final Map<Integer, Object> mExtraMap = new HashMap<Integer, Object>();

    public synchronized void putExtra(Bundle bundle, String key, Object value) {
        bundle.putInt(key, mCurrentId);
        mExtraMap.put(mCurrentId++, value);
    }

    public synchronized void putExtra(Intent intent, String key, Object value) {
        intent.putExtra(key, mCurrentId);
        mExtraMap.put(mCurrentId++, value);
    }

    public Object getExtra(Bundle bundle, String key) {
        return getExtra(bundle, key, Object.class);
    }

    public synchronized <T> T getExtra(Bundle bundle, String key, Class<T> clazz) {
        // An absent key yields -1, returning null without touching the map.
        int extraId = bundle.getInt(key, -1);

        if (extraId == -1) {
            return null;
        }

        // Removal comes before the type check, so even a class mismatch consumes the entry.
        Object extra = mExtraMap.remove(extraId);

        if (!clazz.isInstance(extra)) {
            return null;
        }

        return clazz.cast(extra);
    }

    public Object getExtra(Intent intent, String key) {
        return getExtra(intent, key, Object.class);
    }

    public synchronized <T> T getExtra(Intent intent, String key, Class<T> clazz) {
        int extraId = intent.getIntExtra(key, -1);

        if (extraId == -1) {
            return null;
        }

        Object extra = mExtraMap.remove(extraId);

        if (!clazz.isInstance(extra)) {
            return null;
        }

        return clazz.cast(extra);
    }
}
