/*
 * Holds one Volley ImageLoader for the whole process. It is created lazily on first request from
 * the application context, and caches bitmaps in memory by URL.
 */
package com.htc.vpc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's image loader, with a small in-memory cache.
 */
public class VolleySingleton {

    private static VolleySingleton sInstance;

    private final ImageLoader mImageLoader;

    /**
     * synchronized keeps two threads from creating two instances on first use.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means the singleton does not hold an activity alive.
            sInstance = new VolleySingleton(context.getApplicationContext());
        }
        return sInstance;
    }

    private VolleySingleton(Context context) {
        // LruCache counts each entry as 1 by default, so this keeps up to 32 bitmaps and evicts
        // the least recently used one.
        final LruCache<String, Bitmap> cache = new LruCache<>(32);
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
