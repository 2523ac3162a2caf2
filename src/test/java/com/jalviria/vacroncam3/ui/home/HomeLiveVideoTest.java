package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** The first row of the list plays live video, for each kind of device a row starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeLiveVideoTest {

    @Before
    public void decoderAndStandIns() {
        StandIns.startAll();
    }

    @After
    public void close() {
        HomeStart.closeAll();
    }

    private static TabbedActivity guestWith(String device) {
        LoginActivity login = HomeStart.login();
        AccountManagementUtil.saveGuestDeviceList(login, "[" + device + "]");
        return HomeStart.guest(login);
    }

    /** The live streams the camera was asked for since `from`. */
    private static List<String> streamsSince(Camera camera, int from) {
        List<String> all = camera.liveStreams();
        return all.subList(from, all.size());
    }

    @Test
    public void p2pRowStreamsFromTheCameraOverUdp() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Device dvr = FleetServer.addDevice("VXCAR0003", "admin", "admin", 4);

        guestWith(HomeStart.p2pCarDvr("1", "Van", "VXCAR0003"));

        assertTrue(HomeStart.waitFor(() -> dvr.log.contains("p2p2") && dvr.sent.get() > 0));
        assertTrue(dvr.log.toString(), dvr.log.containsAll(Arrays.asList("0x1C", "p2p1", "p2p2")));
    }

    @Test
    public void p2pRowTurnsToTheRelayWhenTheCameraIsOutOfReach() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Device dvr = FleetServer.addDevice("VXCAR0004", "admin", "admin", 4);
        dvr.noDirect = true;

        guestWith(HomeStart.p2pCarDvr("1", "Truck", "VXCAR0004"));

        assertTrue(HomeStart.waitFor(() -> dvr.log.contains("relay live 0") && dvr.sent.get() > 0));
        assertTrue(dvr.log.toString(), dvr.log.containsAll(Arrays.asList("0x1C", "0x1D", "0x1E")));
        assertFalse(dvr.log.contains("p2p2"));
    }


    @Test
    public void ipCameraRowReadsItsSubStream() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Camera camera = CameraServers.ipCamera();
        int before = camera.liveStreams().size();

        guestWith(HomeStart.device("1", "Hall", "1", CameraServers.IP_CAMERA_IP, "80", "N", ""));

        assertTrue(HomeStart.waitFor(() -> streamsSince(camera, before).contains("/ipcam/avccif.m4v")));
    }

    @Test
    public void dkDvrRowReadsChannelOne() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Camera dvr = CameraServers.dkDvr();
        int before = dvr.liveStreams().size();

        TabbedActivity tabbed = guestWith(HomeStart.device("1", "Shop", "6", CameraServers.DK_DVR_IP, "80", "N", ""));

        assertTrue(HomeStart.waitFor(() -> streamsSince(dvr, before).contains("/videocif0.m4v")));
        // the first frame shown is kept as the row's preview
        File preview = new File(tabbed.getExternalCacheDir() + "/Vacron/videoimage/guest/1.jpg");
        assertTrue(HomeStart.waitFor(() -> preview.length() > 0));
    }

    @Test
    public void wifiDvrRowReadsTheDvrOfTheHotspot() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Camera dvr = CameraServers.wifiDvr();
        int before = dvr.liveStreams().size();
        LoginActivity login = HomeStart.login();
        CameraServers.joinWiFiDvr(login);

        HomeStart.wifi(login);

        assertTrue(HomeStart.waitFor(() -> streamsSince(dvr, before).contains("/videocif0.m4v")));
    }

    @Test
    public void gmsVehicleRowReadsChannelOneThroughTheRelay() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        HomeStart.fleet();
        int before = GmsServer.liveStreams().size();
        CloudServer.addAccount("gus@fleet.example", "pw7", "Gus");
        CloudServer.addDevice("gus@fleet.example", HomeListTest.gmsServer("Depot"));
        LoginActivity login = HomeStart.login();

        HomeStart.account(login, "gus@fleet.example", "pw7");

        assertTrue(HomeStart.waitFor(() -> GmsServer.liveStreams().subList(before, GmsServer.liveStreams().size()).contains("V001 ch1")));
    }

    @Test
    public void channelButtonsStepThroughTheChannelsAndDropTheOldPreview() throws Exception {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: each stream thread opens its decoder first (README, Machines)
        Camera dvr = CameraServers.dkDvr();
        TabbedActivity tabbed = guestWith(HomeStart.device("1", "Shop", "6", CameraServers.DK_DVR_IP, "80", "N", ""));
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        TextView channel = row.findViewById(R.id.tv_PlayCH);
        assertEquals("1", channel.getText().toString());
        // the preview the row keeps of what it showed last
        File preview = new File(tabbed.getExternalCacheDir() + "/Vacron/videoimage/guest/1.jpg");

        int before = dvr.liveStreams().size();
        preview.getParentFile().mkdirs();
        assertTrue(preview.createNewFile());
        row.findViewById(R.id.ib_bar_right).performClick();
        assertEquals("2", channel.getText().toString());
        assertFalse(preview.exists());
        assertTrue(HomeStart.waitFor(() -> streamsSince(dvr, before).contains("/videocif1.m4v")));

        int before2 = dvr.liveStreams().size();
        preview.createNewFile(); // unless channel 2's first frame is kept already
        row.findViewById(R.id.ib_bar_left).performClick();
        row.findViewById(R.id.ib_bar_left).performClick();
        assertEquals("4", channel.getText().toString());
        assertFalse(preview.exists());
        assertTrue(HomeStart.waitFor(() -> streamsSince(dvr, before2).contains("/videocif3.m4v")));
    }
}
