/*
 * Shows the events of up to ten devices listed in Util.GMS_List_for_Event, with one selector
 * button per device, and plays a chosen event full screen in landscape. Event lists are fetched on
 * worker threads through GetGMS_Datas and turned into EventData rows. They are cached in
 * Util.ary_GMS_Event_List_ALL, whose slot k belongs to device k of GMS_List_for_Event, while
 * ary_GMS_Event_List_Before is the list the TreeViewAdapter shows. Worker threads reach the views
 * only through numbered messages or posted runnables on Handler_server; Handler_event, handed to
 * every EventListView row, handles full-screen, video and download messages. onResume picks a
 * cached list, an event named by TabbedActivity's GoToEvent_Fragment_Activity statics, or a fresh
 * fetch, and starts a timer that refreshes every device's slot until onStop removes it.
 */
package com.jalviria.vacroncam3.ui.event;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Three pieces of state carry most of the logic: the display list, the selected device
 * (select_gms_serial_no together with its button number GMS_Select) and the row shown full screen.
 * Static fields on Util, TabbedActivity and Home_Fragment carry data into and out of this
 * fragment.
 */
public class Event_Fragment extends Fragment {

    public static Event_Fragment newInstance() {
        return new Event_Fragment();
    }
/*---------------------------------------*/
    View mView;

    LinearLayout llEvent_Main;
    /**
     * Play bar of the full-screen panel; CLICK_TO_FULL shows it and closeFullView hides it
     * together with ll_event_video_full.
     */
    LinearLayout ll_Event_video_play_bar_full;
    /**
     * Whenever llNoData or ll_Event_list is changed, the other is set to the opposite state, so
     * after any Handler_server case other than 104 exactly one of the no-data panel and the event
     * list is visible.
     */
    LinearLayout ll_event_video_full,llNoData,ll_Event_list,llH01;
    /**
     * Bound to treeViewAdapter in onCreateView; Handler_server case 101 scrolls it to a chosen
     * row.
     */
    ListView lv_event_list;
    ImageView iv_event_video_full;
    /**
     * Single video view for full-screen play, lent to the chosen row's EventListView by
     * CLICK_TO_FULL and given a file path by Handler_event case 102.
     */
    MyVideoView vv_event_video_full;
    ImageButton ibtnPreviousCH_full, ibtn_event_video_play_full, ibtnNextCH_full, ibtnEventFull_close;
    SeekBar seekbar_full;
    TextView tv_show_time_full;
    /**
     * TreeViewAdapter reads ary_GMS_Event_List_Before on every call, so a list change reaches the
     * screen by reassigning that field and then calling notifyDataSetChanged on this adapter.
     */
    TreeViewAdapter treeViewAdapter = null;

    ProgressBar loadingProgressBar;
    /**
     * Ten fixed selector buttons: loadGMS_Button gives device index i to button i+1, so a device
     * at index 10 or later gets no button.
     */
    Button btn_event_gms_01,btn_event_gms_02,btn_event_gms_03,btn_event_gms_04,btn_event_gms_05,
            btn_event_gms_06,btn_event_gms_07,btn_event_gms_08,btn_event_gms_09,btn_event_gms_10;
    /**
     * Serial number of the selected device, matched against SERIAL_NO in GMS_List_for_Event; while
     * it is empty, refreshGMS_DeviceEvent fetches nothing and sends 102, which shows the no-data
     * panel.
     */
    String select_gms_serial_no="";
    /**
     * One-based button number of the selected device, so button N pairs with cache slot N-1:
     * device index 2 gives GMS_Select 3, btn_event_gms_03 and Util.ary_GMS_Event_List_ALL[2].
     */
    int GMS_Select=1;//Button
    //Guest登入相關
    boolean bGuest_Login=false;//是否為Guest登入

    /**
     * Display list read by TreeViewAdapter. It is often the very list held in a cache slot
     * (onResume sets it to Util.ary_GMS_Event_List_ALL[0]), so its EventData rows and their
     * EventListView objects are shared with the cache. It is reassigned on the UI thread, either
     * directly in onResume and checkFromEventAlertActivityHaveData or through runnables posted to
     * Handler_server.
     */
    ArrayList<EventData> ary_GMS_Event_List_Before = new ArrayList<>();//for 顯示元件
    /**
     * Save path given to DownloadForWebView; Handler_event case 11 passes it to Util.getSaveMp4,
     * and while it is empty case 11 only shows its toast.
     */
    String event_download_savePathFileName = "";

    /*---------------------------------------*/
    Bundle mapViewBundle = null;
    /*---------------------------------------*/
    boolean isPort = true;//是否是直向狀態
    /**
     * Row index from the last CLICK_TO_FULL message; -1 means no row, and onStop puts it back to
     * -1.
     */
    int positionFull = -1;//全螢幕開啟時，點選的元素ID
    /**
     * True from CLICK_TO_FULL until closeFullView. While it is set, the adapter keeps existing row
     * views, and setConfigurationChanged may lay out the full-screen video view again on turning
     * to landscape.
     */
    boolean isFullView = false;//是否為全螢幕
    /**
     * Time in milliseconds of the last full-screen close click. Its start value of 0 puts the
     * adapter's 3000 ms reuse window long in the past before any close.
     */
    long closeFullViewTime = 0;
    /**
     * Number of timer runs so far; while no devices are known it keeps the timer at one-second
     * retries for the first ten runs before dropping to once a minute. It belongs to the fragment
     * instance and onResume does not reset it.
     */
    int runnable_GMS_Event_Load_Timer_count = 0;
    /**
     * Set while a device button or reloadGMS_Event_List is loading, and device buttons ignore taps
     * while it is true. The workers clear it when they finish, and onResume clears it as well.
     */
    boolean isLoadRunning = false;

    /**
     * Set from the WIFI_CONNECT extra ("Y"). When true the screen shows only the no-data panel and
     * onResume returns before any timer, fetch or cached list.
     */
    boolean bool_WIFI_CONNECT_Flag = false;//使否由WIFI CONNECT點擊Event進入(Y) and 不需要重新載入資料
    /**
     * Handler_event message code for opening a row full screen; msg.obj must be the row position
     * as an Integer.
     */
    public static final int CLICK_TO_FULL = 301;//點選醒全螢幕播放訊息

    /**
     * Row shown in the full-screen panel, taken from the display list by CLICK_TO_FULL.
     * closeFullView tells it to leave full screen, and the field keeps pointing at it afterwards.
     */
    EventListView EventListViewDataFull;

