package com.valrevia.ntv.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images off the main thread and keeps them as fetched (big); listeners also get a copy
 * scaled to SMALL_SIZE pixels (small), on the main thread.
 */
public class ImageCache {

    public interface FetchListener {
        void onFetched(String url, Bitmap bigImage, Bitmap smallImage);
    }

    private static final int SMALL_SIZE = 96;
    private static ImageCache instance = null;

    private final LruCache<String, Bitmap> bigImages = new LruCache<>(20);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    /**
     * Null when the image has not been fetched yet.
     */
    public Bitmap getBigImage(String url) {
        return bigImages.get(url);
    }

    /**
     * A failed download is logged and the listener is not called.
     */
    public void fetch(final String url, final FetchListener listener) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                Bitmap big;
                try (InputStream in = connection.getInputStream()) {
                    big = BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
                if (big == null) return;
                Bitmap small = Bitmap.createScaledBitmap(big, SMALL_SIZE, SMALL_SIZE, true);
                bigImages.put(url, big);
                mainHandler.post(() -> listener.onFetched(url, big, small));
            } catch (Exception e) {
                Log.w("ImageCache", "fetch " + url + ": " + e);
            }
        });
    }
}
