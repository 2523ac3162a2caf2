/*
 * Runs GetGMS_PB_Video_Thread against GmsServer for a three-second recording and records every
 * message it posts to a main-looper handler. The test polls the main looper until a message with
 * what 5 arrives, then checks the message count and the time strings each message carries. It
 * returns early, passing, when AppHost.ffmpeg() finds no FFmpeg natives.
 */
package com.jalviria.vacroncam3.connect.ip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class GetGMS_PB_Video_ThreadTest {

    /** A 3-second cloud recording of channel 2, played as PlayBackVideoActivity.playVideo_GMS starts it. */
    @Test
    public void cloudPlaybackReportsEachSecondThenTheEnd() throws Exception {
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: the thread sets up its decoder first (README, Machines)
        StandIns.startAll();
        GmsServer.clear();
        GmsServer.addUser("fleet", "fleet1234", "1");
        GmsServer.setTimeZone("8");
        GmsServer.addVehicle("V001", "ABC-1234", "1111", true);
        long start = System.currentTimeMillis() / 1000 - 3600;
        GmsServer.addRecording("V001", 2, start, start + 3);
        // This is the same zone as setTimeZone("8"), so the expected strings are in server-local
        // time: a start at 00:00:00 UTC reads 08:00:00. s1 and s2 are one and two seconds later,
        // and e is the end.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        local.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String s = local.format(new Date(start * 1000)), s1 = local.format(new Date(start * 1000 + 1000)),
                s2 = local.format(new Date(start * 1000 + 2000)), e = local.format(new Date(start * 1000 + 3000));

        DeviceManagement dm = new DeviceManagement("8", "Fleet", "fleet", "fleet1234", "4", "S1_V001", "N", "N");
        dm.setIp(GmsServer.IP);
        dm.setPort("24680");
        dm.setHPort("80");
        dm.setDeviceid("V001");
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GetGMS_PB_Video_Thread thread = new GetGMS_PB_Video_Thread(activity, new int[]{1}, 1, dm, handler, 1, 1, false,
                s, e, 0, false, false, null, false, 0, null, s, dm.getDeviceid());
        // Runs once, on the Timer's own thread, after 100 ms.
        new Timer("VideoTimer1").schedule(thread, 100);

        // Up to 200 rounds of 100 ms, about 20 seconds in all; idle() delivers whatever the thread
        // posted in the meantime.
        for (int i = 0; i < 200 && (messages.isEmpty() || messages.get(messages.size() - 1).what != 5); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        thread.SetRunning(false);

        assertEquals(4, messages.size());
        // The first message carries start, end and start again. The next two give the current
        // second as their first element, and the third has what 8.
        assertArrayEquals(new String[]{s, e, s}, (String[]) messages.get(0).obj);
        assertEquals(s1, ((String[]) messages.get(1).obj)[0]);
        assertEquals(s2, ((String[]) messages.get(2).obj)[0]);
        assertEquals(8, messages.get(2).what);
        assertEquals(5, messages.get(3).what);
    }
}
