package com.jalviria.vacroncam3.ui.login.account_management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SignUPActivityTest {

    @Before
    public void setUp() {
        StandIns.startAll();
        AppHost.start();
    }

    /** Opens the sign-up screen from the login screen's button. */
    private static SignUPActivity openSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_registered).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(SignUPActivity.class, intent).setup().get();
    }

    /** Step 1: asks a code for the address and enters the one the cloud sent, or another one. */
    private static void verify(SignUPActivity activity, String address, boolean rightCode) {
        ((EditText) activity.findViewById(R.id.et_mail)).setText(address);
        activity.findViewById(R.id.ib_verification).performClick();
        // The code is read from the cloud's outbox for the address, so the test types what a user
        // would have received.
        LoginScreen.await(() -> CloudServer.outbox(address) != null);
        String code = CloudServer.outbox(address);
        // A wrong code changes only the first character: a leading 1 becomes 2 and any other
        // becomes 1, so it always differs from the real one. For example, 1234 becomes 2234 and
        // 5678 becomes 1678.
        if (!rightCode) code = (code.startsWith("1") ? "2" : "1") + code.substring(1);
        ((EditText) activity.findViewById(R.id.et_verification)).setText(code);
        activity.findViewById(R.id.ib_tap1_signup).performClick();
    }

    /** Step 2: password twice, then register; waits for the screen to close. */
    private static void register(SignUPActivity activity, String password) {
        // The second step's panel shows only after the code is accepted, so the password fields
        // are filled after waiting for it.
        LoginScreen.await(() -> activity.findViewById(R.id.cs_tap2).getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_confirm_password)).setText(password);
        activity.findViewById(R.id.btn_tap2_signup).performClick();
        LoginScreen.await(activity::isFinishing);
        // After the screen closes, the latest toast must be the registration success message.
        assertEquals(activity.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpByMailThenLogIn() {
        SignUPActivity activity = openSignUp();

        verify(activity, "carol@example.com", true);
        register(activity, "carol-pw");

        LoginActivity login = LoginScreen.logIn("carol@example.com", "carol-pw");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        // No name is entered on sign-up, so the account's name is its mail address.
        assertEquals("carol@example.com", next.getStringExtra("NAME"));
    }

    @Test
    public void wrongCodeKeepsTheFirstStep() {
        SignUPActivity activity = openSignUp();

        verify(activity, "dave@example.com", false);
        // The refusal shows only as a toast, so the test waits for one before checking.
        LoginScreen.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.server_register_status_003), ShadowToast.getTextOfLatestToast());
        // The first step stays visible, so the user can enter the code again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cs_tap1).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void signUpByTaiwanPhoneThenLogIn() {
        SignUPActivity activity = openSignUp();
        activity.findViewById(R.id.ib_phone_reg).performClick();

        verify(activity, "0912345678", true);
        register(activity, "phone-pw");

        LoginActivity login = LoginScreen.logIn("0912345678", "phone-pw");
        // For the phone login, only the start of a next screen is checked.
        assertNotNull(shadowOf(login).getNextStartedActivity());
    }
}
