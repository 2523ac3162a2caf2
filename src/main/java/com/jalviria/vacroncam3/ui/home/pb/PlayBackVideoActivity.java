/*
 * Plays back one recorded segment of a camera device and downloads a slice of it, choosing by
 * device flags among a P2P stream worker, a Wi-Fi/simple-connect worker, a GMS network worker and
 * a GMS SD-card worker. The intent supplies the device, the list of segments and the chosen index.
 * runPlayThread starts the matching worker, and stopVideoThread tears workers down before a new
 * start. Workers report back through Handlers: MsgHandlerP2P and MsgSDCardHandler drive the time
 * label, seek bar and GPS track, while Msg01HandlerDown and Msg01Handler drive the download
 * dialogs. GMS downloads go through a WebView that polls an "ask" URL until the server reports
 * ready, then loads a "get" URL whose file response is saved by an AsyncTask.
 */
package com.jalviria.vacroncam3.ui.home.pb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.connect.ip.GetGMS_PB_Video_SD_Thread;
import com.jalviria.vacroncam3.connect.ip.GetGMS_PB_Video_Thread;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.event.JavaScriptInterfaceBlobDownload;
import com.jalviria.vacroncam3.ui.home.control.MyVideoView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map to onMapReady, which
 * is the only place gmap and bGoogleMap_Ready are set.
 */
public class PlayBackVideoActivity extends AppCompatActivity implements OnMapReadyCallback {

    final String TAG = "Log_PBVideo";
    /**
     * Window type passed to every worker constructor; this screen always shows a single view.
     */
    static final int WINDOWS_TYPE1 = 1;
    /**
     * Segments from the "ARRAY_LIST" extra; each map holds at least "START" and "END" as
     * "yyyy-MM-dd+HH:mm[:ss]", plus "ID", or "FN", "DURATION" and "FSIZE" for file segments.
     */
    private ArrayList<HashMap<String, String>> showDataList = new ArrayList<>();
    GridView gv_list;
    ConstraintLayout clVideoView;
    TextView tvTotalTime;
    /**
     * "Y" or "N" string, compared with equals; "Y" sends runPlayThread down the P2P branch.
     */
    String bIsP2P = "N";
    int deviceType;
    /**
     * Channel index kept as a string and parsed with Integer.valueOf wherever used: as the worker
     * channel, as a bit position in the P2P mask, and as a 0-based channel that the GMS URLs turn
     * 1-based.
     */
    String playCH = "0";
    SeekBar seekBar;
    ArrayList<CourseModel> courseModelArrayList;
    CourseGVAdapter adapter;
    /**
     * Index into showDataList of the segment being played; the "POSITION" extra sets it and a grid
     * tap replaces it.
     */
    int selectPosition = -1;
    ImageButton ib_back, ib_play, ib_audio, ib_download, ib_full, ib_audio_full, ib_play_full, ib_close_full;
    LinearLayout ll_video_bar, ll_video_bar_full, ll_data;
    ImageView iv_bg;
    View view;
    String dUID;
    String dAcc;
    String dPwd;
    String dPort;
    TextView tv_title;
    MyVideoView video_view1;
    Display display;
    /**
     * The map of the selected segment, read for its START, END, ID, FN, DURATION and FSIZE keys.
     */
    HashMap<String, String> aryPBDate;
    /**
     * "P" means playing and "S" means stopped or paused; onResume restarts playback only in state
     * "P", and the play buttons toggle between the two.
     */
    private String btnStatus = "P";
    /**
     * True only while the user drags the seek bar, so onProgressChanged rewrites currPlayTime for
     * drags and not for the setProgress calls made by the handlers.
     */
    private boolean isTouchSeekBar = false;
    /**
     * Playback position as "yyyy-MM-dd+HH:mm:ss"; every starter resumes from here and falls back
     * to playBack_StartTime when it is empty.
     */
    private String currPlayTime = "";
    private String TZ = "";
    private String ID = "";
    private String isAudio = "N";
    private String playBack_StartTime = "";
    private String playBack_EndTime = "";
    public GetVideoThread_P2P m_videoThread_P2P;
    private String recordType = "";
    private String playType = "Start";
    /**
     * While true, the next data message is accepted even if its time is not after currPlayTime,
     * which lets a backward seek move the label and bar; the handlers clear it after one accepted
     * message.
     */
    boolean isSetcurrPlayTime = true;
    ProgressDialog progressDialog = null;
    final int iProgressMax = 100;
    public GetVideoThread_WiFi_Simple_Connect m_videoThread_Wifi;
    public GetGMS_PB_Video_Thread m_videoThread_GMS;
    DeviceManagement deviceManagement;
    /**
     * Set by relay message 200 and passed to the P2P workers; stopVideoThread resets it to false
     * at its end, so it must be set after that call.
     */
    boolean isRunRelay = false;
    public Timer m_videoTimer_P2P = null;
    /**
     * Set to true before stopVideoThread when the connection should be closed; for a P2P device
     * with a running P2P worker, a false value makes stopVideoThread keep everything running.
     */
    boolean isDisconnectedP2P = false;
    /**
     * Sixteen view slots handed to every worker; only slot 0 is filled, from playCH in initData.
     */
    int[] mChOfView = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Gates refreshImage: cleared at the start of each teardown so frames still queued from a
     * stopping worker do not repaint the view, and set again when a worker starts.
     */
    boolean isSetBitmap = true;
    /**
     * Sixteen relay slots with matching timers; stopVideoThread stops and clears any slot that
     * holds a worker.
     */
    public GetVideoThread_P2P[] m_videoThread_RealyAry = new GetVideoThread_P2P[16];
    public Timer[] m_videoTimerAry = new Timer[16];
    int selectDownload_H = 0;
    int selectDownload_M = 0;
    /**
     * When true, runPlayThread starts the download variant of the chosen worker instead of
     * playback; each download end path in the handlers clears it.
     */
    boolean isDownload = false;
    boolean isOpenAudio = false;
    boolean isPort = true;
    /**
     * Portrait size of clVideoView, captured at the first window focus and reapplied when the
     * screen returns to portrait.
     */
    int videoViewHeight = 0;
    int videoViewWidth = 0;
    private String download_StartTime = "";
    private String download_EndTime = "";
    private ProgressDialog progdialog = null;
    private DownloadTask downloadTask;
    boolean isInitUI = false;
    String recID = "";
    /**
     * Set by the "IS_FILE_TYPE" extra; file segments use "FN" as record id, get a synthetic
     * timeline built from DURATION, disable seeking and pause through setIsPause instead of
     * stopping the worker.
     */
    boolean isFileType = false;
    int duration = 0;
    int fsize = 0;
    int mScreenWidth, mScreenHeight;
    LinearLayout ll_left_back, ll_right_gps, ll_gps_bar;
    PowerManager mPowerManager = null;
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Extra "PB_LIST", handed only to the Wi-Fi worker created for a time-window download.
     */
    HashMap<String, Object> playBackDataList = new HashMap<String, Object>();
    //------ GPS ------
    MapView map_gps;
    /**
     * When true, the starters pass the SurfaceView of video_view1 to the worker; when false they
     * pass null.
     */
    boolean isHWDecoder = false;
    WebView webview01 = null;
    /**
     * Destination of the current GMS download; Msg01Handler case 11 saves this file to the album
     * when it exists.
     */
    String gms_download_file_path = "";
    /**
     * Device offset from UTC in seconds as a decimal string, empty until getGMS_Device_TimeZone
     * fills it.
     */
    String gms_device_tz = "";
    boolean bGoogleMap_Ready = false;
    private GoogleMap gmap = null;
    /**
     * Last GPS fix and heading; getTrackGPS reads them on the UI thread after a worker thread or
     * the SD handler updates them.
     */
    float gms_gps_lat = 0;
    float gms_gps_lng = 0;
    float vAngle = 0;
    /**
     * Track points drawn as the polyline; intiGPS creates and clears both lists, so getTrackGPS
     * only works after onMapReady has run it.
     */
    ArrayList<LatLng> points = null;
    List<LatLng> path;
    LatLng start;
    LatLng mPos;
    MarkerOptions marker;
    /**
     * Playback time of the last GPS refresh for network GMS playback; load_GPS_Data queries from
     * here, and MsgHandlerP2P reloads GPS once playback runs more than 10 seconds past it.
     */
    String gms_PB_currTime = "";
    /**
     * Extra "IS_SDCard"; for type-8 devices it picks the SD-card worker and the WebView download
     * path with redirect handling.
     */
    boolean isSDCardPB = false;
    GetGMS_PB_Video_SD_Thread getGMSPlayBackThread_SD = null;
    /**
     * Extra "SDCardStreamType", passed to the SD worker; value 1 on a type-8 SD segment selects
     * the hardware decoder.
     */
    int selectStreamType = 0;

    /**
     * True while a GMS web download is in flight; every WebView callback and scheduled retry
     * checks it, and stopDownLoad clears it so pending retries do nothing.
     */
    boolean isDownloaning = false;

