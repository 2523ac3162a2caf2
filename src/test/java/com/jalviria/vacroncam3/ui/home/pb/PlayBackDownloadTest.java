/*
 * Drives the playback screens from query to video for each kind of device and checks that the
 * download button leaves a video in the phone's gallery. Each test puts a recording or card file
 * on a device server, starts the query screen through Pb, taps down to the hour list and the video
 * screen, then presses download. A download counts as done when the newest alert dialog shows the
 * download_finish text, and the saved bytes are read back from MediaStore by name prefix. The GMS
 * tests feed the WebView's pages to the app themselves through askThenGet, because the shadowed
 * WebView only records what it is told to load.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.NumberPicker;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.calendar.SimpleCalendarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Collections;

import stubs.StandIns;
import stubs.camera.CameraServers;
import stubs.gms.GmsServer;
import stubs.p2p.Device;
import stubs.p2p.FleetServer;

/** Job 4: downloading a clip of a recording to the phone's videos. */
@RunWith(RobolectricTestRunner.class)
public class PlayBackDownloadTest {

    @Before
    public void setUp() {
        // The app host and every device server come up before each test, so each test only seeds
        // its own recordings.
        AppHost.start();
        StandIns.startAll();
        // Registers pass-through H.264 and H.265 decoders with 1 MiB buffers, so the video screen
        // can play a key frame before any download is pressed.
        Pb.deviceDecoders();
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys every screen Pb.start or Pb.next built, newest first, so no
        // screen from one test stays open into the next.
        Pb.closeAll();
    }

    /** The download button, then OK on the start-time dialog (the segment's start). */
    private static void downloadFromStart(PlayBackVideoActivity video) {
        video.findViewById(R.id.ib_download).performClick();
        // ShadowAlertDialog keeps only the most recently shown dialog, so this read must come
        // right after the click, while the start-time prompt is the newest one.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean finished(PlayBackVideoActivity video) {
        // The start-time prompt or a dismissed dialog both count as not finished; only a dialog
        // still showing with exactly the download_finish message counts.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        return done != null && done.isShowing()
                && video.getString(R.string.download_finish).equals(shadowOf(done).getMessage().toString());
    }

