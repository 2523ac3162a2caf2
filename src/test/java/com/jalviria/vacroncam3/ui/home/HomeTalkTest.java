package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import stubs.StandIns;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Full screen, listening and talking from a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTalkTest {

    @After
    public void close() {
        HomeStart.closeAll();
        ShadowAudioRecord.clearSource();
    }

    /** The phone's microphone hears a 440 Hz tone, 20 ms a block as a real one delivers it. */
    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample index kept across calls, so consecutive blocks continue one unbroken sine
            // wave.
            int t;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes 16-bit little-endian samples, low byte first; the i + 1 bound leaves a
                // trailing odd byte unwritten.
                for (int i = 0; i + 1 < sizeInBytes; i += 2, t++) {
                    // The divisor 8000.0 makes this an 8000 samples/s signal, and the amplitude
                    // 8000 stays well inside the short range.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                    audioData[offsetInBytes + i] = (byte) s;
                    audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
                }
                try {
                    // At 8000 samples/s and 2 bytes a sample, 16 bytes make one millisecond, so a
                    // 320-byte block (160 samples) sleeps 20 ms and reads are paced like live
                    // capture.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // An interrupted read reports that no bytes were read.
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * Logs into a cloud account whose only device is a GMS server, and returns once Home lists two
     * rows, one for each vehicle that HomeStart.fleet puts on that server.
     */
    private static TabbedActivity fleetAccount(String mail) {
        StandIns.startAll();
        HomeStart.fleet();
        CloudServer.addAccount(mail, "pw8", "Hal");
        CloudServer.addDevice(mail, HomeListTest.gmsServer("Depot"));
        LoginActivity login = HomeStart.login();
        // Granted before login, so the talk buttons find the permission already held.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TabbedActivity tabbed = HomeStart.account(login, mail, "pw8");
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        return tabbed;
    }

    /**
     * The second row's full-screen button must show that row in landscape, and Back must close
     * only the full view, not the activity.
     */
    @Test
    public void fullScreenShowsTheRowInLandscapeAndBackReturnsToTheList() {
        LoginActivity login = HomeStart.login();
        AccountManagementUtil.saveGuestDeviceList(login, "[" + HomeStart.dkDvr("1", "Gate") + "," + HomeStart.dkDvr("2", "Yard") + "]");
        TabbedActivity tabbed = HomeStart.guest(login);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        View full = tabbed.findViewById(R.id.rl_full);

        list.getChildAt(1).findViewById(R.id.ib_bar_full).performClick();

        assertTrue(HomeStart.waitFor(() -> full.getVisibility() == View.VISIBLE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tabbed.getRequestedOrientation());
        assertEquals("Yard", ((TextView) tabbed.findViewById(R.id.tv_Name_Full)).getText().toString());
        // a DK DVR by IP has sound to listen to but no talk
        assertTrue(tabbed.findViewById(R.id.ib_bar_audio_full).isEnabled());
        assertEquals(false, tabbed.findViewById(R.id.ib_bar_voice_full).isEnabled());

        // A real Back press is a key down followed by a key up, so both are sent.
        tabbed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tabbed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(View.GONE, full.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tabbed.getRequestedOrientation());
        // The full view took the Back press, so the tabs stay open.
        assertEquals(false, tabbed.isFinishing());
    }

    @Test
    public void listeningToAVehicleOpensItsSoundStream() {
        TabbedActivity tabbed = fleetAccount("ida@fleet.example");
        // Streams opened earlier are skipped by searching only from this size onwards.
        int before = GmsServer.liveStreams().size();
        HomeStart.list(tabbed).getChildAt(0).findViewById(R.id.ib_bar_full).performClick();
        assertTrue(HomeStart.waitFor(() -> tabbed.findViewById(R.id.rl_full).getVisibility() == View.VISIBLE));

        tabbed.findViewById(R.id.ib_bar_audio_full).performClick();

        // Row 0 is vehicle V001, so its first channel's audio stream must be among the new
        // streams.
        assertTrue(HomeStart.waitFor(() -> GmsServer.liveStreams().subList(before, GmsServer.liveStreams().size()).contains("V001 ch1 audio")));
    }

    @Test
    public void talkFromAVehicleRowReachesTheVehicle() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: talkGK encodes G.726 with FFmpeg (README, Machines)
        microphone();
        TabbedActivity tabbed = fleetAccount("joe@fleet.example");
        // Only bytes that arrive after this count show that the tap started talking.
        int before = GmsServer.talkAudio("V001").length;
        View row = HomeStart.list(tabbed).getChildAt(0);

        row.findViewById(R.id.ib_bar_voice).performClick();

        // The talking status shows as soon as the button is tapped, before any audio arrives.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_voice_status_video).getVisibility());
        assertTrue(HomeStart.waitFor(() -> GmsServer.talkAudio("V001").length > before));
    }

    @Test
    public void talkFromAP2PRowGoesThroughTheRelay() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: talkGK encodes G.726 with FFmpeg (README, Machines)
        microphone();
        StandIns.startAll();
        Device dvr = FleetServer.addDevice("VXCAR0005", "admin", "admin", 4);
        LoginActivity login = HomeStart.login();
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AccountManagementUtil.saveGuestDeviceList(login, "[" + HomeStart.dkDvr("1", "Gate") + ","
                + HomeStart.p2pCarDvr("2", "Van", "VXCAR0005") + "]");
        TabbedActivity tabbed = HomeStart.guest(login);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));

        list.getChildAt(1).findViewById(R.id.ib_bar_voice).performClick();

        assertTrue(HomeStart.waitFor(() -> dvr.talk.size() > 0));
        // The device log is the failure message, so a missing step shows what the device did
        // receive.
        assertTrue(dvr.log.toString(), dvr.log.containsAll(Arrays.asList("0x1E", "relay talk")));
    }
}
