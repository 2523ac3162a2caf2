/*
 * Checks the three things an event row can open. A recording event (download 0, haverdb 1) plays
 * with a time label, pause, resume, next channel and an end state. A footage event (download 1,
 * haverdb 0) is saved as Event_PB_<channel>.mp4 and played in the VideoView, full screen in
 * landscape and on the next channel. The map shows the vehicle's last fix before the event.
 * eventRow sets up a one-server account, opens the Event tab and returns the row; EventTab.close
 * undoes it after each test.
 */
package com.jalviria.vacroncam3.ui.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.gms.GmsServer;

@RunWith(RobolectricTestRunner.class)
public class EventPlayTest {
    /** FFmpeg's natives exist only for x86_64; elsewhere the player stops before the relay login. */
    private static final boolean FFMPEG = AppHost.ffmpeg();

    /**
     * Set by eventRow; the full-screen views are looked up on it because they are not inside the
     * row.
     */
    private TabbedActivity tabbed;

    @After
    public void close() {
        EventTab.close();
    }

    /** Opens the Event tab with one GMS server whose vehicle has this event, and returns its row. */
    private View eventRow(String vehicle, String code, String memo, int download, int haverdb) {
        EventTab.phone("Fleet");
        GmsServer.addVehicle(vehicle, vehicle, "1111", false);
        GmsServer.addEvent(vehicle, EventTab.TODAY, code, memo, download, haverdb);
        // Gives each of the four channels a recording from an hour before to an hour after the
        // event, so any channel chosen has video at TODAY.
        for (int ch = 1; ch <= 4; ch++) GmsServer.addRecording(vehicle, ch, EventTab.TODAY - 3600, EventTab.TODAY + 3600);
        // One server on the account, so logIn waits for exactly one GMS entry.
        tabbed = EventTab.logIn(1);
        EventTab.open(tabbed);
        // row() returns null until the events are fetched; it is called again after the wait
        // because await keeps only the boolean, not the view.
        assertTrue(EventTab.await(() -> EventTab.row(tabbed, vehicle, memo) != null));
        return EventTab.row(tabbed, vehicle, memo);
    }

    private static int shownSecond(TextView time) {
        // The label reads "MM:SS/MM:SS"; characters 3 to 5 are the elapsed seconds, so
        // "00:07/00:30" gives 7.
        return Integer.parseInt(time.getText().toString().substring(3, 5));
    }

