/*
 * Wires the main screen's buttons, hashtag field and preview image to the PartyPix activity. All
 * clicks go through one onClick switch. Gallery and camera start other activities, whose results
 * come back to PartyPix.onActivityResult under the matching request code. Rotation and upload act
 * on the current PhotoWorkflow fetched from PartyPix, and the hashtag button fades the text field
 * in or out. The hashtag text and the field's visibility are written to SettingsUtil on every
 * edit, and initHashTag reads them back on each resume. The constructor looks up views on the
 * activity, so it must run after setContentView.
 */
package com.dallaza.partypix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dallaza.partypix.util.DialogUtil;
import com.dallaza.partypix.util.HashtagUtil;
import com.dallaza.partypix.util.PhotoWorkflow;
import com.dallaza.partypix.util.PhotoWorkflowCamera;
import com.dallaza.partypix.util.PhotoWorkflowGallery;
import com.dallaza.partypix.util.SettingsUtil;

public class ViewController implements View.OnClickListener, TextWatcher {

    /**
     * The owning activity, used for view lookup, for starting other activities and for the package
     * manager.
     */
    private PartyPix partyPix;

    private ImageView img_previewImage;
    private EditText edt_hashtag;

    private Animation fadeHashtagIn;
    private Animation fadeHashtagOut;

    ViewController(PartyPix partyPix) {
        this.partyPix = partyPix;
        initButtons();
        initAnimations();
    }

    /**
     * Stores references to all views which require user interaction (buttons, etc) and sets the
     * onClickListener to this controller.
     */
    private void initButtons() {
        Log.v(PartyPix.TAG, "[ViewController.initButtons]");

        ImageButton btn_gallery;
        ImageButton btn_camera;
        ImageButton btn_rotate_left;
        ImageButton btn_rotate_right;
        ImageButton btn_hashtag;
        Button btn_upload;

        btn_gallery = partyPix.findViewById(R.id.btn_gallery);
        btn_gallery.setOnClickListener(this);

        btn_camera = partyPix.findViewById(R.id.btn_camera);
        btn_camera.setOnClickListener(this);

        btn_rotate_left = partyPix.findViewById(R.id.btn_rotate_left);
        btn_rotate_left.setOnClickListener(this);

        btn_rotate_right = partyPix.findViewById(R.id.btn_rotate_right);
        btn_rotate_right.setOnClickListener(this);

        btn_hashtag = partyPix.findViewById(R.id.btn_hashtag);
        btn_hashtag.setOnClickListener(this);

        btn_upload = partyPix.findViewById(R.id.btn_upload);
        btn_upload.setOnClickListener(this);

        edt_hashtag = partyPix.findViewById(R.id.edt_hashtag);
        // With this watcher registered, the setText in initHashTag also fires afterTextChanged,
        // which writes the hashtag straight back to settings.
        edt_hashtag.addTextChangedListener(this);

        img_previewImage = partyPix.findViewById(R.id.img_preview);
    }

    /**
     * When starting PartyPix, read hashtag if available and set it to the edittext.
     * If no hashtag is available, set it to "".
     */
    public void initHashTag() {
        String hashtag = SettingsUtil.getHashtag();
        Log.v(PartyPix.TAG, "[ViewController.initHashTag] hashtag: " + hashtag);
        // NO_HASHTAG stands for no stored hashtag and is shown as an empty field.
        if (HashtagUtil.NO_HASHTAG.equals(hashtag)) {
            hashtag = "";
        }
        // Settings hold the encoded form, and afterTextChanged encodes it again on save.
        edt_hashtag.setText(HashtagUtil.decodeHashtag(hashtag));

        if (hashtag.length() == 0) {
            edt_hashtag.setVisibility(SettingsUtil.getHashtagVisibility());
        }
    }

