/*
 * Shows avatar pictures in STAvatarIcon views. It checks a shared memory cache first. On a miss it
 * queues a background task on a five-thread pool. The task loads either an app resource ("local:"
 * plus a resource id) or a downloaded URL, crops it to a circle, caches it, and posts it to the
 * main thread. mAvatarIconViews records the latest data requested for each icon. Workers and
 * displayers check it so results are dropped for icons that have since been given other data. The
 * icon's tag marks a load in flight, so one icon does not queue the same URL twice.
 */
package com.melsanex.stm.io.net.colleagues;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.util.ProfilePicLruCacheManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProfilePicLoader {

	private Context mContext;
	private ExecutorService mExecutorService;
	/**
	 * Weak keys let icons be collected. The map is synchronized because the UI thread writes it
	 * while worker and main-thread tasks read it.
	 */
	private Map<STAvatarIcon, String> mAvatarIconViews = Collections
			.synchronizedMap(new WeakHashMap<STAvatarIcon, String>());

	private Handler mHandler;
	private ProfilePicLruCacheManager mLruCacheManager;

	private static ProfilePicLoader mInstance = null;

	public static final String LOCAL_PREFIX = "local:";

	private ProfilePicLoader(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		mLruCacheManager = ProfilePicLruCacheManager.getInstance();
		mExecutorService = Executors.newFixedThreadPool(5);
	}

	/**
	 * The first caller's context is kept for the whole process. Contexts passed on later calls are
	 * ignored.
	 */
	public static ProfilePicLoader getInstance(Context context) {
		if (mInstance == null) {
			synchronized (ProfilePicLoader.class) {
				if (mInstance == null) {
					mInstance = new ProfilePicLoader(context);
				}
			}
		}
		return mInstance;
	}

	public void loadProfilePic(STAvatarIcon avatarIcon, String data) {
		// This is recorded first, even for empty data. A pending load for an older URL on this
		// icon then fails the reuse check and is discarded.
		mAvatarIconViews.put(avatarIcon, data);
		if (!TextUtils.isEmpty(data)) {
			Bitmap bp = (data != null) ? mLruCacheManager
					.getBitmapFromMemoryCache(data) : null;
			if (bp != null) {
				avatarIcon.setPhoto(new BitmapDrawable(
						mContext.getResources(), bp));
			} else {
				Object avatarTag = avatarIcon.getTag();
				// A tag equal to the URL marks a load already in flight for this icon. For a changed
				// URL a new load is queued; the earlier one sees the changed URL and drops its result.
				if (avatarTag == null || !avatarTag.equals(data)) {
					avatarIcon.setTag(data);
					queuePhoto(data, avatarIcon);
				}
				// The default background shows until the displayer posts the finished bitmap.
				avatarIcon.setDefaultBgDrawable();
			}
		} else {
			avatarIcon.setDefaultBgDrawable();
		}
	}

	/**
	 * Works like loadProfilePic, but on a cache miss or empty data it clears the photo instead of
	 * showing the default background.
	 */
	public void loadProfilePicForMessageThread(STAvatarIcon avatarIcon,
			String data) {
		mAvatarIconViews.put(avatarIcon, data);
		if (!TextUtils.isEmpty(data)) {
			Bitmap bp = (data != null) ? mLruCacheManager
					.getBitmapFromMemoryCache(data) : null;
			if (bp != null) {
				avatarIcon.setPhoto(new BitmapDrawable(
						mContext.getResources(), bp));
			} else {
				Object avatarTag = avatarIcon.getTag();
				if (avatarTag == null || !avatarTag.equals(data)) {
					avatarIcon.setTag(data);
					queuePhoto(data, avatarIcon);
				}
				avatarIcon.setPhoto(null);
			}
		} else {
			avatarIcon.setPhoto(null);
		}
	}

	/**
	 * Each call submits a new task. Two icons waiting for the same URL each fetch it.
	 */
	private void queuePhoto(String data, STAvatarIcon avatarIcon) {
		PhotoToLoad p = new PhotoToLoad(data, avatarIcon);
		mExecutorService.submit(new PhotoLoadRunnable(p));
	}

	private class PhotoToLoad {
		public String mUrl;
		public STAvatarIcon mAvatarIcon;

		/**
		 * A data string of "null" becomes null here. The reuse check then finds it differs from
		 * the recorded "null" and drops the load before any fetch.
		 */
		public PhotoToLoad(String data, STAvatarIcon avatarIcon) {
			mUrl = getNullStringValue(data);
			mAvatarIcon = avatarIcon;
		}
	}

	class PhotoLoadRunnable implements Runnable {
		PhotoToLoad mPhotoToLoad;

		PhotoLoadRunnable(PhotoToLoad p) {
			mPhotoToLoad = p;
		}

		 @Override
		 public void run() {

			 try {
				 // This is checked before fetching, so no download is made for an icon that now
				 // wants other data.
				 if (avatarIconViewReused(mPhotoToLoad)) {
						mPhotoToLoad.mAvatarIcon.setTag(null);
					    return;
					}
					Bitmap bmp = null;
					if (mPhotoToLoad.mUrl
							.startsWith(ProfilePicLoader.LOCAL_PREFIX)) {
						bmp = getBitmapFromResources(mPhotoToLoad.mUrl, mContext);
					} else {
						bmp = getBitmapFromURL(mPhotoToLoad.mUrl, mContext);
					}
					// A failed load is not cached, so a later request retries it. A successful one
					// is cached even if the icon was reused during the fetch.
					if (bmp != null) {
						bmp = getRoundedBitmap(bmp);
						mLruCacheManager.addBitmapToMemoryCache(mPhotoToLoad.mUrl, bmp);
					}
					// The bitmap is handed to the main looper, where the displayer checks reuse
					// again before touching the view.
					BitmapDisplayerRunnable bb = new BitmapDisplayerRunnable(bmp, mPhotoToLoad);
					 mHandler.post(bb);
					 // Clearing the tag lets a later request for the same URL on this icon queue a
					 // new load. The catch below clears it too.
					 mPhotoToLoad.mAvatarIcon.setTag(null);
			} catch (Exception e) {
				EPOCLogger.e("ProfilePicLoader","Error while loading bitmap in PhotoLoadRunnable Thread",e);
				mPhotoToLoad.mAvatarIcon.setTag(null);
			}
	    }
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayerRunnable implements Runnable {
		Bitmap bitmap;
		PhotoToLoad mPhotoToLoad;

		public BitmapDisplayerRunnable(Bitmap b, PhotoToLoad p) {
			bitmap = b;
			mPhotoToLoad = p;
		}

		@Override
		public void run() {
			// The icon may have been rebound between the download and this main-thread run.
			if (avatarIconViewReused(mPhotoToLoad))
				return;
			if (bitmap != null) {
				BitmapDrawable ddw = new BitmapDrawable(mContext.getResources(),
						bitmap);
				mPhotoToLoad.mAvatarIcon.setPhoto(ddw);

			}
		}
	}

	private String getNullStringValue(String data) {
		// Treat the string "null" as a missing value.
		if (data != null && data.equalsIgnoreCase("null")) {
			return null;
		} else {
			return data;
		}
	}

	/**
	 * Expects "local:" followed by a decimal resource id. A non-numeric id or an out-of-memory
	 * error gives null.
	 */
	private Bitmap getBitmapFromResources(String photoUrl, Context context) {
		if (!photoUrl.startsWith(LOCAL_PREFIX)) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			int id = Integer.parseInt(photoUrl.substring(LOCAL_PREFIX.length()));
			bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		} catch (OutOfMemoryError er) {
			EPOCLogger.e(
					"OutOfMemoryError : Error while decoding picture from file:",
					er);
		} catch (NumberFormatException e) {
			EPOCLogger.e("Avatar icon's id is not int");
		}
		return bitmap;
	}

	/**
	 * Streams the download into a temporary file in the app files directory, decodes it scaled
	 * down, and deletes the file in finally. Empty input, network errors and out-of-memory all
	 * give null.
	 */
	private Bitmap getBitmapFromURL(String src, Context context) {
		if (TextUtils.isEmpty(src))
			return null;
		URL url = null;
		HttpURLConnection conn = null;
		InputStream inStream = null;
		FileOutputStream fos = null;
		File f = null;
		Bitmap bitmap = null;
		try {
			url = new URL(src);
			conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conn.setDoInput(true);
			conn.connect();
			inStream = conn.getInputStream();
			// For ".../a/pic.jpg" the file is "pic.jpg" followed by the current milliseconds. A
			// missing path segment becomes the name "null".
			String fileName = new File(String.valueOf(Uri.parse(src).getLastPathSegment())).getName();
			String filePath = context.getFilesDir() + File.separator + fileName
					+ System.currentTimeMillis();
			f = new File(filePath);
			fos = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ((bufferLength = inStream.read(buffer)) != -1) {
				fos.write(buffer, 0, bufferLength);
			}
			fos.flush();
			// Decode scaled down to about 100X100 instead of the
			// original size.
			bitmap = decodeBitmapFromFilePath(filePath, 100, 100);
		} catch (OutOfMemoryError er) {
			EPOCLogger
					.e("OutOfMemoryError : Error Error while decoding downloded profile picture :",
							er);
		} catch (IOException e) {
			EPOCLogger.e("Error Downloding profile picture : "
					+ e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				if (inStream != null)
					inStream.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				EPOCLogger.e("Error Downloding profile picture : "
						+ e.getMessage());
			}
			if (f != null)
				f.delete();
		}
		return bitmap;
	}

	/**
	 * Two passes: the first reads only the image bounds, the second decodes using the sample size
	 * worked out from them.
	 */
	private static Bitmap decodeBitmapFromFilePath(String filePath,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = calculateInSampleSize(options, reqHeight,
					reqHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (OutOfMemoryError er) {
			EPOCLogger.e(
					"OutOfMemoryError : Error while decoding picture from file:",
					er);
		}
		return bitmap;
	}

	/**
	 * The sample size is based on the shorter side. A 400x300 image gives round(300/100) = 3, and
	 * 200x250 gives 2. A 120x40 image gives 0, which BitmapFactory treats as 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns true when no entry is recorded for the icon, or when the latest recorded data
	 * differs from this task's URL.
	 */
	private boolean avatarIconViewReused(PhotoToLoad photoToLoad) {
		String tag = mAvatarIconViews.get(photoToLoad.mAvatarIcon);
		if (tag == null || !tag.equals(photoToLoad.mUrl))
			return true;
		return false;
	}

	/**
	 * Empties the shared memory cache. Tasks still running can add bitmaps again afterwards.
	 */
	public void clearCache() {
		if (mLruCacheManager != null) {
			mLruCacheManager.clear();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size, transparent outside the circle. A null
	 * input gives null.
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		Bitmap output = null;
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xff0000ff;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, width, height);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// Only the circle's alpha matters. SRC_IN keeps bitmap pixels inside the circle, whose
			// radius is half the shorter side. A 100x80 bitmap gets a circle of radius 40 at (50,40), so
			// the sides are cut off.
			canvas.drawCircle(width / 2, height / 2, Math.min(width, height) / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		}
		return output;
	}
}
