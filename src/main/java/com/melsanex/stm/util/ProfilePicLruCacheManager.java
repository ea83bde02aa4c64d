package com.melsanex.stm.util;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * @description
 *
 *  An implementation of the LruCache used to cache bitmap from the user profile url
 *
 */

// Singleton class
public class ProfilePicLruCacheManager {

	private LruCache<String, Bitmap> mMemoryCache;

	private static volatile ProfilePicLruCacheManager mInstance;
	
	private ProfilePicLruCacheManager() {
	}

	/**
	 * The cache measures each entry by its bitmap byte count, so this limit is in bytes.
	 */
	private int size = 4 * 1024 * 1024; // 4MiB

	
	/**
	 * Lazily creates the single instance and its cache on first use.
	 */
	public static ProfilePicLruCacheManager getInstance() {
		if (mInstance == null) {
			synchronized (ProfilePicLruCacheManager.class) {
				if (mInstance == null) {
					ProfilePicLruCacheManager instance = new ProfilePicLruCacheManager();
					instance.init();
					mInstance = instance;
				}
			}
		}
		return mInstance;
	}


	private void init()
	{
		mMemoryCache = new LruCache<String,Bitmap>(size) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * An existing entry is kept, and a new bitmap for the same key is ignored until remove or
	 * clear.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}


	public Bitmap getBitmapFromMemoryCache(String key) {
		return mMemoryCache.get(key);
	}

	public void clear()
	{
		mMemoryCache.evictAll();
	}

	public void remove(String key)
	{
		mMemoryCache.remove(key);
	}



}
