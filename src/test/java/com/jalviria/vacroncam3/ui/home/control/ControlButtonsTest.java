package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackQueryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.camera.Camera;
import stubs.camera.CameraServers;

/** The playback, SD-card, GPS, recordings and images buttons open their screens with the device. */
@RunWith(RobolectricTestRunner.class)
public class ControlButtonsTest {
    /**
     * Set only by the Wi-Fi test; left null otherwise, so the teardown skips the model reset.
     */
    private Camera dvr;

    @After
    public void close() {
        DeviceRow.closeAll();
        // Restores model E65, which wifiDvr maps to Wi-Fi type 2, so later tests see the DVR as
        // before.
        if (dvr != null) dvr.setInfo("model", "E65");
    }

    @Test
    public void cloudAndSdButtonsOfAVehicleOpenTheQueryScreen() {
        // Vehicle V001 gets the serial GMS-1_V001 and a four-character channel mask, so four
        // channels.
        DeviceControlActivity a = DeviceRow.open(DeviceRow.gmsVehicle("V001"), "ann@example.com", "secret1");

        DeviceRow.controlButton(a, R.string.control_cloud).performClick();
        Intent cloud = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayBackQueryActivity.class.getName(), cloud.getComponent().getClassName());
        // The cloud button passes the full serial; the default of true makes a missing IS_SDCard
        // extra fail the next check.
        assertEquals("GMS-1_V001", ((DeviceManagement) cloud.getSerializableExtra("DeviceManagement")).getSerial_NO());
        assertFalse(cloud.getBooleanExtra("IS_SDCard", true));

        DeviceRow.controlButton(a, R.string.control_sd).performClick();
        Intent sd = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayBackQueryActivity.class.getName(), sd.getComponent().getClassName());
        assertEquals("V001", ((DeviceManagement) sd.getSerializableExtra("DeviceManagement")).getDeviceid());
        // The SD button's device must still carry the device id; the default of false here makes a
        // missing extra fail.
        assertTrue(sd.getBooleanExtra("IS_SDCard", false));
        // the live streams stopped for the playback screen
        for (Object t : a.m_VideoThread_IP_Ary) assertNull(t);
    }

    @Test
    public void gpsButtonOfACarDvrOpensTheTrackScreen() {
        // A type 10 row that has a UID but IS_P2P "N", so opening it never needs the FFmpeg
        // natives.
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("10", "Truck", "2", "CAR-1", "N", "CARP2P0001", "127.0.0.19", "80"), "ann@example.com", "secret1");

        DeviceRow.controlButton(a, R.string.control_gps).performClick();

        Intent gps = shadowOf(a).getNextStartedActivity();
        assertEquals(GPSActivity.class.getName(), gps.getComponent().getClassName());
        assertEquals("CARP2P0001", ((DeviceManagement) gps.getSerializableExtra("DeviceManagement")).getUid());
        // Masks the flags so that only the no-animation bit is compared.
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, gps.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    @Test
    public void recordingsAndImagesButtonsOpenTheSdCardScreen() {
        dvr = CameraServers.wifiDvr();
        // Model bs030 is what wifiDvr maps to Wi-Fi type 1.
        dvr.setInfo("model", "bs030");
        // Empty, not null, credentials, so the screen opens as a signed-in user and not as a
        // guest.
        DeviceControlActivity a = DeviceRow.open(DeviceRow.wifiDvr(dvr), "", "");

        DeviceRow.controlButton(a, R.string.control_recodeing).performClick();
        Intent videos = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaySDCardActivity.class.getName(), videos.getComponent().getClassName());
        // Recordings open with PLAY_TYPE 2 and images with 1; the default of 0 makes a missing
        // extra fail.
        assertEquals(2, videos.getIntExtra("PLAY_TYPE", 0));
        assertEquals("127.0.0.5", ((DeviceManagement) videos.getSerializableExtra("DeviceManagement")).getIp());

        DeviceRow.controlButton(a, R.string.control_image).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("PLAY_TYPE", 0));
    }
}