    @Test
    public void p2pClipIsRecordedIntoAnMp4() throws Exception {
        if (!Pb.FFMPEG) return; // GetVideoThread_P2P sets up FFmpeg when it is built (no natives here: README, Machines)
        // The uid, user and password match what Pb.p2p sends, so the app can log in; the recording
        // runs 8 seconds from 10:50 on the phone's clock.
        Device nvr = FleetServer.addDevice("PBD-P2P-1", "admin", "pw", 4);
        nvr.addRecording(Pb.phoneTime(LocalDate.now(), 10, 50), Pb.phoneTime(LocalDate.now(), 10, 50) + 8, 0);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.p2p("PBD-P2P-1"), false));
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "10:00"), "10:50:00");
        // Download is pressed only after the device has logged "p2p2", so the press comes after
        // that step of playback.
        assertTrue(Pb.waitFor(15000, () -> nvr.log.contains("p2p2")));

        downloadFromStart(video);

        // Polls until the device's log holds "0x1C" exactly twice; one entry or three at the
        // moment of a poll do not pass.
        assertTrue(Pb.waitFor(15000, () -> Collections.frequency(nvr.log, "0x1C") == 2));
        // The 90 s limit covers recording the clip into an MP4 before the finish dialog appears.
        assertTrue(Pb.waitFor(90000, () -> finished(video)));
        // The prefix is the device name from Pb.p2p, the date as yyyy-MM-dd, the segment start
        // with dashes and the ch1_D suffix.
        byte[] mp4 = Pb.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "NVR_" + LocalDate.now() + "_10-50-00_ch1_D");
        assertNotNull(mp4);
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so this checks the file is an MP4
        // without checking the frames.
        assertTrue(new String(mp4, 4, 4).equals("ftyp"));
    }

    @Test
    public void wifiDvrFileIsCopiedFromTheCard() throws Exception {
        // Two months back, on the 7th, or on the 8th when today is the 7th, so the picked day
        // never has today's day of month.
        LocalDate day = LocalDate.now().minusMonths(2).withDayOfMonth(LocalDate.now().getDayOfMonth() == 7 ? 8 : 7);
        // %1$tY%1$tm%1$td writes the day as yyyyMMdd, and 093000 places the file at 09:30:00.
        String name = String.format("NORM_ch1_%1$tY%1$tm%1$td-093000.mp4", day);
        byte[] clip = Files.readAllBytes(Paths.get("stubs/media/cam_sd.mp4"));
        // The clip's own bytes go onto the card so the gallery copy can be compared byte for byte.
        CameraServers.wifiDvr().putFile("mmc/dcim/" + name, clip, 3);
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));
        query.findViewById(R.id.btn_day).performClick();
        SimpleCalendarView calendar = query.findViewById(R.id.calendarView);
        // Two taps on the previous arrow (d = -1, year and month unused) move the calendar two
        // months back before the day's cell is tapped.
        Pb.tapCalendar(calendar, 0, 0, -1);
        Pb.tapCalendar(calendar, 0, 0, -1);
        Pb.tapCalendar(calendar, day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        // summaryResult holds one character per day of the month shown, at index day - 1; for the
        // 7th that is index 6.
        assertTrue(Pb.waitFor(15000, () -> query.summaryResult.charAt(day.getDayOfMonth() - 1) == '1'));
        query.findViewById(R.id.btn_confirm).performClick();
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "09:00"), "09:30:00");

        // No start-time dialog is answered here: the card file is saved as it is.
        video.findViewById(R.id.ib_download).performClick();

        assertTrue(Pb.waitFor(20000, () -> finished(video)));
        // The gallery item is named after the card file without .mp4, and its bytes must equal the
        // clip exactly.
        assertArrayEquals(clip, Pb.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name.replace(".mp4", "")));
    }

    @Test
    public void wifiDvrTimeRangeIsRecordedIntoAnMp4() throws Exception {
        if (!Pb.FFMPEG) return; // the MP4 is recorded with FFmpeg (no natives here: README, Machines)
        // A 5 s record on channel 0 at 03:50 on the camera's clock (+8 h); the hour and segment
        // labels follow that clock.
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(LocalDate.now(), 3, 50), Pb.cameraTime(LocalDate.now(), 3, 50).plusSeconds(5), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "03:00"), "03:50:00");

        downloadFromStart(video);

        assertTrue(Pb.waitFor(90000, () -> finished(video)));
        // CarDVR is the device name Pb.wifiDvr sets; the date keeps its dashes and the start time
        // uses dashes for colons.
        byte[] mp4 = Pb.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "CarDVR_" + LocalDate.now() + "_03-50-00");
        assertNotNull(mp4);
        assertTrue(new String(mp4, 4, 4).equals("ftyp"));
    }

    @Test
    public void leavingWhileAWifiDvrTimeRangeIsRecordedLetsTheScreenSleepAgain() {
        // This test runs without FFmpeg too: it only needs the recording under way, not finished.
        CameraServers.wifiDvr().addRecord(0, Pb.cameraTime(LocalDate.now(), 3, 20), Pb.cameraTime(LocalDate.now(), 3, 20).plusSeconds(5), "0");
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.wifiDvr(), false));
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "03:00"), "03:20:00");

        downloadFromStart(video);
        // Pressing download takes a wake lock; the test waits until the newest lock is held before
        // it leaves.
        assertTrue(Pb.waitFor(5000, () -> ShadowPowerManager.getLatestWakeLock().isHeld()));
        // Back, then closeAll destroying every screen, is the leave; afterwards the same newest
        // lock must be released.
        video.findViewById(R.id.ib_back).performClick();
        Pb.closeAll();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gmsClipIsAskedForThenFetchedAsTheServerPreparedIt() throws Exception {
        // A cloud recording on channel 1 from 02:50 to 02:55 on the vehicle's clock.
        GmsServer.addRecording("V001", 1, Pb.vehicleTime(LocalDate.now(), 2, 50), Pb.vehicleTime(LocalDate.now(), 2, 55));
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), false));
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "02:00"), "02:50:00");

        // the minute 02:52, not the segment's start
        video.findViewById(R.id.ib_download).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker minute = pick.findViewById(R.id.np_m);
        // NumberPicker.setValue does not call the change listener, so the test calls the
        // registered listener itself with 50 to 52, as a user's scroll would.
        minute.setValue(52);
        shadowOf(minute).getOnValueChangeListener().onValueChange(minute, 50, 52);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        askThenGet(video);

        assertTrue(Pb.waitFor(20000, () -> finished(video)));
        // The name is GMS_, the date without dashes and 0252 for the picked minute, then _60_1;
        // the bytes must match gms_clip.mp4.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/gms_clip.mp4")),
                Pb.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "GMS_" + LocalDate.now().toString().replace("-", "") + "0252_60_1"));
    }

    @Test
    public void gmsSdCardClipIsSavedThoughAPartOfThePageFailedWhileItCame() throws Exception {
        // SD card recordings are seeded on the phone's clock, while cloud ones use the vehicle's
        // clock.
        GmsServer.addRecording("V001", 1, Pb.phoneTime(LocalDate.now(), 5, 10), Pb.phoneTime(LocalDate.now(), 5, 15));
        PlayBackQueryActivity query = Pb.start(PlayBackQueryActivity.class, Pb.queryIntent(Pb.gms(), true));
        // main stream: played with the phone's decoder before the download
        query.findViewById(R.id.btn_streamtype).performClick();
        NumberPicker type = query.findViewById(R.id.np_select_ch);
        // The stream-type picker is moved from 0 to 1 through its listener, then confirmed, before
        // the hour is opened.
        shadowOf(type).getOnValueChangeListener().onValueChange(type, 0, 1);
        query.findViewById(R.id.btn_confirm).performClick();
        PlayBackVideoActivity video = Pb.openSegment(Pb.openHour(query, "05:00"), "05:10:00");
        downloadFromStart(video);

        askThenGet(video);
        // After the file has been handed over, the WebView client is told of a load error with a
        // null request and error; the saved clip must still be complete.
        WebView web = video.findViewById(R.id.webview01);
        shadowOf(web).getWebViewClient().onReceivedError(web, null, null);

        assertTrue(Pb.waitFor(20000, () -> finished(video)));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/gms_clip.mp4")),
                Pb.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "GMS_" + LocalDate.now().toString().replace("-", "") + "0510_60_1"));
    }

    /**
     * The WebView loads the ask page, then the get page; here the test fetches them as the WebView
     * would and hands their text, then the file, to the app's callbacks.
     */
    private static void askThenGet(PlayBackVideoActivity video) throws Exception {
        WebView web = video.findViewById(R.id.webview01);
        ShadowWebView page = shadowOf(web);
        // The app builds the ask URL itself, so the test polls the last URL the WebView was told
        // to load until it holds type=repbmp4ask.
        assertTrue(Pb.waitFor(10000, () -> String.valueOf(page.getLastLoadedUrl()).contains("type=repbmp4ask")));
        String ask = page.getLastLoadedUrl();
        // onPageFinished makes the app evaluate JavaScript on the page; its callback gets the
        // fetched text quoted as a JSON string, the form evaluateJavascript returns strings in.
        page.getWebViewClient().onPageFinished(web, ask);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(fetch(ask)));
        // Receiving the ask page's text makes the app load the get URL next.
        assertTrue(Pb.waitFor(5000, () -> String.valueOf(page.getLastLoadedUrl()).contains("type=repbmp4get")));
        String get = page.getLastLoadedUrl();
        // The get URL is opened directly to read its headers; the response must be an attachment
        // for the app's DownloadListener to take it as a file.
        HttpURLConnection file = (HttpURLConnection) new URL(get).openConnection();
        assertTrue(file.getHeaderField("Content-Disposition").startsWith("attachment"));
        // The user agent is passed empty, and the disposition, content type and length come from
        // the real response, as the WebView would pass them.
        page.getDownloadListener().onDownloadStart(get, "", file.getHeaderField("Content-Disposition"), file.getContentType(), file.getContentLengthLong());
        file.disconnect();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The body is read with the platform charset and wrapped in an html element, as a
            // page's markup would be.
            return "<html>" + new String(in.readAllBytes()) + "</html>";
        }
    }
}
