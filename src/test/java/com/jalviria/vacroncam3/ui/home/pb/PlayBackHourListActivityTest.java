/*
 * Checks, for each kind of device, that tapping an hour on the query screen opens the hour list
 * and that the list shows the seeded recording by its start time. Each test seeds one recording on
 * a device server, starts the query screen through Pb and opens the hour with Pb.openHour, which
 * waits for that hour on the query grid before tapping it.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import stubs.StandIns;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Job 2: the recordings of one hour, opened from a tapped hour of the playback screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackHourListActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        Pb.closeAll();
    }

    private static boolean lists(PlayBackHourListActivity hours, String start) {
        // Polls up to 20 s because the hour list fills its grid after it opens; labels are start
        // times as HH:mm:ss.
        return Pb.waitFor(20000, () -> Pb.labels((GridView) hours.findViewById(R.id.gv_list)).contains(start));
    }

    @Test
    public void p2pHourListsItsRecordingsFromThePlaybackList() {
        Device nvr = FleetServer.addDevice("PBH-P2P-1", "admin", "pw", 4);
        // Eight minutes from 10:12 on the phone's clock, with 1 as the last argument.
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 10, 12), Pb.phoneTime(LocalDate.now(), 10, 20), 1);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBH-P2P-1"), false));

        PlayBackHourListActivity hours = Pb.openHour(query, "10:00");

        assertTrue(lists(hours, "10:12:00"));
        // Besides the label, the NVR's own log must hold "0x1F", so the test fails if the list
        // came without that exchange with the device.
        assertTrue(nvr.log.contains("0x1F"));
    }

    @Test
    public void ipCameraHourListsItsRecordingsFromTheCamera() {
        CameraServers.ipCamera().addRecord(0, Pb.cameraTime(LocalDate.now(), 9, 20), Pb.cameraTime(LocalDate.now(), 9, 25), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.ipCamera(), false));
        // The channel button, then confirm with nothing changed, before the hour is opened.
        query.findViewById(R.id.btn_ch).performClick();
        query.findViewById(R.id.btn_confirm).performClick();

        PlayBackHourListActivity hours = Pb.openHour(query, "09:00");

        assertTrue(lists(hours, "09:20:00"));
    }

    @Test
    public void wifiDvrHourListsItsRecordings() {
        // A record on channel 1 at 05:40 on the camera's clock; the grid shows it under 05:00.
        CameraServers.wifiDvr().addRecord(1, Pb.cameraTime(LocalDate.now(), 5, 40), Pb.cameraTime(LocalDate.now(), 5, 45), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));

        PlayBackHourListActivity hours = Pb.openHour(query, "05:00");

        assertTrue(lists(hours, "05:40:00"));
    }

    @Test
    public void gmsHourListsTheCloudRecordingsOfTheHour() {
        // Cloud recordings are seeded on the vehicle's clock, SD card ones on the phone's clock.
        GmsServer.addRecording("V001", 2, Pb.vehicleTime(LocalDate.now(), 1, 10), Pb.vehicleTime(LocalDate.now(), 1, 15));
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), false));

        PlayBackHourListActivity hours = Pb.openHour(query, "01:00");

        assertTrue(lists(hours, "01:10:00"));
    }

    @Test
    public void gmsSdCardHourListsTheRecordingsTheQueryFound() {
        GmsServer.addRecording("V001", 1, Pb.phoneTime(LocalDate.now(), 0, 20), Pb.phoneTime(LocalDate.now(), 0, 30));
        // IS_SDCard true takes the query down the vehicle's SD card path rather than the cloud
        // one.
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), true));

        PlayBackHourListActivity hours = Pb.openHour(query, "00:00");

        assertTrue(lists(hours, "00:20:00"));
    }
}
