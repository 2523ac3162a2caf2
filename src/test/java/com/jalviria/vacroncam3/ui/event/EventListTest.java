/*
 * Checks the Event tab end to end through the EventTab helpers. It puts two GMS servers on the
 * account, the second logged in to with a wrong fleet password, and gives vehicle EL-1 two events.
 * After login it checks the server buttons and each row's time, name, status and status colour. It
 * then checks that the refused server shows the no-data panel rather than the earlier rows, and
 * that a minute of main-looper time fetches an event added later.
 */
package com.jalviria.vacroncam3.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    @After
    public void close() {
        // Runs after every test, even a failing one: it destroys the started activities newest
        // first and restores the JVM's default time zone, which phone() set to GMT+08:00.
        EventTab.close();
    }

    @Test
    public void eventTabListsTheServersEventsAndRefreshesThemEveryMinute() {
        // phone() must come first, because it resets the app's statics, starts the servers and
        // creates the GMS user that server() and addVehicle rely on.
        EventTab.phone("Fleet North");
        EventTab.server("Fleet South", "not-the-fleet-password");
        GmsServer.addVehicle("EL-1", "ABC-101", "1111", false);
        // TODAY is 08:00 UTC, which the GMT+08:00 phone shows as 16:00:00; the second event, TODAY
        // + 60, shows as 16:01:00.
        GmsServer.addEvent("EL-1", EventTab.TODAY, "206", "hard brake", 1, 1);
        GmsServer.addEvent("EL-1", EventTab.TODAY + 60, "101", "door open", 1, 1);
        // The count must match the servers on the account: logIn waits until that many GMS servers
        // are listed and the last has a TZ.
        TabbedActivity tabbed = EventTab.logIn(2);

        EventTab.open(tabbed);

        Button north = tabbed.findViewById(R.id.btn_event_gms_01);
        Button south = tabbed.findViewById(R.id.btn_event_gms_02);
        assertEquals("Fleet North", north.getText().toString());
        assertEquals("Fleet South", south.getText().toString());
        assertEquals(View.VISIBLE, south.getVisibility());
        // Only two servers exist, so the third button stays hidden.
        assertEquals(View.GONE, tabbed.findViewById(R.id.btn_event_gms_03).getVisibility());
        // Rows arrive from a background fetch, so this polls for up to 20 s of sleeps with
        // main-looper runs in between.
        assertTrue(EventTab.await(() -> EventTab.row(tabbed, "EL-1", "door open") != null));
        View alarm = EventTab.row(tabbed, "EL-1", "hard brake");
        assertEquals("16:00:00", EventTab.text(alarm, R.id.tv_event_time));
        assertEquals(tabbed.getString(R.string.event_Code_206), EventTab.text(alarm, R.id.tvEventName));
        assertEquals(tabbed.getString(R.string.event_Status_1), EventTab.text(alarm, R.id.tvEventStatus));
        assertEquals(ContextCompat.getColor(tabbed, R.color.red_event),
                ((ColorDrawable) alarm.findViewById(R.id.tvEventStatus).getBackground()).getColor());
        View warning = EventTab.row(tabbed, "EL-1", "door open");
        assertEquals("16:01:00", EventTab.text(warning, R.id.tv_event_time));
        assertEquals(ContextCompat.getColor(tabbed, R.color.org_event),
                ((ColorDrawable) warning.findViewById(R.id.tvEventStatus).getBackground()).getColor());

        // A server whose events can't be read (the fleet refuses the login): the no-data panel,
        // not the rows of the server shown before.
        View bar = tabbed.findViewById(R.id.loading_event);
        View list = tabbed.findViewById(R.id.ll_event_list);
        View noData = ((View) list.getParent()).findViewById(R.id.llNoData);
        // Taps the south button again on each poll, but only while the loading bar is hidden, so a
        // new request starts only after the last one has ended; it stops once the no-data panel
        // shows.
        assertTrue(EventTab.await(() -> {
            if (noData.getVisibility() == View.VISIBLE) return true;
            if (bar.getVisibility() != View.VISIBLE) south.performClick();
            return false;
        }));
        // The list of the server shown before is hidden, not left on screen.
        assertEquals(View.GONE, list.getVisibility());

        // A new event on the server: the background refresh of the minute brings it to the
        // server's button (which shows what the app holds).
        GmsServer.addEvent("EL-1", EventTab.TODAY + 120, "8", "power on", 1, 1);
        // Advancing the main looper 61 s passes the one-minute refresh, which queries the servers
        // again and picks up the event at TODAY + 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Tapping north on every poll redraws its list from what the app holds, so the row appears
        // only after the refresh has stored the new event.
        assertTrue(EventTab.await(() -> {
            north.performClick();
            return EventTab.row(tabbed, "EL-1", "power on") != null;
        }));
    }
}
