/*
 * Robolectric tests of how the home list is filled for each kind of login: a guest with devices
 * kept on the phone, a guest with none, a cloud account, an account holding a GMS server, a phone
 * on a DVR's Wi-Fi, and an account with a queued device. cloudDevice and gmsServer are public
 * because other test classes build their cloud entries from them. There is no @Before here, so
 * tests that need servers call StandIns.startAll themselves.
 */
package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StandIns;
import stubs.gms.GmsServer;
import stubs.camera.CameraServers;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    @After
    public void close() {
        HomeStart.closeAll();
    }

    @Test
    public void guestSeesTheDevicesKeptOnThePhone() {
        LoginActivity login = HomeStart.login();
        AccountManagementUtil.saveGuestDeviceList(login, "[" + HomeStart.dkDvr("1", "Gate") + "," + HomeStart.dkDvr("2", "Yard") + "]");

        TabbedActivity tabbed = HomeStart.guest(login);

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        assertEquals(Arrays.asList("Gate", "Yard"), HomeStart.rowNames(list));
    }

    @Test
    public void guestWithoutDevicesSeesTheNoDeviceLayout() {
        LoginActivity login = HomeStart.login();

        TabbedActivity tabbed = HomeStart.guest(login);

        View noDevice = tabbed.findViewById(R.id.cl_nolist);
        // With no saved devices the list is hidden and the empty layout is shown in its place.
        assertTrue(HomeStart.waitFor(() -> noDevice.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, HomeStart.list(tabbed).getVisibility());
    }

    public static Map<String, String> cloudDevice(String name) {
        Map<String, String> d = new HashMap<>();
        d.put("NAME", name);
        d.put("TYPE", "6");
        d.put("ADDRESS", "127.0.0.1");
        d.put("SPORT", "9");
        d.put("HPORT", "80");
        d.put("IS_P2P", "N");
        d.put("P2P_UID", "");
        d.put("D_ACC", "admin");
        d.put("D_PWD", "admin");
        d.put("TOT_CH", "4");
        d.put("IS_AUDIO", "N");
        d.put("IS_MAIN", "N");
        d.put("MAC", "");
        d.put("IS_CONN_WIFI", "N");
        d.put("WIFI_NAME", "");
        d.put("WIFI_PASSWORD", "");
        d.put("IS_PUSH", "N");
        return d;
    }

    @Test
    public void accountSeesItsDevicesFromTheCloud() {
        StandIns.startAll();
        CloudServer.addAccount("amy@home.example", "pw1", "Amy");
        CloudServer.addDevice("amy@home.example", cloudDevice("Porch"));
        CloudServer.addDevice("amy@home.example", cloudDevice("Garage"));
        LoginActivity login = HomeStart.login();

        TabbedActivity tabbed = HomeStart.account(login, "amy@home.example", "pw1");

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        // Rows keep the order in which the devices were added on the server.
        assertEquals(Arrays.asList("Porch", "Garage"), HomeStart.rowNames(list));
    }

    /** A GMS fleet server as the account list holds it (DeviceInfoActivity's fields). */
    public static Map<String, String> gmsServer(String name) {
        // Starts from cloudDevice and overwrites type, address, ports, login and channel count.
        // Every other field keeps cloudDevice's value.
        Map<String, String> d = cloudDevice(name);
        d.put("TYPE", "8");
        d.put("ADDRESS", GmsServer.IP);
        d.put("SPORT", "24680");
        d.put("HPORT", "80");
        d.put("D_ACC", "fleet");
        d.put("D_PWD", "fleet1234");
        d.put("TOT_CH", "8");
        return d;
    }

    @Test
    public void gmsServerIsListedAsItsVehiclesOnlineFirst() {
        StandIns.startAll();
        HomeStart.fleet();
        CloudServer.addAccount("cat@fleet.example", "pw3", "Cat");
        CloudServer.addDevice("cat@fleet.example", gmsServer("Depot"));
        LoginActivity login = HomeStart.login();

        TabbedActivity tabbed = HomeStart.account(login, "cat@fleet.example", "pw3");

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        // One server entry becomes two rows, with the driving vehicle ABC-1234 placed ahead of the
        // offline V002.
        assertEquals(Arrays.asList("ABC-1234", "V002"), HomeStart.rowNames(list));
        assertEquals(tabbed.getString(R.string.gms_driving), status(list.getChildAt(0)));
        assertEquals(tabbed.getString(R.string.gms_offline), status(list.getChildAt(1)));
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.tv_online_status_video)).getText().toString();
    }

    @Test
    public void onTheDvrsWiFiTheListHoldsThatDvrOnly() {
        StandIns.startAll();
        LoginActivity login = HomeStart.login();
        // The phone is put on the DVR's Wi-Fi before the Wi-Fi login reads the network.
        CameraServers.joinWiFiDvr(login);

        TabbedActivity tabbed = HomeStart.wifi(login);

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 1));
        assertEquals(Arrays.asList("Device"), HomeStart.rowNames(list));
        // In this mode the add-device button is hidden, and the list holds the hotspot's DVR
        // alone.
        assertEquals(View.INVISIBLE, tabbed.findViewById(R.id.ib_add_device).getVisibility());
    }

    @Test
    public void queuedDeviceIsPostedToTheAccountAndListed() {
        StandIns.startAll();
        CloudServer.addAccount("bob@home.example", "pw2", "Bob");
        CloudServer.addDevice("bob@home.example", cloudDevice("Porch"));
        LoginActivity login = HomeStart.login();
        // what DeviceInfoActivity_P2P keeps when it set up a camera's Wi-Fi with no internet at hand
        ADD_DEVICE_DBService db = new ADD_DEVICE_DBService(login);
        // Twenty columns and twenty values, in the same order. The email and password match bob's
        // account, so the login below finds the row and posts it.
        db.executeUpdate("insert into add_devices_data(id, num, email, pwd, app_type, name, type, address, sport, is_p2p, uid,"
                + " d_acc, d_pwd, tot_ch, is_audio, is_main, mac, is_conn_wifi, wifi_name, wifi_pwd)"
                + " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"Repair_0011AA-BB22CC", 1, "bob@home.example", "pw2", "N", "Van", "10", "", "80", "Y", "VXCAR0001",
                        "admin", "admin", "4", "N", "N", "0011AA-BB22CC", "Y", "Depot", "secret"});
        db.close();

        TabbedActivity tabbed = HomeStart.account(login, "bob@home.example", "pw2");

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        assertEquals(Arrays.asList("Porch", "Van"), HomeStart.rowNames(list));
        List<Map<String, String>> onServer = CloudServer.devices("bob@home.example");
        // Index 1 because Porch was already on the server; the queued Van is added after it.
        Map<String, String> van = onServer.get(1);
        assertEquals("VXCAR0001", van.get("P2P_UID"));
        assertEquals("Depot", van.get("WIFI_NAME"));
        assertEquals("N", van.get("IS_PUSH"));
        db = new ADD_DEVICE_DBService(login);
        // A new service instance checks that the table was emptied once the device was posted.
        Cursor left = db.executeQuery("select id from add_devices_data", null);
        assertEquals(0, left.getCount());
        left.close();
        db.close();
    }
}
