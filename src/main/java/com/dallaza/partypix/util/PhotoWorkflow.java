/*
 * Loads one photo from a content Uri, decodes a downscaled upload bitmap and a smaller preview,
 * and tracks that photo's upload. The constructor opens the file descriptor, and loadBitmap
 * decodes it in two passes (bounds, then pixels) and fingerprints the preview. uploadPicture
 * compares the fingerprint with a static list of earlier uploads before it opens the upload
 * activity, and getCombinedByteArray builds the payload. onUploadFinished and onError report
 * results back and update the static failure counter and upload list, which all instances share.
 * Each subclass decides where the Uri comes from.
 */
package com.dallaza.partypix.util;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.dallaza.partypix.PartyPix;
import com.dallaza.partypix.R;
import com.dallaza.partypix.UploadDialogActivity;
import com.dallaza.partypix.ViewController;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;

public abstract class PhotoWorkflow {

    /**
     * Fingerprints from initBitmapHash of successfully uploaded photos. The list is static, so it
     * spans every workflow until clearAlreadyUploadedPicturesList empties it.
     */
    private static LinkedList<Long> alreadyUploadedPictures = new LinkedList<>();

    private Bitmap previewBitmap;
    private Bitmap uploadBitmap;
    private Long bitmapHash;
    private ViewController viewController;
    private UploadDialogActivity viewActivity;
    /**
     * Set to true after a successful upload, and back to false after a failure or onError.
     */
    boolean uploadLocked;
    private AssetFileDescriptor assetFileDescriptor;
    private FileDescriptor photoFileDescriptor;
    /**
     * Counts consecutive failures across all workflows; a success resets it to 0.
     */
    private static int unsuccessfulUploadCounter = 0;

    /**
     * Maps an activity-result request code to its subclass and returns null for any other code, so
     * callers must check. The camera variant ignores the Intent and uses its reserved Uri instead.
     */
    static public PhotoWorkflow getWorkflowByRequestCode(int requestCode, Intent intent, ViewController viewController) {
        if (requestCode == PhotoWorkflowCamera.REQUEST_CODE) {
            return new PhotoWorkflowCamera(viewController);
        } else if (requestCode == PhotoWorkflowGallery.REQUEST_CODE) {
            return new PhotoWorkflowGallery(intent, viewController);
        } else if (requestCode == PhotoWorkflowShareIntent.REQUEST_CODE) {
            return new PhotoWorkflowShareIntent(intent, viewController);
        }
        return null;
    }

    public UploadDialogActivity getViewActivity() {
        return viewActivity;
    }

    public void setViewActivity(final UploadDialogActivity viewActivity) {
            this.viewActivity = viewActivity;
    }

    public static void clearAlreadyUploadedPicturesList() {
        alreadyUploadedPictures.clear();
    }

    public void onUploadFinished(final boolean isSuccess) {
        // A successful upload stays locked, while a failed one can be retried.
        uploadLocked = isSuccess;
        // The result may arrive off the UI thread, so the activity callback, toasts and dialogs
        // are posted to it.
        PartyPix.instance.runOnUiThread(() -> {
            if (viewActivity != null) {
                viewActivity.onUploadFinished(isSuccess);
            }
            if (isSuccess) {
                successfulUpload();
            } else {
                unsuccessfulUpload();
            }
        });
    }

    private void successfulUpload() {
        DialogUtil.showToast(R.string.upload_success);
        Log.d(PartyPix.TAG, "[PhotoWorkflow.successfulUpload] fileDescriptor: " + (photoFileDescriptor != null ? photoFileDescriptor.toString() : "null"));
        unsuccessfulUploadCounter = 0;
        // Remembered so that uploading the same photo again triggers the duplicate dialog.
        alreadyUploadedPictures.push(bitmapHash);
        // The hashtag is cleared after each successful upload and the field is refreshed.
        SettingsUtil.setHashtag("");
        viewController.initHashTag();
        PartyPix.instance.resetPhotoWorkflow();
    }

    private void unsuccessfulUpload() {
        unsuccessfulUploadCounter++;
        Log.d(PartyPix.TAG, "[PhotoWorkflow.unsuccessfulUpload] unsuccessfulUploadCounter: " + unsuccessfulUploadCounter);
        // The third failure in a row (counter 3) shows the dialog and starts the count again.
        if (unsuccessfulUploadCounter > 2) {
            unsuccessfulUploadCounter = 0;
            DialogUtil.showFailedOftenDialog();
        }
    }

    private boolean hasBeenUploadedBefore() {
        // The comparison uses the sampled-pixel sum, so two different photos with equal sums also
        // count as duplicates.
        return alreadyUploadedPictures.contains(bitmapHash);
    }

