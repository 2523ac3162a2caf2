/*
 * Checks that a bitrate written to the Wi-Fi DVR through WiFiDeviceSetting is stored as the number
 * and read back as a label, so 4096 becomes 4M, and restores the camera's value afterwards.
 */
package com.jalviria.vacroncam3.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.camera.Camera;
import stubs.camera.CameraServers;

@RunWith(RobolectricTestRunner.class)
public class WiFiDeviceSettingTest {

    @Test
    public void bitrateSetOnTheDvrIsReadBackAsItsLabel() {
        Camera dvr = CameraServers.wifiDvr();
        // Credentials for the setting calls, set before any call is made.
        Util.WiFi_ACC = "admin";
        Util.WiFi_PWD = "admin";
        String before = dvr.get("bitrate1");
        try {
            assertTrue(WiFiDeviceSetting.setBitrate("127.0.0.5", 80, 4096));

            assertEquals("4096", dvr.get("bitrate1"));
            assertEquals("4M", WiFiDeviceSetting.getBitrate("127.0.0.5", 80));
        } finally {
            // The camera from CameraServers.wifiDvr() is restored so later tests see its earlier
            // value.
            dvr.set("bitrate1", before);
        }
    }
}
