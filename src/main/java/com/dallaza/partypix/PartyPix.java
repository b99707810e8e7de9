package com.dallaza.partypix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.annotation.NonNull;

import com.dallaza.partypix.util.DialogUtil;
import com.dallaza.partypix.util.PhotoWorkflow;
import com.dallaza.partypix.util.PhotoWorkflowShareIntent;
import com.dallaza.partypix.util.SettingsUtil;

/**
 * Main activity of the Android version of the PartyPix client.
 *
 */
public class PartyPix extends Activity {

    public static final String TAG = "PartyPixClient";

    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE = 1002;

    /** This application's instance. */
    public static PartyPix instance;

    /** The current PhotoWorkflow instance. It will get recreated when the user chooses a new picture or takes a new one. */
    public PhotoWorkflow photoWorkflow;

    public ViewController viewController;

    public static boolean isUploading;


    /** Creates the app and initializes the settings and views. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "[PartyPix.onCreate]");

        // Window features must be requested before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_partypix);

        // Static accessors such as getPhotoWorkflow and getViewController read this field, so it
        // is set before the view controller and intent handling can reach them.
        instance = this;

        SettingsUtil.init(this);
        viewController = new ViewController(this);

        // Runs after viewController exists, because it feeds onActivityResult, which passes
        // viewController to the new workflow.
        handleIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "[PartxPix.onResume]");
        // Re-reads the stored hashtag every time the activity returns to the foreground.
        viewController.initHashTag();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "[PartyPix.onPause]");
        super.onPause();
    }

    /**
     * This method is called from the OS when a intent (From camera or
     * gallery) finished.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "[PartyPix.onActivityResult] Got requestCode "
                + requestCode + " and resultCode " + resultCode);

        // A cancelled camera or gallery result leaves the current workflow untouched.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "[onActivityResult] resultCode was not OK");
            return;
        }

        photoWorkflow = PhotoWorkflow.getWorkflowByRequestCode(requestCode, data, viewController);
        // A null workflow leaves rotate and upload clicks without effect until a picture is chosen
        // again.
        if (photoWorkflow != null) {
            photoWorkflow.loadBitmap();
        } else {
            Log.e(TAG, "[PartyPix.onActivityResult] photoWorkflow == null");
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.d(TAG, "[PartyPix.handleIntent] Handling action " + action + " with type " + type);

        // Only shares with an image MIME type are accepted. The stream Uri is copied into the
        // intent data so the share goes through the same path as a gallery result.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                intent.setData(fileUri);
                onActivityResult(PhotoWorkflowShareIntent.REQUEST_CODE, RESULT_OK, intent);
            }
        }
    }

    /**
     * Requires onCreate to have set instance.
     */
    public static PhotoWorkflow getPhotoWorkflow() {
        return instance.photoWorkflow;
    }

    public static ViewController getViewController() {
        return instance.viewController;
    }

    public void resetPhotoWorkflow() {
        Log.v(TAG, "[PartxPix.resetPhotoWorkflow]");
        // Bitmaps are released before the reference is dropped.
        if (photoWorkflow != null) {
            photoWorkflow.cleanUpBitmaps();
        }

        photoWorkflow = null;
    }

    // View Stuff

    public boolean onCreateOptionsMenu(Menu menu) {
        return viewController.createMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        viewController.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.v(TAG, "[PartxPix.onRequestPermissionsResult]");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Anything above PERMISSION_DENIED, that is PERMISSION_GRANTED, counts as granted.
        // Only the first entry is read because a single permission is requested.
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] > PackageManager.PERMISSION_DENIED) {
                viewController.cameraClicked();
            } else {
                DialogUtil.showWriteExternalStorageRequestDeclinedDialog();
            }
        }
    }
}
