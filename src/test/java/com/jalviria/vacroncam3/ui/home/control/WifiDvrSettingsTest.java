/*
 * Robolectric tests for the settings of a Wi-Fi DVR that CameraServers.wifiDvr provides, opened as
 * a Wi-Fi login row. settings() opens the settings list and waits for the DVR's values. row()
 * reads a row's value by building that row's view from the adapter. dialog() taps a row and checks
 * its overlay is attached. type, tick and press fill in that overlay and hand it to confirm.
 * confirm waits both for the DVR to hold the expected value and for a new toast. Other tests cover
 * a refused write, the shorter list of a DVR with a UID, firmware upload, and ADAS settings. close
 * puts back the DVR fields these tests change.
 */
package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import stubs.camera.Camera;
import stubs.camera.CameraServers;

/** The settings list of a Wi-Fi DVR (type 9, Wi-Fi login), its dialogs, firmware upload and ADAS. */
@RunWith(RobolectricTestRunner.class)
public class WifiDvrSettingsTest {
    /**
     * Tests that set up the DVR assign it before calling settings(). openDvr then calls
     * CameraServers.wifiDvr() again, and this field holds the object that call returns.
     */
    private Camera dvr;

    @After
    public void close() {
        DeviceRow.closeAll();
        // A static flag, so it is cleared after every test in case the test set it.
        Util.isWiFi_P2P = false;
        if (dvr != null) {
            // Puts back the uid, version and admin password that the P2P, ADAS and refusal tests
            // change.
            dvr.setInfo("uid", "");
            dvr.setInfo("ver", "1.2.0");
            dvr.set("adminpwd", "admin");
        }
    }

    @Test
    public void settingsListShowsWhatTheDvrReports() {
        DeviceControlActivity a = settings();

        // Positions index the settings list as filled from the DVR's status. Row 3's "30" is also
        // the frame rate the reset in the next test must restore.
        assertEquals("ABC-1234", row(a, 1));
        assertEquals("30", row(a, 3));
        assertEquals("1080P", row(a, 5));
        assertEquals(a.getString(R.string.set_wifi_open), row(a, 7));
        assertEquals("50", row(a, 11));
        assertEquals("GMT+08:00", row(a, 19));
        assertEquals("95.50%", row(a, 23));
        assertEquals(a.getString(R.string.set_wifi_open), row(a, 24));
    }

