package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusPhotoAccepted;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.PhotoPreviewFragment;
import com.melsanex.stm.ui.fragment.STCameraFragment;
import com.melsanex.stm.wrappers.CwacCameraActivityWrapper;

import java.io.File;

/**
 * Captures a photo to the path passed as "filename", then shows a preview. RESULT_OK is returned
 * only when the preview is accepted.
 */
public class CameraActivity extends CwacCameraActivityWrapper {
  private String mPath=null;
  private boolean mIsClosed = false;
  private boolean mIsCameraOn = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	// Window features must be requested before any content is set, so this comes first.
	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    super.onCreate(savedInstanceState);
    // Set up default layout
    setContentView(R.layout.act_default);
    // No ActionBar
    findViewById(R.id.toolbar).setVisibility(View.GONE);

    // Default return to is RESULT_CANCELLED
    setResult(RESULT_CANCELED);
    mIsClosed = false;
    // Restore the state
    if (savedInstanceState == null) {
      // Get the path
      Intent intent = getIntent();
      // Get the path if any
      mPath = intent.getStringExtra("filename");
    } else {
      // Restore the state
      mPath = savedInstanceState.getString("PATH");
      // Restores whether the camera or the preview was showing, so recreation reopens the same
      // one.
      mIsCameraOn = savedInstanceState.getBoolean("CAMERA");
    }
    // Make sure we have a path
    if (mPath != null) {
      // The bus is wired only when there is a path. Without one the activity finishes as
      // cancelled.
      setupBus();
      // Open the camera or preview
      if (mIsCameraOn && isActive())
        startCamera();
      else
        startPreview();
    } else {
      // All done
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save state
    outState.putString("PATH", mPath);
    outState.putBoolean("CAMERA", mIsCameraOn);
  }

  @Override
  public String getPicturePath() {
    // Supplies the wrapper with where to save the picture.
    return mPath;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mark as open
    mIsClosed = false;
  }

  private void setupBus() {
    // Result of the photo preview
    getFragmentBus().register(new STBusPhotoAccepted(), new STBusReceiver() {
      @Override
      public Object onReceive(Object data) {
        STBusPhotoAccepted msg = (STBusPhotoAccepted) data;
        // Has the photo been accepted?
        if ((msg != null) && msg.isAccepted()) {
          // All done, result OK
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        } else {
          // Start camera again
          startCamera();
        }
        return null;
      }

    });
  }

  @Override
  public void onPictureTaken(int result) {
    STAppControl.getInstance().logHeap("onPictureSaved");
    // Only do if active and not closed
    if (isActive() && !mIsClosed) {
      // Open preview
      startPreview();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Mark as closed
    mIsClosed = true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Mark as closed and delete the file
    mIsClosed = true;
    // Leaving with back discards the photo file at mPath.
    if (mPath != null) {
      // Delete the photo
      File file = new File(mPath);
      file.delete();
    }
  }

  private void startCamera() {
    // Set status
    mIsCameraOn = true;
    // mIsCameraOn records which fragment is shown. It is saved in onSaveInstanceState and used on
    // recreation.
    STCameraFragment fragment = new STCameraFragment();
    FragmentManager mgr = getSupportFragmentManager();
    FragmentTransaction ft = mgr.beginTransaction();
    ft.replace(R.id.fragment_container, fragment);
    ft.commit();
  }

  private void startPreview() {
    // Set status
    mIsCameraOn = false;
    Fragment fragment = PhotoPreviewFragment.newInstance(mPath);
    FragmentManager mgr = getSupportFragmentManager();
    FragmentTransaction ft = mgr.beginTransaction();
    ft.replace(R.id.fragment_container, fragment);
    ft.commit();
  }

}
