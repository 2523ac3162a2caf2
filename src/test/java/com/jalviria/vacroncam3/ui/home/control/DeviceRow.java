package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.tool.CheckWiFiConnectThread;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandIns;
import stubs.camera.Camera;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;

/**
 * A device row of the home list and the control screen it opens: the row's DeviceManagement as
 * the home list builds it from the cloud list, copied and sent as DeviceListView.toDeviceControl
 * does (extras DeviceManagement, GUEST_LOGIN, DEVICE_NAME_ALL; request 10001).
 */
final class DeviceRow {
    private static final List<ActivityController<DeviceControlActivity>> opened = new ArrayList<>();

    private DeviceRow() {
    }

    /** A device of types 1, 2, 6 or 10 as the home list keeps it (Home_Fragment.getList). */
    static DeviceManagement listed(String type, String name, String ch, String serial, String isP2P,
                                   String uid, String ip, String port) {
        return listed(type, name, ch, serial, isP2P, uid, ip, port, "admin", "pw123");
    }

    static DeviceManagement listed(String type, String name, String ch, String serial, String isP2P,
                                   String uid, String ip, String port, String acc, String pwd) {
        DeviceManagement d = new DeviceManagement(type, name, acc, pwd, ch, serial, isP2P, "N");
        d.setStatus("Y", "Y");
        d.setP2PDevice(uid, "00-11-22-33-44-55");
        d.setWiFiDate("N", "", "");
        d.setPlayCH("1");
        d.setIPDevice(ip, port);
        return d;
    }

    /** The Wi-Fi DVR row of a Wi-Fi login (Home_Fragment.getWiFiList). */
    static DeviceManagement wifi(String ip, String acc, String pwd, String ch) {
        DeviceManagement d = new DeviceManagement("9", "Device", acc, pwd, ch, "", "N", "N");
        d.setStatus("Y", "Y");
        d.setIPDevice(ip, "80");
        d.setIsPlayVideo("Y");
        d.setIsSimple_Connect(true);
        return d;
    }

    /**
     * The Wi-Fi DVR's row after a Wi-Fi login: the Util values the login's Wi-Fi check
     * (CheckWiFiConnectThread) leaves for the DVR at the phone's gateway (model bs030 is Wi-Fi
     * type 1, E65 type 2; a DVR that reports a UID is a P2P one, logged in as admin with the MAC's
     * last six characters).
     */
    static DeviceManagement wifiDvr(Camera dvr) {
        StandIns.startAll();
        // an earlier test's check thread would reset the Util statics set below when it ends
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (t instanceof CheckWiFiConnectThread) t.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        String mac = dvr.info("mac");
        Util.WiFi_UID = dvr.info("uid");
        Util.WiFi_MAC = mac;
        Util.WiFi_MDVR_ID = dvr.info("mdvr_id");
        Util.WiFi_TOTAL_CH = dvr.info("cam");
        String model = dvr.info("model");
        Util.WIFI_DEVICE_TYPE = model.equalsIgnoreCase("bs030") ? 1 : model.equalsIgnoreCase("e65") ? 2 : 0;
        Util.WiFi_FW_NAME = Util.FW_NAME_1 + model + Util.FW_NAME_2;
        Util.isWiFi_P2P = !Util.WiFi_UID.isEmpty();
        Util.WiFi_ACC = "admin";
        Util.WiFi_PWD = Util.isWiFi_P2P ? mac.substring(mac.length() - 6) : "admin";
        return wifi(CameraServers.WIFI_DVR_IP, Util.WiFi_ACC, Util.WiFi_PWD, Util.WiFi_TOTAL_CH);
    }

    /**
     * A vehicle of the GMS stand-in (server serial GMS-1, user fleet, permission 1) as the home
     * list builds its row from the server's device list: serial "<server serial>_<deviceid>".
     */
    static DeviceManagement gmsVehicle(String deviceid) {
        StandIns.startAll();
        String chmask = deviceid.equals("V001") ? "1111" : "11";
        DeviceManagement d = new DeviceManagement("8", "Fleet", "fleet", "fleet1234", String.valueOf(chmask.length()),
                "GMS-1_" + deviceid, "N", "N");
        d.setStatus("Y", "Y");
        d.setIp(GmsServer.IP);
        d.setPort(String.valueOf(GmsServer.SPORT));
        d.setHPort(String.valueOf(GmsServer.HPORT));
        d.setDeviceid(deviceid);
        d.setVehicleid(deviceid.equals("V001") ? "ABC-1234" : deviceid);
        d.setTot_ch("4");
        d.setPermission("1");
        return d;
    }

