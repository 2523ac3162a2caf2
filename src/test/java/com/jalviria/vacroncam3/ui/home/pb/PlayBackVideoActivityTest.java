package com.jalviria.vacroncam3.ui.home.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import stubs.StandIns;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Job 3: playing a recording (play/pause, seek, next segment, audio, full screen). */
@RunWith(RobolectricTestRunner.class)
public class PlayBackVideoActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.startAll();
        Pb.deviceDecoders();
    }

    @After
    public void tearDown() {
        Pb.closeAll();
    }

    /**
     * Counts exact matches of entry in the device log while holding the list's own lock, so the
     * count is not taken while another holder of that lock is changing the list.
     */
    private static int count(Device d, String entry) {
        synchronized (d.log) {
            return Collections.frequency(d.log, entry);
        }
    }

    /**
     * The label reads "current/end", for example "10:30:00/10:40:00", and the assertions match on
     * that form.
     */
    private static String shown(PlayBackVideoActivity video) {
        return ((TextView) video.findViewById(R.id.tvTotalTime)).getText().toString();
    }

    /** Drags the seek bar to progress % of the record and lets go. */
    private static void seek(PlayBackVideoActivity video, int progress) {
        // Calls the listener's start and stop around setProgress the way a finger drag does.
        // setProgress alone never calls onStopTrackingTouch, so the activity would not learn where
        // the drag ended.
        SeekBar seek = video.findViewById(R.id.seekBar1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        seek.setProgress(progress);
        drag.onStopTrackingTouch(seek);
    }

    @Test
    public void p2pSegmentPlaysPausesSeeksGoesToTheNextAndFullScreen() {
        if (!Pb.FFMPEG) return; // GetVideoThread_P2P sets up FFmpeg when it is built (no natives here: README, Machines)
        Device nvr = FleetServer.addDevice("PBV-P2P-1", "admin", "pw", 4);
        LocalDate today = LocalDate.now();
        // Two recordings in hour 10, 10:12–10:20 and 10:30–10:40, give the segment grid the two
        // entries used below.
        nvr.addRecording(Pb.phoneTime(today, 10, 12), Pb.phoneTime(today, 10, 20), 1);
        nvr.addRecording(Pb.phoneTime(today, 10, 30), Pb.phoneTime(today, 10, 40), 0);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBV-P2P-1"), false));
        PlayBackHourListActivity hours = Pb.openHour(query, "10:00");
        PlayBackVideoActivity video = Pb.openSegment(hours, "10:12:00");

        // play: the camera streams; pause: the stream is stopped at the fleet server
        assertTrue(Pb.waitFor(15000, () -> nvr.log.contains("p2p2")));
        // The button toggles: the first tap pauses and the second resumes, after which the 0x1C
        // entry must appear exactly twice.
        video.findViewById(R.id.ib_play).performClick();
        assertTrue(Pb.waitFor(5000, () -> nvr.log.contains("0x1D")));
        video.findViewById(R.id.ib_play).performClick();
        assertTrue(Pb.waitFor(15000, () -> count(nvr, "0x1C") == 2));

        // seek to the middle: a new stream from 10:16
        seek(video, 50);
        // The segment lasts 8 minutes, so 50 % is 4 minutes in: 10:12 + 4 min = 10:16. The log
        // must then hold the 0x1C entry 3 times.
        assertTrue(Pb.waitFor(15000, () -> count(nvr, "0x1C") == 3));
        assertTrue(Pb.waitFor(15000, () -> shown(video).startsWith("10:16")));

        // the next segment
        GridView segments = video.findViewById(R.id.gv_list);
        // Position 1 is the second segment, 10:30–10:40. Its label is asserted right away without
        // waiting, so the click itself must set it.
        segments.performItemClick(segments.getChildAt(1), 1, 1);
        assertEquals("10:30:00/10:40:00", shown(video));
        assertTrue(Pb.waitFor(15000, () -> count(nvr, "0x1C") == 4));

        // full screen and back
        video.findViewById(R.id.ib_full).performClick();
        // The full-screen tap only requests landscape. Pb.turn then applies the landscape
        // configuration, and only after that do the full-screen bar and the hidden data panel
        // show.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        Pb.turn(video, "land");
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_video_bar_full).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.ll_data).getVisibility());
        video.findViewById(R.id.ib_full_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
    }

    @Test
    public void p2pSegmentPlayedToItsEndStopsThere() {
        if (!Pb.FFMPEG) return; // GetVideoThread_P2P sets up FFmpeg when it is built (no natives here: README, Machines)
        Device nvr = FleetServer.addDevice("PBV-P2P-2", "admin", "pw", 4);
        // the hour list ends the segment at 12:00:00, the recording goes on
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 12, 0) - 3, Pb.phoneTime(LocalDate.now(), 12, 0) + 5, 0);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBV-P2P-2"), false));
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "11:00"), "11:59:57");

        // Playback must stop at the segment end, shown as 12:00:00 of 12:00:00 with the bar at
        // 100, and must not run into the 5 s beyond it.
        assertTrue(Pb.waitFor(30000, () -> shown(video).equals("12:00:00/12:00:00")));
        assertEquals(100, ((SeekBar) video.findViewById(R.id.seekBar1)).getProgress());
        assertTrue(Pb.waitFor(5000, () -> nvr.log.contains("0x1D")));
    }

    @Test
    public void p2pSegmentAsksTheCameraForTheChannelsAudio() {
        Device nvr = FleetServer.addDevice("PBV-P2P-4", "admin", "pw", 4);
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 8, 0), Pb.phoneTime(LocalDate.now(), 8, 10), 0);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBV-P2P-4"), false));
        PlayBackHourListActivity hours = Pb.openHour(query, "08:00");
        // The guard comes after the hour list opens, so the query and hour-list steps still run
        // without FFmpeg.
        if (!Pb.FFMPEG) return; // GetVideoThread_P2P sets up FFmpeg when it is built (no natives here: README, Machines)
        PlayBackVideoActivity video = Pb.openSegment(hours, "08:00:00");
        assertTrue(Pb.waitFor(15000, () -> nvr.log.contains("p2p2") && nvr.sent.get() > 0));

        video.findViewById(R.id.ib_audio).performClick();

        // The expected line must be in the log exactly as written, and the whole log is the
        // failure message.
        assertTrue(nvr.log.toString(), Pb.waitFor(15000, () -> nvr.log.contains("p2p3 V:null A:1" + "0".repeat(63))));
    }

    @Test
    public void p2pSegmentTheCameraCannotReachPlaysThroughTheRelay() {
        Device nvr = FleetServer.addDevice("PBV-P2P-3", "admin", "pw", 4);
        nvr.noDirect = true;
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 9, 0), Pb.phoneTime(LocalDate.now(), 9, 10), 0);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBV-P2P-3"), false));
        PlayBackHourListActivity hours = Pb.openHour(query, "09:00");
        if (!Pb.FFMPEG) return; // GetVideoThread_P2P sets up FFmpeg when it is built (no natives here: README, Machines)
        PlayBackVideoActivity video = Pb.openSegment(hours, "09:00:00");

        assertTrue(nvr.log.toString(), Pb.waitFor(30000, () -> nvr.log.contains("relay playback " + Pb.phoneTime(LocalDate.now(), 9, 0))));
        // The pattern 09:00:0[1-9] needs the clock to be 1 to 9 s past the start, so the segment
        // is actually playing and not only opened.
        assertTrue(Pb.waitFor(15000, () -> shown(video).matches("09:00:0[1-9]/09:10:00")));
    }

    /** The map of the video screen's GPS panel (type 8). */
    static GoogleMap map(PlayBackVideoActivity video) {
        // A one-element array lets the callback lambda store the map. Pb.idle(10) gives the looper
        // time to run it, and if the callback has not run, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) video.findViewById(R.id.map_gps)).getMapAsync(m -> map[0] = m);
        Pb.idle(10);
        return map[0];
    }

    private static boolean markerAt(GoogleMap map, double lat, double lng) {
        // Iterates a copy of the marker list. A marker matches when both axes are within 1e-4
        // degrees, so 24.33315 matches 24.3331 but 24.3333 does not.
        for (Marker m : new ArrayList<>(map.getMarkers()))
            if (Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lng) < 1e-4) return true;
        return false;
    }

    @Test
    public void wifiDvrSegmentPlaysFromTheDvrsPlaybackStream() {
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(LocalDate.now(), 4, 40), Pb.cameraTime(LocalDate.now(), 4, 45), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));
        PlayBackHourListActivity hours = Pb.openHour(query, "04:00");
        PlayBackVideoActivity video = Pb.openSegment(hours, "04:40:00");

        assertTrue(Pb.waitFor(15000, () -> shown(video).matches("04:40:0[1-9]/04:45:00")));
    }

    @Test
    public void ipCameraSegmentPlaysFromTheCamerasPlaybackStream() {
        CameraServers.ipCamera().addRecord(0, Pb.cameraTime(LocalDate.now(), 6, 10), Pb.cameraTime(LocalDate.now(), 6, 15), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.ipCamera(), false));
        query.findViewById(R.id.btn_ch).performClick();
        query.findViewById(R.id.btn_confirm).performClick();
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "06:00"), "06:10:00");
        // This guard follows openSegment, so the video screen opens even without FFmpeg.
        if (!Pb.FFMPEG) return; // its decoder (FFmpeg) is set up before the stream is asked for (no natives here: README, Machines)

        assertTrue(Pb.waitFor(15000, () -> shown(video).matches("06:10:0[1-9]/06:15:00")));
        // seek to the middle: a new stream from 06:12:30
        seek(video, 50);
        assertTrue(Pb.waitFor(15000, () -> shown(video).startsWith("06:12:3")));
        // sound on: the playing stream's audio parts are played
        video.findViewById(R.id.ib_audio).performClick();
        assertTrue(video.m_videoThread_Wifi.getAudio());
    }

    @Test
    public void gmsCloudSegmentShowsTheVehiclesPositionOnTheMap() {
        TimeZone host = TimeZone.getDefault();
        // The default zone is replaced for this test and restored in finally, so later tests in
        // the same JVM keep the host's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the phone's zone; the vehicle's is +8 h
        try {
            LocalDate today = LocalDate.now();
            // Times are given in vehicle time, and the hour 01:00 and the segment 01:40:00 are
            // opened by those same times although the phone is at UTC.
            GmsServer.addRecording("V001", 1, Pb.vehicleTime(today, 1, 40), Pb.vehicleTime(today, 1, 45));
            GmsServer.addGps("V001", Pb.vehicleTime(today, 1, 41), 24.3331, 120.5551, 30, 45);
            PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), false));
            PlayBackHourListActivity hours = Pb.openHour(query, "01:00");
            PlayBackVideoActivity video = Pb.openSegment(hours, "01:40:00");

            GoogleMap map = map(video);
            assertTrue(Pb.waitFor(15000, () -> markerAt(map, 24.3331, 120.5551)));
            // The clock is checked only with FFmpeg: it may be any 01:4x:xx except the start,
            // against an end shown as 01:44:59.
            if (Pb.FFMPEG) assertTrue(Pb.waitFor(15000, () -> shown(video).matches("01:4\\d:\\d\\d/01:44:59") && !shown(video).startsWith("01:40:00")));
        } finally {
            TimeZone.setDefault(host);
        }
    }

    @Test
    public void gmsSdCardSegmentPlaysOverTheWebsocketWithTheVehiclesPosition() {
        LocalDate today = LocalDate.now();
        GmsServer.addRecording("V001", 1, Pb.phoneTime(today, 0, 40), Pb.phoneTime(today, 0, 50));
        GmsServer.addGps("V001", Pb.phoneTime(today, 0, 39), 24.4441, 120.4441, 25, 270);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), true));
        // main stream: hardware decoding of the SD card's recording
        query.findViewById(R.id.btn_streamtype).performClick();
        // The picker's change from 0 to 1 goes through its listener as a user's scroll would,
        // because setValue does not call the listener.
        NumberPicker type = query.findViewById(R.id.np_select_ch);
        shadowOf(type).getOnValueChangeListener().onValueChange(type, 0, 1);
        query.findViewById(R.id.btn_confirm).performClick();
        PlayBackHourListActivity hours = Pb.openHour(query, "00:00");
        PlayBackVideoActivity video = Pb.openSegment(hours, "00:40:00");

        assertTrue(Pb.waitFor(15000, () -> shown(video).matches("00:40:0[1-9]/00:50:00")));
        GoogleMap map = map(video);
        assertTrue(Pb.waitFor(15000, () -> markerAt(map, 24.4441, 120.4441)));

        // the next fix the thread hands over does not hold up the screen
        long start = System.nanoTime();
        // Message what 3 carries a float array with a position about 0.001 degrees off the first
        // fix. Handling it on the test thread must take under 200 ms (200_000_000 ns).
        video.MsgSDCardHandler.handleMessage(Message.obtain(video.MsgSDCardHandler, 3, new float[]{24.4451f, 120.4451f, 90f}));
        assertTrue(System.nanoTime() - start < 200_000_000L);
    }
}
