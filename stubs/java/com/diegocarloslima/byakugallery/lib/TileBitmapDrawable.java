// Stand-in for ByakuGallery's TileBitmapDrawable: the library is not served. The picture is
// decoded whole (the library decodes it in tiles) and shown in the view; the placeholder stays
// when it can't be decoded. The listener hears the start and end of the work.
package com.diegocarloslima.byakugallery.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

public class TileBitmapDrawable extends BitmapDrawable {

    public interface OnInitializeListener {

        void onStartInitialization();

        void onEndInitialization();
    }

    private TileBitmapDrawable(ImageView imageView, Bitmap bitmap) {
        super(imageView.getResources(), bitmap);
    }

    public static void attachTileBitmapDrawable(ImageView imageView, String path, Drawable placeHolder, OnInitializeListener listener) {
        listener.onStartInitialization();
        imageView.setImageDrawable(placeHolder);
        attach(imageView, BitmapFactory.decodeFile(path));
        listener.onEndInitialization();
    }

    public static void attachTileBitmapDrawable(ImageView imageView, InputStream is, Drawable placeHolder, OnInitializeListener listener) {
        listener.onStartInitialization();
        imageView.setImageDrawable(placeHolder);
        attach(imageView, BitmapFactory.decodeStream(is));
        listener.onEndInitialization();
    }

    private static void attach(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageDrawable(new TileBitmapDrawable(imageView, bitmap));
        }
    }
}
