package com.melsanex.stm.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STPhoto;
import com.melsanex.stm.util.LifoBlockingQueue;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Ties ImageViews to the photo id they wait for, decodes previews on one background thread and
 * keeps recent bitmaps in memory.
 */
public class ImageCache {
	/**
	 * LruCache counts entries by default, so this caps the cache at 20 bitmaps, not 20 bytes.
	 */
	public static final int LRU_CACHE_SIZE = 20;

	// Maps each ImageView to the id of the photo it is waiting for
	WeakHashMap<ImageView, String> cache = new WeakHashMap<ImageView, String>();

	// Handler to provide a Looper and thus a message queue to send/process
	// messages on for the UI updates
	Handler mHandler = new Handler(Looper.getMainLooper());

	final LruCache<String, Bitmap> lru = new LruCache<String, Bitmap>(
			LRU_CACHE_SIZE);

	// A queue of decode tasks to perform
	private final BlockingQueue<Runnable> mDecodeWorkQueue = new LifoBlockingQueue<Runnable>();

	// A managed pool of background threads
	private final ThreadPoolExecutor mExecutor;

	// Creates a single-threaded executor working off the decode queue
	public ImageCache() {
		// Set the initial pool size, maximum pool size and time unit
		mExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
				mDecodeWorkQueue);
	}

	/**
	 * Check the LRU cache for the bitmap. If found, set it in the view,
	 * otherwise show the loading placeholder.
	 * 
	 * @param id
	 */
	private boolean checkLru(ImageView view, String id) {
		// On a miss the placeholder is set at once, so a recycled view does not go on showing an
		// older photo.
		boolean isBoolean = false;
		Bitmap bitmap = lru.get(id);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			isBoolean = true;
		} else {
			view.setImageResource(R.drawable.bg_image_loading);
		}
		return isBoolean;
	}

	/**
	 * Remove a single item from the LRU cache.
	 * 
	 * @param id
	 */
	public void remove(String id) {
		lru.remove(id);
	}

	/**
	 * Load the given image into the given ImageView by either getting the
	 * bitmap from LRU cache or from the background fetch process.
	 * 
	 * @param view
	 * @param id
	 */
	public void load(ImageView view, String id) {

		// Successfully grabbed a bitmap from the
		// LRU - so set it in the ImageView, and return
		if (checkLru(view, id)) {
			cache.remove(view);
			return;
		}

		// Not in LRU - so perform the background fetch, and add to the cached
		// map; specifying the id and view
		cache.put(view, id);

		// Perform background fetch
		loadAsync(id);
	}

	/**
	 * Core and maximum pool size are both 1, so decodes run one at a time. Each miss queues a new
	 * task, even for an id already pending.
	 */
	private void loadAsync(String id) {
		// Create a new photo fetch runnable, passing in the decode
		// method and decode task

		PhotoLoadRunnable photoLoadRunnable = new PhotoLoadRunnable(
				id);

		mExecutor.execute(photoLoadRunnable);
	}

	public class PhotoLoadRunnable implements Runnable {
		private Bitmap bitmap = null;
		private String id = null;

		public PhotoLoadRunnable(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			// Same lock as ImageBubbleCache's loader, so the two never decode at the same time.
			synchronized (STAppControl.getInstance().getPhotoManager()) {
				try {
					STPhoto photo = STAppControl.getInstance()
							.getPhotoManager().getPhoto(id);
					if (photo != null && photo.getPreview() != null) {
						bitmap = STAppControl
								.getInstance()
								.getPhotoManager()
								.decodeEncryptedPhoto(
										photo.getPreview(),
										true);
					}
					// Also posted when no preview was found. The UI side then shows the loading
					// drawable.
					mHandler.post(new UiUpdateRunnable(bitmap, id));
				} catch (EPOCException ex) {
					EPOCLogger.e("ImageCache: Couldn't load a photo", ex);
				}
			}
		}
	}

	/**
	 * Runs on the main looper through mHandler, so it may touch views.
	 */
	public class UiUpdateRunnable implements Runnable {
		private Bitmap bitmap;
		private String photoId;

		public UiUpdateRunnable(Bitmap bitmap, String id) {
			this.bitmap = bitmap;
			this.photoId = id;
		}

		@Override
		public void run() {
			synchronized (lru) {
				boolean useCached = false;

				// A null bitmap means no photo or preview. The loading drawable is shown but not
				// cached, so a later load tries again.
				if (bitmap == null) {
					// Load default picture
					bitmap = BitmapFactory.decodeResource(STAppControl
							.getInstance().getContext().getResources(),
							R.drawable.bg_image_loading);
					useCached = true;
				}

				// A view rebound to another id since the request no longer maps to photoId and is
				// skipped. Every view still waiting on this id gets the bitmap.
				if (photoId != null && cache.containsValue(photoId)) {
					// Lookup the ImageView in the cache;
					for (Map.Entry<ImageView, String> entry : cache.entrySet()) {
						if (entry != null && entry.getValue() != null
								&& entry.getKey() != null
								&& entry.getValue().equals(photoId)) {
							ImageView photoView = entry.getKey();
							if (photoView != null && bitmap != null) {
								photoView.setImageBitmap(bitmap);
							}

							// Only the first decoded bitmap for an id is stored.
							if (!useCached && lru.get(photoId) == null) {
								lru.put(photoId, bitmap);
							}
						}
					}
				}
			}
		}
	}
}
