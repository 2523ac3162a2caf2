package com.jalviria.vacroncam3.ui.home.add_device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.home.HomeListTest;
import com.jalviria.vacroncam3.ui.home.HomeStart;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    @After
    public void close() {
        HomeStart.closeAll();
    }

    /** Home's "+" button, then the device-type button, as the user taps them. */
    static <T extends Activity> T openForm(TabbedActivity tabbed, int typeButton, Class<T> form) {
        tabbed.findViewById(R.id.ib_add_device).performClick();
        // Robolectric records the intent instead of starting the activity, so it is taken here and
        // built through HomeStart.start, which lets closeAll destroy it later.
        Intent toAdd = shadowOf(tabbed).getNextStartedActivity();
        AddDevicesActivity add = HomeStart.start(Robolectric.buildActivity(AddDevicesActivity.class, toAdd));
        add.findViewById(typeButton).performClick();
        // The form is started for a result; its result code and IS_ADD extra are what the tests
        // read back.
        ShadowActivity.IntentForResult toForm = shadowOf(add).getNextStartedActivityForResult();
        // A wrong type-to-form mapping fails here rather than as a cast error in the caller.
        assertEquals(form.getName(), toForm.intent.getComponent().getClassName());
        return HomeStart.start(Robolectric.buildActivity(form, toForm.intent));
    }

    /**
     * Sets the text directly, with no key events, so the form only sees it when it reads the
     * field.
     */
    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    @Test
    public void formsRefuseAMissingField() {
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.guest(login);

        DeviceInfoActivity gms = openForm(tabbed, R.id.btn_gms, DeviceInfoActivity.class);
        type(gms, R.id.et_name, "Fleet");
        type(gms, R.id.et_acc, "boss");
        gms.findViewById(R.id.btn_add).performClick();
        assertEquals(gms.getString(R.string.add_d_address), ShadowToast.getTextOfLatestToast());
        assertFalse(gms.isFinishing());

        DeviceInfoActivity_P2P car = openForm(tabbed, R.id.btn_car_p2p, DeviceInfoActivity_P2P.class);
        type(car, R.id.et_name, "Van");
        type(car, R.id.et_ch, "4");
        type(car, R.id.et_acc, "admin");
        car.findViewById(R.id.btn_add).performClick();
        assertEquals(car.getString(R.string.add_d_uid), ShadowToast.getTextOfLatestToast());
        assertFalse(car.isFinishing());
        // Neither refused form wrote anything to the guest's device list.
        assertEquals("", AccountManagementUtil.getGuestDeviceList(login));
    }

    /**
     * An account adds a GMS server with push turned on; the form must log in to the server, save
     * the entry to the cloud account, register it for push under the phone's id and, after Home
     * reloads, list the server's vehicles.
     */
    @Test
    public void gmsServerIsTestedSavedToTheAccountAndUploadedForPush() throws Exception {
        StandIns.startAll();
        HomeStart.fleet();
        CloudServer.addAccount("dan@fleet.example", "pw4", "Dan");
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.account(login, "dan@fleet.example", "pw4");
        DeviceInfoActivity form = openForm(tabbed, R.id.btn_gms, DeviceInfoActivity.class);
        // The form fills both ports before the user types anything.
        assertEquals("24680", ((EditText) form.findViewById(R.id.et_stream_port)).getText().toString());
        assertEquals("80", ((EditText) form.findViewById(R.id.et_http_port)).getText().toString());
        type(form, R.id.et_name, "Depot");
        type(form, R.id.et_address, GmsServer.IP);
        type(form, R.id.et_acc, "fleet");
        type(form, R.id.et_pwd, "fleet1234");
        // Turns push on, which is what leads to IS_PUSH "Y" in the saved entry and to the push
        // upload checked below.
        form.findViewById(R.id.ib_push).performClick();

        form.findViewById(R.id.btn_add).performClick();

        // The form finishes only after its checks over the network, so the test waits for it.
        assertTrue(HomeStart.waitFor(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Y", shadowOf(form).getResultIntent().getStringExtra("IS_ADD"));
        Map<String, String> saved = CloudServer.devices("dan@fleet.example").get(0);
        assertEquals("Depot", saved.get("NAME"));
        assertEquals("8", saved.get("TYPE"));
        assertEquals(GmsServer.IP, saved.get("ADDRESS"));
        assertEquals("24680", saved.get("SPORT"));
        assertEquals("80", saved.get("HPORT"));
        assertEquals("Y", saved.get("IS_PUSH"));
        // The push upload happens after the form has finished; String.valueOf turns a list that is
        // not yet set into "null", so the wait keeps polling.
        assertTrue(HomeStart.waitFor(() -> String.valueOf(CloudServer.pushDevices(HomeStart.PHONE_ID)).contains("Depot")));
        JSONObject pushed = new JSONArray(CloudServer.pushDevices(HomeStart.PHONE_ID)).getJSONObject(0);
        // The push entry has its own field names and values, separate from the account entry
        // above, so both are checked.
        assertEquals("16", pushed.getString("DEVICE_TYPE"));
        assertEquals("80", pushed.getString("STREAM_PORT"));
        assertEquals("Y", pushed.getString("ENABLE"));

        // Coming back to Home makes it reload the list with the new server.
        HomeStart.comeBack(tabbed);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        // One GMS server becomes one row per vehicle: V001 shows its vehicle id ABC-1234, while
        // V002, whose vehicle id is empty, shows its own id.
        assertEquals(Arrays.asList("ABC-1234", "V002"), HomeStart.rowNames(list));
    }

    @Test
    public void p2pCarDvrIsSavedOnlyWhenTheFleetServerKnowsIt() {
        StandIns.startAll();
        Device dvr = FleetServer.addDevice("VXCAR0001", "admin", "1234", 4);
        CloudServer.addAccount("eve@home.example", "pw5", "Eve");
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.account(login, "eve@home.example", "pw5");
        DeviceInfoActivity_P2P form = openForm(tabbed, R.id.btn_car_p2p, DeviceInfoActivity_P2P.class);
        type(form, R.id.et_name, "Van");
        type(form, R.id.et_uid, "VXCAR0001");
        type(form, R.id.et_ch, "4");
        type(form, R.id.et_acc, "admin");
        type(form, R.id.et_pwd, "wrong");

        form.findViewById(R.id.btn_add).performClick();
        String refused = form.getString(R.string.info_add_err);
        // The refusal comes back from the fleet check asynchronously, so the toast is awaited
        // rather than read at once.
        assertTrue(HomeStart.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(CloudServer.devices("eve@home.example").isEmpty());

        // The same open form is tried again with the right password.
        type(form, R.id.et_pwd, "1234");
        form.findViewById(R.id.btn_add).performClick();
        assertTrue(HomeStart.waitFor(form::isFinishing));
        assertEquals("Y", shadowOf(form).getResultIntent().getStringExtra("IS_ADD"));
        // The device's log shows that the form talked to it before saving.
        assertTrue(dvr.log.contains("0x1C"));
        Map<String, String> saved = CloudServer.devices("eve@home.example").get(0);
        assertEquals("Van", saved.get("NAME"));
        assertEquals("10", saved.get("TYPE"));
        assertEquals("Y", saved.get("IS_P2P"));
        assertEquals("VXCAR0001", saved.get("P2P_UID"));
        assertEquals("4", saved.get("TOT_CH"));
    }

    /**
     * A guest adds an IP camera by address; the form must reach the camera over HTTP and keep the
     * device in the guest list.
     */
    @Test
    public void ipCameraIsCheckedOverHttpAndKeptForTheGuest() throws Exception {
        StandIns.startAll();
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.guest(login);
        DeviceInfoActivity_P2P form = openForm(tabbed, R.id.btn_ipcam, DeviceInfoActivity_P2P.class);
        // Switches the form to IP mode, which the address and port fields below belong to.
        form.findViewById(R.id.rbIP).performClick();
        type(form, R.id.et_name, "Hall");
        type(form, R.id.et_ip, CameraServers.IP_CAMERA_IP);
        type(form, R.id.et_port, "80");
        type(form, R.id.et_acc, "admin");
        type(form, R.id.et_pwd, "admin");

        form.findViewById(R.id.btn_add).performClick();

        assertTrue(HomeStart.waitFor(form::isFinishing));
        assertEquals("Y", shadowOf(form).getResultIntent().getStringExtra("IS_ADD"));
        JSONObject kept = new JSONArray(AccountManagementUtil.getGuestDeviceList(login)).getJSONObject(0);
        assertEquals("Hall", kept.getString("NAME"));
        assertEquals("1", kept.getString("TYPE"));
        assertEquals(CameraServers.IP_CAMERA_IP, kept.getString("ADDRESS"));
        assertEquals("N", kept.getString("IS_P2P"));
        assertEquals("1", kept.getString("TOT_CH"));
        assertEquals("0CA5B0A1B2C3", kept.getString("MAC"));
    }

    /**
     * The shared Wi-Fi DVR gets a UID for this test; the finally block puts back its UID and Wi-Fi
     * settings, because the test rewrites them and other tests use the same camera.
     */
    @Test
    public void onTheDvrsWiFiTheFormReadsItAndHandsItTheHomeWiFi() {
        StandIns.startAll();
        Camera camera = CameraServers.wifiDvr();
        camera.setInfo("uid", "VXCAR0002");
        try {
            addThroughTheDvrsWiFi(camera);
        } finally {
            camera.setInfo("uid", "");
            camera.set("WlanSsid", "CarDVR-D1E2F3");
            camera.set("WlanWpaPsk", "12345678");
        }
    }

    /**
     * An account that already holds one device joins the DVR's Wi-Fi and opens the car P2P form,
     * which reads the UID and MAC from the DVR; the test then hands the DVR the home Wi-Fi
     * together with the new device.
     */
    private void addThroughTheDvrsWiFi(Camera camera) {
        CloudServer.addAccount("fay@home.example", "pw6", "Fay");
        CloudServer.addDevice("fay@home.example", HomeListTest.cloudDevice("Porch"));
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.account(login, "fay@home.example", "pw6");
        // From here on the phone is on the DVR's own network, which the form checks when it opens.
        CameraServers.joinWiFiDvr(login);

        DeviceInfoActivity_P2P form = openForm(tabbed, R.id.btn_car_p2p, DeviceInfoActivity_P2P.class);

        EditText uid = form.findViewById(R.id.et_uid);
        // The form reads the DVR in the background, so the UID appears some time after the form
        // opens.
        assertTrue(HomeStart.waitFor(() -> uid.getText().toString().equals("VXCAR0002")));
        assertEquals("0CA5B0-D1E2F3", ((EditText) form.findViewById(R.id.et_mac)).getText().toString());
        type(form, R.id.et_name, "Van");
        type(form, R.id.et_ch, "2");
        type(form, R.id.et_acc, "admin");
        type(form, R.id.et_pwd, "admin");
        // Shows the home Wi-Fi fields that are typed below.
        form.findViewById(R.id.ib_wifi).performClick();
        type(form, R.id.et_name_wifi, "HomeNet");
        type(form, R.id.et_pwd_wifi, "homepass");

        form.findViewById(R.id.btn_add).performClick();

        // The dialog appears once the DVR holds the new Wi-Fi settings, so those settings are
        // checked right after it.
        assertTrue(HomeStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("HomeNet", camera.get("WlanSsid"));
        assertEquals("homepass", camera.get("WlanWpaPsk"));
        assertTrue(camera.commands().contains("ipcamrestartcmd"));
        // Confirming the dialog is what lets the form finish with its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(HomeStart.waitFor(form::isFinishing));
        assertEquals("Y", shadowOf(form).getResultIntent().getStringExtra("IS_ADD"));

        HomeStart.comeBack(tabbed);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        // Porch, the device the account already had, is listed first and the new Van second; index
        // 1 below is the same Van in the cloud account.
        assertEquals(Arrays.asList("Porch", "Van"), HomeStart.rowNames(list));
        assertEquals("VXCAR0002", CloudServer.devices("fay@home.example").get(1).get("P2P_UID"));
        assertEquals("HomeNet", CloudServer.devices("fay@home.example").get(1).get("WIFI_NAME"));
    }

    /**
     * The camera permission is granted first, so tapping the QR button starts the scanner instead
     * of asking for the permission.
     */
    @Test
    public void scannedQrCodeFillsTheUidField() {
        LoginActivity login = HomeStart.login();
        TabbedActivity tabbed = HomeStart.guest(login);
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceInfoActivity_P2P form = openForm(tabbed, R.id.btn_car_p2p, DeviceInfoActivity_P2P.class);

        form.findViewById(R.id.ib_qrcode).performClick();

        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Replays the scanner's answer; its QRCODE extra must end up in the UID field.
        shadowOf(form).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QRCODE", "VXCAR0001UID"));
        assertEquals("VXCAR0001UID", ((EditText) form.findViewById(R.id.et_uid)).getText().toString());
        // The QR button can be used again after a scan.
        assertTrue(form.findViewById(R.id.ib_qrcode).isEnabled());
    }
}