    /**
     * Android calls this only when the hosting activity handles orientation changes itself instead
     * of being recreated; the work is done in setConfigurationChanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setConfigurationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Builds the screen: reads login and mode extras from the activity's intent, looks up every
     * view and binds the adapter to the display list, leaving all loading to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is forced each time the view is built; landscape is entered only through
        // CLICK_TO_FULL.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each extra overwrites its field only when present, so a missing MAIL keeps user_account
        // at "" and onResume then copies the Home_Fragment values.
        Bundle bundle1 = getActivity().getIntent().getExtras();
        if (bundle1.getString("MAIL") != null) user_account = bundle1.getString("MAIL");
        if (bundle1.getString("PASSWORD") != null) user_password = bundle1.getString("PASSWORD");
        if (bundle1.getString("NAME") != null) user_name = bundle1.getString("NAME");
        try {
            // GUEST_LOGIN and WIFI_CONNECT are compared case-insensitively; only "Y" and "N"
            // change the flags, and any other value leaves them as they were.
            if (bundle1.getString("GUEST_LOGIN") != null) {
                if (bundle1.getString("GUEST_LOGIN").equalsIgnoreCase("Y")) {
                    bGuest_Login = true;
                } else if (bundle1.getString("GUEST_LOGIN").equalsIgnoreCase("N")) {
                    bGuest_Login = false;
                }
            }
        } catch (Exception ee) {
        }

        try {
            if (bundle1.getString("WIFI_CONNECT") != null) {
                if (bundle1.getString("WIFI_CONNECT").equalsIgnoreCase("Y")) {
                    bool_WIFI_CONNECT_Flag = true;
                } else if (bundle1.getString("WIFI_CONNECT").equalsIgnoreCase("N")) {
                    bool_WIFI_CONNECT_Flag = false;
                }
            }
        } catch (Exception ee) {
        }
        mView = inflater.inflate(R.layout.fragment_event, container, false);
        llEvent_Main = (LinearLayout) mView.findViewById(R.id.llEvent_Main);
        ll_Event_video_play_bar_full = (LinearLayout) mView.findViewById(R.id.ll_Event_video_play_bar_full);
        ll_event_video_full = (LinearLayout) mView.findViewById(R.id.ll_event_video_full);

        llNoData = (LinearLayout) mView.findViewById(R.id.llNoData);
        ll_Event_list = (LinearLayout) mView.findViewById(R.id.ll_event_list);
        llH01 = (LinearLayout) mView.findViewById(R.id.llH01);
        lv_event_list = (ListView) mView.findViewById(R.id.lv_event_list);

        iv_event_video_full = (ImageView) mView.findViewById(R.id.iv_event_video_full);
        vv_event_video_full = mView.findViewById(R.id.vv_event_video_full);
        ibtnPreviousCH_full = (ImageButton) mView.findViewById(R.id.ibtnPreviousCH_full);
        ibtn_event_video_play_full = (ImageButton) mView.findViewById(R.id.ibtn_event_video_play_full);
        ibtnNextCH_full = (ImageButton) mView.findViewById(R.id.ibtnNextCH_full);
        ibtnEventFull_close = (ImageButton) mView.findViewById(R.id.ibtnEventFull_close);
        seekbar_full = (SeekBar) mView.findViewById(R.id.seekbar_full);
        tv_show_time_full = (TextView) mView.findViewById(R.id.tv_show_time_full);

        btn_event_gms_01 = (Button) mView.findViewById(R.id.btn_event_gms_01);
        btn_event_gms_02 = (Button) mView.findViewById(R.id.btn_event_gms_02);
        btn_event_gms_03 = (Button) mView.findViewById(R.id.btn_event_gms_03);
        btn_event_gms_04 = (Button) mView.findViewById(R.id.btn_event_gms_04);
        btn_event_gms_05 = (Button) mView.findViewById(R.id.btn_event_gms_05);
        btn_event_gms_06 = (Button) mView.findViewById(R.id.btn_event_gms_06);
        btn_event_gms_07 = (Button) mView.findViewById(R.id.btn_event_gms_07);
        btn_event_gms_08 = (Button) mView.findViewById(R.id.btn_event_gms_08);
        btn_event_gms_09 = (Button) mView.findViewById(R.id.btn_event_gms_09);
        btn_event_gms_10 = (Button) mView.findViewById(R.id.btn_event_gms_10);

        // WebView used only by DownloadForWebView and its download listener.
        myWebView =  mView.findViewById(R.id.eventWebView);
        loadingProgressBar = (ProgressBar) mView.findViewById(R.id.loading_event);

        Util.bGroupDeviceListAll_Reload = true;
        // Only the full-screen close button is wired here; device buttons get their listeners in
        // loadGMS_Button once the device list is known.
        setListener();
        /*---------------------------------------*/
        if (savedInstanceState != null) {
            // Saved state kept so the adapter can pass it to each EventListView it builds.
            mapViewBundle = savedInstanceState;
        }

