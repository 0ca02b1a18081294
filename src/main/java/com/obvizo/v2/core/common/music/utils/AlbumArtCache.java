/*
 * Caches decoded bitmaps by URL in one process-wide instance and downloads misses on a background
 * thread. A caller gets null on a miss and must ask again later. The loading set allows one
 * pending download per URL, and a failed or undecodable download leaves no entry, so the next call
 * retries.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the large album art of each URL. A miss loads it off the main thread.
 */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Bitmap> mBigImages = new ConcurrentHashMap<>();
    private final Set<String> mLoading = ConcurrentHashMap.newKeySet();
    /**
     * There is a single worker thread, so downloads run one after another.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Returns the image kept for the URL, or null while it is not loaded yet.
     */
    public Bitmap getBigImage(String url) {
        Bitmap image = mBigImages.get(url);
        // add returns false while a download for this URL is pending, so repeated misses don't
        // queue duplicate downloads.
        if (image == null && mLoading.add(url)) {
            mExecutor.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap loaded = BitmapFactory.decodeStream(in);
                    if (loaded != null)
                        mBigImages.put(url, loaded);
                } catch (IOException ignored) {
                    // A later call tries again.
                } finally {
                    mLoading.remove(url);
                }
            });
        }
        return image;
    }
}
