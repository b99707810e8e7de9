/*
 * Drives the main PartyPix screen under Robolectric with native graphics, so bitmaps are really
 * decoded, compressed and rotated. Static helpers write a known 60x40 JPEG into the app's cache
 * folder and start the activity from a share. The assertions read the result back through the
 * static PartyPix.getPhotoWorkflow() and the preview ImageView. Each test walks one entry point:
 * launcher, gallery pick, camera with its storage permission, share, rotation, the hashtag field
 * and the menu. Camera tests call picturesOnExternalStorage and installCameraApp first, and
 * several helpers are package-static so UploadTest reuses them.
 */
package com.dallaza.partypix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

/** The main screen's jobs, each run through PartyPix as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartyPixTest {

    /** A 60x40 photo, red in its top-left 30x20 corner and blue elsewhere, as JPEG bytes. */
    static void writePhoto(OutputStream out) throws IOException {
        // The bitmap is filled blue first, then columns 0-29 of rows 0-19 are painted red, so the
        // red corner is exactly a quarter of the 2400 pixels.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 20; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        // Quality 100 is still lossy JPEG, so colours shift slightly and isRed allows for that.
        // The stream is closed here, so each caller passes a fresh one.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    static Uri photoFile(String name, boolean isPhoto) throws IOException {
        // Calling this again with the same name overwrites the earlier file in the cache folder.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (isPhoto) {
            writePhoto(new FileOutputStream(file));
        } else {
            try (OutputStream out = new FileOutputStream(file)) {
                // These plain text bytes are not any image format, which leads the app into its
                // paths for undecodable input.
                out.write("no image".getBytes());
            }
        }
        // A file: Uri, which the tests pass both as a gallery result's data and as a share's
        // EXTRA_STREAM.
        return Uri.fromFile(file);
    }

    static ActivityController<PartyPix> shareStarted(Uri photo) {
        // Only the type and the stream Uri are set, as in a share from another app. setup() runs
        // create, start and resume, so the intent is handled before the caller looks.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
        return Robolectric.buildActivity(PartyPix.class, share).setup();
    }

    static boolean isRed(int pixel) {
        // Thresholds rather than an exact match, because JPEG shifts colours: red decodes near
        // (255,0,0) and blue near (0,0,255), so the red and blue channels separate them.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    static String latestDialogText() {
        // Takes the most recently shown dialog and assumes its layout has a dialogText view; with
        // no dialog shown, the lookup throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialogText)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock, running any work posted with a delay up to that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Bitmap preview(Activity app) {
        // The cast assumes the preview holds a BitmapDrawable, so it only works once a photo is
        // shown.
        return ((BitmapDrawable) ((ImageView) app.findViewById(R.id.img_preview)).getDrawable()).getBitmap();
    }

    private static void assertPhotoLoaded(PartyPix app) {
        Bitmap upload = PartyPix.getPhotoWorkflow().getUploadBitmap();
        assertEquals(60, upload.getWidth());
        assertEquals(40, upload.getHeight());
        // The sample points stay clear of the red/blue border at x=30 and y=20, where JPEG blurs
        // colours.
        assertTrue(isRed(upload.getPixel(2, 2)));
        assertFalse(isRed(upload.getPixel(57, 37)));
        // The preview may be scaled, so only its 3:2 ratio is checked. For a 600x400 preview,
        // 3*400 equals 2*600, and the delta of 2 absorbs rounding.
        assertEquals(3 * preview(app).getHeight(), 2 * preview(app).getWidth(), 2);
    }

    @Test
    public void startsFromLauncherWithItsScreenAndMenu() {
        // The package manager builds the launch intent as a home screen would, so this also
        // exercises the manifest's launcher entry.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dallaza.partypix");
        PartyPix app = Robolectric.buildActivity(PartyPix.class, launcher).setup().get();

        assertTrue(app.findViewById(R.id.btn_upload).isShown());
        // No photo came with this start, so no workflow exists yet.
        assertNull(PartyPix.getPhotoWorkflow());
        // The PopupMenu only supplies an empty Menu to hand to onCreateOptionsMenu.
        Menu menu = new PopupMenu(app, app.findViewById(R.id.btn_upload)).getMenu();
        assertTrue(app.onCreateOptionsMenu(menu));
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(R.id.menu_delete_really_upload_data));
    }

    @Test
    public void galleryPickLoadsThePhotoAndPreview() throws IOException {
        PartyPix app = Robolectric.buildActivity(PartyPix.class).setup().get();
        app.findViewById(R.id.btn_gallery).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        // The gallery button starts a chooser, so the actual GET_CONTENT request sits in its
        // EXTRA_INTENT.
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());

        // Delivers the result to the request the activity made, with the picked file's Uri as
        // data.
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photoFile("pick.jpg", true)));
        assertPhotoLoaded(app);
        // Reads the private field by name, so renaming it in PhotoWorkflow breaks this check.
        FileDescriptor photo = ReflectionHelpers.getField(PartyPix.getPhotoWorkflow(), "photoFileDescriptor");
        assertFalse("closed once the photo is decoded", photo.valid());
    }

    @Test
    public void cancelledPickKeepsThePhotoAndANonImageShowsTheDialog() throws IOException {
        // A photo is loaded by share first, so the cancelled pick has something to keep.
        PartyPix app = shareStarted(photoFile("kept.jpg", true)).get();
        app.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        // A cancelled result with null data must leave the shared photo in place.
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertPhotoLoaded(app);

        app.findViewById(R.id.btn_gallery).performClick();
        pick = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photoFile("note.txt", false)));
        // A non-image pick still replaces the workflow, but the new one holds no bitmap and the
        // error dialog shows.
        assertNull(PartyPix.getPhotoWorkflow().getUploadBitmap());
        assertEquals(app.getString(R.string.couldnt_handle_photo), latestDialogText());
    }

    private static void installCameraApp() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app's lookup finds a camera; the
        // package and class names only need to agree with each other.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        camera.activityInfo.applicationInfo = new ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "com.example.camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Robolectric's external storage is not the parent of its public Pictures folder, as it is on a
     * phone, and each test has other folders, so FileProvider's cached roots are dropped too.
     */
    private static void picturesOnExternalStorage() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Makes external storage the parent of Pictures, so files there sit under a root that
        // FileProvider can map.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void cameraWritesToAReservedProviderUriAndTheShotLoads() throws IOException {
        // This runs before the activity is built, so the app's FileProvider lookups see the
        // remapped storage.
        picturesOnExternalStorage();
        PartyPix app = Robolectric.buildActivity(PartyPix.class).setup().get();
        app.findViewById(R.id.btn_camera).performClick();
        assertNull("no camera app, no intent", shadowOf(app).getNextStartedActivityForResult());

        // From here on a capture intent resolves, so the same click now starts the camera.
        installCameraApp();
        app.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content Uri under the app's FileProvider authority, not a file path.
        assertEquals("content", output.getScheme());
        assertEquals(app.getString(R.string.file_provider_authority), output.getAuthority());

        // Acts as the camera: it writes the shot through the reserved Uri and returns RESULT_OK
        // with no data, so the app must read the photo from the Uri it reserved.
        writePhoto(app.getContentResolver().openOutputStream(output));
        shadowOf(app).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertPhotoLoaded(app);
    }

    @Test
    public void cameraAsksForStorageAndTheAnswerRetriesOrShowsTheDeclinedDialog() {
        installCameraApp();
        PartyPix app = Robolectric.buildActivity(PartyPix.class).setup().get();
        app.findViewById(R.id.btn_camera).performClick();
        // Without the permission, the click starts something other than a capture.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(PartyPix.PERMISSIONS_REQUEST_CODE_ACCESS_WRITE_EXTERNAL_STORAGE, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // With the permission granted, a second click must not raise another request.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.findViewById(R.id.btn_camera).performClick();
        assertSame("granted already, so no request whose answer retries the camera", request, shadowOf(app).getLastRequestedPermission());

        // Calls the callback directly to play the user's answer. A denial shows the declined
        // dialog and starts nothing.
        app.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.write_external_storage_declined_text), latestDialogText());
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        // A grant retries all the way to the capture intent, so storage must be remapped first.
        picturesOnExternalStorage();
        app.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareOfAnImageLoadsItAndOtherTypesLoadNothing() throws IOException {
        Uri photo = photoFile("shared.jpg", true);
        assertPhotoLoaded(shareStarted(photo).get());

        // The same Uri under a text type is ignored, and the workflow stays null even though the
        // previous start loaded one.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, photo);
        Robolectric.buildActivity(PartyPix.class, text).setup();
        assertNull(PartyPix.getPhotoWorkflow());
    }

    @Test
    public void rotateTurnsUploadAndPreviewByAQuarter() throws IOException {
        PartyPix empty = Robolectric.buildActivity(PartyPix.class).setup().get();
        // Rotating with no photo loaded does nothing and throws nothing.
        empty.findViewById(R.id.btn_rotate_left).performClick();
        assertNull(PartyPix.getPhotoWorkflow());

        PartyPix app = shareStarted(photoFile("turn.jpg", true)).get();
        // Read before turning, because a quarter turn swaps the preview's width and height.
        int previewWidth = preview(app).getWidth();
        app.findViewById(R.id.btn_rotate_left).performClick();
        Bitmap upload = PartyPix.getPhotoWorkflow().getUploadBitmap();
        // A left turn is counter-clockwise: pixel (x,y) of the 60x40 image goes to (y, 59-x), so
        // (2,2) lands at (2,57) in the 40x60 result.
        assertEquals(40, upload.getWidth());
        assertEquals(60, upload.getHeight());
        assertTrue("red corner goes to the bottom left", isRed(upload.getPixel(2, 57)));
        assertFalse(isRed(upload.getPixel(2, 2)));
        assertEquals(previewWidth, preview(app).getHeight());
        // The preview turns too, so its red corner is now three pixels above its last row.
        assertTrue(isRed(preview(app).getPixel(2, preview(app).getHeight() - 3)));

        // Two right turns after one left leave one clockwise turn from the start: (x,y) goes to
        // (39-y, x), so (2,2) lands at (37,2).
        app.findViewById(R.id.btn_rotate_right).performClick();
        app.findViewById(R.id.btn_rotate_right).performClick();
        upload = PartyPix.getPhotoWorkflow().getUploadBitmap();
        assertTrue("red corner goes to the top right", isRed(upload.getPixel(37, 2)));
        assertFalse(isRed(upload.getPixel(2, 2)));
    }

    @Test
    public void hashtagButtonHidesAndShowsTheFieldAndResumeRestoresIt() {
        ActivityController<PartyPix> controller = Robolectric.buildActivity(PartyPix.class).setup();
        PartyPix app = controller.get();
        EditText hashtag = app.findViewById(R.id.edt_hashtag);
        hashtag.setText("Party");

        app.findViewById(R.id.btn_hashtag).performClick();
        // Gives delayed work posted by the click, such as a hide animation, a second to finish
        // before visibility is read.
        idle(1000);
        assertEquals(View.INVISIBLE, hashtag.getVisibility());
        // Pausing and resuming must keep both the typed text and the hidden state.
        controller.pause().resume();
        assertEquals("Party", hashtag.getText().toString());
        assertEquals(View.INVISIBLE, hashtag.getVisibility());

        app.findViewById(R.id.btn_hashtag).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, hashtag.getVisibility());

        // A new activity reads the hashtag back from the stored settings, so it shows the text
        // typed in the earlier one.
        PartyPix again = Robolectric.buildActivity(PartyPix.class).setup().get();
        assertEquals("Party", ((EditText) again.findViewById(R.id.edt_hashtag)).getText().toString());
    }

    @Test
    public void menuShowsHelpAndOpensTheHomepage() {
        PartyPix app = Robolectric.buildActivity(PartyPix.class).setup().get();
        // clickMenuItem runs the item through the options menu handler, as a tap would.
        shadowOf(app).clickMenuItem(R.id.help);
        assertEquals(app.getString(R.string.help_text), latestDialogText());

        shadowOf(app).clickMenuItem(R.id.view_homepage);
        // The homepage opens in another app through an ACTION_VIEW intent with the site's Uri as
        // data.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.snapshare.example"), browser.getData());
    }
}
