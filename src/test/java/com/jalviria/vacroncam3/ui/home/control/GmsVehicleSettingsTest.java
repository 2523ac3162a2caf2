package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.gms.GmsServer;

/** The vehicle settings of a GMS vehicle: read with mdvrsetting, changed keys put back. */
@RunWith(RobolectricTestRunner.class)
public class GmsVehicleSettingsTest {

    @After
    public void close() {
        // The server user and the two keys the first test changes are restored here, so the next
        // test starts from the same server values.
        DeviceRow.closeAll();
        GmsServer.addUser("fleet", "fleet1234", "1");
        Map<String, String> s = GmsServer.settings("V001");
        s.put("preosd_plate", "ABC-1234");
        s.put("net_hbsec", "30");
    }

    @Test
    public void aChangedPlateIsPutBackAloneAndTheListShowsIt() {
        DeviceControlActivity a = vehicleSettings();
        // changed on the server after the app read the settings: must not be overwritten
        GmsServer.settings("V001").put("net_hbsec", "60");

        int plate = rowNamed(a, "Preosd Plate");
        // A row's value shows as "ON | plate".
        assertEquals("ON | ABC-1234", value(a, plate));
        tap(a, plate);
        ((EditText) a.view_changeData.findViewById(R.id.et_o_name)).setText("XYZ-987");
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();
        assertEquals("ON | XYZ-987", value(a, rowNamed(a, "Preosd Plate")));

        // the server refuses the first save (its password changed meanwhile): no success is shown
        GmsServer.addUser("fleet", "changed-pw", "1");
        a.findViewById(R.id.btn_SETSave).performClick();
        // Waits up to 15 s for any toast, i.e. the save attempt's answer.
        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        assertEquals(a.getString(R.string.server_register_status_save_ng), ShadowToast.getTextOfLatestToast());
        // The refused save left the server's plate as it was.
        assertEquals("ABC-1234", GmsServer.settings("V001").get("preosd_plate"));
        // Restores the right password so the second save is accepted.
        GmsServer.addUser("fleet", "fleet1234", "1");

        a.findViewById(R.id.btn_SETSave).performClick();

        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.server_register_status_save_ok).equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertEquals("XYZ-987", GmsServer.settings("V001").get("preosd_plate"));
        // net_hbsec keeps the 60 set on the server after reading, so the save sent the plate alone
        // rather than every setting.
        assertEquals("60", GmsServer.settings("V001").get("net_hbsec"));
    }

    @Test
    public void savingWithoutAChangeSendsNothing() {
        DeviceControlActivity a = vehicleSettings();

        a.findViewById(R.id.btn_SETSave).performClick();

        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 15000));
        // With no edited key, the save reports no data update.
        assertEquals(a.getString(R.string.server_register_status_no_data_update), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the vehicle's settings, then its vehicle settings row, once the server's settings came. */
    private static DeviceControlActivity vehicleSettings() {
        DeviceControlActivity a = DeviceRow.open(DeviceRow.gmsVehicle("V001"), "ann@example.com", "secret1");
        DeviceRow.controlButton(a, R.string.control_set).performClick();
        // The list must hold exactly 2 rows; row 1 is the vehicle settings entry, checked by name
        // before tapping it.
        assertTrue(DeviceRow.waitFor(() -> a.lvViewSET.getAdapter().getCount() == 2, 15000));
        assertEquals(a.getString(R.string.set_connect_vehicle_title), name(a, 1));
        tap(a, 1);
        // The save button is expected only once the vehicle settings are open.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_SETSave).getVisibility());
        return a;
    }

    private static void tap(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        // getView with a null convert view builds a fresh row, and the position doubles as the
        // item id. idle() then runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        DeviceRow.idle();
    }

    private static int rowNamed(DeviceControlActivity a, String name) {
        // Returns the first row whose name matches, and throws AssertionError when none does.
        for (int i = 0; i < a.lvViewSET.getAdapter().getCount(); i++) if (name.equals(name(a, i))) return i;
        throw new AssertionError("no row " + name);
    }

    private static String name(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_type)).getText().toString();
    }

    private static String value(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_value)).getText().toString();
    }
}
