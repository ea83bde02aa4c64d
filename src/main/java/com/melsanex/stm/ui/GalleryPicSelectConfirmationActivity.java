/*
 * Previews the photo file named by the "filename" extra and lets the user confirm sending it.
 * Confirming returns RESULT_OK with no data, so the caller must already know which file it
 * offered. Without a filename the activity finishes at once. When the PIN expires, a pop-up
 * PinActivity opens only if the activity has been paused.
 */
package com.melsanex.stm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;

public class GalleryPicSelectConfirmationActivity extends
		STBaseFragmentActivity {
	private boolean isPaused;
	private String mPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_gallery_confirm);
		setupActionBar(TOOLBAR_TYPE_NORMAL);
		getToolbar().setDisplayHomeAsDrawerEnabled(false);
		mPath = getIntent().getStringExtra("filename");
		if (mPath == null || mPath.isEmpty()) {
			finish();
		} else {
			ImageView imageView = (ImageView) findViewById(R.id.image);
			imageView.setImageBitmap(STAppControl.getInstance()
				.getPhotoManager().loadPhotoFile(mPath));
		}
		setupBus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_confirm_gallery_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		// Home also reaches this check; its id is not the send item, so it returns false after
		// finishing.
		if (item.getItemId() != R.id.send_gallery_pic) {
			return false;
		}
		setResult(Activity.RESULT_OK);
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		EPOCLogger.e("back pressed");
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onPinExpired() {
		if (isPaused) {
			Intent pin = new Intent(this, PinActivity.class);
			pin.putExtra("xtraIsPopup", true);
			startActivity(pin);
		}
	}
	
	private void setupBus() {
		
	}
}
