package com.jalviria.vacroncam3.tool.device;

/**
 * Car DVR fields: UID, device id and the Wi-Fi connection, implemented by DeviceManagement.
 */
public interface DeviceCarAcc_I {

    public String getUid();

    public void setUid(String uid);

    public String getDeviceid();

    public void setDeviceid(String deviceid);

    public String getWifi_is_conn();

    public void setWifi_is_conn(String wifi_is_conn);

    public String getWifi_name();

    public void setWifi_name(String wifi_name);

    public String getWifi_pwd();

    public void setWifi_pwd(String wifi_pwd);


}
