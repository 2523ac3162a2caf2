/*
 * Tests GetGMS_Datas against GmsServer. Before each test, fleet() starts the StandIns, clears the
 * server and seeds one user, time zone 8, one vehicle and one GPS fix, so both tests start from
 * the same data. One test reads the permission, the vehicle list and the time zone; the other
 * loads a vehicle's settings, changes one and reads it back.
 */
package com.jalviria.vacroncam3.connect.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalviria.vacroncam3.tool.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import stubs.gms.GmsServer;

/** A GMS fleet server added by the user: IP 127.0.0.8, HTTP port 80, stream port 24680. */
@RunWith(RobolectricTestRunner.class)
public class GetGMS_DatasTest {
    /**
     * Two ports are used: HPORT for the device list and settings calls, SPORT for the permission
     * and time zone queries.
     */
    static final String IP = GmsServer.IP, HPORT = "80", SPORT = "24680";

    @Before
    public void fleet() {
        StandIns.startAll();
        GmsServer.clear();
        GmsServer.addUser("fleet", "fleet1234", "1");
        GmsServer.setTimeZone("8");
        GmsServer.addVehicle("V001", "ABC-1234", "1111", true);
        GmsServer.addGps("V001", 1700000000L, 24.1477, 120.6736, 20.5, 90);
    }

    /** Home_Fragment's list refresh: permission and vehicles, then the server's time zone. */
    @Test
    public void homeListGetsPermissionVehiclesAndTimeZone() throws Exception {
        GetGMS_Datas GMS = new GetGMS_Datas();
        assertEquals("1", GMS.getServerPermission(IP, SPORT, "fleet", "fleet1234"));
        // A wrong password yields an empty string, not an exception.
        assertEquals("", GMS.getServerPermission(IP, SPORT, "fleet", "wrong"));

        JSONArray vehicles = new JSONArray(GMS.getDeviceList(IP, HPORT, "fleet", "fleet1234"));
        JSONObject v = vehicles.getJSONObject(0);
        assertEquals(1, vehicles.length());
        assertEquals("V001", v.getString("deviceid"));
        // Only the trimmed length is checked, matching the four characters given to addVehicle.
        assertEquals(4, v.getString("chmask").trim().length());
        assertEquals("ABC-1234", v.getString("vehicleid"));
        assertEquals("1", v.getString("status"));
        // The position is in NMEA ddmm.mmmm form: 24.1477 degrees is 24 degrees 8.862 minutes, so
        // 2408.8620, and 120.6736 gives 12040.4160. 1700000000 s leaves 80000 s, 22:13:20, into
        // its day, and the speed 20.5 becomes 20.50.
        assertTrue(v.getString("gps").startsWith("$GPRMC,221320.000,A,2408.8620,N,12040.4160,E,20.50,"));
        assertEquals(13, v.getString("gps").split(",").length);

        assertEquals("8", new GetGMS_Datas().getServerTimeZone(IP, SPORT));
    }

    /** The vehicle settings screen: load them, change one, save the change. */
    @Test
    public void changedSettingIsStored() throws Exception {
        GetGMS_Datas gms = new GetGMS_Datas();
        JSONObject loaded = new JSONObject(gms.getDeviceSetting(IP, HPORT, "fleet", "fleet1234", "V001"));
        assertEquals("0", loaded.getString("cam_mirror"));
        assertEquals(17, loaded.length());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", "fleet"));
        // setDeviceSetting takes the form exactly as built, so the test supplies the password
        // itself as the upper-cased SHA-256 string, whereas getDeviceSetting is given it plain.
        params.add(new BasicNameValuePair("password", Util.getSHA256("fleet1234").toUpperCase()));
        params.add(new BasicNameValuePair("deviceid", "V001"));
        params.add(new BasicNameValuePair("cam_mirror", "3"));
        String result = gms.setDeviceSetting(IP, HPORT, params);

        assertEquals("success", new JSONObject(result).getString("message"));
        // Checked twice: once in the server's stored map and once through a fresh
        // getDeviceSetting.
        assertEquals("3", GmsServer.settings("V001").get("cam_mirror"));
        assertEquals("3", new JSONObject(gms.getDeviceSetting(IP, HPORT, "fleet", "fleet1234", "V001")).getString("cam_mirror"));
    }
}
