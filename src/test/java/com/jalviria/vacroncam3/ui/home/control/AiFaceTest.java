package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;

/** AI face: a photo picked from the gallery is uploaded to the IP camera under a name. */
@RunWith(RobolectricTestRunner.class)
public class AiFaceTest {

    @After
    public void close() {
        DeviceRow.closeAll();
    }

    @Test
    public void aPickedPhotoIsUploadedToTheCameraUnderItsName() throws Exception {
        StandIns.startAll();
        Camera cam = CameraServers.ipCamera();
        // Later checks look only at uploads made after this count.
        int before = cam.uploads().size();
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("1", "Door cam", "1", "CAM-IP", "N", "", CameraServers.IP_CAMERA_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");

        DeviceRow.controlButton(a, R.string.control_ai).performClick();
        a.view_faceSelectType.findViewById(R.id.ll_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // receiveResult below replays this intent, so the request code it was started with is the
        // one the activity gets back.
        assertEquals(110, pick.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Each open of the picked URI gets a fresh stream over the JPEG file.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(read("stubs/media/cam_snap.jpg")));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // Runs the queued work so the naming panel exists before the test uses it.
        DeviceRow.idle();

        ((EditText) a.view_faceUploadImage.findViewById(R.id.et_face_name)).setText("Alice");
        a.view_faceUploadImage.findViewById(R.id.btn_face_save).performClick();

        // The upload runs off the main thread, so the wait polls for the success toast.
        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.upload_face_ok).equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A finished upload closes the naming panel.
        assertNull(a.view_faceUploadImage);
        List<Camera.Upload> sent = cam.uploads().subList(before, cam.uploads().size());
        assertEquals("FaceName", sent.get(0).field);
        assertEquals("Alice", new String(sent.get(0).data, StandardCharsets.UTF_8));
        assertEquals("FaceFile", sent.get(1).field);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file part holds the picked photo.
        assertEquals((byte) 0xFF, sent.get(1).data[0]);
        assertEquals((byte) 0xD8, sent.get(1).data[1]);
    }

    @Test
    public void aFaceWithoutANameIsNotUploaded() throws Exception {
        StandIns.startAll();
        Camera cam = CameraServers.ipCamera();
        int before = cam.uploads().size();
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("1", "Door cam", "1", "CAM-IP", "N", "", CameraServers.IP_CAMERA_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");
        DeviceRow.controlButton(a, R.string.control_ai).performClick();
        a.view_faceSelectType.findViewById(R.id.ll_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Uri photo = Uri.parse("content://media/external/images/media/8");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(read("stubs/media/cam_snap.jpg")));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        DeviceRow.idle();

        // Saves with the name field left empty.
        a.view_faceUploadImage.findViewById(R.id.btn_face_save).performClick();

        assertEquals(a.getString(R.string.ai_mas_name), ShadowToast.getTextOfLatestToast());
        assertEquals(before, cam.uploads().size());
    }

    /**
     * The path is relative to the working directory; a read failure becomes an AssertionError so
     * the supplier lambdas above, which cannot throw checked exceptions, can call this method.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
