package com.jalviria.vacroncam3.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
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
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import com.jalviria.vacroncam3.ui.home.add_device.AddDevicesActivity;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Home screen fragment: device list, full-screen player bar, group list and search.
 */
public class Home_Fragment extends Fragment {


    private static final int EDIT_OK = 1;
    private static final String TAG = "Log_Tabbed";

    //for main page
    boolean isSimpleType = false;
    /**
     * An empty string means no filter, and the scroll, search and list code all branch on
     * equals("").
     */
    public String searchKey = "";

    public static final int LISTVIEW_TO_TOP=1;
    public static final int CLICK_TO_FULL=3;
    public static final int CLICK_PLAY_BTN=2;
    public static final int CLOSE_PLAYER_SIMPLE =4;
    public static final int CLICK_SIMPLE_TO_FULL=5;
    private boolean isOpenAudio = false;

    boolean permissionToRecordAccepted = false;
    /**
     * Static fields are shared by every instance and survive the fragment being recreated.
     */
    public static boolean bGuest_Login =false;
    Bundle mapViewBundle = null;
    //for group page
    public static ArrayList<HashMap<String, String>> GMS_List =new ArrayList<HashMap<String, String>>();


    //for player
    boolean isPlayServiceNotMatch = false;
    boolean isPort = true;
    boolean isFullViseo = false;
    boolean isSimpleClosePlayer = false;
    int positionFull = -1;
    public static String str_WIFI_IP = "";
    /**
     * When true, stopping playback or closing voice leaves the voice icon and label unchanged.
     */
    public static boolean bool_WIFI_CONNECT_Flag=false;

    //user info
    public static String user_account="",user_name="",user_password="";


    ADD_DEVICE_DBService addDevideDB;
    private boolean isCreate = false;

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
    DeviceListView deviceListViewFull;

    ListViewData ListViewDataFull;

    private boolean isShowSearch = false;

    private View mView;

    private ImageButton ibtn_notice,ibtn_changeListType,ibtn_group_change_list;

    private ImageButton ibtn_search,ib_add_device;
    private EditText et_search;
    private ListView lvDeviceList;
    /**
     * These hold the previous visible window so a scroll step can tell which row just left the
     * screen.
     */
    private int lastFirstVisibleItem;
    private int lastVisibleItem;
    /**
     * Set during touch or fling scrolling and cleared at rest; onScroll acts only while it is set.
     */
    private boolean scrollFlag;
    private ProgressBar loadingProgressBar;
    MyAdapter adapter = null;

    //顯示全部裝置資料
    ArrayList<ListViewData> ALL_listviewData=new ArrayList<ListViewData>();
    //搜尋關鍵字後的裝置資料
    ArrayList<ListViewData> search_listviewData=new ArrayList<ListViewData>();
    ArrayList<DeviceListView> deviceList=new ArrayList<DeviceListView>();

    ArrayList<String> ALL_DName = new ArrayList<String>();

