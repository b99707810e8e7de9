/*
 * Shows the app's modal messages and toasts on the activity held in PartyPix.instance. Every
 * helper except showDuplicateReallyUploadDialog posts its work through runOnUiThread, so it can be
 * called from background threads such as the network callback. That one must already be running on
 * the UI thread. Each dialog is shown before its texts and buttons are set, because MyAlertDialog
 * only inflates its layout and finds its buttons in onCreate, which runs on the first show().
 */
package com.dallaza.partypix.util;

import android.util.Log;
import android.widget.Toast;

import com.dallaza.partypix.PartyPix;
import com.dallaza.partypix.R;

public class DialogUtil {

    /**
     * Asks whether to upload anyway. OK moves on to the upload activity and Cancel resets the
     * whole photo workflow; MyAlertDialog cancels the dialog before either action runs.
     */
    public static void showDuplicateReallyUploadDialog(final PhotoWorkflow workflow) {
        MyAlertDialog dialog = new MyAlertDialog(PartyPix.instance);
        dialog.show();
        dialog.setDialogTitle(R.string.really_upload);
        dialog.setDialogText(R.string.really_upload_text);
        dialog.setPositiveButton(R.string.ok, (view) -> workflow.startUploadActivity());
        dialog.setNegativeButton(R.string.cancel, (view) -> PartyPix.instance.resetPhotoWorkflow());
    }

    public static void showWriteExternalStorageRequestDeclinedDialog() {
        Log.v(PartyPix.TAG, "[DialogUtil.showWriteExternalStorageRequestDeclinedDialog]");
        PartyPix.instance.runOnUiThread(() -> {
            MyAlertDialog dialog = new MyAlertDialog(PartyPix.instance);
            dialog.show();
            dialog.setDialogTitle(R.string.write_external_storage_declined_title);
            dialog.setDialogText(R.string.write_external_storage_declined_text);
            // The empty listener is enough, because the positive-button wrapper already cancels
            // the dialog before calling it.
            dialog.setPositiveButton(R.string.ok, (view) -> {});
        });
    }

    public static void showFailedOftenDialog() {
        Log.v(PartyPix.TAG, "[DialogUtil.showFailedOftenDialog]");
        showDialog(R.string.fail_title, R.string.fail_text);
    }

    public static void couldntHandlePhotoDialog() {
        Log.v(PartyPix.TAG, "[DialogUtil.couldntHandlePhotoDialog]");
        showDialog(R.string.sorry, R.string.couldnt_handle_photo);
    }

    public static void showHelp() {
        Log.v(PartyPix.TAG, "[DialogUtil.showHelp]");
        showDialog(R.string.help, R.string.help_text);
    }

    /**
     * Generic one-button dialog behind the fixed-message helpers above; title and text are string
     * resource ids, not strings.
     */
    public static void showDialog(int title, int text) {
        Log.v(PartyPix.TAG, "[DialogUtil.showFailedOftenDialog]");
        PartyPix.instance.runOnUiThread(() -> {
            MyAlertDialog dialog = new MyAlertDialog(PartyPix.instance);
            dialog.show();
            dialog.setDialogTitle(title);
            dialog.setDialogText(text);
            dialog.setPositiveButton(R.string.ok, (view) -> {});
        });
    }

    public static void showNewVersionNeededDialog() {
        Log.v(PartyPix.TAG, "[DialogUtil.showFailedOftenDialog]");
        PartyPix.instance.runOnUiThread(() -> {
            MyAlertDialog dialog = new MyAlertDialog(PartyPix.instance);
            dialog.show();
            dialog.setDialogTitle(R.string.new_version_title);
            dialog.setDialogText(R.string.new_version_text);
            dialog.setPositiveButton(R.string.ok, (view) -> {});
        });
    }

    public static void showToast(int text_id) {
        // Uses the application context rather than the activity, and the long toast duration;
        // text_id is a string resource id.
        PartyPix.instance.runOnUiThread(() -> Toast.makeText(PartyPix.instance.getApplicationContext(), text_id, Toast.LENGTH_LONG).show());
    }
}
