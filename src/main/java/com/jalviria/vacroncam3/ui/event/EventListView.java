/*
 * Shows one event as a row of a notification list and runs that event's playback, download and GPS
 * panels. The constructor inflates a detail layout, copies the event's fields from a string map
 * and fills the widgets; getView returns that layout for the caller to attach. The PB and DL flags
 * pick the playback mode. When PB is not "0", a GetGKPlayBackThread is started for a 30-second
 * window and reports progress and frames back through Handler_EventListView and refreshImage. When
 * PB is "0" and DL is not, an MP4 clip is downloaded on a worker thread and played in a VideoView,
 * with a self-reposting one-second runnable moving the seek bar. The owning Event_Fragment gets
 * this row's position through closeEventListView before a panel opens and through message 301 for
 * full screen, and it lends its full-screen controls through openFullView.
 */
package com.jalviria.vacroncam3.ui.event;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.Util;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListView extends View implements OnMapReadyCallback {

    Activity activity;
    Event_Fragment fragment;
    View convertView;
    TextView tvDay, tvMonth;
    ImageView ivFlag;
    ImageButton ibtn_event_gps, ibtn_event_play;
    TextView tvEventStatus, tvEventName, tvDeviceID, tv_event_time, tv_event_memo;
    /**
     * Index of this row in the owner's list, sent back in every closeEventListView call and as the
     * payload of message 301.
     */
    int position = -1;
    /**
     * Saved map state handed to MapView.onCreate in createMap; no code in this class assigns it,
     * so createMap passes whatever it still holds, null by default.
     */
    Bundle mapViewBundle = null;
    GoogleMap gmap = null;
    /**
     * Set only in onMapReady; getTrackGPS draws the marker only while this is true.
     */
    boolean bGoogleMap_Ready = false;
    /**
     * Live playback thread for PB mode, or null when none runs. Every stop path calls Stop, then
     * interrupt, then drops the reference, so a null check is how the rest of the class tells
     * whether streaming is active.
     */
    GetGKPlayBackThread PBThread = null;
    /**
     * Zero-based channel index; the download URLs add one to it before sending.
     */
    int playCH = 0;
    /**
     * Number of channels the previous/next buttons cycle through. It defaults to 8 and is replaced
     * by the length of the device's chmask string when that length is between 1 and 16.
     */
    int MaxCH = 8;
    /**
     * Set to true when the channel-count fetch thread finishes, whether or not it got usable data,
     * so later play clicks skip the fetch.
     */
    boolean isGetCH_Data = false;
    HashMap<String, String> GMS_Data = null;
    Handler handlerList;
    /**
     * Whether video is currently running. The inline play/pause button reads it to choose between
     * pausing and resuming, and the channel buttons force it to true.
     */
    boolean isPlaying = false;
    /**
     * Start, current and end of the stream playback window as "yyyy-MM-dd HH:mm:ss" strings,
     * written by playVideo. currPBTime then follows each progress message and is the resume point
     * passed to setReplay.
     */
    String startPBTime = "";
    String currPBTime = "";
    String endPBTime = "";
    /**
     * Epoch seconds as decimal strings for ten seconds before and twenty seconds after the event,
     * less the local offset. Both load_GPS_Data and playVideo write them.
     */
    String startGPSTime = "";
    String endGPSTime = "";

    MapView mapView;
    /**
     * Guards the first-open work in ibtn_event_gps_onClick so the map is created and GPS loaded
     * once; setIsCreateMap lets the owner reset it.
     */
    boolean isCreateMap = false;
    boolean isLoadGPSData = false;
    /**
     * First GPS fix from load_GPS_Data, written on that worker thread and read on the UI thread
     * inside getTrackGPS.
     */
    float lat = 0.0f, lng = 0.0f;
    LatLng mPos = null;
    MarkerOptions marker = null;
    ArrayList<LatLng> points = null;
    Bundle mapBundle;
    /**
     * True between openFullView and closeFullView or close_PlayerView; progress and completion
     * updates copy to the full-screen widgets only while it is set.
     */
    boolean isFullView = false;

    VideoView vv_event_video;
    MyVideoView vv_event_video_Full;
    LinearLayout ll_All, ll_event_play, ll_event_gps;
    ImageView iv_event_video, fullView;
    ImageButton ibtn_event_video_play, ibtnPreviousCH, ibtnNextCH, ibtnEventFull, ibtn_event_Download;
    SeekBar seekbar, seekbarFull;
    TextView tv_show_time, tv_show_time_Full;
    String Device_ID = "";
    String Event_Time = "";
    String GMS_SERIAL_NO = "";
    String IP_Address = "";
    String Port = "";
    String HPort = "";
    String ACC = "";
    String PWD = "";
    String Event_Type = "";
    String MEMO = "";
    String SHOW_DATE = "";
    String PB = "";
    String DL = "";
    String EVENT_SERIAL_NO = "";
    /**
     * Local path of the last MP4 that downloaded successfully. It is reset to "" at the end of
     * every download attempt and stays empty when the attempt fails.
     */
    String DL_MP4_FileName = "";
    /**
     * Clip length in milliseconds from onPrepared. While it is 0 the timer runnable skips all
     * updates and only reposts itself.
     */
    int videoView_duration = 0;

    /**
     * Whether this row's play panel is open, which is separate from isPlaying: the panel can be
     * open while the video is paused.
     */
    boolean ibtn_event_playing = false;
    boolean isOpenGPS = false;

    //時差差距秒數
    int TZ_Sec = 0;

    /**
     * The layout is inflated without a parent, so nothing shows until the caller adds getView() to
     * a container. The map must hold non-null PB, DL, EVENT_TYPE, MEMO, SHOW_DATE and EVENT_TIME
     * entries, because setUI calls string methods on them right away.
     */
    public EventListView(Activity context, Event_Fragment frg, LayoutInflater inflater, HashMap<String, String> data, int pos, Handler handler, Bundle mapBundle) {
        super(context);
        activity = context;
        this.fragment = frg;
        this.mapBundle = mapBundle;
        convertView = inflater.inflate(R.layout.fragment_event_notification_detail, null);

        tvDay = convertView.findViewById(R.id.tvDay);
        tvMonth = convertView.findViewById(R.id.tvMonth);
        ivFlag = convertView.findViewById(R.id.ivFlag);
        ibtn_event_gps = convertView.findViewById(R.id.ibtn_event_gps);
        ibtn_event_play = convertView.findViewById(R.id.ibtn_event_play);
        tvEventStatus = convertView.findViewById(R.id.tvEventStatus);
        tvEventName = convertView.findViewById(R.id.tvEventName);
        tvDeviceID = convertView.findViewById(R.id.tvDeviceID);
        tv_event_time = convertView.findViewById(R.id.tv_event_time);
        tv_event_memo = convertView.findViewById(R.id.tv_event_memo);
        mapView = convertView.findViewById(R.id.mapView);
        vv_event_video = convertView.findViewById(R.id.vv_event_video);
        ll_All = convertView.findViewById(R.id.llAll);
        ll_event_play = convertView.findViewById(R.id.ll_event_play);
        ll_event_gps = convertView.findViewById(R.id.ll_event_gps);
        iv_event_video = convertView.findViewById(R.id.iv_event_video);
        ibtn_event_video_play = convertView.findViewById(R.id.ibtn_event_video_play);
        ibtnPreviousCH = convertView.findViewById(R.id.ibtnPreviousCH);
        ibtnNextCH = convertView.findViewById(R.id.ibtnNextCH);
        ibtnEventFull = convertView.findViewById(R.id.ibtnEventFull);
        ibtn_event_Download = convertView.findViewById(R.id.ibtn_event_Download);
        seekbar = convertView.findViewById(R.id.seekbar);
        tv_show_time = convertView.findViewById(R.id.tv_show_time);

        handlerList = handler;
        position = pos;
        GMS_Data = data;
        Device_ID = GMS_Data.get("DEVICE_ID");
        Event_Time = GMS_Data.get("EVENT_TIME");
        GMS_SERIAL_NO = GMS_Data.get("GMS_SERIAL_NO");
        IP_Address = GMS_Data.get("IP");
        Port = GMS_Data.get("PORT");
        HPort = GMS_Data.get("HPORT");
        ACC = GMS_Data.get("ACC");
        PWD = GMS_Data.get("PWD");
        Event_Type = GMS_Data.get("EVENT_TYPE");
        MEMO = GMS_Data.get("MEMO");
        SHOW_DATE = GMS_Data.get("SHOW_DATE");

        PB = GMS_Data.get("PB");
        DL = GMS_Data.get("DL");
        EVENT_SERIAL_NO = GMS_Data.get("EVENT_SERIAL_NO");

        try {
            // A missing or non-integer "TZ" entry makes valueOf throw; the exception is swallowed
            // and TZ_Sec stays 0.
            TZ_Sec = Integer.valueOf(GMS_Data.get("TZ"));
        } catch (Exception ex) {
        }


        // Runs last because setUI reads the fields copied just above.
        setListener();
        setUI();

    }

    /**
     * The row's visible content is this inflated layout, not the View subclass itself.
     */
    public View getView() {
        return convertView;
    }

    public void setUI() {


        // With both flags "0" the event has no clip, so the play button is hidden. INVISIBLE keeps
        // its space, so the row layout does not shift.
        if ((PB.equals("0")) && (DL.equals("0"))) {
            ibtn_event_play.setVisibility(INVISIBLE);
        }

        tvDeviceID.setText(Device_ID);
        tvEventName.setText(Util.getEventName(Event_Type, activity));
        tv_event_memo.setText("Memo:" + MEMO.trim());
        // Event_Time must follow "yyyy-MM-dd HH:mm:ss"; characters 11 to 19 give the clock part,
        // so "yyyy-MM-dd 08:15:30" shows as "08:15:30".
        tv_event_time.setText(Event_Time.substring(11, 19));
        //檢查是否隱藏 GPS Button
        if ((Event_Type.equals("12")) || (Event_Type.equals("15")) || (Event_Type.equals("31"))
                || (Event_Type.equals("32")) || (Event_Type.equals("1825")) || (Event_Type.equals("1826"))
                || (Event_Type.equals("90")) || (Event_Type.equals("91")) || (Event_Type.equals("92"))) {
            // The event type codes listed above get no GPS button; any other code keeps it.
            ibtn_event_gps.setVisibility(INVISIBLE);
        }

        // Util.getEvent_Level chooses the badge: level 1 uses the red colour, level 2 the org
        // colour, and any other level the green colour, each with its own flag icon and status
        // text.
        if (Util.getEvent_Level(Event_Type) == 1) {
            tvEventStatus.setText(activity.getResources().getString(R.string.event_Status_1));
            tvEventStatus.setBackground(ContextCompat.getDrawable(activity, R.color.red_event));
            ivFlag.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_offline_light));
        } else if (Util.getEvent_Level(Event_Type) == 2) {
            tvEventStatus.setText(activity.getResources().getString(R.string.event_Status_2));
            tvEventStatus.setBackground(ContextCompat.getDrawable(activity, R.color.org_event));
            ivFlag.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_voice_light));
        } else {
            tvEventStatus.setText(activity.getResources().getString(R.string.event_Status_3));
            tvEventStatus.setBackground(ContextCompat.getDrawable(activity, R.color.green_event));
            ivFlag.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_live_light));
        }

        // A blank SHOW_DATE leaves the month and day views untouched. Otherwise the string must
        // start with "yyyy-MM-dd": characters 5 to 7 are the month passed to Util.getMonthName and
        // characters 8 to 10 the day.
        if (!SHOW_DATE.trim().equals("")) {

            //tvMonth  tvDay
            String sMonth = SHOW_DATE.substring(5, 7);
            tvMonth.setText(Util.getMonthName(sMonth, activity));

            String sDay = SHOW_DATE.substring(8, 10);
            tvDay.setText(sDay);

        }
    }

    /**
     * Stores the channel with no range check; only the previous and next buttons wrap it into 0 to
     * MaxCH-1.
     */
    public void setCH(int ch) {
        playCH = ch;
    }

    public int getCH() {
        return playCH;
    }

    /**
     * Puts the row back into its collapsed state: both panels hidden, both icons reset, all four
     * state flags cleared, streaming stopped, the progress timer cancelled and the inline video
     * released. The full-screen video view and the map are left as they are, so isCreateMap still
     * skips map setup on the next GPS open.
     */
    public void close_PlayerView() {
        ll_event_play.setVisibility(GONE);
        ll_event_gps.setVisibility(GONE);
        ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play));
        ibtn_event_gps.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_gps_no));
        isPlaying = false;
        isFullView = false;
        ibtn_event_playing = false;
        isOpenGPS = false;

        // Stop is called before interrupt, and an interrupt failure is ignored, so the reference
        // is always cleared.
        if (PBThread != null) {
            Log.i("TAG", "PBThread.Stop() 001");
            PBThread.Stop();
            try {
                PBThread.interrupt();
            } catch (Exception ex) {
            }
            PBThread = null;
        }

        // The timer runnable reposts itself every second, so removing its callbacks is the only
        // thing that ends it.
        try {
            if (handler_VideoView_Timer != null)
                handler_VideoView_Timer.removeCallbacks(runnableVideoView_Timer);
        } catch (Exception ex) {
        }

        //release Video
        try {
            vv_event_video.stopPlayback();
        } catch (Exception ex) {
        }

    }

    /**
     * True exactly in MP4 download mode: no stream source but a downloadable clip. The same test
     * is repeated inline in several methods below.
     */
    public boolean isMP4_Play() {
        return (PB.equals("0")) && (!DL.equals("0"));
    }

    public void setBackgroudColortoDefault() {
        ll_All.setBackground(ContextCompat.getDrawable(activity, R.color.group_bg));
    }

    public void setBackgroudColortoSelect() {
        ll_All.setBackground(ContextCompat.getDrawable(activity, R.color.background_gray));
    }


    /**
     * Called once from the constructor. The full-screen controls get the same listener objects
     * later, in openFullView.
     */
    private void setListener() {
        ibtn_event_gps.setOnClickListener(ibtn_event_gpsClickListener);
        ibtn_event_play.setOnClickListener(ibtn_event_playClickListener);
        ibtn_event_video_play.setOnClickListener(ibtn_event_video_playClickListener);
        seekbar.setOnTouchListener(seekbar_TouchListener);
        ibtn_event_Download.setOnClickListener(ibtn_event_DownloadClickListener);
        ibtnPreviousCH.setOnClickListener(ibtn_PreviousCHClickListener);
        ibtnNextCH.setOnClickListener(ibtn_NextCHClickListener);
        ibtnEventFull.setOnClickListener(ibtn_EventFullClickListener);
    }


    private View.OnClickListener ibtn_event_playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "ibtn_event_playClickListener:" + PB + "," + DL);
            ibtn_event_playClick();
        }
    };
    /**
     * Only asks the owner to go full screen; the switch itself happens when the owner calls
     * openFullView.
     */
    private View.OnClickListener ibtn_EventFullClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            toHandler_TO_FULL();
        }
    };

    /**
     * Message 301 carries this row's position, boxed as an Integer, so the owner's handler can
     * tell which row asked.
     */
    private void toHandler_TO_FULL() {
        Message message = new Message();
        message.what = 301;
        message.obj = (position);
        handlerList.sendMessage(message);
    }

    /**
     * Keeps the owner's full-screen widgets and points the fragment's shared full-screen controls
     * at this row's listeners, so those controls act on whichever row last opened full screen. The
     * icon follows the convention used throughout: home_player_bar_play while playing,
     * btn_pause_full while paused.
     */
    public void openFullView(ImageView ff, SeekBar sb, TextView tv, MyVideoView vv_Full) {

        fullView = ff;
        vv_event_video_Full = vv_Full;
        seekbarFull = sb;
        tv_show_time_Full = tv;
        isFullView = true;
        fragment.ibtnPreviousCH_full.setOnClickListener(ibtn_PreviousCHClickListener);
        fragment.ibtn_event_video_play_full.setOnClickListener(ibtn_event_video_playClickListener);
        fragment.ibtnNextCH_full.setOnClickListener(ibtn_NextCHClickListener);
        fragment.seekbar_full.setOnTouchListener(seekbar_TouchListener);
        //判斷目前狀態
        if (isPlaying) {
            fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));
        } else {
            fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
        }

        // In MP4 mode both video views restart from the start of the downloaded file. The inline
        // view is shrunk to 1x1 instead of being stopped, and closeFullView restores its size.
        // Errors from either view are swallowed.
        if ((PB.equals("0")) && (!DL.equals("0"))) {
            vv_event_video_Full.setVisibility(VISIBLE);
            fullView.setVisibility(GONE);


            vv_event_video_Full.bringToFront();

            //release Video
            try {
                vv_event_video_Full.stopPlayback();
            } catch (Exception ex) {
            }
            //play video
            try {
                vv_event_video_Full.setVideoPath(DL_MP4_FileName);
                vv_event_video_Full.start();
            } catch (Exception ex) {
            }

            //release Video
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(1, 1);
            vv_event_video.setLayoutParams(lParams);
            try {
                vv_event_video.stopPlayback();
            } catch (Exception ex) {
            }
            //play video
            try {
                vv_event_video.setVideoPath(DL_MP4_FileName);
                vv_event_video.start();
            } catch (Exception ex) {
            }
        } else {
            // In stream mode the full-screen ImageView is shown instead, and refreshImage writes
            // each frame to it.
            vv_event_video_Full.setVisibility(GONE);
            fullView.setVisibility(VISIBLE);
        }


    }

    /**
     * Only the inline video size is restored. The full-screen widget references are kept, so
     * refreshImage and the timer keep writing to them until another openFullView replaces them.
     */
    public void closeFullView() {
        isFullView = false;

        if ((PB.equals("0")) && (!DL.equals("0"))) {
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            vv_event_video.setLayoutParams(lParams);
        }
    }

    /**
     * Acts like a tap on the play button unless the event has no clip at all.
     */
    public void AlertFromEventAlertActivity() {
        if ((PB.equals("0")) && (DL.equals("0"))) {
        } else {
            ibtn_event_playClick();
        }
    }

    /**
     * Toggles the play panel. Closing it stops whichever source is active, and PB takes precedence
     * over DL, the same as when starting. Opening it hands off to ibtn_event_play_onClick with
     * ibtn_event_playing already set to true.
     */
    private void ibtn_event_playClick() {
        if (ibtn_event_playing) {
            ibtn_event_playing = false;
            isPlaying = false;
            ll_event_play.setVisibility(GONE);
            ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play));
            ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));

            // In stream mode only the thread is stopped; the video views are not touched.
            if (!PB.equals("0")) {
                if (PBThread != null) {
                    PBThread.Stop();
                    try {
                        PBThread.interrupt();
                    } catch (Exception ex) {
                    }
                    PBThread = null;
                }
            } else if (!DL.equals("0")) {
                // In MP4 mode the timer is cancelled first so it does not read positions from a
                // stopped view, then both views are released.
                try {
                    if (handler_VideoView_Timer != null)
                        handler_VideoView_Timer.removeCallbacks(runnableVideoView_Timer);
                } catch (Exception ex) {
                }

                try {
                    if (vv_event_video != null) {
                        vv_event_video.stopPlayback();
                    }
                } catch (Exception ex) {
                }

                try {
                    if (vv_event_video_Full != null) {
                        vv_event_video_Full.stopPlayback();
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            ibtn_event_playing = true;
            ibtn_event_play_onClick();
        }
    }

    /**
     * Built with the no-argument Handler, so it binds to the looper of the thread that constructs
     * this object and runs its cases there. Messages 201 and 202 arrive through
     * GetGKPlayBackThread, which is given this handler; 203 and 204 come from downloadMP4Process
     * on its worker thread.
     */
    private Handler Handler_EventListView = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 201:
                    // obj is a String array whose first element is the time of the current frame,
                    // in the same format as endPBTime.
                    String[] dt = (String[]) msg.obj;

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    currPBTime = dt[0];

                    try {
                        Date d = sdf.parse(endPBTime);
                        Date d1 = sdf.parse(currPBTime);
                        // Remaining seconds are turned into elapsed seconds of the fixed 30-second
                        // window and clamped to 0 through 30. For example, with endPBTime 10:00:30
                        // and a frame at 10:00:12, 18 seconds remain, tSec becomes 12 and the
                        // label reads "00:12/00:30".
                        int tSec = Math.round((d.getTime() - d1.getTime()) / 1000);
                        tSec = 30 - tSec;
                        if (tSec < 0) {
                            tSec = 0;
                        }
                        if (tSec > 30) {
                            tSec = 30;
                        }

                        String sTime = String.valueOf(tSec);
                        if (sTime.length() == 1) {
                            sTime = "0" + sTime;
                        }
                        String showStr = "00:" + sTime + "/00:30";
                        tv_show_time.setText(showStr);

                        // With a start of 10:00:00, an end of 10:00:30 and a frame at 10:00:12,
                        // timeToProgress gives 12 / 30 * 100 = 40.
                        seekbar.setProgress(timeToProgress(startPBTime, endPBTime, dt[0]));

                        //顯示完整畫面狀態
                        if (isFullView) {

                            if ((seekbarFull != null))
                                seekbarFull.setProgress(timeToProgress(startPBTime, endPBTime, dt[0]));
                            if ((tv_show_time_Full != null))
                                tv_show_time_Full.setText(showStr);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                case 202:
                    //播放完成
                    isPlaying = false;
                    currPBTime = startPBTime;
                    ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
                    fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
                    if (PBThread != null) {
                        Log.i("TAG", "PBThread.Stop() 003");
                        try {
                            PBThread.interrupt();
                        } catch (Exception ex) {
                        }
                        PBThread = null;
                    }
                    break;
                case 203:
                    // obj is the local path from downloadMP4Process; an empty string means the
                    // download failed, and nothing is started.
                    String url = (String) msg.obj;

                    Log.i("TAG", "Handler_EventListView 203");

                    if ((url != null) && (!url.equals(""))) {

                        Log.i("TAG", "Handler_EventListView 203-2:" + url);

                        //try to stop Full View
                        if (vv_event_video_Full != null) {
                            try {
                                vv_event_video_Full.stopPlayback();
                            } catch (Exception ex) {
                            }

                            try {
                                vv_event_video_Full.setVideoPath(url);
                                vv_event_video_Full.start();
                            } catch (Exception ex) {
                            }


                        }
                        //try to start video List view
                        if (vv_event_video != null) {
                            // Resetting the duration makes the timer ticks idle until onPrepared
                            // sets the new length, so the old clip's length is never used with the
                            // new clip's position.
                            videoView_duration = 0;

                            try {
                                if (handler_VideoView_Timer != null)
                                    handler_VideoView_Timer.removeCallbacks(runnableVideoView_Timer);
                            } catch (Exception ex) {
                            }

                            // Removing the callbacks first keeps a single timer chain running when
                            // clips change quickly.
                            handler_VideoView_Timer.postDelayed(runnableVideoView_Timer, 1000);

                            // The listeners are set before setVideoPath so that prepare and
                            // completion for this path reach them.
                            vv_event_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {

                                    videoView_duration = vv_event_video.getDuration();
                                    Log.i("TAG", "vv_event_video.getDuration():" + videoView_duration);
                                    // Milliseconds are rounded to whole seconds and zero-padded to
                                    // two digits, with the minutes fixed at "00". A 14,600 ms clip
                                    // shows "00:00/00:15" and a 7,400 ms clip shows "00:00/00:07".
                                    int sTime = Math.round((float) videoView_duration / 1000);
                                    if (sTime < 10) {
                                        tv_show_time.setText("00:00/00:0" + String.valueOf(sTime));
                                    } else {
                                        tv_show_time.setText("00:00/00:" + String.valueOf(sTime));
                                    }
                                    seekbar.setProgress(0);
                                }
                            });

                            vv_event_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Log.i("TAG", "vv_event_video.onCompletion()");
                                    isPlaying = false;

                                    // On completion the label and seek bar go back to zero, the
                                    // icon shows paused, and the timer is stopped, so a later
                                    // start begins a new count.
                                    int sTime = Math.round((float) videoView_duration / 1000);
                                    if (sTime < 10) {
                                        tv_show_time.setText("00:00/00:0" + String.valueOf(sTime));
                                    } else {
                                        tv_show_time.setText("00:00/00:" + String.valueOf(sTime));
                                    }
                                    seekbar.setProgress(0);

                                    ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
                                    //顯示完整畫面狀態

                                    if (isFullView) {
                                        if ((fragment.ibtn_event_video_play_full != null)) {
                                            fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));

                                            if (sTime < 10) {
                                                tv_show_time_Full.setText("00:00/00:0" + String.valueOf(sTime));
                                            } else {
                                                tv_show_time_Full.setText("00:00/00:" + String.valueOf(sTime));
                                            }
                                            seekbarFull.setProgress(0);
                                        }
                                    }


                                    try {
                                        if (handler_VideoView_Timer != null)
                                            handler_VideoView_Timer.removeCallbacks(runnableVideoView_Timer);
                                    } catch (Exception ex) {
                                    }
                                }
                            });

                            //play video
                            try {
                                vv_event_video.stopPlayback();
                            } catch (Exception ex) {
                            }
                            vv_event_video.setVideoPath(url);
                            vv_event_video.start();
                        }
                    }
                    break;
                case 204:
                    // obj is not read; the field holds the same path. An empty path means the
                    // download failed and nothing is saved.
                    if ((DL_MP4_FileName != null) && (!DL_MP4_FileName.equals(""))) {
                        try {
                            Util.getSaveMp4(DL_MP4_FileName, activity, 1);
                        } catch (Exception ex) {
                        }
                    }
                    // msg02 shows when a file was downloaded and msg03 when it was not. The toast
                    // appears even if saving threw.
                    Toast.makeText(activity, getResources().getString(DL_MP4_FileName.equals("") ? R.string.event_download_msg03 : R.string.event_download_msg02), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Used only to post and remove runnableVideoView_Timer; it handles no messages of its own.
     */
    private Handler handler_VideoView_Timer = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    //每秒更新影片播放進度與時間
    private Runnable runnableVideoView_Timer = new Runnable() {
        // Converts the video position to a percentage and a seconds label. With 4,500 ms played of
        // 15,000 ms, progress is 30 and the label is "00:05/00:15", because 4.5 rounds up. The
        // full-screen widgets are updated whenever they exist, not only while isFullView is set.
        public void run() {
            if (videoView_duration > 0) {
                int nowPos = vv_event_video.getCurrentPosition();
                int progress = Math.round(((float) nowPos / videoView_duration) * 100);
                seekbar.setProgress(progress);

                int totalSec = Math.round((float) videoView_duration / 1000);
                String sTotal;
                if (totalSec < 10) {
                    sTotal = "0" + String.valueOf(totalSec);
                } else {
                    sTotal = String.valueOf(totalSec);
                }

                int nowSec = Math.round((float) nowPos / 1000);
                String sNow;
                if (nowSec < 10) {
                    sNow = "0" + String.valueOf(nowSec);
                } else {
                    sNow = String.valueOf(nowSec);
                }

                if (totalSec < 10) {
                    tv_show_time.setText("00:" + sNow + "/00:" + sTotal);
                } else {
                    tv_show_time.setText("00:" + sNow + "/00:" + sTotal);
                }

                try {
                    if (seekbarFull != null)
                        seekbarFull.setProgress(progress);
                } catch (Exception ex) {
                }
                try {
                    if (tv_show_time_Full != null) {
                        if (totalSec < 10) {
                            tv_show_time_Full.setText("00:" + sNow + "/00:" + sTotal);
                        } else {
                            tv_show_time_Full.setText("00:" + sNow + "/00:" + sTotal);
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // Reposts itself on every tick, even while the duration is still 0, so it keeps
            // waiting for onPrepared; only removeCallbacks ends the chain.
            handler_VideoView_Timer.postDelayed(this, 1000);
        }
    };

    /**
     * Starts or stops playback in the mode the flags choose: in stream mode the ImageView shows
     * frames, and in MP4 mode the VideoView is used. Starting first calls closeEventListView for
     * this position, sets the playing state and icons, then launches the source. The stream source
     * is started directly by playVideo. The MP4 source is downloaded on a worker thread whose
     * result comes back as message 203.
     */
    private void ibtn_event_play_onClick() {

        if (!PB.equals("0")) {
            vv_event_video.setVisibility(GONE);
            iv_event_video.setVisibility(VISIBLE);


            if (isPlaying) {
                isPlaying = false;
                ll_event_play.setVisibility(GONE);
                ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play));
                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
                if (PBThread != null) {
                    PBThread.Stop();
                    try {
                        PBThread.interrupt();
                    } catch (Exception ex) {
                    }
                    PBThread = null;
                }
                Log.i("TAG", "ibtn_event_playClickListener Stop");
            } else {
                Log.i("TAG", "ibtn_event_playClickListener Start");
                fragment.closeEventListView(position);
                isPlaying = true;
                ll_event_play.setVisibility(VISIBLE);
                ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play_now));
                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));
                playVideo();
            }
        } else if (!DL.equals("0")) {
            vv_event_video.setVisibility(VISIBLE);
            iv_event_video.setVisibility(GONE);

            if (isPlaying) {
                isPlaying = false;
                ll_event_play.setVisibility(GONE);
                ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play));
                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));

                try {
                    if (vv_event_video != null) {
                        vv_event_video.stopPlayback();
                    }
                } catch (Exception ex) {
                }

                try {
                    if (vv_event_video_Full != null) {
                        vv_event_video_Full.stopPlayback();
                    }
                } catch (Exception ex) {
                }
            } else {
                fragment.closeEventListView(position);
                isPlaying = true;
                ll_event_play.setVisibility(VISIBLE);
                ibtn_event_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.group_play_now));
                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));

                new Thread(new Runnable() {
                    public void run() {
                        downloadMP4Process(playCH, EVENT_SERIAL_NO, false);
                    }
                }).start();
            }
        }


        setBackgroudColortoSelect();

        // Fetches device data once on a worker thread and takes the length of its chmask string as
        // the channel count. For example, a four-character chmask makes MaxCH 4. A blank value, a
        // value over 16 characters, a failed request or bad JSON leaves MaxCH as it was.
        if (!isGetCH_Data) {
            //從Device抓取CH資料
            new Thread(new Runnable() {
                public void run() {
                    GetGMS_Datas gms_data = new GetGMS_Datas();
                    String sResult = gms_data.getDeviceData(IP_Address, HPort, ACC, PWD, Device_ID);
                    if ((sResult != null) && (!sResult.equals(""))) {
                        try {
                            JSONObject jo = new JSONObject(sResult);
                            String chmask = jo.getString("chmask");
                            if (chmask.trim().length() > 0) {
                                if (chmask.trim().length() <= 16) {
                                    MaxCH = chmask.trim().length();
                                }
                            }
                            Log.i("TAG", "gms_data.getDeviceData:" + chmask + "," + MaxCH);
                        } catch (Exception ex) {
                        }
                    }
                    isGetCH_Data = true;
                }
            }).start();
        }


    }


    /**
     * On the first open, createMap starts the asynchronous map setup and load_GPS_Data starts its
     * own thread at once. Both run side by side, and the marker is drawn only if bGoogleMap_Ready
     * is set by the time getTrackGPS runs.
     */
    private void ibtn_event_gps_onClick() {


        if (!isCreateMap) {
            createMap();
            load_GPS_Data();
        }


        setBackgroudColortoSelect();


    }

    /**
     * Shared by the inline and full-screen play/pause buttons. MP4 mode pauses or starts both
     * video views. Stream mode pauses the thread, or resumes it from currPBTime, or, when no
     * thread exists, for example after message 202, starts a new one through playVideo.
     */
    private View.OnClickListener ibtn_event_video_playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isPlaying) {
                isPlaying = false;
                if ((PB.equals("0")) && (!DL.equals("0"))) {
                    try {
                        vv_event_video.pause();
                    } catch (Exception ex) {
                    }

                    try {
                        if (vv_event_video_Full != null)
                            vv_event_video_Full.pause();
                    } catch (Exception ex) {
                    }
                } else {
                    if (PBThread != null) {
                        PBThread.setPause();
                        Log.i("TAG", "ibtn_event_video_playClickListener 暫停");
                    }
                }

                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));

                //顯示完整畫面狀態
                if (isFullView) {
                    if ((fragment.ibtn_event_video_play_full != null))
                        fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.btn_pause_full));
                }

            } else {
                isPlaying = true;

                if ((PB.equals("0")) && (!DL.equals("0"))) {
                    try {
                        vv_event_video.start();
                    } catch (Exception ex) {
                    }

                    try {
                        if (vv_event_video_Full != null)
                            vv_event_video_Full.start();
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        if (PBThread != null) {
                            PBThread.setReplay(currPBTime);
                            Log.i("TAG", "ibtn_event_video_playClickListener 播放中");
                        } else {
                            playVideo();
                        }
                    } catch (Exception ex) {
                    }
                }


                ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));

                //顯示完整畫面狀態
                if (isFullView) {
                    if ((fragment.ibtn_event_video_play_full != null))
                        fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));
                }

            }
        }
    };

    public MapView getMapView() {
        return mapView;
    }

    /**
     * onResume is called straight after onCreate so the map draws immediately. getMapAsync calls
     * onMapReady on this object later, and isCreateMap keeps this from running twice.
     */
    private void createMap() {
        mapView.onCreate(mapViewBundle);
        mapView.onResume(); // needed to get the map to display immediately
        mapView.getMapAsync(this);
        isCreateMap = true;
        mapView.setFocusableInTouchMode(true);
    }

    public Bundle getMapBundle() {
        return mapBundle;
    }

    public void setMapBundle(Bundle b) {
        mapBundle = b;
    }

    public boolean getIsCreateMap() {
        return isCreateMap;
    }

    public void setIsCreateMap(boolean isCreate) {
        isCreateMap = isCreate;
    }

    /**
     * Works off the UI thread. It parses Event_Time as UTC and builds a window from ten seconds
     * before to twenty seconds after the event, in epoch seconds less Util.getTimeZone_OffSet.
     * Dropping the last three digits of the millisecond value divides it by 1000, so 1234567890123
     * becomes "1234567890".
     */
    private void load_GPS_Data() {
        //抓取GPS資料
        new Thread(new Runnable() {
            public void run() {
                Log.i("TAG", "load_GPS_Data 001");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                int offset = Util.getTimeZone_OffSet();

                try {
                    Date d = sdf.parse(Event_Time);
                    Calendar calendar = Calendar.getInstance();

                    calendar.setTime(d);
                    calendar.add(Calendar.SECOND, -10);
                    startGPSTime = String.valueOf(calendar.getTime().getTime());
                    startGPSTime = startGPSTime.substring(0, startGPSTime.length() - 3);
                    startGPSTime = String.valueOf(Long.valueOf(startGPSTime) - offset);

                    d = sdf.parse(Event_Time);
                    calendar = Calendar.getInstance();
                    calendar.setTime(d);
                    calendar.add(Calendar.SECOND, 20);
                    endGPSTime = String.valueOf(calendar.getTime().getTime());
                    endGPSTime = endGPSTime.substring(0, endGPSTime.length() - 3);
                    endGPSTime = String.valueOf(Long.valueOf(endGPSTime) - offset);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }


                // The request is skipped only while either bound is still empty. Because playVideo
                // writes the same fields, a parse failure here can still leave bounds set by an
                // earlier call.
                if (!(startGPSTime.equals("") || endGPSTime.equals(""))) {
                    Log.i("TAG", "load_GPS_Data 002:" + IP_Address + "," + HPort + "," + Device_ID + "," + startGPSTime + "," + endGPSTime);
                    GetGMS_Datas gms_data = new GetGMS_Datas();
                    String sResult = gms_data.getDeviceGPS(IP_Address, HPort, ACC, PWD, startGPSTime, endGPSTime, Device_ID);
                    Log.i("TAG", "load_GPS_Data 003:" + sResult);

                    // An empty or "[]" answer triggers one retry with the window widened by 40
                    // seconds on each side, from 50 seconds before to 60 seconds after the event,
                    // less the offset.
                    if (sResult.equals("") || sResult.equals("[]")) {
                        //如果沒有資料
                        String sST = String.valueOf(Long.valueOf(startGPSTime) - 40);
                        String sET = String.valueOf(Long.valueOf(endGPSTime) + 40);
                        Log.i("TAG", "load_GPS_Data 004:" + sST + "," + sET);
                        sResult = gms_data.getDeviceGPS(IP_Address, HPort, ACC, PWD, sST, sET, Device_ID);
                        Log.i("TAG", "load_GPS_Data 005:" + sResult);

                    }


                    try {
                        // Only the first fix is used; getTrackGPS is called only when the array
                        // has at least one element.
                        JSONArray jArray = new JSONArray(sResult);
                        if (jArray.length() > 0) {
                            JSONObject jo = (JSONObject) jArray.get(0);
                            lat = Float.valueOf(jo.getString("lat"));
                            lng = Float.valueOf(jo.getString("lng"));
                            getTrackGPS();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread, pauses 500 ms, and if the map is ready centres the camera on the fix.
     * gmap.clear removes any earlier marker, so the map ends up with one marker and points holds
     * just that position.
     */
    private void getTrackGPS() {

        activity.runOnUiThread(new Runnable() {
            public void run() {


                try {

                    Thread.sleep(500);

                    if (bGoogleMap_Ready) {

                        mPos = new LatLng(lat, lng);
                        points.clear();
                        points.add(mPos);
                        gmap.moveCamera(CameraUpdateFactory.newLatLng(mPos));//地圖中心點

                        marker = new MarkerOptions();

                        marker.position(mPos);
                        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.a1));// 地圖圖示
                        marker.anchor(0.5f, 0.5f);
                        marker.draggable(false);
                        marker.visible(true);
                        gmap.clear();


                        gmap.addMarker(marker);

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates or empties the point list and clears the map. It is called from onMapReady, so
     * points exists before getTrackGPS, which only proceeds once the map is ready, uses it.
     */
    private void intiGPS() {
        if (points == null) {
            points = new ArrayList<LatLng>();
        }
        points.clear();
        if (gmap != null) {
            gmap.clear();
        }
    }

    /**
     * Sets a minimum zoom of 8 and centres on a fixed coordinate, then sets the ready flag,
     * animates to zoom 16 and resets the GPS state. The ready flag is set before intiGPS runs on
     * the same thread, so getTrackGPS, which is posted to that thread, never sees it true while
     * points is still null.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // 這邊是mapView啟動後的設定
        gmap = googleMap;
        gmap.setMinZoomPreference(8f);
        LatLng tw = new LatLng(23.752499, 120.633617);
        gmap.moveCamera(CameraUpdateFactory.newLatLng(tw));//第一次進來時地圖中心點
        bGoogleMap_Ready = true;
        if (gmap != null) {
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16f);
            gmap.animateCamera(zoom);
        }
        intiGPS();

    }

    /**
     * Closing only hides the panel and keeps the map. Opening first calls closeEventListView for
     * this row, then shows the panel and runs the first-open setup.
     */
    private View.OnClickListener ibtn_event_gpsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isOpenGPS) {
                //關閉畫面
                isOpenGPS = false;
                ll_event_gps.setVisibility(GONE);
                ibtn_event_gps.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_gps_no));

            } else {
                //打開畫面
                fragment.closeEventListView(position);
                ll_event_gps.setVisibility(VISIBLE);
                ibtn_event_gps.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_gps_on));
                isOpenGPS = true;
                ibtn_event_gps_onClick();
            }


        }
    };

    /**
     * In MP4 mode this downloads a separate "DN_" copy whose result arrives as message 204.
     * Otherwise downloadProcess builds a playback URL from startPBTime, which must already be set
     * by a playVideo call because that method slices the string.
     */
    private View.OnClickListener ibtn_event_DownloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.i("TAG", "ibtn_event_DownloadClickListener:" + playCH);

            if ((PB.equals("0")) && (!DL.equals("0"))) {
                new Thread(new Runnable() {
                    public void run() {
                        downloadMP4Process(playCH, EVENT_SERIAL_NO, true);
                    }
                }).start();
            } else {
                downloadProcess(playCH);
            }


        }
    };

    /**
     * Steps back one channel and wraps from 0 to MaxCH-1, so with MaxCH 8 channel 0 goes to 7. It
     * always resumes in the playing state: MP4 mode fetches the new channel's clip, and stream
     * mode stops the current thread, blanks the frame and starts a thread for the new channel.
     */
    private View.OnClickListener ibtn_PreviousCHClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ((playCH - 1) >= 0) {
                playCH--;
            } else {
                playCH = MaxCH - 1;
            }

            ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));
            if ((isFullView) && (fragment.ibtn_event_video_play_full != null))
                fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));

            isPlaying = true;
            Log.i("TAG", "ibtn_PreviousCHClickListener:" + playCH);

            if ((PB.equals("0")) && (!DL.equals("0"))) {
                new Thread(new Runnable() {
                    public void run() {
                        downloadMP4Process(playCH, EVENT_SERIAL_NO, false);
                    }
                }).start();
            } else {
                stopVideo();
                iv_event_video.setImageBitmap(null);
                playVideo();
            }

        }
    };

    /**
     * Steps forward one channel and wraps from MaxCH-1 back to 0, so with MaxCH 8 channel 7 goes
     * to 0; the rest matches the previous-channel button.
     */
    private View.OnClickListener ibtn_NextCHClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if ((playCH + 1) < MaxCH) {
                playCH++;
            } else {
                playCH = 0;
            }

            ibtn_event_video_play.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));
            if ((isFullView) && (fragment.ibtn_event_video_play_full != null))
                fragment.ibtn_event_video_play_full.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.home_player_bar_play));

            isPlaying = true;
            Log.i("TAG", "ibtn_NextCHClickListener:" + playCH);

            if ((PB.equals("0")) && (!DL.equals("0"))) {

                new Thread(new Runnable() {
                    public void run() {
                        downloadMP4Process(playCH, EVENT_SERIAL_NO, false);
                    }
                }).start();
            } else {
                stopVideo();
                iv_event_video.setImageBitmap(null);
                playVideo();
            }

        }
    };

    /**
     * Builds a 30-second playback window and starts a new GetGKPlayBackThread for it. Event_Time
     * is parsed as UTC, moved ten seconds back, and shifted by TZ_Sec minus the local offset, both
     * counted in seconds. With Event_Time 10:00:00, an offset of 3600 and TZ_Sec 7200, the shift
     * is +3600, so the window runs from 10:59:50 to 11:00:20. The GPS time fields are refreshed
     * along the way. Callers that may already have a thread, such as the channel buttons, call
     * stopVideo first.
     */
    public void playVideo() {

        tv_show_time.setText("00:00/00:30");
        seekbar.setProgress(0);
        Log.i("TAG", "playVideo Event_Time:" + Event_Time);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int offset = Util.getTimeZone_OffSet();

        try {
            Date d = sdf.parse(Event_Time);
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(d);
            calendar.add(Calendar.SECOND, -10);
            startGPSTime = String.valueOf(calendar.getTime().getTime());
            Log.i("TAG", "playVideo startGPSTime 001:" + startGPSTime);
            startGPSTime = startGPSTime.substring(0, startGPSTime.length() - 3);
            startGPSTime = String.valueOf(Long.valueOf(startGPSTime) - offset);
            Log.i("TAG", "playVideo startGPSTime 002:" + startGPSTime + "," + offset);

            // The calendar still holds Event_Time minus ten seconds here, so only the server shift
            // is added on top.
            calendar.add(Calendar.SECOND, (offset * -1) + TZ_Sec);
            startPBTime = sdf.format(calendar.getTime());
            currPBTime = sdf.format(calendar.getTime());
            Log.i("TAG", "playVideo startGPSTime 003:" + currPBTime + "," + TZ_Sec);


            // The end starts from a new calendar at Event_Time plus twenty seconds, giving a span
            // of exactly 30 seconds, which matches the "00:30" label and the final argument of 30.
            d = sdf.parse(Event_Time);
            calendar = Calendar.getInstance();
            calendar.setTime(d);
            calendar.add(Calendar.SECOND, 20);
            endGPSTime = String.valueOf(calendar.getTime().getTime());
            endGPSTime = endGPSTime.substring(0, endGPSTime.length() - 3);
            endGPSTime = String.valueOf(Long.valueOf(endGPSTime) - offset);
            Log.i("TAG", "playVideo endGPSTime:" + endGPSTime + "," + offset);
            calendar.add(Calendar.SECOND, (offset * -1) + TZ_Sec);
            endPBTime = sdf.format(calendar.getTime());

            PBThread = new GetGKPlayBackThread(EventListView.this, IP_Address, Port, ACC, PWD, String.valueOf(playCH), startPBTime, endPBTime, Handler_EventListView, currPBTime, Device_ID, true, 30);
            PBThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the label and seek bar and stops any stream thread. The reference is cleared even if
     * stopping threw, so the next play creates a new thread.
     */
    public void stopVideo() {

        tv_show_time.setText("00:00/00:30");
        seekbar.setProgress(0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (PBThread != null) {
                Log.i("TAG", "PBThread.Stop() 002");
                PBThread.Stop();
                PBThread.interrupt();
            }
        } catch (Exception ex) {
        }
        PBThread = null;
    }

    /**
     * Posts the frame to the UI thread, so it can be called from any thread. The frame goes to the
     * row image and, once openFullView has supplied it, to the full-screen image too.
     */
    public void refreshImage(Bitmap bitmap) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    iv_event_video.setImageBitmap(bitmap);

                    //更新完整畫面
                    if (fullView != null)
                        fullView.setImageBitmap(bitmap);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the position of statm between start and endstp as a whole percentage, for example 40
     * for 12 seconds into a 30-second span. It returns 0 when any string fails to parse. All three
     * strings are parsed in the same default zone, so the zone does not change the differences.
     */
    private int timeToProgress(String start, String endstp, String statm) {
        int progress = 0;
        SimpleDateFormat df = new SimpleDateFormat();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = df.parse(endstp);
            Date d2 = df.parse(start);
            Date d3 = df.parse(statm);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            Date endtm = c.getTime();
            Calendar c1 = Calendar.getInstance();
            c1.setTime(d2);
            Date starttm = c1.getTime();
            Calendar c2 = Calendar.getInstance();
            c2.setTime(d3);
            Date statmtm = c2.getTime();
            long totaltm = endtm.getTime() - starttm.getTime();
            long nownow = statmtm.getTime() - starttm.getTime();
            progress = Math.round(((float) nownow / (float) totaltm) * 100);

        } catch (Exception ex) {
        }
        return progress;
    }


    /**
     * Consumes every touch, so the seek bars only show progress and cannot be dragged.
     */
    private View.OnTouchListener seekbar_TouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;

        }
    };

    /**
     * Runs on a worker thread. It downloads the event clip for a one-based channel into a local
     * folder, then sends message 204 for an explicit download or 203 for playback. The "DN_"
     * prefix keeps the saved copy apart from the playback file of the same channel.
     */
    private void downloadMP4Process(int nCH, String eventId, boolean isDownload) {
        int downloadCH = nCH + 1;

        Log.i("TAG", "downloadMP4Process 001:" + eventId + "," + downloadCH);
        String s = "Event_PB_" + String.valueOf(downloadCH) + ".mp4";
        if (isDownload) {
            s = "DN_" + s;
        }
        Log.i("TAG", "downloadProcess 002:" + s);


        String nIP = IP_Address.trim();
        String npwd = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(PWD.trim().getBytes("utf8"));
            // "%064x" pads with leading zeros, so the SHA-256 of the trimmed password is always 64
            // hex digits, uppercased before it goes into the query.
            npwd = String.format("%064x", new BigInteger(1, digest.digest())).toUpperCase();
        } catch (Exception ex) {
        }


        String url = "/gkevent/footage/" + s + "?u=" + ACC + "&p=" + npwd + "&s=" + eventId + "&c=" + String.valueOf(downloadCH);
        // The hash is masked before logging; the string sent to the server still contains it.
        Log.i("TAG", "downloadMP4Process URL:" + (npwd.isEmpty() ? url : url.replace(npwd, "***")));
        url = IP_Address + url;
        Log.i("TAG", "downloadMP4Process URL01:" + (npwd.isEmpty() ? url : url.replace(npwd, "***")));
        String DirName = "";

        // On API 29 and later files go under the app's external cache directory; older versions
        // use a folder on shared external storage.
        if (Build.VERSION.SDK_INT >= 29) {
            DirName = activity.getExternalCacheDir() + "/VacronLink/video";
        } else {
            DirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "VacronLink" + "/" + "video";
        }

        File file = new File(DirName);
        if (!file.exists()) {
            file.mkdirs();
        }

        String DownloadName = DirName + "/" + s;
        file = new File(DownloadName);
        // Any earlier file of the same name is deleted first, so a failed download cannot leave an
        // old clip behind under this path.
        if (file.exists()) {
            file.delete();
            Log.i("TAG", "downloadMP4Process File Name:" + DownloadName + " delete!");
        }

        Log.i("TAG", "downloadMP4Process Download File Name:" + DownloadName);

        boolean isOK = Util.downLoadFromUrl("http://" + url, s, DirName);

        DL_MP4_FileName = "";

        // Only a successful download fills DL_MP4_FileName; otherwise it stays "", which the
        // handler treats as failure.
        if (isOK) {
            DL_MP4_FileName = DownloadName;
        }


        if (isDownload) {
            Message msg = new Message();
            msg.what = 204;
            msg.obj = (DL_MP4_FileName);
            Handler_EventListView.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 203;
            msg.obj = (DL_MP4_FileName);
            Handler_EventListView.sendMessage(msg);
        }
    }

    /**
     * Builds a playback-download URL and a local file name from startPBTime and the channel, then
     * hands both to the fragment's DownloadForWebView. This method makes no network call itself.
     */
    private void downloadProcess(int nCH) {

        String nGMTT = startPBTime;

        // startPBTime is the server's local time, so the server's offset names its instant
        String dtz = String.format("%c%02d:%02d", TZ_Sec < 0 ? '-' : '+', Math.abs(TZ_Sec) / 3600, Math.abs(TZ_Sec) / 60 % 60);
        // Gives an ISO 8601 style timestamp. With TZ_Sec -19800 the sign is '-', hours are 19800 /
        // 3600 = 5 and minutes are 19800 / 60 % 60 = 30, so "... 08:15:30" becomes
        // "...T08:15:30-05:30".
        nGMTT = nGMTT.substring(0, 10) + "T" + nGMTT.substring(11, 19) + dtz;


        String tz = startPBTime;
        int downloadCH = nCH + 1;
        Log.i("TAG", "downloadProcess 001:" + startPBTime + "," + dtz + "," + nCH);
        // The file name keeps only the digits of startPBTime, yyyyMMddHHmmss, followed by "_30_"
        // and the one-based channel.
        String s = tz.substring(0, 4);
        s += tz.substring(5, 7);
        s += tz.substring(8, 10);
        s += tz.substring(11, 13);
        s += tz.substring(14, 16);
        s += tz.substring(17, 19);
        s += "_30_" + String.valueOf(downloadCH) + ".mp4";

        Log.i("TAG", "downloadProcess 002:" + s);

        // The path segments are the device and a channel number, the fixed length 30, the
        // timestamp and the account. The password hash is appended next as the final segment.
        tz = "/dlplayback/" + Device_ID + "@" + String.valueOf(downloadCH + 1) + "/30/" + nGMTT + "/" + ACC + "/";


        String nIP = IP_Address.trim();
        String npwd = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(PWD.trim().getBytes("utf8"));
            npwd = String.format("%064x", new BigInteger(1, digest.digest())).toUpperCase();
        } catch (Exception ex) {
        }

        tz += npwd;

        Log.i("TAG", "URL:" + (npwd.isEmpty() ? tz : tz.replace(npwd, "***")));
        tz = "http://" + IP_Address + tz;
        Log.i("TAG", "URL01:" + (npwd.isEmpty() ? tz : tz.replace(npwd, "***")));

        String DirName = "";

        if (Build.VERSION.SDK_INT >= 29) {
            DirName = activity.getExternalCacheDir() + "/VacronLink/video";
        } else {
            DirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "VacronLink" + "/" + "video";
        }

        File file = new File(DirName);
        if (!file.exists()) {
            file.mkdirs();
        }

        String DownloadName = DirName + "/" + s;
        Log.i("TAG", "Download File Name:" + DownloadName);
        // The fragment receives the full URL, password hash included, and the target path, and
        // performs the download.
        fragment.DownloadForWebView(tz, DownloadName);

    }


}
