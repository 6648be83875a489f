/*
 * Holds bitmaps in memory, keyed on URL and image size together, through soft references so the
 * garbage collector may reclaim them under memory pressure.
 */
package uk.co.braratra.android.library.imageloader;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class SDIMemoryCache {
    private HashMap<Key, SoftReference<Bitmap>> cache = new HashMap<>();

    /**
     * Returns null when the pair was never stored or its bitmap has been reclaimed; the emptied
     * entry stays in the map.
     */
    public Bitmap get(String url, int imageSize) {
        Bitmap bitmap = null;
        if (cache.containsKey(new Key(url, imageSize))) {
            SoftReference<Bitmap> ref = cache.get(new Key(url, imageSize));
            if (ref != null) {
                bitmap = ref.get();
            }
        }
        return bitmap;
    }

    public void put(String url, int imageSize, Bitmap bitmap) {
        cache.put(new Key(url, imageSize), new SoftReference<>(bitmap));
    }

    public void clear() {
        cache.clear();
    }

    private static class Key {
        private String id;
        private int imageSize;

        public Key(String id, int imageSize) {
            this.id = id;
            this.imageSize = imageSize;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;
            if (o instanceof Key) {
                Key other = (Key) o;
                equal = JSAObjectUtil.equals(other.id, this.id) && other.imageSize == this.imageSize;
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Sum of the id hash and the size, with a null id hashing as 0. The same URL at sizes
            // 100 and 200 gives two separate keys.
            return (id != null ? id.hashCode() : 0) + imageSize;
        }
    }
}
