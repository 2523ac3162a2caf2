package com.jalviria.vacroncam3.ui.home.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AISetting;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.FWUpload;
import com.jalviria.vacroncam3.tool.LightnessTextWatcher;
import com.jalviria.vacroncam3.tool.MyBaseAdapterIO;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.adas.ADASUpload;
import com.jalviria.vacroncam3.tool.adas.ADASUtil;
import com.jalviria.vacroncam3.tool.adas.ADAS_CalibrationView;
import com.jalviria.vacroncam3.tool.adas.DSM_CalibrationView;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.tool.relay_voice.GetMicAutio_Relay;
import com.jalviria.vacroncam3.tool.relay_voice.ToTalk_GMS;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.home.add_device.CaptureActivity;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackQueryActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control screen for one device: a grid of up to 16 video views plus panels for PTZ, door, I/O,
 * settings, sharing, firmware update and ADAS/DSM calibration.
 */
/**
 * Control screen for one device. The button set depends on deviceType, the P2P flag and the static
 * isT06/isT06b flags, so those must be set before setControlBtnInit runs.
 */
/*
 * Live-view layout handling: resets the video windows into a single view
 * or a 2x2 grid.
 */
/**
 * Live view screen that shows a device's channels in 1, 4, 9 or 16 tile layouts. It pages through
 * the channels and can enter or leave single view.
 */
/**
 * Live-view screen for one device. It lays 1, 4, 9 or 16 video windows out over pages of channels,
 * tracks the selected window and routes PTZ, door and IO control to its channel.
 */
/**
 * Shows up to 16 video windows and owns every stream thread and timer that feeds them.
 * stopVideoThread is the one place they are torn down.
 */
/**
 * Live view of up to 16 channels of one device, with snapshots, two-way audio, and control of the
 * device's T06 IO outputs.
 */
/**
 * Edits device settings kept as strings in Map_Device_Setting, one at a time, through an overlay
 * view added over cc_title_bg.
 */
/**
 * Device settings screen. Every setting is edited in an overlay built by
 * CreateDialogChangeData_Wifi, and worker threads report back only by posting a what code to
 * Handler_server.
 */