    @Test
    public void recordingPlaysThroughTheRelayWithPauseChannelsAndEnd() throws Exception {
        View row = eventRow("EP-1", "206", "relay clip", 0, 1);
        TextView time = row.findViewById(R.id.tv_show_time);

        row.findViewById(R.id.ibtn_event_play).performClick();

        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_event_play).getVisibility());
        // Before any frame the label already shows a 30 s clip, with or without FFmpeg.
        assertEquals("00:00/00:30", time.getText().toString());
        if (!FFMPEG) return;
        // Playback must advance at least one second before pausing, so the pause is tested on a
        // running clip.
        assertTrue(EventTab.await(() -> shownSecond(time) >= 1));
        View pause = row.findViewById(R.id.ibtn_event_video_play);
        pause.performClick();
        // frames already on their way may still show; then the time stands
        int paused = -1;
        // Samples the second, sleeps 2 s and runs the looper; it stops when two samples match or
        // after four rounds (up to 8 s), letting frames already in flight land.
        for (int i = 0; i < 4 && paused != shownSecond(time); i++) {
            paused = shownSecond(time);
            Thread.sleep(2000);
            EventTab.idle();
        }
        assertEquals(paused, shownSecond(time));
        // A final copy for the lambda; resuming must move the label past it.
        int stood = paused;
        pause.performClick();
        assertTrue(EventTab.await(() -> shownSecond(time) > stood));

        // the next channel plays the same 30 s from their start, to the end
        row.findViewById(R.id.ibtnNextCH).performClick();
        // Switching channel restarts the label at 00:00 of the same 30 s.
        assertEquals("00:00/00:30", time.getText().toString());
        assertTrue(EventTab.await(() -> shownSecond(time) >= 1));
        ImageButton play = (ImageButton) pause;
        // Each await gives up after 20 s, so up to three rounds allow 60 s for the 30 s clip to
        // reach its end and switch the button's drawable.
        for (int i = 0; i < 3 && shadowOf(play.getDrawable()).getCreatedFromResId() != R.drawable.btn_pause_full; i++) {
            EventTab.await(() -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.btn_pause_full);
        }
        assertEquals(R.drawable.btn_pause_full, shadowOf(play.getDrawable()).getCreatedFromResId());
        // At the end the elapsed time equals the length.
        assertEquals("00:30/00:30", time.getText().toString());
    }

    @Test
    public void footagePlaysInTheVideoViewFullScreenAndOnTheNextChannel() throws Exception {
        // The footage case: download 1 and haverdb 0 take the file route instead of the relay.
        View row = eventRow("EP-2", "101", "footage clip", 1, 0);
        VideoView video = row.findViewById(R.id.vv_event_video);

        row.findViewById(R.id.ibtn_event_play).performClick();

        // String.valueOf turns a path that is not yet set into "null", so the check just fails
        // until channel 1's file is set.
        assertTrue(EventTab.await(() -> String.valueOf(shadowOf(video).getVideoPath()).endsWith("/VacronLink/video/Event_PB_1.mp4")));
        // The played file must hold exactly the clip the GMS server serves.
        assertArrayEquals(EventTab.clip(), Files.readAllBytes(Paths.get(shadowOf(video).getVideoPath())));

        row.findViewById(R.id.ibtnEventFull).performClick();
        // Runs the looper so the full-screen layout and the orientation request take effect before
        // they are read.
        EventTab.idle();
        VideoView full = tabbed.findViewById(R.id.vv_event_video_full);
        assertEquals(View.VISIBLE, tabbed.findViewById(R.id.ll_event_video_full).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tabbed.getRequestedOrientation());
        // Full screen continues the same file rather than fetching it again.
        assertEquals(shadowOf(video).getVideoPath(), shadowOf(full).getVideoPath());

        tabbed.findViewById(R.id.ibtnNextCH_full).performClick();
        // Next channel in full screen loads channel 2's file.
        assertTrue(EventTab.await(() -> String.valueOf(shadowOf(full).getVideoPath()).endsWith("/Event_PB_2.mp4")));

        tabbed.findViewById(R.id.ibtnEventFull_close).performClick();
        assertEquals(View.GONE, tabbed.findViewById(R.id.ll_event_video_full).getVisibility());
        // Closing full screen returns the activity to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tabbed.getRequestedOrientation());
    }

    @Test
    public void mapShowsWhereTheVehicleWasAtTheEvent() {
        // Two fixes, 120 s and 3 s before the event; the marker must be at the later one, 25.0478
        // / 121.5319.
        GmsServer.addGps("EP-3", EventTab.TODAY - 120, 22.6273, 120.3014, 0, 0);
        GmsServer.addGps("EP-3", EventTab.TODAY - 3, 25.0478, 121.5319, 12, 90);
        View row = eventRow("EP-3", "206", "where", 0, 1);

        row.findViewById(R.id.ibtn_event_gps).performClick();

        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_event_gps).getVisibility());
        // A one-element array so the callback can hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) row.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Exactly one marker: only one fix is drawn.
        assertTrue(EventTab.await(() -> map[0] != null && map[0].getMarkers().size() == 1));
        LatLng at = map[0].getMarkers().get(0).getPosition();
        assertEquals(25.0478, at.latitude, 1e-4);
        assertEquals(121.5319, at.longitude, 1e-4);
        // A delta of 0: the camera is centred exactly on the marker.
        assertEquals(at.latitude, map[0].getCameraTarget().latitude, 0);
        assertEquals(at.longitude, map[0].getCameraTarget().longitude, 0);
    }
}
