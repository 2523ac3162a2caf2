/*
 * Covers what LoginActivity does on start. It compares the installed version with the cloud's
 * latest, shows a non-cancelable update dialog when the cloud's is newer, and closes when the
 * phone-state permission is refused. Each test sets the cloud's latest version, and the After
 * method puts it back to 1.0.0 so later tests see that value.
 */
package com.jalviria.vacroncam3.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.version.versionCheckThread;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandIns;
import stubs.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @After
    public void restoreLatestVersion() {
        CloudServer.setLatestVersion("1.0.0");
    }

    /** Starts LoginActivity as version 1.0.0 of the app and lets its version check finish. */
    private static LoginActivity startAsVersion100() throws InterruptedException {
        StandIns.startAll();
        Application app = AppHost.start();
        // The installed version name is set to 1.0.0 before the activity is built, so the version
        // check on start compares against it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Waits up to 10 s for each running versionCheckThread. The main looper is then idled so
        // anything the thread posted back, such as the dialog, is handled before the test looks.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof versionCheckThread) t.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerVersionAtTheCloudForcesTheUpdate() throws Exception {
        CloudServer.setLatestVersion("1.0.1");

        LoginActivity activity = startAsVersion100();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.VersionCheckMsg), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed, and its positive button closes the login screen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionShowsNoUpdate() throws Exception {
        CloudServer.setLatestVersion("1.0.0");

        LoginActivity activity = startAsVersion100();

        // The cloud's version is written to the server-version file even when no update is needed.
        assertEquals("1.0.0", Util.ReadStringFromFile(Util.ServerVersionFileName, activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deniedPermissionClosesTheLogin() {
        StandIns.startAll();
        Application app = AppHost.start();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // The results array has the request's length and is all granted except index 0, the
        // phone-state permission, so only that denial can close the screen.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertTrue(activity.isFinishing());
    }
}
