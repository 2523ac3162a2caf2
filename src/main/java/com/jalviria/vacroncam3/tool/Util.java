package com.jalviria.vacroncam3.tool;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.SettingsInfo;
import com.jalviria.vacroncam3.tool.FCM.Alarm_Popup;
import com.jalviria.vacroncam3.tool.FCM.DBService;
import com.jalviria.vacroncam3.tool.FCM.uploadDeviceListDataThread;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.tool.version.versionCheckThread;
import com.jalviria.vacroncam3.tool.wifihotspotutils.ClientScanResult;
import com.jalviria.vacroncam3.ui.event.EventData;
import com.jalviria.vacroncam3.ui.login.LoginActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so each field below is a single copy per process shared by all threads
 * and screens, and many methods block on network or disk, so callers choose the thread.
 */
public class Util {

    public static final String APP_NAME = "CamvistaLink";
    public static final String APP_NAME_Image = "Camvista";

    /**
     * Screen tags kept in CurrentActivityType and compared by string equality, so the exact text
     * matters, including the leading underscore that some values carry.
     */
    public static final String ACTIVITY_TYPE_SING_UP = "SING_UP";
    public static final String ACTIVITY_TYPE_FORGOT_PWD = "FORGOT_PWD";
    public static final String ACTIVITY_TYPE_INPUT_S_ACCOUNT = "INPUT_S_ACCOUNT";
    public static final String ACTIVITY_TYPE_LOGIN = "LOGIN";
    public static final String ACTIVITY_TYPE_TABBED = "TABBED";
    public static final String ACTIVITY_TYPE_D_ADD = "D_ADD";
    public static final String ACTIVITY_TYPE_D_CONTROL = "D_CONTROL";
    public static final String ACTIVITY_TYPE_D_INFO = "D_INFO";
    public static final String ACTIVITY_TYPE_D_INFO_P2P = "D_INFO_P2P";
    public static final String ACTIVITY_TYPE_SD_CARD = "SD_CARD";

    public static final String ACTIVITY_TYPE_PB_HOUR_LIST = "PB_HOUR_LIST";
    public static final String ACTIVITY_TYPE_PB_QUERY = "PB_QUERY";
    public static final String ACTIVITY_TYPE_PB_VIDEO = "_PB_VIDEO";
    public static final String ACTIVITY_TYPE_UPD_GROUP = "UPD_GROUP";
    public static final String ACTIVITY_TYPE_S_ADD = "S_ADD";
    public static final String ACTIVITY_TYPE_S_SELECT = "S_SELECT";
    /**
     * Unlike its neighbours this value ends with a space, so any equality test against it must
     * include that space.
     */
    public static final String ACTIVITY_TYPE_S_ACCOUNT = "S_ACCOUNT ";
    public static final String ACTIVITY_TYPE_EVENT = "EVENT";
    public static final String ACTIVITY_TYPE_CAPTURE = "CAPTURE";

    public static final String ACTIVITY_TYPE_ALARM = "_ALARM";
    public static final String ACTIVITY_TYPE_GPS = "GPS";

    public static final String ACTIVITY_TYPE_GOOGLE = "GOOGLE";
    public static final String ACTIVITY_TYPE_GL_SING_UP = "GL_SING_UP";

    public static final String SERVER_URL = "https://cloud.vendor.example/cloudWeb/cloudAPIsAction.do";

    /**
     * Permission request codes; the four values 101, 102, 2 and 3 differ, so a permission result
     * can be told apart by the code it returns with.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 101;
    public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 102;

    public static final int REQUEST_CAMERA = 2;
    public static final int REQUEST_RECORD_AUDIO = 3;

    public static final String fuho_P2P_Server_IP_IPCam = "ipcam.relay.example";
    public static final String fuho_P2P_Server_IP_NEW = "p2p.relay.example";

    public static final String fuho_P2P_Port = "24680";
    public static final String fuho_P2P_Server_User = "guest";
    public static final String fuho_P2P_Server_Passwd = "<P2P_SERVER_PASSWORD>";


    /**
     * Bounded hand-off between producer and consumer threads with room for ten byte buffers; put
     * blocks and offer fails once ten wait unconsumed.
     */
    public static ArrayBlockingQueue<byte[]> Camera_Encode_Queue = new ArrayBlockingQueue<byte[]>(10);
    /**
     * The same hand-off pattern but with room for only three buffers, so a slow consumer makes the
     * producer wait or drop almost at once.
     */
    public static ArrayBlockingQueue<byte[]> YUVQueue = new ArrayBlockingQueue(3);

    /**
     * Both layout flags start false and stay false until some caller sets them; nothing in this
     * class changes them.
     */
    public static boolean support_COLOR_FormatYUV420SemiPlanar = false;
    public static boolean support_COLOR_FormatYUV420Planar = false;


    public static int TEST_COUNT = 0;
    public static boolean isShowLog = false;
    /**
     * A single line-feed byte held as an array, so it can be written or searched for as a byte
     * sequence.
     */
    public static final byte[] VCP_SPLIT_CHAR = {0xa};
    public static final String VCP_TAG = "VCP";

    public static int VGA_W = 640;
    /**
     * Stream presets: the relay path runs 10 fps at 262144 bit/s and direct P2P 15 fps at 1048576
     * bit/s, four times the relay bitrate.
     */
    public static final int RELAY_STREAM_FPS = 10;
    public static final int RELAY_VIDEO_BITRATE = 262144;
    public static final int P2P_STREAM_FPS = 15;
    public static final int P2P_VIDEO_BITRATE = 1048576;

    /**
     * Sequence number written into bytes 8–11 of each packet from InitRequestXM_KeepAlive and
     * increased after each use; it is not synchronized, so two threads building packets at once
     * can share a number.
     */
    private static int TransactionNo = 0;

    /**
     * Starts on the login tag and is overwritten as screens change.
     */
    public static String CurrentActivityType = Util.ACTIVITY_TYPE_LOGIN;
    /**
     * A static reference keeps the Activity reachable until the field is overwritten or cleared,
     * so replace it when that screen goes away.
     */
    public static Activity CurrentActivity = null;
    public static boolean IsShowBackForALIST = false;
    /**
     * Basic-auth token for the default account pair, computed once at class load;
     * GetInfo_DeviceType, getDeviceInfo and GetInfo_DeviceType2 use it in place of caller-supplied
     * credentials.
     */
    public static String AdminBase64DecodedStr = new String(Base64.encode("admin:admin".getBytes(), Base64.NO_WRAP));
    /**
     * Starts at -1 before any time has been stored.
     */
    public static long AppToBackgroudTime = -1;

    public static final String SHARE_PREFERENCE_GROUP_NAME = "group_list_sp";

    private static final String SPF_GROUP_LIST = "group_list_";
    private static final String SPF_DEVICE_LIST = "device_list_";

    /**
     * Preference keys are built by suffixing an identifier: getSPF_GROUP_LIST("ab12") gives
     * "group_list_ab12", the upload flag key is "group_list_ab12_upload_flag", and the device list
     * key is "device_list_ab12"; getSPF_Group_Data and getSPF_Group_Upload_Flag read the first
     * two.
     */
    public static String getSPF_GROUP_LIST(String md5){return SPF_GROUP_LIST + md5;}
    public static String getSPF_GROUP_LIST_Upload_Flag(String md5){return SPF_GROUP_LIST + md5 +"_upload_flag";}
    public static String getSPF_Device_List(String md5){return SPF_DEVICE_LIST + md5;}

    /**
     * Paths that start with a slash are appended to an absolute root, as deleteDownloadTmpFile and
     * getMP4_FilePath do; SNAPSHOTS_PATH2 has no leading slash and strSaveImageFilePath1 has a
     * trailing one, so each constant needs its own joining rule.
     */
    public static final String strDownloadFilePathVideo = "/CamvistaLink/video";
    public static final String strUpdateFilePath = "/CamvistaLink/UpdateFile";

    public static final String SNAPSHOTS_PATH = "/CamvistaLink/snapshots";
    public static final String SNAPSHOTS_PATH2 = "CamvistaLink/videos";
    public static final String strSaveImageFilePath1 = "/Camvista/videoimage/";

    public static final String ServerVersionFileName = "ServerVersionNum";
    public static final String VERSION_TYPE = "NVAA";
    public static final int BigStreamLimit = 485;

    /**
     * strEventSPLIT is the separator processGMS_Event_ListTransToAry writes between event fields
     * and processGMS_Event_List splits on, there as the literal "@;@".
     */
    public static final String strEventSPLIT = "@;@";
    public static final String strGroupListSplit = "@!@";

    public static final String REPAIR_ADD = "Repair_";
    public static final String Other_ID = "9999";
    public static final int QUeue_Count = 3;

    public static final String FLEET_SERVER_IP = "fleet.vendor.example";
    public static final String FLEET_SERVER_PORT = "13579";

    public static final String DefaultAcc = "admin";
    public static final String DefaultPwd = "admin";
    public static final String DefaultCH_DK = "16";
    public static final String DefaultPort_DK = "80";
    public static final int WIFI_PORT = 80;

    public static final int WiFi_PORT = 80;
    public static String WiFi_ACC = "admin";
    public static String WiFi_PWD = "admin";
    public static String WiFi_UID = "";
    public static String WiFi_MAC = "";
    public static boolean isWiFi_P2P = false;

    /**
     * Channel count kept as text with a default of four; callers must parse it before doing
     * arithmetic.
     */
    public static String WiFi_TOTAL_CH = "4";

    public static final int WIFI_D_TYPE_UNKNOWN = 0;
    public static final int WIFI_D_TYPE_E68 = 1;
    public static final int WIFI_D_TYPE_E65 = 2;
    public static final int WIFI_D_TYPE_E65A = 3;
    public static final int WIFI_D_TYPE_E58A = 4;
    /**
     * Starts at -1, outside the WIFI_D_TYPE_ codes 0 to 4, so an unset value can be told apart
     * from WIFI_D_TYPE_UNKNOWN.
     */
    public static int WIFI_DEVICE_TYPE = -1;
    public static String WiFi_MDVR_ID = "--";

    public static String WiFi_E68_FW_NAME = "firmware.bs030.pack";
    public static String WiFi_E65_FW_NAME = "firmware.e65.pack";
    public static String WiFi_FW_NAME = "";
    public static String FW_NAME_1 = "firmware.";
    public static String FW_NAME_2 = ".pack";

    public static KeyguardManager.KeyguardLock keyguardLock = null;
    /**
     * Plain HashMap and ArrayList shared process-wide; access from several threads needs outside
     * coordination.
     */
    public static HashMap<String, Object> hShareAccountList = new HashMap<String, Object>();

    public static ArrayList<HashMap<String, String>> global_spf_group_data = new ArrayList<HashMap<String, String>>();

    public static final int SETTING_SHOW_UID = 54;
    public static final int SETTING_SHOW_MAC = 55;

    public static final String GMS_Device_Setting_cam_rec = "MDVR Record";
    public static final String GMS_Device_Setting_sub_res = "Sub Stream";
    public static final String GMS_Device_Setting_sub_bit = "Sub Bit";
    public static final String GMS_Device_Setting_gsensor = "G Sensor";
    public static final String GMS_Device_Setting_hb_sec = "Heart Beat Interval";
    public static final String GMS_Device_Setting_flip = "Flip";
    public static final String GMS_Device_Setting_mirror = "Mirror";
    public static final String GMS_Device_Setting_tz = "Time Zone";
    public static final String GMS_Device_Setting_acc_off_rec = "ACC Off record";
    public static final String GMS_Device_Setting_audio_enc = "Audio Setting";
    public static final String GMS_Device_Setting_server_port = "Server:Port";
    public static final String GMS_Device_Setting_sub_fps = "Sub FPS";
    public static final String GMS_Device_Setting_Temperature = "Temperature";
    public static final String GMS_Device_Setting_preosd = "Preosd Plate";

    public static ArrayList<HashMap<String, String>> aryGroupDeviceListAll = new ArrayList<HashMap<String, String>>();
    /**
     * Starts true so the first reader of aryGroupDeviceListAll knows it has to load the list.
     */
    public static boolean bGroupDeviceListAll_Reload = true;


    public static ArrayList<HashMap<String, String>> ary_GMS_Event_List_Today = new ArrayList<HashMap<String, String>>();

    public static ArrayList<HashMap<String, String>> GMS_List_for_Event = new ArrayList<HashMap<String, String>>();
    /**
     * Array of ten slots whose elements are null until a list is assigned, so readers must check a
     * slot before use.
     */
    public static ArrayList<EventData>[] ary_GMS_Event_List_ALL = new ArrayList[10];
    public static ArrayList<ListViewData> ALL_listviewData = new ArrayList<ListViewData>();
    public static ArrayList<String> ALL_DName = new ArrayList<String>();

    /**
     * Replaces the whole content of the named file in the app's private files directory, since
     * MODE_PRIVATE truncates, using the platform default charset; any failure is only printed.
     * ReadStringFromFile reads such a file back but keeps at most 50 characters.
     */
    public static void WriteStringToFile(String fileName, String data, Context context) {
        try {
            FileOutputStream openFileOutput = null;
            OutputStreamWriter aWrite = null;
            openFileOutput = context.openFileOutput(fileName, context.MODE_PRIVATE);
            aWrite = new OutputStreamWriter(openFileOutput);
            aWrite.write(data);
            aWrite.flush();
            aWrite.close();
            openFileOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares two dotted version strings by folding each into one integer and returns "Y" or "N";
     * nVerStr is the app version and nSerStr the server version, as the log line shows.
     */
    public static String versionCompare(String nVerStr, String nSerStr) {

        int nVer = 0;
        int nSer = 0;

        // Splits on literal dots; text without a dot yields one part, and parts beyond the third
        // are ignored.
        String[] strSer = nSerStr.split("\\.");
        String[] strVer = nVerStr.split("\\.");


        if (strSer.length >= 3) {
            int tmp1;
            int tmp2;
            // Each part becomes a digit pair of weight, major × 10000 + minor × 100 + patch, so
            // "2.10.3" gives 21003. Parts of 100 or more spill into the next slot, and a part that
            // is not an integer, including an empty one, throws NumberFormatException out of the
            // method.
            tmp1 = Integer.parseInt(strSer[0].trim().length() == 1 ? "0" + strSer[0].trim() : strSer[0].trim()) * 10000;
            tmp2 = Integer.parseInt(strSer[1].trim().length() == 1 ? "0" + strSer[1].trim() : strSer[1].trim()) * 100;
            nSer = (tmp1 + tmp2) + Integer.parseInt(strSer[2].trim().length() == 1 ? "0" + strSer[2].trim() : strSer[2].trim());

        } else if (strSer.length == 2) {
            int tmp1;
            int tmp2;
            tmp1 = Integer.parseInt(strSer[0].trim().length() == 1 ? "0" + strSer[0].trim() : strSer[0].trim()) * 10000;
            tmp2 = Integer.parseInt(strSer[1].trim().length() == 1 ? "0" + strSer[1].trim() : strSer[1].trim()) * 100;
            nSer = tmp1 + tmp2;
        } else if (strSer.length == 1) {
            nSer = Integer.parseInt(strSer[0].trim().length() == 1 ? "0" + strSer[0].trim() : strSer[0].trim()) * 10000;
        }


        if (strVer.length >= 3) {
            int tmp1;
            int tmp2;
            tmp1 = Integer.parseInt(strVer[0].trim().length() == 1 ? "0" + strVer[0].trim() : strVer[0].trim()) * 10000;
            tmp2 = Integer.parseInt(strVer[1].trim().length() == 1 ? "0" + strVer[1].trim() : strVer[1].trim()) * 100;
            nVer = (tmp1 + tmp2) + Integer.parseInt(strVer[2].trim().length() == 1 ? "0" + strVer[2].trim() : strVer[2].trim());
        } else if (strVer.length == 2) {
            int tmp1;
            int tmp2;
            tmp1 = Integer.parseInt(strVer[0].trim().length() == 1 ? "0" + strVer[0].trim() : strVer[0].trim()) * 10000;
            tmp2 = Integer.parseInt(strVer[1].trim().length() == 1 ? "0" + strVer[1].trim() : strVer[1].trim()) * 100;
            nVer = (tmp1 + tmp2);
        } else if (strVer.length == 1) {
            nVer = Integer.parseInt(strVer[0].trim().length() == 1 ? "0" + strVer[0].trim() : strVer[0].trim()) * 10000;
        }

        Log.i("TAG", "iAppVersion:" + nVer + ",iServerVersion:" + nSer);
        // "N" only when the app is strictly older: app "1.2.3" (10203) against server "1.3"
        // (10300) gives "N", while equal or newer versions give "Y".
        return nVer < nSer ? "N" : "Y";
    }

    /**
     * Asks a device for its information by POSTing the word DeviceInfo to /vb.htm with a Basic
     * token built from _acc and _pwd.
     */
    public static String GetDeviceInfo_VB(String _id, String _port, String _acc, String _pwd) {
        try {
            String un = _acc;
            String pw = _pwd;

            String Base64Str = un + ":" + pw;
            // Base64 of "acc:pwd" without line wrapping, the form vacronCamHttpAction puts after
            // "Basic " in the Authorization header.
            String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));
            String url = "http://" + _id + ":" + _port + "/vb.htm";
            String sendBuffer = "DeviceInfo";

            String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
            Log.i("TAG", "info:" + ResData);
            // Any reply containing OK counts as success; a failed request comes back from
            // vacronCamHttpAction as "", which has no OK and so also ends as "".
            if (ResData.indexOf("OK") >= 0) {
                return ResData;
            } else {
                return "";
            }

        } catch (Exception Excptn) {
            Log.i("TAG", "GetInfo_DeviceTyp err:");
        }
        return "";
    }

