package com.jalviria.vacroncam3.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.CheckWiFiConnectThread;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Fragment extends Fragment {
    public static boolean bGuest_Login=false;
    public static boolean bool_WIFI_CONNECT_Flag=false;
    public static String user_account ="";
    public static String user_password ="";
    public static String user_name ="";
    public static String str_WIFI_IP ="";

    private ScrollView svGroupList;           //群組裝置
    LinearLayout llscrollview;  //群組list layout
    private ConstraintLayout cl_nolist;  //無裝置 layout
    MyAdapter adapter = null;
    public static ArrayList<HashMap<String,String>> GMS_List=new ArrayList<>();
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<>();
    ArrayList<DeviceListView> deviceList = new ArrayList<>();

    private Handler handler_GMS_status = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    // Polls GMS device status and today's events every 15 seconds
    private Runnable runnableGMS_DATA = new Runnable() {
        @Override
        public void run() {
            getGPS();
            // Rescheduling happens here, outside the worker thread, so the poll keeps going even
            // when a worker returns early on an exception.
            handler_GMS_status.postDelayed(this, 15000L);
        }

        private void getGPS() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // The date is taken in UTC, not local time. At 07:00 in GMT+8 it is still the
                    // previous calendar day in UTC, so "today" is that earlier date.
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The same date is used as both start and end of the event query, so only one
                    // UTC day of events is requested.
                    String today = format.format(new Date());
                    // Collects events from every GMS server in the list. It is processed once
                    // after the loop, not per server.
                    ArrayList<String> eventList = new ArrayList<>();
                    try {
                        // With a null or empty server list no requests are made, but the status
                        // refresh and the today-event message below still run.
                        if (GMS_List != null && GMS_List.size() > 0) {
                            for (int i = 0; i < GMS_List.size(); i++) {
                                HashMap<String, String> map = GMS_List.get(i);
                                String ip = map.get("IP");
                                String port = map.get("PORT");
                                String account = map.get("ACC");
                                String password = map.get("PWD");
                                String serialNo = map.get("SERIAL_NO");
                                String timeZone = map.get("TZ");
                                GetGMS_Datas datas = new GetGMS_Datas();
                                String deviceListJson = datas.getDeviceList(ip, port, account, password);
                                // An empty device-list response skips status matching for this
                                // server, but its events are still fetched.
                                if (!deviceListJson.equals("")) {
                                    try {
                                        JSONArray array = new JSONArray(deviceListJson);
                                        if (array.length() > 0) {
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject object = (JSONObject) array.get(j);
                                                String deviceId = object.getString("deviceid");
                                                String status = object.getString("status");
                                                String gps = object.getString("gps");
                                                // No break after a match, so every entry with the
                                                // same device id is updated, in both the flat list
                                                // and the group list.
                                                for (int k = 0; k < ALL_listviewData.size(); k++) {
                                                    if (deviceId.equals(ALL_listviewData.get(k).getDeviceManagement().getDeviceid())) {
                                                        ALL_listviewData.get(k).getDeviceManagement().setGMS_device_onLine_Status(status);
                                                        ALL_listviewData.get(k).getDeviceManagement().setGPS(gps);
                                                        if (ALL_listviewData.get(k).getDeviceListView() != null) {
                                                            ALL_listviewData.get(k).getDeviceListView().showGMS_Device_Status();
                                                        }
                                                    }
                                                }
                                                for (int k = 0; k < Group_ALL_listviewData.size(); k++) {
                                                    // Group entries can lack device management, so they
                                                    // are null-checked before their id is compared.
                                                    if (Group_ALL_listviewData.get(k).getDeviceManagement() != null
                                                            && deviceId.equals(Group_ALL_listviewData.get(k).getDeviceManagement().getDeviceid())) {
                                                        Group_ALL_listviewData.get(k).getDeviceManagement().setGMS_device_onLine_Status(status);
                                                        Group_ALL_listviewData.get(k).getDeviceManagement().setGPS(gps);
                                                        if (Group_ALL_listviewData.get(k).getDeviceListView() != null) {
                                                            Group_ALL_listviewData.get(k).getDeviceListView().showGMS_Device_Status();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // A malformed device list only skips status updates for
                                        // this server. Its events and the remaining servers still
                                        // run.
                                        e.printStackTrace();
                                    }
                                }
                                String deviceEvents = datas.getDeviceEvents(ip, port, account, password, today, today,
                                        Util.getTimeZone_GMT().replace("GMT", "").replace(":", ""));
                                // Appends this server's events, tagged with its serial number, to
                                // the shared list.
                                Util.processGMS_Event_ListTransToAry(deviceEvents, eventList, serialNo);
                                try {
                                    if (new JSONArray(deviceEvents).length() > 0) {
                                        ArrayList<String> deviceEventList = new ArrayList<>();
                                        Util.processGMS_Event_ListTransToAry(deviceEvents, deviceEventList, serialNo);
                                        ArrayList<HashMap<String, String>> processedList = Util.processGMS_Event_List(deviceEventList, true,
                                                "", "", "", "", "", "0");
                                        if (processedList != null) {
                                            processedList.size();
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure ends this tick: later servers are skipped, and neither
                        // the status refresh nor the 101/102 message is sent.
                        return;
                    }
                    try {
                        showFull_GMS_Device_Status();
                        // Clearing first also empties the previous list object for anything still
                        // holding that reference.
                        Util.ary_GMS_Event_List_Today.clear();
                        Util.ary_GMS_Event_List_Today = Util.processGMS_Event_List(eventList, true, "", "", "", "", "", "0");
                        // Sends 101 when at least one event exists today. Otherwise it sends 102,
                        // including when processing returns null.
                        if (Util.ary_GMS_Event_List_Today != null && Util.ary_GMS_Event_List_Today.size() > 0) {
                            Message message = new Message();
                            message.what = 101;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 102;
                            handler.sendMessage(message);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        //Checks the orientation of the screen
        setConfigurationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // This fragment is locked to portrait on every view creation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Each key below overwrites its static field only when present. Otherwise the value from
        // an earlier launch is kept.
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras.getString("MAIL")!=null) {
            user_account=extras.getString("MAIL");
        }
        if(extras.getString("PASSWORD")!=null) {
            user_password=extras.getString("PASSWORD");
        }
        if(extras.getString("NAME")!=null) {
            user_name=extras.getString("NAME");
        }
        try {
            if(extras.getString("WIFI_CONNECT")!=null) {
                // Only "Y" or "N" (any case) change the flag. Any other value leaves it as it was.
                if (extras.getString("WIFI_CONNECT").equalsIgnoreCase("Y"))
                {
                    bool_WIFI_CONNECT_Flag=true;
                }
                else if (extras.getString("WIFI_CONNECT").equalsIgnoreCase("N"))
                {
                    bool_WIFI_CONNECT_Flag=false;
                }
            }
        }catch(Exception e){}

        try {
            if(extras.getString("WIFI_IP")!=null) {
                str_WIFI_IP=extras.getString("WIFI_IP");
            }
        }catch(Exception e){}

        // This depends on the Wi-Fi flag read just above. It runs before GUEST_LOGIN is read, so
        // it sees bGuest_Login as it stood before this call.
        if (!bool_WIFI_CONNECT_Flag)
        {
            Util.sendDeviceDataToServer(getActivity());
        }

        try {
            if(extras.getString("GUEST_LOGIN")!=null) {
                if (extras.getString("GUEST_LOGIN").equalsIgnoreCase("Y"))
                {
                    bGuest_Login=true;
                }
                else if (extras.getString("GUEST_LOGIN").equalsIgnoreCase("N"))
                {
                    bGuest_Login=false;
                }
            }
        }catch(Exception e){}

        mView=inflater.inflate(R.layout.fragment_home, container, false);

        et_search=(EditText) mView.findViewById(R.id.et_search);
        ibtn_search=(ImageButton) mView.findViewById(R.id.ibtn_search);
        ibtn_group_change_list=(ImageButton) mView.findViewById(R.id.ibtn_change_fast_list);
        tv_list_title=(TextView) mView.findViewById(R.id.tv_list_title);
        lvDeviceList=(ListView) mView.findViewById(R.id.lvDeviceList);
        ibtn_changeListType=(ImageButton) mView.findViewById(R.id.ibtn_change_list);
        ib_add_device=(ImageButton) mView.findViewById(R.id.ib_add_device);
        ibtn_notice=(ImageButton) mView.findViewById(R.id.imbtn_notice);
        cl=(ConstraintLayout) mView.findViewById(R.id.cl);
        loadingProgressBar = (ProgressBar) mView.findViewById(R.id.loading_home);                       //主畫面 loading
        iv_full = (ImageView) mView.findViewById(R.id.iv_full);                                         //全屏 image
        sf_full = (SurfaceView) mView.findViewById(R.id.sf_full);                                       //全屏 影片
        rl_full = (RelativeLayout) mView.findViewById(R.id.rl_full);                                    //全屏 layout
        rl_player_bar_full = (RelativeLayout)  mView.findViewById(R.id.rl_player_bar_full);
        ib_bar_voice_full = (ImageButton) mView.findViewById(R.id.ib_bar_voice_full);                   //全屏 對講按鈕
        ib_bar_audio_full = (ImageButton) mView.findViewById(R.id.ib_bar_audio_full);                   //全屏 語音按鈕
        ib_bar_left_full = (ImageButton) mView.findViewById(R.id.ib_bar_left_full);
        ib_bar_play_full = (ImageButton) mView.findViewById(R.id.ib_bar_play_full);
        ib_bar_right_full = (ImageButton) mView.findViewById(R.id.ib_bar_right_full);
        ib_bar_tool_full = (ImageButton) mView.findViewById(R.id.ib_bar_tool_full);
        ib_bar_closefull = (ImageButton) mView.findViewById(R.id.ib_bar_closefull);
        ib_video_play = (ImageButton)  mView.findViewById(R.id.ib_video_play);
        tv_PlayCH_Full =  (TextView) mView.findViewById(R.id.tv_PlayCH_Full);
        tv_name=(TextView) mView.findViewById(R.id.tv_name);
        tv_name.setText(getResources().getString(R.string.UserNameTitle)+user_name);
        videoProgressBar_full = (ProgressBar) mView.findViewById(R.id.loading_video_full);
        tv_Name_Full =  (TextView) mView.findViewById(R.id.tv_Name_Full);
        tv_online_status_Full =  (TextView) mView.findViewById(R.id.tv_online_status_Full);
        tv_voice_status_Full =  (TextView) mView.findViewById(R.id.tv_voice_status_Full);

        svGroupList =  (ScrollView) mView.findViewById(R.id.svGroupList);
        llscrollview =  (LinearLayout) mView.findViewById(R.id.llscrollview);
        cl_nolist = (ConstraintLayout) mView.findViewById(R.id.cl_nolist);
        lvDeviceList.setCacheColorHint(0);

        // A tap on the background hides the search bar when the keyboard is up and no search text
        // is set. It returns false so the touch still reaches other handlers.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view,  MotionEvent event) {
                if (Tool_UI.isSHowKeyboard(getActivity(), mView) && searchKey.equals("")) {
                    isSetShowSearch(false);
                }
                return false;               } });
        setListener();
        setListenerBar();

        if (savedInstanceState != null)
        {
            mapViewBundle = savedInstanceState;
        }

        // In Wi-Fi connect mode the full-screen talk button is disabled and dimmed, and adding
        // devices is hidden.
        if (bool_WIFI_CONNECT_Flag)
        {
            ib_bar_voice_full.setEnabled(false);
            ib_bar_voice_full.setAlpha(0.5f);
            ib_add_device.setVisibility(View.INVISIBLE);
        }

        ibtn_notice.setVisibility(View.VISIBLE);

        Log.i("TAG", "Home_Fragment onCreateView():"+bGuest_Login);
        Log.i("TAG", "Home_Fragment onCreateView() 031:"+ALL_listviewData.size());
        // Set last so setUserVisibleHint does nothing until the views exist. That callback can
        // arrive before onCreateView.
        isCreate=true;
        return mView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isCreate) {
            try {
                // Hidden: stop all playback. Visible: refresh the list. Failures, such as the
                // adapter still being null, are swallowed.
                if (!isVisibleToUser) {
                    stopAllVideo();

                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }

    }

    public static Home_Fragment newInstance()
    {
        return new Home_Fragment();
    }

    private EditText et_search;
    private ImageButton ibtn_search;
    private ImageButton ibtn_changeListType;
    private ImageButton ibtn_group_change_list;
    private ImageButton ib_add_device;
    private ImageButton ibtn_notice;
    ConstraintLayout cl;
    TextView tv_list_title;
    private TextView tv_name;
    private ListView lvDeviceList;
    private ProgressBar loadingProgressBar;
    boolean isSimpleType=false;
    //full
    ImageView iv_full;
    ProgressBar videoProgressBar_full;
    ImageButton ib_bar_voice_full,ib_bar_audio_full,ib_bar_left_full,ib_bar_play_full,ib_bar_right_full,ib_bar_tool_full,ib_bar_closefull,ib_video_play;
    private TextView tv_Name_Full,tv_online_status_Full;
    TextView tv_PlayCH_Full,tv_voice_status_Full;
    SurfaceView sf_full;
    RelativeLayout rl_full,rl_player_bar_full;


    public String searchKey="";
    Bundle mapViewBundle = null;
    private boolean isCreate= false;

    ArrayList<String>  ALL_DName=new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        Log.i("TAG", "Home_Fragment onResume():"+ bGuest_Login+","+Util.getLanguage(getActivity())+","+Util.getCountry(getActivity()));
        Log.i("TAG", "Home_Fragment onResume() 099-1:"+ALL_listviewData.size());

        String str_IsLogin=AccountManagementUtil.getIsLogin(getActivity());
        String str_IsGuestLogin=AccountManagementUtil.getIsGuestLogin(getActivity());

        // A pending share with a non-empty email resets identity. It uses the stored login when
        // one exists, otherwise guest/guest. This overrides values taken from the intent extras.
        if (TabbedActivity.isShareDevice && !TabbedActivity.share_email.equals("")) {
            if (str_IsLogin.equalsIgnoreCase("Y"))
            {
                String[] login_array=AccountManagementUtil.getLoginAccountDate(getActivity());
                user_account=login_array[0];
                user_password=login_array[1];
                bool_WIFI_CONNECT_Flag=false;
                bGuest_Login=false;
                tv_name.setText(getResources().getString(R.string.UserNameTitle)+user_account);
            }
            else
            {
                user_account="guest";
                user_password="guest";
                bool_WIFI_CONNECT_Flag=false;
                bGuest_Login=true;
                tv_name.setText(getResources().getString(R.string.UserNameTitle)+getResources().getString(R.string.guest));

            }

        }
        Log.i("TAG", "Home_Fragment 001 onResume():"+ bGuest_Login+","+user_account+","+bool_WIFI_CONNECT_Flag);
        Log.i("TAG", "Home_Fragment onResume() 099-2:"+ALL_listviewData.size());
        // Must run after the identity block above, because reload picks its source from the Wi-Fi
        // flag and the account.
        reload();
        getFocus();

        if (AccountManagementUtil.getIsWiFi_SimpleLogin(getActivity()).equalsIgnoreCase("Y"))
        {
            // Starts a new check thread on every resume while Wi-Fi simple login is set.
            new CheckWiFiConnectThread(handler, getActivity(), 15, getActivity()).start();
        }
        Log.i("TAG", "Home_Fragment onResume 001 isGroupListMode:"+isGroupListMode);
        // The title follows the current list mode each time the fragment resumes.
        if (isGroupListMode)
        {
            tv_list_title.setText(getResources().getString(R.string.group_device));
        }else
        {
            tv_list_title.setText(getResources().getString(R.string.home_title));
        }

        if (isSimpleType)
        {
            ibtn_changeListType.setImageResource(R.drawable.title_change_list_simple);
        }
        else
        {
            ibtn_changeListType.setImageResource(R.drawable.title_change_list);
        }

        if (str_IsLogin.equalsIgnoreCase("Y")||str_IsGuestLogin.equalsIgnoreCase("Y")) {
            Log.i("TAG", "Home_Fragment onResume 002 isShareDevice:" + TabbedActivity.isShareDevice);
            if (TabbedActivity.isShareDevice && !TabbedActivity.share_email.equals("")) {
                // Cleared before posting, so message 99 is sent once per share rather than on
                // every resume.
                TabbedActivity.isShareDevice = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Message 99 is posted 500 ms later from a background thread, after
                            // the reload above has been started.
                            Thread.sleep(500);

                            Message message = new Message();
                            message.what = 99;
                            Handler_server.sendMessage(message);
                        } catch (Exception e) {
                        }
                    }
                }).start();

            }
        }
    }

    SharedPreferences GROUP_SPF=null;

    private void init_SPF()
    {
        //********************************************************記錄群組SP
        if (GROUP_SPF==null)
        {
            GROUP_SPF= getActivity().getSharedPreferences("group_list_sp", Context.MODE_PRIVATE);

        }
    }
    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<>();
    private boolean isGroupListMode=false;

    private void reload()
    {
        // Wi-Fi connect mode always loads the local Wi-Fi list. Otherwise nothing loads until an
        // account is set.
        if (bool_WIFI_CONNECT_Flag) {
            Log.i("TAG", "Home_Fragment onResume getWiFiList()");
            getWiFiList();
        }
        else {
            Log.i("TAG", "Home_Fragment onResume getList()");
            if (!user_account.equals("")) {
                // A full fetch happens only when the activity asks for one or the shared cache is
                // empty. The request flag is then reset so later resumes use the cache.
                if(TabbedActivity.ReloadHome_Fragment_Activity_Data||Util.ALL_listviewData.size()==0)
                {
                    Log.i("TAG", "Home_Fragment onResume getList() 001");
                    getList();
                    TabbedActivity.ReloadHome_Fragment_Activity_Data=false;
                }
                else
                {
                    Log.i("TAG", "Home_Fragment onResume getList() 002");
                    // ArrayList.clone is shallow. The entries are the same ListViewData objects as
                    // in Util's cache, so changes to them show in both.
                    ALL_listviewData=((ArrayList<ListViewData>)(Util.ALL_listviewData.clone()));
                    ALL_DName= ((ArrayList<String>)(Util.ALL_DName.clone()));
                    if (ALL_listviewData!=null&&ALL_listviewData.size()>0)
                    {
                        // Marks the first device for playback. Because of the shallow copy, this
                        // also marks the cached entry.
                        ALL_listviewData.get(0).getDeviceManagement().setIsPlayVideo("Y");
                    }

                    Message message = new Message();
                    // Both messages go to the same handler and are handled in send order: 6 first,
                    // then 101.
                    message.what = 6;
                    message.obj = "000";
                    Handler_server.sendMessage(message);

                    //將裝置list放入list
                    Message messageSort = new Message();
                    messageSort.what = 101;
                    Handler_server.sendMessage(messageSort);
                }
            }
        }
    }

}
