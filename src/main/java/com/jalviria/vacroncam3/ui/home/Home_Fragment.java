package com.jalviria.vacroncam3.ui.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.CheckWiFiConnectThread;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.ui.home.add_device.AddDevicesActivity;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.main.SectionsPagerAdapter;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Home screen fragment: device list, full-screen player bar, group list and search.
 */
public class Home_Fragment extends Fragment {


    private static final int EDIT_OK = 1;
    /**
     * Log tag used by the click, scroll and search listeners; most other log calls use the literal
     * "TAG" or "Log_Tabbed" instead.
     */
    private static final String TAG = "Log_Tabbed";

    //for main page
    boolean isSimpleType = false;
    /**
     * Empty means no filter. Adapters, handlers and the stop methods test searchKey.equals("") to
     * choose between ALL_listviewData and search_listviewData, or between Group_ALL_listviewData
     * and search_Group_ALL_listviewData, so it must be updated before any of those lists is
     * rebuilt.
     */
    public String searchKey = "";

    /**
     * Message codes sent by row views to handlerList; its switch uses the literal values, so 1
     * scrolls the list, 2 plays one row, 3 opens full screen, 4 closes the simple players and 5
     * goes from a simple player to full screen.
     */
    public static final int LISTVIEW_TO_TOP=1;
    public static final int CLICK_TO_FULL=3;
    public static final int CLICK_PLAY_BTN=2;
    public static final int CLOSE_PLAYER_SIMPLE =4;
    public static final int CLICK_SIMPLE_TO_FULL=5;
    /**
     * Tracks the full-screen audio button: flipped by its click listener, cleared by the play/stop
     * button and by closeFull, and settable from outside through setIsOpenAudio.
     */
    private boolean isOpenAudio = false;

    /**
     * Set to true in onRequestPermissionsResult when request code 3 comes back with its first
     * result granted.
     */
    boolean permissionToRecordAccepted = false;
    /**
     * Static, so it survives new fragment instances; set from the "GUEST_LOGIN" extra and by
     * onResume when a share is pending. When true, device lists and groups are read from local
     * storage instead of the server.
     */
    public static boolean bGuest_Login =false;
    /**
     * Saved instance state handed to every ListViewData constructor; stays null on a first start.
     */
    Bundle mapViewBundle = null;
    //for group page
    public static ArrayList<HashMap<String, String>> GMS_List =new ArrayList<HashMap<String, String>>();


    //for player
    boolean isPlayServiceNotMatch = false;
    /**
     * Updated by setConfigurationChanged: false in landscape, true in portrait.
     */
    boolean isPort = true;
    /**
     * True while the full-screen overlay is shown; set by handlerList cases 3 and 5 and cleared by
     * closeFullView. The back-key listeners and both adapters check it before re-attaching or
     * closing the full view.
     */
    boolean isFullViseo = false;
    /**
     * Set in handlerList case 5 when the row's player was not open, so that closeFull stops the
     * video it started for full screen.
     */
    boolean isSimpleClosePlayer = false;
    /**
     * Row shown full screen, or -1 when none. It is either a plain index into ALL_listviewData or
     * search_listviewData, or a value from 90000 up that encodes an index into the group lists.
     */
    int positionFull = -1;
    /**
     * Device address in Wi-Fi mode, read from the "WIFI_IP" extra and used by getWiFiList with
     * port 80.
     */
    public static String str_WIFI_IP = "";
    /**
     * True in direct Wi-Fi mode. Then the voice button stays disabled, the add button is hidden,
     * reload builds one local device, and the code that changes voice icons is skipped.
     */
    public static boolean bool_WIFI_CONNECT_Flag=false;

    //user info
    public static String user_account="",user_name="",user_password="";


    /**
     * Opened by openDB and released by closeDB around each database use; getAllDeviceData and
     * deleteDB_ID each open their own connection.
     */
    ADD_DEVICE_DBService addDevideDB;
    /**
     * Set at the end of onCreateView so setUserVisibleHint does nothing before the views exist.
     */
    private boolean isCreate = false;

    /**
     * Image target passed with sf_full to openFullView; closeFullView clears its bitmap and shows
     * it again for the next use.
     */
    ImageView iv_full;


    TextView tv_PlayCH_Full,tv_voice_status_Full;
    TextView tv_list_title;
    private TextView tv_name;

    private int GrouplastFirstVisibleItem;
    private int GrouplastVisibleItem;


    ImageButton ib_bar_tool_full,ib_bar_audio_full,ib_bar_play_full,ib_bar_voice_full,ib_bar_closefull,ib_video_play;
    ImageButton ib_bar_right_full, ib_bar_left_full;
    ProgressBar videoProgressBar_full;
    RelativeLayout rl_full,rl_player_bar_full;
    private TextView tv_Name_Full;
    private TextView tv_online_status_Full;
    SurfaceView sf_full;
    /**
     * Row view of the device shown full screen, or null. Assigned by handlerList cases 3 and 5 and
     * by the adapters when they rebuild that row; closeFullView resets it.
     */
    DeviceListView deviceListViewFull;

    /**
     * Data of the device last opened full screen; showFull_GMS_Device_Status reads it to pick the
     * status text. closeFullView does not reset it.
     */
    ListViewData ListViewDataFull;

    /**
     * Whether the search field is open; changed only through isSetShowSearch.
     */
    private boolean isShowSearch = false;

    private View mView;

    private ImageButton ibtn_notice,ibtn_changeListType,ibtn_group_change_list;

    private ImageButton ibtn_search,ib_add_device;
    private EditText et_search;
    private ListView lvDeviceList;
    /**
     * First and last visible rows seen during the previous onScroll call while the user was
     * scrolling; compared with the new range to find the row that just left the screen.
     */
    private int lastFirstVisibleItem;
    private int lastVisibleItem;
    /**
     * True between the start of a touch scroll or fling and the return to idle; onScroll only
     * tracks rows while it is set.
     */
    private boolean scrollFlag;
    private ProgressBar loadingProgressBar;
    /**
     * Device-list adapter; replaced by Handler_server messages 6 and 80 and null until the first
     * of them arrives.
     */
    MyAdapter adapter = null;

    //顯示全部裝置資料
    ArrayList<ListViewData> ALL_listviewData=new ArrayList<ListViewData>();
    //搜尋關鍵字後的裝置資料
    ArrayList<ListViewData> search_listviewData=new ArrayList<ListViewData>();
    ArrayList<DeviceListView> deviceList=new ArrayList<DeviceListView>();

    /**
     * Device names in the same order as ALL_listviewData; given to AddDevicesActivity and to every
     * DeviceListView through setDevicesName.
     */
    ArrayList<String> ALL_DName = new ArrayList<String>();

