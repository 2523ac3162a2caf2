/*
 * Collects a new device's name, address, ports, channel count and login from a form, checks them,
 * then probes the device on a worker thread. A device that answers is stored either in a locally
 * kept guest device list or through the account service. onCreate reads the device type, the names
 * already in use and a guest flag from the launching intent, binds the views and wires the
 * listeners. The add button validates the fields and starts testLink on a new thread. testLink
 * posts a what-7 message to Handler_server on the main looper; on "000" that handler may start
 * saveGMS_Group_Data, sets an IS_ADD=Y result and finishes. The d_* fields carry the form values
 * between the click handler, testLink and the group-saving thread.
 */
package com.jalviria.vacroncam3.ui.home.add_device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the add-device form; the d_* strings are filled from the EditTexts both in the
 * click handler and again inside testLink for type 8, so the worker thread reads the latest field
 * text.
 */
public class DeviceInfoActivity extends AppCompatActivity {

    /**
     * Tag for the Log.d calls in this class; the Log.i calls pass the literal "TAG" instead.
     */
    private final String TAG = "Log_AppCompatActivity";
    /**
     * Request code passed with the CaptureActivity launch and matched in onActivityResult.
     */
    public final int ACTIVITY_REQUEST_QRCODE_SCAN = 100;
    /**
     * Message code that handler treats as the end of a Wi-Fi scan, showing the SSID list.
     */
    public static final int SEARCH_SSID = 50;
    /**
     * Request code used when changeInternet opens the connectivity panel or the Wi-Fi settings.
     */
    public final int ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY = 101;
    /**
     * Matched in onRequestPermissionsResult, where its branch reads the first grant result and
     * goes no further.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 102;
    private WifiManager wiFiManager;
    boolean isShowWiFi = false;
    /**
     * Set to true when the scanner is launched and again when a scan returns a non-null value.
     */
    boolean bIsScanRtn = false;
    /**
     * Holds the QRCODE extra returned by CaptureActivity.
     */
    String QRCodeValue = "";
    String d_name = "";
    String d_address = "";
    String d_stream_port = "";
    String d_http_port = "";
    String d_ch = "";
    String d_acc = "";
    String d_pwd = "";
    String wifi_name = "";
    String wifi_pwd = "";
    /**
     * Flag strings "Y"/"N" written into the guest device map and passed to InsertDevice; both
     * default to "N".
     */
    String is_main = "N";
    String is_audio = "N";
    String is_conn_wifi = "N";
    /**
     * Created by openDB and released by closeDB; deleteDB_ID wraps one statement between the two.
     */
    ADD_DEVICE_DBService addDevideDB;
    /**
     * Names of devices already added, taken from the DEVICE_NAME_ALL extra; a new name matching
     * any of them, ignoring case, is refused.
     */
    ArrayList<String> ALL_DName;

    /**
     * Raw JSON text from GetGMS_Datas.getDeviceList for type 8; an empty string means no list came
     * back, and saveGMS_Group_Data reads it again after the add.
     */
    String strGMS_DeviceList = "";
    /**
     * Host placed into the restart URL built in handler_setting case 2.
     */
    String sDeviceIP = "";

    /**
     * Set true on resume and false in onDestroy; the handlers check it before showing dialogs or
     * finishing, so late messages after destruction do not touch the UI.
     */
    boolean isOnUI = true;
    boolean isGetIP = true;

    private Button btn_add;

    private ImageButton ib_back;

    private ConstraintLayout cl_tap1;
    private ScrollView sv_type;

    private LinearLayout ll_name, ll_address, ll_stream_port, ll_http_port, ll_ch, ll_acc, ll_pwd;
    private TextView tv_name, tv_address, tv_stream_port, tv_http_port, tv_ch, tv_acc, tv_pwd;
    private EditText et_name, et_address, et_stream_port, et_http_port, et_ch, et_acc, et_pwd;

    private ConstraintLayout cl_push;
    private TextView tv_push;
    private ImageButton ib_push;

