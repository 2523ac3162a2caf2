package com.jalviria.vacroncam3.tool.wifihotspotutils;

/**
 * One row of the ARP table (/proc/net/arp): a client seen on the Wi-Fi network.
 */
public class ClientScanResult {

    private String IpAddr;
    private String HWAddr;
    private String Device;
    private boolean isReachable;

    public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
        this.IpAddr = ipAddr;
        this.HWAddr = hWAddr;
        this.Device = device;
        this.isReachable = isReachable;
    }

    public String getIpAddr() {
        return IpAddr;
    }
}
