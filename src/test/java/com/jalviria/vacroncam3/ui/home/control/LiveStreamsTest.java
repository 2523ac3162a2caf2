package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.AV_CtrlList;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** The live streams each device type opens, as the device (stand-in) sees them. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamsTest {

    @After
    public void close() {
        DeviceRow.closeAll();
    }

    @Test
    public void p2pNvrGetsThePagesChannelMaskAndSendsVideo() {
        Device nvr = p2p("NVRP2P1601", 16);
        DeviceControlActivity a = DeviceRow.open(row(nvr), "ann@example.com", "secret1");
        if (a == null) return;

        assertTrue(nvr.log.toString(), DeviceRow.waitFor(() -> nvr.log.contains("p2p2") && nvr.sent.get() > 0, 20000));
        assertTrue(nvr.log.toString(), nvr.log.indexOf("0x1C") < nvr.log.indexOf("p2p1"));

        a.findViewById(R.id.ib_next).performClick();
        assertTrue(nvr.log.toString(), DeviceRow.waitFor(() -> nvr.log.contains("p2p3 V:00001111 A:"), 20000));

        // a frame the decoder refuses (a P slice of a picture parameter set never sent): the frames after it still show
        AV_CtrlList decoder = a.m_videoThread_P2P.ctrlList.values().iterator().next();
        MyVideoView tile = DeviceRow.tiles(a)[decoder.getmViewIdx() - 1];
        byte[] refused = {0, 0, 0, 1, 0x41, (byte) 0x98, (byte) 0xD0, 0, 0, 0, 0, 0};
        decoder.setFreamDate(refused, refused.length, new String[3]);
        List<Drawable> shown = new ArrayList<>();
        assertTrue(DeviceRow.waitFor(() -> {
            if (!shown.contains(tile.ivWindow.getDrawable())) shown.add(tile.ivWindow.getDrawable());
            return shown.size() > 10;
        }, 10000));
    }

    @Test
    public void p2pNvrTheCameraCannotReachDirectlyPlaysThroughTheRelay() {
        Device nvr = p2p("NVRP2P0402", 4);
        nvr.noDirect = true;
        if (DeviceRow.open(row(nvr), "ann@example.com", "secret1") == null) return;

        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("0x1E") && nvr.log.contains("relay live 0")
                && nvr.log.contains("relay live 3"), 30000));
    }

    @Test
    public void wifiDvrStreamsEachChannel() {
        Camera dvr = CameraServers.wifiDvr();
        int before = dvr.liveStreams().size();
        DeviceRow.open(DeviceRow.wifiDvr(dvr), "", "");
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: the stream thread sets up its decoder first (README, Machines)

        assertTrue(DeviceRow.waitFor(() -> dvr.liveStreams().subList(before, dvr.liveStreams().size())
                .containsAll(Arrays.asList("/videocif0.m4v", "/videocif1.m4v")), 20000));
        // its two channels fill half of the four views; no stream is asked for past them
        DeviceRow.waitFor(() -> false, 2000);
        assertFalse(dvr.liveStreams().subList(before, dvr.liveStreams().size()).contains("/videocif2.m4v"));
    }

    @Test
    public void dkDvrByAddressStreamsThePagesChannels() {
        StandIns.startAll();
        Camera dk = CameraServers.dkDvr();
        int before = dk.liveStreams().size();
        DeviceRow.open(DeviceRow.listed("6", "Gate DVR", "4", "DK-IP", "N", "", CameraServers.DK_DVR_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: the stream thread sets up its decoder first (README, Machines)

        assertTrue(DeviceRow.waitFor(() -> dk.liveStreams().subList(before, dk.liveStreams().size()).containsAll(
                Arrays.asList("/videocif0.m4v", "/videocif1.m4v", "/videocif2.m4v", "/videocif3.m4v")), 20000));
    }

    @Test
    public void ipCameraStreamsInASingleView() {
        StandIns.startAll();
        Camera cam = CameraServers.ipCamera();
        int before = cam.liveStreams().size();
        // the phone's hardware decoder: its input buffers hold a frame, not the thread's whole frame buffer
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> decoded.incrementAndGet()));
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("1", "Door cam", "1", "CAM-IP", "N", "", CameraServers.IP_CAMERA_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");

        assertTrue(DeviceRow.waitFor(() -> cam.liveStreams().size() > before, 20000));
        assertEquals(1, DeviceRow.tilesShown(a));
        assertTrue(DeviceRow.waitFor(() -> decoded.get() > 0, 20000));
    }

    @Test
    public void gmsVehicleStreamsItsChannelsThroughTheServersRelay() {
        StandIns.startAll();
        int before = GmsServer.liveStreams().size();
        DeviceRow.open(DeviceRow.gmsVehicle("V001"), "ann@example.com", "secret1");
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: the stream thread sets up its decoder first (README, Machines)

        assertTrue(DeviceRow.waitFor(() -> GmsServer.liveStreams().subList(before, GmsServer.liveStreams().size())
                .containsAll(Arrays.asList("V001 ch1", "V001 ch2", "V001 ch3", "V001 ch4")), 30000));
    }

    static Device p2p(String uid, int channels) {
        StandIns.startAll();
        return FleetServer.addDevice(uid, "admin", "pw123", channels);
    }

    static DeviceManagement row(Device d) {
        return DeviceRow.listed("2", "Yard NVR", String.valueOf(d.channels), d.uid + "-SN", "Y", d.uid, "", "80");
    }
}
