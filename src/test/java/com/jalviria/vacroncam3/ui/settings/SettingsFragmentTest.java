package com.jalviria.vacroncam3.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.login.LoginScreen;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.jalviria.vacroncam3.ui.tabbed.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set by account() or guest(). Every view helper reads it, so one of the two must run first in
     * each test.
     */
    private TabbedActivity tabbed;

    @After
    public void close() {
        // Destroys the started activities in reverse order and empties the lists the tabs cache in
        // Util, so the next test starts from a closed app.
        Tabs.close();
    }

    /** Logs in to a new account (no devices) and taps the Settings tab. */
    private void account(String mail, String password) {
        StandIns.startAll();
        CloudServer.addAccount(mail, password, "Sam");
        tabbed = Tabs.account(mail, password);
        Tabs.select(tabbed, 3);
    }

    private void guest() {
        // No cloud account is added here, since the guest path does not log in.
        tabbed = Tabs.guest("");
        Tabs.select(tabbed, 3);
    }

    /** A view of the Settings page. */
    private View view(int id) {
        // Ids are looked up inside the Settings fragment's view rather than the whole activity, so
        // only views of that page can match.
        return Tabs.page(tabbed, Settings_Fragment.class).getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private static void confirm() {
        // Always takes the most recent dialog. When one confirmation opens another, a second call
        // confirms the new one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tabs.idle();
    }

    /** Installs an app with an activity that takes this action for links of this scheme. */
    private void install(String pkg, String action, String scheme) {
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        shadowOf(tabbed.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only match filters that carry CATEGORY_DEFAULT,
        // so without it the installed app would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(tabbed.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The name the cloud gives at the next login, or null when the login fails. */
    private static String nameAtLogin(String mail, String password) {
        // Uses a separate login screen. When no activity is started, the login is taken as
        // refused.
        Intent next = shadowOf(LoginScreen.logIn(mail, password)).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("NAME");
    }

    @Test
    public void changedNameReachesTheCloud() {
        account("sam@settings.example", "pw");

        view(R.id.btn_changename).performClick();
        assertEquals("Sam", ((EditText) view(R.id.et_o_name)).getText().toString());
        type(R.id.et_o_name, "Samuel");
        view(R.id.btn_save).performClick();

        // Saving goes to the cloud off the main thread. The edit panel turning GONE marks the
        // request as finished before the second login reads the name.
        assertTrue(Tabs.await(() -> view(R.id.cl_change_name).getVisibility() == View.GONE));
        assertEquals("Samuel", nameAtLogin("sam@settings.example", "pw"));
    }

    @Test
    public void changedPasswordLogsIn() {
        account("pat@settings.example", "old-pw");

        view(R.id.btn_changepwd).performClick();
        type(R.id.et_o_pwd, "old-pw");
        type(R.id.et_n_pwd, "new-pw");
        view(R.id.btn_save2).performClick();

        assertTrue(Tabs.await(() -> view(R.id.cl_change_pwd).getVisibility() == View.GONE));
        // After the change, the old password must be refused and the new one must return the
        // unchanged name "Sam".
        assertNull(nameAtLogin("pat@settings.example", "old-pw"));
        assertEquals("Sam", nameAtLogin("pat@settings.example", "new-pw"));
    }

    @Test
    public void wrongOldPasswordIsRefused() {
        account("kim@settings.example", "kim-pw");

        view(R.id.btn_changepwd).performClick();
        type(R.id.et_o_pwd, "guess");
        type(R.id.et_n_pwd, "new-pw");
        view(R.id.btn_save2).performClick();

        assertTrue(Tabs.await(() -> ShadowToast.getTextOfLatestToast() != null));
        // A refused old password shows the server_register_status_007 text, and the stored
        // password still logs in.
        assertEquals(tabbed.getString(R.string.server_register_status_007), ShadowToast.getTextOfLatestToast());
        assertEquals("Sam", nameAtLogin("kim@settings.example", "kim-pw"));
    }

    @Test
    public void deletedAccountIsGoneAndLoginOpens() {
        account("dan@settings.example", "pw");

        view(R.id.btn_AccountDelete).performClick();
        // Deleting asks twice: the first confirm() opens the second dialog, which the next call
        // confirms.
        confirm();
        confirm();

        assertTrue(Tabs.await(tabbed::isFinishing));
        assertEquals(tabbed.getString(R.string.delete_account_msg_000), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(tabbed).getNextStartedActivity().getComponent().getClassName());
        // The devices lookup gives null for an account that no longer exists, unlike the empty
        // list an existing account without devices gives.
        assertNull(CloudServer.devices("dan@settings.example"));
    }

    @Test
    public void logoutOpensTheLogin() {
        account("lou@settings.example", "pw");

        view(R.id.btn_logout).performClick();
        confirm();

        // Logout finishes within the click and the looper run in confirm(), so no await is needed.
        assertTrue(tabbed.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(tabbed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersion() {
        guest();

        view(R.id.btn_about).performClick();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tabbed.getString(R.string.about_title), shadowOf(about).getTitle().toString());
        // The spaces around the version keep longer numbers such as 11.0.0 from passing.
        assertTrue(shadowOf(about).getMessage().toString().contains(" 1.0.0 "));
    }

    @Test
    public void manualOpensThePdf() {
        guest();

        view(R.id.btn_open_pdf).performClick();

        // Package checks are off here, so the intent is recorded even with no viewer installed.
        // Its PDF type shows it was the first attempt.
        Intent manual = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.vendor.example/download/MANUAL-EN.pdf"), manual.getData());
        assertEquals("application/pdf", manual.getType());
    }

    @Test
    public void manualWithoutAPdfViewerOpensTheLinkInTheBrowser() {
        guest();
        // With activity checks on, starting an intent that no installed activity resolves throws.
        // Only the https browser is installed, so the typed PDF intent fails and the app's
        // fallback, a plain link with no type, is what gets started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install("org.example.browser", Intent.ACTION_VIEW, "https");

        view(R.id.btn_open_pdf).performClick();

        Intent manual = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(Uri.parse("https://www.vendor.example/download/MANUAL-EN.pdf"), manual.getData());
        assertNull(manual.getType());
    }

    @Test
    public void supportMailGoesToTheMailAppOrSaysThereIsNone() {
        guest();

        view(R.id.btn_sendmail).performClick();
        // Activity checks are off in this test, so the no_mail toast shows that the fragment looks
        // for a mailto handler itself before starting anything.
        assertEquals(tabbed.getString(R.string.no_mail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tabbed).getNextStartedActivity());

        install("org.example.mail", Intent.ACTION_SENDTO, "mailto");
        view(R.id.btn_sendmail).performClick();

        Intent mail = shadowOf(tabbed).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:service_en@vendor.example"), mail.getData());
    }

    @Test
    public void tenTapsOnTheTitleToggleTheDebugLog() {
        guest();

        // Nine taps must leave no toast; the tenth turns the log on with "OPEN".
        for (int i = 0; i < 9; i++) view(R.id.tv_title).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        view(R.id.tv_title).performClick();
        assertEquals("OPEN", ShadowToast.getTextOfLatestToast());
        assertTrue(Util.isShowLog);

        // The tap count starts over after a toggle, so ten more taps turn the log off again with
        // "CLOSE".
        for (int i = 0; i < 10; i++) view(R.id.tv_title).performClick();
        assertEquals("CLOSE", ShadowToast.getTextOfLatestToast());
        // Util.isShowLog is a static that Tabs.close does not reset, so the test ends with it off.
        assertEquals(false, Util.isShowLog);
    }
}
