package com.jalviria.vacroncam3.ui.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.gms.GmsServer;

/** Starts the app as the user does (LoginActivity, then TabbedActivity with its extras) and reads the Home tab. */
public final class HomeStart {
    /** The phone's ANDROID_ID, which the app uses as its id towards the push server. */
    public static final String PHONE_ID = "5a6b7c8d9e0f1a2b";

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private HomeStart() {
    }

    public static LoginActivity login() {
        Settings.Secure.putString(AppHost.start().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
        return start(Robolectric.buildActivity(LoginActivity.class));
    }

    /** The guest button; the "device found on Wi-Fi" question, if asked, is answered OK. */
    public static TabbedActivity guest(LoginActivity login) {
        login.findViewById(R.id.btn_guest_connect).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null && ask.isShowing()) ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return tabbed(login);
    }

    /** Types the account and password, taps Login and waits for the account API's answer. */
    public static TabbedActivity account(LoginActivity login, String mail, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(mail);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        if (!waitFor(login::isFinishing)) throw new AssertionError("login did not open the tabs");
        return tabbed(login);
    }

    /** "Connect to the device's Wi-Fi": the login screen looks for the DVR and opens the tabs. */
    public static TabbedActivity wifi(LoginActivity login) {
        login.findViewById(R.id.btn_simple_connect).performClick();
        if (!waitFor(login::isFinishing)) throw new AssertionError("no Wi-Fi device found");
        return tabbed(login);
    }

    /** TabbedActivity started with the intent LoginActivity sent. */
    public static TabbedActivity tabbed(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        return start(Robolectric.buildActivity(TabbedActivity.class, next));
    }

    public static <T extends android.app.Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** The user left this screen for another one and comes back to it. */
    public static void comeBack(android.app.Activity activity) {
        for (ActivityController<?> c : started) {
            if (c.get() == activity) c.pause().stop().restart().start().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys what the test started, so the next test starts from a closed app. */
    public static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ListView list(TabbedActivity tabbed) {
        return tabbed.findViewById(R.id.lvDeviceList);
    }

    /** The names the list rows show, in order. */
    public static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tv_name_video);
            if (name == null) name = row.findViewById(R.id.tvName);
            names.add(name.getText().toString());
        }
        return names;
    }

    /** Gives the app's threads a second to answer what they were going to, idling the main looper. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Idles the main looper until the condition holds or 30 s pass. */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Puts the GMS stand-in back to the fleet these tests expect (other tests change it): user
     * fleet/fleet1234; V001 "ABC-1234", 4 channels, online, last seen driving east at 20.5 knots;
     * V002 without a vehicle id, 2 channels, offline.
     */
    public static void fleet() {
        GmsServer.clear();
        GmsServer.addUser("fleet", "fleet1234", "1");
        GmsServer.addVehicle("V001", "ABC-1234", "1111", true);
        GmsServer.addVehicle("V002", "", "11", false);
        GmsServer.addGps("V001", System.currentTimeMillis() / 1000 - 60, 24.1477, 120.6736, 20.5, 90);
    }

    /** A device as the add-device screens store it for a guest. */
    public static String device(String serial, String name, String type, String address, String port, String p2p, String uid) {
        return "{\"SERIAL_NO\":\"" + serial + "\",\"TYPE\":\"" + type + "\",\"NAME\":\"" + name
                + "\",\"D_ACC\":\"admin\",\"D_PWD\":\"admin\",\"ADDRESS\":\"" + address + "\",\"P2P_UID\":\"" + uid
                + "\",\"MAC\":\"\",\"SPORT\":\"" + port + "\",\"HPORT\":\"0\",\"TOT_CH\":\"4\",\"IS_MAIN\":\"N\",\"IS_AUDIO\":\"N\""
                + ",\"IS_P2P\":\"" + p2p + "\",\"IS_CONN_WIFI\":\"N\",\"WIFI_NAME\":\"\",\"WIFI_PASSWORD\":\"\",\"IS_PUSH\":\"N\"}";
    }

    /** A car P2P DVR (type 10) reached through the fleet server by its UID. */
    public static String p2pCarDvr(String serial, String name, String uid) {
        return device(serial, name, "10", "", "80", "Y", uid);
    }

    /** A DK DVR kept at an address where nothing answers: for the jobs that need no video. */
    public static String dkDvr(String serial, String name) {
        return device(serial, name, "6", "127.0.0.1", "9", "N", "");
    }
}
