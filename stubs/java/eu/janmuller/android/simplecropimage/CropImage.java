// Stand-in for simple-crop-image-lib's CropImage: the library is not served. Like it, the activity
// crops the picture at "image-path" to the asked aspect ("aspectX"/"aspectY"), scales it to
// "outputX" x "outputY" when "scale" is set, writes it back to the same file and returns the file's
// URI as the result action with "image-path"; it has no crop frame to drag, so it takes the
// centre of the picture at once. A picture it can't read or write cancels.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String path = request.getStringExtra("image-path");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        if (picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = request.getIntExtra("aspectX", 0);
        int aspectY = request.getIntExtra("aspectY", 0);
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            width = Math.min(width, height * aspectX / aspectY);
            height = width * aspectY / aspectX;
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        int outputX = request.getIntExtra("outputX", 0);
        int outputY = request.getIntExtra("outputY", 0);
        if (request.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("CropImage", "can't write " + path, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent(Uri.fromFile(new File(path)).toString());
        result.putExtras(request);
        result.putExtra("image-path", path);
        setResult(RESULT_OK, result);
        finish();
    }
}
