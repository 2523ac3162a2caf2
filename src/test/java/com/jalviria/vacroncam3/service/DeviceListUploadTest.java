/*
 * Checks that adding a device with push switched on uploads the phone's device list to the push
 * cloud. After the app's first run records the phone id, the test fills in DeviceInfoActivity's
 * form, switches push on and presses add. It then polls CloudServer for the list stored under that
 * phone id and checks each uploaded field.
 */
package com.jalviria.vacroncam3.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.home.add_device.DeviceInfoActivity;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubs.StandIns;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceListUploadTest {
    private static final String PHONE_ID = "6a7b8c9d0e1f2a3b";

    @Test
    public void anAddedDeviceIsUploadedToThePushCloud() throws Exception {
        Application app = AppHost.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
        StandIns.startAll();
        // The app ran once (it keeps the phone id); a guest adds a GMS server with push on.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Type 8 on the add screen; the upload below carries DEVICE_TYPE 16, so the app converts
        // the type before sending.
        Intent add = new Intent(app, DeviceInfoActivity.class)
                .putExtra("DEVICE_TYPE", 8)
                .putStringArrayListExtra("DEVICE_NAME_ALL", new ArrayList<>())
                .putExtra("GUEST_LOGIN", "Y");
        DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class, add).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("Depot");
        ((EditText) screen.findViewById(R.id.et_address)).setText(GmsServer.IP);
        ((EditText) screen.findViewById(R.id.et_ch)).setText("4");
        ((EditText) screen.findViewById(R.id.et_acc)).setText("fleet");
        ((EditText) screen.findViewById(R.id.et_pwd)).setText("fleet1234");
        // Switches push on for this device; the upload is expected to carry ENABLE Y.
        screen.findViewById(R.id.ib_push).performClick();

        screen.findViewById(R.id.btn_add).performClick();

        // pushDevices stays null until an upload arrives. The loop polls up to 300 × 50 ms, about
        // 15 s, idling the main looper on each pass.
        for (int i = 0; i < 300 && CloudServer.pushDevices(PHONE_ID) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        JSONArray devices = new JSONArray(CloudServer.pushDevices(PHONE_ID));
        assertEquals(1, devices.length());
        JSONObject depot = devices.getJSONObject(0);
        assertEquals("Depot", depot.getString("DEVICE_NAME"));
        assertEquals("16", depot.getString("DEVICE_TYPE"));
        assertEquals(GmsServer.IP, depot.getString("DEVICE_ADDRESS"));
        // Neither port is typed into the form, so 80 and 24680 come from the app for this device
        // type.
        assertEquals("80", depot.getString("STREAM_PORT"));
        assertEquals("24680", depot.getString("COM_PORT"));
        assertEquals("4", depot.getString("CHANNEL"));
        assertEquals("fleet", depot.getString("ACCOUNT"));
        assertEquals("Y", depot.getString("ENABLE"));
    }
}
