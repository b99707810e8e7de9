/*
 * Workflow for a camera photo, read from a Uri reserved beforehand, plus a helper that creates an
 * empty .jpg in the public Pictures directory and returns a FileProvider content Uri for it.
 */
package com.dallaza.partypix.util;

import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.dallaza.partypix.PartyPix;
import com.dallaza.partypix.R;
import com.dallaza.partypix.ViewController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

    public class PhotoWorkflowCamera extends PhotoWorkflow {

        /**
         * getWorkflowByRequestCode compares against this value.
         */
        public static int REQUEST_CODE = 1;
        public static Uri reservedPhotoUri;

        /**
         * reservedPhotoUri must be set before construction. It is consumed and cleared, so each
         * reservation serves one workflow.
         */
        PhotoWorkflowCamera(ViewController viewController) {
            super(viewController, reservedPhotoUri);
            reservedPhotoUri = null;
        }

        public static Uri createImageFile() throws IOException {
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
            String imageFileName = "PartyPix_" + timeStamp;
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // Creates the directory if it is missing and throws IOException if that fails.
            if (!storageDir.exists()) {
                if (!storageDir.mkdirs()) {
                    throw new IOException("Could not create storageDir");
                }
            }

            File tempFile = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            // Returns a content Uri under the app's provider authority instead of a plain file
            // path.
            return FileProvider.getUriForFile(PartyPix.instance,
                    PartyPix.instance.getString(R.string.file_provider_authority),
                    tempFile);
        }



    }
