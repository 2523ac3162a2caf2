/*
 * Checks the playback query screen for each kind of device: the day marks of the month calendar
 * and the hour grid for a picked day or today. Tests seed recordings on a device server, start the
 * screen through Pb, and either wait for today's hours or open the calendar with btn_day, step
 * months with the arrows, tap a day and confirm. summaryResult is read as one character per day of
 * the month shown, '1' for a marked day, at index day - 1. Further cases cover recordings and
 * files crossing midnight, a P2P login with the wrong password and extras that pass through a
 * Parcel.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.widget.Button;
import android.widget.GridView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Timer;

import stubs.StandIns;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Job 1: the month calendar and the hour grid of the playback screen, per kind of device. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackQueryActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.startAll();
    }

    @After
    public void tearDown() {
        Pb.closeAll();
    }

    private static boolean showsHour(PlayBackQueryActivity query, String hour) {
        // Reads the grid once without waiting; tests wrap it in Pb.waitFor where hours arrive
        // later.
        return Pb.labels((GridView) query.findViewById(R.id.gv_list)).contains(hour);
    }

    @Test
    public void ipCameraCalendarMarksTheRecordedDaysOfTheMonthShownAndListsAPickedDaysHours() {
        // The 15th of last month, a day every month has.
        LocalDate day = LocalDate.now().minusMonths(1).withDayOfMonth(15);
        // two recordings that run into the month from the day before it come first in the list
        LocalDate first = day.withDayOfMonth(1);
        CameraServers.ipCamera().addRecord(0, Pb.cameraTime(first.minusDays(1), 23, 50), Pb.cameraTime(first, 0, 10), "0");
        CameraServers.ipCamera().addRecord(0, Pb.cameraTime(first.minusDays(1), 23, 55), Pb.cameraTime(first, 0, 20), "1");
        // The third record is the one on the picked day, at 09:20.
        CameraServers.ipCamera().addRecord(0, Pb.cameraTime(day, 9, 20), Pb.cameraTime(day, 9, 25), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.ipCamera(), false));

        query.findViewById(R.id.btn_day).performClick();
        SimpleCalendarView calendar = query.findViewById(R.id.calendarView);
        // One tap on the previous arrow moves the calendar to last month, whose summary is then
        // awaited.
        Pb.tapCalendar(calendar, 0, 0, -1);
        // Index 14 is the 15th; index 0, the 1st, must be marked too, by the two records that
        // began the evening before.
        assertTrue(Pb.waitFor(10000, () -> query.summaryResult.charAt(14) == '1'));
        assertEquals('1', query.summaryResult.charAt(0));

        Pb.tapCalendar(calendar, day.getYear(), day.getMonthValue(), 15);
        query.findViewById(R.id.btn_confirm).performClick();
        // The month button shows the month zero-padded, e.g. month 3 as "03", and the day button
        // shows 15.
        assertEquals(String.format("%02d", day.getMonthValue()), ((Button) query.findViewById(R.id.btn_mon)).getText().toString());
        assertEquals("15", ((Button) query.findViewById(R.id.btn_day)).getText().toString());
        assertTrue(Pb.waitFor(10000, () -> showsHour(query, "09:00")));
    }

    @Test
    public void dkDvrListsTodaysHoursOnOpening() {
        CameraServers.dkDvr().addRecord(0, Pb.cameraTime(LocalDate.now(), 7, 0), Pb.cameraTime(LocalDate.now(), 7, 10), "1");
        DeviceManagement dm = new DeviceManagement("6", "DK", "admin", "admin", "4", "S6", "N", "N");
        // The DK DVR gets no Pb helper, so it is built inline on DK_DVR_IP, port 80.
        dm.setIPDevice(CameraServers.DK_DVR_IP, "80");

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(dm, false));

        assertTrue(Pb.waitFor(10000, () -> showsHour(query, "07:00")));
    }

    @Test
    public void p2pDeviceListsTodaysHoursFromTheMonthSummary() {
        Device nvr = FleetServer.addDevice("PBQ-P2P-1", "admin", "pw", 4);
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 10, 0), Pb.phoneTime(LocalDate.now(), 10, 5), 0);

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBQ-P2P-1"), false));

        assertTrue(Pb.waitFor(15000, () -> showsHour(query, "10:00")));
        // The "0x20" log entry and today's mark in summaryResult both have to be there besides the
        // 10:00 hour.
        assertTrue(nvr.log.contains("0x20"));
        assertEquals('1', query.summaryResult.charAt(LocalDate.now().getDayOfMonth() - 1));
    }

    @Test
    public void wifiDvrListsTodaysHoursFromItsRecordList() {
        // A 3-minute record on channel 1 at 06:00 on the camera's clock.
        CameraServers.wifiDvr().addRecord(1, Pb.cameraTime(LocalDate.now(), 6, 0), Pb.cameraTime(LocalDate.now(), 6, 3), "2");

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));

        assertTrue(Pb.waitFor(10000, () -> showsHour(query, "06:00")));
    }

    @Test
    public void wifiDvrMonthWithoutRecordListFallsBackToTheMp4Files() {
        // Two months back, on the 5th, or on the 6th when today is the 5th.
        LocalDate day = LocalDate.now().minusMonths(2).withDayOfMonth(LocalDate.now().getDayOfMonth() == 5 ? 6 : 5);
        // Only an MP4 file is put on the card, with no record added, and 083000 in its name puts
        // it in hour 08.
        CameraServers.wifiDvr().putFile(String.format("mmc/dcim/NORM_ch1_%1$tY%1$tm%1$td-083000.mp4", day), new byte[]{0}, 60);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));

        query.findViewById(R.id.btn_day).performClick();
        SimpleCalendarView calendar = query.findViewById(R.id.calendarView);
        // Two taps on the previous arrow, then the day's cell.
        Pb.tapCalendar(calendar, 0, 0, -1);
        Pb.tapCalendar(calendar, 0, 0, -1);
        Pb.tapCalendar(calendar, day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        assertTrue(Pb.waitFor(15000, () -> query.summaryResult.charAt(day.getDayOfMonth() - 1) == '1'));
        query.findViewById(R.id.btn_confirm).performClick();

        // The grid is read at once after confirm, with no wait.
        assertTrue(showsHour(query, "08:00"));
    }

    @Test
    public void gmsVehicleListsTodaysCloudHours() {
        // Two minutes from 04:10 on the vehicle's clock, shown under 04:00.
        GmsServer.addRecording("V001", 1, Pb.vehicleTime(LocalDate.now(), 4, 10), Pb.vehicleTime(LocalDate.now(), 4, 12));

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), false));

        assertTrue(Pb.waitFor(20000, () -> showsHour(query, "04:00")));
    }

    @Test
    public void gmsVehicleSdCardListsTodaysHours() {
        // The SD card path is seeded on the phone's clock, unlike the cloud test above.
        GmsServer.addRecording("V001", 1, Pb.phoneTime(LocalDate.now(), 3, 30), Pb.phoneTime(LocalDate.now(), 3, 40));

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), true));

        assertTrue(Pb.waitFor(20000, () -> showsHour(query, "03:00")));
    }

    @Test
    public void p2pDeviceWithAWrongPasswordShowsNoHours() {
        // The NVR's password is "right" while Pb.p2p sends "pw", so the login fails.
        Device nvr = FleetServer.addDevice("PBQ-P2P-2", "admin", "right", 4);
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 10, 0), Pb.phoneTime(LocalDate.now(), 10, 5), 0);

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBQ-P2P-2"), false));

        // The failure must show the PlayBackPlayProgressMsg02 toast and leave the grid empty.
        assertTrue(Pb.waitFor(15000, () -> query.getString(R.string.PlayBackPlayProgressMsg02).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Pb.labels((GridView) query.findViewById(R.id.gv_list)).isEmpty());
    }

    @Test
    public void wifiDvrRecordingOverMidnightKeepsTheRestOfTheList() {
        LocalDate day = LocalDate.now().minusMonths(1).withDayOfMonth(11);
        // Last month's 11th at 08:00, a record from 23:50 on the 10th to 00:10 on the 11th, and
        // the 12th at 09:00, added in that order.
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(day, 8, 0), Pb.cameraTime(day, 8, 5), "0");
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(day.minusDays(1), 23, 50), Pb.cameraTime(day, 0, 10), "0");
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(day.plusDays(1), 9, 0), Pb.cameraTime(day.plusDays(1), 9, 5), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));

        query.findViewById(R.id.btn_day).performClick();
        Pb.tapCalendar(query.findViewById(R.id.calendarView), 0, 0, -1);

        // The 12th, index 11, being marked shows the record added after the one crossing midnight
        // was still read; the 11th, index 10, is marked as well.
        assertTrue(Pb.waitFor(10000, () -> query.summaryResult.charAt(11) == '1'));
        assertEquals('1', query.summaryResult.charAt(10));
    }

    @Test
    public void wifiDvrFileOverMidnightKeepsTheRestOfTheFileList() {
        LocalDate day = LocalDate.now().minusMonths(2).withDayOfMonth(11);
        // Three files two months back, at 08:00 on the 11th, 23:59 on the 10th and 09:00 on the
        // 12th, in that order.
        for (String time : new String[]{"%1$tY%1$tm11-080000", "%1$tY%1$tm10-235900", "%1$tY%1$tm12-090000"})
            CameraServers.wifiDvr().putFile(String.format("mmc/dcim/NORM_ch1_" + time + ".mp4", day), new byte[]{0}, 120);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));

        query.findViewById(R.id.btn_day).performClick();
        Pb.tapCalendar(query.findViewById(R.id.calendarView), 0, 0, -1);
        Pb.tapCalendar(query.findViewById(R.id.calendarView), 0, 0, -1);

        // As with records, index 11 (the 12th) and index 10 (the 11th) must both be marked.
        assertTrue(Pb.waitFor(15000, () -> query.summaryResult.charAt(11) == '1'));
        assertEquals('1', query.summaryResult.charAt(10));
    }

    @Test
    public void extrasOfAPlayingDeviceCrossToTheScreen() {
        DeviceManagement dm = Pb.ipCamera();
        // A running Timer is set on the device object before it is sent, as on a device that is
        // playing.
        dm.m_videoTimer = new Timer();
        Intent sent = Pb.queryIntent(dm, false);
        // the system parcels the intent between the two screens
        Parcel parcel = Parcel.obtain();
        // Writing the Intent into a Parcel and reading it back puts the DeviceManagement extra
        // through parcelling before the screen reads it.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The timer is cancelled once parcelled so its thread does not outlive the test.
        dm.m_videoTimer.cancel();

        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, received);

        // The screen must read the camera's address from the parcelled extras.
        assertEquals(CameraServers.IP_CAMERA_IP, query.dIP);
    }
}
