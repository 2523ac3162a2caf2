/*
 * Tests the alarm sync chain. The boot receiver starts alarmCheckService, which marks the locally
 * stored push alarm as sent and stores the alarm the cloud holds. A repeating alarm and the screen
 * turning on then start it again. Each test first starts the app, fixes the phone's ANDROID_ID and
 * starts the StandIns servers, and the second test checks that boot starts no service while one is
 * already running.
 */
package com.jalviria.vacroncam3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.tool.FCM.DBService;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmCheckServiceTest {
    private static final String PHONE_ID = "5e1f0a2b3c4d6e7f";
    private Application app;

    @Before
    public void startPhone() {
        app = AppHost.start();
        // Set before LoginActivity runs in a test, since that first run records the phone id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
        StandIns.startAll();
    }

    /**
     * Counts alarm_data rows that match a raw SQL condition; the cursor is closed so repeated
     * polling does not leak it.
     */
    private int rows(String where) {
        Cursor c = new DBService(app).executeQuery("select * from alarm_data where " + where, new String[]{});
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Polls up to 200 times at 50 ms intervals, about 10 s, idling the main looper on each pass.
     * It returns the final check so the caller decides whether to fail.
     */
    private static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Takes the next started-service intent off Robolectric's queue, so each call consumes one
     * start; it returns null when nothing was started.
     */
    private static String startedService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootStartsTheAlarmSyncWhichStoresTheCloudsAnswerAndRepeats() {
        // The app ran once (it keeps the phone id) and got a push the cloud has not confirmed yet.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Bundle push = new Bundle();
        push.putString("EVENT", "1");
        push.putString("REASON", "Motion");
        push.putString("CHANNEL", "1");
        push.putString("TIME", "2024-05-01 10:20:30");
        push.putString("ADDRESS", "cam.example");
        push.putString("DEVICE_TYPE", "3");
        push.putString("STREAMPORT", "80");
        push.putString("NAME", "Porch");
        // The push goes through the real messaging service, which stores it locally before the
        // sync runs.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // and the cloud holds an alarm the phone missed
        Map<String, String> missed = new HashMap<>();
        missed.put("EVENT", "2");
        missed.put("REASON", "Video loss");
        missed.put("CHANNEL", "3");
        missed.put("DEVICE_TYPE", "4");
        missed.put("EVENT_TIME", "2024-05-01 11:00:00");
        missed.put("ADDRESS", "nvr.example");
        missed.put("STREAMPORT", "8000");
        missed.put("ACCOUNT", "admin");
        missed.put("PASSWORD", "admin");
        missed.put("DEVICE_ID", "");
        missed.put("NAME", "Shop");
        CloudServer.addAlarm(missed);

        // Boot makes the receiver start the service. Robolectric only records that start, so the
        // returned intent is used to create and run the service by hand.
        new StartupAlarmCheckReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(alarmCheckService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1.
        Robolectric.buildService(alarmCheckService.class, start).create().startCommand(0, 1);

        // Passes only when the pushed alarm is marked as sent and the cloud's missed alarm is
        // stored with its reason and channel.
        assertTrue(await(() -> rows("ip_address = 'cam.example' and is_send_to_server = 'Y'") == 1
                && rows("ip_address = 'nvr.example' and reason = 'Video loss' and channel = '3'") == 1));

        // every five minutes or so the alarm starts it again, and so does the screen coming on
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm repeat = alarms.peekNextScheduledAlarm();
        // The interval lies between 300 000 and 310 000 ms, about five minutes plus up to ten
        // seconds.
        assertTrue(repeat.interval >= 300_000 && repeat.interval <= 310_000);
        // Firing the alarm must start the service again.
        alarms.fireAlarm(repeat);
        assertEquals(alarmCheckService.class.getName(), startedService(app));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the broadcast to the screen-on receiver before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(alarmCheckService.class.getName(), startedService(app));
    }

    @Test
    public void bootWhileTheSyncRunsStartsNoSecondOne() {
        // A fake running-service entry makes the app see the sync as already running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, alarmCheckService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        new StartupAlarmCheckReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Nothing was started, so the receiver checks the running services before it starts one.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
