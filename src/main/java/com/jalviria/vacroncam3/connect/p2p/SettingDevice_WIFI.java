/*
 * Background thread that writes a camera's Wi-Fi client settings over HTTP and reports the outcome
 * to Msg01Handler. run needs a usable D_IP, then makes up to three attempts. Each attempt posts a
 * viewerid to /vb.htm on D_Port and, after an OK reply, posts the SSID and WPA key followed by a
 * restart command. The first attempt whose two posts both succeed sends SETTING_SETTING_OK.
 * Otherwise, or on any exception, SETTING_RETURN_MSG carries a retry or connection-error text from
 * the app resources.
 */
package com.jalviria.vacroncam3.connect.p2p;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.wifihotspotutils.WifiApManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SettingDevice_WIFI extends Thread {
    Message msg = null;//declare  message
    Context cnt = null; //declare Context
    WifiManager wiFiManager = null;
    Handler Msg01Handler = null; //create callback handler
    String ssid = "";
    String password = "";
    private WifiApManager wifiApManager = null;
    //用來區分傳送給主程式的訊息型態
    //回傳重試訊息(Connection Error)
    public final static int SETTING_RETURN_MSG = 1;
    //設定完WIFI,需重啟
    public final static int SETTING_WSEVICE_RESET = 2;
    //WIFI設定已正常設定完成
    public final static int SETTING_SETTING_OK = 3;
    String sAddress = ""; //記錄FUNHOCAM 的IP
    String sPort = ""; //記錄FUNHOCAM 的Port
    String deviceID = ""; //記錄FUNHOCAM 的裝置ID
    private ArrayList<String[]> dataList = new ArrayList<String[]>();
    String sISMOBI = "N";
    String D_IP = "";
    /**
     * Only assigned here; every URL except the restart one is built with it.
     */
    int D_Port = 80;  //FUNHOCAM 預設的服務Port
    boolean isSetServet = false;
    String D_acc = "admin";//預設帳號
    String D_pwd = "";
    int settingType;

    /**
     * Keeps the Context for resource strings and the Wi-Fi services. D_IP, D_acc and D_pwd are
     * what run uses, and sD_acc replaces the "admin" default.
     */
    public SettingDevice_WIFI(Context context,
                              Handler h,
                              String ssID,
                              String passWord,
                              String sAddress,
                              String sPort,
                              int settingType,
                              int pTimezone,
                              String sD_IP,
                              boolean isSetServet,
                              String sD_acc,
                              String sD_pwd) {

        cnt = context;

        wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Msg01Handler = h;
        this.ssid = ssID;
        this.password = passWord;
        wifiApManager = new WifiApManager(cnt);
        this.sAddress = sAddress;
        this.sPort = sPort;
        this.settingType = settingType;
        D_IP = sD_IP;
        this.isSetServet = isSetServet;
        D_acc = sD_acc;
        D_pwd = sD_pwd;
    }


    public void run() {
        super.run();
        try {

            boolean isSetOk = false;

            if (D_IP != null && !D_IP.equals("") && !D_IP.equals("0.0.0.0")) {

                for (int i = 0; i < 3; i++) {
                    // Each attempt sends a fresh viewerid taken from the current time in
                    // milliseconds.
                    String id = String.valueOf(new java.util.Date().getTime());
                    String ResData = "";

                    ResData = Util.vacronCamHttpAction("http://" + D_IP + ":" + D_Port + "/vb.htm", Util.GetAdminBase64DecodedStr(D_acc, D_pwd), "viewerid=" + id);
                    Log.i("TAG", "ResData:" + ResData);
                    // Only a reply containing OK continues the attempt; otherwise the loop tries
                    // again, three times in total.
                    if (ResData.indexOf("OK")>=0)
                    {
                        // The date-setting result and the formatted local time below are only
                        // logged and never stop the Wi-Fi step.
                        Boolean rCode=false; rCode=  Util.isSetDate(D_IP, D_Port, D_acc, D_pwd);
                        if (rCode)
                            Log.i("TAG", "isSetDate OK");
                        else
                            Log.i("TAG", "isSetDate NG");
                        SimpleDateFormat format=null;

                        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String strDate = format.format(new java.util.Date());
                        String[] rStar = {};
                        rStar = strDate.split(" ");
                        Log.i("TAG", "ResData:" + rStar.toString());

                        // apply=1 and WlanMode=1 go with the SSID and key inserted directly into
                        // the form string.
                        ResData = Util.vacronCamHttpAction("http://" + D_IP + ":" + D_Port + "/vb.htm", Util.GetAdminBase64DecodedStr(D_acc, D_pwd),
                                "apply=1&WlanMode=1&WlanSsid=" + ssid + "&WlanWpaPsk=" + password);
                        Log.d("TAG", "ResData01:" + ResData + "," + ssid);
                        if (ResData.indexOf("OK")>=0) {
                                    Thread.sleep(1000);
                                    // The restart URL has no port, so HTTP's default 80 applies.
                                    // Its reply is not checked: reaching this point counts as
                                    // success.
                                    ResData = Util.vacronCamHttpAction("http://" + D_IP + "/vb.htm", Util.GetAdminBase64DecodedStr(D_acc, D_pwd), "ipcamrestartcmd", 1000);
                                    Thread.sleep(1000);
                                    isSetOk=true;
                                    break;
                                }


                    }


                }


                msg = new Message();
                if (isSetOk) {
                    msg.what = SettingDevice_WIFI.SETTING_SETTING_OK;
                } else {
                    msg.what = SettingDevice_WIFI.SETTING_RETURN_MSG;
                    msg.obj = cnt.getResources().getString(R.string.SettingRetry);
                }

            } else {
                msg = new Message();
                msg.what = SettingDevice_WIFI.SETTING_RETURN_MSG;
                msg.obj = cnt.getResources().getString(R.string.ConnectionErr);
            }

            // An exception skips this line; the catch block then reports the error instead.
            Msg01Handler.sendMessage(msg);
        } catch (Exception e) {
            Log.e("TAG", "SettingDevice_WIFI failed", e);
            msg = new Message();
            msg.what = SettingDevice_WIFI.SETTING_RETURN_MSG;
            msg.obj = cnt.getResources().getString(R.string.ConnectionErr);
            Msg01Handler.sendMessage(msg);
        }
    }
}