    /** The intent DeviceListView.toDeviceControl sends for the row. */
    static Intent intent(DeviceManagement row, boolean guest, String... allNames) {
        DeviceManagement c = new DeviceManagement(row.getType(), row.getName(), row.getAcc(), row.getPwd(), row.getCh(),
                row.getSerial_NO(), row.getIs_P2P(), row.getIsPush());
        c.setStatus(row.getIS_Maim(), row.getIsAudio());
        c.setWiFiDate(row.getWifi_is_conn(), row.getWifi_name(), row.getWifi_pwd());
        c.setIsPush(row.getIsPush());
        switch (Integer.valueOf(row.getType())) {
            case 6:
            case 2:
            case 1:
            case 10:
                c.setP2PDevice(row.getUid(), row.getMac());
                c.setIp(row.getIp());
                c.setPort(row.getPort());
                break;
            case 9:
                if (row.getIsSimple_Connect()) {
                    c.setStatus("Y", "Y");
                    c.setIPDevice(row.getIp(), row.getPort());
                    c.setIsPlayVideo("Y");
                    c.setIsSimple_Connect(true);
                }
                break;
            case 8:
                c.setDeviceid(row.getDeviceid());
                c.setIp(row.getIp());
                c.setPort(row.getPort());
                c.setHPort(row.getHPort());
                c.setVehicleid(row.getVehicleid());
                c.setTot_ch(row.getTot_ch());
                c.setPermission(row.getPermission());
                break;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DeviceManagement", c);
        bundle.putString("GUEST_LOGIN", guest ? "Y" : "N");
        intent.putStringArrayListExtra("DEVICE_NAME_ALL", new ArrayList<>(Arrays.asList(allNames)));
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Opens the control screen for the row, signed in as account (or as guest when null), the home
     * list also holding otherNames. Without FFmpeg's natives a P2P row's screen fails as it resumes
     * (its video thread sets up the decoder on the UI thread): then null.
     */
    static DeviceControlActivity open(DeviceManagement row, String account, String password, String... otherNames) {
        AppHost.start();
        forgetFileProviderRoots();
        Home_Fragment.bGuest_Login = account == null;
        Home_Fragment.user_account = account == null ? "" : account;
        Home_Fragment.user_password = password == null ? "" : password;
        ActivityController<DeviceControlActivity> c =
                Robolectric.buildActivity(DeviceControlActivity.class, intent(row, account == null, names(row.getName(), otherNames)));
        opened.add(c);
        if (row.getIs_P2P().equals("Y") && !AppHost.ffmpeg()) {
            assertThrows(LinkageError.class, c::setup);
            return null;
        }
        c.setup().windowFocusChanged(true);
        idle();
        return c.get();
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache; each test has its own files
     * directory, so the roots of an earlier test must go.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String[] names(String name, String[] others) {
        String[] all = Arrays.copyOf(others, others.length + 1);
        all[others.length] = name;
        return all;
    }

    static ActivityController<DeviceControlActivity> controller(DeviceControlActivity a) {
        for (ActivityController<DeviceControlActivity> c : opened) if (c.get() == a) return c;
        throw new IllegalArgumentException();
    }

    /** Leaves every screen opened, which stops their streams. */
    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            try {
                opened.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        opened.clear();
        idle();
    }

    /** Runs the UI work that is due, and the next frame (layout) of the screen. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the app's posted UI work until done holds, for at most ms of real time. */
    static boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return done.getAsBoolean();
    }

    /** The labelled control button (shoot, window, playback, settings...) of the panel. */
    static View controlButton(DeviceControlActivity a, int labelRes) {
        String label = a.getString(labelRes);
        for (int i = 0; i < a.tv_cl_control.length; i++) {
            if (a.cl_control[i].getVisibility() == View.VISIBLE && label.contentEquals(a.tv_cl_control[i].getText())) {
                return a.ib_cl_control[i];
            }
        }
        throw new AssertionError("no control button " + label);
    }

    /** How many video tiles show. */
    static int tilesShown(DeviceControlActivity a) {
        int n = 0;
        for (MyVideoView v : tiles(a)) if (v.clView.getVisibility() == View.VISIBLE) n++;
        return n;
    }

    static MyVideoView[] tiles(DeviceControlActivity a) {
        return new MyVideoView[]{a.videoView1, a.videoView2, a.videoView3, a.videoView4, a.videoView5, a.videoView6,
                a.videoView7, a.videoView8, a.videoView9, a.videoView10, a.videoView11, a.videoView12, a.videoView13,
                a.videoView14, a.videoView15, a.videoView16};
    }

    static String text(DeviceControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
