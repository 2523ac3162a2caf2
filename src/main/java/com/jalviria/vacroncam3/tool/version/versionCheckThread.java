package com.jalviria.vacroncam3.tool.version;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.webConnect;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the cloud API for the newest app version, saves it in the file ServerVersionNum and
 * reports the result to the handler as message 1 (LoginActivity.Msg01Handler).
 *
 * Request: POST url, Content-Type application/x-www-form-urlencoded;charset=UTF-8, body
 *   method=pushData&devices=<URL-encoded json>
 *   json = {"ACTION":"007","VERSION_TYPE":Util.VERSION_TYPE ("NVAA"),"VERSION_NAME":"<app version name>"}
 * ACTION 007 is the next code after those the app already sends (003 token, 005 devices,
 * 006 alarms); the same method and field carry them all.
 *
 * Reply: HTTP 200, a JSON object {"VERSION":"<newest version name, e.g. 1.2.3>"}. Other
 * members are ignored.
 *
 * Message: what = 1, obj = Object[7]. On a usable reply
 *   {versionCompare(app, VERSION) ("Y" = up to date, "N" = forced update), VERSION, "Y", "N", "-1", null, "N"};
 * obj[2] = "Y" marks a fresh answer. Without one (connection error, other status, no VERSION)
 * the array is the one Util.versionCheckToServer posts offline,
 *   {"Y", "", "N", "N", "-1", null, "N"},
 * so the handler compares with the ServerVersionNum saved earlier. obj[3] to obj[6] are read by
 * nobody and keep those values.
 */
public class versionCheckThread extends Thread {

    String URL = "";
    Handler hMessage = null;
    String versionName = "";
    Context context = null;

    public versionCheckThread(String url, Handler hMessage, String versionName, Context context) {
        this.URL = url;
        this.hMessage = hMessage;
        this.versionName = versionName;
        this.context = context;
    }

    @Override
    public void run() {
        Object[] kk = {"Y", "", "N", "N", "-1", null, "N"};
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("ACTION", "007");
            jsonData.put("VERSION_TYPE", Util.VERSION_TYPE);
            jsonData.put("VERSION_NAME", versionName);

            String req = "method=pushData" + "&devices=" + URLEncoder.encode(jsonData.toString(), "UTF-8");
            String ResData = new webConnect().doPost(URL, req, null, null, "UTF-8");
            Log.i("TAG", "versionCheckThread ResData:" + ResData);

            String serverVersion = new JSONObject(ResData.trim()).getString("VERSION").trim();
            String isNew = Util.versionCompare(versionName, serverVersion);
            Util.WriteStringToFile(Util.ServerVersionFileName, serverVersion, context);
            kk = new Object[]{isNew, serverVersion, "Y", "N", "-1", null, "N"};
        } catch (Exception ex) {
            Log.e("TAG", "versionCheckThread:" + ex.getMessage());
        }

        Message msg = new Message();
        msg.what = 1;
        msg.obj = kk;
        hMessage.sendMessage(msg);
    }
}
