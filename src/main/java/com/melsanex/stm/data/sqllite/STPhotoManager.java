/*
 * Keeps message photo files on disk and in the database, encrypting, decrypting, rotating and
 * downsizing them as needed. A new photo goes through PhotoParameters and applyOrientation, is
 * compressed to JPEG and written through the security manager's cipher output stream by
 * encryptPhoto; decodeEncryptedPhoto later reads it back through a cipher input stream, either
 * sampled to PHOTO_MAX_WIDTH or at full size with retries when memory runs out. getPhoto reads
 * photo records and can send a download request when a record or its preview is missing, while
 * updatePhoto and deletePhotoFiles keep each record's stored size in line with its files so
 * cleanupPhotoFiles can sum them and evict. Each cipher stream from sm() is closed and then handed
 * back to stopCipherStream. getFixedStream builds an upload stream that is upright and scaled
 * under fileLimit.
 */
package com.melsanex.stm.data.sqllite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STPhoto;
import com.melsanex.stm.io.net.messages.NetReqDownloadPhoto;
import com.melsanex.stm.service.STSecurityManager;
import com.melsanex.stm.util.STMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class STPhotoManager {

    /**
     * Subtracted from the square-root scale ratio so that a shrunk photo lands a little below
     * fileLimit rather than right at it.
     */
    public static final float PHOTO_SCALE_REDUCTION_OVERSHOOT = 0.02f;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the starting value of fileLimit.
     */
    public static final int MAX_PHOTO_STORAGE_SIZE = 5 * 1024 * 1024; // 5 megabytes
    /**
     * Target width for both loadPhotoFile sampling and the sampled path of decodeEncryptedPhoto.
     */
    public static final int PHOTO_MAX_WIDTH = 600;
    public static final int JPEG_QUALITY = 90;
    /**
     * Byte limit used by the upload size check and the scale ratio; no method in this class
     * reassigns it.
     */
    private static int fileLimit = MAX_PHOTO_STORAGE_SIZE;

    /**
     * The comparison is strictly greater, so a file of exactly fileLimit bytes is not over the
     * limit; only the over-limit case is logged.
     */
    private static boolean isFileSizeLimitExceeded(int fileLength) {
        if (fileLength > fileLimit){
            EPOCLogger.e("Upload File Limit Exceeded:" + fileLength);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The ratio is applied to both width and height, so the pixel count shrinks by about its
     * square. For a 20 MB file, 5/20 = 0.25, sqrt gives 0.5, and minus the overshoot gives 0.48. A
     * file of exactly fileLimit bytes skips the early return and gets sqrt(1) - 0.02 = 0.98.
     */
    private static float getReducedImageScaleRatioRequiredForUpload(int unmodifiedByteLength, Bitmap rotatedPhoto){
        if(fileLimit > unmodifiedByteLength) {
            return 1;
        } else {
            return (float) Math.sqrt((float)fileLimit / unmodifiedByteLength)
                - PHOTO_SCALE_REDUCTION_OVERSHOOT;
        }


    }

    /**
     * Looked up from the application singleton on every call rather than held in a field.
     */
    private STDataManager db() {
        return STAppControl.getInstance().getDatabase();
    }

    private STSecurityManager sm() { return STAppControl.getInstance().getSecurityManager(); }

    /**
     * Image size as seen upright after EXIF rotation, read without loading any pixels.
     */
    public static class PhotoParameters {
        public int orientation;
        public boolean isInStmStorage;
        public int width;
        public int height;
        public int rotation;

        /**
         * The bounds-only decode fills outWidth and outHeight without allocating a bitmap. For a
         * 4000x3000 file tagged ROTATE_90, width becomes 3000 and height 4000, so later math sees
         * the displayed shape.
         */
        public PhotoParameters(File photo) {
            BitmapFactory.Options imgBounds = new BitmapFactory.Options();
            imgBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getAbsolutePath(),imgBounds);
            orientation = getExifOrientation(photo.getAbsolutePath());
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                width = imgBounds.outHeight;
                height = imgBounds.outWidth;
            } else {
                height = imgBounds.outHeight;
                width = imgBounds.outWidth;
            }
            isInStmStorage = isInStmStorage(photo);
        }

        /**
         * Keeps the aspect ratio. With width 3000, height 4000 and target 600, the result is 0.2 *
         * 4000 = 800.
         */
        public int getScaledHeightForWidth(int targetWidth) {
            return (int)((targetWidth/(float)width)*(float)height);
        }

        /**
         * Integer division, so the scale is whole. Width 3000 with target 600 gives 5, while width
         * 1100 gives 1100/600 = 1 and stays 1. A zero targetWidth throws ArithmeticException.
         */
        public int getScale(int targetWidth) {
            int scale = 1;
            if (width/targetWidth > 1) {
                scale = width/targetWidth;
            }
            return scale;
        }
    }

    /**
     * All segments are scanned. If there is no message, no segment or no attachment segment, the
     * result is false. Database errors and non-numeric ids are logged and also give false.
     */
    public boolean imageHasPreview(String messageId) {
        boolean hasPreview = false;
        try {
            // A non-numeric id throws NumberFormatException here, which the second catch turns
            // into a false result.
            Integer iMessageId = Integer.valueOf(messageId);
            STMessage message = db().getMessage(iMessageId);

            if (message == null){
                return false;
            } else {
                ArrayList<STMessageSegment> segments = message.getMessageSegments();
                if( segments == null || segments.isEmpty()) {
                    return false;
                }
                // The last attachment segment decides
                for (STMessageSegment segment : segments) {
                    if (segment.getFragmentType().equals("attachment")) {
                        hasPreview = segment.hasPreview();
                    }
                }
                return hasPreview;
            }
        } catch (EPOCException e) {
            EPOCLogger.e("STPhotoManager", "Error checking for image's preview", e);
        } catch (NumberFormatException nfe){
            EPOCLogger.e("NumberFormatException while checking for image's preview", nfe);
        }
        return hasPreview;
    }

    /**
     * Returns the stored record or null when there is none; when asked, it also starts a download.
     * Ids that do not parse as integers keep the -1 marker and are treated as draft photos, which
     * are never downloaded.
     */
    public STPhoto getPhoto(String photoId, boolean downloadIfNeeded) throws EPOCDBException {
        Cursor cursor = db().getPhotoById(photoId);

        int iPhotoId = -1;
        try {
            iPhotoId = Integer.parseInt(photoId);
        } catch (NumberFormatException nfe) {
        }

        // Looked up before the cursor is checked because both download branches pass it to the
        // request.
        boolean previewExist = imageHasPreview(photoId);

        STPhoto stPhoto=null;

        // A null cursor and an empty cursor are handled alike as "no record", but only a non-null
        // one is closed. In this branch null is returned even when a download has just been sent.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            if (downloadIfNeeded) {
                if (iPhotoId != -1) {
                    EPOCLogger.e("No record: Starting download");
                    NetReqDownloadPhoto photoRequest = new NetReqDownloadPhoto(iPhotoId,true,previewExist);
                    photoRequest.send();
                } else {
                    EPOCLogger.e("No photo for draft message: " + photoId + ". Can't download draft photos");
                }
            }
        } else {
            // Only the first row is read, and the cursor is closed before any download is sent.
            cursor.moveToFirst();
            stPhoto = STPhoto.objectFromCursor(cursor);
            cursor.close();

            if (downloadIfNeeded) {
                // A record with an empty preview path also triggers a download; a record that has
                // a preview but no full-size path does not.
                if (stPhoto.getPreview() == null || stPhoto.getPreview().length() == 0) {
                    if (iPhotoId != -1) {
                        EPOCLogger.e("No preview: Starting download");
                        NetReqDownloadPhoto photoRequest = new NetReqDownloadPhoto(iPhotoId,true,previewExist);
                        photoRequest.send();
                    } else {
                        EPOCLogger.e("No photo for draft message: " + photoId + ". Can't download draft photos");
                    }
                }
            }
        }


        return stPhoto;
    }

    public STPhoto getPhoto(String photoId) throws EPOCDBException {
        return getPhoto(photoId, true);
    }

    /**
     * Adds up the on-disk lengths of the preview and full-size files. File.length gives 0 for a
     * missing file, so a path to a deleted file adds nothing.
     */
    public int getPhotoSize(STPhoto photo) {
        int size=0;
        if(photo!=null){
            if (photo.getPreview() != null && !photo.getPreview().isEmpty()) {
                size = (int) (size + (new File(photo.getPreview())).length());
            }

            if (photo.getFullsize() != null && !photo.getFullsize().isEmpty()) {
                size = (int) (size + (new File(photo.getFullsize())).length());
            }
        }
        return size;
    }

    /**
     * Deletes both files but keeps the record, clearing its paths and setting size 0 so
     * cleanupPhotoFiles no longer counts it. The lookup never starts a download.
     */
    public void deletePhotoFiles(String photoId) throws EPOCException {
        STPhoto aphoto = getPhoto(photoId, false);

        if (aphoto.getPreview() != null && !aphoto.getPreview().isEmpty()) {
            new File(aphoto.getPreview()).delete();
        }

        if (aphoto.getFullsize() != null && !aphoto.getFullsize().isEmpty()) {
            new File(aphoto.getFullsize()).delete();
        }

        aphoto.setPreview(null);
        aphoto.setFullsize(null);
        aphoto.setSize(0);

        STAppControl.getInstance().getDatabase().savePhoto(aphoto);
    }

    /**
     * The cache entry is removed before the record is read or saved so a stale bitmap for this id
     * is not served afterwards. A missing record is created with -1 numbers and empty paths. Only
     * non-empty arguments overwrite a path, and the size is recomputed from the files either way.
     */
    public void updatePhoto(String messageId, String previewPath, String fullSizePath) throws EPOCException {
        STPhoto photo = getPhoto(messageId, false);
        STAppControl.getInstance().getPhotoCache().remove(messageId);

        if (photo == null) {
            photo = new STPhoto(messageId, -1, -1, null, null, null, 0);
        }

        boolean updateTimestamp = false;

        if (previewPath != null && previewPath.length() != 0) {
            photo.setPreview(previewPath);
            updateTimestamp = true;
        }

        if (fullSizePath != null && fullSizePath.length() != 0) {
            photo.setFullsize(fullSizePath);
            updateTimestamp = true;
        }

        // The timestamp is cleared only when at least one path was actually replaced.
        if (updateTimestamp) {
            photo.setTimestamp(null);
        }
        photo.setSize(getPhotoSize(photo));

        STAppControl.getInstance().getDatabase().savePhoto(photo);
    }

    /**
     * The first pass sums stored sizes over all rows. If the total exceeds the limit, the second
     * pass walks from the last row backwards, deleting files until the excess is covered. For a 60
     * MB total and a 50 MB limit, 10 MB must go; photos of 4, 4 and 3 MB at the end are removed,
     * leaving -1 MB, and the loop stops.
     */
    public void cleanupPhotoFiles()throws EPOCException{
        Cursor cursor=STAppControl.getInstance().getDatabase().getAllPhotos();
        if(cursor!=null && cursor.getCount()>0){
            long totalStoredSize=0;
            // Positioned before the first row so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);
            while(cursor.moveToNext()){
                STPhoto photo=STPhoto.objectFromCursor(cursor);
                totalStoredSize=totalStoredSize+photo.getSize();
            }

            // The preference is in megabytes. For example, 50 becomes 50 * 1024 * 1024 =
            // 52,428,800 bytes, multiplied as long values.
            long STORAGE_LIMIT=STAppControl.getInstance().getPreferenceManager().getDebugPhotoStorageSize()*1024L*1024L;
            if(totalStoredSize>STORAGE_LIMIT){
                // Positioned past the last row so the first moveToPrevious lands on the last one.
                cursor.moveToPosition(cursor.getCount());
                long sizeToCleanup=totalStoredSize-STORAGE_LIMIT;
                // moveToPrevious runs before the size test, so the loop also ends cleanly when it
                // reaches the first row with bytes still owed.
                while(cursor.moveToPrevious() && sizeToCleanup>0){
                    STPhoto photo=STPhoto.objectFromCursor(cursor);
                    long photoSize=photo.getSize();
                    deletePhotoFiles(photo.getPhotoId());
                    sizeToCleanup=sizeToCleanup-photoSize;
                }
            }
            cursor.close();
        }
    }

    /**
     * Looks the photo up with download allowed and points the draft attachment at its full-size
     * path. A null id or a database error gives null.
     */
    public STMessageSegment generateDraftPhotoSegment(String photoId) {

        STMessageSegment segment = null;

        if (photoId != null) {
            try {
                STPhoto photo = getPhoto(photoId);
                segment = new STMessageSegment();
                segment.setFragmentType("attachment");
                segment.setContentType("image/jpeg");
                segment.setFilename(photo.getFullsize());
                segment.setIsDraft(true);
            } catch (EPOCException e) {
                EPOCLogger.e("STPhotoManager", "failed to generate photo segment", e);
            }
        }

        return segment;
    }

    /**
     * Builds the same draft attachment directly from a file path, with no database lookup; a null
     * file gives null.
     */
    public STMessageSegment generateDraftPhotoSegment(File image) {
        STMessageSegment segment = null;

        if (image != null) {
            segment = new STMessageSegment();
            segment.setFragmentType("attachment");
            segment.setContentType("image/jpeg");
            segment.setFilename(image.getAbsolutePath());
            segment.setIsDraft(true);
        }

        return segment;
    }

    /**
     * When the file is readable but has no orientation tag, the result is ORIENTATION_NORMAL. 0 is
     * returned only when the EXIF data cannot be read, and getFixedStream relies on that
     * difference.
     */
    public static int getExifOrientation(String path) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            EPOCLogger.e("STPhotoManager", "Failed to get EXIF", e);
            orientation = 0;
        }
        return orientation;
    }

    /**
     * Produces the bytes to upload. Any file with readable EXIF, even ORIENTATION_NORMAL, is
     * decoded and re-encoded as JPEG at JPEG_QUALITY. A file over fileLimit is also scaled down.
     * Only a file with unreadable EXIF that is within the limit is streamed as is. A missing or
     * null file gives null.
     */
    public static InputStream getFixedStream(File image) {
        InputStream fileStream = null;
        if (image != null && image.exists()) {
            PhotoParameters p = new PhotoParameters(image);

            Bitmap rotatedPhoto = null;
            // For ORIENTATION_NORMAL, applyOrientation returns the same bitmap, which still makes
            // rotatedPhoto non-null and forces re-encoding.
            if (p.orientation != 0) {
                Bitmap rawBitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), null);
                rotatedPhoto = applyOrientation(rawBitmap, p.orientation);
            }

            if(isFileSizeLimitExceeded((int)image.length())) {
                // Decodes at full quality only when the orientation step has not already produced
                // a bitmap.
                if(rotatedPhoto == null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferQualityOverSpeed = true;
                    options.inPurgeable = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    rotatedPhoto =  BitmapFactory.decodeFile(image.getAbsolutePath(), options);
                }
                float scaleRatio = getReducedImageScaleRatioRequiredForUpload((int) image.length(),rotatedPhoto);

                // A 4000x3000 bitmap with a ratio of 0.48 becomes 1920x1440.
                int newWidth = (int)(rotatedPhoto.getWidth() * scaleRatio);
                int newHeight = (int)(rotatedPhoto.getHeight() * scaleRatio);

                Bitmap scaledPhoto = Bitmap.createScaledBitmap(rotatedPhoto, newWidth, newHeight, true);
                // The source is recycled only after the scaled copy exists, and the copy takes its
                // place for compression.
                rotatedPhoto.recycle();
                rotatedPhoto = scaledPhoto;
            }

            if(rotatedPhoto != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                rotatedPhoto.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);
                byte[] photoData = bytes.toByteArray();

                if( photoData != null){
                    fileStream = new ByteArrayInputStream(photoData);
                } else {
                    EPOCLogger.e("getFixedStream: no data");
                }

            } else {
                try {
                    // Reached only when nothing was decoded; the caller owns and must close this
                    // file stream.
                    fileStream = new FileInputStream(image);
                } catch (FileNotFoundException e) {
                    EPOCLogger.e("STPhotoManager", "getFixedStream: File not found: " + image.getAbsolutePath(), e);
                }
            }
        } else {
            EPOCLogger.e("getFixedStream: invalid parameters");
        }

        return fileStream;
    }

    /**
     * Reads an unencrypted file. The bounds pass picks an integer sample size of outWidth / 600,
     * so a 2500-wide image gets 4 and decodes about 625 wide, while anything 600 or narrower
     * decodes at full size. An unreadable path yields null from the decoder.
     */
    public Bitmap loadPhotoFile(String path) {
        Bitmap photo = null;
        if (path != null) {
            File image = new File(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            if (options.outWidth > PHOTO_MAX_WIDTH) {
                options.inSampleSize = options.outWidth / PHOTO_MAX_WIDTH;
            } else {
                options.inSampleSize = 1;
            }
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            photo = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        }
        return photo;
    }


    /**
     * Only the 90, 180 and 270 tags rotate; every other value returns the original instance
     * untouched. After a rotation the original is recycled, so callers must use only the returned
     * bitmap. A 4000x3000 bitmap turned 90 degrees comes back 3000x4000.
     */
    public static Bitmap applyOrientation(Bitmap original, int orientation) {
        //Log the heap size before starting
        STAppControl.getInstance().logHeap("applyOrientation");

        Bitmap newPhoto = original;
        int rotatation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatation = 270;
                break;
        }

        if (rotatation != 0) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotatation);

                newPhoto = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                        original.getHeight(), matrix, true);

                // Log the heap size after the rotate
                STAppControl.getInstance().logHeap("applyOrientation created Bitmap");

                // Recycled only after the rotated copy exists. If OutOfMemoryError is thrown
                // first, the original stays valid and is returned unrotated.
                original.recycle();
            } catch(OutOfMemoryError oome) {
                //at least don't crash on low memory
                EPOCLogger.e("STPhotoManager", "Ran out of memory trying to rotate the bitmap.", oome);
            }
        }

        return newPhoto;
    }

    /**
     * Compares absolute paths as plain string prefixes against the app's external pictures
     * directory.
     */
    public static boolean isInStmStorage(File photo) {
        File stmPhotoDir = STAppControl.getInstance().getContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return photo.getAbsolutePath()
                .startsWith(stmPhotoDir.getAbsolutePath());
    }

    /**
     * Decodes the whole file without sampling, turns it upright and writes it encrypted to the
     * picture file for this id. The returned record has only the full-size path and the encrypted
     * length, and it is not saved here. A missing file, a failed decode or a failed encryption
     * gives null.
     */
    public STPhoto encryptNewPhotoFile(String messageUUID, File photoFile) {

        STPhoto photo = null;

        if (photoFile != null && photoFile.exists()) {
            PhotoParameters p = new PhotoParameters(photoFile);
            Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), null);
            if (bitmap != null) {
                Bitmap rotatedPhoto = applyOrientation(bitmap, p.orientation);
                File encryptedFile = STMUtil.getPictureFile(messageUUID, false);
                boolean success = encryptPhoto(rotatedPhoto, encryptedFile);
                // applyOrientation either returned the original or already recycled it, so this
                // recycle frees the only live bitmap.
                rotatedPhoto.recycle();
                if (success) {
                    photo = new STPhoto(messageUUID, -1, -1, null, encryptedFile.getAbsolutePath(), null, (int) encryptedFile.length());
                }

            }
        }

        return photo;
    }

    /**
     * Any existing target is deleted first, then the input is copied in 4096-byte chunks through
     * the cipher stream. The input stream is not closed here and stays the caller's. On any error
     * both output streams are closed quietly, false is returned, and the partly written target
     * file stays on disk.
     */
    public boolean encryptPhotoStreamToFile(InputStream unencrypted, File encrypted) {
        boolean result = false;
        FileOutputStream eos = null;
        OutputStream cos = null;

        try {
            if (encrypted.exists()) {
                encrypted.delete();
            }
            eos =  new FileOutputStream(encrypted);

            cos = sm().startCipherOutputStream(eos);

            byte[] buffer = new byte[4096];
            int read;
            while ((read = unencrypted.read(buffer)) != -1) {
                cos.write(buffer, 0, read);
            }
            // The cipher stream is closed before it is handed to stopCipherStream.
            cos.close();
            sm().stopCipherStream(cos);

            result = true;
        } catch (Exception e) {
            EPOCLogger.e("STPhotoManager", "Error encrypting photo", e);
            closeQuietly(cos);
            closeQuietly(eos);
        }

        return result;
    }

    /**
     * Writes a plaintext copy into the external pictures directory and returns its path, or null.
     * The copy is not removed on success.
     */
    public String decryptPhotoToTemp(String encryptedFileUri) {
        byte[] buffer = new byte[1024];
        File dir = STAppControl.getInstance().getContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String decryptedFileUri = null;
        File tmpFile = null;
        FileOutputStream out = null;
        InputStream cipherInputStream = null;

        try {
            // createTempFile picks a unique name, and the immediate delete means that when the
            // encrypted file is missing no empty file is left behind.
            tmpFile = File.createTempFile("fullsize", ".jpg", dir);
            tmpFile.delete();

            File encryptedFile = new File(encryptedFileUri);

            if (encryptedFile.exists()) {
                out = new FileOutputStream(tmpFile);

                cipherInputStream =
                        sm().startCipherInputStream(encryptedFileUri);

                int read = 0;
                // The loop stops on a read of 0 as well as on end of stream.
                while((read = cipherInputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                cipherInputStream.close();
                out.close();
                decryptedFileUri = tmpFile.getAbsolutePath();
                sm().stopCipherStream(cipherInputStream);
            }
        } catch (Exception e) {
            EPOCLogger.e("STPhotoManager", "Failed to decrypt photo to file", e);
            closeQuietly(cipherInputStream);
            closeQuietly(out);
            // The path is recorded only after both streams are closed. So a failure in
            // stopCipherStream keeps the finished copy and still returns its path, while earlier
            // failures delete it and return null.
            if (decryptedFileUri == null && tmpFile != null) {
                tmpFile.delete();
            }
        }

        return decryptedFileUri;
    }

    /**
     * Doubles the sample size while halving both dimensions still leaves them above the requested
     * size. With 4000x3000, reqWidth 600 and reqHeight 0, it goes 1 to 2 (2000 > 600), then to 4
     * (1000 > 600), then stops (500 is not > 600), giving 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw dimension of the image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((height / 2) / inSampleSize > reqHeight && (width / 2) / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;

    }

    /**
     * When sampleSize is true, the photo is decrypted twice, first for bounds and then sampled,
     * and the result is rescaled to exactly PHOTO_MAX_WIDTH wide. When it is false, it is decoded
     * at full size, with the sample size doubled after each out-of-memory failure.
     */
    public Bitmap decodeEncryptedPhoto(String path, boolean sampleSize) {
        Bitmap decodedPhoto = null;
        Bitmap unscaledBitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (sampleSize) {
            /**
             * First decode with inJustDecodeBounds=true to check dimensions
             */
            options.inJustDecodeBounds = true;
            // A bounds-only decode returns no bitmap, but it fills outWidth and outHeight in the
            // shared options.
            decodeEncryptedPhoto(path, options);

            /**
             * Calculate inSampleSize
             */
            options.inSampleSize = calculateInSampleSize(options, PHOTO_MAX_WIDTH, 0);

            /**
             * Decode bitmap with inSampleSize set
             */
            options.inJustDecodeBounds = false;
            unscaledBitmap = decodeEncryptedPhoto(path, options);

            if (unscaledBitmap != null) {
                // Keeps the aspect ratio: a 1000x750 decode becomes 600 by 450. A decode narrower
                // than 600 is scaled up to 600 wide.
                int photoHeight = (int)(PHOTO_MAX_WIDTH / (float)unscaledBitmap.getWidth() * (float)unscaledBitmap.getHeight());
                decodedPhoto = Bitmap.createScaledBitmap(unscaledBitmap, PHOTO_MAX_WIDTH, photoHeight, true);
                // createScaledBitmap can hand back the source itself when no scaling is needed,
                // and recycling it then would destroy the result.
                if (!unscaledBitmap.equals(decodedPhoto)) {
                    unscaledBitmap.recycle();
                }
            }

        } else {
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            /*
             * The sample size is doubled each time decoding runs out of memory
             */
            unscaledBitmap = decodeEncryptedPhotoIncrementalSampling(path, options);
            // On this path no scaling follows, so the decoded bitmap is returned as is.
            decodedPhoto = unscaledBitmap;
        }

        if (unscaledBitmap != null && decodedPhoto != null) {
            EPOCLogger.d("Final Bitmap Width and Height = " + unscaledBitmap.getWidth() + " : " + unscaledBitmap.getHeight());
            EPOCLogger.d("Final Scaled Bitmap Width and Height = " + decodedPhoto.getWidth() + " : " + decodedPhoto.getHeight());
        }

        return decodedPhoto;

    }

    /**
     * Opens a cipher stream, decodes with the caller's options, then closes and stops the stream.
     * An OutOfMemoryError or any other exception is logged and gives null.
     */
    private Bitmap decodeEncryptedPhoto(String path, BitmapFactory.Options options) {
        Bitmap decodedPhoto = null;
        File encryptedPhoto = new File(path);
        if (encryptedPhoto.exists()) {
            try {
                InputStream inputSteam = sm().startCipherInputStream(path);
                decodedPhoto = BitmapFactory.decodeStream(inputSteam, null, options);
                inputSteam.close();
                sm().stopCipherStream(inputSteam);
            }
            catch (OutOfMemoryError oome) {
                if(decodedPhoto != null) decodedPhoto.recycle();
                decodedPhoto = null;
                EPOCLogger.e("OutOfMemoryError :- Failed to decode encrypted photo", oome);
            }
            catch (Exception e) {
                EPOCLogger.e("STPhotoManager", "Failed to decode encrypted photo", e);
            }
        }
        return decodedPhoto;
    }

    /*
     * Increments the sampling of the bitmap whenever a OutOfMemoryError is
     * encountered, This wouldn't be reached normally unless an extreme
     * large sized photo is being decoded
     */
    private Bitmap decodeEncryptedPhotoIncrementalSampling(String path, BitmapFactory.Options options) {
        // Each OutOfMemoryError doubles inSampleSize in the caller's options object and calls this
        // method again, so the size goes 1, 2, 4 and so on. Retries go on until a decode succeeds
        // or fails with a non-memory error.
        Bitmap decodedPhoto = null;
        File encryptedPhoto = new File(path);
        if (encryptedPhoto.exists()) {
            try {
                InputStream inputSteam = sm().startCipherInputStream(path);
                EPOCLogger.d("Bitmap Decode - InSampleSize = "
                        + options.inSampleSize);
                decodedPhoto = BitmapFactory.decodeStream(inputSteam, null, options);
                inputSteam.close();
                sm().stopCipherStream(inputSteam);
            } catch (OutOfMemoryError oome) {
                EPOCLogger.e("Out of memory error occurred", oome);
                EPOCLogger.d("Photo Height = "
                        + options.outHeight);
                EPOCLogger.d("Photo Width = "
                        + options.outWidth);
                options.inSampleSize = options.inSampleSize * 2;
                if (decodedPhoto != null) {
                    decodedPhoto.recycle();
                    decodedPhoto = null;
                }
                decodedPhoto = decodeEncryptedPhotoIncrementalSampling(path, options);
            } catch (Exception e) {
                EPOCLogger.e("STPhotoManager", "Failed to decode encrypted photo", e);
            }
        }
        return decodedPhoto;
    }

    /**
     * Compresses the whole bitmap to JPEG at JPEG_QUALITY in memory, then writes that buffer
     * through the cipher stream, replacing any existing file. The bitmap is not recycled here. A
     * null bitmap gives false.
     */
    public boolean encryptPhoto(Bitmap photo, File encryptedPhoto) {
        boolean result = false;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileOutputStream eos = null;
        OutputStream cos = null;

        try {
            if(photo != null) {
                photo.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bytes);

                eos =  new FileOutputStream(encryptedPhoto);

                cos = sm().startCipherOutputStream(eos);

                bytes.writeTo(cos);

                cos.close();
                sm().stopCipherStream(cos);

                result = true;
            }
            else {
                EPOCLogger.e("Bitmap photo is null");
            }
        } catch (Exception e) {
            EPOCLogger.e("STPhotoManager", "Error encrypting photo", e);
            closeQuietly(cos);
            closeQuietly(eos);
        }
        return result;

    }

    /**
     * Deletes each entry directly inside the external pictures directory, which also removes
     * temporary decrypted copies. Database records are left as they are.
     */
    public void deleteAllPhotoFiles() {
        File stmPhotoDir = STAppControl.getInstance().getContext()
                .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (stmPhotoDir.exists()) {
            File[] photos = stmPhotoDir.listFiles();
            for (File photo : photos) {
                photo.delete();
            }
        }
    }

    /**
     * Used only on error paths, so a failed close cannot replace the exception that was already
     * logged.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
