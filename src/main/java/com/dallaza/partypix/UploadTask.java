package com.dallaza.partypix;

import android.os.AsyncTask;
import android.util.Log;

import com.dallaza.partypix.util.Errors;
import com.dallaza.partypix.util.NetworkUtil;
import com.dallaza.partypix.util.PhotoWorkflow;

/**
 * Represents the actual Asynchronous Upload
 */
class UploadTask extends AsyncTask<UploadDialogActivity, Float, Boolean> {

    /**
     * Called before we start the Upload.
     */
    @Override
    protected void onPreExecute() {
        Log.v(PartyPix.TAG, "[UploadTask.onPreExecute] starting uploadTask");
    }

    /**
     * Actual upload. Called in a background tasks. It kicks off the connection to the wifi and the upload itself.
     *
     * @param parameters One UploadDialog where we can get information whether the upload was successful and progress on how far the upload is
     * @return false if there is no photo workflow or no bitmap to upload, true otherwise
     */
    @Override
    public Boolean doInBackground(UploadDialogActivity... parameters) {
        Log.v(PartyPix.TAG, "[UploadTask.doInBackground]");
        UploadDialogActivity dialog = parameters[0];
        // Set from the background thread; the dialog's close button and onUploadFinished read and
        // clear it.
        PartyPix.isUploading = true;

        PhotoWorkflow photoWorkflow = PartyPix.getPhotoWorkflow();

        if (photoWorkflow == null) {
            // You should not reach this point.
            return false;
        }

        // The dialog is attached to the workflow so later steps can report progress and errors to
        // it.
        photoWorkflow.setViewActivity(dialog);

        if (photoWorkflow.getUploadBitmap() == null) {
            photoWorkflow.getViewActivity().onError(Errors.NO_BITMAP_IN_WORKFLOW);
            return false;
        }

        NetworkUtil.connectWifiThenUpload(photoWorkflow);
        // No onPostExecute is defined, so this value never reaches the dialog; its callbacks carry
        // progress and outcome.
        return true;
    }

}
