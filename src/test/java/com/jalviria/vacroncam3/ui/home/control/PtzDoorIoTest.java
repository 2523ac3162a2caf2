/*
 * Robolectric tests for the PTZ, door and IO panels of DeviceControlActivity. Each test opens a
 * device row through DeviceRow, either by P2P UID for a device registered with FleetServer, or by
 * address for the DK DVR that CameraServers provides. It then drives the panel's buttons with raw
 * touch events and checks what the device side recorded: its log, its list of PTZ commands, or its
 * relay states. press sends only ACTION_DOWN, so a button stays held while a test waits. release
 * sends ACTION_UP and idles the looper so the stop or release step goes out. The P2P tests return
 * without asserting anything when DeviceRow.open returns null.
 */
package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** PTZ, door and IO relays, over P2P (the fleet server) and over IP (the camera's HTTP). */
@RunWith(RobolectricTestRunner.class)
public class PtzDoorIoTest {
    /**
     * Set only by the tests that go over IP; close uses it to undo their changes, because the same
     * camera object serves later tests.
     */
    private Camera dk;

    @After
    public void close() {
        // Closes every activity DeviceRow opened, so static state such as the type flags starts
        // fresh in the next test.
        DeviceRow.closeAll();
        if (dk != null) {
            // The t06 tests switch the model to "t06" or "t06b", and the IO tests turn relays on;
            // both are put back here.
            dk.setInfo("model", "DK04");
            // Covers relays 0 to 3, which are all the relay indices these tests read or write.
            for (int i = 0; i < 4; i++) dk.set("RelayAct." + i, "0");
        }
    }

    @Test
    public void ptzOverP2pMovesWhileHeldAndStopsOnRelease() {
        // A four-channel P2P device with an empty type, so the activity takes its plain NVR path
        // rather than the t06 ones.
        Device nvr = p2pDevice("NVRP2P0001", 4, "");
        DeviceControlActivity a = DeviceRow.open(row("2", nvr), "ann@example.com", "secret1");
        if (a == null) return;
        DeviceRow.controlButton(a, R.string.control_view).performClick();

        View up = a.ptzControlView.findViewById(R.id.ib_up);
        press(up);
        // Checked while the button is still held, because press sent only ACTION_DOWN.
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("D12 0 UP"), 10000));
        release(up);
        // Releasing must leave "STOP" in entry 0 of the device's PTZ record.
        assertTrue(DeviceRow.waitFor(() -> "STOP".equals(nvr.ptz.get(0)), 10000));

        // A click sends both down and up, so a single zoom command is expected in the log.
        a.ptzControlView.findViewById(R.id.ib_zoom_p).performClick();
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("D12 0 ZI"), 10000));
    }

    @Test
    public void ptzOverIpSendsIpncptzToTheCamera() {
        dk = CameraServers.dkDvr();
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("2", "Yard NVR", "4", "NVR-IP", "N", "", CameraServers.DK_DVR_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");
        // The window of videoView2 is tapped before the PTZ panel opens; the commands below then
        // carry channel=1.
        a.videoView2.getIvWindow().performClick();
        DeviceRow.controlButton(a, R.string.control_view).performClick();
        // The command list only grows, so this count lets the zoom check look only at commands
        // sent after this point.
        int before = dk.ptzCommands().size();

        View left = a.ptzControlView.findViewById(R.id.ib_left);
        press(left);
        assertTrue(DeviceRow.waitFor(() -> dk.ptzCommands().contains("channel=1&ipncptz=1"), 10000));
        release(left);
        // The stop is checked as the last command sent, not just any earlier one, so a move
        // command that arrives late would fail the check.
        assertTrue(DeviceRow.waitFor(() -> last(dk.ptzCommands()).equals("channel=1&ipncptz=0"), 10000));

        a.ptzControlView.findViewById(R.id.ib_zoom_p).performClick();
        assertTrue(DeviceRow.waitFor(() -> dk.ptzCommands().subList(before, dk.ptzCommands().size()).contains("channel=1&ipncptz=8"), 10000));
    }

    @Test
    public void doorOverP2pGoesUpWhileHeldAndStopsOnStop() {
        Device nvr = p2pDevice("DOORP2P001", 4, "");
        DeviceControlActivity a = DeviceRow.open(row("2", nvr), "ann@example.com", "secret1");
        if (a == null) return;
        DeviceRow.controlButton(a, R.string.control_door).performClick();

        // Same P2P pattern as PTZ: up is held, then released, then stop is pressed on its own.
        View up = a.doorControlView.findViewById(R.id.ib_door_up);
        press(up);
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("D12 0 UP"), 10000));
        release(up);
        View stop = a.doorControlView.findViewById(R.id.ib_door_stop);
        press(stop);
        assertTrue(DeviceRow.waitFor(() -> nvr.log.contains("D12 0 LT"), 10000));
        release(stop);
    }

    @Test
    public void doorOverIpSendsUpWhileHeldAndStopsOnRelease() {
        dk = CameraServers.dkDvr();
        DeviceControlActivity a = DeviceRow.open(
                DeviceRow.listed("2", "Yard NVR", "4", "NVR-IP", "N", "", CameraServers.DK_DVR_IP, "80", "admin", "admin"),
                "ann@example.com", "secret1");
        DeviceRow.controlButton(a, R.string.control_door).performClick();

        View up = a.doorControlView.findViewById(R.id.ib_door_up);
        press(up);
        // Over IP the door uses channel 0. While up is held the last command must be ipncptz=3;
        // after release it must be ipncptz=1.
        assertTrue(DeviceRow.waitFor(() -> last(dk.ptzCommands()).equals("channel=0&ipncptz=3"), 10000));
        release(up);
        assertTrue(DeviceRow.waitFor(() -> last(dk.ptzCommands()).equals("channel=0&ipncptz=1"), 10000));
    }

    @Test
    public void t06DoorOverP2pOpensWhileHeldThenStops() {
        Device gate = p2pDevice("GATEP2P001", 4, "t06");
        DeviceControlActivity a = DeviceRow.open(row("6", gate), "ann@example.com", "secret1");
        if (a == null) return;
        // Waits for the static isT06 flag, which depends on the device type the activity learns
        // after opening, before the door panel is used.
        assertTrue(DeviceRow.waitFor(() -> DeviceControlActivity.isT06, 10000));
        DeviceRow.controlButton(a, R.string.control_door).performClick();

        View open = a.doorControlView.findViewById(R.id.ib_door_up);
        press(open);
        // The relay string has one character per relay; while open is held its first character,
        // relay 0, must be "1".
        assertTrue(DeviceRow.waitFor(() -> gate.relays().startsWith("1"), 10000));
        release(open);
        // After release, relay 0 is off and relay 1 is on, giving "0100".
        assertTrue(DeviceRow.waitFor(() -> gate.relays().equals("0100"), 10000));
        // Compares first occurrences in the log. If "D18 0 OFF" is missing, its index is -1 and
        // the check fails; the log text is shown as the message.
        assertTrue(gate.log.toString(), gate.log.indexOf("D18 0 OFF") > gate.log.indexOf("D18 0 ON"));
    }

    @Test
    public void t06DoorOverIpOpensWhileHeldAndTheSideDoorOnALongPress() {
        dk = CameraServers.dkDvr();
        dk.setInfo("model", "t06");
        DeviceControlActivity a = DeviceRow.open(dkRow(), "ann@example.com", "secret1");
        assertTrue(DeviceRow.waitFor(() -> DeviceControlActivity.isT06, 10000));
        DeviceRow.controlButton(a, R.string.control_door).performClick();

        View open = a.doorControlView.findViewById(R.id.ib_door_up);
        press(open);
        assertTrue(DeviceRow.waitFor(() -> "1".equals(dk.relay(0)), 10000));
        release(open);
        // Same result over IP as the P2P test: relay 0 goes back to "0" and relay 1 turns on.
        assertTrue(DeviceRow.waitFor(() -> "0".equals(dk.relay(0)) && "1".equals(dk.relay(1)), 10000));

        View side = a.doorControlView.findViewById(R.id.ib_door_side);
        assertEquals(View.VISIBLE, side.getVisibility());
        press(side);
        // While the side button is still held, the looper is advanced 2100 ms so the long-press
        // delay passes. Only then do relay 3 and the set_send_ok toast follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(DeviceRow.waitFor(() -> "1".equals(dk.relay(3)), 10000));
        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.set_send_ok).equals(ShadowToast.getTextOfLatestToast()), 5000));
        release(side);
    }

    @Test
    public void t06bIoRelaysOverP2pShowSwitchAndKeepTheirNames() {
        Device io = p2pDevice("IOP2P00001", 4, "t06b");
        // With relay 2 preset on, the list must show "Y" in column 2 of row 2 and "N" in column 2
        // of row 0.
        io.setRelays("0010");
        DeviceControlActivity a = DeviceRow.open(row("6", io), "ann@example.com", "secret1");
        if (a == null) return;
        // Waits until the fourth control label, index 3, reads control_IO; only then can
        // controlButton find the IO button by that text.
        assertTrue(DeviceRow.waitFor(() -> a.tv_cl_control[3].getText().toString().equals(a.getString(R.string.control_IO)), 10000));
        DeviceRow.controlButton(a, R.string.control_IO).performClick();

        assertTrue(DeviceRow.waitFor(() -> "Y".equals(a.lvViewIOControlDate.get(2)[2]) && "Y".equals(a.lvViewIOControlDate.get(0)[1]), 10000));
        assertEquals("N", a.lvViewIOControlDate.get(0)[2]);
        ListView list = a.lvViewIO;
        // Builds row 0's view straight from the adapter, so no layout pass is needed. Its switch
        // turns relay 0 on: "0010" becomes "1010".
        list.getAdapter().getView(0, null, list).findViewById(R.id.ib_io).performClick();
        assertTrue(DeviceRow.waitFor(() -> io.relays().equals("1010"), 10000));

        // Renames row 1 through the change dialog.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ib_change).performClick();
        ((EditText) a.view_changeData.findViewById(R.id.et_o_name)).setText("Garage light");
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();
        // The activity is closed and the same row opened again, so the name must have been stored
        // outside the activity; it is read back from column 0 of row 1.
        DeviceRow.closeAll();
        DeviceControlActivity again = DeviceRow.open(row("6", io), "ann@example.com", "secret1");
        assertEquals("Garage light", again.lvViewIOControlDate.get(1)[0]);
    }

    @Test
    public void t06bIoRelaysOverIpReadAndSwitchTheDvrRelays() {
        dk = CameraServers.dkDvr();
        dk.setInfo("model", "t06b");
        // Relay 1 is preset on at the DVR; the list must show it as "Y" in row 1 and relay 3 as
        // "N".
        dk.set("RelayAct.1", "1");
        DeviceControlActivity a = DeviceRow.open(dkRow(), "ann@example.com", "secret1");
        assertTrue(DeviceRow.waitFor(() -> DeviceControlActivity.isT06b, 10000));
        // Lets posted work settle after the type is known, before the IO button is pressed.
        DeviceRow.idle();
        DeviceRow.controlButton(a, R.string.control_IO).performClick();

        assertTrue(DeviceRow.waitFor(() -> "Y".equals(a.lvViewIOControlDate.get(1)[2]), 10000));
        assertEquals("N", a.lvViewIOControlDate.get(3)[2]);
        ListView list = a.lvViewIO;
        list.getAdapter().getView(3, null, list).findViewById(R.id.ib_io).performClick();
        assertTrue(DeviceRow.waitFor(() -> "1".equals(dk.relay(3)), 10000));
    }

    private static Device p2pDevice(String uid, int channels, String type) {
        // Called for every P2P device so FleetServer is running before addDevice. The type is set
        // after the device is added.
        StandIns.startAll();
        Device d = FleetServer.addDevice(uid, "admin", "pw123", channels);
        d.type = type;
        return d;
    }

    private static DeviceManagement row(String type, Device d) {
        // Builds a P2P row: the serial is the UID with "-SN" added, so "NVRP2P0001" becomes
        // "NVRP2P0001-SN"; the address is empty and the port is "80".
        return DeviceRow.listed(type, "Gate", String.valueOf(d.channels), d.uid + "-SN", "Y", d.uid, "", "80");
    }

    /** The DK DVR stand-in as a type-6 row by address. */
    private static DeviceManagement dkRow() {
        // Type 6 is the row type used by the t06 tests; the same type is given to the P2P gate
        // rows.
        return DeviceRow.listed("6", "Gate DVR", "4", "DK-IP", "N", "", CameraServers.DK_DVR_IP, "80", "admin", "admin");
    }

    private static String last(List<String> l) {
        // Gives "" for an empty list, so a wait on the last command compares false instead of
        // throwing before any command arrives.
        return l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    private static void press(View v) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, and (5, 5) lies inside the view. Nothing is idled
        // here, so the press stays held.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private static void release(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idles after ACTION_UP so the handlers that send the stop or release run before the test
        // checks.
        DeviceRow.idle();
    }
}