        // The adapter starts over whatever the display list holds now, often an empty list, so
        // getCount is 0 until a list is assigned and notified.
        treeViewAdapter = new TreeViewAdapter(getActivity());
        lv_event_list.setAdapter(treeViewAdapter);
        treeViewAdapter.notifyDataSetChanged();//本方法將強制讓它知道要重新取得資料了，趕快刷新呀！
        // In WIFI_CONNECT mode the list stays hidden, and onResume loads nothing to replace the
        // no-data panel.
        if(bool_WIFI_CONNECT_Flag){
            ll_Event_list.setVisibility(View.GONE);
            llNoData.setVisibility(View.VISIBLE);
        }
        return mView;
    }
    /**
     * Applies the current orientation: landscape sets the window's FULLSCREEN flag and portrait
     * clears it, and isPort records which one is active.
     */
    private void setConfigurationChanged() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //直轉橫
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//設置全螢幕
            isPort = false;

            // When the full-screen panel is visible and its row reports isMP4_Play, the shared
            // video view is asked to lay out again for the new landscape size; any exception is
            // ignored.
            if(isFullView && (ll_event_video_full.getVisibility() == View.VISIBLE)) {
                try {
                    if (EventListViewDataFull != null) {
                        if(EventListViewDataFull.isMP4_Play()){
                            vv_event_video_full.requestLayout();
                        }
                    }
                }catch (Exception ee){}
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //橫轉直
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = true;
        }
        Log.d("TAG", "Event_Fragment isPort =" + isPort);
    }
    /**
     * Runs each time the screen comes back: picks a source for the display list and schedules the
     * background refresh timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("TAG", "Event_Fragment onResume");
        // Cleared so that a flag left set by an earlier load does not keep the device buttons
        // blocked.
        isLoadRunning = false;

        // WIFI_CONNECT mode skips the credentials, the timer and all loading.
        if(bool_WIFI_CONNECT_Flag){
            return;
        }
        // Credentials not received in the intent are taken from Home_Fragment's static fields,
        // together with its guest flag.
        if (user_account.equals("")) {
            user_account = Home_Fragment.user_account;
            user_password = Home_Fragment.user_password;
            user_name = Home_Fragment.user_name;
            bGuest_Login = Home_Fragment.bGuest_Login;
        }
        // The first timer run comes 500 ms after resume; onStop removes the runnable again.
        handler_GMS_Event_Load_Timer.postDelayed(runnable_GMS_Event_Load_Timer, 500);
        // Progress stays visible until Handler_server case 101, 102, 103 or 105 hides it.
        loadingProgressBar.setVisibility(View.VISIBLE);
        // Cached path, used only when slot 0 already holds events and no alert event is pending.
        // The display list becomes slot 0 itself, by reference, which matches button 1, the button
        // loadGMS_Button selects.
        if(Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[0] != null && Util.ary_GMS_Event_List_ALL[0].size() > 0 && TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO.equals("")) {
            ary_GMS_Event_List_Before = Util.ary_GMS_Event_List_ALL[0];

            // After 300 ms the worker sends 105, which shows the list, hides progress and notifies
            // the adapter of slot 0.
            new Thread(new Runnable() {
                public void run() { //執行緒內容
                    try {
                        Log.i("TAG", "Event_Fragment onResume 155");
                        Thread.sleep(300);
                        Message message = new Message();
                        message.what = 105;
                        Handler_server.sendMessage(message);
                    } catch (Exception ee) {
                    }
                }
            }).start();

            // With no pending alert serial, reloadGMS_Event_List(false) rebuilds the buttons and
            // selects button 1 without fetching; if the device list is empty it sends 102 instead,
            // which hides the list again.
            reloadGMS_Event_List(false);//重新載入Event_List
        }else if(!TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO.equals("")){//for EventAlertActivity
            //顯示GMS列表
            loadGMS_Button();

            //顯示Event列表
            if(checkFromEventAlertActivityHaveData()==false){
                // The cached slot did not hold the alerted event, so the alert serial is still
                // set; reloadGMS_Event_List sees it, selects that device and forces a fetch.
                reloadGMS_Event_List(true);//重新載入Event_List
            }
        }else {
            // No usable cache and no alert: fetch the first device's events from its server.
            reloadGMS_Event_List(true);//重新載入Event_List
        }
    }
    /**
     * Tries to open the alerted event straight from the cache. It finds the device whose SERIAL_NO
     * equals the alert serial, selects its button and, if that slot holds events, shows the slot
     * and looks for the row whose DEVICE_ID and EVENT_TIME equal the alert's. Only when such a row
     * exists does it clear all four alert statics, send 101 with the row index and return true; in
     * every other case it returns false and leaves the statics for the fetch path.
     */
    private boolean checkFromEventAlertActivityHaveData(){
        boolean bResult = false;
        if(TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO.equals("") == false){//for EventAlertActivity
            select_gms_serial_no = new String(TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO);
            for (int i = 0; i < Util.GMS_List_for_Event.size(); i++) {//選定哪一台Device
                HashMap<String, String> dataTMP = Util.GMS_List_for_Event.get(i);
                String SERIAL_NO = dataTMP.get("SERIAL_NO");
                if (select_gms_serial_no.equals(SERIAL_NO)) {
                    // Device index i maps to button number i+1, while setBtn_event_gms takes the
                    // zero-based index itself.
                    GMS_Select = (i + 1);
                    setBtn_event_gms(i);
                    if(Util.ary_GMS_Event_List_ALL[i] != null && Util.ary_GMS_Event_List_ALL[i].size() > 0){

                        // The display list becomes the cached slot by reference.
                        ary_GMS_Event_List_Before = Util.ary_GMS_Event_List_ALL[i];//for 顯示元件

                        int selectPosition = -1;

                        // With no alerted device ID the search is skipped, selectPosition stays -1
                        // and the method returns false.
                        if(!TabbedActivity.GoToEvent_Fragment_Activity_Device_ID.equals("")) {
                            // The outer index i is reused here; the outer loop ends at the break
                            // below either way, so the changed i is not read again.
                            for (i = 0; i < ary_GMS_Event_List_Before.size(); i++) {
                                HashMap<String, String> dataTMP0 = ary_GMS_Event_List_Before.get(i).getEventData();
                                String DEVICE_ID = dataTMP0.get("DEVICE_ID");
                                String EVENT_TIME = dataTMP0.get("EVENT_TIME");
                                if(TabbedActivity.GoToEvent_Fragment_Activity_Device_ID.equals(DEVICE_ID) && TabbedActivity.GoToEvent_Fragment_Activity_Event_Time.equals(EVENT_TIME)){
                                    selectPosition = i;
                                    break;
                                }
                            }

                        }
                        // Clearing the statics keeps later resumes and refreshes from jumping to
                        // this event again; 101 then shows the list, hides progress, scrolls to
                        // the row and alerts it.
                        if(selectPosition >= 0) {//資料還有存留
                            bResult = true;
                            TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO = "";
                            TabbedActivity.GoToEvent_Fragment_Activity_Device_ID = "";
                            TabbedActivity.GoToEvent_Fragment_Activity_Event_Time = "";
                            TabbedActivity.GoToEvent_Fragment_Activity_Event_Type = "";
                            Message message = new Message();
                            message.what = 101;
                            message.obj = selectPosition;
                            Handler_server.sendMessage(message);
                        }
                    }
                    // Only the first device with a matching serial is examined.
                    break;
                }
            }
        }
        return bResult;
    }
    /**
     * Fills the selector buttons from GMS_List_for_Event: device index i gets button i+1, with its
     * serial as tag, its name as text and that button's click listener. Device 0 is selected
     * (select_gms_serial_no, GMS_Select 1 and the selected background) and the others are drawn
     * unselected. Buttons without a device are not touched, so they keep whatever visibility they
     * already had.
     */
    private void loadGMS_Button(){
        for (int i = 0; i < Util.GMS_List_for_Event.size(); i++) {
            HashMap<String, String> dataTMP = Util.GMS_List_for_Event.get(i);
            String SERIAL_NO = dataTMP.get("SERIAL_NO");
            String NAME = dataTMP.get("NAME");
            Log.i("TAG", "reloadGMS_Event_List 002:" + i + "," + NAME);
            if (i == 0) {
                // Choosing the first device here replaces the empty selection set by
                // reloadGMS_Event_List; an alert serial is applied after this call.
                select_gms_serial_no = SERIAL_NO;
                GMS_Select = 1;
                btn_event_gms_01.setTag(SERIAL_NO);
                btn_event_gms_01.setText(NAME);
                btn_event_gms_01.setVisibility(View.VISIBLE);
                btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
                btn_event_gms_01.setOnClickListener(btn_event_gms_01ClickListener);
            } else if (i == 1) {
                btn_event_gms_02.setTag(SERIAL_NO);
                btn_event_gms_02.setText(NAME);
                btn_event_gms_02.setVisibility(View.VISIBLE);
                btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_02.setOnClickListener(btn_event_gms_02ClickListener);
            } else if (i == 2) {
                btn_event_gms_03.setTag(SERIAL_NO);
                btn_event_gms_03.setText(NAME);
                btn_event_gms_03.setVisibility(View.VISIBLE);
                btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_03.setOnClickListener(btn_event_gms_03ClickListener);
            } else if (i == 3) {
                btn_event_gms_04.setTag(SERIAL_NO);
                btn_event_gms_04.setText(NAME);
                btn_event_gms_04.setVisibility(View.VISIBLE);
                btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_04.setOnClickListener(btn_event_gms_04ClickListener);
            } else if (i == 4) {
                btn_event_gms_05.setTag(SERIAL_NO);
                btn_event_gms_05.setText(NAME);
                btn_event_gms_05.setVisibility(View.VISIBLE);
                btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_05.setOnClickListener(btn_event_gms_05ClickListener);
            } else if (i == 5) {
                btn_event_gms_06.setTag(SERIAL_NO);
                btn_event_gms_06.setText(NAME);
                btn_event_gms_06.setVisibility(View.VISIBLE);
                btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_06.setOnClickListener(btn_event_gms_06ClickListener);
            } else if (i == 6) {
                btn_event_gms_07.setTag(SERIAL_NO);
                btn_event_gms_07.setText(NAME);
                btn_event_gms_07.setVisibility(View.VISIBLE);
                btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_07.setOnClickListener(btn_event_gms_07ClickListener);
            } else if (i == 7) {
                btn_event_gms_08.setTag(SERIAL_NO);
                btn_event_gms_08.setText(NAME);
                btn_event_gms_08.setVisibility(View.VISIBLE);
                btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_08.setOnClickListener(btn_event_gms_08ClickListener);
            } else if (i == 8) {
                btn_event_gms_09.setTag(SERIAL_NO);
                btn_event_gms_09.setText(NAME);
                btn_event_gms_09.setVisibility(View.VISIBLE);
                btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_09.setOnClickListener(btn_event_gms_09ClickListener);
            } else if (i == 9) {
                btn_event_gms_10.setTag(SERIAL_NO);
                btn_event_gms_10.setText(NAME);
                btn_event_gms_10.setVisibility(View.VISIBLE);
                btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
                btn_event_gms_10.setOnClickListener(btn_event_gms_10ClickListener);
            }
        }
    }
    /**
     * Rebuilds the buttons and, when bReload is true, reloads the selected device's events from
     * its server. A pending alert serial replaces the default first device and forces a reload.
     * With no devices it sends 102, so the no-data panel is shown.
     */
    public void reloadGMS_Event_List(boolean bReload) {//顯示GMS列表
        // Stays empty when there are no devices; otherwise loadGMS_Button or the alert lookup
        // below sets it.
        select_gms_serial_no = "";
        if(Util.GMS_List_for_Event!=null && Util.GMS_List_for_Event.size()>0){
            //顯示GMS列表
            loadGMS_Button();

            // Alert case: select the device with the alerted serial instead of the first one.
            if(TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO.equals("")==false) {//for EventAlertActivity
                select_gms_serial_no = new String(TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO);
                for (int i = 0; i < Util.GMS_List_for_Event.size(); i++) {//選定哪一台Device
                    HashMap<String, String> dataTMP = Util.GMS_List_for_Event.get(i);
                    String SERIAL_NO = dataTMP.get("SERIAL_NO");
                    String NAME = dataTMP.get("NAME");
                    if (select_gms_serial_no.equals(SERIAL_NO)) {
                        GMS_Select = (i + 1);
                        setBtn_event_gms(i);
                        break;
                    }
                }
                // Only the serial is cleared here; refreshGMS_DeviceEvent reads and clears the
                // device ID, event time and type.
                TabbedActivity.GoToEvent_Fragment_Activity_GMS_SERIAL_NO = "";
                bReload = true;
            }
            Log.i("TAG", "EventAlertActivity to reloadGMS_Event_List select_gms_serial_no:" + select_gms_serial_no);
            //顯示Event列表
            if(bReload){//重新載入所有Event資料from GMS
                // The fetch runs on a new thread, and isLoadRunning is held for its duration so
                // device button taps are ignored meanwhile.
                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        try {
                            isLoadRunning = true;
                            refreshGMS_DeviceEvent();
                        }catch (Exception ee){
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }else{
            Message message = new Message();
            message.what = 102;
            Handler_server.sendMessage(message);
        }
    }

    /**
     * Adapter over ary_GMS_Event_List_Before. Each row's view comes from an EventListView stored
     * on its EventData, so a row's player and view live with the data entry rather than with
     * ListView recycling.
     */
    private class TreeViewAdapter extends BaseAdapter {
        private LayoutInflater myInflater = null;
        public TreeViewAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }
        public int getCount() {
            return ary_GMS_Event_List_Before.size();
        }

        public Object getItem(int index) {
            return ary_GMS_Event_List_Before.get(index);
        }

        /**
         * convertView is not used. In full-screen mode, and for 3000 ms after the close button, an
         * existing EventListView is reused and only missing ones are built; at other times the old
         * one is closed and a new one is built on every call.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rtn = null;
            if(isFullView) {
                if (ary_GMS_Event_List_Before.get(position).getEventListView() != null) {
                    rtn = ary_GMS_Event_List_Before.get(position).getEventListView().getView();
                } else {
                    EventListView viewHolder = new EventListView(getActivity(), Event_Fragment.this, myInflater, ary_GMS_Event_List_Before.get(position).getEventData(), position, Handler_event,mapViewBundle);
                    ary_GMS_Event_List_Before.get(position).setEventListView(viewHolder);
                    rtn = viewHolder.getView();
                }
            }else{
                // Example: with the close click at 10,000 ms, a call at 12,500 ms gives 2,500 and
                // reuses the row, while a call at 13,200 ms gives 3,200 and rebuilds it.
                long intervalTime = new Date().getTime() - closeFullViewTime;
                if(intervalTime<3000){
                    if (ary_GMS_Event_List_Before.get(position).getEventListView() != null) {
                        rtn = ary_GMS_Event_List_Before.get(position).getEventListView().getView();
                    } else {
                        EventListView viewHolder = new EventListView(getActivity(), Event_Fragment.this, myInflater, ary_GMS_Event_List_Before.get(position).getEventData(), position, Handler_event,mapViewBundle);
                        ary_GMS_Event_List_Before.get(position).setEventListView(viewHolder);
                        rtn = viewHolder.getView();
                    }
                }else{
                    try{
                        if(ary_GMS_Event_List_Before.get(position).getEventListView()!=null && !isFullView){
                            // Stops the old row's player before its EventListView is replaced;
                            // errors here are ignored.
                            ary_GMS_Event_List_Before.get(position).getEventListView().close_PlayerView();
                        }
                    }catch (Exception ee){}

                    EventListView viewHolder = new EventListView(getActivity(), Event_Fragment.this, myInflater, ary_GMS_Event_List_Before.get(position).getEventData(), position, Handler_event,mapViewBundle);
                    rtn = viewHolder.getView();
                    // The new row is stored on the data entry, so later CLICK_TO_FULL and 104
                    // messages for this position reach this instance.
                    ary_GMS_Event_List_Before.get(position).setEventListView(viewHolder);
                }
            }

            return rtn;
        }

        /**
         * The ID is the position, so it does not follow an entry when the list is replaced.
         */
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment. Worker
     * threads post here to touch views. Codes: 100 shows the list, 101 shows the list, hides
     * progress and optionally scrolls, 102 shows no data, 103 shows no data after a fetch that
     * found none, 104 alerts one row, 105 shows the list and hides progress.
     */
    private Handler Handler_server = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stays -1 unless the message carries a position.
            int selectPosition = -1;
            switch (msg.what) {
                case 103:
                    treeViewAdapter.notifyDataSetChanged();
                    llNoData.setVisibility(View.VISIBLE);
                    ll_Event_list.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);
                    break;
                case 102:
                    llNoData.setVisibility(View.VISIBLE);
                    ll_Event_list.setVisibility(View.GONE);
                    loadingProgressBar.setVisibility(View.GONE);
                    break;
                case 100:
                    treeViewAdapter.notifyDataSetChanged();
                    llNoData.setVisibility(View.GONE);
                    ll_Event_list.setVisibility(View.VISIBLE);
                    Log.i("TAG", "Handler_server 100");
                    break;
                case 101:
                    try{
                        // msg.obj must be an Integer; a null obj fails to unbox, is caught and
                        // gives -1, so the list is shown without scrolling.
                        selectPosition = ((int) msg.obj);
                    }catch (Exception ee){
                        selectPosition = -1;
                    }
                    treeViewAdapter.notifyDataSetChanged();
                    llNoData.setVisibility(View.GONE);
                    ll_Event_list.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                    if(selectPosition>=0) {
                        int selectPosition0 = selectPosition;
                        // Posted to the list so the selection is applied after the list has taken
                        // in the new data; openEventListView then alerts the row a second later.
                        lv_event_list.post(new Runnable() {
                            public void run() {
                                lv_event_list.setSelection(selectPosition0);
                                openEventListView(selectPosition0);
                            }});
                    }

                    Log.i("TAG", "Handler_server 101");
                    break;
                case 104:
                    try{
                        selectPosition = ((int) msg.obj);
                    }catch (Exception ee){
                        selectPosition = -1;
                    }
                    // The position must lie inside the current display list, and the row's
                    // EventListView exists only after getView has built it.
                    if(selectPosition>=0 && selectPosition<ary_GMS_Event_List_Before.size()) {
                        if(ary_GMS_Event_List_Before.get(selectPosition).getEventListView()!=null){
                            ary_GMS_Event_List_Before.get(selectPosition).getEventListView().AlertFromEventAlertActivity();
                        }
                    }
                    break;
                case 105:
                    llNoData.setVisibility(View.GONE);
                    ll_Event_list.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.GONE);
                    treeViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /** Makes cache slot k the shown list, and notifies the list of it, on the UI thread. */
    private void showCachedList(final int k) {
        Handler_server.post(new Runnable() {
            public void run() {
                // Slot k itself becomes the display list, so a later timer refresh that replaces
                // the slot does not change what is shown until the list is assigned again.
                ary_GMS_Event_List_Before = Util.ary_GMS_Event_List_ALL[k];
                treeViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called on the worker right after showCachedList. Its runnable was queued first, so it runs
     * before message 105, which 300 ms later shows the list, hides progress and notifies the
     * adapter again.
     */
    private void reloadData(){
        try {
            Thread.sleep(300);
            Message message = new Message();
            message.what = 105;
            Handler_server.sendMessage(message);
        } catch (Exception ee) {}
    }

    /*------------------------------------------------------------------*/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void setListener() {
        ibtnEventFull_close.setOnClickListener(ibtnEventFull_closeClickListener);
    }

    // 關閉鍵盤
    public void closeKey() {
        // Hides the soft keyboard using the window's decor view token; any failure, such as no
        // attached activity, is only logged.
        try {
            // 隱藏鍵盤
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        } catch (Exception ee) {
            Log.d("TAG", "isSetShowSearch 關閉鍵盤失敗");
        }
    }
    /**
     * Stops playback and resets the background of every row that has an EventListView, except the
     * row at position; -1 matches no row, so then every row is closed.
     */
    public void closeEventListView(int position){
        if(ary_GMS_Event_List_Before!=null && ary_GMS_Event_List_Before.size()>0){
            for(int i=0;i<ary_GMS_Event_List_Before.size();i++) {
                EventData dataTMP = ary_GMS_Event_List_Before.get(i);
                if(dataTMP!=null && dataTMP.getEventListView()!=null) {
                    Log.i("TAG", "close_PlayerView() 002");
                    if (i != position) {
                        dataTMP.getEventListView().close_PlayerView();
                        dataTMP.getEventListView().setBackgroudColortoDefault();
                    }
                }
            }
        }
    }
    /**
     * Leaving the screen closes all rows and the full-screen panel and stops the timer, so no new
     * refresh is scheduled while the fragment is stopped; worker threads already started keep
     * running.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("TAG", "Event_Fragment onStop()-1");
        closeEventListView(-1);
        closeFullView();
        positionFull = -1;
        try {
            if (handler_GMS_Event_Load_Timer != null) {
                handler_GMS_Event_Load_Timer.removeCallbacks(runnable_GMS_Event_Load_Timer);
            }
        } catch (Exception ee) {

        }

    }
    /**
     * Hides the full-screen panel and takes the row out of full screen. Orientation is not changed
     * here: the close button sets portrait itself, while onStop does not.
     */
    private void closeFullView(){
        ll_event_video_full.setVisibility(View.GONE);
        ll_Event_video_play_bar_full.setVisibility(View.GONE);
        if(EventListViewDataFull!=null){
            EventListViewDataFull.closeFullView();
        }
        isFullView = false;
    }
    /**
     * Alerts the row at pos by sending 104 from a worker after 1 s; the wait leaves the list time
     * to build that row's EventListView, which case 104 needs.
     */
    private void openEventListView(int pos) {
        new Thread(new Runnable() {
            public void run() { //執行緒內容
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 104;
                    message.obj = pos;
                    Handler_server.sendMessage(message);
                } catch (Exception ee) {
                }
            }
        }).start();
    }
    /**
     * Receives messages from the rows and the download code. Its codes are separate from
     * Handler_server's, so 102 here means "play this path", not "no data".
     */
    private Handler Handler_event = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 11 runs Util.getSaveMp4 on the stored save path when one is set, ignoring
                // its errors, and then shows the event_download_msg02 toast.
                case 11:
                    Log.i("TAG", "Msg01Handler 11:" + event_download_savePathFileName);
                    if(event_download_savePathFileName != null && !event_download_savePathFileName.equals("")){
                        try {
                            Util.getSaveMp4(event_download_savePathFileName,getActivity(),1);
                        }catch (Exception ee){}
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.event_download_msg02), Toast.LENGTH_LONG).show();
                    break;
                // Opens row msg.obj full screen: shows the panel, lends the row the shared image,
                // seek bar, time text and video view, and turns the screen to landscape, which
                // leads setConfigurationChanged to set the full-screen window flag.
                case CLICK_TO_FULL:
                    positionFull = (int) msg.obj;
                    isFullView = true;
                    ll_event_video_full.setVisibility(View.VISIBLE);
                    ll_Event_video_play_bar_full.setVisibility(View.VISIBLE);
                    // The row's EventListView must already exist, which it does once getView has
                    // shown that row.
                    EventListViewDataFull = ary_GMS_Event_List_Before.get(positionFull).getEventListView();
                    EventListViewDataFull.openFullView(iv_event_video_full, seekbar_full, tv_show_time_full,vv_event_video_full);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // Code 12 only shows the event_download_msg03 toast.
                case 12:
                    Log.i("TAG", "Msg01Handler 12");
                    Toast.makeText(getActivity(), getResources().getString(R.string.event_download_msg03), Toast.LENGTH_LONG).show();
                    break;
                // msg.obj is a file path string, played in the shared full-screen video view;
                // layout is requested before and after setting the path and starting, and errors
                // from setVideoPath or start are ignored.
                case 102:
                    String videoPath = (String)msg.obj;
                    vv_event_video_full.requestLayout();
                    try {
                        vv_event_video_full.requestLayout();
                        vv_event_video_full.setVideoPath(videoPath);
                        vv_event_video_full.start();
                        Log.i("TAG","resetVideoViewLayout vv_event_video_Full.start() 102 002");
                    }catch (Exception ee){}
                    vv_event_video_full.requestLayout();
                    break;
            }
        }
    };

    /**
     * Leaves full screen: closes the panel, returns to portrait and stamps closeFullViewTime,
     * which opens the adapter's 3000 ms window so rows keep their existing views as the list lays
     * out again in portrait.
     */
    private View.OnClickListener ibtnEventFull_closeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            closeFullView();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            closeFullViewTime = new Date().getTime();
        }
    };


    /**
     * Button 1 selects device 0. A tap is ignored while a load runs; otherwise the button is
     * highlighted, progress is shown, and a worker either shows cache slot 0 (showCachedList, then
     * reloadData sends 105) or, when the slot is empty, fetches it with refreshGMS_DeviceEvent.
     * The other nine listeners do the same for their own button, GMS_Select and slot.
     */
    private View.OnClickListener btn_event_gms_01ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_01ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                // The tag holds the serial that loadGMS_Button stored on this button.
                select_gms_serial_no = (String) btn_event_gms_01.getTag();
                GMS_Select = 1;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        Log.i("TAG", "btn_event_gms_01ClickListener:" + select_gms_serial_no);
                        // A non-empty slot is shown as kept in the cache, without contacting the
                        // server.
                        if(Util.ary_GMS_Event_List_ALL!=null && Util.ary_GMS_Event_List_ALL[0]!=null && Util.ary_GMS_Event_List_ALL[0].size()>0){
                            showCachedList(0);
                            reloadData();
                        }else{
                            refreshGMS_DeviceEvent();
                        }
                        // Cleared on the worker once the slot has been shown or the fetch has
                        // queued its messages.
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 2: device index 1, GMS_Select 2, cache slot 1; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_02ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_02ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_02.getTag();
                GMS_Select = 2;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        Log.i("TAG", "btn_event_gms_02ClickListener:" + select_gms_serial_no);
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[1] != null && Util.ary_GMS_Event_List_ALL[1].size() > 0) {
                            showCachedList(1);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 3: device index 2, GMS_Select 3, cache slot 2; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_03ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_03ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_03.getTag();
                GMS_Select = 3;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        Log.i("TAG", "btn_event_gms_03ClickListener:" + select_gms_serial_no);
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[2] != null && Util.ary_GMS_Event_List_ALL[2].size() > 0) {
                            showCachedList(2);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 4: device index 3, GMS_Select 4, cache slot 3; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_04ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_04ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_04.getTag();
                GMS_Select = 4;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[3] != null && Util.ary_GMS_Event_List_ALL[3].size() > 0) {
                            showCachedList(3);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 5: device index 4, GMS_Select 5, cache slot 4; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_05ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_05ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_05.getTag();
                GMS_Select = 5;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[4] != null && Util.ary_GMS_Event_List_ALL[4].size() > 0) {
                            showCachedList(4);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 6: device index 5, GMS_Select 6, cache slot 5; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_06ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_06ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_06.getTag();
                GMS_Select = 6;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[5] != null && Util.ary_GMS_Event_List_ALL[5].size() > 0) {
                            showCachedList(5);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 7: device index 6, GMS_Select 7, cache slot 6; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_07ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_07ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_07.getTag();
                GMS_Select = 7;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[6] != null && Util.ary_GMS_Event_List_ALL[6].size() > 0) {
                            showCachedList(6);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 8: device index 7, GMS_Select 8, cache slot 7; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_08ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_08ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_08.getTag();
                GMS_Select = 8;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[7] != null && Util.ary_GMS_Event_List_ALL[7].size() > 0) {
                            showCachedList(7);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 9: device index 8, GMS_Select 9, cache slot 8; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_09ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_09ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_09.getTag();
                GMS_Select = 9;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[8] != null && Util.ary_GMS_Event_List_ALL[8].size() > 0) {
                            showCachedList(8);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Button 10: device index 9, GMS_Select 10, cache slot 9; otherwise as button 1.
     */
    private View.OnClickListener btn_event_gms_10ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.i("TAG", "btn_event_gms_10ClickListener");
            if(!isLoadRunning) {
                isLoadRunning = true;
                select_gms_serial_no = (String) btn_event_gms_10.getTag();
                GMS_Select = 10;
                setGMS_btn_backgroudColor(GMS_Select);
                loadingProgressBar.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {
                    public void run() { //執行緒內容
                        if (Util.ary_GMS_Event_List_ALL != null && Util.ary_GMS_Event_List_ALL[9] != null && Util.ary_GMS_Event_List_ALL[9].size() > 0) {
                            showCachedList(9);
                            reloadData();
                        } else {
                            refreshGMS_DeviceEvent();
                        }
                        isLoadRunning = false;
                    }
                }).start();
            }
        }
    };
    /**
     * Takes the one-based button number: it draws all ten buttons unselected, then selects button
     * number select. Values outside 1 to 10 leave every button unselected.
     */
    private void setGMS_btn_backgroudColor(int select){
        btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        if(select==1){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==2){
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==3){
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==4){
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==5){
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==6){
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==7){
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==8){
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==9){
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }else if(select==10){
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }
    }
    /**
     * Takes the zero-based device index, so select 0 selects button 1 and select 9 selects button
     * 10, with the other nine drawn unselected. Unlike setGMS_btn_backgroudColor, a value outside
     * 0 to 9 changes no button at all.
     */
    private void setBtn_event_gms(int select){
        if(select==0){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==1){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==2){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==3){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==4){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==5){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==6){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==7){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==8){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
        }else if(select==9){
            btn_event_gms_01.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_02.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_03.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_04.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_05.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_06.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_07.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_08.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_09.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_no_select));
            btn_event_gms_10.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.event_gms_select));
        }
    }
    /**
     * Filled from the MAIL, PASSWORD and NAME extras, or from Home_Fragment when MAIL was missing;
     * the fetches in this file use each device's own ACC and PWD instead.
     */
    String user_account = "";
    String user_password = "";
    String user_name = "";
    /**
     * Runs on a worker. It fetches the selected device's events for the current UTC date, stores
     * them as a new list in that device's cache slot and makes a second list holding the same
     * entries the display list. It then reports to Handler_server: 101 with the alerted row (or
     * -1) when there are events, 103 when there are none, and 102 when no device is selected.
     */
    private void refreshGMS_DeviceEvent(){
        if(!select_gms_serial_no.equals("")) {
            // 100 is sent before the fetch, so the list panel shows its current rows while
            // progress stays visible.
            Message message = new Message();
            message.what = 100;
            Handler_server.sendMessage(message);
            // If no device matches the serial, the display list stays as it was.
            ArrayList<EventData> ary_Shown = ary_GMS_Event_List_Before;

            for (int i = 0; i < Util.GMS_List_for_Event.size(); i++) {//選定哪一台Device
                // An error for one entry is printed and the loop goes on to the next entry.
                try{HashMap<String, String> dataTMP = Util.GMS_List_for_Event.get(i);
                String SERIAL_NO = dataTMP.get("SERIAL_NO");
                String NAME = dataTMP.get("NAME");
                String IP = dataTMP.get("IP");
                String PORT = dataTMP.get("PORT");
                String SPORT = dataTMP.get("SPORT");
                String ACC = dataTMP.get("ACC");
                String PWD = dataTMP.get("PWD");
                String TZ = dataTMP.get("TZ");

                if(select_gms_serial_no.equals(SERIAL_NO)){
                    // Util.getTimeZone_GMT() is stripped of "GMT" and ":"; a value such as
                    // "GMT+08:00" becomes "+0800".
                    String timezone = Util.getTimeZone_GMT().replace("GMT","").replace(":","");
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");//設置日期格式
                    // The requested date is the UTC day, which can differ from the local one: at
                    // 07:30 local time in UTC+8 it is 23:30 UTC, so the previous day's date is
                    // sent.
                    sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentTime = sdfDate.format(new Date());

                    ArrayList<String> ary_GMS_Event_List_Today_tmp = new ArrayList<String>();
                    GetGMS_Datas g_o_g_d = new GetGMS_Datas();
                    Log.i("TAG01","reloadGMS_Event_List 101:"+IP+","+PORT+","+ACC+","+timezone+","+currentTime);
                    // Called on this worker with the device's IP, PORT, ACC and PWD, the date and
                    // the timezone string; the reply is parsed into ary_GMS_Event_List_Today_tmp
                    // together with SERIAL_NO.
                    String s = g_o_g_d.getDeviceEvents(IP,PORT,ACC,PWD,currentTime,"",timezone);
                    Util.processGMS_Event_ListTransToAry(s,ary_GMS_Event_List_Today_tmp,SERIAL_NO);

                    Log.i("TAG01", "reloadGMS_Event_List ary_GMS_Event_List_Today_tmp size:" + ary_GMS_Event_List_Today_tmp.size() + "," + i);
                    // Util.processGMS_Event_List turns the parsed strings into maps, given the
                    // device's IP, SPORT, ACC, PWD, PORT and TZ.
                    ArrayList<HashMap<String, String>> ary_GMS_Event_List = Util.processGMS_Event_List(ary_GMS_Event_List_Today_tmp, false, IP, SPORT, ACC, PWD, PORT,TZ);

                    // A new list is filled for this device's slot and then put into the slot.
                    ArrayList<EventData> ary_Slot = new ArrayList<>();
                    // ary_GMS_Event_List_Before can be the very list object held in a
                    // Util.ary_GMS_Event_List_ALL slot, because onResume,
                    // checkFromEventAlertActivityHaveData and the button listeners assign it by
                    // reference. It is left untouched here; the rows go into a new list that the
                    // UI thread makes the display list.
                    ary_Shown = new ArrayList<>();//for 顯示元件
                    if (ary_GMS_Event_List != null && ary_GMS_Event_List.size() > 0) {
                        for(int j=0;j<ary_GMS_Event_List.size();j++){
                            // the same entry object is shared by the display list and the cache
                            EventData eventData = new EventData();
                            // Each map is cloned, so the entry does not share its map with the
                            // processed list.
                            eventData.setEventData((HashMap<String, String>)ary_GMS_Event_List.get(j).clone());
                            ary_Shown.add(eventData);//for 顯示元件
                            ary_Slot.add(eventData);//for 顯示元件
                        }
                        Log.i("TAG01", "Util.ary_GMS_Event_List_ALL[i]:" + i+","+ary_Slot.size());
                    }
                    // The slot is replaced rather than edited, so a display list that still points
                    // at the old slot keeps its rows.
                    Util.ary_GMS_Event_List_ALL[i] = ary_Slot;
                    // Only the first entry with a matching serial is fetched.
                    break;
                }
            }catch (Exception ee){
                    ee.printStackTrace();
                }
            }

            final ArrayList<EventData> ary_Show = ary_Shown;
            // The assignment is posted before message 101 or 103 is sent, and both pass through
            // Handler_server's queue in that order, so the adapter sees the new list before 101 or
            // 103 notifies it.
            Handler_server.post(new Runnable() {
                public void run() {
                    ary_GMS_Event_List_Before = ary_Show;//for 顯示元件
                    treeViewAdapter.notifyDataSetChanged();
                }
            });
            if(ary_Show!=null && ary_Show.size()>0){
                int selectPosition = -1;
                // Alert lookup for the row whose DEVICE_ID and EVENT_TIME equal the alert's; once
                // a device ID was pending, the alert statics are cleared whether or not a row
                // matched.
                if(!TabbedActivity.GoToEvent_Fragment_Activity_Device_ID.equals("")) {
                    for (int i = 0; i < ary_Show.size(); i++) {
                        HashMap<String, String> dataTMP = ary_Show.get(i).getEventData();
                        String DEVICE_ID = dataTMP.get("DEVICE_ID");
                        String EVENT_TIME = dataTMP.get("EVENT_TIME");
                        if(TabbedActivity.GoToEvent_Fragment_Activity_Device_ID.equals(DEVICE_ID) && TabbedActivity.GoToEvent_Fragment_Activity_Event_Time.equals(EVENT_TIME)){
                            selectPosition = i;
                            break;
                        }
                    }
                    TabbedActivity.GoToEvent_Fragment_Activity_Device_ID = "";
                    TabbedActivity.GoToEvent_Fragment_Activity_Event_Time = "";
                    TabbedActivity.GoToEvent_Fragment_Activity_Event_Type = "";
                }
                // 101 with -1 only shows the list and hides progress; a real position also scrolls
                // to that row and alerts it.
                Message message2 = new Message();
                message2.what = 101;
                message2.obj = selectPosition;
                Handler_server.sendMessage(message2);
            }else{
                // 103 when the device returned no events, or when no entry matched and the old
                // display list was empty.
                Message message2 = new Message();
                message2.what = 103;
                Handler_server.sendMessage(message2);
            }
        }else{
            // No device is selected, so the no-data panel is shown.
            Message message = new Message();
            message.what = 102;
            Handler_server.sendMessage(message);
        }
    }

    /**
     * Handler with no message handling; it is used only to schedule runnable_GMS_Event_Load_Timer
     * on the thread that built the fragment.
     */
    private Handler handler_GMS_Event_Load_Timer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Timer body: it starts one LoadGMS_Event_Data worker per known device, then schedules itself
     * again, and keeps running until onStop removes it.
     */
    private Runnable runnable_GMS_Event_Load_Timer = new Runnable() {
        public void run() {
            for(int i=0;i<Util.GMS_List_for_Event.size();i++){
                try {
                    LoadGMS_Event_Data(i);
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }
            runnable_GMS_Event_Load_Timer_count++;
            // With no devices known the next run comes after 1 s while the count is under 10, then
            // every 60 s: runs 1 to 9 reschedule at 1 s and run 10 onward at 60 s, so about 9.5 s
            // after the first resume the pace drops. With devices known it is 60 s from the first
            // run.
            if(Util.GMS_List_for_Event.size()==0 && runnable_GMS_Event_Load_Timer_count<10){
                handler_GMS_Event_Load_Timer.postDelayed(runnable_GMS_Event_Load_Timer, 1 * 1000);
            }else {
                handler_GMS_Event_Load_Timer.postDelayed(runnable_GMS_Event_Load_Timer, 60 * 1000);//每1分鐘同步1次
            }

        }
    };
    //--------------------------------------------------------WebView
    WebView myWebView;
    /**
     * Loads URL in myWebView with JavaScript and DOM storage on, MyWebViewDownLoadListener as
     * download listener and a logging page client, then exposes a JavaScriptInterfaceBlobDownload
     * object to page scripts as "Android". PathFileName is stored first so that Handler_event case
     * 11 can use it.
     */
    public void DownloadForWebView(String URL,String PathFileName){
        event_download_savePathFileName = PathFileName;

        Log.i("TAG", "DownloadForWebView 001:"+((myWebView == null) ? "null":"")+","+event_download_savePathFileName);
        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setDownloadListener(new MyWebViewDownLoadListener());
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("TAG", "WebDownloadActivity onPageFinished URL:" + url);
            }
        });
        Log.i("TAG", "WebDownloadActivity initView() URL:" + URL);
        myWebView.loadUrl(URL);
        myWebView.addJavascriptInterface(new JavaScriptInterfaceBlobDownload(getActivity()), "Android");

        // The event_download_msg01 toast is shown as soon as the load starts, before any page has
        // finished.
        Toast.makeText(getActivity(),getResources().getString(R.string.event_download_msg01),Toast.LENGTH_LONG).show();
    }
    /**
     * Download listener of myWebView: for each download the page starts, it loads the string
     * returned by JavaScriptInterfaceBlobDownload.getBase64StringFromBlobUrl, built from the URL,
     * the save path and Handler_event, back into the same WebView; errors are printed and logged.
     */
    public class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Log.i("TAG", "MyWebViewDownLoadListener 001:"+url+","+contentLength);
            // 當用戶要下載檔案時，我們透過瀏覽器載入 JavaScript
            try {
                myWebView.loadUrl(JavaScriptInterfaceBlobDownload.getBase64StringFromBlobUrl(url,event_download_savePathFileName,Handler_event));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", e.getMessage());
            }
        }

    }
    /**
     * Background refresh of one cache slot, started by the timer for each device index pos. It
     * fetches just as refreshGMS_DeviceEvent does and replaces Util.ary_GMS_Event_List_ALL[pos],
     * but sends nothing to Handler_server.
     */
    private void LoadGMS_Event_Data(final int pos){
        new Thread(new Runnable() { //執行緒內容
            public void run() {
                try {
                    // pos indexes both GMS_List_for_Event and the cache slots; if the device list
                    // has shrunk since the timer ran, get throws and the catch below prints it.
                    HashMap<String, String> dataTMP = Util.GMS_List_for_Event.get(pos);
                    String SERIAL_NO = dataTMP.get("SERIAL_NO");
                    String NAME = dataTMP.get("NAME");
                    String IP = dataTMP.get("IP");
                    String PORT = dataTMP.get("PORT");
                    String SPORT = dataTMP.get("SPORT");
                    String ACC = dataTMP.get("ACC");
                    String PWD = dataTMP.get("PWD");
                    String TZ = dataTMP.get("TZ");
                    String timezone = Util.getTimeZone_GMT().replace("GMT", "").replace(":", "");
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");//設置日期格式
                    sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String currentTime = sdfDate.format(new Date());

                    ArrayList<String> ary_GMS_Event_List_Today_tmp = new ArrayList<String>();
                    GetGMS_Datas g_o_g_d = new GetGMS_Datas();
                    String s = g_o_g_d.getDeviceEvents(IP, PORT, ACC, PWD, currentTime, "", timezone);
                    Util.processGMS_Event_ListTransToAry(s, ary_GMS_Event_List_Today_tmp, SERIAL_NO);
                    Log.i("TAG", "LoadGMS_Event_Data ary_GMS_Event_List_Today_tmp size:" + ary_GMS_Event_List_Today_tmp.size() + "," + pos);
                    ArrayList<HashMap<String, String>> ary_GMS_Event_List_tmp = Util.processGMS_Event_List(ary_GMS_Event_List_Today_tmp, false, IP, SPORT, ACC, PWD, PORT, TZ);

                    // A new list is filled on this worker thread and then put into the slot.
                    // The display list is not touched; it picks up the new data only when a device
                    // button or onResume assigns it again. These entries keep the processed maps
                    // without cloning them.
                    ArrayList<EventData> ary_Slot = new ArrayList<>();
                    if (ary_GMS_Event_List_tmp != null && ary_GMS_Event_List_tmp.size() > 0) {
                        for (int j = 0; j < ary_GMS_Event_List_tmp.size(); j++) {
                            EventData eventData = new EventData();
                            eventData.setEventData(ary_GMS_Event_List_tmp.get(j));
                            ary_Slot.add(eventData);//for 顯示元件
                        }
                    }
                    // The slot is replaced even when no events came back, leaving an empty list
                    // there; that device's button then finds the slot empty and fetches again.
                    Util.ary_GMS_Event_List_ALL[pos] = ary_Slot;
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }).start();
    }
}
