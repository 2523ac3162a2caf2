package com.jalviria.vacroncam3.ui.tabbed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandIns;

/**
 * The way into the tabs as the user takes it (LoginActivity, then TabbedActivity with the intent it
 * sent), for the tests of the tabs, groups and settings; close() closes what a test opened.
 */
public final class Tabs {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Tabs() {
    }

    /** Logs in with "remember me" ticked and opens the tabs. */
    public static TabbedActivity account(String mail, String password) {
        LoginActivity login = login();
        // the screen starts ticked when an earlier login ticked it
        if (!AccountManagementUtil.getAccountIsRemember(login).equals("Y")) login.findViewById(R.id.tv_rem).performClick();
        ((EditText) login.findViewById(R.id.et_username)).setText(mail);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        if (!await(login::isFinishing)) throw new AssertionError("login did not open the tabs");
        return next(login, TabbedActivity.class);
    }

    /** The guest button, with these devices (a JSON array) kept on the phone for the guest. */
    public static TabbedActivity guest(String devices) {
        LoginActivity login = login();
        AccountManagementUtil.saveGuestDeviceList(login, devices);
        login.findViewById(R.id.btn_guest_connect).performClick();
        return next(login, TabbedActivity.class);
    }

    private static LoginActivity login() {
        StandIns.startAll();
        AppHost.start();
        return controller(Robolectric.buildActivity(LoginActivity.class)).setup().get();
    }

    /** A device as the add-device screens keep it for a guest (user admin/admin, 4 channels). */
    public static String device(String serial, String name, String type, String address) {
        return "{\"SERIAL_NO\":\"" + serial + "\",\"TYPE\":\"" + type + "\",\"NAME\":\"" + name
                + "\",\"D_ACC\":\"admin\",\"D_PWD\":\"admin\",\"ADDRESS\":\"" + address + "\",\"P2P_UID\":\"\""
                + ",\"MAC\":\"\",\"SPORT\":\"80\",\"HPORT\":\"80\",\"TOT_CH\":\"4\",\"IS_MAIN\":\"N\",\"IS_AUDIO\":\"N\""
                + ",\"IS_P2P\":\"N\",\"IS_CONN_WIFI\":\"N\",\"WIFI_NAME\":\"\",\"WIFI_PASSWORD\":\"\",\"IS_PUSH\":\"N\"}";
    }

    /** A DK DVR as the account's device list holds it, at an address where nothing answers. */
    public static Map<String, String> cloudDevice(String name) {
        Map<String, String> d = new HashMap<>();
        for (String key : new String[]{"P2P_UID", "MAC", "WIFI_NAME", "WIFI_PASSWORD"}) d.put(key, "");
        d.put("NAME", name);
        d.put("TYPE", "6");
        d.put("ADDRESS", "127.0.0.1");
        d.put("SPORT", "9");
        d.put("HPORT", "9");
        d.put("D_ACC", "admin");
        d.put("D_PWD", "admin");
        d.put("TOT_CH", "4");
        d.put("IS_P2P", "N");
        d.put("IS_AUDIO", "N");
        d.put("IS_MAIN", "N");
        d.put("IS_CONN_WIFI", "N");
        d.put("IS_PUSH", "N");
        return d;
    }

    /**
     * Makes a group of the account's devices at the cloud, as another phone of the account does
     * (the app's own request), and returns its serial.
     */
    public static String cloudGroup(String mail, String password, String name, String... serials) {
        JSONArray members = new JSONArray();
        for (String serial : serials) {
            Map<String, String> member = new HashMap<>();
            member.put("SERIAL_NO", serial);
            member.put("GMS_SERIAL_NO", "");
            members.put(new JSONObject(member));
        }
        try {
            return new JSONObject(AccountManagementUtil.insertGroupLst(mail, password, name, members.toString())[2]).getString("SERIAL_NO");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that `from` started last, with the intent it sent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        return start(type, intent);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(Robolectric.buildActivity(type, intent)).setup().get();
    }

    private static <T extends Activity> ActivityController<T> controller(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** The controller of an activity the test opened. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> c : started)
            if (c.get() == activity) return (ActivityController<T>) c;
        throw new AssertionError("not opened by the test");
    }

    /** Taps the tab: 0 Home, 1 Group, 2 Event, 3 Settings. */
    public static void select(TabbedActivity tabbed, int tab) {
        ((TabLayout) tabbed.findViewById(R.id.tabs)).getTabAt(tab).select();
        idle();
    }

    /** The page of that class. */
    public static <F extends Fragment> F page(TabbedActivity tabbed, Class<F> type) {
        for (Fragment f : tabbed.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until done or 20 s have passed. */
    public static boolean await(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return done.getAsBoolean();
    }

    /** Closes what the test opened, so the next test starts from a closed app. */
    public static void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        started.clear();
        idle();
        // the next test's app starts as a new process does, without the lists the tabs cached
        Util.ALL_listviewData = new ArrayList<>();
        Util.ALL_DName = new ArrayList<>();
        Util.global_spf_group_data = new ArrayList<>();
        Util.aryGroupDeviceListAll = new ArrayList<>();
    }
}
