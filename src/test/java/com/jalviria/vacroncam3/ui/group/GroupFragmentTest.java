/*
 * Checks the Group tab. It lists an account's groups from the cloud with their device counts,
 * lists a guest's group made on UpdateGroupActivity once the tabs come back, and filters by
 * search. Play on a group moves the pager to Home and lists that group's devices.
 * accountWithGroups builds the account and opens the tab, rows turns any list into comparable
 * strings, and Tabs.close runs after each test.
 */
package com.jalviria.vacroncam3.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.group.update_group.UpdateGroupActivity;
import com.jalviria.vacroncam3.ui.tabbed.CustomViewPaget;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.jalviria.vacroncam3.ui.tabbed.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

    @After
    public void close() {
        // Runs after every test, even a failing one, to close what Tabs opened.
        Tabs.close();
    }

    /** An account with the devices Front, Back and Side and the groups Alpha (Front) and Beta (Back, Side). */
    private static TabbedActivity accountWithGroups(String mail) {
        // The servers must run before the account and devices are added to them.
        StandIns.startAll();
        CloudServer.addAccount(mail, "pw", "Gail");
        // addDevice returns the device's id, which the group calls below use to name members.
        String front = CloudServer.addDevice(mail, Tabs.cloudDevice("Front"));
        String back = CloudServer.addDevice(mail, Tabs.cloudDevice("Back"));
        String side = CloudServer.addDevice(mail, Tabs.cloudDevice("Side"));
        Tabs.cloudGroup(mail, "pw", "Alpha", front);
        Tabs.cloudGroup(mail, "pw", "Beta", back, side);
        TabbedActivity tabbed = Tabs.account(mail, "pw");
        // Index 1 is the Group tab; the tab's list loads after this.
        Tabs.select(tabbed, 1);
        return tabbed;
    }

    /** The rows of a group list as "name count". */
    private static List<String> rows(ListView list) {
        // Reads only rows currently laid out, so a list longer than the screen would give part of
        // it.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView count = row.findViewById(R.id.tvCount);
            TextView name = row.findViewById(R.id.tvName);
            // Rows without tvName take tv_name_video, and rows without tvCount give the name
            // alone, as "Back" and "Side" do on Home.
            if (name == null) name = row.findViewById(R.id.tv_name_video);
            rows.add(name.getText() + (count == null ? "" : " " + count.getText()));
        }
        return rows;
    }

    @Test
    public void accountSeesItsGroupsFromTheCloud() {
        TabbedActivity tabbed = accountWithGroups("gail@groups.example");

        ListView list = tabbed.findViewById(R.id.lv_group_list);
        // The groups come from the cloud in the background, so this waits for both rows.
        assertTrue(Tabs.await(() -> list.getChildCount() == 2));
        assertEquals(Arrays.asList("Alpha (1)", "Beta (2)"), rows(list));
        assertEquals(View.GONE, tabbed.findViewById(R.id.llNoData).getVisibility());
    }

    @Test
    public void guestsNewGroupIsListedFromThePhone() {
        TabbedActivity tabbed = Tabs.guest("[" + Tabs.device("1", "Gate", "6", "127.0.0.1") + "," + Tabs.device("2", "Yard", "6", "127.0.0.1") + "]");
        Tabs.select(tabbed, 1);
        // A new guest has no groups, so the no-data panel shows first.
        assertTrue(Tabs.await(() -> tabbed.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE));

        tabbed.findViewById(R.id.ibtnGroupAdd).performClick();
        UpdateGroupActivity screen = Tabs.next(tabbed, UpdateGroupActivity.class);
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Outside");
        ListView devices = screen.findViewById(R.id.lvList);
        Tabs.idle();
        // Selects both devices, giving the count "(2)" asserted below.
        devices.getChildAt(0).findViewById(R.id.ibtnSelect).performClick();
        devices.getChildAt(1).findViewById(R.id.ibtnSelect).performClick();
        screen.findViewById(R.id.btnSave).performClick();
        // Asserted at once, without waiting: the guest's save finishes the screen within the
        // click.
        assertTrue(screen.isFinishing());
        // Replays a return from the group screen, so the tab reloads its list on restart and
        // resume.
        Tabs.controllerOf(tabbed).pause().stop().restart().start().resume();
        Tabs.idle();

        ListView list = tabbed.findViewById(R.id.lv_group_list);
        assertEquals(Arrays.asList("Outside (2)"), rows(list));
    }

    @Test
    public void searchThenPlayOpensThatGroupOnHome() {
        TabbedActivity tabbed = accountWithGroups("hal@groups.example");
        ListView list = tabbed.findViewById(R.id.lv_group_list);
        assertTrue(Tabs.await(() -> list.getChildCount() == 2));

        tabbed.findViewById(R.id.ibtnGroupSearch).performClick();
        EditText search = tabbed.findViewById(R.id.etSearchGroupName);
        View groups = tabbed.findViewById(R.id.llGroupList);
        search.setText("zzz");
        Tabs.idle();
        // "zzz" matches no group, so the whole group list is hidden, not just emptied.
        assertEquals(View.GONE, groups.getVisibility());
        search.setText("");
        // Clearing the search brings the full list back, possibly after a reload, hence the wait.
        assertTrue(Tabs.await(() -> groups.getVisibility() == View.VISIBLE));
        assertEquals(Arrays.asList("Alpha (1)", "Beta (2)"), rows(list));
        search.setText("bET");
        Tabs.idle();
        // "bET" matches "Beta", so the filter ignores case.
        assertEquals(Arrays.asList("Beta (2)"), rows(list));
        list.getChildAt(0).findViewById(R.id.ibtnPlay).performClick();
        Tabs.idle();

        ListView home = tabbed.findViewById(R.id.lvDeviceList);
        // Home lists both groups first, then Beta's devices Back and Side; Front, which is only in
        // Alpha, is left out.
        assertTrue(Tabs.await(() -> rows(home).size() == 4));
        assertEquals(Arrays.asList("Alpha (1)", "Beta (2)", "Back", "Side"), rows(home));
        // Item 0 of the pager is Home.
        assertEquals(0, ((CustomViewPaget) tabbed.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
