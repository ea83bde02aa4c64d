/*
 * Decodes an image already saved in the app's external pictures directory on a background thread,
 * then hands the Bitmap to a callback on the UI thread. The file name is fixed at construction, so
 * arguments passed to execute are ignored.
 */
package com.melsanex.directory.net.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class DirectoryAsyncLocalBitmapLoader extends AsyncTask<String, Void, Bitmap>{
	
	private String photoFileName;
	
	public DirectoryAsyncLocalBitmapLoader(Context ctx, String photoFileName,
			DirectoryAsyncLocalBitmapCallback mAsyncLocalBitmapCallback) {
		super();
		this.mCtx = ctx;
		this.mAsyncLocalBitmapCallback = mAsyncLocalBitmapCallback;
		this.photoFileName = photoFileName;
	}

	// Inteface for the callback method
	public interface DirectoryAsyncLocalBitmapCallback{
		void bitmapLoaded(Bitmap bitmap);
	}
	
	private Context mCtx;
	private DirectoryAsyncLocalBitmapCallback mAsyncLocalBitmapCallback; 
	
	@Override
	protected Bitmap doInBackground(String... arg0) {
        // Without a Context the callback receives null.
        if(mCtx != null){
        	// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        	// so the callback must handle a null bitmap.
        	return BitmapFactory.decodeFile(new File(mCtx.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES), photoFileName).getPath());
        }
        return null;
	}
	
	protected void onPostExecute(Bitmap result) {
		mAsyncLocalBitmapCallback.bitmapLoaded(result);
	}
	
}
