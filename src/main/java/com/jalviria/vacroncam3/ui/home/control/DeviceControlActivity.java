package com.jalviria.vacroncam3.ui.home.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.FWUpload;
import com.jalviria.vacroncam3.tool.MyBaseAdapterIO;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.tool.relay_voice.GetMicAutio_Relay;
import com.jalviria.vacroncam3.tool.relay_voice.ToTalk_GMS;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackQueryActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One device's screen: live video in 1, 4, 9 or 16 panes, listening and talk, PTZ, door and IO
 * control, device settings, firmware upload, sharing, renaming and deleting. Network and storage
 * work runs on worker threads, which report back through main-looper handlers that update the
 * views.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    //-----------------------------------------------------------------------------------------
    DeviceManagement deviceManagement;
    /**
     * The settings and control branches switch on these codes. selectDType copies this value when
     * the connection list opens, and a saved type change writes it back.
     */
    int deviceType = 0; // 1:IPCAM,2:NVR,6:DK,8:GMS,9:Android WiFi,10:Car P2P

    //Id
    TextView tv_title,tv_share_device,tv_o_linkname;
    LinearLayout llSET,ll_control_io;
    ListView lvViewSET;
    ImageButton[] ib_cl_control;
    ImageButton ib_audio_full;
    ImageButton ib_audio;
    EditText et_o_name,et_file_name;
    Button btn_save,btn_update,btn_SETSave,btn_share_copy;
    ScrollView sv_control,sv_control_ptz,sv_control_door;
    ConstraintLayout cl_options,cl_ptz,cl01_options,cc_title_bg;
    ProgressBar loading_control,loading_setting;
    DoorControlView doorControlView;
    PTZControlView ptzControlView;
    MyBaseAdapterIO mbaIOControl;
    ArrayList<String[]> lvViewIOControlDate;
    IOControlView ioControlView;
    RelativeLayout rl_control_Update;
    TextView tv_Control_name;
    View view_changeData;
    View view_faceUploadImage;

    /**
     * Request codes for activity results. HANDLER_FACE_UPLOAD and HANDLER_FACE_SHOW_LOG match
     * handlerFaceAI cases 1 and 2.
     */
    public final int ACTIVITY_REQUEST_QRCODE_SCAN = 100;
    public final int ACTIVITY_REQUEST_IMAGE = 110;
    public final int ACTIVITY_REQUEST_CAMERA = 111;
    public final int ACTIVITY_REQUEST_CROP_PHOTO = 112;

    public final int HANDLER_FACE_UPLOAD = 1;
    public final int HANDLER_FACE_SHOW_LOG = 2;
    public final int FACE_IMAGE_TYPE_GALLERY = 1;
    public final int FACE_IMAGE_TYPE_CAM = 2;

    //for Log
    final String TAG = "Log_DeviceControl"; // for Log

    /**
     * Used to reject a name that another local database device already has, on both rename and
     * settings save.
     */
    ArrayList<String> ALL_DName; // 資料庫中所有的設備名稱
    //-----------------------------------------------------------------------------------------------------

    //---------設定 設定
    ArrayList<String[]> lvViewSETDate;
    ArrayList<String[]> lvViewSETConnectDate;
    MyBaseAdapterSET mbaSET,mbaSETConnect;
    ADASBaseAdapter adasBASet;
    boolean isShowOptions = false;
    /**
     * Decides what a list row click means and which save path runs. Back from 1 or 2 returns to
     * the settings list.
     */
    int listViewType = 0; //0:設定 1:連線 2:ADAS
    /**
     * -1 until a connection list has been opened.
     */
    int selectDType = -1;
    int currSelectCH = -1;

    MyVideoView currVideoView;
    boolean isMainStreamHW = false;
    boolean isMainStream = false;
    boolean HWDecoder = false;

    /**
     * Panes are numbered from 1.
     */
    int currImageViewIdx=1;
    private int currFilpScreenNum= 4;
    int currWindows = 1; // 目前顯示 單窗/四窗/九窗/十六窗
    /**
     * Must stay declared after currFilpScreenNum, because a field initializer cannot read a later
     * field by simple name. It starts at 4 panes.
     */
    int currWindowsType = currFilpScreenNum; // 目前顯示 四窗/九窗/十六窗
    int currWundowPage = 1; // 目前顯示 1 頁 2頁
    /**
     * Format "panes-page", so "9-2" is page 2 of the nine-pane layout.
     */
    String preWindowsTypePage="4-1"; // 前一次顯示的 窗格-頁次
    private SurfaceView currSurfaceView = null;
    boolean isPort=true; // 顯示直向
    int videoLayputHeight = 0;
    int viewLayoutHeight=0; //view_layout的高度
    int viewLayoutWidth=0; //view_layout的寬度

    long pressedImageViewTime = 0;


    int deviceAllCh = 0;  //網路設備的總頻道數
    String bIsP2P = "N";
    /**
     * Sized for the 16-pane layout.
     */
    int[] mChOfView = {
            -1,-1,-1,-1,
            -1,-1,-1,-1,
            -1,-1,-1,-1,
            -1,-1,-1,-1,
    }; // 每個窗格的 ch no , -1 表示沒開啟
    boolean isRunRelay = false;
    boolean isSetBitmap = true;
    boolean isDisconnectedP2P = false;  // 是否關閉連接P2P
    public Timer m_videoTimer_P2P = null;
    public GetVideoThread_P2P m_videoThread_P2P;
    /**
     * Every per-pane array has 16 slots, one per pane of the largest layout. m_videoTimerAry[i] is
     * paired with m_videoThread_RealyAry[i].
     */
    public GetVideoThread_P2P[] m_videoThread_RealyAry = new GetVideoThread_P2P[16];
    public GetVideoThread_WiFi_Simple_Connect[] m_SCvideoThread_Ary = new GetVideoThread_WiFi_Simple_Connect[16];//簡易連線
    public GetVideoThread_IP[] m_VideoThread_IP_Ary = new GetVideoThread_IP[16];
    public Timer[] m_videoTimerAry = new Timer[16];
    public GetVideoThread_IP m_VideoThread_IP_Audio = null;
    public Timer m_videoTimerIP = null;
    public GetVideoThread_DK_IP[] m_VideoThread_DK_IP_Ary = new GetVideoThread_DK_IP[16];
    private GetVideoThread_DK_IP m_videoThread_subsidy = null; // 副碼串流的執行緒
    private Timer m_videoTimer_subsidy = null; // 副碼串流的Timer
    public GetVideoThread_DK_IP m_VideoThread_DK_IP_Audio = null;
    private GetVideoThread_IPCam_IP m_VideoThread_IPCam_IP = null; // 主碼串流的執行緒
    private GetVideoThread_IPCam_IP m_videoThread_subsidy_IPCam = null; // 副碼串流的執行緒

    Boolean isOpenAudio =false;
    Boolean isOpenVoice = false;
    int openAudioCH = -1;
    GetMicAutio_Relay gmaRelay = null;
    getMicAudio gma = null;
    AudioRecord audioRecord = null;
    ToTalk_GMS gmaGMS = null;
    boolean isDBDevice = false;
    //------------------------------------------------------------------設定
    boolean set_isOpenEyePWD = false;
    int changeDataSelectPosition = -1;
    //----------------------------------------------------------------------------
    boolean bIsScanRtn = false;
    String QRCodeValue = "";
    private boolean bGuest_Login = false;
    String language = "";
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //for WIFI
    HashMap<String, String> Map_Device_Setting = new HashMap<String, String>();
    /**
     * Map_Device_Setting holds the values being edited. This map holds the values the device last
     * accepted, and a GMS save sends only the keys that differ between the two.
     */
    HashMap<String, String> Map_Save_Device_Setting = new HashMap<String, String>();

    boolean isGMS_Device_Setting = false;
    boolean is1_1 = false;
    private ProgressDialog progdialog = null;
    private String mPath = "";
    int face_getImageType = -1;
    int scrollPos = 0;
    int scrollTop = 0;

    boolean isDSM_CalibrationView = false;
    //Listener
    private View.OnClickListener btn_updateFWListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Must match the path checked by ib_cl_Update_Listener, which enables btn_update only
            // when this file exists and is not empty.
            String uploadFilePath = Util.WiFi_FW_NAME;
            String FilePath = "";
            FilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/Android/media/" + getPackageName() + "/UpdateFile/" + uploadFilePath;

            // The spinner cannot be cancelled or touched away, so the user waits for FWUpload.
            // Only Update_Handler dismisses it.
            progdialog = new ProgressDialog(DeviceControlActivity.this);
            progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progdialog.setMessage(getResources().getText(R.string.set_wifi_upload_fw).toString());
            progdialog.setCanceledOnTouchOutside( false );
            progdialog.setCancelable( false );
            progdialog.show();
            // 接收 FWUpload 上傳結果
            Handler Update_Handler = new Handler(Looper.getMainLooper()){
                // FWUpload runs on its own thread and reports here on the main looper. what 1
                // carries the result string, with "Y" meaning uploaded. Any other what only closes
                // the spinner, without a message.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String status = (String)msg.obj;
                    switch (msg.what) {
                        case 1:
                            if (progdialog != null) {
                                progdialog.dismiss();
                                progdialog = null;
                            }
                            if (status.equals("Y")) {
                                new AlertDialog.Builder(DeviceControlActivity.this)
                                        .setCancelable(false)
                                        .setTitle(getResources().getString(R.string.Msg))
                                        .setMessage(getResources().getString(R.string.set_upload_msg_ok))
                                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                // After a successful upload the activity returns
                                                // RESULT_OK and closes once the user confirms.
                                                setResult(RESULT_OK, intent);
                                                finish();//離開目前畫面
                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.set_upload_msg_err), Toast.LENGTH_LONG).show();
                            }
                            break;

                        default:
                            if (progdialog != null) {
                                progdialog.dismiss();
                                progdialog = null;
                            }
                            break;
                    }
                }
            };
            String dDefaultIp = deviceManagement.getIp(); //Default IP
            String dAcc = deviceManagement.getAcc();
            String dPwd = deviceManagement.getPwd();
            // 建立子執行緒 FWUpload，進行檔案的上傳
            FWUpload uploader = new FWUpload(FilePath, DeviceControlActivity.this,Update_Handler,dDefaultIp,dAcc,dPwd);
            // The click returns at once; the spinner stays up until Update_Handler hears back.
            uploader.start();
        }
    };
    private View.OnClickListener btn_shareCopyListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ClipboardManager cmb =(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the share link that Handler_server case 18 put into tv_o_linkname.
            cmb.setText(tv_o_linkname.getText());
            AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.share_msg09));
        }
    };
    private View.OnClickListener btn_shareCloseListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Closing the share panel hides both option panels and re-enables the control buttons.
            cl_options.setVisibility(View.GONE);
            cl01_options.setVisibility(View.GONE);
            try {
                if (ib_cl_control != null && ib_cl_control[0] != null) {
                    ib_cl_control[0].setEnabled(true);
                }
                if (ib_cl_control != null && ib_cl_control[0] != null) {
                    ib_cl_control[1].setEnabled(true);
                }
                if (ib_cl_control != null && ib_cl_control[0] != null) {
                    ib_cl_control[2].setEnabled(true);
                }
            } catch (Exception e) {

            }
        }
    };
    // 分享裝置
    private View.OnClickListener tv_shareDeviceListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Log.i("TAG","tv_shareDeviceListener 001");
            // The share entry is disabled while the insert request is running, so repeated taps do
            // not start more requests.
            tv_share_device.setEnabled(false);
            ib_cl_control[0].setEnabled(true);
            ib_cl_control[1].setEnabled(true);
            ib_cl_control[2].setEnabled(true);
            new Thread(new Runnable() {
                public void run() {
                    Log.i("TAG","tv_shareDeviceListener 002:"+Home_Fragment.user_account+" , "+deviceManagement.getSerial_NO()+" , "+deviceManagement.getType());
                    String Serial_NO = "";
                    // A serial with exactly one underscore is cut to the part before it, so
                    // "A1B2_3" becomes "A1B2". A serial with no underscore, or with several, is
                    // sent whole. Here the cut applies to every type, while delete, rename and
                    // settings save apply it only to type 8.
                    String[]asd = deviceManagement.getSerial_NO().split("_");
                    if (asd.length == 2) {
                        Serial_NO = asd[0];;
                    } else {
                        Serial_NO = deviceManagement.getSerial_NO();
                    }

                    Log.i("TAG","tv_shareDeviceListener 003:"+Home_Fragment.user_account+","+Serial_NO);
                    String statusTypeNO = AccountManagementUtil.InsertDeviceShare(Home_Fragment.user_account,Serial_NO);
                    Message msg = new Message();
                    msg.what = 18; // 分享裝置 Insert 回應
                    msg.obj = statusTypeNO;
                    Handler_server.sendMessage(msg);
                }
            }).start();
        }
    };

    //設定檔儲存
    private View.OnClickListener b_SETSaveListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // ADAS values are saved through uploadADADData on this thread; every other list saves
            // on the worker thread below.
            if (listViewType == 2) {
                uploadADADData();
            } else {
                // 建立子執行緒，進行設定的上傳
                new Thread(new Runnable() {
                    public void run() {
                        String status = "";
                        // GMS device-side settings: only keys whose value differs from the last
                        // accepted snapshot are sent.
                        if(isGMS_Device_Setting){  // GMS setting
                            Log.i("TAG02","isGMS_Device_Setting 001:"+isGMS_Device_Setting);
                            HashMap<String, String> saveDiffMap =  new HashMap<>();
                            // Each key is compared in its own try block. A key missing from
                            // Map_Device_Setting throws on equals and is skipped. A key present
                            // there but missing from Map_Save_Device_Setting compares unequal and
                            // is sent.
                            try {
                                // 先 比較 g_sensor_en 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!Map_Device_Setting.get("g_sensor_en").equals(Map_Save_Device_Setting.get("g_sensor_en"))) {
                                    //沒有就加入
                                    saveDiffMap.put("g_sensor_en",Map_Device_Setting.get("g_sensor_en"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 g_sensor_x 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("g_sensor_x")).equals(Map_Save_Device_Setting.get("g_sensor_x"))) {
                                    //沒有就加入
                                    saveDiffMap.put("g_sensor_x",Map_Device_Setting.get("g_sensor_x"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 g_sensor_y 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("g_sensor_y")).equals(Map_Save_Device_Setting.get("g_sensor_y"))) {
                                    //沒有就加入
                                    saveDiffMap.put("g_sensor_y",Map_Device_Setting.get("g_sensor_y"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 g_sensor_z 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("g_sensor_z")).equals(Map_Save_Device_Setting.get("g_sensor_z"))) {
                                    //沒有就加入
                                    saveDiffMap.put("g_sensor_z",Map_Device_Setting.get("g_sensor_z"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 preosd_pl_en 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("preosd_pl_en")).equals(Map_Save_Device_Setting.get("preosd_pl_en"))) {
                                    //沒有就加入
                                    saveDiffMap.put("preosd_pl_en",Map_Device_Setting.get("preosd_pl_en"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較  preosd_plate 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("preosd_plate")).equals(Map_Save_Device_Setting.get("preosd_plate"))) {
                                    //沒有就加入
                                    saveDiffMap.put("preosd_plate",Map_Device_Setting.get("preosd_plate"));
                                }
                            } catch (Exception e) {
                            }

                            //============================================================
                            try {
                                // 先 比較 sys_tz 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("sys_tz")).equals(Map_Save_Device_Setting.get("sys_tz"))) {
                                    //沒有就加入
                                    saveDiffMap.put("sys_tz",Map_Device_Setting.get("sys_tz"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 sys_accoffsec 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("sys_accoffsec")).equals(Map_Save_Device_Setting.get("sys_accoffsec"))) {
                                    //沒有就加入
                                    saveDiffMap.put("sys_accoffsec",Map_Device_Setting.get("sys_accoffsec"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 net_hbsec 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("net_hbsec")).equals(Map_Save_Device_Setting.get("net_hbsec"))) {
                                    //沒有就加入
                                    saveDiffMap.put("net_hbsec",Map_Device_Setting.get("net_hbsec"));
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // 先 比較 net_server 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("net_server")).equals(Map_Save_Device_Setting.get("net_server"))) {
                                    //沒有就加入
                                    saveDiffMap.put("net_server",Map_Device_Setting.get("net_server"));
                                }
                            } catch (Exception e) {
                            }

                            try {
                                // 先 比較 cam_rec 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("cam_rec")).equals(Map_Save_Device_Setting.get("cam_rec"))) {
                                    //沒有就加入
                                    saveDiffMap.put("cam_rec",Map_Device_Setting.get("cam_rec"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 cam_mirror 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("cam_mirror")).equals(Map_Save_Device_Setting.get("cam_mirror"))) {
                                    //沒有就加入
                                    saveDiffMap.put("cam_mirror",Map_Device_Setting.get("cam_mirror"));
                                }
                            } catch (Exception e) {
                            }


                            //============================================================
                            try {
                                // 先 比較 enc_sres 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("enc_sres")).equals(Map_Save_Device_Setting.get("enc_sres"))) {
                                    //沒有就加入
                                    saveDiffMap.put("enc_sres",Map_Device_Setting.get("enc_sres"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 enc_sfps 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("enc_sfps")).equals(Map_Save_Device_Setting.get("enc_sfps"))) {
                                    //沒有就加入
                                    saveDiffMap.put("enc_sfps",Map_Device_Setting.get("enc_sfps"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 enc_sbit 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("enc_sbit")).equals(Map_Save_Device_Setting.get("enc_sbit"))) {
                                    //沒有就加入
                                    saveDiffMap.put("enc_sbit",Map_Device_Setting.get("enc_sbit"));
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // 先 比較 enc_reca 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("enc_reca")).equals(Map_Save_Device_Setting.get("enc_reca"))) {
                                    //沒有就加入
                                    saveDiffMap.put("enc_reca",Map_Device_Setting.get("enc_reca"));
                                }
                            } catch (Exception e) {
                            }
                            // The map value gets a literal "0" appended before sending, so "25"
                            // goes out as "250". The comparison still uses the unappended value,
                            // so the snapshot keeps "25" and the key counts as unchanged next
                            // time.
                            try {
                                // 先 比較 sys_tempul 值是不是與 上傳最後儲存 的值一樣 , 不一樣才加入
                                if (!(Map_Device_Setting.get("sys_tempul")).equals(Map_Save_Device_Setting.get("sys_tempul"))) {
                                    //沒有就加入
                                    saveDiffMap.put("sys_tempul",Map_Device_Setting.get("sys_tempul") + "0");
                                }
                            } catch (Exception e) {
                            }

                            // Account, upper-case SHA-256 password hash and device id are added
                            // once, ahead of the first changed key. If no key changed, the flag
                            // stays false and no request is made.
                            boolean check_user_token = false;

                            // Get keys
                            Iterator<String> keys = saveDiffMap.keySet().iterator();
                            // saveDiffMap is a HashMap, so the changed keys follow no fixed order.
                            // Only the three credential pairs are sure to come first.
                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            String key01 = "";
                            while(keys.hasNext()){
                                key01 = keys.next();
                                if (check_user_token == false) {
                                    params.add(new BasicNameValuePair("username", deviceManagement.getAcc()));
                                    params.add(new BasicNameValuePair("password", Util.getSHA256(deviceManagement.getPwd()).toUpperCase()));
                                    params.add(new BasicNameValuePair("deviceid", deviceManagement.getDeviceid()));
                                    check_user_token = true;
                                }
                                String value=saveDiffMap.get(key01);
                                params.add(new BasicNameValuePair(key01, value));
                                Log.i("TAG02",key01+":"+value);
                            }
                            if (check_user_token) { // 代表有不同值
                                GetGMS_Datas gGD = new GetGMS_Datas();
                                String result = gGD.setDeviceSetting(deviceManagement.getIp(), deviceManagement.getHPort(), params);
                                Log.i("TAG02","setDeviceSetting:"+result);
                                // isSuccess turns false only when the reply parses and its message
                                // is not "success", ignoring case. The snapshot is refreshed only
                                // when the reply parses and the message is "success".
                                boolean isSuccess = true;
                                if (result != null && !result.equals("")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String str_message = jsonObject.getString("message");
                                        // The clone makes the snapshot independent of later edits
                                        // to Map_Device_Setting, so the next save sends only keys
                                        // changed after this point. The clone is shallow, but its
                                        // String values cannot change.
                                        if (!str_message.equalsIgnoreCase("success")) {
                                            isSuccess = false;
                                        } else {
                                            //表示已經傳送完成
                                            Map_Save_Device_Setting = (HashMap<String, String>) Map_Device_Setting.clone();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // "000" is what MyHandler case 101 treats as success; any other
                                // text is shown to the user as is.
                                status = isSuccess ? "000" : getResources().getString(R.string.server_register_status_save_ng);// 有錯誤
                            } else {
                                // With nothing changed this text goes to case 101, which shows it
                                // and leaves the panel open.
                                status = getResources().getString(R.string.server_register_status_no_data_update);
                            }
                            //發送上傳結果的資訊
                            Message msg = new Message();
                            msg.what = 101;
                            msg.obj = status;
                            MyHandler.sendMessage(msg);
                        }else{   //非GMS回傳
                            // Android WiFi P2P: the new account and password are stored through
                            // AccountManagementUtil, keyed by UID. ACC, PWD and UID must all be
                            // present in Map_Device_Setting, since equals is called on each. Any
                            // empty value posts what 95 (incomplete data) and nothing is stored.
                            if (Util.isWiFi_P2P) {
                                String new_acc = Map_Device_Setting.get("ACC");
                                String new_pwd = Map_Device_Setting.get("PWD");
                                String new_uid = Map_Device_Setting.get("UID");
                                Log.i("TAG02","new_acc:"+new_acc+","+Util.WiFi_ACC);
                                if (new_acc.equals("") || new_pwd.equals("") || new_uid.equals("")) {
                                    Message msg = new Message();
                                    msg.what = 95;
                                    Handler_server.sendMessage(msg);
                                } else {
                                    AccountManagementUtil.saveWiFi_ACC(DeviceControlActivity.this, new_uid, new_acc);
                                    AccountManagementUtil.saveWiFi_PWD(DeviceControlActivity.this, new_uid, new_pwd);
                                    Map_Device_Setting.put("ACC", new_acc);
                                    Map_Device_Setting.put("PWD", new_pwd);
                                    // The static Util values and deviceManagement are updated too,
                                    // so later connections in this session use the new account and
                                    // password.
                                    Util.WiFi_ACC = new_acc;
                                    Util.WiFi_PWD = new_pwd;
                                    deviceManagement.setAcc(new_acc);
                                    deviceManagement.setPwd(new_pwd);
                                    //發送上傳結果的資訊  ( 已完成 )
                                    Message msg = new Message();
                                    msg.what = 92;
                                    Handler_server.sendMessage(msg);
                                }
                            } else {
                                Log.i("TAG02","isGMS_Device_Setting 002:"+isGMS_Device_Setting);
                                // The connection rows are read by position. 0 is type, 1 name, 2
                                // UID or address, 3 MAC or stream port, 4 channels, 5 account and
                                // 6 password. After those comes push at 7, or for type 8 the HTTP
                                // port at 7 and push at 8. The row builders in the item click
                                // listener fix this order, so reordering rows there changes what
                                // gets saved here.
                                String new_name = lvViewSETConnectDate.get(1)[1];
                                String new_type = String.valueOf(selectDType);
                                String new_ip = deviceManagement.getIp()==null?"":deviceManagement.getIp();
                                String new_uid = lvViewSETConnectDate.get(2)[1];
                                String new_mac = lvViewSETConnectDate.get(3)[1];
                                String new_ch = lvViewSETConnectDate.get(4)[1];
                                String new_acc = lvViewSETConnectDate.get(5)[1];
                                String new_pwd = lvViewSETConnectDate.get(6)[1];
                                String new_port = deviceManagement.getPort();
                                String new_hport = "0";
                                String isPush = "N";
                                int inSize = lvViewSETConnectDate.size();
                                // The push row is found by its localized title, not by index. Its
                                // value comes from the adapter's switch state and is written back
                                // into the row. Without a push row, isPush stays "N".
                                for(int i=0;i<inSize;i++){
                                    String[] dsetData = lvViewSETConnectDate.get(i);
                                    if (dsetData[0].equals(getResources().getString(R.string.title_push))) {
                                        try {
                                            dsetData[1] = mbaSETConnect.getIsOpenPush()?"Y":"N";
                                            lvViewSETConnectDate.set(i, dsetData);
                                            isPush = lvViewSETConnectDate.get(i)[1];
                                        } catch (Exception e) {

                                        }
                                        break;
                                    }
                                }
                                deviceManagement.setIsPush(isPush);
                                // A DK (type 6) added by IP uses rows 2 and 3 as address and
                                // stream port, keeps its stored MAC and clears the UID.
                                if(bIsP2P.equalsIgnoreCase("N") && Integer.valueOf(deviceManagement.getType()) == 6){
                                    new_ip = lvViewSETConnectDate.get(2)[1];
                                    new_port = lvViewSETConnectDate.get(3)[1];
                                    new_mac = deviceManagement.getMac();
                                    new_uid = "";
                                }else{
                                    new_port = deviceManagement.getPort();
                                }
                                // Type 8 rows carry address, stream port and HTTP port at 2, 3 and
                                // 7 in both of its layouts.
                                if(Integer.valueOf(deviceManagement.getType()) == 8){
                                    new_ip = lvViewSETConnectDate.get(2)[1];
                                    new_port = lvViewSETConnectDate.get(3)[1];
                                    new_hport = lvViewSETConnectDate.get(7)[1];
                                }
                                // Local database device: a new name equal to another stored
                                // device's name fails with the name-exists text, while keeping its
                                // own current name is allowed. Status starts at "013" and becomes
                                // "000" only when updateDB returns true, so a type 8 device
                                // reports "013" on this path.
                                if(isDBDevice){   //DB RETURN
                                    Log.i("TAG02","isGMS_Device_Setting 003:"+isGMS_Device_Setting);
                                    String statusTypeNO = "013";
                                    boolean SameName = false;
                                    for (String ddNmae : ALL_DName) {
                                        if (new_name.equals(ddNmae)) {
                                            if (!new_name.equals(deviceManagement.getName())) {
                                                statusTypeNO = getResources().getString(R.string.add_d_name_exists);
                                                SameName = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!SameName) {
                                        if(Integer.valueOf(deviceManagement.getType()) != 8) {
                                            boolean isUpdate = updateDB(deviceManagement.getSerial_NO(), new_name, new_type, new_ip, deviceManagement.getPort(), deviceManagement.getIs_P2P(), new_uid, new_acc, new_pwd, new_ch, deviceManagement.getIsAudio(), deviceManagement.getIS_Maim(), new_mac, deviceManagement.getWifi_is_conn(), deviceManagement.getWifi_name(), deviceManagement.getWifi_pwd());

                                            if (isUpdate) {
                                                statusTypeNO = "000";
                                            }
                                        }
                                    }
                                    //發送上傳結果的資訊
                                    Message msg = new Message();
                                    msg.what = 13;
                                    msg.obj = statusTypeNO;
                                    MyHandler.sendMessage(msg);
                                    // The home list is flagged for reload whatever the status.
                                    TabbedActivity.ReloadHome_Fragment_Activity_Data = true; //回主選單要重新載入資料
                                }else{  //SERVER RETURN
                                    String statusTypeNO = "";
                                    // Shared users keep their device list as JSON in local
                                    // storage. The matching entry is edited in place, the whole
                                    // list is written back and then sent on through
                                    // Util.sendDeviceDataToServer. An empty or unreadable list
                                    // yields "013".
                                    if(bGuest_Login){   //共享使用者
                                        Log.i("TAG02","isGMS_Device_Setting 004:"+isGMS_Device_Setting);
                                        List<HashMap<String, String>> DeviceList = new ArrayList<HashMap<String, String>>();
                                        String guestDsetData = AccountManagementUtil.getGuestDeviceList(DeviceControlActivity.this);
                                        if (guestDsetData != null && !guestDsetData.equals("")) {
                                            try {
                                                JSONArray jsonArray = new JSONArray(guestDsetData);
                                                HashMap<String, String> itemMap = new HashMap<String, String>();
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    String itemdata = jsonArray.getString(i);
                                                    JSONObject jsonObject = new JSONObject(itemdata);
                                                    if (jsonObject != JSONObject.NULL) {
                                                        itemMap = AccountManagementUtil.toMap(jsonObject);
                                                        DeviceList.add(itemMap);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (DeviceList.size() > 0) {
                                            statusTypeNO = "000";

                                            String serialNO = "";
                                            if(Integer.valueOf(deviceManagement.getType()) == 8){
                                                String[] asd = deviceManagement.getSerial_NO().split("_");
                                                if (asd.length == 2) {
                                                    serialNO = asd[0];
                                                } else {
                                                    serialNO = deviceManagement.getSerial_NO();
                                                }
                                                new_hport = lvViewSETConnectDate.get(7)[1];
                                            }else{
                                                serialNO = deviceManagement.getSerial_NO();
                                                // 只有 IP 的 DK 且 Port 不為 0 時保留輸入的 Port
                                                if(!bIsP2P.equalsIgnoreCase("N") || Integer.valueOf(deviceManagement.getType()) != 6 || new_port.equals("0")){
                                                    new_port = deviceManagement.getPort();
                                                }
                                            }
                                            for (int i = 0; i < DeviceList.size(); i++) {
                                                HashMap<String, String> hashMap = DeviceList.get(i);
                                                // Only the first entry whose SERIAL_NO matches is
                                                // updated. Every entry must carry SERIAL_NO, since
                                                // equals is called on it.
                                                if (hashMap.get("SERIAL_NO").equals(serialNO)) { // 存在
                                                    hashMap.put("TYPE", new_type);
                                                    hashMap.put("NAME", new_name);
                                                    hashMap.put("D_ACC", new_acc);
                                                    hashMap.put("D_PWD", new_pwd);
                                                    hashMap.put("ADDRESS", new_ip);
                                                    hashMap.put("P2P_UID", new_uid);
                                                    hashMap.put("MAC", new_mac);
                                                    hashMap.put("SPORT", new_port);
                                                    hashMap.put("HPORT", new_hport);
                                                    hashMap.put("TOT_CH", new_ch);
                                                    hashMap.put("IS_MAIN", deviceManagement.getIS_Maim());
                                                    hashMap.put("IS_AUDIO", deviceManagement.getIsAudio());
                                                    hashMap.put("IS_P2P", deviceManagement.getIs_P2P());
                                                    hashMap.put("IS_CONN_WIFI", deviceManagement.getWifi_is_conn());
                                                    hashMap.put("WIFI_NAME",deviceManagement.getWifi_name());
                                                    hashMap.put("WIFI_PASSWORD",deviceManagement.getWifi_pwd());
                                                    hashMap.put("IS_PUSH",isPush);
                                                    break;
                                                }
                                            }

                                            JSONArray json = new JSONArray(DeviceList);
                                            AccountManagementUtil.saveGuestDeviceList(DeviceControlActivity.this, json.toString());
                                            Util.sendDeviceDataToServer(DeviceControlActivity.this);
                                        } else {
                                            statusTypeNO = "013";
                                        }
                                    }else{
                                        Log.i("TAG02","isGMS_Device_Setting 005:"+isGMS_Device_Setting);

                                        String serialNO ="";
                                        // Other types are edited by full serial with "0" as HTTP
                                        // port. Type 8 uses the cut serial and the HTTP port from
                                        // row 7.
                                        if(Integer.valueOf(deviceManagement.getType()) != 8){
                                            Log.i("TAG02","isGMS_Device_Setting 006:"+isGMS_Device_Setting);
                                            statusTypeNO = AccountManagementUtil.EditDeviceDate(Home_Fragment.user_account,Home_Fragment.user_password,deviceManagement.getSerial_NO(),new_name,new_type,new_ip,new_port,deviceManagement.getIs_P2P(),new_uid,new_acc,new_pwd,new_ch,deviceManagement.getIsAudio(),deviceManagement.getIS_Maim(),new_mac,deviceManagement.getWifi_is_conn(),deviceManagement.getWifi_name(),deviceManagement.getWifi_pwd(),"0",isPush);
                                        }else{
                                            Log.i("TAG02","isGMS_Device_Setting 007:"+isGMS_Device_Setting);
                                            String[] asd = deviceManagement.getSerial_NO().split("_");
                                            if (asd.length == 2) {
                                                serialNO = asd[0];
                                            } else {
                                                serialNO = deviceManagement.getSerial_NO();
                                            }
                                            statusTypeNO = AccountManagementUtil.EditDeviceDate(Home_Fragment.user_account,Home_Fragment.user_password,serialNO,new_name,new_type,new_ip,new_port,deviceManagement.getIs_P2P(),new_uid,new_acc,new_pwd,new_ch,deviceManagement.getIsAudio(),deviceManagement.getIS_Maim(),new_mac,deviceManagement.getWifi_is_conn(),deviceManagement.getWifi_name(),deviceManagement.getWifi_pwd(),new_hport,isPush);
                                        }
                                        if (statusTypeNO.equals("000")) {
                                            //更新成功後也要更新 Server 裝置
                                            Util.sendDeviceDataToServer(DeviceControlActivity.this);
                                        }
                                    }
                                    //發送上傳結果的資訊
                                    Message msg = new Message();
                                    msg.what = 13;
                                    msg.obj = statusTypeNO;
                                    MyHandler.sendMessage(msg);
                                    TabbedActivity.ReloadHome_Fragment_Activity_Data = true; //回主選單要重新載入資料
                                }
                            }
                        }
                    }
                    // MyHandler is created with the Runnable on the main thread and bound to the
                    // main looper, so all view updates run on the UI thread. what 101 carries the
                    // GMS result and 13 the connection save result. obj is the status string, and
                    // "000" means success.
                    Handler MyHandler = new Handler(Looper.getMainLooper()) // 依MyHandler 處理 call back 型態
                    {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            String status = (String) msg.obj;
                            switch (msg.what) {
                                case 101: // GMS apps Update
                                    try {
                                        // The edit overlay is removed whatever the result. On
                                        // failure the status text is shown and the options panel
                                        // stays as it was.
                                        cc_title_bg.removeView(view_changeData);
                                        if (status.equals("000")) {
                                            cl_options.setVisibility(View.GONE);
                                            try {
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[0].setEnabled(true);
                                                }
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[1].setEnabled(true);
                                                }
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[2].setEnabled(true);
                                                }
                                            } catch (Exception e) {

                                            }

                                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.server_register_status_save_ok));
                                        } else {
                                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, status);
                                        }
                                    } catch (Exception e) {

                                    }
                                    // Runs even when the block above throws, so the list always
                                    // shows the current rows.
                                    mbaSETConnect.notifyDataSetChanged();
                                    break;
                                case 13:
                                    try {
                                        cc_title_bg.removeView(view_changeData);
                                        if (status.equals("000")) {//成功後要更新與刷新 deviceManagement / tv_title
                                            cl_options.setVisibility(View.GONE);
                                            try {
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[0].setEnabled(true);
                                                }
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[1].setEnabled(true);
                                                }
                                                if (ib_cl_control != null && ib_cl_control[0] != null) {
                                                    ib_cl_control[2].setEnabled(true);
                                                }
                                            } catch (Exception e) {

                                            }
                                            isShowOptions = false;

                                            // Each stored field is compared with its edited row
                                            // and copied on change. A type change rebuilds the
                                            // control buttons and the PTZ, door and IO views. A
                                            // name change only updates the labels. A change to
                                            // UID, channels, account or password forces the
                                            // reconnect below.
                                            boolean isChange_UI_Date = false;  //類型或頻道有沒有變換

                                            boolean isChangeIPorPort = false;  //連線資訊有沒有變換

                                            //設定資料有沒有變
                                            if(!deviceManagement.getType().equals(String.valueOf(selectDType))){
                                                isChange_UI_Date = true;
                                                deviceManagement.setType(String.valueOf(selectDType));
                                                deviceType = Integer.valueOf(deviceManagement.getType());
                                                setControlBtnInit();
                                                ptzControlView.setInitData(deviceManagement);
                                                doorControlView.setInitData(deviceManagement);
                                                ioControlView.setInitData(deviceManagement);
                                            }
                                            if(!deviceManagement.getName().equals(lvViewSETConnectDate.get(1)[1])){
                                                deviceManagement.setName(lvViewSETConnectDate.get(1)[1]);
                                                tv_title.setText(deviceManagement.getName());
                                                et_o_name.setText(deviceManagement.getName());
                                            }
                                            if(!deviceManagement.getUid().equals(lvViewSETConnectDate.get(2)[1])) {
                                                isChangeIPorPort = true;
                                                deviceManagement.setUid(lvViewSETConnectDate.get(2)[1]);
                                            }
                                            if(!deviceManagement.getCh().equals(lvViewSETConnectDate.get(4)[1])){
                                                isChange_UI_Date = true;
                                                deviceManagement.setCh(lvViewSETConnectDate.get(4)[1]);
                                                deviceAllCh = Integer.valueOf(deviceManagement.getCh());
                                            }
                                            if(!deviceManagement.getAcc().equals(lvViewSETConnectDate.get(5)[1])){
                                                isChange_UI_Date = true;
                                                isChangeIPorPort = true;
                                                deviceManagement.setAcc(lvViewSETConnectDate.get(5)[1]);
                                            }
                                            if(!deviceManagement.getPwd().equals(lvViewSETConnectDate.get(6)[1])) {
                                                isChange_UI_Date = true;
                                                isChangeIPorPort = true;
                                                deviceManagement.setPwd(lvViewSETConnectDate.get(6)[1]);
                                            }

                                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.server_register_status_save_ok));
                                            bIsP2P = deviceManagement.getIs_P2P();
                                            // Reconnect after a connection change: relay is turned
                                            // off, all streams stop, focus returns to pane 1 on
                                            // page 1, and channels reopen with the new data.
                                            if(isChange_UI_Date || isChangeIPorPort){
                                                // 資料有變動 , 重新連線
                                                isRunRelay = false;
                                                isDisconnectedP2P = true;
                                                stopVideoThread(true);

                                                currImageViewIdx = 1;
                                                currWundowPage = 1;
                                                setCurrFocusView(currImageViewIdx);
                                                resetChannels(true);
                                            }
                                        } else {
                                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, status);
                                        }
                                    } catch (Exception e) {

                                    }
                                    mbaSETConnect.notifyDataSetChanged();
                                    break;
                            }
                        }
                    };

                }).start();
            }
        }
    };
    private View.OnClickListener ib_GPSListener = new View.OnClickListener() { // 圖片注册内听器
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DeviceControlActivity.this, GPSActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Bundle bundle = new Bundle();//建立Bundle物件
            bundle.putSerializable("DeviceManagement", deviceManagement);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    private View.OnClickListener ib_SETListener = new View.OnClickListener() { // 圖片注册内听器
        @Override
        public void onClick(View v) {
            tv_Control_name.setText(getResources().getString(R.string.control_set));
            sv_control.setVisibility(View.GONE);
            sv_control_ptz.setVisibility(View.GONE);
            sv_control_door.setVisibility(View.GONE);
            ll_control_io.setVisibility(View.GONE);
            llSET.setVisibility(View.VISIBLE);
            cl_ptz.setVisibility(View.VISIBLE);
            rl_control_Update.setVisibility(View.GONE);
        }
    };

    /**
     * The constructor only creates listeners and handlers. None of them touches a view or resource
     * until it fires, and each handler names the main looper, so none depends on the thread that
     * builds the activity.
     */
    public DeviceControlActivity() {
        onItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // Connection rows of an Android WiFi device (type 9): only account (5) and
                // password (6) open a dialog, and only under WiFi P2P; every other row does
                // nothing. Case 6 ends the switch without a break.
                if(listViewType==1){
                    changeDataSelectPosition = position;
                    Log.d("TAG02", "click A01 "+lvViewSETConnectDate.get(position)[0]);
                    if(Integer.valueOf(deviceManagement.getType())==9){
                        switch (position) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                break;
                            case 5:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("ACC");
                                    return;
                                }
                                break;
                            case 6:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("PWD");
                                    return;
                                }
                        }
                    }else{
                        // Once the GMS settings list is open, every row goes to the GMS dialog by
                        // position.
                        if(isGMS_Device_Setting){
                            CreateDialogChangeData_GMS(position);
                        }else{
                            switch (position) {
                                // Row 3 is the MAC on P2P devices and cannot be changed. Otherwise
                                // it is the stream port and falls through to the edit dialog
                                // below.
                                case 3:  // P2P 不能改
                                    if (bIsP2P.equalsIgnoreCase("Y")) {
                                        //不能改 ( 顯示 Toast )
                                        Toast.makeText(DeviceControlActivity.this, lvViewSETConnectDate.get(position)[0] + " " + getResources().getString(R.string.set_msg_unchangeable), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                case 1: // 裝置名稱
                                case 2:
                                case 4:  // IPCAM 不能改 Ch
                                case 5:
                                case 6:
                                    // Every listed row opens the edit dialog except the channel
                                    // count (row 4) on an IPCAM (type 1). Row 0 (type) and rows
                                    // from 7 on are not editable here.
                                    if (position != 4 || deviceType != 1) {
                                        CreateDialogChangeData(position, lvViewSETConnectDate.get(position)[0], lvViewSETConnectDate.get(position)[1]);
                                    }
                                    break;
                            }
                        }
                    }
                }else if(listViewType==2){  //ADAS
                    //彈跳框
                    if(Integer.valueOf(deviceManagement.getType()) == 9) {
                        // Only type 9 has ADAS rows. Just the listed time, distance and
                        // frame-count keys open an input dialog, others are ignored, and any
                        // earlier overlay is removed first.
                        String key = String.valueOf(adasBASet.getItem(position));
                        //時間
                        if (key.equals("AdasHMWTime") || key.equals("AdasPCWTime") || key.equals("AdasFCWTime") || key.equals("AdasLDWDistance") || key.equals("DsmShieldTrigFCount") || key.equals("DsmYawnTrigFCount") || key.equals("DsmSwingTrigFCount") || key.equals("DsmAbsentTrigFCount") || key.equals("DsmSmokeTrigFCount") || key.equals("DsmCallTrigFCount") || key.equals("DsmEyeMaskTrigFCount") || key.equals("DsmMouthMaskTrigFCount")) {
                            cc_title_bg.removeView(view_changeData);
                            CreateDialogChangeData_Wifi(key); //呼叫畫面
                        }
                    }
                }else{
                    //開啟選單
                    if(Integer.valueOf(deviceManagement.getType()) == 9){
                        btn_SETSave.setVisibility(View.GONE);
                        getResources().getString(R.string.android_type_wifi);
                        switch (position) {
                            case 0: // 連接裝置資訊
                                //當從列表進來時,要更新資訊
                                load_WiFi_lvViewSETConnectDate();
                                listViewType = 1;
                                lvViewSET.setAdapter(mbaSETConnect);
                                lvViewSET.setDividerHeight(5);
                                mbaSETConnect.setArrayData(lvViewSETConnectDate);
                                mbaSETConnect.notifyDataSetChanged();
                                if(Util.isWiFi_P2P){
                                    btn_SETSave.setVisibility(View.VISIBLE);
                                }
                                break;
                            case 1:
                                CreateDialogChangeData_Wifi("MSG");
                                break;
                            case 3:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("ACCPWD");
                                }else{
                                    CreateDialogChangeData_Wifi("FPS");
                                }
                                break;
                            case 4:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("UID");
                                }else{
                                    CreateDialogChangeData_Wifi("BITRATE");
                                }
                                break;
                            case 5: // 解析度
                                if(!Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("RESOLUTION");
                                }
                                break;
                            case 6:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("AUDIO");
                                }else{
                                    CreateDialogChangeData_Wifi("VIDEO_NORM");
                                }
                                break;
                            case 7:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("TIMING");
                                }else{
                                    CreateDialogChangeData_Wifi("GPS_OSD");
                                }
                                break;
                            case 8:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("WIFI_PHONE");
                                }else{
                                    CreateDialogChangeData_Wifi("OSD");
                                }
                                break;
                            case 9:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("WIFI");
                                }else{
                                    CreateDialogChangeData_Wifi("SPEED_UNIT");
                                }
                                break;
                            case 10:
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("FORMAT");
                                }else{
                                    CreateDialogChangeData_Wifi("ACC_OFF_TIME");
                                }
                                break;
                            case 11:
                                CreateDialogChangeData_Wifi("BRIGHTNESS_CH1");
                                break;
                            case 12:
                                CreateDialogChangeData_Wifi("BRIGHTNESS_CH2");
                                break;
                            case 13:
                                CreateDialogChangeData_Wifi("BRIGHTNESS_CH3");
                                break;
                            case 14:// ADAS
                                if (Map_Device_Setting.get("ADAS") != null && Map_Device_Setting.get("ADAS").equals("N")) {  //不支援
                                    showToast(getResources().getString(R.string.no_support));
                                } else {
                                    // The list position is kept before the ADAS view replaces the
                                    // list. getChildAt(0) needs a visible row, which the row just
                                    // clicked provides.
                                    scrollPos = lvViewSET.getFirstVisiblePosition();
                                    scrollTop = lvViewSET.getChildAt(0).getTop();
                                    loading_setting.setVisibility(View.VISIBLE);
                                    // 開啟設定讀取資料
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // A failed ADAS read becomes an empty list.
                                            // handlerADAS answers an empty list with the no-data
                                            // toast instead of opening the ADAS view.
                                            ArrayList<String[]> ADAS_Date = null;
                                            try {
                                                ADAS_Date = new ArrayList<String[]>(WiFiDeviceSetting.getADAS_Datas(deviceManagement.getIp(), deviceManagement.getAcc(), deviceManagement.getPwd()));
                                            } catch (Exception e) {
                                                ADAS_Date = new ArrayList<String[]>();
                                            }
                                            Message msg = new Message();
                                            msg.what = 2;
                                            msg.obj = ADAS_Date;
                                            handlerADAS.sendMessage(msg);
                                        }
                                    }).start();
                                }
                                break;
                            case 15:
                                CreateDialogChangeData_Wifi("CHANGE_VIEW");
                                break;
                            case 16:
                                CreateDialogChangeData_Wifi("RECORD_ENABLE");
                                break;
                            case 17:
                                CreateDialogChangeData_Wifi("G_SENSOR_OSD");
                                break;
                            case 18:
                                CreateDialogChangeData_Wifi("G_SENSOR_LEVEL");
                                break;
                            case 20:
                                CreateDialogChangeData_Wifi("UID");
                                break;
                            case 24:
                                CreateDialogChangeData_Wifi("AUDIO");
                                break;
                            case 25:
                                CreateDialogChangeData_Wifi("TIMING");
                                break;
                            case 26:
                                CreateDialogChangeData_Wifi("WIFI_PHONE");
                                break;
                            case 27:
                                CreateDialogChangeData_Wifi("WIFI");
                                break;
                            case 28: // 記憶卡格式化
                                CreateDialogChangeData_Wifi("FORMAT");
                                break;
                            case 29://出厂设置
                                CreateDialogChangeData_Wifi("DEFAULT");
                                break;
                        }
                        // selectDType follows deviceType after any row here, so a later save keeps
                        // the type.
                        selectDType = deviceType;
                    }else{
                        //ip 網路裝置列表

                        Log.d("TAG02", "click A02 "+lvViewSETDate.get(position)[0]);
                        tv_Control_name.setText(lvViewSETDate.get(position)[0]);

                        if(position == 0){  //連接詳細資訊
                            String type_str = "";
                            // isP2P decides whether a push row is appended. NVR, DK and type 8
                            // always get it, an IPCAM only when bIsP2P is "Y", and Android WiFi
                            // and Car P2P never do.
                            boolean isP2P = false;
                            switch(deviceType){
                                case 1:
                                    type_str = getResources().getString(R.string.home_type_ipcam);
                                    if(bIsP2P.equalsIgnoreCase("Y")){
                                        isP2P = true;
                                    }
                                    break;
                                case 8:
                                    type_str = getResources().getString(R.string.home_type_gms);
                                    isP2P = true;
                                    break;
                                case 2:
                                    type_str = getResources().getString(R.string.home_type_nvr);
                                    isP2P = true;
                                    break;
                                case 6:
                                    type_str = getResources().getString(R.string.home_type_dk);
                                    isP2P = true;
                                    break;
                                case 9:
                                    type_str = getResources().getString(R.string.android_type_wifi);
                                    break;
                                case 10:
                                    type_str = getResources().getString(R.string.car_type_p2p);
                                    break;
                            }

                            // P2P devices show UID and MAC at rows 2 and 3; IP devices show
                            // address and stream port there. The save path reads these rows by
                            // index.
                            if(bIsP2P.equalsIgnoreCase("Y")){
                                lvViewSETConnectDate = new ArrayList<String[]>();
                                String[][] data = null;
                                if(isP2P){
                                    data=new String[][]{
                                            {getResources().getString(R.string.set_connect_type),type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.set_connect_uid), deviceManagement.getUid()},
                                            {getResources().getString(R.string.set_connect_mac), deviceManagement.getMac()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getCh()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                            {getResources().getString(R.string.title_push), deviceManagement.getIsPush()},
                                    };
                                }else{
                                    data=new String[][]{
                                            {getResources().getString(R.string.set_connect_type),type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.set_connect_uid), deviceManagement.getUid()},
                                            {getResources().getString(R.string.set_connect_mac), deviceManagement.getMac()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getCh()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                    };
                                }
                                for(int i=0;i<data.length;i++){
                                    lvViewSETConnectDate.add(data[i]);
                                }
                            }else{
                                lvViewSETConnectDate = new ArrayList<String[]>();
                                String[][] data =null;
                                if (isP2P) {
                                    data = new String[][]{
                                            {getResources().getString(R.string.set_connect_type), type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.device_info_address), deviceManagement.getIp()},
                                            {getResources().getString(R.string.device_info_stream_port), deviceManagement.getPort()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getCh()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                            {getResources().getString(R.string.title_push), deviceManagement.getIsPush()},
                                    };
                                } else {
                                    data = new String[][]{
                                            {getResources().getString(R.string.set_connect_type), type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.device_info_address), deviceManagement.getIp()},
                                            {getResources().getString(R.string.device_info_stream_port), deviceManagement.getPort()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getCh()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                    };
                                }
                                for(int i=0;i<data.length;i++){
                                    lvViewSETConnectDate.add(data[i]);
                                }
                            }

                            // Type 8 replaces the list built above with its own layout. It uses
                            // the total channel count, puts the HTTP port at row 7 and, when push
                            // applies, push at row 8.
                            if(Integer.valueOf(deviceManagement.getType()) == 8){
                                lvViewSETConnectDate = new ArrayList<String[]>();
                                String[][] data =null;
                                if(isP2P){
                                    data=new String[][]{
                                            {getResources().getString(R.string.set_connect_type),type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.device_info_address), deviceManagement.getIp()},
                                            {getResources().getString(R.string.device_info_stream_port), deviceManagement.getPort()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getTot_ch()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                            {getResources().getString(R.string.device_info_http_port), deviceManagement.getHPort()},
                                            {getResources().getString(R.string.title_push), deviceManagement.getIsPush()},
                                    };
                                }else{
                                    data=new String[][]{
                                            {getResources().getString(R.string.set_connect_type),type_str},
                                            {getResources().getString(R.string.set_connect_name), deviceManagement.getName()},
                                            {getResources().getString(R.string.device_info_address), deviceManagement.getIp()},
                                            {getResources().getString(R.string.device_info_stream_port), deviceManagement.getPort()},
                                            {getResources().getString(R.string.set_connect_channels), deviceManagement.getTot_ch()},
                                            {getResources().getString(R.string.set_connect_account), deviceManagement.getAcc()},
                                            {getResources().getString(R.string.set_connect_password), deviceManagement.getPwd()},
                                            {getResources().getString(R.string.device_info_http_port), deviceManagement.getHPort()},
                                    };
                                }
                                for(int i=0;i<data.length;i++){
                                    lvViewSETConnectDate.add(data[i]);
                                }
                            }

                            // Reset to the current type so that saving without editing the type
                            // keeps it.
                            selectDType = deviceType;
                            btn_SETSave.setVisibility(View.VISIBLE);
                            listViewType = 1;
                            lvViewSET.setAdapter(mbaSETConnect);
                            lvViewSET.setDividerHeight(5);
                            mbaSETConnect.setArrayData(lvViewSETConnectDate);
                            mbaSETConnect.notifyDataSetChanged();
                        }else if(position == 1) {
                            // Row 1 opens the device-side settings only for type 8. Setting
                            // isGMS_Device_Setting switches both row clicks and the save button to
                            // the GMS path.
                            if(Integer.valueOf(deviceManagement.getType()) == 8) {  //僅針對 GMS 進行設定
                                isGMS_Device_Setting = true;
                                setlvViewSETConnectDate();
                            }
                        }
                    }
                }
            }
        };

        ib_DoorListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // tv_control_name
                tv_Control_name.setText(getResources().getString(R.string.control_door));

                sv_control.setVisibility(View.GONE);
                sv_control_ptz.setVisibility(View.GONE);
                llSET.setVisibility(View.GONE);
                sv_control_door.setVisibility(View.VISIBLE);
                ll_control_io.setVisibility(View.GONE);
                cl_ptz.setVisibility(View.VISIBLE);
                rl_control_Update.setVisibility(View.GONE);
                // The door panel follows the channel in focus.
                setControlCH(currSelectCH);
            }
        };
        ib_back_ptzListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {

               // From connection or ADAS rows, back returns to the settings list. Otherwise door
               // and PTZ motion is stopped before the panel hides, and the control channel is
               // reset to 0.
               if(listViewType ==1 || listViewType ==2){
                   toControlSetView();
               }else{
                   try {
                       if(doorControlView != null)
                           doorControlView.doorStop();
                       if(ptzControlView != null)
                           ptzControlView.ptzStop();
                   } catch (Exception e) {
                   }

                   cl_ptz.setVisibility(View.GONE);
                   sv_control_ptz.setVisibility(View.GONE);
                   sv_control_door.setVisibility(View.GONE);
                   ll_control_io.setVisibility(View.GONE);
                   llSET.setVisibility(View.GONE);
                   sv_control.setVisibility(View.VISIBLE);
                   rl_control_Update.setVisibility(View.GONE);
                   setControlCH(0);
               }
            }
        };
        ib_PTZListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // tv_control_name
                tv_Control_name.setText(getResources().getString(R.string.control_view));

                sv_control.setVisibility(View.GONE);
                sv_control_door.setVisibility(View.GONE);
                ll_control_io.setVisibility(View.GONE);
                llSET.setVisibility(View.GONE);
                sv_control_ptz.setVisibility(View.VISIBLE);
                cl_ptz.setVisibility(View.VISIBLE);
                rl_control_Update.setVisibility(View.GONE);
                setControlCH(currSelectCH);
            }
        };

        //是否開啟聲音
        ib_audioListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v)
            {
                // Talk is stopped before listening is toggled, so this button never leaves both
                // on.
                stopVoice();
                isOpenAudio = !isOpenAudio;
                if(isOpenAudio){
                    ib_audio.setImageResource(R.drawable.df_bar_btn_audio_on);
                    ib_audio_full.setImageResource(R.drawable.df_bar_audio_on_full);
                    openAudio();
                }else{
                    ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
                    ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
                    stopAudio();
                }
            }
        };

        // 對講
        ib_voiceListener = new View.OnClickListener() {
            public void onClick(View v) {
                // On API 23 and later, RECORD_AUDIO is requested with code 3 when missing, and
                // this tap ends there. Talk starts on a later tap once permission is granted.
                if(Build.VERSION.SDK_INT >= 23){
                    //Check is granted
                    boolean ret = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    if(ret == false){
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},3);
                        return;
                    }
                }
                if(!isOpenVoice){
                    openVoice();
                }else{
                    stopVoice();
                }
            }
        };
        // 錄影影片
        ib_cl_pbListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                if (deviceManagement != null) {
                    // Live streams stop before playback opens, with isDisconnectedP2P set first.
                    isDisconnectedP2P = true;
                    stopVideoThread(true);

                    Intent intent = new Intent();
                    intent.setClass(DeviceControlActivity.this, PlayBackQueryActivity.class);
                    Bundle bundle = new Bundle();//建立Bundle物件
                    bundle.putSerializable("DeviceManagement", deviceManagement);
                    // PlayBackQueryActivity gets IS_SD_PB false here and IS_SDCard true for SD
                    // card playback; the two keys differ.
                    bundle.putBoolean("IS_SD_PB",false);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        };
        // 錄影影片瀏覽
        ib_cl_Recording_Listener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                if (deviceManagement != null) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceControlActivity.this, PlaySDCardActivity.class);
                    Bundle bundle = new Bundle();//建立Bundle物件
                    bundle.putSerializable("DeviceManagement", deviceManagement);
                    // PLAY_TYPE 2 lists recorded videos, and 1 lists images.
                    bundle.putInt("PLAY_TYPE", 2);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

            }
        };
        // 錄影照片瀏覽
        ib_cl_Images_Listener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                if (deviceManagement != null) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceControlActivity.this, PlaySDCardActivity.class);
                    Bundle bundle = new Bundle();//建立Bundle物件
                    bundle.putSerializable("DeviceManagement", deviceManagement);
                    bundle.putInt("PLAY_TYPE", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        };
        //-----------------------------------------------
        ib_cl_AI_Listener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                CreateDialogFaceSelectType();
            }
        };
        //-----------------------------------------------
        ib_cl_Update_Listener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                Log.d("TAG", "ib_cl_Update_Listener");
                tv_Control_name.setText(getResources().getString(R.string.control_update));

                sv_control.setVisibility(View.GONE);
                sv_control_door.setVisibility(View.GONE);
                ll_control_io.setVisibility(View.GONE);
                llSET.setVisibility(View.GONE);
                sv_control_ptz.setVisibility(View.GONE);
                cl_ptz.setVisibility(View.VISIBLE);
                rl_control_Update.setVisibility(View.VISIBLE);
                if (deviceManagement != null) {
                    String fileName = Util.WiFi_FW_NAME;
                    String sdFilePath="";
                    // Same path btn_updateFWListener uploads from; keep the two in step.
                    sdFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/" + getPackageName() + "/UpdateFile/" + fileName;
                    File update = new File(sdFilePath);
                    // A zero-length file counts as missing, so btn_update stays disabled.
                    if(update.exists() && update.length()>0){   //file 有存在且檔案大小>0
                        Log.d("TAG", "initDIRDataList");
                        et_file_name.setText(update.getName());
                        btn_update.setEnabled(true);
                    }else{
                        et_file_name.setText(getString(R.string.no_file));
                        btn_update.setEnabled(false);
                    }
                }
            }
        };
        // IO 控制
        ib_cl_IO_pbListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                if (deviceManagement != null) {
                    // Reset
                    for (int i = 0; i < 4; i++) {
                        // The first four IO rows are set to "N" before the state is queried, so
                        // lvViewIOControlDate must hold at least four rows.
                        String[] arrIOData = lvViewIOControlDate.get(i);
                        arrIOData[1] = "N";
                        lvViewIOControlDate.set(i, arrIOData);
                    }

                    if(bIsP2P.equals("Y")){   //from P2P
                        getIO_State_P2P();
                    } else {
                        getT06IO_State_IP(deviceManagement.getIp(), deviceManagement.getPort(), deviceManagement.getAcc(), deviceManagement.getPwd());
                    }

                    tv_Control_name.setText(getResources().getString(R.string.control_IO));

                    sv_control.setVisibility(View.GONE);
                    sv_control_ptz.setVisibility(View.GONE);
                    llSET.setVisibility(View.GONE);
                    sv_control_door.setVisibility(View.GONE);
                    ll_control_io.setVisibility(View.VISIBLE);
                    cl_ptz.setVisibility(View.VISIBLE);
                    rl_control_Update.setVisibility(View.GONE);
                    setControlCH(currSelectCH);
                }
            }
        };

        // SD Card 錄影影片
        ib_cl_sd_pbListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                if (deviceManagement != null) {
                    // As with recorded playback, the streams stop before the SD card playback
                    // screen opens.
                    isDisconnectedP2P = true;
                    stopVideoThread(true);

                    Intent intent = new Intent();
                    intent.setClass(DeviceControlActivity.this, PlayBackQueryActivity.class);
                    Bundle bundle = new Bundle();//建立Bundle物件
                    bundle.putSerializable("DeviceManagement", deviceManagement);
                    bundle.putBoolean("IS_SDCard",true);  //SD CARD PLAYBACK
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        };
        ib_cl_shootListener = new View.OnClickListener() {  // 圖片注册内听器
            public void onClick(View v) {
                // API 32 and later check READ_MEDIA_IMAGES, API 23 to 31 check
                // WRITE_EXTERNAL_STORAGE, and older versions grant at install. Both requests use
                // code 102, and without permission this tap only asks.
                if(Build.VERSION.SDK_INT >= 32){
                    if (checkSelfPermission (Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {//沒有許可要求許可
                        ActivityCompat.requestPermissions(DeviceControlActivity.this,new String[]{Manifest.permission.READ_MEDIA_IMAGES},102);
                    } else {
                        snapshot(); // 有許可 call method
                    }
                }else if(Build.VERSION.SDK_INT >= 23){
                    if (checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//沒有許可要求許可
                        ActivityCompat.requestPermissions(DeviceControlActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                    } else {
                        snapshot(); // 有許可 call method
                    }
                }else{
                    snapshot(); // < 23 直接 call method
                }
            }
        };

        TextWatcher_name = new TextWatcher()
        {
            public void afterTextChanged(Editable s) {
                // An empty name greys out and disables btn_save.
                if(s.toString().equals("") || s.length() < 1){
                    btn_save.setBackgroundResource(R.drawable.signup_btn_no);
                    btn_save.setEnabled(false);
                }else{
                    btn_save.setBackgroundResource(R.drawable.signup_btn);
                    btn_save.setEnabled(true);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        };
        //刪除
        btn_delListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The spinner stays until Handler_server case 8 hides it.
                loading_control.setVisibility(View.VISIBLE);
                // 建立子執行緒，進行裝置的刪除
                new Thread(new Runnable() {
                    public void run() {
                        // Type 8 devices are addressed by the serial cut at the underscore. For a
                        // shared user, group entries whose MAPPID equals it are also removed from
                        // "group_list_sp". Any type 8 delete flags the group list for reload.
                        int ctype = Integer.valueOf(deviceManagement.getType());
                        String serial_no="";
                        if(ctype == 8){
                            String[]asd = deviceManagement.getSerial_NO().split("_");
                            if (asd.length == 2) {
                                serial_no = asd[0];;
                            } else {
                                serial_no = deviceManagement.getSerial_NO();
                            }
                        }else{
                            serial_no = deviceManagement.getSerial_NO();
                        }
                        if(Integer.valueOf(deviceManagement.getType()) == 8){
                            if(bGuest_Login){
                                Context mContext = DeviceControlActivity.this;
                                SharedPreferences sps = mContext.getSharedPreferences("group_list_sp", Context.MODE_PRIVATE);
                                ArrayList<HashMap<String, String>> groupDateListAry = Util.getSPF_Group_Data(sps,Home_Fragment.user_account);
                                for(int i = 0; i < groupDateListAry.size(); i++) {
                                    HashMap<String, String> tempMap = groupDateListAry.get(i);
                                    String mappidStr =tempMap.get("MAPPID");
                                    String nameStr = tempMap.get("NAME");
                                    if(serial_no.equals(mappidStr)){
                                        groupDateListAry.remove(i);
                                    }
                                }
                                JSONArray jsGdev = new JSONArray(groupDateListAry);
                                Log.i("TAG","btn_delListener 100:"+jsGdev.toString());
                                SharedPreferences.Editor spsEditAccData = sps.edit();
                                spsEditAccData.putString(Util.getSPF_GROUP_LIST(Home_Fragment.user_account), jsGdev.toString()).commit();
                            }
                            Util.bGroupDeviceListAll_Reload = true;
                        }
                        String statusTypeNO = "";
                        if(bGuest_Login){
                            List<HashMap<String, String>> DeviceList = new ArrayList<HashMap<String, String>>();
                            String guestDsetData = AccountManagementUtil.getGuestDeviceList(DeviceControlActivity.this);
                            if(guestDsetData !=null && !guestDsetData.equals("")){
                                try {
                                    JSONArray jsonArray = new JSONArray(guestDsetData);
                                    HashMap<String, String> itemMap = new HashMap<String, String>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String itemdata = jsonArray.getString(i);
                                        JSONObject jsonObject = new JSONObject(itemdata);
                                        if (jsonObject != JSONObject.NULL) {
                                            itemMap = AccountManagementUtil.toMap(jsonObject);
                                            DeviceList.add(itemMap);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Shared-user delete drops the first matching entry and saves the
                            // rest. An empty or unreadable list yields "013".
                            if(DeviceList.size() > 0){
                                statusTypeNO = "000";
                                for(int i=0;i<DeviceList.size();i++){
                                    HashMap<String, String> hashMap = DeviceList.get(i);
                                    if (hashMap.get("SERIAL_NO").equals(serial_no)) { // 存在
                                        DeviceList.remove(i);
                                        break;
                                    }
                                }
                                JSONArray json = new JSONArray(DeviceList);
                                AccountManagementUtil.saveGuestDeviceList(DeviceControlActivity.this,json.toString());
                            }else{
                                statusTypeNO = "013";//斷線
                            }
                        }else{
                            statusTypeNO=AccountManagementUtil.DeleteDevice(Home_Fragment.user_account, Home_Fragment.user_password, serial_no); //type
                            Log.d("Log_DeviceControl", "statusTypeNO = " + statusTypeNO);
                        }
                        // The home list reloads whatever the result.
                        TabbedActivity.ReloadHome_Fragment_Activity_Data = true; //回主選單要重新載入資料
                        Message msg = new Message();
                        msg.what = 8; // 刪除回應
                        msg.obj = statusTypeNO;
                        Handler_server.sendMessage(msg);
                    }
                }).start();
            }
        };

        /**更改名稱 **/
        btn_saveListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The spinner stays until Handler_server case 9 hides it.
                loading_control.setVisibility(View.VISIBLE);
                // 建立子執行緒，進行名稱的更新
                new Thread(new Runnable() {
                    public void run() {
                        String statusTypeNO = "";
                        // et_o_name is read on this worker thread. A local database device fails
                        // with the name-exists text when another device already has the name;
                        // keeping its current name is allowed.
                        if(isDBDevice){   //DB RETURN
                            boolean SameName = false;
                            for (String ddNmae : ALL_DName) {
                                if (et_o_name.getText().toString().equals(ddNmae)) {
                                    if (!et_o_name.getText().toString().equals(deviceManagement.getName())) {
                                        statusTypeNO = getResources().getString(R.string.add_d_name_exists);
                                        SameName = true;
                                        break;
                                    }
                                }
                            }
                            if (!SameName) {
                                if(updateDB_name(deviceManagement.getSerial_NO(),et_o_name.getText().toString())){
                                    statusTypeNO = "000";
                                }else{
                                    statusTypeNO = "013";
                                }
                            }
                        }else {  //SERVER RETURN
                            if(bGuest_Login){
                                List<HashMap<String, String>> DeviceList = new ArrayList<HashMap<String, String>>();
                                String guestDsetData = AccountManagementUtil.getGuestDeviceList(DeviceControlActivity.this);
                                if(guestDsetData !=null && !guestDsetData.equals("")){
                                    try {
                                        JSONArray jsonArray = new JSONArray(guestDsetData);
                                        HashMap<String, String> itemMap = new HashMap<String, String>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String itemdata = jsonArray.getString(i);
                                            JSONObject jsonObject = new JSONObject(itemdata);
                                            if (jsonObject != JSONObject.NULL) {
                                                itemMap = AccountManagementUtil.toMap(jsonObject);
                                                DeviceList.add(itemMap);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(DeviceList.size() > 0){
                                    String serial_no ="";
                                    if(Integer.valueOf(deviceManagement.getType()) == 8){
                                        String[]asd = deviceManagement.getSerial_NO().split("_");
                                        if (asd.length == 2) {
                                            serial_no = asd[0];;
                                        } else {
                                            serial_no = deviceManagement.getSerial_NO();
                                        }
                                    }else{
                                        serial_no = deviceManagement.getSerial_NO();
                                    }
                                    // 把符合的裝置修改名稱
                                    for(int i=0;i<DeviceList.size();i++){
                                        HashMap<String, String> hashMap = DeviceList.get(i);
                                        if (hashMap.get("SERIAL_NO").equals(serial_no)) { // 存在
                                            hashMap.put("NAME",et_o_name.getText().toString());
                                            break;
                                        }
                                    }
                                    JSONArray json = new JSONArray(DeviceList);
                                    AccountManagementUtil.saveGuestDeviceList(DeviceControlActivity.this, json.toString());
                                    statusTypeNO = "000";
                                }else{
                                    statusTypeNO = "013";//斷線
                                }
                            }else {
                                String serial_no ="";
                                if(Integer.valueOf(deviceManagement.getType()) == 8){
                                    String[]asd = deviceManagement.getSerial_NO().split("_");
                                    if (asd.length == 2) {
                                        serial_no = asd[0];;
                                    } else {
                                        serial_no = deviceManagement.getSerial_NO();
                                    }
                                }else{
                                    serial_no = deviceManagement.getSerial_NO();
                                }
                                statusTypeNO = AccountManagementUtil.EditDevice_Name(Home_Fragment.user_account, Home_Fragment.user_password, serial_no, et_o_name.getText().toString());
                                Log.d("Log_DeviceControl", "statusTypeNO = " + statusTypeNO);
                                // Only the signed-in server path updates deviceManagement's name
                                // here. The database and shared-user paths leave it, and handler
                                // case 9 updates only tv_title.
                                if(statusTypeNO.equals("000")){
                                    deviceManagement.setName(et_o_name.getText().toString());
                                }
                            }
                            TabbedActivity.ReloadHome_Fragment_Activity_Data = true; //回主選單要重新載入資料
                        }
                        Message msg = new Message();
                        msg.what = 9; // 更改名稱回應
                        msg.obj = statusTypeNO;
                        Handler_server.sendMessage(msg);
                    }
                }).start();
            }
        };

        // 關閉
        btn_closeListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                cl_options.setVisibility(View.GONE);
                isShowOptions = false;
                try {
                    if (ib_cl_control != null && ib_cl_control[0] != null) {
                        ib_cl_control[0].setEnabled(true);
                    }
                    if (ib_cl_control != null && ib_cl_control[0] != null) {
                        ib_cl_control[1].setEnabled(true);
                    }
                    if (ib_cl_control != null && ib_cl_control[0] != null) {
                        ib_cl_control[2].setEnabled(true);
                    }
                } catch (Exception e) {

                }
            }
        };

        // Options 按下
        ib_optionsListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {

                // The three control buttons stay disabled while the options panel is open.
                // isShowOptions flips at the end in both branches.
                if (isShowOptions) {
                    cl_options.setVisibility(View.GONE);
                    try {
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[0].setEnabled(true);
                        }
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[1].setEnabled(true);
                        }
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[2].setEnabled(true);
                        }
                    } catch (Exception e) {

                    }
                } else {
                    et_o_name.setText(deviceManagement.getName());
                    cl_options.setVisibility(View.VISIBLE);
                    try {
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[0].setEnabled(false);
                        }
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[1].setEnabled(false);
                        }
                        if (ib_cl_control != null && ib_cl_control[0] != null) {
                            ib_cl_control[2].setEnabled(false);
                        }
                    } catch (Exception e) {

                    }
                }
                isShowOptions = !isShowOptions;
            }
        };

        // 使用單/四/九/16窗格
        ib_windowListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // Cycles 4 -> 9 -> 16 -> 4. A single view (1) moves to 4 but is not part of the
                // cycle. Every change restarts at pane 1 on page 1.
                isRunRelay = false; // 4/9/16 都不起中繼
                switch(currWindowsType){
                    case 1:
                        currWindowsType = 4;
                        break;
                    case 4:
                        currWindowsType = 9;
                        break;
                    case 9:
                        currWindowsType = 16;
                        break;
                    case 16:
                        currWindowsType = 4;
                        break;
                }
                currImageViewIdx = 1;
                currWundowPage = 1;
                setCurrFocusView(currImageViewIdx);
                setWndowsUI();
                resetChannels(true);
            }
        };

        //左移頁
        ib_rightListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // The right button pages with slideToLeft, and the left button with slideToRight.
                slideToLeft();
            }
        };

        //右移頁
        ib_leftListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                slideToRight();
            }
        };

        // 全螢幕
        ib_fullListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // Full screen is entered by forcing landscape. ib_full_closeListener clears the
                // full-screen flag and forces portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            }
        };

        ib_full_closeListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.i("TAG","ib_full_closeListener 001");
            }
        };

        // 上一頁
        ib_backListener = new View.OnClickListener() { // 圖片注册内听器
            @Override
            public void onClick(View v) {
                // Audio stops before the activity finishes.
                stopAudio();
                finish();
            }
        };

        // Only what 2 is handled; it refreshes the IO list after a state change.
        handlerT06 = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                switch (what) {
                    case 2:
                        mbaIOControl.notifyDataSetChanged();
                        break;
                }
            }
        };
        // Worker results arrive here on the main looper. Cases 90 to 96 carry no obj. Cases 8, 9
        // and 18 carry a status string, "000" meaning success; any other value is shown as is.
        Handler_server = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String status = (String)msg.obj;
                switch (msg.what) {
                    case 90:
                        // Case 90 builds both setting adapters, and mbaSET must exist before cases
                        // 91, 92, 94 and 96 use it. mbaSETConnect gets the true flag for
                        // connection rows.
                        mbaSET = new MyBaseAdapterSET(DeviceControlActivity.this, lvViewSETDate);
                        lvViewSET.setAdapter(mbaSET);
                        lvViewSET.setDividerHeight(0);

                        mbaSETConnect = new MyBaseAdapterSET(DeviceControlActivity.this, lvViewSETConnectDate,true);
                        mbaSETConnect.notifyDataSetChanged();
                        break;
                    case 91:
                        mbaSET.notifyDataSetChanged();
                        break;
                    case 92: //WiFi 成功
                        mbaSET.notifyDataSetChanged();
                        Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.set_wifi_success), Toast.LENGTH_LONG).show();
                        break;
                    case 93: //WiFi 失敗
                        Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.set_wifi_fail), Toast.LENGTH_LONG).show();
                        break;
                    case 94:
                        mbaSET.notifyDataSetChanged();
                        Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.server_register_status_save_ok), Toast.LENGTH_LONG).show();
                        break;
                    case 95: //更新資料不齊全
                        Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.inof_incomplete), Toast.LENGTH_LONG).show();
                        break;
                    case 96:
                        mbaSET.notifyDataSetChanged();
                        Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.set_wifi_set_success), Toast.LENGTH_LONG).show();
                        break;
                    case 8:  //刪除回應
                        loading_control.setVisibility(View.GONE);
                        if(status.equals("000")){
                            cl_options.setVisibility(View.GONE);
                            try {
                                if(ib_cl_control != null && ib_cl_control[0] != null){
                                    ib_cl_control[0].setEnabled(true);
                                }
                                if(ib_cl_control != null && ib_cl_control[0] !=null){
                                    ib_cl_control[1].setEnabled(true);
                                }
                                if(ib_cl_control != null && ib_cl_control[0] !=null){
                                    ib_cl_control[2].setEnabled(true);
                                }
                            } catch (Exception e) {
                            }
                            isShowOptions = false;
                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.server_register_status_delete_ok));
                            // A deleted device closes this screen.
                            finish();
                        }else{
                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, status);
                        }
                        break;
                    case 9: // 更改名稱回應
                        loading_control.setVisibility(View.GONE);
                        if(status.equals("000")){ //成功後要更新與刷新
                            cl_options.setVisibility(View.GONE);
                            try {
                                if(ib_cl_control != null && ib_cl_control[0] != null){
                                    ib_cl_control[0].setEnabled(true);
                                }
                                if(ib_cl_control != null && ib_cl_control[0] !=null){
                                    ib_cl_control[1].setEnabled(true);
                                }
                                if(ib_cl_control != null && ib_cl_control[0] !=null){
                                    ib_cl_control[2].setEnabled(true);
                                }
                            } catch (Exception e) {
                            }
                            isShowOptions = false;
                            tv_title.setText(et_o_name.getText().toString());
                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.server_register_status_save_ok));
                        }else {
                            AccountManagementUtil.ShowLog(DeviceControlActivity.this, status);
                        }
                        closeKey();
                        break;
                    case 18: // 分享裝置 Insert 回應
                        try {
                            Log.i("TAG", "INSERT_SHARE_DEVICE_Handler 001:" + status);
                            // The share reply is JSON with URL and STATUS. A missing key throws
                            // and is only logged, so nothing is shown. Success needs STATUS "000"
                            // and a non-empty URL.
                            if (status != null && !status.equals("")) {
                                JSONObject jsonObject = new JSONObject(status);
                                String strURL = jsonObject.getString("URL");//分享連結
                                String strSTATUS = jsonObject.getString("STATUS");

                                if (strSTATUS.equals("000") && !strURL.equals("")) {
                                    cl_options.setVisibility(View.GONE);
                                    cl01_options.setVisibility(View.VISIBLE);
                                    btn_share_copy.setEnabled(true);
                                    btn_share_copy.setBackgroundResource(R.drawable.signup_btn);
                                    tv_o_linkname.setText(strURL);
                                } else {
                                    AccountManagementUtil.ShowLog(DeviceControlActivity.this, strSTATUS);
                                }
                            } else {
                                AccountManagementUtil.ShowLog(DeviceControlActivity.this, getResources().getString(R.string.share_msg08));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        // Surface setup, relay and P2P switching and stream stops all run here on the main looper,
        // so views may be touched.
        MsgHandlerP2P = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
                switch (what) {
                    // Once surface parameters are set on a P2P device, the main stream counts as
                    // hardware decoded.
                    case 3: // 設定畫面
                        if(currVideoView != null){
                            currVideoView.setSurfaceParams();
                            if(bIsP2P.equals("Y")){
                                isMainStreamHW = true ;
                            }
                        }
                        break;
                    case 4: //show video
                        if(currVideoView != null){
                            currVideoView.showSurfaceView();
                        }
                        break;
                    case 200: //Run relay
                        if(Util.isShowLog) Toast.makeText(DeviceControlActivity.this, "run relay", Toast.LENGTH_SHORT).show();
                        // Switching to relay: the mic thread gma is stopped and given 100 ms, then
                        // video stops and the P2P thread restarts. If talk was on, it is reopened.
                        if(gma != null){
                            gma.setIsRuning(false);
                            try {
                                gma.interrupt();
                                gma = null;
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                        isRunRelay = true;
                        isDisconnectedP2P = true;
                        stopVideoThread(false);
                        runP2PThread();
                        isSetBitmap = true;
                        if(isOpenVoice){  // 啟動狀態
                            openVoice();
                        }
                        setShootEnabled(true);
                        break;
                    case 202:
                        isSetBitmap = true;
                        break;
                    case 203: //P2P Run
                        setShootEnabled(true);
                        setWndowsUI();
                        break;
                    case 210: //Relay Stop
                        try {
                            if(Util.isShowLog) Toast.makeText(DeviceControlActivity.this, "Stop relay", Toast.LENGTH_SHORT).show();
                            Log.d("TAG","Stop relay Handler~~~~~");
                            setShootEnabled(false);
                            stopAudio();
                            // Each relay thread is told to stop, given 50 ms, then cancelled and
                            // its slot cleared. Its timer is cancelled only once the slot is null.
                            for(int i=0;i<m_videoThread_RealyAry.length;i++){
                                if (m_videoThread_RealyAry[i] != null) {
                                    m_videoThread_RealyAry[i].SetRunning(false);
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    m_videoThread_RealyAry[i].cancel();
                                    m_videoThread_RealyAry[i] = null;
                                }
                                if (m_videoTimerAry[i] != null && m_videoThread_RealyAry[i] == null) {
                                    m_videoTimerAry[i].cancel();
                                    m_videoTimerAry[i] = null;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TAG", "STOP_RELAY_Handler err");
                        }
                        break;
                    case 211: //Stop P2P
                        try {
                            if(Util.isShowLog) Toast.makeText(DeviceControlActivity.this, "Stop P2P", Toast.LENGTH_SHORT).show();
                            Log.d("TAG","Stop P2P Handler~~~~~");
                            setShootEnabled(true);
                            // Stop P2P marks relay as running and reopens talk if it was on. The
                            // P2P thread and timer then shut down in the same order as the relay
                            // threads.
                            isRunRelay = true;
                            isDisconnectedP2P = true;
                            if(isOpenVoice){  // 啟動狀態
                                openVoice();
                            }
                            if (m_videoThread_P2P != null) {
                                m_videoThread_P2P.SetRunning(false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                m_videoThread_P2P.cancel();
                                m_videoThread_P2P = null;
                            }
                            if (m_videoTimer_P2P != null && m_videoThread_P2P == null) {
                                m_videoTimer_P2P.cancel();
                                m_videoTimer_P2P = null;
                            }
                        } catch (Exception e) {
                            Log.e("TAG", "STOP_P2P_Handler err");
                        }
                        break;
                    // Sub stream stop: snapshots are disabled, then thread and timer shut down in
                    // the same order.
                    case 212: // 副碼流串流停止
                        setShootEnabled(false);
                        if (m_videoThread_subsidy != null) {
                            m_videoThread_subsidy.SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            m_videoThread_subsidy.cancel();
                            m_videoThread_subsidy = null;
                        }
                        if (m_videoTimer_subsidy != null && m_videoThread_subsidy == null) {
                            m_videoTimer_subsidy.cancel();
                            m_videoTimer_subsidy = null;
                        }
                        break;
                }
            }
        };

        // Per-channel save result: 100 means saved and 101 failed.
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 100: // 儲存成功
                        {
                            // obj must be an Integer channel number; the toast reads "CH" followed
                            // by it.
                            String text = "CH" + ((Integer) msg.obj).intValue() + getResources().getString(R.string.server_register_status_save_ok);
                            Toast.makeText(DeviceControlActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 101: // 儲存失敗
                        {
                            String text = "CH" + ((Integer) msg.obj).intValue() + getResources().getString(R.string.server_register_status_save_ng);
                            Toast.makeText(DeviceControlActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        // Cases 1 and 2 match HANDLER_FACE_UPLOAD and HANDLER_FACE_SHOW_LOG.
        handlerFaceAI = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: // 人臉上傳結果
                        {
                            // "Y" removes the upload overlay and deletes the face file from
                            // createFaceFile. Any other result keeps the overlay with its progress
                            // bar hidden.
                            String result = String.valueOf(msg.obj);
                            String text = getResources().getString(R.string.upload_face_ng);
                            try {
                                if (result.equals("Y")) {
                                    text = getResources().getString(R.string.upload_face_ok);
                                    if (view_faceUploadImage != null) {
                                        cc_title_bg.removeView(view_faceUploadImage);
                                        view_faceUploadImage = null;
                                    }
                                    deleteFaceFile(createFaceFile());
                                } else if (view_faceUploadImage != null) {
                                    view_faceUploadImage.findViewById(R.id.progressBar).setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                            }
                            Toast.makeText(DeviceControlActivity.this, text, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2: // 顯示訊息
                        try {
                            String text = String.valueOf(msg.obj);
                            Toast.makeText(DeviceControlActivity.this, text, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };

        // what 1 carries the ADAS save result ("Y" for success); what 2 carries the ADAS data
        // read.
        handlerADAS = new Handler(Looper.getMainLooper()){  // ADAS
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: // ADAS
                        String rtnStr = (String)msg.obj;
                        String title = getResources().getString(R.string.set_wifi_set_success);//成功
                        // A successful ADAS save returns to the settings list; otherwise the view
                        // stays and a retry message shows.
                        if(rtnStr.equals("Y")){
                            toControlSetView();
                        }else{
                            title = getResources().getString(R.string.SettingRetry);//重試
                        }
                        Toast.makeText(DeviceControlActivity.this, title, Toast.LENGTH_LONG).show();
                        break;
                    case 2: // ADAS DATA
                        try {
                            loading_setting.setVisibility(View.GONE);
                            // obj is the list posted by the ADAS read thread. An empty list means
                            // the read failed or returned nothing.
                            ArrayList<String[]> adasDate = (ArrayList<String[]>) msg.obj;
                            if (adasDate.size() > 0) {
                                setADASData(adasDate);
                            } else {
                                Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.no_data_gps), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };
    }
}