    public void uploadPicture() {
        if (hasBeenUploadedBefore()) {
            DialogUtil.showDuplicateReallyUploadDialog(this);
        } else {
            startUploadActivity();
        }
    }

    void startUploadActivity(){
        Intent uploadIntent = new Intent(PartyPix.instance, UploadDialogActivity.class);
        PartyPix.instance.startActivity(uploadIntent);
    }

    public Bitmap getUploadBitmap() {
        return uploadBitmap;
    }

    /**
     * bitmapHash and the preview are set only when decoding succeeds. Otherwise both bitmaps end
     * up null. The photo's descriptor is closed at the end, as nothing reads it afterwards.
     */
    public void loadBitmap() {

        Log.d(PartyPix.TAG, "[loadBitmap] Loading Bitmap for " + this);
        // The first pass reads only the dimensions and picks the sample size.
        BitmapFactory.Options o = initBitmapOptions();

        Log.d(PartyPix.TAG, "[loadBitmap] Original photo size: " + o.outWidth + "x" + o.outHeight);
        // Any bitmaps from an earlier load are recycled before the new decode.
        cleanUpBitmaps();
        initUploadBitmap(o);

        if (uploadBitmap!=null) {
            initPreviewBitmap();
            initBitmapHash();
        }else{
            DialogUtil.couldntHandlePhotoDialog();
            cleanUpBitmaps();
        }
        // Closing this also ends photoFileDescriptor, so a later decode from this workflow has no
        // open file to read.
        try {
            if (assetFileDescriptor != null) {
                assetFileDescriptor.close();
            }
        } catch (IOException e) {
            Log.w(PartyPix.TAG, "[loadBitmap] Couldn't close the photo's file descriptor", e);
        }
    }
        private BitmapFactory.Options initBitmapOptions() {

            Log.d(PartyPix.TAG, "[initBitmapOptions] Initializing BitmapOptions for workflow " + this);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            o.inJustDecodeBounds = true;
            decodeFile(o);

            final int REQUIRED_SIZE = 1200;
            // The sample size is the shorter side divided by 1200, truncated. For example,
            // 4000x3000 gives 3000/1200 = 2. Below 1200 the result is 0, which the decoder treats
            // as no subsampling.
            int tmp = (Math.min(o.outWidth, o.outHeight)) / REQUIRED_SIZE;
            // A value of 3 (shorter side 3600 to 4799) is lowered to 2, which keeps more
            // resolution.
            if (tmp == 3) tmp = 2;
            o.inSampleSize = tmp;
            o.inJustDecodeBounds = false;
            o.inPreferQualityOverSpeed = true;
            return o;
        }

        private void initUploadBitmap(BitmapFactory.Options o) {

            Log.d(PartyPix.TAG, "[initUploadBitmap] Decoding data to get uploadBitmap for " + this);
            try {
                uploadBitmap = decodeFile(o);
            }catch (OutOfMemoryError e){
                Log.w(PartyPix.TAG, "[initUploadBitmap] Out of Memory while decoding try again with halved resulution", e);
                o.inSampleSize*=2;
                uploadBitmap = decodeFile(o);
            }
        }

        private void initPreviewBitmap() {

            Log.d(PartyPix.TAG, "[initUploadBitmap] Creating scaled bitmap for preview");
            int previewImageWidth = viewController.getPreviewImageWidth();
            int previewImageHeight;
            // The width is at least 200 px, and the height keeps the upload bitmap's aspect ratio.
            // For example, width 400 for a 2000x1500 bitmap gives 400*1500/2000 = 300.
            previewImageWidth = Math.max(previewImageWidth, 200);
            previewImageHeight = (previewImageWidth * uploadBitmap.getHeight()) / uploadBitmap.getWidth();
            previewBitmap = Bitmap.createScaledBitmap(uploadBitmap, previewImageWidth, previewImageHeight, false);
            viewController.setPreviewImage(previewBitmap);
        }

    public void cleanUpBitmaps() {
        Log.d(PartyPix.TAG, "[cleanUpBitmaps] Cleanup uploadBitmap (null?>" + (uploadBitmap == null)+") and previewBitpmap (null?>" + (previewBitmap ==null) +")" );
        if (uploadBitmap != null) {
            uploadBitmap.recycle();
        }
        uploadBitmap = null;
        // The view is cleared before the bitmaps are recycled, so it isn't left showing a recycled
        // bitmap.
        viewController.setPreviewImage(null);
        if(previewBitmap !=null) {
            previewBitmap.recycle();
        }
        previewBitmap =null;
    }