    /**
     * Initializes the hashtag edittext fade-in/out animation.
     */
    private void initAnimations() {
        Log.v(PartyPix.TAG, "[ViewController.initAnimations]");
        // 600 ms from opaque to transparent, slowing towards the end. An alpha animation does not
        // change visibility by itself, so the end listener hides the field, otherwise it would
        // reappear once the fade stops.
        fadeHashtagOut = new AlphaAnimation(1.0f, 0.0f);
        fadeHashtagOut.setDuration(600);
        fadeHashtagOut.setInterpolator(new DecelerateInterpolator(2.0f));
        fadeHashtagOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                edt_hashtag.setVisibility(View.INVISIBLE);
            }
        });

        // Needs no listener, because onClick makes the field visible before starting this fade.
        fadeHashtagIn = new AlphaAnimation(0.0f, 1.0f);
        fadeHashtagIn.setDuration(600);
        fadeHashtagIn.setInterpolator(new DecelerateInterpolator(2.0f));
    }

    /**
     * Returns 0 until the view has been laid out.
     */
    public int getPreviewImageWidth() {
        return img_previewImage.getWidth();
    }

    public void setPreviewImage(Bitmap bitmap) {
        img_previewImage.setImageBitmap(bitmap);
    }

    /** Handles the user input (buttons). */
    public void onClick(View v) {
        Log.v(PartyPix.TAG, "[ViewController.onClick] viewId: " + v.getId());
        v.startAnimation(AnimationUtils.loadAnimation(partyPix, R.anim.button_squeeze));

        // Null until a picture has been chosen or taken, and the rotate and upload cases then do
        // nothing.
        PhotoWorkflow photoWorkflow = PartyPix.getPhotoWorkflow();

        switch (v.getId()) {
            case R.id.btn_gallery:
                galleryClicked();
                break;
            case R.id.btn_camera:
                cameraClicked();
                break;
            case R.id.btn_rotate_left:
                if (photoWorkflow != null) {
                    // true rotates left and false rotates right.
                    photoWorkflow.rotatePicture(true);
                }
                break;
            case R.id.btn_rotate_right:
                if (photoWorkflow != null) {
                    photoWorkflow.rotatePicture(false);
                }
                break;
            case R.id.btn_hashtag:
                // Only INVISIBLE counts as hidden. A GONE field also takes the fade-out, ends up
                // INVISIBLE, and fades in on the next click.
                if (edt_hashtag.getVisibility() == View.INVISIBLE) {
                    edt_hashtag.setVisibility(View.VISIBLE);
                    edt_hashtag.startAnimation(fadeHashtagIn);
                } else {
                    edt_hashtag.startAnimation(fadeHashtagOut);
                }
                break;
            case R.id.btn_upload:
                uploadClicked(photoWorkflow);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless some app handles image capture. PartyPix.onRequestPermissionsResult
     * calls this again after the storage permission is granted.
     */
    void cameraClicked() {
        Log.v(PartyPix.TAG, "[ViewController.cameraClicked]");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(partyPix.getPackageManager()) != null) {
            try {
                Uri photoUri = PhotoWorkflowCamera.createImageFile();

                if (photoUri == null) {
                    // A null Uri is handled like a failed file creation, so it also leads to the
                    // permission request while storage is not granted.
                    throw new Exception("photoUri is null");
                }

                // Continue only if the File was successfully created
                PhotoWorkflowCamera.reservedPhotoUri = photoUri;
                // Makes the camera app write the full image to the reserved Uri, which
                // PhotoWorkflowCamera keeps for reading the result.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                partyPix.startActivityForResult(cameraIntent, PhotoWorkflowCamera.REQUEST_CODE);
            } catch (Exception ex) {
                // When the permission is already granted, the failure is only logged and no camera
                // starts.
                Log.e(PartyPix.TAG, "[ViewController.cameraClicked] Couldn't create photo file!");
                // Ask for storage permission unless it is granted already; the result handler
                // retries the camera on success.
                if (ContextCompat.checkSelfPermission(partyPix, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PartyPix.instance, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PartyPix.PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Asks for any image through a chooser, and the result arrives with
     * PhotoWorkflowGallery.REQUEST_CODE.
     */
    private void galleryClicked() {
        Log.v(PartyPix.TAG, "[ViewController.galleryClicked]");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        partyPix.startActivityForResult(Intent.createChooser(intent, partyPix.getString(R.string.select_picture)), PhotoWorkflowGallery.REQUEST_CODE);
    }

    public void uploadClicked(PhotoWorkflow photoWorkflow) {
        Log.v(PartyPix.TAG, "[ViewController.uploadClicked]");
        if (photoWorkflow != null) {
            photoWorkflow.uploadPicture();
        }
    }

    /**
     * Saves the encoded text and the current visibility on every change, programmatic ones
     * included.
     */
    public void afterTextChanged(Editable s) {
        SettingsUtil.setHashtag(HashtagUtil.encodeHashtag(s.toString()));
        SettingsUtil.setHashtagVisibility(edt_hashtag.getVisibility());
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * Returning true lets the inflated menu be shown.
     */
    boolean createMenu(Menu menu) {
        MenuInflater inflater = PartyPix.instance.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Returns nothing, so PartyPix reports the result of the superclass handler.
     */
    void onOptionsItemSelected(MenuItem item) {
        Log.v(PartyPix.TAG, "[ViewController.onOptionsItemSelected]");
        switch (item.getItemId()) {
            case R.id.help:
                DialogUtil.showHelp();
                break;
            case R.id.view_homepage:
                // Opens the homepage with whatever app handles VIEW for that URL.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.snapshare.example"));
                PartyPix.instance.startActivity(i);
                break;
            case R.id.menu_delete_really_upload_data:
                PhotoWorkflow.clearAlreadyUploadedPicturesList();
            default:
        }
    }
}
