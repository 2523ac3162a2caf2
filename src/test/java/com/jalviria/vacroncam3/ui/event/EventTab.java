package com.jalviria.vacroncam3.ui.event;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.login.LoginScreen;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.StandIns;
import stubs.cloud.CloudServer;
import stubs.gms.GmsServer;

/**
 * The way to the Event tab as the user takes it: a phone in GMT+08:00, an account whose device
 * list holds GMS servers (all on the GMS stand-in), login, the Home tab loading them, the Event
 * tab.
 */
final class EventTab {
    static final String ACCOUNT = "events@example.com";
    static final String PASSWORD = "events-pw";
    static final String GMS_USER = "events-gms";
    static final String GMS_PASSWORD = "events-gms-pw";
    /**
     * 08:00 UTC of the current UTC day, 16:00 on the phone: inside "today" as the app asks for it
     * (the UTC date, with the phone's zone).
     */
    static final long TODAY = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).plusHours(8).toEpochSecond();

    private static final List<ActivityController<?>> started = new ArrayList<>();
    /** The TabbedActivity of the last logIn. */
    static ActivityController<TabbedActivity> tabbed;
    private static TimeZone zone;

    private EventTab() {
    }

    /** A new app process on a phone in GMT+08:00, with these GMS servers on the account. */
    static void phone(String... serverNames) {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // what a new process starts with (the test JVM keeps the statics of earlier tests)
        Util.ary_GMS_Event_List_ALL = new ArrayList[10];
        Util.ary_GMS_Event_List_Today = new ArrayList<>();
        TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO = "";
        TabbedActivity.GoToEvent_Fragment_Activity_Device_ID = "";
        TabbedActivity.GoToEvent_Fragment_Activity_Event_Time = "";
        TabbedActivity.GoToEvent_Fragment_Activity_Event_Type = "";
        AppHost.start();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        StandIns.startAll();
        GmsServer.addUser(GMS_USER, GMS_PASSWORD, "1");
        CloudServer.addAccount(ACCOUNT, PASSWORD, "Events");
        for (String name : serverNames) server(name, GMS_PASSWORD);
    }

    /** One more GMS server on the account, logged in to with this fleet password. */
    static void server(String name, String password) {
        Map<String, String> gms = new HashMap<>();
        gms.put("TYPE", "8");
        gms.put("NAME", name);
        gms.put("D_ACC", GMS_USER);
        gms.put("D_PWD", password);
        gms.put("ADDRESS", GmsServer.IP);
        gms.put("P2P_UID", "");
        gms.put("MAC", "");
        gms.put("SPORT", String.valueOf(GmsServer.SPORT));
        gms.put("HPORT", String.valueOf(GmsServer.HPORT));
        gms.put("TOT_CH", "4");
        gms.put("IS_MAIN", "N");
        gms.put("IS_AUDIO", "N");
        gms.put("IS_P2P", "N");
        gms.put("IS_CONN_WIFI", "N");
        gms.put("WIFI_NAME", "");
        gms.put("WIFI_PASSWORD", "");
        gms.put("IS_PUSH", "N");
        CloudServer.addDevice(ACCOUNT, gms);
    }

    /** Logs in and waits until the Home tab has loaded the GMS servers with their time zones. */
    static TabbedActivity logIn(int servers) {
        LoginActivity login = LoginScreen.logIn(ACCOUNT, PASSWORD);
        Intent next = shadowOf(login).getNextStartedActivity();
        tabbed = Robolectric.buildActivity(TabbedActivity.class, next);
        started.add(tabbed);
        tabbed.setup();
        await(() -> Util.GMS_List_for_Event.size() == servers
                && Util.GMS_List_for_Event.get(servers - 1).get("TZ") != null);
        return tabbed.get();
    }

    /** Starts an activity the app asked for; close() closes it. */
    static <T extends android.app.Activity> ActivityController<T> build(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        started.add(controller);
        return controller;
    }

    /** Taps the Event tab. */
    static void open(TabbedActivity tabbed) {
        ((TabLayout) tabbed.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
    }

    /**
     * The row of this vehicle's event, by its memo, scrolled into view; null while the list does
     * not hold it. (The GMS stand-in keeps the events of every test, so the list is long.)
     */
    static View row(TabbedActivity tabbed, String deviceId, String memo) {
        ListView list = tabbed.findViewById(R.id.lv_event_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.tvDeviceID).equals(deviceId) && text(row, R.id.tv_event_memo).equals("Memo:" + memo)) return row;
        }
        for (int pos = 0; pos < list.getCount(); pos++) {
            Map<String, String> event = ((EventData) list.getItemAtPosition(pos)).getEventData();
            if (event.get("DEVICE_ID").equals(deviceId) && event.get("MEMO").equals(memo)) {
                list.setSelection(pos);
                idle();
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getFirstVisiblePosition() + i == pos) return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The GMS stand-in's clip, as footage, downloads and the dlplayback page serve it. */
    static byte[] clip() throws IOException {
        return Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs", "media", "gms_clip.mp4"));
    }

    /** A video the gallery holds, or null. */
    static File gallery(String name) {
        File f = new File(Environment.getExternalStorageDirectory(), "Movies/CamvistaLink_Video/" + name);
        return f.exists() ? f : null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until done or 20 s have passed. */
    static boolean await(BooleanSupplier done) {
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

    /** The phone's media store: an entry is the file DISPLAY_NAME in RELATIVE_PATH of the storage. */
    public static class Gallery extends ContentProvider {
        private final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }
    }

    /** Closes what the test opened and gives the phone its zone back. */
    static void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        started.clear();
        idle();
        if (zone != null) TimeZone.setDefault(zone);
    }
}
