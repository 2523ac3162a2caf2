/*
 * Tests TabbedActivity's tab switching and its return to login after time in the background. Each
 * test enters as a guest through Tabs.guest and drives the activity through its TabLayout or its
 * ActivityController. It then checks the shown fragment, the tab icons, the video row's views or
 * the activity the tabs start.
 */
package com.jalviria.vacroncam3.ui.tabbed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.event.Event_Fragment;
import com.jalviria.vacroncam3.ui.group.Group_Fragment;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.settings.Settings_Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.camera.CameraServers;

@RunWith(RobolectricTestRunner.class)
public class TabbedActivityTest {

    @After
    public void close() {
        Tabs.close();
    }

    @Test
    public void eachTabShowsItsPageAndLightsItsIcon() {
        TabbedActivity tabbed = Tabs.guest("");
        TabLayout tabs = tabbed.findViewById(R.id.tabs);
        // Both arrays are indexed like the tabs: 0 Home, 1 Group, 2 Event, 3 Settings.
        Class<?>[] pages = {Home_Fragment.class, Group_Fragment.class, Event_Fragment.class, Settings_Fragment.class};
        int[] lit = {R.drawable.tap_icon_h_on, R.drawable.tap_icon_g_on, R.drawable.tap_icon_e_on, R.drawable.tap_icon_s_on};

        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            Tabs.select(tabbed, i);
            Fragment shown = null;
            // The shown page is the fragment whose user-visible hint is set. If several had it,
            // the last one would win.
            for (Fragment f : tabbed.getSupportFragmentManager().getFragments())
                if (f.getUserVisibleHint()) shown = f;
            assertEquals(pages[i], shown.getClass());
            assertTrue(shown.getView().isShown());
            // The selected tab's icon must have been created from its "_on" drawable.
            assertEquals(lit[i], shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void leavingTheHomeTabStopsItsVideo() {
        // One guest device of the DK DVR type. Its play button turning GONE means the video has
        // started.
        TabbedActivity tabbed = Tabs.guest("[" + Tabs.device("1", "Shop", "6", CameraServers.DK_DVR_IP) + "]");
        ListView list = tabbed.findViewById(R.id.lvDeviceList);
        assertTrue(Tabs.await(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.ib_video_play).getVisibility() == View.GONE));
        View row = list.getChildAt(0);

        Tabs.select(tabbed, 1);

        // Leaving Home brings the play button back and hides the player bar.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ib_video_play).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.rl_player_bar).getVisibility());
    }

    @Test
    public void moreThanTenMinutesInTheBackgroundReturnsToLogin() {
        TabbedActivity tabbed = Tabs.guest("");
        ActivityController<TabbedActivity> app = Tabs.controllerOf(tabbed);

        // onPause keeps the wall-clock time (java.util.Date, which Robolectric's clock does not
        // move), so the time spent away is set by putting that kept time back
        app.pause().stop();
        // Nine minutes is under the limit, so resuming starts no activity and keeps the tabs open.
        Util.AppToBackgroudTime -= 9 * 60 * 1000;
        app.restart().start().resume();
        Tabs.idle();
        assertNull(shadowOf(tabbed).getNextStartedActivity());
        assertFalse(tabbed.isFinishing());

        app.pause().stop();
        // The second pause keeps a new time, so this moves it 10 min 1 s back, or 601000 ms, which
        // is just over the limit.
        Util.AppToBackgroudTime -= 10 * 60 * 1000 + 1000;
        app.restart().start().resume();

        // The login screen is started during resume, while finishing the tabs may come later, so
        // only finishing is awaited.
        Intent next = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Tabs.await(tabbed::isFinishing));
    }
}
