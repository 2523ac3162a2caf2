/*
 * Collects a camera or recorder's details from the user, checks that the device can be reached,
 * and records it in the user's device list. Records go to a server through
 * AccountManagementUtil.InsertDevice, or, for a guest login, into a JSON array kept by
 * AccountManagementUtil. On each resume a background probe asks the current network's gateway for
 * a UID and MAC; when it answers, those fields are filled and the device is marked ready for
 * on-site Wi-Fi setup. Pressing Add validates the form and then takes one of three paths: push
 * Wi-Fi settings with SettingDevice_WIFI (results arrive on handler_setting), register directly
 * with addDevice, or probe the device in testLink. The last two report a status code to
 * Handler_server. Worker threads read and write activity fields such as the d_* values,
 * wifiSettingOK and isOnUI, and hand their results back by posting messages to handlers bound to
 * the main thread.
 */
package com.jalviria.vacroncam3.ui.home.add_device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.SettingDevice_WIFI;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started for a result: after a successful add it returns RESULT_OK with extra IS_ADD set to "Y".
 * It reads DEVICE_TYPE, DEVICE_NAME_ALL and GUEST_LOGIN from the starting intent.
 */
public class DeviceInfoActivity_P2P extends AppCompatActivity {

    private final String TAG = "Log_AppCompatActivity";
    private ConstraintLayout cl_tap1, cl_uid, cl_wifi,cl_push;
    private ImageButton ib_back, ib_wifi, ib_qrcode,ib_push;
    private Button btn_add;
    private LinearLayout ll_name, ll_ip, ll_port, ll_acc, ll_pwd, ll_ch, ll_mac,ll_rb,ll_pwd_wifi, ll_name_wifi;
    private RelativeLayout rl_name_wifi;
    /**
     * Request code sent with the location permission request made before a Wi-Fi scan;
     * onRequestPermissionsResult matches it as the literal 102.
     */
    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 102;   //wifi權限
    /**
     * The "what" posted to handler when the scan thread finishes; obj is "Y" when at least one
     * named network was found, "N" otherwise.
     */
    public final static int SEARCH_SSID = 50;   //搜尋基地台完成
    private EditText et_name, et_ip, et_port, et_uid, et_ch, et_mac, et_acc, et_pwd, et_name_wifi, et_pwd_wifi;
    private ImageView iv_bg;
    private RadioButton rb_IP, rb_P2P;
    /**
     * Request code for the QR scanner activity; only a RESULT_OK reply with this code fills the
     * UID field.
     */
    public final int ACTIVITY_REQUEST_QRCODE_SCAN = 100;    //判斷從qr code殼回來
    /**
     * Request code for the connectivity or Wi-Fi settings screen; any reply with this code,
     * whatever its result code, leads to an addDevice attempt if a network is available.
     */
    public final int ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY = 101;    //判斷從INTERNET_CONNECTIVITY殼回來
    boolean isShowWiFi = false;// 顯示布線設定
    private ImageButton ibtn_search_ssid;
    boolean bIsScanRtn = false;
    String QRCodeValue = "";
    ADD_DEVICE_DBService addDevideDB;
    /**
     * Form values copied from the input fields when Add is pressed, then read by the worker
     * threads, saveDB and the guest-list builders. is_main, is_audio and is_conn_wifi keep "N"
     * here because nothing in this class assigns them.
     */
    String
            d_name = "", d_uid = "", d_mac = "", d_ch = "", d_acc = "", d_pwd = "", wifi_name = "",
            wifi_pwd = "", is_main = "N", is_audio = "N", is_conn_wifi = "N", d_ip = "", d_port = "";
    /**
     * True while the IP radio is chosen. It switches validation to address and port, switches
     * testLink to the HTTP checks, and makes IS_P2P "N".
     */
    boolean is_IP = false;
    /**
     * Set by the gateway probe when the gateway answered with device info; while true and Wi-Fi is
     * not yet set up, Add pushes Wi-Fi settings to sDeviceIP instead of registering.
     */
    boolean isDeviceWiFiConn = false;
    /**
     * Gateway address from the last probe; later the target of the Wi-Fi setup and of the restart
     * command.
     */
    String sDeviceIP = "";
    /**
     * Remembered so that a later probe that finds no MAC clears the field only while it still
     * holds this autofilled value.
     */
    String sProbedMAC = "";// 由網關取得並自動填入的 mac
    private ProgressBar loadingProgressBar;
    /**
     * Becomes false in onDestroy; addDevice then stops retrying, and the result handlers skip
     * their dialogs and finish.
     */
    boolean isOnUI = true;
    /**
     * Set by handler_setting: true after Wi-Fi setup reported message 2 or 3, which sends the next
     * Add straight to addDevice and keeps the Wi-Fi name and password in testLink.
     */
    boolean wifiSettingOK = false;
    private TextView tv_name, tv_ch, tv_acc, tv_pwd, tv_name_wifi, tv_pwd_wifi, tv_mac, tv_wifi, tv_uid,
            tv_push, tv_pushMsg;

