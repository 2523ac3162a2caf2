/*
 * Builds and drives one row of the home device list. The row is an inflated layout with a compact
 * card, a video player panel and a map panel, and its widgets are wired to listeners here.
 * Playback and voice state lives in the shared DeviceManagement record from ListViewData: Y/N
 * flags plus references to running stream, audio and mic tasks. Because that state sits outside
 * this view, a rebuilt row restores itself from the record and reuses any task still running. Each
 * stream is a TimerTask picked by device type and P2P flag; it gets this instance and the private
 * handler, and decoded frames come back through refreshImage. Row-level requests go to the list's
 * handler as numbered messages that carry the row position, and GPS polling redraws a marker and
 * track on the map panel.
 */
package com.jalviria.vacroncam3.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.tool.device.PlayerBar_I;
import com.jalviria.vacroncam3.tool.device.Simple_I;
import com.jalviria.vacroncam3.tool.device.VideoView_I;
import com.jalviria.vacroncam3.tool.relay_voice.GetMicAutio_Relay;
import com.jalviria.vacroncam3.tool.relay_voice.ToTalk_GMS;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;
import com.google.android.gms.maps.CameraUpdate;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * What gets displayed is convertView, returned by getView. The player-interface getters hand out
 * some of its widgets and return null for others.
 */
public class DeviceListView extends View implements OnMapReadyCallback, PlayerBar_I, VideoView_I , Simple_I {

    /**
     * True shows the compact card with the player panel collapsed until it is opened. False shows
     * the player panel directly.
     */
    boolean isSimpleType = false;

    final static String TAG = "DEVICE_LIST_VIEW";
    /**
     * Local mirror of the record's open-player flag. openPlayerClickListener toggles it and writes
     * it back.
     */
    boolean isOpenPlayer = false;
    boolean isOpenMap = false;

    Activity activity;
    Bundle mapViewBundle = null;
    Home_Fragment fragment;
    View convertView;

    ConstraintLayout cs_all_video_play;
    ConstraintLayout cs_simple;
    ConstraintLayout cs_player;
    ConstraintLayout cs_map;

    ImageButton ib_simple_openPlayer;
    ImageButton ib_Player_openMap;

    TextView tv_name_simple;
    TextView tv_name_player;

    //gmap_init
    private GoogleMap gmap = null;
    private boolean bGoogleMap_Ready = false;


    //player
    RelativeLayout rl_player_bar;
    ImageButton ib_video_play;
    ImageButton ib_video_stop;
    ImageButton ib_bar_tool;
    ImageView iv_video;
    TextView tv_PlayCH;
    ImageButton ib_bar_left;
    ImageButton ib_bar_right;
    ImageButton ib_bar_voice;
    ImageButton ib_bar_full;
    ProgressBar loading_player;
    /**
     * Row index sent as msg.obj in every message to handlerList. A non-empty utf8 constructor
     * argument overrides it.
     */
    int position = -1;
    ImageView iv_background;
    /**
     * Gates refreshImage, which shows frames only while this is true. playVideo and changeCH set
     * it; stopVideo and the relay restart clear it.
     */
    boolean isSetBitmap = false;
    /**
     * One-based channel on screen. titleCH holds the channel count, and the left and right buttons
     * wrap playVideoCH within 1..titleCH.
     */
    public int playVideoCH = 0;
    int titleCH = 0;
    /**
     * When true, the next frame shown is written as the preview JPEG, and saveImage then clears
     * it. As a result each play start stores one frame.
     */
    boolean isSaveImage = true;
    TextView tv_online_status_video;
    TextView tv_online_status;


    //map
    RelativeLayout rl_map;
    final MapView mapView;
    boolean isGetGPS = false;
    private Thread getGPSThread = null;

    //var
    private String dAcc = "";
    private String dPwd = "";
    private String deviceID = "";
    private String deviceName = "";
    private String deviceIP = "";
    private int devicePort = 80;

    //GPS
    static final int GPS_Handler = 0;
    double pX;
    double pY;
    /**
     * Latest parsed latitude (mX) and longitude (mY). The GPS thread writes them and getTrackGPS
     * reads them on the UI thread.
     */
    double mX;
    double mY;
    String strGPS = "";
    int zoomMap = 0;
    String addGPS = "";
    MarkerOptions marker;
    LatLng mPos;
    /**
     * Every position received since the last showGPS. The first entry becomes the start marker,
     * and the whole list is drawn as the red track.
     */
    ArrayList<LatLng> points;
    LatLng start;
    List<LatLng> path;
    String vName;
    /**
     * Heading in degrees taken from GPS field 8; getTrackGPS uses it to pick one of sixteen arrow
     * icons.
     */
    double vAngle;
    /**
     * Numeric device type parsed from the record. Only 8 and 10 keep the map button enabled, and 8
     * also drives the status labels.
     */
    int devictType;
    Handler handlerMAP = new Handler();

    //handler
    Handler handlerList;

    //voice
    boolean isOpenVoice = false;
    boolean isOpenAudio = false;
    boolean isPlayTwoWayVideo = false;

    //view Full
    SurfaceView surfView;
    ImageView fullView;

    //Simple third layout
    ImageButton ib_simple_tap_voice;
    ImageButton ib_simple_tap_function;
    ImageButton ib_simple_tap_full;
    TextView tv_voice_status;
    TextView tv_voice_status_video;

    //*****************************************//
    //*************  Simple Player  ***********//
    //*****************************************//
    //SimpleDevice
    Button btn_simple_open_player;

    //ALL View
    ArrayList<String> ALL_DName = new ArrayList<String>();
    //ALL_DATA
    ListViewData listViewData;
    //SimpleDevice
    public DeviceListView(Activity type, Home_Fragment fragment, LayoutInflater inflater, ListViewData listViewData, int position, boolean isSimpleType, Handler handler, String utf8) {
        super(type);
        this.activity = type;
        this.fragment = fragment;
        //************ FIND ID ************//
        convertView = inflater.inflate(R.layout.home_video_player, null);

        cs_all_video_play =  convertView.findViewById(R.id.cs_all_video_play);

        cs_simple = convertView.findViewById(R.id.cs_simple);
        cs_player = convertView.findViewById(R.id.cs_player);
        cs_map = convertView.findViewById(R.id.cs_map);


        ib_simple_openPlayer = convertView.findViewById(R.id.ib_open_video);
        ib_Player_openMap = convertView.findViewById(R.id.ib_bar_map);

        tv_name_simple = convertView.findViewById(R.id.tv_name);
        tv_name_player = convertView.findViewById(R.id.tv_name_video);


        rl_player_bar = convertView.findViewById(R.id.rl_player_bar);
        ib_video_play = convertView.findViewById(R.id.ib_video_play);


        mapView =  convertView.findViewById(R.id.mapView);
        rl_map = convertView.findViewById(R.id.rl_map);

        ib_video_stop = convertView.findViewById(R.id.ib_bar_play);
        ib_bar_tool = convertView.findViewById(R.id.ib_bar_tool);
        iv_video = convertView.findViewById(R.id.iv_video);
        tv_PlayCH = convertView.findViewById(R.id.tv_PlayCH);
        ib_bar_left = convertView.findViewById(R.id.ib_bar_left);
        ib_bar_right = convertView.findViewById(R.id.ib_bar_right);
        loading_player = convertView.findViewById(R.id.loading_player);
        iv_background = convertView.findViewById(R.id.iv_background);
        tv_online_status_video = convertView.findViewById(R.id.tv_online_status_video);
        tv_online_status = convertView.findViewById(R.id.tv_online_status);


        ib_bar_voice = convertView.findViewById(R.id.ib_bar_voice);
        ib_bar_full = convertView.findViewById(R.id.ib_bar_full);

        ib_simple_tap_voice = convertView.findViewById(R.id.ib_simple_tap_voice);
        ib_simple_tap_function = convertView.findViewById(R.id.ib_simple_tap_function);
        ib_simple_tap_full = convertView.findViewById(R.id.ib_simple_tap_full);

        tv_voice_status = convertView.findViewById(R.id.tv_voice_status);
        tv_voice_status_video =  convertView.findViewById(R.id.tv_voice_status_video);

        //SimpleDevice
        btn_simple_open_player = convertView.findViewById(R.id.btn_simple_open_player);


        this.isSimpleType = isSimpleType;
        this.listViewData = listViewData;
        this.handlerList = handler;
        this.position = position;
        if (utf8!= null&& !utf8.equals("")){
            this.position = Integer.valueOf(utf8);
        }
        // The order matters: setUI reads devictType and titleCH, which setInitDate fills, and
        // setUI may start playback, which needs the listeners already bound.
        setListener();
        setInitDate();
        setUI();
    }

    /**
     * Copies channel count, type and credentials out of the record. One try wraps every step, so a
     * failed parse stops the rest. For example, a non-numeric channel string leaves titleCH at 0
     * and every later field at its default.
     */
    public void setInitDate(){
        try{
            titleCH = Integer.valueOf(listViewData.getDeviceManagement().getCh());
            devictType = Integer.valueOf(listViewData.getDeviceManagement().getType());
            dAcc = listViewData.getDeviceManagement().getAcc();
            dPwd = listViewData.getDeviceManagement().getPwd();
            deviceID = listViewData.getDeviceManagement().getUid();
            deviceName = listViewData.getDeviceManagement().getName();
            // Type 8 rows use the vehicle id as the display name in place of the stored name.
            if( Integer.valueOf(listViewData.getDeviceManagement().getType()) == 8 ) deviceName = listViewData.getDeviceManagement().getVehicleid();
        }catch (Exception err){
            Log.d(TAG,"");
        }
    }
    public void  setDevicesName(ArrayList<String> allDName){
        this.ALL_DName = allDName;
    }

