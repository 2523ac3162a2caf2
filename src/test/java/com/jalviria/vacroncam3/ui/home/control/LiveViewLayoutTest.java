/*
 * Robolectric tests for the live view of DeviceControlActivity: cycling the tile count, paging,
 * tap focus, double-tap single view, full screen, pinch zoom and snapshots. Most tests use nvr16,
 * a 16-channel NVR by address for which no stream opens, so only the layout is exercised. The
 * snapshot tests use dkWithPicture, which pushes a bitmap into tile 1. They register one of two
 * ContentProviders under the MediaStore authority: PictureFolders stores each inserted entry as a
 * real file under external storage, and RefusingMediaStore returns null from insert. touch builds
 * the multi-pointer MotionEvents needed for the pinch.
 */
package com.jalviria.vacroncam3.ui.home.control;

import static com.jalviria.vacroncam3.ui.home.control.DeviceRow.controlButton;
import static com.jalviria.vacroncam3.ui.home.control.DeviceRow.tilesShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.jalviria.vacroncam3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

/** Layouts, paging, focus, single view, full screen, pinch zoom and snapshots of the live view. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewLayoutTest {

    /** A 16-channel NVR reached by address; the screen opens no stream for it. */
    private static DeviceControlActivity nvr16() {
        // The row is by address with no P2P uid, and credentials are null.
        return DeviceRow.open(DeviceRow.listed("2", "Yard NVR", "16", "NVR-1", "N", "", "127.0.0.19", "80"), null, null);
    }

    @After
    public void close() {
        // Closes every activity DeviceRow opened, so each test starts with a fresh screen.
        DeviceRow.closeAll();
    }

    @Test
    public void windowButtonCyclesFourNineAndSixteenTiles() {
        DeviceControlActivity a = nvr16();
        // The screen starts with 4 tiles.
        assertEquals(4, tilesShown(a));

        View window = controlButton(a, R.string.control_window);
        int[] shown = new int[3];
        // Three clicks give 9, then 16, then wrap back to 4.
        for (int i = 0; i < 3; i++) {
            window.performClick();
            DeviceRow.idle();
            shown[i] = tilesShown(a);
        }
        assertArrayEquals(new int[]{9, 16, 4}, shown);
    }

    @Test
    public void nextAndPreviousPageThroughTheChannels() {
        DeviceControlActivity a = nvr16();

        // With 4 tiles per page, the next page starts at channel 5.
        a.findViewById(R.id.ib_next).performClick();
        assertEquals("5CH", DeviceRow.text(a, R.id.tv_windowsCH));

        a.findViewById(R.id.ib_previous).performClick();
        a.findViewById(R.id.ib_previous).performClick();
        // From page 5 one step back reaches 1 and the next wraps to the last page of 16 channels,
        // which starts at 13.
        assertEquals("13CH", DeviceRow.text(a, R.id.tv_windowsCH));
    }

    @Test
    public void tapFocusesATileAndDoubleTapShowsItAlone() {
        DeviceControlActivity a = nvr16();

        // The 2x2 grid is tiles 1, 2, 5 and 6: tile 6 holds the fourth channel.
        a.videoView6.getIvWindow().performClick();
        // A single tap focuses the tile and gives it the highlight background.
        assertEquals("4CH", DeviceRow.text(a, R.id.tv_windowsCH));
        assertEquals(R.drawable.imageview_background_highlight,
                shadowOf(a.videoView6.getIvWindow().getBackground()).getCreatedFromResId());

        // A second tap on the focused tile shows it alone and keeps its channel.
        a.videoView6.getIvWindow().performClick();
        DeviceRow.idle();
        assertEquals(1, tilesShown(a));
        assertEquals("4CH", DeviceRow.text(a, R.id.tv_windowsCH));

        a.videoView1.getIvWindow().performClick();
        // Two taps on the single tile return to the 4-tile grid.
        a.videoView1.getIvWindow().performClick();
        DeviceRow.idle();
        assertEquals(4, tilesShown(a));
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBack() {
        DeviceControlActivity a = nvr16();

        a.findViewById(R.id.ib_full).performClick();
        // Only the orientation request is checked here. The test then switches the qualifiers and
        // delivers the configuration change itself so the landscape layout applies.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        DeviceRow.controller(a).configurationChange();
        DeviceRow.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_video_bar_full).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_video_bar).getVisibility());
        // In landscape the full-screen bar replaces the normal bar and the title is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tv_title).getVisibility());

        a.findViewById(R.id.ib_full_full).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        DeviceRow.controller(a).configurationChange();
        DeviceRow.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_video_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_video_bar_full).getVisibility());
    }

    @Test
    public void pinchZoomsTheTileAndATapStillFocuses() {
        DeviceControlActivity a = nvr16();
        View image = a.videoView2.getIvWindow();
        // Width before the pinch; the zoom is measured against it.
        int width = image.getLayoutParams().width;

        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is shifted into the action, so the second finger lands at (150, 100).
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 100));
        // The fingers spread from 50 px apart to 100 px apart, a factor of 2, which should double
        // the width.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 75, 100, 175, 100));
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 75, 100, 175, 100));
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 75, 100));
        assertEquals(2 * width, image.getLayoutParams().width);
        // The pinch did not move focus off the first channel.
        assertEquals("1CH", DeviceRow.text(a, R.id.tv_windowsCH));

        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 50, 50));
        // A plain tap after the pinch still focuses tile 2.
        image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 50, 50));
        DeviceRow.idle();
        assertEquals("2CH", DeviceRow.text(a, R.id.tv_windowsCH));
    }

    @Test
    public void snapshotWritesTheShownPictureAsPngToThePictures() throws Exception {
        DeviceControlActivity a = dkWithPicture();
        // Snapshots go to real files through PictureFolders, so the test can read them back.
        Robolectric.setupContentProvider(PictureFolders.class, MediaStore.AUTHORITY);

        controlButton(a, R.string.control_shoot).performClick();

        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        // The toast is the channel label followed by the save-ok text.
        assertEquals("CH1" + a.getString(R.string.server_register_status_save_ok), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/VacronLink_Snapshots").listFiles();
        assertEquals(1, saved.length);
        // The name is the device name, a date and time, the channel, and "_L.png".
        assertTrue(saved[0].getName(), saved[0].getName().matches("Gate DVR_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_ch1_L\\.png"));
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        // The first 4 bytes must be the start of the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void snapshotThePhoneCannotStoreShowsOnlyTheFailure() {
        DeviceControlActivity a = dkWithPicture();
        // insert returns null, so the store has nowhere to write.
        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);

        controlButton(a, R.string.control_shoot).performClick();

        assertTrue(DeviceRow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000));
        // Waits a further 300 ms and idles so any second toast would show, then requires exactly
        // one toast, the failure.
        SystemClock.sleep(300);
        DeviceRow.idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("CH1" + a.getString(R.string.server_register_status_save_ng), ShadowToast.getTextOfLatestToast());
    }

    /** A 4-channel DK DVR by address (nothing answers there) whose first tile got a picture. */
    private static DeviceControlActivity dkWithPicture() {
        // The snapshot code expects mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceControlActivity a = DeviceRow.open(DeviceRow.listed("6", "Gate DVR", "4", "DK-1", "N", "", "127.0.0.19", "80"), null, null);
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // After a restart the screen ignores frames for a second (isScreenClear).
        assertTrue(DeviceRow.waitFor(() -> a.isSetBitmap, 3000));
        a.refreshImage(1, frame);
        DeviceRow.idle();
        return a;
    }

    private static MotionEvent touch(long t, int action, float... xy) {
        // Coordinates come in x, y pairs; an odd trailing value is dropped by integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0 to n-1, matching the indexes shifted into the pointer actions.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time and event time are both t; meta, button, device, edge, source and flags
        // are 0, and the x and y precision are 1.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The phone's media store: an entry is a file named DISPLAY_NAME in RELATIVE_PATH. */
    public static class PictureFolders extends RefusingMediaStore {
        /**
         * A file's position in this list is the id of the uri returned by insert.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The directory is RELATIVE_PATH under external storage and is created if missing;
            // DISPLAY_NAME becomes the file name.
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseId turns the uri back into the list index, and parseMode converts the mode
            // string into open flags. A uri not from insert makes get throw.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** A media store that refuses new entries, as a full or unmounted storage does. */
    public static class RefusingMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true lets the provider register.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null uri is what the screen receives when a new entry is refused.
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The remaining methods do nothing, returning null or 0, since only insert and
            // openFile are used.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
