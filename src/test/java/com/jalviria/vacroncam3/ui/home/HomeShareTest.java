package com.jalviria.vacroncam3.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class HomeShareTest {

    @After
    public void close() {
        HomeStart.closeAll();
    }

    @Test
    public void acceptedShareLinkAddsTheServerToTheAccountWithItsHttpPort() throws Exception {
        StandIns.startAll();
        HomeStart.fleet();
        CloudServer.addAccount("ola@fleet.example", "pw10", "Ola");
        String serial = CloudServer.addDevice("ola@fleet.example", HomeListTest.gmsServer("Depot"));
        // the link the owner's share button gets for the server
        String link = new JSONObject(AccountManagementUtil.InsertDeviceShare("ola@fleet.example", serial)).getString("URL");
        CloudServer.addAccount("pat@home.example", "pw11", "Pat");
        CloudServer.addDevice("pat@home.example", HomeListTest.cloudDevice("Porch"));
        LoginActivity login = HomeStart.login();
        // logged in without "Remember me"
        HomeStart.account(login, "pat@home.example", "pw11");

        // A separate activity opened by the link, as an outside app would open it; the earlier
        // login stays in place.
        TabbedActivity shared = HomeStart.start(Robolectric.buildActivity(TabbedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))));

        assertTrue(HomeStart.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button accepts the share, and only then is the device posted.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(HomeStart.waitFor(() -> CloudServer.devices("pat@home.example").size() == 2));
        // Index 1 because Pat's Porch was already saved; the server's HTTP port must arrive as
        // "80".
        Map<String, String> saved = CloudServer.devices("pat@home.example").get(1);
        assertEquals("Depot", saved.get("NAME"));
        assertEquals("80", saved.get("HPORT"));
        assertEquals("N", saved.get("IS_PUSH"));
        ListView list = HomeStart.list(shared);
        assertTrue(HomeStart.waitFor(() -> list.getChildCount() == 3));
        // The shared server shows up as its two vehicles after Porch, three rows in all.
        assertEquals(Arrays.asList("Porch", "ABC-1234", "V002"), HomeStart.rowNames(list));
    }
}
