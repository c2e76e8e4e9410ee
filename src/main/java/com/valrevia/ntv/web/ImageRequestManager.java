/*
 * The first getInstance call builds the loader on the request queue for the context it receives.
 * Later calls return that same loader whatever context they pass.
 */
package com.valrevia.ntv.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One image loader for the process, on WebRequestManager's queue, with a memory cache of decoded
 * bitmaps.
 */
public class ImageRequestManager {

    private static ImageRequestManager mInstance;
    private ImageLoader mImageLoader;

    private ImageRequestManager(Context context) {
        // sizeOf is not overridden, so the cache counts entries, not bytes, and keeps the 40 most
        // recently used bitmaps.
        final LruCache<String, Bitmap> cache = new LruCache<>(40);
        mImageLoader = new ImageLoader(WebRequestManager.getInstance(context).getRequestQueue(), new ImageLoader.ImageCache() {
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

    public static synchronized ImageRequestManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ImageRequestManager(context);
        }
        return mInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
