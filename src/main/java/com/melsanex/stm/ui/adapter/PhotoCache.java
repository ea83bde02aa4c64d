/*
 * Caches decoded bitmaps by photo id and loads missing ones on a background thread. load serves a
 * hit from the LruCache straight away. On a miss it shows a placeholder, records in a weak map
 * which callback waits for which id, and queues the subclass's runnable from getPhotoLoadRunnable
 * on a single worker thread. UiUpdateRunnable hands a loaded bitmap to every callback still
 * waiting on that id, lets the listener transform it if one is set, and stores it in the LRU.
 */
package com.melsanex.stm.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.util.LifoBlockingQueue;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class PhotoCache {

    /**
     * LruCache's default sizeOf counts entries, so this holds 20 bitmaps rather than 20 bytes or
     * kilobytes.
     */
    public final static int LRU_CACHE_SIZE = 20;
    private final BlockingQueue<Runnable> mDecodeWorkQueue;

    private onBitmapLoadedListener mBitmapLoadedListener;
    final LruCache<String, Bitmap> lru;
    /**
     * Callbacks are weak keys, so one that is no longer referenced elsewhere drops out; each
     * callback waits for at most one id, the most recently requested.
     */
    WeakHashMap<ImageCacheCallbacks, String> cache = new WeakHashMap<ImageCacheCallbacks, String>();
    private final ThreadPoolExecutor mExecutor;

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public interface ImageCacheCallbacks {
        void setImageBitmap(Bitmap bmp);
        void setImageResource(int id);
    }

    public interface onBitmapLoadedListener {
        Bitmap onBitmapLoaded(Bitmap bmp, String photoId);
    }

    public class UiUpdateRunnable implements Runnable {

        private Bitmap bitmap;
        private String photoId;

        public UiUpdateRunnable(Bitmap bitmap, String photoId) {
            this.bitmap = bitmap;
            this.photoId = photoId;
        }
        @Override
        public void run() {
            // Locks on the LRU so concurrent runs don't interleave their cache checks and puts.
            synchronized (lru) {
                boolean showDefaultPic = false;
                // A failed load shows the loading drawable to the waiting callbacks but is never
                // cached, so a later load tries again.
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(STAppControl.getInstance().getContext()
                            .getResources(), R.drawable.bg_image_loading);
                    showDefaultPic = true;
                }

                if (photoId != null && cache.containsValue(photoId)) {
                    for (Map.Entry<ImageCacheCallbacks, String> entry : cache.entrySet()) {
                        if (entry != null && entry.getValue() != null && entry.getKey() != null) {
                            if (entry.getValue().equals(photoId)) {
                                ImageCacheCallbacks imageCacheCallbacks = entry.getKey();
                                if (imageCacheCallbacks != null && bitmap != null) {
                                    imageCacheCallbacks.setImageBitmap(bitmap);
                                }

                                // the placeholder bitmap is never cached
                                if (!showDefaultPic && lru.get(photoId) == null) {
                                    // The lru.get check above means only the first matching
                                    // callback triggers the listener and the put; later callbacks
                                    // for the same id skip both.
                                    if (mBitmapLoadedListener != null) {
                                        bitmap = mBitmapLoadedListener.onBitmapLoaded(bitmap, photoId);
                                    }
                                    lru.put(photoId, bitmap);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public PhotoCache() {
        lru = new LruCache<>(LRU_CACHE_SIZE);
        mDecodeWorkQueue = new LifoBlockingQueue<>();
        // One core thread, one maximum thread and no keep-alive, so decodes run one at a time in
        // the order the queue hands them out.
        mExecutor =
                new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                        mDecodeWorkQueue);
    }

    public abstract Runnable getPhotoLoadRunnable(String photoId);

    /**
     * On a miss the placeholder is set at once, so the callback stops showing whatever image it
     * showed before.
     */
    private boolean checkLru(ImageCacheCallbacks keysCursor, String photoId, int placeholderResId) {
        Bitmap photoBitmap = lru.get(photoId);

        if (photoBitmap != null) {
            keysCursor.setImageBitmap(photoBitmap);
            return true;
        } else {
            keysCursor.setImageResource(placeholderResId);
            return false;
        }
    }

    /**
     * Drops a cached bitmap so the next load for that id fetches it again.
     */
    public void remove(String photoId) {
        lru.remove(photoId);
    }

    public void load(ImageCacheCallbacks keysCursor, String photoId) {
        load(keysCursor, photoId, R.drawable.bg_image_loading);
    }

    /**
     * On a hit the callback's pending entry is removed, so a slower earlier request for another id
     * cannot overwrite the cached image later.
     */
    public void load(ImageCacheCallbacks keysCursor, String photoId, int placeholderResId) {
        if (!checkLru(keysCursor, photoId, placeholderResId)) {
            cache.put(keysCursor, photoId);
            loadAsync(photoId);
        } else {
            cache.remove(keysCursor);
        }
    }

    /**
     * Each miss queues a new runnable, even when the same id is already queued.
     */
    private void loadAsync(String photoId) {
        Runnable runnable = getPhotoLoadRunnable(photoId);
        mExecutor.execute(runnable);
    }

    public void setOnBitmapLoadedListener(onBitmapLoadedListener listener) {
        mBitmapLoadedListener = listener;
    }
}
