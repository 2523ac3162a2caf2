package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.CustomViewPaget;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;

import stubs.StandIns;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Rows' GPS maps, the 15 s GMS poll with its bell, and today's events. */
@RunWith(RobolectricTestRunner.class)
public class HomeFleetTest {

    /**
     * Read when the instance is built, before standIns changes the default, so close can put back
     * the JVM's own zone and later test classes never see GMT+08:00.
     */
    private final TimeZone hostZone = TimeZone.getDefault();

    @Before
    public void standIns() {
        StandIns.startAll();
        HomeStart.fleet();
        // the phone keeps Taiwan time, whose short name Android gives as "GMT+08:00": the event
        // query sends the zone as "+0800"
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
    }

    @After
    public void close() {
        HomeStart.closeAll();
        TimeZone.setDefault(hostZone);
    }

    /**
     * Builds a cloud account that holds a single GMS server entry, logs in with it and returns
     * once the list is filled; that one server shows up as two vehicle rows.
     */
    private static TabbedActivity fleetAccount(String mail) {
        CloudServer.addAccount(mail, "pw9", "Kim");
        CloudServer.addDevice(mail, HomeListTest.gmsServer("Depot"));
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.account(login, mail, "pw9");
        ListView list = HomeStart.list(tabbed);
        // Two children and not one: the server entry expands into a row per vehicle, as
        // HomeListTest's GMS test also shows (ABC-1234 and V002).
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        return tabbed;
    }

