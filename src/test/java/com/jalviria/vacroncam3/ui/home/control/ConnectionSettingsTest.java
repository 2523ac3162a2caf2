package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.add_device.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.cloud.CloudServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** The connection rows of the settings: edited, the UID scanned from a QR code, saved at the cloud or on the phone. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSettingsTest {

    @After
    public void close() {
        // Pauses, stops and destroys each screen DeviceRow opened, newest first, so one test's
        // streams and screens don't carry into the next.
        DeviceRow.closeAll();
    }

    @Test
    public void editedNameAndScannedUidAreSavedAtTheCloudAndTheScreenReconnects() {
        String serial = cloudNvr("NVRUID0001");
        // A second fleet device, the one the scanned UID points to; its log later shows whether
        // the screen connected to it.
        Device replaced = FleetServer.addDevice("NVRUID0002", "admin", "pw123", 4);
        DeviceControlActivity a = connectionRows(serial, "NVRUID0001", "secret1");
        // connectionRows gives null when the FFmpeg natives are absent, because the P2P screen
        // then fails as it resumes, so the test ends here with nothing checked.
        if (a == null) return;

        // In this P2P NVR's list, position 1 is the name row, as the saved NAME shows.
        edit(a, 1, "Back Yard");
        // Position 2 opens the UID row's dialog, whose scan button is used below instead of
        // typing.
        tap(a, 2);
        // The camera permission is granted before the scan button is pressed, and the button is
        // then expected to start CaptureActivity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.view_changeData.findViewById(R.id.btn_uid_search).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Hands back a QRCODE extra as the scanner's result; the dialog's et_o_name field must
        // then hold the scanned UID.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QRCODE", "NVRUID0002"));
        assertEquals("NVRUID0002", ((EditText) a.view_changeData.findViewById(R.id.et_o_name)).getText().toString());
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();

        // One press of btn_SETSave sends both the name edit and the UID edit.
        a.findViewById(R.id.btn_SETSave).performClick();

        // The title only changes once the save has come back, which gives it 15 seconds.
        assertTrue(DeviceRow.waitFor(() -> "Back Yard".equals(DeviceRow.text(a, R.id.tv_title)), 15000));
        Map<String, String> saved = CloudServer.devices("ann@example.com").get(0);
        assertEquals("Back Yard", saved.get("NAME"));
        assertEquals("NVRUID0002", saved.get("P2P_UID"));
        // TYPE stays "2", as cloudNvr seeded it; the edits change only NAME and P2P_UID.
        assertEquals("2", saved.get("TYPE"));
        // Waits up to 20 seconds for the device behind the scanned UID to log 0x1C; if it never
        // does, its whole log becomes the failure message.
        assertTrue(replaced.log.toString(), DeviceRow.waitFor(() -> replaced.log.contains("0x1C"), 20000));
    }

    @Test
    public void aSaveTheCloudRefusesKeepsTheDevice() {
        String serial = cloudNvr("NVRUID0003");
        // The screen signs in with a password other than the account's secret1, so the cloud
        // refuses the save.
        DeviceControlActivity a = connectionRows(serial, "NVRUID0003", "old-password");
        if (a == null) return;

        edit(a, 1, "Back Yard");
        a.findViewById(R.id.btn_SETSave).performClick();

        // A refusal shows as a toast, and the toast must carry status 007.
        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals(a.getString(R.string.server_register_status_007), ShadowToast.getTextOfLatestToast());
        // Neither the title nor the cloud's record may take the edited name.
        assertEquals("Yard NVR", DeviceRow.text(a, R.id.tv_title));
        assertEquals("Yard NVR", CloudServer.devices("ann@example.com").get(0).get("NAME"));
    }

    @Test
    public void dkDvrByAddressKeptOnThePhoneSavesAndReconnectsToTheEditedAddressAndPort() {
        StandIns.startAll();
        Camera dk = CameraServers.dkDvr();
        // Stream count before the save; growth afterwards shows the screen reconnected to the
        // edited address.
        int before = dk.liveStreams().size();
        String serial = "Repair_0CA5B0C4D5E6";
        ADD_DEVICE_DBService db = new ADD_DEVICE_DBService(RuntimeEnvironment.getApplication());
        db.executeUpdate("insert into add_devices_data (id, num, email, pwd, app_type, name, type, address, sport, is_p2p, uid, d_acc, d_pwd, tot_ch)"
                + " values (?, 1, 'ann@example.com', 'secret1', 'N', 'Gate DVR', '6', '127.0.0.19', '81', 'N', '', 'admin', 'admin', '4')",
                new Object[]{serial});
        db.close();
        // The row's admin/admin login matches the table's d_acc and d_pwd.
        DeviceControlActivity a = DeviceRow.open(DeviceRow.listed("6", "Gate DVR", "4", serial, "N", "", "127.0.0.19", "81", "admin", "admin"),
                "ann@example.com", "secret1");
        DeviceRow.controlButton(a, R.string.control_set).performClick();
        tap(a, 0);

        // For this device, positions 2 and 3 are the address and port rows, as stored() reads them
        // back.
        edit(a, 2, CameraServers.DK_DVR_IP);
        edit(a, 3, "80");
        a.findViewById(R.id.btn_SETSave).performClick();

        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.server_register_status_save_ok).equals(ShadowToast.getTextOfLatestToast()), 15000));
        // stored() gives "address:port" from the table, so both edits must have reached it.
        assertEquals(CameraServers.DK_DVR_IP + ":80", stored(serial));
        if (!AppHost.ffmpeg()) return; // no FFmpeg natives on this machine: the stream thread sets up its decoder first (README, Machines)
        assertTrue(DeviceRow.waitFor(() -> dk.liveStreams().size() > before, 20000));
    }

    @Test
    public void ipCameraByAddressIsSavedAtTheCloudWithTheEditedAddressAndReconnectsThere() {
        StandIns.startAll();
        Camera cam = CameraServers.ipCamera();
        int before = cam.liveStreams().size();
        // The account must exist at the cloud before a device can be added to it.
        CloudServer.addAccount("ann@example.com", "secret1", "Ann");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("TYPE", "1");
        d.put("NAME", "Door cam");
        d.put("ADDRESS", "127.0.0.19");
        d.put("SPORT", "80");
        d.put("IS_P2P", "N");
        d.put("TOT_CH", "1");
        String serial = CloudServer.addDevice("ann@example.com", d);
        DeviceControlActivity a = DeviceRow.open(DeviceRow.listed("1", "Door cam", "1", serial, "N", "", "127.0.0.19", "80", "admin", "admin"),
                "ann@example.com", "secret1");
        DeviceRow.controlButton(a, R.string.control_set).performClick();
        tap(a, 0);

        // Only the address is edited; the port stays at the seeded 80.
        edit(a, 2, CameraServers.IP_CAMERA_IP);
        a.findViewById(R.id.btn_SETSave).performClick();

        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.server_register_status_save_ok).equals(ShadowToast.getTextOfLatestToast()), 15000));
        Map<String, String> saved = CloudServer.devices("ann@example.com").get(0);
        assertEquals(CameraServers.IP_CAMERA_IP, saved.get("ADDRESS"));
        // A device reached by address keeps an empty P2P_UID at the cloud.
        assertEquals("", saved.get("P2P_UID"));
        assertTrue(DeviceRow.waitFor(() -> cam.liveStreams().size() > before, 20000));
    }

    /** The address and stream port the phone's table keeps for the device. */
    private static String stored(String serial) {
        ADD_DEVICE_DBService db = new ADD_DEVICE_DBService(RuntimeEnvironment.getApplication());
        Cursor c = db.executeQuery("select address, sport from add_devices_data where id = ?", new String[]{serial});
        String value = c.moveToFirst() ? c.getString(0) + ":" + c.getString(1) : null;
        c.close();
        db.close();
        return value;
    }

    private static String cloudNvr(String uid) {
        StandIns.startAll();
        FleetServer.addDevice(uid, "admin", "pw123", 4);
        CloudServer.addAccount("ann@example.com", "secret1", "Ann");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("TYPE", "2");
        d.put("NAME", "Yard NVR");
        d.put("P2P_UID", uid);
        d.put("IS_P2P", "Y");
        d.put("TOT_CH", "4");
        return CloudServer.addDevice("ann@example.com", d);
    }

    /** The settings' connection rows of the account's P2P NVR. */
    private static DeviceControlActivity connectionRows(String serial, String uid, String password) {
        // A P2P row with no IP address and port 80, so only its UID can reach the device.
        DeviceManagement row = DeviceRow.listed("2", "Yard NVR", "4", serial, "Y", uid, "", "80");
        DeviceControlActivity a = DeviceRow.open(row, "ann@example.com", password);
        // null means the screen could not be set up without the FFmpeg natives; callers must stop
        // on it.
        if (a == null) return null;
        DeviceRow.controlButton(a, R.string.control_set).performClick();
        // Row 0 of the settings list leads to the connection rows.
        tap(a, 0);
        // The save button showing confirms that the connection rows are up.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_SETSave).getVisibility());
        return a;
    }

    private static void edit(DeviceControlActivity a, int position, String value) {
        // Opens the row's dialog, types into its et_o_name field and confirms; the row at position
        // must be one that opens this text dialog.
        tap(a, position);
        ((EditText) a.view_changeData.findViewById(R.id.et_o_name)).setText(value);
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();
    }

    private static void tap(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        // Gets the row's view from the adapter and clicks it with position as both position and
        // id, then runs the UI work that the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        DeviceRow.idle();
    }
}
