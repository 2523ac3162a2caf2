/*
 * Starts the app the way a phone would, on this machine: the stand-ins of stubs/ listen on the
 * loopback addresses of stubs/hosts, Robolectric is the Android host, and LoginActivity (the
 * launcher activity) is created and resumed. It prints the screen as a tree of the views that
 * show, with their ids and texts. Run it with the README's start command.
 */
package stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        StandIns.startAll();
        AppHost.start();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), id.isEmpty() && text.isEmpty() ? indent : indent + "  ");
    }
}
