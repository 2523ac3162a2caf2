package com.jalviria.vacroncam3.ui.home.pb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.GridView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.camera.CameraServers;
import stubs.gms.GmsServer;

/** What the playback tests share: the device rows, the extras the screens send, waiting and tapping. */
final class Pb {
    private static final List<ActivityController<?>> started = new ArrayList<>();
    /** FFmpeg's natives load here (x86_64 only): decoded pictures, recorded MP4s. */
    static final boolean FFMPEG = AppHost.ffmpeg();

    private Pb() {
    }

    static DeviceManagement ipCamera() {
        DeviceManagement dm = new DeviceManagement("1", "IPCam", "admin", "admin", "1", "S1", "N", "N");
        dm.setIPDevice(CameraServers.IP_CAMERA_IP, "80");
        return dm;
    }

    static DeviceManagement wifiDvr() {
        DeviceManagement dm = new DeviceManagement("9", "CarDVR", "admin", "admin", "2", "S9", "N", "N");
        dm.setIPDevice(CameraServers.WIFI_DVR_IP, "80");
        dm.setIsSimple_Connect(true);
        return dm;
    }

    /** A P2P NVR registered with the fleet stand-in as uid, admin/pw. */
    static DeviceManagement p2p(String uid) {
        DeviceManagement dm = new DeviceManagement("2", "NVR", "admin", "pw", "4", "S2", "Y", "N");
        dm.setP2PDevice(uid, "MAC");
        return dm;
    }

    /** Vehicle V001 of the GMS stand-in (user fleet). */
    static DeviceManagement gms() {
        DeviceManagement dm = new DeviceManagement("8", "ABC-1234", "fleet", "fleet1234", "4", "S8_V001", "N", "N");
        dm.setCarDevice(GmsServer.IP, String.valueOf(GmsServer.SPORT), "V001");
        dm.setHPort(String.valueOf(GmsServer.HPORT));
        return dm;
    }

    /** h:m of day on the clock of the camera stand-ins (time zone 480 minutes). */
    static Instant cameraTime(LocalDate day, int h, int m) {
        return day.atTime(h, m).toInstant(ZoneOffset.ofHours(8));
    }

    /** h:m of day on the GMS vehicle's clock (sys_tz +8 h), epoch s. */
    static long vehicleTime(LocalDate day, int h, int m) {
        return day.atTime(h, m).toEpochSecond(ZoneOffset.ofHours(8));
    }

    /** h:m of day on the phone's clock, epoch s. */
    static long phoneTime(LocalDate day, int h, int m) {
        return day.atTime(h, m).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Device control screen's playback button: IS_SDCard false; its SD button: true. */
    static Intent queryIntent(DeviceManagement dm, boolean sd) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayBackQueryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DeviceManagement", dm);
        bundle.putBoolean("IS_SDCard", sd);
        intent.putExtras(bundle);
        return intent;
    }

    /** The phone's hardware decoders take whole frames (Robolectric's default buffers are smaller than a key frame). */
    static void deviceDecoders() {
        for (String type : new String[]{"video/avc", "video/hevc"})
            ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** The screen the activity started last, built from the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(type.getSimpleName() + " was not started: " + intent);
        }
        return start(type, intent);
    }

    /** The device turned to landscape ("land") or portrait ("port"): the activity gets the new configuration. */
    static void turn(Activity activity, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        for (ActivityController<?> c : started)
            if (c.get() == activity) c.configurationChange();
        idle(50);
    }

    static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        started.clear();
        idle(100);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (the app's threads run for real). */
    static boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle(50);
        return condition.getAsBoolean();
    }

    /** The hour labels the grid shows, e.g. "14:00". */
    static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        CourseGVAdapter adapter = (CourseGVAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((CourseModel) adapter.getItem(i)).getCourse_date());
        }
        return labels;
    }

    /** Waits for the hour on the query screen's grid and taps it: the hour list opens. */
    static PlayBackHourListActivity openHour(PlayBackQueryActivity query, String hour) {
        GridView grid = query.findViewById(com.jalviria.vacroncam3.R.id.gv_list);
        if (!waitFor(20000, () -> labels(grid).contains(hour))) throw new AssertionError(hour + " not in " + labels(grid));
        grid.performItemClick(null, labels(grid).indexOf(hour), 0);
        return next(query, PlayBackHourListActivity.class);
    }

    /** Waits for the segment on the hour list and taps it: the video screen opens. */
    static PlayBackVideoActivity openSegment(PlayBackHourListActivity hours, String start) {
        GridView grid = hours.findViewById(com.jalviria.vacroncam3.R.id.gv_list);
        if (!waitFor(20000, () -> labels(grid).contains(start))) throw new AssertionError(start + " not in " + labels(grid));
        grid.performItemClick(null, labels(grid).indexOf(start), 0);
        return next(hours, PlayBackVideoActivity.class);
    }

    /** The bytes of the gallery item of collection whose name starts with name, or null. */
    static byte[] gallery(Uri collection, String name) throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(collection, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0).startsWith(name)) return Files.readAllBytes(Paths.get(c.getString(1)));
            }
        }
        return null;
    }

    /** A finger lifted on the calendar cell of day d of the month shown, or on an arrow (d = -1 previous, 0 next). */
    static void tapCalendar(SimpleCalendarView view, int year, int month, int d) {
        idle(50);
        float cellW = view.getWidth() / 7f;
        float cellH = view.getHeight() / 8f;
        float x;
        float y;
        if (d <= 0) {
            x = d < 0 ? cellW / 2 : view.getWidth() - cellW / 2;
            y = cellH / 2;
        } else {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, 1);
            int index = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + d - 1;
            x = cellW * (index % 7) + cellW / 2;
            y = cellH * (2 + index / 7) + cellH / 2;
        }
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }
}
