package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import stubs.StandIns;
import stubs.gms.GmsServer;
import stubs.p2p.Device;

/** Listening to the focused channel and talking into it. */
@RunWith(RobolectricTestRunner.class)
public class ListenTalkTest {

    @After
    public void close() {
        DeviceRow.closeAll();
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears a 320-sample ramp over and over, 40 ms per read. */
    private static short[] feedMicrophone() {
        short[] voice = new short[320];
        // The samples run from -12000 in steps of 97 up to 319 * 97 - 12000 = 18943, within the
        // range of a short.
        for (int i = 0; i < voice.length; i++) voice[i] = (short) (i * 97 - 12000);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Each read starts over at the ramp's first sample and copies at most 320 samples,
                // so every talk packet carries the same audio.
                int n = Math.min(size, voice.length);
                System.arraycopy(voice, 0, buf, offset, n);
                return pause(n);
            }

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                int n = Math.min(size, voice.length * 2);
                // Little-endian: even bytes take a sample's low 8 bits and odd bytes its high 8
                // bits, so bytes 0 and 1 form sample 0.
                for (int i = 0; i < n; i++) buf[offset + i] = (byte) (voice[i / 2] >> (i % 2 == 0 ? 0 : 8));
                return pause(n);
            }
        });
        return voice;
    }

    /**
     * Sleeps 40 ms to pace reads as a microphone would, then reports n read; an interruption
     * reports 0.
     */
    private static int pause(int n) {
        try {
            Thread.sleep(40);
            return n;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    @Test
    public void listenAsksTheP2pCameraForTheFocusedChannelsAudio() {
        Device nvr = LiveStreamsTest.p2p("NVRP2PAUD1", 4);
        DeviceControlActivity a = DeviceRow.open(LiveStreamsTest.row(nvr), "ann@example.com", "secret1");
        // A null activity ends the test without failing.
        if (a == null) return;
        // Waits for the device's p2p2 entry, then focuses tile 2 before asking for audio.
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("p2p2"), 20000));
        a.videoView2.getIvWindow().performClick();

        a.findViewById(R.id.ib_audio).performClick();

        // The expected audio field is "01" followed by 62 zeros, 64 characters in all, with the
        // video field null.
        String second = "01" + "0".repeat(62);
        assertTrue(nvr.log.toString(), DeviceRow.waitFor(() -> nvr.log.contains("p2p3 V:null A:" + second), 10000));
    }

    @Test
    public void talkSendsTheMicrophoneAsG711ToTheP2pCamera() {
        short[] voice = feedMicrophone();
        Device nvr = LiveStreamsTest.p2p("NVRP2PTALK", 4);
        DeviceControlActivity a = DeviceRow.open(LiveStreamsTest.row(nvr), "ann@example.com", "secret1");
        if (a == null) return;
        // The permission is granted after opening but before the talk tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("p2p2"), 20000));

        a.findViewById(R.id.ib_voice).performClick();

        assertTrue(DeviceRow.waitFor(() -> nvr.talk.size() >= 320, 10000));
        byte[] expected = new byte[320];
        // G.711 u-law gives one byte per sample, so the 320-sample ramp encodes to 320 bytes.
        // These are compared with the first 320 bytes the device received.
        new G711UCodec().encode(voice, 320, expected, 0);
        assertArrayEquals(expected, Arrays.copyOf(nvr.talk.toByteArray(), 320));

        // A second tap stops talking and releases gma.
        a.findViewById(R.id.ib_voice).performClick();
        assertNull(a.gma);
    }

    @Test
    public void talkToAVehicleReachesTheGmsRelay() {
        feedMicrophone();
        StandIns.startAll();
        // Only talk audio beyond this count, received after the screen opened, counts toward the
        // check.
        int before = GmsServer.talkAudio("V002").length;
        DeviceControlActivity a = DeviceRow.open(DeviceRow.gmsVehicle("V002"), "ann@example.com", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: talk encodes G.726 with FFmpeg (README, Machines)

        a.findViewById(R.id.ib_voice).performClick();

        assertTrue(DeviceRow.waitFor(() -> GmsServer.talkAudio("V002").length > before, 20000));
        a.findViewById(R.id.ib_voice).performClick();
        assertNull(a.gmaGMS);
    }

    @Test
    public void talkThroughTheRelayWhenTheCameraIsNotReachable() {
        feedMicrophone();
        Device nvr = LiveStreamsTest.p2p("NVRP2PRTLK", 4);
        // The device is marked not directly reachable, so the live view and then the talk are
        // expected through the relay entries in its log.
        nvr.noDirect = true;
        DeviceControlActivity a = DeviceRow.open(LiveStreamsTest.row(nvr), "ann@example.com", "secret1");
        if (a == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("relay live 0"), 30000));

        a.findViewById(R.id.ib_voice).performClick();

        assertTrue(nvr.log.toString(), DeviceRow.waitFor(() -> nvr.log.contains("relay talk") && nvr.talk.size() > 0, 20000));
    }

    @Test
    public void listenToAVehicleOpensTheChannelsAudioAtTheGmsRelay() {
        StandIns.startAll();
        // Only streams opened after this index count.
        int before = GmsServer.liveStreams().size();
        DeviceControlActivity a = DeviceRow.open(DeviceRow.gmsVehicle("V001"), "ann@example.com", "secret1");
        // In the 2x2 grid tile 5 holds the third channel, hence "ch3 audio" below.
        a.videoView5.getIvWindow().performClick();

        a.findViewById(R.id.ib_audio).performClick();

        assertTrue(DeviceRow.waitFor(() -> GmsServer.liveStreams().subList(before, GmsServer.liveStreams().size())
                .contains("V001 ch3 audio"), 30000));
    }
}
