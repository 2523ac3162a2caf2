/*
 * Tests how the push service handles an alarm message. It stores the alarm in alarm_data, posts a
 * notification on the alarms channel and opens Alarm_Popup, which lists each alarm once. Pushes
 * for device type 16 are filtered by the ALARM_ACCOUNT list, identical pushes are shown once, and
 * a new token is sent to the cloud under the phone id. setUp resets the static last-alarm time so
 * that no earlier alarm falls inside the 3 s window.
 */
package com.jalviria.vacroncam3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.FCM.Alarm_Popup;
import com.jalviria.vacroncam3.tool.FCM.DBService;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
        // A new process: no alarm was shown in the last 3 s (Util keeps that time in a static).
        Field last = Util.class.getDeclaredField("lastReceiveGCMTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Builds the push data; only the device type, the alarm account list and the time vary, and
     * the account is always driver.
     */
    private static RemoteMessage push(String deviceType, String alarmAccount, String time) {
        Bundle data = new Bundle();
        data.putString("EVENT", "1");
        data.putString("REASON", "Motion");
        data.putString("CHANNEL", "2");
        data.putString("TIME", time);
        data.putString("ADDRESS", "gms.example");
        data.putString("DEVICE_TYPE", deviceType);
        data.putString("STREAMPORT", "80");
        data.putString("ACCOUNT", "driver");
        data.putString("PASSWORD", "pw");
        data.putString("DEVICE_ID", "bus-7");
        data.putString("ALARM_ACCOUNT", alarmAccount);
        data.putString("LOCATION", "");
        data.putString("NAME", "Bus 7");
        return new RemoteMessage(data);
    }

    private int storedAlarms() {
        Cursor rows = new DBService(app).executeQuery("select * from alarm_data", new String[]{});
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushIsStoredNotifiedAndListedInThePopup() {
        // ACCOUNT driver matches DRIVER in the list, so the account check is expected to ignore
        // case.
        service.onMessageReceived(push("16", "boss,DRIVER", "2024-05-01 10:20:30+08:00"));

        assertEquals(1, storedAlarms());
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        assertEquals("alarms", posted.get(0).getChannelId());
        // The text is built as Host:NAME,CH CHANNEL,REASON.
        assertEquals("Host:Bus 7,CH 2,Motion", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The service starts the popup itself, and its intent is reused to build the activity.
        Intent popupIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(Alarm_Popup.class.getName(), popupIntent.getComponent().getClassName());
        Alarm_Popup popup = Robolectric.buildActivity(Alarm_Popup.class, popupIntent).setup().get();
        ListView list = popup.findViewById(R.id.lv_alarm_popup);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Host:Bus 7,CH 2,Motion", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // text2 shows TIME exactly as pushed, offset included.
        assertEquals("2024-05-01 10:20:30+08:00", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Listed once: the popup opened again has nothing new to show.
        Alarm_Popup again = Robolectric.buildActivity(Alarm_Popup.class, popupIntent).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.id.lv_alarm_popup)).getAdapter().getCount());
    }

    @Test
    public void newTokenIsSentToTheCloud() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f1e2d3c4b5a6978");
        StandIns.startAll();
        // The app ran once: it keeps the phone id the token is sent with.
        Robolectric.buildActivity(LoginActivity.class).setup();

        service.onNewToken("token-42");

        // The cloud stores the token under the phone id, with a fixed prefix before it.
        assertEquals("FCM==20181213token-42", CloudServer.token("0f1e2d3c4b5a6978"));
    }

    @Test
    public void pushForAnotherAccountOrRepeatedIsNotShownAgain() {
        // Type 16 with an alarm account list that lacks driver: nothing is stored, notified or
        // opened.
        service.onMessageReceived(push("16", "boss", "2024-05-01 10:20:30"));
        assertEquals(0, storedAlarms());
        assertEquals(0, notifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Type 3 with no alarm account is accepted. Sent twice with the same time, it is stored
        // and notified only once.
        service.onMessageReceived(push("3", "", "2024-05-01 10:20:30"));
        service.onMessageReceived(push("3", "", "2024-05-01 10:20:30"));
        assertEquals(1, storedAlarms());
        assertEquals(1, notifications().size());
    }
}