    /** The map the row's MapView hands over. */
    private static GoogleMap map(View row) {
        // A one-element array lets the callback lambda store the map. getMapAsync delivers through
        // the main looper, so without the idle below map[0] would still be null.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) row.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static boolean rings(ImageButton bell) {
        // The null check comes first because shadowOf needs a drawable. The bell counts as ringing
        // only when its drawable was built from the lit notice icon.
        return bell.getDrawable() != null && shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.tap_btn_notice_y;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tv_online_status_video)).getText().toString();
    }

    /**
     * The first row is the driving vehicle ABC-1234. Its map should hold two markers: the last
     * reported position first and the start point second, with the camera centred on the first
     * one.
     */
    @Test
    public void gmsVehicleMapShowsWhereTheServerLastSawIt() {
        TabbedActivity tabbed = fleetAccount("lea@fleet.example");
        View row = HomeStart.list(tabbed).getChildAt(0);

        row.findViewById(R.id.ib_bar_map).performClick();

        assertEquals(View.VISIBLE, row.findViewById(R.id.cs_map).getVisibility());
        // 100 ms of looper time lets the posted map setup run before the markers are polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GoogleMap map = map(row);
        assertTrue(HomeStart.waitFor(() -> map.getMarkers().size() == 2));
        Marker here = map.getMarkers().get(0);
        assertEquals(24.1477, here.getPosition().latitude, 0.0001);
        assertEquals(120.6736, here.getPosition().longitude, 0.0001);
        assertEquals("ABC-1234", here.getTitle());
        assertEquals(R.drawable.a5, here.getIcon().resourceId); // heading east
        assertEquals("Start Point : ABC-1234", map.getMarkers().get(1).getTitle());
        // The camera target must be exactly the current-position marker, not the start point.
        assertEquals(here.getPosition(), map.getCameraTarget());
    }

    @Test
    public void p2pCarDvrMapShowsThePositionTheFleetServerGives() {
        // the row plays before its bar, with the map button, shows; its P2P decoder is FFmpeg (x86_64 only)
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine (README, Machines)
        Device dvr = FleetServer.addDevice("VXCAR0006", "admin", "admin", 4);
        // A GPS fix stamped 30 seconds before now, in epoch seconds; the marker below must sit at
        // these coordinates.
        dvr.addGps(System.currentTimeMillis() / 1000 - 30, 25.0330, 121.5654, 12.0, 200);
        LoginActivity login = HomeStart.login();
        // The guest list is a JSON array with one P2P car DVR entry, saved before the guest login
        // reads it.
        AccountManagementUtil.saveGuestDeviceList(login, "[" + HomeStart.p2pCarDvr("1", "Van", "VXCAR0006") + "]");
        TabbedActivity tabbed = HomeStart.guest(login);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);

        row.findViewById(R.id.ib_bar_map).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GoogleMap map = map(row);
        assertTrue(HomeStart.waitFor(() -> map.getMarkers().size() == 2));
        Marker here = map.getMarkers().get(0);
        assertEquals(25.0330, here.getPosition().latitude, 0.0001);
        assertEquals(121.5654, here.getPosition().longitude, 0.0001);
        assertEquals(R.drawable.a10, here.getIcon().resourceId); // heading south-south-west
        // The failure message prints the whole device log, so a missing Q05 request shows what was
        // sent in its place.
        assertTrue(dvr.log.toString(), dvr.log.contains("Q05"));
    }

    @Test
    public void pollEvery15sRefreshesTheVehiclesAndRingsTheBellForTodaysAlarms() {
        // An alarm event 5 seconds old, so it falls on today under the GMT+08:00 zone set in
        // setup.
        GmsServer.addEvent("V001", System.currentTimeMillis() / 1000 - 5, "206", "G-sensor", 1, 1);
        TabbedActivity tabbed = fleetAccount("max@fleet.example");
        ListView list = HomeStart.list(tabbed);
        ImageButton bell = tabbed.findViewById(R.id.imbtn_notice);
        // V002 starts offline, which gives the later refresh a visible change.
        assertEquals(tabbed.getString(R.string.gms_offline), status(list.getChildAt(1)));

        // 500 ms lets the first event query answer, and the bell lights up for today's alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(HomeStart.waitFor(() -> rings(bell)));

        // The server now reports V002 in a different state, but the app only learns of it on its
        // next poll.
        GmsServer.addVehicle("V002", "", "11", true);
        // After 14 s of looper time the row must still read offline, which shows the refresh does
        // not run early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        HomeStart.settle();
        assertEquals(tabbed.getString(R.string.gms_offline), status(list.getChildAt(1)));
        // One more second reaches the 15 s mark. The poll runs and V002's row turns to idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(HomeStart.waitFor(() -> status(list.getChildAt(1)).equals(tabbed.getString(R.string.gms_idle))));
    }

    /**
     * The bell opens EventAlertActivity. Choosing the event's detail button there closes it and
     * leaves the tabbed screen on the event tab.
     */
    @Test
    public void todaysEventOpensTheEventTabAtThatEvent() {
        GmsServer.addEvent("V001", System.currentTimeMillis() / 1000 - 5, "206", "G-sensor", 1, 1);
        TabbedActivity tabbed = fleetAccount("ned@fleet.example");
        ImageButton bell = tabbed.findViewById(R.id.imbtn_notice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(HomeStart.waitFor(() -> rings(bell)));

        bell.performClick();
        // Robolectric records the start request without launching anything, so the alert screen is
        // built below from the same intent.
        Intent toEvents = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(EventAlertActivity.class.getName(), toEvents.getComponent().getClassName());
        ActivityController<EventAlertActivity> events = Robolectric.buildActivity(EventAlertActivity.class, toEvents);
        EventAlertActivity alert = HomeStart.start(events);
        ListView rows = alert.findViewById(R.id.lv_home_event);
        assertTrue(HomeStart.waitFor(() -> rows.getChildCount() == 1));
        View event = rows.getChildAt(0);
        assertEquals("V001", ((TextView) event.findViewById(R.id.tvDeviceID)).getText().toString());
        assertEquals(Util.getEventName("206", alert), ((TextView) event.findViewById(R.id.tvEventName)).getText().toString());

        event.findViewById(R.id.ibnDetail).performClick();
        assertTrue(alert.isFinishing());
        // The alert is taken down by hand so its finish can hand control back to the tabbed
        // activity.
        events.pause().stop().destroy();

        // Page index 2 of the view pager is where the event tab is expected.
        assertEquals(2, ((CustomViewPaget) tabbed.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