    /**
     * Builds the screen, reads the intent through initData, fills the segment grid and chooses the
     * decoder; playback itself starts from onResume, which follows onCreate with btnStatus already
     * "P".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on for the whole screen; the separate wake lock is held only during
        // downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_playback_video);

        Window window = getWindow();
        // 透明狀態欄
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 全透明狀態欄
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 設置狀態欄顏色
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        // 設置系統狀態欄顯示的模式
        View decorView = window.getDecorView();
        // 顯示狀態欄
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Locked to portrait; landscape is entered only when ib_full requests it, and
        // setConfigurationChanged reacts to the change.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Registers this screen in the Util statics; onResume repeats it so it is set again after
        // another screen replaced it.
        Util.CurrentActivityType = "_PB_VIDEO";
        Util.CurrentActivity = PlayBackVideoActivity.this;

        webview01 = findViewById(R.id.webview01);

        map_gps = findViewById(R.id.map_gps);
        // A MapView needs its host lifecycle forwarded by hand; onCreate and onResume are
        // forwarded here, onPause and onDestroy in onDestroy.
        map_gps.onCreate(savedInstanceState);
        map_gps.onResume();//需要onResume生命週期來配合
        map_gps.getMapAsync(this);//地圖準備好後會呼叫 onMapReady
        map_gps.setFocusableInTouchMode(true);

        ll_data = findViewById(R.id.ll_data);
        ll_left_back = findViewById(R.id.ll_left_back);
        ll_right_gps = findViewById(R.id.ll_right_gps);
        ll_gps_bar = findViewById(R.id.ll_gps_bar);

        ib_back = findViewById(R.id.ib_back);
        gv_list = findViewById(R.id.gv_list);

        tv_title = findViewById(R.id.tv_title);
        ib_download = findViewById(R.id.ib_download);

        clVideoView = findViewById(R.id.clVideoView);
        video_view1 = findViewById(R.id.video_view1);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        seekBar = findViewById(R.id.seekBar1);
        ll_video_bar = findViewById(R.id.ll_video_bar);
        ib_play = findViewById(R.id.ib_play);
        ib_audio = findViewById(R.id.ib_audio);
        ib_full = findViewById(R.id.ib_full);
        ib_audio_full = findViewById(R.id.ib_audio_full);
        ib_play_full = findViewById(R.id.ib_play_full);
        ib_close_full = findViewById(R.id.ib_full_full);
        ll_video_bar_full = findViewById(R.id.ll_video_bar_full);

        iv_bg = findViewById(R.id.iv_bg);
        view = findViewById(R.id.view);

        gms_device_tz = "";
        // Must run after the findViewById calls, because it writes to tv_title, seekBar and
        // ll_gps_bar, and before the adapter setup, which uses selectPosition.
        initData();
        setListener();
        video_view1.resetViewLayout();

        // The grid rows are built from showDataList, and the adapter highlights selectPosition as
        // read from the intent.
        courseModelArrayList = new ArrayList<>();
        adapter = new CourseGVAdapter(PlayBackVideoActivity.this, courseModelArrayList);
        adapter.isShowLight(true);
        adapter.setClickItemIndex(selectPosition);
        gv_list.setAdapter(adapter);
        setListDate_DKP2P(showDataList);
        gv_list.setSelection(selectPosition);
        // File segments have no seekable timeline here, so the bar only reports progress.
        if (isFileType) {
            seekBar.setEnabled(false);
        }

        // Created once and acquired only around downloads; the download end paths and onDestroy
        // release it when held.
        mPowerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        /* Create a bright wake lock */
        mWakeLock = mPowerManager
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "BackLight");

        // Simple-connect devices always decode in hardware; type-8 SD segments do so only for
        // stream type 1; every other case uses the software path with no SurfaceView.
        if (deviceManagement.getIsSimple_Connect()) {
            isHWDecoder = true;
        } else if (isSDCardPB) {
            if (Integer.valueOf(deviceManagement.getType()) == 8 && selectStreamType == 1) {
                isHWDecoder = true;
            } else {
                isHWDecoder = false;
            }
        } else {
            isHWDecoder = false;
        }
    }


    /**
     * Stores the map, limits zoom out to level 8, centers the camera on a fixed start point and
     * marks the map ready so getTrackGPS may draw.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        gmap.setMinZoomPreference(8);
        //這邊設定了 GoogleMap 所預設的初始位置
        LatLng taiwan = new LatLng(23.752499, 120.633617);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(taiwan));
        // Set before intiGPS so that fixes arriving afterwards are drawn; getTrackGPS skips
        // drawing while this is false.
        bGoogleMap_Ready = true;

        intiGPS();

        Log.i("TAG03", "onMapReady()");
    }

    /**
     * On the first focus the layout has real sizes, so the video area is measured and sized to the
     * container; later focus changes do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // isInitUI makes this run once, so videoViewWidth and videoViewHeight keep the portrait
        // size that setConfigurationChanged restores.
        if (hasFocus && !isInitUI) {
            videoViewWidth = clVideoView.getWidth();
            videoViewHeight = clVideoView.getHeight();
            video_view1.setViewLayoutParams(videoViewWidth, videoViewHeight, isHWDecoder);
            video_view1.isVisibility(View.VISIBLE);
            mScreenWidth = getWidth(display);
            mScreenHeight = getHeight(display);

            isInitUI = true;
        }
    }

    /**
     * Re-registers the screen and restarts playback when it was playing; onStop stopped the
     * workers, so this is what resumes video after returning to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Util.CurrentActivityType = "_PB_VIDEO";
        Util.CurrentActivity = PlayBackVideoActivity.this;

        if (btnStatus.equals("P"))
            runPlayThread();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag forces stopVideoThread to close P2P connections too, so nothing streams while
        // the screen is hidden.
        isDisconnectedP2P = true;
        stopVideoThread(false);
    }

    //----- onConfigurationChanged start -----
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged");

        setConfigurationChanged();
    }

    /**
     * Landscape hides the list, title, buttons and portrait bar, shows the full-screen bar and
     * sets the fullscreen flag; portrait reverses all of it.
     */
    private void setConfigurationChanged() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //切換全螢幕
            ll_video_bar_full.setVisibility(View.VISIBLE);
            ll_data.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
            ib_download.setVisibility(View.GONE);
            iv_bg.setVisibility(View.GONE);
            ib_back.setVisibility(View.GONE);
            ll_video_bar.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = false;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //顯示直立視窗
            ll_video_bar_full.setVisibility(View.GONE);
            ll_data.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.VISIBLE);
            ib_download.setVisibility(View.VISIBLE);
            iv_bg.setVisibility(View.VISIBLE);
            ib_back.setVisibility(View.VISIBLE);
            ll_video_bar.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = true;
        }

        // Resizes on the UI thread: portrait restores the size captured at first focus, landscape
        // uses the screen size measured in portrait with width and height swapped, so a 1080 by
        // 2340 portrait screen gives a 2340 wide, 1080 high box.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clVideoView.invalidate();
                if (isPort) {
                    clVideoView.getLayoutParams().width = videoViewWidth;
                    clVideoView.getLayoutParams().height = videoViewHeight;
                    video_view1.setViewLayoutParams(videoViewWidth, videoViewHeight, isHWDecoder);
                    Log.d(TAG, "LANDSCAPE videoViewWidth = " + videoViewWidth + "  videoViewHeight =" + videoViewHeight);
                    Log.d(TAG, "PORTRAIT video_view1_Width = " + video_view1.getIvWindow().getLayoutParams().width + "  video_view1_Height =" + video_view1.getIvWindow().getLayoutParams().height);
                } else {
                    clVideoView.getLayoutParams().width = mScreenHeight;
                    clVideoView.getLayoutParams().height = mScreenWidth;
                    video_view1.setViewLayoutParams(mScreenHeight, mScreenWidth, isHWDecoder);
                    Log.d(TAG, "PORTRAIT mScreenHeight = " + mScreenHeight + "  mScreenWidth =" + mScreenWidth);
                    Log.d(TAG, "PORTRAIT video_view1_Width = " + video_view1.getIvWindow().getLayoutParams().width + "  video_view1_Height =" + video_view1.getIvWindow().getLayoutParams().height);
                }
            }
        });
        Log.d(TAG, "isPort =" + isPort);

    }

    /**
     * Reads the default display width at call time, so the result depends on the orientation at
     * that moment; initData and the first focus both read it in portrait.
     */
    private int getWidth(Display display) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        return screenWidth;
    }

    private int getHeight(Display display) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int screenHeight = wm.getDefaultDisplay().getHeight();
        return screenHeight;
    }

    //----- onConfigurationChanged end -----


    private void initData() {
        // Reads every intent extra into fields, shows the device name, picks the segment at
        // POSITION and normalizes its times; it runs from onCreate before any worker starts.
        deviceManagement = (DeviceManagement) getIntent().getSerializableExtra("DeviceManagement");//呼叫上一頁的DeviceManagement
        // A placeholder device with type "-1" stands in when the extra is missing, so the type
        // parse and the getters below still work.
        if (deviceManagement == null) {// 若沒有帶DeviceManagement, 為防止程式因找不到物件而crash
            deviceManagement = new DeviceManagement("-1", "", "", "", "-1", "", "N", "N");
        }

        selectPosition = getIntent().getIntExtra("POSITION", 0);
        // Required: the list is indexed below with selectPosition without a null check.
        showDataList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("ARRAY_LIST");

        // Each optional extra sits in its own try so a failure keeps that field's default value.
        try {
            isFileType = getIntent().getBooleanExtra("IS_FILE_TYPE", false);
        } catch (Exception e) {
        }

        try {
            playBackDataList = (HashMap<String, Object>) getIntent().getSerializableExtra("PB_LIST");
        } catch (Exception e) {
        }

        try {
            selectStreamType = getIntent().getIntExtra("SDCardStreamType", 0);
            isSDCardPB = getIntent().getBooleanExtra("IS_SDCard", false);
        } catch (Exception e) {
        }

        deviceType = Integer.valueOf(deviceManagement.getType());

        dUID = deviceManagement.getUid();
        dAcc = deviceManagement.getAcc();
        dPwd = deviceManagement.getPwd();
        dPort = deviceManagement.getPort();
        bIsP2P = deviceManagement.getIs_P2P();
        playCH = deviceManagement.getPlayCH();

        tv_title.setText(deviceManagement.getName());

        // The worker reads its channel from slot 0 of this array.
        mChOfView[0] = Integer.valueOf(playCH);

        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.setting_title), PorterDuff.Mode.SRC_IN);
        seekBar.invalidate();  //刷新
        seekBar.setProgress(0);

        // Segment times are "yyyy-MM-dd+HH:mm:ss"; setTotalTime and progressToTime rely on that
        // layout.
        aryPBDate = showDataList.get(selectPosition);
        playBack_StartTime = aryPBDate.get("START");
        playBack_EndTime = aryPBDate.get("END");
        try {
            recID = aryPBDate.get("ID");
        } catch (Exception ex) {
        }

        // File segments replace the record id with the file name and read their length and size; a
        // missing or non-numeric value leaves the defaults of 0.
        if (isFileType) {
            try {
                recID = aryPBDate.get("FN");
                duration = Integer.valueOf(aryPBDate.get("DURATION"));
                fsize = Integer.valueOf(aryPBDate.get("FSIZE"));
            } catch (Exception ex) {
            }
        }

        // Type-8 lists may give times to the minute; a 16-character "yyyy-MM-dd+HH:mm" gets ":00"
        // on the start and ":59" on the end, so "+15:30" as end becomes "+15:30:59" and covers its
        // whole last minute.
        if (Integer.valueOf(deviceManagement.getType()) == 8) {
            ll_gps_bar.setVisibility(View.VISIBLE);

            if (playBack_StartTime.length() == 16) {
                playBack_StartTime += ":00";
            }
            if (playBack_EndTime.length() == 16) {
                playBack_EndTime += ":59";
            }
        }

        setTotalTime(playBack_StartTime, playBack_EndTime);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();

        // Measured here in portrait, and again at first focus; setConfigurationChanged swaps them
        // for landscape.
        mScreenWidth = getWidth(display);
        mScreenHeight = getHeight(display);
    }

    /**
     * Wires every control; the full-screen play and audio buttons share the listeners of their
     * portrait counterparts so both bars stay in step.
     */
    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);


        gv_list.setOnItemClickListener(gv_listItemClickListener);

        ib_play.setOnClickListener(ib_playListener);

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        ib_download.setOnClickListener(ib_downloadListener);

        ib_audio.setOnClickListener(ib_audioListener);

        ib_audio_full.setOnClickListener(ib_audioListener);

        ib_play_full.setOnClickListener(ib_playListener);

        ib_close_full.setOnClickListener(ib_close_fullListener);

        ib_full.setOnClickListener(ib_full_fullListener);

        ll_left_back.setOnClickListener(ll_left_backListener);
        ll_right_gps.setOnClickListener(ll_right_gpsListener);
    }

    /**
     * Shows the segment grid in place of the map and swaps which of the two toggle links is
     * visible.
     */
    private View.OnClickListener ll_left_backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ll_left_back.setVisibility(View.GONE);
            ll_right_gps.setVisibility(View.VISIBLE);

            gv_list.setVisibility(View.VISIBLE);
            map_gps.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the GPS map in place of the segment grid; the map keeps drawing while hidden because
     * getTrackGPS does not check visibility.
     */
    private View.OnClickListener ll_right_gpsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ll_left_back.setVisibility(View.VISIBLE);
            ll_right_gps.setVisibility(View.GONE);

            gv_list.setVisibility(View.GONE);
            map_gps.setVisibility(View.VISIBLE);
        }
    };

    //全螢幕按鈕監聽
    private View.OnClickListener ib_full_fullListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    };

    //關閉全螢幕按鈕監聽
    private View.OnClickListener ib_close_fullListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    };

    /**
     * Leaves the screen: the flag forces a full teardown, and bClose shows the no-video image
     * before finish.
     */
    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isDisconnectedP2P = true;
            stopVideoThread(true);
            finish();
        }
    };

    /**
     * Toggles sound and pushes the new state to whichever workers exist; the SD worker only
     * receives isOpenAudio when it is constructed, so a change reaches it on its next start.
     */
    private View.OnClickListener ib_audioListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isOpenAudio = !isOpenAudio;

            if (isOpenAudio) {
                ib_audio.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_btn_audio_on));
                ib_audio_full.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_audio_on_full));
                // Turning sound on: P2P workers on types 2, 6 and 10 toggle through changeAudio,
                // skipped while a relay is running; the network GMS worker takes the flag
                // directly.
                switch (deviceType) {
                    case 2:
                    case 6:
                    case 10:
                        if (deviceType == 10 || bIsP2P.equals("Y")) {
                            if (!isRunRelay) {
                                if (m_videoThread_P2P != null) {
                                    m_videoThread_P2P.changeAudio();
                                }
                            }
                        }
                        break;
                    case 8://GMS
                        if (m_videoThread_GMS != null) {
                            m_videoThread_GMS.setAudio(isOpenAudio);
                        }
                        break;
                }

                // The Wi-Fi worker is also told for simple-connect devices and types 1, 2, 6 and
                // 10, which are the devices runPlayThread may give a Wi-Fi worker.
                if (deviceManagement.getIsSimple_Connect() || deviceType == 1 || deviceType == 2 || deviceType == 6 || deviceType == 10) {
                    if (m_videoThread_Wifi != null) {
                        m_videoThread_Wifi.setAudio(isOpenAudio);
                    }
                }
            } else {
                ib_audio.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_btn_audio_off));
                ib_audio_full.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_audio_off_full));

                if (deviceManagement.getIsSimple_Connect() || deviceType == 1 || deviceType == 2 || deviceType == 6 || deviceType == 10) {
                    if (m_videoThread_Wifi != null) {
                        m_videoThread_Wifi.setAudio(isOpenAudio);
                    }
                }

                //- GMS -//
                if (m_videoThread_GMS != null) {
                    m_videoThread_GMS.setAudio(isOpenAudio);
                }
            }
        }
    };

    /**
     * File segments download at once as a whole file; time segments first ask for a start minute
     * through showSelectTime.
     */
    private View.OnClickListener ib_downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The download reuses the Wi-Fi worker with its download flag, so any playback worker
            // is stopped first and the play buttons show stopped.
            if (isFileType) {
                isDownload = true;
                isDisconnectedP2P = true;
                stopVideoThread(false);

                progressDialog = new ProgressDialog(PlayBackVideoActivity.this);
                progressDialog.setMax(iProgressMax);
                progressDialog.setCancelable(false);
                progressDialog.setIcon(null);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(getResources().getString(R.string.Download03));
                // Cancel closes the spinner dialog, stops the worker, clears the download flag and
                // aborts any web transfer.
                progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progdialog != null) {
                            progdialog.dismiss();
                            progdialog = null;
                        }
                        stopVideoThread(false);
                        isDownload = false;
                        stopDownLoad();
                    }
                });
                progressDialog.show();
                progressDialog.setProgress(0);
                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                btnStatus = "S";

                // Holds the wake lock so the screen stays on for the transfer; the download end
                // handlers release it.
                playVideo_WiFi(Integer.valueOf(playCH), true);
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }

            } else {
                try {
                    // Takes "HH:mm:ss" from characters 11 to 19 of both times and splits it into
                    // hour and minute.
                    String stmpS = playBack_StartTime.substring(11, 19); //2019-10-27+15:20:00
                    String stmpE = playBack_EndTime.substring(11, 19); //2019-10-27+15:30:00
                    String[] stmpSary = stmpS.split(":");
                    String[] stmpEary = stmpE.split(":");
                    int sH = Integer.valueOf(stmpSary[0]);
                    int eH = Integer.valueOf(stmpEary[0]);
                    int sM = Integer.valueOf(stmpSary[1]);
                    int eM = Integer.valueOf(stmpEary[1]);
                    // The picker keeps the start hour; when the segment crosses an hour, minutes
                    // run to 59, so start 15:50 and end 16:05 give hour 15 and minutes 50 to 59,
                    // while 15:20 to 15:30 gives minutes 20 to 30.
                    if (eH > sH) {
                        eM = 59;
                    }

                    // A parse failure skips the dialog, and the button then does nothing.
                    showSelectTime(sH, sH, sM, eM);
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Dragging maps bar progress to a time; the drag start stops the stream and the drag end
     * restarts it at the chosen time.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Only user drags change the time; the label is set before currPlayTime is recomputed,
            // so it shows the value from the previous callback.
            if (isTouchSeekBar) {
                if (bIsP2P.equals("Y")) {
                    switch (deviceType) {
                        case 2:
                        case 6:
                        case 10:
                            // P2P devices seek only for types 2, 6 and 10, the types runPlayThread
                            // can play over P2P.
                            setTotalTime(currPlayTime, playBack_EndTime);
                            currPlayTime = progressToTime(playBack_StartTime, playBack_EndTime, progress);
                            break;
                    }
                } else if (deviceManagement.getIsSimple_Connect() || Integer.valueOf(deviceManagement.getType()) == 8 || deviceType == 1 || deviceType == 2 || deviceType == 6 || deviceType == 10) {
                    if (!isFileType) {
                        setTotalTime(currPlayTime, playBack_EndTime);
                        currPlayTime = progressToTime(playBack_StartTime, playBack_EndTime, progress);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping here keeps the old stream's data messages from moving the bar while the
            // thumb is held.
            isTouchSeekBar = true;
            isDisconnectedP2P = true;
            stopVideoThread(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            isTouchSeekBar = false;
            // The next data message is accepted whatever its time, so a backward seek still
            // updates the label and bar.
            isSetcurrPlayTime = true;

            if (btnStatus.equals("S")) {
                btnStatus = "P";
                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.home_player_bar_play));
            }
            // A seek from the stopped state also starts playback, since the buttons are switched
            // to "P" and the starters read currPlayTime.
            runPlayThread();

        }
    };

    //播放按鈕監聽
    private View.OnClickListener ib_playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // From "S" it plays and from "P" it pauses; file segments keep their worker and toggle
            // setIsPause, other segments stop the worker and later restart at currPlayTime.
            if (btnStatus.equals("S")) {
                isDisconnectedP2P = false;
                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.home_player_bar_play));
                btnStatus = "P";

                // When no Wi-Fi worker exists, resuming a file segment only changes the buttons
                // and starts nothing.
                if (isFileType) {
                    if (m_videoThread_Wifi != null) {
                        m_videoThread_Wifi.setIsPause(false);
                        Log.i("TAG", "ib_playListener P");
                    }
                } else {
                    runPlayThread();
                }
            } else {// pause
                isDisconnectedP2P = true;
                if (isFileType) {
                    if (m_videoThread_Wifi != null) {
                        m_videoThread_Wifi.setIsPause(true);
                        Log.i("TAG", "ib_playListener S");
                    }
                } else {
                    stopVideoThread(false);
                }

                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                btnStatus = "S";
            }
        }
    };

    /**
     * Switches to the tapped segment: stops playback with the no-video image, moves the highlight,
     * loads the new segment's times and starts it from its beginning.
     */
    private AdapterView.OnItemClickListener gv_listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long ll) {
            // The flag makes the teardown close P2P connections as well, since the new segment
            // needs a new worker.
            isDisconnectedP2P = true;
            stopVideoThread(true);
            currPlayTime = "";

            // Only visible rows exist as children, so they are reset by hand; setClickItemIndex
            // lets the adapter mark rows it builds later.
            for (int index = 0; index < gv_list.getChildCount(); index++) {
                ((PB_ViewHolder) gv_list.getChildAt(index).getTag()).courseVV.setVisibility(View.INVISIBLE);
                ((PB_ViewHolder) gv_list.getChildAt(index).getTag()).courseTV.setTextColor(Color.BLACK);
            }

            PB_ViewHolder cv = (PB_ViewHolder) view.getTag();
            cv.courseVV.setVisibility(View.VISIBLE);
            cv.courseTV.setTextColor(getResources().getColor(R.color.setting_title));
            selectPosition = i;
            // Progress 0 and currPlayTime equal to the segment start make the new worker begin at
            // the first frame.
            adapter.setClickItemIndex(i);
            seekBar.setProgress(0);
            aryPBDate = showDataList.get(selectPosition);
            playBack_StartTime = aryPBDate.get("START");
            playBack_EndTime = aryPBDate.get("END");

            // The same minute-to-second padding as in initData, so type-8 times keep the full
            // "yyyy-MM-dd+HH:mm:ss" layout.
            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                if (playBack_StartTime.length() == 16) {
                    playBack_StartTime += ":00";
                }
                if (playBack_EndTime.length() == 16) {
                    playBack_EndTime += ":59";
                }
            }
            currPlayTime = playBack_StartTime;

            Log.i("TAG", "gv_listItemClickListener 0:" + currPlayTime);

            try {
                recID = aryPBDate.get("ID");
            } catch (Exception ex) {
            }

            if (isFileType) {
                try {
                    recID = aryPBDate.get("FN");
                    duration = Integer.valueOf(aryPBDate.get("DURATION"));
                    fsize = Integer.valueOf(aryPBDate.get("FSIZE"));
                } catch (Exception ex) {
                }
            }

            // File segments get a timeline from a fixed midnight base plus DURATION, so the label
            // shows only minutes and seconds from setTotalTimeMin.
            if (isFileType) {
                playBack_StartTime = "2020-01-01+00:00:00";
                currPlayTime = "2020-01-01+00:00:00";
                playBack_EndTime = Util.dateAddDate4(playBack_StartTime, duration, "yyyy-MM-dd+HH:mm:ss");
                setTotalTimeMin(playBack_StartTime, playBack_EndTime);
            } else {
                setTotalTime(playBack_StartTime, playBack_EndTime);
            }

            if (btnStatus.equals("S")) {
                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_play_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.home_player_bar_play));
                btnStatus = "P";
            }

            runPlayThread();
        }
    };

    /**
     * Adjusts a chosen download start against the segment bounds: the first segment clamps to its
     * own start, other segments check the previous segment's START and END before falling back to
     * playBack_StartTime.
     */
    String getDownloadTimeS(String stime) {
        try {
            // When Util.compare(playBack_StartTime, stime) holds for the first segment, the start
            // becomes the segment start; any failure returns the input unchanged.
            if (selectPosition == 0) {
                if (Util.compare(playBack_StartTime, stime)) {
                    stime = playBack_StartTime;
                }
            } else if (!Util.compare(stime, playBack_StartTime)) {
                // The previous segment exists because selectPosition is above 0 in this branch.
                HashMap<String, String> showData = showDataList.get(selectPosition - 1);
                String stmpS = showData.get("START");
                String stmpE = showData.get("END");

                if (Util.compare(stime, stmpE)) {
                    //視窗調到開始時間再下載
                    stime = playBack_StartTime;
                } else if (Util.compare(stime, stmpS)) {
                    Util.compare(stmpE, stime);
                }
            }
        } catch (Exception ex) {
        }
        Log.d(TAG, "sTime = " + stime);
        return stime;
    }

    /**
     * Builds a 60-second download window: the start plus 60000 ms, then checks the last segment's
     * end or the next segment's START.
     */
    String getDownloadTimeE(String stime) {
        String etime = "";
        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            Date d;
            d = sf.parse(stime);
            // For "+15:25:00" this gives "+15:26:00"; an unparsable start leaves the result empty.
            long cl = (d.getTime() + (long) (60 * 1000));
            etime = sf.format(cl);
            // For the last segment the end is clamped to playBack_EndTime when Util.compare(etime,
            // playBack_EndTime) holds.
            if ((selectPosition + 1) == showDataList.size()) {
                if (Util.compare(etime, playBack_EndTime)) {
                    etime = playBack_EndTime;
                }
            } else if (!Util.compare(playBack_EndTime, etime)) {
                HashMap<String, String> showData = showDataList.get(selectPosition + 1);
                String stmpS = showData.get("START");
                String stmpE = showData.get("END");

                if (Util.compare(stmpS, etime)) {
                    //視窗調到結束時間再下載
                    etime = playBack_EndTime;
                } else if (Util.compare(etime, stmpS)) {
                    Util.compare(stmpE, etime);
                }
            }

        } catch (Exception ex) {
        }
        Log.d(TAG, "eTime = " + etime);
        return etime;
    }

    //下載時間範圍
    private void showSelectTime(int HS, int HE, int MS, int ME) {
        // Shows an hour and minute picker over the given ranges; OK turns the choice into a
        // 60-second window and starts the download through runPlayThread.
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.select_download_time));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        View viewTime = LayoutInflater.from(this).inflate(R.layout.time_select_layout, null);
        AlertDialog.Builder dialog_List = new AlertDialog.Builder(this);
        NumberPicker num_H = viewTime.findViewById(R.id.np_h);
        NumberPicker num_M = viewTime.findViewById(R.id.np_m);

        // Seeded with the lower bounds because the change listeners only fire on a change, so an
        // untouched picker still yields the shown values.
        selectDownload_H = HS;
        selectDownload_M = MS;

        // Max is set before min; with HS equal to HE the hour picker shows a single value.
        num_H.setMaxValue(HE);
        num_H.setMinValue(HS);
        num_H.setValue(HS);
        num_H.setOnValueChangedListener(mOnValueChangeHListener);

        num_M.setMaxValue(ME);
        num_M.setMinValue(MS);
        num_M.setValue(MS);
        num_M.setOnValueChangedListener(mOnValueChangeMListener);
        TextView msg = viewTime.findViewById(R.id.tv_msg);
        msg.setGravity(Gravity.CENTER);
        msg.setText(getResources().getString(R.string.Msg_Download));
        dialog_List.setCustomTitle(title);
        dialog_List.setView(viewTime);
        dialog_List.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets the flag first so runPlayThread below picks the download branch, and stops
                // playback so the download gets its own worker.
                isDownload = true;
                isDisconnectedP2P = true;
                stopVideoThread(false);

                ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                btnStatus = "S";

                // Joins the segment date with the picked time at second zero, so 15 and 25 give
                // "+15:25:00".
                String sT = String.format("%s+%02d:%02d:00", playBack_StartTime.substring(0, 10), selectDownload_H, selectDownload_M);
                download_StartTime = getDownloadTimeS(sT);
                download_EndTime = getDownloadTimeE(sT);
                progressDialog = new ProgressDialog(PlayBackVideoActivity.this);
                progressDialog.setMax(iProgressMax);
                progressDialog.setCancelable(false);
                progressDialog.setIcon(null);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(getResources().getString(R.string.Download03));
                progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (progdialog != null) {
                            progdialog.dismiss();
                            progdialog = null;
                        }
                        stopVideoThread(false);
                        isDownload = false;
                        try {
                            if (webview01 != null) {
                                webview01.stopLoading();
                            }
                        } catch (Exception ex) {
                        }

                    }
                });
                progressDialog.show();
                progressDialog.setProgress(0);

                // Dispatches by device: P2P, Wi-Fi and GMS each start their download variant
                // because isDownload is now true.
                runPlayThread();

                // Only simple-connect downloads take the wake lock here; the other paths run
                // without it.
                if (deviceManagement.getIsSimple_Connect()) {
                    if (isDownload && !mWakeLock.isHeld())
                        mWakeLock.acquire();
                }
            }
        });
        dialog_List.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog_List.show();
    }

    //seekBar轉換時間
    private String progressToTime(String startTime, String endTime, int progress) {
        // Maps bar progress 0 to 100 onto the segment, returning "yyyy-MM-dd+HH:mm:ss", or an
        // empty string when a time does not parse.
        String time2 = "";
        SimpleDateFormat endTimeF = new SimpleDateFormat();
        endTimeF.applyPattern("yyyy-MM-dd+HH:mm:ss");
        try {
            Date endTime3 = endTimeF.parse(endTime);
            Date startTime3 = endTimeF.parse(startTime);

            Calendar c = Calendar.getInstance();
            c.setTime(endTime3);
            Date d = c.getTime();

            Calendar c2 = Calendar.getInstance();
            c2.setTime(startTime3);
            Date d2 = c2.getTime();

            // For a 10-minute segment time is 600000 ms; progress 25 gives 600000 * 25 / 100 /
            // 1000 = 150 seconds, so the result is the start plus 2:30.
            long time = d.getTime() - d2.getTime();
            int compareTimePS = Math.round(time * progress / 100L / 1000L);

            SimpleDateFormat time2F = new SimpleDateFormat();
            time2F.applyPattern("yyyy-MM-dd+HH:mm:ss");

            Date time22 = time2F.parse(startTime);
            Calendar c3 = Calendar.getInstance();
            c3.setTime(time22);
            c3.add(Calendar.SECOND, compareTimePS);
            Date d3 = c3.getTime();

            time2 = new String(time2F.format(d3));
        } catch (Exception ex) {
        }

        return time2;

    }

    /**
     * Adds one grid row per segment labelled with the part after '+', the time of day; rows whose
     * START has no '+' are skipped by the catch.
     */
    void setListDate_DKP2P(ArrayList<HashMap<String, String>> aryPBDate) {
        for (int i = 0; i < aryPBDate.size(); i++) {
            try {
                HashMap<String, String> aryInfo = aryPBDate.get(i);
                String sDateAry[] = aryInfo.get("START").split("\\+");

                courseModelArrayList.add(new CourseModel(sDateAry[1], R.color.pb_bg));
            } catch (Exception ex) {
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Releases the wake lock if a download still holds it, ends the MapView lifecycle and destroys
     * the WebView.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        map_gps.onPause();
        map_gps.onDestroy();

        try {
            if (webview01 != null) {
                webview01.clearHistory();
                webview01.destroy();
            }
        } catch (Exception e) {

        }
    }


    //播放
    private void runPlayThread() {
        // Starts the worker for the current device and mode; each branch passes isDownload so the
        // same call serves playback and downloads.
        if (bIsP2P.equals("Y")) {
            if (deviceType == 2 || deviceType == 6 || deviceType == 10) {
                long ich;
                // 以 64 位元遮罩表示目前頻道
                StringBuilder srtbir = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
                // Builds a 64-bit channel mask as text: playCH "3" puts '1' at index 60, bit 3
                // from the right, so ich is 8.
                srtbir = srtbir.replace(srtbir.length() - (Integer.valueOf(playCH) + 1), srtbir.length() - Integer.valueOf(playCH), "1");
                String s = srtbir.toString();
                // Long.parseLong cannot read 64 binary digits with the top one set, so channel 63
                // parses the remaining 63 digits and ORs in the sign bit.
                if (s.charAt(0) == '1') {
                    ich = Long.parseLong(s.substring(1), 2) | 0x8000000000000000L;
                } else {
                    ich = Long.parseLong(s, 2);
                }
                Log.d(TAG, "iCH = " + ich);

                if (isDownload) {
                    downloadVideoP2P(ich, isRunRelay);
                } else {
                    playVideoP2P(ich, isRunRelay);
                }
            }
        } else {
            // Simple-connect playback accepts the first reported time so the label syncs to where
            // the device actually starts.
            if (deviceManagement.getIsSimple_Connect()) {
                isSetcurrPlayTime = true;

                if (isFileType) {
                    setTotalTimeMin(playBack_StartTime, playBack_EndTime);
                    playVideo_WiFi(Integer.valueOf(playCH), false);//server play
                } else {
                    if (isDownload) {
                        playVideo_WiFi(Integer.valueOf(playCH), true);
                    } else {
                        playVideo_WiFi(Integer.valueOf(playCH), false);
                    }
                }
            } else if (Integer.valueOf(deviceManagement.getType()) == 8) {
                // Type-8 devices split between the SD worker and the network worker; each play
                // start clears the GPS track, and only the network path loads GPS data here.
                if (isSDCardPB) {
                    if (isDownload) {
                        playSDVideo_GMS(playCH, true, false);
                    } else {
                        intiGPS();
                        playSDVideo_GMS(playCH, false, false);
                    }
                } else {
                    // The zone lookup makes network calls, so it runs on its own thread and only
                    // while gms_device_tz is still empty.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (gms_device_tz.equals("")) {
                                gms_device_tz = getGMS_Device_TimeZone();
                                Log.i("TAG", "gms_device_tz:" + gms_device_tz);
                            }
                        }
                    }).start();

                    if (isDownload) {
                        playVideo_GMS(Integer.valueOf(playCH), true);
                    } else {
                        intiGPS();
                        load_GPS_Data();
                        playVideo_GMS(Integer.valueOf(playCH), false);
                    }
                }
            } else if (deviceType == 1 || deviceType == 2 || deviceType == 6 || deviceType == 10) {
                // By address these list their recordings as the Wi-Fi DVR does (recordlist.cgi),
                // so a record plays the same way.
                playVideo_WiFi(Integer.valueOf(playCH), isDownload);
            }
        }
    }

    /**
     * Creates and schedules a P2P worker only when none exists, starting at currPlayTime or the
     * segment start; a running worker is left alone.
     */
    void playVideoP2P(long ich, boolean bRelay) {
        isDisconnectedP2P = false;
        if (m_videoThread_P2P == null) {
            m_videoThread_P2P = new GetVideoThread_P2P(PlayBackVideoActivity.this, mChOfView, ich, deviceManagement, MsgHandlerP2P, WINDOWS_TYPE1, 1, false, currPlayTime.equals("") ? playBack_StartTime : currPlayTime, playBack_EndTime, bRelay, 0, false, false);
            m_videoTimer_P2P = new Timer("VideoTimer1");
            m_videoTimer_P2P.schedule(m_videoThread_P2P, 100);
        }
        // Re-enables painting that stopVideoThread turned off.
        isSetBitmap = true;
    }

    /**
     * Creates the Wi-Fi worker when none exists and schedules it once on a new Timer after 100 ms.
     */
    void playVideo_WiFi(int ich, boolean isDownload) {
        isDisconnectedP2P = false;
        if (m_videoThread_Wifi == null) {
            // File segments rebuild the synthetic timeline from the fixed base and DURATION; a
            // duration of 0 keeps the times as they are.
            if (isFileType && duration > 0) {
                playBack_StartTime = "2020-01-01+00:00:00";
                currPlayTime = "2020-01-01+00:00:00";
                playBack_EndTime = Util.dateAddDate4(playBack_StartTime, duration, "yyyy-MM-dd+HH:mm:ss");
            }

            SurfaceView mSurfaceView = null;
            if (isHWDecoder) {
                mSurfaceView = video_view1.getSurfaceView();
            }
            // Time-window downloads report to Msg01HandlerDown with the download window and
            // PB_LIST; playback and file downloads report to MsgHandlerP2P with the playback
            // window.
            if (isDownload && !isFileType) {
                m_videoThread_Wifi = new GetVideoThread_WiFi_Simple_Connect(PlayBackVideoActivity.this, mChOfView, ich, deviceManagement, Msg01HandlerDown, WINDOWS_TYPE1, 1, false, download_StartTime, download_EndTime, 0, isDownload, false, recID, isFileType, fsize, playBackDataList, mSurfaceView);
            } else {
                m_videoThread_Wifi = new GetVideoThread_WiFi_Simple_Connect(PlayBackVideoActivity.this, mChOfView, ich, deviceManagement, MsgHandlerP2P, WINDOWS_TYPE1, 1, false, currPlayTime.equals("") ? playBack_StartTime : currPlayTime, playBack_EndTime, 0, isDownload, false, recID, isFileType, fsize, null, mSurfaceView);
            }
            m_videoTimer_P2P = new Timer("VideoTimer1");
            m_videoTimer_P2P.schedule(m_videoThread_Wifi, 100);
        }
        isSetBitmap = true;
    }

    /**
     * For a download, builds the SD download URL, names the destination file and hands the URL to
     * the WebView; for playback, starts an SD worker when none exists.
     */
    private void playSDVideo_GMS(String ich, boolean isDownload, boolean isNEW_GMS_API) {
        isDisconnectedP2P = false;

        String user = deviceManagement.getAcc();
        String pwd = deviceManagement.getPwd();
        String deviceid = deviceManagement.getDeviceid();
        String ip = deviceManagement.getIp();
        String hport = deviceManagement.getHPort();
        String port = deviceManagement.getPort();
        String pwd_sha256 = "";
        try {
            // The password goes into the URL as its SHA-256 digest in 64 uppercase hex digits; if
            // hashing fails the field stays empty.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(pwd.trim().getBytes("utf8"));
            byte[] hash = digest.digest();
            BigInteger bi = new BigInteger(1, hash);
            pwd_sha256 = String.format("%064x", bi).toUpperCase();
        } catch (Exception ex) {
        }

        // isDownloaning is set only on the first call; the https retry from onPageFinished passes
        // true and keeps the running flag.
        if (isDownload) {
            if (!isNEW_GMS_API)
                isDownloaning = true;

            String tzS = Util.getCurrentTimeZone();
            // Device channels in the URL and file name are 1-based, so playCH "0" becomes ch=1.
            int iCH = Integer.valueOf(ich) + 1;
            Log.d("TAG", "download ch =" + iCH);
            String spbtime = String.valueOf(Util.dateToLon2(download_StartTime) / 1000);
            String epbtime = String.valueOf(Util.dateToLon(download_EndTime) / 1000);
            // Length of the window in seconds, used both in the query and in the file name.
            int duration = (Integer.valueOf(epbtime) - Integer.valueOf(spbtime));
            String sTime = download_StartTime.substring(0, 10) + "T" + download_StartTime.substring(11, 19) + tzS;
            // The name is "GMS_", the start's year, month, day, hour and minute digits, then "_",
            // the duration, "_" and the 1-based channel, with ".mp4".
            String gms_download_fileNmae = "GMS_" + download_StartTime.substring(0, 4) + download_StartTime.substring(5, 7) + download_StartTime.substring(8, 10) + download_StartTime.substring(11, 13) + download_StartTime.substring(14, 16) + "_" + duration + "_" + iCH + ".mp4";
            String gms_api = String.format("/web.cgi?type=repbmp4ask&user=%s&password=%s&deviceid=%s&ch=%d&spbtime=%d&duration=%s", user, pwd_sha256, deviceid, iCH, Util.sDateToTimestamp(sTime), duration);
            String gms_url;
            // After a redirect to https the same query is sent over https to the bare address;
            // otherwise plain http goes to the HTTP port.
            if (isNEW_GMS_API) {
                gms_url = "https://" + ip + gms_api;
            } else {
                gms_url = "http://" + ip + ":" + hport + gms_api;
            }

            String mp4file_path = Util.getMP4_FilePath(PlayBackVideoActivity.this);
            Log.i("TAG", "playVideo_GMS mp4file_path 001:" + mp4file_path);
            File backupDirectory = new File(mp4file_path);
            if (!backupDirectory.exists()) {
                backupDirectory.mkdirs();
            }
            gms_download_file_path = mp4file_path + "/" + gms_download_fileNmae;

            DownloadForWebView(gms_url);
        } else {
            // A running SD worker is kept, and a negative channel starts nothing.
            if (getGMSPlayBackThread_SD == null && Integer.valueOf(playCH) >= 0) {
                String spbtime = String.valueOf(Util.dateToLon2(currPlayTime.equals("") ? playBack_StartTime : currPlayTime) / 1000);
                String epbtime = String.valueOf(Util.dateToLon(playBack_EndTime) / 1000);
                int duration = (Integer.valueOf(epbtime) - Integer.valueOf(spbtime));
                SurfaceView mSurfaceView = null;
                if (isHWDecoder) {
                    mSurfaceView = video_view1.getSurfaceView();
                }
                // Empty user names fall back to "admin" and a null password to an empty one before
                // the worker gets them.
                if (user == null || user.equals("")) {
                    user = "admin";
                }
                if (pwd == null) {
                    pwd = "";
                }

                // The SD worker is a Thread started directly and reports to MsgSDCardHandler, not
                // to MsgHandlerP2P.
                getGMSPlayBackThread_SD = new GetGMS_PB_Video_SD_Thread(PlayBackVideoActivity.this, ip, port, user, pwd, ich, (currPlayTime.equals("") ? playBack_StartTime : currPlayTime), playBack_EndTime, MsgSDCardHandler, playBack_StartTime, isHWDecoder, deviceid, isOpenAudio, "N", "0", spbtime, epbtime, duration, selectStreamType, mSurfaceView);
                getGMSPlayBackThread_SD.start();
                isSetBitmap = true;
            }
        }
    }

    /**
     * For a download, builds a 60-second GMS request with a device-zone suffix and hands it to the
     * WebView; for playback, schedules a network GMS worker on a new Timer.
     */
    private void playVideo_GMS(int ich, boolean isDownload) {
        isDisconnectedP2P = false;
        Log.i("TAG03", "ABC001 playBack_StartTime:" + playBack_StartTime + "," + ich);

        if (isDownload) {
            isDownloaning = true;
            // Default zone suffix used while gms_device_tz is still empty, which can happen when
            // the background lookup has not finished.
            String straa = "+0800";
            if (!gms_device_tz.equals("")) {
                Date utc = null;
                SimpleDateFormat sdf2 = new SimpleDateFormat();
                sdf2.applyPattern("yyyy-MM-dd+HHmm");
                sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    // Turns an offset in seconds into "+HHmm" or "-HHmm": "-18000" becomes 18000
                    // seconds, formatted in UTC as the time "0500", giving "-0500".
                    int tzFlag = Integer.valueOf(gms_device_tz);
                    boolean bMinus = false;
                    if (tzFlag < 0) {
                        tzFlag *= -1;
                        bMinus = true;
                    }
                    tzFlag = tzFlag * 1000;

                    // A Date this many milliseconds after the epoch, formatted in UTC, reads as
                    // the offset's hours and minutes; characters 11 to 15 of "yyyy-MM-dd+HHmm" are
                    // those four digits.
                    utc = new Date(tzFlag);
                    String dateStr1 = sdf2.format(utc);
                    String dateStr2 = dateStr1.substring(11, 15);
                    if (bMinus) {
                        straa = "-" + dateStr2;
                    } else {
                        straa = "+" + dateStr2;
                    }

                    Log.i("TAG", "playVideo_GMS TZ 001:" + dateStr1 + "," + dateStr2 + "," + straa);
                } catch (Exception ex) {
                }
            }

            // ISO-style start such as "…T15:25:00-0500", which Util.sDateToTimestamp turns into
            // the spbtime parameter.
            String sTime = download_StartTime.substring(0, 10) + "T" + download_StartTime.substring(11, 19) + straa;
            int iCH = ich + 1;
            // The length in the name and the duration in the query are both fixed at 60 seconds
            // here.
            String gms_download_fileNmae = "GMS_" + download_StartTime.substring(0, 4) + download_StartTime.substring(5, 7) + download_StartTime.substring(8, 10) + download_StartTime.substring(11, 13) + download_StartTime.substring(14, 16) + "_60_" + iCH + ".mp4";
            Log.i("TAG", "btnDialogDownload.setOnClickListener 002:" + gms_download_fileNmae);
            String user = deviceManagement.getAcc();
            String pwd = deviceManagement.getPwd();
            String deviceid = deviceManagement.getDeviceid();
            String ip = deviceManagement.getIp();
            String pwd_sha256 = "";
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                digest.update(pwd.trim().getBytes("utf8"));
                byte[] hash = digest.digest();
                BigInteger bi = new BigInteger(1, hash);
                pwd_sha256 = String.format("%064x", bi).toUpperCase();
            } catch (Exception ex) {
            }
            String gms_url = "http://" + ip + ":" + deviceManagement.getHPort() + String.format("/web.cgi?type=repbmp4ask&user=%s&password=%s&deviceid=%s&ch=%d&spbtime=%d&duration=%s", user, pwd_sha256, deviceid, iCH, Util.sDateToTimestamp(sTime), "60");

            String mp4file_path = Util.getMP4_FilePath(PlayBackVideoActivity.this);
            Log.i("TAG", "playVideo_GMS mp4file_path 001:" + mp4file_path);
            File backupDirectory = new File(mp4file_path);
            if (!backupDirectory.exists()) {
                backupDirectory.mkdirs();
            }
            gms_download_file_path = mp4file_path + "/" + gms_download_fileNmae;

            DownloadForWebView(gms_url);
        } else {
            // The worker starts at currPlayTime or the segment start and reports to MsgHandlerP2P
            // like the Wi-Fi and P2P workers.
            m_videoThread_GMS = new GetGMS_PB_Video_Thread(PlayBackVideoActivity.this, mChOfView, ich, deviceManagement, MsgHandlerP2P, WINDOWS_TYPE1, 1, false, currPlayTime.equals("") ? playBack_StartTime : currPlayTime, playBack_EndTime, 0, isDownload, false, recID, isFileType, fsize, null, currPlayTime.equals("") ? playBack_StartTime : currPlayTime, deviceManagement.getDeviceid());
            m_videoTimer_P2P = new Timer("VideoTimer1");
            m_videoTimer_P2P.schedule(m_videoThread_GMS, 100);
        }
        isSetBitmap = true;
    }

    /**
     * Returns the device's UTC offset in seconds as a string: first "sys_tz" from the device
     * settings, then the server zone in hours, then "28800" when both fail; it makes network
     * calls, so callers run it off the UI thread.
     */
    private String getGMS_Device_TimeZone() {
        String tz = "";
        GetGMS_Datas getGmsData = new GetGMS_Datas();
        try {
            String gmsSetting = "";
            gmsSetting = getGmsData.getDeviceSetting(deviceManagement.getIp(), deviceManagement.getHPort(), deviceManagement.getAcc(), deviceManagement.getPwd(), deviceManagement.getDeviceid());
            if (gmsSetting != null && !gmsSetting.equals("")) {
                JSONObject json = new JSONObject(gmsSetting);
                // A literal "null" value counts as missing, so the server lookup runs next.
                if (!json.getString("sys_tz").equalsIgnoreCase("null")) {
                    tz = json.getString("sys_tz");
                }
            }

        } catch (Exception ex) {
            Log.e("TAG", "getTimeZone error :" + ex.getMessage());
        }

        if (tz.equals("")) {
            try {
                String tz_tmp = "";
                tz_tmp = getGmsData.getServerTimeZone(deviceManagement.getIp(), deviceManagement.getPort());
                if (tz_tmp != null && !tz_tmp.equals("")) {
                    // 小時轉換為秒
                    tz = String.valueOf(Math.round(Float.valueOf(tz_tmp) * 60F * 60F));
                    Log.i("TAG03", "getTimeZone 501 tz_tmp :" + tz_tmp);
                } else {
                    tz = "28800";
                    Log.i("TAG03", "getTimeZone 502 :" + tz);
                }
            } catch (Exception ex) {
                tz = "28800";
                Log.e("Log_PBVideo", "getTimeZone 001 error :" + ex.getMessage());
            }
        }

        return tz;
    }

    /**
     * Always creates a new P2P worker with its download flag over the download window; the Timer
     * runs it once after 100 ms.
     */
    void downloadVideoP2P(long ich, boolean bRelay) {
        m_videoThread_P2P = new GetVideoThread_P2P(PlayBackVideoActivity.this, mChOfView, ich, deviceManagement, MsgHandlerP2P, WINDOWS_TYPE1, 1, false, download_StartTime, download_EndTime, bRelay, 0, true, false);
        m_videoTimer_P2P = new Timer("VideoTimer1");
        m_videoTimer_P2P.schedule(m_videoThread_P2P, 100);
    }

    public void setcurrPlayTime(String stime) {
        currPlayTime = stime;
    }

    //時間轉成progress
    private int timeToProgress(String StartTime, String EndTime, String timeS) {
        // Maps a time onto 0 to 100 across the segment; inputs use a space between date and time,
        // so callers rebuild them from the '+' form.
        int progress = 0;
        SimpleDateFormat time = new SimpleDateFormat();
        time.applyPattern("yyyy-MM-dd HH:mm:ss");
        try {
            Date endTimeF = time.parse(EndTime);
            Date startTimeF = time.parse(StartTime);
            Date timeSF = time.parse(timeS);


            Calendar c = Calendar.getInstance();
            c.setTime(endTimeF);
            Date d = c.getTime();

            Calendar c2 = Calendar.getInstance();
            c2.setTime(startTimeF);
            Date d2 = c2.getTime();

            Calendar c3 = Calendar.getInstance();
            c3.setTime(timeSF);
            Date d3 = c3.getTime();

            long time1 = d.getTime() - d2.getTime();
            long time2 = d3.getTime() - d2.getTime();
            // A start of 10:00:00, end of 10:10:00 and time of 10:02:30 give 150000 / 600000 * 100
            // = 25; a zero-length segment divides by zero in float, and Math.round gives 0 for
            // NaN.
            progress = Math.round(time2 / (float) time1 * 100);
        } catch (Exception ex) {
        }

        return progress;
    }


    //停止播放執行緒
    private void stopVideoThread(boolean bClose) {
        // Stops every worker and timer and turns sound off, unless this is a P2P device with a
        // running P2P worker and none of the disconnect flags is set; bClose also shows the
        // no-video image.
        isSetBitmap = false;
        if (isDisconnectedP2P || isRunRelay || !deviceManagement.getIs_P2P().equals("Y") || m_videoThread_P2P == null) {
            isOpenAudio = false;
            ib_audio.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_btn_audio_off));
            ib_audio_full.setImageDrawable(getResources().getDrawable(R.drawable.df_bar_audio_off_full));

            if (m_videoThread_P2P != null) {
                // Each worker is told to stop, given a short sleep to leave its loop, then
                // cancelled and dropped, so the next start builds a fresh one.
                m_videoThread_P2P.SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_videoThread_P2P.cancel();
                m_videoThread_P2P = null;
            }

            if (m_videoThread_Wifi != null) {
                m_videoThread_Wifi.SetRunning(false);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_videoThread_Wifi.cancel();
                m_videoThread_Wifi = null;
            }

            try {
                if (getGMSPlayBackThread_SD != null) {
                    getGMSPlayBackThread_SD.setRunning(false);
                    Thread.sleep(200);
                    getGMSPlayBackThread_SD.interrupt();
                    getGMSPlayBackThread_SD = null;
                }
            } catch (Exception ex) {
            }

            if (m_videoThread_GMS != null) {
                m_videoThread_GMS.SetRunning(false);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_videoThread_GMS.cancel();
                m_videoThread_GMS = null;
            }

            // The shared timer is cancelled only once the P2P worker is gone, which it is after
            // the steps above.
            if (m_videoTimer_P2P != null) {
                if (m_videoThread_P2P == null) {
                    m_videoTimer_P2P.cancel();
                    m_videoTimer_P2P = null;
                }
            }

            // Relay slots are cleared the same way, each timer once its worker is gone.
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

                if (m_videoTimerAry[i] != null) {
                    if (m_videoThread_RealyAry[i] == null) {
                        m_videoTimerAry[i].cancel();
                        m_videoTimerAry[i] = null;
                    }
                }
            }
            Log.d(TAG, "斷線");
        } else {
            Log.d(TAG, "不斷線");
        }
        if (bClose)
            video_view1.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        // Reset on every call, so the relay handler sets it again after calling this method.
        isRunRelay = false;
    }


    /**
     * Called by workers from their own threads; the frame is posted to the UI thread, and
     * isSetBitmap is checked there, so frames queued before a teardown are dropped.
     */
    public void refreshImage(int ch, Bitmap drawable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (video_view1 != null) {
                    if (isSetBitmap) {
                        video_view1.getIvWindow().setImageBitmap(drawable);
                    }
                }
            }
        });
    }

    /**
     * Shows the time-of-day part of both times, from character 11, so "…+15:20:00" shows
     * "15:20:00"; a short string leaves the label unchanged and logs.
     */
    public void setTotalTime(String strStTime, String strEdTime) {
        try {
            strStTime = strStTime.substring(11, strStTime.length());
            strEdTime = strEdTime.substring(11, strEdTime.length());
            tvTotalTime.setText(strStTime + "/" + strEdTime);
        } catch (Exception ex) {
            Log.e("TAG", "VacronViewerPlayBack B01:" + ex.getMessage());
        }
    }

    /**
     * Shows minutes and seconds from character 14, so a file at "…+00:02:30" shows "02:30".
     */
    public void setTotalTimeMin(String strStTime, String strEdTime) {
        try {
            strStTime = strStTime.substring(14, strStTime.length());
            strEdTime = strEdTime.substring(14, strEdTime.length());
            tvTotalTime.setText(strStTime + "/" + strEdTime);
        } catch (Exception ex) {
            Log.e("TAG", "VacronViewerPlayBack B01:" + ex.getMessage());
        }
    }

    /**
     * Accessors the workers call back into for the audio channel, the sound state and the download
     * handler.
     */
    public int audioCH() {
        return Integer.valueOf(playCH);
    }

    public boolean getIsPlayAudio() {
        return isOpenAudio;
    }

    public Handler getHandDownload() {
        return Msg01HandlerDown;
    }

    //---- GMS ----
    //儲存下載影片至相簿
    public boolean getSaveMp4(String mp4file_path) {
        // Above API 29 the file goes to the album through Util.saveVideotoAlbum, whose result is
        // returned; older versions send a media-scan broadcast for the path and return true.
        Log.i("TAG", "getSaveMp4 A01:" + Build.VERSION.SDK_INT + ",29");
        boolean bRet = true;

        if (Build.VERSION.SDK_INT > 29) {
            Log.i("TAG", "getSaveMp4 A02:");
            bRet = Util.saveVideotoAlbum(PlayBackVideoActivity.this, mp4file_path);
        } else {
            Log.i("TAG", "getSaveMp4 B01:" + mp4file_path);
            Environment.getExternalStorageDirectory().getAbsolutePath();
            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + mp4file_path)));
        }

        return bRet;
    }

    /**
     * Back while not in portrait only switches to portrait; super.onKeyDown is skipped for that
     * press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dd = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                dd = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                dd = super.onKeyDown(keyCode, event);
            }
        } else {
            dd = super.onKeyDown(keyCode, event);
        }

        return dd;
    }


    /**
     * Keep the picked minute and hour current for the OK handler of showSelectTime.
     */
    private NumberPicker.OnValueChangeListener mOnValueChangeMListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectDownload_M = newVal;
                }
            };

    private NumberPicker.OnValueChangeListener mOnValueChangeHListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectDownload_H = newVal;
                }
            };

    //接收影像
    Handler MsgHandlerP2P = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper; workers post status here, and each case updates the UI or
        // restarts the worker.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String strArray[];
            switch (msg.what) {
                // Relay: tears everything down, then sets isRunRelay after stopVideoThread, which
                // resets it, so the restarted P2P worker runs over relay.
                case 200: // relay
                    if (Util.isShowLog) {
                        Toast.makeText(PlayBackVideoActivity.this, "run relay", Toast.LENGTH_SHORT).show();
                    }
                    isSetBitmap = false;
                    isDisconnectedP2P = true;
                    stopVideoThread(false);
                    isRunRelay = true;
                    runPlayThread();
                    isSetBitmap = true;
                    break;
                // Re-enables painting after a worker paused it.
                case 202:
                    isSetBitmap = true;
                    break;
                // obj is a String array whose first two entries are the current and end time in
                // the '+' form; the label, bar and currPlayTime move only forward unless a resync
                // is pending.
                case 8: // data
                    strArray = (String[]) msg.obj;
                    try {
                        String[] strAryS = {strArray[0], strArray[1], strArray[2]};

                        if (bIsP2P.equals("Y")) {
                            if (isSetBitmap) {
                                // P2P workers report an all-zero time placeholder, and times past
                                // playBack_EndTime are ignored, so the bar never jumps past the
                                // segment.
                                if (!strAryS[0].equals("0000-00-00+00:00:00")) {
                                    if (Util.compare(strAryS[0], currPlayTime) || currPlayTime.equals("") || isSetcurrPlayTime) {
                                        if (Util.compare(playBack_EndTime, strAryS[0])) {
                                            setTotalTime(strAryS[0], strAryS[1]);
                                            seekBar.setProgress(timeToProgress(playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19), playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19), strAryS[0].substring(0, 10) + " " + strAryS[0].substring(11, 19)));
                                            setcurrPlayTime(strAryS[0]);
                                            isSetcurrPlayTime = false;
                                        }
                                    }
                                }
                            }
                        } else {
                            // File segments accept every report, since their time starts at the
                            // synthetic base and only moves forward.
                            if (isFileType) {
                                setTotalTimeMin(strAryS[0], strAryS[1]);
                                seekBar.setProgress(timeToProgress(playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19), playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19), strAryS[0].substring(0, 10) + " " + strAryS[0].substring(11, 19)));
                                setcurrPlayTime(strAryS[0]);
                                isSetcurrPlayTime = false;
                            } else if (Util.compare(strAryS[0], currPlayTime) || currPlayTime.equals("") || isSetcurrPlayTime) {
                                setTotalTime(strAryS[0], strAryS[1]);
                                seekBar.setProgress(timeToProgress(playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19), playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19), strAryS[0].substring(0, 10) + " " + strAryS[0].substring(11, 19)));
                                setcurrPlayTime(strAryS[0]);
                                isSetcurrPlayTime = false;
                            }

                            // Network GMS playback refreshes the map whenever the reported time is
                            // more than 10 seconds past the last refresh; the first report only
                            // records the time.
                            if (Integer.valueOf(deviceManagement.getType()) == 8) {
                                if (gms_PB_currTime.equals("")) {
                                    gms_PB_currTime = strAryS[0];
                                } else {
                                    SimpleDateFormat sdf = new SimpleDateFormat();
                                    sdf.applyPattern("yyyy-MM-dd+HH:mm:ss");
                                    Date date1 = sdf.parse(gms_PB_currTime);
                                    Date date2 = sdf.parse(strAryS[0]);
                                    Calendar cal1 = Calendar.getInstance();
                                    cal1.setTime(date1);
                                    long ts1 = cal1.getTime().getTime();
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(date2);
                                    long ts2 = cal2.getTime().getTime();
                                    long lDiffTS = (ts2 - ts1);
                                    // 每超過 10 秒更新一次 GPS
                                    if (lDiffTS > (10 * 1000)) {
                                        Log.i("TAG03", "MsgHandlerP2P case 8 002:" + ts2 + "," + ts1);
                                        gms_PB_currTime = strAryS[0];
                                        load_GPS_Data();
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // End of segment: bar full, buttons stopped, workers torn down, and currPlayTime
                // rewound so the next play starts from the beginning.
                case 5: // playback end
                    seekBar.setProgress(100);
                    setTotalTime(playBack_EndTime, playBack_EndTime);
                    btnStatus = "S";
                    ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                    ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                    isDisconnectedP2P = true;
                    stopVideoThread(false);
                    currPlayTime = playBack_StartTime;
                    Log.i("TAG", "Handler 5-0:" + currPlayTime);
                    break;
                // obj "4" stops playback and shows the stopped buttons; any other value is
                // ignored.
                case 1: // init
                    String strPassInit = (String) msg.obj;
                    if (strPassInit.equals("4")) {
                        ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                        ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                        btnStatus = "S";
                        stopVideoThread(false);
                    }
                    break;
            }
        }
    };

    //下載影片
    Handler Msg01HandlerDown = new Handler() {
        // Bound to the thread that built the screen; Wi-Fi download workers report here, and most
        // cases close one or both dialogs and end the download.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            AlertDialog.Builder alert;

            switch (msg.what) {
                // Opens a spinner whose message is a count starting at 0; case 101 rewrites the
                // count with obj.
                case 100:
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    progdialog = new ProgressDialog(PlayBackVideoActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setCancelable(false);
                    progdialog.setMessage(getResources().getText(R.string.Download09).toString() + "0");
                    progdialog.show();
                    break;
                case 101:
                    int iAdd = (int) msg.obj;
                    if (progdialog != null) {
                        progdialog.setMessage(getResources().getText(R.string.Download09).toString() + iAdd);
                    }
                    break;

                // Replaces the bar dialog with a spinner showing the video download message; the
                // worker keeps running.
                case 10:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    progdialog = new ProgressDialog(PlayBackVideoActivity.this);
                    progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progdialog.setCancelable(false);
                    progdialog.setMessage(getResources().getText(R.string.video_download).toString());
                    progdialog.show();
                    break;
                // Success: closes both dialogs, stops the worker, clears the flag, releases the
                // wake lock and confirms with the finished message.
                case 7:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    stopVideoThread(false);
                    isDownload = false;
                    if (mWakeLock.isHeld())
                        mWakeLock.release();

                    alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.download_finish))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();

                    break;
                // Cases 8 and 12 end the same way as success but show the Download08 message.
                case 8:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    stopVideoThread(false);
                    isDownload = false;

                    alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.Download08))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();

                    break;
                case 12:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    stopVideoThread(false);
                    isDownload = false;
                    if (mWakeLock.isHeld())
                        mWakeLock.release();

                    alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.Download08))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();
                    break;
                // Closes both dialogs and ends the download without a message.
                case 11:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    isDownload = false;
                    stopVideoThread(false);
                    break;
                // obj is a decimal string; the bar grows by that many steps of one, so "5" adds 5
                // out of 100.
                case 3:
                    if (progressDialog != null) {
                        int iProgressAdd = Integer.parseInt((String) msg.obj);
                        for (int i = 0; i < iProgressAdd; i++) {
                            progressDialog.incrementProgressBy(1);
                        }
                    }
                    break;
                // Resets the bar to 0 without closing it.
                case 6:
                    if (progressDialog != null) {
                        progressDialog.setProgress(0);
                    }
                    break;
                // Closes both dialogs and releases the wake lock without stopping the worker.
                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (progdialog != null) {
                        progdialog.dismiss();
                        progdialog = null;
                    }
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    isDownload = false;
                    break;
                // Stops the worker and shows the PlayBackPlayProgressMsg02 toast.
                case 5:
                    stopVideoThread(false);
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    Toast.makeText(PlayBackVideoActivity.this, getResources().getString(R.string.PlayBackPlayProgressMsg02), Toast.LENGTH_LONG).show();
                    isDownload = false;
                    break;
            }
        }
    };

    //取消下載
    public void stopDownLoad() {
        // Cleared first so retries already scheduled by reTryWebUrl and page callbacks stop
        // acting.
        isDownloaning = false;
        try {
            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
            if (webview01 != null) {
                webview01.stopLoading();
            }
        } catch (Exception ex) {
        }
    }

    //下載影片
    private class DownloadTask extends AsyncTask<String, Void, Void> {
        /**
         * Copies a URL to a file on a background thread and reports through Msg01Handler: 14 with
         * "80" and then 11 on success, 13 on failure.
         */
        private String sUrl;
        private String destPath;
        boolean isOK = false;

        /**
         * Runs on the UI thread before the copy; the bar jumps to 40.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("TAG", "開始下載");
            if (progressDialog != null) {
                progressDialog.setProgress(40);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            sUrl = params[0];
            destPath = params[1];

            Message msg_tmp = new Message();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(sUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 15 seconds, which makes the copy fail and
                // post 13.
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(15 * 1000);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(destPath);
                int len = -1;
                int totalLen = 0;
                byte[] buffer = new byte[1024 * 10];
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    totalLen += len;
                    Log.d("TAG", "totalLen =" + totalLen);
                }
                is.close();
                os.close();
                isOK = true;
                Thread.sleep(100);
            } catch (Exception e) {
                isOK = false;
            }
            if (conn != null) {
                conn.disconnect();
            }
            // Sent from the background thread; Msg01Handler is bound to the screen's thread, so
            // the UI work happens there.
            Message msg = new Message();
            if (isOK) {
                msg.what = 14;
                msg.obj = "80";
            } else {
                msg.what = 13;
                msg.obj = "";
            }
            Msg01Handler.sendMessage(msg);
            return null;
        }

        /**
         * Success posts 11 after the 14 sent from the background, so the bar reaches 80 before
         * saving and finishing.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("TAG", "下載完成");
            if (isOK) {
                Message msg_tmp = new Message();
                msg_tmp.what = 11;
                msg_tmp.obj = "";
                Msg01Handler.sendMessage(msg_tmp);
            }
        }

    }

    //接收下載影片狀態
    Handler Msg01Handler = new Handler() {
        // Handles the end of GMS downloads from DownloadTask and the WebView, on the screen's
        // thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Success: SD downloads show 80, the file is saved to the album if it exists, then
                // the dialog closes, the worker stops and the wake lock is released.
                case 11:
                    if (isSDCardPB && progressDialog != null)
                        progressDialog.setProgress(80);
                    if (gms_download_file_path != null && !gms_download_file_path.equals("")) {
                        try {
                            File gms_download_file_path_File = new File(gms_download_file_path);
                            Log.i("TAG", "sendBroadcast 001:" + gms_download_file_path);
                            if (gms_download_file_path_File.exists()) {
                                getSaveMp4(gms_download_file_path);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    stopVideoThread(false);
                    isDownload = false;
                    if (mWakeLock.isHeld())
                        mWakeLock.release();

                    AlertDialog.Builder alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.download_finish))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();
                    break;
                // Finishes like case 11 but does not save the file.
                case 12:
                    if (progressDialog != null) {
                        progressDialog.setProgress(100);
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    stopVideoThread(false);
                    isDownload = false;
                    if (mWakeLock.isHeld())
                        mWakeLock.release();

                    alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.download_finish))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();
                    break;
                // Sets the bar to obj parsed as a number, only for SD downloads; a bad value is
                // dropped by the catch.
                case 14:
                    try {
                        String msg_valuet = (String) msg.obj;
                        int nnn = Integer.valueOf(msg_valuet);
                        if (isSDCardPB)
                            progressDialog.setProgress(nnn);
                    } catch (Exception ex) {
                    }
                    break;
                // Failure: closes the dialog, stops the worker, aborts the web transfer through
                // stopDownLoad and shows the Download08 message.
                case 13:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    stopVideoThread(false);
                    isDownload = false;
                    if (mWakeLock.isHeld())
                        mWakeLock.release();

                    stopDownLoad();
                    alert = new AlertDialog.Builder(PlayBackVideoActivity.this).setCancelable(false)
                            .setTitle(getResources().getString(R.string.Alert_Title_Msg))
                            .setMessage(getResources().getString(R.string.Download08))
                            .setPositiveButton(getResources().getString(R.string.about_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    alert.show();
                    break;
            }
        }
    };

    //SDCard
    Handler MsgSDCardHandler = new Handler() {
        // Receives GPS fixes, time reports and end of playback from the SD worker on the screen's
        // thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String strArray[];
            switch (msg.what) {
                // obj is latitude, longitude and heading; the heading is always kept, but the map
                // is redrawn only when the position changed.
                case 3: // GPS
                    try {
                        float[] gps = (float[]) msg.obj;
                        float latitude = gps[0];
                        float longitude = gps[1];
                        float angle = gps[2];
                        vAngle = angle;
                        if ((gms_gps_lat != latitude) || (gms_gps_lng != longitude)) {
                            gms_gps_lat = latitude;
                            gms_gps_lng = longitude;
                            getTrackGPS();
                        }
                    } catch (Exception ex) {
                        Log.d("TAG", "Handler 3 show gps err");
                    }
                    break;
                // Same time handling as MsgHandlerP2P case 8 but compared through Util.compare2
                // and with no end check.
                case 2: // data
                    strArray = (String[]) msg.obj;
                    try {
                        String[] strAryS = {strArray[0], strArray[1], strArray[2]};
                        if (Util.compare2(strAryS[0], currPlayTime) || currPlayTime.equals("") || isSetcurrPlayTime) {
                            setTotalTime(strAryS[0], strAryS[1]);
                            seekBar.setProgress(timeToProgress(playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19), playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19), strAryS[0].substring(0, 10) + " " + strAryS[0].substring(11, 19)));
                            setcurrPlayTime(strAryS[0]);
                            isSetcurrPlayTime = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // Same end handling as in MsgHandlerP2P: bar full, workers stopped, currPlayTime
                // rewound.
                case 5: // playback end
                    seekBar.setProgress(100);
                    setTotalTime(playBack_EndTime, playBack_EndTime);
                    btnStatus = "S";
                    ib_play.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_pb));
                    ib_play_full.setImageDrawable(getResources().getDrawable(R.drawable.btn_pause_full));
                    isDisconnectedP2P = true;
                    stopVideoThread(false);
                    currPlayTime = playBack_StartTime;
                    Log.i("TAG", "Handler 5-0:" + currPlayTime);
                    break;
            }
        }
    };

    //-- GMS --
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("TAG", "newProgress = " + newProgress);
            if (progressDialog != null) {
                int progress200 = progressDialog.getProgress();
                int nPross = newProgress / 5;
                if (progress200 < nPross && isSDCardPB) {
                    progressDialog.setProgress(nPross);
                }
            }
        }
    };

    /**
     * Sets up the WebView for a GMS download and loads the "ask" URL; page finishes drive the
     * polling, and a file response reaches MyWebViewDownLoadListener.
     */
    private void DownloadForWebView(final String downloadUrl) {
        webview01.setWebChromeClient(new WebChromeClient());
        webview01.getSettings().setJavaScriptEnabled(true);
        webview01.getSettings().setDomStorageEnabled(true);
        webview01.setDownloadListener(new MyWebViewDownLoadListener());
        // Each load ends in onPageFinished, which decides between an https retry, a reload, a
        // switch to the "get" URL or a retry after a delay.
        webview01.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String sUrl) {
                super.onPageFinished(view, sUrl);

                // 被轉址到 https 時改用新的 API 重新下載
                if (!sUrl.equals(downloadUrl) && sUrl.indexOf("https") >= 0 && isDownload && isSDCardPB && isDownloaning) {
                    Log.i("TAG", "WebDownloadActivity onPageFinished playSDVideo_GMS Https");
                    playSDVideo_GMS(playCH, true, true);
                } else if (isDownload && isDownloaning) {
                    // evaluateJavascript returns the page HTML as a JSON string, in quotes, or the
                    // text "null" when nothing came back.
                    view.evaluateJavascript("document.getElementsByTagName('html')[0].innerHTML;", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String jsfunctionstr) {
                            // An empty result reloads the same URL at once.
                            if (jsfunctionstr.equals("null")) {
                                Log.d("TAG", "onReceiveValue null");
                                webview01.loadUrl(sUrl);
                            } else {
                                // Only the "ask" URL reports status; because the result starts
                                // with a quote, a marker found at all is at an index above 0.
                                if (isDownloaning && sUrl.indexOf("ask") > 0) {
                                    // The server could not prepare the file; retry the same
                                    // request after 200 ms.
                                    if ((jsfunctionstr.indexOf(DOWNLOAD_RESULT_BACKUP_FAIL) > 0) || (jsfunctionstr.indexOf(DOWNLOAD_RESULT_CREATE_FAIL) > 0)) {//CREATE FAIL
                                        Log.d("TAG", "onReceiveValue " + DOWNLOAD_RESULT_BACKUP_FAIL);
                                        reTryWebUrl(sUrl, 200);
                                    } else if (jsfunctionstr.indexOf(DOWNLOAD_RESULT_DOWNLOAD_OK) > 0) {//DOWNLOAD OK
                                        Log.d("TAG", "onReceiveValue " + DOWNLOAD_RESULT_DOWNLOAD_OK);
                                        // Ready: replacing "ask" with "get" turns
                                        // "type=repbmp4ask" into "type=repbmp4get", which fetches
                                        // the file.
                                        String getUrl = sUrl.replace("ask", "get");
                                        if (progressDialog != null)
                                            progressDialog.setProgress(20);
                                        webview01.loadUrl(getUrl);
                                    } else {
                                        // No known marker yet means the server is still preparing;
                                        // poll again after a second.
                                        reTryWebUrl(sUrl, 1000);
                                    }
                                } else if (isDownloaning && sUrl.indexOf("get") > 0) {
                                    // A "get" page that finished without starting a file download
                                    // is loaded again.
                                    Log.d("TAG", "onReceiveValue isDownloaning && sUrl.indexOf(\"get\")");
                                    webview01.loadUrl(sUrl);
                                }
                            }
                        }
                    });
                }
            }

            // For SD downloads a load error ends the download through Msg01Handler case 13.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("TAG", "onReceivedError 加載錯誤");
                if (isSDCardPB && isDownload) {
                    Message msg = new Message();
                    msg.what = 13;
                    Msg01Handler.sendMessage(msg);
                }
            }

            // Certificate problems are left to the user: continue proceeds, cancel or back stops
            // the load.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e("TAG", "sslError:" + error.toString());
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayBackVideoActivity.this);
                builder.setMessage(getResources().getString(R.string.ssl_err_01));
                builder.setPositiveButton(getResources().getString(R.string.ssl_err_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Starts the first request; the later steps come from the callbacks set above.
        webview01.loadUrl(downloadUrl);
        webview01.addJavascriptInterface(new JavaScriptInterfaceBlobDownload(PlayBackVideoActivity.this), "Android");
    }

    /**
     * Called when the WebView meets a file response; SD downloads show 80, and a DownloadTask
     * copies the file to gms_download_file_path.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimeType,
                                    long contentLength) {
            Log.i("TAG", "MyWebViewDownLoadListener 001:" + contentLength);

            try {
                if (isSDCardPB) {
                    progressDialog.setProgress(80);
                }

                DownloadTask downloadTask = new DownloadTask();
                downloadTask.execute(url, gms_download_file_path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Markers searched for in the "ask" page HTML by onPageFinished.
     */
    private static final String DOWNLOAD_RESULT_BACKUP_FAIL = "BACKUP FAIL";
    private static final String DOWNLOAD_RESULT_CREATE_FAIL = "CREATE FAIL";
    private static final String DOWNLOAD_RESULT_DOWNLOAD_OK = "DOWNLOAD OK";
    private static final String DOWNLOAD_RESULT_HANDLING = "HANDLING";

    /**
     * Reloads sUrl after sec milliseconds, waiting on a new thread and loading on the UI thread,
     * and does nothing when the download ended meanwhile.
     */
    private void reTryWebUrl(final String sUrl, final int sec) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(sec);
                } catch (Exception ex) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDownloaning) {
                            Log.d("TAG", "onReceiveValue runOnUiThread");
                            webview01.loadUrl(sUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads GPS for network GMS playback on a worker thread: converts the query window to epoch
     * seconds with the device offset, asks the device, and redraws when the first fix moved.
     */
    private void load_GPS_Data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String user = deviceManagement.getAcc();
                String pwd = deviceManagement.getPwd();
                String deviceid = deviceManagement.getDeviceid();
                String ip = deviceManagement.getIp();
                String hport = deviceManagement.getHPort();
                String spbtime = "";
                String epbtime = "";
                // Wall-clock times are parsed as if UTC, so subtracting the device offset gives
                // the real epoch: "12:00:00" with an offset of 3600 yields 11:00:00 UTC.
                SimpleDateFormat sdf_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf_.setTimeZone(TimeZone.getTimeZone("UTC"));
                // the segment's times are the vehicle's local time
                if (gms_device_tz.equals("")) gms_device_tz = getGMS_Device_TimeZone();
                // Looked up here when still empty; a non-numeric value throws out of this thread
                // and no GPS is loaded.
                int iTZ = Integer.valueOf(gms_device_tz);
                String dc_time = "";
                try {

                    // After the first refresh the query starts at the last refresh time instead of
                    // the segment start.
                    if (gms_PB_currTime.equals("")) {
                        dc_time = playBack_StartTime.substring(0, 10) + " " + playBack_StartTime.substring(11, 19);
                    } else {
                        dc_time = gms_PB_currTime.substring(0, 10) + " " + gms_PB_currTime.substring(11, 19);
                    }
                    Date startTime3 = sdf_.parse(dc_time);
                    Calendar c = Calendar.getInstance();
                    c.setTime(startTime3);
                    Date d = c.getTime();
                    spbtime = String.valueOf(d.getTime());
                    // Dropping the last three digits of the millisecond count divides it by 1000,
                    // giving epoch seconds.
                    spbtime = spbtime.substring(0, spbtime.length() - 3);
                    long lspbtime = Long.valueOf(spbtime);
                    lspbtime = lspbtime - iTZ;
                    spbtime = String.valueOf(lspbtime);

                    dc_time = playBack_EndTime.substring(0, 10) + " " + playBack_EndTime.substring(11, 19);
                    startTime3 = sdf_.parse(dc_time);
                    Calendar c2 = Calendar.getInstance();
                    c2.setTime(startTime3);
                    Date d2 = c2.getTime();
                    epbtime = String.valueOf(d2.getTime());
                    epbtime = epbtime.substring(0, epbtime.length() - 3);
                    long lspbtime2 = Long.valueOf(epbtime);
                    lspbtime2 = lspbtime2 - iTZ;
                    epbtime = String.valueOf(lspbtime2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A failed conversion leaves a bound empty, and then no request is made.
                if (!spbtime.equals("") && !epbtime.equals("")) {
                    GetGMS_Datas getGmsData = new GetGMS_Datas();
                    String jsondata = "";
                    jsondata = getGmsData.getDeviceGPS(ip, hport, user, pwd, spbtime, epbtime, deviceid);
                    Log.i("TAG03", "load_GPS_Data 003:" + jsondata);
                    try {
                        if (!jsondata.equals("") && !jsondata.equals("[]")) {
                            JSONArray gpsAry = new JSONArray(jsondata);
                            // Only the first fix of the returned array is used.
                            if (gpsAry.length() > 0) {
                                JSONObject gpsOne = (JSONObject) gpsAry.get(0);
                                float lat = Float.valueOf(gpsOne.getString("lat"));
                                float lng = Float.valueOf(gpsOne.getString("lng"));
                                float dir = Float.valueOf(gpsOne.getString("dir"));
                                vAngle = dir;

                                // An unchanged position draws nothing; getTrackGPS posts the
                                // drawing to the screen's thread, which map calls need.
                                if ((gms_gps_lat != lat) || (gms_gps_lng != lng)) {
                                    gms_gps_lat = lat;
                                    gms_gps_lng = lng;
                                    getTrackGPS();
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Redraws the track 500 ms later on the screen's thread: appends the fix, centers at zoom 16,
     * and draws the heading marker, a red start marker and the red line.
     */
    private void getTrackGPS() {
        MsgSDCardHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Nothing is drawn before the map is ready or while a coordinate is exactly 0.
                    if (bGoogleMap_Ready && (gms_gps_lat != 0) && (gms_gps_lng != 0)) {
                        mPos = new LatLng(gms_gps_lat, gms_gps_lng);

                        path.add(mPos);
                        points.add(mPos);
                        gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPos, 16));

                        // The arrow picks one of 16 headings, each covering 22.5 degrees, with the
                        // first wrapping around north, so 90 degrees falls between 78.78 and
                        // 101.28 and gets a5.
                        marker = new MarkerOptions();
                        marker.position(mPos);
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
                        marker.anchor(0.5f, 0.5f);
                        marker.draggable(false);
                        marker.visible(true);
                        // 依行進方向選擇箭頭圖示
                        if (348.78 <= vAngle || (0 <= vAngle && vAngle < 11.27)) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
                        } else if (11.27 <= vAngle && vAngle < 33.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
                        } else if (33.78 <= vAngle && vAngle < 56.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
                        } else if (56.28 <= vAngle && vAngle < 78.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
                        } else if (78.78 <= vAngle && vAngle < 101.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
                        } else if (101.28 <= vAngle && vAngle < 123.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
                        } else if (123.78 <= vAngle && vAngle < 146.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
                        } else if (146.28 <= vAngle && vAngle < 168.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
                        } else if (168.78 <= vAngle && vAngle < 191.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
                        } else if (191.28 <= vAngle && vAngle < 213.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
                        } else if (213.78 <= vAngle && vAngle < 236.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
                        } else if (236.28 <= vAngle && vAngle < 258.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
                        } else if (258.78 <= vAngle && vAngle < 281.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
                        } else if (281.28 <= vAngle && vAngle < 303.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
                        } else if (303.78 <= vAngle && vAngle < 326.28) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
                        } else if (326.28 <= vAngle && vAngle < 348.78) {
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));
                        }

                        // The map is cleared and redrawn each time because old markers are not
                        // kept.
                        if (points.size() > 0) {
                            gmap.clear();
                        }

                        gmap.addMarker(marker);

                        //#start
                        MarkerOptions markerOptions = new MarkerOptions();
                        // The start marker always sits on the first point collected since the last
                        // intiGPS.
                        start = points.get(0);
                        markerOptions.position(start);
                        markerOptions.visible(true);//顯示或隱藏Marker。
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        gmap.addMarker(markerOptions);

                        for (int i = 0; i < path.size(); i++) {
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.addAll(points);
                            polylineOptions.color(Color.RED);
                            Polyline polyline = gmap.addPolyline(polylineOptions);
                            polyline.setWidth(8f); // 設置線寬
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Resets the track: creates the lists when missing, empties them, and clears the map when it
     * exists.
     */
    private void intiGPS() {
        if (points == null) {
            points = new ArrayList<LatLng>();
        }
        if (path == null) {
            path = new ArrayList<LatLng>();
        }

        points.clear();
        path.clear();
        // Emptied so the next GPS query and the 10-second refresh count start again from the
        // segment start.
        gms_PB_currTime = "";
        if (gmap != null) {
            gmap.clear();
        }
    }
}
