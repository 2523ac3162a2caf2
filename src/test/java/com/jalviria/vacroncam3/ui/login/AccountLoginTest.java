package com.jalviria.vacroncam3.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    @Before
    public void setUp() {
        StandIns.startAll();
        AppHost.start();
    }

    @Test
    public void rightPasswordOpensTheTabs() {
        CloudServer.addAccount("ann@example.com", "secret-1", "Ann");

        LoginActivity activity = LoginScreen.logIn("ann@example.com", "secret-1");

        // getNextStartedActivity gives the intent queued by startActivity, or null when none was
        // started, which the refusal tests assert.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        Bundle extras = next.getExtras();
        assertEquals("ann@example.com", extras.getString("MAIL"));
        assertEquals("secret-1", extras.getString("PASSWORD"));
        assertEquals("Ann", extras.getString("NAME"));
        // A cloud login sets both the wifi-connect and guest flags to "N", while the guest test
        // expects "Y" for the guest flag.
        assertEquals("N", extras.getString("WIFI_CONNECT"));
        assertEquals("N", extras.getString("GUEST_LOGIN"));
        // The login screen finishes once the tabs are started, so it is not left behind them.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        CloudServer.addAccount("bob@example.com", "secret-2", "Bob");

        LoginActivity activity = LoginScreen.logIn("bob@example.com", "wrong");

        // The expected text is the app's string resource for this server status.
        assertEquals(activity.getString(R.string.server_register_status_007), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAreRefused() {
        // Each empty field is tried on its own freshly built screen, and each check reads the
        // latest toast.
        LoginActivity noAccount = LoginScreen.logIn("", "secret");
        assertEquals(noAccount.getString(R.string.email_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noAccount).getNextStartedActivity());

        LoginActivity noPassword = LoginScreen.logIn("ann@example.com", "");
        assertEquals(noPassword.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noPassword).getNextStartedActivity());
    }

    @Test
    public void guestLoginOpensTheTabsAsGuest() {
        // The guest button is tapped on a plain built screen without LoginScreen's wait, and the
        // next screen is read at once.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.btn_guest_connect).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Y", next.getStringExtra("GUEST_LOGIN"));
        assertEquals("guest", next.getStringExtra("MAIL"));
        assertEquals(activity.getString(R.string.guest), next.getStringExtra("NAME"));
        assertTrue(activity.isFinishing());
    }
}