    @Test
    public void eachDialogSendsItsSettingToTheDvr() {
        DeviceControlActivity a = settings();

        // Each call opens one row's dialog, sets its input, confirms, and waits until the DVR
        // field named in the supplier holds the expected value.
        type(a, 1, R.id.et_device_msg, "XYZ-9", () -> dvr.get("Plate"), "XYZ-9");
        type(a, 3, R.id.et_device_fps, "20", () -> dvr.get("framerate1"), "20");
        // Ticking the 4M box writes "4096" to bitrate1; row 4 shows it as "4M" afterwards.
        tick(a, 4, R.id.cb_4m, true, () -> dvr.get("bitrate1"), "4096");
        tick(a, 5, R.id.cb_no1, true, () -> dvr.get("VideoResolution1"), "720P");
        tick(a, 6, R.id.cb_no2, true, () -> dvr.get("VideoNorm"), "1");
        // Rows 7, 8, 16, 17 and 24 use the same checkbox id; unticking it writes "0" to a
        // different DVR field for each row.
        tick(a, 7, R.id.cb_device_audio, false, () -> dvr.get("PreOsdRegion2"), "0");
        tick(a, 8, R.id.cb_device_audio, false, () -> dvr.get("PreOsdEnable"), "0");
        tick(a, 9, R.id.cb_no2, true, () -> dvr.get("SpeedUnit"), "1");
        type(a, 10, R.id.et_device_fps, "300", () -> dvr.get("PowerOffTime"), "300");
        type(a, 11, R.id.et_device_fps, "70", () -> dvr.get("brightness.0"), "70");
        type(a, 12, R.id.et_device_fps, "60", () -> dvr.get("brightness.1"), "60");
        // Rows without an input only confirm; a command the DVR recorded is turned into the string
        // "true" so it fits the same check.
        press(a, 15, () -> String.valueOf(dvr.commands().contains("ChangeLiveView")), "true");
        tick(a, 16, R.id.cb_device_audio, false, () -> dvr.get("RecordEnableCh3"), "0");
        tick(a, 17, R.id.cb_device_audio, false, () -> dvr.get("GSensorEnable"), "0");
        tick(a, 18, R.id.cb_no3, true, () -> dvr.get("GSensorLevel"), "1");
        tick(a, 24, R.id.cb_device_audio, false, () -> dvr.get("audioenable"), "0");
        press(a, 25, () -> String.valueOf(dvr.get("newdate") != null), "true");
        dialog(a, 26);
        ((EditText) a.view_changeData.findViewById(R.id.et_wifi_ssid)).setText("Home_Net");
        // Position -1 reuses the dialog of row 26, which is already open with the SSID typed in.
        // The DVR's SSID and key are joined with a slash for one comparison.
        type(a, -1, R.id.et_wifi_pwd, "home-1234", () -> dvr.get("WlanSsid") + "/" + dvr.get("WlanWpaPsk"), "Home_Net/home-1234");

        // Read after all the confirms, so the list must have been refreshed with the values just
        // sent.
        assertEquals("20", row(a, 3));
        assertEquals("4M", row(a, 4));
        assertEquals(a.getString(R.string.set_wifi_close), row(a, 24));

        // SD card format
        press(a, 28, () -> String.valueOf(dvr.commands().contains("FormatDisk")), "true");

        // factory reset: the DVR restores its settings
        press(a, 29, () -> dvr.get("framerate1"), "30");
        // The previous wait already saw framerate1 go back from "20" to "30"; the command check
        // confirms it came from a reset rather than some other write.
        assertTrue(dvr.commands().contains("reset2default"));
    }

