package com.jalviria.vacroncam3.connect;

import android.content.Context;

import com.jalviria.vacroncam3.tool.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Settings kept as one private file per value, named Dev_<deviceName>_<Field>.dat in the app's
 * files folder. The name "" holds the app-wide push values: the FCM token, its send flag and the
 * time of the last alarm sync with the server. The other getters read a device's values.
 */
public class SettingsInfo {

    String deviceName = "";
    Context context = null;

    public SettingsInfo(String deviceName) {
        this.deviceName = deviceName;
        this.context = getAppContext();
    }

    /**
     * No Context is passed in. The current activity is used when one is set; services (token
     * refresh, alarm sync) run without one, so the application is then taken from ActivityThread,
     * the same hidden class Util.getActivity() reads.
     */
    private static Context getAppContext() {
        if (Util.CurrentActivity != null)
            return Util.CurrentActivity.getApplicationContext();
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            return (Context) activityThreadClass.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a whole private file, or returns null when it does not exist. Unlike
     * Util.ReadStringFromFile it is not cut at 50 characters, as FCM tokens are longer.
     */
    public static String ReadStringFromFile(String fileName, Context context) {
        final File file = new File(context.getFilesDir(), fileName);
        String read = null;
        if (file.exists()) {
            try {
                FileInputStream inputStream = context.openFileInput(fileName);
                InputStreamReader inputreader = new InputStreamReader(inputStream);
                StringBuilder sb = new StringBuilder();
                char resultbuffer[] = new char[256];
                int len;
                while ((len = inputreader.read(resultbuffer)) > 0) {
                    sb.append(resultbuffer, 0, len);
                }
                inputreader.close();
                inputStream.close();
                read = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return read;
    }

    private String getFileName(String field) {
        return "Dev_" + deviceName + "_" + field + ".dat";
    }

    private String read(String field) {
        return ReadStringFromFile(getFileName(field), context);
    }

    private void write(String field, String data) {
        Util.WriteStringToFile(getFileName(field), data, context);
    }

    public String getFCMTokenID() {
        return read("FCMTokenID");
    }

    public void setFCMTokenID(String tokenID) {
        write("FCMTokenID", tokenID);
    }

    /**
     * "Y" once the token was sent to the server, "N" while a new token waits to be sent.
     */
    public String getFCMTokenIDSendFlag() {
        return read("FCMTokenIDSendFlag");
    }

    public void setFCMTokenIDSendFlag(String flag) {
        write("FCMTokenIDSendFlag", flag);
    }

    /**
     * Time of the last alarm sync, in milliseconds since 1970, as a string.
     */
    public String getFCMConnServerTime() {
        return read("FCMConnServerTime");
    }

    public void setFCMConnServerTime(String time) {
        write("FCMConnServerTime", time);
    }

    public String getName() {
        return deviceName;
    }

    public String getType() {
        return read("Type");
    }

    public String getIP() {
        return read("IP");
    }

    public String getPort() {
        return read("Port");
    }

    public String getCmdPort() {
        return read("CmdPort");
    }

    public String getUID() {
        return read("UID");
    }

    /**
     * Push on/off for the device, "Y" or "N" (file _PushCheck).
     */
    public String getGcm() {
        return read("PushCheck");
    }

    public String getNVRUIDSelect() {
        return read("NVRUIDSelect");
    }

    public String getNVRMACAddress() {
        return read("NVRMACAddress");
    }

    public String getUserAccount() {
        return read("UserAccount");
    }

    public String getUserPassword() {
        return read("UserPassword");
    }

    public String getSelectChannel() {
        return read("SelectChannel");
    }

    public String getIsClickAudio() {
        return read("IsClickAudio");
    }
}
