/*
 * Follows an alarm from the Home tab's notice button through EventAlertActivity to the Event tab.
 * The test drives both activities' lifecycles by hand, in the order Android uses when one covers
 * the other. It then checks that the Event tab is selected, with the chosen event's video playing
 * and the other event collapsed. EventTab sets up the phone, server and login, and close tears
 * them down after each test.
 */
package com.jalviria.vacroncam3.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.material.tabs.TabLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.home.EventAlertActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class EventAlertTest {

    @After
    public void close() {
        EventTab.close();
    }

    @Test
    public void alertDetailOpensTheEventTabOnThatEventAndPlaysIt() {
        EventTab.phone("Fleet");
        GmsServer.addVehicle("EA-1", "EA-1", "1111", false);
        // Two events a minute apart. The test opens the later one, so the Event tab must pick it
        // rather than the first.
        GmsServer.addEvent("EA-1", EventTab.TODAY, "206", "first alarm", 1, 0);
        GmsServer.addEvent("EA-1", EventTab.TODAY + 60, "1900", "second alarm", 1, 0);
        TabbedActivity tabbed = EventTab.logIn(1);
        ActivityController<TabbedActivity> tabs = EventTab.tabbed;

        // the Home tab's poll finds today's alarms and lights the notice button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageButton notice = tabbed.findViewById(R.id.imbtn_notice);
        assertTrue(EventTab.await(() -> notice.getDrawable() != null
                && shadowOf(notice.getDrawable()).getCreatedFromResId() == R.drawable.tap_btn_notice_y));
        notice.performClick();
        Intent alertIntent = shadowOf(tabbed).getNextStartedActivity();
        // The tabs are paused before the new activity is set up and stopped after it, matching
        // Android's order when one activity covers another.
        tabs.pause();
        ActivityController<EventAlertActivity> alerts = EventTab.build(EventAlertActivity.class, alertIntent).setup();
        tabs.stop();
        ListView list = alerts.get().findViewById(R.id.lv_home_event);
        // Rows show the event name from the code's string resource, so the row is found by that
        // text.
        String second = tabbed.getString(R.string.event_Code_1900);
        View[] row = new View[1];
        // Rows appear only after the list loads, so this polls the visible children.
        assertTrue(EventTab.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View r = list.getChildAt(i);
                if (EventTab.text(r, R.id.tvDeviceID).equals("EA-1") && EventTab.text(r, R.id.tvEventName).equals(second)) row[0] = r;
            }
            return row[0] != null;
        }));

        row[0].findViewById(R.id.ibnDetail).performClick();
        // The detail button finishes the alert screen. The calls below return to the tabs in
        // Android's order: alert paused, tabs restarted and resumed, alert stopped and destroyed.
        assertTrue(alerts.get().isFinishing());
        alerts.pause();
        tabs.restart().resume();
        alerts.stop().destroy();
        EventTab.idle();

        // Position 2 is the third tab, counting from zero.
        assertEquals(2, ((TabLayout) tabbed.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(EventTab.await(() -> {
            View shown = EventTab.row(tabbed, "EA-1", "second alarm");
            return shown != null && shown.findViewById(R.id.ll_event_play).getVisibility() == View.VISIBLE;
        }));
        VideoView video = EventTab.row(tabbed, "EA-1", "second alarm").findViewById(R.id.vv_event_video);
        // The played clip's path is expected to end with /Event_PB_1.mp4.
        assertTrue(EventTab.await(() -> String.valueOf(shadowOf(video).getVideoPath()).endsWith("/Event_PB_1.mp4")));
        View first = EventTab.row(tabbed, "EA-1", "first alarm");
        // The first alarm is either scrolled out of the list (null) or collapsed.
        assertTrue(first == null || first.findViewById(R.id.ll_event_play).getVisibility() == View.GONE);
    }
}
