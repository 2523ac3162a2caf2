/*
 * Adds three recordings to the DVR from CameraServers.wifiDvr, then runs
 * GetWiFi_Simple_Connect_PBList_Thread twice: once for March 2024 and once for a single day. Each
 * time it records the first message posted to a main-looper handler. The month run must group the
 * recordings by local day.
 */
package com.jalviria.vacroncam3.connect.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import stubs.camera.Camera;
import stubs.camera.CameraServers;

@RunWith(RobolectricTestRunner.class)
public class GetWiFi_Simple_Connect_PBList_ThreadTest {

    @Test
    @SuppressWarnings("unchecked")
    public void monthQueryPostsTheRecordingsByLocalDay() throws Exception {
        Camera dvr = CameraServers.wifiDvr(); // time zone 480 minutes
        // 480 minutes is UTC+8. So 10:00Z and 11:00Z on the 5th become 18:00 and 19:00 on the 5th,
        // while 20:00Z on the 12th becomes 04:00 on the 13th. The expected day keys are therefore
        // 05 and 13, not 12.
        List<Camera.Record> added = List.of(
                dvr.addRecord(0, Instant.parse("2024-03-05T10:00:00Z"), Instant.parse("2024-03-05T10:05:00Z"), "1"),
                dvr.addRecord(0, Instant.parse("2024-03-05T11:00:00Z"), Instant.parse("2024-03-05T11:05:00Z"), "2"),
                dvr.addRecord(1, Instant.parse("2024-03-12T20:00:00Z"), Instant.parse("2024-03-12T20:05:00Z"), "0"));
        // Static values the thread's requests use; the second run changes WiFi_PWD.
        Util.WiFi_ACC = "admin";
        Util.WiFi_PWD = "admin";
        // the device Home_Fragment makes for the DVR found on Wi-Fi
        DeviceManagement device = new DeviceManagement("9", "Device", "admin", "admin", "2", "", "N", "N");
        device.setIPDevice("127.0.0.5", "80");
        device.setIsSimple_Connect(true);
        List<Message> posted = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(Message.obtain(msg));
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // as PlayBackQueryActivity starts it for March 2024
        new GetWiFi_Simple_Connect_PBList_Thread(activity, 0, device, handler,
                "2024-03-01T00:00:00Z", "2024-03-31T23:59:59Z", true, false, true, false).start();
        // Waits up to about 20 seconds for the first message; idleMainLooper delivers what the
        // thread posted.
        for (int i = 0; i < 200 && posted.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Removed before any assertion, so the shared DVR loses them even when an assertion fails.
        added.forEach(dvr::removeRecord);

        assertEquals(1, posted.get(0).what);
        HashMap<String, Object> days = (HashMap<String, Object>) posted.get(0).obj;
        assertEquals(new TreeSet<>(List.of("05", "13")), new TreeSet<>(days.keySet()));
        List<HashMap<String, String>> fifth = (List<HashMap<String, String>>) days.get("05");
        assertEquals("2024-03-05+18:00:00", fifth.get(0).get("START"));
        // The first record, added with "1", is reported as TYPE M, and the second, added with "2",
        // as A.
        assertEquals("M", fifth.get(0).get("TYPE"));
        assertEquals("A", fifth.get(1).get("TYPE"));
        List<HashMap<String, String>> thirteenth = (List<HashMap<String, String>>) days.get("13");
        assertEquals("2024-03-13+04:05:00", thirteenth.get(0).get("END"));

        // a wrong saved password: the time zone query is refused, and the day's query (as
        // PlayBackHourListActivity starts it) still answers, with no recordings
        Util.WiFi_PWD = "wrong";
        posted.clear();
        // The last two flags are swapped from the month run (false, true instead of true, false),
        // and the range covers only the 5th.
        new GetWiFi_Simple_Connect_PBList_Thread(activity, 0, device, handler,
                "2024-03-05T00:00:00Z", "2024-03-05T23:59:59Z", true, false, false, true).start();
        for (int i = 0; i < 200 && posted.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Restored before the assertions, so a failing one cannot leave the wrong password for
        // later tests.
        Util.WiFi_PWD = "admin";

        assertEquals(2, posted.get(0).what);
        assertTrue(((HashMap<String, Object>) posted.get(0).obj).isEmpty());
    }
}
