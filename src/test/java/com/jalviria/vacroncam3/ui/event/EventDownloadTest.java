/*
 * Tests saving event recordings to the gallery from the Event tab, on a phone in GMT+09:00 with a
 * fleet server in +07:00. A footage event is fetched as an MP4 and saved directly. A relay event
 * is loaded in the tab's WebView from a dlplayback URL whose time is written in the server's zone.
 * Robolectric runs no script, so the test fetches that page itself, fires the download listener
 * and hands the Base64 data to the app's Android interface. A second test changes the server
 * password after login and expects the failure toast and no file.
 */
package com.jalviria.vacroncam3.ui.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class EventDownloadTest {
    private TabbedActivity tabbed;

    @After
    public void close() {
        // Puts the server back in zone 8 for later tests.
        GmsServer.setTimeZone("8");
        EventTab.close();
    }

    /**
     * The Event tab with the vehicle's footage event (00:00) and relay event (00:01 later), on a
     * phone in GMT+09:00 and a fleet server in +07:00.
     */
    private void eventTab(String vehicle) {
        EventTab.phone("Fleet");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        // The phone and server zones differ, so the URL below shows which zone the app writes
        // times in.
        GmsServer.setTimeZone("7");
        GmsServer.addVehicle(vehicle, vehicle, "1111", false);
        GmsServer.addEvent(vehicle, EventTab.TODAY, "101", "footage", 1, 0);
        GmsServer.addEvent(vehicle, EventTab.TODAY + 60, "206", "relay", 0, 1);
        // Recordings on all four channels span an hour on either side of the events, so any 30 s
        // window around them is covered.
        for (int ch = 1; ch <= 4; ch++) GmsServer.addRecording(vehicle, ch, EventTab.TODAY - 3600, EventTab.TODAY + 3600);
        tabbed = EventTab.logIn(1);
        EventTab.open(tabbed);
        // Waits until the list holds the relay row.
        assertTrue(EventTab.await(() -> EventTab.row(tabbed, vehicle, "relay") != null));
    }

    private boolean toast(int text) {
        // Compares the latest toast with a string resource.
        return tabbed.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footageAndRelayRecordingAreSavedToTheGallery() throws Exception {
        eventTab("ED-1");

        // footage: fetched as an MP4 and put in the gallery
        View footage = EventTab.row(tabbed, "ED-1", "footage");
        footage.findViewById(R.id.ibtn_event_play).performClick();
        VideoView video = footage.findViewById(R.id.vv_event_video);
        // Download is pressed only once playback has a video path.
        assertTrue(EventTab.await(() -> shadowOf(video).getVideoPath() != null));
        footage.findViewById(R.id.ibtn_event_Download).performClick();
        assertTrue(EventTab.await(() -> toast(R.string.event_download_msg02)));
        assertArrayEquals(EventTab.clip(), Files.readAllBytes(EventTab.gallery("DN_Event_PB_1.mp4").toPath()));

        // relay recording: the hidden browser opens the dlplayback page of the played 30 s
        View relay = EventTab.row(tabbed, "ED-1", "relay");
        relay.findViewById(R.id.ibtn_event_play).performClick();
        relay.findViewById(R.id.ibtn_event_Download).performClick();
        // Checked without polling, so the msg01 toast must already be shown when the click
        // returns.
        assertTrue(toast(R.string.event_download_msg01));
        WebView browser = tabbed.findViewById(R.id.eventWebView);
        // The window starts 10 s before the relay event. For example, an event at 05:01:00 UTC
        // gives 05:00:50 UTC, written 12:00:50+07:00 in the URL rather than in the phone's +09:00.
        long start = EventTab.TODAY + 60 - 10;
        String local = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.ofHours(7)).format(Instant.ofEpochSecond(start));
        // The password appears in the URL as its upper-case SHA-256 hex.
        String page = "http://" + GmsServer.IP + "/dlplayback/ED-1@2/30/" + local + "+07:00/" + EventTab.GMS_USER + "/"
                + Util.getSHA256(EventTab.GMS_PASSWORD).toUpperCase();
        assertEquals(page, shadowOf(browser).getLastLoadedUrl());

        // What the browser does with the page (Robolectric's WebView runs no script): the page
        // hands its Blob to a download, the app's script reads it and calls Android.
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, get.getResponseCode());
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        try (InputStream in = get.getInputStream()) {
            in.transferTo(html);
        }
        // The page carries the clip as Base64 inside an atob('...') call, and the first match is
        // used.
        Matcher blob = Pattern.compile("atob\\('([^']*)'\\)").matcher(html.toString("UTF-8"));
        assertTrue(blob.find());
        // Any blob URL on the server's origin will do; the app passes it on to its script.
        String blobUrl = "blob:http://" + GmsServer.IP + "/0c6a5e1d";
        // Calling the listener as the WebView would makes the app load a javascript: URL that
        // fetches the blob with XHR.
        shadowOf(browser).getDownloadListener().onDownloadStart(blobUrl, "", "", "application/octet-binary", 0);
        assertTrue(shadowOf(browser).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadowOf(browser).getLastLoadedUrl().contains("xhr.open('GET', '" + blobUrl + "'"));
        ((JavaScriptInterfaceBlobDownload) shadowOf(browser).getJavascriptInterface("Android"))
                .getBase64FromBlobData("data:application/octet-binary;base64," + blob.group(1));
        // The interface is called above as the script would call it, with a data URL. The save
        // runs asynchronously, so the toast is polled.
        assertTrue(EventTab.await(() -> toast(R.string.event_download_msg02)));
        // Saved name: the start time in the server's zone as yyyyMMddHHmmss, then _30_1.mp4. With
        // the example above, the time part ends in 120050.
        String saved = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.ofHours(7)).format(Instant.ofEpochSecond(start)) + "_30_1.mp4";
        assertArrayEquals(EventTab.clip(), Files.readAllBytes(EventTab.gallery(saved).toPath()));
    }

    @Test
    public void footageTheServerRefusesIsReportedAsFailed() {
        eventTab("ED-2");
        // the fleet account's password was changed on the server after the list was loaded
        GmsServer.addUser(EventTab.GMS_USER, "changed-pw", "1");

        // With the server's password changed, the download request is refused.
        View footage = EventTab.row(tabbed, "ED-2", "footage");
        footage.findViewById(R.id.ibtn_event_play).performClick();
        footage.findViewById(R.id.ibtn_event_Download).performClick();

        // msg03 reports the failure; gallery returns null because no file was created.
        assertTrue(EventTab.await(() -> toast(R.string.event_download_msg03)));
        assertNull(EventTab.gallery("DN_Event_PB_1.mp4"));
    }
}