    /**
     * Posts an empty body to /DeviceInfo and keeps the reply only if it contains "model=", the key
     * GetInfo_Ary also parses.
     */
    public static String GetDeviceInfo(String _id, String _port, String _acc, String _pwd) {

        try {

            String un = _acc;
            String pw = _pwd;

            String Base64Str = un + ":" + pw;
            String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));
            String url = "http://" + _id + ":" + _port + "/DeviceInfo";
            String sendBuffer = "";

            String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
            Log.i("TAG", "info:" + ResData);
            if (ResData.indexOf("model=") >= 0) {

                return ResData;

            } else {
                return "";
            }

        } catch (Exception Excptn) {
            Log.i("TAG", "GetInfo_DeviceTyp err:");
        }

        return "";
    }

    /**
     * Returns any non-empty body from channel.cgi; unlike the two methods above there is no
     * content check, so an unexpected page is passed on as is.
     */
    public static String GeDevicAllCH(String _id, String _port, String _acc, String _pwd) {

        try {
            String un = _acc;
            String pw = _pwd;

            String Base64Str = un + ":" + pw;
            String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));
            String url = "http://" + _id + ":"+_port+"/channel.cgi";
            String sendBuffer = "";

            String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
            Log.i("TAG", "info:" + ResData);
            if (!ResData.equals("")) {

                return ResData;

            } else {
                return "";
            }

        } catch (Exception Excptn) {
            Log.i("TAG", "GetInfo_DeviceTyp err:");
        }

        return "";
    }



    /**
     * Shortcut to the four-argument form with POST as the method.
     */
    public static String vacronCamHttpAction(String _url, String _b64, String _sendBuffer) {
        return vacronCamHttpAction(_url, _b64, _sendBuffer, "POST");
    }

    /**
     * Sends _sendBuffer as the request body and returns the reply text, or "" on non-200 status or
     * on failure; exceptions are swallowed without logging.
     */
    public static String vacronCamHttpAction(String _url, String _b64, String _sendBuffer, String _method) {
        String url = _url;
        StringBuffer response = new StringBuffer();
        DataOutputStream wr = null;
        HttpURLConnection con = null;
        BufferedReader in = null;
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod(_method);
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setRequestProperty("Authorization", "Basic " + _b64);

            // Only the connect phase is bounded, at 5 s; reading the reply waits as long as the
            // socket allows, so callers needing a reply deadline use the int-timeout overload.
            con.setConnectTimeout(5000);

            // Output is enabled for every method, so the body, even an empty one, is written
            // before the response code is read.
            con.setDoOutput(true);
            wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(_sendBuffer);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            Log.i("TAG02", "vacronCamHttpAction 001: " + url);
            Log.i("TAG02", "vacronCamHttpAction 002: " + _sendBuffer);
            Log.i("TAG02", "Response Code : " + responseCode);
            // Only status 200 yields a body; any other status returns "", the same as a network
            // failure, so callers cannot tell the two apart.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine = null;
                response = new StringBuffer();
                // Lines are appended with their terminators dropped, so a two-line reply "OK
                // RelayNo" then "OK RelayAct" arrives as "OK RelayNoOK RelayAct"; getT06IO and
                // setT06IO match that joined form.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
            }


        } catch (Exception Excptn) {
        } finally {
            // Both streams are closed again here in case an exception skipped the earlier close
            // calls; errors while closing are ignored.
            try {
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }

            } catch (Exception Excptn) {

            }
        }

        // If reading fails midway, the lines already appended are still returned, so a truncated
        // reply looks like a normal one.
        return response.toString();
    }

    /**
     * Same exchange as the method-string overload but always POST, with _timeout in milliseconds
     * applied to both connecting and each read; failures print a stack trace and return what was
     * gathered.
     */
    public static String vacronCamHttpAction(String _url, String _b64, String _sendBuffer, int _timeout) {
        String url = _url;
        StringBuffer response = new StringBuffer();
        DataOutputStream wr = null;
        HttpURLConnection con = null;
        BufferedReader in = null;
        try {
            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            con.setRequestProperty("Authorization", "Basic " + _b64);

            con.setConnectTimeout(_timeout);
            con.setReadTimeout(_timeout);

            con.setDoOutput(true);
            wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(_sendBuffer);
            wr.flush();
            wr.close();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine = null;
                response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
            }

        } catch (Exception Excptn) {
            Excptn.printStackTrace();
        } finally {
            try {
                if (wr != null) {
                    wr.close();
                    wr = null;
                }
                if (in != null) {
                    in.close();
                    in = null;
                }

            } catch (Exception Excptn) {

            }
        }
        return response.toString();
    }

    /**
     * Parses pairs of hex digits and stores them in reverse order: "0A0B0C0D" gives {0x0D, 0x0C,
     * 0x0B, 0x0A}. An odd last digit is ignored because the length is halved with integer
     * division, and a non-hex character makes Character.digit return -1 without raising an
     * exception.
     */
    public static byte[] hexToBytes2(String str) {
        char[] chars = str.toCharArray();
        int arrLen = chars.length / 2;
        byte[] bytes = new byte[arrLen];
        for (int i = 0; i < bytes.length; i++) {
            int val = Character.digit(chars[i * 2], 16) << 4;
            val = val | Character.digit(chars[i * 2 + 1], 16);
            // Moves 128–255 into the signed byte range; the byte cast below keeps the same low
            // eight bits either way.
            if (val > 127) {
                val = val - 256;

            }


            // Writing from the end turns most-significant-first hex text into the little-endian
            // layout that toInt2 and byteAryToDate read.
            bytes[arrLen - 1 - i] = (byte) (val);

        }
        return bytes;
    }

    /**
     * Fills inputBuffer from is until the buffer is full, the stream ends or the deadline passes,
     * and returns the byte count or -1.
     */
    public static int readInputDataWithTimeout(InputStream is, byte[] inputBuffer, int timeout) {
        long endTime = System.currentTimeMillis() + timeout;
        int i = 0;
        int timeoutCount = 0;
        try {
            while (System.currentTimeMillis() < endTime && i < inputBuffer.length) {

                // Reads only what available() reports, so read never blocks; when nothing is
                // buffered it reads zero bytes and the loop polls again straight away until the
                // deadline.
                int length = is.read(inputBuffer, i, Math.min(is.available(), inputBuffer.length - i));
                // -1 means end of stream: stop and return what has been gathered.
                if (length == -1) break;
                i += length;
                // data has arrived: extend the deadline up to three times
                if (i > 0 && System.currentTimeMillis() >= endTime && timeoutCount < 3) {
                    // Each extension adds one second and happens at most three times, so a 2000 ms
                    // call that keeps receiving can last about 5000 ms. Since the loop condition
                    // tests the deadline first, an extension only happens when time ran out during
                    // this very iteration.
                    endTime += 1000;
                    timeoutCount++;
                }
            }
        } catch (Exception Excptn) {
            Excptn.printStackTrace();
            Log.e("TAG", Excptn.getMessage());
            return -1;
        }

        // -1 covers both no data and an exception; otherwise the count, which equals
        // inputBuffer.length when the buffer filled.
        return (i == 0) ? -1 : i;
    }

    /**
     * Reads bytes 0 to 3 as a little-endian int: {0x01, 0x02, 0x00, 0x00} gives 0x0201, which is
     * 513. Fewer than four bytes throws ArrayIndexOutOfBoundsException.
     */
    public static int toInt2(byte[] bytes) {
        int result = 0;
        for (int i = 3; i >= 0; i--) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * True only when an active network exists and reports both connected and available; this
     * checks link state, not whether any server can be reached.
     */
    public static boolean haveInternet(Context ctx) {

        NetworkInfo info = (NetworkInfo) ((ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();

        return info != null && info.isConnected() && info.isAvailable();

    }


    /**
     * Upper-case hex, two characters per byte, high nibble first: {0x0A, (byte) 0xFF} gives
     * "0AFF". Masking with 0xFF stops negative bytes from indexing below zero.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Little-endian inverse of toInt2: each pass stores the current top byte at index i, from 3
     * down to 0, then shifts left, so 1006 (0x000003EE) becomes {0xEE, 0x03, 0x00, 0x00}.
     */
    public static byte[] toByteArray2(int v) {
        byte[] writeBuffer = new byte[4];
        for (int i = 3; i >= 0; i--) {
            writeBuffer[i] = Integer.valueOf(v >>> 24).byteValue();
            v <<= 8;
        }

        return writeBuffer;
    }


    /**
     * Builds a fixed 500-byte packet, a 20-byte header followed by a JSON body from offset 20.
     * _UID is hex text, with or without a 0x prefix, and must give at least four bytes for offsets
     * 4–7, else arraycopy throws. Each call uses up one TransactionNo.
     */
    public static byte[] InitRequestXM_KeepAlive(String _UID) {
        byte bys[] = new byte[500];
        for (int i = 0; i < 500; i++) {
            bys[i] = 0x0;
        }

        // Copying byte 0 of a four-byte buffer after put places just that byte: 0xFF at offset 0,
        // then 0x01 at offset 1, leaving offsets 2 and 3 zero.
        System.arraycopy(ByteBuffer.allocate(4).put((byte) 0xFF).array(), 0, bys, 0, 1);
        System.arraycopy(ByteBuffer.allocate(4).put((byte) 0x1).array(), 0, bys, 1, 1);

        // hexToBytes2 reverses the digits, so a UID written most-significant first lands
        // little-endian in offsets 4–7, like the integers from toByteArray2 next to it.
        byte[] sID = Util.hexToBytes2(_UID.replace("0x", ""));
        System.arraycopy(sID, 0, bys, 4, 4);
        System.arraycopy(toByteArray2(TransactionNo), 0, bys, 8, 4);
        TransactionNo += 1;
        // Only the first two little-endian bytes of 1006 are copied, giving 0xEE and 0x03 at
        // offsets 14 and 15; offsets 12 and 13 stay zero.
        System.arraycopy(toByteArray2(1006), 0, bys, 14, 2);

        // For UID "0x0000ABCD" the body reads { "Name" : "KeepAlive", "SessionID" : "0x0000ABCD"};
        // the 0x prefix is stripped and added back, so the text has one prefix either way.
        String html = String.format("%s%s%s%s%s%s", "{", " \"Name\" : \"KeepAlive\",", " \"SessionID\" : \"0x", _UID.replace("0x", ""), "\"", "}");
        // The length at offsets 16–19 is the byte count in the platform default charset, the same
        // bytes copied from offset 20; a body over 480 bytes does not fit and arraycopy throws.
        System.arraycopy(toByteArray2(html.getBytes().length), 0, bys, 16, 4);
        System.arraycopy(html.getBytes(), 0, bys, 20, html.getBytes().length);

        return bys;
    }


    /**
     * Returns how many days of month m (1–12) in year y can be shown: today's day number for the
     * current month, the month length for any other.
     */
    public static int getDayForMonth(String m, String y) {
        try {
            Calendar c = Calendar.getInstance();
            Calendar cal = Calendar.getInstance();
            // The day is set to 1 before year and month, so a current day of 31 cannot roll a
            // 30-day target month into the next month when the fields are recomputed.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.YEAR, Integer.parseInt(y));
            cal.set(Calendar.MONTH, Integer.parseInt(m) - 1);
            // In the current month the answer is today's day number, so a month view stops at
            // today; other months give their length, for example 28 for February in a non-leap
            // year.
            if (c.get(Calendar.MONTH) == (Integer.parseInt(m) - 1) && c.get(Calendar.YEAR) == Integer.parseInt(y)) {
                return c.get(Calendar.DAY_OF_MONTH);
            }
            return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        } catch (Exception Excptn) {

        }

        // Fallback when m or y is not a number.
        return 31;
    }

    /**
     * Adds _m minutes to ISO-form text and returns {'+' form, two-digit day of month}.
     */
    public static String[] dateAddDate2(String _date, String _m) {
        String UTCTime = _date;
        // Default answer on failure: the input unchanged and day "-1".
        String[] rs = {UTCTime, "-1"};
        try {

            // The trailing Z is matched as a literal, so the text is read as device-local time,
            // not UTC; the UTC calendar only adds minutes, so the net effect is a wall-clock
            // shift: "…T10:00:00Z" plus "480" gives "…+18:00:00".
            Date ISODate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            // _m is parsed as a whole number of minutes and may be negative; a non-number ends in
            // the catch.
            CalendarObject.add(Calendar.MINUTE, Integer.valueOf(_m));
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            SimpleDateFormat new_sdf1 = new SimpleDateFormat("dd");
            rs[0] = new_sdf.format(CalendarObject.getTime());
            rs[1] = new_sdf1.format(CalendarObject.getTime());
            return rs;

        } catch (Exception Excptn) {
            Log.e("TAG", "dateAddDate err :" + Excptn.getMessage());
        }


        return rs;
    }

    /**
     * Single-string form of dateAddDate2 with the same wall-clock shift; bad input is returned
     * unchanged.
     */
    public static String dateAddDate(String _date, String _m) {
        String UTCTime = _date;
        try {

            Date ISODate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.MINUTE, Integer.valueOf(_m));
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            return new_sdf.format(CalendarObject.getTime());

        } catch (Exception Excptn) {
            Log.e("TAG", "dateAddDate err :" + Excptn.getMessage());
        }


        return _date;
    }

    /**
     * Inverse of dateAddDate: "…+18:00:00" with "480" gives "…T10:00:00Z". The Z is written as a
     * literal and no zone conversion takes place.
     */
    public static String dateMinUTCDate(String _date, String _m) {
        String UTCTime = _date;
        Log.d("TAG", "3 " + _date);
        try {

            Date ISODate = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.MINUTE, Integer.valueOf(_m) * (-1));
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            return new_sdf.format(CalendarObject.getTime());

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
        }


        return _date;
    }


    /**
     * Adds _m minutes, which may be negative, to '+'-form text and returns the ISO T/Z form;
     * unlike dateMinUTCDate the sign is left to the caller. Bad input is returned unchanged.
     */
    public static String dateToDate_Add_TimeZone(String _date, int _m) {
        String UTCTime = _date;
        try {

            Date ISODate = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.MINUTE, _m);
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            return new_sdf.format(CalendarObject.getTime());

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }


    /**
     * Same shift as dateToDate_Add_TimeZone but keeps the '+' form, so "…+23:30:00" plus 60 gives
     * "…+00:30:00" on the following day.
     */
    public static String dateToDate_Add_TimeZone01(String _date, int _m) {
        String UTCTime = _date;
        try {

            Date ISODate = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.MINUTE, _m);
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            return new_sdf.format(CalendarObject.getTime());

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }

    /**
     * Removes every CR and LF and keeps spaces and tabs; null becomes the empty string.
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * _minute is multiplied by 1000 ms, so it counts seconds: "…+10:00:00" with 90 gives
     * "…+10:01:30". Bad input returns null, and the int product overflows above 2147483 seconds.
     */
    public static String getPlayEndDate(String _datetime, int _minute) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            long date1 = fmt.parse(_datetime).getTime();
            long d = date1 + (_minute * 1000);
            return fmt.format(d);
        } catch (Exception Excptn) {
            Log.e("Tag", "dateToUTCDate err :" + Excptn.getMessage());
            return null;
        }
    }

    /**
     * Mirror of getPlayEndDate that subtracts the seconds: 90 from "…+10:00:00" gives
     * "…+09:58:30"; null on bad input.
     */
    public static String getSrarchDate(String _datetime, int _minute) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            long date1 = fmt.parse(_datetime).getTime();
            long d = date1 - (_minute * 1000);
            return fmt.format(d);
        } catch (Exception Excptn) {
            Log.e("Tag", "dateToUTCDate err :" + Excptn.getMessage());
            return null;
        }
    }


    /**
     * Reads space-separated text as UTC and writes it in the device zone with '+': on a UTC+8
     * device "… 02:00:00" becomes "…+10:00:00". Bad input comes back unchanged.
     */
    public static String UTCdateToDate(String _date) {
        String UTCTime = _date;
        try {

            SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ISODateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date ISODate = ISODateFormat.parse(UTCTime);
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            return new_sdf.format(ISODate);

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }

    /**
     * Same UTC-to-local conversion as UTCdateToDate but keeps the space separator.
     */
    public static String UTCdateToDate2(String _date) {
        String UTCTime = _date;
        try {

            SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ISODateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date ISODate = ISODateFormat.parse(UTCTime);
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return new_sdf.format(ISODate);

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }


    /**
     * True when firstTime is at or after secondTime, equal times included; unparsable input gives
     * false, the same answer as earlier.
     */
    public static boolean compare(String firstTime, String secondTime) {
        boolean ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date date1 = format.parse(firstTime);
            Date date2 = format.parse(secondTime);
            long dt = date1.getTime() - date2.getTime();
            if (dt >= 0)
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;

    }

    /**
     * Accepts either separator by turning '+' into a space first, so "…+10:00:00" and "… 10:00:00"
     * compare as equal and the result is true.
     */
    public static boolean compare2(String firstTime, String secondTime) {
        boolean ret = false;
        try {
            String TMP_1 = firstTime.replace("+", " ");
            String TMP_2 = secondTime.replace("+", " ");

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = format.parse(TMP_1);
            Date date2 = format.parse(TMP_2);
            long dt = date1.getTime() - date2.getTime();
            if (dt >= 0)
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;

    }


    /**
     * Starts versionCheckThread, which reports through hMessage, only when getMyIp finds a
     * non-loopback IPv4 address and the package version name can be read. In every other case,
     * exceptions included, a what=1 message carrying a fixed seven-element array is posted at
     * once, so hMessage receives a what=1 message even when no check starts.
     */
    public static void versionCheckToServer(Context context, Handler hMessage) {
        boolean bl = false;

        try {
            String address = Util.getMyIp();
            // An empty address means no usable interface was found and the server is not
            // contacted.
            if (!address.equals("") && !address.equals("127.0.0.1")) {

                PackageManager manager = null;
                PackageInfo info = null;

                String vName = "";

                try {

                    manager = context.getPackageManager();
                    info = manager.getPackageInfo(context.getPackageName(), 0);
                    vName = info.versionName;
                } catch (Exception Excptn) {
                    Excptn.printStackTrace();
                    vName = "";
                }

                if (null != vName && !vName.equals("")) {

                    versionCheckThread versionCheckThread = new versionCheckThread(Util.SERVER_URL, hMessage, vName, context);
                    versionCheckThread.start();
                    bl = true;

                }

            }

        } catch (Exception Excptn) {


        }

        if (bl == false) {
            Object[] kk = {"Y", "", "N", "N", "-1", null,"N"};
            Message msg = new Message();
            msg.what = 1;
            msg.obj = kk;
            hMessage.sendMessage(msg);

        }


    }


    /**
     * Returns null when the file does not exist, otherwise at most its first 50 characters from a
     * single read. Counting non-zero slots of the fresh buffer gives the number of characters
     * read, as long as the file holds no NUL characters.
     */
    public static String ReadStringFromFile(String filename, Context context) {

        final File path = context.getFilesDir();
        FileInputStream inputStream;
        InputStreamReader inputreader;
        String read = null;
        char resultbuffer[];
        final File file = new File(path, filename);
        boolean fileExists = file.exists();

        try {
            resultbuffer = new char[50];
            if (fileExists) {
                inputStream = context.openFileInput(filename);
                inputreader = new InputStreamReader(inputStream);
                inputreader.read(resultbuffer);
                int iLength = 0;

                for (int i = 0; i < resultbuffer.length; i++) {

                    if (resultbuffer[i] != 0) {

                        iLength++;
                    }

                }
                read = String.copyValueOf(resultbuffer, 0, iLength);
                inputreader.close();
                inputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return read;
    }

    public static String getMyIp(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo cNetworkInfo = cManager.getActiveNetworkInfo();
        String LocalIP = "0.0.0.0";
        if (cNetworkInfo != null && cNetworkInfo.isConnected()) {
            if (cNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    LocalIP = int2Sip(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
                    Log.e("TAG", "本機端 WIFI IP !!");
                } catch (Exception Excptn) {
                    Log.e("TAG", "Err. 無法取得本機端 IP !!" + Excptn.toString());
                }
            } else if (cNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        String name = intf.getName();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // Skips loopback, IPv6 and interfaces whose name starts with swlan;
                            // when several addresses qualify, the last one enumerated wins.
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && name != null && !name.startsWith("swlan")) {
                                LocalIP = inetAddress.getHostAddress().toString();
                                Log.e("TAG", "本機端 MOBILE IP !!");
                            }
                        }
                    }
                } catch (SocketException ex) {
                    Log.e("TAG", "Err. 無法取得本機端 IP !!" + ex.toString());
                }
            }
        }
        return LocalIP;
    }

    public static String int2Sip(int ip)

    {

        return "" + (ip & 0xFF) + "." +

                ((ip >> 8) & 0xFF) + "." +

                ((ip >> 16) & 0xFF) + "." +

                (ip >> 24 & 0xFF);

    }


    /**
     * Returns the last non-loopback IPv4 address found on an interface not named swlan*, or ""
     * when none exists. The return inside finally also discards any unchecked exception from the
     * enumeration, so callers always receive a string.
     */
    public static String getMyIp() {
        String LocalIP = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address && name != null && !name.startsWith("swlan")) {
                        LocalIP = inetAddress.getHostAddress().toString();

                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("TAG", "Err. 無法取得本機端 IP !!" + ex.toString());
        } finally {
            return LocalIP;
        }

    }

    /**
     * Epoch milliseconds of '+'-form text read in the device zone; -1 on bad input.
     */
    public static long dateToLon(String _date) {
        String UTCTime = _date;
        try {

            SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date ISODate = ISODateFormat.parse(UTCTime);
            Long MILLIS = ISODate.getTime();
            return MILLIS;

        } catch (Exception Excptn) {
        }


        return -1;
    }

    /**
     * Turns spaces into '+' first, so space-separated text parses as well.
     */
    public static long dateToLon2(String _date) {
        String UTCTime = _date;
        try {

            String T = UTCTime.replace(" ", "+");
            SimpleDateFormat ISODateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date ISODate = ISODateFormat.parse(T);
            Long MILLIS = ISODate.getTime();
            return MILLIS;

        } catch (Exception Excptn) {
        }


        return -1;
    }

    /**
     * Runs "ip route list table 0" and returns the third whitespace-separated token of the first
     * output line, which is the gateway when that line reads "default via <gateway> …". No output
     * or an IOException gives "error"; a first line with fewer than three tokens throws
     * ArrayIndexOutOfBoundsException to the caller. The process is destroyed in finally on every
     * path.
     */
    public static String getGateWay() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ip route list table 0");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            if (line == null) {
                return "error";
            }
            String[] sArray = line.split("\\s+");
            return sArray[2];
        } catch (IOException e1) {
            e1.printStackTrace();
            return "error";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Low 32 bits of i in little-endian order: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}; higher
     * bits are dropped.
     */
    public static byte[] fromUnsignedInt(long i) {
        try {
            byte[] b8 = new byte[8];
            ByteBuffer.wrap(b8).putLong(i);
            byte[] bL = Arrays.copyOfRange(b8, 4, 8);
            byte[] valueL = {bL[3], bL[2], bL[1], bL[0]};
            return valueL;
        } catch (Exception Err) {

        }
        return null;
    }

    /**
     * Big-endian counterpart of fromUnsignedInt: 0x01020304 gives {0x01, 0x02, 0x03, 0x04}.
     */
    public static byte[] fromUnsignedInt2(long i) {
        byte[] b = new byte[4];
        ByteBuffer.wrap(b).putInt((int) i);
        return b;

    }

    /**
     * value is in seconds and is scaled to milliseconds; returns the '+' form and the two-digit
     * day in the device zone, or {"", "-1"} on failure.
     */
    public static String[] longToDate(long value) {
        String[] Rs = {"", "-1"};
        try {


            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            SimpleDateFormat new_sdf1 = new SimpleDateFormat("dd");

            Date dateTime = new Date(value * 1000);//單位:毫秒

            Rs[0] = new_sdf.format(dateTime);
            Rs[1] = new_sdf1.format(dateTime);
        } catch (Exception Excptn) {

        }
        return Rs;
    }

    /**
     * _data is eight hex digits of a most-significant-first seconds count. Prefixing eight zeros
     * and reversing in hexToBytes2 gives the four value bytes little-endian followed by four zero
     * bytes, so a little-endian getLong returns the plain unsigned value: "0000000A" gives 10
     * seconds. Shorter input leaves fewer than eight bytes, getLong throws and the result is {"",
     * "-1"}.
     */
    public static String[] byteAryToDate(String _data) {
        String _tmpString = "";
        try {
            _tmpString = "00000000" + _data;
            byte[] _t = hexToBytes2(_tmpString);
            ByteBuffer byteBuffer = ByteBuffer.wrap(_t);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            long date = byteBuffer.getLong();
            return longToDate(date);

        } catch (Exception Excptn) {
            return new String[]{"", "-1"};
        }

    }

    /**
     * Unsigned little-endian 32-bit read: {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295, not -1,
     * because each byte is masked as a long. Fewer than four bytes gives 0.
     */
    public static long byte4ToLong(byte[] buf) {
        try {
            long last = (buf[0] & 0xFFL) << (0) |
                    (buf[1] & 0xFFL) << (8) |
                    (buf[2] & 0xFFL) << (16) |
                    (buf[3] & 0xFFL) << (24);

            return last;
        } catch (Exception Err) {
            return 0;
        }


    }

    /**
     * Two upper-case hex digits; masking after the shift keeps negative bytes correct, so (byte)
     * 0xF0 gives "F0".
     */
    public static String toHex(byte b) {
        String ret = "";
        ret = ret + "0123456789ABCDEF".charAt((b >> 4) & 0x0f) + "0123456789ABCDEF".charAt(b & 0x0f);
        return ret;
    }

    /**
     * Seconds to '+'-form text in the device zone; "" on failure.
     */
    public static String longToDate2(long value) {
        String date = "";
        try {
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");

            Date dateTime = new Date(value * 1000);//單位:毫秒
            date = new_sdf.format(dateTime);
        } catch (Exception Excptn) {

        }
        return date;
    }

    /**
     * Seconds to space-separated text in the device zone; "" on failure.
     */
    public static String longToDate3(long value) {
        String date = "";
        try {

            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date dateTime = new Date(value * 1000);//單位:毫秒
            date = new_sdf.format(dateTime);
        } catch (Exception Excptn) {

        }
        return date;
    }


    /**
     * True when _date has reached _user; for live playback _date gets one second of slack, so a
     * position 1 s short already counts as ended. Parse failure gives false.
     */
    public static boolean isPlayEnd(String _date, String _user, boolean isLive) {
        boolean ret = false;
        try {
            int plus = 0;
            if (isLive) {
                plus = 1 * 1000;
            }

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date date1 = format.parse(_date);
            Date date2 = format.parse(_user);
            if ((date1.getTime() + plus) >= date2.getTime())
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;
    }


    /**
     * Here the slack plus, in milliseconds, is added to _user, so _date must pass _user by at
     * least plus ms; parse failure gives false.
     */
    public static boolean isPlayEnd2(String _date, String _user, int plus) {
        boolean ret = false;
        try {


            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date date1 = format.parse(_date);
            Date date2 = format.parse(_user);
            if ((date1.getTime()) >= (date2.getTime() + plus))
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;
    }

    /**
     * Reads only the stored id; getDeviceID is the call that obtains an id and stores it.
     */
    public static String getDeviceID_New(Context _mContext) {

        return getSQLiteDeviceID(_mContext);
    }

    /**
     * Returns the imei column of the first row of imei_data, or "" when the table is empty or the
     * query fails; the cursor and DBService are closed on both paths.
     */
    public static String getSQLiteDeviceID(Context _mContext) {
        String deviceID = "";
        DBService dbService = null;
        Cursor ddd = null;
        try {
            dbService = new DBService(_mContext);
            ddd = dbService.executeQuery(" select imei from imei_data ", new String[]{});
            if (ddd.getCount() > 0) {
                ddd.moveToFirst();
                deviceID = ddd.getString(ddd.getColumnIndex("imei"));
            }
            ddd.close();
            dbService.close();
            return deviceID;

        } catch (Exception Excptn) {
            Excptn.getStackTrace();
            Log.e("TAG", "getSQLiteIMEI:" + Excptn.getMessage());
        }
        if (ddd != null) {
            ddd.close();
        }
        if (dbService != null) {
            dbService.close();
        }
        return deviceID;
    }

    /**
     * Stores a pushed alarm in alarm_data and, unless it is a duplicate or comes within 3 s of the
     * last accepted alarm, posts a notification and opens Alarm_Popup. When _time or _address is
     * empty the table is skipped but the alarm is still shown, since isExist stays false and
     * isAlarm true. The notification opens LoginActivity with the event's connection data and a
     * playback window. _deviceName and stream_port must not be null, because equals is called on
     * both.
     */
    public static void generateNotification(Context context, String _eventnum,
                                            String _reason, String _channel,
                                            String _time, String _address,
                                            String _deviceType, String stream_port,
                                            String _acc, String _pwd, String _deviceID,
                                            String _rdbName, String _location, String _deviceName) {
        SimpleDateFormat simpleDateFormat = null;
        boolean isExist = false;
        boolean isAlarm = true;
        DBService dbService = null;
        Cursor ddd = null;

        simpleDateFormat = new SimpleDateFormat();
        simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
        Log.i("FCM", "generateNotification Start~~");

        if (_time == null || _time.equals("") || _address == null || _address.equals("")) {
            Log.i("FCM", "<<Data is NULL>>");
        } else {
            dbService = new DBService(context);

            //檢查時間完全相同的視為同一筆
            Log.i("FCM", "Time:" + _time + ",Address:" + _address);
            // An alarm equal on time, channel, stream port, address, device id and name counts as
            // already received; otherwise it is inserted with is_read 'N'.
            try {
                ddd = dbService.executeQuery(" select * from alarm_data   " +
                                "   where event_time= ?         " +
                                "     and channel = ?           " +
                                "     and stream_port = ?       " +
                                "     and ip_address = ?        " +
                                "     and device_id = ?         " +
                                "     and device_name = ?     ",
                        new String[]{_time, _channel, stream_port,
                                _address, _deviceID, _deviceName});

                if (ddd.getCount() == 0) {
                    String IPAddress = _address;
                    String TIME = _time;
                    String DeviceType = _deviceType;
                    String Channel = _channel;
                    String eventNum = _eventnum;
                    String Reason = _reason;
                    String StreamPort = stream_port;
                    String Account = _acc;
                    String Password = _pwd;
                    String rdbName = _deviceID;
                    String location = _location;
                    dbService.executeUpdate(" insert into alarm_data(ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, is_read, device_id, location, device_name) " +
                                    " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{IPAddress, TIME, DeviceType, Channel, eventNum, Reason, StreamPort, Account, Password, 'N', rdbName, location, _deviceName});
                } else {
                    isExist = true;
                }
                ddd.close();
                dbService.close();


                Date now = new Date();
                long lDate = now.getTime();

                // alarms arriving within 3 seconds of the previous one are not shown
                if (lastReceiveGCMTime == 0) {
                    // The stored time moves only when an alarm passes, so in a stream every 2 s
                    // the first passes, the one at 2 s is dropped and the one at 4 s passes. The
                    // check also runs for duplicates, so a duplicate more than 3 s after the last
                    // accepted time moves lastReceiveGCMTime forward although it is not shown.
                    lastReceiveGCMTime = lDate;
                } else {
                    long DiffDate = Math.abs(lDate - lastReceiveGCMTime);

                    if (DiffDate <= (3 * 1000)) {
                        isAlarm = false;
                    } else {
                        lastReceiveGCMTime = lDate;
                    }
                }
                Log.i("FCM", "ADDRESS:" + _address + ",Stream_Port:" + stream_port);

            } catch (Exception Excptn) {

                Log.e("FCM", "Util.generateNotification A001:" + Excptn.getMessage());
                Excptn.printStackTrace();

                if (ddd != null) {
                    ddd.close();
                }
                if (dbService != null) {
                    dbService.close();
                }
            }
        }

        if (!isExist && isAlarm) {
            Log.i("FCM", "<<Notification>>");
            Notification.Builder builder = new Notification.Builder(context);
            String _title = context.getString(R.string.app_name);
            Intent notificationIntent = null;

            // checkPushVideoPlayBack returns true for any input, so this branch is the one taken.
            if (Util.checkPushVideoPlayBack(_deviceType, _eventnum)) {
                String _etime = _time != null ? _time : "";
                String timezone = "+00:00";
                // Times longer than 19 characters carry a zone suffix: "… 10:00:00+08:00" splits
                // into "… 10:00:00" and "+08:00"; shorter ones keep the default "+00:00".
                if(_etime.length() >= 20) {
                    _etime = _time.substring(0, 19);
                    timezone = _time.substring(19, _time.length());
                }
                String OutputStartDateVale = "";
                String OutputEndDateVale = "";
                try {

                    // The playback window runs from 5 s before to 25 s after the event's
                    // wall-clock time, so 10:00:00 gives 09:59:55 to 10:00:25. A parse failure
                    // leaves both values empty, and the intent is still sent.
                    Date date = simpleDateFormat.parse(_etime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.SECOND, -5);
                    Date dateFrom = calendar.getTime();
                    OutputStartDateVale = new String(simpleDateFormat.format(dateFrom));

                    date = simpleDateFormat.parse(_etime);
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.add(Calendar.SECOND, 25);
                    Date dateTo = calendar.getTime();
                    OutputEndDateVale = new String(simpleDateFormat.format(dateTo));
                } catch (Exception ex) {
                    Log.e("FCM", "01 generateNotification:" + ex.getMessage());
                }
                notificationIntent = new Intent(context, LoginActivity.class);
                notificationIntent.putExtra("ISPUSH", "Y");
                notificationIntent.putExtra("TIME", _time);
                notificationIntent.putExtra("StartDatTime", OutputStartDateVale);
                notificationIntent.putExtra("EndDatTime", OutputEndDateVale);
                notificationIntent.putExtra("IPAddress", _address);

                notificationIntent.putExtra("Stream_Port", stream_port);
                notificationIntent.putExtra("Account", _acc);
                notificationIntent.putExtra("Password", _pwd);
                notificationIntent.putExtra("Channel", _channel);
                notificationIntent.putExtra("deviceName", _deviceName);
                notificationIntent.putExtra("deviceType",_deviceType);

                notificationIntent.putExtra("eventTime",_etime);
                notificationIntent.putExtra("timezone",timezone);

                // Stream port "0" marks a P2P device whose address field holds its UID;
                // getDeviceListData writes "0" for that very case.
                if (stream_port.equals("0")) {
                    notificationIntent.putExtra("UID", _address);
                    notificationIntent.putExtra("ISP2P", "Y");
                } else {
                    notificationIntent.putExtra("UID", "");
                    notificationIntent.putExtra("ISP2P", "N");
                }
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
                notificationIntent.putExtra("ISPUSH", "Y");
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);


            // Using the clock as request code gives each alarm its own PendingIntent, so
            // FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier notification still on
            // screen; from Android 12 a mutability flag is required, hence FLAG_IMMUTABLE.
            PendingIntent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                intent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            String _message = context.getResources().getString(R.string.host) + ":" + _deviceName + ",CH " + _channel + "," + _reason;

            builder.setContentTitle(_title);
            builder.setContentText(_message);
            builder.setContentIntent(intent);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from Android 8 on; creating the "alarms" channel again with the same
            // id keeps the one already registered along with the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("alarms", _title, NotificationManager.IMPORTANCE_HIGH));
                builder.setChannelId("alarms");
            }
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;

            if(!_deviceName.equals("")){
                byte[] messageILedByte  = _deviceName.getBytes();
                int[] messageILED = new int[messageILedByte.length];

                for(int m = 0; m < messageILedByte.length; m++){
                    messageILED[m] = Integer.parseInt(Util.toHex(messageILedByte[m]), 16);
                }
                int _chILED = -1;
                try {
                    _chILED = Integer.parseInt(_channel, 16);
                } catch (NumberFormatException e) {
                }

            }
            // The notification id also comes from the clock, so each alarm stays a separate entry
            // instead of replacing the previous one.
            notificationManager.notify((int) System.currentTimeMillis(), notification);



            // NEW_TASK lets the popup start from a context that is not an Activity, such as a
            // service receiving the push.
            Intent intent22 = new Intent(context, Alarm_Popup.class);
            intent22.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent22);
            Log.i("FCM", "Alarm_Popup00");

        } else {
            Log.i("FCM", "<<No Notification>> isExist:" + isExist + ",isAlarm:" + isAlarm);
        }
    }

    /**
     * Finds which stored device sent an alarm by scanning files named like Dev_<name>_IP…; a
     * device matches by IP and port, or by UID equal to _ip, and only when its push flag is "Y".
     * Returns the first match in listing order, which the file system leaves undefined, or "".
     */
    public static String searchDeviceNameFromGCM(Context _context, String _ip, String _port) {
        File roofFiles[] = _context.getApplicationContext().getFilesDir().listFiles();

        for (File roofFile : roofFiles) {
            if (roofFile.isFile()) {   // check is exist file or not
                String FileName = roofFile.getName();

                if (FileName.contains("Dev_") && FileName.contains("_IP")) {


                    // The name is the text between the four-character prefix and the first "_IP";
                    // a device name that itself contains "_IP" is cut short at that point.
                    String _DeviceName = FileName.substring(4, FileName.indexOf("_IP"));

                    if ((SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_IP.dat", _context).equals(_ip)
                            && SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_Port.dat", _context).equals(_port)
                            && SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_PushCheck.dat", _context).equals("Y"))
                        || (SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_UID.dat", _context) != null
                        && SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_UID.dat", _context).equals(_ip)
                        && SettingsInfo.ReadStringFromFile("Dev_" + _DeviceName + "_PushCheck.dat", _context).equals("Y"))
                    ) {
                        return _DeviceName;


                    }

                }
            }

        }
        return "";
    }

    /**
     * Time in ms of the last alarm accepted by the 3 s throttle in generateNotification; 0 means
     * none yet. It lives in the process, so it starts over at 0 after a restart.
     */
    private static long lastReceiveGCMTime = 0;

    /**
     * Trims alarm_data to its 100 newest rows: with 130 rows the 30 oldest keys are collected
     * first and then deleted one at a time. Deletion matches five columns, so any other row
     * sharing those five values is removed as well.
     */
    public static void deleteAlarmData(Context _appContext) {

        DBService dbService = null;
        Cursor ddd = null;
        ArrayList<HashMap<String, String>> deleteData = new ArrayList<HashMap<String, String>>();
        try {

            dbService = new DBService(_appContext);
            // Ordered by the stored event_time text, which follows time order only while every row
            // uses the same fixed-width format.
            ddd = dbService.executeQuery(" select ip_address, event_time, device_type, channel, event_num, stream_port   " +
                    "  from alarm_data   " +
                    "  order by event_time", new String[]{});

            // keep only the newest 100 alarms
            if (ddd.getCount() > 100) {
                int iCount = ddd.getCount() - 100;
                ddd.moveToFirst();
                while (ddd.isAfterLast() == false && iCount > 0) {

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("ip_address", ddd.getString(ddd.getColumnIndex("ip_address")));
                    map.put("event_time", ddd.getString(ddd.getColumnIndex("event_time")));
                    map.put("device_type", ddd.getString(ddd.getColumnIndex("device_type")));
                    map.put("channel", ddd.getString(ddd.getColumnIndex("channel")));
                    map.put("stream_port", ddd.getString(ddd.getColumnIndex("stream_port")));

                    deleteData.add(map);

                    ddd.moveToNext();
                    iCount--;
                }
                if (deleteData.size() > 0) {
                    for (int i = 0; i < deleteData.size(); i++) {
                        HashMap<String, String> mapData = deleteData.get(i);

                        dbService.executeUpdate(" delete from alarm_data      " +
                                        "  where ip_address = ?         " +
                                        "    and event_time =?          " +
                                        "    and device_type = ?        " +
                                        "    and channel = ?            " +
                                        "    and stream_port = ?    ",
                                new Object[]{mapData.get("ip_address"), mapData.get("event_time"), mapData.get("device_type")
                                        , mapData.get("channel"), mapData.get("stream_port")});
                    }
                }

            }

            ddd.close();
            dbService.close();
            return;

        } catch (Exception Excptn) {
            Log.e("TAG", "deleteAlarmData:" + Excptn.getMessage());
        }
        if (ddd != null) {
            ddd.close();
        }
        if (dbService != null) {
            dbService.close();
        }
    }


    /**
     * Three-argument form with isGetLast "N", returning unseen alarms only.
     */
    public static ArrayList<HashMap<String, String>> popupAlarmListData(Context _context, int _count) {
        return popupAlarmListData(_context, _count, "N");

    }


    /**
     * The default query returns alarms not yet shown (is_display 'N'), newest first; "Y" returns
     * just the newest alarm, shown or not. count caps the list, but the test follows the add, so a
     * count of 0 or less still returns one row when any exist.
     */
    public static ArrayList<HashMap<String, String>> popupAlarmListData(Context _context, int count, String isGetLast) {
        ArrayList<HashMap<String, String>> _aryPushMessage = new ArrayList<HashMap<String, String>>();

        DBService dbService = null;
        Cursor ddd = null;

        try {
            dbService = new DBService(_context);

            String _query = " select ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, device_id, location, device_name   " +
                    "  from alarm_data   " +
                    "  where is_display = 'N'     " +
                    "  order by event_time desc";

            if(isGetLast.equals("Y")){
                _query = " select ip_address, event_time, device_type, channel, event_num, reason, stream_port, account, password, device_id, location, device_name  " +
                        "  from alarm_data   " +
                        "  order by event_time desc limit 1";
            }

            ddd = dbService.executeQuery(_query, new String[]{});

            if (ddd.getCount() > 0) {
                int _c = 0;
                ddd.moveToFirst();
                while (ddd.isAfterLast() == false) {
                    String _REASON = ddd.getString(ddd.getColumnIndex("reason")) ;
                    String _CHANNEL = ddd.getString(ddd.getColumnIndex("channel"));
                    String _TIME = ddd.getString(ddd.getColumnIndex("event_time"));
                    String _ADDRESS = ddd.getString(ddd.getColumnIndex("ip_address"));
                    String _DEVICE_TYPE = ddd.getString(ddd.getColumnIndex("device_type"));
                    String _STREAMPORT = ddd.getString(ddd.getColumnIndex("stream_port"));
                    String _ACCOUNT = ddd.getString(ddd.getColumnIndex("account"));
                    String _PASSWORD = ddd.getString(ddd.getColumnIndex("password"));
                    String _EVENTNUM = ddd.getString(ddd.getColumnIndex("event_num"));
                    String _DEVICE_ID = ddd.getString(ddd.getColumnIndex("device_id"));
                    String _LOCATION= ddd.getString(ddd.getColumnIndex("location"));

                    String _NAME= "";
                    // Guarded separately so a table without device_name still yields the row, with
                    // an empty name.
                    try{
                        _NAME = ddd.getString(ddd.getColumnIndex("device_name"));
                    }catch (Exception Err){

                    }
                    String _etime = _TIME;
                    String timezone = "+00:00";
                    // Same split of a zone suffix as in generateNotification, so popup entries and
                    // notification extras carry matching eventTime and timezone values.
                    if(_etime.length() >= 20) {
                        _etime = _TIME.substring(0, 19);
                        timezone = _TIME.substring(19, _TIME.length());
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("ADDRESS", _ADDRESS);
                    map.put("REASON", _REASON);
                    map.put("CHANNEL", _CHANNEL);
                    map.put("TIME", _TIME);
                    map.put("DEVICE_TYPE", _DEVICE_TYPE);
                    map.put("STREAMPORT", _STREAMPORT);
                    map.put("ACCOUNT", _ACCOUNT);
                    map.put("PASSWORD", _PASSWORD);
                    map.put("NAME", _NAME);
                    map.put("EVENTNUM", _EVENTNUM);
                    map.put("DEVICE_ID", _DEVICE_ID);
                    map.put("LOCATION", _LOCATION);
                    map.put("eventTime", _etime);
                    map.put("timezone", timezone);
                    _aryPushMessage.add(map);
                    ddd.moveToNext();
                    _c++;
                    if (_c >= count) {
                        break;
                    }
                }

            }
            ddd.close();
            dbService.close();
            return _aryPushMessage;

        } catch (Exception Excptn) {
            Log.e("TAG", "initAlarmListData 01A:" + Excptn.getMessage());
        }
        if (ddd != null) {
            ddd.close();
        }
        if (dbService != null) {
            dbService.close();
        }
        return _aryPushMessage;
    }

    /**
     * Same matching as searchDeviceNameFromGCM but through SettingsInfo getters; a getter that
     * returns null for IP, port or push flag throws out of the method.
     */
    public static String searchDeviceName(Context context, String ADDRESS, String STREAM_PORT) {
        File roofFiles[] = context.getApplicationContext().getFilesDir().listFiles();

        for (File roofFile : roofFiles) {
            if (roofFile.isFile()) {   // check is exist file or not
                String FileName = roofFile.getName();

                if (FileName.contains("Dev_") && FileName.contains("_IP")) {
                    String _DeviceName = FileName.substring(4, FileName.indexOf("_IP"));

                    SettingsInfo sData = new SettingsInfo(_DeviceName);

                    if ((sData.getIP().equals(ADDRESS)
                            && sData.getPort().equals(STREAM_PORT)
                            && sData.getGcm().equals("Y"))
                        || (sData.getUID() != null
                        && sData.getUID().equals(ADDRESS)
                        && sData.getGcm().equals("Y"))
                    ) {
                        return _DeviceName;
                    }

                }
            }

        }
        return "";
    }

    /**
     * Marks each listed alarm as shown so popupAlarmListData's default query skips it next time;
     * expects the TIME, ADDRESS, CHANNEL and STREAMPORT keys that popupAlarmListData writes. An
     * exception stops the loop with earlier updates already applied.
     */
    public static void updateIsDisplayFieldAll(Context _appContext, ArrayList<HashMap<String, String>> _aryPushMessage) {
        DBService dbService = new DBService(_appContext);
        try {

            for (int i = 0; i < _aryPushMessage.size(); i++) {
                HashMap<String, String> _depMap = _aryPushMessage.get(i);
                String _time = _depMap.get("TIME");
                String _address = _depMap.get("ADDRESS");
                String _channel = _depMap.get("CHANNEL");
                String _STREAMPORT = _depMap.get("STREAMPORT");
                dbService.executeUpdate(" update alarm_data            " +
                                "   set is_display = 'Y'    " +
                                " where event_time = ?        " +
                                "   and ip_address = ?        " +
                                "   and stream_port = ?       " +
                                "   and channel = ?       ",
                        new Object[]{_time, _address, _STREAMPORT, _channel});
            }

            dbService.close();
        } catch (Exception Excptn) {
            dbService.close();
        }
    }

    /**
     * Starts a background upload of the device list only when a stored device id exists and
     * getMyIp finds a non-loopback address; otherwise nothing happens and nothing is reported. The
     * id is read from SQLite, so getDeviceID must have stored one before.
     */
    public static void sendDeviceDataToServer(Activity currentActivity) {

        String[] accountInfo = AccountManagementUtil.getLastLoginAccountDate(currentActivity);
        String _ACCOUNT = accountInfo[0];
        String _hashCode = accountInfo[1];

        String _deviceID = getDeviceID_New(currentActivity);

        if (_deviceID != null && !_deviceID.equals("")) {
            String LocalIP = "";
            try {
                LocalIP = Util.getMyIp();
            } catch (Exception Err) {

            }

            if (!LocalIP.equals("") && !LocalIP.equals("127.0.0.1")) {
                uploadDeviceListDataThread uploadDeviceListDataThread = new uploadDeviceListDataThread(
                        _deviceID, Util.SERVER_URL, _ACCOUNT, _hashCode, currentActivity
                );
                uploadDeviceListDataThread.start();
            }


        }
    }

    /**
     * Builds one map per device from the Dev_<name>_IP files. Any exception, such as a null type,
     * ends the whole scan and returns the devices gathered so far. Produces the same maps as
     * getDeviceListData.
     */
    public static ArrayList<HashMap<String, String>> getDeviceListDataVL(Context _context) {
        ArrayList<HashMap<String, String>> _DeviceListData = new ArrayList<HashMap<String, String>>();
        try {
            File roofFiles[] = _context.getApplicationContext().getFilesDir().listFiles();
            for (File roofFile : roofFiles) {
                if (roofFile.isFile()) {
                    String FileName = roofFile.getName();
                    if (FileName.contains("Dev_") && FileName.contains("_IP")) {
                        String _DeviceName = FileName.substring(4, FileName.indexOf("_IP"));
                        SettingsInfo sData = new SettingsInfo(_DeviceName);

                        HashMap<String, String> _mData = new HashMap<String, String>();
                        _mData.put("DEVICE_TYPE", sData.getType());
                        _mData.put("DEVICE_NAME", sData.getName());
                        // Type "13" with NVRUIDSelect "0" is reached by UID, with stream port "0"
                        // and connect type "0"; every other device uses its IP, connect type "1"
                        // and its port, or "-1" when the port is blank.
                        if (sData.getType().equals(String.valueOf(13))
                                && sData.getNVRUIDSelect() != null
                                && sData.getNVRUIDSelect().equals("0")
                        ) {
                            _mData.put("DEVICE_ADDRESS", sData.getUID());
                            _mData.put("NVRCONNECTTYPE", "0");
                            _mData.put("STREAM_PORT", "0");
                        } else {
                            _mData.put("DEVICE_ADDRESS", sData.getIP());
                            _mData.put("NVRCONNECTTYPE", "1");
                            _mData.put("STREAM_PORT", sData.getPort() != null && !sData.getPort().equals("") ? sData.getPort() : "-1");
                        }
                        _mData.put("COM_PORT", sData.getCmdPort() != null && !sData.getCmdPort().equals("") ? sData.getCmdPort() : "-1");
                        _mData.put("ACCOUNT", sData.getUserAccount());
                        _mData.put("PASSWORD", sData.getUserPassword());
                        _mData.put("CHANNEL", sData.getSelectChannel());
                        _mData.put("ENABLE", sData.getGcm() == null ? "N" : sData.getGcm());
                        _mData.put("MAC_ADDRESS", sData.getNVRMACAddress() != null ? sData.getNVRMACAddress() : "");
                        _DeviceListData.add(_mData);
                    }
                }
            }
        } catch (Exception Excptn) {
            Excptn.getStackTrace();
        }
        return _DeviceListData;
    }

    /**
     * Identical to getDeviceListDataVL line for line, so any change to the map layout has to be
     * made in both.
     */
    public static ArrayList<HashMap<String, String>> getDeviceListData(Context _context) {
        ArrayList<HashMap<String, String>> _DeviceListData = new ArrayList<HashMap<String, String>>();
        try {
            File roofFiles[] = _context.getApplicationContext().getFilesDir().listFiles();
            for (File roofFile : roofFiles) {
                if (roofFile.isFile()) {
                    String FileName = roofFile.getName();
                    if (FileName.contains("Dev_") && FileName.contains("_IP")) {
                        String _DeviceName = FileName.substring(4, FileName.indexOf("_IP"));
                        SettingsInfo sData = new SettingsInfo(_DeviceName);

                        HashMap<String, String> _mData = new HashMap<String, String>();
                        _mData.put("DEVICE_TYPE", sData.getType());
                        _mData.put("DEVICE_NAME", sData.getName());
                        if (sData.getType().equals(String.valueOf(13))
                                && sData.getNVRUIDSelect() != null
                                && sData.getNVRUIDSelect().equals("0")
                        ) {
                            _mData.put("DEVICE_ADDRESS", sData.getUID());
                            _mData.put("NVRCONNECTTYPE", "0");
                            _mData.put("STREAM_PORT", "0");
                        } else {
                            _mData.put("DEVICE_ADDRESS", sData.getIP());
                            _mData.put("NVRCONNECTTYPE", "1");
                            _mData.put("STREAM_PORT", sData.getPort() != null && !sData.getPort().equals("") ? sData.getPort() : "-1");
                        }
                        _mData.put("COM_PORT", sData.getCmdPort() != null && !sData.getCmdPort().equals("") ? sData.getCmdPort() : "-1");
                        _mData.put("ACCOUNT", sData.getUserAccount());
                        _mData.put("PASSWORD", sData.getUserPassword());
                        _mData.put("CHANNEL", sData.getSelectChannel());
                        _mData.put("ENABLE", sData.getGcm() == null ? "N" : sData.getGcm());
                        _mData.put("MAC_ADDRESS", sData.getNVRMACAddress() != null ? sData.getNVRMACAddress() : "");
                        _DeviceListData.add(_mData);
                    }
                }
            }
        } catch (Exception Excptn) {
            Excptn.getStackTrace();
        }
        return _DeviceListData;
    }

    /**
     * Obtains an id only when READ_PHONE_STATE is granted or the system is below Android 6: the
     * telephony device id first, then Settings.Secure.ANDROID_ID if that throws or is empty. A
     * non-empty id is inserted into imei_data on each call, and getSQLiteDeviceID reads the first
     * row. Without the permission it returns "" and stores nothing.
     */
    public static String getDeviceID(Context _mContext) {
        String deviceID = "";
        boolean isHaveper = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                && (ActivityCompat.checkSelfPermission(_mContext,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            isHaveper = false;
        } else {
            isHaveper = true;
        }

        if (isHaveper) {
            TelephonyManager telephonyManager1 = (TelephonyManager) _mContext.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                deviceID = telephonyManager1.getDeviceId();

            } catch (Exception Excptn) {
            }

            if (deviceID == null || deviceID.equals("")) {
                try {
                    deviceID = Settings.Secure.getString(_mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception Excptn) {
                }
            }


            if (deviceID != null && !deviceID.equals("")) {
                insertIMEIToSQLite(_mContext, deviceID);
            }


        }
        return deviceID;
    }


    /**
     * True when the insert ran, false after a logged failure; DBService is closed on both paths.
     */
    public static boolean insertIMEIToSQLite(Context _mContext, String _imei) {
        DBService dbService = new DBService(_mContext);
        try {

            dbService.executeUpdate(" insert into imei_data(imei) values(?)", new Object[]{_imei});

            dbService.close();
            return true;
        } catch (Exception Excptn) {
            Log.e("TAG", "insertIMEIToSQLite:" + Excptn.getMessage());
        }
        dbService.close();
        return false;
    }

    /**
     * Matches the fully qualified class name against running services; from Android 8 the list
     * holds only the caller's own services, which still covers this app's services.
     */
    public static boolean isServiceRunning(String serviceName, Context _context) {
        ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses slashes in the date part, unlike the dash forms used elsewhere in this class.
     */
    public static String getCurrentTime() {
        Date nowTime = new Date(); // 建構子預設會設定目前日期時間
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String strDate = sdFormat.format(nowTime);
        return strDate;
    }


    /**
     * Alarms with is_send_to_server 'N', in no set order, as maps keyed DEVICE_ADDRESS,
     * EVENT_TIME, CHANNEL and STREAM_PORT; an empty list on failure.
     */
    public static ArrayList<HashMap<String, String>> queryAlarmDataNotUpload(Context _mContext) {

        ArrayList<HashMap<String, String>> _aryPushMessage = new ArrayList<HashMap<String, String>>();
        DBService dbService = null;
        Cursor ddd = null;

        try {
            dbService = new DBService(_mContext);

            String _query = " select ip_address, event_time, channel, stream_port   " +
                    "  from alarm_data   " +
                    "  where is_send_to_server = 'N' ";


            ddd = dbService.executeQuery(_query, new String[]{});

            if (ddd.getCount() > 0) {

                ddd.moveToFirst();

                while (ddd.isAfterLast() == false) {
                    String _ADDRESS = ddd.getString(ddd.getColumnIndex("ip_address"));
                    String _CHANNEL = ddd.getString(ddd.getColumnIndex("channel"));
                    String _STREAMPORT = ddd.getString(ddd.getColumnIndex("stream_port"));

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("DEVICE_ADDRESS", _ADDRESS);
                    map.put("EVENT_TIME", ddd.getString(ddd.getColumnIndex("event_time")));
                    map.put("CHANNEL", _CHANNEL);
                    map.put("STREAM_PORT", _STREAMPORT);
                    _aryPushMessage.add(map);
                    ddd.moveToNext();
                }

            }

            ddd.close();
            dbService.close();
            return _aryPushMessage;

        } catch (Exception Excptn) {
            Log.e("TAG", "queryAlarmDataNotUpload:" + Excptn.getMessage());
        }
        if (ddd != null) {
            ddd.close();
        }
        if (dbService != null) {
            dbService.close();
        }
        return _aryPushMessage;
    }

    /**
     * True when the package manager resolves an activity for that explicit component; on Android
     * 11 and later package visibility rules can hide other apps' activities from this query.
     */
    public static boolean CheckActivityExist(Context context, String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        PackageManager packageManager = context.getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            return true;
        }
        return false;
    }


    /**
     * Deletes raw stream leftovers (.h264, .h265, .audio and .aac, in any case) from the public
     * video download folder, keeping files with other extensions. A missing folder gives a null
     * list and nothing happens.
     */
    public static void deleteDownloadTmpFile() {
        String _DIRFolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + Util.strDownloadFilePathVideo;
        FileFilter filter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                boolean rtnValue = false;
                try {
                    if (pathname.isFile()) {

                        String fName = pathname.getName();
                        // The tests run in order, and for a name shorter than six characters the
                        // six-character .audio slice throws, so such a file is kept unless it
                        // already matched .h264.
                        if (fName.substring(fName.length() - 5, fName.length()).equalsIgnoreCase(".h264")
                                || fName.substring(fName.length() - 6, fName.length()).equalsIgnoreCase(".audio")
                                || fName.substring(fName.length() - 4, fName.length()).equalsIgnoreCase(".aac")
                                || fName.substring(fName.length() - 5, fName.length()).equalsIgnoreCase(".h265")) {

                            rtnValue = true;
                        }

                    }
                } catch (Exception Excptn) {
                }
                return rtnValue;
            }
        };

        File[] fList = new File(_DIRFolder).listFiles(filter);
        if (fList != null && fList.length > 0) {
            for (int i = 0; i < fList.length; i++) {
                fList[i].delete();
            }
        }


    }

    /**
     * Moves _cur_date one hour forward (_method 1) or back (any other value) and clamps to the
     * edges of _today. "…+23:30:00" forward would reach the next day, so _today + "+23:59:59" is
     * returned; with _method 2, "…+00:30:00" back gives _today + "+00:00:00". Other _method values
     * shift back without clamping, and bad input returns null.
     */
    public static String getResetDate(String _cur_date, String _today, int _method) {
        String tmpRet = null;
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            long date1 = fmt.parse(_cur_date).getTime();
            long d = 0l;

            if (_method == 1) {
                d = date1 + (60 * 60 * 1000);
            } else {
                d = date1 - (60 * 60 * 1000);
            }
            String nextDate = new SimpleDateFormat("yyyy-MM-dd").format(d);

            // The clamp fires whenever the shifted day differs from _today, even when _cur_date
            // did not start on _today.
            if (_method == 1 && !Util.compareIsEqual(nextDate, _today)) {
                return _today + "+23:59:59";
            } else if (_method == 2 && !Util.compareIsEqual(nextDate, _today)) {
                return _today + "+00:00:00";
            } else {

                return fmt.format(d);
            }

        } catch (Exception Excptn) {
            Log.e("Tag", "dateToUTCDate err :" + Excptn.getMessage());
            return tmpRet;
        }
    }


    /**
     * Same-day test on the yyyy-MM-dd prefix; parse reads from the start and ignores trailing
     * text, so "…+10:00:00" also works. Unparsable input gives false.
     */
    public static boolean compareIsEqual(String firstTime, String secondTime) {
        boolean ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = format.parse(firstTime);
            Date date2 = format.parse(secondTime);
            if (date1.getTime() == date2.getTime())
                ret = true;
            else
                ret = false;
        } catch (Exception e) {
            return false;
        }
        return ret;

    }

    /**
     * Strictly later, so equal times give false, unlike compare and compare2 where equal counts as
     * true.
     */
    public static boolean compareDate(String firstTime, String secondTime) {
        boolean ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = format.parse(firstTime);
            Date date2 = format.parse(secondTime);
            long dt = date1.getTime() - date2.getTime();
            if (dt > 0)
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;

    }

    /**
     * Compares time of day only, so "23:00:00" against "01:00:00" is true whatever the dates
     * behind them.
     */
    public static boolean compareTime(String firstTime, String secondTime) {
        boolean ret = false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
            Date date1 = format.parse(firstTime);
            Date date2 = format.parse(secondTime);
            long dt = date1.getTime() - date2.getTime();
            if (dt > 0)
                ret = true;
            else
                ret = false;
        } catch (Exception e) {

        }
        return ret;

    }

    /**
     * Eight bytes little-endian, made by reversing the big-endian buffer: 1 gives {1, 0, 0, 0, 0,
     * 0, 0, 0}.
     */
    public static byte[] longToBytes(long x) {
        byte[] bs = new byte[8];
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        int i = 0;
        for (int k = 7; k >= 0; k--) {
            bs[k] = buffer.array()[i];
            i++;
        }
        return bs;
    }

    /**
     * Unlike GetDeviceInfo this sends no Authorization header and parses the reply itself: each
     * line of key=value with exactly one '=' is kept for model, mdvr_id, cam, time, uid and mac.
     * Lines whose value contains '=' are skipped, and any failure leaves an empty or partial map,
     * never null.
     */
    public static HashMap<String, String> GetInfo_Ary(String _id, int _port) {

        HashMap<String, String> MId_mac_model_time_cam = new HashMap<String, String>();
        try {

            String url = "http://" + _id + ":" + _port + "/DeviceInfo";
            String sendBuffer = "";
            DataOutputStream wr = null;
            HttpURLConnection con = null;
            BufferedReader in = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                // Only the connect phase is bounded; reading waits as long as the socket allows.
                con.setConnectTimeout(5000);

                con.setDoOutput(true);
                wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(sendBuffer);
                wr.flush();
                wr.close();

                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String inputLine = null;
                    MId_mac_model_time_cam = new HashMap<String, String>();
                    while ((inputLine = in.readLine()) != null) {

                        try {
                            String[] temp_list = null;
                            temp_list = inputLine.split("=");
                            if (temp_list.length == 2) {
                                if (temp_list[0].equals("model")) {

                                    MId_mac_model_time_cam.put("model", temp_list[1]);
                                } else if (temp_list[0].equals("mdvr_id")) {
                                    MId_mac_model_time_cam.put("mdvr_id", temp_list[1]);
                                } else if (temp_list[0].equals("cam")) {
                                    MId_mac_model_time_cam.put("cam", temp_list[1]);
                                } else if (temp_list[0].equals("time")) {
                                    MId_mac_model_time_cam.put("time", temp_list[1]);
                                }else if (temp_list[0].equals("uid")) {
                                    MId_mac_model_time_cam.put("uid", temp_list[1]);
                                } else if (temp_list[0].equals("mac")) {
                                    MId_mac_model_time_cam.put("mac", temp_list[1]);
                                }


                            }
                        } catch (Exception e1) {

                        }

                    }
                    in.close();

                }


            } catch (Exception Excptn) {
                Excptn.printStackTrace();
            } finally {
                try {
                    if (wr != null) {
                        wr.close();
                        wr = null;
                    }
                    if (in != null) {
                        in.close();
                        in = null;
                    }

                } catch (Exception Excptn) {

                }


            }
        } catch (Exception e) {


        }
        return MId_mac_model_time_cam;
    }


    public static ArrayList<String> ConnectedToWiFiHotSpotList() {

        ArrayList<ClientScanResult> clients = getClientList(false);
        ArrayList<String> _hostAddressAry = new ArrayList<String>();

        for (ClientScanResult clientScanResult : clients) {

            Log.d("IP Address:", clientScanResult.getIpAddr());
            String IPAddress = clientScanResult.getIpAddr();

            if (IPAddress != null && !IPAddress.equals("") && !IPAddress.equals("0.0.0.0")) {
                _hostAddressAry.add(IPAddress);
            }

        }
        // The fallback fires only when the ARP read produced nothing, not when every entry was
        // filtered out above.
        if (clients.size() <= 0) {

            List<Map<String, String>> maplist = android_command_get_ip();

            for (Map<String, String> ipmap : maplist) {
                String _IP = ipmap.get("IP");
                if (_IP != null && !_IP.equals("") && !_IP.equals("0.0.0.0")) {
                    _hostAddressAry.add(ipmap.get("IP"));
                }
            }
        }


        return _hostAddressAry;
    }

    /**
     * Parses ip neigh output, keeping lines without FAILED whose first token contains "192"; TYPE
     * takes the third space-separated token, which in the usual "<ip> dev <iface> …" layout is the
     * interface name. Lines are split on single spaces, so doubled spaces shift the tokens.
     */
    public static List<Map<String, String>> android_command_get_ip() {
        BufferedReader br = null;
        List<Map<String, String>> maplist = new ArrayList<>();
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec("ip neigh");
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.indexOf("FAILED") < 0) {
                    if (line.indexOf("192") >= 0) {

                        String[] splitted = line.split(" ");
                        if (splitted != null && splitted.length >= 4) {
                            if (splitted[0].indexOf("192") >= 0) {
                                Map<String, String> ipmap = new HashMap<>();
                                ipmap.put("IP", splitted[0]);
                                ipmap.put("TYPE", splitted[2]);
                                maplist.add(ipmap);
                            }
                        }
                        Log.d("TAG_IP", line);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (p != null) {
                p.destroy();
            }
        }
        return maplist;
    }

    /**
     * Uses a 300 ms reachability probe per entry.
     */
    private static ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        return getClientList(onlyReachables, 300);
    }

    /**
     * Reads /proc/net/arp, whose columns are IP, hardware type, flags, MAC, mask and device; the
     * header row fails the MAC pattern and is skipped. isReachable runs for every matching row
     * even when onlyReachables is false, so the call blocks up to reachableTimeout per entry and
     * belongs off the main thread. An exception ends the scan with the rows found so far.
     */
    private static ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
        BufferedReader br = null;
        ArrayList<ClientScanResult> result = null;
        try {
            result = new ArrayList<ClientScanResult>();
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    String mac = splitted[3];
                    if (mac.matches("..:..:..:..:..:..")) {
                        boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);
                        if (!onlyReachables || isReachable) {
                            result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], isReachable));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());

        } finally {
            try {
                if (br != null) {
                    br.close();
                }

            } catch (IOException e) {
                Log.e("TAG", e.getMessage());
            }
        }
        return result;
    }

    public static String getGatewayIP(Context context) {
        int iT = 0;
        String _Gateway = "";
        _Gateway = getDefaultGateway(context);
        while (iT < 2
                && (_Gateway == null || _Gateway.equals("") || _Gateway.equals("0.0.0.0"))
        ) {
            try {
                Thread.sleep(500);
            } catch (Exception Err) {

            }

            _Gateway = getDefaultGateway(context);
            iT += 1;
        }

        Log.i("TAG", "Gateway IP:" + _Gateway);
        return _Gateway;
    }

    public static String getDefaultGateway(Context _mContext) {
        WifiManager wm = null;
        DhcpInfo d = null;
        String gw = "";
        try {
            wm = (WifiManager) _mContext.getSystemService(Context.WIFI_SERVICE);
            d = wm.getDhcpInfo();
            gw = intToIp(d.gateway);
        } catch (Exception Excptn) {

        }
        return gw;
    }

    /**
     * Same byte order as int2Sip.
     */
    public static String intToIp(int _ip)

    {

        return "" + (_ip & 0xFF) + "." +

                ((_ip >> 8) & 0xFF) + "." +

                ((_ip >> 16) & 0xFF) + "." +

                (_ip >> 24 & 0xFF);

    }

    /**
     * Base64 of "ACC:PWD" without wrapping, the token vacronCamHttpAction places after "Basic ".
     */
    public static String GetAdminBase64DecodedStr(String _ACC, String _PWD) {
        String URLiEncode01_STR = _ACC + ":" + _PWD;
        return new String(Base64.encode(URLiEncode01_STR.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Pushes the phone's current local date and time to the device: with the clock at 10:05:00 the
     * body is newdate=<yyyy/MM/dd>&newtime=10:05:00, dashes turned into slashes. Success means the
     * reply contains OK; any failure gives false.
     */
    public static boolean isSetDate(String _id, int _port, String _acc, String _pwd) {
        boolean isSet = false;
        try {

            SimpleDateFormat simpleDateFormat = null;
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String _m = simpleDateFormat.format(new Date());
            String[] _u = _m.split(" ");

            Log.i("TAG", "ResData:" + _u.toString());
            if (_u.length == 2) {

                String _date = _u[0];
                String _time = _u[1];
                _date = _date.replaceAll("-", "/");
                String Base64Str = _acc + ":" + _pwd;
                String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));
                String qqq = _date;


                String url = "http://" + _id + ":" + _port + "/vb.htm";
                String sendBuffer = "newdate=" + qqq + "&newtime=" + _time;
                String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
                Log.i("TAG", "ResData:" + ResData);
                if (ResData.indexOf("OK") >= 0) {
                    isSet = true;
                }


            }

        } catch (Exception Excptn) {

        }

        return isSet;
    }


    /**
     * Compares the top activity of the most recent task; from Android 5 getRunningTasks reports
     * only the caller's own tasks, which still covers this app's activities.
     */
    public static boolean isForeground(Context context, String className) {
        if (context == null
                || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null
                && list.size() > 0
                && className.equals(list.get(0).topActivity.getClassName())) {

            return true;
        }
        return false;
    }

    /**
     * Maps the default locale to "JP" when its string contains ja_JP, "TW" when it contains zh_TW
     * (zh_TW_#Hant included), and "EN" for everything else, such as zh_CN or plain ja.
     */
    public static String getLanguages() {
        String _AppLanguage = "EN";
        try {

            Locale m_language = Locale.getDefault();

            String _STR = m_language.toString();
            if (_STR.indexOf("ja_JP") >= 0) {

                return "JP";
            }

            if (_STR.indexOf("zh_TW") >= 0) {
                _AppLanguage = "TW";
            }

        } catch (Exception Excptn) {

        }
        return _AppLanguage;

    }

    /**
     * Shows the app name, version name and version code in a one-button dialog. _mContext must be
     * an Activity able to host a window, otherwise show throws and the exception is only printed.
     */
    public static void showAboutDialog(final Context _mContext) {


        String mVersionName = ""; //版本名稱
        int mVersionCode = 0; //版本編號

        try {
            mVersionName = _mContext.getPackageManager().getPackageInfo(_mContext.getPackageName(), 0).versionName;
            mVersionCode = _mContext.getPackageManager().getPackageInfo(_mContext.getPackageName(), 0).versionCode;


            String aboutString = _mContext.getResources().getString(R.string.app_name) + " " + _mContext.getResources().getString(R.string.about_version01)
                    + " " + mVersionName + " " + _mContext.getResources().getString(R.string.about_version02) + " "
                    + mVersionCode + " " + _mContext.getResources().getString(R.string.about_version03);


            new AlertDialog.Builder(_mContext)
                    .setTitle(_mContext.getResources().getString(R.string.about_title))
                    .setMessage(aboutString + "\n")
                    .setPositiveButton(R.string.about_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface aDialog, int aWhich) {
                                    aDialog.dismiss();

                                }
                            }).show();
        } catch (Exception Excptn) {
            Excptn.printStackTrace();

        }
    }

    /**
     * Turns hex text into a 24-character bit string: the first three digits give bits 1–12 and the
     * rest bits 13–24, each padded to 12 by printing the binary digits as a zero-filled decimal
     * number. "FFF001" gives twelve 1s then 000000000001. Text under four characters or non-hex
     * input returns 24 zeros, and a tail above FFF gives more than 24 characters.
     */
    public static String hexToBinary_24H(String _data) {
        String aa = "000000000000000000000000";

        try {
            String _H = _data.substring(0, 3);
            String _L = _data.substring(3, _data.length());
            int H = Integer.parseInt(_H, 16);
            int L = Integer.parseInt(_L, 16);

            aa = String.format("%012d", Long.parseLong(Integer.toBinaryString(H)))
                    + String.format("%012d", Long.parseLong(Integer.toBinaryString(L)));

        } catch (Exception Excptn) {
            Log.d("TAG", "hexToBinary err");
        }
        return aa;
    }

    /**
     * _URL is a host or host:port; uses the shared default-account token AdminBase64DecodedStr and
     * returns the reply only when it contains OK.
     */
    public static String GetInfo_DeviceType(String _URL) {
        try {
            String url = "http://" + _URL + "/vb.htm";
            String sendBuffer = "DeviceInfo";

            String ResData = vacronCamHttpAction(url, AdminBase64DecodedStr, sendBuffer);
            if (ResData.indexOf("OK") >= 0) {

                return ResData;

            } else {
                return "";
            }

        } catch (Exception Excptn) {
            Log.i("TAG", "GetInfo_DeviceTyp err:");
        }

        return "";
    }


    /**
     * Returns the text after "DeviceInfo=" in an OK reply, else "". If OK is present without that
     * marker, indexOf gives -1 and the result starts at character 10 of the reply.
     */
    public static String getDeviceInfo(String _id) {
        try {
            String url = "http://" + _id + "/vb.htm";
            String sendBuffer = "DeviceInfo";

            String ResData = vacronCamHttpAction(url, AdminBase64DecodedStr, sendBuffer);
            Log.i("TAG02", "getDeviceInfo:" + ResData);
            if (ResData.indexOf("OK") >= 0) {
                return ResData.substring(ResData.indexOf("DeviceInfo=") + "DeviceInfo=".length());
            }
        } catch (Exception Excptn) {

        }
        return "";
    }


    /**
     * Host-form counterpart of GetDeviceInfo using the default-account token; keeps the reply only
     * when it contains "model=".
     */
    public static String GetInfo_DeviceType2(String _URL) {

        try {
            String url = "http://" + _URL + "/DeviceInfo";
            String sendBuffer = "";

            String ResData = vacronCamHttpAction(url, Util.AdminBase64DecodedStr, sendBuffer);
            Log.i("TAG02", "GetInfo_DeviceType2:" + ResData);
            if (ResData.indexOf("model=") >= 0) {

                return ResData;

            } else {
                return "";
            }

        } catch (Exception Excptn) {
            Log.i("TAG", "GetInfo_DeviceTyp err:");
        }

        return "";
    }

    /**
     * Chooses the '+' or the space pattern by whether the text contains '+', reads it in the
     * device zone and writes UTC in T/Z form: on a UTC+8 device "…+10:00:00" gives "…T02:00:00Z".
     * Inverse of UTCdateToDate; bad input comes back unchanged.
     */
    public static String dateToUTCDate(String _date) {
        String UTCTime = _date;
        try {
            SimpleDateFormat ISODateFormat = null;
            if (_date.indexOf("+") >= 0) {
                ISODateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            } else {
                ISODateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

            Date myDate = ISODateFormat.parse(UTCTime);
            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            new_sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new_sdf.format(myDate);

        } catch (Exception Excptn) {
            Log.e("Tag", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }

    /**
     * Speaks HTTP/1.0 over a raw socket: POSTs an empty body to the URL's path on host:_port,
     * ignoring any port inside _url, reads until the server closes, and returns the UTF-8 text
     * from the first '{' on, dropping status line and headers. At most 409600 bytes are kept. An
     * error or read timeout before the close discards everything and returns "", and a reply
     * without '{' also gives "".
     */
    public static String webConnect(String _url, String _port, int _timeout) {
        byte[] bys3 = new byte[409600];
        byte[] out = new byte[409600];
        byte[] buffer = new byte[5120];
        int e_index3 = 0;
        boolean isBeginHit3 = false;
        int iRead = -1;
        StringBuffer sb = new StringBuffer();
        Socket socket = null;

        try {
            URL url = new URL(_url);
            socket = new Socket();

            // 5 s to connect; _timeout bounds each blocking read, not the whole exchange.
            socket.connect(new InetSocketAddress(url.getHost(), Integer.parseInt(_port)), 5000);
            socket.setSoTimeout(_timeout);


            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            String aaa3 = "";
            String path = url.getPath();
            String host = url.getHost();

            aaa3 = "POST " + path + " HTTP/1.0\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\n"
                    + "Host: " + host + "\r\n"
                    + "Content-Length: " + 0 + "\r\n\r\n";
            os.write(aaa3.getBytes("big5"));
            os.flush();
            int iLength = 0;
            // An HTTP/1.0 server closes the connection after replying, and that close, seen as
            // read returning -1, is what ends this loop.
            while (iLength < bys3.length
                    && (iRead = is.read(buffer, 0, Math.min(buffer.length, bys3.length - iLength))) != -1) {
                for (int aa = 0; aa < iRead; aa++) {
                    bys3[iLength + aa] = buffer[aa];

                }
                iLength += iRead;
            }

            if (iLength > 0) {
                // keep the response from the first '{' on
                e_index3 = 0;
                isBeginHit3 = false;
                for (int i = 0; i < iLength; i++) {

                    // Once the first '{' is seen every later byte is copied, so anything after the
                    // JSON body is kept too.
                    if (bys3[i] == '{') {
                        isBeginHit3 = true;
                    }
                    if (isBeginHit3) {
                        out[e_index3] = bys3[i];
                        e_index3++;
                    }

                }

                byte[] rt = new byte[e_index3];
                for (int i = 0; i < rt.length; i++) {
                    rt[i] = out[i];
                }

                String aaaaaa = new String(rt, "UTF-8");
                sb.append(aaaaaa);

            }


        } catch (Exception Excptn) {

            Excptn.printStackTrace();
            Log.e("TAG", "Abc:" + Excptn.getMessage());
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    /**
     * General form with caller-supplied patterns: parse with _dformat, add _m seconds, not minutes
     * as in dateAddDate2, and format with _dformat2 and _dformat3. Adding "90" to 10:00:00 gives
     * 10:01:30; failure returns {_date, "-1"}.
     */
    public static String[] dateAddDate3(String _date, String _m, String _dformat, String _dformat2, String _dformat3) {
        String UTCTime = _date;
        String[] rs = {UTCTime, "-1"};

        try {
            Date ISODate = new SimpleDateFormat(_dformat).parse(UTCTime);
            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.SECOND, Integer.valueOf(_m));
            SimpleDateFormat new_sdf = new SimpleDateFormat(_dformat2);
            SimpleDateFormat new_sdf1 = new SimpleDateFormat(_dformat3);
            rs[0] = new_sdf.format(CalendarObject.getTime());
            rs[1] = new_sdf1.format(CalendarObject.getTime());
            return rs;

        } catch (Exception Excptn) {
            Log.e("TAG", "dateAddDate3 err :" + Excptn.getMessage());
        }


        return rs;
    }

    /**
     * Adds _m seconds and keeps the input pattern, so "HH:mm:ss" text 10:00:00 with 90 gives
     * 10:01:30; bad input comes back unchanged.
     */
    public static String dateAddDate4(String _date, int _m, String _format) {
        String UTCTime = _date;
        try {

            Date ISODate = new SimpleDateFormat(_format).parse(UTCTime);

            Calendar CalendarObject = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            CalendarObject.setTime(ISODate);
            CalendarObject.add(Calendar.SECOND, _m);
            SimpleDateFormat new_sdf = new SimpleDateFormat(_format);

            return new_sdf.format(CalendarObject.getTime());

        } catch (Exception Excptn) {
            Log.e("TAG", "dateToUTCDate err :" + Excptn.getMessage());
            return _date;
        }
    }

    /**
     * Language code of the first configured locale, such as "en" or "zh"; from Android 7 the
     * locale list is read, earlier versions use the single locale field.
     */
    public static String getLanguage(Context _context) {
        Locale current = null;
        String _lan = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            current = _context.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = _context.getResources().getConfiguration().locale;
        }
        _lan = current.getLanguage();

        return _lan;
    }

    /**
     * Country code of the first configured locale, such as "TW", read the same way as getLanguage;
     * it can be empty for a language-only locale.
     */
    public static String getCountry(Context _context) {
        Locale current = null;
        String _country = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            current = _context.getResources().getConfiguration().getLocales().get(0);
        } else {
            current = _context.getResources().getConfiguration().locale;
        }
        _country = current.getCountry();
        return _country;
    }

    /**
     * Lower-case 64-digit hex of SHA-256 over the UTF-8 bytes; %064x puts back leading zeros that
     * BigInteger drops. Any failure, a null base included, returns null.
     */
    public static String getSHA256(final String base) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(base.getBytes("utf8"));
            String sha256 = String.format("%064x", new BigInteger(1, digest.digest()));
            return sha256;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads the group list stored as a JSON array of objects under getSPF_GROUP_LIST(accountName);
     * each element needs ID, NAME, DATA and MAPPID. A missing key or malformed element stops
     * parsing and keeps the entries already read; a missing or empty preference gives an empty
     * list.
     */
    public static ArrayList<HashMap<String, String>> getSPF_Group_Data(SharedPreferences sharedPreferences, String accountName) {
        ArrayList<HashMap<String, String>> _dData = new ArrayList<HashMap<String, String>>();

        String jsonString = sharedPreferences.getString(Util.getSPF_GROUP_LIST(accountName), "");
        if (jsonString != null && !jsonString.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject _JSONObject = new JSONObject(jsonArray.getString(i));
                        HashMap<String, String> spf_data = new HashMap<String, String>();
                        spf_data.put("ID", _JSONObject.getString("ID"));
                        spf_data.put("NAME", _JSONObject.getString("NAME"));
                        spf_data.put("DATA", _JSONObject.getString("DATA"));
                        spf_data.put("MAPPID", _JSONObject.getString("MAPPID"));
                        _dData.add(spf_data);
                    }
                }
            } catch (Exception Excptn) {
                Excptn.printStackTrace();
            }

        }
        return _dData;
    }

    /**
     * The raw value under the upload-flag key, or "" when absent.
     */
    public static String getSPF_Group_Upload_Flag(SharedPreferences sharedPreferences, String accountName) {

        String jsonString = sharedPreferences.getString(Util.getSPF_GROUP_LIST_Upload_Flag(accountName), "");
        return jsonString;
    }

    /**
     * Short standard-time name of the default zone; daylight time is not reflected because the
     * daylight argument is false.
     */
    public static String getTimeZone_GMT() {
        TimeZone tz = TimeZone.getDefault();// 返回默认时区
        return tz.getDisplayName(false, TimeZone.SHORT);// 计算TimeZone.SHORT类型的时区的名称
    }

    /**
     * Standard offset in seconds, ignoring daylight saving: UTC+8 gives 28800, UTC−5 gives −18000.
     */
    public static int getTimeZone_OffSet() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getRawOffset() / 1000;
    }

    /**
     * Turns '@;@'-joined records from processGMS_Event_ListTransToAry into display maps, newest
     * first. Sorting des in place ascending and walking it backwards gives descending time order,
     * since every record starts with "yyyy-MM-dd HH:mm:ss". With BVRTY true only level-1 events
     * from getEvent_Level are kept.
     */
    public static ArrayList<HashMap<String, String>> processGMS_Event_List(ArrayList<String> des, boolean BVRTY, String IP, String PORT , String ACCOUNT, String PASSWORD, String HPORT, String TIMEZONE) {

        ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();

        String m = "";

        if (des.size() > 0) {
            Collections.sort(des);

            for (int i = des.size() - 1; i >= 0; i--) {


                String[] aa = des.get(i).split("@;@");
                // The guard checks four fields but indexes up to 7 are read; a shorter record
                // throws inside the try and is skipped, so in effect eight fields are needed.
                if (aa.length >= 4) {

                    try {

                        HashMap<String, String> depMap = new HashMap<String, String>();
                        // Field positions read here: 0 time, 1 device id, 2 EVENT_TYPE, 3 memo, 4
                        // GMS_SERIAL_NO, 5 DL, 6 PB, 7 EVENT_SERIAL_NO.
                        // processGMS_Event_ListTransToAry writes time, deviceid, appdevid, memo,
                        // pb, download, haverdb and serialno in that order.
                        String _EventType = aa[2].trim();
                        depMap.put("DEVICE_ID", aa[1].trim());
                        depMap.put("EVENT_TIME", aa[0].trim());
                        depMap.put("EVENT_TYPE", _EventType);
                        depMap.put("MEMO", aa[3].trim());
                        depMap.put("GMS_SERIAL_NO", aa[4].trim());
                        depMap.put("IP", IP);
                        depMap.put("PORT", PORT);
                        depMap.put("HPORT", HPORT);
                        depMap.put("ACC", ACCOUNT);
                        depMap.put("PWD", PASSWORD);
                        depMap.put("PB", aa[6].trim());
                        depMap.put("DL", aa[5].trim());
                        depMap.put("EVENT_SERIAL_NO", aa[7].trim());
                        depMap.put("SHOW_DATE", "");
                        depMap.put("TZ", TIMEZONE);

                        // The first ten characters, the yyyy-MM-dd part, decide whether a new day
                        // begins.
                        String _date = aa[0].trim().substring(0, 10);
                        // SHOW_DATE is set only on the first record of each day in the walk, so a
                        // list can show one date header per day and blank ones below it.
                        if (!m.equals(_date)) {
                            depMap.put("SHOW_DATE", _date);
                            m = _date;
                        }


                        if (BVRTY) {

                            if (Util.getEvent_Level(_EventType) == 1) {
                                tmp.add(depMap);
                            }
                        } else {
                            tmp.add(depMap);
                        }
                    } catch (Exception Err) {

                    }
                }

            }
        }
        return tmp;
    }

    /**
     * Three tiers by exact string match: the first list is level 1, the second level 2, anything
     * else, unknown codes included, level 3. processGMS_Event_List keeps only level 1 when
     * filtering, and a null code throws.
     */
    public static int getEvent_Level(String _code) {
        if (
                _code.equals("206") || _code.equals("207") || _code.equals("208") || _code.equals("109") || _code.equals("111") || _code.equals("112")
                        || _code.equals("113") || _code.equals("303") || _code.equals("304") || _code.equals("1900") || _code.equals("1902")
                        || _code.equals("1903") || _code.equals("1904") || _code.equals("1905") || _code.equals("1906") || _code.equals("1909")
                        || _code.equals("1910") || _code.equals("1911") || _code.equals("1918") || _code.equals("1920") || _code.equals("1813")
                        || _code.equals("1814") || _code.equals("1815") || _code.equals("1816") || _code.equals("1820") || _code.equals("1822")
                        || _code.equals("1823") || _code.equals("1824")
        ) {
            return 1;
        } else if (
                _code.equals("16") || _code.equals("101") || _code.equals("102") || _code.equals("103") || _code.equals("104") || _code.equals("305")
                        || _code.equals("307") || _code.equals("1901") || _code.equals("1907") || _code.equals("1908") || _code.equals("1912")
                        || _code.equals("1919") || _code.equals("1921") || _code.equals("1811") || _code.equals("1812") || _code.equals("1827")
                        || _code.equals("1828")
        ) {
            return 2;
        }
        return 3;
    }

    /**
     * Appends to _eData itself and returns that same list. Each JSON object needs deviceid,
     * eventtime, appdevid, memo, download, haverdb and serialno; a failure stops at that element
     * and keeps the records added before it.
     */
    public static ArrayList<String> processGMS_Event_ListTransToAry(String _res, ArrayList<String> _eData, String pb) {

        ArrayList<String> _eDataResult = _eData;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (_res != null && !_res.equals("")) {
            int ii = Util.getTimeZone_OffSet();
            try {
                JSONArray jsonArray = new JSONArray(_res); // 轉換資料為Json格式
                if (jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject _JSONObject = (JSONObject) jsonArray.get(i);
                        String devicename = _JSONObject.getString("deviceid");
                        String eventtime1 = _JSONObject.getString("eventtime");
                        String msgby = _JSONObject.getString("appdevid");
                        String memo = _JSONObject.getString("memo");
                        int dls = _JSONObject.getInt("download");
                        int rdb = _JSONObject.getInt("haverdb");
                        int sn = _JSONObject.getInt("serialno");


                        // Characters 0–9 and 11–18 of eventtime make "yyyy-MM-dd HH:mm:ss"; the
                        // character between them and any zone suffix are ignored.
                        String aa = eventtime1.substring(0, 10);
                        String et = eventtime1.substring(11, 19);

                        aa = aa + " " + et;
                        // Parsed as UTC and printed by the same UTC formatter after adding the
                        // standard offset, which gives local wall time: "…T02:00:00" with offset
                        // 28800 becomes "… 10:00:00".
                        Date myDate = simpleDateFormat.parse(aa);

                        Calendar CalendarObject = Calendar.getInstance();
                        CalendarObject.setTime(myDate);
                        CalendarObject.add(Calendar.SECOND, ii);

                        String resStr = simpleDateFormat.format(CalendarObject.getTime());
                        // The memo field is followed by a space before its separator;
                        // processGMS_Event_List trims it off.
                        _eDataResult.add(resStr + "@;@" + devicename + "@;@" + msgby + "@;@" + memo + " @;@" + pb
                                + "@;@" + dls + "@;@" + rdb + "@;@" + sn

                        );
                    }

                }
            } catch (Exception Excptn) {

                Excptn.printStackTrace();
            }
        }
        return _eDataResult;
    }


    /**
     * Only the two-digit texts "01" to "12" map to a localized name; "1" or "13" give "".
     */
    public static String getMonthName(String _mo, Context context) {
        String m = _mo;
        if (_mo.equals("01")) {
            m = context.getResources().getString(R.string.event_Jan);
        } else if (_mo.equals("02")) {
            m = context.getResources().getString(R.string.event_Feb);
        } else if (_mo.equals("03")) {
            m = context.getResources().getString(R.string.event_Mar);
        } else if (_mo.equals("04")) {
            m = context.getResources().getString(R.string.event_Apr);
        } else if (_mo.equals("05")) {
            m = context.getResources().getString(R.string.event_May);
        } else if (_mo.equals("06")) {
            m = context.getResources().getString(R.string.event_Jun);
        } else if (_mo.equals("07")) {
            m = context.getResources().getString(R.string.event_Jul);
        } else if (_mo.equals("08")) {
            m = context.getResources().getString(R.string.event_Aug);
        } else if (_mo.equals("09")) {
            m = context.getResources().getString(R.string.event_Sep);
        } else if (_mo.equals("10")) {
            m = context.getResources().getString(R.string.event_Oct);
        } else if (_mo.equals("11")) {
            m = context.getResources().getString(R.string.event_Nov);
        } else if (_mo.equals("12")) {
            m = context.getResources().getString(R.string.event_Dec);
        } else {
            m = "";
        }

        return m;
    }

    /**
     * Exact-match lookup of a localized event label; an unlisted code such as "14" gets the
     * event_Code_NoDefine text, and a null code throws.
     */
    public static String getEventName(String _EventType, Context context) {
        String m = "";
        if (_EventType.equals("8")) {
            m = context.getResources().getString(R.string.event_Code_8);
        } else if (_EventType.equals("9")) {
            m = context.getResources().getString(R.string.event_Code_9);
        } else if (_EventType.equals("10")) {
            m = context.getResources().getString(R.string.event_Code_10);
        } else if (_EventType.equals("11")) {
            m = context.getResources().getString(R.string.event_Code_11);
        } else if (_EventType.equals("12")) {
            m = context.getResources().getString(R.string.event_Code_12);
        } else if (_EventType.equals("13")) {
            m = context.getResources().getString(R.string.event_Code_13);
        } else if (_EventType.equals("15")) {
            m = context.getResources().getString(R.string.event_Code_15);
        } else if (_EventType.equals("16")) {
            m = context.getResources().getString(R.string.event_Code_16);
        } else if (_EventType.equals("21")) {
            m = context.getResources().getString(R.string.event_Code_21);
        } else if (_EventType.equals("22")) {
            m = context.getResources().getString(R.string.event_Code_22);
        } else if (_EventType.equals("23")) {
            m = context.getResources().getString(R.string.event_Code_23);
        } else if (_EventType.equals("24")) {
            m = context.getResources().getString(R.string.event_Code_24);
        } else if (_EventType.equals("25")) {
            m = context.getResources().getString(R.string.event_Code_25);
        } else if (_EventType.equals("26")) {
            m = context.getResources().getString(R.string.event_Code_26);
        } else if (_EventType.equals("31")) {
            m = context.getResources().getString(R.string.event_Code_31);
        } else if (_EventType.equals("32")) {
            m = context.getResources().getString(R.string.event_Code_32);
        } else if (_EventType.equals("33")) {
            m = context.getResources().getString(R.string.event_Code_33);
        } else if (_EventType.equals("51")) {
            m = context.getResources().getString(R.string.event_Code_51);
        } else if (_EventType.equals("52")) {
            m = context.getResources().getString(R.string.event_Code_52);
        } else if (_EventType.equals("60")) {
            m = context.getResources().getString(R.string.event_Code_60);
        } else if (_EventType.equals("61")) {
            m = context.getResources().getString(R.string.event_Code_61);
        } else if (_EventType.equals("62")) {
            m = context.getResources().getString(R.string.event_Code_62);
        } else if (_EventType.equals("63")) {
            m = context.getResources().getString(R.string.event_Code_63);
        } else if (_EventType.equals("64")) {
            m = context.getResources().getString(R.string.event_Code_64);
        } else if (_EventType.equals("65")) {
            m = context.getResources().getString(R.string.event_Code_65);
        } else if (_EventType.equals("66")) {
            m = context.getResources().getString(R.string.event_Code_66);
        } else if (_EventType.equals("67")) {
            m = context.getResources().getString(R.string.event_Code_67);
        } else if (_EventType.equals("68")) {
            m = context.getResources().getString(R.string.event_Code_68);
        } else if (_EventType.equals("69")) {
            m = context.getResources().getString(R.string.event_Code_69);
        } else if (_EventType.equals("90")) {
            m = context.getResources().getString(R.string.event_Code_90);
        } else if (_EventType.equals("91")) {
            m = context.getResources().getString(R.string.event_Code_91);
        } else if (_EventType.equals("92")) {
            m = context.getResources().getString(R.string.event_Code_92);
        } else if (_EventType.equals("98")) {
            m = context.getResources().getString(R.string.event_Code_98);
        } else if (_EventType.equals("99")) {
            m = context.getResources().getString(R.string.event_Code_99);
        } else if (_EventType.equals("201")) {
            m = context.getResources().getString(R.string.event_Code_201);
        } else if (_EventType.equals("202")) {
            m = context.getResources().getString(R.string.event_Code_202);
        } else if (_EventType.equals("204")) {
            m = context.getResources().getString(R.string.event_Code_204);
        } else if (_EventType.equals("205")) {
            m = context.getResources().getString(R.string.event_Code_205);
        } else if (_EventType.equals("206")) {
            m = context.getResources().getString(R.string.event_Code_206);
        } else if (_EventType.equals("207")) {
            m = context.getResources().getString(R.string.event_Code_207);
        } else if (_EventType.equals("208")) {
            m = context.getResources().getString(R.string.event_Code_208);
        } else if (_EventType.equals("209")) {
            m = context.getResources().getString(R.string.event_Code_209);
        } else if (_EventType.equals("101")) {
            m = context.getResources().getString(R.string.event_Code_101);
        } else if (_EventType.equals("102")) {
            m = context.getResources().getString(R.string.event_Code_102);
        } else if (_EventType.equals("103")) {
            m = context.getResources().getString(R.string.event_Code_103);
        } else if (_EventType.equals("104")) {
            m = context.getResources().getString(R.string.event_Code_104);
        } else if (_EventType.equals("105")) {
            m = context.getResources().getString(R.string.event_Code_105);
        } else if (_EventType.equals("106")) {
            m = context.getResources().getString(R.string.event_Code_106);
        } else if (_EventType.equals("107")) {
            m = context.getResources().getString(R.string.event_Code_107);
        } else if (_EventType.equals("108")) {
            m = context.getResources().getString(R.string.event_Code_108);
        } else if (_EventType.equals("109")) {
            m = context.getResources().getString(R.string.event_Code_109);
        } else if (_EventType.equals("110")) {
            m = context.getResources().getString(R.string.event_Code_110);
        } else if (_EventType.equals("111")) {
            m = context.getResources().getString(R.string.event_Code_111);
        } else if (_EventType.equals("112")) {
            m = context.getResources().getString(R.string.event_Code_112);
        } else if (_EventType.equals("113")) {
            m = context.getResources().getString(R.string.event_Code_113);
        } else if (_EventType.equals("301")) {
            m = context.getResources().getString(R.string.event_Code_301);
        } else if (_EventType.equals("302")) {
            m = context.getResources().getString(R.string.event_Code_302);
        } else if (_EventType.equals("303")) {
            m = context.getResources().getString(R.string.event_Code_303);
        } else if (_EventType.equals("304")) {
            m = context.getResources().getString(R.string.event_Code_304);
        } else if (_EventType.equals("305")) {
            m = context.getResources().getString(R.string.event_Code_305);
        } else if (_EventType.equals("307")) {
            m = context.getResources().getString(R.string.event_Code_307);
        } else if (_EventType.equals("1900")) {
            m = context.getResources().getString(R.string.event_Code_1900);
        } else if (_EventType.equals("1901")) {
            m = context.getResources().getString(R.string.event_Code_1901);
        } else if (_EventType.equals("1902")) {
            m = context.getResources().getString(R.string.event_Code_1902);
        } else if (_EventType.equals("1903")) {
            m = context.getResources().getString(R.string.event_Code_1903);
        } else if (_EventType.equals("1904")) {
            m = context.getResources().getString(R.string.event_Code_1904);
        } else if (_EventType.equals("1905")) {
            m = context.getResources().getString(R.string.event_Code_1905);
        } else if (_EventType.equals("1906")) {
            m = context.getResources().getString(R.string.event_Code_1906);
        } else if (_EventType.equals("1907")) {
            m = context.getResources().getString(R.string.event_Code_1907);
        } else if (_EventType.equals("1908")) {
            m = context.getResources().getString(R.string.event_Code_1908);
        } else if (_EventType.equals("1909")) {
            m = context.getResources().getString(R.string.event_Code_1909);
        } else if (_EventType.equals("1910")) {
            m = context.getResources().getString(R.string.event_Code_1910);
        } else if (_EventType.equals("1911")) {
            m = context.getResources().getString(R.string.event_Code_1911);
        } else if (_EventType.equals("1912")) {
            m = context.getResources().getString(R.string.event_Code_1912);
        } else if (_EventType.equals("1913")) {
            m = context.getResources().getString(R.string.event_Code_1913);
        } else if (_EventType.equals("1914")) {
            m = context.getResources().getString(R.string.event_Code_1914);
        } else if (_EventType.equals("1915")) {
            m = context.getResources().getString(R.string.event_Code_1915);
        } else if (_EventType.equals("1916")) {
            m = context.getResources().getString(R.string.event_Code_1916);
        } else if (_EventType.equals("1917")) {
            m = context.getResources().getString(R.string.event_Code_1917);
        } else if (_EventType.equals("1918")) {
            m = context.getResources().getString(R.string.event_Code_1918);
        } else if (_EventType.equals("1919")) {
            m = context.getResources().getString(R.string.event_Code_1919);
        } else if (_EventType.equals("1920")) {
            m = context.getResources().getString(R.string.event_Code_1920);
        } else if (_EventType.equals("1921")) {
            m = context.getResources().getString(R.string.event_Code_1921);
        } else if (_EventType.equals("1999")) {
            m = context.getResources().getString(R.string.event_Code_1999);
        } else if (_EventType.equals("1811")) {
            m = context.getResources().getString(R.string.event_Code_1811);
        } else if (_EventType.equals("1812")) {
            m = context.getResources().getString(R.string.event_Code_1812);
        } else if (_EventType.equals("1813")) {
            m = context.getResources().getString(R.string.event_Code_1813);
        } else if (_EventType.equals("1814")) {
            m = context.getResources().getString(R.string.event_Code_1814);
        } else if (_EventType.equals("1815")) {
            m = context.getResources().getString(R.string.event_Code_1815);
        } else if (_EventType.equals("1816")) {
            m = context.getResources().getString(R.string.event_Code_1816);
        } else if (_EventType.equals("1817")) {
            m = context.getResources().getString(R.string.event_Code_1817);
        } else if (_EventType.equals("1818")) {
            m = context.getResources().getString(R.string.event_Code_1818);
        } else if (_EventType.equals("1819")) {
            m = context.getResources().getString(R.string.event_Code_1819);
        } else if (_EventType.equals("1820")) {
            m = context.getResources().getString(R.string.event_Code_1820);
        } else if (_EventType.equals("1821")) {
            m = context.getResources().getString(R.string.event_Code_1821);
        } else if (_EventType.equals("1822")) {
            m = context.getResources().getString(R.string.event_Code_1822);
        } else if (_EventType.equals("1823")) {
            m = context.getResources().getString(R.string.event_Code_1823);
        } else if (_EventType.equals("1824")) {
            m = context.getResources().getString(R.string.event_Code_1824);
        } else if (_EventType.equals("1825")) {
            m = context.getResources().getString(R.string.event_Code_1825);
        } else if (_EventType.equals("1826")) {
            m = context.getResources().getString(R.string.event_Code_1826);
        } else if (_EventType.equals("1827")) {
            m = context.getResources().getString(R.string.event_Code_1827);
        } else if (_EventType.equals("1828")) {
            m = context.getResources().getString(R.string.event_Code_1828);
        } else {
            m = context.getResources().getString(R.string.event_Code_NoDefine);
        }

        return m;
    }

    /**
     * From Android 10 copies the video into a subfolder of Movies through MediaStore and deletes
     * the source; earlier versions only ask the media scanner to index the file where it is and
     * return true. iMode 1 names the file event_video_<millis>.mp4 and any other mode
     * video_<millis>.mp4, but a source name containing ".mp4" after its first character is kept as
     * is.
     */
    public static boolean getSaveMp4(String _playback_videoPath, Context context, int iMode) {
        boolean rs = true;
        Log.i("TAG", "getSaveMp4 A01:" + Build.VERSION.SDK_INT + ",29");
        if (Build.VERSION.SDK_INT >= 29) {
            Log.i("TAG", "getSaveMp4 A02:");
            String[] mTmp = _playback_videoPath.split("/");
            String currentTime = "video_" + (System.currentTimeMillis()) + ".mp4";

            if (iMode == 0) {
                currentTime = "video_" + (System.currentTimeMillis()) + ".mp4";
            } else if (iMode == 1) {
                currentTime = "event_video_" + (System.currentTimeMillis()) + ".mp4";
            } else {
                currentTime = "video_" + (System.currentTimeMillis()) + ".mp4";
            }
            if (mTmp[mTmp.length - 1].indexOf(".mp4") > 0) {
                currentTime = mTmp[mTmp.length - 1];
            }
            Log.i("TAG", "getSaveMp4 001:" + currentTime);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/CamvistaLink_Video");
            values.put(MediaStore.Video.Media.TITLE, currentTime);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, currentTime);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // IS_PENDING 1 hides the entry from other apps while the bytes are written; it is set
            // back to 0 below once the copy succeeds.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            ContentResolver resolver = context.getContentResolver();
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri uriSavedVideo = resolver.insert(collection, values);

            ParcelFileDescriptor pfd;
            try {
                pfd = context.getContentResolver().openFileDescriptor(uriSavedVideo, "w");

                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());

                // Get the cached video
                FileInputStream in = new FileInputStream(_playback_videoPath);

                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                out.close();
                in.close();
                pfd.close();
            } catch (Exception e) {
                Log.d("TAG", "getSaveMp4 err 1");
                e.printStackTrace();
                rs = false;
                // On a failed copy the half-written entry is removed, so no empty video is left in
                // the gallery.
                context.getContentResolver().delete(uriSavedVideo, null, null);
                return rs;
            }


            values.clear();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(uriSavedVideo, values, null, null);
            try {
                // The source is deleted only after the MediaStore entry has been published.
                File file = new File(_playback_videoPath);
                file.delete();
            } catch (Exception ex) {
                Log.d("TAG", "getSaveMp4 err 2");
            }
        } else {
            Log.i("TAG", "getSaveMp4 B01:");
            String _DIRFolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + _playback_videoPath)));


        }
        return rs;
    }

    /**
     * Loads the whole body into memory and then writes savePath/fileName, replacing any existing
     * file. mkdir creates only the last folder level, so a missing parent makes the write fail and
     * the method return false. Only the connect phase is bounded, at 3 s.
     */
    public static boolean downLoadFromUrl(String urlStr, String fileName, String savePath) {
        boolean isSuss = false;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //設定超時間為3秒
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            //得到輸入流
            InputStream inputStream = conn.getInputStream();
            //獲取自己陣列
            byte[] getData = readInputStream(inputStream);

            //檔案儲存位置
            File saveDir = new File(savePath);
            if (!saveDir.exists()) {
                saveDir.mkdir();
            }
            File file = new File(saveDir + File.separator + fileName);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(getData);
            if (fos != null) {
                fos.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            isSuss = true;

            Log.i("TAG", "downLoadFromUrl:" + url + " download success");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSuss;
    }

    /**
     * 從輸入流中獲取位元組陣列
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Collects the stream into memory 1024 bytes at a time until read returns -1; inputStream
        // is not closed here, so the caller must close it.
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Removes the entries of _DIRFolder accepted by the filter; a missing folder gives a null
     * list, and the resulting exception is swallowed.
     */
    private static void deleteCacheTmpFile(String _DIRFolder) {

        try {
            FileFilter filter = new FileFilter() {
                boolean rtnValue = false;

                @Override
                public boolean accept(File pathname) {
                    if (pathname.isFile()) {

                        rtnValue = true;
                    }
                    return rtnValue;
                }
            };

            File[] fList = new File(_DIRFolder).listFiles(filter);
            if (fList.length > 0) {
                for (int i = 0; i < fList.length; i++) {
                    fList[i].deleteOnExit();
                    fList[i].delete();
                }
            }
        } catch (Exception Excptn) {

        }
    }

    /**
     * Above API 29 the folder moves under the app's external cache directory; at API 29 and below
     * it stays under the public external storage root. getSaveMp4 switches at 29 itself, so at
     * exactly 29 the file sits in the public folder but is copied through MediaStore.
     */
    public static String getMP4_FilePath(Context mContext) {
        String _DIRFolder = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + Util.strDownloadFilePathVideo;

        if (Build.VERSION.SDK_INT > 29) {
            _DIRFolder = mContext.getExternalCacheDir().getAbsolutePath() + Util.strDownloadFilePathVideo;
        }
        return _DIRFolder;
    }

    /**
     * Registers originalFileName with MediaStore and asks for a scan. From API 30 copyFileAfterQ
     * writes the bytes into the new entry and deletes the original; below 30 nothing is copied and
     * the entry points at the file through the DATA path set by getVideoContentValues. Any
     * exception returns false.
     */
    public static boolean saveVideotoAlbum(Context context, String originalFileName) {
        Boolean isSuccess = true;
        try {

            ContentResolver resolver = context.getContentResolver();
            File originalFile = new File(originalFileName);
            /** 將影片資訊存入資料庫 */
            final ContentValues values = Util.getVideoContentValues(originalFile, System.currentTimeMillis());
            Uri insertedUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            Util.copyFileAfterQ(context, resolver, originalFile, insertedUri, true);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri));
        } catch (Exception Excptn) {
            Excptn.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Does nothing below API 30. From 30 copies the file into insertedUri and, when the flag is
     * true, deletes the original afterwards; an IOException propagates before the delete, so the
     * source survives a failed copy.
     */
    private static void copyFileAfterQ(Context context, ContentResolver resolver, File originalFile, Uri insertedUri,boolean Boolean) throws IOException {
        Log.i("DOWNLOAD", "copyFileAfterQ:" + Build.VERSION.SDK_INT+" , "+ Build.VERSION_CODES.R+" , "+context.getApplicationInfo().targetSdkVersion);
        if (Build.VERSION.SDK_INT >= 30) {
            OutputStream os = resolver.openOutputStream(insertedUri,"w");
            Files.copy(originalFile.toPath(), os);
            os.close();
            if (Boolean) {
                originalFile.deleteOnExit();
                originalFile.delete();
            }
            Log.i("DOWNLOAD", "copyFileAfterQ 002:"+insertedUri.getPath());
        }
    }

    /**
     * Metadata for a new video row: DATE_TAKEN in milliseconds, DATE_ADDED and DATE_MODIFIED in
     * seconds (12345 ms gives 12 s), and the size taken from the file.
     */
    public static ContentValues getVideoContentValues(@NonNull File videoFile, long takeTimeMillis) {
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 subdirectory save
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        }
        values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, takeTimeMillis);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, takeTimeMillis / 1000);
        values.put(MediaStore.Video.Media.DATE_ADDED, takeTimeMillis / 1000);
        // From R on the media store refuses a _data path in the app's own storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, videoFile.length());
        return values;
    }


    /**
     * Adds a WPA/WPA2-PSK network, quoting SSID and key as WifiConfiguration expects, turns Wi-Fi
     * on and switches to it. If addNetwork returns -1 a saved configuration with the same SSID is
     * used instead; if there is none, -1 is passed on and enableNetwork returns false. All errors
     * are only printed.
     */
    public static void connectToWifi(Context context, String mSsid, String mPass) {
        try {
            WifiManager wifiManager = (WifiManager) (context.getSystemService(Context.WIFI_SERVICE));
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiManager.getConnectionInfo();
            wifiConfig.SSID = String.format("\"%s\"", mSsid);
            wifiConfig.preSharedKey = String.format("\"%s\"", mPass);
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiManager.setWifiEnabled(true);

            int networkId = wifiManager.addNetwork(wifiConfig);
            final int not_exist = -1;
            if (networkId == not_exist) {
                Log.i("TAG03", "connectToWifi:" + networkId);
                networkId = getExistingNetworkId(mSsid, context);
            }
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the network id of the first saved configuration whose SSID matches with or without
     * quotes, or -1 when none matches or the list is null.
     */
    private static int getExistingNetworkId(String SSID, Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                Log.i("TAG03", "getExistingNetworkId:" + existingConfig.SSID);
                // configured SSIDs are stored in quotes
                if (existingConfig.SSID.equals(SSID) || existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * The whole string must be ASCII letters; an empty string gives false because + needs at least
     * one character.
     */
    public static boolean isEnglish(String charaString) {
        return charaString.matches("[a-zA-Z]+");
    }

    /**
     * The whole string must be ASCII digits; empty text, a sign or a decimal point gives false.
     */
    public static boolean isNumber(String charaString) {
        return charaString.matches("[0-9]+");
    }


    /**
     * Seconds to {'+' form, yyyy, MM, dd} in the device zone; the defaults {"", "-1", "-1", "-1"}
     * remain if formatting fails.
     */
    public static String[] longToDateYMD(long value) {
        String[] Rs = {"", "-1", "-1", "-1"};
        try {


            SimpleDateFormat new_sdf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            SimpleDateFormat new_sdf1 = new SimpleDateFormat("yyyy");
            SimpleDateFormat new_sdf2 = new SimpleDateFormat("MM");
            SimpleDateFormat new_sdf3 = new SimpleDateFormat("dd");

            Date dateTime = new Date(value * 1000);//單位:毫秒

            Rs[0] = new_sdf.format(dateTime);
            Rs[1] = new_sdf1.format(dateTime);
            Rs[2] = new_sdf2.format(dateTime);
            Rs[3] = new_sdf3.format(dateTime);
        } catch (Exception Excptn) {

        }
        return Rs;
    }

    /**
     * Same output as byteArrayToHexString, so {0x0A, (byte) 0xFF} gives "0AFF", built by string
     * concatenation and upper-cased at the end.
     */
    public static String byte2hex(byte[] b) { // 二進位轉字串
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
        }
        return hs.toUpperCase();
    }

    /**
     * Removes "GMT" and ':' from the short zone name, so "GMT+08:00" becomes "+0800"; a zone whose
     * short name is an abbreviation comes back unchanged.
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        String _m = tz.getDisplayName(false, TimeZone.SHORT);
        _m = _m.replace("GMT", "");
        _m = _m.replace(":", "");
        return _m;
    }

    /**
     * Queries relay _No and returns "Y" only when its state is exactly 1. The expected reply, with
     * lines joined by vacronCamHttpAction, reads "OK RelayNoOK RelayAct=1"; that prefix is 22
     * characters, so substring(22) is the state. The prefix must open the reply for the offset to
     * line up, and any failure returns "N".
     */
    public static String getT06IO(String _URL, String _Port,
                                  String _ACC, String _PWD, int _No) {
        String ON_OFF = "N";
        try {
            String Base64Str = _ACC + ":" + _PWD;
            String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));

            String url = "http://" + _URL + ":" + _Port + "/vb.htm";
            String sendBuffer = "RelayNo=" + _No + "&RelayAct";
            String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
            if (ResData.contains("OK RelayNoOK RelayAct=")) {
                String resultString = ResData.substring(22, ResData.length());
                if (resultString.equals("1")) {
                    ON_OFF = "Y";
                }
            }
            Log.i("TAG", "info:" + ResData);
        } catch (Exception Excptn) {
            Log.i("TAG", "getT06IO err No =" + _No);
        }
        return ON_OFF;
    }

    /**
     * Sets relay _No to 1 or 0; success needs the joined reply to be exactly "OK RelayNoOK
     * RelayAct", and anything else, failure included, gives "N".
     */
    public static String setT06IO(String _URL, String _Port,
                                  String _ACC, String _PWD, int _No,
                                  boolean _isOn) {


        String Flag = _isOn ? "1" : "0";
        try {

            String Base64Str = _ACC + ":" + _PWD;
            String Base64DecodedStr = new String(Base64.encode(Base64Str.getBytes(), Base64.NO_WRAP));

            String url = "http://" + _URL + ":" + _Port + "/vb.htm";
            String sendBuffer = "RelayNo=" + _No + "&RelayAct=" + Flag;
            String ResData = vacronCamHttpAction(url, Base64DecodedStr, sendBuffer);
            if (ResData.equals("OK RelayNoOK RelayAct")) {
                return "Y";
            }
            Log.i("TAG", "info:" + ResData);

        } catch (Exception Excptn) {

            Log.i("TAG", "getT06IO err No =" + _No);

        }


        return "N";
    }

    /**
     * Walks the framework's private ActivityThread.mActivities by reflection and returns the first
     * record not marked paused, in map iteration order. It depends on the internal names
     * mActivities, paused and activity, which are outside the public SDK; any missing class,
     * method or field ends in null.
     */
    public static Activity getActivity() {
        Class activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Audio counterpart of saveVideotoAlbum: registers a WAV file, copies it from API 30 and
     * deletes the original, returning false on any exception.
     */
    public static boolean saveAudiotoAlbum(Context context, String originalFileName) {
        Boolean isSuccess = true;
        try {

            ContentResolver resolver = context.getContentResolver();
            File originalFile = new File(originalFileName);
            final ContentValues values = Util.getAudioContentValues(originalFile, System.currentTimeMillis());
            Uri insertedUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            Util.copyFileAfterQ(context, resolver, originalFile, insertedUri, true);

            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri));
        } catch (Exception Excptn) {
            Excptn.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }
    /**
     * Same shape as getVideoContentValues with audio/wav as type and a Music subfolder from
     * Android 11; the relative path is put under the Images constant, which names the same
     * relative_path column.
     */
    public static ContentValues getAudioContentValues(@NonNull File audioFile, long takeTimeMillis) {
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 subdirectory save
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Music/CamvistaLink/Recording");
        }
        values.put(MediaStore.Audio.Media.TITLE, audioFile.getName());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, audioFile.getName());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav");
        values.put(MediaStore.Audio.Media.DATE_TAKEN, takeTimeMillis);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, takeTimeMillis / 1000);
        values.put(MediaStore.Audio.Media.DATE_ADDED, takeTimeMillis / 1000);
        // From R on the media store refuses a _data path in the app's own storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) values.put(MediaStore.Audio.Media.DATA, audioFile.getAbsolutePath());
        values.put(MediaStore.Audio.Media.SIZE, audioFile.length());
        return values;
    }

    /**
     * True when notifications are enabled for the app as a whole; single channels can still be
     * switched off.
     */
    public static boolean isOpenPush(Context context) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
        return isEnabled;
    }

    /**
     * Epoch seconds, truncated, from ISO text with a numeric zone such as "+0800"; unparsable text
     * returns 0.
     */
    public static long sDateToTimestamp(String sDate) {
        long timestamp = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ");
            Date date = sdf.parse(sDate);

            long epoch = date.getTime();
            timestamp = epoch / 1000;

        } catch (Exception e) {

        }
        return timestamp;
    }

    /**
     * Ignores both arguments and returns true, so generateNotification always attaches the
     * playback extras.
     */
    public static boolean checkPushVideoPlayBack(String deviceType, String EventNum) {
        boolean isDone = true;
        return isDone;
    }
}
