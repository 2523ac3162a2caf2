package com.jalviria.vacroncam3.ui.home.control;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.MyBaseAdapterIO;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class DeviceControlActivity extends AppCompatActivity implements
        T06b_IO_Callback {
    /**
     * These flags are static, so they outlive this activity and are shared by every instance. Once
     * isT06 is true, the detection threads below are skipped on later opens, and the cached result
     * is reused.
     */
    public static boolean isT06, isT06b;
    Display display;
    int mScreenWidth;
    int deviceAllCh, deviceType, currWindowsType;

    boolean HWDecoder;
    /**
     * Map_Device_Setting holds the values shown and edited. For type 8, Map_Save_Device_Setting is
     * filled with the same values when they are loaded.
     */
    HashMap<String, String> Map_Device_Setting, Map_Save_Device_Setting;
    private HashMap<String, String> adasData;
    String bIsP2P;
    ArrayList<String> ALL_DName;
    ADASBaseAdapter adasBASet;
    DeviceManagement deviceManagement;
    DoorControlView doorControlView;
    IOControlView ioControlView;
    PTZControlView ptzControlView;
    EditText et_o_name;
    TextView tv_title;
    ListView lvViewSET, lvViewIO;

    /**
     * Each row is a two-element array of {label, value}. The background threads rewrite index 1 in
     * place.
     */
    ArrayList<String[]> lvViewSETDate, lvViewSETConnectDate, lvViewIOControlDate;
    MyBaseAdapterSET mbaSET, mbaSETConnect;
    MyBaseAdapterIO mbaIOControl;
    boolean isDBDevice = false;
    private boolean bGuest_Login;
    private AdapterView.OnItemClickListener onItemClickListener;
    Handler Handler_server;

    /**
     * This fills the screen from the launching intent, then starts background reads whose results
     * are written back into the row lists. The title, name field, control views and list views
     * must already be assigned. Any exception lands in the outer catch and skips every later step,
     * including the adapter setup at the end.
     */
    private void initData() {
        try {
            String params = "";
            adasData = new HashMap<String, String>();
            adasBASet = new ADASBaseAdapter(DeviceControlActivity.this);

            Intent intent = getIntent();
            ALL_DName = intent.getStringArrayListExtra("DEVICE_NAME_ALL");
            deviceManagement = (DeviceManagement) (intent.getSerializableExtra("DeviceManagement"));

            // A missing DeviceManagement extra is replaced by a placeholder with type and channel
            // "-1". That parses to -1, which matches none of the type branches below.
            if (deviceManagement == null) {
                Log.i("TAG", "DeviceControlActivity initData 002 null");
                deviceManagement = new DeviceManagement("-1", "", "", "", "-1", "", "N", "N");
            }
            Log.i("TAG", "DeviceControlActivity initData 003:" + deviceManagement.getIsSimple_Connect() + "," + deviceManagement.getIp() + "," + deviceManagement.getPort());

            // A non-numeric channel or type throws NumberFormatException into the outer catch, so
            // nothing after this point is set up.
            deviceAllCh = Integer.valueOf(deviceManagement.getCh());
            deviceType = Integer.valueOf(deviceManagement.getType());

            bIsP2P = deviceManagement.getIs_P2P();

            display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            // Hardware decoding is enabled only on API 16 and above, and only when both display
            // dimensions exceed 485. Otherwise HWDecoder keeps its default of false.
            if (Build.VERSION.SDK_INT >= 16) {
                if (display.getWidth() > 485 && display.getHeight() > 485) {
                    HWDecoder = true;
                }
            }


            tv_title.setText(deviceManagement.getName());
            mScreenWidth = getWidth(display);
            et_o_name.setText(deviceManagement.getName());
            // Type 8 shows the vehicle id in place of the device name in both the title and the
            // name field.
            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                tv_title.setText(deviceManagement.getVehicleid());
                et_o_name.setText(deviceManagement.getVehicleid());
            } else if (Integer.valueOf(deviceManagement.getType()) == 1) {
                currWindowsType = 1;
            }
            clearVideo();
            setControlBtnInit();
            ptzControlView.setInitData(deviceManagement);
            doorControlView.setInitData(deviceManagement);
            ioControlView.setInitData(deviceManagement);
            // A serial containing "Repair_" anywhere, not only at the start, marks the device as a
            // DB device.
            if (deviceManagement.getSerial_NO().indexOf("Repair_") >= 0) {
                isDBDevice = true;
            }
            String strDeviceType = "";

            // This single-row list is what the settings adapter shows for types other than 9. Type
            // 9 replaces it below, and the type 8 thread may replace it later.
            lvViewSETDate = new ArrayList<String[]>();
            int setConnectRows = 1;

            String setConnectTitle[] = {
                    getResources().getString(
                            R.string.set_connect_title),
                    ""};
            String arraySet[][] = {setConnectTitle};
            for (int i = 0; i < setConnectRows; i++) {
                lvViewSETDate.add(arraySet[i]);
            }
            // setTotalRows must equal the length of Street in both branches. A larger value throws
            // ArrayIndexOutOfBoundsException.
            int setTotalRows = 7;
            // Types without a case leave the type label empty.
            switch (deviceType) {
                case 1:
                    strDeviceType = getResources().getString(R.string.home_type_ipcam);
                    break;
                case 2:
                    strDeviceType = getResources().getString(R.string.home_type_nvr);
                    break;
                case 6:
                    strDeviceType = getResources().getString(R.string.home_type_dk);
                    break;
                case 8:
                    strDeviceType = getResources().getString(R.string.home_type_gms);
                    break;
                case 9:
                    strDeviceType = getResources().getString(R.string.android_type_wifi);
                    break;
                case 10:
                    strDeviceType = getResources().getString(R.string.car_type_p2p);
                    break;
            }
            // Both branches keep the same labels. P2P shows UID and MAC under them, while the
            // other branch shows IP and port in the same two rows. A null bIsP2P throws into the
            // outer catch.
            if (bIsP2P.equalsIgnoreCase("Y")) {
                lvViewSETConnectDate = new ArrayList<String[]>();
                String setIPCamConnectTitle[] = {
                        getResources().getString(
                                R.string.set_connect_type),
                        strDeviceType};
                String setIPCamConnectName[] = {
                        getResources().getString(
                                R.string.set_connect_name),
                        deviceManagement.getName()};
                String setIPCamConnectIP[] = {
                        getResources().getString(
                                R.string.set_connect_uid),
                        deviceManagement.getUid()};
                String setIPCamConnectMAC[] = {
                        getResources().getString(
                                R.string.set_connect_mac),
                        deviceManagement.getMac()};
                String setIPCamConnectCH[] = {
                        getResources().getString(
                                R.string.set_connect_channels),
                        deviceManagement.getCh()};
                String setIPCamConnectACC[] = {
                        getResources().getString(
                                R.string.set_connect_account),
                        deviceManagement.getAcc()};
                String setIPCamConnectPWD[] = {
                        getResources().getString(
                                R.string.set_connect_password),
                        deviceManagement.getPwd()};
                String Street[][] = {setIPCamConnectTitle,
                        setIPCamConnectName, setIPCamConnectIP,
                        setIPCamConnectMAC, setIPCamConnectCH,
                        setIPCamConnectACC, setIPCamConnectPWD};
                for (int i = 0; i < setTotalRows; i++) {
                    lvViewSETConnectDate.add(Street[i]);
                }
            } else {
                lvViewSETConnectDate = new ArrayList<String[]>();
                String setIPCamConnectTitle[] = {
                        getResources().getString(
                                R.string.set_connect_type),
                        strDeviceType};
                String setIPCamConnectName[] = {
                        getResources().getString(
                                R.string.set_connect_name),
                        deviceManagement.getName()};
                String setIPCamConnectIP[] = {
                        getResources().getString(
                                R.string.set_connect_uid),
                        deviceManagement.getIp()};
                String setIPCamConnectMAC[] = {
                        getResources().getString(
                                R.string.set_connect_mac),
                        deviceManagement.getPort()};
                String setIPCamConnectCH[] = {
                        getResources().getString(
                                R.string.set_connect_channels),
                        deviceManagement.getCh()};
                String setIPCamConnectACC[] = {
                        getResources().getString(
                                R.string.set_connect_account),
                        deviceManagement.getAcc()};
                String setIPCamConnectPWD[] = {
                        getResources().getString(
                                R.string.set_connect_password),
                        deviceManagement.getPwd()};
                String Street[][] = {setIPCamConnectTitle,
                        setIPCamConnectName, setIPCamConnectIP,
                        setIPCamConnectMAC, setIPCamConnectCH,
                        setIPCamConnectACC, setIPCamConnectPWD};
                for (int i = 0; i < setTotalRows; i++) {
                    lvViewSETConnectDate.add(Street[i]);
                }
            }


            if (Integer.valueOf(deviceManagement.getType()) == 9) {
                String[][] aryRowTitle;
                // The two row layouts differ in length: 12 rows for WiFi P2P, 30 otherwise. The
                // value writes in the background thread address rows by fixed index, so the order
                // of these arrays is part of that contract.
                if (Util.isWiFi_P2P) {
                    String setTitle[] = {
                            getResources().getString(
                                    R.string.set_connect_title),
                            ""};
                    String setMsg[] = {
                            getResources().getString(
                                    R.string.set_wifi_msg),
                            ""};
                    String setVer[] = {
                            getResources().getString(
                                    R.string.set_wifi_version),
                            ""};
                    String setWiFiACC[] = {
                            getResources().getString(
                                    R.string.set_wifi_acc_pwd),
                            ""};
                    String setWiFiUID[] = {
                            getResources().getString(
                                    R.string.set_wifi_uid),
                            ""};
                    String setWiFiSDCard[] = {
                            getResources().getString(
                                    R.string.set_wifi_sd_card),
                            ""};
                    String setWiFiAudio[] = {
                            getResources().getString(
                                    R.string.set_wifi_auido),
                            ""};
                    String setWiFiTimeSync[] = {
                            getResources().getString(
                                    R.string.set_wifi_time_sync),
                            ""};
                    String setWiFiSet[] = {
                            getResources().getString(
                                    R.string.set_wifi),
                            ""};
                    String setWiFiServer[] = {
                            getResources().getString(
                                    R.string.set_wifi_server),
                            ""};
                    String setWiFiFormat[] = {
                            getResources().getString(
                                    R.string.set_wifi_format),
                            ""};
                    String setWiFiReset[] = {
                            getResources().getString(
                                    R.string.set_wifi_reset),
                            ""};

                    aryRowTitle = new String[][]{setTitle, setMsg,
                            setVer, setWiFiACC, setWiFiUID,
                            setWiFiSDCard, setWiFiAudio,
                            setWiFiTimeSync, setWiFiSet,
                            setWiFiServer, setWiFiFormat,
                            setWiFiReset};
                } else {
                    String setTitle[] = {
                            getResources().getString(
                                    R.string.set_connect_title),
                            ""};
                    String setMsg[] = {
                            getResources().getString(
                                    R.string.set_wifi_msg),
                            ""};
                    String setVer[] = {
                            getResources().getString(
                                    R.string.set_wifi_version),
                            ""};
                    String setWiFiFPS[] = {
                            getResources().getString(
                                    R.string.set_wifi_fps),
                            ""};
                    String setWiFiBitrate[] = {
                            getResources().getString(
                                    R.string.set_wifi_bitrate),
                            ""};

                    String setWiFiResolution[] = {
                            getResources().getString(
                                    R.string.set_wifi_resolution),
                            ""};
                    String setWiFiNorm[] = {
                            getResources().getString(
                                    R.string.set_wifi_video_norm),
                            ""};
                    String setWiFiDisplay[] = {
                            getResources().getString(
                                    R.string.set_wifi_gps_osd),
                            ""};
                    String setWiFiOSD[] = {
                            getResources().getString(
                                    R.string.set_wifi_osd),
                            ""};


                    String setWiFiUnit[] = {
                            getResources().getString(
                                    R.string.set_wifi_unit),
                            ""};
                    String setWiFiTime[] = {
                            getResources().getString(
                                    R.string.set_wifi_acc_off_time),
                            ""};

                    String setWiFiCh1Brightness[] = {
                            getResources().getString(
                                    R.string.set_wifi_ch1_brightness),
                            ""};
                    String setWiFiCh2Brightness[] = {
                            getResources().getString(
                                    R.string.set_wifi_ch2_brightness),
                            ""};
                    String setWiFiCh3Brightness[] = {
                            getResources().getString(
                                    R.string.set_wifi_ch3_brightness), ""};
                    String setWiFiADAS[] = {
                            getResources().getString(
                                    R.string.set_wifi_adas),
                            ""};
                    String setWiFiScreenDisplay[] = {
                            getResources().getString(
                                    R.string.set_wifi_screen_display), ""};
                    String setWiFiRecord[] = {
                            getResources().getString(
                                    R.string.set_wifi_record),
                            ""};
                    String setWiFiSesorE[] = {
                            getResources().getString(
                                    R.string.set_wifi_sensor_e),
                            ""};
                    String setWiFiSesorL[] = {
                            getResources().getString(
                                    R.string.set_wifi_sensor_l),
                            ""};
                    String setWiFiTimeZone[] = {
                            getResources().getString(
                                    R.string.set_wifi_timezone),
                            ""};
                    String setWiFiUID[] = {
                            getResources().getString(
                                    R.string.set_wifi_uid),
                            ""};
                    String setWiFiMdvrId[] = {
                            getResources().getString(
                                    R.string.set_wifi_mdvr_id),
                            ""};
                    String setWiFiBattery[] = {
                            getResources().getString(
                                    R.string.set_wifi_battery),
                            ""};
                    String setWiFiSDCard[] = {
                            getResources().getString(
                                    R.string.set_wifi_sd_card),
                            ""};
                    String setWiFiAudio[] = {
                            getResources().getString(
                                    R.string.set_wifi_auido),
                            ""};
                    String setWiFiTimeSync[] = {
                            getResources().getString(
                                    R.string.set_wifi_time_sync),
                            ""};
                    String setWiFiSet[] = {
                            getResources().getString(
                                    R.string.set_wifi),
                            ""};
                    String setWiFiServer[] = {
                            getResources().getString(
                                    R.string.set_wifi_server),
                            ""};
                    String setWiFiFormat[] = {
                            getResources().getString(
                                    R.string.set_wifi_format),
                            ""};
                    String setWiFiReset[] = {
                            getResources().getString(
                                    R.string.set_wifi_reset),
                            ""};

                    aryRowTitle = new String[][]{setTitle, setMsg,
                            setVer, setWiFiFPS, setWiFiBitrate,
                            setWiFiResolution, setWiFiNorm,
                            setWiFiDisplay, setWiFiOSD, setWiFiUnit,
                            setWiFiTime, setWiFiCh1Brightness,
                            setWiFiCh2Brightness, setWiFiCh3Brightness,
                            setWiFiADAS, setWiFiScreenDisplay,
                            setWiFiRecord, setWiFiSesorE,
                            setWiFiSesorL, setWiFiTimeZone,
                            setWiFiUID, setWiFiMdvrId, setWiFiBattery,
                            setWiFiSDCard, setWiFiAudio, setWiFiTimeSync,
                            setWiFiSet, setWiFiServer, setWiFiFormat,
                            setWiFiReset};
                }

                // Every key is seeded with a default before the thread starts, so readers see
                // NAME, IP, ACC and PWD at once and empty placeholders for the rest.
                lvViewSETDate = new ArrayList<String[]>();
                for (int i = 0; i < aryRowTitle.length; i++) {
                    lvViewSETDate.add(aryRowTitle[i]);
                }
                Map_Device_Setting = new HashMap<String, String>();
                Map_Device_Setting.put("NAME", deviceManagement.getName());
                Map_Device_Setting.put("IP", deviceManagement.getIp());
                Map_Device_Setting.put("MAC", "");
                Map_Device_Setting.put("CH", "1");
                Map_Device_Setting.put("ACC", deviceManagement.getAcc());
                Map_Device_Setting.put("PWD", deviceManagement.getPwd());
                Map_Device_Setting.put("MSG", "");
                Map_Device_Setting.put("VER", "");
                Map_Device_Setting.put("UID", "");
                Map_Device_Setting.put("AUDIO", "");
                Map_Device_Setting.put("SD_LIFE", "");
                Map_Device_Setting.put("BATTERY", "");
                Map_Device_Setting.put("FPS", "");
                Map_Device_Setting.put("BITRATE", "");
                // The params string differs between the WiFi P2P and non-P2P layouts and is handed
                // to the settings adapter further down.
                if (Util.isWiFi_P2P) {
                    params = "2;5";

                } else {
                    params = "2;19;21;22;23";
                }
                // The status, brightness and info reads run off the main thread. Their results
                // overwrite column 1 of the rows in lvViewSETDate in place.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Util's UID, MAC and MDVR id are read once when the thread starts. The
                        // MAC is taken from DeviceInfo only if that snapshot is empty, and any
                        // "uid" or "mac" from GetInfo_Ary later replaces both.
                        String getWiFi_UID = Util.WiFi_UID,
                                getWiFi_MAC = Util.WiFi_MAC,
                                getWiFi_MDVR_ID = Util.WiFi_MDVR_ID;

                        HashMap<String, String> map = new HashMap<String, String>(
                                WiFiDeviceSetting.getDeviceAllStatus(
                                        deviceManagement.getIp(),
                                        deviceManagement.getAcc(),
                                        deviceManagement.getPwd()));

                        String DeviceVersion = "--",
                                strAudio = "", strSDLife = "--",
                                strErrorMsg = "", strBatteryLevel = "--", strFPS = "", strBitrate = "",
                                strResolution = "", strVideoNorm = "", strGPSShow_osd = "",
                                strOSD = "", speedUnit = "", acc_off_time = "", brightnessCh1 = "",
                                brightnessCh2 = "", brightnessCh3 = "", recordEnableCh3 = "",
                                g_sensor_osd = "", str_g_sensor_level = "", device_timezone = "--";

                        boolean bIs_ADAS = false;

                        // Each key is parsed in its own try, so one malformed value skips only
                        // that setting. An empty status map resets every field to its placeholder:
                        // "--" for SD life, battery and timezone, and "" for the rest.
                        if (map.size() > 0) {
                            for (String key : map.keySet()) {
                                try {
                                    String strVal = map.get(key);
                                    if (key.equals("Plate")) {
                                        strErrorMsg = strVal;
                                    } else if (key.equals("DeviceInfo")) {
                                        // ADAS is flagged only when ".AI" appears after the first
                                        // character of DeviceInfo. A match at index 0 does not
                                        // count.
                                        if (strVal.indexOf(".AI") > 0) {
                                            bIs_ADAS = true;
                                        }
                                        DeviceVersion = WiFiDeviceSetting.getDeviceVersion(strVal);
                                        if (getWiFi_MAC.equals("")) {
                                            getWiFi_MAC = WiFiDeviceSetting.GetInfo_Mac(strVal);
                                        }
                                    } else if (key.equals("audioenable")) {
                                        strAudio = strVal;
                                    } else if (key.equals("SdLife")) {
                                        // SdLife arrives as a value in hundredths of a percent.
                                        // For example, "9550" / 100 = 95.5, formatted with ".00"
                                        // as "95.50%". The pattern has no leading digit, so "50"
                                        // becomes ".50%". A non-numeric value throws into the
                                        // per-key catch and "--" stays.
                                        if (strVal.equals("--")) {
                                            strSDLife = strVal;
                                        } else {
                                            DecimalFormat df = new DecimalFormat(".00");
                                            float sdLife = Float.valueOf(strVal);
                                            sdLife = sdLife / 100;
                                            strSDLife = df.format(sdLife) + "%";
                                        }
                                    } else if (key.equals("bitrate1")) {
                                        strBitrate = strVal;
                                    } else if (key.equals("framerate1")) {
                                        strFPS = strVal;
                                    } else if (key.equals("Battery")) {
                                        strBatteryLevel = strVal;
                                    } else if (key.equals("VideoResolution1")) {
                                        strResolution = strVal;
                                    } else if (key.equals("VideoNorm")) {
                                        strVideoNorm = strVal;
                                    } else if (key.equals("PreOsdRegion2")) {
                                        strGPSShow_osd = strVal;
                                    } else if (key.equals("PreOsdEnable")) {
                                        strOSD = strVal;
                                    } else if (key.equals("SpeedUnit")) {
                                        // SpeedUnit "0" and "1" pick entries 0 and 1 of
                                        // R.array.setting_speed_unit, so that array needs at least
                                        // two entries. Any other value leaves speedUnit empty.
                                        String mSpeedUnit[] = getResources()
                                                .getStringArray(R.array.setting_speed_unit);
                                        if (strVal.equals("0")) {
                                            speedUnit = mSpeedUnit[0];
                                        } else if (strVal.equals("1")) {
                                            speedUnit = mSpeedUnit[1];
                                        }
                                    } else if (key.equals("PowerOffTime")) {
                                        acc_off_time = strVal;
                                    } else if (key.equals("RecordEnableCh3")) {
                                        recordEnableCh3 = strVal;
                                    } else if (key.equals("GSensorEnable")) {
                                        g_sensor_osd = strVal;
                                    } else if (key.equals("GSensorLevel")) {
                                        try {
                                            int Level = Integer.valueOf(strVal);
                                            // Levels 1, 2 and 3 map to R.string.g_sensor_l_h,
                                            // g_sensor_l_m and g_sensor_l_l. Any other number, or
                                            // a non-numeric value, leaves the level empty.
                                            switch (Level) {
                                                case 1:
                                                    str_g_sensor_level = getResources()
                                                            .getString(
                                                                    R.string.g_sensor_l_h);
                                                    break;
                                                case 2:
                                                    str_g_sensor_level = getResources()
                                                            .getString(
                                                                    R.string.g_sensor_l_m);
                                                    break;
                                                case 3:
                                                    str_g_sensor_level = getResources()
                                                            .getString(
                                                                    R.string.g_sensor_l_l);
                                                    break;
                                                default:
                                                    str_g_sensor_level = "";
                                                    break;
                                            }
                                        } catch (Exception err) {
                                            Log.i("TAG", "handler DEVICE_GSENSOR  err");
                                            str_g_sensor_level = "";
                                        }
                                    } else if (key.equals("timezone")) {
                                        // The device timezone is an offset in minutes. For
                                        // example, 480 gives 480/60 = 8 and 480%60 = 0, shown as
                                        // "GMT+08:00". For -300, "%03d" of -5 pads to "-05", shown
                                        // as "GMT-05:00". A blank, "--" or non-numeric value
                                        // leaves "--".
                                        try {
                                            if (strVal != null && !strVal.equals("--") && !strVal.equals("")) {
                                                int num = Integer.valueOf(strVal);
                                                if (num >= 0) {
                                                    device_timezone = "GMT+" + String.format("%02d:%02d", (num / 60), (num % 60));
                                                } else {
                                                    device_timezone = "GMT" + String.format("%03d:%02d", (num / 60), (num % 60));
                                                }
                                            } else {
                                                device_timezone = "--";
                                            }
                                        } catch (Exception err) {
                                            Log.i("TAG", "handler DEVICE_TIMEZONE  err");
                                            device_timezone = "--";
                                        }
                                    }
                                } catch (Exception err) {

                                }
                            }
                        } else {
                            device_timezone = "--";
                            strAudio = "";
                            strSDLife = "--";
                            g_sensor_osd = "";
                            acc_off_time = "";
                            speedUnit = "";
                            recordEnableCh3 = "";
                            strGPSShow_osd = "";
                            str_g_sensor_level = "";
                            strResolution = "";
                            strVideoNorm = "";
                            strErrorMsg = "";
                            strBatteryLevel = "--";
                            strFPS = "";
                            strBitrate = "";
                        }

                        // Brightness is queried for channel indices 0 to 2, stored as Ch1 to Ch3.
                        // The first exception stops the remaining channels, and blank or "--"
                        // answers leave the value empty.
                        for (int i = 0; i < 3; i++) {
                            try {
                                String strVal = WiFiDeviceSetting
                                        .getDeviceBrightness(deviceManagement.getIp(),
                                                i, deviceManagement.getAcc(),
                                                deviceManagement.getPwd());
                                if (strVal != null && !strVal.equals("") && !strVal.equals("--")) {
                                    if (i == 0) {
                                        brightnessCh1 = strVal;
                                    } else if (i == 1) {
                                        brightnessCh2 = strVal;
                                    } else if (i == 2) {
                                        brightnessCh3 = strVal;
                                    }
                                }
                            } catch (Exception err) {
                                break;
                            }
                        }
                        String strCh = "1";
                        // "cam", "uid" and "mac" are matched case-insensitively. CH stays "1"
                        // unless the device reports "cam".
                        Map<String, String> hash = WiFiDeviceSetting.GetInfo_Ary(deviceManagement.getIp(), 80);
                        for (Map.Entry<String, String> mapEntry : hash.entrySet()) {
                            String key = mapEntry.getKey();
                            String value = mapEntry.getValue();
                            Log.i("TAG01", "initData WiFi 003:" + key + "," + value);
                            if (key.equalsIgnoreCase("cam")) {
                                strCh = value;
                            } else if (key.equalsIgnoreCase("uid")) {
                                getWiFi_UID = value;
                            } else if (key.equalsIgnoreCase("mac")) {
                                getWiFi_MAC = value;
                            }
                        }


                        Map_Device_Setting.put("MSG", strErrorMsg);
                        Map_Device_Setting.put("VER", DeviceVersion);
                        // Audio is stored as "Y" only for "1", and as "N" for anything else,
                        // including empty.
                        Map_Device_Setting.put("AUDIO", strAudio.trim().equals("1") ? "Y" : "N");
                        Map_Device_Setting.put("SD_LIFE", strSDLife);
                        Map_Device_Setting.put("MAC", getWiFi_MAC);
                        Map_Device_Setting.put("UID", getWiFi_UID);
                        Map_Device_Setting.put("CH", strCh);

                        // These keys exist only in the non-P2P layout. The enable flags keep three
                        // states: "" stays "" (not reported), "1" becomes "Y", and anything else
                        // becomes "N".
                        if (!Util.isWiFi_P2P) {
                            Map_Device_Setting.put("BATTERY", strBatteryLevel);
                            Map_Device_Setting.put("FPS", strFPS);
                            Map_Device_Setting.put("BITRATE", strBitrate);
                            Map_Device_Setting.put("RESOLUTION", strResolution);
                            Map_Device_Setting.put("VIDEO_NORM", strVideoNorm);
                            Map_Device_Setting.put("GPS_OSD", strGPSShow_osd.trim().equals("") ? "" : strGPSShow_osd.trim().equals("1") ? "Y" : "N");
                            Map_Device_Setting.put("OSD", strOSD.trim().equals("") ? "" : strOSD.trim().equals("1") ? "Y" : "N");
                            Map_Device_Setting.put("SPEED_UNIT", speedUnit);
                            Map_Device_Setting.put("ACC_OFF_TIME", acc_off_time);
                            Map_Device_Setting.put("BRIGHTNESS_CH1", brightnessCh1);
                            Map_Device_Setting.put("BRIGHTNESS_CH2", brightnessCh2);
                            Map_Device_Setting.put("BRIGHTNESS_CH3", brightnessCh3);
                            Map_Device_Setting.put("G_SENSOR_OSD", g_sensor_osd.trim().equals("") ? "" : g_sensor_osd.trim().equals("1") ? "Y" : "N");
                            Map_Device_Setting.put("G_SENSOR_LEVEL", str_g_sensor_level);
                            Map_Device_Setting.put("D_TIMEZONE", device_timezone);
                            Map_Device_Setting.put("RECORD_ENABLE", recordEnableCh3.trim().equals("") ? "" : recordEnableCh3.trim().equals("1") ? "Y" : "N");
                            Map_Device_Setting.put("ADAS", bIs_ADAS ? "Y" : "N");

                        }
                        Map_Device_Setting.put("MDVR_ID", getWiFi_MDVR_ID);
                        // Row indices follow the order of the setting rows built above.
                        int offset = Util.isWiFi_P2P ? 1 : 0;
                        // Rows 1 (message) and 2 (version) sit at the same index in both WiFi
                        // layouts, so they are written without the offset. Reordering the row
                        // arrays above means every index here must move with them.
                        lvViewSETDate.get(1)[1] = strErrorMsg;
                        lvViewSETDate.get(2)[1] = DeviceVersion;
                        if (Util.isWiFi_P2P) {
                            lvViewSETDate.get(offset + 3)[1] = getWiFi_UID;
                            lvViewSETDate.get(offset + 4)[1] = strSDLife;
                            lvViewSETDate.get(offset + 5)[1] = strAudio.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                        } else {
                            lvViewSETDate.get(offset + 3)[1] = Map_Device_Setting.get("FPS");
                            lvViewSETDate.get(offset + 4)[1] = Map_Device_Setting.get("BITRATE");
                            lvViewSETDate.get(offset + 5)[1] = Map_Device_Setting.get("RESOLUTION");
                            lvViewSETDate.get(offset + 6)[1] = Map_Device_Setting.get("VIDEO_NORM");
                            lvViewSETDate.get(offset + 7)[1] = strGPSShow_osd.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                            lvViewSETDate.get(offset + 8)[1] = strOSD.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                            lvViewSETDate.get(offset + 9)[1] = Map_Device_Setting.get("SPEED_UNIT");
                            lvViewSETDate.get(offset + 10)[1] = Map_Device_Setting.get("ACC_OFF_TIME");
                            lvViewSETDate.get(offset + 11)[1] = Map_Device_Setting.get("BRIGHTNESS_CH1");
                            lvViewSETDate.get(offset + 12)[1] = Map_Device_Setting.get("BRIGHTNESS_CH2");
                            lvViewSETDate.get(offset + 13)[1] = Map_Device_Setting.get("BRIGHTNESS_CH3");
                            lvViewSETDate.get(offset + 16)[1] = recordEnableCh3.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                            lvViewSETDate.get(offset + 17)[1] = g_sensor_osd.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                            lvViewSETDate.get(offset + 18)[1] = Map_Device_Setting.get("G_SENSOR_LEVEL");
                            lvViewSETDate.get(offset + 19)[1] = Map_Device_Setting.get("D_TIMEZONE");
                            lvViewSETDate.get(offset + 20)[1] = getWiFi_UID;
                            lvViewSETDate.get(offset + 21)[1] = Map_Device_Setting.get("MDVR_ID");
                            lvViewSETDate.get(offset + 22)[1] = Map_Device_Setting.get("BATTERY");
                            lvViewSETDate.get(offset + 23)[1] = strSDLife;
                            lvViewSETDate.get(offset + 24)[1] = strAudio.trim().equals("1") ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                            Log.d("TAG", "");
                        }


                    }
                }).start();
            }
            // Type 8 replaces the 7 connect rows with 9, using address, stream port, total
            // channels, HTTP port and push. setConnectRows must not exceed the length of Street.
            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                setConnectRows = 9;
                lvViewSETConnectDate = new ArrayList<String[]>();
                String setIPCamConnectTitle[] = {
                        getResources().getString(
                                R.string.set_connect_type),
                        strDeviceType};
                String setIPCamConnectName[] = {
                        getResources().getString(
                                R.string.set_connect_name),
                        deviceManagement.getName()};
                String setIPCamConnectIP[] = {
                        getResources().getString(
                                R.string.device_info_address),
                        deviceManagement.getIp()};
                String setIPCamConnectMAC[] = {
                        getResources().getString(
                                R.string.device_info_stream_port),
                        deviceManagement.getPort()};
                String setIPCamConnectCH[] = {
                        getResources().getString(
                                R.string.set_connect_channels),
                        deviceManagement.getTot_ch()};
                String setIPCamConnectACC[] = {
                        getResources().getString(
                                R.string.set_connect_account),
                        deviceManagement.getAcc()};
                String setIPCamConnectPWD[] = {
                        getResources().getString(
                                R.string.set_connect_password),
                        deviceManagement.getPwd()};
                String setIPCamConnectHttpPort[] = {
                        getResources().getString(
                                R.string.device_info_http_port),
                        deviceManagement.getHPort()};
                String setIPCamConnectPush[] = {
                        getResources().getString(
                                R.string.title_push),
                        deviceManagement.getIsPush()};
                String Street[][] = {setIPCamConnectTitle,
                        setIPCamConnectName, setIPCamConnectIP,
                        setIPCamConnectMAC, setIPCamConnectCH,
                        setIPCamConnectACC, setIPCamConnectPWD,
                        setIPCamConnectHttpPort, setIPCamConnectPush
                };
                for (int i = 0; i < setConnectRows; i++) {
                    lvViewSETConnectDate.add(Street[i]);
                }


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int iType = Integer.valueOf(deviceManagement.getType());
                        JSONObject deviceParams;
                        // Only permission "0" or "1" loads the GMS device settings. Any other
                        // permission leaves the connect rows built above and starts no fetch.
                        if (iType == 8 && (deviceManagement.getPermission().equals("0") || deviceManagement.getPermission().equals("1"))) {
                            try {
                                GetGMS_Datas getGMS_datas = new GetGMS_Datas();
                                String result = getGMS_datas.getDeviceSetting(deviceManagement.getIp(), deviceManagement.getHPort(), deviceManagement.getAcc(), deviceManagement.getPwd(), deviceManagement.getDeviceid());
                                Log.i("TAG01", "DeviceControlActivity initData 011:" + result);
                                if (result != null && !result.equals("")) {
                                    deviceParams = new JSONObject(result);
                                    // Both maps are replaced outright on every successful fetch
                                    // and filled with identical values. Map_Save_Device_Setting
                                    // therefore holds the values as loaded, apart from later edits
                                    // to Map_Device_Setting.
                                    Map_Device_Setting = new HashMap<String, String>();
                                    Map_Save_Device_Setting = new HashMap<String, String>();
                                    try {
                                        // JSONObject.getString throws when the key is absent, and
                                        // returns the text "null" for a JSON null. Each key has
                                        // its own try so a missing key is skipped without losing
                                        // the rest, and the "null" check keeps JSON nulls out of
                                        // both maps.
                                        if (!deviceParams.getString("g_sensor_en").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("g_sensor_en", deviceParams.getString("g_sensor_en"));
                                            Map_Save_Device_Setting.put("g_sensor_en", deviceParams.getString("g_sensor_en"));
                                        }
                                    } catch (Exception err) {

                                    }

                                    try {
                                        if (!deviceParams.getString("g_sensor_x").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("g_sensor_x", deviceParams.getString("g_sensor_x"));
                                            Map_Save_Device_Setting.put("g_sensor_x", deviceParams.getString("g_sensor_x"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("g_sensor_y").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("g_sensor_y", deviceParams.getString("g_sensor_y"));
                                            Map_Save_Device_Setting.put("g_sensor_y", deviceParams.getString("g_sensor_y"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("g_sensor_z").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("g_sensor_z", deviceParams.getString("g_sensor_z"));
                                            Map_Save_Device_Setting.put("g_sensor_z", deviceParams.getString("g_sensor_z"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("preosd_pl_en").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("preosd_pl_en", deviceParams.getString("preosd_pl_en"));
                                            Map_Save_Device_Setting.put("preosd_pl_en", deviceParams.getString("preosd_pl_en"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("preosd_plate").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("preosd_plate", deviceParams.getString("preosd_plate"));
                                            Map_Save_Device_Setting.put("preosd_plate", deviceParams.getString("preosd_plate"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("sys_tz").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("sys_tz", deviceParams.getString("sys_tz"));
                                            Map_Save_Device_Setting.put("sys_tz", deviceParams.getString("sys_tz"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("sys_accoffsec").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("sys_accoffsec", deviceParams.getString("sys_accoffsec"));
                                            Map_Save_Device_Setting.put("sys_accoffsec", deviceParams.getString("sys_accoffsec"));
                                        }
                                    } catch (Exception err) {
                                    }
                                    try {
                                        if (!deviceParams.getString("net_hbsec").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("net_hbsec", deviceParams.getString("net_hbsec"));
                                            Map_Save_Device_Setting.put("net_hbsec", deviceParams.getString("net_hbsec"));
                                        }
                                    } catch (Exception err) {
                                    }
                                    try {
                                        if (!deviceParams.getString("net_server").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("net_server", deviceParams.getString("net_server"));
                                            Map_Save_Device_Setting.put("net_server", deviceParams.getString("net_server"));
                                        }
                                    } catch (Exception err) {
                                    }
                                    try {
                                        if (!deviceParams.getString("cam_rec").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("cam_rec", deviceParams.getString("cam_rec"));
                                            Map_Save_Device_Setting.put("cam_rec", deviceParams.getString("cam_rec"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("cam_mirror").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("cam_mirror", deviceParams.getString("cam_mirror"));
                                            Map_Save_Device_Setting.put("cam_mirror", deviceParams.getString("cam_mirror"));
                                        }
                                    } catch (Exception err) {

                                    }

                                    try {
                                        if (!deviceParams.getString("enc_sres").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("enc_sres", deviceParams.getString("enc_sres"));
                                            Map_Save_Device_Setting.put("enc_sres", deviceParams.getString("enc_sres"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("enc_sfps").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("enc_sfps", deviceParams.getString("enc_sfps"));
                                            Map_Save_Device_Setting.put("enc_sfps", deviceParams.getString("enc_sfps"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("enc_sbit").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("enc_sbit", deviceParams.getString("enc_sbit"));
                                            Map_Save_Device_Setting.put("enc_sbit", deviceParams.getString("enc_sbit"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    try {
                                        if (!deviceParams.getString("enc_reca").equalsIgnoreCase("null")) {
                                            Map_Device_Setting.put("enc_reca", deviceParams.getString("enc_reca"));
                                            Map_Save_Device_Setting.put("enc_reca", deviceParams.getString("enc_reca"));
                                        }
                                    } catch (Exception err) {

                                    }
                                    // sys_tempul drops its last character, so "80C" becomes "80".
                                    // An empty string falls back to "80". A value of one character
                                    // becomes "".
                                    try {
                                        if (!deviceParams.getString("sys_tempul").equalsIgnoreCase("null")) {
                                            String tempul = deviceParams.getString("sys_tempul");
                                            if (!tempul.equals("")) {
                                                tempul = tempul.substring(0, tempul.length() - 1);
                                            } else {
                                                tempul = "80";
                                            }
                                            Map_Device_Setting.put("sys_tempul", tempul);
                                            Map_Save_Device_Setting.put("sys_tempul", tempul);
                                        }
                                    } catch (Exception err) {

                                    }
                                }
                            } catch (Exception err) {
                                Log.e("TAG01", "DeviceControlActivity initData error 199:" + err.getMessage());
                            }
                            // strEr becomes "Loading..." exactly when Map_Device_Setting has at
                            // least one key. The key itself is never read, so this loop is only a
                            // non-empty test.
                            String strEr = "";
                            for (String key : Map_Device_Setting.keySet()) {
                                if (strEr.equals("")) {
                                    strEr = "Loading...";
                                }
                            }
                            if (!strEr.equals("")) {
                                // The settings rows are swapped for a fresh two-row list, and only
                                // then is message 90 posted. This swap happens after the adapter
                                // was built further down with whatever list was current at that
                                // time. Handler_server must already be assigned before this thread
                                // reaches the send.
                                lvViewSETDate = new ArrayList<String[]>();
                                String setConnectTitle[] = {
                                        getResources().getString(
                                                R.string.set_connect_title),
                                        ""};


                                String setVehicleTitle[] = {
                                        getResources().getString(
                                                R.string.set_connect_vehicle_title),
                                        ""};
                                String arraySet[][] = {setConnectTitle, setVehicleTitle};

                                for (int i = 0; i < arraySet.length; i++) {
                                    lvViewSETDate.add(arraySet[i]);
                                }
                                Message msgMsg = new Message();
                                msgMsg.what = 90;
                                Handler_server.sendMessage(msgMsg);
                            }
                        }
                    }
                }).start();
            }

            // Types 10 and 2, and type 6 only when P2P, use P2P detection. Non-P2P type 6 uses the
            // IP probe in the next branch.
            if (Integer.valueOf(deviceManagement.getType()) == 10 || (Integer.valueOf(deviceManagement.getType()) == 6 && deviceManagement.getIs_P2P().equalsIgnoreCase("Y")) || Integer.valueOf(deviceManagement.getType()) == 2) {
                // Detection runs only while isT06 is still false from any earlier instance.
                if (!isT06) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String strUID = deviceManagement.getUid();
                                String strIsT06 = "", strIsT06b = "";
                                // Only P2P devices are probed here. A non-P2P device of these
                                // types leaves strIsT06 as "", which clears both flags below.
                                if (bIsP2P.equalsIgnoreCase("Y")) {
                                    fuho_p2p_fleetSrv p2p_fleetSrv = new fuho_p2p_fleetSrv("p2p.vendor.example", "24680", "guest", "guest", deviceManagement.getAcc(), deviceManagement.getPwd());

                                    int tryCount = 0;
                                    // The probe is tried at most 3 times and stops at the first
                                    // non-empty T06 result. Index 0 of the returned array is the
                                    // T06 flag and index 1 the T06b flag.
                                    while (tryCount < 3 && (strIsT06 == null || strIsT06.equals(""))) {
                                        String[] aryIsT06 = isDeviceT06Type_P2P_ary(p2p_fleetSrv, strUID);
                                        strIsT06 = aryIsT06[0];
                                        strIsT06b = aryIsT06[1];
                                        tryCount++;
                                        Log.d("TAG01", "p2p strIsT06 = " + strIsT06 + "  tryCount =" + tryCount);
                                    }
                                }
                                Log.d("TAG01", "p2p deviceManagement.setIsT06() = " + strIsT06);
                                // If the probe left strIsT06 null, this throws into the silent
                                // catch, and both static flags keep their previous values.
                                if (strIsT06.equals("Y")) {
                                    isT06 = true;
                                    if (strIsT06b.equals("Y")) {
                                        isT06b = true;
                                    } else {
                                        isT06b = false;
                                    }

                                } else {
                                    isT06 = false;
                                    isT06b = false;
                                }
                                // Without T06b, only the side door visibility changes, and it is
                                // called directly from this worker thread. With T06b, the control
                                // buttons are rebuilt on the UI thread instead.
                                if (!isT06b) {
                                    doorControlView.setSide_IsVisible(isT06);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setControlBtnInit();
                                        }
                                    });
                                }
                            } catch (Exception err) {
                            }
                        }

                    }).start();
                }
            } else if (Integer.valueOf(deviceManagement.getType()) == 6) {
                if (!isT06) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String ip = deviceManagement.getIp(),
                                        port = deviceManagement.getPort();
                                String[] tryConnect = null;
                                int tryCount = 0;
                                // The IP probe is retried up to 3 times until it returns an array.
                                // A null after 3 tries leaves both flags false, because they are
                                // cleared right below before the result is read.
                                while (tryCount < 3 && tryConnect == null) {
                                    tryConnect = isT06IP_Device(ip, port, deviceManagement.getAcc(), deviceManagement.getPwd());
                                    tryCount++;
                                }

                                isT06b = false;
                                isT06 = false;
                                // Index 0 of the probe result is the T06 flag and index 3 the T06b
                                // flag. Both T06 cases rebuild the control buttons on the UI
                                // thread, but only plain T06 also sets the side door visibility.
                                if (tryConnect != null && tryConnect[0].equals("Y")) {

                                    isT06 = true;
                                    if (tryConnect[3].equals("Y")) {
                                        isT06b = true;
                                    } else {
                                        doorControlView.setSide_IsVisible(isT06);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setControlBtnInit();
                                        }
                                    });

                                }
                            } catch (Exception err) {
                            }
                        }
                    }).start();
                }
            }


            // A missing GUEST_LOGIN extra gives null here, which throws into the outer catch and
            // leaves both lists without adapters.
            String strGuestLogin = getIntent().getStringExtra("GUEST_LOGIN");
            Log.i("TAG", "DeviceControlActivity initData 001:" + strGuestLogin);
            if (strGuestLogin.equalsIgnoreCase("Y")) {
                bGuest_Login = true;
            } else {
                bGuest_Login = false;
            }

            // Only the settings adapter is attached to the list here. mbaSETConnect is built from
            // the connect rows but not attached.
            mbaSET = new MyBaseAdapterSET(DeviceControlActivity.this,
                    lvViewSETDate, params);
            lvViewSET.setAdapter(mbaSET);
            lvViewSET.setDividerHeight(0);
            mbaSETConnect = new MyBaseAdapterSET(DeviceControlActivity.this,
                    lvViewSETConnectDate, true);
            lvViewSET.setOnItemClickListener(onItemClickListener);

            // getIO_BtnName must return at least 4 names. Each IO row is {name, "N", "N"}.
            String[] io_btn_name = getIO_BtnName();

            lvViewIOControlDate = new ArrayList<String[]>();
            lvViewIOControlDate.add(new String[]{io_btn_name[0], "N", "N"});

            lvViewIOControlDate.add(new String[]{io_btn_name[1], "N", "N"});
            lvViewIOControlDate.add(new String[]{io_btn_name[2], "N", "N"});
            lvViewIOControlDate.add(new String[]{io_btn_name[3], "N", "N"});

            mbaIOControl = new MyBaseAdapterIO(DeviceControlActivity.this,
                    lvViewIOControlDate);
            lvViewIO.setAdapter(mbaIOControl);
        } catch (Exception err) {
            Log.e("TAG01", "DeviceControlActivity initData initData err:" + err.getMessage());
        }
    }

}
