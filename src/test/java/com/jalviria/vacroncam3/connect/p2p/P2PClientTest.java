/*
 * Drives the P2P client classes against the FleetServer from stubs.p2p, which setUp restarts
 * before each test with one device under uid P2PCAM01. Every asynchronous result comes back as a
 * Message to one main-looper handler, which keeps a copy of each in a list. The await helpers poll
 * that list, or the device's command log, while idling the main looper, because Robolectric
 * delivers those messages only when the looper runs. The tests cover the playback month summary
 * and paged hour list, a live stream into the decoder, and a relay set and then read back.
 */
package com.jalviria.vacroncam3.connect.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** The P2P client code against the stand-ins of stubs.p2p: lists, live view, IO relays. */
@RunWith(RobolectricTestRunner.class)
public class P2PClientTest {
    /**
     * Recreated by setUp for each test; await prints its log when it times out.
     */
    private Device device;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Runs only when the main looper is idled. Message.obtain copies each message because Android
     * recycles a Message after handleMessage returns, so keeping msg itself would leave a reused
     * object in the list.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        // Start comes before addDevice, which registers the uid, account and password that every
        // client call below uses.
        FleetServer.start();
        device = FleetServer.addDevice("P2PCAM01", "admin", "1234", 4);
    }

    @Test
    public void playbackScreensGetMonthSummaryAndPagedDayList() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        // Epoch seconds of 09:00 on the 5th, read in the JVM default time zone.
        long nine = f.parse("2024-03-05+09:00:00").getTime() / 1000;
        // Seventy 40 s clips, one every 45 s from 09:00, with only the first flagged 2. Clip i
        // starts 45·i s later, so clip 69 starts 3105 s = 51 min 45 s in, at 09:51:45.
        for (int i = 0; i < 70; i++) device.addRecording(nine + i * 45, nine + i * 45 + 40, i == 0 ? 2 : 0);
        // One more clip at 14:00, outside the 09:00 hour, so the hour list below should still hold
        // exactly 70.
        device.addRecording(nine + 5 * 3600, nine + 5 * 3600 + 600, 1);

        // PlayBackQueryActivity: the month from the 1st, one summary per day
        new GetDKP2PList("P2PCAM01", 0, "admin", "1234", handler, "2024-03-01+00:00:00", 31, 2).start();
        // Message 1 carries the month summary: a HashMap keyed by the day number as a string, with
        // a HashMap for each day as the value.
        HashMap<String, Object> summary = (HashMap<String, Object>) await(1).obj;
        assertEquals(32, summary.size());
        // Only the 5th has recordings, so it has a summary string and IS_SUMMARY Y, while the 6th
        // has N.
        assertEquals("004200", day(summary, "5").get("RECORD_SUMMARY"));
        assertEquals("Y", day(summary, "5").get("IS_SUMMARY"));
        assertEquals("N", day(summary, "6").get("IS_SUMMARY"));

        // PlayBackHourListActivity: the hour from 09:00 of the 5th, asked again past 60 lines
        String start = "2024-03-05+09:00:00";
        new GetDKP2PList("P2PCAM01", 0, "admin", "1234", handler, start, Util.getResetDate(start, "2024-03-05", 1), "05", 2).start();
        // Message 2 returns the hour list under the day key passed to the constructor, "05".
        List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) ((HashMap<String, Object>) await(2).obj).get("05");
        // All 70 clips come back in one list although they exceed 60 lines, so the client must
        // join the follow-up answer to the first.
        assertEquals(70, list.size());
        assertEquals("2024-03-05+09:00:00", list.get(0).get("START"));
        assertEquals("2024-03-05+09:00:40", list.get(0).get("END"));
        // The first clip was added with flag 2 and is expected back with RESERVER A.
        assertEquals("A", list.get(0).get("RESERVER"));
        assertEquals("2024-03-05+09:51:45", list.get(69).get("START"));
    }

    @Test
    public void liveP2PFromTheControlScreenStreamsFramesToTheDecoder() {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine (README, Machines)
        DeviceControlActivity screen = Robolectric.buildActivity(DeviceControlActivity.class).get();
        DeviceManagement dm = new DeviceManagement("2", "NVR", "admin", "1234", "4", "S1", "Y", "N");
        dm.setUid("P2PCAM01");
        // Sixteen view slots; only the first holds channel index 0, and the rest are -1.
        int[] chOfView = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        // as DeviceControlActivity.playVideoP2P: channel 1 alone, single window, live, P2P
        GetVideoThread_P2P video = new GetVideoThread_P2P(screen, chOfView, 1L, dm, handler, 1, 1, true, "", "", false, 0, false, false);
        // GetVideoThread_P2P is a TimerTask, run once after 100 ms on its own named timer thread.
        Timer timer = new Timer("VideoTimer1");
        timer.schedule(video, 100);
        // Waits until the first channel control reports it has started and the handler has seen
        // message 201.
        await(() -> video.ctrlList.get(0).isStart && received(201));

        // The device log must hold these commands; on failure the assertion message prints the
        // whole log.
        assertTrue(device.log.toString(), device.log.containsAll(List.of("0x1C", "p2p1", "p2p2")));
        // The entry right after 0x1C must be a p2p0 line, so the order of those two commands is
        // checked as well.
        assertTrue(device.log.get(device.log.indexOf("0x1C") + 1).startsWith("p2p0 D:"));
        assertTrue(device.sent.get() > 0);
        // The decoder reports the device's 320×240 frame size on the one control.
        assertEquals(320, video.ctrlList.get(0).HW_w);
        assertEquals(240, video.ctrlList.get(0).HW_h);

        // Stopping the task must make the client send 0x1D. The timer is cancelled only after
        // that, so its thread does not outlive the test.
        video.SetRunning(false);
        await(() -> device.log.contains("0x1D"));
        timer.cancel();
    }

    @Test
    public void t06RelaySetFromTheControlScreenIsReadBack() {
        // as DeviceControlActivity.setIO_State_P2P and getIO_State_P2P
        String set = new fuho_p2p_fleetSrv("p2p.vendor.example", "24680", "YOUR_P2P_USER", "YOUR_P2P_PASSWORD",
                "admin", "1234").setIO_T06("P2PCAM01", 0, 2, 0, "ON");
        // A second client object with other server settings reads the state back, so the result
        // can only come from the device and not from the first object.
        String state = new fuho_p2p_fleetSrv("p2p.example", "24680", "guest", "guest", "admin", "1234")
                .getIO_T06State("P2PCAM01", 0, 0);

        // The set call returns Y, and the device and the read-back show the same four-character
        // relay state.
        assertEquals("Y", set);
        assertEquals("0010", device.relays());
        assertEquals("0010", state);
    }

    /**
     * Unchecked cast of one day's entry; it returns null when the day key is absent.
     */
    private static HashMap<String, Object> day(HashMap<String, Object> summary, String key) {
        return (HashMap<String, Object>) summary.get(key);
    }

    /**
     * Scans every message kept since the test began. The list is never cleared, so an earlier
     * message with the same what also counts.
     */
    private boolean received(int what) {
        for (Message m : messages) if (m.what == what) return true;
        return false;
    }

    /**
     * Returns the first matching message, not the latest.
     */
    private Message await(int what) {
        await(() -> received(what));
        for (Message m : messages) if (m.what == what) return m;
        throw new AssertionError();
    }

    /**
     * Polls every 50 ms for up to 20 s and idles the main looper on each pass so the handler
     * receives posted messages. On timeout it fails with the device log attached, and an interrupt
     * also fails the test.
     */
    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; stand-in saw " + device.log);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
