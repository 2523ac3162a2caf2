/*
 * Checks UpdateGroupActivity against the cloud account. Each test builds an account with devices
 * Front and Back, optionally a group, then opens the Group tab. It uses the group screen to add,
 * rename or delete a group and checks the toast, the cloud's group names and the tab after a
 * simulated return. Refused changes must leave the screen open: a save with no name sends nothing,
 * and a delete of a group already removed elsewhere fails.
 */
package com.jalviria.vacroncam3.ui.group.update_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.jalviria.vacroncam3.ui.tabbed.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import stubs.StandIns;
import stubs.cloud.CloudServer;

/** Groups of an account made, changed and deleted from the Group tab, as the cloud keeps them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateGroupActivityTest {
    /**
     * Cloud ids of the two devices, set by account() and passed to cloudGroup to make members.
     */
    private String front;
    private String back;

    @After
    public void close() {
        // Runs after every test to close the activities the helpers started.
        Tabs.close();
    }

    /** An account with the devices Front and Back. */
    private void account(String mail) {
        // The servers must be started before the account is added to them.
        StandIns.startAll();
        CloudServer.addAccount(mail, "pw", "Uma");
        front = CloudServer.addDevice(mail, Tabs.cloudDevice("Front"));
        back = CloudServer.addDevice(mail, Tabs.cloudDevice("Back"));
    }

    /** Logs in and taps the Group tab. */
    private static TabbedActivity groupTab(String mail) {
        TabbedActivity tabbed = Tabs.account(mail, "pw");
        Tabs.select(tabbed, 1);
        return tabbed;
    }

    /** Taps the edit button of the group tab's only row, once the list has it. */
    private static UpdateGroupActivity editFirstGroup(TabbedActivity tabbed) {
        ListView groups = tabbed.findViewById(R.id.lv_group_list);
        // Waits for exactly one row; each test that edits has made a single group.
        assertTrue(Tabs.await(() -> groups.getChildCount() == 1));
        groups.getChildAt(0).findViewById(R.id.ibtnUpdate).performClick();
        // Returns the UpdateGroupActivity the tap asked for, built from its intent.
        return Tabs.next(tabbed, UpdateGroupActivity.class);
    }

    /** The group screen closed: the tabs come back; their group list. */
    private static ListView backOnTheTabs(TabbedActivity tabbed) {
        // The group screen finishing does not resume the tabs by itself, so the lifecycle is
        // replayed to make the tab reload.
        Tabs.controllerOf(tabbed).pause().stop().restart().start().resume();
        return tabbed.findViewById(R.id.lv_group_list);
    }

    /** Taps the select button of the device row with this name. */
    private static void pick(UpdateGroupActivity screen, String name) {
        ListView devices = screen.findViewById(R.id.lvList);
        // Runs the looper so the device rows are laid out before they are scanned.
        Tabs.idle();
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                row.findViewById(R.id.ibtnSelect).performClick();
                return;
            }
        }
        // Fails when no row has the name, instead of saving without a pick.
        throw new AssertionError("no device row " + name);
    }

    @Test
    public void newGroupReachesTheCloud() {
        account("una@groups.example");
        TabbedActivity tabbed = groupTab("una@groups.example");
        // No groups yet, so the no-data panel shows.
        assertTrue(Tabs.await(() -> tabbed.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE));

        tabbed.findViewById(R.id.ibtnGroupAdd).performClick();
        UpdateGroupActivity screen = Tabs.next(tabbed, UpdateGroupActivity.class);
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Porch");
        pick(screen, "Front");
        // a search typed and cleared keeps the pick
        ((EditText) screen.findViewById(R.id.etSearch)).setText("ba");
        ((EditText) screen.findViewById(R.id.etSearch)).setText("");
        // The save talks to the cloud off the click, so finishing is awaited below.
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(Tabs.await(screen::isFinishing));
        assertEquals(screen.getString(R.string.server_register_status_save_ok), ShadowToast.getTextOfLatestToast());
        // The cloud holds exactly one group, the new one.
        assertEquals(Collections.singletonList("Porch"), CloudServer.groups("una@groups.example"));
        ListView groups = backOnTheTabs(tabbed);
        // The reloaded tab fetches the group again from the cloud.
        assertTrue(Tabs.await(() -> groups.getChildCount() == 1));
        assertEquals("Porch", ((TextView) groups.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void editedGroupIsRenamedAtTheCloud() {
        account("ugo@groups.example");
        // Alpha starts with Front as its only member.
        Tabs.cloudGroup("ugo@groups.example", "pw", "Alpha", front);
        TabbedActivity tabbed = groupTab("ugo@groups.example");

        UpdateGroupActivity screen = editFirstGroup(tabbed);
        // The screen opens filled with the group's current name.
        assertEquals("Alpha", ((EditText) screen.findViewById(R.id.etGroupName)).getText().toString());
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("Gate");
        pick(screen, "Back");
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(Tabs.await(screen::isFinishing));
        // Still a single group, now named Gate: the save changed Alpha instead of adding one.
        assertEquals(Arrays.asList("Gate"), CloudServer.groups("ugo@groups.example"));
    }

    @Test
    public void deletedGroupLeavesTheCloud() {
        account("ula@groups.example");
        Tabs.cloudGroup("ula@groups.example", "pw", "Alpha", front, back);
        TabbedActivity tabbed = groupTab("ula@groups.example");

        UpdateGroupActivity screen = editFirstGroup(tabbed);
        screen.findViewById(R.id.btnDelete).performClick();

        assertTrue(Tabs.await(screen::isFinishing));
        // The delete-ok toast and an empty cloud list both follow the delete.
        assertEquals(screen.getString(R.string.server_register_status_delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), CloudServer.groups("ula@groups.example"));
        backOnTheTabs(tabbed);
        // With no groups left, the tab shows its no-data panel.
        assertTrue(Tabs.await(() -> tabbed.findViewById(R.id.llNoData).getVisibility() == View.VISIBLE));
    }

    @Test
    public void refusedChangesKeepTheScreenOpen() {
        account("uri@groups.example");
        // Keeps the group's id so it can be deleted behind the screen's back below.
        String alpha = Tabs.cloudGroup("uri@groups.example", "pw", "Alpha", front);
        TabbedActivity tabbed = groupTab("uri@groups.example");
        UpdateGroupActivity screen = editFirstGroup(tabbed);

        // no name: nothing is sent
        ((EditText) screen.findViewById(R.id.etGroupName)).setText("");
        screen.findViewById(R.id.btnSave).performClick();
        // An empty name only raises group_msg01; the cloud still holds Alpha unchanged.
        assertEquals(screen.getString(R.string.group_msg01), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Alpha"), CloudServer.groups("uri@groups.example"));

        // another phone of the account deleted the group meanwhile
        AccountManagementUtil.deleteGroupLst("uri@groups.example", "pw", alpha);
        // The group is already gone, so the cloud refuses the delete; the toast comes back
        // asynchronously, hence the wait, and the screen stays open.
        screen.findViewById(R.id.btnDelete).performClick();
        assertTrue(Tabs.await(() -> screen.getString(R.string.server_register_status_delete_ng).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
    }
}
