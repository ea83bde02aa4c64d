package com.melsanex.stm.data.securedb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;

import net.sqlcipher.Cursor;

/**
 * CachedCursorAdapter provides support for caching data so that it does not need to be retrieved
 * from the data source each time it is bound to the view.
 * 
 * @param <T>
 *            The data type that is returned when getting data from the cursor.
 */
public abstract class CachedCursorAdapter<T> extends SecureCursorAdapter {

    private LruCache<Integer, T> mCache;

    public CachedCursorAdapter(Context context, Cursor c, int cacheSize) {
	super(context, c);
	// cacheSize counts entries, since the default sizeOf is 1, and LruCache requires it to be
	// greater than 0.
	mCache = new LruCache<Integer, T>(cacheSize);
    }

    public CachedCursorAdapter(Context context, Cursor c, boolean autoRequery, int cacheSize) {
	super(context, c, autoRequery);
	mCache = new LruCache<Integer, T>(cacheSize);
    }

    public CachedCursorAdapter(Context context, Cursor c, int flags, int cacheSize) {
	super(context, c, flags);
	mCache = new LruCache<Integer, T>(cacheSize);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	return this.newView(context, getObjectFromCursor(cursor), parent);
    }

    public abstract View newView(Context context, T cursorObject, ViewGroup parent);

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	bindView(view, context, getObjectFromCursor(cursor));
    }

    public abstract void bindView(View view, Context context, T cursorObject);

    public void cacheObject(int position, T object) {
	mCache.put(position, object);
    }

    public T getObjectFromCursor(Cursor cursor) {
	// Entries are keyed only by cursor position, so they are valid only for the current cursor.
	// This is why changeCursor and swapCursor evict everything.
	T obj = mCache.get(cursor.getPosition());
	if (obj == null) {
	    obj = onGetObjectFromCursor(cursor);
	    // LruCache rejects null values with a NullPointerException, so onGetObjectFromCursor must
	    // never return null.
	    cacheObject(cursor.getPosition(), obj);
	}
	return obj;
    }

    public abstract T onGetObjectFromCursor(Cursor cursor);

    /**
     * {@inheritDoc} 
     * This override also evicts all objects from the cache.
     */
    @Override
    public void changeCursor(Cursor cursor) {
	super.changeCursor(cursor);
	// Evicted after the swap so a position cached from the old cursor is never served for a row of
	// the new one.
	mCache.evictAll();
    }

    /**
     * {@inheritDoc}
     * This override also evicts all objects from the cache.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
	Cursor oldCursor = super.swapCursor(cursor);
	mCache.evictAll();
	return oldCursor;
    }

    /**
     * {@inheritDoc}
     * This override also evicts all objects from the cache, since the rows may have changed.
     */
    @Override
    public void notifyDataSetChanged() {
	mCache.evictAll();
	super.notifyDataSetChanged();
    }
}
