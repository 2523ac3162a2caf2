package com.jalviria.vacroncam3.tool.FCM;

import android.content.Context;
import android.util.Log;

import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.Util;

/**
 * Sends the stored FCM token with the device id to the cloud server (ACTION 003) when asked to,
 * or when the last token was not sent yet (send flag not "Y").
 */
public class FCMTask extends Thread {

	Context context = null;
	boolean sendToken = false;

	public FCMTask(Context context, boolean sendToken) {
		this.context = context;
		this.sendToken = sendToken;
	}

	@Override
	public void run() {
		SettingsInfo settingsInfo = new SettingsInfo("");
		String token = settingsInfo.getFCMTokenID();
		String sendFlag = settingsInfo.getFCMTokenIDSendFlag();
		Log.d("FCM", "FCMTask sendToken:" + sendToken + ",sendFlag:" + sendFlag);
		// No token is stored before the first one arrives; it is sent then by onNewToken.
		if (token == null || token.equals(""))
			return;
		if (sendToken || sendFlag == null || !sendFlag.equals("Y")) {
			String data = Util.getDeviceID_New(context);
			// As in MyFirebaseMessagingService.onNewToken: without a device id there is nothing to
			// bind the token to, so nothing is sent.
			if (data != null && !data.equals("")) {
				ServerUtilities.FCM_TokenID_To_Server(context, token, data);
				Log.d("FCM", "Send to Server: " + data + "," + token);
			}
		}
	}
}