    private RelativeLayout rl_name_wifi;
    private LinearLayout ll_name_wifi;
    private TextView tv_name_wifi;
    private EditText et_name_wifi;
    private LinearLayout ll_pwd_wifi;
    private TextView tv_pwd_wifi;
    private EditText et_pwd_wifi;

    /**
     * Progress dialog for a Wi-Fi scan; the SEARCH_SSID branch dismisses it and nulls it so it is
     * dismissed at most once.
     */
    private ProgressDialog progdialog = null;
    private ProgressBar loadingProgressBar;
    /**
     * Parallel arrays: the list index picked in the scan dialog selects the same entry in both.
     */
    private String[] WiFiScanRes = null;
    private String[] WiFiScanResBSSID = null;

    private ImageView iv_bg;

    private AlertDialog.Builder builder = null;

    /**
     * Toggled by isOpenPush(), starting false; sent as IS_PUSH "Y" or "N" on both the guest and
     * the account path.
     */
    private boolean isOpenPush;
    /**
     * Warning view that setPushMsgIsShow shows when notifications are off on API 24 and later.
     */
    private TextView tv_pushMsg;

    /**
     * DEVICE_TYPE extra, -1 when absent; only type 8 gets preset ports and a real link test, so
     * testLink reports "-2" for every other type.
     */
    private int deviceType = -1;

    /**
     * Filled from the GUEST_LOGIN extra; true sends the new device to the local guest list instead
     * of InsertDevice.
     */
    private boolean bGuest_Login = false;//是否為訪客登入

