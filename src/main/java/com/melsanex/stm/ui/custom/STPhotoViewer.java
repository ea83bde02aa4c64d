package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.melsanex.stm.application.STAppControl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class STPhotoViewer extends TouchImageView {

  InputStream decrypter = null;
  Drawable mPlaceholderDrawable = null;

  public STPhotoViewer(Context context) {
    super(context);
  }

  public STPhotoViewer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public STPhotoViewer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Call this when the background does not need to be shown.
   * 
   * @param encryptedImagePath
   */
  public void loadEncryptedImage(String encryptedImagePath) {
    loadEncryptedImage(encryptedImagePath, null);
  }

  /**
   * Load a photo encrypted on the device. The photo will be displayed as the background if it was initialized.
   * 
   * @param encryptedImagePath
   *          - full path to the encrypted image on disk.
   * @param placeholderDrawable
   *          - the drawable background.
   */
  public void loadEncryptedImage(String encryptedImagePath, Drawable placeholderDrawable) {
    // Check file exists
    File photoFile = new File(encryptedImagePath);
    // Kept so cleanup never recycles the placeholder's bitmap.
    mPlaceholderDrawable = placeholderDrawable;
    // If the file is missing, nothing is loaded and the current drawable stays, though the
    // placeholder field is already replaced.
    if (photoFile.exists()) {
      // The image is decrypted as it is read; the tile drawable reads from this stream, not from
      // the file path.
      decrypter = STAppControl.getInstance().getSecurityManager().startCipherInputStream(encryptedImagePath);
      TileBitmapDrawable.attachTileBitmapDrawable(this, decrypter, placeholderDrawable, new TileBitmapDrawable.OnInitializeListener() {
        @Override
        public void onStartInitialization() {
          // Times tile initialization through the app-wide log.
          STAppControl.getInstance().logTime("StartInitialization");
        }

        @Override
        public void onEndInitialization() {
          STAppControl.getInstance().logTime("EndInitialization");
        }
      });
    }
  }

  /**
   * Load an unencrypted photo on disk.
   * The photo will be displayed over the background that is provided.
   */
  public void loadImage(String fullImagePath, Drawable placeholderDrawable) {
    File photoFile = new File(fullImagePath);
    mPlaceholderDrawable = placeholderDrawable;
    if (photoFile.exists()) {
      decrypter = STAppControl.getInstance().getSecurityManager().startCipherInputStream(
          fullImagePath);
      try {
        if (decrypter != null) {
          decrypter.close();
        }
      } catch (IOException e) {
        // The stream is not read here.
      }
      // The tile drawable reads the file by path.
      TileBitmapDrawable.attachTileBitmapDrawable(this, fullImagePath, placeholderDrawable, new TileBitmapDrawable.OnInitializeListener() {
        @Override
        public void onStartInitialization() {
          STAppControl.getInstance().logTime("StartInitialization");
        }

        @Override
        public void onEndInitialization() {
          STAppControl.getInstance().logTime("EndInitialization");

        }
      });

    }
  }

  /**
   * Only a BitmapDrawable other than the placeholder is recycled. After this the bitmap cannot be
   * drawn, so call it only once the view no longer shows the image.
   */
  public void cleanup() {
    Drawable d = this.getDrawable();
    if (d != null) {
      if (d instanceof BitmapDrawable) {
        if (!d.equals(mPlaceholderDrawable)) {
          ((BitmapDrawable) d).getBitmap().recycle();
          decrypter = null;
        }
      }
    }
  }
}
