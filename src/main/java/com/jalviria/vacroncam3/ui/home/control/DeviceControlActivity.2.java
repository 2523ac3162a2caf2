package com.jalviria.vacroncam3.ui.home.control;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.adas.ADASBaseAdapter;
import com.jalviria.vacroncam3.tool.adas.ADAS_CalibrationView;
import com.jalviria.vacroncam3.tool.adas.DSM_CalibrationView;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Control screen for one device: a grid of up to 16 video views plus panels for PTZ, door, I/O,
 * settings, sharing, firmware update and ADAS/DSM calibration.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    //region【 宣告：Date 】
    int deviceType = 0;
    /**
     * Channel count of the device. DSM calibration uses deviceAllCh - 1 as the last zero-based
     * channel index.
     */
    int deviceAllCh;
    Uri imageURI = null;
    private boolean bGuest_Login = false;
    // ==== ==== 宣告：Device 共用 Date ==== ====
    public static boolean isT06 = false;
    public static boolean isT06b = false;

    ListView lvViewIO;
    HashMap<String, String> Map_Device_Setting;
    ListView lvViewSET;//設定VIEW
    ArrayList<String[]> lvViewSETConnectDate;
    ADASBaseAdapter adasBASet;
    /**
     * True while the DSM calibration view is shown, false while the ADAS one is shown.
     */
    boolean isDSM_CalibrationView;
    //endregion

    //region【 宣告：View/Layout 】
    // ==== ==== 宣告：View/Layout ==== ====
    ConstraintLayout cc_title_bg;
    ImageButton ib_back;
    TextView tv_title;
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
    ImageButton ib_audio, ib_left, ib_voice, ib_right, ib_full;
    LinearLayout ll_video_bar_full;
    ImageButton ib_audio_full, ib_left_full, ib_voice_full, ib_right_full, ib_full_close;
    // ==== ==== 宣告：VIEW ==== ====
    ScrollView sv_control;
    ConstraintLayout cl_options;
    EditText et_o_name;
    Button btn_save, btn_del, btn_close;
    //載入圖像
    ProgressBar loading_control;
    ProgressBar loading_setting;
    TextView tv_windowsCH;
    //整合
    LinearLayout[] ll_control;
    ConstraintLayout[] cl_control;
    ImageView[] iv_cl_control;
    TextView[] tv_cl_control;
    ImageButton[] ib_cl_control;

    //// ==== ==== PTZ ==== ==== ////
    //PTZ整合
    ScrollView sv_control_ptz;
    PTZControlView ptzControlView;
    ConstraintLayout cl_ptz;
    ImageButton ib_back_ptz;

    //DOOR整合
    ScrollView sv_control_door;
    DoorControlView doorControlView;
    TextView tv_Control_name;

    //IO整合
    LinearLayout ll_control_io;
    IOControlView ioControlView;

    //SET整合
    LinearLayout llSET;
    Button btn_SETSave;
    //分享
    TextView tv_share_device;
    //裝置分享相關
    ConstraintLayout cl01_options;
    TextView tv_o_linkname;
    Button btn_share_copy;
    Button btn_share_close;

    //韌體升級
    RelativeLayout rl_control_Update;//父容器
    EditText et_file_name;
    Button btn_update;

    //ADAS/DSM校正
    LinearLayout llCalibration;
    Button btn_adas_calibration, btn_dsm_calibration;
    ADAS_CalibrationView adasCalibrationView;
    DSM_CalibrationView dsmCalibrationView;

    //endregion

    //region 【 Class：Callback Listener 】
    private View.OnClickListener btn_updateFWListener;
    private View.OnClickListener btn_shareCopyListener;
    private View.OnClickListener btn_shareCloseListener;
    private View.OnClickListener tv_shareDeviceListener;
    private View.OnClickListener b_SETSaveListener;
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
}
