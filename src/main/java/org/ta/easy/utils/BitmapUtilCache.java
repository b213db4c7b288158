package org.ta.easy.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of bitmaps keyed by string, capped at an eighth of the VM heap in kilobytes. For
 * example, a 256 MB heap is 262144 KB, giving a 32768 KB cache.
 */
abstract class BitmapUtilCache {

    private LruCache<String, Bitmap> mMemoryCache;

    BitmapUtilCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Keeps the first bitmap stored under a key; a later bitmap for a key still cached is ignored.
     * LruCache rejects a null key or bitmap with an exception.
     */
    void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

}
