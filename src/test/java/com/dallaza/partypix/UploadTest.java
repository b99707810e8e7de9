package com.dallaza.partypix;

import static com.dallaza.partypix.PartyPixTest.latestDialogText;
import static com.dallaza.partypix.PartyPixTest.photoFile;
import static com.dallaza.partypix.PartyPixTest.shareStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallaza.partypix.util.NetworkUtil;
import com.dallaza.partypix.util.PhotoWorkflow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Uploads from PartyPix through UploadDialogActivity and NetworkUtil to a listener on this machine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * Kept so a test can pause and resume the same PartyPix.
     */
    private ActivityController<PartyPix> controller;
    private PartyPix app;
    /**
     * Set by clickUpload; text and checked read from it, so they need a dialog to have been
     * started.
     */
    private UploadDialogActivity dialog;

    @Before
    public void pointAtThisMachine() throws Exception {
        // commit writes synchronously, so the address is stored before shareStarted creates the
        // activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                .edit().putString("USER_SERVER_ADDRESS", "127.0.0.1").commit();
        // The upload task runs where it is started, so the test sees each step in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone starts the app in a new process; here its static state is dropped by hand.
        PhotoWorkflow.clearAlreadyUploadedPicturesList();
        // Reset so the third-failure test counts from zero.
        ReflectionHelpers.setStaticField(PhotoWorkflow.class, "unsuccessfulUploadCounter", 0);
        // Nulled so no WifiManager from an earlier test is kept.
        ReflectionHelpers.setStaticField(NetworkUtil.class, "wifiManager", null);
        controller = shareStarted(photoFile("party.jpg", true));
        app = controller.get();
    }

    private static void inPartyPixWifi(boolean inPartyPixWifi) throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(inPartyPixWifi ? "10.0.0.23" : "192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Clicks upload and opens the dialog that it starts; null when no dialog was started. */
    private UploadDialogActivity clickUpload() {
        app.findViewById(R.id.btn_upload).performClick();
        // The button may show a confirmation dialog instead of starting an activity, and then
        // nothing is started.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(UploadDialogActivity.class.getName(), started.getComponent().getClassName());
        // Built from the very intent PartyPix started, so the dialog gets the same extras.
        dialog = Robolectric.buildActivity(UploadDialogActivity.class, started).setup().get();
        return dialog;
    }

    private static Set<ConnectivityManager.NetworkCallback> wifiRequests() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        return shadowOf(cm).getNetworkCallbacks();
    }

    private static ConnectivityManager.NetworkCallback wifiRequest() {
        // Takes any one registered callback; this throws NoSuchElementException when the app
        // registered none.
        return wifiRequests().iterator().next();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CheckBox) dialog.findViewById(id)).isChecked();
    }

    private static String headerName(byte[] received) {
        // Exactly the header is decoded as UTF-16, and the zero padding turns into NUL characters
        // that are removed; a header holding 12_Party.jpg yields that string.
        return new String(Arrays.copyOf(received, 1024), StandardCharsets.UTF_16).replace("\0", "");
    }

    private void typeHashtag(String hashtag) {
        ((EditText) app.findViewById(R.id.edt_hashtag)).setText(hashtag);
    }

    /** Uploads in the PartyPix Wi-Fi to a listener on this machine and returns what it received. */
    private byte[] upload() throws Exception {
        inPartyPixWifi(true);
        // Bound to loopback on the port the app dials, with a backlog of one for the single
        // expected connection. Closing it afterwards frees the port for the next test.
        try (ServerSocket server = new ServerSocket(1235, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept runs on another thread because the upload itself runs on this one;
            // readAllBytes returns once the app closes its socket.
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            clickUpload();
            // The app waits for this callback before sending, and with the direct executor the
            // whole send happens inside this call.
            wifiRequest().onAvailable(ShadowNetwork.newInstance(1));
            // The timeout stops a stalled upload from hanging the test.
            return received.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void uploadSendsTheNamedPhotoToTheServer() throws Exception {
        typeHashtag("Party");
        byte[] bytes = upload();

        // The expected name is digits, an underscore, the hashtag and .jpg; on failure the message
        // shows the actual name.
        assertTrue(headerName(bytes), headerName(bytes).matches("\\d+_Party\\.jpg"));
        // The JPEG starts right after the 1024-byte header.
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 1024, bytes.length - 1024);
        assertEquals(60, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertTrue(PartyPixTest.isRed(photo.getPixel(2, 2)));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_uploadProgress)).getProgress());
        assertTrue(checked(R.id.chkbox_wifiChanged));
        assertTrue(checked(R.id.chkbox_serverfound));
        assertTrue(checked(R.id.chkbox_uploadSuccessfull));
        assertTrue(text(R.id.btn_close).matches("Yay!|Awesome!|Party on!|Nice shot!|Woohoo!|Great!"));
        assertEquals(app.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        // A success clears the hashtag field and drops the workflow.
        assertEquals("", ((EditText) app.findViewById(R.id.edt_hashtag)).getText().toString());
        assertNull(PartyPix.getPhotoWorkflow());
    }

    @Test
    public void uploadNameCarriesTheEncodedHashtag() throws Exception {
        typeHashtag("Grüße/Fotos?");
        // Stored encoded: ü becomes &ue; and ß becomes &ss;, while / and ? are dropped.
        assertEquals("Gr&ue;&ss;eFotos", app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("HASHTAG", null));
        controller.pause().resume();
        // After resume the field shows the decoded text, and the dropped characters stay gone.
        assertEquals("GrüßeFotos", ((EditText) app.findViewById(R.id.edt_hashtag)).getText().toString());
        // The file name carries the encoded form, not the typed one.
        assertTrue(headerName(upload()).endsWith("_Gr&ue;&ss;eFotos.jpg"));
    }

    @Test
    public void missingServerTellsWhetherThePhoneIsInThePartyPixWifi() throws Exception {
        inPartyPixWifi(true);
        clickUpload();
        // No listener is open, so the connection fails and the dialog shows the server error with
        // the success box unchecked.
        wifiRequest().onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(app.getString(R.string.error_could_not_find_server), text(R.id.errorText));
        assertFalse(checked(R.id.chkbox_uploadSuccessfull));
        assertEquals(app.getString(R.string.close), text(R.id.btn_close));
        // After this first failure, no dialog shows on PartyPix.
        assertNull(ShadowDialog.getLatestDialog());

        inPartyPixWifi(false);
        clickUpload();
        wifiRequest().onAvailable(ShadowNetwork.newInstance(1));
        // Outside the PartyPix Wi-Fi the error text changes, and this second failure already
        // brings up the fail dialog on PartyPix.
        assertEquals(app.getString(R.string.error_not_in_party_pix_wifi), text(R.id.errorText));
        assertEquals(app.getString(R.string.fail_text), latestDialogText());
    }

    @Test
    public void unavailableWifiShowsItsTextAndTheThirdFailureTheFailedOftenDialog() {
        clickUpload();
        // Plays a Wi-Fi request that could not be met.
        wifiRequest().onUnavailable();
        assertEquals(app.getString(R.string.error_network_unavailable), text(R.id.errorText));
        clickUpload();
        wifiRequest().onUnavailable();
        // Two failures of this kind show no dialog yet.
        assertNull(ShadowDialog.getLatestDialog());

        clickUpload();
        wifiRequest().onUnavailable();
        // The third failure shows the fail dialog.
        assertEquals(app.getString(R.string.fail_text), latestDialogText());
    }

    @Test
    public void uploadOfAFileThatIsNoPhotoShowsTheErrorAndRequestsNoWifi() throws Exception {
        // Replaces the activity from setup with one that shared a text file under a .jpg name.
        app = shareStarted(photoFile("note.jpg", false)).get();
        clickUpload();
        assertEquals(app.getString(R.string.error_no_bitmap_in_workflow), text(R.id.errorText));
        // The missing bitmap stops the upload before any Wi-Fi is requested.
        assertTrue(wifiRequests().isEmpty());
    }

    @Test
    public void closeDuringTheUploadCancelsItAndFinishesTheDialog() {
        clickUpload();
        // Wi-Fi never became available, so the upload is still pending when Close is clicked.
        dialog.findViewById(R.id.btn_close).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.upload_cancelled), ShadowToast.getTextOfLatestToast());
        // isUploading is a static flag on PartyPix, and the cancel clears it.
        assertFalse(PartyPix.isUploading);
    }

    @Test
    public void samePhotoAgainAsksFirstUntilTheUploadDataIsDeleted() throws Exception {
        // A full upload records this photo as already sent.
        upload();

        // Writes party.jpg again and shares it from a new activity.
        Uri photo = photoFile("party.jpg", true);
        app = shareStarted(photo).get();
        // Instead of starting the dialog activity, the app asks whether to upload again.
        assertNull(clickUpload());
        assertEquals(app.getString(R.string.really_upload_text), latestDialogText());
        // Answering no drops the workflow.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertNull(PartyPix.getPhotoWorkflow());

        app = shareStarted(photo).get();
        assertNull(clickUpload());
        // Answering yes starts the upload dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals(UploadDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Deleting the upload data forgets the sent photos, so the next click starts the dialog
        // directly.
        shadowOf(app).clickMenuItem(R.id.menu_delete_really_upload_data);
        assertNotNull(clickUpload());
    }
}
