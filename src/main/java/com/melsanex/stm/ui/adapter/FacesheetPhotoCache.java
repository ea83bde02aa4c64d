/*
 * Singleton photo cache for facesheet previews. Its load runnable holds the photo manager's lock
 * while it fetches the photo by id and decodes its preview through decodeEncryptedPhoto when there
 * is one. It then posts the bitmap with the id to the handler for the UI update.
 */
package com.melsanex.stm.ui.adapter;

import android.graphics.Bitmap;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STPhoto;

public class FacesheetPhotoCache extends PhotoCache {

	private static FacesheetPhotoCache mInstance;
	
	private FacesheetPhotoCache() { }
	
	/**
	 * Creates the instance lazily, checking again under the class lock.
	 */
	public static FacesheetPhotoCache getInstance() {
		if (mInstance == null) {
			synchronized (FacesheetPhotoCache.class) {
				if (mInstance == null) {
					mInstance = new FacesheetPhotoCache();
				}
			}
		}
		return mInstance;
	}
	
	
	@Override
	public Runnable getPhotoLoadRunnable(String id) {
		return new PhotoLoadRunnable(id);
	}
	
	public class PhotoLoadRunnable implements Runnable {
		private Bitmap bitmap = null;
		private String id = null;
		public PhotoLoadRunnable(String id) {
			this.id = id;
		}

		public void run()  
		{  

			synchronized (STAppControl.getInstance().getPhotoManager()) {
				try {
					STPhoto photo = STAppControl.getInstance().getPhotoManager().getPhoto(id, false);
					if (photo != null && photo.getPreview() != null) {
						bitmap = STAppControl.getInstance().getPhotoManager().decodeEncryptedPhoto(photo.getPreview(), true);
					}

					// A missing photo or preview still posts, with a null bitmap; a failure is
					// only logged and posts nothing.
					mHandler.post(new UiUpdateRunnable(bitmap, id));
				} catch (EPOCException e) {
					EPOCLogger.e("FacesheetPhotoCache", "ImageCache: Couldn't load a photo", e);
				}
			}
		}
	}
}
