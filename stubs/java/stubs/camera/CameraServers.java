/*
 * Starts the stand-ins for the devices the app reaches by IP, each a Camera on port 80:
 *   - 127.0.0.5 the Wi-Fi "simple connect" car DVR (type 9), found at the phone's Wi-Fi gateway
 *     (joinWiFiDvr sets Robolectric's DHCP info to it); admin:admin, no UID, so not P2P;
 *   - 127.0.0.6 the IP camera (type 1, not P2P), dual H.264 stream;
 *   - 127.0.0.7 the DK DVR (type 6 by IP), four channels.
 * Each starts with its settings, two recordings per channel (two and one hour ago, five minutes)
 * and, for the DVR and the camera, an SD card with clips of stubs/media.
 */
package stubs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraServers {
    public static final String WIFI_DVR_IP = "127.0.0.5";
    public static final String IP_CAMERA_IP = "127.0.0.6";
    public static final String DK_DVR_IP = "127.0.0.7";

    private static Camera wifiDvr;
    private static Camera ipCamera;
    private static Camera dkDvr;

    private CameraServers() {
    }

    public static synchronized void start() {
        if (wifiDvr != null) return;
        Map<String, String> dvr = common(2);
        dvr.put("audioenable", "1");
        dvr.put("Plate", "ABC-1234");
        dvr.put("SdLife", "9550");
        dvr.put("bitrate1", "2048");
        dvr.put("RecordItemLength", "3");
        dvr.put("VideoResolution1", "1080P");
        dvr.put("framerate1", "30");
        dvr.put("VideoNorm", "0");
        dvr.put("PreOsdRegion2", "1");
        dvr.put("PreOsdEnable", "1");
        dvr.put("SpeedUnit", "0");
        dvr.put("RecordEnableCh3", "1");
        dvr.put("GSensorEnable", "1");
        dvr.put("GSensorLevel", "2");
        dvr.put("PowerOffTime", "600");
        dvr.put("WlanMode", "1");
        dvr.put("WlanSsid", "CarDVR-D1E2F3");
        dvr.put("WlanWpaPsk", "12345678");
        dvr.put("CmsAddr", "");
        dvr.put("CmsPort", "");
        wifiDvr = device(WIFI_DVR_IP, "CarDVR", dvr, "E65", "2", "0CA5B0D1E2F3");

        Map<String, String> cam = common(1);
        cam.put("videocodec", "1");
        cam.put("videocodeccombo", "2");
        cam.put("videocodecres", "1");
        ipCamera = device(IP_CAMERA_IP, "IPCam", cam, "IP2M", "1", "0CA5B0A1B2C3");

        dkDvr = device(DK_DVR_IP, "DK-DVR", common(4), "DK04", "4", "0CA5B0C4D5E6");

        String day = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.ofHours(8))
                .format(Instant.now().minus(2, ChronoUnit.HOURS));
        wifiDvr.putFile("mmc/dcim/NORM_ch1_" + day + ".mp4", Clip.read("cam_sd.mp4"), 3);
        wifiDvr.putFile("mmc/dcim/NORM_ch2_" + day + ".mp4", Clip.read("cam_sd.mp4"), 3);
        for (Camera c : new Camera[]{wifiDvr, ipCamera}) {
            c.putFile("disk/jpeg/SNAP_" + day + ".jpg", Clip.read("cam_snap.jpg"), 0);
            c.putFile("disk/audio/VOICE_" + day + ".wav", Clip.read("cam_voice.wav"), 0);
        }
        try {
            wifiDvr.start();
            ipCamera.start();
            dkDvr.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Settings every device has: account, time zone (minutes), relays and brightness per channel. */
    private static Map<String, String> common(int channels) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("adminid", "admin");
        s.put("adminpwd", "admin");
        s.put("timezone", "480");
        for (int i = 0; i < 4; i++) s.put("RelayAct." + i, "0");
        for (int i = 0; i < channels; i++) s.put("brightness." + i, "50");
        return s;
    }

    private static Camera device(String ip, String kind, Map<String, String> settings, String model, String cam, String mac) {
        Camera c = new Camera(ip, kind, settings);
        c.setInfo("model", model);
        c.setInfo("mdvr_id", kind.toUpperCase().replace("-", "") + "0001");
        c.setInfo("cam", cam);
        c.setInfo("uid", "");
        c.setInfo("mac", mac);
        c.setInfo("ver", "1.2.0");
        c.setInfo("Battery", "80");
        Instant hour = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (int ch = 0; ch < Integer.parseInt(cam); ch++) {
            c.addRecord(ch, hour.minus(2, ChronoUnit.HOURS), hour.minus(115, ChronoUnit.MINUTES), "0");
            c.addRecord(ch, hour.minus(1, ChronoUnit.HOURS), hour.minus(55, ChronoUnit.MINUTES), "1");
        }
        return c;
    }

    public static Camera wifiDvr() {
        start();
        return wifiDvr;
    }

    public static Camera ipCamera() {
        start();
        return ipCamera;
    }

    public static Camera dkDvr() {
        start();
        return dkDvr;
    }

    /**
     * The phone is on the Wi-Fi DVR's hotspot: the DHCP gateway of context's WifiManager (what
     * Util.getDefaultGateway reads) is the DVR. A setting of the Robolectric run, per test.
     */
    public static void joinWiFiDvr(Context context) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 127 | 5 << 24; // 127.0.0.5, first byte lowest as Util.intToIp reads it
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }
}
