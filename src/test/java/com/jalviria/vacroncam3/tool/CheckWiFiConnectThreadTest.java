/*
 * Checks that CheckWiFiConnectThread, started the way the login screen's Wi-Fi button starts it,
 * finds the DVR that CameraServers places behind the joined Wi-Fi and posts message 14 with the
 * DVR's address and model.
 */
package com.jalviria.vacroncam3.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.camera.CameraServers;

@RunWith(RobolectricTestRunner.class)
public class CheckWiFiConnectThreadTest {

    @Test
    public void findsTheDvrAtTheGatewayAndPostsItsAddressAndModel() throws Exception {
        CameraServers.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraServers.joinWiFiDvr(activity);
        List<Message> posted = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(Message.obtain(msg));
            }
        };

        // as LoginActivity's Wi-Fi button starts it
        new CheckWiFiConnectThread(handler, activity, activity).start();
        // Polls up to 300 × 100 ms, about 30 s, idling the main looper so the posted message
        // reaches the handler.
        for (int i = 0; i < 300 && posted.isEmpty(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(14, posted.get(0).what);
        // obj is a two-element array: the address first, then the model.
        assertArrayEquals(new String[]{"127.0.0.5", "E65"}, (String[]) posted.get(0).obj);
    }
}