    @Test
    public void aValueTheDvrRefusesShowsTheFailure() {
        DeviceControlActivity a = settings();
        dialog(a, 3);
        ((EditText) a.view_changeData.findViewById(R.id.et_device_fps)).setText("20");
        // The DVR's password is changed after the dialog opened, so the app's write should be
        // refused.
        dvr.set("adminpwd", "changed-on-the-dvr");
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();

        // Waits for any toast, not a new one, because no toast count is taken in this test. Row 3
        // must keep the old "30".
        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(a.getString(R.string.set_wifi_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("30", row(a, 3));
    }

    @Test
    public void p2pDvrListResetsAndSwitchesAudio() {
        dvr = CameraServers.wifiDvr();
        dvr.setInfo("uid", "CARDVR00000001");
        dvr.set("adminpwd", "D1E2F3"); // the default password of a P2P DVR: the MAC's last six
        DeviceControlActivity a = settings();
        // With a UID set, the list has 12 rows: audio moves to row 6 and reset to row 11, where
        // the plain list has them at 24 and 29.
        assertEquals(12, a.lvViewSET.getAdapter().getCount());
        assertEquals(a.getString(R.string.set_wifi_open), row(a, 6));

        tick(a, 6, R.id.cb_device_audio, false, () -> dvr.get("audioenable"), "0");
        // The label must flip to set_wifi_close once the DVR has taken the change.
        assertTrue(DeviceRow.waitFor(() -> a.getString(R.string.set_wifi_close).equals(row(a, 6)), 5000));

        dialog(a, 11);
        // Checks the row 11 dialog is the reset dialog before confirming it.
        assertEquals(a.getString(R.string.set_wifi_reset), ((TextView) a.view_changeData.findViewById(R.id.title)).getText().toString());
        confirm(a, () -> String.valueOf(dvr.commands().contains("reset2default")), "true");
    }

    @Test
    public void firmwareFileOnThePhoneIsUploadedToTheDvr() throws Exception {
        DeviceControlActivity a = openDvr();
        // The path is built from the external storage root, the app's package name and
        // Util.WiFi_FW_NAME. It is deleted first, so the first visit finds no file.
        File pack = new File(Environment.getExternalStorageDirectory(),
                "Android/media/" + a.getPackageName() + "/UpdateFile/" + Util.WiFi_FW_NAME);
        pack.delete();
        DeviceRow.controlButton(a, R.string.control_update).performClick();
        // With no file, the update button is disabled and the name field shows no_file.
        assertFalse(a.findViewById(R.id.btn_update).isEnabled());
        assertEquals(a.getString(R.string.no_file), DeviceRow.text(a, R.id.et_file_name));

        pack.getParentFile().mkdirs();
        byte[] firmware = "E65 firmware 1.3.0".getBytes();
        Files.write(pack.toPath(), firmware);
        // Leaves the panel and opens it again so it looks for the file again.
        a.findViewById(R.id.ib_back_ptz).performClick();
        DeviceRow.controlButton(a, R.string.control_update).performClick();
        assertEquals("firmware.E65.pack", DeviceRow.text(a, R.id.et_file_name));
        // The upload list only grows; this count lets the wait detect the new upload.
        int before = dvr.uploads().size();
        a.findViewById(R.id.btn_update).performClick();

        assertTrue(DeviceRow.waitFor(() -> dvr.uploads().size() > before, 20000));
        // the upload's spinner is an AlertDialog too: wait for the one that tells the result
        assertTrue(DeviceRow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
        // ProgressDialog extends AlertDialog, which is why the wait above skips it. The newest
        // upload must carry the file's bytes in the FirmwareImageFile field.
        Camera.Upload sent = dvr.uploads().get(dvr.uploads().size() - 1);
        assertEquals("FirmwareImageFile", sent.field);
        assertTrue(Arrays.equals(firmware, sent.data));
        // Accepting the result dialog sets RESULT_OK and finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceRow.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // Removes the file so later runs start without it.
        pack.delete();
    }

    @Test
    public void adasSettingsAreReadFromAndWrittenToTheDvr() {
        dvr = CameraServers.wifiDvr();
        // Sets a version ending in ".AI", then row 14 switches the screen to the ADAS list, where
        // listViewType is 2.
        dvr.setInfo("ver", "1.2.0.AI");
        // Taken before any change, so the wait below ends on any write to the DVR's ADAS config.
        String before = dvr.ivaCfg();
        DeviceControlActivity a = settings();

        tap(a, 14);
        assertTrue(DeviceRow.waitFor(() -> a.listViewType == 2, 10000));
        ListView list = a.lvViewSET;
        int ldw = -1;
        // Finds the LDW row by its item key and keeps the last match; ldw stays -1 when no row has
        // that key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if ("AdasbLDW".equals(list.getAdapter().getItem(i))) ldw = i;
        View ldwRow = list.getAdapter().getView(ldw, null, list);
        // Switching LDW here must end up as AdasbLDW=0 in the saved config.
        ldwRow.findViewById(R.id.ib_switch).performClick();
        // DSM calibration: its box over the last channel
        a.findViewById(R.id.btn_dsm_calibration).performClick();
        // The DSM calibration overlay is shown first; opening the ADAS calibration must hide it
        // again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.dsmCalibrationView).getVisibility());
        // calibration: the vanishing point is dragged to the top left limit of the frame
        a.findViewById(R.id.btn_adas_calibration).performClick();
        DeviceRow.idle();
        View cross = a.findViewById(R.id.adasCalibrationView);
        assertEquals(View.VISIBLE, cross.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dsmCalibrationView).getVisibility());
        long t = SystemClock.uptimeMillis();
        // Drags the cross from its centre to (1, 1). The saved vanishing point must then be X=331
        // and Y=191.
        cross.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cross.getWidth() / 2f, cross.getHeight() / 2f, 0));
        cross.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, 1, 0));
        cross.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        a.findViewById(R.id.btn_SETSave).performClick();

        assertTrue(DeviceRow.waitFor(() -> !before.equals(dvr.ivaCfg()), 20000));
        assertTrue(dvr.ivaCfg(), dvr.ivaCfg().contains("AdasbLDW=0"));
        assertTrue(dvr.ivaCfg(), dvr.ivaCfg().contains("AdasCamVisPoint_X=331") && dvr.ivaCfg().contains("AdasCamVisPoint_Y=191"));
        // The FCW speed is not touched here, yet it must be in the written config as 30.
        assertTrue(dvr.ivaCfg(), dvr.ivaCfg().contains("AdasFCWVel=30"));
        // After saving, the screen goes back to the settings list, where listViewType is 0.
        assertTrue(DeviceRow.waitFor(() -> a.listViewType == 0, 5000));
    }

    /** The Wi-Fi DVR's row opened as the Wi-Fi login leaves it. */
    private DeviceControlActivity openDvr() {
        dvr = CameraServers.wifiDvr();
        // Empty user and password, as the Wi-Fi login leaves the row.
        return DeviceRow.open(DeviceRow.wifiDvr(dvr), "", "");
    }

    /** Opens the settings list and waits until the status read has filled it. */
    private DeviceControlActivity settings() {
        DeviceControlActivity a = openDvr();
        DeviceRow.controlButton(a, R.string.control_set).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llSET).getVisibility());
        // A non-empty row 2 marks that the status read has filled the list; the extra idle lets
        // the remaining posted updates run.
        assertTrue(DeviceRow.waitFor(() -> !row(a, 2).isEmpty(), 15000));
        DeviceRow.idle();
        return a;
    }

    private static String row(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        // A null convertView makes the adapter build a fresh view, so the value is read from the
        // adapter's data whatever the list has laid out.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.tv_value)).getText().toString();
    }

    private static void tap(DeviceControlActivity a, int position) {
        ListView list = a.lvViewSET;
        // Passes the built row view, with both position and id set to the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        DeviceRow.idle();
    }

    /** Taps the settings row; its dialog is the overlay the screen added. */
    private static void dialog(DeviceControlActivity a, int position) {
        tap(a, position);
        assertNotNull(a.view_changeData);
        // A parent shows the dialog's view is attached to the screen, not just created.
        assertNotNull(a.view_changeData.getParent());
    }

    private void type(DeviceControlActivity a, int position, int field, String value, Supplier<String> dvrValue, String expected) {
        // A negative position skips opening, so the dialog that is already open is used.
        if (position >= 0) dialog(a, position);
        ((EditText) a.view_changeData.findViewById(field)).setText(value);
        confirm(a, dvrValue, expected);
    }

    private void tick(DeviceControlActivity a, int position, int box, boolean checked, Supplier<String> dvrValue, String expected) {
        dialog(a, position);
        ((CompoundButton) a.view_changeData.findViewById(box)).setChecked(checked);
        confirm(a, dvrValue, expected);
    }

    private void press(DeviceControlActivity a, int position, Supplier<String> dvrValue, String expected) {
        dialog(a, position);
        confirm(a, dvrValue, expected);
    }

    /** Confirms the dialog: the DVR gets the value and the screen tells how it went. */
    private void confirm(DeviceControlActivity a, Supplier<String> dvrValue, String expected) {
        // Taken before the click, so the wait needs a toast shown after it. Both that toast and
        // the DVR value must appear within 10000.
        int toasts = ShadowToast.shownToastCount();
        a.view_changeData.findViewById(R.id.btn_confirm).performClick();
        assertTrue(expected + " at the DVR", DeviceRow.waitFor(
                () -> expected.equals(dvrValue.get()) && ShadowToast.shownToastCount() > toasts, 10000));
    }
}
