package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandIns;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Job 6: a car DVR's GPS track for a picked day and time span, as a list and on the map. */
@RunWith(RobolectricTestRunner.class)
public class GPSActivityTest {
    /**
     * Set by a test or by screenWithoutFixes so that tearDown can end the activity; it stays null
     * when a test fails before building one.
     */
    private ActivityController<GPSActivity> controller;

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        // The null check covers a test that failed before building the activity. The chain runs
        // pause, then stop, then destroy, the order the activity lifecycle requires.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Epoch seconds of hour:minute on the day in the JVM's default zone, the same zone the fixes
     * are stamped in, e.g. at(day, 10, 10) for the first fix.
     */
    private static long at(LocalDate day, int h, int m) {
        return day.atTime(h, m).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The map the screen's MapView hands out. */
    private static GoogleMap map(GPSActivity gps) {
        // A one-element array lets the lambda store the map. Because getMapAsync delivers through
        // the main looper, idle() must run before the read, otherwise null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) gps.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /**
     * The button chooses which time is set (start or end); the same picker and confirm button
     * serve both.
     */
    private static void setTime(GPSActivity gps, int button, int hour, int minute) {
        gps.findViewById(button).performClick();
        TimePicker picker = gps.findViewById(R.id.tp_select_gps);
        picker.setHour(hour);
        picker.setMinute(minute);
        gps.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void pickedDayAndSpanShowTheRelaysFixesAsListTrackAndMarker() {
        // Yesterday, or tomorrow when today is the 1st, so the day is never today and always lies
        // in the current month shown by the calendar.
        LocalDate day = LocalDate.now().getDayOfMonth() > 1 ? LocalDate.now().minusDays(1) : LocalDate.now().plusDays(1);
        Device dvr = FleetServer.addDevice("GPS-DVR-1", "admin", "pw", 2);
        dvr.addGps(at(day, 10, 10), 24.1001, 120.6001, 10, 90);
        dvr.addGps(at(day, 10, 20), 24.1002, 120.6002, 12, 90);
        dvr.addGps(at(day, 10, 30), 24.1003, 120.6003, 14, 180);
        // The first three fixes fall inside 10:00 to 11:00 and this one at 11:30 falls outside, so
        // the span should yield exactly 3 fixes.
        dvr.addGps(at(day, 11, 30), 24.2000, 120.7000, 14, 180);
        DeviceManagement dm = new DeviceManagement("10", "Car", "admin", "pw", "2", "S10", "Y", "N");
        dm.setP2PDevice("GPS-DVR-1", "MAC");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DeviceManagement", dm);
        intent.putExtras(bundle);
        controller = Robolectric.buildActivity(GPSActivity.class, intent);
        GPSActivity gps = controller.setup().get();
        // A null progdialog marks the end of the screen's first load; searching earlier would race
        // it.
        assertTrue(waitFor(() -> gps.progdialog == null));

        gps.findViewById(R.id.ib_search).performClick();
        gps.findViewById(R.id.btn_day).performClick();
        SimpleCalendarView calendar = gps.findViewById(R.id.calendarView);
        // Runs layout so the calendar has a real width and height before the cell sizes are
        // computed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        float cellW = calendar.getWidth() / 7f;
        float cellH = calendar.getHeight() / 8f;
        // Sunday is taken as column 0: getValue() gives 1 for Monday to 7 for Sunday, and % 7 maps
        // Sunday to 0. The day is then offset from the 1st. For example, with the 1st on a
        // Wednesday (3) and day the 15th, index = 3 + 14 = 17, which is column 3 on row 2 + 17/7 =
        // 4.
        int index = day.withDayOfMonth(1).getDayOfWeek().getValue() % 7 + day.getDayOfMonth() - 1;
        // The calendar is treated as 7 columns by 8 rows with dates starting on the third row, and
        // only an ACTION_UP at the centre of the day's cell is sent.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cellW * (index % 7) + cellW / 2, cellH * (2 + index / 7) + cellH / 2, 0);
        calendar.dispatchTouchEvent(up);
        gps.findViewById(R.id.btn_confirm).performClick();
        setTime(gps, R.id.btn_starTime, 10, 0);
        setTime(gps, R.id.btn_endTime, 11, 0);
        gps.findViewById(R.id.btn_search).performClick();

        ListView list = gps.findViewById(R.id.lvViewGPS);
        // 3 rows means the 11:30 fix was filtered out by the end time.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3));
        assertTrue(dvr.log.contains("0x1E"));
        GoogleMap map = map(gps);
        assertTrue(waitFor(() -> map.getPolylines().size() == 1));
        List<LatLng> track = map.getPolylines().get(0).getPoints();
        // The track holds the same three fixes; the first latitude and third longitude match the
        // 10:10 and 10:30 fixes within 1e-4.
        assertEquals(3, track.size());
        assertEquals(24.1001, track.get(0).latitude, 1e-4);
        assertEquals(120.6003, track.get(2).longitude, 1e-4);
        // the replay starts: the marker moves to the first fix
        assertTrue(waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == track.get(0).latitude));
    }

    /** The screen, not yet created, for a new one-channel car DVR that has no fixes. */
    private ActivityController<GPSActivity> screenWithoutFixes(String uid) {
        // One channel and no addGps calls, so any day queried returns no fixes.
        FleetServer.addDevice(uid, "admin", "pw", 1);
        DeviceManagement dm = new DeviceManagement("10", "Car", "admin", "pw", "1", "S10", "Y", "N");
        dm.setP2PDevice(uid, "MAC");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSActivity.class);
        // Puts the row directly as an extra under the same "DeviceManagement" key that the first
        // test sets through a Bundle.
        intent.putExtra("DeviceManagement", dm);
        controller = Robolectric.buildActivity(GPSActivity.class, intent);
        return controller;
    }

    @Test
    public void leavingWhileTheDayIsQueriedAsksAgainOnReturn() {
        // Pausing and resuming right after setup interrupts the first day query. The screen is
        // still expected to end without its dialog and with the no-data view.
        GPSActivity gps = screenWithoutFixes("GPS-DVR-3").setup().pause().resume().get();

        assertTrue(waitFor(() -> gps.progdialog == null));
        assertEquals(View.VISIBLE, gps.findViewById(R.id.cl_nolist).getVisibility());
    }

    @Test
    public void dayWithoutFixesShowsTheNoDataView() {
        GPSActivity gps = screenWithoutFixes("GPS-DVR-2").setup().get();

        assertTrue(waitFor(() -> gps.progdialog == null));
        assertEquals(View.VISIBLE, gps.findViewById(R.id.cl_nolist).getVisibility());
        // With no fixes the play button stays hidden and no polyline is drawn.
        assertEquals(View.GONE, gps.findViewById(R.id.ib_play).getVisibility());
        assertEquals(0, map(gps).getPolylines().size());
    }
}
