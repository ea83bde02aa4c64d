/*
 * Fetches a bitmap from a URL off the UI thread and passes it to a callback; onPostExecute
 * delivers whatever DirectoryUtils.getBitmapFromURL returned, null included.
 */
package com.melsanex.directory.net.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class DirectoryAsyncBitMapLoader extends AsyncTask<String, Void, Bitmap>{

	// Inteface for the callback method
	public interface DirectoryAsyncBitMapCallback{
		void bitmapDownloded(Bitmap bitmap);
	}
	
	private Context mCtx;
	private DirectoryAsyncBitMapCallback mAsyncBitMapCallback; 
	
	public DirectoryAsyncBitMapLoader(Context ctx, DirectoryAsyncBitMapCallback bitMapCallback) {
		this.mCtx = ctx;
		this.mAsyncBitMapCallback = bitMapCallback;
	}
	
	@Override
	protected Bitmap doInBackground(String... arg0) {
		// Only the first argument given to execute is read, so at least one URL must be passed.
		return DirectoryUtils.getBitmapFromURL(arg0[0], mCtx);
		
	}
	
	protected void onPostExecute(Bitmap result) {
		mAsyncBitMapCallback.bitmapDownloded(result);
	}
	

}
