package com.jalviria.vacroncam3.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.jalviria.vacroncam3.ui.tabbed.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.StandIns;
import stubs.cloud.CloudServer;

/** A guest links the devices and groups kept on the phone to an account, from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class GuestLinkSignUPActivityTest {
    /** A guest's group as UpdateGroupActivity keeps it on the phone: devices 1 and 2. */
    private static final String GROUP = "[{\"ID\":\"1700000000000\",\"NAME\":\"Outside\",\"DATA\":\"1@!@2\",\"MAPPID\":\"\"}]";

    /**
     * The guest's tab screen, whose preferences groups() and the guest device list are read from.
     */
    private TabbedActivity tabbed;
    /** The intent the Settings tab started the link screen with. */
    private Intent asked;

    @After
    public void close() {
        Tabs.close();
    }

    /** A guest with the devices Gate and Yard and the group Outside of both; their link screen, logging in. */
    private GuestLinkSignUPActivity linkAs(String mail, String password) {
        StandIns.startAll();
        tabbed = Tabs.guest("[" + Tabs.device("1", "Gate", "6", "127.0.0.1") + "," + Tabs.device("2", "Yard", "6", "127.0.0.1") + "]");
        // The group is written with commit, which stores it synchronously, before the Settings
        // page is opened.
        groups().edit().putString(Util.getSPF_GROUP_LIST("guest"), GROUP).commit();
        // Index 3 selects the page that Settings_Fragment is then looked up on.
        Tabs.select(tabbed, 3);
        Tabs.page(tabbed, Settings_Fragment.class).getView().findViewById(R.id.btn_guest_connect).performClick();
        // The intent is kept so the link screen's result can later be returned to the tabs against
        // the same request.
        asked = shadowOf(tabbed).getNextStartedActivity();
        GuestLinkSignUPActivity link = Tabs.start(GuestLinkSignUPActivity.class, asked);

        link.findViewById(R.id.ib_email_login).performClick();
        ((EditText) link.findViewById(R.id.et_mail)).setText(mail);
        ((EditText) link.findViewById(R.id.et_passwd)).setText(password);
        link.findViewById(R.id.btn_login_signup).performClick();
        // The login button opens a dialog, and its positive button is pressed before the link
        // screen is returned.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return link;
    }

    /** What the phone keeps of the groups. */
    private SharedPreferences groups() {
        return tabbed.getSharedPreferences("group_list_sp", Context.MODE_PRIVATE);
    }

    private static List<String> names(List<Map<String, String>> devices) {
        List<String> names = new ArrayList<>();
        // Keeps the device order, so the assertion also checks that Gate comes before Yard.
        for (Map<String, String> d : devices) names.add(d.get("NAME"));
        return names;
    }

    @Test
    public void guestDataMovesToTheAccount() {
        CloudServer.addAccount("gil@link.example", "gil-pw", "Gil");

        GuestLinkSignUPActivity link = linkAs("gil@link.example", "gil-pw");

        assertTrue(Tabs.await(link::isFinishing));
        assertEquals(Arrays.asList("Gate", "Yard"), names(CloudServer.devices("gil@link.example")));
        assertEquals(Arrays.asList("Outside"), CloudServer.groups("gil@link.example"));
        // Afterwards the guest device list is empty, and the group key holds an empty string
        // rather than null, so the key is kept but cleared.
        assertEquals("", AccountManagementUtil.getGuestDeviceList(tabbed));
        assertEquals("", groups().getString(Util.getSPF_GROUP_LIST("guest"), null));

        // the tabs learn of it and start again from the login screen
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        // The link screen's result is handed back to the tabs as the answer to the intent they
        // started it with.
        shadowOf(tabbed).receiveResult(asked, Activity.RESULT_OK, shadowOf(link).getResultIntent());
        assertTrue(tabbed.isFinishing());
        // The tabs are taken through pause, stop and destroy before the next started screen is
        // read, and that screen must be the login.
        Tabs.controllerOf(tabbed).pause().stop().destroy();
        Intent next = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordKeepsTheGuestData() {
        CloudServer.addAccount("gwen@link.example", "gwen-pw", "Gwen");

        GuestLinkSignUPActivity link = linkAs("gwen@link.example", "wrong");

        assertTrue(Tabs.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(link.getString(R.string.server_register_status_007), ShadowToast.getTextOfLatestToast());
        assertFalse(link.isFinishing());
        // The account still has no devices, and the phone's lists are unchanged, with the stored
        // group string equal to GROUP character for character.
        assertEquals(new ArrayList<>(), CloudServer.devices("gwen@link.example"));
        assertTrue(AccountManagementUtil.getGuestDeviceList(tabbed).contains("\"Gate\""));
        assertEquals(GROUP, groups().getString(Util.getSPF_GROUP_LIST("guest"), null));
    }
}