    /**
     * Opens the control screen for the device currently shown full screen.
     */
    private View.OnClickListener ib_bar_tool_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_tool_fullClickListener");
            deviceListViewFull.toDeviceControl();
        }
    };

    /**
     * Audio toggle of the full-screen bar. When voice is open on the device it is closed first, so
     * flipping audio never leaves both on.
     */
    private View.OnClickListener ib_bar_audio_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_audio_fullClickListener");
            if (deviceListViewFull != null) {
                if(deviceListViewFull.isOpenVoice){
                    deviceListViewFull.closeVoice();
                    // In Wi-Fi mode the voice button was disabled in onCreateView, so its icon and
                    // status text are left as they are.
                    if(!bool_WIFI_CONNECT_Flag) {
                        ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                        tv_voice_status_Full.setVisibility(View.GONE);
                    }
                }
                // The stored flag is flipped first and the button icon and the device audio follow
                // the new value.
                isOpenAudio = !isOpenAudio;
                if (isOpenAudio) {
                    ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_on_full);
                    deviceListViewFull.openAudio();
                } else {
                    ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
                    deviceListViewFull.closeAudio();
                }
            }
        }
    };

    /**
     * Large play button shown after the stop button; shows the bar again and restarts the same
     * device's video.
     */
    private View.OnClickListener ib_video_playClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_video_playClickListener");
            if (deviceListViewFull != null) {
                rl_player_bar_full.setVisibility(View.VISIBLE);
                ib_video_play.setVisibility(View.GONE);
                deviceListViewFull.playVideo();
            }
        }
    };

    /**
     * Stop button: clears audio state, hides the bar, shows the large play button, closes voice
     * and stops the video with stopVideo(true).
     */
    private View.OnClickListener ib_bar_play_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_play_fullClickListener");
            isOpenAudio = false;
            ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
            if (deviceListViewFull != null) {
                rl_player_bar_full.setVisibility(View.GONE);
                ib_video_play.setVisibility(View.VISIBLE);
                deviceListViewFull.closeVoice();
                deviceListViewFull.stopVideo(true);
                if(!bool_WIFI_CONNECT_Flag) {
                    ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                    tv_voice_status_Full.setVisibility(View.GONE);
                }
            }
        }
    };

    private View.OnClickListener ib_bar_closefullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_closefullClickListener");
            closeFull();
        }
    };

    /**
     * Opens the event alert screen.
     */
    private View.OnClickListener btn_noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_noticeClickListener");
            Intent intent = new Intent();
            intent.setClass(getActivity(), EventAlertActivity.class);
            startActivity(intent);
        }
    };


    /**
     * Opens the add-device screen with every known device name and the guest flag as "Y" or "N".
     */
    private View.OnClickListener btn_addDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_addDeviceClickListener");
                Intent intent = new Intent();
                intent.setClass(getActivity(), AddDevicesActivity.class);
                intent.putStringArrayListExtra("DEVICE_NAME_ALL", ALL_DName);
                intent.putExtra("GUEST_LOGIN", (bGuest_Login ? "Y" : "N"));
                startActivity(intent);
        }
    };


    ConstraintLayout cl;
    private ConstraintLayout cl_nolist;
    LinearLayout llscrollview;
    private ScrollView svGroupList;

    /**
     * Plays one row when scrolling stops and stops rows that scroll off screen, so only a few
     * streams run at once.
     */
    private AbsListView.OnScrollListener  listViewOnScrollListener=new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // scrollState values are the AbsListView constants: 0 idle, 1 touch scroll, 2 fling.
            switch(scrollState) {
                case 0: //停止滾動狀態
                    scrollFlag = false;
                    // Row chosen to play: the first visible row, or the second one when at least
                    // four rows are visible, clamped to the last index. Example: visible rows 4 to
                    // 8 give p = 5; with only five devices (last index 4) p falls back to 4.
                    int p = view.getFirstVisiblePosition();
                    if(view.getLastVisiblePosition()-p>=3) {
                        p++;
                        if(p>(ALL_listviewData.size()-1)) {
                            p--;
                        }
                    }
                    // Saved in TabbedActivity so message 6 and 102 of Handler_server play the same
                    // row after a reload.
                    TabbedActivity.Hone_Fragment_ListView_POS = p;
                    // Autoplay on idle runs only on the unfiltered list.
                    if (searchKey.equals("")) {
                        for (int i = 0; i < ALL_listviewData.size(); i++) {
                            DeviceListView mView = ALL_listviewData.get(i).getDeviceListView();
                            if (mView != null) {
                                if (i == p) {    //選定的項目
                                    // The chosen row starts after 500 ms through message 91 on
                                    // handler, which runs playVideo outside this listener call.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(500);
                                                Message R = new Message();
                                                R.what = 91;
                                                R.obj = mView;
                                                handler.sendMessage(R);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }).start();

                                } else {
                                    try {
                                        // Other rows are stopped only when more than three devices
                                        // are listed; with three or fewer each row may keep
                                        // playing.
                                        if (ALL_listviewData.size() > 3){
                                            mView.stopVideo(true);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 1: //手指觸碰滾動
                    scrollFlag = true;
                    break;
                case 2://由於慣性，滾動開始
                    scrollFlag = true;
                    break;
                default: break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Tracking is skipped in group mode, where rows are group headers and group members,
            // not these lists.
            if (!isGroupListMode) {
                if (scrollFlag) {
                    try {
                        // If the first visible index grew, the old first row has left the top; if
                        // the old last row is past the new last visible row, it has left the
                        // bottom. Example: first 2 then 3 stops row 2 with stopVideo(false). The
                        // filtered list is used while a search is active.
                        if (lastFirstVisibleItem < firstVisibleItem) {
                            // 向下滑動
                            DeviceListView mView = null;
                            if (searchKey.equals(""))
                                mView = ALL_listviewData.get(lastFirstVisibleItem).getDeviceListView();
                            else
                                mView = search_listviewData.get(lastFirstVisibleItem).getDeviceListView();
                            if (mView != null) {
                                mView.stopVideo(false);

                            }
                        } else if (lastVisibleItem > (firstVisibleItem + visibleItemCount - 1)) {
                            // 向上滑動
                            DeviceListView mView = null;
                            if (searchKey.equals(""))
                                mView = ALL_listviewData.get(lastVisibleItem).getDeviceListView();
                            else
                                mView = search_listviewData.get(lastVisibleItem).getDeviceListView();
                            if (mView != null) {
                                mView.stopVideo(false);
                            }
                        }
                    } catch (Exception e) {
                        // Index errors from a list that changed during scrolling end up here and
                        // only log.
                        Log.d(TAG, "onScroll err");
                    }
                    // The range is remembered only while scrollFlag is set, so after idle the next
                    // scroll compares against the range at the end of the last scroll.
                    lastFirstVisibleItem = firstVisibleItem;
                    lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                }
            }
            Log.d(TAG, "onScroll Position =" + view.getFirstVisiblePosition() + " firstVisibleItem =" + firstVisibleItem);
        }
    };

    /**
     * Play button of each group header, indexed by group position; recreated with the group count
     * in ProcessGroup_List and filled by MyGroupViewAdapter.getView.
     */
    ImageButton[]  ibtnGlobalGroupListPlay = null;


    /**
     * Marks the expanded group; ProcessGroup_List resets all entries and sets at most the one at
     * its position.
     */
    private boolean[] group_list_display_Flag=null;

    private MyGroupViewAdapter my_group_adapter=null;

    /**
     * Preferences file holding groups and upload flags; opened lazily by init_SPF, which must run
     * before any group read or write.
     */
    SharedPreferences GROUP_SPF =null;

    /**
     * Flattened group list: one header entry per group (non-empty group data, no DeviceManagement)
     * followed, for the expanded group, by copies of its devices.
     */
    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<ListViewData>();
    /**
     * Same layout as Group_ALL_listviewData for a search in group mode, with every group expanded
     * to its matching devices.
     */
    ArrayList<ListViewData> search_Group_ALL_listviewData = new ArrayList<ListViewData>();
    String[] search_Group_Name = null;

    /**
     * True when the list shows groups instead of devices.
     */
    private boolean isGroupListMode=false;


    /**
     * Switches between device list and group list. Both lists are stopped first because their rows
     * are rebuilt by message 6.
     */
    private View.OnClickListener btn_ChangeGroupListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_ChangeGroupListClickListener");
            if (isGroupListMode) {
                isGroupListMode = false;
                tv_list_title.setText(getResources().getString(R.string.home_title));
            } else {
                isGroupListMode = true;
                tv_list_title.setText(getResources().getString(R.string.group_device));
            }

            if(Group_ALL_listviewData!=null && Group_ALL_listviewData.size()>0){
                for(int i=0;i<Group_ALL_listviewData.size();i++){
                    ListViewData LVD_g=Group_ALL_listviewData.get(i);
                    // Only device entries (empty group data) carry players; headers are skipped.
                    if(LVD_g.getGroup_List_data().equals("") && LVD_g.getDeviceManagement()!=null && LVD_g.getDeviceListView()!=null) {
                        LVD_g.getDeviceManagement().setIsPlayVideo("N");
                        LVD_g.getDeviceManagement().setIsOpenVoice("N");
                        LVD_g.getDeviceManagement().setIsOpenAudio("N");
                        if (LVD_g.getDeviceListView() != null)
                            LVD_g.getDeviceListView().stopVideo(true);
                        if (isSimpleType) {
                            LVD_g.getDeviceListView().close_simplePlayer();
                        }
                    }
                }
            }

            if(ALL_listviewData!=null && ALL_listviewData.size()>0){
                for(int i=0;i<ALL_listviewData.size();i++){
                    ALL_listviewData.get(i).getDeviceManagement().setIsPlayVideo("N");
                    ALL_listviewData.get(i).getDeviceManagement().setIsOpenVoice("N");
                    ALL_listviewData.get(i).getDeviceManagement().setIsOpenAudio("N");
                    if(ALL_listviewData.get(i).getDeviceListView()!=null)
                        ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                }
            }



            // Message 6 with "000" reruns the normal end-of-load path, which installs the adapter
            // for the new mode.
            Message Msg_request= new Message();
            Msg_request.what = 6;
            Msg_request.obj = "000";
            Handler_server.sendMessage(Msg_request);
        }
    };


    private View.OnClickListener btn_searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "loginClickListener");
            // Toggles the search field; opening starts the auto-hide timer.
            if (isShowSearch) {
                isSetShowSearch(false);
            } else {
                searchOnKeyTimer();
                isSetShowSearch(true);

            }
        }
    };

    private View.OnKeyListener onKeyListener_search = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter with the keyboard shown and no text closes the empty search field.
            if(keyCode==KeyEvent.KEYCODE_ENTER)
            {       //監聽Enter鍵
                if(Tool_UI.isSHowKeyboard(getActivity(),mView) && searchKey.equals("")) {
                    isSetShowSearch(false);
                    return true;
                }
            }
            // Back on key-up leaves full screen and consumes the key; other keys fall through.
            if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
            {      //監聽Back鍵
                if (isFullViseo) {
                    closeFull();
                    return true;
                }
            }
            return false;
        }
    };

    private TextWatcher TextWatcher_search = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change restarts the 5-second timer; it closes the field only if the text is
            // still empty when it fires.
            searchOnKeyTimer();
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Playback stops before the lists change because every row view is rebuilt afterwards.
            stopAllVideo();
            search_listviewData.clear();
            search_Group_ALL_listviewData.clear();
            try {
                searchKey = s.toString();
                if (ALL_listviewData.size() > 0)
                {

                    // Case-insensitive substring match on device name or vehicle id. Example: key
                    // "cam" matches "Front CAM". An empty key leaves search_listviewData empty and
                    // the adapter shows ALL_listviewData again.
                    if (!searchKey.equals("")) {
                        for (ListViewData ld : ALL_listviewData) {
                            if (ld.getDeviceManagement().getName().toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 ||
                                    ld.getDeviceManagement().getVehicleid().toLowerCase().indexOf(searchKey.toLowerCase()) >= 0) {
                                search_listviewData.add(ld);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // In group mode a non-empty key builds the filtered group list; otherwise
                // ProcessGroup_List(0) expands the first group, and outside group mode it returns
                // at once.
                if (isGroupListMode && !searchKey.equals("")
                        && Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0) {
                    ProcessSearchGroup_List(searchKey);

                } else {
                    ProcessGroup_List(0);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d("TAG","afterTextChanged err");
            }
        }
    };

    /**
     * Switches between the full and the simple row layout; all video is stopped and the active
     * adapter redraws its rows with the new isSimpleType.
     */
    private View.OnClickListener btn_changeListTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "changeListTypeClickListener");
            isSimpleType = !isSimpleType;
            if (isSimpleType) {
                ibtn_changeListType.setImageResource(R.drawable.title_change_list_simple);
            } else {
                ibtn_changeListType.setImageResource(R.drawable.title_change_list);
            }
            stopAllVideo();
            if(isGroupListMode && Util.global_spf_group_data!=null && Util.global_spf_group_data.size()>0){
                my_group_adapter.notifyDataSetChanged();
            } else {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Message codes: 6 ends a list load, 16 shows a text, 80 installs a fresh device adapter, 99
     * shows the share prompt, 100 reloads after a share, 101 starts status polling and 102 plays
     * the saved row. obj is cast to String for every code.
     */
    @SuppressLint("HandlerLeak")
/**
 * Handles the device list load result, share prompts and group list reloads.
 */
    private Handler Handler_server = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            int msgwhat = msg.what;
            switch (msgwhat) {
                // obj is the server status: "000" success, "-1" (initial value, also the guest
                // path) and "-2" pass silently, any other value is shown as a message.
                case 6:
                    try {
                        loadingProgressBar.setVisibility(View.GONE);
                        if (message.equals("000")) {
                            // After a reload while full screen, the list scrolls back to the row
                            // that is full screen.
                            if (isFullViseo) {
                                lvDeviceList.smoothScrollToPositionFromTop(positionFull, 0);
                            }
                        } else if (message.equals("-2")) ;
                        else if (message.equals("-1")) ;
                        else {
                            AccountManagementUtil.ShowLog(getActivity(), message);
                        }
                        if (ALL_listviewData.size() > 0) {
                            cl_nolist.setVisibility(View.GONE);
                            Log.i("TAG", "GET_LIST_Handler:" + ALL_listviewData.size() + "," + ALL_DName.size());
                            // Order matters: the preferences must be open before guest groups are
                            // read, GMS groups are added and saved before the "other" group, so
                            // devices in GMS groups are not put into "other".
                            init_SPF();
                            if (bGuest_Login) {
                                Util.global_spf_group_data = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                            }
                            checkGroupListforAdd();
                            addGroupOtherList();
                            lvDeviceList.setVisibility(View.VISIBLE);
                            if (isGroupListMode && (Util.global_spf_group_data != null)
                                    && (Util.global_spf_group_data.size() > 0)) {
                                ProcessGroup_List(0);
                            } else {
                                // The list passed in is not what the adapter counts; getCount
                                // reads the fragment's current lists.
                                adapter = new MyAdapter(getActivity().getApplicationContext(), new ArrayList<ListViewData>());
                                try {
                                    if (adapter != null) {
                                        lvDeviceList.setAdapter(adapter);
                                        // Restores the row saved by the scroll listener and starts
                                        // its video; an index outside the list or a row without a
                                        // view is swallowed by the catch.
                                        lvDeviceList.setSelection(TabbedActivity.Hone_Fragment_ListView_POS);
                                        ALL_listviewData.get(TabbedActivity.Hone_Fragment_ListView_POS).getDeviceListView().playVideo();


                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            lvDeviceList.setVisibility(View.GONE);
                            cl_nolist.setVisibility(View.VISIBLE);
                        }
                        // The group tab is refreshed after every load, whatever its result.
                        SectionsPagerAdapter.reloadGroupList();
                    } catch (Exception e) {
                    }
                    break;
                // Shows a share or server message when it is not empty.
                case 16:
                    if (!message.equals("")) {
                        AccountManagementUtil.ShowLog(getActivity(), message);
                    }
                    break;
                // Sent by getList once non-type-8 devices are listed, so they appear before the
                // slower per-server calls finish.
                case 80:
                    try {
                        adapter = new MyAdapter(getActivity().getApplicationContext(), new ArrayList<ListViewData>());
                        if (adapter != null) {
                            lvDeviceList.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                    }
                    break;
                // Share prompt. The sharer's account arrives Base64-encoded in share_email and is
                // decoded for display only.
                case 99:        //共享推播
                    Log.i("TAG", "Handler_server 99 001:" + TabbedActivity.share_name + "," + TabbedActivity.share_count);
                    AlertDialog.Builder builder_999;
                    builder_999 = new AlertDialog.Builder(getActivity());
                    builder_999.setCancelable(false);
                    builder_999.setTitle(getActivity().getString(R.string.share_device));
                    String account_99 = "";
                    try {
                        account_99 = new String(Base64.decode(TabbedActivity.share_email.getBytes("UTF-8"), Base64.DEFAULT));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String language = Util.getLanguage(getActivity());
                    String cty_999 = Util.getCountry(getActivity());
                    // Traditional Chinese in Taiwan gets its own word order; share_type "M" is
                    // several devices with a count, "G" is a group name, anything else a single
                    // device name.
                    if (language.equalsIgnoreCase("zh") && cty_999.equalsIgnoreCase("TW")) {

                        if (TabbedActivity.share_type.equals("M")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + TabbedActivity.share_count + " " + getActivity().getString(R.string.share_msg10) + getActivity().getString(R.string.share_msg02));
                        } else if (TabbedActivity.share_type.equals("G")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        } else {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        }
                    } else {
                        if (TabbedActivity.share_type.equals("M")) {
                            builder_999.setMessage(TabbedActivity.share_count + " " + getActivity().getString(R.string.share_msg01) + " "
                                    + account_99 + "  " + getActivity().getString(R.string.share_msg02));
                        } else if (TabbedActivity.share_type.equals("G")) {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg11) + " " + TabbedActivity.share_name + " " + getActivity().getString(R.string.share_msg00) + " " + account_99 + " " + getActivity().getString(R.string.share_msg02));
                        } else {
                            builder_999.setMessage(getActivity().getString(R.string.share_msg01) + " " + account_99
                                    + "\n  " + "\"" + TabbedActivity.share_name + "\" " + getActivity().getString(R.string.share_msg02));
                        }
                    }
                    builder_999.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
                    // For several devices a detail button lists each name from share_name split on
                    // "@@"; closing that list sends message 99 again so the prompt reappears.
                    if (TabbedActivity.share_type.equals("M")) {
                        builder_999.setNeutralButton(getActivity().getString(R.string.share_detail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String[] dtail = TabbedActivity.share_name.split("@@");
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setCancelable(false);
                                builder.setTitle(getActivity().getString(R.string.share_detail01));
                                String dv_name = "";
                                for (int y = 0; y < dtail.length; y++) {
                                    if (dv_name.equals("")) {
                                        dv_name = "  " + getActivity().getString(R.string.p2p_info_name) + " : " + dtail[y];
                                    } else {
                                        dv_name = dv_name + "\n  " + getActivity().getString(R.string.p2p_info_name) + " : " + dtail[y];
                                    }

                                }
                                builder.setMessage(dv_name);
                                builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Message msgShowShare99 = new Message();
                                        msgShowShare99.what = 99;
                                        Handler_server.sendMessage(msgShowShare99);
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                    // Accepting needs a sharer and a serial and a network connection; an empty
                    // share_type adds one device, any other type goes through the multi-device
                    // path.
                    builder_999.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (!TabbedActivity.share_email.equals("") && !TabbedActivity.share_serial_no.equals("")) {
                                if (Util.haveInternet(getActivity())) {
                                    Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_serial_no + "," + TabbedActivity.share_type);
                                    if (TabbedActivity.share_type.equals("")) {        //單一共享
                                        append_single_share_data();
                                    } else {
                                        append_muti_share_data();
                                    }
                                } else {
                                    AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.toConnInternet));
                                }
                            } else {
                                AccountManagementUtil.ShowLog(getActivity(), getResources().getString(R.string.share_fail));
                            }

                        }
                    });
                    builder_999.create().show();
                    Log.i("TAG", "Handler_server 99 002");
                    break;
                case 100:           //處理群組邏輯
                    // An empty text skips the message but still reloads.
                    if (!message.equals("")) {
                        AccountManagementUtil.ShowLog(getActivity(), message);
                    }
                    // The flags are set before reload() so that the reload fetches the list again
                    // and also rebuilds the group device list.
                    TabbedActivity.ReloadHome_Fragment_Activity_Data = true;
                    Util.bGroupDeviceListAll_Reload = true;
                    reload();
                    SectionsPagerAdapter.reloadGroupList();
                    break;
                // Starts the 15-second polling loop after 500 ms; onPause removes it.
                case 101:
                    handler_GMS_status.postDelayed(runnableGMS_DATA, 500);
                    break;

                // Plays the row saved in TabbedActivity.Hone_Fragment_ListView_POS.
                case 102:
                    ALL_listviewData.get(TabbedActivity.Hone_Fragment_ListView_POS).getDeviceListView().playVideo();
                    break;
            }
        }
    };


    /**
     * UI-thread handler for the Wi-Fi check result, the delayed autoplay and the notice icon.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // obj must be a String[]; an array that is not two items long or has an empty
                // first item ends Wi-Fi simple login and returns to LoginActivity.
                case 15:
                    try {
                        String[] dataMsg = (String[]) msg.obj;
                        if ((dataMsg.length != 2) || dataMsg[0].equals("")) {
                            AccountManagementUtil.saveIsWiFi_SimpleLogin(getActivity(), "N");
                            getActivity().finish();
                            Intent i = new Intent(getActivity(), LoginActivity.class);
                            startActivity(i);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                // Starts the row chosen by the scroll listener.
                case 91:
                    DeviceListView Change_View = (DeviceListView) msg.obj;
                    Change_View.playVideo();
                    break;
                // 101 shows the notice icon for events today, 102 the icon without; both are sent
                // by the polling thread.
                case 101:
                    ibtn_notice.setImageResource(R.drawable.tap_btn_notice_y);
                    break;
                case 102:
                    ibtn_notice.setImageResource(R.drawable.tap_btn_notice_n);
                    break;
            }
        }
    };

    // Positions from 90000 up encode a group list entry; the digits from the 4th on hold its index.
    private Handler handlerList = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //--list auto  position-----
                case 1:
                    // Scrolls to a row in device mode; in group mode nothing happens.
                    int positionList = (int) msg.obj;
                    if(isGroupListMode && Util.global_spf_group_data!=null && Util.global_spf_group_data.size()>0){

                    }else {
                        lvDeviceList.smoothScrollToPositionFromTop(positionList, 0);
                    }
                    break;
                case 2:
                    // Plays one row and stops all others in the list the position addresses; in
                    // simple layout the played row's simple player opens and the others close.
                    // Example: 90007 gives "00" from substring(1, 3) and 7 from substring(3), so
                    // entry 7 of the group list plays.
                    int position_data = (int) msg.obj;
                    Log.i("TAG","CLICK_PLAY_BTN:" + position_data);
                    // Every value from 90000 up has at least five digits, so substring(1, 3) and
                    // substring(3) cannot run past the end. Anything below 90000 is a plain row
                    // index instead.
                    if (position_data >= 90000) {
                        String positionStr = String.valueOf(position_data);
                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();
                        String index_end = positionStr.substring(3);
                        int Last_position = Integer.valueOf(index_end).intValue();

                        if (Home_Fragment.this.searchKey.equals("")) {
                            for (int i = 0; i < Home_Fragment.this.Group_ALL_listviewData.size(); i++) {

                                ListViewData object = (ListViewData) Home_Fragment.this.Group_ALL_listviewData.get(i);

                                // Headers are skipped; i counts every entry, headers included,
                                // because the group adapter encodes its own list position.
                                if(object.getGroup_List_data().equals("")) {
                                    Log.i("TAG","Group_ALL_listviewData i:" + i);
                                    if (i == Last_position) {

                                        if (object.getDeviceListView() != null) {
                                            object.getDeviceListView().playVideo();
                                            if (Home_Fragment.this.isSimpleType) {
                                                object.getDeviceListView().open_simplePlayer();
                                            }
                                        }

                                    } else {
                                        if (object.getDeviceListView() != null) {
                                            object.getDeviceListView().stopVideo(true);
                                            if (Home_Fragment.this.isSimpleType) {
                                                object.getDeviceListView().close_simplePlayer();
                                            }
                                        }
                                    }
                                }

                            }
                        } else {

                            for (int i = 0; i < Home_Fragment.this.search_Group_ALL_listviewData.size(); i++) {

                                ListViewData object = (ListViewData) Home_Fragment.this.search_Group_ALL_listviewData.get(i);
                                if(object.getGroup_List_data().equals("")) {
                                    Log.i("TAG","search_Group_ALL_listviewData i:" + i);
                                    if (i == Last_position) {

                                        if (object.getDeviceListView() != null) {
                                            object.getDeviceListView().playVideo();
                                            if (Home_Fragment.this.isSimpleType) {
                                                object.getDeviceListView().open_simplePlayer();
                                            }
                                        }

                                    } else {
                                        if (object.getDeviceListView() != null) {
                                            object.getDeviceListView().stopVideo(true);
                                            if (Home_Fragment.this.isSimpleType) {
                                                object.getDeviceListView().close_simplePlayer();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (Home_Fragment.this.searchKey.equals("")) {
                            for (int i = 0; i < Home_Fragment.this.ALL_listviewData.size(); i++) {
                                if (Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView() != null) {
                                    if (position_data == i) {
                                        //開播
                                        Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().playVideo();
                                        if (Home_Fragment.this.isSimpleType) {
                                            Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().open_simplePlayer();
                                        }
                                    } else {
                                        Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                                        if (Home_Fragment.this.isSimpleType) {
                                            Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().close_simplePlayer();
                                        }
                                    }
                                }
                            }
                        } else {
                            // In the filtered list the simple player is neither opened nor closed.
                            for (int i = 0; i < Home_Fragment.this.search_listviewData.size(); i++) {
                                if (Home_Fragment.this.search_listviewData.get(i).getDeviceListView() != null) {
                                    if (position_data == i) {
                                        //開播
                                        Home_Fragment.this.search_listviewData.get(i).getDeviceListView().playVideo();

                                    } else {
                                        Home_Fragment.this.search_listviewData.get(i).getDeviceListView().stopVideo(true);
                                    }
                                }
                            }
                        }
                    }
                    break;
                //---click to full view====
                case 3:
                    // Opens the full-screen overlay for the row at the given position and switches
                    // to landscape.
                    positionFull = (int) msg.obj;
                    rl_full.setVisibility(View.VISIBLE);
                    rl_player_bar_full.setVisibility(View.VISIBLE);
                    tv_PlayCH_Full.setVisibility(View.VISIBLE);
                    tv_Name_Full.setVisibility(View.VISIBLE);
                    tv_online_status_Full.setVisibility(View.VISIBLE);
                    Log.i("TAG","CLICK_TO_FULL:" + positionFull);
                    // Values from 90000 up name an entry in the group list, decoded as in case 2;
                    // lower values index the device list.
                    if (Home_Fragment.this.positionFull >= 90000) {
                        String positionStr = String.valueOf(Home_Fragment.this.positionFull);

                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();

                        String index_end = positionStr.substring(3);
                        int Last_position = Integer.valueOf(index_end).intValue();


                        if (Home_Fragment.this.searchKey.equals("")) {
                            deviceListViewFull = Group_ALL_listviewData.get(Last_position).getDeviceListView();
                            ListViewDataFull = Group_ALL_listviewData.get(Last_position);
                        } else {
                            deviceListViewFull = search_Group_ALL_listviewData.get(Last_position).getDeviceListView();
                            ListViewDataFull = search_Group_ALL_listviewData.get(Last_position);
                        }
                    } else {

                        if (Home_Fragment.this.searchKey.equals("")) {
                            deviceListViewFull = ALL_listviewData.get(positionFull).getDeviceListView();
                            ListViewDataFull = ALL_listviewData.get(positionFull);
                        } else {
                            deviceListViewFull = search_listviewData.get(positionFull).getDeviceListView();
                            ListViewDataFull = search_listviewData.get(positionFull);
                        }
                    }


                    if (deviceListViewFull != null) {
                        // Button rules when not in Wi-Fi mode. With voice open: type 8 and non-P2P
                        // type 6 allow audio only, type 1 allows neither, others allow both and
                        // show voice on. With voice closed the same holds except type 8, which
                        // then gets both buttons enabled and voice shown off.
                        if (deviceListViewFull.getIsOpenVoice()) {
                            if(!bool_WIFI_CONNECT_Flag) {
                                // getType is parsed with Integer.valueOf, so a non-numeric type
                                // throws here.
                                if (Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) != 8) {
                                    if (Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 6 && deviceListViewFull.listViewData.getDeviceManagement().getIs_P2P().equals("N")) {
                                        //音訊.聲音
                                        ib_bar_voice_full.setEnabled(false);
                                        ib_bar_voice_full.setAlpha(0.3f);
                                        ib_bar_audio_full.setEnabled(true);
                                        ib_bar_audio_full.setAlpha(1.0f);

                                    } else if (Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 1) {
                                        ib_bar_audio_full.setEnabled(false);
                                        ib_bar_audio_full.setAlpha(0.3f);
                                        ib_bar_voice_full.setEnabled(false);
                                        ib_bar_voice_full.setAlpha(0.3f);

                                    } else {
                                        ib_bar_audio_full.setEnabled(true);
                                        ib_bar_audio_full.setAlpha(1.0f);
                                        ib_bar_voice_full.setEnabled(true);
                                        ib_bar_voice_full.setAlpha(1.0f);

                                        ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_on);
                                        tv_voice_status_Full.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    ib_bar_voice_full.setEnabled(false);
                                    ib_bar_voice_full.setAlpha(0.3f);
                                    ib_bar_audio_full.setEnabled(true);
                                    ib_bar_audio_full.setAlpha(1.0f);
                                }
                            }
                        } else {
                            if(!bool_WIFI_CONNECT_Flag) {
                                if (Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 6 && deviceListViewFull.listViewData.getDeviceManagement().getIs_P2P().equals("N")) {
                                    //音訊.聲音
                                    ib_bar_voice_full.setEnabled(false);
                                    ib_bar_voice_full.setAlpha(0.3f);
                                    ib_bar_audio_full.setEnabled(true);
                                    ib_bar_audio_full.setAlpha(1.0f);

                                } else if (Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 1) {
                                    ib_bar_audio_full.setEnabled(false);
                                    ib_bar_audio_full.setAlpha(0.3f);
                                    ib_bar_voice_full.setEnabled(false);
                                    ib_bar_voice_full.setAlpha(0.3f);

                                } else {
                                    ib_bar_audio_full.setEnabled(true);
                                    ib_bar_audio_full.setAlpha(1.0f);
                                    ib_bar_voice_full.setEnabled(true);
                                    ib_bar_voice_full.setAlpha(1.0f);

                                    ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                                    tv_voice_status_Full.setVisibility(View.GONE);
                                }
                            }
                        }
                        // Type-8 entries are titled by vehicle id, other devices by name.
                        String name = "";
                        if(Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 8){
                            name = deviceListViewFull.listViewData.getDeviceManagement().getVehicleid();
                        }else {
                            name = deviceListViewFull.listViewData.getDeviceManagement().getName();
                        }
                        tv_Name_Full.setText(name);

                        // Hands the overlay image and surface to the row view, which then draws
                        // into them.
                        deviceListViewFull.openFullView(iv_full, sf_full);


                    }

                    // Landscape is requested after the overlay is set up; the resulting
                    // configuration change sets the fullscreen window flag.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isFullViseo = true;

                    if (deviceListViewFull != null) {
                        // Simple-connect devices (the Wi-Fi-mode device) also need their surface
                        // opened full screen.
                        if (deviceListViewFull.listViewData.getDeviceManagement().getIsSimple_Connect()) {
                            deviceListViewFull.openSurfaceFullView();
                        }
                    }

                    // Status text is set at once instead of waiting for the next poll.
                    showFull_GMS_Device_Status();
                    break;
                // Closes the simple players of every row except the given one and stops video on
                // all rows, the given one included.
                case 4:
                    int position_Simple = (int) msg.obj;
                    Log.i("TAG","CLOSE_PLAYER_SIMPLE:" + position_Simple);
                    if (position_Simple >= 90000) {
                        String positionStr = String.valueOf(position_Simple);
                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();
                        String index_end = positionStr.substring(3);
                        int Last_position = Integer.valueOf(index_end).intValue();
                        if (Home_Fragment.this.searchKey.equals("")) {
                            for (int i = 0; i < Home_Fragment.this.Group_ALL_listviewData.size(); i++) {
                                if (Home_Fragment.this.Group_ALL_listviewData.get(i).getDeviceListView() != null) {
                                    if (Last_position != i) {
                                        Home_Fragment.this.Group_ALL_listviewData.get(i).getDeviceListView().close_simplePlayer();
                                    }
                                    Home_Fragment.this.Group_ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                                }
                            }
                        } else {
                            for (int i = 0; i < Home_Fragment.this.search_Group_ALL_listviewData.size(); i++) {
                                if (Home_Fragment.this.search_Group_ALL_listviewData.get(i).getDeviceListView() != null) {
                                    if (Last_position != i) {
                                        Home_Fragment.this.search_Group_ALL_listviewData.get(i).getDeviceListView().close_simplePlayer();
                                    }
                                    Home_Fragment.this.search_Group_ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                                }
                            }
                        }
                    } else {
                        if (Home_Fragment.this.searchKey.equals("")) {
                            for (int i = 0; i < Home_Fragment.this.ALL_listviewData.size(); i++) {
                                if (Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView() != null) {
                                    if (position_Simple != i) {
                                        Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().close_simplePlayer();
                                    }
                                    Home_Fragment.this.ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                                }
                            }
                        } else {
                            for (int i = 0; i < Home_Fragment.this.search_listviewData.size(); i++) {
                                if (Home_Fragment.this.search_listviewData.get(i).getDeviceListView() != null) {
                                    if (position_Simple != i) {
                                        Home_Fragment.this.search_listviewData.get(i).getDeviceListView().close_simplePlayer();
                                    }
                                    Home_Fragment.this.search_listviewData.get(i).getDeviceListView().stopVideo(true);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    // From a row's simple player to full screen: the row starts playing first,
                    // then the overlay opens as in case 3 but with simpler button handling.
                    positionFull = (int) msg.obj;
                    Log.i("TAG","CLICK_SIMPLE_TO_FULL:" + positionFull);
                    if (Home_Fragment.this.positionFull >= 90000) {
                        String positionStr = String.valueOf(Home_Fragment.this.positionFull);

                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();

                        String index_end = positionStr.substring(3);
                        int Last_position = Integer.valueOf(index_end).intValue();
                        if (Home_Fragment.this.searchKey.equals("")) {
                            Group_ALL_listviewData.get(Last_position).getDeviceListView().playVideo();
                            deviceListViewFull = Group_ALL_listviewData.get(Last_position).getDeviceListView();
                            ListViewDataFull = Group_ALL_listviewData.get(Last_position);
                        } else {
                            search_Group_ALL_listviewData.get(Last_position).getDeviceListView().playVideo();
                            deviceListViewFull = search_Group_ALL_listviewData.get(Last_position).getDeviceListView();
                            ListViewDataFull = search_Group_ALL_listviewData.get(Last_position);
                        }

                    } else {
                        if (Home_Fragment.this.searchKey.equals("")) {
                            ALL_listviewData.get(positionFull).getDeviceListView().playVideo();
                            deviceListViewFull = ALL_listviewData.get(positionFull).getDeviceListView();
                            ListViewDataFull = ALL_listviewData.get(positionFull);
                        } else {
                            search_listviewData.get(positionFull).getDeviceListView().playVideo();
                            deviceListViewFull = search_listviewData.get(positionFull).getDeviceListView();
                            ListViewDataFull = search_listviewData.get(positionFull);
                        }
                    }

                    rl_full.setVisibility(View.VISIBLE);
                    rl_player_bar_full.setVisibility(View.VISIBLE);
                    tv_PlayCH_Full.setVisibility(View.VISIBLE);
                    tv_Name_Full.setVisibility(View.VISIBLE);
                    tv_online_status_Full.setVisibility(View.VISIBLE);

                    if (deviceListViewFull != null) {

                        // If the simple player was closed, closeFull must stop the video started
                        // here.
                        if (deviceListViewFull.getIsOpenPlayer()) {
                            isSimpleClosePlayer = false;

                        } else {
                            isSimpleClosePlayer = true;
                        }

                        if (deviceListViewFull.getIsOpenVoice()) {
                            if(!bool_WIFI_CONNECT_Flag) {
                                ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_on);
                                tv_voice_status_Full.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(!bool_WIFI_CONNECT_Flag) {
                                ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                                tv_voice_status_Full.setVisibility(View.GONE);
                            }

                        }
                        // Unlike case 3, the title here is getName for every type.
                        tv_Name_Full.setText(deviceListViewFull.listViewData.getDeviceManagement().getName());

                        deviceListViewFull.openFullView(iv_full, sf_full);



                    }

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isFullViseo = true;
                    if (deviceListViewFull != null) {
                        if (deviceListViewFull.listViewData.getDeviceManagement().getIsSimple_Connect()) {
                            deviceListViewFull.openSurfaceFullView();
                        }
                    }
                    showFull_GMS_Device_Status();
                    break;
            }
        }


    };

    /**
     * Holds no message logic; it only queues runnableGMS_DATA and its delayed reposts.
     */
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
            // Each tick starts a new worker thread and schedules the next tick 15 seconds later,
            // whether or not the previous thread has finished.
            getGPS();
            handler_GMS_status.postDelayed(this, 15000L);
        }

        private void getGPS() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Today's date in UTC, "yyyy-MM-dd", is both start and end of the event query.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String today = format.format(new Date());
                    ArrayList<String> eventList = new ArrayList<>();
                    try {
                        // For every GMS server: fetch its device list, copy status and GPS into
                        // matching entries of both the device list and the group list, and refresh
                        // those rows.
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
                                if (!deviceListJson.equals("")) {
                                    try {
                                        JSONArray array = new JSONArray(deviceListJson);
                                        if (array.length() > 0) {
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject object = (JSONObject) array.get(j);
                                                String deviceId = object.getString("deviceid");
                                                String status = object.getString("status");
                                                String gps = object.getString("gps");
                                                for (int k = 0; k < ALL_listviewData.size(); k++) {
                                                    if (deviceId.equals(ALL_listviewData.get(k).getDeviceManagement().getDeviceid())) {
                                                        ALL_listviewData.get(k).getDeviceManagement().setGMS_device_onLine_Status(status);
                                                        ALL_listviewData.get(k).getDeviceManagement().setGPS(gps);
                                                        if (ALL_listviewData.get(k).getDeviceListView() != null) {
                                                            ALL_listviewData.get(k).getDeviceListView().showGMS_Device_Status();
                                                        }
                                                    }
                                                }
                                                // Group headers have no DeviceManagement, so that
                                                // null check keeps them out.
                                                for (int k = 0; k < Group_ALL_listviewData.size(); k++) {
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
                                        e.printStackTrace();
                                    }
                                }
                                // The offset sent is Util.getTimeZone_GMT() without "GMT" and ":";
                                // if it returns "GMT+08:00" the server gets "+0800".
                                String deviceEvents = datas.getDeviceEvents(ip, port, account, password, today, today,
                                        Util.getTimeZone_GMT().replace("GMT", "").replace(":", ""));
                                // Events of every server are collected into one list for the
                                // notice icon.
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
                        // An error in the server loop ends this tick without touching the notice
                        // icon; the next tick is already scheduled by run().
                        return;
                    }
                    try {
                        // Also refreshes the full-screen status from the values just stored.
                        showFull_GMS_Device_Status();
                        Util.ary_GMS_Event_List_Today.clear();
                        Util.ary_GMS_Event_List_Today = Util.processGMS_Event_List(eventList, true, "", "", "", "", "", "0");
                        // A non-empty list of today's events sends 101 (icon with events),
                        // otherwise 102.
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

    /**
     * Screen rotation updates the fullscreen flag and isPort.
     */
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

    /**
     * Reads the login data from the hosting activity's intent into the static fields, inflates and
     * binds the layout, and wires all listeners; the list itself is loaded later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // The list screen is portrait; only handlerList cases 3 and 5 request landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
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
                // Only "Y" or "N" (any case) changes the static flag; any other value keeps what
                // an earlier screen set.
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

        // Runs before GUEST_LOGIN is read, so only the Wi-Fi flag decides it.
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

        // Any touch on the page closes an empty search field while the keyboard is up; returning
        // false lets the touch continue.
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

        // Wi-Fi mode has no voice and no adding of devices.
        if (bool_WIFI_CONNECT_Flag)
        {
            ib_bar_voice_full.setEnabled(false);
            ib_bar_voice_full.setAlpha(0.5f);
            ib_add_device.setVisibility(View.INVISIBLE);
        }

        ibtn_notice.setVisibility(View.VISIBLE);

        Log.i("TAG", "Home_Fragment onCreateView():"+bGuest_Login);
        Log.i("TAG", "Home_Fragment onCreateView() 031:"+ALL_listviewData.size());
        isCreate=true;
        return mView;
    }

    /**
     * Leaving the tab stops all video; returning redraws the rows. Before the first load the
     * adapter is null and the exception is swallowed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isCreate) {
            try {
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

    /**
     * Resolves a pending share account, loads the list, takes focus for the back key, restores
     * titles and icons, and shows the share prompt once after 500 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i("TAG", "Home_Fragment onResume():"+ bGuest_Login+","+Util.getLanguage(getActivity())+","+Util.getCountry(getActivity()));
        Log.i("TAG", "Home_Fragment onResume() 099-1:"+ALL_listviewData.size());

        String str_IsLogin=AccountManagementUtil.getIsLogin(getActivity());
        String str_IsGuestLogin=AccountManagementUtil.getIsGuestLogin(getActivity());

        // A pending share switches to the last logged-in account, or to guest, and leaves Wi-Fi
        // mode.
        if (TabbedActivity.isShareDevice && !TabbedActivity.share_email.equals("")) {
            if (str_IsLogin.equalsIgnoreCase("Y"))
            {
                // The stored login is read as account in item 0 and password in item 1.
                String[] login_array=AccountManagementUtil.getLastLoginAccountDate(getActivity());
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
        // reload runs before the share prompt is sent, so the prompt appears over the loading
        // list.
        reload();
        getFocus();

        // Wi-Fi simple login starts a connection check that reports to handler.
        if (AccountManagementUtil.getIsWiFi_SimpleLogin(getActivity()).equalsIgnoreCase("Y"))
        {
            new CheckWiFiConnectThread(handler, getActivity(), 15, getActivity()).start();
        }
        Log.i("TAG", "Home_Fragment onResume 001 isGroupListMode:"+isGroupListMode);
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
                // Cleared before the delayed message so later resumes do not prompt again.
                TabbedActivity.isShareDevice = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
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

    /**
     * Opens the "group_list_sp" preferences once; later calls keep the same object.
     */
    private void init_SPF()
    {
        //********************************************************記錄群組SP
        if (GROUP_SPF==null)
        {
            GROUP_SPF= getActivity().getSharedPreferences("group_list_sp", Context.MODE_PRIVATE);

        }
    }

    /**
     * Three paths: Wi-Fi mode builds one local device; an account with a forced reload or an empty
     * cache loads in the background; otherwise the cached Util lists are reused. Nothing happens
     * without an account.
     */
    private void reload()
    {
        if (bool_WIFI_CONNECT_Flag) {
            Log.i("TAG", "Home_Fragment onResume getWiFiList()");
            getWiFiList();
        }
        else {
            Log.i("TAG", "Home_Fragment onResume getList()");
            if (!user_account.equals("")) {
                // ReloadHome_Fragment_Activity_Data is cleared right after getList starts, so only
                // one forced reload follows each request.
                if(TabbedActivity.ReloadHome_Fragment_Activity_Data||Util.ALL_listviewData.size()==0)
                {
                    Log.i("TAG", "Home_Fragment onResume getList() 001");
                    getList();
                    TabbedActivity.ReloadHome_Fragment_Activity_Data=false;
                }
                else
                {
                    Log.i("TAG", "Home_Fragment onResume getList() 002");
                    // ArrayList.clone is shallow: the fragment and Util share the same
                    // ListViewData objects.
                    ALL_listviewData=((ArrayList<ListViewData>)(Util.ALL_listviewData.clone()));
                    ALL_DName= ((ArrayList<String>)(Util.ALL_DName.clone()));
                    if (ALL_listviewData!=null&&ALL_listviewData.size()>0)
                    {
                        // The first device is marked to play.
                        ALL_listviewData.get(0).getDeviceManagement().setIsPlayVideo("Y");
                    }

                    // The cached path reaches the same end as a fresh load: message 6 to install
                    // the list, then 101 to start polling.
                    Message message = new Message();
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

    /**
     * Adds one shared device on a worker thread and reports through Handler_server: 16 shows an
     * error, 100 shows success and forces a reload.
     */
    private void append_single_share_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_email + " , "
                        + TabbedActivity.share_serial_no);

                // The account is sent only for a real login with stored credentials; guests send
                // an empty account.
                String account = !bGuest_Login && !user_account.equals("") && !user_password.equals("")
                        ? user_account : "";
                String[] shareResult = AccountManagementUtil.getSingleDeviceShare(TabbedActivity.share_email,
                        TabbedActivity.share_serial_no, account);

                try {
                    // Item 1 is the server status; "000" is success, and 014, 015 and 016 have
                    // their own messages.
                    if (!shareResult[1].equals("000")) {
                        String status_msg;
                        if (shareResult[1].equals("014"))
                            status_msg = getResources().getString(R.string.server_status_014);
                        else if (shareResult[1].equals("015"))
                            status_msg = getResources().getString(R.string.server_status_015);
                        else if (shareResult[1].equals("016"))
                            status_msg = getResources().getString(R.string.server_status_016);
                        else
                            status_msg = getResources().getString(R.string.server_status_999);

                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = status_msg;
                        Handler_server.sendMessage(msg);
                        return;
                    }

                    JSONObject device = new JSONObject(shareResult[2]).getJSONObject("LIST");
                    // A device without a type is treated like status 015.
                    if (device.getString("TYPE").equals("")) {
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = getResources().getString(R.string.server_status_015);
                        Handler_server.sendMessage(msg);
                        return;
                    }

                    if (!bGuest_Login) {
                        // A logged-in user in Wi-Fi mode cannot take a share.
                        if (bool_WIFI_CONNECT_Flag) {
                            Message msg = new Message();
                            msg.what = 16;
                            msg.obj = getResources().getString(R.string.share_fail);
                            Handler_server.sendMessage(msg);
                            return;
                        }

                        // A logged-in user gets the device inserted on the server with its shared
                        // settings and push set to "N".
                        String result = AccountManagementUtil.InsertDevice(user_account, user_password,
                                device.getString("NAME"), device.getString("TYPE"),
                                device.getString("ADDRESS"), device.getString("SPORT"),
                                device.getString("IS_P2P"), device.getString("P2P_UID"),
                                device.getString("D_ACC"), device.getString("D_PWD"),
                                device.getString("TOT_CH"), device.getString("IS_AUDIO"),
                                device.getString("IS_MAIN"), device.getString("MAC"),
                                device.getString("IS_CONN_WIFI"), device.getString("WIFI_NAME"),
                                device.getString("WIFI_PASSWORD"), device.getString("HPORT"), "N");
                        String status_msg = result.equals("000")
                                ? getResources().getString(R.string.server_register_status_save_ok)
                                : AccountManagementUtil.getMsg(getActivity(), result);

                        Message msg = new Message();
                        msg.what = 100;
                        msg.obj = status_msg;
                        Handler_server.sendMessage(msg);
                        return;
                    }

                    // guest: the device is appended to the locally stored device list
                    ArrayList<Object> deviceList = new ArrayList<>();
                    // Guests keep devices in a local JSON list; it is read, extended and written
                    // back whole.
                    String guestDeviceList = AccountManagementUtil.getGuestDeviceList(getActivity());
                    if (guestDeviceList != null && !guestDeviceList.equals("")) {
                        try {
                            JSONArray guestArray = new JSONArray(guestDeviceList);
                            for (int i = 0; i < guestArray.length(); i++) {
                                JSONObject guestDevice = new JSONObject(guestArray.getString(i));
                                if (guestDevice != JSONObject.NULL) {
                                    deviceList.add(AccountManagementUtil.toMap(guestDevice));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Map<String, String> deviceMap = new HashMap<>();
                    // The current time in milliseconds gives the guest copy its own serial number.
                    deviceMap.put("SERIAL_NO", String.valueOf(new Date().getTime()));
                    deviceMap.put("TYPE", device.getString("TYPE"));
                    deviceMap.put("NAME", device.getString("NAME"));
                    deviceMap.put("D_ACC", device.getString("D_ACC"));
                    deviceMap.put("D_PWD", device.getString("D_PWD"));
                    deviceMap.put("ADDRESS", device.getString("ADDRESS"));
                    deviceMap.put("P2P_UID", device.getString("P2P_UID"));
                    deviceMap.put("MAC", device.getString("MAC"));
                    deviceMap.put("SPORT", device.getString("SPORT"));
                    deviceMap.put("HPORT", device.getString("HPORT"));
                    deviceMap.put("TOT_CH", device.getString("TOT_CH"));
                    deviceMap.put("IS_MAIN", device.getString("IS_MAIN"));
                    deviceMap.put("IS_AUDIO", device.getString("IS_AUDIO"));
                    deviceMap.put("IS_P2P", device.getString("IS_P2P"));
                    deviceMap.put("IS_CONN_WIFI", device.getString("IS_CONN_WIFI"));
                    deviceMap.put("WIFI_NAME", device.getString("WIFI_NAME"));
                    deviceMap.put("WIFI_PASSWORD", device.getString("WIFI_PASSWORD"));
                    deviceMap.put("IS_PUSH", "N");
                    deviceList.add(deviceMap);

                    JSONArray deviceArray = new JSONArray(deviceList);
                    AccountManagementUtil.saveGuestDeviceList(getActivity(), deviceArray.toString());

                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = getResources().getString(R.string.server_register_status_save_ok);
                    Handler_server.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Takes a multi-device or group share. Guests copy devices and groups into local storage with
     * new serials; logged-in users let the server insert them.
     */
    private void append_muti_share_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_email + " , "
                        + TabbedActivity.share_serial_no + "," + TabbedActivity.share_type);

                if (bGuest_Login) {
                    String[] mutiDevice = AccountManagementUtil.getMutiDevice("", TabbedActivity.share_email,
                            TabbedActivity.share_serial_no, "");
                    // Item 0 must be "Y" and item 1 "000"; item 2 then holds the JSON with
                    // DEVICE_DATA and GROUP_DATA.
                    if (mutiDevice[0].equals("Y") && mutiDevice[1].equals("000")) {
                        try {
                            Log.i("TAG", "append_muti_share_data 001:" + mutiDevice[2]);
                            JSONObject shareData = new JSONObject(mutiDevice[2]);
                            JSONArray deviceData = shareData.getJSONArray("DEVICE_DATA");
                            JSONArray groupData = shareData.getJSONArray("GROUP_DATA");

                            // shared serial number -> newly generated local serial number
                            ArrayList<HashMap<String, String>> serialMapping = new ArrayList<>();
                            // New serials count up from the current time: with time T, two devices
                            // get T+1 and T+2 and the first group id T+3.
                            long time = new Date().getTime();

                            if (deviceData != null && deviceData.length() > 0) {
                                ArrayList<Object> deviceList = new ArrayList<>();
                                String guestDeviceList = AccountManagementUtil.getGuestDeviceList(getActivity());
                                if (guestDeviceList != null && !guestDeviceList.equals("")) {
                                    try {
                                        JSONArray guestArray = new JSONArray(guestDeviceList);
                                        for (int i = 0; i < guestArray.length(); i++) {
                                            JSONObject guestDevice = new JSONObject(guestArray.getString(i));
                                            if (guestDevice != JSONObject.NULL) {
                                                deviceList.add(AccountManagementUtil.toMap(guestDevice));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                for (int i = 0; i < deviceData.length(); i++) {
                                    JSONObject device = (JSONObject) deviceData.get(i);
                                    Map<String, String> deviceMap = new HashMap<>();
                                    time += 1L;
                                    deviceMap.put("SERIAL_NO", String.valueOf(time));
                                    deviceMap.put("TYPE", device.getString("TYPE"));
                                    deviceMap.put("NAME", device.getString("NAME"));
                                    deviceMap.put("D_ACC", device.getString("D_ACC"));
                                    deviceMap.put("D_PWD", device.getString("D_PWD"));
                                    deviceMap.put("ADDRESS", device.getString("ADDRESS"));
                                    deviceMap.put("P2P_UID", device.getString("P2P_UID"));
                                    deviceMap.put("MAC", device.getString("MAC"));
                                    deviceMap.put("SPORT", device.getString("SPORT"));
                                    deviceMap.put("HPORT", device.getString("HPORT"));
                                    deviceMap.put("TOT_CH", device.getString("TOT_CH"));
                                    deviceMap.put("IS_MAIN", device.getString("IS_MAIN"));
                                    deviceMap.put("IS_AUDIO", device.getString("IS_AUDIO"));
                                    deviceMap.put("IS_P2P", device.getString("IS_P2P"));
                                    deviceMap.put("IS_CONN_WIFI", device.getString("IS_CONN_WIFI"));
                                    deviceMap.put("WIFI_NAME", device.getString("WIFI_NAME"));
                                    deviceMap.put("WIFI_PASSWORD", device.getString("WIFI_PASSWORD"));
                                    deviceMap.put("IS_PUSH", "N");
                                    deviceList.add(deviceMap);

                                    // Each mapping keeps the sharer's serial and the new local
                                    // one, so group members can be renamed below.
                                    HashMap<String, String> mapping = new HashMap<>();
                                    mapping.put("OLD_SERIAL_NO", device.getString("SERIAL_NO"));
                                    mapping.put("NEW_SERIAL_NO", String.valueOf(time));
                                    serialMapping.add(mapping);
                                }

                                JSONArray deviceArray = new JSONArray(deviceList);
                                AccountManagementUtil.saveGuestDeviceList(getActivity(), deviceArray.toString());
                            }

                            // Shared groups are appended to the guest's stored groups, not put in
                            // their place.
                            if (groupData != null && groupData.length() > 0) {
                                init_SPF();
                                ArrayList<HashMap<String, String>> spf_Group_Data =
                                        Util.getSPF_Group_Data(GROUP_SPF, user_account);

                                for (int i = 0; i < groupData.length(); i++) {
                                    JSONObject group = (JSONObject) groupData.get(i);
                                    String groupName = group.getString("GROUP_NAME");
                                    group.getString("SERIAL_NO");
                                    JSONArray groupList = group.getJSONArray("LIST");

                                    // group members joined with "@!@"
                                    String groupDataText = "";
                                    if (groupList != null && groupList.length() > 0) {
                                        for (int j = 0; j < groupList.length(); j++) {
                                            JSONObject member = (JSONObject) groupList.get(j);
                                            String serialNo = member.getString("SERIAL_NO");
                                            String gmsSerialNo = member.getString("GMS_SERIAL_NO");

                                            String newGmsSerialNo = "";
                                            if (!gmsSerialNo.equals("")) {
                                                for (int k = 0; k < serialMapping.size(); k++) {
                                                    HashMap<String, String> mapping = serialMapping.get(k);
                                                    if (mapping.get("OLD_SERIAL_NO").equals(gmsSerialNo)) {
                                                        newGmsSerialNo = mapping.get("NEW_SERIAL_NO");
                                                        break;
                                                    }
                                                }
                                            }

                                            String newSerialNo = "";
                                            if (!serialNo.equals("")) {
                                                for (int k = 0; k < serialMapping.size(); k++) {
                                                    HashMap<String, String> mapping = serialMapping.get(k);
                                                    if (mapping.get("OLD_SERIAL_NO").equals(serialNo)) {
                                                        newSerialNo = mapping.get("NEW_SERIAL_NO");
                                                        break;
                                                    }
                                                }
                                            }

                                            // A member with a mapped GMS serial is stored as
                                            // "newGms_serial" with its original sub-serial;
                                            // otherwise the mapped serial is used. Example: A
                                            // mapped to T+1 and GMS G to T+2 with sub-serial 5
                                            // gives "T+1@!@T+2_5". A member whose serial is not
                                            // mapped adds an empty item.
                                            if (!newGmsSerialNo.equals("")) {
                                                groupDataText = groupDataText.equals("")
                                                        ? newGmsSerialNo + "_" + serialNo
                                                        : groupDataText + "@!@" + newGmsSerialNo + "_" + serialNo;
                                            } else if (groupDataText.equals("")) {
                                                groupDataText = newSerialNo;
                                            } else {
                                                groupDataText = groupDataText + "@!@" + newSerialNo;
                                            }
                                        }
                                    }

                                    time += 1L;
                                    HashMap<String, String> groupMap = new HashMap<>();
                                    groupMap.put("ID", String.valueOf(time));
                                    groupMap.put("NAME", groupName);
                                    groupMap.put("DATA", groupDataText);
                                    groupMap.put("MAPPID", "");
                                    spf_Group_Data.add(groupMap);
                                }

                                JSONArray groupArray = new JSONArray(spf_Group_Data);
                                // commit writes synchronously, so the groups are on disk before
                                // message 100 reloads them.
                                GROUP_SPF.edit()
                                        .putString(Util.getSPF_GROUP_LIST(user_account), groupArray.toString())
                                        .commit();
                            }

                            Message msg = new Message();
                            msg.what = 100;
                            msg.obj = getResources().getString(R.string.share_success);
                            Handler_server.sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = getResources().getString(R.string.share_fail)
                                + (mutiDevice[1] != null ? "(" + mutiDevice[1] + ")" : "");
                        Handler_server.sendMessage(msg);
                    }
                } else {
                    String[] mutiDevice = AccountManagementUtil.getMutiDevice("", TabbedActivity.share_email,
                            TabbedActivity.share_serial_no, user_account);
                    if (mutiDevice[0].equals("Y") && mutiDevice[1].equals("000")) {
                        try {
                            // For logged-in users the server reports success in INSERT_SUCCESS.
                            if (new JSONObject(mutiDevice[2]).getString("INSERT_SUCCESS").equalsIgnoreCase("Y")) {
                                Message msg = new Message();
                                msg.what = 100;
                                msg.obj = getResources().getString(R.string.share_success);
                                Handler_server.sendMessage(msg);
                            } else {
                                Message msg = new Message();
                                msg.what = 16;
                                msg.obj = getResources().getString(R.string.share_fail)
                                        + (mutiDevice[1] != null ? "(" + mutiDevice[1] + ")" : "");
                                Handler_server.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Failures show the server status code in parentheses after the general
                        // share-failed text.
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = getResources().getString(R.string.share_fail)
                                + (mutiDevice[1] != null ? "(" + mutiDevice[1] + ")" : "");
                        Handler_server.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * Stops the status polling; message 101 starts it again after the next load.
     */
    public void onPause() {


        if (handler_GMS_status != null) {
            handler_GMS_status.removeCallbacks(runnableGMS_DATA);
        }

        super.onPause();
    }

    /**
     * Ends the video threads of every listed device when the fragment leaves the screen.
     */
    public void onStop() {
        super.onStop();
        stopVideoThread();
    }

    /**
     * Also resets the voice icon, so the views must still exist when this runs.
     */
    public void onDestroy() {
        super.onDestroy();
        stopAllVideo();
    }


    /**
     * The fragment root takes focus so it receives the back key; back on key-up leaves full screen
     * and consumes the key.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if( keyCode == KeyEvent.KEYCODE_BACK ){

                        if( isFullViseo ){
                            closeFull();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }




	/**
	 * Wires the title bar, search field, list scrolling, add button and notice button.
	 */
	private void setListener()
	{

        ibtn_search.setOnClickListener(btn_searchClickListener );
        ibtn_group_change_list.setOnClickListener(btn_ChangeGroupListClickListener );
        et_search.setOnKeyListener(onKeyListener_search);
        et_search.addTextChangedListener(TextWatcher_search);
        ibtn_changeListType.setOnClickListener(btn_changeListTypeClickListener);
        lvDeviceList.setOnScrollListener(listViewOnScrollListener);
        ib_add_device.setOnClickListener(btn_addDeviceClickListener);
        ibtn_notice.setOnClickListener(btn_noticeClickListener);
    }

    /**
     * Wires the full-screen bar buttons that have listeners: close, play/stop, large play, audio
     * and tool.
     */
    private void setListenerBar(){
        ib_bar_closefull.setOnClickListener(ib_bar_closefullClickListener);
        ib_bar_play_full.setOnClickListener(ib_bar_play_fullClickListener);
        ib_video_play.setOnClickListener(ib_video_playClickListener);
        ib_bar_audio_full.setOnClickListener(ib_bar_audio_fullClickListener);
        ib_bar_tool_full.setOnClickListener(ib_bar_tool_fullClickListener);

    }


      /**
       * Leaves full screen. Audio is closed only when voice is off, and video is stopped only when
       * it was started just for full screen from a closed simple player.
       */
      private void closeFull(){
          if( deviceListViewFull != null )
          {
              if(deviceListViewFull.isOpenAudio && !deviceListViewFull.isOpenVoice){
                  isOpenAudio = false;
                  deviceListViewFull.closeAudio();
              }

              if( isSimpleClosePlayer )
                  deviceListViewFull.stopVideo(true);
          }else{
              isOpenAudio = false;
          }


          isSimpleClosePlayer = false;
          closeFullView();

    }

    /**
     * Undoes the full-screen state: portrait, overlay hidden, texts reset, row view detached,
     * state cleared, and the image shown with the surface hidden for the next use.
     */
    public void closeFullView(){

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        rl_full.setVisibility(View.GONE);
        rl_player_bar_full.setVisibility(View.GONE);

        tv_PlayCH_Full.setVisibility(View.GONE);
        tv_PlayCH_Full.setText("0");

        tv_Name_Full.setVisibility(View.GONE);
        tv_Name_Full.setText("");

        tv_online_status_Full.setVisibility(View.GONE);

        if( deviceListViewFull != null ) {
            deviceListViewFull.closeFullView();

        }
        isFullViseo = false;
        positionFull = -1;
        iv_full.setImageBitmap(null);
        // After this the adapters no longer re-attach a row to the overlay.
        deviceListViewFull = null;

        if(  !bool_WIFI_CONNECT_Flag ){
            ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
            tv_voice_status_Full.setVisibility(View.GONE);
        }

        ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
        ib_video_play.setVisibility(View.GONE);

        iv_full.setVisibility(View.VISIBLE);
        sf_full.setVisibility(View.GONE);

    }

    
    /**
     * Loads all devices for the account in the background, keeping existing row objects for
     * devices that are still listed.
     */
    private void getList()
    {
        // The whole refresh runs on a new background thread. Results reach the rest of the screen
        // only through Handler_server: the list through showList, and messages with what = 80,
        // 101 and finally 6.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays "-1" for guests; logged-in users get the server status instead, and
                // message 6 shows it unless it is "000", "-1" or "-2".
                String Login_statusTypeNO = "-1";
                // The refresh fills this copy of the shown list, not the list the adapter reads;
                // showList hands it to the adapter before messages 80 and 6.
                ArrayList<ListViewData> ALL_listviewData = new ArrayList<>(Home_Fragment.this.ALL_listviewData);
                try
                {
                    Log.i("TAG", "getList() 099-1:" + ALL_listviewData.size());
                    // Rows still in the local add-device database are uploaded first; those that
                    // fail come back here.
                    ArrayList<HashMap<String, Object>> DEBUG_deviceArrayList_GMS = getAllDeviceData();
                    Log.i("TAG", "getList() 099-2:" + DEBUG_deviceArrayList_GMS.size() + "," +  ALL_listviewData.size());
                    ArrayList<Map<String, Object>> deviceList = null;
                    // Guests read their devices from the local JSON list, logged-in users from the
                    // server.
                    if (bGuest_Login)
                    {
                        deviceList = new ArrayList<>();
                        final String log_j_arr = AccountManagementUtil.getGuestDeviceList(getActivity());
                        if (log_j_arr != null && !log_j_arr.equals(""))
                        {
                            try
                            {
                                JSONArray j_arr = new JSONArray(log_j_arr);
                                HashMap<String, String> device_map = new HashMap<>();
                                for (int i = 0; i < j_arr.length(); ++i)
                                {
                                    JSONObject j_obj = new JSONObject(j_arr.getString(i));
                                    if (j_obj != JSONObject.NULL)
                                    {
                                        Map<String, Object> info_map = AccountManagementUtil.toMap(j_obj);
                                        deviceList.add(info_map);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        Map<String, Object> Login_map = AccountManagementUtil.GetList(user_account, user_password);
                        Login_statusTypeNO = (String)Login_map.get("statusTypeNO");
                        deviceList = (ArrayList<Map<String, Object>>) Login_map.get("DeviceList");
                    }

                    int DeviceListSize = 0;
                    if (deviceList != null)
                    {
                        DeviceListSize = deviceList.size();
                    }
                    
                    // Local leftovers are appended after the server or guest list.
                    if (DeviceListSize > 0)
                    {
                        if (DEBUG_deviceArrayList_GMS != null && DEBUG_deviceArrayList_GMS.size() > 0)
                        {
                            for (HashMap<String, Object> DEBUG_map : DEBUG_deviceArrayList_GMS)
                            {
                                deviceList.add(DEBUG_map);
                            }
                        }
                        
                        Log.i("TAG", "getList() 010:" + deviceList.size() + "," + DEBUG_deviceArrayList_GMS.size() + "," + ALL_listviewData.size());
                        // The previous entries are kept as a backup so a device with the same
                        // serial keeps its ListViewData and row state.
                        ArrayList<ListViewData> ALL_listviewData_Backup = new ArrayList<>();
                        ALL_listviewData_Backup.addAll(ALL_listviewData);
                        ALL_listviewData = new ArrayList<>();
                        // ALL_DName and the Util lists are replaced with new lists filled by this
                        // thread.
                        ALL_DName = new ArrayList<>();
                        Util.ALL_listviewData = new ArrayList<>();
                        Util.ALL_DName = new ArrayList<>();
                        // GMS_List is rebuilt from the type-8 entries.
                        GMS_List.clear();
                        
                        ArrayList<String> listDName = new ArrayList<>();
                        ArrayList<ListViewData> listviewData = new ArrayList<>();
    
                        Log.i("TAG", "getList() 011-1:" + ALL_listviewData.size() + "," + ALL_DName.size());
                        for (int nDCount = 0; nDCount < deviceList.size(); ++nDCount)
                        {
                            Map<String, Object> map = null;
                            String SERIAL_NO = "";
                            String TYPE = "";
                            String NAME = "";
                            String D_ACC = "";
                            String D_PWD = "";
                            String P2P_UID = "";
                            String MAC = "";
                            String TOT_CH = "";
                            String IS_MAIN = "";
                            String IS_AUDIO = "";
                            String IS_P2P = "";
                            String IS_CONN_WIFI = "";
                            String WIFI_NAME = "";
                            String WIFI_PASSWORD = "";
                            String IS_PUSH = "";
                            String ADDRESS = "";
                            String SPORT = "";
                            // Port 80 is the default when a device has no HPORT.
                            String HPORT = "80";
                            
                            map = deviceList.get(nDCount);
                            SERIAL_NO = map.get("SERIAL_NO").toString();
                            TYPE = map.get("TYPE").toString();
                            NAME = map.get("NAME").toString();
                            D_ACC = map.get("D_ACC").toString();
                            D_PWD = map.get("D_PWD").toString();
                            ADDRESS = map.get("ADDRESS").toString();
                            P2P_UID = map.get("P2P_UID").toString();
                            MAC = map.get("MAC").toString();
                            SPORT = map.get("SPORT").toString();
                            if (map.get("HPORT") != null)
                            {
                                HPORT = map.get("HPORT").toString();
                            }

                            TOT_CH = map.get("TOT_CH").toString();
                            IS_MAIN = map.get("IS_MAIN").toString();
                            IS_AUDIO = map.get("IS_AUDIO").toString();
                            IS_P2P = map.get("IS_P2P").toString();
                            IS_CONN_WIFI = map.get("IS_CONN_WIFI").toString();
                            WIFI_NAME = map.get("WIFI_NAME").toString();
                            WIFI_PASSWORD = map.get("WIFI_PASSWORD").toString();
                            
                            IS_PUSH = "N";
                            if (map.get("IS_PUSH") != null)
                            {
                                IS_PUSH = map.get("IS_PUSH").toString();
                            }
                            
                            // The literal text "null" from JSON conversion is stored as empty.
                            if (WIFI_NAME.equals("null"))
                            {
                                WIFI_NAME = "";
                            }
                            
                            if (WIFI_PASSWORD.equals("null"))
                            {
                                WIFI_PASSWORD = "";
                            }
                            
                            // 원격모니터링(8) 장치는 아래에서 따로 처리
                            if (Integer.valueOf(TYPE) != 8)
                            {
                                DeviceManagement device_management = new DeviceManagement(TYPE, NAME, D_ACC, D_PWD, TOT_CH, SERIAL_NO, IS_P2P, IS_PUSH);
                                device_management.setStatus(IS_MAIN, IS_AUDIO);

                                // Types 1, 2, 6 and 10 also get P2P, Wi-Fi, play channel "1" and
                                // address settings; other types keep only the base fields.
                                if (Integer.valueOf(TYPE) == 1 ||Integer.valueOf(TYPE) == 2 ||Integer.valueOf(TYPE) == 6 ||Integer.valueOf(TYPE) == 10)
                                {
                                    //P2P 장치
                                    device_management.setP2PDevice(P2P_UID, MAC);

                                    // wifi 단말 세팅값.
                                    device_management.setWiFiDate(IS_CONN_WIFI, WIFI_NAME, WIFI_PASSWORD);
                                    
                                    device_management.setPlayCH("1");
                                    
                                    // Local IP 단말 세팅값
                                    device_management.setIPDevice(ADDRESS, SPORT);
                                }

                                Log.i("TAG", "getList() 011-2:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                ListViewData listViewData = new ListViewData(device_management, mapViewBundle);

                                // Found by serial: the old entry gets the new settings and is used
                                // in place of the new one. Example: serial "123" already listed
                                // keeps its object.
                                for (int k = 0; k < ALL_listviewData_Backup.size(); ++k)
                                {
                                    if (listViewData.getDeviceManagement().getSerial_NO().equals(ALL_listviewData_Backup.get(k).getDeviceManagement().getSerial_NO()))
                                    {
                                        try
                                        {
                                            Log.i("TAG", "getList() 011-3:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setType(listViewData.getDeviceManagement().getType());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setName(listViewData.getDeviceManagement().getName());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setAcc(listViewData.getDeviceManagement().getAcc());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setPwd(listViewData.getDeviceManagement().getPwd());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setUid(listViewData.getDeviceManagement().getUid());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIp(listViewData.getDeviceManagement().getIp());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setMac(listViewData.getDeviceManagement().getMac());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setPort(listViewData.getDeviceManagement().getPort());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIs_P2P(listViewData.getDeviceManagement().getIs_P2P());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIsAudio(listViewData.getDeviceManagement().getIsAudio());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_is_conn(listViewData.getDeviceManagement().getWifi_is_conn());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_name(listViewData.getDeviceManagement().getWifi_name());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_pwd(listViewData.getDeviceManagement().getWifi_pwd());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIs_main(listViewData.getDeviceManagement().getIS_Maim());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setCh(listViewData.getDeviceManagement().getCh());
                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIsPush(listViewData.getDeviceManagement().getIsPush());
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        // The old object stays in the list so its row view and
                                        // playback state carry over.
                                        listViewData = ALL_listviewData_Backup.get(k);
                                        break;
                                    }
                                }
                                
                                ALL_listviewData.add(listViewData);
                                ALL_DName.add(listViewData.getDeviceManagement().getName());
                                Log.i("TAG", "getList() 011:" + listViewData.getDeviceManagement().getName());
                                Util.ALL_listviewData.add(listViewData);
                                Util.ALL_DName.add(listViewData.getDeviceManagement().getName());
                            }
                        }
                        
                        if (ALL_listviewData != null && ALL_listviewData.size() > 0)
                        {
                            // The first device is marked to play.
                            ALL_listviewData.get(0).getDeviceManagement().setIsPlayVideo("Y");
                        }
                        
                        Log.i("TAG", "Home_Fragment 80 - 11");
                        // Posted once every non-TYPE-8 device is listed and before any per-server
                        // network call below, after a copy of the list so far.
                        showList(new ArrayList<>(ALL_listviewData));
                        Message msg = new Message();
                        msg.what = 80;
                        Handler_server.sendMessage(msg);

                        //IP 기반으로 GMS_List 업데이트
                        Log.i("TAG", "getList() 031:" + ALL_listviewData.size() + "," + ALL_DName.size());

                        // Each type-8 device becomes a server entry with IP, HTTP port as PORT,
                        // SPORT, account and password.
                        for (int k = 0; k < deviceList.size(); ++k)
                        {
                            Map<String, Object> map = deviceList.get(k);

                            String IS_P2P = "";
                            String IP = "";
                            String SPORT = "";
                            String HPORT = "";
                            String P2P_UID = "";
                            String MAC = "";
                            String SERIAL_NO = "";
                            String TOT_CH = "";
                            String IS_MAIN = "";
                            String IS_AUDIO = "";
                            String IS_CONN_WIFI = "";
                            String WIFI_NAME = "";
                            String WIFI_PASSWORD = "";
                            String TYPE = "";
                            String NAME = "";
                            String D_ACC = "";
                            String D_PWD = "";

                            IP = map.get("ADDRESS").toString();
                            SPORT = map.get("SPORT").toString();
                            HPORT = "80";
                            if (map.get("HPORT") != null)
                            {
                                HPORT = map.get("HPORT").toString();
                            }
                            
                            P2P_UID = map.get("P2P_UID").toString();
                            MAC = map.get("MAC").toString();
                            SERIAL_NO = map.get("SERIAL_NO").toString();
                            TOT_CH = map.get("TOT_CH").toString();
                            IS_MAIN = map.get("IS_MAIN").toString();
                            IS_AUDIO = map.get("IS_AUDIO").toString();
                            IS_P2P = map.get("IS_P2P").toString();
                            IS_CONN_WIFI = map.get("IS_CONN_WIFI").toString();
                            WIFI_NAME = map.get("WIFI_NAME").toString();
                            WIFI_PASSWORD = map.get("WIFI_PASSWORD").toString();
                            if (map.get("IS_PUSH") != null)
                            {
                                map.get("IS_PUSH").toString();
                            }

                            TYPE = map.get("TYPE").toString();
                            NAME = map.get("NAME").toString();
                            D_ACC = map.get("D_ACC").toString();
                            D_PWD = map.get("D_PWD").toString();
                            if (Integer.valueOf(TYPE) == 8)
                            {
                                HashMap<String, String> H_map = null;
                                H_map = new HashMap<>();

                                H_map.put("SERIAL_NO", SERIAL_NO);
                                H_map.put("NAME", NAME);
                                H_map.put("IP", IP);
                                H_map.put("PORT", HPORT);
                                H_map.put("SPORT", SPORT);
                                H_map.put("ACC", D_ACC);
                                H_map.put("PWD", D_PWD);
                                
                                if (Integer.valueOf(TYPE) == 8)
                                {
                                    GMS_List.add(H_map);
                                }
                            }
                        }
                        //#######################################################################################
                        //
                        // 원격모니터링 GMS_List
                        //
                        //#######################################################################################
                        Util.GMS_List_for_Event.clear();
                        if (GMS_List != null)
                        {
                            if (GMS_List.size() > 0)
                            {
                                for (int i = 0; i < GMS_List.size(); ++i)
                                {
                                    // The event list gets copies of the server maps; TZ is then
                                    // written to both copies.
                                    Util.GMS_List_for_Event.add((HashMap<String, String>) GMS_List.get(i).clone());
                                }
                            }
                        }
    
                        // Polling starts before the per-server time zone and device calls below.
                        Message msg_get_h_port = new Message();
                        msg_get_h_port.what = 101;
                        Handler_server.sendMessage(msg_get_h_port);

                        for (int i = 0; i < Util.GMS_List_for_Event.size(); ++i)
                        {
                            HashMap<String, String> map = Util.GMS_List_for_Event.get(i);                        //List Device Info
                            // GMS_List and its copy were filled in the same order, so index i
                            // names the same server in both.
                            HashMap<String, String> map_1 = GMS_List.get(i);                        //List Device Info
    
                            String strIP = "";
                            String strPort = "";
                            String strSPort = "";
                            String strAcc = "";
                            String strPwd = "";
    
                            strIP = map.get("IP");
                            strPort = map.get("PORT");
                            strSPort = map.get("SPORT");
                            strAcc = map.get("ACC");
                            strPwd = map.get("PWD");
                            
                            GetGMS_Datas out_GMS = new GetGMS_Datas();
                            String strServer_TimeZone = out_GMS.getServerTimeZone(strIP, strSPort);
                            if (!strServer_TimeZone.equals(""))
                            {
                                // The server time zone in hours becomes seconds: "8" gives 28800,
                                // "-3.5" gives -12600. A non-numeric value throws and ends the
                                // load early through the outer catch, which still posts the list
                                // and message 6.
                                map.put("TZ", String.valueOf(Math.round(Float.valueOf(strServer_TimeZone) * 60 * 60))); // Seconds
                                map_1.put("TZ", String.valueOf(Math.round(Float.valueOf(strServer_TimeZone) * 60 * 60))); // Seconds
                            }
                            else
                            {
                                map.put("TZ", "0"); // Seconds
                                map_1.put("TZ", "0"); // Seconds
                            }
                        }
                        //#######################################################################################

                        for (int nDCount = 0; nDCount < deviceList.size(); ++nDCount)
                        {
                            Map<String, Object> map = null;
                            String SERIAL_NO = "";
                            String TYPE = "";
                            String NAME = "";
                            String D_ACC = "";
                            String D_PWD = "";
                            String TOT_CH = "";
                            String IS_MAIN = "";
                            String IS_AUDIO = "";
                            String IS_PUSH = "";
                            String ADDRESS = "";
                            String SPORT = "";
                            String HPORT = "80";
                            
                            map = deviceList.get(nDCount);
                            SERIAL_NO = map.get("SERIAL_NO").toString();
                            TYPE = map.get("TYPE").toString();
                            NAME = map.get("NAME").toString();
                            D_ACC = map.get("D_ACC").toString();
                            D_PWD = map.get("D_PWD").toString();
                            ADDRESS = map.get("ADDRESS").toString();
                            map.get("P2P_UID").toString();
                            map.get("MAC").toString();
                            SPORT = map.get("SPORT").toString();
                            if (map.get("HPORT") != null)
                            {
                                HPORT = map.get("HPORT").toString();
                            }

                            TOT_CH = map.get("TOT_CH").toString();
                            IS_MAIN = map.get("IS_MAIN").toString();
                            IS_AUDIO = map.get("IS_AUDIO").toString();
                            map.get("IS_P2P").toString();
                            map.get("IS_CONN_WIFI").toString();
                            map.get("WIFI_NAME").toString();
                            map.get("WIFI_PASSWORD").toString();
                            
                            IS_PUSH = "N";
                            if (map.get("IS_PUSH") != null)
                            {
                                IS_PUSH = map.get("IS_PUSH").toString();
                            }
                            
                            // Each type-8 server expands into one entry per device it reports.
                            if (Integer.valueOf(TYPE) == 8)
                            {
                                Log.i("TAG", "getList() 032:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                // 원격모니터링
                                GetGMS_Datas GMS = new GetGMS_Datas();
                                String strPermission = GMS.getServerPermission(ADDRESS, SPORT, D_ACC, D_PWD);
                                // A missing or empty permission is stored as "3".
                                if (strPermission != null)
                                {
                                    if (strPermission.equals(""))
                                    {
                                        strPermission = "3";
                                    }
                                }
                                else
                                {
                                    strPermission = "3";
                                }
                                
                                String strGroupDeviceList = GMS.getDeviceList(ADDRESS, HPORT, D_ACC, D_PWD);
                                if (!strGroupDeviceList.equals(""))
                                {
                                    try
                                    {
                                        JSONArray j_arr = new JSONArray(strGroupDeviceList);
                                        if (j_arr.length() > 0)
                                        {
                                            Log.i("TAG", "getList() 032-2:" + ADDRESS + "," + j_arr.length());
                                            
                                            ListViewData listViewData = null;
                                            ArrayList<ListViewData> Online_listviewData = new ArrayList<>();
                                            ArrayList<String> Online_listDName = new ArrayList<>();
                                            ArrayList<ListViewData> Offline_listviewData = new ArrayList<>();
                                            ArrayList<String> Offline_listDName = new ArrayList<>();
                                            for (int i = 0; i < j_arr.length(); ++i)
                                            {
                                                JSONObject j_obj = (JSONObject) j_arr.get(i);
                                                
                                                // Channel count is the trimmed length of chmask, so
                                                // "1111" gives 4; an empty vehicle id falls back to
                                                // the device id.
                                                String CHANNEL_First = j_obj.getString("deviceid");
                                                String CHANNEL_Last = j_obj.getString("chmask");
                                                String CHANNEL_COUNT = String.valueOf(CHANNEL_Last.trim().length());
                                                String VEHICLE_NAME = j_obj.getString("vehicleid");
                                                String MAIN_STREAM = j_obj.getString("status");
                                                String GPS = j_obj.getString("gps");
                                                if (VEHICLE_NAME != null)
                                                {
                                                    if (VEHICLE_NAME.equals(""))
                                                    {
                                                        VEHICLE_NAME = CHANNEL_First;
                                                    }
                                                }
                                                else
                                                {
                                                    VEHICLE_NAME = CHANNEL_First;
                                                }
    
                                                // Serial is server serial plus "_" plus device id,
                                                // e.g. "42_D7"; group data and the backup lookup use
                                                // this composite form.
                                                DeviceManagement device_management = new DeviceManagement(TYPE, NAME, D_ACC, D_PWD, CHANNEL_COUNT, SERIAL_NO + "_" + CHANNEL_First, "N", IS_PUSH);
                                                device_management.setStatus(IS_MAIN, IS_AUDIO);
                                                device_management.setIp(ADDRESS);
                                                device_management.setPort(SPORT);
                                                device_management.setHPort(HPORT);
                                                device_management.setDeviceid(CHANNEL_First);
                                                device_management.setVehicleid(VEHICLE_NAME);
                                                device_management.setTot_ch(TOT_CH);
                                                device_management.setGPS(GPS);
                                                device_management.setGMS_device_onLine_Status(MAIN_STREAM);
                                                device_management.setPermission(strPermission);
                                                
                                                listViewData = new ListViewData(device_management, mapViewBundle);
                                                // Same in-place reuse as for other devices, also
                                                // copying the GMS fields.
                                                for (int k = 0; k < ALL_listviewData_Backup.size(); ++k)
                                                {
                                                    if (listViewData.getDeviceManagement().getSerial_NO().equals(ALL_listviewData_Backup.get(k).getDeviceManagement().getSerial_NO()))
                                                    {
                                                        try
                                                        {
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setType(listViewData.getDeviceManagement().getType());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setName(listViewData.getDeviceManagement().getName());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setAcc(listViewData.getDeviceManagement().getAcc());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setPwd(listViewData.getDeviceManagement().getPwd());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setUid(listViewData.getDeviceManagement().getUid());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIp(listViewData.getDeviceManagement().getIp());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setMac(listViewData.getDeviceManagement().getMac());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setPort(listViewData.getDeviceManagement().getPort());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIs_P2P(listViewData.getDeviceManagement().getIs_P2P());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIsAudio(listViewData.getDeviceManagement().getIsAudio());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_is_conn(listViewData.getDeviceManagement().getWifi_is_conn());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_name(listViewData.getDeviceManagement().getWifi_name());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setWifi_pwd(listViewData.getDeviceManagement().getWifi_pwd());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIs_main(listViewData.getDeviceManagement().getIS_Maim());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setCh(listViewData.getDeviceManagement().getCh());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setHPort(listViewData.getDeviceManagement().getHPort());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setDeviceid(listViewData.getDeviceManagement().getDeviceid());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setVehicleid(listViewData.getDeviceManagement().getVehicleid());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setPermission(listViewData.getDeviceManagement().getPermission());
                                                            ALL_listviewData_Backup.get(k).getDeviceManagement().setIsPush(listViewData.getDeviceManagement().getIsPush());
                                                        }
                                                        catch (Exception e)
                                                        {
                                                        }
                                                        listViewData = ALL_listviewData_Backup.get(k);
                                                        break;
                                                    }
                                                }
                                                
                                                //DeviceList 구성 Start
                                                if (MAIN_STREAM.equals("1"))
                                                {
                                                    // Status "1" counts as online; online devices are
                                                    // added before offline ones.
                                                    Online_listviewData.add(listViewData);
                                                    Online_listDName.add(listViewData.getDeviceManagement().getName());
                                                }
                                                else
                                                {
                                                    Offline_listviewData.add(listViewData);
                                                    Offline_listDName.add(listViewData.getDeviceManagement().getName());
                                                }
                                            }
                                            
                                            Log.i("TAG", "getList() 032-3:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                            // 온라인 장치 뒤에 오프라인 장치를 붙인다
                                            if (Offline_listviewData.size() > 0)
                                            {
                                                for (int k = 0; k < Offline_listviewData.size(); ++k)
                                                {
                                                    Online_listviewData.add(Offline_listviewData.get(k));
                                                }
                                            }
                                            
                                            if (Offline_listDName.size() > 0)
                                            {
                                                for (int k = 0; k < Offline_listDName.size(); ++k)
                                                {
                                                    Online_listDName.add(Offline_listDName.get(k));
                                                }
                                            }
                                            
                                            Log.i("TAG", "getList() 032-4:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                            if (Online_listviewData.size() > 0)
                                            {
                                                for (int k = 0; k < Online_listviewData.size(); ++k)
                                                {
                                                    ALL_listviewData.add(Online_listviewData.get(k));
                                                    Util.ALL_listviewData.add(Online_listviewData.get(k));
                                                }
                                            }
                                            
                                            if (Online_listDName.size() > 0)
                                            {
                                                for (int k = 0; k < Online_listDName.size(); ++k)
                                                {
                                                    ALL_DName.add(Online_listDName.get(k));
                                                    Util.ALL_DName.add(Online_listDName.get(k));
                                                }
                                            }
                                            if (ALL_listviewData != null && ALL_listviewData.size() > 0)
                                            {
                                                ALL_listviewData.get(0).getDeviceManagement().setIsPlayVideo("Y");
                                            }
    
                                            Log.i("TAG", "getList() 032-5:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                            Log.i("TAG", "Home_Fragment 80 - 09");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Log.i("TAG", "getList() 033:" + ALL_listviewData.size() + "," + ALL_DName.size());
                        }
                    }
                    else
                    {
                        // Neither source returned anything, so the list copy, ALL_DName and
                        // GMS_List are cleared in place. The Util lists are left as they are.
                        if (DEBUG_deviceArrayList_GMS.size() <= 0)
                        {
                            // Without any device source the list copy, ALL_DName and GMS_List are
                            // emptied.
                            ALL_listviewData.clear();
                            ALL_DName.clear();
                            GMS_List.clear();
                        }
                        else if (DEBUG_deviceArrayList_GMS != null && DEBUG_deviceArrayList_GMS.size() > 0)
                        {
                            Log.i("TAG", "Home_Fragment 81 - 01");
                            for (HashMap<String, Object> map : DEBUG_deviceArrayList_GMS)
                            {
                                try
                                {
                                    // 현재 계정의 장치만 반영
                                    if (!map.get("email").toString().equals(user_account))
                                    {
                                        // Only local rows of the current account are shown.
                                        continue;
                                    }

                                    String SERIAL_NO = map.get("SERIAL_NO").toString();
                                    String TYPE = map.get("TYPE").toString();
                                    String NAME = map.get("NAME").toString();
                                    String D_ACC = map.get("D_ACC").toString();
                                    String D_PWD = map.get("D_PWD").toString();
                                    String ADDRESS = map.get("ADDRESS").toString();
                                    String P2P_UID = map.get("P2P_UID").toString();
                                    String MAC = map.get("MAC").toString();
                                    String SPORT = map.get("SPORT").toString();
                                    String TOT_CH = map.get("TOT_CH").toString();
                                    String IS_MAIN = map.get("IS_MAIN").toString();
                                    String IS_AUDIO = map.get("IS_AUDIO").toString();
                                    String IS_P2P = map.get("IS_P2P").toString();
                                    String IS_CONN_WIFI = map.get("IS_CONN_WIFI").toString();
                                    String WIFI_NAME = map.get("WIFI_NAME").toString();
                                    String WIFI_PASSWORD = map.get("WIFI_PASSWORD").toString();
                                    String IS_PUSH = map.get("IS_PUSH") != null ? map.get("IS_PUSH").toString() : "N";

                                    if (WIFI_NAME.equals("null"))
                                    {
                                        WIFI_NAME = "";
                                    }

                                    if (WIFI_PASSWORD.equals("null"))
                                    {
                                        WIFI_PASSWORD = "";
                                    }

                                    DeviceManagement device_management = new DeviceManagement(TYPE, NAME, D_ACC, D_PWD, TOT_CH, SERIAL_NO, IS_P2P, IS_PUSH);
                                    device_management.setStatus(IS_MAIN, IS_AUDIO);

                                    if (Integer.valueOf(TYPE) == 1 ||Integer.valueOf(TYPE) == 2 ||Integer.valueOf(TYPE) == 6 ||Integer.valueOf(TYPE) == 10)
                                    {
                                        device_management.setP2PDevice(P2P_UID, MAC);
                                        device_management.setWiFiDate(IS_CONN_WIFI, WIFI_NAME, WIFI_PASSWORD);
                                        device_management.setPlayCH("1");
                                        device_management.setIPDevice(ADDRESS, SPORT);
                                    }

                                    ListViewData listViewData = new ListViewData(device_management, mapViewBundle);

                                    boolean bFound = false;
                                    // A matching serial updates the listed entry in place;
                                    // otherwise the device is added.
                                    for (int k = 0; k < ALL_listviewData.size(); ++k)
                                    {
                                        if (ALL_listviewData.get(k).getDeviceManagement().getSerial_NO().equals(SERIAL_NO))
                                        {
                                            ALL_listviewData.get(k).getDeviceManagement().setType(listViewData.getDeviceManagement().getType());
                                            ALL_listviewData.get(k).getDeviceManagement().setName(listViewData.getDeviceManagement().getName());
                                            ALL_listviewData.get(k).getDeviceManagement().setAcc(listViewData.getDeviceManagement().getAcc());
                                            ALL_listviewData.get(k).getDeviceManagement().setPwd(listViewData.getDeviceManagement().getPwd());
                                            ALL_listviewData.get(k).getDeviceManagement().setUid(listViewData.getDeviceManagement().getUid());
                                            ALL_listviewData.get(k).getDeviceManagement().setIp(listViewData.getDeviceManagement().getIp());
                                            ALL_listviewData.get(k).getDeviceManagement().setMac(listViewData.getDeviceManagement().getMac());
                                            ALL_listviewData.get(k).getDeviceManagement().setPort(listViewData.getDeviceManagement().getPort());
                                            ALL_listviewData.get(k).getDeviceManagement().setIs_P2P(listViewData.getDeviceManagement().getIs_P2P());
                                            ALL_listviewData.get(k).getDeviceManagement().setIsAudio(listViewData.getDeviceManagement().getIsAudio());
                                            ALL_listviewData.get(k).getDeviceManagement().setWifi_is_conn(listViewData.getDeviceManagement().getWifi_is_conn());
                                            ALL_listviewData.get(k).getDeviceManagement().setWifi_name(listViewData.getDeviceManagement().getWifi_name());
                                            ALL_listviewData.get(k).getDeviceManagement().setWifi_pwd(listViewData.getDeviceManagement().getWifi_pwd());
                                            ALL_listviewData.get(k).getDeviceManagement().setIs_main(listViewData.getDeviceManagement().getIS_Maim());
                                            ALL_listviewData.get(k).getDeviceManagement().setCh(listViewData.getDeviceManagement().getCh());
                                            ALL_listviewData.get(k).getDeviceManagement().setIsPush(listViewData.getDeviceManagement().getIsPush());
                                            bFound = true;
                                            break;
                                        }
                                    }

                                    if (bFound == false)
                                    {
                                        ALL_listviewData.add(listViewData);
                                        ALL_DName.add(listViewData.getDeviceManagement().getName());
                                        Util.ALL_listviewData.add(listViewData);
                                        Util.ALL_DName.add(listViewData.getDeviceManagement().getName());
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }

                    Log.i("TAG", "GET_LIST_Handler 010:" + ALL_listviewData.size() + "," + ALL_DName.size());

                    //전체 장치 그룹 생성 항목 추가
                    getGroupDeviceList(deviceList);

                    // WIFI Lock 상태면 실행 금지
                    if (!bool_WIFI_CONNECT_Flag && !bGuest_Login && !user_account.equals(""))
                    {
                        // The preferences must be open before the upload flag is read.
                        init_SPF();

                        //SPF_GROUP_List_Upload_Flag
                        String SPF_Group_Upload_Flag = Util.getSPF_Group_Upload_Flag(GROUP_SPF, user_account);
                        Log.i("TAG", "Home_Fragment 101 getSPF_Group_Upload_Flag:" + SPF_Group_Upload_Flag);
                        // Local groups are uploaded once per account, until the flag is set;
                        // server groups are fetched on each load.
                        if (SPF_Group_Upload_Flag.equals(""))
                        {
                            Group_List_Upload_to_Server();
                        }

                        getGroup_List_from_Server();
                    }
                }
                catch (Exception e)
                {
                    // Errors end the load here, and the list built so far is still shown below.
                    Log.d("Log_Tabbed", e.getMessage());
                }

                // The final list goes to the adapter first, then message 6 carries the status
                // code.
                showList(ALL_listviewData);
                Message msg = new Message();
                msg.what = 6;
                msg.obj = Login_statusTypeNO;
                Handler_server.sendMessage(msg);
            }
        }).start();
    }

    /** Makes list the shown list on the UI thread and tells the adapter in the same step. */
    private void showList(final ArrayList<ListViewData> list) {
        // Posting through Handler_server queues this swap ahead of messages sent after it from the
        // same thread, so message 80 and 6 see the new list.
        Handler_server.post(new Runnable() {
            @Override
            public void run() {
                ALL_listviewData = list;
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Rebuilds Util.aryGroupDeviceListAll, the list of devices that can be put in groups: one
     * entry per normal device and one per type-8 sub-device.
     */
    private void getGroupDeviceList(ArrayList<Map<String,Object>> gList){
        try {
            if ( com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll != null ){
                com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.clear();
                Log.i("TAG","getList Util.aryGroupDeviceListAll.clear()");
            }else{
                com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll = new ArrayList<HashMap<String, String>>();
                Log.i("TAG","getList Util.aryGroupDeviceListAll new");
            }
            if ( gList != null && gList.size() > 0 ){
                for ( int count_g = 0 ; count_g < gList.size() ; count_g++ )
                {

                    Map<String, Object> map = gList.get(count_g);
                    String S_NO = map.get("SERIAL_NO").toString();
                    String S_TYPE = map.get("TYPE").toString();
                    String S_NAME = map.get("NAME").toString();
                    String S_ACC = map.get("D_ACC").toString();
                    String S_PWD = map.get("D_PWD").toString();
                    String S_ADDRESS = map.get("ADDRESS").toString();
                    String S_P2P_UID = map.get("P2P_UID").toString();
                    String S_MAC = map.get("MAC").toString();
                    String S_SPORT = map.get("SPORT").toString();
                    String S_HPORT = "80";
                    if ( map.get("HPORT") != null )
                        S_HPORT = map.get("HPORT").toString();
                    String S_TOT_CH = map.get("TOT_CH").toString();

                    // A type-8 server adds entries with ID "serial_deviceid" and name
                    // "serverName-vehicleid" for each device it reports.
                    if (Integer.valueOf(S_TYPE).intValue() == 8 ){
                        //GMS裝置  取得可使用之裝置列表
                        String sData = new GetGMS_Datas().getDeviceList(S_ADDRESS,S_HPORT,S_ACC,S_PWD);
                        if ( ! sData.equals("")) {
                            try{
                                JSONArray jsonArray = new JSONArray(sData);
                                if ( jsonArray.length()>0) {
                                    for ( int count = 0 ; count < jsonArray.length(); count++ )
                                    {
                                        JSONObject item = (JSONObject) jsonArray.get(count);
                                        String deviceid = item.getString("deviceid");
                                        String chmask = item.getString("chmask");
                                        int tot_ch = chmask.trim().length();
                                        String vehicleid = item.getString("vehicleid");
                                        // An empty vehicle id falls back to the device id.
                                        if ( vehicleid == null ||vehicleid.equals("") ){
                                            vehicleid = deviceid;
                                        }



                                        // isCanAdd becomes true when an entry with the ID S_NO
                                        // already exists, and then nothing is added.
                                        boolean isCanAdd = false;
                                        if (com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll != null && com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.size() > 0){
                                            for (int count_i = 0; count_i < com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.size(); count_i++) {
                                                if (com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.get(count_i).get("ID").equals(S_NO)) {
                                                    isCanAdd = true;
                                                }
                                            }
                                        }
                                        if ( !isCanAdd ) {
                                            HashMap<String, String> map_add = new HashMap<String, String>();
                                            map_add.put("ID",  S_NO + "_" + deviceid);
                                            map_add.put("NAME", S_NAME + "-" + vehicleid);
                                            map_add.put("SELECT", "");
                                            com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.add(map_add);
                                        }
                                    }
                                }
                            }catch (Exception e){

                                e.printStackTrace();
                            }
                        } //end  GMS裝置  取得可使用之裝置列表
                    } else {
                        // Same check for normal devices, whose ID is the serial itself.
                        boolean isCanAdd = false;
                        if (com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll != null && com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.size() > 0){
                            for (int count_i = 0; count_i < com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.size(); count_i++) {
                                if (com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.get(count_i).get("ID").equals(S_NO)) {
                                    isCanAdd = true;
                                }
                            }
                        }
                        if ( !isCanAdd ) {
                            HashMap<String, String> map_add = new HashMap<String, String>();
                            map_add.put("ID", S_NO);
                            map_add.put("NAME", S_NAME);
                            map_add.put("SELECT","");
                            com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll.add(map_add);
                        }
                    }
                }
            }
        }catch ( Exception e ){
            Log.d("Log_Tabbed",e.getMessage());

        }
    }

    /**
     * Adds a group with ID "9999" for devices that belong to no group, unless such a group already
     * exists.
     */
    private void addGroupOtherList(){
        boolean is_group_other_add = false;
        try {
            if ( Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0 ) {

                for (int count = 0; count < Util.global_spf_group_data.size(); count++) {
                    if (Util.global_spf_group_data.get(count).get("ID").equals("9999")) {
                        is_group_other_add = true;
                    }
                }
            }
            if ( ! is_group_other_add ){

                // Example: groups "1@!@2" and "4", devices 1 to 4 give "3"; wrapping in "@!@"
                // keeps serial 1 from matching "11@!@2".
                String group_other_data = "";
                for ( int count = 0 ; count < ALL_listviewData.size() ; count++ ){
                    String deviceID = ALL_listviewData.get(count).getDeviceManagement().getSerial_NO();
                    boolean is_Group_Data = false;
                    for ( int count_i = 0 ; count_i < Util.global_spf_group_data.size() ; count_i++ ){
                        // A device counts as grouped when its serial is one of the "@!@"-separated
                        // items of a group's DATA string.
                        if ( ("@!@" + Util.global_spf_group_data.get(count_i).get("DATA") + "@!@").indexOf("@!@" + deviceID + "@!@") >= 0){
                            is_Group_Data = true;
                        }
                    }
                    if ( ! is_Group_Data ){
                        if ( group_other_data.equals("")){
                            group_other_data = deviceID;
                        }else{
                            group_other_data += "@!@"+deviceID;
                        }
                    }

                }
                // No group is added when every device is already grouped; this group is only added
                // to Util.global_spf_group_data here.
                if ( ! group_other_data.equals("")){
                    HashMap<String, String> map_add = new HashMap<String, String>();
                    map_add.put("ID", "9999");
                    map_add.put("NAME", this.getActivity().getResources().getString(R.string.group_other));
                    map_add.put("DATA", group_other_data);
                    map_add.put("MAPPID", "");
                    Util.global_spf_group_data.add(map_add);
                }
            }

        }catch (Exception e){

        }
    }
    /**
     * Creates one group per GMS server whose serial appears in no group data, holding all type-8
     * entries of that server, and saves all groups.
     */
    private void checkGroupListforAdd(){
        //取得裝置GMS
        if (GMS_List != null && GMS_List.size() > 0) {
            for (int count = 0; count < GMS_List.size(); count++) {
                HashMap<String, String> GMSlist_map = GMS_List.get(count);
                String GMS_SerialNo = GMSlist_map.get("SERIAL_NO");
                String GMS_NAME = GMSlist_map.get("NAME");

                boolean isDeviceGroupAdd = false;
                if (Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0) {
                    for (int count_i = 0; count_i < Util.global_spf_group_data.size(); count_i++) {
                        // A plain substring test on the group data string.
                        if (Util.global_spf_group_data.get(count_i).get("DATA").indexOf(GMS_SerialNo) >= 0) {
                            isDeviceGroupAdd = true;
                            break;
                        }
                    }
                }
                if (!isDeviceGroupAdd) {
                    String group_data = "";
                    for (int count_i = 0; count_i < ALL_listviewData.size(); count_i++) {
                        String deviceID = ALL_listviewData.get(count_i).getDeviceManagement().getSerial_NO();
                        int device_Type = Integer.valueOf(ALL_listviewData.get(count_i).getDeviceManagement().getType()).intValue();
                        if (device_Type == 8) {//GMS裝置
                            // Example: server serial "42" collects "42_D1" and "42_D2" into
                            // "42_D1@!@42_D2".
                            int GMS_Serial_Index = deviceID.indexOf(GMS_SerialNo);
                            if (GMS_Serial_Index >= 0) {
                                if (group_data.equals("")) {
                                    group_data = deviceID;
                                } else {
                                    group_data += "@!@" + deviceID;
                                }
                            }
                        }
                    }
                    try {
                        if (!group_data.equals("")) {
                            HashMap<String, String> map_add = new HashMap<String, String>();
                            // ID is the current time; MAPPID keeps the server serial so
                            // Group_List_Upload_to_Server skips the group.
                            map_add.put("ID", String.valueOf(new Date().getTime()));
                            map_add.put("NAME", GMS_NAME);
                            map_add.put("DATA", group_data);
                            map_add.put("MAPPID", GMS_SerialNo);
                            Util.global_spf_group_data.add(map_add);
                            //保存變數到SPF
                            JSONArray jsonArr = new JSONArray(Util.global_spf_group_data);
                            Log.i("TAG", "checkGroupListforAdd 100:" + jsonArr.toString());
                            GROUP_SPF.edit().putString(Util.getSPF_GROUP_LIST(user_account), jsonArr.toString()).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Ends the video threads of all group and device entries in the shown lists. It sleeps 50 ms
     * for each running thread before cancelling it, so a device with two threads holds the caller
     * for about 100 ms.
     */
    private void stopVideoThread(){
        stopGroupVideoThread();

        if ( searchKey.equals("")) {
            for (int count = 0 ; count < ALL_listviewData.size() ; count++ )
            {
                if ( ALL_listviewData.get(count).getDeviceManagement() != null ){
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoThread != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread.cancel();
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread = null;
                    }
                    if (ALL_listviewData.get(count).getDeviceManagement().m_SCvideoThread != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_SCvideoThread.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ALL_listviewData.get(count).getDeviceManagement().m_SCvideoThread.cancel();
                        ALL_listviewData.get(count).getDeviceManagement().m_SCvideoThread  = null;
                    }
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP.cancel();
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP = null;

                    }
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio.cancel();
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio = null;


                    }
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio.cancel();
                        ALL_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio = null;
                    }
                    // m_videoThread was set to null just above when it existed, so the timer is
                    // cancelled whenever it is present.
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoTimer != null) {
                        if (ALL_listviewData.get(count).getDeviceManagement().m_videoThread == null) {
                            ALL_listviewData.get(count).getDeviceManagement().m_videoTimer.cancel();
                            ALL_listviewData.get(count).getDeviceManagement().m_videoTimer = null;
                        }
                    }
                }
            }
        } else {
            for (int count = 0 ; count < search_listviewData.size() ; count++ )
            {
                if ( search_listviewData.get(count).getDeviceManagement() != null ) {

                    if (search_listviewData.get(count).getDeviceManagement().m_videoThread != null) {
                        search_listviewData.get(count).getDeviceManagement().m_videoThread.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        search_listviewData.get(count).getDeviceManagement().m_videoThread.cancel();
                        search_listviewData.get(count).getDeviceManagement().m_videoThread = null;
                    }

                    if (search_listviewData.get(count).getDeviceManagement().m_SCvideoThread != null) {
                        search_listviewData.get(count).getDeviceManagement().m_SCvideoThread.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        search_listviewData.get(count).getDeviceManagement().m_SCvideoThread.cancel();
                        search_listviewData.get(count).getDeviceManagement().m_SCvideoThread = null;
                    }

                    if (search_listviewData.get(count).getDeviceManagement().m_videoThread_IP != null) {
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP.cancel();
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP = null;
                    }

                    if (search_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio != null) {
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio.cancel();
                        search_listviewData.get(count).getDeviceManagement().m_videoThread_IP_Audio = null;
                    }

                    if (search_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio != null) {
                        search_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio.cancel();
                        search_listviewData.get(count).getDeviceManagement().m_videoTimer_Audio = null;
                    }

                    if (search_listviewData.get(count).getDeviceManagement().m_videoTimer != null) {
                        if (search_listviewData.get(count).getDeviceManagement().m_videoThread == null) {
                            search_listviewData.get(count).getDeviceManagement().m_videoTimer.cancel();
                            search_listviewData.get(count).getDeviceManagement().m_videoTimer = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same thread shutdown for the group lists. In the unfiltered list only device entries are
     * handled; in the search list entries without DeviceManagement (headers) are skipped.
     */
    private void stopGroupVideoThread() {
        if (searchKey.equals("")) {
            if (Group_ALL_listviewData != null && Group_ALL_listviewData.size() > 0) {
                for (int count = 0; count < Group_ALL_listviewData.size(); count++) {
                    ListViewData listViewData = Group_ALL_listviewData.get(count);

                    if ( listViewData.getGroup_List_data().equals("") ){
                        if (listViewData.getDeviceManagement() != null) {
                            if (listViewData.getDeviceManagement().m_videoThread != null) {
                                listViewData.getDeviceManagement().m_videoThread.SetRunning(false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listViewData.getDeviceManagement().m_videoThread.cancel();
                                listViewData.getDeviceManagement().m_videoThread = null;
                            }
                            if (listViewData.getDeviceManagement().m_SCvideoThread != null) {
                                listViewData.getDeviceManagement().m_SCvideoThread.SetRunning(false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listViewData.getDeviceManagement().m_SCvideoThread.cancel();
                                listViewData.getDeviceManagement().m_SCvideoThread = null;
                            }
                            if (listViewData.getDeviceManagement().m_videoThread_IP != null) {
                                listViewData.getDeviceManagement().m_videoThread_IP.SetRunning(false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listViewData.getDeviceManagement().m_videoThread_IP.cancel();
                                listViewData.getDeviceManagement().m_videoThread_IP = null;
                            }
                            if (listViewData.getDeviceManagement().m_videoThread_IP_Audio != null) {
                                listViewData.getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listViewData.getDeviceManagement().m_videoThread_IP_Audio.cancel();
                                listViewData.getDeviceManagement().m_videoThread_IP_Audio = null;

                            }
                            if (listViewData.getDeviceManagement().m_videoTimer_Audio != null) {
                                listViewData.getDeviceManagement().m_videoTimer_Audio.cancel();
                                listViewData.getDeviceManagement().m_videoTimer_Audio = null;
                            }
                            if (listViewData.getDeviceManagement().m_videoTimer != null) {
                                if (listViewData.getDeviceManagement().m_videoThread == null) {
                                    listViewData.getDeviceManagement().m_videoTimer.cancel();
                                    listViewData.getDeviceManagement().m_videoTimer = null;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (search_Group_ALL_listviewData != null && search_Group_ALL_listviewData.size() > 0) {
                for (int count = 0; count < search_Group_ALL_listviewData.size(); count++) {
                    ListViewData listViewData = search_Group_ALL_listviewData.get(count);
                    if ( listViewData.getDeviceManagement() != null ){
                        if (listViewData.getDeviceManagement().m_videoThread != null) {
                            listViewData.getDeviceManagement().m_videoThread.SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            listViewData.getDeviceManagement().m_videoThread.cancel();
                            listViewData.getDeviceManagement().m_videoThread = null;
                        }
                        if (listViewData.getDeviceManagement().m_SCvideoThread != null) {
                            listViewData.getDeviceManagement().m_SCvideoThread.SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            listViewData.getDeviceManagement().m_SCvideoThread.cancel();
                            listViewData.getDeviceManagement().m_SCvideoThread = null;
                        }
                        if (listViewData.getDeviceManagement().m_videoThread_IP != null) {
                            listViewData.getDeviceManagement().m_videoThread_IP.SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            listViewData.getDeviceManagement().m_videoThread_IP.cancel();
                            listViewData.getDeviceManagement().m_videoThread_IP = null;

                        }
                        if (listViewData.getDeviceManagement().m_videoThread_IP_Audio != null) {
                            listViewData.getDeviceManagement().m_videoThread_IP_Audio.SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            listViewData.getDeviceManagement().m_videoThread_IP_Audio.cancel();
                            listViewData.getDeviceManagement().m_videoThread_IP_Audio = null;
                        }
                        if (listViewData.getDeviceManagement().m_videoTimer_Audio != null) {
                            listViewData.getDeviceManagement().m_videoTimer_Audio.cancel();
                            listViewData.getDeviceManagement().m_videoTimer_Audio = null;
                        }
                        if (listViewData.getDeviceManagement().m_videoTimer != null) {
                            if (listViewData.getDeviceManagement().m_videoThread == null) {
                                listViewData.getDeviceManagement().m_videoTimer.cancel();
                                listViewData.getDeviceManagement().m_videoTimer = null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every player entry as not playing, not voice and not audio, stops it and closes simple
     * players in simple layout, first in the group list and then in the device list chosen by
     * searchKey.
     */
    void stopAllVideo() {
        if ( searchKey.equals("") ){
            if (Group_ALL_listviewData != null && Group_ALL_listviewData.size() > 0){
                for ( int count = 0 ; count < Group_ALL_listviewData.size() ; count++ ){
                    ListViewData data = Group_ALL_listviewData.get(count);
                    if ( data.getGroup_List_data().equals("") ){
                        if ( data.getDeviceManagement() != null && data.getDeviceListView() != null ){
                            data.getDeviceManagement().setIsPlayVideo("N");
                            data.getDeviceManagement().setIsOpenVoice("N");
                            data.getDeviceManagement().setIsOpenAudio("N");
                            data.getDeviceListView().stopVideo(true);
                            if (isSimpleType) {
                                data.getDeviceListView().close_simplePlayer();
                            }
                        }
                    }
                }
            }
        } else {
            if (search_Group_ALL_listviewData != null && search_Group_ALL_listviewData.size() > 0){
                for ( int count = 0 ; count < search_Group_ALL_listviewData.size() ; count++ ){
                    ListViewData data = search_Group_ALL_listviewData.get(count);
                    if ( data.getDeviceManagement() != null && data.getDeviceListView() != null ){
                        data.getDeviceManagement().setIsPlayVideo("N");
                        data.getDeviceManagement().setIsOpenVoice("N");
                        data.getDeviceManagement().setIsOpenAudio("N");
                        data.getDeviceListView().stopVideo(true);
                        if (isSimpleType) {
                            data.getDeviceListView().close_simplePlayer();
                        }
                    }
                }
            }
        }

        if ( searchKey.equals("") ){
            for (int count = 0 ; count < ALL_listviewData.size() ; count++) {

                    if ( ALL_listviewData.get(count).getDeviceManagement() != null && ALL_listviewData.get(count).getDeviceListView() != null ){
                        ALL_listviewData.get(count).getDeviceManagement().setIsPlayVideo("N");
                        ALL_listviewData.get(count).getDeviceManagement().setIsOpenVoice("N");
                        ALL_listviewData.get(count).getDeviceManagement().setIsOpenAudio("N");
                        ALL_listviewData.get(count).getDeviceListView().stopVideo(true);
                        if (isSimpleType) {
                            ALL_listviewData.get(count).getDeviceListView().close_simplePlayer();
                        }
                    }

            }
        } else {
            for (int count = 0 ; count < search_listviewData.size() ; count++) {
                if (search_listviewData.get(count).getDeviceManagement() != null && search_listviewData.get(count).getDeviceListView() != null ) {
                    search_listviewData.get(count).getDeviceManagement().setIsPlayVideo("N");
                    search_listviewData.get(count).getDeviceManagement().setIsOpenVoice("N");
                    search_listviewData.get(count).getDeviceManagement().setIsOpenAudio("N");
                    search_listviewData.get(count).getDeviceListView().stopVideo(true);
                    if (isSimpleType) {
                        search_listviewData.get(count).getDeviceListView().close_simplePlayer();
                    }

                }
            }
        }
        // Outside Wi-Fi mode the voice icon returns to off.
        if ( ! bool_WIFI_CONNECT_Flag ){
            ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
            tv_voice_status_Full.setVisibility(View.GONE);
        }
    }

    /**
     * Delay before an empty search field closes itself.
     */
    private final static long DELAY_TIME = 5000L;
    private final static int SEARCH_KEY_ON = 1;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case SEARCH_KEY_ON: {
                    isSetShowSearch(false);
                    break;
                }
                default:break;
            }
        }
    };

    /**
     * Restarts the auto-hide delay; only the latest call fires.
     */
    private void searchOnKeyTimer(){

        mHandler.removeCallbacks(searchRunnable);
        mHandler.postDelayed(searchRunnable, DELAY_TIME);
    }
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            // The field closes only if no search text has been typed.
            if ( searchKey.equals("") ){
                mHandler.sendEmptyMessage(SEARCH_KEY_ON);
            }
        }
    };

    /**
     * orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT;
     * landscape hides the status bar for the full-screen player.
     */
    private void setConfigurationChanged(){
        if(getResources().getConfiguration().orientation == 2){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort=false;
        }else if(getResources().getConfiguration().orientation == 1){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort=true;
        }

        Log.d("Log_Tabbed","isPort ="+isPort);
    }

    /**
     * Sets the static name through the instance and updates the title.
     */
    public void setUserName(String user_name_g) {
        this.user_name = user_name_g;
        tv_name.setText(getResources().getString(R.string.UserNameTitle)+this.user_name);
    }
    public void setUserPassword(String user_password_g){this.user_password = user_password_g;}
    /**
     * Sets the full-screen status line on the UI thread; a generic online text is shown for
     * non-type-8 devices and when the line is hidden.
     */
    public void showFull_GMS_Device_Status() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //非GMS裝置或狀態列未顯示時:顯示一般線上狀態
                    if (ListViewDataFull == null ||
                            (Integer.valueOf(ListViewDataFull.getDeviceManagement().getType()).intValue() != 8) ||
                            tv_online_status_Full.getVisibility() != View.VISIBLE) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.video_online_size);
                        drawable.setBounds(0,4,20,24);
                        tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                        tv_online_status_Full.setText(R.string.home_player_online_status);
                        return;
                    }
                    // For type 8: status "1" is online and then a GPRMC sentence decides the speed
                    // text; any other status is offline.
                    String gps_onLine_Status = ListViewDataFull.getDeviceManagement().getGMS_device_onLine_Status();
                    String gps = ListViewDataFull.getDeviceManagement().getGPS();
                    if(gps_onLine_Status.equals("1")) {                 //ONLINE
                        if (gps != null && !gps.equals("") && gps.indexOf("GPRMC") >=0) {
                            String[] gps_Data = gps.split(",");
                            // Split on commas, an NMEA GPRMC sentence gives 13 fields; field 2 "A"
                            // means a valid fix and field 7 is the speed in knots. With 13 fields
                            // and another status the text is left as it was.
                            if((gps_Data.length == 13) && gps_Data[2].equalsIgnoreCase("A")) {
                                String hhmmss = gps_Data[1].substring(0, 6);
                                String ddmmyy = gps_Data[9];
                                String Knot_v = gps_Data[7];

                                int KPH = -999;
                                // Knots times 1.85 rounded to km/h: "54.0" gives 100 (overspeed),
                                // "2.5" gives 5 (driving), "2" gives 4 (idle). A value that does
                                // not parse stays -999 and shows idle.
                                try { KPH = Math.round(Float.valueOf(Knot_v) * 1.85f);}catch(Exception e) { }
                                if (KPH >= 100) { //超速 100以上
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_overspeed);
                                    drawable.setBounds(0,4,20,24);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_overspeed);
                                }else if (KPH < 100 && KPH >= 5) { //行駛中(非超速)
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_online);
                                    drawable.setBounds(0,4,20,24);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_driving);
                                }else {
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_idle);
                                    drawable.setBounds(0,4,20,24);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_idle);
                                }
                            }
                        }else {     //怠速
                            // Online without a usable GPRMC sentence is shown as idle.
                            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_idle);
                            drawable.setBounds(0,4,20,24);
                            tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                            tv_online_status_Full.setText(R.string.gms_idle);
                        }
                    }else {     //OFFLINE
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_offline);
                        drawable.setBounds(0,4,20,24);
                        tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                        tv_online_status_Full.setText(R.string.gms_offline);
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    Log.i("TAG", "showGMS_Device_Status Error:"+e.getMessage());
                }
            }
        });
    }

    private void openDB(){
        addDevideDB = new ADD_DEVICE_DBService(getContext());
    }
    private void closeDB(){
        if(addDevideDB != null){
            addDevideDB.close();
        }
    }
    /**
     * Reads every row of add_devices_data into maps keyed like server devices, with the row id as
     * SERIAL_NO, then tries to upload them and returns only the rows that were not uploaded.
     */
    public ArrayList<HashMap<String, Object>> getAllDeviceData(){
        ArrayList<HashMap<String, Object>> DeviceData = new ArrayList<HashMap<String, Object>>();
        Cursor cursor_state = null;
        try {
            openDB();                       //先開DB
            cursor_state = addDevideDB.executeQuery("select * from add_devices_data", null);
            // An empty table leaves the cursor after the last row, so the loop does not run.
            cursor_state.moveToFirst();
            while(!cursor_state.isAfterLast()) {
                HashMap<String, Object> mapData = new HashMap<String, Object>();
                mapData.put("SERIAL_NO", cursor_state.getString(cursor_state.getColumnIndex("id")));   //資料庫ID
                mapData.put("email", cursor_state.getString(cursor_state.getColumnIndex("email")));
                mapData.put("pwd", cursor_state.getString(cursor_state.getColumnIndex("pwd")));
                mapData.put("app_type", cursor_state.getString(cursor_state.getColumnIndex("app_type")));
                mapData.put("NAME", cursor_state.getString(cursor_state.getColumnIndex("name")));
                mapData.put("TYPE", cursor_state.getString(cursor_state.getColumnIndex("type")));
                mapData.put("ADDRESS",cursor_state.getString(cursor_state.getColumnIndex("address")));
                mapData.put("SPORT", cursor_state.getString(cursor_state.getColumnIndex("sport")));
                mapData.put("IS_P2P", cursor_state.getString(cursor_state.getColumnIndex("is_p2p")));
                mapData.put("P2P_UID", cursor_state.getString(cursor_state.getColumnIndex("uid")));
                mapData.put("D_ACC", cursor_state.getString(cursor_state.getColumnIndex("d_acc")));
                mapData.put("D_PWD", cursor_state.getString(cursor_state.getColumnIndex("d_pwd")));
                mapData.put("TOT_CH", cursor_state.getString(cursor_state.getColumnIndex("tot_ch")));
                mapData.put("IS_AUDIO", cursor_state.getString(cursor_state.getColumnIndex("is_audio")));
                mapData.put("IS_MAIN", cursor_state.getString(cursor_state.getColumnIndex("is_main")));
                mapData.put("MAC", cursor_state.getString(cursor_state.getColumnIndex("mac")));
                mapData.put("IS_CONN_WIFI", cursor_state.getString(cursor_state.getColumnIndex("is_conn_wifi")));
                mapData.put("WIFI_NAME", cursor_state.getString(cursor_state.getColumnIndex("wifi_name")));
                mapData.put("WIFI_PASSWORD", cursor_state.getString(cursor_state.getColumnIndex("wifi_pwd")));
                DeviceData.add(mapData);
                cursor_state.moveToNext();
            }
        }catch (Exception e){
        }
        if (cursor_state != null) {
            cursor_state.close();
        }
        // The database is closed before addDevice, which opens its own connection for each delete.
        closeDB();                    //關閉DB
        if(DeviceData.size() > 0)
            DeviceData =  addDevice(DeviceData);
        return DeviceData;
    }

    /**
     * Deletes one row by id; false means the delete threw.
     */
    public boolean deleteDB_ID(String s_id){
        boolean wfbl_Result = true;
        openDB();
        try {
            Object[] args = {s_id};
            addDevideDB.executeUpdate("delete from add_devices_data where id = ? ", args);
        } catch (Exception e) {
            wfbl_Result = false;
        }
        closeDB();
        return wfbl_Result;
    }

    /**
     * Uploads each local row under its stored email and password; a "000" result deletes the row
     * and drops it from the list.
     */
    ArrayList<HashMap<String, Object>> addDevice(ArrayList<HashMap<String, Object>> DeviceData){
        if(null != DeviceData && DeviceData.size() > 0){
            // Walks backwards so remove(i) does not shift rows still to be visited. Example: [a,
            // b, c] with a and c uploaded removes index 2, then index 0, leaving [b].
            for(int  i = (DeviceData.size()-1) ;  i >= 0 ; i-- ){
                HashMap<String, Object> mapDevice = DeviceData.get(i);
                if(null == mapDevice || mapDevice.size() <= 0){
                    continue;
                }
                try{
                    //新增
                    String s_result = AccountManagementUtil.InsertDevice
                            (
                                    String.valueOf(mapDevice.get("email")),
                                    String.valueOf(mapDevice.get("pwd")),
                                    String.valueOf(mapDevice.get("NAME")),
                                    String.valueOf(mapDevice.get("TYPE")),
                                    String.valueOf(mapDevice.get("ADDRESS")),
                                    String.valueOf(mapDevice.get("SPORT")),
                                    String.valueOf(mapDevice.get("IS_P2P")),
                                    String.valueOf(mapDevice.get("P2P_UID")),
                                    String.valueOf(mapDevice.get("D_ACC")),
                                    String.valueOf(mapDevice.get("D_PWD")),
                                    String.valueOf(mapDevice.get("TOT_CH")),
                                    String.valueOf(mapDevice.get("IS_AUDIO")),
                                    String.valueOf(mapDevice.get("IS_MAIN")),
                                    String.valueOf(mapDevice.get("MAC")),
                                    String.valueOf(mapDevice.get("IS_CONN_WIFI")),
                                    String.valueOf(mapDevice.get("WIFI_NAME")),
                                    String.valueOf(mapDevice.get("WIFI_PASSWORD")),
                                    "N"
                            );
                    if(null !=  s_result && s_result.equals("000")){
                        deleteDB_ID(String.valueOf(mapDevice.get("SERIAL_NO")));
                        DeviceData.remove(i);
                    }

                }catch (Exception e){
                }


            }
        }
        return  DeviceData;
    }

    /**
     * Shows or hides the search field together with the keyboard.
     */
    private void isSetShowSearch(boolean isSetShow) {
        isShowSearch = isSetShow;
        if (isShowSearch) {     //開啟
            et_search.setVisibility(View.VISIBLE);
            et_search.requestFocus();
            // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
            if(!Tool_UI.isSHowKeyboard(getActivity(),mView))
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et_search, 1);
        } else {  //關閉
            et_search.setVisibility(View.GONE);
            et_search.clearFocus();
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }catch (Exception e){
                Log.d("Log_Tabbed","isSetShowSearch 關閉鍵盤失敗");
            }

        }
    }
    /**
     * Lets a row ask the list's parents not to take over its touches.
     */
    public void setIsInterceptTouchEvent(boolean isEnable){
        lvDeviceList.requestDisallowInterceptTouchEvent(isEnable);
    }
    public void setIsOpenAudio(boolean isOpen) {
        this.isOpenAudio = isOpen;
    }
    /**
     * Only request code 3 is handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    permissionToRecordAccepted = true;
                break;
        }
    }
    /**
     * Wi-Fi mode lists one device: type "9", name "Device", the Wi-Fi credentials from Util,
     * str_WIFI_IP on port 80, empty serial, simple connect. It runs on the calling thread and then
     * sends message 6.
     */
    private void getWiFiList(){
        this.ALL_listviewData.clear();
        this.ALL_DName.clear();
        try {
            DeviceManagement deviceManagement = new DeviceManagement(String.valueOf(9), "Device", Util.WiFi_ACC, Util.WiFi_PWD, Util.WiFi_TOTAL_CH, "", "N", "N");
            deviceManagement.setStatus("Y", "Y");
            deviceManagement.setIPDevice(str_WIFI_IP, String.valueOf(80));
            deviceManagement.setIsPlayVideo("Y");
            deviceManagement.setIsSimple_Connect(true);
            ListViewData listViewData = new ListViewData(deviceManagement, mapViewBundle);
            this.ALL_listviewData.add(listViewData);
            this.ALL_DName.add(listViewData.getDeviceManagement().getName());
        }catch(Exception e){
        }
        Message message = new Message();
        message.what = 6;
        message.obj = "000";
        Handler_server.sendMessage(message);
    }
    /**
     * Rebuilds the group list: position 0 or more gives every header with that group's devices
     * after its header, -1 gives headers only. Returns at once outside group mode or without
     * groups.
     */
    private void ProcessGroup_List(int position) {
        if(!isGroupListMode)    return;
        if(Util.global_spf_group_data == null || Util.global_spf_group_data.size() <= 0)    return;
        this.stopVideoThread();
        // Releases the old group rows before the list is cleared.
        Group_ALL_listviewData();
        group_list_display_Flag = new boolean[Util.global_spf_group_data.size()];
        ibtnGlobalGroupListPlay = new ImageButton[Util.global_spf_group_data.size()];
        for (int i = 0; i < group_list_display_Flag.length; i++) group_list_display_Flag[i] = false;
        // Example: groups "1@!@2" and "3", position 0, device 2 online and 1 offline give header
        // 0, device 2, device 1, header 1.
        if(position >= 0) {         //要塞入所有群組資料(A B C D......)
            group_list_display_Flag[position] = true;
            for (int i = 0; i < Util.global_spf_group_data.size(); i++) {
                HashMap<String, String> map = Util.global_spf_group_data.get(i);
                String s_group_name = map.get("NAME");
                String s_group_list_data = map.get("DATA");
                String[] group_DeviceList_Array = s_group_list_data.split("@!@");
                // Headers have no DeviceManagement; non-empty group data and POS equal to the
                // group index mark them.
                ListViewData listViewData = new ListViewData(null, mapViewBundle);
                listViewData.setGroup_Name(s_group_name);   //群組名稱
                listViewData.setGroup_List_data(s_group_list_data);     //將群組裝置完全大資料塞入
                listViewData.setPOS(i);        //群組ID = POS
                Group_ALL_listviewData.add(listViewData);
                if (i == position) {               //符合相同群組POS
                    ArrayList<ListViewData> list_ONLine_Device = new ArrayList<>();
                    ArrayList<ListViewData> list_OFFLine_Device = new ArrayList<>();
                    for (int j = 0; j < group_DeviceList_Array.length; j++) {
                        String s_DeviceList_Serial_NO = group_DeviceList_Array[j];
                        //所有裝置資料做比對，有相符再將裝置資料塞入
                        for (int k = 0; k < ALL_listviewData.size(); k++) {
                            if (s_DeviceList_Serial_NO.equals(ALL_listviewData.get(k).getDeviceManagement().getSerial_NO())) {
                                DeviceManagement deviceManagement_g = ALL_listviewData.get(k).getDeviceManagement();
                                String s_type = deviceManagement_g.getType();
                                String s_name = deviceManagement_g.getName();
                                String s_acc = deviceManagement_g.getAcc();
                                String s_pwd = deviceManagement_g.getPwd();
                                String s_ch = deviceManagement_g.getCh();
                                String s_serial_NO = deviceManagement_g.getSerial_NO();
                                String s_is_p2p = deviceManagement_g.getIs_P2P();
                                String s_is_main = deviceManagement_g.getIS_Maim();
                                String s_is_audio = deviceManagement_g.getIsAudio();
                                String s_ip = deviceManagement_g.getIp();
                                String s_port = deviceManagement_g.getPort();
                                String s_h_port = deviceManagement_g.getHPort();
                                String s_uid = deviceManagement_g.getUid();
                                String s_mac = deviceManagement_g.getMac();
                                String s_wifi_is_conn = deviceManagement_g.getWifi_is_conn();
                                String s_wifi_name = deviceManagement_g.getWifi_name();
                                String s_wifi_pwd = deviceManagement_g.getWifi_pwd();
                                String s_PlayCH = deviceManagement_g.getPlayCH();
                                String s_DeviceId = deviceManagement_g.getDeviceid();
                                String s_CarId = deviceManagement_g.getVehicleid();

                                String s_GMS_TOT_CH = deviceManagement_g.getTot_ch();
                                String s_GMS_device_online_status = deviceManagement_g.getGMS_device_onLine_Status();
                                //存取權限
                                String s_key = deviceManagement_g.getPermission();
                                //是否推播
                                String s_is_push = deviceManagement_g.getIsPush();
                                // Members are copies with their own DeviceManagement, so group
                                // playback state is kept apart from the device list.
                                DeviceManagement deviceManagement = new DeviceManagement(s_type, s_name, s_acc, s_pwd, s_ch, s_serial_NO, s_is_p2p, s_is_push);
                                deviceManagement.setP2PDevice(s_uid, s_mac);
                                deviceManagement.setStatus(s_is_main, s_is_audio);
                                deviceManagement.setIp(s_ip);
                                deviceManagement.setPort(s_port);
                                deviceManagement.setHPort(s_h_port);
                                deviceManagement.setDeviceid("");
                                deviceManagement.setVehicleid(s_name);
                                deviceManagement.setDeviceid(s_DeviceId);
                                deviceManagement.setVehicleid(s_CarId);
                                deviceManagement.setTot_ch(s_GMS_TOT_CH);
                                //把Device真實的WiFi名稱與密碼存放DeviceManagement
                                deviceManagement.setWiFiDate(s_wifi_is_conn, s_wifi_name, s_wifi_pwd);
                                deviceManagement.setPlayCH(s_PlayCH);
                                //裝置在線上離線狀態要取出來
                                deviceManagement.setGMS_device_onLine_Status(s_GMS_device_online_status);
                                deviceManagement.setPermission(s_key);
                                ListViewData listViewData_d = new ListViewData(deviceManagement, mapViewBundle);

                                // No row view yet; MyGroupViewAdapter.getView creates it.
                                listViewData_d.setDeviceListView(null);
                                listViewData_d.setPOS(i);
                                if (s_GMS_device_online_status.equals("1")) {       //  ONLINE
                                    list_ONLine_Device.add(listViewData_d);
                                } else {                                            //  OFFLINE
                                    list_OFFLine_Device.add(listViewData_d);
                                }
                                break;
                            }
                        }
                    }
                    if (list_ONLine_Device.size() > 0) {        //ONLINE加入
                        for (int j = 0; j < list_ONLine_Device.size(); j++) {
                            Group_ALL_listviewData.add(list_ONLine_Device.get(j));
                        }
                    }
                    if (list_OFFLine_Device.size() > 0) {        //OFFLINE加入
                        for (int j = 0; j < list_OFFLine_Device.size(); j++) {
                            Group_ALL_listviewData.add(list_OFFLine_Device.get(j));
                        }
                    }
                }
            }
        }else{
            //只加入群組標題資料
            for (int i = 0; i < Util.global_spf_group_data.size(); i++) {
                HashMap<String, String> map = Util.global_spf_group_data.get(i);
                String s_group_name = map.get("NAME");
                String s_group_list_data = map.get("DATA");
                s_group_list_data.split("@!@");
                ListViewData listViewData = new ListViewData(null, mapViewBundle);
                listViewData.setGroup_Name(s_group_name);   //群組名稱
                listViewData.setGroup_List_data(s_group_list_data);     //將群組裝置完全大資料塞入
                listViewData.setPOS(i);        //群組ID = POS
                Group_ALL_listviewData.add(listViewData);
            }
        }
        // The adapter reads Group_ALL_listviewData itself, so the empty list passed in is never
        // used for counting.
        my_group_adapter = new MyGroupViewAdapter(getActivity().getApplicationContext(), new ArrayList<>());
        if (my_group_adapter != null) {
            try {
                lvDeviceList.setAdapter(my_group_adapter);
                my_group_adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Search in group mode: every group header is followed by its members whose name or vehicle id
     * contains the key, online first. Unlike ProcessGroup_List every group is expanded.
     */
    private void ProcessSearchGroup_List(String search_key) {

        if (isGroupListMode) {
            if (Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0) {

                stopVideoThread();
                clear_Search_Group_ALL_listviewData();
                for (int i = 0; i < Util.global_spf_group_data.size(); i++) {
                    HashMap<String, String> group_item = Util.global_spf_group_data.get(i);
                    String gname = group_item.get("NAME");
                    String gdata = group_item.get("DATA");
                    String[] serial_no_array = gdata.split("@!@");
                    ListViewData listviewData_01=new ListViewData(null, mapViewBundle);
                    listviewData_01.setGroup_Name(gname);
                    listviewData_01.setGroup_List_data(gdata);
                    listviewData_01.setPOS(i);
                    search_Group_ALL_listviewData.add(listviewData_01);
                    ArrayList<ListViewData> Online_ALL_listviewData=new ArrayList<ListViewData>();
                    ArrayList<ListViewData> Offline_ALL_listviewData=new ArrayList<ListViewData>();
                    for (int j = 0; j < serial_no_array.length; j++) {
                        String serial_no = serial_no_array[j];
                        for (int k = 0; k < ALL_listviewData.size(); k++) {
                            String serial_no2 = ALL_listviewData.get(k).getDeviceManagement().getSerial_NO();
                            ListViewData listviewData = ALL_listviewData.get(k);
                            if (serial_no.equals(serial_no2)) {
                                if (listviewData.getDeviceManagement() != null && ((listviewData.getDeviceManagement().getName()).toLowerCase().indexOf(search_key.toLowerCase()) >= 0||(listviewData.getDeviceManagement().getVehicleid()).toLowerCase().indexOf(search_key.toLowerCase()) >= 0)) {
                                    DeviceManagement DevMan = listviewData.getDeviceManagement();
                                    String TYPE = DevMan.getType();
                                    String NAME = DevMan.getName();
                                    String ACC = DevMan.getAcc();
                                    String PWD = DevMan.getPwd();
                                    String Ch = DevMan.getCh();
                                    String SER_NO = DevMan.getSerial_NO();
                                    String IS_P2P = DevMan.getIs_P2P();
                                    String IS_Maim = DevMan.getIS_Maim();
                                    String IsAudio = DevMan.getIsAudio();
                                    String IP = DevMan.getIp();
                                    String Port = DevMan.getPort();
                                    String HPort = DevMan.getHPort();
                                    String UID = DevMan.getUid();
                                    String Mac = DevMan.getMac();
                                    String wifi_is_conn = DevMan.getWifi_is_conn();
                                    String wifi_name = DevMan.getWifi_name();
                                    String wifi_pwd = DevMan.getWifi_pwd();
                                    String playCH = DevMan.getPlayCH();
                                    String deviceid = DevMan.getDeviceid();
                                    String vehicleid = DevMan.getVehicleid();
                                    String tot_ch = DevMan.getTot_ch();
                                    String gms_device_onLine_Status = DevMan.getGMS_device_onLine_Status();
                                    String Permission = DevMan.getPermission();
                                    String isPush = DevMan.getIsPush();
                                    DeviceManagement DevMan2 = new DeviceManagement(TYPE, NAME, ACC, PWD, Ch, SER_NO, IS_P2P,isPush);
                                    DevMan2.setStatus(IS_Maim, IsAudio);
                                    DevMan2.setIp(IP);
                                    DevMan2.setPort(Port);
                                    DevMan2.setHPort(HPort);
                                    DevMan2.setDeviceid("");// deviceid
                                    DevMan2.setVehicleid(NAME);// vehicleid
                                    DevMan2.setDeviceid(deviceid);// deviceid
                                    DevMan2.setVehicleid(vehicleid);// vehicleid
                                    DevMan2.setTot_ch(tot_ch);
                                    DevMan2.setP2PDevice(UID, Mac);
                                    DevMan2.setWiFiDate(wifi_is_conn, wifi_name, wifi_pwd);
                                    DevMan2.setPlayCH(playCH);
                                    DevMan2.setGMS_device_onLine_Status(gms_device_onLine_Status);
                                    DevMan2.setPermission(Permission);
                                    ListViewData listviewData_02 = new ListViewData(DevMan2, mapViewBundle);
                                    listviewData_02.setDeviceListView(null);
                                    listviewData_02.setPOS(i);
                                    if(gms_device_onLine_Status.equals("1")) {
                                        Online_ALL_listviewData.add(listviewData_02);
                                    }else{
                                        Offline_ALL_listviewData.add(listviewData_02);

                                    }
                                }
                                // The serial loop stops at the first device with that serial,
                                // whether or not it matched the key.
                                break;
                            }
                        }

                    }
                    if(Online_ALL_listviewData.size()>0)
                    {
                        for(int m=0 ; m<Online_ALL_listviewData.size() ; m++)
                        {
                            ListViewData listviewData=Online_ALL_listviewData.get(m);
                            search_Group_ALL_listviewData.add(listviewData);
                        }
                    }
                    if(Offline_ALL_listviewData.size()>0)
                    {
                        for(int m=0 ; m<Offline_ALL_listviewData.size() ; m++)
                        {
                            ListViewData listviewData2=Offline_ALL_listviewData.get(m);
                            search_Group_ALL_listviewData.add(listviewData2);
                        }
                    }

                }

                my_group_adapter = new
                        MyGroupViewAdapter(getActivity().getApplicationContext(),
                        new ArrayList<ListViewData>(
                        ));
                if (my_group_adapter != null) {
                    try {
                        lvDeviceList.setAdapter(my_group_adapter);
                        my_group_adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens group mode with one group expanded; searchKey is cleared without changing the text in
     * the search field.
     */
    public void changeToGroupList(int pos) {
        searchKey = "";
        isGroupListMode = true;
        tv_list_title.setText(getResources().getString(R.string.group_device));
        ProcessGroup_List(pos);
    }

    /**
     * Releases the row views of the filtered group list (audio closed, video stopped, view
     * dropped) and then empties it.
     */
    private void clear_Search_Group_ALL_listviewData() {
        if (search_Group_ALL_listviewData != null && search_Group_ALL_listviewData.size() > 0) {
            for (int i = 0; i < search_Group_ALL_listviewData.size(); i++) {
                ListViewData listviewData = search_Group_ALL_listviewData.get(i);
                if (listviewData.getDeviceListView() != null) {
                    try {
                        listviewData.getDeviceListView().closeAudio();
                    } catch (Exception e) {
                    }
                    try {
                        listviewData.getDeviceListView().stopVideo(true);
                    } catch (Exception e) {
                    }
                    listviewData.setDeviceListView(null);
                }
            }
            System.gc();
        }
        if (search_Group_ALL_listviewData == null) {
            search_Group_ALL_listviewData = new ArrayList<ListViewData>();
        }else{
            search_Group_ALL_listviewData.clear();
        }
    }
    /**
     * Releases the row views of Group_ALL_listviewData the same way and then empties it.
     */
    private void Group_ALL_listviewData() {
        if (Group_ALL_listviewData != null && Group_ALL_listviewData.size() > 0) {
            for (int i = 0; i < Group_ALL_listviewData.size(); i++) {
                ListViewData listviewData = Group_ALL_listviewData.get(i);
                if (listviewData.getDeviceListView() != null) {
                    try {
                        listviewData.getDeviceListView().closeAudio();
                    } catch (Exception e) {
                    }
                    try {
                        listviewData.getDeviceListView().stopVideo(true);
                    } catch (Exception e) {
                    }
                    listviewData.setDeviceListView(null);
                }
            }
            System.gc();
        }
        if (Group_ALL_listviewData == null) {
            Group_ALL_listviewData = new ArrayList<ListViewData>();
        }else{
            Group_ALL_listviewData.clear();
        }
    }
    /**
     * Uploads local groups once per logged-in account and then sets the flag to "Y", whatever the
     * upload results.
     */
    private void Group_List_Upload_to_Server() {

        try {
            String up_load_flag = Util.getSPF_Group_Upload_Flag(GROUP_SPF, user_account);
            Log.i("TAG", "Group_List_Upload_to_Server getSPF_Group_Upload_Flag:" + up_load_flag);
            if (up_load_flag.equals("") && bGuest_Login == false && !user_account.equals("")) {
                ArrayList<HashMap<String, String>> group_items = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                if (group_items != null && group_items.size() > 0) {

                    for (int i = 0; i < group_items.size(); i++) {
                        HashMap<String, String> group_item = group_items.get(i);
                        String gname = group_item.get("NAME");
                        String gdata = group_item.get("DATA");
                        String mappid_flag = group_item.get("MAPPID");
                        // Groups with a MAPPID were made automatically from a GMS server and are
                        // not uploaded.
                        if (!gdata.equals("") && mappid_flag.equals("")) {
                            String[] serial_no_array = gdata.split("@!@");
                            if (serial_no_array != null && serial_no_array.length > 0) {
                                ArrayList<HashMap<String, String>> useDataAry = new ArrayList<HashMap<String, String>>();
                                for (int j = 0; j < serial_no_array.length; j++) {
                                    String serial_no = serial_no_array[j];
                                    String[] temp_Prefix = serial_no.split("_");

                                    HashMap<String, String> serial_items = new HashMap<String, String>();
                                    serial_items.put("SERIAL_NO", "");
                                    serial_items.put("GMS_SERIAL_NO", "");
                                    // "42_D7" is sent as SERIAL_NO "D7" and GMS_SERIAL_NO "42"; a
                                    // serial without "_" keeps GMS_SERIAL_NO empty.
                                    if (temp_Prefix.length == 2) {
                                        serial_items.put("SERIAL_NO", temp_Prefix[1]);
                                        serial_items.put("GMS_SERIAL_NO", temp_Prefix[0]);
                                    } else {
                                        serial_items.put("SERIAL_NO", serial_no);
                                    }
                                    useDataAry.add(serial_items);

                                }

                                if (useDataAry.size() > 0) {
                                    JSONArray jsonUseDataAry = new JSONArray(useDataAry);
                                    AccountManagementUtil.insertGroupLst(user_account, user_password, gname, jsonUseDataAry.toString());
                                }
                            }

                        }
                    }
                }

                String Group_Upload_sqf_Flag = Util.getSPF_GROUP_LIST_Upload_Flag(user_account);
                SharedPreferences.Editor spfeditor = GROUP_SPF.edit();
                spfeditor.putString(Group_Upload_sqf_Flag, "Y");
                spfeditor.commit();
            }
        } catch (Exception e) {
            Log.d("Log_Tabbed", e.getMessage());
        }


    }

    /**
     * Replaces Util.global_spf_group_data with the server's groups, adds one automatic group per
     * GMS server, and saves the result when the server answered.
     */
    private void getGroup_List_from_Server() {
        try {

            String[] groupLst = AccountManagementUtil.getGroupLst(user_account, user_password);
            boolean isExistGroup = false;
            if (groupLst[0].equals("Y")) {
                if (groupLst[1].equals("000")) {
                    String groupLstData = groupLst[2];
                    // Cleared only after a successful answer, so a failed call keeps the previous
                    // groups.
                    Util.global_spf_group_data.clear();

                    if (!groupLstData.equals("")) {
                        try {

                            JSONObject jo = new JSONObject(groupLstData);// 陣列
                            JSONArray dary = jo.getJSONArray("LIST");
                            if (dary != null) {
                                for (int j = 0; j < dary.length(); j++) {
                                    JSONObject JData = new JSONObject(dary.getString(j));
                                    if (JData != JSONObject.NULL) {
                                        String GROUP_NAME = JData.getString("GROUP_NAME");
                                        String SERIAL_NO = JData.getString("SERIAL_NO");
                                        String DATA = "";
                                        JSONArray JSONDATA = JData.getJSONArray("DATA");
                                        if (JSONDATA != null) {
                                            for (int n = 0; n < JSONDATA.length(); n++) {
                                                JSONObject SData = new JSONObject(JSONDATA.getString(n));
                                                String SERIAL_NO2 = SData.getString("SERIAL_NO");
                                                String GMS_SERIAL_NO = SData.getString("GMS_SERIAL_NO");
                                                // Members of a GMS server are rebuilt as
                                                // "gmsSerial_serial", matching the composite serials
                                                // in the device list.
                                                if (!GMS_SERIAL_NO.equals("")) {
                                                    SERIAL_NO2 = GMS_SERIAL_NO + "_" + SERIAL_NO2;
                                                }
                                                if (DATA.equals("")) {
                                                    DATA = SERIAL_NO2;
                                                } else {
                                                    DATA = DATA + "@!@" + SERIAL_NO2;
                                                }
                                            }
                                        }


                                        HashMap<String, String> group_item = new HashMap<String, String>();
                                        group_item.put("ID", SERIAL_NO);
                                        group_item.put("NAME", GROUP_NAME);
                                        group_item.put("DATA", DATA);
                                        group_item.put("MAPPID", "");
                                        Util.global_spf_group_data.add(group_item);

                                    }
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    isExistGroup = true;

                }
            }

            // 重新整理群組
            if (Util.aryGroupDeviceListAll != null && Util.aryGroupDeviceListAll.size() > 0) {

                // Only composite IDs, those with exactly one "_", belong to GMS servers.
                ArrayList<String> useDataIDAry = new ArrayList<String>();
                for (int i = 0; i < Util.aryGroupDeviceListAll.size(); i++) {
                    HashMap<String, String> item = Util.aryGroupDeviceListAll.get(i);
                    String id = item.get("ID");
                    String name = item.get("NAME");
                    String[] guid_Eff = id.split("_");
                    if (guid_Eff.length == 2) {
                        useDataIDAry.add(id);
                    }
                }

                if (useDataIDAry.size() > 0) {
                    // String sort brings IDs of the same server together. Example: "7_C", "42_A",
                    // "42_B" sort to "42_A", "42_B", "7_C" and give groups "42_A@!@42_B" and
                    // "7_C".
                    Collections.sort(useDataIDAry);
                    String TempString = "";
                    String TempGUID = "";
                    String GroupName = "";
                    for (int j = 0; j < useDataIDAry.size(); j++) {
                        String singleID = useDataIDAry.get(j);
                        String[] temp_Prefix = singleID.split("_");
                        // A new prefix closes the group being built and starts the next.
                        if (TempGUID.equals(temp_Prefix[0]) == false) {

                            if (TempGUID.equals("") == false) {
                                HashMap<String, String> group_item = new HashMap<String, String>();
                                group_item.put("ID", String.valueOf((new Date()).getTime()));
                                group_item.put("NAME", new String(GroupName));
                                group_item.put("DATA", new String(TempString));
                                group_item.put("MAPPID", TempGUID);
                                Util.global_spf_group_data.add(group_item);
                                TempString = "";
                                GroupName = "";
                            }
                            TempGUID = temp_Prefix[0];
                            for (int k = 0; k < Util.aryGroupDeviceListAll.size(); k++) {
                                HashMap<String, String> item = Util.aryGroupDeviceListAll.get(k);
                                String idStr = item.get("ID");
                                int npos = idStr.indexOf(temp_Prefix[0]);
                                if (npos >= 0) {
                                    String nameStr = item.get("NAME");
                                    // The group name is the text before the first "-" of the entry
                                    // name, e.g. "Fleet-Truck1" gives "Fleet".
                                    String[] nsname = nameStr.split("-");
                                    GroupName = nsname[0];
                                    break;
                                }

                            }
                        }


                        if (TempString.equals("")) {
                            TempString = useDataIDAry.get(j);
                        } else {
                            TempString = TempString + "@!@" + useDataIDAry.get(j);
                        }

                    }

                    if (TempString.equals("") == false) {
                        HashMap<String, String> group_item = new HashMap<String, String>();
                        group_item.put("ID", String.valueOf((new Date()).getTime()));
                        group_item.put("NAME", GroupName);
                        group_item.put("DATA", TempString);
                        group_item.put("MAPPID", TempGUID);
                        Util.global_spf_group_data.add(group_item);
                    }
                }

            }

            Log.i("TAG", "getGroup_List_from_Server 1001:" + user_account);
            Log.i("TAG", "getGroup_List_from_Server 1002:" + Util.global_spf_group_data.size());

            // Without a successful server answer nothing is written, and the GMS groups added here
            // stay in memory only.
            if (isExistGroup) {
                JSONArray jsonUseDataAry = new JSONArray(Util.global_spf_group_data);
                SharedPreferences.Editor spfeditor = GROUP_SPF.edit();
                String spf_group_key = Util.getSPF_GROUP_LIST(user_account);
                spfeditor.putString(spf_group_key, jsonUseDataAry.toString());
                spfeditor.commit();
            }


        } catch (Exception e) {
            Log.d("Log_Tabbed", e.getMessage());
        }
    }

    public void initUI() {

    }

    /**
     * Adapter for the group list; it reads Group_ALL_listviewData or search_Group_ALL_listviewData
     * according to searchKey instead of mlist.
     */
    public class MyGroupViewAdapter extends BaseAdapter {

        private LayoutInflater myInflater;
        private ArrayList<ListViewData> mlist;

        public MyGroupViewAdapter(Context ctx, ArrayList<ListViewData> xlist) {
            myInflater = LayoutInflater.from(ctx);
            mlist = xlist;
        }

        @Override
        public int getCount() {
            if(searchKey.equals(""))
            {
                if(Group_ALL_listviewData != null) {
                    return Group_ALL_listviewData.size();
                }else
                {
                    return 0;
                }
            }else {
                if (search_Group_ALL_listviewData != null) {
                    return search_Group_ALL_listviewData.size();
                } else {
                    return 0;
                }

            }
        }

        @Override
        public Object getItem(int arg0) {
            return (Object) mlist.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup group) {
            // Each call rebuilds its row: headers from home_group_list, members as new
            // DeviceListView objects.
            ArrayList<ListViewData> Temp_GroupAry = Group_ALL_listviewData;
            try {

                if(searchKey.equals(""))
                {
                    Temp_GroupAry = Group_ALL_listviewData;

                }else {
                    Temp_GroupAry = search_Group_ALL_listviewData;
                    Log.i("TAG", "getView() 000 search_Group_ALL_listviewData:");
                }
                if (Temp_GroupAry != null && Temp_GroupAry.size() > 0) {
                    ListViewData listviewData = Temp_GroupAry.get(pos);
                    // Non-empty group data marks a header.
                    if (!listviewData.getGroup_List_data().equals("")) {
                        final int group_pos = listviewData.getPOS();
                        convertView = this.myInflater.inflate(R.layout.home_group_list, null);

                        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
                        TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
                        ImageButton ibtnPlay = (ImageButton) convertView.findViewById(R.id.ibtnPlay);

                        String[] aryDevs = listviewData.getGroup_List_data().split("@!@");
                        String groupName = listviewData.getGroup_Name();
                        // Count of "@!@" items, e.g. "a@!@b" shows "(2)".
                        int i = aryDevs.length;
                        tvName.setText(groupName);
                        tvCount.setText("(" + i + ")");
                        // Stored by group position so the click listener can reset every header's
                        // icon.
                        ibtnGlobalGroupListPlay[group_pos] = ibtnPlay;
                        Log.i("TAG", "getView() 001:" + listviewData.getPOS());
                        if(searchKey.equals("")) {
                            ibtnPlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("TAG01", "MyGroupViewAdapter btnPlay onClick:" + pos + "," + group_pos);
                                    // Tapping the expanded group collapses all groups; tapping
                                    // another group expands only that one.
                                    if (group_list_display_Flag[group_pos] == true) {

                                        // 已經在播放中
                                        for (int i = 0; i < ibtnGlobalGroupListPlay.length; i++) {
                                            try {
                                                ibtnGlobalGroupListPlay[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play));

                                            } catch (Exception e) {
                                            }
                                            group_list_display_Flag[i] = false;
                                        }
                                        ProcessGroup_List(-1);
                                    } else {
                                        for (int i = 0; i < ibtnGlobalGroupListPlay.length; i++) {
                                            if (i == group_pos) {
                                                try {
                                                    ibtnGlobalGroupListPlay[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play_now));

                                                } catch (Exception e) {
                                                }
                                                group_list_display_Flag[i] = true;
                                            } else {
                                                try {
                                                    ibtnGlobalGroupListPlay[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play));
                                                } catch (Exception e) {
                                                }
                                                group_list_display_Flag[i] = false;
                                            }
                                        }
                                        ProcessGroup_List(group_pos);
                                    }

                                }
                            });

                            if (group_list_display_Flag[group_pos] == true) {

                                // 群播已經在播放中
                                ibtnGlobalGroupListPlay[group_pos].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play_now));

                            } else {
                                ibtnGlobalGroupListPlay[group_pos].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play));

                            }
                        }else {
                            ibtnGlobalGroupListPlay[group_pos].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.group_play));

                        }
                    } else {
                        String show_pos = "";
                        // Positions are padded to two digits: 5 becomes 90005, 12 becomes 90012
                        // and 123 becomes 900123; handlerList reads the index back from the fourth
                        // digit on.
                        if (pos < 10) {
                            show_pos = "0" + String.valueOf(pos);
                        } else {
                            show_pos = String.valueOf(pos);
                        }
                        Log.i("TAG", "getView() 002:" + listviewData.getDeviceManagement().getName() + "," + 900 + show_pos + "");
                        DeviceListView deviceListView = new DeviceListView(getActivity(), Home_Fragment.this, this.myInflater, listviewData,
                                Integer.valueOf("900" + show_pos), isSimpleType, handlerList, "900" + show_pos);

                        deviceListView.setDevicesName(ALL_DName);
                        listviewData.setDeviceListView(deviceListView);
                        convertView = deviceListView.getView();
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // A full-screen group row rebuilt by this call is re-attached to the overlay.
            if (positionFull >= 90000) {
                String key = String.valueOf(positionFull);
                int key01 = Integer.valueOf(key.substring(1, 3));
                int key02 = Integer.valueOf(key.substring(3));
                ListViewData listviewData = searchKey.equals("") ? Group_ALL_listviewData.get(key02) : search_Group_ALL_listviewData.get(key02);
                if (listviewData != null && isFullViseo) {
                    try {
                        if(searchKey.equals("")) {
                            deviceListViewFull = Group_ALL_listviewData.get(key02).getDeviceListView();
                        }else{
                            deviceListViewFull = search_Group_ALL_listviewData.get(key02).getDeviceListView();
                        }
                        deviceListViewFull.openFullView(iv_full, sf_full);
                    } catch (Exception e1) {
                    }

                }
            }

            return convertView;
        }

    }

    /**
     * Adapter for the device list; counts come from search_listviewData or ALL_listviewData
     * according to searchKey.
     */
    public class MyAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater myInflater;

        private ArrayList<ListViewData> is;
        public MyAdapter(Context mContext, ArrayList<ListViewData> is) {
            this.myInflater= LayoutInflater.from(mContext);
            this.is=is;

        }
        public int getCount() {
            int countD = 0;
            if(!searchKey.equals(""))
            {
                if (search_listviewData != null)
                    countD = search_listviewData.size();
            }
            else
            {if (ALL_listviewData != null) {
                countD = ALL_listviewData.size();
            }}

            return  countD;
        }

        /**
         * Returns the position itself rather than a data object.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Each call creates a new DeviceListView, without reusing view, and stores it on the
         * ListViewData so scroll and handler code can reach the row.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(!searchKey.equals("")) {
                DeviceListView deviceListView = new DeviceListView(getActivity(), Home_Fragment.this, myInflater, search_listviewData.get(i), i, isSimpleType,
                        handlerList, "");
                deviceListView.setDevicesName(ALL_DName);
                view = deviceListView.getView();
                search_listviewData.get(i).setDeviceListView(deviceListView);
            }
            else
            {
                try {
                    if (ALL_listviewData.get(i) != null) {

                        DeviceListView deviceListView = new DeviceListView(getActivity(), Home_Fragment.this, myInflater, ALL_listviewData.get(i), i, isSimpleType,
                                handlerList, "");
                        deviceListView.setDevicesName(ALL_DName);
                        view = deviceListView.getView();
                        ALL_listviewData.get(i).setDeviceListView(deviceListView);
                        Log.i("TAG", "MyAdapter getView() 001:" + i);
                    }
                }catch (Exception ex)
                {

                }
            }
            // Re-attach the full-screen view to the rebuilt row that is currently shown full-screen
            if(positionFull == i && isFullViseo) {
                try {
                    if(searchKey.equals("")) {
                        deviceListViewFull = ALL_listviewData.get(positionFull).getDeviceListView();
                    }
                    else
                    {
                        deviceListViewFull = search_listviewData.get(positionFull).getDeviceListView();
                    }
                    deviceListViewFull.openFullView(iv_full, sf_full);
                }catch (Exception e)
                {

                }
            }

            return view;
        }

        /**
         * Only logs the clicked view id.
         */
        public void onClick(View view) {
            Log.i("TAG", "MyAdapter onClick:" + view.getId());
            view.getId();
        }


    }
}
