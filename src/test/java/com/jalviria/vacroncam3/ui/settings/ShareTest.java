package com.jalviria.vacroncam3.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import com.jalviria.vacroncam3.ui.tabbed.Tabs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubs.StandIns;
import stubs.cloud.CloudServer;

/**
 * Sharing from the Settings tab (ShareAddActivity, ShareSelectActivity, InputShareAccountActivity)
 * and opening a share link in another account.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void close() {
        Tabs.close();
    }

    /** An owner with the devices Porch and Garage, the group Yard (Garage); logged in, on the share selection. */
    private static ShareSelectActivity select(String owner) {
        StandIns.startAll();
        CloudServer.addAccount(owner, "own-pw", "Owner");
        CloudServer.addDevice(owner, Tabs.cloudDevice("Porch"));
        // addDevice returns the device's serial, which the group needs as its member.
        String garage = CloudServer.addDevice(owner, Tabs.cloudDevice("Garage"));
        // The group is made through the app's own request, so the cloud holds it in the form the
        // app creates.
        Tabs.cloudGroup(owner, "own-pw", "Yard", garage);
        TabbedActivity tabbed = Tabs.account(owner, "own-pw");
        ListView home = tabbed.findViewById(R.id.lvDeviceList);
        // Waiting for both home rows makes sure the account's devices are loaded before the share
        // screens read them.
        assertTrue(Tabs.await(() -> home.getChildCount() == 2));
        Tabs.select(tabbed, 3);

        Tabs.page(tabbed, Settings_Fragment.class).getView().findViewById(R.id.btn_changeShare).performClick();
        // Tabs.next fails unless the button started ShareAddActivity, and it starts that activity
        // with the sent intent.
        ShareAddActivity add = Tabs.next(tabbed, ShareAddActivity.class);
        add.findViewById(R.id.btn_share_select).performClick();
        return Tabs.next(add, ShareSelectActivity.class);
    }

    /** Taps the select button of the row with this name. */
    private static void pick(ShareSelectActivity select, String name) {
        ListView rows = select.findViewById(R.id.lvList);
        // Runs the looper first so the list has laid out its rows. Only rows attached as children
        // are searched, so a row that is not attached counts as missing.
        Tabs.idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                row.findViewById(R.id.ibtnSelect).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Saves the selection; the screen that shows the link. */
    private static InputShareAccountActivity save(ShareSelectActivity select) {
        select.findViewById(R.id.btnSave).performClick();
        // The selection screen must finish before its started intent is read and checked as
        // InputShareAccountActivity.
        assertTrue(Tabs.await(select::isFinishing));
        return Tabs.next(select, InputShareAccountActivity.class);
    }

    /** On another phone, where the receiver logged in earlier, the link is opened: the tabs it starts. */
    private static TabbedActivity openLink(String receiver, String url) {
        Tabs.close();
        // Logging in once with "remember me" ticked leaves the receiver's account on the phone.
        // The tabs are closed again so that the link alone starts the next ones.
        Tabs.account(receiver, "rec-pw");
        Tabs.close();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An explicit class lets Robolectric start TabbedActivity without resolving the link's
        // https scheme.
        view.setClassName("com.jalviria.vacroncam3", TabbedActivity.class.getName());
        TabbedActivity tabbed = Tabs.start(TabbedActivity.class, view);
        // The app asks before taking a share. The positive button accepts it.
        assertTrue(Tabs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return tabbed;
    }

    private static List<String> names(List<Map<String, String>> devices) {
        List<String> names = new ArrayList<>();
        // A device without a NAME entry adds null.
        for (Map<String, String> d : devices) names.add(d.get("NAME"));
        return names;
    }

    @Test
    public void devicesSharedToAnAccount() {
        CloudServer.addAccount("rita@share.example", "rec-pw", "Rita");
        ShareSelectActivity select = select("otto@share.example");

        pick(select, "Porch");
        InputShareAccountActivity input = save(select);
        ((EditText) input.findViewById(R.id.et_target_account)).setText("rita@share.example");
        input.findViewById(R.id.btn_share_send).performClick();

        // The toast is the only sign the send finished, so it is awaited before the receiver's
        // devices are read.
        assertTrue(Tabs.await(() -> input.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Arrays.asList("Porch"), names(CloudServer.devices("rita@share.example")));
    }

    @Test
    public void groupLinkOpenedInAnotherAccount() {
        CloudServer.addAccount("rudi@share.example", "rec-pw", "Rudi");
        ShareSelectActivity select = select("olga@share.example");

        // Switches the list to groups so that pick() finds "Yard" instead of a device.
        select.findViewById(R.id.btnGroup).performClick();
        pick(select, "Yard");
        String url = ((TextView) save(select).findViewById(R.id.tv_share_url)).getText().toString();
        // The URL is passed as the assertion message so that a failure shows the whole link.
        assertTrue(url, url.contains("share_type=G"));
        TabbedActivity tabbed = openLink("rudi@share.example", url);

        assertTrue(Tabs.await(() -> select.getString(R.string.share_success).equals(ShadowToast.getTextOfLatestToast())));
        // The receiver gets the group's one member, Garage, and the group itself, but not Porch,
        // which is outside the group.
        assertEquals(Arrays.asList("Garage"), names(CloudServer.devices("rudi@share.example")));
        assertEquals(Arrays.asList("Yard"), CloudServer.groups("rudi@share.example"));
        ListView home = tabbed.findViewById(R.id.lvDeviceList);
        assertTrue(Tabs.await(() -> home.getChildCount() == 1));
        assertEquals("Garage", ((TextView) home.getChildAt(0).findViewById(R.id.tv_name_video)).getText().toString());
    }

    @Test
    public void refusedSharesSayWhy() {
        ShareSelectActivity select = select("oleg@share.example");

        // nothing picked: nothing is sent
        select.findViewById(R.id.btnSave).performClick();
        // Saving with nothing picked shows group_msg02 and starts no screen.
        assertEquals(select.getString(R.string.group_msg02), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());

        // an account the cloud does not know
        pick(select, "Porch");
        InputShareAccountActivity input = save(select);
        ((EditText) input.findViewById(R.id.et_target_account)).setText("nobody@share.example");
        input.findViewById(R.id.btn_share_send).performClick();
        // The earlier group_msg02 toast is still the latest, so waiting for any toast would pass
        // at once. The send button coming back enabled marks the refused request as done.
        assertTrue(Tabs.await(() -> input.findViewById(R.id.btn_share_send).isEnabled()));
        // The toast is share_fail followed by a parenthesised code, and the input screen stays
        // open.
        assertEquals(input.getString(R.string.share_fail) + "(006)", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
    }

    @Test
    public void linkToAShareThatIsGoneSaysSharingFailed() {
        StandIns.startAll();
        CloudServer.addAccount("rosa@share.example", "rec-pw", "Rosa");

        // The link is built by hand, with the sharer's mail Base64-encoded from UTF-8 as d1,
        // instead of coming from save(), so the cloud holds no share behind it.
        String sharer = Base64.getEncoder().encodeToString("otto@share.example".getBytes(StandardCharsets.UTF_8));
        TabbedActivity tabbed = openLink("rosa@share.example",
                "https://cloud-account.example/share?d1=" + sharer + "&d2=999999&name=Porch&count=1&share_type=M");

        assertTrue(Tabs.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(tabbed.getString(R.string.share_fail) + "(015)", ShadowToast.getTextOfLatestToast());
        // An empty list, not null: the receiver's account exists but gained no device.
        assertEquals(new ArrayList<>(), CloudServer.devices("rosa@share.example"));
    }
}
