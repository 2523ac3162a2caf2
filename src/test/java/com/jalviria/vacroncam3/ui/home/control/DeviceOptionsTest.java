package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.StandIns;
import stubs.cloud.CloudServer;

/** The options panel: rename, delete and share the device, for guests, accounts and queued devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOptionsTest {

    @After
    public void close() {
        // Closes every screen the test opened so that no screen outlives it.
        DeviceRow.closeAll();
    }

    @Test
    public void guestRenameIsKeptInTheGuestList() throws Exception {
        // Two guest devices, so the test can show that only the first one changes and the list
        // keeps its order.
        guestList(device("G-1", "Yard NVR"), device("G-2", "Shop"));
        // A null account opens the screen as a guest, with GUEST_LOGIN "Y".
        DeviceControlActivity a = DeviceRow.open(nvr("G-1", "Yard NVR"), null, null);

        rename(a, "Back Yard");

        assertTrue(DeviceRow.waitFor(() -> "Back Yard".equals(DeviceRow.text(a, R.id.tv_title)), 5000));
        // A successful rename also closes the options panel.
        assertEquals(View.GONE, a.findViewById(R.id.cl_options).getVisibility());
        // The list is read back as the app left it, after rewriting DEVICE_LIST.
        JSONArray kept = new JSONArray(guestListNow());
        assertEquals("Back Yard", kept.getJSONObject(0).getString("NAME"));
        assertEquals("Shop", kept.getJSONObject(1).getString("NAME"));
    }

    @Test
    public void guestDeleteDropsTheDeviceAndClosesTheScreen() throws Exception {
        guestList(device("G-1", "Yard NVR"), device("G-2", "Shop"));
        DeviceControlActivity a = DeviceRow.open(nvr("G-1", "Yard NVR"), null, null);

        a.findViewById(R.id.ib_options).performClick();
        // Delete is pressed with no other step, and the screen is expected to finish by itself.
        a.findViewById(R.id.btn_del).performClick();

        assertTrue(DeviceRow.waitFor(a::isFinishing, 5000));
        JSONArray kept = new JSONArray(guestListNow());
        assertEquals(1, kept.length());
        // Only the second device, G-2, is left in the list.
        assertEquals("G-2", kept.getJSONObject(0).getString("SERIAL_NO"));
    }

    @Test
    public void guestWithoutAGuestListGetsTheDisconnectedMessage() {
        // Called with no devices, so DEVICE_LIST is written as an empty string, not "[]"; the
        // rename must then fail with status 013.
        guestList();
        DeviceControlActivity a = DeviceRow.open(nvr("G-1", "Yard NVR"), null, null);

        rename(a, "Back Yard");

        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(a.getString(R.string.server_register_status_013), ShadowToast.getTextOfLatestToast());
        assertEquals("Yard NVR", DeviceRow.text(a, R.id.tv_title));
    }

    @Test
    public void accountRenameReachesTheCloud() {
        // cloudDevice creates the account and returns the serial the cloud gave the device.
        String serial = cloudDevice("ann@example.com");
        DeviceControlActivity a = DeviceRow.open(nvr(serial, "Yard NVR"), "ann@example.com", "secret1");

        rename(a, "Back Yard");

        assertTrue(DeviceRow.waitFor(() -> "Back Yard".equals(DeviceRow.text(a, R.id.tv_title)), 10000));
        assertEquals("Back Yard", CloudServer.devices("ann@example.com").get(0).get("NAME"));
    }

    @Test
    public void accountRenameTheCloudRefusesKeepsTheName() {
        String serial = cloudDevice("ann@example.com");
        // A password the cloud won't accept, so it refuses the rename with status 007.
        DeviceControlActivity a = DeviceRow.open(nvr(serial, "Yard NVR"), "ann@example.com", "changed-elsewhere");

        rename(a, "Back Yard");

        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(a.getString(R.string.server_register_status_007), ShadowToast.getTextOfLatestToast());
        assertEquals("Yard NVR", DeviceRow.text(a, R.id.tv_title));
        assertEquals("Yard NVR", CloudServer.devices("ann@example.com").get(0).get("NAME"));
    }

    @Test
    public void accountDeleteRemovesTheDeviceAtTheCloud() {
        String serial = cloudDevice("ann@example.com");
        DeviceControlActivity a = DeviceRow.open(nvr(serial, "Yard NVR"), "ann@example.com", "secret1");

        a.findViewById(R.id.ib_options).performClick();
        a.findViewById(R.id.btn_del).performClick();

        assertTrue(DeviceRow.waitFor(a::isFinishing, 10000));
        // Deleting must leave the account with no devices at the cloud.
        assertTrue(CloudServer.devices("ann@example.com").isEmpty());
    }

    @Test
    public void shareShowsTheLinkTheCloudMade() {
        String serial = cloudDevice("ann@example.com");
        DeviceControlActivity a = DeviceRow.open(nvr(serial, "Yard NVR"), "ann@example.com", "secret1");

        a.findViewById(R.id.tv_share_device).performClick();

        // cl01_options is the part that shows once the cloud has returned a link.
        assertTrue(DeviceRow.waitFor(() -> a.findViewById(R.id.cl01_options).getVisibility() == View.VISIBLE, 10000));
        String link = DeviceRow.text(a, R.id.tv_o_linkname);
        assertTrue(link, link.startsWith("https://cloud-account.example/share?"));
        // The link must name this device's serial as its d2 parameter.
        assertTrue(link, link.contains("d2=" + serial));
    }

    @Test
    public void queuedDeviceRenameIsKeptInItsTableButNotToAnotherQueuedName() {
        // Two devices queued for the same account, each under its own name.
        queue("Repair_001122334455", "Yard NVR");
        queue("Repair_001122334466", "Shop");
        DeviceManagement row = nvr("Repair_001122334455", "Yard NVR");
        // "Shop" also goes into DEVICE_NAME_ALL, so renaming to it must be refused with
        // add_d_name_exists.
        DeviceControlActivity a = DeviceRow.open(row, "ann@example.com", "secret1", "Shop");

        rename(a, "Shop");
        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(a.getString(R.string.add_d_name_exists), ShadowToast.getTextOfLatestToast());

        // The second rename reuses the panel; rename opens it only when it is hidden.
        rename(a, "Back Yard");
        assertTrue(DeviceRow.waitFor(() -> "Back Yard".equals(DeviceRow.text(a, R.id.tv_title)), 5000));
        assertEquals("Back Yard", queuedName("Repair_001122334455"));
        // The other queued device's name must be left as it was.
        assertEquals("Shop", queuedName("Repair_001122334466"));
    }

    private static void rename(DeviceControlActivity a, String name) {
        // Opens the panel only when it is not yet showing; a second click could otherwise toggle
        // it shut.
        if (a.findViewById(R.id.cl_options).getVisibility() != View.VISIBLE) a.findViewById(R.id.ib_options).performClick();
        ((EditText) a.findViewById(R.id.et_o_name)).setText(name);
        // Save must be enabled once a name is typed, or the click below would do nothing.
        assertTrue(a.findViewById(R.id.btn_save).isEnabled());
        a.findViewById(R.id.btn_save).performClick();
    }

    private static DeviceManagement nvr(String serial, String name) {
        // Always a by-address row with IS_P2P "N", so opening it never needs the FFmpeg natives.
        return DeviceRow.listed("2", name, "4", serial, "N", "", "127.0.0.19", "80");
    }

    private static Map<String, String> device(String serial, String name) {
        // A full device record, the same fields that guest entries and cloud devices use, in
        // insertion order.
        Map<String, String> d = new LinkedHashMap<>();
        d.put("SERIAL_NO", serial);
        d.put("TYPE", "2");
        d.put("NAME", name);
        d.put("D_ACC", "admin");
        d.put("D_PWD", "pw123");
        d.put("ADDRESS", "127.0.0.19");
        d.put("P2P_UID", "");
        d.put("MAC", "00-11-22-33-44-55");
        d.put("SPORT", "80");
        d.put("TOT_CH", "4");
        d.put("IS_MAIN", "Y");
        d.put("IS_AUDIO", "Y");
        d.put("IS_P2P", "N");
        d.put("IS_CONN_WIFI", "N");
        d.put("WIFI_NAME", "");
        d.put("WIFI_PASSWORD", "");
        return d;
    }

    /** The guest list a guest's share links left on the phone. */
    @SafeVarargs
    private static void guestList(Map<String, String>... devices) {
        JSONArray list = new JSONArray();
        // Each device goes into the array as a JSON string, not as a nested object.
        for (Map<String, String> d : devices) list.put(new JSONObject(d).toString());
        // With no devices, an empty string is stored rather than an empty array, which is the case
        // the disconnected-message test needs.
        prefs().edit().putString("DEVICE_LIST", devices.length == 0 ? "" : list.toString()).commit();
    }

    private static String guestListNow() {
        // Gives "" when DEVICE_LIST is absent.
        return prefs().getString("DEVICE_LIST", "");
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GUEST_DEVICE_LIST_DATA", Context.MODE_PRIVATE);
    }

    private static String cloudDevice(String account) {
        StandIns.startAll();
        CloudServer.addAccount(account, "secret1", "Ann");
        Map<String, String> d = device("", "Yard NVR");
        // SERIAL_NO is dropped so that the cloud assigns one, which addDevice returns.
        d.remove("SERIAL_NO");
        return CloudServer.addDevice(account, d);
    }

    /** A device the add screen queued locally because the cloud could not be reached. */
    private static void queue(String id, String name) {
        ADD_DEVICE_DBService db = new ADD_DEVICE_DBService(RuntimeEnvironment.getApplication());
        // The queued row has num 1 and the same email and password that the tests sign in with.
        db.executeUpdate("insert into add_devices_data (id, num, email, pwd, app_type, name, type, address, sport, is_p2p, uid, d_acc, d_pwd, tot_ch)"
                + " values (?, ?, ?, ?, 'N', ?, '2', '127.0.0.19', '80', 'N', '', 'admin', 'pw123', '4')",
                new Object[]{id, 1, "ann@example.com", "secret1", name});
        db.close();
    }

    private static String queuedName(String id) {
        ADD_DEVICE_DBService db = new ADD_DEVICE_DBService(RuntimeEnvironment.getApplication());
        Cursor c = db.executeQuery("select name from add_devices_data where id = ?", new String[]{id});
        // The result of moveToFirst is not checked, so an id with no row fails at getString.
        c.moveToFirst();
        String name = c.getString(0);
        c.close();
        db.close();
        return name;
    }
}