    /**
     * Names already in the user's list; Add rejects a name equal to any of them, ignoring case.
     */
    ArrayList<String> ALL_DName;
    private WifiManager wiFiManager;
    /**
     * Cleared after returning from the connectivity screen so onResume skips the gateway probe;
     * nothing in this class sets it back to true.
     */
    boolean isGetIP = true;
    private ProgressDialog progdialog = null;
    /**
     * Filled by the scan thread together with WiFiScanResBSSID; the same index gives an SSID and
     * its BSSID.
     */
    private String[] WiFiScanRes = null;
    private String[] WiFiScanResBSSID = null;
    private AlertDialog.Builder builder = null;
    private ScrollView sv_type;// 控制
    /**
     * -1 when the intent carries no DEVICE_TYPE. Type 1 hides Wi-Fi setup, MAC and channel; types
     * 1 and 6 show the IP/P2P radio; type 10 hides push and the radio.
     */
    private int deviceType = -1;
    private boolean bGuest_Login = false;
    /**
     * Starts false and is flipped only by the push switch.
     */
    private boolean isOpenPush;// 訊息推播


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pan keeps the layout size and slides the window so the focused field stays above the
        // keyboard.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // 螢幕不自動暗掉
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_device_info_p2p);
        wiFiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Window window = DeviceInfoActivity_P2P.this.getWindow();
        // A transparent status bar plus the layout-fullscreen flags lets the layout draw behind
        // the status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(DeviceInfoActivity_P2P.this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Intent IDIntent = this.getIntent();
        deviceType = IDIntent.getIntExtra("DEVICE_TYPE", -1);
        ALL_DName = IDIntent.getStringArrayListExtra("DEVICE_NAME_ALL");

        // Global pointer to the foreground screen. It is set here and again in onResume so it
        // points back at this screen after another activity returns.
        Util.CurrentActivityType = "D_INFO_P2P";
        Util.CurrentActivity = this;

        String GuestState = IDIntent.getStringExtra("GUEST_LOGIN");

        // The GUEST_LOGIN extra must be present, since equalsIgnoreCase is called on it directly;
        // any value other than "Y" in any case keeps the normal account path.
        if (GuestState.equalsIgnoreCase("Y")) {
            bGuest_Login = true;
        }

        ib_back = findViewById(R.id.ib_back);// 回上一頁
        loadingProgressBar = findViewById(R.id.loading_d_info);
        cl_tap1 = findViewById(R.id.cl_tap1);
        sv_type = findViewById(R.id.sv_control);// 控制
        ll_name = findViewById(R.id.ll_name);
        tv_name = findViewById(R.id.tv_name);
        et_name = findViewById(R.id.et_name);
        ll_ip = findViewById(R.id.ll_ip);
        et_ip = findViewById(R.id.et_ip);
        ll_port = findViewById(R.id.ll_port);
        et_port = findViewById(R.id.et_port);
        ll_rb = findViewById(R.id.ll_rb);
        rb_IP = findViewById(R.id.rbIP);
        rb_P2P = findViewById(R.id.rbP2P);
        cl_uid = findViewById(R.id.cl_uid);
        tv_uid = findViewById(R.id.tv_uid);
        et_uid = findViewById(R.id.et_uid);
        ib_qrcode = findViewById(R.id.ib_qrcode);// QRCODE
        ll_mac = findViewById(R.id.ll_mac);
        tv_mac = findViewById(R.id.tv_mac);
        et_mac = findViewById(R.id.et_mac);
        ll_ch = findViewById(R.id.ll_ch);
        tv_ch = findViewById(R.id.tv_ch);
        et_ch = findViewById(R.id.et_ch);
        ll_acc = findViewById(R.id.ll_acc);
        tv_acc = findViewById(R.id.tv_acc);
        et_acc = findViewById(R.id.et_acc);
        ll_pwd = findViewById(R.id.ll_pwd);
        tv_pwd = findViewById(R.id.tv_pwd);
        et_pwd = findViewById(R.id.et_pwd);
        cl_wifi = findViewById(R.id.cl_wifi);// 布線設定
        tv_wifi = findViewById(R.id.tv_wifi);    // 布線設定文字
        ib_wifi = findViewById(R.id.ib_wifi);    // 布線設定開啟鍵
        rl_name_wifi = findViewById(R.id.rl_name_wifi);
        ll_name_wifi = findViewById(R.id.ll_name_wifi);
        tv_name_wifi = findViewById(R.id.tv_name_wifi);
        et_name_wifi = findViewById(R.id.et_name_wifi);
        ll_pwd_wifi = findViewById(R.id.ll_pwd_wifi);
        tv_pwd_wifi = findViewById(R.id.tv_pwd_wifi);
        et_pwd_wifi = findViewById(R.id.et_pwd_wifi);
        btn_add = findViewById(R.id.btn_add);
        ibtn_search_ssid = findViewById(R.id.ibtn_search_ssid);
        iv_bg = findViewById(R.id.iv_bg);
        cl_push = findViewById(R.id.cl_push); //推播
        tv_push = findViewById(R.id.tv_push);
        ib_push = findViewById(R.id.ib_push); // 訊息推播
        tv_pushMsg = findViewById(R.id.tv_pushMsg);

        // The Add button starts enabled with its normal background.
        setIsOpen(true);
        setListener();

        // 預設
        cl_wifi.setVisibility(View.VISIBLE);

        // Neither radio starts checked and is_IP starts false, so the form behaves as P2P until IP
        // is chosen. Type 1 gets channel "1" with the channel row hidden so the P2P channel check
        // passes without user input.
        if (deviceType == 6 || deviceType == 1) {// G9,IP
            if (deviceType == 1) { // IP
                cl_wifi.setVisibility(View.GONE);// 隱藏布線設定
                ll_mac.setVisibility(View.GONE);
                et_ch.setText("1");
                ll_ch.setVisibility(View.GONE);
            }


            ll_rb.setVisibility(View.VISIBLE);
            changeImageSize();

        } else if (deviceType == 10) {
            cl_push.setVisibility(View.GONE);
            ll_rb.setVisibility(View.GONE);
        } else {
            ll_rb.setVisibility(View.GONE);
        }


    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so each radio gets its own
     * Drawable sized 50 by 50 pixels before it is attached.
     */
    private void changeImageSize() {
        Drawable drawable = getResources().getDrawable(R.drawable.radiobtn_selece_icon);
        // 設置圖片大小
        drawable.setBounds(0, 0, 50, 50);
        rb_IP.setCompoundDrawables(drawable, null, null, null);

        Drawable drawable2 = getResources().getDrawable(R.drawable.radiobtn_selece_icon);
        // 設置圖片大小
        drawable2.setBounds(0, 0, 50, 50);
        rb_P2P.setCompoundDrawables(drawable2, null, null, null);

    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);
        ib_wifi.setOnClickListener(ib_wifiListener);
        ib_qrcode.setOnClickListener(ib_qrcodeListener);
        btn_add.setOnClickListener(btn_addListener);
        ibtn_search_ssid.setOnClickListener(ib_SSID_serchListener);
        iv_bg.setOnTouchListener(iv_bgTouchListener);
        rb_IP.setOnClickListener(rb_IPListener);
        rb_P2P.setOnClickListener(rb_P2PListener);
        ib_push.setOnClickListener(ib_pushListener);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume because notification permission can change in system settings
        // while the screen is away.
        setPushMsgIsShow();
        Util.CurrentActivityType = "D_INFO_P2P";
        Util.CurrentActivity = this;
        isOnUI = true;

        // The gateway probe runs on each resume unless isGetIP was cleared by a return from the
        // connectivity screen.
        if (isGetIP) {
            getDeviceInfoShowUID_MAC();// 取得設備資訊
        }
        bIsScanRtn = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes the worker threads and handlers stop treating this screen as live.
        isOnUI = false;
    }

    // 取系統的基地台
    private void getSSDIList() {
        // The spinner ignores outside taps and stays up until the scan thread posts SEARCH_SSID,
        // whose handler dismisses it.
        progdialog = new ProgressDialog(this);
        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progdialog.setMessage(getResources().getString(R.string.IPSearch_List));
        progdialog.setCanceledOnTouchOutside(false);
        progdialog.show();

        try {

            // Scanning runs off the main thread because the loop below sleeps between attempts.
            new Thread(new Runnable() {
                Message msg = new Message();
                boolean isOpenWifi = false, isCloseHot = false;

                @Override
                public void run() {

                    try {

                        // wifi 開啟時才掃描
                        if (wiFiManager.isWifiEnabled()) {


                            // Up to five attempts two seconds apart, about ten seconds at most
                            // before "N" is reported. The loop stops at the first attempt whose
                            // results hold a named network. getScanResults returns the latest
                            // results the system has, which may predate this startScan call.
                            int RetryTime = 5;

                            for (int i = 0; i < RetryTime; i++) {

                                wiFiManager.startScan();// wifi 重新掃描
                                List<ScanResult> wifiList = wiFiManager.getScanResults();

                                ArrayList<String> WiFiScanResult = new ArrayList<>();
                                ArrayList<String> WiFiScanResult_BSSID = new ArrayList<>();

                                for (int j = 0; j < wifiList.size(); j++) {
                                    // Hidden networks report an empty SSID and are dropped. The
                                    // BSSID is added in the same step so both lists stay
                                    // index-aligned.
                                    if (wifiList.get(j).SSID != null && !wifiList.get(j).SSID.equals("") && !wifiList
                                            .get(j).SSID.equals(null)) {
                                        WiFiScanResult.add(wifiList.get(j).SSID);
                                        WiFiScanResult_BSSID.add(wifiList.get(j).BSSID);
                                    }

                                }


                                if (WiFiScanResult.size() > 0) {

                                    // The shared arrays are replaced before the message is posted,
                                    // so the handler reads the new lists.
                                    WiFiScanRes = null;
                                    WiFiScanRes = new String[WiFiScanResult.size()];
                                    WiFiScanResBSSID = new String[WiFiScanResult_BSSID.size()];

                                    for (int j = 0; j < WiFiScanResult.size(); j++) {
                                        WiFiScanRes[j] = WiFiScanResult.get(j);
                                        WiFiScanResBSSID[j] = WiFiScanResult_BSSID.get(j);
                                    }
                                    msg = new Message();
                                    msg.what = SEARCH_SSID;
                                    msg.obj = "Y";
                                    handler.sendMessage(msg);

                                    // Returning here skips the "N" message posted after the loop.
                                    return;
                                }

                                Thread.sleep(2000);
                            }
                        }

                        // 沒有搜尋到基地台
                        msg = new Message();
                        msg.what = SEARCH_SSID;
                        msg.obj = "N";
                        handler.sendMessage(msg);


                    } catch (Exception ex) {
                    }
                }
            }).start();


        } catch (Exception ex) {

        }

    }

    /**
     * Deletes rows of add_devices_data whose name column equals the argument, with its own openDB
     * and closeDB. Returns false if the update throws.
     */
    public boolean deleteDB_ID(String ID) {

        openDB();
        boolean exeChk = true;
        try {
            Object[] params = new Object[1];
            params[0] = ID;
            addDevideDB.executeUpdate("delete from " + "add_devices_data" + " where " + "name" + " = " + "?" + " ", params);

        } catch (Exception ex) {

            exeChk = false;
        }
        closeDB();

        return exeChk;
    }


    /**
     * Inserts the current form values as a new row of add_devices_data; it runs after Wi-Fi setup
     * message 3 for non-guest users.
     */
    private void saveDB() {

        openDB();

        Cursor c = null;

        int num = 0;

        // An aggregate query without GROUP BY yields one row even for an empty table, so num ends
        // as one more than the highest stored num.
        String sql = "select max(num) as num from " + "add_devices_data";

        c = addDevideDB.executeQuery(sql, new String[]{});

        if (c.getCount() > 0) {

            c.moveToFirst();

            num = c.getInt(c.getColumnIndex("num"));
        }

        num++;
        c.close();

        String user_id = "Repair_", email = Home_Fragment.user_account, pwd = Home_Fragment.user_password,
                carrierApp = "N";

        // The row id is "Repair_" plus the MAC, e.g. "Repair_001122-334455". Without a MAC it is
        // "Repair_" plus the current time in whole seconds (milliseconds divided by 1000).
        if (this.d_mac != null && !this.d_mac.equals("")) {
            user_id += this.d_mac;
        } else {
            // 拿時間
            Calendar calendar = Calendar.getInstance();
            Date d = calendar.getTime();
            // 轉換成秒
            long mSecond = d.getTime();
            long second = mSecond / 1000;
            user_id += second;
        }

        // Twenty values in the same order as the column list below. Address is empty, sport is
        // "80" and is_p2p is "Y" here whatever the radio says.
        Object[] params10 = new Object[20];
        params10[0] = user_id;
        params10[1] = num;
        params10[2] = email;
        params10[3] = pwd;
        params10[4] = carrierApp;
        params10[5] = d_name;
        params10[6] = String.valueOf(deviceType);
        params10[7] = "";
        params10[8] = "80";
        params10[9] = "Y";
        params10[10] = d_uid;
        params10[11] = d_acc;
        params10[12] = d_pwd;
        params10[13] = d_ch;
        params10[14] = is_audio;
        params10[15] = is_main;
        params10[16] = this.d_mac;
        params10[17] = is_conn_wifi;
        params10[18] = wifi_name;
        params10[19] = wifi_pwd;

        addDevideDB.executeUpdate(" insert into " + "add_devices_data" + "(" + "id" + ", " + "num" + ", " + "email" +
                ", " + "pwd" + ", " + "app_type" + ", " + "name" + ", " + "type" + ", " + "address" + ", " + "sport" +
                ", " + "is_p2p" + ", " + "uid" + ", " + "d_acc" + ", " + "d_pwd" + ", " + "tot_ch" + ", " +
                "is_audio" + ", " +
                "is_main" + ", " + "mac" + ", " + "is_conn_wifi" + ", " + "wifi_name" + ", " + "wifi_pwd" + ")" + " " +
                "values" + "(" + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" +
                ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" +
                ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ", " + "?" + ")", params10);

        closeDB();
    }

    /**
     * Each call creates a fresh ADD_DEVICE_DBService in addDevideDB, and closeDB closes that
     * latest instance, so every open must be paired with a close.
     */
    private void openDB() {// 開啟

        addDevideDB = new ADD_DEVICE_DBService(this);

    }

    private void closeDB() {
        addDevideDB.close();
    }

    // 開啟打開wifi 設定
    private void changeInternet() {

        // On Android 10 and later this opens the internet-connectivity panel, and earlier the
        // Wi-Fi settings screen. It is started for a result so onActivityResult can register the
        // device on return.
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                startActivityForResult(intent, ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY);
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);

                startActivityForResult(intent, ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY);
            }

        } catch (Exception ex) {
            Log.d(TAG, "");
        }

    }

    @Override
    public void finish() {
        super.finish();
        DeviceInfoActivity_P2P.this.overridePendingTransition(0, 0);
    }

    /*
     * 按鈕設定
     */

    private View.OnTouchListener iv_bgTouchListener = new View.OnTouchListener() {

        // Any touch on the background hides the keyboard; returning false leaves the touch
        // unconsumed for other handlers.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            closeKey();
            return false;
        }
    };

    // 搜尋基地台
    private View.OnClickListener ib_SSID_serchListener = new View.OnClickListener() {

        // From API 23, Wi-Fi scan results need location permission. If it is missing, both
        // location permissions are requested, and onRequestPermissionsResult starts the scan once
        // the user grants it.
        @Override
        public void onClick(View v) {

            try {

                if (Build.VERSION.SDK_INT >= 23) {
                    int CheckWifiPermission = ContextCompat.checkSelfPermission(DeviceInfoActivity_P2P.this, Manifest
                            .permission.ACCESS_FINE_LOCATION);
                    if (CheckWifiPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(DeviceInfoActivity_P2P.this, new String[]{Manifest.permission
                                .ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

                    } else {
                        getSSDIList();
                    }
                } else {
                    getSSDIList();
                }

            } catch (Exception ex) {
            }
        }
    };

    private View.OnClickListener btn_addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Fields are copied into the shared d_* values first, because validation and the
            // worker threads started below read those copies.
            d_name = et_name.getText().toString();
            d_uid = et_uid.getText().toString();
            d_mac = et_mac.getText().toString();
            d_acc = et_acc.getText().toString();
            d_pwd = et_pwd.getText().toString();
            d_ch = et_ch.getText().toString();
            d_mac = et_mac.getText().toString();
            wifi_name = et_name_wifi.getText().toString();
            wifi_pwd = et_pwd_wifi.getText().toString();
            d_ip = et_ip.getText().toString();
            d_port = et_port.getText().toString();

            closeKey();

            // The duplicate check comes before all others; e.g. "Front Door" is rejected when
            // "front door" is already listed.
            for (String name : ALL_DName) {
                if (d_name.equalsIgnoreCase(name)) {
                    AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string.add_d_name_exists));
                    return;
                }
            }
            // Checks run in this order and stop at the first failure. IP mode needs address and
            // then port; every mode needs a name; P2P mode needs UID and then channel; every mode
            // needs an account. The device password may be empty.
            if (is_IP && d_ip.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_address));
                return;

            } else if (is_IP && d_port.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_stream_port));
                return;

            } else if (d_name.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_name));
                return;

            } else if (!is_IP && d_uid.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_uid));
                return;

            } else if (!is_IP && d_ch.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_ch));
                return;

            } else if (d_acc.equals("")) {

                AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                        .add_d_acc));
                return;
            }

            loadingProgressBar.setVisibility(View.VISIBLE);

            // First path: the device answered on the gateway and its Wi-Fi settings have not yet
            // been pushed.
            if (isDeviceWiFiConn && !wifiSettingOK) {// 如果區域網路有找到此設備

                // Settings are pushed only when an SSID was entered. SettingDevice_WIFI gets the
                // gateway address and the device credentials and reports on handler_setting.
                if (!wifi_name.equals("")) {
                    // 布線設定
                    new SettingDevice_WIFI(DeviceInfoActivity_P2P.this, handler_setting, wifi_name, wifi_pwd, "", "",
                            deviceType, -1, sDeviceIP, false, d_acc, d_pwd).start();
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                    AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R.string
                            .register_wifiname_null));
                }


            } else {


                // After a successful push the Wi-Fi fields are locked and the device is registered
                // through addDevice.
                if (wifiSettingOK) { // 如已經設定布線完成
                    // 儲存資料
                    // 設定wifi無法設定密碼
                    et_name_wifi.setEnabled(false);
                    et_pwd_wifi.setEnabled(false);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    addDevice();
                } else {

                    // Add stays disabled while testLink runs; Handler_server re-enables it when
                    // message 7 arrives.
                    if (Util.haveInternet(DeviceInfoActivity_P2P.this)) {
                        btn_add.setEnabled(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                testLink(deviceType);// 看是否連上該設備
                            }
                        }).start();

                    } else {// 沒有網路

                        loadingProgressBar.setVisibility(View.GONE);
                        AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, getResources().getString(R
                                .string.toConnInternet));
                    }

                }
            }

        }
    };

    /**
     * IP mode shows address and port and hides UID and channel. For type 1 it also hides push,
     * which makes a guest entry's IS_PUSH "N".
     */
    private View.OnClickListener rb_IPListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ll_ip.setVisibility(View.VISIBLE);
            ll_port.setVisibility(View.VISIBLE);
            cl_uid.setVisibility(View.GONE);
            ll_ch.setVisibility(View.GONE);
            rb_IP.setChecked(true);
            rb_P2P.setChecked(false);
            is_IP = true;

            if (deviceType == 1) {
                cl_push.setVisibility(View.GONE);
            }

        }
    };
    /**
     * P2P mode shows the UID. Type 1 keeps the channel hidden, since it is fixed at "1", and shows
     * push; other types show the channel field.
     */
    private View.OnClickListener rb_P2PListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ll_ip.setVisibility(View.GONE);
            ll_port.setVisibility(View.GONE);
            cl_uid.setVisibility(View.VISIBLE);


            if (deviceType == 1) {
                ll_ch.setVisibility(View.GONE);
                cl_push.setVisibility(View.VISIBLE);
            } else {
                ll_ch.setVisibility(View.VISIBLE);
            }

            rb_IP.setChecked(false);
            rb_P2P.setChecked(true);
            is_IP = false;

        }
    };

    private View.OnClickListener ib_backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeviceInfoActivity_P2P.this.finish();// 回上一層

        }
    };

    private View.OnClickListener ib_wifiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each press flips the Wi-Fi setup rows between shown and hidden.
            isShowWiFi = !isShowWiFi;
            isShowWiFiSetting(isShowWiFi);
        }
    };

    private View.OnClickListener ib_qrcodeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeKey();
            scanQRCode();// 打開qr code
        }
    };

    private View.OnClickListener ib_pushListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isOpenPush();
        }
    };

    // 等待server 回傳資料 後 update ui

    private Handler Handler_server = new Handler(Looper.getMainLooper()) {
        // Handles only what 7, posted by addDevice and testLink with a status code in obj.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String stateInfo = (String) msg.obj;

            switch (msg.what) {

                case 7:
                    loadingProgressBar.setVisibility(View.GONE);
                    btn_add.setEnabled(true);

                    if (isOnUI) {
                        // "000" returns IS_ADD "Y" to the caller and closes the screen.
                        if (stateInfo.equals("000")) {

                            Intent local = new Intent();
                            Bundle b = new Bundle();
                            b.putString("IS_ADD", "Y");
                            local.putExtras(b);
                            DeviceInfoActivity_P2P.this.setResult(RESULT_OK, local);

                            DeviceInfoActivity_P2P.this.finish();// 回上一層
                        } else {

                            // Any other code, including "-2" from a failed probe, is shown to the
                            // user as is.
                            AccountManagementUtil.ShowLog(DeviceInfoActivity_P2P.this, stateInfo);

                        }
                    }

                    break;
            }

        }
    };

    // 布線設定結果
    Handler handler_setting = new Handler(Looper.getMainLooper()) {
        // Results of SettingDevice_WIFI: 1 is a failure with message text in obj, 2 means the
        // settings were accepted and the device must restart, and 3 means setup is complete, after
        // which the device is saved.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int stateType = msg.what;

            switch (stateType) {

                case 1:// 設定失敗
                    wifiSettingOK = false;
                    loadingProgressBar.setVisibility(View.GONE);
                    String sMsg = (String) msg.obj;
                    ShowLog(sMsg);
                    break;

                // wifiSettingOK is set so the next Add goes to addDevice. The restart request is
                // sent from a background thread after OK because it is network I/O.
                case 2:// 設定完成，重開機
                    loadingProgressBar.setVisibility(View.GONE);
                    wifiSettingOK = true;
                    AlertDialog ad2 = null;
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(DeviceInfoActivity_P2P.this)
                            .setCancelable(false).setTitle(getResources().getString(R.string.Msg)).setMessage
                                    (getResources().getString(R.string.setting_ReStart_Device_Msg))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface
                                    .OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Util.GetAdminBase64DecodedStr turns the device
                                            // account and password into the credential string for
                                            // the HTTP call, which sends "ipcamrestartcmd" to
                                            // vb.htm on the gateway address.
                                            String user = Util.GetAdminBase64DecodedStr(d_acc, d_pwd);
                                            Util.vacronCamHttpAction("http://" + sDeviceIP + "/vb.htm", user,
                                                    "ipcamrestartcmd");
                                        }
                                    }).start();
                                }
                            });
                    ad2 = builder2.show();
                    break;

                case 3:// 已經設定或異常

                    wifiSettingOK = true;// 設定完成

                    // 設定wifi無法設定密碼
                    et_name_wifi.setEnabled(false);
                    et_pwd_wifi.setEnabled(false);
                    loadingProgressBar.setVisibility(View.GONE);

                    // Guests get the device appended to the stored JSON list; other users get only
                    // a local database row from saveDB.
                    if (bGuest_Login) {
                        try {
                            ArrayList<Map<String, String>> DeviceList = new ArrayList<>();
                            String Guest_temp = AccountManagementUtil.getGuestDeviceList(DeviceInfoActivity_P2P.this);
                            if (Guest_temp != null && !Guest_temp.equals("")) {
                                // Stored entries are parsed one by one. If parsing fails, the list
                                // keeps only the entries read before the failure, and the
                                // rewritten list holds those plus the new one.
                                try {
                                    JSONArray json = new JSONArray(Guest_temp);

                                    Map<String, String> map = new HashMap<>();
                                    for (int i = 0; i < json.length(); i++) {
                                        JSONObject jsonObject = new JSONObject(json.getString(i));

                                        if (jsonObject != JSONObject.NULL) {
                                            DeviceList.add(AccountManagementUtil.toMap(jsonObject));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Map<String, String> Devicemap = new HashMap<>();
                            // SERIAL_NO is the current time in milliseconds, which differs between
                            // entries unless two are made within the same millisecond.
                            Devicemap.put("SERIAL_NO", String.valueOf(new Date().getTime()));
                            Devicemap.put("TYPE", String.valueOf(deviceType));
                            Devicemap.put("NAME", d_name);
                            Devicemap.put("D_ACC", d_acc);
                            Devicemap.put("D_PWD", d_pwd);
                            Devicemap.put("ADDRESS", d_ip);
                            Devicemap.put("P2P_UID", d_uid);
                            Devicemap.put("MAC", d_mac);
                            Devicemap.put("SPORT", d_port);
                            Devicemap.put("HPORT", "0");
                            Devicemap.put("TOT_CH", d_ch);
                            Devicemap.put("IS_MAIN", is_main);
                            Devicemap.put("IS_AUDIO", is_audio);
                            // IS_P2P is the inverse of the IP radio.
                            Devicemap.put("IS_P2P", is_IP ? "N" : "Y");
                            Devicemap.put("IS_CONN_WIFI", is_conn_wifi);
                            Devicemap.put("WIFI_NAME", wifi_name);
                            Devicemap.put("WIFI_PASSWORD", wifi_pwd);

                            // 是否開啟推播
                            if (isOpenPush && deviceType != 10 && cl_push.getVisibility() ==
                                    View.VISIBLE) {
                                // Push is stored as "Y" only when toggled on, the type is not 10
                                // and the push row is visible.
                                Devicemap.put("IS_PUSH", "Y");
                            } else {
                                Devicemap.put("IS_PUSH", "N");
                            }
                            DeviceList.add(Devicemap);

                            JSONArray jsonData = new JSONArray(DeviceList);

                            String dataStr = jsonData.toString();
                            AccountManagementUtil.saveGuestDeviceList(DeviceInfoActivity_P2P.this, dataStr);
                        } catch (Exception e) {
                        }
                    } else {
                        saveDB();
                    }

                    AlertDialog ad3 = null;
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(DeviceInfoActivity_P2P.this)
                            .setCancelable(false).setTitle(getResources().getString(R.string.Msg)).setMessage
                                    (getResources().getString(R.string
                                            .setting_conn_internet2))// 布線成功
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface
                                    .OnClickListener() {
                                // OK returns IS_ADD "Y" and flags the tabbed home screen to reload
                                // its data.
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent local = new Intent();
                                    Bundle b = new Bundle();
                                    b.putString("IS_ADD", "Y");
                                    local.putExtras(b);
                                    DeviceInfoActivity_P2P.this.setResult(RESULT_OK, local);

                                    DeviceInfoActivity_P2P.this.finish();// 回上一層

                                    TabbedActivity.ReloadHome_Fragment_Activity_Data = true;

                                }
                            });
                    ad3 = builder3.show();

                    break;
            }

        }
    };

    // 掃描 QR code
    private void scanQRCode() {

        // 6.0 以上需要動態權限
        if (Build.VERSION.SDK_INT >= 23) {

            // 判斷是否有權限可以開啟qr code
            int CheckCAMERAPermission = ContextCompat.checkSelfPermission(DeviceInfoActivity_P2P.this, android
                    .Manifest.permission.CAMERA);
            // Camera permission is requested with code 2, and onRequestPermissionsResult opens the
            // scanner once it is granted.
            if (CheckCAMERAPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);

            } else {
                try {

                    // The scanner button is disabled while the scanner is open so it cannot launch
                    // twice; it is re-enabled when a scanned code comes back.
                    ib_qrcode.setEnabled(false);
                    Intent i = new Intent(DeviceInfoActivity_P2P.this, CaptureActivity.class);
                    startActivityForResult(i, ACTIVITY_REQUEST_QRCODE_SCAN);
                    bIsScanRtn = true;
                } catch (Exception ex) {
                }
            }
        } else {

            try {

                ib_qrcode.setEnabled(false);
                Intent i = new Intent(DeviceInfoActivity_P2P.this, CaptureActivity.class);
                startActivityForResult(i, ACTIVITY_REQUEST_QRCODE_SCAN);
                bIsScanRtn = true;
            } catch (Exception ex) {
            }
        }
    }

    // 權限請求結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; for the location request that is
        // ACCESS_FINE_LOCATION because it is listed first.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Literal 102 equals MY_PERMISSIONS_REQUEST_LOCATION.
            case 102:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 由使用者同意
                    getSSDIList();
                }
                break;
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 由使用者同意

                    ib_qrcode.setEnabled(false);
                    Intent i = new Intent(DeviceInfoActivity_P2P.this, CaptureActivity.class);
                    startActivityForResult(i, ACTIVITY_REQUEST_QRCODE_SCAN);
                    bIsScanRtn = true;
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 判斷 resultCode 是否為 RESULT_OK
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_QRCODE_SCAN) {
            // The scanned text is put into the UID field unchanged. A reply without extras throws
            // and is ignored.
            QRCodeValue = "";
            try {

                QRCodeValue = data.getExtras().getString("QRCODE");

                if (QRCodeValue != null) {

                    ib_qrcode.setEnabled(true);
                    et_uid.setText(QRCodeValue);
                    bIsScanRtn = true;
                }
            } catch (Exception ex) {
            }
        }
        else if (requestCode == ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY) {

            // onActivityResult runs before onResume, so clearing isGetIP here stops the gateway
            // probe that resume would otherwise start.
            isGetIP = false;

            // Registers at once if a network is available; the result arrives as message 7.
            if (Util.haveInternet(this)) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                addDevice();
            } else {
                AccountManagementUtil.ShowLog(this, getResources().getString(R.string.toConnInternet));
            }

            Log.d(TAG, "onActivityResult INTERNET_CONNECTIVITY back");
        }


    }

    /**
     * Registers through InsertDevice on a background thread, trying up to three times and stopping
     * early on "000" or once the activity is destroyed; the last code is posted as message 7.
     * Address is empty, port "80" and P2P "Y", whereas testLink sends the form's address, port and
     * IP/P2P flag.
     */
    public void addDevice() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    String statusTypeNO = "-2";

                    for (int retryType = 0; retryType < 3; retryType++) {
                        statusTypeNO = AccountManagementUtil.InsertDevice(Home_Fragment.user_account, Home_Fragment
                                .user_password, d_name, String.valueOf(deviceType), "", "80", "Y", d_uid, d_acc, d_pwd,
                                d_ch, is_audio, is_main, d_mac, is_conn_wifi, wifi_name, wifi_pwd,  isOpenPush ?
                                        "Y" : "N");

                        Log.d(TAG, "statusTypeNO = " + statusTypeNO);
                        if (statusTypeNO.equals("000")) {
                            break;
                        }

                        if (!isOnUI) {
                            break;
                        }
                    }

                    Message msg = new Message();
                    msg.what = 7;
                    msg.obj = statusTypeNO;

                    Handler_server.sendMessage(msg);

                } catch (Exception ex) {
                }
            }
        }).start();
    }

    /**
     * Long toast used by handler_setting to show a failure message.
     */
    public void ShowLog(String Msg) {
        Toast toast = Toast.makeText(this, Msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Hides the soft keyboard using the window's decor view token; a failure is only logged.
     */
    public void closeKey() {
        try {
            // 這則是用在如果軟鍵盤開啟，把軟鍵盤關閉
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "關閉鍵盤失敗");
        }
    }

    /*
     * 裝置檢查
     */
    private void testLink(int dType) {
        // Runs on a worker thread. It probes the device according to type and mode; on success it
        // stores the device in the guest list or registers it, then posts message 7 to
        // Handler_server with the status, or "-2" when the probe failed.
        boolean isGetIPOK = false;

        // Types other than 1, 2, 6 and 10 skip probing and report "-2".
        if ((dType == 1) || (dType == 2) || (dType == 6) || dType == 10) {

            // IP
            if (is_IP) {
                String[] ary;
                try {

                    // Util.GetDeviceInfo_VB must return non-empty text. Types other than 1 are
                    // then classed as t06 or as DVR/DK devices.
                    String DeviceVB = Util.GetDeviceInfo_VB(d_ip, d_port, d_acc, d_pwd);

                    if (DeviceVB != null && !DeviceVB.equals("")) {

                        if (dType != 1) {// 如果不是一個frame 的設備

                            boolean IsChk = false;
                            ary = null;

                            // isT06IP_Device returns an array on every path. A non-t06 answer,
                            // with [2] equal to "N", leads to the DK check on the VB text, and
                            // IsChk marks that path.
                            ary = isT06IP_Device();// 判斷是否是 t06 型設備
                            if (ary != null && ary[2].equals("N")) {
                                ary = isDKIP_Device(DeviceVB);
                                IsChk = true;
                            }

                            if (IsChk) {
                                if (ary[0].equals("Y")) {

                                    isGetIPOK = true;
                                    // The DK path defaults to 16 channels and takes the detected
                                    // count when it parses to a non-negative number; e.g. "3"
                                    // gives "3", and "0" when no channel was found gives "0".
                                    d_ch = "16";
                                    try {
                                        if (Integer.valueOf(ary[1]).intValue() >= 0) {
                                            d_ch = ary[1];
                                        }
                                    } catch (Exception ex) {
                                        d_ch = "16";
                                    }

                                } else {
                                    isGetIPOK = false;
                                }
                            } else { // t06

                                // On the t06 path isT06IP_Device puts "Y" in [1], which does not
                                // parse as a number, so the channel count ends at "1".
                                if (ary[0].equals("Y")) {

                                    isGetIPOK = true;
                                    d_ch = "1";
                                    try {
                                        if (Integer.valueOf(ary[1]).intValue() >= 0) {
                                            d_ch = ary[1];
                                        }
                                    } catch (Exception ex) {
                                        d_ch = "1";
                                    }

                                } else {
                                    isGetIPOK = false;
                                }
                            }

                        } else {

                            isGetIPOK = true;

                            d_ch = "1";// 通道為1
                        }

                        // Type 1 takes its MAC from the first space-separated token containing
                        // "mac=", dropping its first four characters: "mac=001122334455" gives
                        // "001122334455".
                        if (isGetIPOK && dType == 1) {

                            // 單通道設備從 vb 資訊取 MAC
                            try {
                                ary = DeviceVB.split(" ");

                                for (int i = 0; i < ary.length; i++) {
                                    if (ary[i].indexOf("mac=") >= 0) {
                                        int leng = ary[i].length();
                                        d_mac = ary[i].substring(4, leng);
                                        break;
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        isGetIPOK = false;
                    }
                } catch (Exception ex) {
                }
            } // P2P
            else {

                String[] ary = null;

                // In P2P mode the device counts as reachable when the relay lookup for its UID
                // succeeds; the fleet host depends on whether the type is 1.
                ary = isTestP2P_Device(dType == 1);

                int errType = Integer.valueOf(ary[1]).intValue();
                if (ary != null && ary[0].equals("Y")) {
                    isGetIPOK = true;
                } else {
                    isGetIPOK = false;

                }
            }
        }

        Message msg = new Message();
        if (isGetIPOK) {
            // The Wi-Fi name and password are stored only if they were pushed in this session;
            // otherwise they are stored empty.
            if (!wifiSettingOK) {
                // 沒有設定的話，將wifi name and pwd 寫為空值
                wifi_name = "";
                wifi_pwd = "";

            }

            String statusTypeNO = "-2";
            if (bGuest_Login) { // 如果是Guest

                ArrayList<Map<String, String>> DeviceList = new ArrayList<>();
                String Guest_temp = AccountManagementUtil.getGuestDeviceList(DeviceInfoActivity_P2P.this);
                if (Guest_temp != null && !Guest_temp.equals("")) {
                    try {
                        JSONArray json = new JSONArray(Guest_temp);

                        Map<String, String> map = new HashMap<>();
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jsonObject = new JSONObject(json.getString(i));

                            if (jsonObject != JSONObject.NULL) {
                                DeviceList.add(AccountManagementUtil.toMap(jsonObject));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Map<String, String> Devicemap = new HashMap<>();
                Devicemap.put("SERIAL_NO", String.valueOf(new Date().getTime()));
                Devicemap.put("TYPE", String.valueOf(dType));
                Devicemap.put("NAME", d_name);
                Devicemap.put("D_ACC", d_acc);
                Devicemap.put("D_PWD", d_pwd);
                Devicemap.put("ADDRESS", d_ip);
                Devicemap.put("P2P_UID", d_uid);
                Devicemap.put("MAC", d_mac);
                Devicemap.put("SPORT", d_port);
                Devicemap.put("HPORT", "0");
                Devicemap.put("TOT_CH", d_ch);
                Devicemap.put("IS_MAIN", is_main);
                Devicemap.put("IS_AUDIO", is_audio);
                Devicemap.put("IS_P2P", is_IP ? "N" : "Y");
                Devicemap.put("IS_CONN_WIFI", is_conn_wifi);
                Devicemap.put("WIFI_NAME", wifi_name);
                Devicemap.put("WIFI_PASSWORD", wifi_pwd);

                // 是否開啟推播
                if (isOpenPush &&  dType != 10 && cl_push.getVisibility() ==
                        View.VISIBLE) {
                    Devicemap.put("IS_PUSH", "Y");
                } else {
                    Devicemap.put("IS_PUSH", "N");
                }

                DeviceList.add(Devicemap);

                JSONArray jsonData = new JSONArray(DeviceList);

                String dataStr = jsonData.toString();
                AccountManagementUtil.saveGuestDeviceList(DeviceInfoActivity_P2P.this, dataStr);
                // The guest store reports "000" after writing the list.
                statusTypeNO = "000";
            } else {
                // Server registration here is a single attempt carrying the form's address, port
                // and IS_P2P flag.
                statusTypeNO = AccountManagementUtil.InsertDevice(Home_Fragment.user_account, Home_Fragment
                                .user_password, d_name, String.valueOf(dType), d_ip, d_port, is_IP ? "N" : "Y", d_uid, d_acc,
                        d_pwd, d_ch, is_audio, is_main, d_mac, is_conn_wifi, wifi_name, wifi_pwd, isOpenPush ? "Y" : "N");


                Log.d(TAG, "statusTypeNO = " + statusTypeNO);
            }

            // 發送設備資料到server
            Util.sendDeviceDataToServer(this);

            // Set after any store attempt on a reachable device, whatever the returned code.
            TabbedActivity.ReloadHome_Fragment_Activity_Data = true;

            msg.what = 7;
            msg.obj = statusTypeNO;

        } else {
            msg.what = 7;
            msg.obj = "-2";
        }
        Handler_server.sendMessage(msg);

    }

    /**
     * Asks fuho_p2p_fleetSrv for a relay address for d_uid. Returns {"Y","0"} on success, {"N",
     * error type from getErrType} on failure, and {"N","0"} if an exception is thrown.
     */
    private String[] isTestP2P_Device(boolean isIpcam) {

        String[] isChkOK = {"N", "0"};

        try {

            fuho_p2p_fleetSrv p2pFS = null;

            byte[] FleetServerCount = new byte[1];
            FleetServerCount[0] = 0;
            byte[] relayServerCount = new byte[1];
            relayServerCount[0] = 1;
            String sFleetSrvHost = "fleet-one.example";
            // isIpcam chooses the second fleet host; the port, the guest login and the device
            // credentials are the same for both.
            if (isIpcam) {
                sFleetSrvHost = "fleet-two.example";
            }

            p2pFS = new fuho_p2p_fleetSrv(sFleetSrvHost, "24680", "guest", "guest", d_acc, d_pwd, false);
            int[] errType = {-1, 0};
            if (p2pFS.runVDVR_GetRelaySrvAddr(d_uid, 0, relayServerCount, FleetServerCount) && p2pFS
                    .isGetRelayHost()) {
                errType[1] = Integer.valueOf(deviceType).intValue();
                isChkOK[0] = "Y";
            } else {
                isChkOK[0] = "N";// 裝置無法上網
                isChkOK[1] = String.valueOf(p2pFS.getErrType());// 錯誤類型
            }

        } catch (Exception ex) {
        }

        return isChkOK;
    }

    /**
     * Background probe of the gateway. It posts what 54 with the UID and what 55 with the MAC to
     * handler even when the probe fails, so both fields are refreshed on each run.
     */
    private void getDeviceInfoShowUID_MAC() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    String sUID = "", sMAC = "";

                    // Reset before each probe so an earlier success does not route Add to Wi-Fi
                    // setup when the device no longer answers.
                    isDeviceWiFiConn = false;
                    try {

                        sDeviceIP = Util.getGatewayIP(DeviceInfoActivity_P2P.this);// 取得網關IP

                        if (sDeviceIP.equals("") || sDeviceIP.equals("0.0.0.0")) {} else {

                            // Any non-empty map from Util.GetInfo_Ary on port 80 counts as the
                            // device answering.
                            HashMap<String, String> h_ip = Util.GetInfo_Ary(sDeviceIP, 80);

                            if (h_ip.size() > 0) {

                                isDeviceWiFiConn = true;
                                sUID = h_ip.get("uid");

                                if (sUID == null) {
                                    sUID = "";
                                }

                                // 如果要產生出正確的mac
                                String MAC = h_ip.get("mac");
                                if (MAC != null) {

                                    // E.g. "00:11:22:33:44:55" becomes "001122334455" and then
                                    // "001122-334455". Text shorter than six characters makes
                                    // insert throw; that is caught, sMAC stays empty, and the UID
                                    // and connection flag already set are kept.
                                    MAC = MAC.replace(":", "");
                                    StringBuffer sb = new StringBuffer(MAC);
                                    sb.insert(6, "-");
                                    sMAC = sb.toString();
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }


                    Message msg = new Message();
                    msg.what = 54;
                    msg.obj = sUID;
                    handler.sendMessage(msg);

                    Message msg2 = new Message();
                    msg2.what = 55;
                    msg2.obj = sMAC;
                    handler.sendMessage(msg2);

                } catch (Exception ex) {
                }
            }
        }).start();

    }

    /*
    判斷IP 鏡頭的廠牌
     */
    private String[] isDKIP_Device(String sInfo) {

        // Treats VB text containing "DVR" or "DK" as a DK device and counts channels from
        // Util.GeDevicAllCH: the last token at index i that contains "i=" sets the count to i+1,
        // e.g. "0=a 1=b 2=c" gives "3". Otherwise, or on an exception, it returns {"N","0"}.
        String[] isDK_Device = {"N", "0"};

        try {

            if (sInfo.contains("DVR") || sInfo.contains("DK")) {

                String sGetChannel = Util.GeDevicAllCH(d_ip, d_port, d_acc, d_pwd);
                if (!sGetChannel.equals("")) {

                    String[] ary = sGetChannel.split(" ");
                    for (int i = 0; i < ary.length; i++) {
                        if (ary[i].contains((i) + "=")) {
                            isDK_Device[1] = String.valueOf(i + 1);
                        }
                    }
                }
                isDK_Device[0] = "Y";
            }
        } catch (Exception ex) {
            isDK_Device[0] = "N";
            isDK_Device[1] = "0";
        }


        return isDK_Device;
    }

    private String[] isT06IP_Device() {
        // Returns {"Y","Y","Y"} when the Util.GetDeviceInfo text contains "t06", otherwise
        // {"N","1","N"}; testLink uses [2] to decide whether to run the DK check.
        String[] isXML_Device = {"N", "1", "N"};

        try {

            String sInfo = Util.GetDeviceInfo(d_ip, d_port, d_acc, d_pwd);

            if (!sInfo.equals("")) {
                if (sInfo.contains("t06")) {
                    isXML_Device[0] = "Y";
                    isXML_Device[2] = "Y";
                    isXML_Device[1] = "Y";
                    return isXML_Device;
                }
            }

        } catch (Exception ex) {
            isXML_Device[0] = "N";
            isXML_Device[1] = "1";// 預設是一個frame
            isXML_Device[2] = "N";
        }

        return isXML_Device;
    }

    /**
     * Shows or hides the SSID and password rows and swaps the switch icon to match.
     */
    private void isShowWiFiSetting(boolean isShow) {

        if (isShow) {
            rl_name_wifi.setVisibility(View.VISIBLE);
            ll_pwd_wifi.setVisibility(View.VISIBLE);
            ib_wifi.setImageResource(R.drawable.add_device_switch_on);// 開
        } else {
            rl_name_wifi.setVisibility(View.GONE);
            ll_pwd_wifi.setVisibility(View.GONE);
            ib_wifi.setImageResource(R.drawable.add_device_switch_off);// 關
        }
    }

    /**
     * Sets both the look and the enabled state of Add so they never disagree.
     */
    private void setIsOpen(boolean isOpen) {

        if (isOpen) {
            btn_add.setBackgroundResource(R.drawable.signup_btn);
        } else {
            btn_add.setBackgroundResource(R.drawable.signup_btn_no);
        }
        btn_add.setEnabled(isOpen);
    }

    /**
     * Flips isOpenPush and swaps the switch icon. The flag is read when building IS_PUSH and the
     * InsertDevice push argument.
     */
    private void isOpenPush() {
        isOpenPush = !isOpenPush;

        if (isOpenPush) {
            ib_push.setImageResource(R.drawable.add_device_switch_on);// 開
        } else {
            ib_push.setImageResource(R.drawable.add_device_switch_off);// 關
        }

    }

    /**
     * Built without a Looper argument, so it binds to the looper of the thread creating the
     * activity, the main thread. It receives 54 and 55 from the gateway probe and SEARCH_SSID from
     * the scan thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String result = "";

            switch (msg.what) {

                case 54:

                    result = (String) msg.obj;

                    // An empty UID from a failed probe leaves any typed or scanned UID in place.
                    if (result != null && !result.equals("")) {
                        et_uid.setText(result);
                    }
                    // Shows Wi-Fi setup once the device answered, which matters for type 1, where
                    // onCreate hid it.
                    if (isDeviceWiFiConn) {// 可以線上布線設定
                        cl_wifi.setVisibility(View.VISIBLE);
                    }

                    break;
                case 55:

                    result = (String) msg.obj;

                    // A probed MAC overwrites the field. With no probed MAC, the field is cleared
                    // only if it still equals the last autofilled value, so a MAC the user typed
                    // or edited is kept.
                    if (result != null && !result.equals("")) {
                        et_mac.setText(result);
                        sProbedMAC = result;
                    } else if (et_mac.getText().toString().equals(sProbedMAC)) {
                        et_mac.setText("");
                        sProbedMAC = "";
                    }

                    break;

                case SEARCH_SSID: {
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }

                    String sStatus = (String) msg.obj;
                    // "N" replaces the list with an empty array, so the dialog shows no items and
                    // the click guard below finds length 0.
                    if (sStatus.equals("N")) {
                        WiFiScanRes = new String[0];
                    }
                    // The dialog is built only while the activity is live, since the scan may
                    // finish after onDestroy.
                    if (isOnUI) {
                        builder = new AlertDialog.Builder(DeviceInfoActivity_P2P.this);
                        builder.setTitle(getResources().getString(R.string.wifi_List));
                        builder.setItems(WiFiScanRes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (WiFiScanRes.length > 0) {
                                    String sSSID = WiFiScanRes[which];

                                    String g = WiFiScanResBSSID[which];
                                    // The chosen SSID fills the Wi-Fi name field; the password is
                                    // still typed by the user.
                                    et_name_wifi.setText(sSSID);// 設定為下拉式選單內容，即選定的wifi名稱
                                }
                            }
                        });
                        builder.create();
                        builder.show();
                    }
                    break;
                }
            }
        }
    };

    /**
     * From Android 7 on, tv_pushMsg is shown when Util.isOpenPush reports notifications are off;
     * on older versions it stays hidden. Errors leave the view as it was.
     */
    private void setPushMsgIsShow(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (Util.isOpenPush(this.getApplicationContext())) {// android 7 以上	，判斷是否開啟推播
                    tv_pushMsg.setVisibility(View.GONE);
                } else {
                    tv_pushMsg.setVisibility(View.VISIBLE);
                }

            } else {// 7 以下
                tv_pushMsg.setVisibility(View.GONE);
            }
        }catch (Exception ex){

        }
    }

}