    public void rotatePicture(boolean isRotatingLeft) {
            Log.d(PartyPix.TAG, "[rotatePicture] rotating pictures (left?>"+isRotatingLeft+")");
            // Positive 90 degrees turns clockwise; rotating left negates it.
            float rotation = 90F;
            if (isRotatingLeft) {
                rotation *= -1;
            }
            Matrix m = new Matrix();
            m.postRotate(rotation);

        try {
            if (previewBitmap != null) {
                previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), m, true);
            }

            viewController.setPreviewImage(previewBitmap);

            if (uploadBitmap != null) {
                uploadBitmap = Bitmap.createBitmap(uploadBitmap, 0, 0, uploadBitmap.getWidth(), uploadBitmap.getHeight(), m, true);
            }
        }catch (OutOfMemoryError e){
            Log.w(PartyPix.TAG, "[rotatePicture] Out of Memory while rotating picture", e);
        }
    }
    PhotoWorkflow(ViewController viewController, Uri photoPathUri) {
        this.viewController = viewController;
        uploadLocked = false;
        try {
            // The descriptor is opened read-only and stays open until loadBitmap closes it. Any
            // exception is logged and leaves photoFileDescriptor null, which makes decodeFile
            // return null.
            assetFileDescriptor = PartyPix.instance.getContentResolver().openAssetFileDescriptor(photoPathUri, "r");
            if (assetFileDescriptor!= null) {
                photoFileDescriptor = assetFileDescriptor.getFileDescriptor();
                // An invalid descriptor is dropped, so later decodes return null instead of
                // reading it.
                if (photoFileDescriptor == null || !photoFileDescriptor.valid()) {
                    DialogUtil.couldntHandlePhotoDialog();
                    photoFileDescriptor = null;
                }
            }
        } catch (Exception fne) {
            Log.e(PartyPix.TAG, "[PhotoWorkflow.constructor] FileNotFoundException with photoPathUri " + photoPathUri);
        }
    }

    private Bitmap decodeFile(BitmapFactory.Options o) {
        try {
                // Returns null when no descriptor was opened. A decode exception also shows the
                // couldn't-handle dialog and returns null.
                if (photoFileDescriptor != null) {
                    return BitmapFactory.decodeFileDescriptor(photoFileDescriptor, null, o);
                }

        } catch (Exception fine) {
            DialogUtil.couldntHandlePhotoDialog();
        }
        return null;
    }

    /**
     * A cheap fingerprint: width plus height plus every pixel on a 100-px grid starting at (0,0).
     * For example, a 250x120 preview samples x 0, 100, 200 and y 0, 100, so six ARGB ints are
     * summed into a long. It is based on the preview, so it depends on the preview width at load
     * time.
     */
    private void initBitmapHash() {
        int x, y;
        int h, w;
        long dataSum = 0;
        w = previewBitmap.getWidth();
        h = previewBitmap.getHeight();
        dataSum += w + h;
        for (x = 0; x < w; x += 100) {
            for (y = 0; y < h; y += 100) {
                dataSum += previewBitmap.getPixel(x, y);
            }
        }
        bitmapHash = dataSum;
    }

    /**
     * Encodes as JPEG at quality 95. If compression throws, the bytes written so far are returned,
     * possibly none.
     */
    public byte[] getBitmapByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
        } catch (RuntimeException e) {
            Log.e(PartyPix.TAG, "Out of Memory while compressing picture or upload cancelled", e);
        }
        return baos.toByteArray();
    }

    /**
     * The payload starts with a 1024-byte header holding the UTF-16 name "<epoch
     * millis>_<hashtag>.jpg", including a byte-order mark and padded with zeros, and the JPEG
     * bytes follow at offset 1024. The encoded name must fit in 1024 bytes.
     */
    byte[] getCombinedByteArray() {
        byte[] filenameBytes = (new Date().getTime() + "_" + SettingsUtil.getHashtagFilename()).getBytes(StandardCharsets.UTF_16);
        byte[] bitmapBytes = getBitmapByteArray();
        byte[] combinationBytes = new byte[1024 + bitmapBytes.length];
        System.arraycopy(filenameBytes, 0, combinationBytes, 0, filenameBytes.length);
        System.arraycopy(bitmapBytes, 0, combinationBytes, 1024, bitmapBytes.length);
        return combinationBytes;
    }

    /**
     * Unlocks the upload again and counts the failure. viewActivity must already be set.
     */
    public void onError(Errors error){
        uploadLocked = false;
        viewActivity.onError(error);
        unsuccessfulUpload();
    }
}
