/*
 * Shows the progress of one upload as a row of checkboxes for network joined, server reached and
 * upload done, with a blinking fade on the step still pending. onCreate builds an UploadTask and
 * runs it with this activity, and the task registers the activity on the current PhotoWorkflow so
 * the upload code can report back to it. Each callback may arrive off the UI thread, so it posts
 * its view changes through runOnUiThread. The static PartyPix.isUploading flag decides whether
 * closing the dialog cancels the task. The task sets that flag, and a finish, an error or a close
 * clears it.
 */
package com.dallaza.partypix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallaza.partypix.util.DialogUtil;
import com.dallaza.partypix.util.Errors;

/** Shows a dialog with the upload status. */
public class UploadDialogActivity extends Activity {

    /**
     * ProgressBar for upload progress.
     */
    private ProgressBar pb_uploadProgress;
    /**
     * Checkbox for WifiStatus.
     */
    private CheckBox chkbox_wifiChanged;
    /**
     * Checkbox for Server Status.
     */
    private CheckBox chkbox_serverfound;
    /**
     * Checkbox for Upload Status.
     */
    private CheckBox chkbox_uploadSuccessfull;
    /**
     * TextView for errors.
     */
    private TextView errorText;
    /**
     * Its label becomes a random cheer when the upload finishes, or goes back to close on error,
     * and clicking it cancels a running upload.
     */
    private Button btn_close;
    /**
     * A single fade instance that moves along the steps: it starts on the network checkbox and
     * passes to the server checkbox once the network step reports.
     */
    private Animation fadeAnimation;

    /**
     * Creates the activity and loads the resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(PartyPix.TAG, "[UploadDialogActivity.onCreate]");

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload_dialog);

        // Initiate the asynchronous upload
        UploadTask uploadTask = new UploadTask();

        ((TextView) findViewById(R.id.uploadDialogTitle)).setText(R.string.upload_title);

        pb_uploadProgress = findViewById(R.id.pb_uploadProgress);
        chkbox_wifiChanged = findViewById(R.id.chkbox_wifiChanged);
        chkbox_serverfound = findViewById(R.id.chkbox_serverfound);
        chkbox_uploadSuccessfull = findViewById(R.id.chkbox_uploadSuccessfull);
        errorText = findViewById(R.id.errorText);

        btn_close = findViewById(R.id.btn_close);
        // A close while isUploading is true cancels the task with interruption allowed and clears
        // the flag first. Otherwise the dialog just finishes.
        btn_close.setOnClickListener(v -> {
            v.startAnimation(AnimationUtils.loadAnimation(PartyPix.instance, R.anim.button_squeeze));
            if (PartyPix.isUploading) {
                uploadTask.cancel(true);
                DialogUtil.showToast(R.string.upload_cancelled);
                PartyPix.isUploading = false;
            }
            finish();
        });

        fadeAnimation = AnimationUtils.loadAnimation(PartyPix.instance, R.anim.fadeinout);

        chkbox_wifiChanged.startAnimation(fadeAnimation);

        // Runs last, so every field the callbacks touch is already set. An AsyncTask can be
        // executed only once, and the task reads this activity as parameters[0].
        uploadTask.execute(this);
    }

    /**
     * Ticks or unticks the network checkbox with the reported result, stops its blinking and hands
     * the fade on to the server checkbox.
     */
    public void onWifiChanged(final boolean inPartyPixWifi) {
        Log.v(PartyPix.TAG, "[UploadDialogActivity.onWifiChanged] inPartyPixWifi: " + inPartyPixWifi);
        runOnUiThread(() -> {
            chkbox_wifiChanged.setChecked(inPartyPixWifi);
            chkbox_wifiChanged.clearAnimation();
            chkbox_serverfound.startAnimation(fadeAnimation);
        });
    }

    /**
     * Any progress report implies the server was reached, so it also ticks that step. The float is
     * rounded for the bar, so 42.6 shows as 43.
     */
    public void onUploadProgress(final float progress) {
        runOnUiThread(() -> {
            chkbox_serverfound.setChecked(true);
            chkbox_serverfound.clearAnimation();
            pb_uploadProgress.setProgress(Math.round(progress));
        });
    }

    public void onUploadFinished(final boolean isSuccessful) {
        Log.d(PartyPix.TAG, "[UploadDialogActivity.onUploadFinished] success: " + isSuccessful);

        runOnUiThread(() -> {
            chkbox_uploadSuccessfull.setChecked(isSuccessful);
            // Stops the server blink even if no progress was ever reported.
            chkbox_serverfound.clearAnimation();

            // The thresholds give yay2 for values in [0, 0.16), yay3 up to 0.33, yay4 up to 0.5,
            // yay5 up to 0.66, yay6 up to 0.84 and yay1 above that, roughly one in six each. For
            // example, 0.4 picks yay4.
            double rndDouble = Math.random();
            int yayStringId;

            if (rndDouble < 0.16) {
                yayStringId = R.string.yay2;
            } else if (rndDouble < 0.33) {
                yayStringId = R.string.yay3;
            } else if (rndDouble < 0.5) {
                yayStringId = R.string.yay4;
            } else if (rndDouble < 0.66) {
                yayStringId = R.string.yay5;
            } else if (rndDouble < 0.84) {
                yayStringId = R.string.yay6;
            } else {
                yayStringId = R.string.yay1;
            }

            btn_close.setText(yayStringId);

            // Once this is cleared, a later close just finishes without cancelling.
            PartyPix.isUploading = false;
        });
    }

    /**
     * This is already on the UI thread, so the nested runOnUiThread in onUploadFinished runs at
     * once. The close label set afterwards then overwrites the random cheer.
     */
    public void onError(Errors error) {
        runOnUiThread(() -> {
            errorText.setText(error.getTextId());
            onUploadFinished(false);
            btn_close.setText(R.string.close);
        });
    }
}