    private View.OnClickListener ib_bar_tool_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_tool_fullClickListener");
            deviceListViewFull.toDeviceControl();
        }
    };

    private View.OnClickListener ib_bar_audio_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_audio_fullClickListener");
            if (deviceListViewFull != null) {
                if(deviceListViewFull.isOpenVoice){
                    deviceListViewFull.closeVoice();
                    // The voice icon and label are reset only when the Wi-Fi connect flag is off.
                    if(!bool_WIFI_CONNECT_Flag) {
                        ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
                        tv_voice_status_Full.setVisibility(View.GONE);
                    }
                }
                // Audio state lives in the fragment and flips on each press; open voice is closed
                // first.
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

    private View.OnClickListener ib_video_playClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_video_playClickListener");
            if (deviceListViewFull != null) {
                // Showing the bar and hiding the play button happen before playback starts; the
                // stop button reverses this.
                rl_player_bar_full.setVisibility(View.VISIBLE);
                ib_video_play.setVisibility(View.GONE);
                deviceListViewFull.playVideo();
            }
        }
    };

    private View.OnClickListener ib_bar_play_fullClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "ib_bar_play_fullClickListener");
            // The audio flag and icon are reset even when there is no full-screen device.
            isOpenAudio = false;
            ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
            if (deviceListViewFull != null) {
                // This undoes the play button's layout: hide the bar, show the play button, close
                // voice, then stop.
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

    private View.OnClickListener btn_noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_noticeClickListener");
            Intent intent = new Intent();
            intent.setClass(getActivity(), EventAlertActivity.class);
            startActivity(intent);
        }
    };


    private View.OnClickListener btn_addDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "btn_addDeviceClickListener");
                Intent intent = new Intent();
                intent.setClass(getActivity(), AddDevicesActivity.class);
                // Every current device name goes to the add screen.
                intent.putStringArrayListExtra("DEVICE_NAME_ALL", ALL_DName);
                // The guest flag is sent as the string "Y" or "N", not as a boolean.
                intent.putExtra("GUEST_LOGIN", (bGuest_Login ? "Y" : "N"));
                startActivity(intent);
        }
    };


    ConstraintLayout cl;
    private ConstraintLayout cl_nolist;
    LinearLayout llscrollview;
    private ScrollView svGroupList;

    private AbsListView.OnScrollListener  listViewOnScrollListener=new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch(scrollState) {
                case 0: //停止滾動狀態
                    scrollFlag = false;
                    int p = view.getFirstVisiblePosition();
                    // Once the list settles, the second visible row becomes the selected one if at
                    // least four rows show, clamped to the last index; e.g. rows 5 to 8 visible
                    // gives 6, and with three or fewer visible the first visible row is kept.
                    if(view.getLastVisiblePosition()-p>=3) {
                        p++;
                        if(p>(ALL_listviewData.size()-1)) {
                            p--;
                        }
                    }
                    TabbedActivity.Hone_Fragment_ListView_POS = p;
                    // Auto-select and stopping run only for the unfiltered list; while a search
                    // key is set, the idle state only records the position.
                    if (searchKey.equals("")) {
                        for (int i = 0; i < ALL_listviewData.size(); i++) {
                            DeviceListView mView = ALL_listviewData.get(i).getDeviceListView();
                            if (mView != null) {
                                if (i == p) {    //選定的項目
                                    // The 500 ms wait runs on a worker thread so the UI thread is
                                    // not blocked; message 91 then carries the chosen view to the
                                    // handler.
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
                                        // With three or fewer devices the rows that are not
                                        // selected keep playing; only longer lists stop them.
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
            if (!isGroupListMode) {
                if (scrollFlag) {
                    try {
                        // Only one row is stopped per callback, the one that left the top; a fast
                        // jump past several rows stops just the previous first row.
                        if (lastFirstVisibleItem < firstVisibleItem) {
                            // 向下滑動
                            DeviceListView mView = null;
                            // An empty search key means the adapter shows the full list, so the
                            // index must be read from the list that is on screen.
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
                        Log.d(TAG, "onScroll err");
                    }
                    // These are updated only while the user scrolls, so the values from the last
                    // scroll carry over to the next gesture; e.g. first 2 with 4 visible stores 5.
                    lastFirstVisibleItem = firstVisibleItem;
                    lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
                }
            }
            Log.d(TAG, "onScroll Position =" + view.getFirstVisiblePosition() + " firstVisibleItem =" + firstVisibleItem);
        }
    };

    ImageButton[]  ibtnGlobalGroupListPlay = null;


    private boolean[] group_list_display_Flag=null;

    private MyGroupViewAdapter my_group_adapter=null;

    SharedPreferences GROUP_SPF =null;

    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_Group_ALL_listviewData = new ArrayList<ListViewData>();
    String[] search_Group_Name = null;

    private boolean isGroupListMode=false;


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
                    // Only entries with empty group data and both a management object and a view
                    // are reset; other entries are left alone.
                    if(LVD_g.getGroup_List_data().equals("") && LVD_g.getDeviceManagement()!=null && LVD_g.getDeviceListView()!=null) {
                        LVD_g.getDeviceManagement().setIsPlayVideo("N");
                        LVD_g.getDeviceManagement().setIsOpenVoice("N");
                        LVD_g.getDeviceManagement().setIsOpenAudio("N");
                        if (LVD_g.getDeviceListView() != null)
                            LVD_g.getDeviceListView().stopVideo(true);
                        // In simple layout the small player is also closed, not just the stream.
                        if (isSimpleType) {
                            LVD_g.getDeviceListView().close_simplePlayer();
                        }
                    }
                }
            }

            if(ALL_listviewData!=null && ALL_listviewData.size()>0){
                for(int i=0;i<ALL_listviewData.size();i++){
                    // Every entry in the full list must have a management object here, since it is
                    // used without a null check.
                    ALL_listviewData.get(i).getDeviceManagement().setIsPlayVideo("N");
                    ALL_listviewData.get(i).getDeviceManagement().setIsOpenVoice("N");
                    ALL_listviewData.get(i).getDeviceManagement().setIsOpenAudio("N");
                    if(ALL_listviewData.get(i).getDeviceListView()!=null)
                        ALL_listviewData.get(i).getDeviceListView().stopVideo(true);
                }
            }



            // The request goes out only after every player has been stopped and its flags set to
            // "N".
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
            if(keyCode==KeyEvent.KEYCODE_ENTER)
            {       //監聽Enter鍵
                // Enter hides the search bar only when the keyboard is up and nothing has been
                // typed; otherwise the key falls through.
                if(Tool_UI.isSHowKeyboard(getActivity(),mView) && searchKey.equals("")) {
                    isSetShowSearch(false);
                    return true;
                }
            }
            // Back is handled on release and only in full screen; returning false leaves every
            // other key to default handling.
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
            // Each keystroke restarts the search timer before the text is filtered.
            searchOnKeyTimer();
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Video is stopped and both result lists are cleared before filtering, so no player
            // stays bound to a row that may disappear.
            stopAllVideo();
            search_listviewData.clear();
            search_Group_ALL_listviewData.clear();
            try {
                searchKey = s.toString();
                if (ALL_listviewData.size() > 0)
                {

                    // With an empty key the search list stays empty and the rest of the fragment
                    // falls back to the full list.
                    if (!searchKey.equals("")) {
                        for (ListViewData ld : ALL_listviewData) {
                            // The match is a case-insensitive substring test on name or vehicle
                            // id, so "CAM" matches "Front camera"; a null name or id throws into
                            // the catch below and leaves the results built so far.
                            if (ld.getDeviceManagement().getName().toLowerCase().indexOf(searchKey.toLowerCase()) >= 0 ||
                                    ld.getDeviceManagement().getVehicleid().toLowerCase().indexOf(searchKey.toLowerCase()) >= 0) {
                                search_listviewData.add(ld);
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                // A group search needs group mode, a non-empty key and stored group data; anything
                // else rebuilds the plain group list from 0.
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
            // All video stops before the adapter redraws rows in the other layout.
            stopAllVideo();
            // The group adapter is refreshed only in group mode with stored group data; otherwise
            // the device adapter is refreshed if it exists.
            if(isGroupListMode && Util.global_spf_group_data!=null && Util.global_spf_group_data.size()>0){
                my_group_adapter.notifyDataSetChanged();
            } else {
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

}
