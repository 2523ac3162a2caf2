package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeListModesTest {

    @After
    public void close() {
        HomeStart.closeAll();
    }

    /**
     * Joins the entries into one JSON array and waits until the list shows exactly one row per
     * entry. With no entries it waits for zero rows.
     */
    private TabbedActivity guestWith(String... devices) {
        LoginActivity login = HomeStart.login();
        AccountManagementUtil.saveGuestDeviceList(login, "[" + String.join(",", devices) + "]");
        TabbedActivity tabbed = HomeStart.guest(login);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == devices.length));
        return tabbed;
    }

    @Test
    public void searchKeepsTheRowsWhoseNameMatches() {
        TabbedActivity tabbed = guestWith(HomeStart.dkDvr("1", "Gate"), HomeStart.dkDvr("2", "Yard"), HomeStart.dkDvr("3", "Garage"));

        tabbed.findViewById(R.id.ibtn_search).performClick();
        EditText search = tabbed.findViewById(R.id.et_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // "GA" keeps Gate and Garage even though their case differs, so the match ignores case;
        // Yard contains no "ga" and drops out.
        search.setText("GA");

        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));
        assertEquals(Arrays.asList("Gate", "Garage"), HomeStart.rowNames(list));
    }

    @Test
    public void scrollingPlaysTheRowTheListSettlesOnAndStopsTheOthers() {
        TabbedActivity tabbed = guestWith(HomeStart.dkDvr("1", "A"), HomeStart.dkDvr("2", "B"), HomeStart.dkDvr("3", "C"),
                HomeStart.dkDvr("4", "D"), HomeStart.dkDvr("5", "E"));
        ListView list = HomeStart.list(tabbed);
        // Once listed, the first row starts its stream without any scrolling.
        assertTrue(HomeStart.waitFor(() -> playing(0)));

        // the list as the framework reports it after a swipe down to rows 4 and 5
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        ListView swiped = new ListView(tabbed) {
            @Override
            public int getFirstVisiblePosition() {
                return 3;
            }

            @Override
            public int getLastVisiblePosition() {
                return 4;
            }
        };
        scroll.onScrollStateChanged(swiped, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible row 3, 2 rows visible, 5 in total. While the touch scroll is under way,
        // row 0's stream is stopped.
        scroll.onScroll(swiped, 3, 2, 5);
        assertFalse(playing(0));
        // Only the idle state picks the row to play, so the order touch-scroll, scroll, idle
        // matters here.
        scroll.onScrollStateChanged(swiped, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // The static position records the first visible row reported by the swiped list, 3.
        assertEquals(3, TabbedActivity.Hone_Fragment_ListView_POS);
        assertTrue(HomeStart.waitFor(() -> playing(3)));
        // Every row is checked, so any stream left running in another row fails with its index.
        for (int i = 0; i < 5; i++) assertEquals("row " + i, i == 3, playing(i));
    }

    /** Whether the row's DK stream thread runs. */
    private static boolean playing(int row) {
        // Reads the static row data list that the home list fills, not the views, so it works for
        // rows that are off screen.
        return Util.ALL_listviewData.get(row).getDeviceManagement().m_videoThread_DK_IP != null;
    }

    @Test
    public void layoutButtonSwitchesRowsBetweenSimpleAndFull() {
        TabbedActivity tabbed = guestWith(HomeStart.dkDvr("1", "Gate"), HomeStart.dkDvr("2", "Yard"));
        ListView list = HomeStart.list(tabbed);

        tabbed.findViewById(R.id.ibtn_change_list).performClick();
        // The test waits on row 1 because rows are redrawn after the click; the loop then checks
        // both rows.
        assertTrue(HomeStart.waitFor(() -> list.getChildAt(1).findViewById(R.id.cs_simple).getVisibility() == View.VISIBLE));
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.cs_simple).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.cs_player).getVisibility());
        }
        assertEquals("Yard", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        // A second press on the same button switches back to the full player layout.
        tabbed.findViewById(R.id.ibtn_change_list).performClick();
        assertTrue(HomeStart.waitFor(() -> list.getChildAt(1).findViewById(R.id.cs_player).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.cs_simple).getVisibility());
    }

    @Test
    public void groupModeListsGroupsAndPlaysTheChosenOne() {
        LoginActivity login = HomeStart.login();
        // One group, "Front", whose DATA is "1", the ID given to Gate's entry. This is written to
        // the guest group preferences before login so the group mode reads it.
        login.getSharedPreferences("group_list_sp", Context.MODE_PRIVATE).edit()
                .putString("group_list_guest", "[{\"ID\":\"1\",\"NAME\":\"Front\",\"DATA\":\"1\",\"MAPPID\":\"\"}]").commit();
        AccountManagementUtil.saveGuestDeviceList(login, "[" + HomeStart.dkDvr("1", "Gate") + "," + HomeStart.dkDvr("2", "Yard") + "]");
        TabbedActivity tabbed = HomeStart.guest(login);
        ListView list = HomeStart.list(tabbed);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 2));

        tabbed.findViewById(R.id.ibtn_change_fast_list).performClick();

        assertEquals(tabbed.getString(R.string.group_device), ((TextView) tabbed.findViewById(R.id.tv_list_title)).getText().toString());
        // The wait's result is left unchecked; the assertEquals after it prints both lists if they
        // differ.
        HomeStart.waitFor(() -> HomeStart.rowNames(list).equals(Arrays.asList("Front", "Gate", "Other")));
        assertEquals(Arrays.asList("Front", "Gate", "Other"), HomeStart.rowNames(list));

        // Row 2 is the "Other" group. Playing it moves Yard under Other and takes Gate out of the
        // list, as the expected order shows.
        list.getChildAt(2).findViewById(R.id.ibtnPlay).performClick();
        assertTrue(HomeStart.waitFor(() -> HomeStart.rowNames(list).equals(Arrays.asList("Front", "Other", "Yard"))));
    }

    @Test
    public void toolButtonOpensTheControlScreenWithTheRowsDevice() {
        TabbedActivity tabbed = guestWith(HomeStart.dkDvr("1", "Gate"), HomeStart.dkDvr("2", "Yard"));
        ListView list = HomeStart.list(tabbed);

        list.getChildAt(1).findViewById(R.id.ib_bar_tool).performClick();

        ShadowActivity.IntentForResult sent = shadowOf(tabbed).getNextStartedActivityForResult();
        assertEquals(DeviceControlActivity.class.getName(), sent.intent.getComponent().getClassName());
        // 10001 is the request code the tabbed screen uses when it starts the control screen for a
        // result.
        assertEquals(10001, sent.requestCode);
        DeviceManagement device = (DeviceManagement) sent.intent.getSerializableExtra("DeviceManagement");
        assertEquals("Yard", device.getName());
        assertEquals("6", device.getType());
        assertEquals("127.0.0.1", device.getIp());
        assertEquals("9", device.getPort());
        assertEquals("Y", sent.intent.getStringExtra("GUEST_LOGIN"));
        // The intent also carries every row's name, in list order, along with the chosen device.
        assertEquals(Arrays.asList("Gate", "Yard"), sent.intent.getStringArrayListExtra("DEVICE_NAME_ALL"));

        // The control screen is started with the sent intent to show that it reads the device from
        // it.
        DeviceControlActivity control = HomeStart.start(Robolectric.buildActivity(DeviceControlActivity.class, sent.intent));
        assertEquals("Yard", ((TextView) control.findViewById(R.id.tv_title)).getText().toString());
    }
}