    /**
     * Configures the window, reads the intent extras, binds every view, presets ports for type 8,
     * enables the add button and attaches the listeners; the Lollipop requirement covers
     * setStatusBarColor.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan mode moves the window instead of resizing it, so the keyboard does not squeeze the
        // form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//常亮
        setContentView(R.layout.activity_device_info);

        wiFiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Window window = getWindow();
        // Clearing the translucent flag and enabling system bar backgrounds lets the transparent
        // status bar color take effect, and the layout flags draw content underneath it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //設置狀態列顏色
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);


        Intent intent = this.getIntent();
        deviceType = intent.getIntExtra("DEVICE_TYPE", -1);
        ALL_DName = intent.getStringArrayListExtra("DEVICE_NAME_ALL");
        Log.i("TAG", "deviceType:" + deviceType);
        // Global pointers to the current screen; onResume sets them again so they point back here
        // after another screen was shown.
        Util.CurrentActivityType = "D_INFO";
        Util.CurrentActivity = this;

        // Guest mode is on when the extra equals "Y" in any letter case.
        String strGuestLogin = intent.getStringExtra("GUEST_LOGIN");
        if (strGuestLogin.equalsIgnoreCase("Y"))
            bGuest_Login = true;


        ib_back = (ImageButton) findViewById(R.id.ib_back);

        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_d_info);
        cl_tap1 = (ConstraintLayout) findViewById(R.id.cl_tap1);

        sv_type = (ScrollView) findViewById(R.id.sv_control);
        ll_name = (LinearLayout) findViewById(R.id.ll_name);
        tv_name = (TextView) findViewById(R.id.tv_name);
        et_name = (EditText) findViewById(R.id.et_name);

        ll_address = (LinearLayout) findViewById(R.id.ll_address);
        tv_address = (TextView) findViewById(R.id.tv_address);
        et_address = (EditText) findViewById(R.id.et_address);

        ll_stream_port = (LinearLayout) findViewById(R.id.ll_stream_port);
        tv_stream_port = (TextView) findViewById(R.id.tv_stream_port);
        et_stream_port = (EditText) findViewById(R.id.et_stream_port);

        ll_http_port = (LinearLayout) findViewById(R.id.ll_http_port);
        tv_http_port = (TextView) findViewById(R.id.tv_http_port);
        et_http_port = (EditText) findViewById(R.id.et_http_port);

        ll_ch = (LinearLayout) findViewById(R.id.ll_ch);
        tv_ch = (TextView) findViewById(R.id.tv_ch);
        et_ch = (EditText) findViewById(R.id.et_ch);

        ll_acc = (LinearLayout) findViewById(R.id.ll_acc);
        tv_acc = (TextView) findViewById(R.id.tv_acc);
        et_acc = (EditText) findViewById(R.id.et_acc);

        ll_pwd = (LinearLayout) findViewById(R.id.ll_pwd);
        tv_pwd = (TextView) findViewById(R.id.tv_pwd);
        et_pwd = (EditText) findViewById(R.id.et_pwd);

        rl_name_wifi = (RelativeLayout) findViewById(R.id.rl_name_wifi);
        ll_name_wifi = (LinearLayout) findViewById(R.id.ll_name_wifi);
        tv_name_wifi = (TextView) findViewById(R.id.tv_name_wifi);
        et_name_wifi = (EditText) findViewById(R.id.et_name_wifi);

        ll_pwd_wifi = (LinearLayout) findViewById(R.id.ll_pwd_wifi);
        tv_pwd_wifi = (TextView) findViewById(R.id.tv_pwd_wifi);
        et_pwd_wifi = (EditText) findViewById(R.id.et_pwd_wifi);

        btn_add = (Button) findViewById(R.id.btn_add);

        cl_push = (ConstraintLayout) findViewById(R.id.cl_push);
        tv_push = (TextView) findViewById(R.id.tv_push);
        ib_push = (ImageButton) findViewById(R.id.ib_push);

        iv_bg = (ImageView) findViewById(R.id.iv_bg);

        tv_pushMsg = findViewById(R.id.tv_pushMsg);

        // Type 8 starts with stream port 24680 and HTTP port 80 in both the fields and the d_*
        // values; the user can overwrite them, because the click handler reads the fields again.
        if(deviceType == 8){
            et_stream_port.setText("24680");
            et_http_port.setText("80");
            d_stream_port = "24680";
            d_http_port = "80";
        }

        // Starts with the add button enabled and given the active background.
        setIsOpen(true);
        setListener();
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);
        btn_add.setOnClickListener(btn_addListener);
        iv_bg.setOnTouchListener(iv_bgTouchListener);
        ib_push.setOnClickListener(ib_pushListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume, since notification permission can change in system settings
        // while this screen is hidden.
        setPushMsgIsShow();
        Util.CurrentActivityType = "D_INFO";
        Util.CurrentActivity = this;
        isOnUI = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later Handler_server, handler_setting and handler messages then skip their dialogs and
        // finish calls.
        isOnUI = false;
    }

    private void isOpenPush() {
        // The field starts false, so the first tap turns the switch on and shows the on image.
        isOpenPush = !isOpenPush;
        if (isOpenPush)
            ib_push.setImageResource(R.drawable.add_device_switch_on);
        else
            ib_push.setImageResource(R.drawable.add_device_switch_off);
    }

    //region View
    private View.OnTouchListener iv_bgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tapping the background hides the keyboard; returning false leaves the touch event
            // unconsumed for other handling.
            closeKey();
            return false;
        }
    };
    //endregion

    //region onClick
    private View.OnClickListener ib_pushListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isOpenPush();
        }
    };

    private View.OnClickListener btn_addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blank or whitespace-only channel count becomes "8", so the channel check below
            // cannot refuse it; the other fields are taken untrimmed.
            d_name = et_name.getText().toString();
            d_acc = et_acc.getText().toString();
            d_pwd = et_pwd.getText().toString();
            d_ch = et_ch.getText().toString().trim();
            if (d_ch == null || d_ch.equals("")) {
                d_ch = "8";
            }
            d_address = et_address.getText().toString();
            d_stream_port = et_stream_port.getText().toString();
            d_http_port = et_http_port.getText().toString();

            // Hides the keyboard before any message appears.
            closeKey();

            // 重複裝置名稱檢查
            boolean bIsRepeatDevice = false;
            // The duplicate check runs before the empty-name check; matching ignores case, so
            // "Cam1" is refused when "cam1" exists.
            for (String devName : ALL_DName) {
                if (d_name.equalsIgnoreCase(devName)) {
                    bIsRepeatDevice = true;
                    break;
                }
            }
            if (bIsRepeatDevice) {// 重複裝置名稱
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_name_exists));
                return;
            }

            // Fields are checked in a fixed order and only the first empty one is reported; the
            // password may stay empty.
            if (d_name.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_name));
                return;
            } else if (d_address.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_address));
                return;
            } else if (d_stream_port.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_stream_port));
                return;
            } else if (d_http_port.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_http_port));
                return;
            } else if (d_ch.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_ch));
                return;
            }  else if (d_acc.equals("")) {
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.add_d_acc));
                return;
            }
            // The progress bar shows before the connectivity check and is hidden again at once if
            // there is no internet.
            loadingProgressBar.setVisibility(View.VISIBLE);

            if (Util.haveInternet(DeviceInfoActivity.this)) {
                // Disabled so a second tap cannot start another probe; Handler_server case 7
                // enables it again.
                btn_add.setEnabled(false);
                // testLink does network and storage work, so it runs off the main thread and
                // returns its outcome through Handler_server.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        testLink(deviceType);
                    }
                }).start();
            } else {
                loadingProgressBar.setVisibility(View.GONE);
                AccountManagementUtil.ShowLog(DeviceInfoActivity.this, getResources().getString(R.string.toConnInternet));
            }
        }
    };

    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
    //endregion

    //region set
    private void setIsOpen(boolean isOpen) {
        // Switches the add button between the active and inactive backgrounds and keeps its
        // enabled state in step.
        if (isOpen) {
            btn_add.setBackgroundResource(R.drawable.signup_btn);
        } else {
            btn_add.setBackgroundResource(R.drawable.signup_btn_no);
        }
        btn_add.setEnabled(isOpen);
    }
    //endregion

    //region 權限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the camera request made in scanQRCode; a grant opens the scanner, while a
        // denial does nothing.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, ACTIVITY_REQUEST_QRCODE_SCAN);
                    bIsScanRtn = true;
                }
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                int gps = grantResults[0];
                break;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void scanQRCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                try {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, ACTIVITY_REQUEST_QRCODE_SCAN);
                    bIsScanRtn = true;
                } catch (Exception e) {
                }
            }
        } else {
            try {
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, ACTIVITY_REQUEST_QRCODE_SCAN);
                bIsScanRtn = true;
            } catch (Exception e) {
            }
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the scanner are taken; QRCodeValue is reset first, so a failed read
        // leaves it empty, while an absent QRCODE extra leaves it null.
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_REQUEST_QRCODE_SCAN) {
            QRCodeValue = "";
            try {
                Bundle bundle = data.getExtras();
                QRCodeValue = bundle.getString("QRCODE");
                if (QRCodeValue != null) {
                    bIsScanRtn = true;
                }
            } catch (Exception e) {
            }
        }
    }

    public void ShowLog(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    //region OPEN-CLOSE鍵盤
    public void closeKey() {
        // Uses the decor view's window token, so the keyboard closes whichever field has focus.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception e) {
            Log.d(TAG, "關閉鍵盤失敗");
        }
    }
    //endregion

    //region - Handler -
    private Handler Handler_server = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String backMsg = (String) msg.obj;
            switch (msg.what) {
                case 7:
                    // Progress is hidden and the button enabled again even when the activity is no
                    // longer on screen.
                    loadingProgressBar.setVisibility(View.GONE);
                    btn_add.setEnabled(true);
                    if (isOnUI) {
                        if (backMsg.equals("000")) {
                            Util.bGroupDeviceListAll_Reload = true;
                            // For type 8 with a device list from the probe, a guest login starts
                            // saveGMS_Group_Data on its own thread, then the main thread pauses
                            // 500 ms before the result is set.
                            if (deviceType == 8 && !strGMS_DeviceList.equals("")) {
                                if (bGuest_Login){// 訪客群組名稱
                                    saveGMS_Group_Data();
                                }

                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                }
                            }

                            // Returns IS_ADD=Y with RESULT_OK to the caller.
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("IS_ADD", "Y");
                            intent.putExtras(bundle);
                            setResult(RESULT_OK, intent);

                            finish();
                        } else {
                            AccountManagementUtil.ShowLog(DeviceInfoActivity.this, backMsg);
                        }
                    }
                    break;
            }
        }
    };
    //endregion

    public boolean deleteDB_ID(String id) {
        openDB();
        boolean isDelete = false;
        try {
            Object[] object = new Object[]{id};
            addDevideDB.executeUpdate("delete from add_devices_data where name = ? ", object);
            isDelete = true;
        } catch (Exception e) {
        }
        closeDB();
        return isDelete;
    }

    private void openDB() {
        // Each call creates a new service instance, so closeDB must follow every openDB.
        addDevideDB = new ADD_DEVICE_DBService(this);
    }

    private void closeDB() {
        addDevideDB.close();
    }

    /**
     * On API 29 and later opens the system internet connectivity panel for a result; earlier
     * versions open the Wi-Fi settings screen; any launch error is only logged.
     */
    private void changeInternet() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                Intent in = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                startActivityForResult(in, ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY);
            } else {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                startActivityForResult(intent, ACTIVITY_REQUEST_ACTION_INTERNET_CONNECTIVITY);
            }
        } catch (Exception ex) {
            Log.d(TAG, "");
        }
    }

    /**
     * Main-looper handler for device setting messages: 1 shows the status text as a toast, 2 asks
     * before restarting the device, 3 locks the Wi-Fi fields and finishes with IS_ADD=Y after the
     * user confirms.
     */
    Handler handler_setting = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://測試設備是否成功
                    loadingProgressBar.setVisibility(View.GONE);
                    String status = (String) msg.obj;
                    ShowLog(status);
                    break;

                case 2://設備重新啟動
                    loadingProgressBar.setVisibility(View.GONE);
                    new AlertDialog.Builder(DeviceInfoActivity.this)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.Msg))
                            .setMessage(getResources().getString(R.string.setting_ReStart_Device_Msg))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = "http://" + sDeviceIP + "/vb.htm";
                                            Util.vacronCamHttpAction(url, Util.GetAdminBase64DecodedStr(d_acc,
                                                    d_pwd), "ipcamrestartcmd");
                                        }
                                    }).start();
                                }
                            })
                            .show();
                    break;
                case 3:
                    et_name_wifi.setEnabled(false);
                    et_pwd_wifi.setEnabled(false);
                    loadingProgressBar.setVisibility(View.GONE);
                    new AlertDialog.Builder(DeviceInfoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Msg))
                            .setMessage(getResources().getString(R.string.setting_conn_internet2))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("IS_ADD", "Y");
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);

                                    finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    };

    // Wi-Fi 掃描結果列表
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEARCH_SSID:
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    // "N" means the scan found nothing; the list becomes empty but the dialog is
                    // still shown, with no items.
                    if (((String) msg.obj).equals("N")) {
                        WiFiScanRes = new String[0];
                    }
                    if (isOnUI) {
                        builder = new AlertDialog.Builder(DeviceInfoActivity.this);
                        builder.setTitle(getResources().getString(R.string.wifi_List));
                        builder.setItems(WiFiScanRes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The length guard protects against an empty list; the chosen SSID
                                // goes into the Wi-Fi name field and its BSSID is read from the
                                // same index.
                                if (WiFiScanRes.length > 0) {
                                    String ssid = WiFiScanRes[which];
                                    String bssid = WiFiScanResBSSID[which];
                                    et_name_wifi.setText(ssid);
                                }
                            }
                        });
                        builder.create();
                        builder.show();
                    }
                    break;
                case 54: {
                    String result = (String) msg.obj;
                    if (result != null && !result.equals("")) {
                    }
                    break;
                }
                case 55: {
                    String result = (String) msg.obj;
                    if (result != null && !result.equals("")) {
                    }
                    break;
                }
            }
        }
    };

    /**
     * Runs on the worker thread; for type 8 it reads the fields again and asks GetGMS_Datas for
     * the device list using address, HTTP port and credentials. The link counts as working only if
     * the reply parses as a non-empty JSON array: "[]", text that is not an array, or a parse
     * error all give "-2".
     */
    private void testLink(int type) {//測試是否可以登入/開啟設備內容
        boolean isLink = false;
        // ======================================= 測試設備是否可以登入
        if (type == 8) {
            d_name = et_name.getText().toString();
            d_acc = et_acc.getText().toString();
            d_pwd = et_pwd.getText().toString();
            d_ch = et_ch.getText().toString().trim();
            if (d_ch == null || d_ch.equals("")) {
                d_ch = "8";
            }
            d_address = et_address.getText().toString();
            d_stream_port = et_stream_port.getText().toString();
            d_http_port = et_http_port.getText().toString();
            GetGMS_Datas ggd = new GetGMS_Datas();
            strGMS_DeviceList = ggd.getDeviceList(d_address, d_http_port, d_acc, d_pwd);
            Log.i("TAG", "testLink json:" + strGMS_DeviceList);
            if (!strGMS_DeviceList.equals("")) {
                try {
                    JSONArray jArray = new JSONArray(strGMS_DeviceList);
                    if (jArray.length() > 0) {
                        isLink = true;
                        Log.i("TAG", "testLink isLink:" + isLink);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // ======================================= 測試設備是否可以登入

        Message msg = new Message();
        // A working link is stored through one of two paths, and either way the outcome reaches
        // Handler_server as what 7.
        if (isLink) {
            String statusTypeNO = "";

            if(bGuest_Login){//訪客登入
                // 存訪客登入裝置資訊
                List<Map<?, ?>> OutList = new ArrayList<>();
                // The stored guest list is a JSON array of objects; each one is parsed again and
                // turned into a map, and a parse error keeps the entries read so far, so the new
                // device is still appended.
                String getGuestDeviceList = AccountManagementUtil.getGuestDeviceList(DeviceInfoActivity.this);

                if (getGuestDeviceList != null && !getGuestDeviceList.equals("")) {
                    try {
                        JSONArray jsonArray = new JSONArray(getGuestDeviceList);
                        Map<?, ?> map = new HashMap<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject strJO = new JSONObject(jsonArray.getString(i));
                            if (strJO != JSONObject.NULL) {
                                OutList.add(AccountManagementUtil.toMap(strJO));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Map<String, String> map = new HashMap<>();
                // The serial number is the current time in milliseconds as a string; P2P, MAC and
                // Wi-Fi values are stored empty or "N" for this kind of device.
                map.put("SERIAL_NO", String.valueOf(new Date().getTime()));
                map.put("TYPE", String.valueOf(type));
                map.put("NAME", d_name);
                map.put("D_ACC", d_acc);
                map.put("D_PWD", d_pwd);
                map.put("ADDRESS", d_address);
                map.put("P2P_UID", "");
                map.put("MAC", "");
                map.put("SPORT", d_stream_port);
                map.put("HPORT", d_http_port);
                map.put("TOT_CH",  d_ch);
                map.put("IS_MAIN", is_main);
                map.put("IS_AUDIO", is_audio);
                map.put("IS_P2P", "N");
                map.put("IS_CONN_WIFI", "N");
                map.put("WIFI_NAME", "");
                map.put("WIFI_PASSWORD", "");
                map.put("IS_PUSH", isOpenPush ? "Y" : "N");
                OutList.add(map);
                // The whole list is written back as one JSON string, and the guest path always
                // reports "000".
                JSONArray jsonArray = new JSONArray(OutList);
                AccountManagementUtil.saveGuestDeviceList(DeviceInfoActivity.this, jsonArray.toString());

                statusTypeNO = "000";
            }else {
                // The account path gets its status code from InsertDevice; Handler_server treats
                // only "000" as success.
                statusTypeNO = AccountManagementUtil.InsertDevice(Home_Fragment.user_account, Home_Fragment.user_password,
                        d_name, String.valueOf(type), d_address, d_stream_port, "N", "", d_acc, d_pwd,
                        d_ch, is_audio, is_main, "", "N", "", "", d_http_port, isOpenPush ? "Y" : "N");
            }

            // Runs for both paths whatever the status code: device data is sent to the server and
            // the home screen is flagged to reload.
            Util.sendDeviceDataToServer(DeviceInfoActivity.this);
            TabbedActivity.ReloadHome_Fragment_Activity_Data = true;
            Log.d(TAG, "statusTypeNO = " + statusTypeNO);
            msg.what = 7;
            msg.obj = statusTypeNO;
        } else {
            // A failed link test reports "-2", which Handler_server shows as message text.
            msg.what = 7;
            msg.obj = "-2";
        }
        // Moves the result to the main thread, where the UI may be changed.
        Handler_server.sendMessage(msg);
    }

    private void saveGMS_Group_Data() {//設定群組資料
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<?, ?> mapStatusList = AccountManagementUtil.GetList(Home_Fragment.user_account, Home_Fragment.user_password);
                    ArrayList<?> serverDeviceListALL = (ArrayList<?>) mapStatusList.get("DeviceList");
                    if (serverDeviceListALL != null && serverDeviceListALL.size() > 0) {
                        for (int i = 0; i < serverDeviceListALL.size(); i++) {
                            Map<?, ?> map = (Map<?, ?>) serverDeviceListALL.get(i);
                            // A missing SERIAL_NO, TYPE or NAME key throws, and the outer catch
                            // then ends the whole loop.
                            String serNo = map.get("SERIAL_NO").toString();
                            String type = map.get("TYPE").toString();
                            String name = map.get("NAME").toString();
                            if (d_name.equals(name) && type.equals(String.valueOf(deviceType)) &&
                                    !strGMS_DeviceList.equals("")) {
                                try {
                                    JSONArray jArray = new JSONArray(strGMS_DeviceList);
                                    String strGroupData = "";
                                    if (jArray.length() > 0) {
                                        for (int j = 0; j < jArray.length(); j++) {
                                            // Each element must be an object with a deviceid;
                                            // otherwise this entry's group is skipped by the inner
                                            // catch.
                                            JSONObject jo = (JSONObject) jArray.get(j);
                                            String deviceid = jo.getString("deviceid");
                                            if (strGroupData.equals("")) {
                                                strGroupData = serNo + "_" + deviceid;
                                            } else {
                                                strGroupData += "@!@" + serNo + "_" + deviceid;
                                            }
                                        }
                                    }
                                    if (!strGroupData.equals("")) {
                                        SharedPreferences sp_group_data = getSharedPreferences("group_list_sp",
                                                Context.MODE_PRIVATE);

                                        ArrayList<HashMap<String, String>> arrGroup_List_All = Util.getSPF_Group_Data(sp_group_data, Home_Fragment.user_account);

                                        HashMap<String, String> insert = new HashMap<>();
                                        // The group ID is the current time in milliseconds, and
                                        // MAPPID links the group to the device's serial number.
                                        insert.put("ID", String.valueOf(new Date().getTime()));
                                        insert.put("NAME", d_name);
                                        insert.put("DATA", strGroupData);
                                        insert.put("MAPPID", serNo);
                                        arrGroup_List_All.add(insert);

                                        JSONArray ja_GroupData_All = new JSONArray(arrGroup_List_All);
                                        Log.i("TAG", "saveGMS_Group_Data 100:" + ja_GroupData_All.toString());
                                        // commit writes synchronously, which is acceptable on this
                                        // worker thread; the reload flag is raised once the write
                                        // finishes.
                                        sp_group_data.edit().putString(Util.getSPF_GROUP_LIST(Home_Fragment.user_account),
                                                ja_GroupData_All.toString()).commit();
                                        Util.bGroupDeviceListAll_Reload = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * On API 24 and later the warning is shown when Util.isOpenPush reports notifications off;
     * earlier versions always hide it, and an exception leaves the view as it was.
     */
    private void setPushMsgIsShow() {
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                if (!Util.isOpenPush(getApplicationContext()))
                    tv_pushMsg.setVisibility(View.VISIBLE);
                else
                    tv_pushMsg.setVisibility(View.GONE);
            } else
                tv_pushMsg.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }
}
