package com.jalviria.vacroncam3.ui.login.account_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.login.LoginScreen;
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
public class ForgotPasswordActivityTest {

    @Before
    public void setUp() {
        StandIns.startAll();
        AppHost.start();
    }

    /** Opens the reset screen from the login screen's link and asks a code for the address. */
    private static ForgotPasswordActivity askCode(String address) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_mail_forgot)).setText(address);
        activity.findViewById(R.id.ib_verification_forgot).performClick();
        // Waits until a code is in the address's outbox or any toast shows, so the same helper
        // serves both the known and the unknown address.
        LoginScreen.await(() -> CloudServer.outbox(address) != null || ShadowToast.getTextOfLatestToast() != null);
        return activity;
    }

    @Test
    public void newPasswordThenLogIn() {
        CloudServer.addAccount("erin@example.com", "old-pw", "Erin");
        ForgotPasswordActivity activity = askCode("erin@example.com");

        ((EditText) activity.findViewById(R.id.et_verification_forgot)).setText(CloudServer.outbox("erin@example.com"));
        activity.findViewById(R.id.ib_tap1_signup_forgot).performClick();
        // The second step with the password fields shows only once the code is accepted, so the
        // fields are filled after that.
        LoginScreen.await(() -> activity.findViewById(R.id.cs_tap2_forgot).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.et_password_forgot)).setText("new-pw");
        ((EditText) activity.findViewById(R.id.et_confirm_password_forgot)).setText("new-pw");
        activity.findViewById(R.id.btn_tap2_signup_forgot).performClick();
        // Waiting for the screen to finish makes sure the reset is done before the login below
        // uses the new password.
        LoginScreen.await(activity::isFinishing);

        Intent next = shadowOf(LoginScreen.logIn("erin@example.com", "new-pw")).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        // The account keeps its name through the reset.
        assertEquals("Erin", next.getStringExtra("NAME"));
    }

    @Test
    public void unknownAccountGetsNoCode() {
        ForgotPasswordActivity activity = askCode("nobody@example.com");

        assertEquals(activity.getString(R.string.server_register_status_006), ShadowToast.getTextOfLatestToast());
        // No code is sent to an address without an account, and the screen stays open.
        assertNull(CloudServer.outbox("nobody@example.com"));
        assertFalse(activity.isFinishing());
    }
}
