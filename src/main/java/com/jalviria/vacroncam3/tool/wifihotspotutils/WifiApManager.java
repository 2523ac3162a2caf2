package com.jalviria.vacroncam3.tool.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds the WifiManager of the phone's Wi-Fi hotspot side. Callers only create it.
 */
public class WifiApManager {

    private final WifiManager mWifiManager;

    public WifiApManager(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