    /**
     * Forwards onCreate and onResume to the MapView itself, since a MapView only renders after
     * those calls. getMapAsync later delivers onMapReady. Marking the list data as created stops
     * openMapClickListener from creating the map a second time, and the saved bundle is kept on
     * the list data.
     */
    private void createMap(){
        mapViewBundle = listViewData.getMapBundle();
        mapView.onCreate(mapViewBundle);
        mapView.onResume();
        mapView.getMapAsync(this);
        listViewData.setIsCreateMap(true);
        mapView.setFocusableInTouchMode(true);
    }

    private void setListViewData(){
        listViewData.setDeviceListView(this);
    }

    public View getView(){
        return convertView;
    }
    /**
     * Restores the row from the record's flags in this order: map button, channel, voice
     * availability, preview image, layout mode with playback, map, title, voice icons and GMS
     * status.
     */
    public void setUI(){
        //map
        if( devictType != 10 && devictType != 8 ){
            ib_Player_openMap.setEnabled(false);
            ib_Player_openMap.setAlpha((float) 0.3);
        }

        //CH
        try{
            // The saved channel is looked up per user account and device serial. For example, "3"
            // gives channel 3, while "0" or a negative value falls back to 1. A non-numeric value
            // throws, and the empty catch then leaves playVideoCH at 0 with the label unchanged.
            int tempCH = Integer.valueOf(AccountManagementUtil.getPlayCH(activity,Home_Fragment.user_account,listViewData.getDeviceManagement().getSerial_NO()));
            if( tempCH > Integer.valueOf(0) ){
                playVideoCH = tempCH;
                listViewData.getDeviceManagement().setPlayCH(String.valueOf(playVideoCH));
                tv_PlayCH.setText(String.valueOf(playVideoCH));
            }else{
                playVideoCH = 1;
                listViewData.getDeviceManagement().setPlayCH(String.valueOf(playVideoCH));
                tv_PlayCH.setText(String.valueOf(playVideoCH));
            }
        }catch (Exception err){
        }

        // Talk is disabled for type 6 without P2P and for every type 1 device. Both the compact
        // and the player-bar voice buttons are dimmed.
        if( (Integer.valueOf(listViewData.getDeviceManagement().getType())==6) && listViewData.getDeviceManagement().getIs_P2P().equals("N") ) {
            ib_simple_tap_voice.setEnabled(false);
            ib_simple_tap_voice.setAlpha((float) 0.3);
            ib_bar_voice.setEnabled(false);
            ib_bar_voice.setAlpha((float) 0.3);
        }else if( Integer.valueOf(listViewData.getDeviceManagement().getType())==1 ) {
            ib_simple_tap_voice.setEnabled(false);
            ib_simple_tap_voice.setAlpha((float) 0.3);
            ib_bar_voice.setEnabled(false);
            ib_bar_voice.setAlpha((float) 0.3);
        }

        //1.刷新背景
        refreshPreviewImage(false);
        //2. 顯示模式
        if( isSimpleType ){
            Log.i("TAG","A001");
            cs_simple.setVisibility(View.VISIBLE);
            cs_player.setVisibility(View.GONE);
            if( listViewData.getDeviceManagement().getIsPlayVideo().equals("Y") ){
                if( listViewData.getDeviceManagement().getIsOpenPlayer() || listViewData.getDeviceManagement().getIsFull() ){ //上次停留在FullView直接打開視窗撈畫面
                    isOpenPlayer = true;
                    listViewData.getDeviceManagement().setIsOpenPlayer(isOpenPlayer);
                    cs_player.setVisibility(View.VISIBLE);
                    ib_simple_openPlayer.setImageResource(R.drawable.home_simple_video_close);
                    playVideo();
                }
            }else{
                // stopVideo(true) also clears the persisted map, voice and audio flags, so a
                // stopped row comes back fully reset.
                stopVideo(true);
            }
        }else{
            cs_simple.setVisibility(View.GONE);
            cs_player.setVisibility(View.VISIBLE);
            if( listViewData.getDeviceManagement().getIsPlayVideo().equals("Y") ){
                playVideo();
            }else{
                stopVideo(true);
            }
        }
        //GPS
        if( listViewData.getDeviceManagement().getIsOpenMap().equals("Y") ){
            createMap();
            isOpenMap = true;
            cs_map.setVisibility(VISIBLE);
            listViewData.getDeviceManagement().setIsOpenMap("Y");
            ib_Player_openMap.setImageResource(R.drawable.home_player_bar_gps_on);
            showGPS();
        }

        //Title
        setDeviceName(listViewData.getDeviceManagement().getName());
        if( Integer.valueOf(listViewData.getDeviceManagement().getType()) == 8 ) setDeviceName(listViewData.getDeviceManagement().getVehicleid());

        //VOICE
        if( listViewData.getDeviceManagement().getIsOpenVoice().equals("Y") ){
            isOpenVoice = true;
            isOpenAudio = true;
            listViewData.getDeviceManagement().setIsOpenAudio("Y");
            setVoicUI(true);
        }else{
            isOpenVoice = false;
            setVoicUI(false);
        }

        //Simple
        if( listViewData.getDeviceManagement().getIsSimple_Connect() ){
            ib_bar_voice.setEnabled(false);
            ib_bar_voice.setAlpha((float) 0.3);
        }

        // Type 8 rows show online, driving, overspeed or offline from the record's status and GPS
        // fields.
        if( devictType == 8 ) showGMS_Device_Status();
    }

    private void setDeviceName(String deviceName){
        tv_name_simple.setText(deviceName);
        tv_name_player.setText(deviceName);
    }


    /********************************************************
     *
     *
     *           LISTENER
     *
     *
     * ******************************************************/
    private void setListener() {
        // Binds the row's own widgets; the full-view buttons are bound in openFullView.
        ib_video_play.setOnClickListener(videoPlayClickListener);
        ib_video_stop.setOnClickListener(videoStopClickListener);
        ib_bar_tool.setOnClickListener(barToolClickListener);
        ib_bar_left.setOnClickListener(ib_bar_leftClickListener);
        ib_bar_right.setOnClickListener(ib_bar_rightClickListener);
        ib_bar_voice.setOnClickListener(ib_voiceClickListener);
        ib_bar_full.setOnClickListener(ib_bar_fulltClickListener);
        ib_Player_openMap.setOnClickListener(openMapClickListener);
        // Tapping the player panel toggles the control bar. Touches on the map panel adjust the
        // fragment's interception flag.
        cs_player.setOnTouchListener(cs_playerOnTouchListener);
        rl_map.setOnTouchListener(rl_mapClickListener);
        // Simple layout
        ib_simple_openPlayer.setOnClickListener(openPlayerClickListener);
        // The icon button and the text button on the compact card share one toggle listener.
        btn_simple_open_player.setOnClickListener(openPlayerClickListener);
        ib_simple_tap_voice.setOnClickListener(ib_voiceClickListener);
        // The compact function button and the player tool button both open the device control
        // screen.
        ib_simple_tap_function.setOnClickListener(barToolClickListener);
        ib_simple_tap_full.setOnClickListener(ib_simple_fulltClickListener);
    }

