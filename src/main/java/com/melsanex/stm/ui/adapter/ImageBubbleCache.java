package com.melsanex.stm.ui.adapter;

import android.graphics.Bitmap;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STPhoto;

/**
 * An image cache associated with an image bubble container.
 */
public class ImageBubbleCache extends PhotoCache {
	private static ImageBubbleCache mInstance;

	// Private Constructor
	private ImageBubbleCache() {
	}

	// Singleton method
	public static ImageBubbleCache getInstance() {
		if (mInstance == null) {
			synchronized (ImageBubbleCache.class) {
				if (mInstance == null) {
					mInstance = new ImageBubbleCache();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Gets the runnable for the background thread.
	 */
	@Override
	public Runnable getPhotoLoadRunnable(String id) {
		return new PhotoLoadRunnable(id);
	}

	/**
	 * Runnable that fetches the image from the DB and stores the returned
	 * bitmap.
	 */
	public class PhotoLoadRunnable implements Runnable {
		private Bitmap bitmap = null;
		private String id = null;

		public PhotoLoadRunnable(String id) {
			this.id = id;
		}

		@Override
		public void run() {
			// Locks the shared photo manager, the same lock ImageCache's loader takes, so reads
			// and decrypts from both caches run one at a time.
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
					
					// Posted even when there is no photo or preview, leaving the bitmap null for
					// the UI side to handle.
					mHandler.post(new UiUpdateRunnable(bitmap, id));
				} catch (EPOCException ex) {
					// On failure nothing is posted and the view keeps whatever it was showing.
					EPOCLogger.e("ImageBubbleCache", "ImageCache: Couldn't load a photo", ex);
				}
			}
		}
	}
}
