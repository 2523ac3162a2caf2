/*
 * Robolectric tests for PlaySDCardActivity. Each test opens the activity for an IP camera, with a
 * play type in its extras. It then polls the main looper until the activity's background work
 * shows up in its views, in a toast, or in files on disk. The pictures test checks the first
 * image, the search filter and the save into the media store's images. The recording test plays
 * the first clip, compares its local copy with a reference WAV, and downloads it into the audio
 * collection. setUp runs before each test and replaces the process-wide default MimeMap. tearDown
 * ends the activity that open built.
 */
package com.jalviria.vacroncam3.ui.home.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import libcore.content.type.MimeMap;
import stubs.StandIns;
import stubs.camera.CameraServers;

/** Job 5: the SD-card browser of the IP camera (pictures, and voice recordings). */
@RunWith(RobolectricTestRunner.class)
public class PlaySDCardActivityTest {
    /**
     * Kept so tearDown can end the activity; it stays null when a test fails before open runs.
     */
    private ActivityController<PlaySDCardActivity> controller;

    @Before
    public void setUp() {
        AppHost.start();
        StandIns.startAll();
        // The device's media store takes the audio/wav the app gives; Robolectric's wants a known type.
        MimeMap mimes = MimeMap.getDefault().buildUpon().addMimeMapping("audio/wav", "?wav").build();
        // The built map is captured once, so every later MimeMap.getDefault() call returns this
        // same extended map.
        MimeMap.setDefaultSupplier(() -> mimes);
    }

    @After
    public void tearDown() {
        // Robolectric's setup leaves the activity resumed, so it is wound down in reverse
        // lifecycle order: pause, stop, destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** What the device control screen's picture (1) and recording (2) buttons send. */
    private PlaySDCardActivity open(int playType) {
        DeviceManagement dm = new DeviceManagement("1", "IPCam", "admin", "admin", "1", "S1", "N", "N");
        // Points the device at the camera's address on port 80, so the activity reaches the IP
        // camera rather than a P2P UID.
        dm.setIPDevice(CameraServers.IP_CAMERA_IP, "80");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaySDCardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DeviceManagement", dm);
        bundle.putInt("PLAY_TYPE", playType);
        intent.putExtras(bundle);
        controller = Robolectric.buildActivity(PlaySDCardActivity.class, intent);
        // setup() drives the activity through create, start and resume, so its list loading has
        // already begun when this returns.
        return controller.setup().get();
    }

    /**
     * Polls up to 200 times. Each round advances the main looper's clock by 50 ms, so posted
     * callbacks run, and then sleeps 50 ms of real time so worker threads can progress. The worst
     * case is about 10 s of real time. The condition is only checked after an idle, so even a
     * condition that is already true costs one round. It returns false on timeout or interrupt.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The caught interrupt clears the thread's interrupted flag, and the flag is not
                // set again here.
                return false;
            }
        }
        return false;
    }

    private static String toast() {
        // Null when no toast has been shown yet, so comparisons put the expected string first.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The bytes of the gallery item of collection whose name starts with name, or null. */
    static byte[] gallery(Uri collection, String name) throws Exception {
        // Reads the display name and file path of every item in the collection. It returns the
        // bytes of the first item whose name has the given prefix, or null when nothing matches or
        // the query gives no cursor. It is package-private so other tests in this package can
        // check saved media.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(collection, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if (c.getString(0).startsWith(name)) return Files.readAllBytes(Paths.get(c.getString(1)));
            }
        }
        return null;
    }

    private static String firstName(ListView list) {
        // Needs the list to have laid out at least one child view; it reads the file-name label of
        // the first visible row.
        return ((TextView) list.getChildAt(0).findViewById(R.id.tv_file_name)).getText().toString();
    }

    /**
     * Returns the first card file under "disk/audio/" with that prefix removed; for example
     * "disk/audio/a.wav" gives "a.wav". Fails the test when the card has no such file.
     */
    private static String voiceFileName() {
        for (String f : CameraServers.ipCamera().files())
            if (f.startsWith("disk/audio/")) return f.substring("disk/audio/".length());
        throw new AssertionError("no recording on the card");
    }

    /**
     * Play type 1: once the first picture is shown, the search box filters by "SNAP" and the
     * download saves the picture.
     */
    @Test
    public void picturesListShowsTheFirstAndSavesItToThePictures() throws Exception {
        PlaySDCardActivity sd = open(1);
        ListView list = sd.findViewById(R.id.lv_list);
        ImageView picture = sd.findViewById(R.id.iv_view);

        // Done only when the image view holds a decoded bitmap 352 pixels wide, not merely some
        // placeholder drawable.
        assertTrue(waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 352));
        assertTrue(firstName(list).startsWith("SNAP "));
        // The search field is opened before text is typed into it. The list must still start with
        // a "SNAP " entry after filtering.
        sd.findViewById(R.id.ib_search).performClick();
        ((EditText) sd.findViewById(R.id.etSearch)).setText("SNAP");
        assertTrue(waitFor(() -> list.getCount() > 0 && firstName(list).startsWith("SNAP ")));

        sd.findViewById(R.id.ib_download).performClick();
        assertTrue(waitFor(() -> sd.getString(R.string.server_register_status_save_ok).equals(toast())));
        // The list shows names starting with "SNAP " but the saved gallery item's name starts with
        // "SNAP_".
        byte[] saved = gallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "SNAP_");
        assertNotNull(saved);
        assertTrue(saved.length > 0);
    }

    /**
     * Play type 2: tapping the first recording plays a local copy of it, and the download puts the
     * same bytes into the audio collection.
     */
    @Test
    public void recordingPlaysFromTheCardAndDownloadsToTheMusic() throws Exception {
        // This path is relative to the test's working directory; these bytes are expected both in
        // the played copy and in the downloaded one.
        byte[] wav = Files.readAllBytes(Paths.get("stubs/media/cam_voice.wav"));
        // Every source reports a 1000 ms duration with no preparation delay, so the total time
        // label reads "00:01" once playback starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlaySDCardActivity sd = open(2);
        ListView list = sd.findViewById(R.id.lv_list);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        assertTrue(firstName(list).startsWith("VOICE "));

        shadowOf(list).performItemClick(0);
        TextView time = sd.findViewById(R.id.tvTotalTime);
        assertTrue(waitFor(() -> "00:00/00:01".equals(time.getText().toString())));
        String name = voiceFileName();
        // The activity writes the played file under its files directory as "VL/wavs/play_"
        // followed by the card's file name.
        File played = new File(sd.getFilesDir(), "VL/wavs/play_" + name);
        assertArrayEquals(wav, Files.readAllBytes(played.toPath()));

        sd.findViewById(R.id.ib_download).performClick();
        assertTrue(waitFor(() -> sd.getString(R.string.download_finish).equals(toast())));
        // The gallery lookup drops ".wav" from the card name; for example "a.wav" is looked up as
        // the prefix "a".
        assertArrayEquals(wav, gallery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, name.replace(".wav", "")));
    }
}