/**
 * One device's screen: live video in 1, 4, 9 or 16 panes, listening and talk, PTZ, door and IO
 * control, device settings, firmware upload, sharing, renaming and deleting. Network and storage
 * work runs on worker threads, which report back through main-looper handlers that update the
 * views.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    //-----------------------------------------------------------------------------------------
    DeviceManagement deviceManagement = null;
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
    /**
     * Each row is a two-element array of {label, value}. The background threads rewrite index 1 in
     * place.
     */
    /**
     * Display rows for the settings list. Element 1 of each row is the shown value, and rows are
     * addressed by fixed positions from 1 to 24.
     */
    ArrayList<String[]> lvViewSETDate;
    /**
     * Each entry is one list row: {label, display value, "GMS"}.
     */
    ArrayList<String[]> lvViewSETConnectDate = new ArrayList<>();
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
     * A 1-based window index from 1 to 16, read by resetLiveViewLayout_1x1.
     */
    /**
     * Panes are numbered from 1.
     */
    int currImageViewIdx=1;
    /**
     * Windows per row in the current layout: 1 for 1x1 and 2 for 2x2. It is 0 until a layout
     * method has run.
     */
    private int currFilpScreenNum= 4;
    /**
     * Also drives the currWindows value logged by the play methods.
     */
    int currWindows = 1; // 目前顯示 單窗/四窗/九窗/十六窗
    /*當前視窗模式 */
    /**
     * currWindowsType is the number of tiles per page (1, 4, 9 or 16). currWundowPage is 1-based,
     * and in single view it equals the channel number.
     */
    /**
     * Passed unchanged to every stream thread along with currWundowPage.
     */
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


    /**
     * Channel count of the device. DSM calibration uses deviceAllCh - 1 as the last zero-based
     * channel index.
     */
    int deviceAllCh = 0;  //網路設備的總頻道數
    String bIsP2P = "N";
    /**
     * Per window slot, the zero-based channel shown there, or -1 when the slot is empty.
     */
    /**
     * Sized for the 16-pane layout.
     */
    int[] mChOfView = {
            -1,-1,-1,-1,
            -1,-1,-1,-1,
            -1,-1,-1,-1,
            -1,-1,-1,-1,
    }; // 每個窗格的 ch no , -1 表示沒開啟
    volatile boolean isRunRelay = false;
    boolean isSetBitmap = true;
    boolean isDisconnectedP2P = false;  // 是否關閉連接P2P
    public Timer m_videoTimer_P2P = null;
    public volatile GetVideoThread_P2P m_videoThread_P2P;
    /**
     * Every per-pane array has 16 slots, one per pane of the largest layout. m_videoTimerAry[i] is
     * paired with m_videoThread_RealyAry[i].
     */
    public GetVideoThread_P2P[] m_videoThread_RealyAry = new GetVideoThread_P2P[16];
    public GetVideoThread_WiFi_Simple_Connect[] m_SCvideoThread_Ary = new GetVideoThread_WiFi_Simple_Connect[16];//簡易連線
    public GetVideoThread_IP[] m_VideoThread_IP_Ary = new GetVideoThread_IP[16];
    /**
     * One timer per channel index, shared by all per-channel stream arrays.
     */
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
    volatile Boolean isOpenVoice = false;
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
    /**
     * Map_Device_Setting holds the values shown and edited. For type 8, Map_Save_Device_Setting is
     * filled with the same values when they are loaded.
     */
    /**
     * Values are strings, and the literal text "null" marks an unset value. Every key a branch
     * reads must be present: a missing key returns null, and the equalsIgnoreCase calls then
     * throw.
     */
    /**
     * Setting values keyed by Type name. A literal "null" string means no value, and toggles use
     * "Y" and "N".
     */
    HashMap<String, String> Map_Device_Setting = new HashMap<String, String>();
    /**
     * Map_Device_Setting holds the values being edited. This map holds the values the device last
     * accepted, and a GMS save sends only the keys that differ between the two.
     */
    HashMap<String, String> Map_Save_Device_Setting = new HashMap<String, String>();

    boolean isGMS_Device_Setting = false;
    /**
     * This is true after resetLiveViewLayout_1x1 is called and false after resetLiveViewLayout_2x2
     * is called.
     */
    /**
     * In 1:1 mode the Wi-Fi stream gets currVideoView's surface.
     */
    boolean is1_1 = false;
    private ProgressDialog progdialog = null;
    private String mPath = "";
    int face_getImageType = -1;
    int scrollPos = 0;
    int scrollTop = 0;

    /**
     * True while the DSM calibration view is shown, false while the ADAS one is shown.
     */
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
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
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
                                // isSuccess turns true only when the reply parses and its message
                                // is "success", ignoring case; only then is the snapshot refreshed.
                                boolean isSuccess = false;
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
                                            isSuccess = true;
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
                                // A device added by IP uses rows 2 and 3 as address and stream
                                // port, keeps its stored MAC and clears the UID.
                                if(bIsP2P.equalsIgnoreCase("N")){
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
                                            boolean isUpdate = updateDB(deviceManagement.getSerial_NO(), new_name, new_type, new_ip, new_port, deviceManagement.getIs_P2P(), new_uid, new_acc, new_pwd, new_ch, deviceManagement.getIsAudio(), deviceManagement.getIS_Maim(), new_mac, deviceManagement.getWifi_is_conn(), deviceManagement.getWifi_name(), deviceManagement.getWifi_pwd());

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
                                            // IP devices show address and stream port at rows 2 and 3.
                                            if(bIsP2P.equalsIgnoreCase("N")) {
                                                if(!deviceManagement.getIp().equals(lvViewSETConnectDate.get(2)[1]) || !deviceManagement.getPort().equals(lvViewSETConnectDate.get(3)[1])) {
                                                    isChangeIPorPort = true;
                                                    deviceManagement.setIPDevice(lvViewSETConnectDate.get(2)[1], lvViewSETConnectDate.get(3)[1]);
                                                }
                                            } else if(!deviceManagement.getUid().equals(lvViewSETConnectDate.get(2)[1])) {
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
                                if(Util.isWiFi_P2P){
                                    CreateDialogChangeData_Wifi("DEFAULT");
                                }else{
                                    CreateDialogChangeData_Wifi("BRIGHTNESS_CH1");
                                }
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
                                            ArrayList<String> ADAS_Date = null;
                                            try {
                                                ADAS_Date = new ArrayList<String>(WiFiDeviceSetting.getADAS_Datas(deviceManagement.getIp(), deviceManagement.getAcc(), deviceManagement.getPwd()));
                                            } catch (Exception e) {
                                                ADAS_Date = new ArrayList<String>();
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
                    bundle.putBoolean("IS_SDCard",false);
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
                // API 33 and later check READ_MEDIA_IMAGES, API 23 to 32 check
                // WRITE_EXTERNAL_STORAGE, and older versions grant at install. Both requests use
                // code 102, and without permission this tap only asks.
                if(Build.VERSION.SDK_INT >= 33){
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
                            ArrayList<String> adasDate = (ArrayList<String>) msg.obj;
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


    //region【 宣告：Date 】
    Uri imageURI = null;
    // ==== ==== 宣告：Device 共用 Date ==== ====
    /**
     * These flags are static, so they outlive this activity and are shared by every instance. Once
     * isT06 is true, the detection threads below are skipped on later opens, and the cached result
     * is reused.
     */
    public static boolean isT06 = false;
    public static boolean isT06b = false;

    ListView lvViewIO;
    //endregion

    //region【 宣告：View/Layout 】
    // ==== ==== 宣告：View/Layout ==== ====
    ImageButton ib_back;
    ImageView iv_bg;
    View myView;
    ImageButton ib_options;
    // ==== ==== 宣告：Video View ==== ====
    MyVideoView videoView1, videoView2, videoView3, videoView4;
    MyVideoView videoView5, videoView6, videoView7, videoView8;
    MyVideoView videoView9, videoView10, videoView11, videoView12;
    MyVideoView videoView13, videoView14, videoView15, videoView16;
    /**
     * Row containers for the 16-view video grid.
     */
    RelativeLayout layoutRowViews1, layoutRowViews2, layoutRowViews3, layoutRowViews4;
    LinearLayout llVideoView;
    LinearLayout ll_video_bar;
    ImageButton ib_left, ib_voice, ib_right, ib_full;
    LinearLayout ll_video_bar_full;
    ImageButton ib_left_full, ib_voice_full, ib_right_full, ib_full_close;
    // ==== ==== 宣告：VIEW ==== ====
    Button btn_del, btn_close;
    //載入圖像
    TextView tv_windowsCH;
    //整合
    LinearLayout[] ll_control;
    ConstraintLayout[] cl_control;
    ImageView[] iv_cl_control;
    TextView[] tv_cl_control;

    //// ==== ==== PTZ ==== ==== ////
    //PTZ整合
    ImageButton ib_back_ptz;

    //DOOR整合

    //IO整合

    //SET整合
    //分享
    //裝置分享相關
    Button btn_share_close;

    //韌體升級

    //ADAS/DSM校正
    LinearLayout llCalibration;
    Button btn_adas_calibration, btn_dsm_calibration;
    ADAS_CalibrationView adasCalibrationView;
    DSM_CalibrationView dsmCalibrationView;

    //endregion

    //region 【 Class：Callback Listener 】
    private View.OnClickListener ib_back_ptzListener;
    private View.OnClickListener ib_audioListener;
    private View.OnClickListener ib_voiceListener;
    private TextWatcher TextWatcher_name;
    private View.OnClickListener btn_delListener;
    private View.OnClickListener btn_saveListener;
    private View.OnClickListener btn_closeListener;
    private View.OnClickListener ib_optionsListener;
    private View.OnClickListener ib_rightListener;
    private View.OnClickListener ib_leftListener;
    private View.OnClickListener ib_fullListener;
    private View.OnClickListener ib_full_closeListener;
    private View.OnClickListener ib_backListener;

    Display display;
    int mScreenWidth;

    private AdapterView.OnItemClickListener onItemClickListener;
    Handler Handler_server;

    View view_changeDType;
    private Handler handlerT06;

    private View.OnClickListener ib_cl_pbListener;
    private View.OnClickListener ib_cl_shootListener;
    private View.OnClickListener ib_DoorListener;
    private View.OnClickListener ib_PTZListener;
    private View.OnClickListener ib_cl_Recording_Listener;
    private View.OnClickListener ib_cl_Images_Listener;
    private View.OnClickListener ib_cl_AI_Listener;
    private View.OnClickListener ib_cl_Update_Listener;
    private View.OnClickListener ib_cl_IO_pbListener;
    private View.OnClickListener ib_cl_sd_pbListener;
    private View.OnClickListener ib_windowListener;

    // 畫面連接資訊設定

    ImageButton ib_qrcode;
    EditText et_uid;
    File mOutputFile;

    int[] controlBtnType;

    // =========================================================================
    //                             Member Variables
    // =========================================================================

    static ImageView currImageView;

    Handler MsgHandlerP2P;

    Handler handler;

	ADD_DEVICE_DBService addDevideDB;
	public GetVideoThread_P2P m_audioThread_Relay;
	public Timer m_audioTimer_Relay;

    /**
     * Runs parallel to lvViewSETConnectDate: entry i is the key naming row i, so both lists must
     * always be added to together.
     */
    /**
     * Setting keys by list row. The position passed to CreateDialogChangeData_GMS indexes this
     * list and picks which editor is built.
     */
    ArrayList<String> lvViewSETConnectDate_Head;

    View view_faceSelectType;

    Handler handlerFaceAI;

    private HashMap<String, String> adasData = new HashMap<>();

    private Handler handlerADAS;


    //endregion

    //region 【 func：onCreate 】
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_control);

        //全螢幕
        Window window = getWindow();
        // The status bar is made transparent and the layout is drawn behind it. LAYOUT_STABLE
        // keeps insets unchanged when system bars are shown or hidden.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Marks this activity as the current one in Util's shared static fields, which are read
        // outside this class.
        Util.CurrentActivityType = "D_CONTROL";
        Util.CurrentActivity = this;

        // Every view lookup, initData() and setListener() below run only when this file exists. On
        // null, onCreate stops here, so all view and listener fields stay null for this instance.
        File file = getImageFile();
        if (file == null) {
            return;
        }
        // The authority must match the FileProvider declared as the package name plus
        // ".fileprovider". getUriForFile throws IllegalArgumentException if the file is outside
        // that provider's configured paths.
        imageURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        cc_title_bg = (ConstraintLayout) findViewById(R.id.cc_title_bg);
        ib_back = (ImageButton) findViewById(R.id.ib_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        myView = findViewById(R.id.view);
        ib_options = (ImageButton) findViewById(R.id.ib_options);
        // ==== ==== Video View ==== ====
        videoView1 = (MyVideoView) findViewById(R.id.video_view1);
        videoView2 = (MyVideoView) findViewById(R.id.video_view2);
        videoView3 = (MyVideoView) findViewById(R.id.video_view3);
        videoView4 = (MyVideoView) findViewById(R.id.video_view4);
        videoView5 = (MyVideoView) findViewById(R.id.video_view5);
        videoView6 = (MyVideoView) findViewById(R.id.video_view6);
        videoView7 = (MyVideoView) findViewById(R.id.video_view7);
        videoView8 = (MyVideoView) findViewById(R.id.video_view8);
        videoView9 = (MyVideoView) findViewById(R.id.video_view9);
        videoView10 = (MyVideoView) findViewById(R.id.video_view10);
        videoView11 = (MyVideoView) findViewById(R.id.video_view11);
        videoView12 = (MyVideoView) findViewById(R.id.video_view12);
        videoView13 = (MyVideoView) findViewById(R.id.video_view13);
        videoView14 = (MyVideoView) findViewById(R.id.video_view14);
        videoView15 = (MyVideoView) findViewById(R.id.video_view15);
        videoView16 = (MyVideoView) findViewById(R.id.video_view16);

        layoutRowViews1 = (RelativeLayout) findViewById(R.id.layoutRowViews1);
        layoutRowViews2 = (RelativeLayout) findViewById(R.id.layoutRowViews2);
        layoutRowViews3 = (RelativeLayout) findViewById(R.id.layoutRowViews3);
        layoutRowViews4 = (RelativeLayout) findViewById(R.id.layoutRowViews4);
        llVideoView = (LinearLayout) findViewById(R.id.llVideoView);
        ll_video_bar = (LinearLayout) findViewById(R.id.ll_video_bar);
        ib_audio = (ImageButton) findViewById(R.id.ib_audio);//調整聲音
        ib_left = (ImageButton) findViewById(R.id.ib_previous);
        ib_voice = (ImageButton) findViewById(R.id.ib_voice);//控制
        ib_right = (ImageButton) findViewById(R.id.ib_next);
        ib_full = (ImageButton) findViewById(R.id.ib_full);
        ll_video_bar_full = (LinearLayout) findViewById(R.id.ll_video_bar_full);
        ib_audio_full = (ImageButton) findViewById(R.id.ib_audio_full);//調整聲音
        ib_left_full = (ImageButton) findViewById(R.id.ib_previous_full);
        ib_voice_full = (ImageButton) findViewById(R.id.ib_voice_full);//控制
        ib_right_full = (ImageButton) findViewById(R.id.ib_next_full);
        ib_full_close = (ImageButton) findViewById(R.id.ib_full_full);

        sv_control = (ScrollView) findViewById(R.id.sv_control);
        cl_options = (ConstraintLayout) findViewById(R.id.cl_options);
        et_o_name = (EditText) findViewById(R.id.et_o_name);
        btn_save = (Button) findViewById(R.id.btn_save);
        btn_del = (Button) findViewById(R.id.btn_del);
        btn_close = (Button) findViewById(R.id.btn_close);
        loading_control = (ProgressBar) findViewById(R.id.loading_control);
        loading_setting = (ProgressBar) findViewById(R.id.loading_setting);
        tv_windowsCH = (TextView) findViewById(R.id.tv_windowsCH);

        //注意：都要對應到容器
        ll_control = new LinearLayout[]{
                (LinearLayout) findViewById(R.id.ll1),
                (LinearLayout) findViewById(R.id.ll2),
                (LinearLayout) findViewById(R.id.ll3),
                (LinearLayout) findViewById(R.id.ll4),
        };
        // Index i here, in iv_cl_control, in tv_cl_control and in ib_cl_control must all refer to
        // the same cell. Keep the four arrays the same length and order.
        cl_control = new ConstraintLayout[]{
                (ConstraintLayout) findViewById(R.id.cl_control1_1),
                (ConstraintLayout) findViewById(R.id.cl_control1_2),
                (ConstraintLayout) findViewById(R.id.cl_control1_3),
                (ConstraintLayout) findViewById(R.id.cl_control2_1),
                (ConstraintLayout) findViewById(R.id.cl_control2_2),
                (ConstraintLayout) findViewById(R.id.cl_control2_3),
                (ConstraintLayout) findViewById(R.id.cl_control3_1),
                (ConstraintLayout) findViewById(R.id.cl_control3_2),
                (ConstraintLayout) findViewById(R.id.cl_control3_3),
                (ConstraintLayout) findViewById(R.id.cl_control4_1)
        };
        iv_cl_control = new ImageView[]{
                (ImageView) findViewById(R.id.iv_cl_control1_1),
                (ImageView) findViewById(R.id.iv_cl_control1_2),
                (ImageView) findViewById(R.id.iv_cl_control1_3),
                (ImageView) findViewById(R.id.iv_cl_control2_1),
                (ImageView) findViewById(R.id.iv_cl_control2_2),
                (ImageView) findViewById(R.id.iv_cl_control2_3),
                (ImageView) findViewById(R.id.iv_cl_control3_1),
                (ImageView) findViewById(R.id.iv_cl_control3_2),
                (ImageView) findViewById(R.id.iv_cl_control3_3),
                (ImageView) findViewById(R.id.iv_cl_control4_1)
        };
        tv_cl_control = new TextView[]{
                (TextView) findViewById(R.id.tv_cl_control1_1),
                (TextView) findViewById(R.id.tv_cl_control1_2),
                (TextView) findViewById(R.id.tv_cl_control1_3),
                (TextView) findViewById(R.id.tv_cl_control2_1),
                (TextView) findViewById(R.id.tv_cl_control2_2),
                (TextView) findViewById(R.id.tv_cl_control2_3),
                (TextView) findViewById(R.id.tv_cl_control3_1),
                (TextView) findViewById(R.id.tv_cl_control3_2),
                (TextView) findViewById(R.id.tv_cl_control3_3),
                (TextView) findViewById(R.id.tv_cl_control4_1)
        };
        ib_cl_control = new ImageButton[]{
                (ImageButton) findViewById(R.id.ib_cl_control1_1),
                (ImageButton) findViewById(R.id.ib_cl_control1_2),
                (ImageButton) findViewById(R.id.ib_cl_control1_3),
                (ImageButton) findViewById(R.id.ib_cl_control2_1),
                (ImageButton) findViewById(R.id.ib_cl_control2_2),
                (ImageButton) findViewById(R.id.ib_cl_control2_3),
                (ImageButton) findViewById(R.id.ib_cl_control3_1),
                (ImageButton) findViewById(R.id.ib_cl_control3_2),
                (ImageButton) findViewById(R.id.ib_cl_control3_3),
                (ImageButton) findViewById(R.id.ib_cl_control4_1)
        };

        //====PTZ整合====
        sv_control_ptz = (ScrollView) findViewById(R.id.sv_control_ptz);
        ptzControlView = (PTZControlView) findViewById(R.id.ptzControlView);
        cl_ptz = (ConstraintLayout) findViewById(R.id.cl_ptz);
        ib_back_ptz = (ImageButton) findViewById(R.id.ib_back_ptz);

        //====DOOR整合====
        sv_control_door = (ScrollView) findViewById(R.id.sv_control_door);
        doorControlView = (DoorControlView) findViewById(R.id.doorControlView);
        tv_Control_name = (TextView) findViewById(R.id.tv_title_ptz);//PTZ_DOOR(共用)

        //====I/O整合====
        ll_control_io = (LinearLayout) findViewById(R.id.ll_control_io);
        ioControlView = (IOControlView) findViewById(R.id.ioControlView);
        lvViewIO = (ListView) this.findViewById(R.id.lvViewIO);

        //====SET整合====
        lvViewSET = (ListView) this.findViewById(R.id.lvViewSET);
        llSET = (LinearLayout) findViewById(R.id.llSET);
        btn_SETSave = (Button) findViewById(R.id.btn_SETSave);

        //====分享整合====
        tv_share_device = (TextView) findViewById(R.id.tv_share_device);
        //裝置分享相關
        cl01_options = (ConstraintLayout) findViewById(R.id.cl01_options);
        tv_o_linkname = (TextView) findViewById(R.id.tv_o_linkname);
        btn_share_copy = (Button) findViewById(R.id.btn_share_copy);
        btn_share_close = (Button) findViewById(R.id.btn_share_close);

        //====韌體升級====
        rl_control_Update = (RelativeLayout) findViewById(R.id.rl_control_Update);
        et_file_name = (EditText) findViewById(R.id.et_file_name);
        btn_update = (Button) findViewById(R.id.btn_update);

        //ADAS/DSM校正
        llCalibration = (LinearLayout) findViewById(R.id.llCalibration);
        btn_adas_calibration = (Button) findViewById(R.id.btn_adas_calibration);
        btn_dsm_calibration = (Button) findViewById(R.id.btn_dsm_calibration);
        adasCalibrationView = (ADAS_CalibrationView) findViewById(R.id.adasCalibrationView);
        dsmCalibrationView = (DSM_CalibrationView) findViewById(R.id.dsmCalibrationView);
        // These flags are static and shared by every instance. They are reset on each create so a
        // value from an earlier device screen does not carry into this one.
        isT06 = false;
        isT06b = false;
        initData();//初始化
        // setListener() reads the listener fields at call time. A listener assigned after this
        // call is never attached, and a field still null here leaves its button without a click
        // handler.
        setListener();
        Log.i("TAG01", "DeviceControlActivity onCreate 001:" + bGuest_Login);
        // Runs after initData(). Before it, bGuest_Login and deviceType still hold their defaults
        // (false and 0), so neither branch could run.
        if (bGuest_Login == true) {//是分享帳號。
            // INVISIBLE rather than GONE keeps the view's space, so the rest of the layout does
            // not shift.
            tv_share_device.setVisibility(View.INVISIBLE);
        }
        if (deviceType == 9) {
            ib_options.setVisibility(View.INVISIBLE);
            tv_share_device.setVisibility(View.INVISIBLE);
        }
        // Same cleanup as onDestroy. Doing it on entry too covers an earlier instance that ended
        // without reaching onDestroy.
        String filePath = createFaceFile();
        deleteFaceFile(filePath);
    }

    private void setListener() {
        //region【 Class：Callback Listener 掛載 】
        //====videoView holder====
        videoView1.setZoom(this, 1);
        videoView2.setZoom(this, 2);
        videoView3.setZoom(this, 3);
        videoView4.setZoom(this, 4);
        videoView5.setZoom(this, 5);
        videoView6.setZoom(this, 6);
        videoView7.setZoom(this, 7);
        videoView8.setZoom(this, 8);
        videoView9.setZoom(this, 9);
        videoView10.setZoom(this, 10);
        videoView11.setZoom(this, 11);
        videoView12.setZoom(this, 12);
        videoView13.setZoom(this, 13);
        videoView14.setZoom(this, 14);
        videoView15.setZoom(this, 15);
        videoView16.setZoom(this, 16);
        //====基礎控制設定====
        ib_back.setOnClickListener(ib_backListener);
        ib_full.setOnClickListener(ib_fullListener);
        ib_full_close.setOnClickListener(ib_full_closeListener);
        ib_left.setOnClickListener(ib_leftListener);
        ib_right.setOnClickListener(ib_rightListener);

        // The full-screen bar reuses the normal bar's listeners, so previous/next behave the same
        // in both modes.
        ib_left_full.setOnClickListener(ib_leftListener);
        ib_right_full.setOnClickListener(ib_rightListener);

        ib_options.setOnClickListener(ib_optionsListener);
        btn_close.setOnClickListener(btn_closeListener);//關閉選項裝置
        //region 儲存裝置
        btn_save.setOnClickListener(btn_saveListener);
        btn_del.setOnClickListener(btn_delListener);
        et_o_name.addTextChangedListener(TextWatcher_name);
        //endregion
        //region 輸出、聲音控制
        ib_audio.setOnClickListener(ib_audioListener);//暫存靜音
        ib_audio_full.setOnClickListener(ib_audioListener);//暫存靜音
        ib_voice.setOnClickListener(ib_voiceListener);//對講機
        ib_voice_full.setOnClickListener(ib_voiceListener);//對講機
        //endregion

        //region PTZ整合
        //====ptz====
        ib_back_ptz.setOnClickListener(ib_back_ptzListener);
        //endregion

        //region SET整合
        //====set====
        btn_SETSave.setOnClickListener(b_SETSaveListener);
        //endregion

        //region SHARE分享裝置
        //====分享裝置====
        tv_share_device.setOnClickListener(tv_shareDeviceListener);
        btn_share_close.setOnClickListener(btn_shareCloseListener);
        btn_share_copy.setOnClickListener(btn_shareCopyListener);
        //endregion

        //region 韌體升級
        //====韌體升級====
        btn_update.setOnClickListener(btn_updateFWListener);
        //endregion

        //region 校正：ADAS/DSM
        //ADAS/DSM校正
        btn_adas_calibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The control bar is disabled before the view switch, so its buttons cannot act
                // during calibration.
                setControlBarEnabled(false);

                // Records which calibration view is on screen: false for ADAS here, true for DSM
                // below.
                isDSM_CalibrationView = false;
                // Channel index is zero-based, so ADAS calibration always shows the first channel.
                int windowsValueV = 0;
                try {
                    imageIntoSingleCH(windowsValueV);
                    dsmCalibrationView.setVisibility(View.GONE);
                    adasCalibrationView.setVisibility(View.VISIBLE);
                    // Fallback point used when adasBASet is null, the array has fewer than two
                    // entries, or either value is not an integer. The inner catch keeps these
                    // defaults in every such case.
                    int adasCAMxVis = 640;
                    int adasCAMyVis = 360;
                    try {
                        String[] szCal = adasBASet.getAdasCamVisPoint();
                        adasCAMxVis = Integer.valueOf(szCal[0]);
                        adasCAMyVis = Integer.valueOf(szCal[1]);
                    } catch (Exception e) {
                    }
                    adasCalibrationView.toXY(adasCAMxVis, adasCAMyVis);
                    adasCalibrationView.setADASBaseAdapter(adasBASet);//設定ADAS校正資訊
                } catch (Exception e) {
                }
            }
        });
        btn_dsm_calibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlBarEnabled(false);

                isDSM_CalibrationView = true;
                // DSM calibration shows the last channel. For example, deviceAllCh 4 gives index
                // 3.
                imageIntoSingleCH(deviceAllCh - 1);
                adasCalibrationView.setVisibility(View.GONE);
                dsmCalibrationView.setVisibility(View.VISIBLE);
            }
        });
        //endregion
    }
    //endregion

    //region【 func：class function 】

    private void load_WiFi_lvViewSETConnectDate() {
        // A new list replaces the previous one on each call rather than being appended to.
        lvViewSETConnectDate = new ArrayList<String[]>();

        String connectType = getResources().getString(R.string.android_type_wifi);

        // Each row is a {label, value} pair. A key missing from Map_Device_Setting yields a null
        // value cell.
        String[][] valueBuff = {
                {getResources().getString(R.string.set_connect_type), connectType},
                {getResources().getString(R.string.set_connect_name), Map_Device_Setting.get("NAME")},
                {getResources().getString(R.string.device_info_address), Map_Device_Setting.get("IP")},
                {getResources().getString(R.string.set_connect_mac), Map_Device_Setting.get("MAC")},
                {getResources().getString(R.string.set_connect_channels), Map_Device_Setting.get("CH")},
                {getResources().getString(R.string.set_connect_account), Map_Device_Setting.get("ACC")},
                {getResources().getString(R.string.set_connect_password), Map_Device_Setting.get("PWD")}
        };
        for (int i = 0; i < valueBuff.length; i++) {
            lvViewSETConnectDate.add(valueBuff[i]);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        String filePath = createFaceFile();
        deleteFaceFile(filePath);
        // The portrait lock set in onCreate is requested again on the way out.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    //endregion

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


    /** [0] and [2] are "Y" for a t06 device, [1] is the camera count, [3] is "Y" for a t06b device. */
    private String[] isT06IP_Device(String connIP,String connPort,String connAcc,String connPwd){
        // These defaults are returned unchanged when the info is empty or lacks "t06". Any
        // exception resets all four to them, so the camera count falls back to "1".
        String[]bReturn={"N","1","N","N"};
        try {
            String strGetDeviceInfo =Util.GetDeviceInfo(connIP,connPort,connAcc,connPwd);
            // "t06b" also contains "t06", so a t06b device sets [0], [2] and [3] to "Y".
            if(!strGetDeviceInfo.equals("")&&strGetDeviceInfo.contains("t06")) {
                if(strGetDeviceInfo.contains("t06b")){bReturn[3]="Y";}
                bReturn[0]="Y";
                bReturn[2]="Y";
                String[] arraystrGetDeviceInfo=strGetDeviceInfo.split("&");
                if(arraystrGetDeviceInfo!=null&&arraystrGetDeviceInfo.length>0){
                    try {
                        for(int i=0;i<arraystrGetDeviceInfo.length;i++){
                            if(arraystrGetDeviceInfo[i].contains("cam=")){
                                // Drops the four-character "cam=" prefix, e.g. "cam=4" gives "4".
                                // Only the first matching segment counts.
                                bReturn[1]=arraystrGetDeviceInfo[i].substring(4);break;
                            }
                        }

                    }catch (Exception ee){bReturn[1]="1";}
                }
            }
        }catch (Exception e){bReturn[0]="N";
        bReturn[1]="1";bReturn[2]="N";
        bReturn[3]="N";}
        return bReturn;
    }
    private void getT06IO_State_IP(String sIP,String sport,String sAcc,String sPwd){
        // Starts one thread per IO channel 0..3, so replies arrive in any order. Each thread
        // writes only its own slot, and lvViewIOControlDate must already hold at least four rows.
        // Otherwise the exception is swallowed and that channel sends no message.
        for(int i=0;i<4;i++){
            final int iNo=i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String []message_data={String.valueOf(iNo),"N"};
                    String io_state = Util.getT06IO(sIP,sport,sAcc,sPwd,iNo);
                    try {
                        message_data[1] = io_state;
                        String []lvData=lvViewIOControlDate.get(iNo);
                        // Keeps the channel name in [0], marks the row as read with "Y" and stores
                        // the state in [2].
                        lvViewIOControlDate.set(iNo,new String[]{lvData[0], "Y", io_state});
                        Message msg=new Message();
                        // what=2 carries {channel index, state} to handlerT06.
                        msg.what=2;
                        msg.obj=message_data;
                        handlerT06.sendMessage(msg);
                    }catch (Exception ex){}
                }
            }).start();
        }

    }
    /**
     * selectDType codes used by the pickers: 2 for the first home type, 6 for the second home
     * type, 10 for the car type. Every dismiss path removes the overlay from cc_title_bg and calls
     * closeKey().
     */
    public void CreateDialogChangeType(String Title) {

        view_changeDType= LayoutInflater.from(this).inflate(R.layout.set_change_d_type,null);
        Button btn_bg1= view_changeDType.findViewById(R.id.btn_bg1);
        Button btn_bg2= view_changeDType.findViewById(R.id.btn_bg2);
        Button btn_bg3= view_changeDType.findViewById(R.id.btn_bg3);
        Button btn_bg4= view_changeDType.findViewById(R.id.btn_bg4);
        final String[] typeNames = {getResources().getString(R.string.add_device_home), getResources().getString(R.string.add_device_car)};
        final String[] device_home = {getResources().getString(R.string.home_type_nvr),getResources().getString(R.string.home_type_dk)};
        final String[] device_car = {getResources().getString(R.string.car_type_p2p)};
        TextView title=(TextView) view_changeDType.findViewById(R.id.title);
        Button btn_confirm=(Button)view_changeDType.findViewById(R.id.btn_confirm);
        final NumberPicker NPickerType1=(NumberPicker)view_changeDType.findViewById(R.id.np_type1);
        final NumberPicker NPickerType2=(NumberPicker)view_changeDType.findViewById(R.id.np_type2);
        Button btn_close=(Button)view_changeDType.findViewById(R.id.btn_close);
        title.setText(Title);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String cName="";
                    switch (selectDType){
                        case 0:break;
                        case 1:cName=getResources().getString(R.string.home_type_ipcam);break;
                        case 2:cName=getResources().getString(R.string.home_type_nvr);break;
                        case 6:cName=getResources().getString(R.string.home_type_dk);break;
                        case 8:cName=getResources().getString(R.string.home_type_gms);break;
                        case 10:cName=getResources().getString(R.string.car_type_p2p);break;
                        case 20:break;
                        case 21:break;
                    }
                    // Only row 0 is updated, and only when its label equals this dialog's title.
                    // Codes 0, 20, 21 and any unlisted code leave cName empty. The adapter is
                    // refreshed either way.
                    if(changeDataSelectPosition==0&&Title.equals(lvViewSETConnectDate.get(changeDataSelectPosition)[0]))
                    {lvViewSETConnectDate.get(changeDataSelectPosition)[1]=cName;}

                    mbaSETConnect.setArrayData(lvViewSETConnectDate);
                    mbaSETConnect.notifyDataSetChanged();

                }catch (Exception e){}
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        int type1=0,type2=0;
        switch (selectDType){

            case 2:
                type2=0;
                NPickerType2.setMaxValue(1);

                NPickerType2.setDisplayedValues(device_home);
                break;
            case 6:
                type1=0;
                type2=1;
                NPickerType2.setMaxValue(1);
                NPickerType2.setDisplayedValues(device_home);
                break;
            case 10:
                type1=1;
                type2=0;
                NPickerType2.setMaxValue(0);
                NPickerType2.setDisplayedValues(device_car);
                break;
            default:break;
        }
        // The range must be set before setValue, so that type2 falls inside it.
        NPickerType2.setMinValue(0);
        NPickerType2.setValue(type2);
        NPickerType2.setWrapSelectorWheel(false);//禁止循环滚动
        NPickerType2.setDescendantFocusability(NPickerType2.FOCUS_BLOCK_DESCENDANTS);//禁止编辑
        NPickerType2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                try{
                    // The second picker's index means different types depending on the first
                    // picker: home 0→2 and 1→6, car always 10.
                    if(NPickerType1.getValue()==0){
                        if(i1==0){
                            selectDType=2;
                        }else{
                            selectDType=6;
                        }
                    }else{
                        selectDType=10;
                    }
                    Log.d("Log_DeviceControl" ,"selectDType ="+ selectDType);
                }catch (Exception e){}

            }
        });
        NPickerType1.setMinValue(0);
        NPickerType1.setMaxValue(1);
        NPickerType1.setDisplayedValues(typeNames);
        NPickerType1.setValue(type1);
        NPickerType1.setWrapSelectorWheel(false);//禁止循环滚动
        NPickerType1.setDescendantFocusability(NPickerType1.FOCUS_BLOCK_DESCENDANTS);//禁止编辑
        NPickerType1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                try{
                    if(i1==0){
                        // Displayed values go in before the max rises, and at 199 the max drops
                        // before the shorter array goes in. NumberPicker rejects a
                        // displayed-values array shorter than max-min+1, so swapping either pair
                        // throws.
                        NPickerType2.setDisplayedValues(device_home);
                        NPickerType2.setMaxValue(device_home.length-1);
                        selectDType=2;
                    }else{
                        NPickerType2.setMaxValue(device_car.length-1);
                        NPickerType2.setDisplayedValues(device_car);
                        selectDType=10;
                    }
                    // Resets to the first entry, which matches the selectDType just set above.
                    NPickerType2.setValue(0);
                }catch (Exception e){}

            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        // The four background buttons and the close button dismiss without changing anything.
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });

        view_changeDType.bringToFront();
        cc_title_bg.addView(view_changeDType);
    }
    /**
     * iNo is the 0-based channel. It is stored under the 1-based key, e.g. iNo 2 saves as
     * "IO_NAME_3".
     */
    public void CreateDialogIOBtnName(final int iNo, String Title,String value) {

        view_changeData= LayoutInflater.from(this).inflate(R.layout.set_change_connect_data,null);
        Button btn_confirm=(Button) view_changeData.findViewById(R.id.btn_confirm);
        final EditText et_value=(EditText) view_changeData.findViewById(R.id.et_o_name) ;
        Button btn_close=(Button)view_changeData.findViewById(R.id.btn_close);
        TextView title=(TextView)view_changeData.findViewById(R.id.title);
        Button btn_bg1= (Button)view_changeData.findViewById(R.id.btn_bg1);
        Button btn_bg2= (Button)view_changeData.findViewById(R.id.btn_bg2);
        Button btn_bg3= (Button)view_changeData.findViewById(R.id.btn_bg3);
        Button btn_bg4= (Button)view_changeData.findViewById(R.id.btn_bg4);
        // Reset on every open of this dialog.
        set_isOpenEyePWD=false;
        title.setText(Title);
        et_value.setText(value);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is edited in place before anything is saved, so the name shown changes
                // even when saving fails.
                String[] lvDate=lvViewIOControlDate.get(iNo);
                lvDate[0]=et_value.getText().toString();
                lvViewIOControlDate.set(iNo,lvDate);
                try {
                    String strResult="000";
                    boolean bNew=true;
                    ArrayList<Map<String,String>>IO_name_list=new ArrayList<Map<String,String>>();
                    {String strSave="";
                        // Guest and account names are kept in separate stores; the account store
                        // is keyed by Home_Fragment.user_account.
                        if(bGuest_Login){
                            strSave= AccountManagementUtil.getGuestIONameList(DeviceControlActivity.this);
                        }else{
                            strSave= AccountManagementUtil.getAccountIONameList(DeviceControlActivity.this,Home_Fragment.user_account);
                        }
                        if(strSave!=null &&!strSave.equals("")) {
                            try {
                                JSONArray jsonArray = new JSONArray(strSave);
                                Map<String, String> jsonObjList = new HashMap<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject=new JSONObject(jsonArray.getString(i));
                                    if (jsonObject==JSONObject.NULL){continue;}
                                    IO_name_list.add(AccountManagementUtil.toMap(jsonObject));
                                }

                            } catch (Exception ed) {
                                ed.printStackTrace();
                            }
                        }
                        if(IO_name_list.size()>0){
                            String sSN=deviceManagement.getSerial_NO();
                            for(int i=0;i<IO_name_list.size();i++){
                                Map<String,String>mData= IO_name_list.get(i);
                                // Records are matched by SERIAL_NO. Only the first match is
                                // updated, and only this channel's name changes.
                                if(mData.get("SERIAL_NO").equals(sSN)){
                                    mData.put("IO_NAME_"+(iNo+1),et_value.getText().toString());
                                    bNew=false;
                                    break;
                                }
                            }
                            // An existing record is written back here, and bNew=false skips
                            // creating a new one below.
                            if(!bNew){
                                JSONArray jsonArray = new JSONArray(IO_name_list);
                                if(bGuest_Login){
                                    AccountManagementUtil.saveGuestIONameList(DeviceControlActivity.this,jsonArray.toString());
                                }else{
                                    AccountManagementUtil.saveAccountIONameList(DeviceControlActivity.this,jsonArray.toString(),Home_Fragment.user_account);
                                }
                            }
                        }
                    }

                    // No stored record for this serial: a new one starts with the default names
                    // for all four channels and then takes the edited name for this channel.
                    if(bNew){
                        try {
                            Map<String, String> accountList = new HashMap<>();
                            String user_data_time= String.valueOf(new Date().getTime());
                            accountList.put("SERIAL_NO",String.valueOf(deviceManagement.getSerial_NO()));
                            accountList.put("TYPE",String.valueOf(deviceType));
                            accountList.put("IO_NAME_1",getString(R.string.cl_bt_1));
                            accountList.put("IO_NAME_2",getString(R.string.cl_bt_2));
                            accountList.put("IO_NAME_3",getString(R.string.cl_bt_3));
                            accountList.put("IO_NAME_4",getString(R.string.cl_bt_4));

                            accountList.put("IO_NAME_"+(iNo+1),et_value.getText().toString());
                            IO_name_list.add(accountList);

                            JSONArray jsonArray = new JSONArray(IO_name_list);

                            if(bGuest_Login){
                                AccountManagementUtil.saveGuestIONameList(DeviceControlActivity.this,jsonArray.toString());
                            }else{
                                AccountManagementUtil.saveAccountIONameList(DeviceControlActivity.this,jsonArray.toString(),Home_Fragment.user_account);
                            }
                        }catch (Exception ed){
                            // "013" replaces the "000" result only when building or saving a new
                            // record throws.
                            strResult="013";
                        }
                    }
                    mbaIOControl.notifyDataSetChanged();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                    // what=9 carries the result code to Handler_server after the overlay is
                    // closed.
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = strResult;
                    Handler_server.sendMessage(msg);

                }catch (Exception e){}

            }
        });
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        view_changeData.bringToFront();
        cc_title_bg.addView(view_changeData);
    }

    /**
     * Fills the control slots in order. controlBtnType[i] is a button code, and slot i gets that
     * code's icon, label and listener. Codes missing from the switch below (2, 9, 10, 11) leave
     * their slot visible but unchanged.
     */
    void setControlBtnInit() {

        Log.i("TAG", "setControlBtnInit 000");

        // Hides only as many slots as the previous call used, so a shorter new list does not leave
        // stale buttons behind. On the first call the array is null and this is skipped.
        if (controlBtnType!=null){
            for (int t = 0; t < controlBtnType.length; t++){
                cl_control[t].setVisibility(View.INVISIBLE);
            }
        }

        // A deviceType with no case keeps the previous array. On the first call it stays null and
        // the loop below throws. bIsP2P must be non-null for types 1 and 6.
        switch (deviceType) {
            case 1:
                if (bIsP2P.equalsIgnoreCase("Y")) {
                    controlBtnType = new int[]{1, 6};
                } else {
                    controlBtnType = new int[]{6, 17};
                }
                break;
            case 2:
                controlBtnType = new int[]{1, 3, 5, 8, 4, 6};
                break;
            case 6:
                if (bIsP2P.equalsIgnoreCase("Y")) {
                    if (isT06b){
                        controlBtnType = new int[]{1, 3, 5, 13, 4, 6};
                    }else {
                        controlBtnType = new int[]{1, 3, 5, 8, 4, 6};
                    }
                } else {
                    if (isT06b){
                        controlBtnType = new int[]{1, 3, 6, 13};
                    }else {
                        if (isT06){
                            controlBtnType = new int[]{1, 3, 6, 8};
                        }else {
                            controlBtnType = new int[]{1, 3, 6};
                        }
                    }
                }
                break;
            case 8:
                controlBtnType = new int[]{1, 3, 5, 12, 6};
                break;
            case 9:
                // Only this variant adds recording (15) and images (14), giving 7 slots and so
                // three rows.
                if (Util.WIFI_DEVICE_TYPE == 1) {
                    controlBtnType = new int[]{1, 3, 5, 15, 14, 6, 16};
                } else {
                    controlBtnType = new int[]{1, 3, 5, 6, 16};
                }

                break;
            case 10:
                controlBtnType = new int[]{1, 3, 5, 7, 6};
                break;
        }

        for (int i = 0; i < controlBtnType.length; i++) {
            cl_control[i].setVisibility(View.VISIBLE);
            switch (controlBtnType[i]) {
                case 1:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_shoot);
                    tv_cl_control[i].setText(R.string.control_shoot);
                    ib_cl_control[i].setOnClickListener(ib_cl_shootListener);
                    break;
                case 3:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_window);
                    tv_cl_control[i].setText(R.string.control_window);
                    ib_cl_control[i].setOnClickListener(ib_windowListener);
                    break;
                case 4:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_view);
                    tv_cl_control[i].setText(R.string.control_view);
                    ib_cl_control[i].setOnClickListener(ib_PTZListener);
                    break;
                case 5:
                    // Code 5 shares ib_cl_pbListener for both cases. Only the icon and label
                    // switch to cloud on type 8.
                    if (deviceType==8){
                        iv_cl_control[i].setImageResource(R.drawable.df_control_cloud);
                        tv_cl_control[i].setText(R.string.control_cloud);
                    }else {
                        iv_cl_control[i].setImageResource(R.drawable.df_control_pb);
                        tv_cl_control[i].setText(R.string.control_pb);
                    }
                    ib_cl_control[i].setOnClickListener(ib_cl_pbListener);
                    break;
                case 6:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_set);
                    tv_cl_control[i].setText(R.string.control_set);
                    ib_cl_control[i].setOnClickListener(ib_SETListener);
                    break;
                case 7:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_gps);
                    tv_cl_control[i].setText(R.string.control_gps);
                    ib_cl_control[i].setOnClickListener(ib_GPSListener);
                    break;
                case 8:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_door);
                    tv_cl_control[i].setText(R.string.control_door);
                    ib_cl_control[i].setOnClickListener(ib_DoorListener);
                    break;
                case 12:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_sd);
                    tv_cl_control[i].setText(R.string.control_sd);
                    ib_cl_control[i].setOnClickListener(ib_cl_sd_pbListener);
                    break;
                case 13:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_io);
                    tv_cl_control[i].setText(R.string.control_IO);
                    ib_cl_control[i].setOnClickListener(ib_cl_IO_pbListener);
                    break;
                case 14:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_images);
                    tv_cl_control[i].setText(R.string.control_image);
                    ib_cl_control[i].setOnClickListener(ib_cl_Images_Listener);
                    break;
                case 15:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_recording);
                    tv_cl_control[i].setText(R.string.control_recodeing);
                    ib_cl_control[i].setOnClickListener(ib_cl_Recording_Listener);
                    break;
                case 16:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_update);
                    tv_cl_control[i].setText(R.string.control_update);
                    ib_cl_control[i].setOnClickListener(ib_cl_Update_Listener);
                    break;
                case 17:
                    iv_cl_control[i].setImageResource(R.drawable.df_control_ai);
                    tv_cl_control[i].setText(R.string.control_ai);
                    ib_cl_control[i].setOnClickListener(ib_cl_AI_Listener);
                    break;
            }
        }

        // Slots sit three per row. Row 0 is not touched here, and each further row is shown once
        // the count passes a multiple of three. For example, 4 to 6 codes show row 1, and 7 codes
        // (type 9 with WIFI_DEVICE_TYPE 1) show rows 1 and 2. More than 12 codes show no extra
        // rows.
        if (controlBtnType.length > 3 && controlBtnType.length <= 6) {
            ll_control[1].setVisibility(View.VISIBLE);
        } else if (controlBtnType.length > 6 && controlBtnType.length <= 9) {
            ll_control[1].setVisibility(View.VISIBLE);
            ll_control[2].setVisibility(View.VISIBLE);
        } else if (controlBtnType.length > 9 && controlBtnType.length <= 12) {
            ll_control[1].setVisibility(View.VISIBLE);
            ll_control[2].setVisibility(View.VISIBLE);
            ll_control[3].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The video area has its measured height only once the window has focus. videoLayputHeight
        // is captured here because getHeigth divides it in portrait, so the layout is rebuilt
        // after that.
        if (hasFocus) {
            isRunRelay = false;
            videoLayputHeight = llVideoView.getHeight();
            setCurrFocusView(currImageViewIdx);

            setWndowsUI();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Util.CurrentActivityType = "D_CONTROL";
        Util.CurrentActivity = this;

        resetChannels(true);
        bIsScanRtn = false;

        // Re-enables the first three slots. If ib_cl_control has fewer than three entries, the
        // exception is swallowed and the remaining slots are skipped.
        try{
            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[0].setEnabled(true);
            }

            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[1].setEnabled(true);
            }

            if (ib_cl_control != null && ib_cl_control[0] != null) {
                ib_cl_control[2].setEnabled(true);
            }
        }catch (Exception e){

        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before the video thread is stopped, so code checking it sees the
        // disconnect while the stop is in progress.
        isDisconnectedP2P = true;


        stopVideoThread(true);
    }

    /**
     * The argument is not used. The width is always read from the default display.
     */
    private int getWidth(Display display) {
        return ((WindowManager) getSystemService(getApplicationContext().WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * i is not used. In portrait the area is split evenly by currFilpScreenNum, which must not be
     * 0. In landscape the height follows the grid size, e.g. a 1080-pixel display with type 9
     * gives 360 per row. An unmatched window type returns 0.
     */
    private int getHeigth(int i) {
        int heigth = 0;
        if (isPort) {//豎著
            heigth = videoLayputHeight / currFilpScreenNum;

            llVideoView.getLayoutParams().height = videoLayputHeight;
        } else {

            llVideoView.getLayoutParams().height = display.getHeight();

            switch (currWindowsType) {
                case 1:
                    heigth = display.getHeight();
                    break;
                case 4:
                    heigth = display.getHeight() / 2;
                    break;
                case 9:
                    heigth = display.getHeight() / 3;
                    break;
                case 16:
                    heigth = display.getHeight() / 4;
                    break;
            }
        }
        return heigth;
    }

    private void setWndowsUI() {
        // currWindowsType is a cell count (1, 4, 9 or 16), not an index. Any other value leaves
        // the layout unchanged.
        switch (currWindowsType) {
            case 1:
                resetLiveViewLayout_1x1();
                break;
            case 4:
                resetLiveViewLayout_2x2();
                break;
            case 9:
                resetLiveViewLayout_3x3();
                break;
            case 16:
                resetLiveViewLayout_4x4();
                break;
        }
    }

    /**
     * Opens an inline edit overlay on cc_title_bg. str must equal one of the set_connect_* strings
     * to get the UID scan button, a numeric keypad or password masking. t is not used.
     * view_changeData points to the newest overlay, and every close path removes that one.
     */
    public void CreateDialogChangeData(int t, String str, String str2) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View editView = inflater.inflate(R.layout.set_change_connect_data, null);
        view_changeData = editView;

        Button btn_confirm = (Button) editView.findViewById(R.id.btn_confirm);
        final EditText et_o_name = (EditText) editView.findViewById(R.id.et_o_name);
        Button btn_close = (Button) editView.findViewById(R.id.btn_close);
        ImageButton btn_pwd_eye = (ImageButton) editView.findViewById(R.id.btn_pwd_eye);
        TextView tv_title = (TextView) editView.findViewById(R.id.title);
        final ImageButton btn_uid_search = (ImageButton) editView.findViewById(R.id.btn_uid_search);

        Button btn_bg1 = (Button) editView.findViewById(R.id.btn_bg1);
        Button btn_bg2 = (Button) editView.findViewById(R.id.btn_bg2);
        Button btn_bg3 = (Button) editView.findViewById(R.id.btn_bg3);
        Button btn_bg4 = (Button) editView.findViewById(R.id.btn_bg4);

        set_isOpenEyePWD = false;


        tv_title.setText(str);
        et_o_name.setText(str2);

        if (str.equals(getResources().getString(R.string.set_connect_uid))) {
            btn_uid_search.setVisibility(View.VISIBLE);
        } else if (str.equals(getResources().getString(R.string.set_connect_channels))) {
            et_o_name.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (str.equals(getResources().getString(R.string.set_connect_password))) {
            btn_pwd_eye.setVisibility(View.VISIBLE);
            et_o_name.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes back only when the selected row's key matches the dialog title. Row 0 is
                // never updated from here.
                if (changeDataSelectPosition > 0 && str.equals(lvViewSETConnectDate.get(changeDataSelectPosition)[0])) {
                    lvViewSETConnectDate.get(changeDataSelectPosition)[1] = et_o_name.getText().toString();
                }

                mbaSETConnect.setArrayData(lvViewSETConnectDate);
                mbaSETConnect.notifyDataSetChanged();

                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_pwd_eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between masked and plain text. The flag is reset to false each time a
                // dialog opens, matching the masked start.
                if (set_isOpenEyePWD) {
                    et_o_name.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    et_o_name.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                set_isOpenEyePWD = !set_isOpenEyePWD;
            }
        });

        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_uid_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKey();
                scanQRCode(btn_uid_search, et_o_name);
            }
        });


        editView.bringToFront();
        cc_title_bg.addView(editView);
    }

    private void scanQRCode(ImageButton btn_uid_search, EditText et_o_name) {

        // Kept in fields so onActivityResult can refill the field that started the scan.
        ib_qrcode = btn_uid_search;
        et_uid = et_o_name;

        // Without camera permission this call only raises the request (code 2) and does not open
        // the scanner.
        if (Build.VERSION.SDK_INT >= 23) {
            // 檢查相機權限
            // checkSelfPermission(): 取得目前應有的權限
            // PERMISSION_GRANTED: 已有此權限
            // PERMISSION_DENIED: 沒有此權限
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // 若沒有此權限則向系統取得權限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            } else {
                try {
                    // Disabled to prevent a second launch. It is re-enabled only when a non-null
                    // QR value comes back with request 100.
                    ib_qrcode.setEnabled(false);
                    Intent intent = new Intent(DeviceControlActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 100);
                    bIsScanRtn = true;
                } catch (Exception e) {

                }
            }
        } else {
            try {
                ib_qrcode.setEnabled(false);
                Intent intent = new Intent(DeviceControlActivity.this, CaptureActivity.class);
                startActivityForResult(intent, 100);
                bIsScanRtn = true;
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
        requestCode : startActivityForResult 執行時使用的常數，用來區別是哪個 Activity 傳出的結果
        resultCode ： 另一個 Activity 用來傳遞成功或失敗的 result code
        data ： 裝有要傳輸的資料的物件
         */
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Cleared first, so a failed read leaves it empty rather than holding the previous
            // scan.
            QRCodeValue = "";
            try {
                QRCodeValue = data.getExtras().getString("QRCODE");
                if (QRCodeValue != null) {
                    ib_qrcode.setEnabled(true);
                    et_uid.setText(QRCodeValue);
                    bIsScanRtn = true;
                }
            } catch (Exception e) {

            }
        }else if (resultCode == RESULT_OK && requestCode == 110) {
            // Request 110 uses the Uri returned in data, while 111 and 112 use the Uri stored
            // earlier in imageURI.
            try {
                showFaceImage(AISetting.decodeBitmap(this, data.getData()));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }else if (resultCode == RESULT_OK && requestCode == 111) {
            try {
                showFaceImage(AISetting.decodeBitmap(this,imageURI));
                // The stored image is removed once it has been decoded, so the copy does not
                // remain behind.
                int ret = getContentResolver().delete(imageURI, null, null);
                Log.d("TAG","  t123  =" + ret);
            } catch (Exception exception) {

            }
        } else if (resultCode == RESULT_OK && requestCode == 112){
            int ret = 0;
            try {
                // Request 112 deletes imageURI first and then reads the picture from mOutputFile.
                // The two must refer to different files, or the decode finds nothing.
                ret = getContentResolver().delete(imageURI, null, null);
                Log.d("TAG","  t123  =" + ret);
            } catch (Exception exception) {

            }
            Bitmap bitmap = null;
            //回收照片
            try {
                // If the file is missing, bitmap stays null and is still passed to
                // getCompositeBitmap.
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(mOutputFile)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // The face upload overlay is built once. Later results only swap its image.
            if (view_faceUploadImage == null){
                CreateDialogFaceUploadImage(AISetting.getCompositeBitmap(bitmap));
            } else {
                try {
                    ImageView iv_face = ((ImageView) view_faceUploadImage.findViewById(R.id.iv_face));

                    iv_face.setImageBitmap(AISetting.getCompositeBitmap(bitmap));
                } catch (Exception e) {

                }
            }

        }
    }

    /**
     * Returns a new empty .jpg file in the app's external Pictures folder and records its path in
     * mPath. On IOException it returns null and mPath keeps its old value.
     */
    private File getImageFile() {
        //使用時間戳名稱
        String imageFileName = new SimpleDateFormat("yyMMdd").format(new Date()) + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;

        try {
            //建立檔案
            // 第一個參數為自訂的檔名(名稱不可少於3words，不包含附檔名)
            // 第二個參數為欲加入的附檔名，此以圖檔為例
            // 第三個參數為資料夾的路徑
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            //新增圖檔路徑
            mPath = image.getAbsolutePath();
        } catch (IOException e) {
            image = null;
        }
        return image;
    }

    /**
     * Hides all sixteen windows and the four rows and sizes them to zero, so the caller only has
     * to size and show the windows it wants. Both layout methods call this from their UI-thread
     * Runnable. Every view field must already be bound, or this throws NullPointerException.
     * subStream is passed unchanged to each window.
     */
    void resetLiveViewLayout(boolean subStream)
    {
        videoView1.isVisibility(View.GONE);
        videoView2.isVisibility(View.GONE);
        videoView3.isVisibility(View.GONE);
        videoView4.isVisibility(View.GONE);
        videoView5.isVisibility(View.GONE);
        videoView6.isVisibility(View.GONE);
        videoView7.isVisibility(View.GONE);
        videoView8.isVisibility(View.GONE);
        videoView9.isVisibility(View.GONE);
        videoView10.isVisibility(View.GONE);
        videoView11.isVisibility(View.GONE);
        videoView12.isVisibility(View.GONE);
        videoView13.isVisibility(View.GONE);
        videoView14.isVisibility(View.GONE);
        videoView15.isVisibility(View.GONE);
        videoView16.isVisibility(View.GONE);
        // Every window gets zero size; callers size again only the windows they make visible.
        videoView1.setViewLayoutParams(0, 0, subStream);
        videoView2.setViewLayoutParams(0, 0, subStream);
        videoView3.setViewLayoutParams(0, 0, subStream);
        videoView4.setViewLayoutParams(0, 0, subStream);
        videoView5.setViewLayoutParams(0, 0, subStream);
        videoView6.setViewLayoutParams(0, 0, subStream);
        videoView7.setViewLayoutParams(0, 0, subStream);
        videoView8.setViewLayoutParams(0, 0, subStream);
        videoView9.setViewLayoutParams(0, 0, subStream);
        videoView10.setViewLayoutParams(0, 0, subStream);
        videoView11.setViewLayoutParams(0, 0, subStream);
        videoView12.setViewLayoutParams(0, 0, subStream);
        videoView13.setViewLayoutParams(0, 0, subStream);
        videoView14.setViewLayoutParams(0, 0, subStream);
        videoView15.setViewLayoutParams(0, 0, subStream);
        videoView16.setViewLayoutParams(0, 0, subStream);

        layoutRowViews1.setVisibility(View.GONE);
        layoutRowViews2.setVisibility(View.GONE);
        layoutRowViews3.setVisibility(View.GONE);
        layoutRowViews4.setVisibility(View.GONE);
        // Each caller sets the height again only for the rows it shows, so the rows left hidden
        // keep height 0.
        layoutRowViews1.getLayoutParams().height = 0;
        layoutRowViews2.getLayoutParams().height = 0;
        layoutRowViews3.getLayoutParams().height = 0;
        layoutRowViews4.getLayoutParams().height = 0;
    }
    /**
     * Shows only window currImageViewIdx, at the full screen width. The view work is posted with
     * runOnUiThread, so this may be called from any thread. is1_1 is set at once on the calling
     * thread, before the views change.
     */
    void resetLiveViewLayout_1x1()
    {
        is1_1=true;
        runOnUiThread(new Runnable() {
            public void run() {
                // The trailing || stands outside the && chain, so subStream is always false when
                // HWDecoder is false, whatever the other terms give. The checks read
                // currFilpScreenNum before it is set to 1 below, so they see the previous layout:
                // it equals 1 only if the last layout was also 1x1. bIsP2P must be non-null here.
                boolean subStream;
                // Note the precedence: the && chain is evaluated first, then || !HWDecoder
                if(!deviceManagement.getIsSimple_Connect()
                   && !((int) (Integer.valueOf(deviceManagement.getType()))==1 &&!(bIsP2P.equals("Y")))
                   && !(currFilpScreenNum == 1 && (int)(Integer.valueOf(deviceManagement.getType()))==6 && !bIsP2P.equals("Y") && m_VideoThread_DK_IP_Ary[0] != null && m_videoThread_subsidy == null)
                   && !isMainStreamHW
                   || !HWDecoder) {
                    subStream=false;
                }
                else {
                    Log.i("TAG03","resetLiveViewLayout_1x1 001: "+true);
                    subStream=true;
                }

                resetLiveViewLayout(subStream);
                // This must stay after the subStream test; moving it up would make
                // currFilpScreenNum == 1 always true in that test.
                currFilpScreenNum = 1;
                // This is integer division. With mScreenWidth 1080, one window is 1080 wide here
                // and 540 wide in 2x2; an odd width such as 1081 loses its last pixel in 2x2.
                viewLayoutWidth = mScreenWidth / currFilpScreenNum;
                viewLayoutHeight = getHeigth(viewLayoutWidth);

                // Windows are numbered 1 to 16, four per row: 1-4 sit in layoutRowViews1, 5-8 in
                // row 2, 9-12 in row 3 and 13-16 in row 4. Any other index leaves every window
                // hidden and currVideoView unchanged.
                switch(currImageViewIdx)
                {
                    case 1:
                    {Log.i("TAG03","WINDOW_NO1:"+viewLayoutHeight);
                        videoView1.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView1.isVisibility(View.VISIBLE);

                        currVideoView = videoView1;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        // The height can be set after requestLayout and still take effect, because
                        // the layout pass runs after this Runnable returns on the UI thread.
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;

                        break;}

                    case 2:
                    {Log.i("TAG03","WINDOW_NO2:"+viewLayoutHeight);
                        videoView2.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView2.isVisibility(View.VISIBLE);

                        currVideoView = videoView2;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 3:
                    {Log.i("TAG03","WINDOW_NO3:"+viewLayoutHeight);
                        videoView3.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView3.isVisibility(View.VISIBLE);

                        currVideoView = videoView3;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x04:
                    {
                        videoView4.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView4.isVisibility(View.VISIBLE);

                        currVideoView = videoView4;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x05:
                    {
                        videoView5.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView5.isVisibility(View.VISIBLE);

                        currVideoView = videoView5;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x06:
                    {
                        videoView6.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView6.isVisibility(View.VISIBLE);

                        currVideoView = videoView6;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x07:
                    {
                        videoView7.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView7.isVisibility(View.VISIBLE);

                        currVideoView = videoView7;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x08:
                    {
                        videoView8.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView8.isVisibility(View.VISIBLE);

                        currVideoView = videoView8;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x09:
                    {
                        videoView9.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView9.isVisibility(View.VISIBLE);

                        currVideoView = videoView9;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0a:
                    {
                        videoView10.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView10.isVisibility(View.VISIBLE);

                        currVideoView = videoView10;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0b:
                    {
                        videoView11.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView11.isVisibility(View.VISIBLE);

                        currVideoView = videoView11;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0c:
                    {
                        videoView12.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView12.isVisibility(View.VISIBLE);

                        currVideoView = videoView12;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0d:
                    {
                        videoView13.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView13.isVisibility(View.VISIBLE);

                        currVideoView = videoView13;
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0e:
                    {
                        videoView14.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView14.isVisibility(View.VISIBLE);

                        currVideoView = videoView14;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}
                    case 0x0f:
                    {
                        videoView15.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView15.isVisibility(View.VISIBLE);

                        currVideoView = videoView15;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}
                    case 0x10:
                    {
                        videoView16.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView16.isVisibility(View.VISIBLE);

                        currVideoView = videoView16;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}


                }
            }
        });

    }

    /**
     * Shows windows 1, 2, 5 and 6, the first two slots of rows 1 and 2, each half the screen width
     * and always with subStream false. currImageViewIdx and currVideoView are left as they were,
     * so a later 1x1 call reopens the window chosen before.
     */
    void resetLiveViewLayout_2x2()
    {
        is1_1=false;
        runOnUiThread(new Runnable() {
            public void run() {
                // This is 4 for the four windows shown in this layout.
                currWindowsType = 4;

                resetLiveViewLayout(false);
            currFilpScreenNum = 2;
            viewLayoutWidth = mScreenWidth / currFilpScreenNum;
            viewLayoutHeight = getHeigth(viewLayoutWidth);

            videoView1.isVisibility(View.VISIBLE);
            videoView2.isVisibility(View.VISIBLE);
            videoView5.isVisibility(View.VISIBLE);
            videoView6.isVisibility(View.VISIBLE);

            videoView1.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView2.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView5.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView6.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            layoutRowViews1.setVisibility(View.VISIBLE);
layoutRowViews2.setVisibility(View.VISIBLE);
layoutRowViews1.requestLayout();
layoutRowViews1.invalidate();
            layoutRowViews2.requestLayout();
            layoutRowViews2.invalidate();
            layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
            layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
        }});
    }


    // 3x3 grid uses views 1-3, 5-7 and 9-11 across the first three rows
    void resetLiveViewLayout_3x3(){
        is1_1 = false;
        // View changes must run on the UI thread, so the whole resize is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currWindowsType = 9;
                resetLiveViewLayout(false);
                currFilpScreenNum = 3;
                // Each tile is a third of the screen width, for example 1080 / 3 = 360 pixels.
                int width = mScreenWidth / currFilpScreenNum;
                int height = getHeigth(width);
                viewLayoutHeight = height;
                viewLayoutWidth = width;
                videoView1.setViewLayoutParams(width, height, false);
                videoView2.setViewLayoutParams(width, height, false);
                videoView3.setViewLayoutParams(width, height, false);
                videoView5.setViewLayoutParams(width, height, false);
                videoView6.setViewLayoutParams(width, height, false);
                videoView7.setViewLayoutParams(width, height, false);
                videoView9.setViewLayoutParams(width, height, false);
                videoView10.setViewLayoutParams(width, height, false);
                videoView11.setViewLayoutParams(width, height, false);
                videoView1.isVisibility(View.VISIBLE);
                videoView2.isVisibility(View.VISIBLE);
                videoView3.isVisibility(View.VISIBLE);
                videoView5.isVisibility(View.VISIBLE);
                videoView6.isVisibility(View.VISIBLE);
                videoView7.isVisibility(View.VISIBLE);
                videoView9.isVisibility(View.VISIBLE);
                videoView10.isVisibility(View.VISIBLE);
                videoView11.isVisibility(View.VISIBLE);
                layoutRowViews1.setVisibility(View.VISIBLE);
                layoutRowViews2.setVisibility(View.VISIBLE);
                layoutRowViews3.setVisibility(View.VISIBLE);
                // Only three rows are used in the 3x3 grid.
                layoutRowViews4.setVisibility(View.GONE);
                // requestLayout only schedules a pass, which runs after this Runnable returns, so
                // the row heights set below still take effect.
                layoutRowViews1.requestLayout();
                layoutRowViews1.invalidate();
                layoutRowViews2.requestLayout();
                layoutRowViews2.invalidate();
                layoutRowViews3.requestLayout();
                layoutRowViews3.invalidate();
                layoutRowViews1.getLayoutParams().height = height;
                layoutRowViews2.getLayoutParams().height = height;
                layoutRowViews3.getLayoutParams().height = height;
            }
        });
    }

    void resetLiveViewLayout_4x4(){
        is1_1 = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currWindowsType = 16;
                resetLiveViewLayout(false);
                currFilpScreenNum = 4;
                // Each tile is a quarter of the screen width, for example 1080 / 4 = 270 pixels.
                int width = mScreenWidth / currFilpScreenNum;
                int height = getHeigth(width);
                viewLayoutHeight = height;
                viewLayoutWidth = width;
                videoView1.isVisibility(View.VISIBLE);
                videoView2.isVisibility(View.VISIBLE);
                videoView3.isVisibility(View.VISIBLE);
                videoView4.isVisibility(View.VISIBLE);
                videoView5.isVisibility(View.VISIBLE);
                videoView6.isVisibility(View.VISIBLE);
                videoView7.isVisibility(View.VISIBLE);
                videoView8.isVisibility(View.VISIBLE);
                videoView9.isVisibility(View.VISIBLE);
                videoView10.isVisibility(View.VISIBLE);
                videoView11.isVisibility(View.VISIBLE);
                videoView12.isVisibility(View.VISIBLE);
                videoView13.isVisibility(View.VISIBLE);
                videoView14.isVisibility(View.VISIBLE);
                videoView15.isVisibility(View.VISIBLE);
                videoView16.isVisibility(View.VISIBLE);
                videoView1.setViewLayoutParams(width, height, false);
                videoView2.setViewLayoutParams(width, height, false);
                videoView3.setViewLayoutParams(width, height, false);
                videoView4.setViewLayoutParams(width, height, false);
                videoView5.setViewLayoutParams(width, height, false);
                videoView6.setViewLayoutParams(width, height, false);
                videoView7.setViewLayoutParams(width, height, false);
                videoView8.setViewLayoutParams(width, height, false);
                videoView9.setViewLayoutParams(width, height, false);
                videoView10.setViewLayoutParams(width, height, false);
                videoView11.setViewLayoutParams(width, height, false);
                videoView12.setViewLayoutParams(width, height, false);
                videoView13.setViewLayoutParams(width, height, false);
                videoView14.setViewLayoutParams(width, height, false);
                videoView15.setViewLayoutParams(width, height, false);
                videoView16.setViewLayoutParams(width, height, false);
                layoutRowViews1.setVisibility(View.VISIBLE);
                layoutRowViews2.setVisibility(View.VISIBLE);
                layoutRowViews3.setVisibility(View.VISIBLE);
                layoutRowViews4.setVisibility(View.VISIBLE);
                layoutRowViews1.requestLayout();
                layoutRowViews1.invalidate();
                layoutRowViews2.requestLayout();
                layoutRowViews2.invalidate();
                layoutRowViews3.requestLayout();
                layoutRowViews3.invalidate();
                layoutRowViews4.requestLayout();
                layoutRowViews4.invalidate();
                layoutRowViews1.getLayoutParams().height = height;
                layoutRowViews2.getLayoutParams().height = height;
                layoutRowViews3.getLayoutParams().height = height;
                layoutRowViews4.getLayoutParams().height = height;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Log_DeviceControl", "onConfigurationChanged");
        setConfigurationChanged();
    }

    private void setConfigurationChanged(){
        // The orientation is read from the current resources. In any orientation other than
        // landscape or portrait, only setWndowsUI below runs.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("TAG","setConfigurationChanged 001");
            tv_windowsCH.setVisibility(View.GONE);
            myView.setVisibility(View.GONE);
            iv_bg.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
            ib_back.setVisibility(View.GONE);
            ll_video_bar.setVisibility(View.GONE);
            ll_video_bar_full.setVisibility(View.VISIBLE);
            sv_control.setVisibility(View.GONE);
            // The width is re-read after rotation so later grid sizing uses the new screen width.
            mScreenWidth = getWidth(display);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = false;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("TAG","setConfigurationChanged 002");
            tv_windowsCH.setVisibility(View.VISIBLE);
            myView.setVisibility(View.VISIBLE);
            iv_bg.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.VISIBLE);
            ib_back.setVisibility(View.VISIBLE);
            ll_video_bar.setVisibility(View.VISIBLE);
            ll_video_bar_full.setVisibility(View.GONE);
            // The main control panel is brought back only when no other panel (PTZ, door, settings
            // list or IO) is showing, so rotating does not stack it over an open one.
            if (sv_control_ptz.getVisibility() == View.GONE && sv_control_door.getVisibility() == View.GONE && (llSET.getVisibility() == View.GONE || lvViewSET.getVisibility() == View.GONE) && ll_control_io.getVisibility() == View.GONE) {
                sv_control.setVisibility(View.VISIBLE);
            }
            mScreenWidth = getWidth(display);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = true;
        }
        setWndowsUI();

        Log.d("Log_DeviceControl", "isPort =" + isPort);
        if (deviceManagement.getIsSimple_Connect()) {
            // On a simple connection, rotating in single view restarts the channels.
            if (currFilpScreenNum == 1){
                resetChannels(true);
            }
        }
    }

    public void slideToLeft(){
        int allPage = 0;
        isRunRelay = false;
        // A layout type not listed here leaves allPage at 0.
        switch (currWindowsType){
            case 1:
                allPage = deviceAllCh;
                break;
            case 4:
                // Float division keeps the fraction for ceil: 10 channels in 4-tile view give
                // ceil(2.5) = 3 pages. Integer division would drop the partial last page.
                allPage = (int) Math.ceil(deviceAllCh / 4f);
                break;
            case 9:
                allPage = (int) Math.ceil(deviceAllCh / 9f);
                break;
            case 16:
                allPage = (int) Math.ceil(deviceAllCh / 16f);
                break;
        }
        // Past the last page this wraps round to page 1.
        if (currWundowPage < allPage) {
            currWundowPage = currWundowPage + 1;
        }else{
            currWundowPage = 1;
        }
        isMainStreamHW = false;
        // The current streams are stopped before the new page's tiles and channels are set up.
        stopVideoThread(true);
        Log.d("Log_DeviceControl", "slideToLeft Page = " + currWundowPage);
        setWndowsUI();
        resetChannels(true);
    }
    public void slideToRight(){
        int allPage = 0;
        isRunRelay = false;
        switch (currWindowsType){
            case 1:
                allPage = deviceAllCh;
                break;
            case 4:
                allPage = (int) Math.ceil(deviceAllCh / 4f);
                break;
            case 9:
                allPage = (int) Math.ceil(deviceAllCh / 9f);
                break;
            case 16:
                allPage = (int) Math.ceil(deviceAllCh / 16f);
                break;
        }
        // From page 1, or from a page beyond allPage, this wraps to the last page.
        if (currWundowPage <= allPage && currWundowPage > 1) {
            currWundowPage = currWundowPage - 1;
        }else {
            currWundowPage = allPage;
        }
        isMainStreamHW = false;
        stopVideoThread(true);
        Log.d("Log_DeviceControl", "slideToRight Page = " + currWundowPage);
        setWndowsUI();
        resetChannels(true);
    }

    public void imageIntoSingle(){
        // A tile on a partial last page can point past the device's channels. With 10 channels, 4
        // tiles, page 3 and view 5, the result is 11, so nothing opens.
        if (getCurrCH(currWindowsType,currWundowPage) <= deviceAllCh) {
            try {
                // The previous type and page are saved before switching, so imageOutSingle can go
                // back to them.
                setPreWindowsTypePage();
                currWindows = getCurrCH(currWindowsType, currWundowPage);
                // In single view each page is one channel, so the channel number becomes the page.
                currWundowPage = currWindows;
                currWindowsType = 1;
            } catch (Exception e) {
            }
            setWndowsUI();
            resetChannels(true);
        }
    }
    public void imageIntoSingleCH(int ch){
        try {
            currImageViewIdx = 1;
            setCurrFocusView(1);
            // When already in single view, the saved return point is kept as it was, so going back
            // still reaches the earlier grid.
            if (currWindowsType != 1) {
                setPreWindowsTypePage();
                currWindows = getCurrCH(currWindowsType, currWundowPage);
                currWindowsType = 1;
            }
            // ch is zero-based while single-view pages start at 1, so channel 0 is page 1.
            currWundowPage = ch + 1;
            isMainStreamHW = false;
            stopVideoThread(true);
            Log.d("Log_DeviceControl", "slideToLeft Page = " + currWundowPage);
            setWndowsUI();
            resetChannels(true);
        }catch (Exception e){
        }
    }

    private void setControlBarEnabled(boolean val){
        // Disabled buttons stay visible at 30% opacity.
        float trans = val ? 1f : 0.3f;
        ib_left.setEnabled(val);
        ib_left.setAlpha(trans);
        ib_right.setEnabled(val);
        ib_right.setAlpha(trans);
        ib_audio.setEnabled(val);
        ib_audio.setAlpha(trans);
        ib_full.setEnabled(val);
        ib_full.setAlpha(trans);
    }

    void setPreWindowsTypePage(){
        // Stored as "type-page", for example "9-2". getPreWindowsTypePage splits it on "-".
        preWindowsTypePage = String.valueOf(currWindowsType) + "-" + String.valueOf(currWundowPage);
    }
    /**
     * Maps the focused tile to a 1-based channel as page * tilesPerPage minus an offset. For 16
     * tiles, views 1 to 16 map straight across: page 2, view 3 gives 32 - 13 = 19. It returns 0
     * for single-view type and for a currImageViewIdx outside 1..64.
     */
    int getCurrCH(int windowsType,int currWundowPage){
        int currCH = 0;
        if (currImageViewIdx<=64&&currImageViewIdx>=1){
            switch (windowsType){
                case 16:
                    currCH = currWundowPage * 16;
                    switch (currImageViewIdx){
                        case 1:
                            currCH = currCH - 15;
                            break;
                        case 2:
                            currCH = currCH - 14;
                            break;
                        case 3:
                            currCH = currCH - 13;
                            break;
                        case 4:
                            currCH = currCH - 12;
                            break;
                        case 5:
                            currCH = currCH - 11;
                            break;
                        case 6:
                            currCH = currCH - 10;
                            break;
                        case 7:
                            currCH = currCH - 9;
                            break;
                        case 8:
                            currCH = currCH - 8;
                            break;
                        case 9:
                            currCH = currCH - 7;
                            break;
                        case 10:
                            currCH = currCH - 6;
                            break;
                        case 11:
                            currCH = currCH - 5;
                            break;
                        case 12:
                            currCH = currCH - 4;
                            break;
                        case 13:
                            currCH = currCH - 3;
                            break;
                        case 14:
                            currCH = currCH - 2;
                            break;
                        case 15:
                            currCH = currCH - 1;
                            break;
                    }
                    break;
                // The 9-tile grid uses views 1-3, 5-7 and 9-11, so view 5 is the fourth channel:
                // page 2, view 5 gives 18 - 5 = 13. View 11 and any index not listed get no
                // offset, which is the page's last channel.
                case 9:
                    currCH = currWundowPage * 9;
                    switch (currImageViewIdx){
                        case 1:
                            currCH = currCH - 8;
                            break;
                        case 2:
                            currCH = currCH - 7;
                            break;
                        case 3:
                            currCH = currCH - 6;
                            break;
                        case 5:
                            currCH = currCH - 5;
                            break;
                        case 6:
                            currCH = currCH - 4;
                            break;
                        case 7:
                            currCH = currCH - 3;
                            break;
                        case 9:
                            currCH = currCH - 2;
                            break;
                        case 10:
                            currCH = currCH - 1;
                            break;
                    }
                    break;
                // In the 4-tile layout, views 1, 2 and 5 take the first three channels of the
                // page. Any other index gets no offset, which is the page's fourth channel.
                case 4:
                    currCH = currWundowPage * 4;
                    if(currImageViewIdx==1){
                        currCH = currCH - 3;
                    }else if (currImageViewIdx==2){
                        currCH = currCH - 2;
                    }else if (currImageViewIdx==5){
                        currCH = currCH - 1;
                    }
                    break;
                case 1:
                    break;
            }

        }
        return currCH;
    }
    String[] getPreWindowsTypePage(){
        String [] arrPreTypePage;
        try {
            // If nothing was saved yet, preWindowsTypePage is null and split throws. The fallback
            // is then 4-tile view, page 1.
            arrPreTypePage = preWindowsTypePage.split("-");
        }catch (Exception e){
            arrPreTypePage = new String[]{String.valueOf(4),String.valueOf(1)};
        }
        return arrPreTypePage;
    }

    /**
     * Restores the grid saved when single view was entered. A failure in setWndowsUI is swallowed
     * and channels are still reset.
     */
    public void imageOutSingle() {
        String[] arrPreTypePage = getPreWindowsTypePage();
        currWindowsType = Integer.valueOf(arrPreTypePage[0]);
        currWundowPage = Integer.valueOf(arrPreTypePage[1]);
        try {
            setWndowsUI();
        }catch (Exception e) {
        }
        resetChannels(true);
    }

    /**
     * viewClick must be 1 to 16. Any other value leaves the previous currImageView in place and
     * highlights it again.
     */
    void setCurrFocusView(int viewClick) {
        // Talk-back is stopped before focus moves, so it does not keep running against the old
        // channel.
        stopVoice();
        // All highlights are cleared first, so exactly one window ends up highlighted.
        clearAllView();

       Log.i("TAG", "setCurrImageView:"+viewClick);
        switch (viewClick) {
            case 1:
                currImageView = videoView1.getIvWindow();
                currSurfaceView = videoView1.getSurfaceView();
                break;
            case 2:
                currImageView = videoView2.getIvWindow();
                currSurfaceView = videoView2.getSurfaceView();
                break;
            case 3:
                currImageView = videoView3.getIvWindow();
                currSurfaceView = videoView3.getSurfaceView();
                break;
            case 4:
                currImageView = videoView4.getIvWindow();
                currSurfaceView = videoView4.getSurfaceView();
                break;
            case 5:
                currImageView = videoView5.getIvWindow();
                currSurfaceView = videoView5.getSurfaceView();
                break;
            case 6:
                currImageView = videoView6.getIvWindow();
                currSurfaceView = videoView6.getSurfaceView();

                break;
            case 7:
                currImageView = videoView7.getIvWindow();
                currSurfaceView = videoView7.getSurfaceView();
                break;
            case 8:
                currImageView = videoView8.getIvWindow();
                currSurfaceView = videoView8.getSurfaceView();
                break;
            case 9:
                currImageView = videoView9.getIvWindow();
                currSurfaceView = videoView9.getSurfaceView();
                break;
            case 10:
                currImageView = videoView10.getIvWindow();
                currSurfaceView = videoView10.getSurfaceView();
                break;
            case 11:
                currImageView = videoView11.getIvWindow();
                currSurfaceView = videoView11.getSurfaceView();
                break;
            case 12:
                currImageView = videoView12.getIvWindow();
                currSurfaceView = videoView12.getSurfaceView();
                break;
            case 13:
                currImageView = videoView13.getIvWindow();
                currSurfaceView = videoView13.getSurfaceView();
                break;
            case 14:
                currImageView = videoView14.getIvWindow();
                currSurfaceView = videoView14.getSurfaceView();
                break;
            case 15:
                currImageView = videoView15.getIvWindow();
                currSurfaceView = videoView15.getSurfaceView();
                break;
            case 16:
                currImageView = videoView16.getIvWindow();
                currSurfaceView = videoView16.getSurfaceView();
                break;
        }
        currImageView.setBackgroundResource(R.drawable.imageview_background_highlight);


        // The index must be set before showSelectCH, which derives the channel from it.
        currImageViewIdx = viewClick;
        showSelectCH();


        // Audio is reopened last, so it follows the newly selected channel.
        openAudio();

    }
    /**
     * Turns page and clicked view into a one-based channel number and pushes it to the label and
     * the control views.
     */
    void showSelectCH() {
        int intCurrSelectCH =0;

        switch (currWindowsType){
            case 1:
                intCurrSelectCH = currWundowPage ;
                break;
            case 4:
                // In the 4-window layout the clicked views are numbered 1, 2, 5 and 6, so 5 and 6
                // are shifted down by 2 to reach slots 3 and 4. For example, page 2 with view 5
                // gives (2-1)*4+5-2 = 7.
                intCurrSelectCH = ((currWundowPage - 1) * 4) + currImageViewIdx;
                if(currImageViewIdx != 1 && currImageViewIdx != 2)
                    intCurrSelectCH-=2;
                break;
            case 9:
                // In the 9-window layout views 1-3, 5-7 and 9-11 are used, so the second row is
                // shifted down by 1 and the third row by 2. For example, page 1 with view 10 gives
                // 10-2 = 8.
                intCurrSelectCH = ((currWundowPage - 1) * 9) + currImageViewIdx;
                if(currImageViewIdx ==5 || currImageViewIdx ==6 || currImageViewIdx ==7 )
                    intCurrSelectCH-=1;
                else  if(currImageViewIdx ==9 || currImageViewIdx ==10 || currImageViewIdx ==11 )
                    intCurrSelectCH-=2;

                break;
            case 16:
                intCurrSelectCH = ((currWundowPage - 1) * 16) + currImageViewIdx;
                break;
        }
        // A view past the device's last channel selects nothing. It is stored as -1 and the label
        // is blanked.
        if(intCurrSelectCH > deviceAllCh) intCurrSelectCH = -1;
        currSelectCH = intCurrSelectCH ;
        if(currSelectCH <0)
            tv_windowsCH.setText("");
        else
        tv_windowsCH.setText(intCurrSelectCH + "CH");
        setControlCH(currSelectCH);
    }

    /**
     * Any running door or PTZ action is stopped before the channel changes. The setChannel calls
     * are not null-guarded, so all three control views must exist at this point.
     */
    void setControlCH(int currSelectCH) {
        try {
            if (doorControlView != null) doorControlView.doorStop();
            if (ptzControlView != null) ptzControlView.ptzStop();
        } catch (Exception e) {
        }

        // The control views take zero-based channels.
        ptzControlView.setChannel(currSelectCH - 1);
        doorControlView.setChannel(currSelectCH - 1);
        ioControlView.setChannel(currSelectCH - 1);

    }

    /**
     * Shows the channel range of the current page, capped at the device total. For example,
     * 4-window page 3 on a 10-channel device shows "9CH ~ 10CH".
     */
    void showSelectWindow() {
        switch (currWindowsType) {
            case 1:
                tv_windowsCH.setText( currWundowPage+  "CH");
                break;
            case 4:
                int temp1 = currWundowPage * 4;
                tv_windowsCH.setText((temp1 - 3) + "CH ~ " + (temp1 > deviceAllCh ? deviceAllCh : temp1) + "CH");
                break;
            case 9:
                int temp3 = currWundowPage * 9;
                tv_windowsCH.setText((temp3 - 8) + "CH ~ " + (temp3 > deviceAllCh ? deviceAllCh : temp3) + "CH");
                break;
            case 16:
                int temp2 = currWundowPage * 16;
                tv_windowsCH.setText((temp2 - 15) + "CH ~ " + (temp2 > deviceAllCh ? deviceAllCh : temp2) + "CH");
                break;
        }
    }

    /**
     * Only records the index. The highlight and channel label are not refreshed.
     */
    public void setClickViewIdx(int clickViewIdx) {
        currImageViewIdx = clickViewIdx;
    }

    private void clearAllView() {
        videoView1.clearView();
        videoView2.clearView();
        videoView3.clearView();
        videoView4.clearView();
        videoView5.clearView();
        videoView6.clearView();
        videoView7.clearView();
        videoView8.clearView();
        videoView9.clearView();
        videoView10.clearView();
        videoView11.clearView();
        videoView12.clearView();
        videoView13.clearView();
        videoView14.clearView();
        videoView15.clearView();
        videoView16.clearView();
    }
    public int getViewLayoutHeight() {
        return viewLayoutHeight;
    }

    public int getViewLayoutWidth() {
        return viewLayoutWidth;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getiWindowsType() {
        return currWindowsType;
    }

    public void closeKey() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }catch (Exception e){
            Log.d("Log_DeviceControl","關閉鍵盤失敗");
        }
    }

    private void resetChannels(boolean bIsMainStream) {

        showSelectCH();

        // Old streams are stopped and every slot is reset to -1 before the new page starts. Slots
        // the new layout leaves unused therefore read as empty.
        stopVideoThread(bIsMainStream);
        for (int i = 0; i < mChOfView.length; i++)
            mChOfView[i] = -1 ;


        // Branch order matters: P2P wins over every device type, and a simple connection wins over
        // the type checks. getType() must parse as an integer, and types other than 1, 6 and 8
        // start no stream here.
        if (bIsP2P.equals("Y")) {
            if (Integer.valueOf(deviceManagement.getType()) == 1) {
                ib_voice.setEnabled(false);
                ib_voice.setAlpha(.3f);
                ib_audio.setEnabled(false);
                ib_audio.setAlpha(.3f);

                ib_voice_full.setEnabled(false);
                ib_voice_full.setAlpha(.3f);
                ib_audio_full.setEnabled(false);
                ib_audio_full.setAlpha(.3f);
            }
            runP2PThread();
        } else if (deviceManagement.getIsSimple_Connect()) {

                ib_voice.setEnabled(false);
                ib_voice.setAlpha(.3f);

                ib_voice_full.setEnabled(false);
                ib_voice_full.setAlpha(.3f);
            runWiFiThread();
        } else if (Integer.valueOf(deviceManagement.getType()) == 8) {

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
                ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
            runGMSThread();
        } else if ((Integer.valueOf(deviceManagement.getType()) == 6)  && !bIsP2P.equals("Y")) {

            ib_voice.setEnabled(false);
            ib_voice.setAlpha(.3f);

            ib_voice_full.setEnabled(false);
            ib_voice_full.setAlpha(.3f);

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
            ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);

            runDK_IPThread();
        } else if ((Integer.valueOf(deviceManagement.getType()) == 1)  && !bIsP2P.equals("Y")) {
            ib_voice.setEnabled(false);
            ib_voice.setAlpha(.3f);
            ib_audio.setEnabled(false);
            ib_audio.setAlpha(.3f);

            ib_voice_full.setEnabled(false);
            ib_voice_full.setAlpha(.3f);
            ib_audio_full.setEnabled(false);
            ib_audio_full.setAlpha(.3f);

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
            ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);

            // The IP camera path shows only channel 0 in window slot 0, whatever the current page
            // is.
            setWndowsUI();

            runIPCAM_IPThread();

        }
    }

    private void runGMSThread() {
        try {
            int iPageCHCount = 16;
            switch (currWindowsType) {
                case 4:
                    iPageCHCount = 4;
                    break;
                case 9:
                    iPageCHCount = 9;
                    break;
                case 16:
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }
            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                else if (iPageCHCount > 1)
                    iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                // The value is stored before the range check, so the first slot past the last
                // channel still records its number. Later slots keep the -1 written in
                // resetChannels.
                mChOfView[i] = iCH;

                if (iCH < deviceAllCh) {

                    playGMSVideo(i, mChOfView[i]);

                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runDK_IPThread() {
        try {
            int iPageCHCount = 16;
            // Only the single-window layout asks for audio. That flag also makes playDK_IPVideo
            // start the extra subsidy stream.
            boolean bIsSubsidy = false;
            switch (currWindowsType) {
                case 1:
                    iPageCHCount = 1;
                    bIsSubsidy = true;
                    break;
                case 4:
                    iPageCHCount = 4;
                    setShootEnabled(true);
                    break;
                case 9:
                    iPageCHCount = 9;
                    setShootEnabled(true);
                    break;
                case 16:
                    setShootEnabled(true);
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }

            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                else if (iPageCHCount > 1) iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                mChOfView[i] = iCH;

                if (iCH < deviceAllCh) {

                    playDK_IPVideo(i,mChOfView[i], bIsSubsidy);

                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runIPCAM_IPThread() {
        try {
            int iCH =0;

            mChOfView[0] = iCH;

            playIPCam_IPVideo(mChOfView[0], true);
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }


    private void runWiFiThread() {

        try {
            int iPageCHCount = 16;
            switch (currWindowsType) {
                case 4:
                    iPageCHCount = 4;
                    break;
                case 9:
                    iPageCHCount = 9;
                    break;
                case 16:
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }
            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                 else if (iPageCHCount > 1)
                    iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;


                mChOfView[i] = iCH;

                if (iCH < deviceAllCh) {
                    playVideoWifi(i,mChOfView[i]);
                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runP2PThread() {
        // Each P2P restart begins from the non-hardware main-stream state.
        isMainStreamHW = false;
        int iPageCHCount = 16;
        switch (currWindowsType) {
            case 4:
                iPageCHCount = 4;
                break;
            case 9:
                iPageCHCount = 9;
                break;
            case 16:
                break;
            default:
                iPageCHCount = 1;
                break;
        }
        try {
            if (isRunRelay) {
                for (int i = 0; i < iPageCHCount; i++) {
                    int iCH = currWundowPage;
                    if (iPageCHCount == 1) iCH -= 1;
                    else if (iPageCHCount > 1)
                        iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                    mChOfView[i] = iCH;

                    if (iCH < deviceAllCh) {
                        playVideoRelay(i, mChOfView[i], true);

                    }
                    else break;
                }
            } else {

                // Without relay, one P2P request carries every channel on the page as a 64-bit
                // mask. Channel n (one-based) sets bit n-1, so channels 5-8 give binary 11110000,
                // which is 240.
                int mCH = 0;
                // 64-bit channel mask, one bit per channel, lowest channel at the right end
                String strValue = "0000000000000000000000000000000000000000000000000000000000000000";

                for (int i = 0; i < iPageCHCount; i++) {
                    mCH = currWundowPage;
                    if (iPageCHCount > 1)
                        mCH = ((mCH * iPageCHCount) - iPageCHCount) + 1 + i;

                    mChOfView[i] = mCH - 1;

                    if (mCH > deviceAllCh) break;

                    StringBuilder sb = new StringBuilder(strValue);
                    // The replace targets the single character at index 64-n. This only stays
                    // inside the string for n from 1 to 64.
                    sb.replace(sb.length() - Integer.valueOf(mCH), sb.length() - (Integer.valueOf(mCH) - 1), "1");
                    strValue = sb.toString();
                }
                long iCH = 0;
                // Long.parseLong rejects 64 binary digits that start with 1, because the value
                // overflows. So channel 64 is mapped onto the sign bit by OR-ing Long.MIN_VALUE
                // with the lower 63 bits.
                if(strValue.charAt(0)=='1') {
                    iCH = Long.MIN_VALUE | Long.parseLong(strValue.substring(1), 2);
                }else
                    iCH = Long.parseLong(strValue, 2);

               Log.d("Log_DeviceControl","iCH = "+iCH);
                playVideoP2P(iCH, false);
                // In single-window layout, window 0 also gets a relay stream on top of the P2P
                // mask, with isSetBitmap raised before it starts.
                if (currWindowsType == 1) {
                    int iCH2 = 0;
                    iCH2 = currWundowPage;
                    if (iPageCHCount == 1) iCH2 -= 1;
                    else if (iPageCHCount > 1)
                        iCH2 = ((iCH2 * iPageCHCount) - iPageCHCount) + 0;

                    mChOfView[0] = iCH2;
                    if (iCH2 <= deviceAllCh){
                        isSetBitmap = true;
                        playVideoRelay(0, mChOfView[0], true);
                    }

                }
            }
            // Audio is opened only after the page's streams have been requested.
            openAudio();
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }


    /**
     * The IP camera stream always occupies timer slot 0.
     */
    private void playIPCam_IPVideo(long iCH, boolean bIsPlayAudio) {
        Log.i("TAG", "playIPCam_IPVideo:"+iCH+","+currWindows);
        System.gc();
        m_VideoThread_IPCam_IP = new GetVideoThread_IPCam_IP(this,mChOfView, (int) iCH, deviceManagement,MsgHandlerP2P, currWundowPage,currWindowsType,
                true,"","",1,false,false,"",false,0,null,false,
                bIsPlayAudio);
        // Each window runs its stream on its own named Timer, started after a 100 ms delay.
        m_videoTimerAry[0] = new Timer("VideoTimer" + 0);
        m_videoTimerAry[0].schedule(m_VideoThread_IPCam_IP,100);
    }
    private void playIPCam_IPVideoSubsidy(int iWindow, long iCH) {
        Log.i("TAG", "playDK_IPVideoSubsidy:"+iWindow+","+iCH+","+currWindows);
        System.gc();
        m_videoThread_subsidy_IPCam = new GetVideoThread_IPCam_IP(this,mChOfView, (int) iCH, deviceManagement,MsgHandlerP2P, currWundowPage,currWindowsType,
                true,"","",iWindow,false,false,"",false,
                0,null,false,
                false);
        m_videoTimer_subsidy = new Timer("VideoTimer" + iWindow);
        m_videoTimer_subsidy.schedule(m_videoThread_subsidy_IPCam,100);
    }

    private void playDK_IPVideo(int iWindow, long iCH, boolean bIsPlayAudio) {
        Log.i("TAG", "playDK_IPVideo:"+iWindow+","+iCH+","+currWindows);
        System.gc();
        // The channel is narrowed to int for the thread. iWindow must be below the lengths of both
        // per-window arrays.
        m_VideoThread_DK_IP_Ary[iWindow] = new GetVideoThread_DK_IP(this, mChOfView, (int) iCH, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType,
                true, "", "", iWindow, false, false, "", false,
                0, null, false,
                bIsPlayAudio);
        m_videoTimerAry[iWindow] = new Timer("VideoTimer" + iWindow);
        m_videoTimerAry[iWindow].schedule(m_VideoThread_DK_IP_Ary[iWindow], 100);
        // The subsidy stream is added only for a single window with audio, and it shares one timer
        // field, so at most one runs at a time.
        if (currWindowsType == 1 && bIsPlayAudio) {
            setShootEnabled(true);
            playDK_IPVideoSubsidy(iWindow, iCH);
        }
    }


    /**
     * channel only names the timer and is passed to the thread. The single subsidy slot is
     * overwritten on each call.
     */
    private void playDK_IPVideoSubsidy(int channel, long val) {
        Log.i("TAG", "playDK_IPVideoSubsidy:" + channel + "," + val + "," + currWindows);
        System.gc();
        m_videoThread_subsidy = new GetVideoThread_DK_IP(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, false, false);
        m_videoTimer_subsidy = new Timer("VideoTimer" + channel);
        m_videoTimer_subsidy.schedule(m_videoThread_subsidy, 100);
    }
    /**
     * channel indexes m_VideoThread_IP_Ary and m_videoTimerAry, so it must be within both. val is
     * narrowed to int for the IP thread.
     */
    private void playGMSVideo(int channel, long val) {
        Log.i("TAG", "playGMSVideo:" + channel + "," + val + "," + currWindows);
        System.gc();

        m_VideoThread_IP_Ary[channel] = new GetVideoThread_IP(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, false);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        // Runs once, 100 ms from now, on this Timer's own background thread.
        m_videoTimerAry[channel].schedule(m_VideoThread_IP_Ary[channel], 100);
    }

    private void playVideoWifi(int channel, long val) {
        System.gc();
        // The surface is passed only in 1:1 mode, where currVideoView must be non-null. Otherwise
        // null is passed.
        m_SCvideoThread_Ary[channel] = new GetVideoThread_WiFi_Simple_Connect(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, is1_1 ? currVideoView.getSurfaceView() : null);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        m_videoTimerAry[channel].schedule(m_SCvideoThread_Ary[channel], 100);
    }
    /**
     * Relay streams share the timer slot of their channel with the other per-channel stream types.
     */
    void playVideoRelay(int channel, long val, boolean isSubStream) {
        m_videoThread_RealyAry[channel] = new GetVideoThread_P2P(DeviceControlActivity.this, mChOfView, val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", isSubStream, channel, false, false);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        m_videoTimerAry[channel].schedule(m_videoThread_RealyAry[channel], 100);
    }
    /**
     * Only the first call opens a P2P thread and its timer. Later calls reuse it and switch
     * channel through changeCH_P2P, so runRelay only matters on that first call.
     */
    void playVideoP2P(long ch, boolean runRelay) {
        setShootEnabled(true);
        // Cleared here so a later stopVideoThread can take the keep-connection path.
        isDisconnectedP2P = false;

        if (m_videoThread_P2P != null) {
            m_videoThread_P2P.changeCH_P2P(ch, currWindowsType, mChOfView, currWundowPage);           //; 更換頻道
        } else {
            m_videoThread_P2P = new GetVideoThread_P2P(DeviceControlActivity.this, mChOfView, ch, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", runRelay, 0, false, false);
            m_videoTimer_P2P = new Timer("VideoTimer1");
            m_videoTimer_P2P.schedule(m_videoThread_P2P, 100);
        }
    }

    // stop
    private void stopVideoThread(boolean isStopVideo) {
        // Voice is always stopped, even when the P2P connection is kept.
        stopVoice();

        // false keeps the current images and leaves isRunRelay unchanged.
        if (isStopVideo) {                      //; 是否 停止影像
            isRunRelay = false;
            clearVideo();
        }

        // From here refreshImage ignores incoming frames until isScreenClear re-enables them.
        isSetBitmap = false;                                //; 关闭画面

        // The P2P connection is kept only while it is connected, no relay is running and the
        // device reports P2P as "Y". In that case only the relay streams are stopped and the
        // method returns early, so stopAudio and isScreenClear are skipped and the main P2P thread
        // stays alive for the next changeCH_P2P.
        if (!isDisconnectedP2P && !isRunRelay) {
            if (deviceManagement.getIs_P2P().equals("Y")) {
                if (m_videoThread_P2P != null) {
                    // keep the P2P connection, only stop the relay streams
                    Log.d("TAG", "不斷線 ~~~");
                    // Each slot is stopped in the same order: SetRunning(false), a 50 ms pause so
                    // the loop can see the flag, cancel, then null. The timer in the same slot is
                    // cancelled only after the thread slot is null.
                    for (int i = 0; i < m_videoThread_RealyAry.length; i++) {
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
                    return;
                }
            }
        }

        Log.d("TAG", "斷線 ~~~~");
        // Full disconnect: every stream type below is stopped whatever mode it was started in.
        stopAudio();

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

        // m_videoTimerAry is shared by the relay, Wi-Fi, IP and DK_IP arrays, with one timer per
        // channel index. It must be at least as long as each of them, and a slot is cancelled by
        // whichever loop reaches it first.
        for (int i = 0; i < m_videoThread_RealyAry.length; i++) {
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
        for (int i = 0; i < m_SCvideoThread_Ary.length; i++) {
            if (m_SCvideoThread_Ary[i] != null) {
                m_SCvideoThread_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_SCvideoThread_Ary[i].cancel();
                m_SCvideoThread_Ary[i] = null;
            }
            if (m_videoTimerAry[i] != null && m_SCvideoThread_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }

        for (int i = 0; i < m_VideoThread_IP_Ary.length; i++) {
            if (m_VideoThread_IP_Ary[i] != null) {
                m_VideoThread_IP_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_VideoThread_IP_Ary[i].cancel();
                m_VideoThread_IP_Ary[i] = null;
            }
            if (m_videoTimerAry[i] != null && m_VideoThread_IP_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }
        // The audio thread has no entry in m_videoTimerAry, so only the thread itself is
        // cancelled.
        if (m_VideoThread_IP_Audio != null) {
            m_VideoThread_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_VideoThread_IP_Audio.cancel();
            m_VideoThread_IP_Audio = null;
        }

        for (int i = 0; i < m_VideoThread_DK_IP_Ary.length; i++) {
            if (m_VideoThread_DK_IP_Ary[i] != null) {
                m_VideoThread_DK_IP_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                m_VideoThread_DK_IP_Ary[i].cancel();
                m_VideoThread_DK_IP_Ary[i] = null;
            }

            if (m_videoTimerAry[i] != null && m_VideoThread_DK_IP_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }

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

        if (m_VideoThread_IPCam_IP != null) {
            m_VideoThread_IPCam_IP.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_VideoThread_IPCam_IP.cancel();
            m_VideoThread_IPCam_IP = null;
        }
        // The IPCam thread runs on slot 0 of the shared timer array. Stopping it also cancels
        // whatever timer other streams left in slot 0.
        if (m_videoTimerAry[0] != null && m_VideoThread_IPCam_IP == null) {
            m_videoTimerAry[0].cancel();
            m_videoTimerAry[0] = null;
        }

        if (m_videoThread_subsidy_IPCam != null) {
            m_videoThread_subsidy_IPCam.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_videoThread_subsidy_IPCam.cancel();
            m_videoThread_subsidy_IPCam = null;
        }

        // This timer is cancelled only once m_videoThread_subsidy has been cleared above.
        if (m_videoTimer_subsidy != null && m_videoThread_subsidy == null) {
            m_videoTimer_subsidy.cancel();
            m_videoTimer_subsidy = null;
        }
        isScreenClear(isStopVideo);
        Log.d("Log_DeviceControl", "斷線");
    }

    /**
     * Resets all 16 windows to the no-video image and a black surface background, including
     * windows not on the current page.
     */
    private void clearVideo() {
        videoView1.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView2.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView3.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView4.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView5.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView6.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView7.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView8.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView9.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView10.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView11.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView12.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView13.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView14.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView15.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView16.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));

        videoView1.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView2.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView3.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView4.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView5.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView6.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView7.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView8.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView9.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView10.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView11.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView12.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView13.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView14.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView15.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView16.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
    }


    /**
     * Called from stream threads and posted to the UI thread. ch -1 targets currVideoView and
     * 1..16 target the matching window. Any other value, or isSetBitmap being false, drops the
     * frame.
     */
    public void refreshImage(final int ch, final Bitmap bmp) {

        runOnUiThread(new Runnable() {
            MyVideoView mv = null;

            @Override
            public void run() {
                switch (ch) {
                    case -1:
                        mv = currVideoView;
                        break;
                    case 1:
                        mv = videoView1;
                        break;
                    case 2:
                        mv = videoView2;
                        break;
                    case 3:
                        mv = videoView3;
                        break;
                    case 4:
                        mv = videoView4;
                        break;
                    case 5:
                        mv = videoView5;
                        break;
                    case 6:
                        mv = videoView6;
                        break;
                    case 7:
                        mv = videoView7;
                        break;
                    case 8:
                        mv = videoView8;
                        break;
                    case 9:
                        mv = videoView9;
                        break;
                    case 10:
                        mv = videoView10;
                        break;
                    case 11:
                        mv = videoView11;
                        break;
                    case 12:
                        mv = videoView12;
                        break;
                    case 13:
                        mv = videoView13;
                        break;
                    case 14:
                        mv = videoView14;
                        break;
                    case 15:
                        mv = videoView15;
                        break;
                    case 16:
                        mv = videoView16;
                        break;
                }
                if (mv != null && isSetBitmap) {
                    mv.ivWindow.setImageBitmap(bmp);
                }
            }
        });
    }

    /**
     * Blocks frame updates for 1000 ms so frames already queued by stopped threads cannot paint
     * over the placeholder set by clearVideo. Updates are re-enabled afterwards even if no stream
     * is running. Passing false does nothing.
     */
    public void isScreenClear(boolean checkStop) {                  //; 是否 清除畫面
        if (checkStop) {
            isSetBitmap = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        isSetBitmap = true;
                    } catch (Exception e) {

                    }
                }
            }).start();
            clearVideo();
        }
    }

    @Override
    public void showEditIOName(int iNo) {
        // Element 0 of each IO entry is its display name.
        CreateDialogIOBtnName(iNo, getString(R.string.control_IO), lvViewIOControlDate.get(iNo)[0]);
    }

    @Override
    public void setIO_State(int iNo, boolean bState) {
        // bIsP2P "Y" routes the IO change through the P2P server. Any other value talks to the
        // device's IP and port directly.
        if(bIsP2P.equals("Y")) {
            setIO_State_P2P(iNo, bState);
        }
        else {
            setIO_State_IP(iNo, bState);
        }
    }

    void snapshot() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Please insert the SD card!", Toast.LENGTH_LONG).show();
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Dashes and an underscore keep the timestamp free of colons, so it can be used inside a
        // file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String nowTime = format.format(cal.getTime());

        switch (currWindowsType) {
            case 1:
                // Channels passed on are 1-based. For example, mChOfView[0] = 0 is saved as "ch1"
                // in the file name.
                saveImageViewSnapshot(mChOfView[0] + 1, currVideoView.ivWindow, nowTime, true);
                break;
            case 4:
                // The 2x2 layout uses views 1, 2, 5 and 6, not 1 to 4. mChOfView[0..3] must follow
                // this order.
                saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[2] + 1, videoView5.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[3] + 1, videoView6.ivWindow, nowTime, true);
                break;
            case 9:
                // The 3x3 layout skips views 4, 8 and 12. mChOfView[0..8] maps onto views 1, 2, 3,
                // 5, 6, 7, 9, 10 and 11 in that order.
                saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[2] + 1, videoView3.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[3] + 1, videoView5.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[4] + 1, videoView6.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[5] + 1, videoView7.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[6] + 1, videoView9.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[7] + 1, videoView10.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[8] + 1, videoView11.ivWindow, nowTime, true);
                break;
            case 16:
                if(bIsP2P.equals("Y") && !isRunRelay && m_videoThread_P2P != null) {
                    saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[2] + 1, videoView3.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[3] + 1, videoView4.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[4] + 1, videoView5.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[5] + 1, videoView6.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[6] + 1, videoView7.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[7] + 1, videoView8.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[8] + 1, videoView9.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[9] + 1, videoView10.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[10] + 1, videoView11.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[11] + 1, videoView12.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[12] + 1, videoView13.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[13] + 1, videoView14.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[14] + 1, videoView15.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[15] + 1, videoView16.ivWindow, nowTime, true);
                }
                else {
                    for (int i=0; i<16; i++) {}
                }
                break;
        }
    }

    void saveImageViewSnapshot(int channel, ImageView view, String nowTime, boolean isLive) {
        // Decoding and writing the PNG happen off the UI thread. Results only come back through
        // handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A channel of -1 means this view has nothing to save. No result message is sent
                // for it.
                if (channel == -1) {
                    return;
                }

                FileOutputStream fOutputStream = null;
                try {
                    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();

                    //check img is nodata/nosignal
                    Bitmap bitmap_nodata = drawableToBitmap(getResources().getDrawable(R.drawable.df_control_no_video));
                    // A window that still shows the no-video placeholder is skipped without a
                    // result message. The check is a pixel-by-pixel comparison, so it costs width
                    // times height getPixel calls on this thread.
                    if (isEquals(bitmap, bitmap_nodata)) {
                        return;
                    }

                    String fileName;
                    if (isLive) {
                        fileName = String.format("%s_%s_ch%d_L.png", deviceManagement.getName(), nowTime, channel);
                    }
                    else {
                        fileName = String.format("%s_%s_ch%d_PB.png", deviceManagement.getName(), nowTime, channel);
                    }

                    // From Android Q on, the image goes through MediaStore into
                    // Pictures/VacronLink_Snapshots. Older versions write straight to external
                    // storage and then ask the media scanner to index the file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        OutputStream outStreamImage = null;
                        try {
                            ContentResolver resolver = getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/VacronLink_Snapshots");
                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            // A null insert result throws here, and that is reported as failure
                            // 101.
                            outStreamImage = resolver.openOutputStream(Objects.requireNonNull(uri));
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStreamImage);
                            Objects.requireNonNull(outStreamImage);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Message msg_1 = new Message();
                            msg_1.what = 101;
                            msg_1.obj = channel;
                            handler.sendMessage(msg_1);
                            return;
                        } finally {
                            if (outStreamImage != null) {
                                try {
                                    outStreamImage.close();
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                    else {
                        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/snapshots";
                        File file = new File(dir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        fOutputStream = new FileOutputStream(new File(file, fileName));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                        fOutputStream.close();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            String fileSavePath = dir + "/" + fileName;
                            // Notify media scan
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileSavePath)));
                        }
                    }

                    // The handler gets what 100 on success and 101 on failure, with the 1-based
                    // channel in obj.
                    Message msg_1 = new Message();
                    msg_1.what = 100;
                    msg_1.obj = channel;
                    handler.sendMessage(msg_1);
                } catch (Exception e) {
                    e.printStackTrace();

                    Message msg_1 = new Message();
                    msg_1.what = 101;
                    msg_1.obj = channel;
                    handler.sendMessage(msg_1);
                } finally {
                    if (fOutputStream != null) {
                        try {
                            fOutputStream.close();
                        } catch (Exception ignored) { }
                    }
                }
            }
        }).start();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap rather than a copy, so callers must not recycle
        // or modify it.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Any drawable other than a BitmapDrawable is rendered at its intrinsic size. A drawable
        // with no intrinsic size (-1) makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public boolean isEquals(Bitmap bitmap1, Bitmap bitmap2) {
        // Bitmaps of different sizes are never equal. Equal sizes are compared pixel by pixel,
        // stopping at the first difference.
        if (bitmap1.getWidth() == bitmap2.getWidth() && bitmap1.getHeight() == bitmap2.getHeight()) {
            int w = bitmap1.getWidth();
            int h = bitmap1.getHeight();
            for (int i=0; i<w; i++) {
                for (int j=0; j<h; j++) {
                    int bitmap1_p = bitmap1.getPixel(i, j);
                    int bitmap2_p = bitmap2.getPixel(i, j);
                    if (bitmap1_p != bitmap2_p) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in landscape only rotates to portrait. super is not called, so the activity
            // stays open and the next Back leaves.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //If it's horizontal, switch to vertical first
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void openVoice() {
        // Talking also turns listening on. The audio button shows its "off" icon because it now
        // acts as the control to turn audio off.
        isOpenVoice = true;
        isOpenAudio = true;
        ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
        ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
        ib_voice.setImageResource(R.drawable.df_bar_btn_voice_on);
        ib_voice_full.setImageResource(R.drawable.df_bar_btn_voice_on_full);
        openAudio();
        if (deviceType == 8) {//GMS
            // Each talk thread starts only while its field is null, so repeated taps do not start
            // a second one. stopVoice nulls the fields so the next call starts fresh.
            if (gmaGMS == null) {
                gmaGMS = new ToTalk_GMS(deviceManagement.getDeviceid(), deviceManagement.getIp(),
                        Integer.valueOf(deviceManagement.getPort()), deviceManagement.getAcc(), deviceManagement.getPwd());
                gmaGMS.start();
            }
        }
        else {
            // Other device types that are not GMS only get the icon and audio changes; no talk
            // thread starts for them.
            if ((deviceType == 1) || (deviceType == 2) || (deviceType == 6) || (deviceType == 10)) {
                if (bIsP2P.equals("Y")) {
                    // Relay is used when a relay session is running or there is no direct P2P
                    // video thread. The talk channel is 0-based: currSelectCH - 1.
                    if (isRunRelay || m_videoThread_P2P == null) {// p2p relay
                        if (gmaRelay == null) {
                            gmaRelay = new GetMicAutio_Relay(deviceManagement.getUid(), deviceManagement.getAcc(), deviceManagement.getPwd(), (currSelectCH - 1), false);
                            gmaRelay.start();
                        }
                    } else {
                        if (gma == null) {
                            gma = new getMicAudio(currSelectCH - 1);
                            gma.start();
                        }
                    }
                }
            }
        }
    }

    public void stopVoice() {
        // Audio is stopped only if voice was open. The talk threads below are torn down either
        // way.
        if(isOpenVoice) {
            isOpenVoice = false; isOpenAudio = false;
            stopAudio();
        }
        ib_voice.setImageResource(R.drawable.df_bar_btn_voice_off);
        ib_voice_full.setImageResource(R.drawable.df_bar_btn_voice_off_full);
        if (gma != null) {
            // The run flag is cleared before the interrupt, so the thread sees the flag when it
            // wakes. The calling thread then pauses 100 ms after each teardown.
            gma.setIsRuning(false);
            try {
                gma.interrupt();
                gma = null;
                Thread.sleep(100);
            }catch (Exception e) { }
        }
        if (gmaRelay != null) {
            gmaRelay.setIsRecording(false);
            gmaRelay = null;
            try {
                Thread.sleep(100);
            }catch (Exception e) { }
        }
        if (gmaGMS != null) {
            gmaGMS.setIsRecording(false);
            gmaGMS = null;
            try {
                Thread.sleep(100);
            }catch (Exception e) { }
        }
    }

    public void setIO_State_IP(int iNo, boolean bState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String[] ioStateStr = { String.valueOf(iNo), "N" };
                msg.what = 2;

                try {
                    String str2 = "N";
                    String ioNameStr = lvViewIOControlDate.get(iNo)[0];
                    // The entry is set to the requested state before the device replies, so the
                    // list already shows the new value while the call runs. Each entry is {name,
                    // "Y", state}.
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", bState ? "Y" : "N" });

                    // If this or anything above throws, the catch sends no message to handlerT06,
                    // and the list keeps the requested state.
                    str2 = Util.setT06IO(deviceManagement.getIp(),
                            deviceManagement.getPort(),
                            deviceManagement.getAcc(),
                            deviceManagement.getPwd(),
                            iNo, bState);
                    ioStateStr[1] = str2;
                    // The reply is "Y" when the device accepted the change. Any other reply flips
                    // the state back, so the list ends up matching the device.
                    boolean isState = str2.equals("Y") ? bState : !bState;
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", isState ? "Y" : "N" });

                    msg.obj = ioStateStr;
                    handlerT06.sendMessage(msg);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void setIO_State_P2P(int iNo, boolean bState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String[] ioStateStr = { String.valueOf(iNo), "N" };
                msg.what = 2;

                try {
                    String str1 = bState ? "ON" : "OFF";
                    String str2 = "N";
                    String ioNameStr = lvViewIOControlDate.get(iNo)[0];
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", bState ? "Y" : "N" });
                    fuho_p2p_fleetSrv fps = new fuho_p2p_fleetSrv("p2p.vendor.example", "24680",
                            "YOUR_P2P_USER", "YOUR_P2P_PASSWORD", deviceManagement.getAcc(), deviceManagement.getPwd());
                    str2 = fps.setIO_T06(deviceManagement.getUid(), 0, iNo, 0, str1);
                    ioStateStr[1] = str2;
                    // Same rule as the IP path: "Y" keeps the requested state and anything else
                    // inverts it. msg.what 2 carries {index, reply}.
                    boolean isState = str2.equals("Y") ? bState : !bState;
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", isState ? "Y" : "N" });
                    msg.obj = ioStateStr;
                    handlerT06.sendMessage(msg);
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }).start();
    }

	/**
	 * Reads the T06 IO state off the UI thread, rewrites each row of lvViewIOControlDate as
	 * {label, "Y", state}, then posts message 2 to handlerT06. Any exception drops the whole
	 * update without notice.
	 */
	public void getIO_State_P2P() {
		new Thread(new Runnable() {

			public void run() {
				try {

					fuho_p2p_fleetSrv fuhoP2PSrv = new fuho_p2p_fleetSrv(
							"p2p.example", "24680",
							"guest", "guest",
							deviceManagement.getAcc(), deviceManagement.getPwd());
					String ChState = fuhoP2PSrv.getIO_T06State(
							deviceManagement.getUid(), 0, 0);

					String obj[] = new String[lvViewIOControlDate.size()];

					for (int i = 0; i < lvViewIOControlDate.size(); i++) {
						String item = lvViewIOControlDate.get(i)[0];
						// "-1" from the server marks every row "N". Otherwise character i of the
						// state string gives row i, e.g. "10" with three rows gives Y, N, N.
						if (ChState.equals("-1")) {
							obj[i] = "N";
						} else {
							try {
								// A state string shorter than the list makes charAt throw, which
								// leaves that row "N".
								if (String.valueOf(ChState.charAt(i)).equals("1")) {
									obj[i] = "Y";
								} else {
									obj[i] = "N";
								}
							} catch (Exception e) {
								try {
									obj[i] = "N";
								} catch (Exception err1) {
									return;
								}
							}
						}
						try {
							lvViewIOControlDate.set(i, new String[] { item,
									"Y", obj[i] });
						} catch (Exception err) {
							return;
						}
					}

					Message rtnmsg = new Message();
					rtnmsg.what = 2;
					handlerT06.sendMessage(rtnmsg);

				} catch (Exception err) {
				}

			}

		}).start();
	}

	/**
	 * Does nothing unless isOpenAudio is already true. Channels here are 1-based, so thread
	 * constructors get openAudioCH - 1.
	 */
	public void openAudio() {
		if (isOpenAudio) {
			switch (deviceType) {
			case 1:
			case 2:
			case 6:
				// Type 6 without P2P plays audio over a direct DK IP connection
				if (deviceType == 6 && bIsP2P.equalsIgnoreCase("N")) {
					openAudioCH = this.currSelectCH;
					// The previous audio source is stopped before a new one is created, so only
					// one source plays at a time.
					stopAudio();
					m_VideoThread_DK_IP_Audio = new GetVideoThread_DK_IP(this,
							mChOfView, openAudioCH - 1, deviceManagement,
							MsgHandlerP2P, currWundowPage, currWindowsType,
							true, "", "", 1, false, false, "", false, 0, null,
							true, false);
					m_videoTimerIP = new Timer("VideoTimer99");
					// The task starts after a 100 ms delay, and audio is switched on just after
					// scheduling.
					m_videoTimerIP.schedule(m_VideoThread_DK_IP_Audio, 100);
					m_VideoThread_DK_IP_Audio.setAudio(true);
				} else {
					// Without a relay, audio is switched on the running P2P video thread. A relay
					// thread is rebuilt only when none exists or the selected channel changed, so
					// the same channel is never restarted.
					if (!isRunRelay && m_videoThread_P2P != null) {
						openAudioCH = this.currSelectCH;
						m_videoThread_P2P.changeAudio();
					} else if (this.m_audioThread_Relay == null
							|| openAudioCH != this.currSelectCH) {
						openAudioCH = this.currSelectCH;
						stopAudio();
						m_audioThread_Relay = new GetVideoThread_P2P(
								DeviceControlActivity.this, openAudioCH,
								deviceManagement);
						m_audioTimer_Relay = new Timer("AudioTimer");
						m_audioTimer_Relay.schedule(m_audioThread_Relay, 100);
					}
				}
				break;
			case 8:
				Log.i("TAG", "openAudio 001:" + openAudioCH + "," + currSelectCH);
				openAudioCH = this.currSelectCH;
				stopAudio();
				// openAudioCH is passed twice: once as the 0-based index and once as the 1-based
				// channel.
				m_VideoThread_IP_Audio = new GetVideoThread_IP(this, mChOfView,
						openAudioCH - 1, deviceManagement, MsgHandlerP2P,
						currWundowPage, currWindowsType, true, "", "",
						openAudioCH, false, false, "", false, 0, null, true);
				m_videoTimerIP = new Timer("VideoTimer99");
				m_videoTimerIP.schedule(m_VideoThread_IP_Audio, 100);
				m_VideoThread_IP_Audio.setAudio(true);
				Log.i("TAG", "openAudio 003:" + openAudioCH);
				break;
			case 9:
				try {
					// Only the first simple-connect thread carries audio. A null or empty array is
					// ignored.
					if (this.m_SCvideoThread_Ary[0] != null) {
						this.m_SCvideoThread_Ary[0].setAudio(true);
					}
				} catch (Exception err) {
				}
				break;
			case 10:
				if (!isRunRelay && m_videoThread_P2P != null) {
					openAudioCH = this.currSelectCH;
					m_videoThread_P2P.changeAudio();
				} else if (this.m_audioThread_Relay == null
						|| openAudioCH != this.currSelectCH) {
					openAudioCH = this.currSelectCH;
					stopAudio();
					m_audioThread_Relay = new GetVideoThread_P2P(
							DeviceControlActivity.this, openAudioCH,
							deviceManagement);
					m_audioTimer_Relay = new Timer("AudioTimer");
					m_audioTimer_Relay.schedule(m_audioThread_Relay, 100);
				}
			default:
				break;
			}
			isOpenAudio = true;
		}
	}

	void stopAudio() {
		if (this.m_audioThread_Relay != null) {
			this.m_audioThread_Relay.SetRunning(false);

			try {
				// The 50 ms pause lets the relay task see the stop flag before it is cancelled.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.m_audioThread_Relay.cancel();
			this.m_audioThread_Relay = null;
		}

		// The relay thread is always null by this point, so the timer is cancelled whenever it
		// exists.
		if (this.m_audioTimer_Relay != null && this.m_audioThread_Relay == null) {
			this.m_audioTimer_Relay.cancel();
			this.m_audioTimer_Relay = null;
		}

		try {
			if (this.m_SCvideoThread_Ary[0] != null) {
				this.m_SCvideoThread_Ary[0].setAudio(false);
			}
		} catch (Exception err) {
		}
		try {
			if (this.m_VideoThread_DK_IP_Audio != null) {
				this.m_VideoThread_DK_IP_Audio.setAudio(false);
				this.m_VideoThread_DK_IP_Audio.SetRunning(false);
				this.m_VideoThread_DK_IP_Audio = null;
			}
		} catch (Exception err) {
		}
		try {
			if (this.m_VideoThread_IP_Audio != null) {
				this.m_VideoThread_IP_Audio.setAudio(false);
				this.m_VideoThread_IP_Audio.SetRunning(false);
				this.m_VideoThread_IP_Audio = null;
			}
		} catch (Exception err) {
		}
		if (this.m_videoTimerIP != null) {
			this.m_videoTimerIP.cancel();
			this.m_videoTimerIP = null;
		}
	}

	public int audioCH() {
		// Converts to 0-based, e.g. 3 gives 2. A value of 0 or less is returned unchanged.
		int ret = openAudioCH > 0 ? openAudioCH - 1 : openAudioCH;
		return ret;
	}

	public boolean getIsPlayAudio() {
		return isOpenAudio;
	}

	public boolean getIsOpenVoice() {
		return isOpenVoice;
	}

	private void openDB() {
		addDevideDB = new ADD_DEVICE_DBService(this);
	}

	private void closeDB() {
		if (addDevideDB != null) {
			addDevideDB.close();
		}
	}

	/**
	 * Each update opens its own DB service and closes it afterwards. It returns false if the
	 * statement throws.
	 */
	public boolean updateDB_name(String id, String name) {
		openDB();
		boolean result = true;
		try {
			Object[] arrayOfObject = { name, id };
			addDevideDB.executeUpdate("update add_devices_data "
					+ "set name = ? where id = ? ", arrayOfObject);
		} catch (Exception e) {
			result = false;
		}
		closeDB();
		return result;
	}

	public boolean updateDB(String id, String name, String type, String address,
			String sport, String isP2P, String uid, String dAcc, String dPwd,
			String totCh, String isAudio, String isMain, String mac,
			String isConnWifi, String wifiName, String wifiPwd) {
		openDB();
		boolean result = true;
		try {
			// Values must follow the placeholder order in the SQL, with id last for the where
			// clause.
			Object[] arrayOfObject = { name, type, address, sport, isP2P, uid,
					dAcc, dPwd, totCh, isAudio, isMain, mac, isConnWifi,
					wifiName, wifiPwd, id };
			addDevideDB.executeUpdate("update add_devices_data "
					+ "set name = ?, type = ?, address = ?, sport = ?, is_p2p = ?, "
					+ "uid = ?, d_acc = ?, d_pwd = ?, tot_ch = ?, is_audio = ?, "
					+ "is_main = ?, mac = ?, is_conn_wifi = ?, wifi_name = ?, "
					+ "wifi_pwd=? where id = ? ", arrayOfObject);
		} catch (Exception e) {
			Log.d("TAG", "updateDB err");
			result = false;
		}
		closeDB();
		return result;
	}



    /**
     * Shows the edit dialog for the setting at the given position and wires its confirm and close buttons.
     */
    public void CreateDialogChangeData_GMS(final int pos){
        // The dismiss handlers read the view_changeData field when clicked, so they remove
        // whichever overlay was inflated last. Opening a second overlay before closing the first
        // leaves the first one attached.
        view_changeData = LayoutInflater.from(DeviceControlActivity.this).inflate(R.layout.set_change_gms_device_data, null);
        Button btn_confirm = view_changeData.findViewById(R.id.btn_confirm);
        // This local btn_close belongs to the inflated overlay and hides the field of the same
        // name within this method.
        Button btn_close = view_changeData.findViewById(R.id.btn_close);
        TextView title = view_changeData.findViewById(R.id.title);
        Button btn_bg1 = view_changeData.findViewById(R.id.btn_bg1);
        Button btn_bg2 = view_changeData.findViewById(R.id.btn_bg2);
        Button btn_bg3 = view_changeData.findViewById(R.id.btn_bg3);
        Button btn_bg4 = view_changeData.findViewById(R.id.btn_bg4);
        final CheckBox chkbox = view_changeData.findViewById(R.id.checkBox);
        final TextView tv_desc = view_changeData.findViewById(R.id.tv_desc);

        final LinearLayout ll_stream = view_changeData.findViewById(R.id.ll_stream);
        final CheckBox cb_cif = view_changeData.findViewById(R.id.cb_cif);
        final CheckBox cb_360p = view_changeData.findViewById(R.id.cb_360p);
        final CheckBox vb_vga = view_changeData.findViewById(R.id.vb_vga);
        final CheckBox cb_720p = view_changeData.findViewById(R.id.cb_720p);
        final LinearLayout ll_rec = view_changeData.findViewById(R.id.ll_rec);
        final LinearLayout ll_rec_1 = view_changeData.findViewById(R.id.ll_rec_1);
        final CheckBox ch1 = view_changeData.findViewById(R.id.ch1);
        final CheckBox ch2 = view_changeData.findViewById(R.id.ch2);
        final CheckBox ch3 = view_changeData.findViewById(R.id.ch3);
        final CheckBox ch4 = view_changeData.findViewById(R.id.ch4);
        final LinearLayout ll_rec_2 = view_changeData.findViewById(R.id.ll_rec_2);
        final CheckBox ch5 = view_changeData.findViewById(R.id.ch5);
        final CheckBox ch6 = view_changeData.findViewById(R.id.ch6);
        final CheckBox ch7 = view_changeData.findViewById(R.id.ch7);
        final CheckBox ch8 = view_changeData.findViewById(R.id.ch8);

        final LinearLayout ll_gsensor = view_changeData.findViewById(R.id.ll_gsensor);
        final EditText et_gx = view_changeData.findViewById(R.id.et_gx);
        final EditText et_gy = view_changeData.findViewById(R.id.et_gy);
        final EditText et_gz = view_changeData.findViewById(R.id.et_gz);


        final LinearLayout ll_tz = view_changeData.findViewById(R.id.ll_tz);
        final EditText et_tz_sec = view_changeData.findViewById(R.id.et_tz_sec);
        final Spinner spn_tz = view_changeData.findViewById(R.id.spn_tz);
        final EditText et_value = view_changeData.findViewById(R.id.et_o_name);

        int tc_size = lvViewSETConnectDate_Head.size();
        // pos must index lvViewSETConnectDate_Head, since the size check only guards an empty
        // list. In that case no branch matches, btn_confirm gets no handler, and only the dismiss
        // buttons work.
        if (tc_size > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("g_sensor")) {
            title.setText("G Sensor");
            chkbox.setText("GSensor Enable");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.VISIBLE);
            chkbox.setVisibility(View.VISIBLE);
            // The literal "null" shows as 0, and any other value is shown as stored.
            if (Map_Device_Setting.get("g_sensor_x").equalsIgnoreCase("null")) {
                et_gx.setText("0");
            } else {
                et_gx.setText(Map_Device_Setting.get("g_sensor_x"));
            }
            if (Map_Device_Setting.get("g_sensor_y").equalsIgnoreCase("null")) {
                et_gy.setText("0");
            } else {
                et_gy.setText(Map_Device_Setting.get("g_sensor_y"));
            }
            if (Map_Device_Setting.get("g_sensor_z").equalsIgnoreCase("null")) {
                et_gz.setText("0");
            } else {
                et_gz.setText(Map_Device_Setting.get("g_sensor_z"));
            }
            // Only "1" counts as enabled; any other text leaves the box unchecked.
            if (Map_Device_Setting.get("g_sensor_en").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }
            et_gx.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_gy.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_gz.setInputType(InputType.TYPE_CLASS_NUMBER);

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each confirm handler writes Map_Device_Setting first, then calls
                    // setlvViewSETConnectDate, then removes the overlay and calls closeKey.
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("g_sensor_en", "1");
                    } else {
                        Map_Device_Setting.put("g_sensor_en", "0");
                    }
                    // Axis values are stored as typed with no range check, and an empty field
                    // stores an empty string.
                    Map_Device_Setting.put("g_sensor_x", et_gx.getText().toString());
                    Map_Device_Setting.put("g_sensor_y", et_gy.getText().toString());
                    Map_Device_Setting.put("g_sensor_z", et_gz.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("preosd")) {
            title.setText("Preosd Plate");
            chkbox.setText("Plate Enable");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.VISIBLE);
            if (Map_Device_Setting.get("preosd_pl_en").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }
            if (Map_Device_Setting.get("preosd_plate").equalsIgnoreCase("null")) {
                et_value.setText("");
            } else {
                et_value.setText(Map_Device_Setting.get("preosd_plate"));
            }

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("preosd_pl_en", "1");
                    } else {
                        Map_Device_Setting.put("preosd_pl_en", "0");
                    }
                    // The plate text is stored as typed, with empty allowed. The enable flag is
                    // saved separately from the checkbox.
                    Map_Device_Setting.put("preosd_plate", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_tz")) {
            title.setText("Time Zone");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.VISIBLE);
            ll_tz.setVisibility(View.VISIBLE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);
            String tz_time= Map_Device_Setting.get("sys_tz");
            // The literal "null" becomes an offset of 0.
            if (tz_time.equalsIgnoreCase("null")) {
                tz_time = "0";
            }
            // Float.valueOf throws NumberFormatException if the stored text is not a number. Only
            // the literal "null" is replaced before this.
            float rtz_time = Float.valueOf(tz_time);
            et_tz_sec.setText(tz_time);

            et_tz_sec.setInputType(InputType.TYPE_CLASS_NUMBER);


            // Whole-hour offsets from -11 to +11, with index 11 holding "0".
            final String[] spnList= new String[]{"-11","-10","-9","-8","-7","-6","-5","-4","-3","-2","-1","0","+1","+2","+3","+4","+5","+6","+7","+8","+9","+10","+11"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spnList){
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v=super.getView(position, convertView, parent);
                    return  setCentered(v);
                }
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v= super.getDropDownView(position, convertView, parent);
                    return  setCentered(v);
                }

                private View setCentered(View v) {
                    TextView txtv=(TextView) v.findViewById(android.R.id.text1);
                    txtv.setGravity(Gravity.CENTER);
                    return  v;
                }
            };
            spn_tz.setAdapter(adapter);

            // stored offset is in seconds, the spinner lists whole hours
            int tz_h = Math.round(rtz_time / 60 / 60);

            // Finds the spinner row for the stored offset. Example: "28800" gives 28800 / 3600 =
            // 8, which matches "+8" at index 19. "-18000" gives -5, at index 6. Math.round rounds
            // halves upward, so 19800 (5.5 hours) becomes 6 and -19800 becomes -5.
            int tz_i=-1;
            // 23 is the length of spnList, so the two must change together.
            for (int it=0;it<23;it++){
                // Integer.valueOf accepts a leading plus sign, so "+8" parses as 8.
                int sid = Integer.valueOf(spnList[it]);
                if (sid == tz_h){
                    tz_i = it;
                    break;
                }
            }
            // An offset beyond plus or minus 11 hours finds no row and falls back to index 11, the
            // "0" entry.
            if (tz_i >= 0){
                spn_tz.setSelection(tz_i);
            }else{
                spn_tz.setSelection(11);
            }

            // The spinner reports its first selection once it is laid out, which also runs this
            // handler. Any selection overwrites the seconds field with whole hours, so a stored
            // 19800 reads 21600 after that.
            spn_tz.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int position, long id) {

                    int tz_h = Integer.valueOf(spnList[position]);
                    // Example: "-8" gives 3600 * -8 = -28800 seconds.
                    float selt_tz_sec = 60 * 60 * tz_h;
                    et_tz_sec.setText(String.valueOf((int) selt_tz_sec));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The seconds field is saved as typed. Nothing checks that it is numeric or a
                    // multiple of whole hours.
                    Map_Device_Setting.put("sys_tz", et_tz_sec.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_accoffsec")) {
            title.setText("ACC Off record seconds setting");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String s_keep_aop_s = Map_Device_Setting.get("sys_accoffsec");
            if (s_keep_aop_s.equalsIgnoreCase("null")) {
                s_keep_aop_s = "0";
            }
            et_value.setText(s_keep_aop_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored as typed, with no range or parse check.
                    Map_Device_Setting.put("sys_accoffsec", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("net_hbsec")) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Heart Beat Interval Seconds"+"\n"+"1~60 seconds");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("net_hbsec");
            // "null" shows as 0, which the 1 to 60 check rejects, so confirming it unchanged keeps
            // "null".
            if (net_server_s.equalsIgnoreCase("null")) {
                net_server_s = "0";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-numeric or empty input throws inside the try. Like a value outside 1 to
                    // 60, it leaves net_hbsec unchanged, and the dialog still closes without
                    // feedback.
                    try{
                        int hbsec = Integer.valueOf(et_value.getText().toString());
                        if (hbsec >= 1 && hbsec <= 60) {
                            Map_Device_Setting.put("net_hbsec", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("net_server")) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Server:Port");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("net_server");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as an empty field. Confirm stores whatever text is present,
                // including an empty string.
                net_server_s = "";
            }
            et_value.setText(net_server_s);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map_Device_Setting.put("net_server", et_value.getText().toString());
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec") || lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror") || lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip"))) {
            title.setText("Server Setting");
            tv_desc.setVisibility(View.VISIBLE);
            // The device channel count is used only when the stored string is "null" or empty.
            // Integer.valueOf throws if getCh returns text that is not a number.
            int tot_ch = Integer.valueOf(deviceManagement.getCh());
            String cam_rec_tmp = "";
            // per channel: 0 = none, 1 = mirror, 2 = flip, 3 = mirror and flip
            String cam_mirror_tmp = "";
            if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec")){
                String cam_rec_s = Map_Device_Setting.get("cam_rec");
                // For the channel strings an empty value also counts as unset and becomes one "0"
                // per channel.
                if (cam_rec_s.equalsIgnoreCase("null") || cam_rec_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_rec_tmp += "0";
                    }
                } else {
                    cam_rec_tmp = cam_rec_s;
                    // A stored string's length overrides the device channel count. It decides both
                    // which boxes are shown and how many characters confirm writes.
                    tot_ch = cam_rec_tmp.length();
                }
                // One character per channel, with the first character for ch1, and only the first
                // eight map to boxes. The boxes start as the freshly inflated layout defines them
                // and are only ever checked here, never cleared.
                for (int s_id = 0; s_id < cam_rec_tmp.length(); s_id++) {
                    if (cam_rec_tmp.substring(s_id, s_id + 1).equals("1")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("MDVR Record");
            }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror")){
                // Mirror and flip share the cam_mirror key, using the per-channel encoding noted
                // above.
                String cam_mirror_s = Map_Device_Setting.get("cam_mirror");
                if (cam_mirror_s.equalsIgnoreCase("null") || cam_mirror_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_mirror_tmp += "0";
                    }
                } else {
                    cam_mirror_tmp = cam_mirror_s;
                    tot_ch = cam_mirror_tmp.length();
                }
                for (int s_id = 0; s_id < cam_mirror_tmp.length(); s_id++) {
                    // Mirror counts as on for digits 1 and 3.
                    if (cam_mirror_tmp.substring(s_id, s_id + 1).equals("1") || cam_mirror_tmp.substring(s_id, s_id + 1).equals("3")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("Mirror");
            }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip")){
                String cam_mirror_s = Map_Device_Setting.get("cam_mirror");
                if (cam_mirror_s.equalsIgnoreCase("null") || cam_mirror_s.equalsIgnoreCase("")) {
                    for (int s_id = 0; s_id < tot_ch; s_id++) {
                        cam_mirror_tmp += "0";
                    }
                } else {
                    cam_mirror_tmp = cam_mirror_s;
                    tot_ch = cam_mirror_tmp.length();
                }
                for (int s_id = 0; s_id < cam_mirror_tmp.length(); s_id++) {
                    // Flip counts as on for digits 2 and 3.
                    if (cam_mirror_tmp.substring(s_id, s_id + 1).equals("2") || cam_mirror_tmp.substring(s_id, s_id + 1).equals("3")) {
                        if (s_id == 0) {
                            ch1.setChecked(true);
                        } else if (s_id == 1) {
                            ch2.setChecked(true);
                        } else if (s_id == 2) {
                            ch3.setChecked(true);
                        } else if (s_id == 3) {
                            ch4.setChecked(true);
                        } else if (s_id == 4) {
                            ch5.setChecked(true);
                        } else if (s_id == 5) {
                            ch6.setChecked(true);
                        } else if (s_id == 6) {
                            ch7.setChecked(true);
                        } else if (s_id == 7) {
                            ch8.setChecked(true);
                        }
                    }
                }
                tv_desc.setText("Flip");
            }

            // Up to four channels use the first row only, and five to eight add the second row. A
            // count of 0, or above 8, matches no inner case and leaves those boxes as the layout
            // defines them.
            if (tot_ch <= 4) {
                ll_rec_1.setVisibility(View.VISIBLE);
                ll_rec_2.setVisibility(View.GONE);
                if (tot_ch == 1) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.GONE);
                    ch3.setVisibility(View.GONE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 2) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.GONE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 3) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.VISIBLE);
                    ch4.setVisibility(View.GONE);
                } else if (tot_ch == 4) {
                    ch1.setVisibility(View.VISIBLE);
                    ch2.setVisibility(View.VISIBLE);
                    ch3.setVisibility(View.VISIBLE);
                    ch4.setVisibility(View.VISIBLE);
                }
            } else {
                ll_rec_1.setVisibility(View.VISIBLE);
                ll_rec_2.setVisibility(View.VISIBLE);
                ch1.setVisibility(View.VISIBLE);
                ch2.setVisibility(View.VISIBLE);
                ch3.setVisibility(View.VISIBLE);
                ch4.setVisibility(View.VISIBLE);
                if (tot_ch == 5) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.GONE);
                    ch7.setVisibility(View.GONE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 6) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.GONE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 7) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.VISIBLE);
                    ch8.setVisibility(View.GONE);
                } else if (tot_ch == 8) {
                    ch5.setVisibility(View.VISIBLE);
                    ch6.setVisibility(View.VISIBLE);
                    ch7.setVisibility(View.VISIBLE);
                    ch8.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the per-kind setup for all three kinds, so the channel rows show and the
            // other editors are hidden.
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.VISIBLE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            Log.i("TAG02", "cam_mirror 81:"+tot_ch+","+tot_ch);
            // Here tot_ch is the stored string's length when one exists, otherwise the device
            // channel count. The confirm handler writes one character per channel from this value.
            final int tot_ch_tmp = tot_ch;
            // The mirror and flip merges read this snapshot of cam_mirror, taken when the dialog
            // opened, not the map at click time. It holds tot_ch_tmp characters. For cam_rec it
            // stays empty and is never read.
            final String cam_mirror_old = cam_mirror_tmp;

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String cam_rec_tmp = "";
                    String cam_mirror_tmp = "";
                    // The heading at pos is read again at click time to choose which string to
                    // build.
                    if(lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("cam_rec")){
                        // Channels past the eighth match no case and add nothing, so the saved
                        // cam_rec is at most eight characters long.
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_rec_tmp += "1";
                                } else {
                                    cam_rec_tmp += "0";
                                }
                            }
                        }
                        Map_Device_Setting.put("cam_rec", cam_rec_tmp);
                    }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("mirror")){
                        String cam_mirror_tmp0 = "";
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            }
                        }
                        // combine the new mirror state with the stored flip state
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            // Each position merges the checkbox with the old digit. A checked box
                            // sets the mirror part: 0 becomes 1, and 2 becomes 3. An unchecked box
                            // clears it: 1 becomes 0, and 3 becomes 2. Example: old "0213" with
                            // boxes on, on, off, off gives "1302". An old character outside 0 to 3
                            // appends nothing.
                            if (cam_mirror_tmp0.substring(s_id, s_id + 1).equals("1")){
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "3";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "3";
                                }
                            }else{
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "2";
                                }
                            }
                        }
                        Log.i("TAG02", "cam_mirror 7:"+cam_mirror_tmp);
                        Map_Device_Setting.put("cam_mirror", cam_mirror_tmp);
                    }else if (lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("flip")){
                        String cam_mirror_tmp0 = "";
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            if (s_id == 0) {
                                if (ch1.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch1:"+cam_mirror_tmp0);
                            } else if (s_id == 1) {
                                if (ch2.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch2:"+cam_mirror_tmp0);
                            } else if (s_id == 2) {
                                if (ch3.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch3:"+cam_mirror_tmp0);
                            } else if (s_id == 3) {
                                if (ch4.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                                Log.i("TAG02", "ch4:"+cam_mirror_tmp0);
                            } else if (s_id == 4) {
                                if (ch5.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 5) {
                                if (ch6.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 6) {
                                if (ch7.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            } else if (s_id == 7) {
                                if (ch8.isChecked()) {
                                    cam_mirror_tmp0 += "1";
                                } else {
                                    cam_mirror_tmp0 += "0";
                                }
                            }
                        }
                        // combine the new flip state with the stored mirror state
                        for (int s_id = 0; s_id < tot_ch_tmp; s_id++) {
                            // Same merge for flip. A checked box adds the flip part: 0 becomes 2,
                            // and 1 becomes 3. An unchecked box removes it: 2 becomes 0, and 3
                            // becomes 1. Example: old "0213" with boxes on, off, on, off gives
                            // "2031".
                            if (cam_mirror_tmp0.substring(s_id, s_id + 1).equals("1")){
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "3";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "2";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "3";
                                }
                            }else{
                                if (cam_mirror_old.substring(s_id, s_id + 1).equals("0")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("1")) {
                                    cam_mirror_tmp += "1";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("2")) {
                                    cam_mirror_tmp += "0";
                                } else if (cam_mirror_old.substring(s_id, s_id + 1).equals("3")) {
                                    cam_mirror_tmp += "1";
                                }
                            }
                        }
                        Log.i("TAG02", "cam_mirror 8:"+cam_mirror_tmp+","+cam_mirror_tmp0+","+tot_ch_tmp);
                        Map_Device_Setting.put("cam_mirror", cam_mirror_tmp);
                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sres")) {
            title.setText("Sub Stream");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.VISIBLE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);
            String s_enc_sres = Map_Device_Setting.get("enc_sres");
            // A value other than these four leaves every box unchecked. Matching ignores case, but
            // confirm always stores the upper-case form.
            if(s_enc_sres.equalsIgnoreCase("CIF")){
                cb_cif.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("360P")){
                cb_360p.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("VGA")){
                vb_vga.setChecked(true);
            }else if(s_enc_sres.equalsIgnoreCase("720P")){
                cb_720p.setChecked(true);
            }

            // only one sub stream resolution can be checked at a time
            cb_cif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_360p.setChecked(false);
                        vb_vga.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            cb_360p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        vb_vga.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            vb_vga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        cb_360p.setChecked(false);
                        cb_720p.setChecked(false);
                    }
                }
            });
            cb_720p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    if (arg1) {
                        cb_cif.setChecked(false);
                        cb_360p.setChecked(false);
                        vb_vga.setChecked(false);
                    }
                }
            });


            // The listeners above allow at most one checked box. With none checked, enc_sres keeps
            // its old value.
            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb_cif.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "CIF");
                    }else if(cb_360p.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "360P");
                    }else if(vb_vga.isChecked()) {
                        Map_Device_Setting.put("enc_sres", "VGA");
                    }else if(cb_720p.isChecked()){
                        Map_Device_Setting.put("enc_sres", "720P");
                    }

                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sfps")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Sub FPS(1~15)");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("enc_sfps");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 1, the lowest accepted value, so confirming it unchanged stores
                // "1".
                net_server_s = "1";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 1 to 15 is stored. Anything else, including text that fails to
                        // parse, keeps the old enc_sfps.
                        int sfps = Integer.valueOf(et_value.getText().toString());
                        if (sfps >= 1 && sfps <= 15) {
                            Map_Device_Setting.put("enc_sfps", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_sbit")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            tv_desc.setText("Sub Bitrate(32~1024)");
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("enc_sbit");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 32, the lowest accepted value.
                net_server_s = "32";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 32 to 1024 is stored. Anything else keeps the old enc_sbit.
                        int sbit = Integer.valueOf(et_value.getText().toString());
                        if (sbit >= 32 && sbit <= 1024) {
                            Map_Device_Setting.put("enc_sbit", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("enc_reca")) {
            title.setText("Audio Setting");
            chkbox.setText("Enable Record Audio");
            tv_desc.setVisibility(View.GONE);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.GONE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.VISIBLE);
            // Only "1" counts as enabled.
            if (Map_Device_Setting.get("enc_reca").equalsIgnoreCase("1")) {
                chkbox.setChecked(true);
            } else {
                chkbox.setChecked(false);
            }

            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chkbox.isChecked()) {
                        Map_Device_Setting.put("enc_reca", "1");
                    } else {
                        Map_Device_Setting.put("enc_reca", "0");
                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        } else if (lvViewSETConnectDate_Head.size() > 0 && lvViewSETConnectDate_Head.get(pos).equalsIgnoreCase("sys_tempul")) {
            title.setText("Sub Stream Setting");
            tv_desc.setVisibility(View.VISIBLE);
            // The degree Celsius sign, appended to the description text.
            final String temp_u = "\u00b0C";
            tv_desc.setText("Temperature Upper Limitation of Device(50~150)"+temp_u);
            ll_stream.setVisibility(View.GONE);
            ll_rec.setVisibility(View.GONE);
            spn_tz.setVisibility(View.GONE);
            ll_tz.setVisibility(View.GONE);
            et_value.setVisibility(View.VISIBLE);
            ll_gsensor.setVisibility(View.GONE);
            chkbox.setVisibility(View.GONE);

            String net_server_s = Map_Device_Setting.get("sys_tempul");
            if (net_server_s.equalsIgnoreCase("null")) {
                // "null" shows as 80, inside the accepted range, so confirming it unchanged stores
                // "80".
                net_server_s = "80";
            }
            et_value.setText(net_server_s);

            et_value.setInputType(InputType.TYPE_CLASS_NUMBER);


            btn_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Only 50 to 150 is stored. Anything else keeps the old sys_tempul.
                        int sbit = Integer.valueOf(et_value.getText().toString());
                        if (sbit >= 50 && sbit <= 150) {
                            Map_Device_Setting.put("sys_tempul", et_value.getText().toString());
                        }
                    }catch(Exception e){

                    }
                    setlvViewSETConnectDate();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

        }


        set_isOpenEyePWD =false;


        // The four background buttons dismiss the overlay without saving, so Map_Device_Setting
        // does not change.
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG02", "btn_close.setOnClickListener");
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        view_changeData.bringToFront();
        // Added as the last child, so it draws over the rest of cc_title_bg. Every confirm and
        // dismiss path removes it again and calls closeKey.
        cc_title_bg.addView(view_changeData);
    }


    /**
     * Rebuilds both row lists from Map_Device_Setting on every call. Each setting sits in its own
     * try block, so a missing key (get returns null, then equals throws) drops only that row. The
     * remaining rows keep their fixed order.
     */
    private void setlvViewSETConnectDate() {

        lvViewSETConnectDate = new ArrayList<>();
        lvViewSETConnectDate_Head = new ArrayList<>();
        String ACC = "";

        try {
            ACC = Map_Device_Setting.get("g_sensor_en");
            String x = Map_Device_Setting.get("g_sensor_x");
            String y = Map_Device_Setting.get("g_sensor_y");
            String z = Map_Device_Setting.get("g_sensor_z");




            // The row appears only when the flag is "0", "1" or "". Anything else is skipped, and
            // only "1" shows ON. A missing axis value is printed as "null" rather than dropping
            // the row.
            if (ACC.equals("0") || ACC.equals("1") || ACC.equals("")) {
                String[] g_sensor = new String[3];
                g_sensor[0] = "G Sensor";
                g_sensor[1] = ((ACC.equals("1")) ? "ON" : "OFF") + " | X:" + x + " Y:" + y + " Z:" + z;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("g_sensor");
            }
        } catch (Exception e) {
        }

        try {
            ACC = Map_Device_Setting.get("preosd_pl_en");
            String plate = Map_Device_Setting.get("preosd_plate");

            // A missing preosd_plate throws on equals, which drops this row; an empty plate shows
            // just ON/OFF.
            if (ACC.equals("0") || ACC.equals("1") || ACC.equals("")) {
                String[] g_sensor = new String[3];
                g_sensor[0] = "Preosd Plate";
                g_sensor[1] = ((ACC.equals("1")) ? "ON" : "OFF") + ((plate.equals("")) ? "" : (" | " + plate));
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("preosd");

            }
        } catch (Exception e) {
        }



        try {
            ACC = Map_Device_Setting.get("sys_tz");
            // The row is skipped when the setting holds the text "null" in any case, or when the
            // key is absent.
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Time Zone";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_tz");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("sys_accoffsec");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "ACC Off record";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_accoffsec");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("net_hbsec");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Heart Beat Interval";
                g_sensor[1] = ACC + " seconds";
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("net_hbsec");
            }
        } catch (Exception e) {

        }


        try {
            ACC = Map_Device_Setting.get("net_server");
            if (!ACC.equalsIgnoreCase("null")) {

                String[] g_sensor = new String[3];
                g_sensor[0] = "Server:Port";
                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("net_server");
            }
        } catch (Exception e) {

        }



        try {
            ACC = Map_Device_Setting.get("cam_rec");
            if (!ACC.equalsIgnoreCase("null")) {
                String msg = "";

                // One character per channel, and "1" means that channel records. A line break
                // follows CH4 only when CH4 itself is on. For example, "11110001" gives "CH1 CH2
                // CH3 CH4 \nCH8", and "1101" gives "CH1 CH2 CH4" after trim.
                for (int i = 0; i < ACC.length(); i++) {

                    if (ACC.substring(i, i + 1).equals("1")) {
                        msg = msg + "CH" + (i + 1) + " ";
                        if (i == 3) {
                            msg = msg + "\n";
                        }

                    }


                }

                String[] g_sensor = new String[3];
                g_sensor[0] = "MDVR Record";
                g_sensor[1] = msg.trim();
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("cam_rec");
            }
        } catch (Exception e) {
        }






        try {
            ACC = Map_Device_Setting.get("cam_mirror");
            if (!ACC.equalsIgnoreCase("null")) {
                String msg = "";

                String msg2 = "";
                // One digit per channel: 1 = mirror, 2 = flip, 3 = both, anything else = neither.
                // For example, "1302" gives Mirror "CH1 CH2" and Flip "CH2 CH4".
                for (int i = 0; i < ACC.length(); i++) {

                    if (ACC.substring(i, i + 1).equals("1") || ACC.substring(i, i + 1).equals("3")) {
                        msg = msg + "CH" + (i + 1) + " ";
                    }
                    if (ACC.substring(i, i + 1).equals("2") || ACC.substring(i, i + 1).equals("3")) {
                        msg2 = msg2 + "CH" + (i + 1) + " ";
                    }


                }

                // Mirror and Flip always come as a pair of rows from the one cam_mirror value.
                String[] g_sensor = new String[3];
                g_sensor[0] = "Mirror";
                g_sensor[1] = msg.trim();
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("mirror");

                String[] g_sensor2 = new String[3];
                g_sensor2[0] = "Flip";
                g_sensor2[1] = msg2.trim();
                g_sensor2[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor2);
                lvViewSETConnectDate_Head.add("flip");


            }
        } catch (Exception e) {
        }



        try {
            ACC = Map_Device_Setting.get("enc_sres");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub Stream";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sres");
            }
        } catch (Exception e) {

        }


        try { // Sub FPS
            ACC = Map_Device_Setting.get("enc_sfps");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub FPS";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sfps");
            }
        } catch (Exception e) {

        }

        try { // Sub Bit
            ACC = Map_Device_Setting.get("enc_sbit");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Sub Bit";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_sbit");
            }
        } catch (Exception e) {

        }


        try { // Audio: 1 on, otherwise off
            ACC = Map_Device_Setting.get("enc_reca");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Audio Setting";

                g_sensor[1] = (ACC.equals("1") ? "ON" : "OFF");
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("enc_reca");
            }
        } catch (Exception e) {

        }

        try { // Temperature setting
            ACC = Map_Device_Setting.get("sys_tempul");
            if (!ACC.equalsIgnoreCase("null")) {


                String[] g_sensor = new String[3];
                g_sensor[0] = "Temperature";

                g_sensor[1] = ACC;
                g_sensor[2] = "GMS";

                lvViewSETConnectDate.add(g_sensor);
                lvViewSETConnectDate_Head.add("sys_tempul");
            }
        } catch (Exception e) {

        }


        // Switches the shared list view into setting-list mode (listViewType 1) and shows the save
        // button before the new rows are bound.
        selectDType = deviceType;
        btn_SETSave.setVisibility(View.VISIBLE);
        listViewType = 1;


        lvViewSET.setAdapter(mbaSETConnect);
        lvViewSET.setDividerHeight(5);
        mbaSETConnect.setArrayData(lvViewSETConnectDate);
        mbaSETConnect.notifyDataSetChanged();
    }



    private String isDeviceT06Type_P2P(fuho_p2p_fleetSrv fuho_p2p_fleetSrv_, String did) {


        String msg = "";
        try {

            // Seconds since the epoch. The same string is sent and compared against the echo, so
            // only one value is ever in play.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String[] GetP2P_DevTyp = fuho_p2p_fleetSrv_.getDeviceType(did, timestamp);


            // The reply counts only if its second element echoes the timestamp sent. This returns
            // "Y" for exactly "t06" with a matching echo, "N" for any other type or a mismatched
            // echo, and "" for a null or empty reply or any exception (including a reply with no
            // second element).
            if (GetP2P_DevTyp != null && !GetP2P_DevTyp[0].equals("")) {
                if ((GetP2P_DevTyp != null) &&
                        GetP2P_DevTyp[0].equals("t06") &&
                        timestamp.equals(GetP2P_DevTyp[1])) {


                    msg = "Y";


                } else {
                    msg = "N";
                }
            } else {
                msg = "";
            }

        } catch (Exception q) {
            Log.d("TAG_T06", "222 p2p Err no t06");
        }


        return msg;

    }


    private String[] isDeviceT06Type_P2P_ary(fuho_p2p_fleetSrv fuho_p2p_fleetSrv_, String did) {


        String msg = "";
        String msg2 = "N";
        String[] return_ = new String[2];
        return_[0] = "";
        return_[1] = "";
        try {

            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String[] GetP2P_DevTyp = fuho_p2p_fleetSrv_.getDeviceType(did, timestamp);


            // Like isDeviceT06Type_P2P, but [0] is "Y" when the type merely contains "t06". [1] is
            // "Y" only when it also contains "t06b". [1] stays "N" whenever [0] is "N" or "".
            if (GetP2P_DevTyp != null && !GetP2P_DevTyp[0].equals("")) {
                if ((GetP2P_DevTyp != null) &&
                        GetP2P_DevTyp[0].contains("t06") &&
                        timestamp.equals(GetP2P_DevTyp[1])) {

                    msg = "Y";
                    if (GetP2P_DevTyp[0].contains("t06b")) {
                        msg2 = "Y"; // t06b

                    } else {
                        msg2 = "N";
                    }


                } else {
                    msg = "N";
                }
            } else {
                msg = "";
            }

        } catch (Exception q) {
            Log.d("TAG_T06", "222 p2p Err no t06");
        }

        return_[0] = msg;
        return_[1] = msg2;
        return return_;

    }

    public void CreateDialogFaceSelectType() {
        // Inflated with no parent and shown as an overlay by adding it to cc_title_bg, so every
        // dismiss path must remove this same view. Each call inflates a fresh view and replaces
        // the field.
        view_faceSelectType = LayoutInflater.from(this).inflate(R.layout.face_set_image, null);

        View v_bg1 = view_faceSelectType.findViewById(R.id.v_bg1);
        View v_bg2 = view_faceSelectType.findViewById(R.id.v_bg2);
        View v_bg3 = view_faceSelectType.findViewById(R.id.v_bg3);
        View v_bg4 = view_faceSelectType.findViewById(R.id.v_bg4);
        LinearLayout ll_photo = view_faceSelectType.findViewById(R.id.ll_photo);
        LinearLayout ll_camera = view_faceSelectType.findViewById(R.id.ll_camera);

        ll_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remembers the source so the upload overlay's change button reopens the same
                // picker.
                face_getImageType = 1;
                cropFromGallery();
                cc_title_bg.removeView(view_faceSelectType);
            }
        });


        ll_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                face_getImageType = 2;
                cropFromTake();
                cc_title_bg.removeView(view_faceSelectType);

            }
        });


        // The four background areas around the panel all dismiss the overlay without choosing a
        // source.
        v_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        v_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceSelectType);
                closeKey();
            }
        });


        view_faceSelectType.bringToFront();

        // Added last, so it draws above the existing children of cc_title_bg.
        cc_title_bg.addView(view_faceSelectType);

    }



    public void CreateDialogFaceUploadImage(final Bitmap bitmap) {
        view_faceUploadImage = LayoutInflater.from(this).inflate(R.layout.face_upload_image, null);
        ImageView iv_face = view_faceUploadImage.findViewById(R.id.iv_face);
        Button btn_face_save = view_faceUploadImage.findViewById(R.id.btn_face_save);
        final EditText et_face_name = view_faceUploadImage.findViewById(R.id.et_face_name);
        Button btn_face_del = view_faceUploadImage.findViewById(R.id.btn_face_del);
        Button btn_face_change = view_faceUploadImage.findViewById(R.id.btn_face_change);
        final ProgressBar progressBar_face = view_faceUploadImage.findViewById(R.id.progressBar);


        progressBar_face.setVisibility(View.GONE);
        et_face_name.setText("");

        iv_face.setImageBitmap(bitmap);


        btn_face_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Does nothing unless a source was chosen first (1 gallery, 2 camera).
                 if(face_getImageType==1){
                     cropFromGallery();
                 }
                 else if(face_getImageType==2){
                     cropFromTake();
                 }

            }
        });




        btn_face_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both a name and a prepared image file are required before an upload starts.
                if (et_face_name.getText().toString().equals("")) {

                    Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.ai_mas_name), Toast.LENGTH_SHORT).show();
                } else if (mOutputFile == null) {
                    Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.ai_select_face_image), Toast.LENGTH_SHORT).show();
                } else {
                    progressBar_face.setVisibility(View.VISIBLE);

                    // The upload runs off the UI thread, and the result reaches the UI only
                    // through handlerFaceAI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Stays -1 if the upload throws, which reports as "N".
                            int code = -1;
                            try {
                                code = AISetting.HttpUploadFaceData(Uri.fromFile(mOutputFile).getPath(), deviceManagement.getIp(), deviceManagement.getPort(),
                                        deviceManagement.getAcc(), deviceManagement.getPwd(), et_face_name.getText().toString());
                            } catch (Exception e) {

                            }

                            // Only HTTP 200 counts as success.
                            String s = (code == 200) ? "Y" : "N";


                            Message msg1 = new Message();
                            // what 2 carries the raw response code and is sent only when logging
                            // is on, always ahead of the what 1 result.
                            if(Util.isShowLog) {
                                msg1.what = 2;
                                msg1.obj = code;
                                handlerFaceAI.sendMessage(msg1);
                            }

                            // what 1 carries "Y" or "N" and is always sent, whatever the outcome.
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = s;
                            handlerFaceAI.sendMessage(msg);

                        }
                    }).start();
                }

            }
        });



        btn_face_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_faceUploadImage);
                // Cleared so the discarded overlay is not reused.
                view_faceUploadImage = null;
                closeKey();
                // Removes the local face file and then the picked content entry. A failed content
                // delete (for example with no imageURI) is ignored, and the logged value is the
                // number of rows deleted.
                deleteFaceFile(createFaceFile());
                try {
                    int d = getContentResolver().delete(imageURI, null, null);
                    Log.d("TAG", "  t124  =" + d);
                } catch (Exception qqq) {

                }
            }
        });

        view_faceUploadImage.bringToFront();
        cc_title_bg.addView(view_faceUploadImage);
    }


    /**
     * Builds one settings overlay for the given Type, wires its buttons, and adds it on top of
     * cc_title_bg. Type is read inside many anonymous classes, so it must stay effectively final
     * and is never reassigned. Each call inflates a fresh view, so listeners and text watchers
     * from an earlier overlay do not carry over.
     */
    public void CreateDialogChangeData_Wifi(String Type) {
        // A Type is refused only when not in P2P mode and its map value is an empty string. A
        // missing key gives null here, which does not block, so the overlay still opens.
        if (!Util.isWiFi_P2P && Map_Device_Setting.get(Type) != null && Map_Device_Setting.get(Type).equals("")) {
            showToast(getResources().getString(R.string.no_support));
        } else {
            // Stored in the field rather than a local. Every dismiss handler reads view_changeData
            // when it is clicked, so it removes the most recently inflated overlay.
            view_changeData = LayoutInflater.from(this).inflate(R.layout.set_change_wifi_device_data, null);
            Button CDD_btn_bg1 = view_changeData.findViewById(R.id.btn_bg1);
            Button CDD_btn_bg2 = view_changeData.findViewById(R.id.btn_bg2);
            Button CDD_btn_bg3 = view_changeData.findViewById(R.id.btn_bg3);
            Button CDD_btn_bg4 = view_changeData.findViewById(R.id.btn_bg4);
            Button CDD_btn_confirm = view_changeData.findViewById(R.id.btn_confirm);
            Button CDD_btn_cancel = view_changeData.findViewById(R.id.btn_cancel);
            Button CDD_btn_close = view_changeData.findViewById(R.id.btn_close);
            final TextView CDD_title = view_changeData.findViewById(R.id.title);
            LinearLayout ll_CDD_device_name = view_changeData.findViewById(R.id.ll_device_name);
            final EditText et_CDD_device_name = view_changeData.findViewById(R.id.et_device_name);
            LinearLayout ll_CDD_device_ip = view_changeData.findViewById(R.id.ll_device_ip);
            final EditText et_CDD_device_ip = view_changeData.findViewById(R.id.et_device_ip);
            LinearLayout ll_CDD_device_ch = view_changeData.findViewById(R.id.ll_device_ch);
            final EditText et_CDD_device_ch = view_changeData.findViewById(R.id.et_device_ch);
            LinearLayout ll_CDD_device_acc = view_changeData.findViewById(R.id.ll_device_acc);
            final EditText et_CDD_device_acc = view_changeData.findViewById(R.id.et_device_acc);
            LinearLayout ll_CDD_device_pwd = view_changeData.findViewById(R.id.ll_device_pwd);
            final EditText et_CDD_device_pwd = view_changeData.findViewById(R.id.et_device_pwd);
            LinearLayout ll_CDD_device_msg = view_changeData.findViewById(R.id.ll_device_msg);
            final EditText et_CDD_device_msg = view_changeData.findViewById(R.id.et_device_msg);
            LinearLayout ll_CDD_device_uid = view_changeData.findViewById(R.id.ll_device_uid);
            final EditText et_CDD_device_uid = view_changeData.findViewById(R.id.et_device_uid);

            LinearLayout ll_CDD_device_acc_pwd = view_changeData.findViewById(R.id.ll_acc_pwd);
            final EditText et_CDD_device_acc1 = view_changeData.findViewById(R.id.et_acc);
            final EditText et_CDD_device_pwd1 = view_changeData.findViewById(R.id.et_pwd);

            LinearLayout ll_CDD_device_audio = view_changeData.findViewById(R.id.ll_device_audio);
            final CheckBox cb_CDD_device_audio = view_changeData.findViewById(R.id.cb_device_audio);
            LinearLayout ll_CDD_device_timing = view_changeData.findViewById(R.id.ll_device_timing);
            LinearLayout ll_CDD_device_format = view_changeData.findViewById(R.id.ll_device_format);
            final TextView tv_CDD_device_format = view_changeData.findViewById(R.id.tv_device_format);
            LinearLayout ll_CDD_device_default = view_changeData.findViewById(R.id.ll_device_default);
            LinearLayout ll_CDD_device_fps = view_changeData.findViewById(R.id.ll_device_fps);
            final EditText et_CDD_device_fps = view_changeData.findViewById(R.id.et_device_fps);
            final TextView tv_CDD_device_fps = view_changeData.findViewById(R.id.tv_device_fps);
            LinearLayout ll_CDD_device_bitrate = view_changeData.findViewById(R.id.ll_device_bitrate);
            final CheckBox cb_CDD_512 = view_changeData.findViewById(R.id.cb_512);
            final CheckBox cb_CDD_1m = view_changeData.findViewById(R.id.cb_1m);
            final CheckBox cb_CDD_2m = view_changeData.findViewById(R.id.cb_2m);
            final CheckBox cb_CDD_3m = view_changeData.findViewById(R.id.cb_3m);
            final CheckBox cb_CDD_4m = view_changeData.findViewById(R.id.cb_4m);
            final CheckBox cb_CDD_5m = view_changeData.findViewById(R.id.cb_5m);

            // The six bitrate boxes act as a radio group: checking one unchecks the other five.
            // Unchecking the only checked box leaves none selected, and confirm then reports 93
            // without contacting the device. The unchecks fire the other listeners with false,
            // which do nothing, so there is no recursion.
            cb_CDD_512.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_512.setChecked(true);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_1m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_1m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_2m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_2m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_3m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_3m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_4m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_4m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                    }
                }
            });

            cb_CDD_5m.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_5m.setChecked(true);
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                    }
                }
            });

            LinearLayout ll_CDD_select_view = view_changeData.findViewById(R.id.ll_device_selsect_view);
            final CheckBox cb_CDD_no1 = view_changeData.findViewById(R.id.cb_no1);
            final CheckBox cb_CDD_no2 = view_changeData.findViewById(R.id.cb_no2);
            final CheckBox cb_CDD_no3 = view_changeData.findViewById(R.id.cb_no3);
            LinearLayout ll_CDD_checkbox1 = view_changeData.findViewById(R.id.ll_checkbox1);
            LinearLayout ll_CDD_checkbox2 = view_changeData.findViewById(R.id.ll_checkbox2);
            final CheckBox cb_CDD_no4 = view_changeData.findViewById(R.id.cb_no4);
            final CheckBox cb_CDD_no5 = view_changeData.findViewById(R.id.cb_no5);
            final CheckBox cb_CDD_no6 = view_changeData.findViewById(R.id.cb_no6);
            // The second row starts hidden. Only the ADAS and DSM types show it, because they need
            // five choices.
            ll_CDD_checkbox2.setVisibility(View.GONE);

            // The same radio-group rule covers no1 to no6 across both rows. Checking any box
            // clears the other five, even when they are hidden.
            cb_CDD_no1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(true);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(true);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(true);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(true);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(true);
                        cb_CDD_no6.setChecked(false);
                    }
                }
            });

            cb_CDD_no6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        cb_CDD_no1.setChecked(false);
                        cb_CDD_no2.setChecked(false);
                        cb_CDD_no3.setChecked(false);
                        cb_CDD_no4.setChecked(false);
                        cb_CDD_no5.setChecked(false);
                        cb_CDD_no6.setChecked(true);
                    }
                }
            });

            LinearLayout ll_CDD_wifi_setting = view_changeData.findViewById(R.id.ll_wifi_setting);
            final EditText et_CDD_wifi_ssid = view_changeData.findViewById(R.id.et_wifi_ssid);
            final EditText et_CDD_wifi_pwd = view_changeData.findViewById(R.id.et_wifi_pwd);
            final Switch sh_CDD_wifi_server = view_changeData.findViewById(R.id.sh_wifi_server);
            final EditText et_CDD_server_ip = view_changeData.findViewById(R.id.et_server_ip);
            final EditText et_CDD_server_port = view_changeData.findViewById(R.id.et_server_port);
            final LinearLayout ll_other = view_changeData.findViewById(R.id.ll_other);

            // The bottom background button gets weight 0.75 by default. The WIFI panel overrides
            // it with 0.3.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            lParams.weight = (float) 0.75;
            CDD_btn_bg4.setLayoutParams(lParams);

            // Cancel, like the four background buttons and close, dismisses without sending
            // anything.
            CDD_btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

            if (Type.equalsIgnoreCase("NAME") || Type.equalsIgnoreCase("IP")) {

            } else if (Type.equalsIgnoreCase("ACCPWD")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_acc_pwd));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.VISIBLE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // ACC and PWD must both be in the map or equalsIgnoreCase throws. A stored literal
                // "null" shows as an empty field.
                if (Map_Device_Setting.get("ACC").equalsIgnoreCase("null")) {
                    et_CDD_device_acc1.setText("");
                } else {
                    et_CDD_device_acc1.setText(Map_Device_Setting.get("ACC"));
                }
                if (Map_Device_Setting.get("PWD").equalsIgnoreCase("null")) {
                    et_CDD_device_pwd1.setText("");
                } else {
                    et_CDD_device_pwd1.setText(Map_Device_Setting.get("PWD"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        String wifi_acc = et_CDD_device_acc1.getText().toString();
                        String wifi_pwd = et_CDD_device_pwd1.getText().toString();
                        String wifi_uid = Map_Device_Setting.get("UID");
                        // All three values must be non-empty before anything is sent. The UID
                        // comes from the map and must be present, because equals on a null value
                        // throws.
                        if (!(wifi_acc.equals("")) && !(wifi_pwd.equals("")) && !(wifi_uid.equals(""))) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean Add_Success = false;
                                    Message mes = new Message();
                                    // Read again on the worker thread. old_acc and old_pwd must be
                                    // taken before the map is overwritten below: the credential
                                    // change and the first restart both authenticate with them.
                                    String old_acc = Map_Device_Setting.get("ACC");
                                    String old_pwd = Map_Device_Setting.get("PWD");
                                    String wifi_uid = Map_Device_Setting.get("UID");
                                    String acc_s = et_CDD_device_acc1.getText().toString();
                                    String pwd_s = et_CDD_device_pwd1.getText().toString();
                                    // One attempt with the default request form. If it fails, one
                                    // retry is made with the "GET" variant, and only the second
                                    // result decides success.
                                    Add_Success = WiFiDeviceSetting.setACC_and_PWD2(deviceManagement.getIp(), acc_s, pwd_s, old_acc, old_pwd);
                                    if (!Add_Success) {
                                        Add_Success = WiFiDeviceSetting.setACC_and_PWD2(deviceManagement.getIp(), acc_s, pwd_s, old_acc, old_pwd, "GET");
                                    }
                                    // On success the new pair is written to four places: the
                                    // per-UID store, the map, the Util globals and
                                    // deviceManagement. Later calls such as CHANGE_VIEW and the
                                    // WIFI restart read the credentials from those places.
                                    if (Add_Success) {
                                        AccountManagementUtil.saveWiFi_ACC(DeviceControlActivity.this, wifi_uid,acc_s);
                                        AccountManagementUtil.saveWiFi_PWD(DeviceControlActivity.this, wifi_uid, pwd_s);
                                        Map_Device_Setting.put("ACC", acc_s);
                                        Map_Device_Setting.put("PWD", pwd_s);
                                        Util.WiFi_ACC = acc_s;
                                        Util.WiFi_PWD = pwd_s;
                                        deviceManagement.setAcc(acc_s);
                                        deviceManagement.setPwd(pwd_s);
                                        // what = 92 is posted before the restart, so the UI
                                        // reports success even if the device then fails to
                                        // restart.
                                        mes.what = 92;
                                        Handler_server.sendMessage(mes);
                                        try {
                                            // The one-second pause runs before the restart
                                            // requests. An interrupt is swallowed and the restart
                                            // still follows.
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }
                                        // The restart is sent twice, first with the old
                                        // credentials and then with the new ones. Neither result
                                        // is checked, and the success code was already posted
                                        // before either call.
                                        WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, old_acc, old_pwd);
                                        WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, acc_s, pwd_s);
                                    } else {
                                        mes.what = 93;
                                        Handler_server.sendMessage(mes);
                                    }
                                }
                            }).start();
                        } else {
                            Toast.makeText(DeviceControlActivity.this, getResources().getString(R.string.inof_incomplete), Toast.LENGTH_LONG).show();
                        }
                        // The overlay closes as soon as confirm is pressed, even when only the
                        // incomplete-input toast was shown. The worker reads the EditTexts through
                        // captured references after removal.
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("CH")) {

            } else if (Type.equalsIgnoreCase("ACC")) {
                CDD_title.setText(getResources().getString(R.string.set_connect_account));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.VISIBLE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // When the map holds the literal "null", the field is prefilled with "admin".
                if (Map_Device_Setting.get("ACC").equalsIgnoreCase("null")) {
                    et_CDD_device_acc.setText("admin");
                } else {
                    et_CDD_device_acc.setText(Map_Device_Setting.get("ACC"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the local map and the connect list change; nothing is sent to the
                        // device here. The list is rebuilt before it is handed to the adapter, and
                        // notifyDataSetChanged redraws it.
                        Map_Device_Setting.put("ACC", et_CDD_device_acc.getText().toString());
                        load_WiFi_lvViewSETConnectDate();
                        mbaSETConnect.setArrayData(lvViewSETConnectDate);
                        mbaSETConnect.notifyDataSetChanged();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("PWD")) {
                CDD_title.setText(getResources().getString(R.string.set_connect_password));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.VISIBLE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("PWD").equalsIgnoreCase("null")) {
                    et_CDD_device_pwd.setText("admin");
                } else {
                    et_CDD_device_pwd.setText(Map_Device_Setting.get("PWD"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map_Device_Setting.put("PWD", et_CDD_device_pwd.getText().toString());
                        load_WiFi_lvViewSETConnectDate();
                        mbaSETConnect.setArrayData(lvViewSETConnectDate);
                        mbaSETConnect.notifyDataSetChanged();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("WIFI_PHONE")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space of the server fields and switch,
                // which this Type does not use.
                ll_other.setVisibility(View.INVISIBLE);
                sh_CDD_wifi_server.setVisibility(View.INVISIBLE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception ends the thread without posting a message, so the
                                // UI gets no result in that case.
                                try {
                                    Message mes = new Message();
                                    String WiFi_SSID = et_CDD_wifi_ssid.getText().toString().trim();
                                    String WiFi_PWD = et_CDD_wifi_pwd.getText().toString().trim();
                                    // Both values are trimmed, and the password must be at least 8
                                    // characters after trimming. Failing this posts 95 rather than
                                    // 93.
                                    if (!WiFi_SSID.equals("") && !WiFi_PWD.equals("") && WiFi_PWD.trim().length() >= 8) {
                                        // SSID and password may only hold letters, digits, '-' and '_'
                                        boolean check1 = false;
                                        boolean check2 = false;
                                        // Both flags start false, but the length check above means
                                        // each loop runs at least once. A false flag therefore
                                        // always means some character was outside letters, digits,
                                        // '-' and '_'. For example, "cam_01" passes and "cam 01"
                                        // stops at the space.
                                        for (int c = 0; c < WiFi_SSID.length(); c++) {
                                            String s1 = WiFi_SSID.substring(c, c + 1);
                                            if (Util.isEnglish(s1) || Util.isNumber(s1) || s1.equals("-") || s1.equals("_")) {
                                                check1 = true;
                                            } else {
                                                check1 = false;
                                                break;
                                            }
                                        }
                                        for (int c = 0; c < WiFi_PWD.length(); c++) {
                                            String s1 = WiFi_PWD.substring(c, c + 1);
                                            if (Util.isEnglish(s1) || Util.isNumber(s1) || s1.equals("-") || s1.equals("_")) {
                                                check2 = true;
                                            } else {
                                                check2 = false;
                                                break;
                                            }
                                        }
                                        if (check1 && check2){
                                            // The result of setDefaultWiFi is not checked; 92 is
                                            // posted whenever the character checks pass.
                                            WiFiDeviceSetting.setDefaultWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD);
                                            mes.what = 92;
                                            Handler_server.sendMessage(mes);
                                        }else{
                                            mes.what = 93;
                                            Handler_server.sendMessage(mes);
                                        }
                                    } else {
                                        mes.what = 95;
                                        Handler_server.sendMessage(mes);
                                    }
                                } catch (Exception error) {
                                }
                            }
                        }).start();
                        // The worker runs after this removal and still reads the EditTexts through
                        // the captured references.
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("WIFI")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_server));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                lParams1.weight = (float) 0.3;
                CDD_btn_bg4.setLayoutParams(lParams1);
                ll_other.setVisibility(View.INVISIBLE);
                // The switch is reset before its listener is attached, so this reset does not fire
                // the listener and ll_other stays INVISIBLE until the user turns the switch on.
                sh_CDD_wifi_server.setChecked(false);
                sh_CDD_wifi_server.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            ll_other.setVisibility(View.VISIBLE);
                        } else {
                            ll_other.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Message mes = new Message();
                                    String WiFi_SSID = et_CDD_wifi_ssid.getText().toString();
                                    String WiFi_PWD = et_CDD_wifi_pwd.getText().toString();
                                    // Server IP and port are required only when the switch is on.
                                    // Unlike WIFI_PHONE, SSID and password are neither trimmed nor
                                    // checked for characters or length here.
                                    boolean WiFi_Enable_Server = sh_CDD_wifi_server.isChecked();
                                    String IP = et_CDD_server_ip.getText().toString();
                                    String Port = et_CDD_server_port.getText().toString();
                                    if (!WiFi_SSID.equals("") && !WiFi_PWD.equals("")) {
                                        if (WiFi_Enable_Server) {
                                            if (!IP.equals("") && !Port.equals("")) {
                                                // With a server, Wi-Fi is set with false, then after
                                                // one second the server address is sent. Only when
                                                // the device accepts the server is success posted
                                                // and a restart requested two seconds later.
                                                WiFiDeviceSetting.setWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD, false);
                                                Thread.sleep(1000);
                                                if (WiFiDeviceSetting.setConnectServer(deviceManagement.getIp(), 80, IP, Port)) {
                                                    mes.what = 92;
                                                    Handler_server.sendMessage(mes);
                                                    Thread.sleep(2000);
                                                    // The restart authenticates with the Util.WiFi_ACC
                                                    // and Util.WiFi_PWD globals, not deviceManagement's
                                                    // credentials. The ACCPWD flow keeps both in step.
                                                    WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, Util.WiFi_ACC, Util.WiFi_PWD);
                                                } else {
                                                    mes.what = 93;
                                                    Handler_server.sendMessage(mes);
                                                }
                                            } else {
                                                mes.what = 93;
                                                Handler_server.sendMessage(mes);
                                            }
                                        } else {
                                            // Without a server, setWiFi is sent with true and its
                                            // result is not checked. 92 is posted, followed by the
                                            // same two-second wait and restart.
                                            WiFiDeviceSetting.setWiFi(deviceManagement.getIp(), 80, WiFi_SSID, WiFi_PWD, true);
                                            mes.what = 92;
                                            Handler_server.sendMessage(mes);
                                            Thread.sleep(2000);
                                            WiFiDeviceSetting.Device_Restart(deviceManagement.getIp(), 80, Util.WiFi_ACC, Util.WiFi_PWD);
                                        }
                                    } else {
                                        mes.what = 95;
                                        Handler_server.sendMessage(mes);
                                    }
                                } catch (Exception error) {
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("MSG")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_msg));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.VISIBLE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("MSG").equalsIgnoreCase("null")) {
                    et_CDD_device_msg.setText("");
                } else {
                    et_CDD_device_msg.setText(Map_Device_Setting.get("MSG"));
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map takes the new text before the device call and keeps it even when
                        // 93 is posted. Row 1 changes only on success.
                        Map_Device_Setting.put("MSG", et_CDD_device_msg.getText().toString());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (WiFiDeviceSetting.setLPN(deviceManagement.getIp(), et_CDD_device_msg.getText().toString(), 80)) {
                                    // Written on the worker thread, with a result code posted via
                                    // Handler_server. What the handler does with the code is
                                    // decided there, not here.
                                    lvViewSETDate.get(1)[1] = et_CDD_device_msg.getText().toString();
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("UID")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_uid));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.VISIBLE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                if (Map_Device_Setting.get("UID").equalsIgnoreCase("null")) {
                    et_CDD_device_uid.setText("");
                } else {
                    et_CDD_device_uid.setText(Map_Device_Setting.get("UID"));
                }
                // The confirm button is relabeled to copy. It copies the UID text to the clipboard
                // with the label "text", and nothing is sent to the device.
                CDD_btn_confirm.setText(getResources().getString(R.string.share_copy));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipData clip = ClipData.newPlainText("text", et_CDD_device_uid.getText().toString());
                        ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        cbm.setPrimaryClip(clip);
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("AUDIO")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_auido));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.VISIBLE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                // Only a stored "Y", in any case, starts the box checked. Any other value,
                // including "null", starts it unchecked. AUDIO must be in the map.
                if (Map_Device_Setting.get("AUDIO").equalsIgnoreCase("Y")) {
                    cb_CDD_device_audio.setChecked(true);
                } else {
                    cb_CDD_device_audio.setChecked(false);
                }

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map gets "Y" or "N" before the device call and is not restored on
                        // failure. Row 24 changes only on success.
                        if (cb_CDD_device_audio.isChecked()) {
                            Map_Device_Setting.put("AUDIO", "Y");
                        } else {
                            Map_Device_Setting.put("AUDIO", "N");
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int Enable = 0;
                                // Case-sensitive is enough, because the map was just set to
                                // exactly "Y" or "N".
                                if (Map_Device_Setting.get("AUDIO").equals("Y")) {
                                    Enable = 1;
                                }
                                if (WiFiDeviceSetting.setAudio(deviceManagement.getIp(), Enable, 80)) {
                                    // The audio row (6 in the Wi-Fi P2P list, 24 in the other)
                                    // holds the state as the localized open or close text.
                                    lvViewSETDate.get(Util.isWiFi_P2P ? 6 : 24)[1] = (Enable == 1) ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("TIMING")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_time_sync));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.VISIBLE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // There is no user input. The result maps to 94 on success and 93
                                // on failure.
                                if (WiFiDeviceSetting.setDate(deviceManagement.getIp(), 80)) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("FORMAT") ||
                    Type.equalsIgnoreCase("CHANGE_VIEW")) {
                // FORMAT and CHANGE_VIEW share one panel. Only the texts differ.
                if (Type.equalsIgnoreCase("CHANGE_VIEW")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_screen_display));
                    tv_CDD_device_format.setText(getResources().getString(R.string.set_wifi_screen_display));
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_format));
                    tv_CDD_device_format.setText(getResources().getString(R.string.set_wifi_format));
                }
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.VISIBLE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean isSuccess;
                                // CHANGE_VIEW sends the stored credentials, while SD_Format sends
                                // only the address and port. Both report 94 on success and 93 on
                                // failure.
                                if (Type.equalsIgnoreCase("CHANGE_VIEW")) {
                                    isSuccess = WiFiDeviceSetting.setDeviceChangeLive(deviceManagement.getIp(), 80, deviceManagement.getAcc(), deviceManagement.getPwd());
                                } else {
                                    isSuccess = WiFiDeviceSetting.SD_Format(deviceManagement.getIp(), 80);
                                }
                                if (isSuccess) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("DEFAULT")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_reset));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.VISIBLE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);

                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (WiFiDeviceSetting.setReSet(deviceManagement.getIp(), 80)) {
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("FPS")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_fps));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                // The FPS limit is 60 when WIFI_DEVICE_TYPE is 4 and 30 otherwise. The label on
                // the next line and the bound checked at confirm both follow this value.
                final int max_fps = (Util.WIFI_DEVICE_TYPE == 4) ? 60 : 30;
                tv_CDD_device_fps.setText((Util.WIFI_DEVICE_TYPE == 4) ? "FPS(1~60)" : "FPS(1~30)");
                // The watcher is added before the preset setText, so the preloaded map value
                // passes through it too. Each overlay inflates a new EditText, so watchers never
                // pile up across openings.
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,max_fps,1));
                if (Map_Device_Setting.get("FPS").equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get("FPS"));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    // Empty or non-numeric text throws NumberFormatException and
                                    // reports 93. The range is checked again here whatever the
                                    // watcher allowed, so "45" with max_fps 30 also reports 93.
                                    int fps_s = Integer.valueOf(et_CDD_device_fps.getText().toString());
                                    if (fps_s > 0 && fps_s <= max_fps) {
                                        if (WiFiDeviceSetting.setFPS(deviceManagement.getIp(), 80, fps_s)) {
                                            // The map and row 3 store the raw text, while the
                                            // device gets the parsed int. For example, input "07"
                                            // sends 7 but is stored and shown as "07".
                                            Map_Device_Setting.put("FPS", et_CDD_device_fps.getText().toString());
                                            // Row 3 holds the FPS value shown in the settings
                                            // list. FPS and BITRATE success use 96, where the
                                            // toggle panels use 94.
                                            lvViewSETDate.get(3)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }

                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (NumberFormatException error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("BITRATE")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_bitrate));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_bitrate.setVisibility(View.VISIBLE);

                // BITRATE must be in the map. A stored label other than the six known ones leaves
                // every box unchecked.
                if (!Map_Device_Setting.get("BITRATE").equalsIgnoreCase("null")) {
                    try {
                        String fps_s = Map_Device_Setting.get("BITRATE");
                        cb_CDD_512.setChecked(false);
                        cb_CDD_1m.setChecked(false);
                        cb_CDD_2m.setChecked(false);
                        cb_CDD_3m.setChecked(false);
                        cb_CDD_4m.setChecked(false);
                        cb_CDD_5m.setChecked(false);
                        if (fps_s.equals("512K")) {
                            cb_CDD_512.setChecked(true);
                        } else if (fps_s.equals("1M")) {
                            cb_CDD_1m.setChecked(true);
                        } else if (fps_s.equals("2M")) {
                            cb_CDD_2m.setChecked(true);
                        } else if (fps_s.equals("3M")) {
                            cb_CDD_3m.setChecked(true);
                        } else if (fps_s.equals("4M")) {
                            cb_CDD_4m.setChecked(true);
                        } else if (fps_s.equals("5M")) {
                            cb_CDD_5m.setChecked(true);
                        }
                    } catch (Exception E) {
                    }
                } else {
                    et_CDD_device_fps.setText("");
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                String String_Value = "";
                                int bitrate_s = 0;
                                // Labels map to values in steps of 1024, starting from 512 for
                                // "512K". For example, "3M" sends 3072 and "5M" sends 5120. The
                                // map and row 4 keep the label.
                                if (cb_CDD_512.isChecked()) {
                                    String_Value = "512K";
                                    bitrate_s = 512;
                                } else if (cb_CDD_1m.isChecked()) {
                                    String_Value = "1M";
                                    bitrate_s = 1024;
                                } else if (cb_CDD_2m.isChecked()) {
                                    String_Value = "2M";
                                    bitrate_s = 2048;
                                } else if (cb_CDD_3m.isChecked()) {
                                    String_Value = "3M";
                                    bitrate_s = 3072;
                                } else if (cb_CDD_4m.isChecked()) {
                                    String_Value = "4M";
                                    bitrate_s = 4096;
                                } else if (cb_CDD_5m.isChecked()) {
                                    String_Value = "5M";
                                    bitrate_s = 5120;
                                }

                                // With no box checked, bitrate_s stays 0 and 93 is posted without
                                // contacting the device.
                                if (bitrate_s > 0) {
                                    if (WiFiDeviceSetting.setBitrate(deviceManagement.getIp(), 80, bitrate_s)) {
                                        Map_Device_Setting.put("BITRATE", String_Value);
                                        lvViewSETDate.get(4)[1] = String_Value;
                                        mes.what = 96;
                                    } else {
                                        mes.what = 93;
                                    }
                                } else {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("RESOLUTION") ||
                    Type.equalsIgnoreCase("VIDEO_NORM") ||
                    Type.equalsIgnoreCase("G_SENSOR_LEVEL") ||
                    Type.equalsIgnoreCase("SPEED_UNIT") ||
                    Type.equalsIgnoreCase("AdasHMWTime") ||
                    Type.equalsIgnoreCase("AdasPCWTime") ||
                    Type.equalsIgnoreCase("AdasFCWTime") ||
                    Type.equals("AdasLDWDistance") ||
                    Type.equals("DsmShieldTrigFCount") ||
                    Type.equals("DsmYawnTrigFCount") ||
                    Type.equals("DsmSwingTrigFCount") ||
                    Type.equals("DsmAbsentTrigFCount") ||
                    Type.equals("DsmSmokeTrigFCount") ||
                    Type.equals("DsmCallTrigFCount") ||
                    Type.equals("DsmEyeMaskTrigFCount") ||
                    Type.equals("DsmMouthMaskTrigFCount")) {
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_bitrate.setVisibility(View.GONE);
                ll_CDD_select_view.setVisibility(View.VISIBLE);
                // All six are cleared before the stored value is preselected. Each radio listener
                // only acts on a check, so these unchecks trigger nothing.
                cb_CDD_no1.setChecked(false);
                cb_CDD_no2.setChecked(false);
                cb_CDD_no3.setChecked(false);
                cb_CDD_no4.setChecked(false);
                cb_CDD_no5.setChecked(false);
                cb_CDD_no6.setChecked(false);
                boolean ADASTime = false;
                if (Type.equals("AdasHMWTime") || Type.equals("AdasPCWTime") || Type.equals("AdasFCWTime")) {
                    ADASTime = true;
                }
                boolean ADASLDWDistance = false;
                if (Type.equals("AdasLDWDistance")) {
                    ADASLDWDistance = true;
                }
                boolean ADASDSM = false;
                if (Type.equals("DsmShieldTrigFCount") || Type.equals("DsmYawnTrigFCount") ||
                        Type.equals("DsmSwingTrigFCount") || Type.equals("DsmAbsentTrigFCount") ||
                        Type.equals("DsmSmokeTrigFCount") || Type.equals("DsmCallTrigFCount") ||
                        Type.equals("DsmEyeMaskTrigFCount") || Type.equals("DsmMouthMaskTrigFCount")) {
                    ADASDSM = true;
                }
                // The five-level ADAS and DSM choices use both rows with no3 visible.
                // G_SENSOR_LEVEL keeps three boxes in the first row. RESOLUTION, SPEED_UNIT and
                // VIDEO_NORM are two-choice, so no3 is hidden.
                if (ADASTime || ADASLDWDistance || ADASDSM) {
                    ll_CDD_checkbox2.setVisibility(View.VISIBLE);
                    cb_CDD_no3.setVisibility(View.VISIBLE);
                } else {
                    if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                        cb_CDD_no3.setVisibility(View.VISIBLE);
                    } else {
                        cb_CDD_no3.setVisibility(View.GONE);
                    }
                }

                // ADAS and DSM current values come from adasBASet's data, not Map_Device_Setting.
                // Any exception, such as a missing key, silently leaves every box unchecked.
                if (ADASTime || ADASLDWDistance || ADASDSM) {
                    try {

                        CDD_title.setText(ADASUtil.getIDLanguage(Type, DeviceControlActivity.this));
                        cb_CDD_no1.setText(getResources().getString(R.string.adas_lst));
                        cb_CDD_no2.setText(getResources().getString(R.string.g_sensor_l_l));
                        cb_CDD_no3.setText(getResources().getString(R.string.g_sensor_l_m));
                        cb_CDD_no4.setText(getResources().getString(R.string.g_sensor_l_h));
                        cb_CDD_no5.setText(getResources().getString(R.string.adas_hst));
                        // The default "0" matches no label, so nothing is preselected unless one
                        // of the getters returns a matching string.
                        String Value = "0";
                        if (ADASTime) {
                            Value = adasBASet.getADASTimeType(adasBASet.getAryData().get(Type));
                        } else if (ADASLDWDistance) {
                            Value = adasBASet.getLDWDistanceType(adasBASet.getAryData().get(Type));
                        } else if (ADASDSM) {
                            Value = adasBASet.getDSMDistanceType(adasBASet.getAryData().get(Type));
                        }
                        // Matching is by equality with localized resource strings. The get*Type
                        // methods must return these same strings for a box to be preselected.
                        if (Value.equals(getString(R.string.adas_lst))) {
                            cb_CDD_no1.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_l))) {
                            cb_CDD_no2.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_m))) {
                            cb_CDD_no3.setChecked(true);
                        } else if (Value.equals(getString(R.string.g_sensor_l_h))) {
                            cb_CDD_no4.setChecked(true);
                        } else if (Value.equals(getString(R.string.adas_hst))) {
                            cb_CDD_no5.setChecked(true);
                        }
                    } catch (Exception error) {
                    }

                } else {
                    if (Type.equalsIgnoreCase("RESOLUTION")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_resolution));
                        // Labels are set only when a stored value exists. When the map holds
                        // "null", the boxes keep their layout texts. RESOLUTION, SPEED_UNIT,
                        // G_SENSOR_LEVEL and VIDEO_NORM must be present in the map or this throws.
                        if (Map_Device_Setting.get("RESOLUTION").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("720P");
                                cb_CDD_no2.setText("1080P");
                                String fps_s = Map_Device_Setting.get("RESOLUTION");
                                if (fps_s.equals("1080P")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("720P")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else if (Type.equalsIgnoreCase("SPEED_UNIT")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_unit));
                        if (Map_Device_Setting.get("SPEED_UNIT").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("Km/h");
                                cb_CDD_no2.setText("Mile/h");
                                String fps_s = Map_Device_Setting.get("SPEED_UNIT");
                                if (fps_s.equals("Mile/h")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("Km/h")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                        CDD_title.setText(getResources().getString(R.string.set_wifi_resolution));
                        if (Map_Device_Setting.get("G_SENSOR_LEVEL").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText(getResources().getString(R.string.g_sensor_l_l));
                                cb_CDD_no2.setText(getResources().getString(R.string.g_sensor_l_m));
                                cb_CDD_no3.setText(getResources().getString(R.string.g_sensor_l_h));
                                String fps_s = Map_Device_Setting.get("G_SENSOR_LEVEL");
                                // The stored G-sensor level is the localized display string. A
                                // value saved under another language matches none of the three
                                // boxes and nothing is preselected.
                                if (fps_s.equals(getResources().getString(R.string.g_sensor_l_h))) {
                                    cb_CDD_no3.setChecked(true);
                                } else if (fps_s.equals(getResources().getString(R.string.g_sensor_l_m))) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals(getResources().getString(R.string.g_sensor_l_l))) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    } else {
                        // Reached only for VIDEO_NORM, because the ADAS types take the branch
                        // above. The map holds "PAL" or "NTSC", which is what the save path writes
                        // back.
                        CDD_title.setText(getResources().getString(R.string.set_wifi_video_norm));
                        if (Map_Device_Setting.get("VIDEO_NORM").equalsIgnoreCase("null")) {
                            et_CDD_device_fps.setText("");
                        } else {
                            try {
                                cb_CDD_no1.setText("NTSC");
                                cb_CDD_no2.setText("PAL");
                                String fps_s = Map_Device_Setting.get("VIDEO_NORM");
                                if (fps_s.equals("PAL")) {
                                    cb_CDD_no2.setChecked(true);
                                } else if (fps_s.equals("NTSC")) {
                                    cb_CDD_no1.setChecked(true);
                                }
                            } catch (Exception error) {
                            }
                        }
                    }
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));

                // Copies of the three flags for the anonymous listener below. The originals are
                // reassigned after declaration, so they are not effectively final and cannot be
                // captured directly.
                final boolean Final_ADASTime = ADASTime;
                final boolean Final_ADASLDWDistance = ADASLDWDistance;
                final boolean Final_ADASDSM = ADASDSM;
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ADAS and DSM choices run on the UI thread and only update adasBASet. No
                        // device request is made and no handler message is posted for them. Value
                        // stays "LOWEST" when no1 is checked or nothing is checked; for example,
                        // only no4 checked gives "HIGHER".
                        if (Final_ADASTime || Final_ADASLDWDistance || Final_ADASDSM) {
                            String Value = "LOWEST";
                            if (!cb_CDD_no1.isChecked()) {
                                if (cb_CDD_no2.isChecked()) {
                                    Value = "LOWER";
                                } else if (cb_CDD_no3.isChecked()) {
                                    Value = "MIDDLE";
                                } else if (cb_CDD_no4.isChecked()) {
                                    Value = "HIGHER";
                                } else if (cb_CDD_no5.isChecked()) {
                                    Value = "HIGHEST";
                                }
                            }
                            if (Final_ADASTime) {
                                adasBASet.setADASTimeType(Value, Type);
                            } else if (Final_ADASLDWDistance) {
                                adasBASet.setLDWDistanceType(Value, Type);
                            } else if (Final_ADASDSM) {
                                adasBASet.setDSMDistanceType(Value, Type);
                            }
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message mes = new Message();
                                    String String_Value = "";
                                    int bitrate_s = 0;
                                    // Starts as 93, so every path that does not reach a success
                                    // assignment reports failure. This includes an empty selection
                                    // and an unmatched Type.
                                    mes.what = 93;
                                    if (Type.equalsIgnoreCase("RESOLUTION")) {
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "720P";
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "1080P";
                                        }
                                        // Nothing is sent when neither box is checked, and the 93
                                        // default is posted instead.
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setResolution(deviceManagement.getIp(), 80,String_Value)){
                                                Map_Device_Setting.put("RESOLUTION", String_Value);
                                                lvViewSETDate.get(5)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("SPEED_UNIT")) {
                                        // The device codes are 0 for "Km/h" and 1 for "Mile/h".
                                        // The map and row 9 keep the display text, so the
                                        // preselect above can match it.
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "Km/h";
                                            bitrate_s = 0;
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "Mile/h";
                                            bitrate_s = 1;
                                        }
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80,String.valueOf(bitrate_s),deviceManagement.getAcc(),deviceManagement.getPwd(),"SpeedUnit")){
                                                Map_Device_Setting.put("SPEED_UNIT", String_Value);
                                                lvViewSETDate.get(9)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("G_SENSOR_LEVEL")) {
                                        // device level codes: 3 = low, 2 = medium, 1 = high
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_l);
                                            bitrate_s = 3;
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_m);
                                            bitrate_s = 2;
                                        } else if (cb_CDD_no3.isChecked()) {
                                            String_Value = getResources().getString(R.string.g_sensor_l_h);
                                            bitrate_s = 1;
                                        }
                                        // The device codes are 3, 2 and 1, as noted above. The map
                                        // and row 18 store the localized label, not the code.
                                        if (String_Value != null && !String_Value.equals("")){
                                            if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80,String.valueOf(bitrate_s),deviceManagement.getAcc(),deviceManagement.getPwd(),"GSensorLevel")){
                                                Map_Device_Setting.put("G_SENSOR_LEVEL", String_Value);
                                                lvViewSETDate.get(18)[1] = String_Value;
                                                mes.what = 96;
                                            }
                                        }
                                    } else if (Type.equalsIgnoreCase("VIDEO_NORM")) {
                                        // The device gets "0" or "1", but the map and row 6 store
                                        // "NTSC" or "PAL", matching what the preselect above
                                        // compares against.
                                        if (cb_CDD_no1.isChecked()) {
                                            String_Value = "0";
                                        } else if (cb_CDD_no2.isChecked()) {
                                            String_Value = "1";
                                        }
                                        if (!String_Value.equals("")){
                                            if (WiFiDeviceSetting.setVideoNorm(deviceManagement.getIp(), 80,String_Value)){
                                                Map_Device_Setting.put("VIDEO_NORM", String_Value.equals("1") ? "PAL" : "NTSC");
                                                lvViewSETDate.get(6)[1] = String_Value.equals("1") ? "PAL" : "NTSC";
                                                mes.what = 96;
                                            }
                                        }
                                    }
                                    Handler_server.sendMessage(mes);
                                }
                            }).start();
                        }
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("GPS_OSD") ||
                    Type.equalsIgnoreCase("OSD") ||
                    Type.equalsIgnoreCase("G_SENSOR_OSD") ||
                    Type.equalsIgnoreCase("RECORD_ENABLE")) {
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                // Reuses the audio checkbox panel and relabels it for the chosen Type. Only a
                // stored "Y", in any case, starts the box checked.
                ll_CDD_device_audio.setVisibility(View.VISIBLE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                if (Type.equalsIgnoreCase("GPS_OSD")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_gps_osd));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_gps_osd));
                    if (Map_Device_Setting.get("GPS_OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else if (Type.equalsIgnoreCase("G_SENSOR_OSD")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_sensor_e));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_sensor_e));
                    if (Map_Device_Setting.get("G_SENSOR_OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else if (Type.equalsIgnoreCase("RECORD_ENABLE")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_record));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_record));
                    if (Map_Device_Setting.get("RECORD_ENABLE").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_osd));
                    cb_CDD_device_audio.setText(getResources().getString(R.string.set_wifi_osd));
                    if (Map_Device_Setting.get("OSD").equalsIgnoreCase("Y")) {
                        cb_CDD_device_audio.setChecked(true);
                    } else {
                        cb_CDD_device_audio.setChecked(false);
                    }
                }
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map is updated before the device call and is not rolled back if the
                        // call fails and 93 is posted.
                        if (Type.equalsIgnoreCase("GPS_OSD")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("GPS_OSD", "Y");
                            } else {
                                Map_Device_Setting.put("GPS_OSD", "N");
                            }
                        } else if (Type.equalsIgnoreCase("G_SENSOR_OSD")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("G_SENSOR_OSD", "Y");
                            } else {
                                Map_Device_Setting.put("G_SENSOR_OSD", "N");
                            }
                        } else if (Type.equalsIgnoreCase("RECORD_ENABLE")) {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("RECORD_ENABLE", "Y");
                            } else {
                                Map_Device_Setting.put("RECORD_ENABLE", "N");
                            }
                        } else {
                            if (cb_CDD_device_audio.isChecked()) {
                                Map_Device_Setting.put("OSD", "Y");
                            } else {
                                Map_Device_Setting.put("OSD", "N");
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int Enable = 0;
                                // The key is chosen by the same Type chain as the setter and the
                                // row below. The map was set to exactly "Y" or "N" just before, so
                                // the case-sensitive equals is enough.
                                if ((Type.equalsIgnoreCase("GPS_OSD") ? Map_Device_Setting.get("GPS_OSD") : Type.equalsIgnoreCase("G_SENSOR_OSD") ? Map_Device_Setting.get("G_SENSOR_OSD") : Type.equalsIgnoreCase("RECORD_ENABLE") ? Map_Device_Setting.get("RECORD_ENABLE") : Map_Device_Setting.get("OSD")).equals("Y")) {
                                    Enable = 1;
                                }
                                // GPS_OSD and OSD use dedicated setters. G_SENSOR_OSD and
                                // RECORD_ENABLE go through setWiFiSetting with the "GSensorEnable"
                                // and "RecordEnableCh3" names and need the stored credentials.
                                if ((Type.equalsIgnoreCase("GPS_OSD") ? WiFiDeviceSetting.setGPS_OSD(deviceManagement.getIp(), Enable, 80) : Type.equalsIgnoreCase("G_SENSOR_OSD") ? WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, String.valueOf(Enable), deviceManagement.getAcc(), deviceManagement.getPwd(), "GSensorEnable") : (Type.equalsIgnoreCase("RECORD_ENABLE") ? WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, String.valueOf(Enable), deviceManagement.getAcc(), deviceManagement.getPwd(), "RecordEnableCh3") : WiFiDeviceSetting.setOSD(deviceManagement.getIp(), Enable, 80)))) {
                                    // Display rows: GPS_OSD is 7, G_SENSOR_OSD is 17,
                                    // RECORD_ENABLE is 16 and OSD is 8. The row is changed only on
                                    // success.
                                    String[] osdValue = Type.equalsIgnoreCase("GPS_OSD") ? lvViewSETDate.get(7) : Type.equalsIgnoreCase("G_SENSOR_OSD") ? lvViewSETDate.get(17) : Type.equalsIgnoreCase("RECORD_ENABLE") ? lvViewSETDate.get(16) : lvViewSETDate.get(8);
                                    osdValue[1] = (Enable == 1) ? getResources().getString(R.string.set_wifi_open) : getResources().getString(R.string.set_wifi_close);
                                    Message mes = new Message();
                                    mes.what = 94;
                                    Handler_server.sendMessage(mes);
                                } else {
                                    Message mes = new Message();
                                    mes.what = 93;
                                    Handler_server.sendMessage(mes);
                                }
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("BRIGHTNESS_CH1") ||
                    Type.equalsIgnoreCase("BRIGHTNESS_CH2") ||
                    Type.equalsIgnoreCase("BRIGHTNESS_CH3")) {
                // Channels are numbered from 0 on the device: CH1 sends "0", CH2 sends "1" and CH3
                // sends "2". Their display rows are 11, 12 and 13.
                final String sChannel;
                final int Visibility_ID;
                if (Type.equalsIgnoreCase("BRIGHTNESS_CH1")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch1_brightness));
                    sChannel = "0";
                    Visibility_ID = 11;
                } else if (Type.equalsIgnoreCase("BRIGHTNESS_CH2")) {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch2_brightness));
                    sChannel = "1";
                    Visibility_ID = 12;
                } else {
                    CDD_title.setText(getResources().getString(R.string.set_wifi_ch3_brightness));
                    sChannel = "2";
                    Visibility_ID = 13;
                }
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                tv_CDD_device_fps.setText("1~100");
                // Range 1 to 100, added before the preset setText as in the FPS panel. The map
                // must hold the Type key or the next line throws.
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,100,1));
                if (Map_Device_Setting.get(Type).equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get(Type));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    String fps_s = et_CDD_device_fps.getText().toString();
                                    int fps_ss = Integer.valueOf(fps_s);
                                    if (fps_ss > 0 && fps_ss <= 100) {
                                        // The channel is folded into the setting name. For
                                        // example, CH2 produces "no=1&brightness".
                                        String Cmd = "no=" + sChannel + "&brightness";
                                        if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, et_CDD_device_fps.getText().toString(), deviceManagement.getAcc(), deviceManagement.getPwd(), Cmd)) {
                                            // The raw text is stored and shown, while the parsed
                                            // value only gates the 1 to 100 range.
                                            Map_Device_Setting.put(Type, et_CDD_device_fps.getText().toString());
                                            lvViewSETDate.get(Visibility_ID)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }
                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (Exception error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } else if (Type.equalsIgnoreCase("ACC_OFF_TIME")) {
                CDD_title.setText(getResources().getString(R.string.set_wifi_acc_off_time));
                ll_CDD_device_name.setVisibility(View.GONE);
                ll_CDD_device_ip.setVisibility(View.GONE);
                ll_CDD_device_ch.setVisibility(View.GONE);
                ll_CDD_device_acc.setVisibility(View.GONE);
                ll_CDD_device_pwd.setVisibility(View.GONE);
                ll_CDD_device_msg.setVisibility(View.GONE);
                ll_CDD_device_uid.setVisibility(View.GONE);
                ll_CDD_device_audio.setVisibility(View.GONE);
                ll_CDD_device_timing.setVisibility(View.GONE);
                ll_CDD_device_format.setVisibility(View.GONE);
                ll_CDD_device_default.setVisibility(View.GONE);
                ll_CDD_device_acc_pwd.setVisibility(View.GONE);
                ll_CDD_wifi_setting.setVisibility(View.GONE);
                ll_CDD_device_fps.setVisibility(View.VISIBLE);
                // The label and watcher use 0 to 86400. The confirm step applies its own bounds
                // below.
                tv_CDD_device_fps.setText("0~86400");
                et_CDD_device_fps.addTextChangedListener(new LightnessTextWatcher(et_CDD_device_fps,86400,0));
                if (Map_Device_Setting.get(Type).equalsIgnoreCase("null")) {
                    et_CDD_device_fps.setText("");
                } else {
                    et_CDD_device_fps.setText(Map_Device_Setting.get(Type));
                }
                CDD_btn_confirm.setText(getResources().getString(R.string.tab_text_s));
                CDD_btn_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message mes = new Message();
                                try {
                                    String fps_s = et_CDD_device_fps.getText().toString();
                                    int fps_ss = Integer.valueOf(fps_s);
                                    // The worker accepts 1 to 86400 only, so an entered 0 reports
                                    // 93. Success updates the map and row 10 with the raw text.
                                    if (fps_ss > 0 && fps_ss <= 86400) {
                                        if (WiFiDeviceSetting.setWiFiSetting(deviceManagement.getIp(), 80, et_CDD_device_fps.getText().toString(), deviceManagement.getAcc(), deviceManagement.getPwd(), "PowerOffTime")) {
                                            Map_Device_Setting.put(Type, et_CDD_device_fps.getText().toString());
                                            lvViewSETDate.get(10)[1] = et_CDD_device_fps.getText().toString();
                                            mes.what = 96;
                                        } else {
                                            mes.what = 93;
                                        }
                                    } else {
                                        mes.what = 93;
                                    }
                                } catch (Exception error) {
                                    mes.what = 93;
                                }
                                Handler_server.sendMessage(mes);
                            }
                        }).start();
                        cc_title_bg.removeView(view_changeData);
                        closeKey();
                    }
                });
            } // End  Dialog  Type
            // All four background buttons and the close button dismiss the overlay without sending
            // anything. closeKey always follows each removal.
            CDD_btn_bg1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_bg4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });
            CDD_btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG02", "btn_close.setOnClickListener");
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                }
            });

            view_changeData.bringToFront();
            // Added last, so the overlay draws above the existing children of cc_title_bg.
            cc_title_bg.addView(view_changeData);
        }
    }

    public MyVideoView getCurrVideoView() {
        return currVideoView;
    }

    public void setShootEnabled(boolean enable) {
        int index=-1;
        // Only the first button of type 1 is affected. The three view arrays share indexes with
        // controlBtnType.
        for(int i=0; i<controlBtnType.length;i++)
        {
            // button type 1 is the shoot button
            if(controlBtnType[i]== 1){
                index=i;
                break;
            }
        }
        if(index == -1){
            return;
        }

        iv_cl_control[index].setEnabled(enable);
        ib_cl_control[index].setEnabled(enable);
        tv_cl_control[index].setEnabled(enable);
    }
    public class getMicAudio extends Thread
    {
        final int sampleRate = 8000;
        volatile boolean isRuning = false;
        final int Audio_Format_channelConfig = AudioFormat.CHANNEL_IN_MONO;//单声道
        final int Audio_Format_bitSize = AudioFormat.ENCODING_PCM_16BIT;
        /**
         * This is 320 samples per read. At 8000 Hz mono that is 320 / 8000 = 40 ms of audio per
         * frame.
         */
        int radSize = 320;
        G711UCodec g711u;
        int recordBufSize = 0;
        int callCh = 0;

        public getMicAudio(int callCh){
            super();
            this.callCh = callCh;
        }
        public void setIsRuning(boolean isRuning) {
            this.isRuning = isRuning;
        }
        @Override
        public void run() {
            try
            {
                // The recorder lives on the activity, not the thread, so a recorder left by an
                // earlier call is stopped and released first. Only one holds the mic at a time.
                if(DeviceControlActivity.this.audioRecord != null)
                {
                    DeviceControlActivity.this.audioRecord.stop();
                    DeviceControlActivity.this.audioRecord.release();
                    DeviceControlActivity.this.audioRecord = null;
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                recordBufSize = AudioRecord.getMinBufferSize(sampleRate,
                        Audio_Format_channelConfig, Audio_Format_bitSize);
                DeviceControlActivity.this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        Audio_Format_channelConfig, Audio_Format_bitSize, recordBufSize);
                DeviceControlActivity.this.audioRecord.startRecording();
                // This is set only after recording has started. A setIsRuning(false) made before
                // this point is overwritten.
                isRuning = true;
                short[] buffer = new short[radSize];

                // isOpenVoice is a Boolean, so it must be set before the thread starts. A null
                // value throws on unboxing, and the outer catch ends the thread.
                if(DeviceControlActivity.this.m_videoThread_P2P != null &&  !DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.isOpenVoice)
                {
                    DeviceControlActivity.this.m_videoThread_P2P.reSetCall(callCh);
                }
                // The loop ends when setIsRuning(false) is called, a relay starts, the video
                // thread is cleared or voice is turned off. Each check is repeated on every 40 ms
                // frame.
                while (isRuning && !DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.m_videoThread_P2P != null && DeviceControlActivity.this.isOpenVoice)
                {
                    int bufferReadResult = DeviceControlActivity.this.audioRecord.read(buffer, 0, buffer.length);
                    if (bufferReadResult < 0) {
                        break;
                    }

                    if (AudioRecord.ERROR_INVALID_OPERATION != bufferReadResult)
                    {
                        try
                        {
                            if(g711u == null)
                            {
                                g711u = new G711UCodec();
                            }
                            // G.711 µ-law gives one byte per 16-bit sample, so 320 samples read
                            // become 320 bytes.
                            byte g711uBuffer[] = new byte[bufferReadResult];
                            g711u.encode(buffer,bufferReadResult,g711uBuffer,0);

                            // This is checked again after the blocking read, so a frame captured
                            // just as a relay starts or voice closes is not sent.
                            if(!DeviceControlActivity.this.isRunRelay && DeviceControlActivity.this.isOpenVoice)
                            {
                                DeviceControlActivity.this.m_videoThread_P2P.sendCallData(g711uBuffer, false);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // This runs after a normal exit and after any exception, so the mic is always released
            // when the thread ends.
            if(DeviceControlActivity.this.audioRecord != null)
            {
                try {
                    DeviceControlActivity.this.audioRecord.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DeviceControlActivity.this.audioRecord.release();
                DeviceControlActivity.this.audioRecord = null;
            }

            if(g711u != null)
            {
                g711u = null;
            }
        }

        String TdeviceId = "";
        String TserverIP = "";
        int TserverPort = 0 ;
        String TserverAccount = "";
        String TserverPassword = "";

    }
    public void setIsOpenPush(boolean openPush)
    {
        mbaSETConnect.setArrayData(DeviceControlActivity.this.lvViewSETConnectDate);
        mbaSETConnect.notifyDataSetChanged();
    }


    private String[] getIO_BtnName(){
        // These are the defaults, used when no stored list exists or no entry matches the device.
        String[] ioName = { getResources().getString(R.string.cl_bt_1),
                getResources().getString(R.string.cl_bt_2),
                getResources().getString(R.string.cl_bt_3),
                getResources().getString(R.string.cl_bt_4) };

        ArrayList<HashMap<String, String>> jsonArray = new ArrayList<>();
        String data = "";

        if(bGuest_Login){
            data = AccountManagementUtil.getGuestIONameList(DeviceControlActivity.this);
        }
        else{
            data = AccountManagementUtil.getAccountIONameList(DeviceControlActivity.this, Home_Fragment.user_account);
        }

        if (data != null && !data.equals("")) {
            try {
                JSONArray jarr = new JSONArray(data);
                HashMap<String, String> ioNameMap = new HashMap<>();
                for (int j = 0; j < jarr.length(); j++) {
                    // Each element is parsed from its string form, so it may be an object or a
                    // string holding JSON.
                    JSONObject content =  new JSONObject(jarr.getString(j));

                    if (content != JSONObject.NULL) {
                        ioNameMap = AccountManagementUtil.toMap(content);
                        jsonArray.add(ioNameMap);
                    }
                }

                if(jsonArray.size()>0){
                    for(int i=0;i<jsonArray.size();i++) {
                        HashMap<String, String> m = jsonArray.get(i);
                        // The first entry for this device's serial replaces all four names. A
                        // missing IO_NAME_n leaves null in that slot. An entry without SERIAL_NO
                        // throws, and the default names are kept.
                        if(m.get("SERIAL_NO").equals(deviceManagement.getSerial_NO())){
                            for(int k=0;k<4;k++) {
                                int index = k+1;
                                ioName[k] =  m.get("IO_NAME_" + index);
                            }
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ioName;
    }

    private ArrayList<String> initDIRDataList(String dirItem) {
        ArrayList<String> dataList = new ArrayList<>();
        try {
            dataList.clear();
            java.io.File f = new File(dirItem);
            if (!f.exists())
                f.mkdirs();

            // Files inside a missing directory: it is created first, so a new directory gives an
            // empty list. Only plain files are listed, by name. If listing fails, the catch
            // returns what was collected so far.
            if (f.exists() && f.length() > 0) {
                Log.d("TAG", "initDIRDataList");
            }

            File[] files = f.listFiles();
            for (java.io.File item : files) {
                if (item.isFile()) {
                    dataList.add(item.getName());
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
        return dataList;
    }
    private void cropFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 110);
    }
    private void cropFromTake() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 2 marks the camera permission request. Without it the camera is
                    // not opened.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            2);
                } else {
                    openCamera();
                }
            } else {
                openCamera();
            }
        }
        catch (Exception e){
            Log.d("TAG","");
        }
    }

    private void openCamera() {
        try {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            // imageURI must be set before this call, since the camera writes the photo there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
            startActivityForResult(intent, 111);
        } catch (Exception e) {

        }
    }

    private void clipPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the crop app gets read and write access to the URI through these flags.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

        // A 9:16 ratio matches the 1080 x 1920 output, since 1080 / 1920 = 9 / 16.
        intent.putExtra("aspectX",9);
        intent.putExtra("aspectY",16);

        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 1920);

        intent.putExtra("scale", true);

        String faceFilePath = createFaceFile();

        // The file is named by the current time in milliseconds. mOutputFile is overwritten on
        // each call and points at the latest crop target.
        mOutputFile = new File(faceFilePath, System.currentTimeMillis()+ ".jpg");

        Uri outputUri = Uri.fromFile(mOutputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);


        startActivityForResult(intent, 112);
    }
    private String createFaceFile(){
        String fileDIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/media/"
                + getPackageName() + "/FaceFile";

        File file = new File(fileDIR);
        if (!file.exists())
            file.mkdirs();

        return fileDIR;
    }
    private void deleteFaceFile(String delPath){
        try {
            File delFile = new File(delPath);
            // Children are removed first because File.delete fails on a non-empty directory.
            // Errors are ignored.
            if (delFile.isDirectory()) {

                File[] files = delFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFaceFile(files[i].getAbsolutePath());
                }
                delFile.delete();
            } else if (delFile.exists()) {
                delFile.delete();
            }
        }
        catch(Exception e){
        }
    }
    private void showFaceImage(Bitmap photoBmp){
        // A null bitmap saves no file, but the dialog is still created or updated with it.
        if (photoBmp != null) {

            Bitmap compositeBmp = AISetting.getCompositeBitmap(photoBmp);

            String faceFilePath = createFaceFile();
            mOutputFile = new File(faceFilePath, System.currentTimeMillis() + ".jpg");

            AISetting.saveBitmap(compositeBmp, mOutputFile);


        }

        if(view_faceUploadImage == null){
            CreateDialogFaceUploadImage(photoBmp);
        }
        else {
            try {
                ImageView iv_face = (ImageView) view_faceUploadImage.findViewById(R.id.iv_face);
                iv_face.setImageBitmap(photoBmp);
            }
            catch (Exception e){

            }
        }


        // The image is kept and saved even below 500 px on either side. The user only gets a
        // warning.
        if(photoBmp!= null && (photoBmp.getWidth() < 500 ||photoBmp.getHeight() < 500) )
        {
            new AlertDialog.Builder(DeviceControlActivity.this).setCancelable(false).setTitle(getResources().getString(R.string.Msg))
                    .setMessage(getResources().getString(R.string.upload_face_image_small))
                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
        }
    }
    private void uploadADADData(){
        isDSM_CalibrationView = false;

        String data = adasBASet.getSData();

        // The upload runs on its own thread and reports back through handlerADAS.
        ADASUpload adasUpload = new ADASUpload(data,DeviceControlActivity.this,handlerADAS,
                deviceManagement.getIp(),deviceManagement.getAcc(),deviceManagement.getPwd());
        adasUpload.start();

    }

    /**
     * Each item is expected as "key=value". Items without exactly one '=' are skipped, including
     * values that contain '='. Values are merged into adasData and overwrite earlier keys, but
     * only this call's keys are shown.
     */
    private void setADASData(ArrayList<String> array){
        ArrayList<String> keyArr = new ArrayList<>(array);
        ArrayList<String> newKeyArr = new ArrayList<>();

        for(String str : keyArr){
            String[] sArr = str.split("=");

            if(sArr!=null && sArr.length==2){
                adasData.put(sArr[0],sArr[1]);
                newKeyArr.add(sArr[0]);
            }
        }

        toADASView(newKeyArr);
    }
    void toADASView(ArrayList<String> keys){

        llCalibration.setVisibility(View.VISIBLE);
        tv_Control_name.setText(getResources().getString(R.string.set_wifi_adas));
        // Type 2 marks the ADAS list. toControlSetView checks it to decide on restoring scroll.
        listViewType = 2;
        lvViewSET.setAdapter(adasBASet);
        lvViewSET.setDividerHeight(5);
        adasBASet.setArrayData(adasData,keys);
        adasBASet.notifyDataSetChanged();
        btn_SETSave.setVisibility(View.VISIBLE);
    }
    void toControlSetView(){
        // This is read before listViewType is reset, so the saved scroll position is restored only
        // when leaving the ADAS list.
        boolean isRead = listViewType==2;
        setControlBarEnabled(true);
        dsmCalibrationView.setVisibility(View.GONE);
        adasCalibrationView.setVisibility(View.GONE);
        llCalibration.setVisibility(View.GONE);
        tv_Control_name.setText(getResources().getString(R.string.control_set));
        btn_SETSave.setVisibility(View.GONE);
        listViewType =0;
        isGMS_Device_Setting = false;
        lvViewSET.setAdapter(mbaSET);
        lvViewSET.setDividerHeight(0);
        mbaSET.notifyDataSetChanged();
        if(isRead){
            lvViewSET.setSelectionFromTop(scrollPos, scrollTop);
        }
    }

    void showToast(String msg){
        Toast.makeText(DeviceControlActivity.this,msg,Toast.LENGTH_SHORT).show();
    }
}
