/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is recorded locally
 * and forwarded to the server with the device ID. Each data message is unpacked into named fields,
 * filtered by device type, and passed to Util.generateNotification. The two callbacks share no
 * state beyond the TAG constant.
 */
package com.jalviria.vacroncam3.service;

import android.util.Log;

import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.FCM.ServerUtilities;
import com.jalviria.vacroncam3.tool.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM";

    /**
     * Marks the token as unsent ("N") before any upload attempt. When Util.getDeviceID_New returns
     * null or empty, the upload is skipped and the token is left with only that flag set.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken: " + token);
        SettingsInfo settingInfo = new SettingsInfo("");
        settingInfo.setFCMTokenID(token);
        settingInfo.setFCMTokenIDSendFlag("N");
        String data= Util.getDeviceID_New(this);
        Log.d(TAG, "only: " + data);
        if (data!=null && !data.equals(""))
        {
            ServerUtilities.FCM_TokenID_To_Server(this, token, data);
            Log.d(TAG, "Send to Server: " + data + "," + token);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        // Prints each payload key to standard output for inspection; the loop does not change
        // data.
        Iterator it = data.keySet().iterator();
        while (it.hasNext()) {
            String k = (String) it.next();
            System.out.println(k);
        }
        try
        {
            // Every key is optional. A missing key becomes an empty string, so later comparisons
            // never see null.
            String EVENT = data.get("EVENT") == null ? "" : data.get("EVENT");
            String REASON = data.get("REASON") == null ? "" : data.get("REASON");
            String CHANNEL = data.get("CHANNEL") == null ? "" : data.get("CHANNEL");
            String TIME = data.get("TIME") == null ? "" : data.get("TIME");
            String ADDRESS = data.get("ADDRESS") == null ? "" : data.get("ADDRESS");
            String DEVICE_TYPE = data.get("DEVICE_TYPE") == null ? "" : data.get("DEVICE_TYPE");
            String STREAMPORT = data.get("STREAMPORT") == null ? "" : data.get("STREAMPORT");
            String ACCOUNT = data.get("ACCOUNT") == null ? "" : data.get("ACCOUNT");
            String PASSWORD = data.get("PASSWORD") == null ? "" : data.get("PASSWORD");
            String Device_ID = data.get("DEVICE_ID") == null ? "" : data.get("DEVICE_ID");
            String ALARM_ACCOUNT = data.get("ALARM_ACCOUNT") == null ? "" : data.get("ALARM_ACCOUNT");
            String LOCATION = data.get("LOCATION") == null ? "" : data.get("LOCATION");
            String NVRNAME = data.get("NAME") == null ? "" : data.get("NAME");
            boolean isShow = true;
            // DEVICE_TYPE must be an integer string. An empty or non-numeric value makes
            // Integer.valueOf throw, the catch below logs it, and no notification is shown.
            int deviceType = Integer.valueOf(DEVICE_TYPE);
            // For type 13 the channel is shifted up by one, e.g. "0" becomes "1". A non-numeric
            // CHANNEL here also ends in the catch.
            if (deviceType == 13)
            {
                int intChannel = Integer.valueOf(CHANNEL);
                intChannel += 1;
                CHANNEL = String.valueOf(intChannel);
            }
            // The password is written as asterisks, so its value never reaches the log.
            Log.i(TAG, "Message data payload: DEVICE_TYPE:" + DEVICE_TYPE + ",EVENT:" + EVENT + ",REASON:" + REASON + ",CHANNEL:" + CHANNEL + ",TIME:" + TIME + ",ADDRESS:" + ADDRESS + ",STREAMPORT:" + STREAMPORT + ",ACCOUNT:" + ACCOUNT + ",PASSWORD:***" + ",Device_ID:" + Device_ID);
            // For type 16 the alert is hidden only when both account fields are set and the
            // upper-cased ACCOUNT is not a substring of the upper-cased ALARM_ACCOUNT. For
            // example, "abc,def" with "DEF" is shown, but "abc,def" with "xyz" is not.
            if (DEVICE_TYPE.equals(String.valueOf(16)))
            {
                String tALARM_ACCOUNT = ALARM_ACCOUNT.toUpperCase();
                String tACCOUNT = ACCOUNT.toUpperCase();
                if (!tALARM_ACCOUNT.equals("") && !tACCOUNT.equals(""))
                {
                    if (tALARM_ACCOUNT.indexOf(tACCOUNT) < 0)
                        isShow = false;
                }
            }
            if (isShow) {
                Util.generateNotification(this,EVENT,REASON,CHANNEL,TIME,ADDRESS,DEVICE_TYPE,STREAMPORT,ACCOUNT,PASSWORD,Device_ID,ALARM_ACCOUNT,LOCATION,NVRNAME);
            }
        }catch (Exception ex)
        {
            // Any failure in parsing or building the notification is logged here and the message
            // is dropped.
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }
    }

    private void sendNotification(String type) {
        Log.i("Jerry","sendNotification:" + type);
    }
}