    /**
     * Toggles two-way talk for this row. It first makes sure the mic permission is granted, then
     * always closes listen-only audio. After that it either starts voice, which includes audio, or
     * stops it, and updates the full-screen controls when they are showing.
     */
    private OnClickListener ib_voiceClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {

            // On API 23+ without RECORD_AUDIO, permission is requested with request code 3 and the
            // tap does nothing else. The user has to tap again once permission is granted.
            if (Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);//宣告一個要詢問權限申請的陣列，透過requestPermissions這method請求權限
                return;
            }
            // Resetting audio before the toggle means a tap never leaves listen-only audio running
            // beside or instead of voice.
            fragment.ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
            fragment.setIsOpenAudio(false);
            closeAudio();
            isOpenVoice ^= true;
            if (isOpenVoice) {
                //關閉錄影才開啟聲音 來自於選單可以一開始只開聲音
                if (listViewData.getDeviceManagement().getIsPlayVideo().equals("N") && listViewData.getDeviceManagement().m_videoThread == null) {
                    fragment.stopAllVideo();
                    isOpenVoice = true;
                    Log.d(TAG, "fragment.stopAllVideo");
                }
                listViewData.getDeviceManagement().setIsOpenVoice("Y");
                setVoicUI(true);
                openVoice();
                // The full-screen copies of the voice icon and status label only change while this
                // row is in full screen.
                if (listViewData.getDeviceManagement().getIsFull()) {
                    fragment.ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_on);
                    fragment.tv_voice_status_Full.setVisibility(View.VISIBLE);
                }
            } else {
                listViewData.getDeviceManagement().setIsOpenVoice("N");
                closeVoice();
                setVoicUI(false);
                if (listViewData.getDeviceManagement().getIsFull()) {
                    fragment.ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                    fragment.tv_voice_status_Full.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * In full screen the channel label is updated first, then close-play (what 4) and to-full
     * (what 5) are sent in that order.
     */
    private OnClickListener ib_simple_fulltClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            fragment.tv_PlayCH_Full.setText(String.valueOf(playVideoCH));
            toHandler_SIMPLE_TO_FULL();
        }
    };

    /**
     * Sends to-full (what 3) without the close-play message the compact path sends.
     */
    private OnClickListener ib_bar_fulltClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            fragment.tv_PlayCH_Full.setText(String.valueOf(playVideoCH));
            toHandler_TO_FULL();
        }
    };
    /**
     * Steps to the previous channel. Mic threads are built for a specific channel (see openVoice),
     * so talk is closed first. The saved preview is deleted so the old channel's image is not
     * shown on the new one.
     */
    private OnClickListener ib_bar_leftClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteViewImage();
            if( isOpenVoice ){
                closeVoice();
                isOpenVoice = false;
                setVoicUI(false);
                fragment.ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                fragment.tv_voice_status_Full.setVisibility(View.GONE);
            }
            // Wraps downward. With titleCH 4, channel 3 becomes 2 and channel 1 becomes 4.
            if( playVideoCH > 1 ){
                playVideoCH -=1;
            }else{
                playVideoCH = titleCH;
            }
            listViewData.getDeviceManagement().setPlayCH(String.valueOf(playVideoCH));
            fragment.tv_PlayCH_Full.setText(String.valueOf(playVideoCH));
            iv_background.setImageBitmap(null);
            iv_background.setVisibility(VISIBLE);
            if( listViewData.getDeviceManagement().getIsFull() ){
                if( fullView != null )
                    fullView.setImageResource(R.color.df_bg_color);
            }
            // Switches in place only on a live direct P2P stream. Any other case (relay, IP stream
            // or no stream) drops relay and restarts, and playVideo reads the new channel from the
            // record.
            if(  listViewData.getDeviceManagement().m_videoThread != null && listViewData.getDeviceManagement().m_videoTimer != null && playVideoCH > 0 && listViewData.getDeviceManagement().getIsRelay().equals("N") && listViewData.getDeviceManagement().getIs_P2P().equals("Y")){
                changeCH(playVideoCH);
            }else{
                listViewData.getDeviceManagement().setIsRelay("N");
                stopVideoThread();
                playVideo();
            }
        }
    };
    /**
     * Steps to the next channel, with the same voice shutdown, preview reset and restart rules as
     * the left button.
     */
    private OnClickListener ib_bar_rightClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteViewImage();
            if( isOpenVoice ){
                closeVoice();
                isOpenVoice = false;
                setVoicUI(false);
                fragment.ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                fragment.tv_voice_status_Full.setVisibility(View.GONE);
            }
            // Wraps upward. With titleCH 4, channel 2 becomes 3 and channel 4 becomes 1. If
            // titleCH is 0 because setInitDate failed, every press gives 1.
            if( playVideoCH < titleCH ){
                playVideoCH +=1;
            }else{
                playVideoCH = 1;
            }
            listViewData.getDeviceManagement().setPlayCH(String.valueOf(playVideoCH));
            fragment.tv_PlayCH_Full.setText(String.valueOf(playVideoCH));
            iv_background.setImageBitmap(null);
            iv_background.setVisibility(VISIBLE);
            if( listViewData.getDeviceManagement().getIsFull() ){
                if( fullView != null )
                    fullView.setImageResource(R.color.df_bg_color);
            }
            if(  listViewData.getDeviceManagement().m_videoThread != null && listViewData.getDeviceManagement().m_videoTimer != null && playVideoCH > 0 && listViewData.getDeviceManagement().getIsRelay().equals("N")  && listViewData.getDeviceManagement().getIs_P2P().equals("Y")){
                changeCH(playVideoCH);
            }else{
                listViewData.getDeviceManagement().setIsRelay("N");
                stopVideoThread();
                playVideo();
            }
        }
    };


    //全展開或關閉展開版CONTROL
    private OnTouchListener cs_playerOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if( listViewData.getDeviceManagement().getIsPlayVideo().equals("Y") ){
                if( rl_player_bar.getVisibility() == GONE ){
                    rl_player_bar.setVisibility(VISIBLE);
                }else{
                    rl_player_bar.setVisibility(GONE);
                }
            }
            return false;
        }
    };

    private OnClickListener barToolClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            Log.d("DEVICE_LIST_VIEW","barToolClickListener");
            toDeviceControl();
        }
    };

    private OnClickListener videoStopClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            stopVideo(true);
        }
    };

    /**
     * In full screen, the fragment's bar is shown and its play button hidden before play is
     * requested through the list handler with what 2.
     */
    private OnClickListener videoPlayClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            if( listViewData.getDeviceManagement().getIsFull() ) {
                fragment.rl_player_bar_full.setVisibility(View.VISIBLE);
                fragment.ib_video_play.setVisibility(View.GONE);
                fragment.tv_PlayCH_Full.setVisibility(View.VISIBLE);
            }
            toHandler_CLICK_PLAY();
        }
    };
    /**
     * The fragment's intercept flag is set to true on every map touch event except ACTION_UP,
     * which sets it back to false. Returning false lets the map still receive the gesture.
     */
    private OnTouchListener rl_mapClickListener = new OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if( event.getAction()  == MotionEvent.ACTION_UP ){
                fragment.setIsInterceptTouchEvent(false);
            }else{
                fragment.setIsInterceptTouchEvent(true);
            }
            return false;
        }
    };
    /**
     * Opens or collapses the compact player. The close-play message is skipped only when opening
     * while voice is on, so a stream kept for voice keeps running. The stored flag is read before
     * it is updated, then the row asks to move to the top and, when opening, requests play.
     */
    private OnClickListener openPlayerClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            isOpenPlayer ^= true;
            // (voice off and player closed) or player open reduces to: voice off, or the player
            // was open before this tap.
            if( (listViewData.getDeviceManagement().getIsOpenVoice().equals("N") && !listViewData.getDeviceManagement().getIsOpenPlayer()) || listViewData.getDeviceManagement().getIsOpenPlayer() ) {
                toHandler_CLOSE_PLAY();
            }
            listViewData.getDeviceManagement().setIsOpenPlayer(isOpenPlayer);
            if( isOpenPlayer ){
                open_simplePlayer();
            }else{
                close_simplePlayer();
            }
            toHandler_TO_TOP();
            if( isOpenPlayer ) toHandler_CLICK_PLAY();
        }
    };

    /**
     * Toggles the map panel and persists the choice in the record. The map and GPS polling are
     * only created when the list data has no map yet. Closing hides the panel and removes any
     * pending poll.
     */
    private OnClickListener openMapClickListener = new OnClickListener(){

        @Override
        public void onClick(View v) {
            isOpenMap ^= true;
            if( isOpenMap ){
                cs_map.setVisibility(VISIBLE);
                listViewData.getDeviceManagement().setIsOpenMap("Y");
                ib_Player_openMap.setImageResource(R.drawable.home_player_bar_gps_on);
                if( listViewData.getIsCreateMap() == false ) {
                    createMap();
                    showGPS();
                }
            }else{
                cs_map.setVisibility(GONE);
                listViewData.getDeviceManagement().setIsOpenMap("N");
                ib_Player_openMap.setImageResource(R.drawable.home_player_bar_gps);
                if( handler != null ) handler.removeCallbacks(runnableGPS);
            }
            toHandler_TO_TOP();
        }
    };
    /********************************************************
     *        Map
     * ******************************************************/
    private Runnable runnableGPS = new Runnable() {
        @Override
        public void run() {
            getGPS();
            long rangeTime = 5*1000;
            if( devictType == 8 ) rangeTime = 1000*15;
            handler.postDelayed(this,rangeTime);
        }

        // For type 8 the GPS text and status come from the record. Every other type queries the
        // fleet server with this device's account and id. The returned map is parsed as
        // comma-separated RMC-style fields. Any exception, including a null map, is swallowed and
        // that tick is dropped.
        private void getGPS() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        HashMap<String, String> hashSDVR1 = null;
                        if( devictType == 8 ){
                            hashSDVR1 = new HashMap<String, String>();
                            hashSDVR1.put("GPS",listViewData.getDeviceManagement().getGPS());
                            hashSDVR1.put("STATUS",listViewData.getDeviceManagement().getGMS_device_onLine_Status());
                            Log.i("TAG","runnableGPS:"+listViewData.getDeviceManagement().getDeviceid()+","+listViewData.getDeviceManagement().getGMS_device_onLine_Status()+","+listViewData.getDeviceManagement().getGPS());
                        }else{
                            fuho_p2p_fleetSrv SDVR = new fuho_p2p_fleetSrv("p2p.fleet-server.example" , "24680", "guest", "guest" , dAcc , dPwd);
                            hashSDVR1 = SDVR.getGPS(deviceID);
                        }
                        if(hashSDVR1.size()>0) {
                            String GPS = hashSDVR1.get("GPS");
                            // An empty or missing GPS value leaves the last position untouched and
                            // draws nothing.
                            if(GPS == null || GPS.equals("")) return;
                            String[] fff = GPS.split(",");
                            // A sentence needs more than 10 fields and status "A" in field 2 for
                            // the position to update. Otherwise getTrackGPS still runs and records
                            // the previous mX and mY again.
                            if (fff.length>10) {
                                if (fff[2].equals("A")) {
                                    // Latitude is ddmm.mmmm and longitude dddmm.mmmm. The degree
                                    // digits are added to minutes divided by 60, and S or W makes
                                    // the value negative. For example "4807.038","N" gives 48 +
                                    // 7.038/60 = 48.1173.
                                    String s_lat1 = fff[3].substring(0, 2);
                                    String s_lon1 = fff[5].substring(0, 3);
                                    String s_lat2 = fff[3].substring(2, fff[3].length());
                                    String s_lon2 = fff[5].substring(3, fff[5].length());
                                    String s_lat3 = fff[4];
                                    String s_lon3 = fff[6];
                                    float f_lat = Float.parseFloat(s_lat1) + Float.parseFloat(s_lat2) / 60;
                                    if (s_lat3.equals("S")) f_lat = (-1) * f_lat;
                                    float f_lon = Float.parseFloat(s_lon1) + Float.parseFloat(s_lon2) / 60;
                                    if (s_lon3.equals("W")) f_lon = (-1) * f_lon;
                                    mX = f_lat;
                                    mY = f_lon;
                                    try
                                    {
                                        // A heading that does not parse falls back to 0, which
                                        // selects the first arrow icon.
                                        vAngle = Float.parseFloat( fff[8]);
                                    }catch (Exception ers){
                                        vAngle = 0;
                                    }
                                }
                            }
                            getTrackGPS();
                        }
                    }catch (Exception err){}
                }
            }).start();
        }
    };
    private Handler handlerGPS = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == GPS_Handler){
                HashMap<String, String> hashSDVR1 = (HashMap<String, String>) msg.obj;
                try{
                    if(hashSDVR1.size()>0) {
                        String GPS = "G:$GPRMC,000000.000,A,2245.8275,N,12029.5614,E,0.02,286.82,010820,,,A*66";
                        String[] fff = GPS.split(",");
                        if (fff.length>10) {
                            if (fff[2].equals("A")) {
                                String s_lat1 = fff[3].substring(0, 2);
                                String s_lon1 = fff[5].substring(0, 3);
                                String s_lat2 = fff[3].substring(2, fff[3].length());
                                String s_lon2 = fff[5].substring(3, fff[5].length());
                                String s_lat3 = fff[4];
                                String s_lon3 = fff[6];
                                float f_lat = Float.parseFloat(s_lat1) + Float.parseFloat(s_lat2) / 60;
                                if (s_lat3.equals("S")) f_lat = (-1) * f_lat;
                                float f_lon = Float.parseFloat(s_lon1) + Float.parseFloat(s_lon2) / 60;
                                if (s_lon3.equals("W")) f_lon = (-1) * f_lon;
                                mX = f_lat;
                                mY = f_lon;
                                try
                                {
                                    vAngle = Float.parseFloat( fff[8]);
                                }catch (Exception ers){
                                    vAngle = 0;
                                }
                            }
                        }
                        getTrackGPS();
                    }
                }catch (Exception err){
                }
            }
        }



    };

    // what == 200: direct connection failed, restart the stream (and voice/audio) over relay
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 200 moves the row to relay. The direct stream is stopped and relay is marked
            // Y so playVideo builds a P2P stream in relay mode. Then voice or audio is restarted
            // for that path. The same handler is passed into every stream constructor.
            if( msg.what == 200 ){
                if( Util.isShowLog && activity != null ) {
                    Toast.makeText(activity, "run relay", Toast.LENGTH_SHORT).show();
                }
                isSetBitmap = false;
                stopVideoThread();
                listViewData.getDeviceManagement().setIsRelay("Y");
                // The direct mic thread is dropped because openVoice, once relay is Y, starts the
                // relay mic thread in its place.
                if( isOpenVoice && listViewData.getDeviceManagement().gma != null ){
                    listViewData.getDeviceManagement().gma.setIsRuning(false);
                    try {
                        listViewData.getDeviceManagement().gma.interrupt();
                        listViewData.getDeviceManagement().gma = null;
                    }catch (Exception err){}
                }
                playVideo();
                if( isOpenVoice ){
                    openVoice();
                }else if( isOpenAudio ){
                    openAudio();
                }
            }
        }
    };

    /**
     * Starts a fresh track. Any pending poll is cancelled, the point lists and map overlays are
     * cleared, the current name becomes the marker title, and the first poll runs after 100 ms.
     */
    private void showGPS(){
        if (handler != null) {
            handler.removeCallbacks(runnableGPS);
        }
        if( points == null )points = new ArrayList<LatLng>();
        if( path == null ) path = new ArrayList<LatLng>();;
        points.clear();
        path.clear();
        // gmap stays null until onMapReady. Positions recorded before then are kept in points, but
        // the drawing calls throw and are caught.
        if( gmap != null ) gmap.clear();

        vName = deviceName;
        handler.postDelayed(runnableGPS, 100);
    }


    /**
     * Runs on the UI thread, appends the latest position and moves the camera there. The map is
     * then redrawn with a heading marker, a red start marker and the red track.
     */
    private void getTrackGPS(){

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPos = new LatLng(mX, mY);
                    points.add(mPos);
                    path.add(mPos);
                    gmap.moveCamera(CameraUpdateFactory.newLatLng(mPos));

                    marker = new MarkerOptions();
                    marker.position(mPos);
                    marker.title( vName);
                    marker.snippet(addGPS);
                    marker.anchor(0.5f, 0.5f);
                    marker.draggable(false);
                    marker.visible(true);

                    // The heading is split into sixteen sectors of about 22.5° each, centred on 0,
                    // 22.5, 45 and so on. For example 90 falls in 78.78..101.28 and gets a5, and
                    // 350 gets a1. Negative values match no sector, so the default icon stays.
                    if( vAngle >= 348.78 || (0<=vAngle && vAngle <11.27)) 		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));
                    else if ( 11.27 <= vAngle && vAngle < 33.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a2));
                    else if ( 33.78 <= vAngle && vAngle < 56.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a3));
                    else if ( 56.28 <= vAngle && vAngle < 78.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a4));
                    else if ( 78.78 <= vAngle && vAngle < 101.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a5));
                    else if ( 101.28 <= vAngle && vAngle < 123.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a6));
                    else if ( 123.78 <= vAngle && vAngle < 146.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a7));
                    else if ( 146.28 <= vAngle && vAngle < 168.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a8));
                    else if ( 168.78 <= vAngle && vAngle < 191.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a9));
                    else if ( 191.28 <= vAngle && vAngle < 213.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a10));
                    else if ( 213.78 <= vAngle && vAngle < 236.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a11));
                    else if ( 236.28 <= vAngle && vAngle < 258.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a12));
                    else if ( 258.78 <= vAngle && vAngle < 281.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a13));
                    else if ( 281.28 <= vAngle && vAngle < 303.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a14));
                    else if ( 303.78 <= vAngle && vAngle < 326.28) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a15));
                    else if ( 326.28 <= vAngle && vAngle < 348.78) 				marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a16));

                    // points always holds at least the entry added above, so every update clears
                    // the map before drawing it again.
                    if (points.size() > 0) {
                        gmap.clear();
                    }
                    gmap.addMarker(marker);
                    MarkerOptions marker1 = new MarkerOptions();

                    // The start marker is always the first position since the last showGPS.
                    start = points.get(0);
                    marker1.position(start);
                    marker1.title("Start Point : " + vName);
                    marker1.visible(true);
                    marker1.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    gmap.addMarker(marker1);
                    for (int i = 0; i < path.size(); i++) {
                        PolylineOptions line = new PolylineOptions();
                        line.addAll(points);
                        line.color(Color.RED);
                        Polyline mLine = gmap.addPolyline(line);
                        mLine.setWidth(8);
                    }
                }catch (Exception err){
                    err.printStackTrace();
                    Log.i("MAP Error" , err.getMessage());
                }
            }
        });
    }




    /********************************************************
     *        Voice && Audio
     * ******************************************************/
    private void setVoicUI(boolean isOn){
        if( isOn ){
            ib_bar_voice.setImageResource(R.drawable.home_player_bar_voice_on);
            ib_simple_tap_voice.setImageResource(R.drawable.home_simple_voice_on);
            tv_voice_status.setVisibility(VISIBLE);
            tv_voice_status_video.setVisibility(VISIBLE);
        }else{
            ib_bar_voice.setImageResource(R.drawable.home_player_bar_voice_off);
            ib_simple_tap_voice.setImageResource(R.drawable.home_simple_voice_off);
            tv_voice_status.setVisibility(GONE);
            tv_voice_status_video.setVisibility(GONE);
        }

    }

    //遙控
    public void toDeviceControl(){
        // Stops voice or audio and every stream task before the control screen opens, so nothing
        // stays attached to this row. It then builds a new DeviceManagement record that holds only
        // the fields the control screen needs. The result comes back under request code 10001, and
        // any exception is only logged.
        try {
            toHandler_TO_TOP();
            if (isOpenVoice) {
                listViewData.getDeviceManagement().setIsOpenVoice("N");
                listViewData.getDeviceManagement().setIsOpenAudio("N");
                fragment.ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                fragment.tv_voice_status_Full.setVisibility(GONE);
                closeVoice();
            }else if( isOpenAudio ){
                listViewData.getDeviceManagement().setIsOpenAudio("N");
                fragment.ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
                fragment.setIsOpenAudio(false);
                closeAudio();
            }

            stopVideoThread();

            DeviceManagement devcieData = new DeviceManagement(listViewData.getDeviceManagement().getType(),listViewData.getDeviceManagement().getName(),listViewData.getDeviceManagement().getAcc(),listViewData.getDeviceManagement().getPwd(), listViewData.getDeviceManagement().getCh(), listViewData.getDeviceManagement().getSerial_NO(), listViewData.getDeviceManagement().getIs_P2P(),  listViewData.getDeviceManagement().getIsPush());
            devcieData.setStatus(listViewData.getDeviceManagement().getIS_Maim(),listViewData.getDeviceManagement().getIsAudio());
            devcieData.setWiFiDate(listViewData.getDeviceManagement().getWifi_is_conn(),listViewData.getDeviceManagement().getWifi_name(),listViewData.getDeviceManagement().getWifi_pwd());
            devcieData.setIsPush(listViewData.getDeviceManagement().getIsPush());

            // Which extra fields are copied depends on the type. Types 1, 2, 6 and 10 get the P2P
            // uid and mac plus IP and port. Type 9 gets IP data only in Simple Connect mode, and
            // type 8 gets its own id, port and permission fields. Other types keep only the
            // constructor fields.
            switch (Integer.valueOf(listViewData.getDeviceManagement().getType())) {
                case 6://DK
                case 2://border
                case 1: //IP
                    devcieData.setP2PDevice( listViewData.getDeviceManagement().getUid(),listViewData.getDeviceManagement().getMac());
                    devcieData.setIp(listViewData.getDeviceManagement().getIp());
                    devcieData.setPort(listViewData.getDeviceManagement().getPort());
                    break;
                case 10:
                    devcieData.setP2PDevice( listViewData.getDeviceManagement().getUid(),listViewData.getDeviceManagement().getMac());
                    devcieData.setIp(listViewData.getDeviceManagement().getIp());
                    devcieData.setPort(listViewData.getDeviceManagement().getPort());
                    break;
                case 9:
                    if( listViewData.getDeviceManagement().getIsSimple_Connect()){
                        devcieData.setStatus("Y","Y");
                        devcieData.setIPDevice(listViewData.getDeviceManagement().getIp(), listViewData.getDeviceManagement().getPort());
                        devcieData.setIsPlayVideo("Y");
                        devcieData.setIsSimple_Connect(true);
                    }
                    break;
                case 8://GMS
                    devcieData.setDeviceid(listViewData.getDeviceManagement().getDeviceid());
                    devcieData.setIp(listViewData.getDeviceManagement().getIp());
                    devcieData.setPort(listViewData.getDeviceManagement().getPort());
                    devcieData.setHPort(listViewData.getDeviceManagement().getHPort());
                    devcieData.setVehicleid(listViewData.getDeviceManagement().getVehicleid());
                    devcieData.setTot_ch(listViewData.getDeviceManagement().getTot_ch());
                    devcieData.setPermission(listViewData.getDeviceManagement().getPermission());
                    break;
            }
            Intent intent1 = new Intent();
            intent1.setClass(activity, DeviceControlActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("DeviceManagement", devcieData);
            // The guest-login state is passed as "Y" or "N".
            bundle.putString("GUEST_LOGIN", ((Home_Fragment.bGuest_Login) ? "Y" : "N"));
            intent1.putStringArrayListExtra("DEVICE_NAME_ALL", ALL_DName);
            intent1.putExtras(bundle);
            activity.startActivityForResult(intent1, 10001);
            Log.i("TAG", "To DeviceControlActivity");
        }catch (Exception err){
            Log.d(TAG,"toDeviceControl err");
        }
    }


    /**
     * Starts listening, then the mic sender. Each sender is created only while its reference is
     * null, so repeated calls do not start duplicates. Types that are neither P2P nor type 8 get
     * audio only.
     */
    public void openVoice(){
        openAudio();
        if (listViewData.getDeviceManagement().getIs_P2P().equals("Y")) {
            // A collapsed or stopped compact row has no stream to carry talk, so one is started.
            // It skips saving a preview, and if the player is closed it also skips showing frames.
            if (isSimpleType && listViewData.getDeviceManagement().m_videoThread == null && (listViewData.getDeviceManagement().getIsOpenPlayer() == false || listViewData.getDeviceManagement().getIsPlayVideo().equals("N") )) {
                playVideo();
                isSaveImage = false;
                if (listViewData.getDeviceManagement().getIsOpenPlayer() == false) isSetBitmap = false;
            }
            // playVideo sets m_videoThread before returning, so a stream started just above
            // already counts here. Direct P2P uses the stream's mic thread; relay or a missing
            // stream uses the separate relay mic thread.
            if (listViewData.getDeviceManagement().getIsRelay().equals("N") && listViewData.getDeviceManagement().m_videoThread != null) {
                if (listViewData.getDeviceManagement().gma == null) {
                    listViewData.getDeviceManagement().createGetMicAudio(Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()));
                    listViewData.getDeviceManagement().gma.start();
                }
            } else {
                if (listViewData.getDeviceManagement().gmaRelay == null) {
                    listViewData.getDeviceManagement().gmaRelay = new GetMicAutio_Relay(deviceID, dAcc, dPwd, Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()), isPlayTwoWayVideo);
                    listViewData.getDeviceManagement().gmaRelay.start();
                }
            }
        } else if( listViewData.getDeviceManagement().getType().equals(String.valueOf(8)) ) {
            //GMS
            if( listViewData.getDeviceManagement().gmaGMS == null ){
                Log.d("TAG_GMS GMA","gmaGMS run~~");
                listViewData.getDeviceManagement().gmaGMS = new ToTalk_GMS(listViewData.getDeviceManagement().getDeviceid(), listViewData.getDeviceManagement().getIp(),Integer.valueOf(listViewData.getDeviceManagement().getPort()),listViewData.getDeviceManagement().getAcc(),listViewData.getDeviceManagement().getPwd());
                listViewData.getDeviceManagement().gmaGMS.start();
            }
        }
    }
    /**
     * The record flags are cleared first. In compact mode with the player closed, a stream that
     * was running only for voice is stopped. stopVideo(true) calls closeVoice again only after
     * setting isOpenVoice false, so the nested call skips this branch and does not repeat.
     */
    public void closeVoice(){
        listViewData.getDeviceManagement().setIsOpenVoice("N");
        listViewData.getDeviceManagement().setIsOpenAudio("N");
        if (  isSimpleType && (listViewData.getDeviceManagement().m_videoThread != null ||listViewData.getDeviceManagement().m_videoThread_IP != null) && !listViewData.getDeviceManagement().getIsOpenPlayer() && isOpenVoice){
            stopVideo(true);
        }
        isOpenVoice = false;
        stopVoiceThread();
        setVoicUI(false);
    }
    /**
     * Stops listen audio and then every mic sender. gma is stopped through its running flag plus
     * interrupt, the relay and GMS senders through their recording flag. Each pause of about 100
     * ms blocks the caller, which is the UI thread when this comes from a click.
     */
    private void stopVoiceThread(){
        closeAudio();
        if( listViewData.getDeviceManagement().gma != null ){
            listViewData.getDeviceManagement().gma.setIsRuning(false);
            try {
                listViewData.getDeviceManagement().gma.interrupt();
                listViewData.getDeviceManagement().gma = null;
                Thread.sleep(100);
            }catch (Exception err){}
        }
        if( listViewData.getDeviceManagement().gmaRelay != null ){
            listViewData.getDeviceManagement().gmaRelay.setIsRecording(false);
            listViewData.getDeviceManagement().gmaRelay = null;
            try {
                Thread.sleep(100);
            }catch (Exception err){}
        }
        if( listViewData.getDeviceManagement().gmaGMS != null ){
            listViewData.getDeviceManagement().gmaGMS.setIsRecording(false);
            listViewData.getDeviceManagement().gmaGMS = null;
            try {
                Thread.sleep(100);
            }catch (Exception err){}
        }
    }
    /***************************************************************
     *
     *               播放聲音 ( 單鏡使用 )
     *
     **************************************************************/

    public void openAudio(){
        switch (Integer.valueOf(listViewData.getDeviceManagement().getType())){
            case 10:
            case 2: //border
            case 1: //IP
                if( listViewData.getDeviceManagement().getIs_P2P().equals("Y") || Integer.valueOf(listViewData.getDeviceManagement().getType()) == 10) {
                    // On relay, audio runs as its own P2P task on a new timer after any old one is
                    // closed. On a direct connection the running stream only switches audio on.
                    if( listViewData.getDeviceManagement().getIsRelay().equals("Y") ){
                        closeAudioRelay();
                        listViewData.getDeviceManagement().m_audioThread = new GetVideoThread_P2P(DeviceListView.this ,listViewData.getDeviceManagement());
                        listViewData.getDeviceManagement().m_audioTimer = new Timer("AudioTimer");
                        listViewData.getDeviceManagement().m_audioTimer.schedule(listViewData.getDeviceManagement().m_audioThread, 100);
                    }else{
                        if( listViewData.getDeviceManagement().m_videoThread != null ) {
                            listViewData.getDeviceManagement().m_videoThread.changeAudio();
                        }
                    }
                }
                break;
            case 6:
                if( listViewData.getDeviceManagement().getIs_P2P().equals("Y") ) {
                    if (listViewData.getDeviceManagement().getIsRelay().equals("Y")) {
                        closeAudioRelay();
                        listViewData.getDeviceManagement().m_audioThread = new GetVideoThread_P2P(DeviceListView.this, listViewData.getDeviceManagement());
                        listViewData.getDeviceManagement().m_audioTimer = new Timer("AudioTimer");
                        listViewData.getDeviceManagement().m_audioTimer.schedule(listViewData.getDeviceManagement().m_audioThread, 100);
                    } else {
                        if (listViewData.getDeviceManagement().m_videoThread != null) {
                            listViewData.getDeviceManagement().m_videoThread.changeAudio();
                        }
                    }
                }else{
                    // DK devices without P2P get a separate audio stream that starts after 100 ms.
                    listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio = new GetVideoThread_DK_IP(activity, DeviceListView.this, 1, listViewData.getDeviceManagement() , handler ,listViewData.getDeviceManagement().getIp(),listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH())-1 , true);
                    listViewData.getDeviceManagement().m_videoTimer_Audio = new Timer("VideoTimer2");
                    listViewData.getDeviceManagement().m_videoTimer_Audio.schedule(listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio, 100);
                }
                break;
            case 9: //SimpleConnect
                if( listViewData.getDeviceManagement().m_SCvideoThread != null ) listViewData.getDeviceManagement().m_SCvideoThread.setAudio(true);
                break;
            case 8: //GMS
                // GMS audio runs as its own IP stream, created once and started at once. Audio is
                // then enabled on it whether it was just created or already running.
                if( listViewData.getDeviceManagement().m_videoThread_IP_Audio == null ) {

                    listViewData.getDeviceManagement().m_videoThread_IP_Audio = new GetVideoThread_IP(activity, DeviceListView.this, 1, listViewData.getDeviceManagement(), handler, listViewData.getDeviceManagement().getIp(), listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) - 1, true);
                    listViewData.getDeviceManagement().m_videoTimer_Audio = new Timer("VideoTimer2");
                    listViewData.getDeviceManagement().m_videoTimer_Audio.schedule(listViewData.getDeviceManagement().m_videoThread_IP_Audio, 0);
                }

                if( listViewData.getDeviceManagement().m_videoThread_IP_Audio != null) {
                    listViewData.getDeviceManagement().m_videoThread_IP_Audio.setAudio(true);
                }
                break;
            default:
                break;
        }
        isOpenAudio = true;
        listViewData.getDeviceManagement().setIsOpenAudio("Y");
    }
    /**
     * Clears this row's and the fragment's audio flags, then stops every audio task.
     */
    public void closeAudio(){
        listViewData.getDeviceManagement().setIsOpenAudio("N");
        isOpenAudio = false;
        fragment.setIsOpenAudio(false);
        closeAudioRelay();
    }
    /**
     * Each task is stopped the same way: SetRunning(false), a 50 ms pause, cancel, then the
     * reference is set to null. The audio timer is cancelled once its task is gone. Simple Connect
     * streams only switch audio off and keep running.
     */
    public void closeAudioRelay(){

        if (listViewData.getDeviceManagement().m_audioThread != null) {
            listViewData.getDeviceManagement().m_audioThread.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_audioThread.cancel();

            listViewData.getDeviceManagement().m_audioThread = null;
        }
        if (listViewData.getDeviceManagement().m_audioTimer != null  && listViewData.getDeviceManagement().m_audioThread == null) {
            listViewData.getDeviceManagement().m_audioTimer.cancel();
            listViewData.getDeviceManagement().m_audioTimer = null;
        }
        if( listViewData.getDeviceManagement().m_SCvideoThread != null )listViewData.getDeviceManagement().m_SCvideoThread.setAudio(false);
        if(listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio != null ){
            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio.cancel();
            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_IP_Audio != null ){
            listViewData.getDeviceManagement().m_videoThread_IP_Audio.setAudio(false);
            listViewData.getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_IP_Audio.cancel();
            listViewData.getDeviceManagement().m_videoThread_IP_Audio = null;

        }


        if(listViewData.getDeviceManagement().m_videoTimer_Audio != null){
            listViewData.getDeviceManagement().m_videoTimer_Audio.cancel();
            listViewData.getDeviceManagement().m_videoTimer_Audio = null;
        }
    }
    // GETTER SETTER
    public boolean getIsOpenVoice(){
        return isOpenVoice;
    }
    public boolean getIsOpenPlayer(){
        return listViewData.getDeviceManagement().getIsOpenPlayer();
    }
    public void closePlayer(){
        toHandler_CLOSE_PLAY();
        close_simplePlayer();
    }



    /********************************************************
     *            HANDLER
     * ******************************************************/
    private void toHandler_CLOSE_PLAY(){
        Message message = new Message();
        message.what = 4;
        message.obj = position;
        handlerList.sendMessage(message);
    }
    private void toHandler_CLICK_PLAY(){
        // Every new play request starts from a direct connection; the relay handler sets this to Y
        // again if needed.
        listViewData.getDeviceManagement().setIsRelay("N");
        Message message = new Message();
        message.what = 2;
        message.obj = position;
        handlerList.sendMessage(message);
    }
    private void toHandler_TO_TOP(){
        Message message = new Message();
        message.what = 1;
        message.obj = position;
        handlerList.sendMessage(message);
    }
    private void toHandler_TO_FULL(){
        Message message = new Message();
        message.what = 3;
        message.obj = position;
        handlerList.sendMessage(message);
    }
    /**
     * Both messages go to the same handler without delay, so close-play is handled before
     * compact-to-full.
     */
    private void toHandler_SIMPLE_TO_FULL(){
        toHandler_CLOSE_PLAY();
        Message message = new Message();
        message.what = 5;
        message.obj = position;
        handlerList.sendMessage(message);
    }


    /********************************************************
     *            Control UI
     * ******************************************************/
    public void changeCH(int ch){
        setPlayUI(true);
        Log.d(TAG,"changeCH");
        AccountManagementUtil.savePlayCH(activity,Home_Fragment.user_account,listViewData.getDeviceManagement().getSerial_NO(),String.valueOf(ch));
        listViewData.getDeviceManagement().m_videoThread.changeCH_P2P(ch,0,0,1);
        isSetBitmap = true;
        isSaveImage = true;
    }
    /**
     * Shows the playing UI, marks the record playing and saves the channel unless this is Simple
     * Connect. Each branch creates a stream only when its thread and the shared m_videoTimer are
     * both null and the channel is not negative. A thread that is already running is handed this
     * instance in place of a second one. Every stream is a one-shot TimerTask started after 100
     * ms.
     */
    public void playVideo(){
        Log.i("TAG","playVideo");
        setPlayUI(true);
        listViewData.getDeviceManagement().setIsPlayVideo("Y");
        if( !listViewData.getDeviceManagement().getIsSimple_Connect() ) AccountManagementUtil.savePlayCH(activity,Home_Fragment.user_account,listViewData.getDeviceManagement().getSerial_NO(),String.valueOf(playVideoCH));
        switch (Integer.valueOf(listViewData.getDeviceManagement().getType())){
            case 10:
            case 2: //border
            case 1: //IP
                //P2P
                if( listViewData.getDeviceManagement().getIs_P2P().equals("Y") || Integer.valueOf(listViewData.getDeviceManagement().getType()) == 10) {
                    if (listViewData.getDeviceManagement().m_videoThread == null) {
                        if ((listViewData.getDeviceManagement().m_videoThread == null ) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH())>=0)) {
                            boolean isRelay = listViewData.getDeviceManagement().getIsRelay().equals("Y");
                            listViewData.getDeviceManagement().m_videoThread = new GetVideoThread_P2P(DeviceListView.this ,1,listViewData.getDeviceManagement(),handler,isRelay);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_videoThread, 100);
                        }
                    } else {
                        listViewData.getDeviceManagement().m_videoThread.setDeviceListView(this);
                    }
                }else if( Integer.valueOf(listViewData.getDeviceManagement().getType()) == 1 && listViewData.getDeviceManagement().getIs_P2P().equals("N") ) {
                    //IPCam
                    if (listViewData.getDeviceManagement().m_videoThread_IPCam_IP == null) {
                        if ((listViewData.getDeviceManagement().m_videoThread_IPCam_IP == null ) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) >= 0)) {
                            listViewData.getDeviceManagement().m_videoThread_IPCam_IP = new GetVideoThread_IPCam_IP(activity, DeviceListView.this, 1, listViewData.getDeviceManagement(), handler, listViewData.getDeviceManagement().getIp(), listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) - 1, false);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_videoThread_IPCam_IP, 100);
                        }
                    }else{
                        listViewData.getDeviceManagement().m_videoThread_IPCam_IP.setDeviceListView(this);
                    }
                }
                break;
            case 6:
                if( listViewData.getDeviceManagement().getIs_P2P().equals("Y") ) {
                    if (listViewData.getDeviceManagement().m_videoThread == null) {
                        if ((listViewData.getDeviceManagement().m_videoThread == null ) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH())>=0)) {
                            boolean isRelay = listViewData.getDeviceManagement().getIsRelay().equals("Y");
                            listViewData.getDeviceManagement().m_videoThread = new GetVideoThread_P2P(DeviceListView.this ,1,listViewData.getDeviceManagement(),handler,isRelay);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_videoThread, 100);
                        }
                    } else {
                        listViewData.getDeviceManagement().m_videoThread.setDeviceListView(this);
                    }
                }else if( listViewData.getDeviceManagement().getIs_P2P().equals("N") ){
                    if (listViewData.getDeviceManagement().m_videoThread_DK_IP == null ) {
                        if (( listViewData.getDeviceManagement().m_videoThread_DK_IP == null) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH())>=0)) {
                            listViewData.getDeviceManagement().m_videoThread_DK_IP = new GetVideoThread_DK_IP(activity, DeviceListView.this ,1,listViewData.getDeviceManagement(),handler ,listViewData.getDeviceManagement().getIp(),listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH())-1, false);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_videoThread_DK_IP, 100);
                            // Audio for a DK IP stream is a second stream, so a remembered listen
                            // state is restored here.
                            if( isOpenAudio  ) openAudio();
                        }
                    } else {
                        listViewData.getDeviceManagement().m_videoThread_DK_IP.setDeviceListView(this);
                    }
                }
                break;
            case 9://Simple Connect
                if( listViewData.getDeviceManagement().getIsSimple_Connect() ) {
                    if( listViewData.getDeviceManagement().m_SCvideoThread == null ) {
                        if ((listViewData.getDeviceManagement().m_SCvideoThread == null ) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) >= 0)) {
                            // The surface is passed only in full screen; otherwise the Simple
                            // Connect stream gets null.
                            System.gc();
                            boolean isFull = listViewData.getDeviceManagement().getIsFull();
                            listViewData.getDeviceManagement().m_SCvideoThread = new GetVideoThread_WiFi_Simple_Connect(activity,DeviceListView.this,1,listViewData.getDeviceManagement(),handler,(isFull)?surfView:null);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_SCvideoThread, 100);
                            Log.i("TAG","WIFI_CARType 001 Start");
                        }
                    }else{
                        listViewData.getDeviceManagement().m_SCvideoThread.setDeviceListView(this);
                    }
                }
                break;
            case 8: //GMS
                if( listViewData.getDeviceManagement().getIs_P2P().equals("N") ) {
                    if( listViewData.getDeviceManagement().m_videoThread_IP == null ) {
                        if ((listViewData.getDeviceManagement().m_videoThread_IP == null ) && listViewData.getDeviceManagement().m_videoTimer == null && (Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) >= 0)) {
                            listViewData.getDeviceManagement().m_videoThread_IP = new GetVideoThread_IP(activity, DeviceListView.this, 1, listViewData.getDeviceManagement(), handler, listViewData.getDeviceManagement().getIp(), listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) - 1, false);
                            listViewData.getDeviceManagement().m_videoTimer = new Timer("VideoTimer1");
                            listViewData.getDeviceManagement().m_videoTimer.schedule(listViewData.getDeviceManagement().m_videoThread_IP, 100);
                            // A remembered GMS listen state starts its audio stream 500 ms after
                            // the video stream.
                            if( getIsOpenAudio() ){
                                listViewData.getDeviceManagement().m_videoThread_IP_Audio = new GetVideoThread_IP(activity, DeviceListView.this, 1, listViewData.getDeviceManagement(), handler, listViewData.getDeviceManagement().getIp(), listViewData.getDeviceManagement().getPort(), Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) - 1, true);
                                listViewData.getDeviceManagement().m_videoTimer_Audio = new Timer("VideoTimer2");
                                listViewData.getDeviceManagement().m_videoTimer_Audio.schedule(listViewData.getDeviceManagement().m_videoThread_IP_Audio, 500);
                            }
                        }
                    }else{
                        listViewData.getDeviceManagement().m_videoThread_IP.setDeviceListView(this);
                    }
                }
                break;

        }
        // Frames are shown again, and the first one is saved as the preview.
        isSetBitmap = true;
        isSaveImage = true;
    }
    /**
     * isSave true is a user stop: playing, map, audio and voice flags are all cleared in the
     * record and the UI. isSave false stops only the voice threads and keeps the flags, so setUI
     * can resume later. Both paths end the streams and GPS polling.
     */
    public void stopVideo(boolean isSave){
        listViewData.getDeviceManagement().setIsRelay("N");
        isSetBitmap = false;
        setPlayUI(false);
        if( isSave ){
            listViewData.getDeviceManagement().setIsPlayVideo("N");
            isOpenMap = false;
            cs_map.setVisibility(GONE);
            listViewData.getDeviceManagement().setIsOpenMap("N");
            ib_Player_openMap.setImageResource(R.drawable.home_player_bar_gps);
            listViewData.getDeviceManagement().setIsOpenAudio("N");
            listViewData.getDeviceManagement().setIsOpenVoice("N");
            if( isOpenVoice ){
                isOpenVoice = false;
                closeVoice();
            }
            setVoicUI(false);
        }else{
            stopVoiceThread();
        }
        stopVideoThread();
        if (handler != null) {
            handler.removeCallbacks(runnableGPS);
        }
    }
    public void close_simplePlayer(){
        cs_player.setVisibility(GONE);
        ib_simple_openPlayer.setImageResource(R.drawable.home_simple_video_open);
    }
    public void open_simplePlayer(){
        cs_player.setVisibility(VISIBLE);
        ib_simple_openPlayer.setImageResource(R.drawable.home_simple_video_close);
    }
    /**
     * Every stream task, including the audio ones, is stopped with SetRunning(false), a 50 ms
     * pause that blocks the caller, and cancel, then set to null. Relay is reset to N first.
     */
    private void stopVideoThread() {
        listViewData.getDeviceManagement().setIsRelay("N");
        if (listViewData.getDeviceManagement().m_videoThread != null) {
            listViewData.getDeviceManagement().m_videoThread.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread.cancel();

            listViewData.getDeviceManagement().m_videoThread = null;
        }
        if( listViewData.getDeviceManagement().m_SCvideoThread != null ) {
            //SimpleConnect
            listViewData.getDeviceManagement().m_SCvideoThread.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_SCvideoThread.cancel();

            listViewData.getDeviceManagement().m_SCvideoThread = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_IPCam_IP != null ){
            listViewData.getDeviceManagement().m_videoThread_IPCam_IP.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_IPCam_IP.cancel();

            listViewData.getDeviceManagement().m_videoThread_IPCam_IP = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_DK_IP != null ){
            listViewData.getDeviceManagement().m_videoThread_DK_IP.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_DK_IP.cancel();

            listViewData.getDeviceManagement().m_videoThread_DK_IP = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio != null ){
            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio.cancel();

            listViewData.getDeviceManagement().m_videoThread_DK_IP_Audio = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_IP != null ){
            listViewData.getDeviceManagement().m_videoThread_IP.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_IP.cancel();

            listViewData.getDeviceManagement().m_videoThread_IP = null;
        }
        if(listViewData.getDeviceManagement().m_videoThread_IP_Audio != null ){
            listViewData.getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            listViewData.getDeviceManagement().m_videoThread_IP_Audio.cancel();

            listViewData.getDeviceManagement().m_videoThread_IP_Audio = null;

        }

        if(listViewData.getDeviceManagement().m_videoTimer_Audio != null){
            listViewData.getDeviceManagement().m_videoTimer_Audio.cancel();
            listViewData.getDeviceManagement().m_videoTimer_Audio = null;
        }
        // m_videoThread has already been nulled above, so the shared video timer is cancelled
        // whenever it exists.
        if(listViewData.getDeviceManagement().m_videoTimer != null && (listViewData.getDeviceManagement().m_videoThread == null || listViewData.getDeviceManagement().m_videoThread_IP == null)){
            listViewData.getDeviceManagement().m_videoTimer.cancel();
            listViewData.getDeviceManagement().m_videoTimer = null;
        }
    }
    /**
     * Playing mode reads the channel from the record, so a non-numeric channel throws here.
     * Stopped mode also hides the fragment's full-screen spinner.
     */
    private void setPlayUI(boolean isPlay){
        if( isPlay ){
            playVideoCH = Integer.valueOf(listViewData.getDeviceManagement().getPlayCH());
            tv_PlayCH.setText(String.valueOf(playVideoCH));
            rl_player_bar.setVisibility(VISIBLE);
            ib_video_play.setVisibility(GONE);
            tv_PlayCH.setVisibility(VISIBLE);
            tv_online_status_video.setVisibility(VISIBLE);
        }else{
            fragment.videoProgressBar_full.setVisibility(GONE);
            rl_player_bar.setVisibility(GONE);
            loading_player.setVisibility(GONE);
            ib_video_play.setVisibility(VISIBLE);
            tv_PlayCH.setVisibility(GONE);
            tv_online_status_video.setVisibility(GONE);
        }
    }

    public MapView getMapView(){
        return mapView;
    }

    /********************************************************
     *            Control Interface
     * ******************************************************/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gmap = googleMap;
        gmap.setMinZoomPreference(8);
        LatLng sydney = new LatLng(23.752499, 120.633617);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
        bGoogleMap_Ready = true;

        if( gmap != null ){
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
            gmap.animateCamera(zoom);
        }
    }

    /**
     * Switches between the compact card and the player panel without starting or stopping
     * playback.
     */
    public void setIsSimpleType(boolean isSimple){
        isSimpleType =  isSimple;
        if( isSimple ){
            cs_simple.setVisibility(VISIBLE);
            cs_player.setVisibility(GONE);
        }else{
            cs_simple.setVisibility(GONE);
            cs_player.setVisibility(VISIBLE);
        }
    }
    public boolean getisSimpleType(){
        return isSimpleType;
    }

    @Override
    public ImageButton getIb_bar_map() {
        return ib_Player_openMap;
    }

    @Override
    public ImageButton getIb_bar_play() {
        return ib_video_stop;
    }

    /**
     * Several interface getters return null, so callers using PlayerBar_I or VideoView_I get no
     * widget for those.
     */
    @Override
    public ImageButton getIb_simple_tap_voice() {
        return null;
    }

    @Override
    public ImageButton getIb_simple_tap_function() {
        return null;
    }

    @Override
    public ImageButton getIb_simple_tap_full() {
        return null;
    }

    @Override
    public ConstraintLayout getCs_simple() {
        return cs_simple;
    }

    public ConstraintLayout getCs_all_video_play(){
        return cs_all_video_play;
    }

    @Override
    public ConstraintLayout getCs_player() {
        return cs_player;
    }

    @Override
    public ConstraintLayout getCs_map() {
        return cs_map;
    }

    @Override
    public ImageButton getIb_open_video() {
        return ib_simple_openPlayer;
    }

    @Override
    public ImageButton getIb_video_play() {
        return ib_video_play;
    }

    @Override
    public ImageButton getIb_bar_tool() {
        return null;
    }

    @Override
    public TextView getTv_PlayCH() {
        return null;
    }

    @Override
    public ImageButton getIb_bar_left() {
        return null;
    }

    @Override
    public ImageButton getIb_bar_right() {
        return null;
    }

    @Override
    public ImageButton getIb_bar_voice() {
        return null;
    }

    @Override
    public ImageButton getIb_bar_full() {
        return null;
    }

    @Override
    public SurfaceView getSf_video() {
        return null;
    }

    @Override
    public ImageView getIv_video() {
        return iv_video;
    }

    @Override
    public TextView getTv_voice_status_video() {
        return null;
    }

    @Override
    public TextView getTv_online_status_video() {
        return null;
    }

    /**
     * Lets the caller change which views refreshImage draws into.
     */
    public void setIv_video(ImageView iv_video){
        this.iv_video = iv_video;
    }
    public void setIv_background(ImageView iv_background){
        this.iv_background = iv_background;
    }
    public void setLoading_player(ProgressBar loading_player){
        this.loading_player = loading_player;
    }

    /**
     * Stream threads call this with a decoded frame and its channel; the work is posted to the UI
     * thread. A frame is shown only while isSetBitmap is true and its channel equals the record's
     * channel, so late frames from an old channel are dropped. For example, with "2" in the record
     * a frame tagged 1 is ignored. The frame is mirrored to full screen when active and then
     * offered to saveImage.
     */
    public void refreshImage(final Bitmap bitmap, final int ch) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isSetBitmap && Integer.valueOf(listViewData.getDeviceManagement().getPlayCH()) == ch) {
                        iv_background.setVisibility(GONE);
                        loading_player.setVisibility(GONE);
                        try{
                            iv_video.setImageBitmap(bitmap);
                            if( listViewData.getDeviceManagement().getIsFull() ){
                                if( fullView != null ) {
                                    fragment.videoProgressBar_full.setVisibility(GONE);
                                    fullView.setImageBitmap(bitmap);
                                }
                            }
                        }catch (Exception err){
                            err.printStackTrace();
                        }
                        saveImage(bitmap);
                    }
                }catch (Exception err){
                }
            }
        });
    }

    /**
     * While isSaveImage is true, the frame is written as a quality-100 JPEG named by serial in a
     * per-user folder under the external cache. Any old file is replaced. The flag is cleared only
     * after a write succeeds, so a failure means the next frame tries again. The compression runs
     * on the UI thread.
     */
    public void saveImage(final Bitmap bitmap){
        if( isSaveImage ){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FileOutputStream fos = null;
                    try {
                        String filePath = activity.getExternalCacheDir()+"/Vacron/videoimage/"+Home_Fragment.user_account;
                        File dir = new File(filePath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File myExternalFile = new File(dir, listViewData.getDeviceManagement().getSerial_NO()+".jpg");

                        if (myExternalFile.exists()) {
                            myExternalFile.delete();
                        }
                        fos = new FileOutputStream(myExternalFile);
                        // 利用jpeg壓縮，然後生成File
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();

                        isSaveImage = false;
                    }catch (Exception err){
                        Log.d(TAG,"");
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception err2) {}
                        }
                    }
                }
            });

        }

    }
    /**
     * Loads the saved preview at half width and height, so 1280x720 decodes to 640x360, and shows
     * it in the background view and the full-screen view. With no file both views stay as they
     * are.
     */
    public void refreshPreviewImage(final boolean isRefreshFullView){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = activity.getExternalCacheDir()+"/Vacron/videoimage/"+  Home_Fragment.user_account;
                    File dir = new File(filePath);
                    File myExternalFile = new File(dir, listViewData.getDeviceManagement().getSerial_NO()+".jpg");

                    if (myExternalFile.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        Bitmap bitmap2 = BitmapFactory.decodeFile(myExternalFile.getPath(), options); // 調高縮放比例
                        iv_background.setImageBitmap(bitmap2);
                        iv_background.invalidate();
                        if( fullView != null ) {
                            fullView.setImageBitmap(bitmap2);
                            fullView.invalidate();
                        }
                    }
                }catch (Exception err){
                }
            }
        });
    }
    /**
     * Runs on the caller's thread and ignores all errors. A missing file is not an error.
     */
    public void deleteViewImage(){
        try{
            String filePath = activity.getExternalCacheDir()+"/Vacron/videoimage/"+  Home_Fragment.user_account;
            File dir = new File(filePath);
            File myExternalFile = new File(dir, listViewData.getDeviceManagement().getSerial_NO()+".jpg");

            if (myExternalFile.exists()) {
                myExternalFile.delete();
            }
        }catch (Exception err2){}

    }

    /**
     * Only for Simple Connect. fullView and surfView must already be set by openFullView. The
     * restart makes playVideo build a new stream that gets surfView now that full screen is on.
     */
    public void openSurfaceFullView(){
        if( listViewData.getDeviceManagement().getIsSimple_Connect() ){
            fullView.setVisibility(GONE);
            surfView.setVisibility(VISIBLE);
            stopVideoThread();
            playVideo();
        }
    }

    /**
     * Takes the fragment's full-screen views and marks the record as full. The fragment's shared
     * left, right and voice buttons are bound to this row's listeners, so they act on this device.
     * Compact rows also copy the preview into the full view.
     */
    public void openFullView(ImageView fullView , SurfaceView surfView){
        this.fullView = fullView;
        this.surfView = surfView;
        listViewData.getDeviceManagement().setIsFull(true);

        //攔截Button
        fragment.ib_bar_left_full.setOnClickListener(ib_bar_leftClickListener);
        fragment.ib_bar_right_full.setOnClickListener(ib_bar_rightClickListener);
        fragment.ib_bar_voice_full.setOnClickListener(ib_voiceClickListener);
        if( isSimpleType ) refreshPreviewImage(true);
    }
    /**
     * Clears the full flag and image. For Simple Connect the stream is restarted without a surface
     * so it renders into the row again. fullView and surfView must be set, or this throws.
     */
    public void closeFullView(){
        listViewData.getDeviceManagement().setIsFull(false);
        try{
            if( fullView != null )
                fullView.setImageBitmap(null);

        }catch (Exception err){
            err.printStackTrace();
        }

        if( listViewData.getDeviceManagement().getIsSimple_Connect() ){
            fullView.setVisibility(VISIBLE);
            surfView.setVisibility(GONE);
            stopVideoThread();
            playVideo();
        }

    }

    public int getPosition(){
        return position;
    }

    /**
     * Sets the field and the record flag together. getIsOpenAudio reads the record, not the field.
     */
    public void isOpenAudio(boolean isOpenAudio){
        this.isOpenAudio = isOpenAudio;
        if( isOpenAudio ){
            listViewData.getDeviceManagement().setIsOpenAudio("Y");
        }else{
            listViewData.getDeviceManagement().setIsOpenAudio("N");
        }
    }
    public boolean getIsOpenAudio(){ return  (listViewData.getDeviceManagement().getIsOpenAudio().equals("Y"));}

    /**
     * Posts to the UI thread and sets both status labels and icons. Status "1" means online;
     * anything else shows offline. An online device with a GPRMC sentence of exactly 13 fields and
     * status "A" is labelled by speed, and one with no GPRMC text shows idle. Other sentences
     * leave the labels unchanged, and a null status throws and is only logged.
     */
    public void showGMS_Device_Status(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String status = listViewData.getDeviceManagement().getGMS_device_onLine_Status();
                    String GPS = listViewData.getDeviceManagement().getGPS();
                    if( status.equals("1") ){
                        if( GPS != null&& !GPS.equals("") && GPS.indexOf("GPRMC") >= 0 ){
                            String[] fff = GPS.split(",");
                            if( fff.length == 13 ){
                                if (fff[2].equalsIgnoreCase("A")) {
                                    String time = fff[1].substring(0,6);
                                    String date = fff[9];
                                    String speed = fff[7];
                                    int transfer = -999;
                                    try {
                                        // Speed is multiplied by 1.85 and rounded. "60.0" gives
                                        // 111, which is overspeed; "3.0" gives 6, which is
                                        // driving; "2.0" gives 4, which is idle. A parse failure
                                        // leaves -999, which shows idle.
                                        transfer = Math.round(Float.valueOf(speed)*1.85f);
                                    }catch (Exception err){}
                                    Drawable tempImage;
                                    if( transfer >= 100 ){ //超速
                                        tempImage = ContextCompat.getDrawable(activity, R.drawable.gms_xml_overspeed);
                                        // Each icon is drawn 20x20, moved 4 pixels down, to the
                                        // left of the text.
                                        tempImage.setBounds(0, 4, 20, 24);
                                        tv_online_status_video.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status_video.setText(R.string.gms_overspeed);
                                        tv_online_status.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status.setText(R.string.gms_overspeed);
                                    } else if( transfer < 100 && transfer >= 5 ){ //行車
                                        tempImage = ContextCompat.getDrawable(activity, R.drawable.gms_xml_online);
                                        tempImage.setBounds(0, 4, 20, 24);
                                        tv_online_status_video.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status_video.setText(R.string.gms_driving);
                                        tv_online_status.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status.setText(R.string.gms_driving);
                                    }else{//靜止
                                        tempImage = ContextCompat.getDrawable(activity, R.drawable.gms_xml_idle);
                                        tempImage.setBounds(0, 4, 20, 24);
                                        tv_online_status_video.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status_video.setText(R.string.gms_idle);
                                        tv_online_status.setCompoundDrawables(tempImage, null, null, null);
                                        tv_online_status.setText(R.string.gms_idle);
                                    }
                                }
                            }
                        }else{
                            Drawable tempImage = ContextCompat.getDrawable(activity, R.drawable.gms_xml_idle);
                            tempImage.setBounds(0, 4, 20, 24);
                            tv_online_status_video.setCompoundDrawables(tempImage, null, null, null);
                            tv_online_status_video.setText(R.string.gms_idle);
                            tv_online_status.setCompoundDrawables(tempImage, null, null, null);
                            tv_online_status.setText(R.string.gms_idle);
                        }
                    }else{ //離線
                        Drawable tempImage = ContextCompat.getDrawable(activity, R.drawable.gms_xml_offline);
                        tempImage.setBounds(0, 4, 20, 24);
                        tv_online_status_video.setCompoundDrawables(tempImage, null, null, null);
                        tv_online_status_video.setText(R.string.gms_offline);
                        tv_online_status.setCompoundDrawables(tempImage, null, null, null);
                        tv_online_status.setText(R.string.gms_offline);
                    }
                }catch (Exception err){
                    err.printStackTrace();
                    Log.i("TAG","showGMS_Device_Status Error:"+err.getMessage());
                }
            }
        });
    }

    public Activity getActivity(){
        return activity;
    }





}
