/*
 * Declares accessors for a device's MAC address and its SSID name and password.
 */
package com.jalviria.vacroncam3.tool.device;

public interface DeviceP2PAcc_I {

    public String getMac();

    public void setMac(String mac);

    public String getSsid();

    public void setSsid(String ssid);

    public String getSsid_pwd();

    public void setSsid_pwd(String ssid_pwd);


}
