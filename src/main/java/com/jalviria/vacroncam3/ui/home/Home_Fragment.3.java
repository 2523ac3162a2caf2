package com.jalviria.vacroncam3.ui.home;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;

/**
 * Home device list with inline players and a shared full-screen player. Row actions arrive as
 * messages on handlerList. msg.obj carries either a plain row index or a group position from 90000
 * up.
 */
public class Home_Fragment extends Fragment {

    /**
     * Static, so one value is shared by every instance. While true, the full-screen audio and
     * voice buttons are left untouched.
     */
    public static boolean bool_WIFI_CONNECT_Flag = false;
    private ListView lvDeviceList;

    private TextView tv_Name_Full;
    private TextView tv_online_status_Full;


    //---管理影像資料----
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_listviewData = new ArrayList<ListViewData>();

    RelativeLayout rl_full;
    RelativeLayout rl_player_bar_full;

    TextView tv_PlayCH_Full;

    ImageButton ib_bar_audio_full;
    ImageButton ib_bar_voice_full;
    TextView tv_voice_status_Full;

    ListViewData ListViewDataFull;
    DeviceListView deviceListViewFull;
    ImageView iv_full;
    SurfaceView sf_full;
    boolean isSimpleType = false;
    /**
     * An empty key selects the full lists and any other value selects the search lists. It is
     * compared with equals(""), so it must never be null.
     */
    public String searchKey = "";
    boolean isFullViseo = false;
    boolean isSimpleClosePlayer = false;

    /**
     * -1 means no entry has been opened full screen yet. Cases 3 and 5 overwrite it with the raw
     * msg.obj value, group encoding included.
     */
    int positionFull = -1;

    //--------視訊群組------
    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_Group_ALL_listviewData = new ArrayList<ListViewData>();

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the fragment. That thread must have a looper or construction throws.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isSetShowSearch(false);
                    break;
            }
        }
    };

    private boolean isGroupListMode = false;
    // Positions from 90000 up encode a group list entry; digits 4-5 hold its index.
    private Handler handlerList = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //--list auto  position-----
                case 1:
                    int positionList = (int) msg.obj;
                    // In group mode with saved group data the list is not scrolled. Otherwise the
                    // row is brought to the top with no offset.
                    if(isGroupListMode && Util.global_spf_group_data!=null && Util.global_spf_group_data.size()>0){

                    }else {
                        lvDeviceList.smoothScrollToPositionFromTop(positionList, 0);
                    }
                    break;
                case 2:
                    int position_data = (int) msg.obj;
                    Log.i("TAG","CLICK_PLAY_BTN:" + position_data);
                    // Every value from 90000 up has at least five digits, so substring(1, 3) and
                    // substring(3, 5) cannot run past the end. Anything below 90000 is a plain row
                    // index instead.
                    if (position_data >= 90000) {
                        String positionStr = String.valueOf(position_data);
                        // For 90107, index_first is "01" (1) and index_end is "07" (7), so the
                        // entry at index 7 is the one played.
                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();
                        String index_end = positionStr.substring(3, 5);
                        int Last_position = Integer.valueOf(index_end).intValue();

                        if (Home_Fragment.this.searchKey.equals("")) {
                            // The chosen entry starts playing and every other entry with a view is
                            // stopped, so one tap leaves at most one stream running in this list.
                            for (int i = 0; i < Home_Fragment.this.Group_ALL_listviewData.size(); i++) {

                                ListViewData object = (ListViewData) Home_Fragment.this.Group_ALL_listviewData.get(i);

                                // Only entries whose group list data is empty are played or
                                // stopped. The others are skipped but still count toward i, so
                                // Last_position indexes the whole group list. getGroup_List_data()
                                // must not return null here.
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
                            // Here position_data is a plain row index into ALL_listviewData, or
                            // into search_listviewData when a search key is set. Rows without a
                            // DeviceListView are skipped and never match.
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
                            // In search results only playVideo and stopVideo are called. The
                            // simple player is neither opened nor closed here, whatever
                            // isSimpleType is.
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
                    positionFull = (int) msg.obj;
                    rl_full.setVisibility(View.VISIBLE);
                    rl_player_bar_full.setVisibility(View.VISIBLE);
                    tv_PlayCH_Full.setVisibility(View.VISIBLE);
                    tv_Name_Full.setVisibility(View.VISIBLE);
                    tv_online_status_Full.setVisibility(View.VISIBLE);
                    Log.i("TAG","CLICK_TO_FULL:" + positionFull);
                    if (Home_Fragment.this.positionFull >= 90000) {
                        String positionStr = String.valueOf(Home_Fragment.this.positionFull);

                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();

                        String index_end = positionStr.substring(3, 5);
                        int Last_position = Integer.valueOf(index_end).intValue();


                        if (Home_Fragment.this.searchKey.equals("")) {
                            // get() throws if Last_position is outside the chosen list. The entry
                            // may have no DeviceListView, which the null checks below allow for.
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


                    // These button rules apply only while bool_WIFI_CONNECT_Flag is false. When it
                    // is set, both buttons keep whatever state they had. A disabled button is also
                    // dimmed to 0.3 alpha.
                    if (deviceListViewFull != null) {
                        if (deviceListViewFull.getIsOpenVoice()) {
                            if(!bool_WIFI_CONNECT_Flag) {
                                // getType() is parsed with Integer.valueOf, so a null or
                                // non-numeric type throws here. With voice on, type 8 and type 6
                                // without P2P ("N") allow audio only, type 1 allows neither, and
                                // every other type allows both.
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
                            // With voice off there is no type 8 check, so type 8 reaches the last
                            // branch and gets both buttons enabled with the voice-off icon.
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
                        String name = "";
                        // Type 8 devices are labelled by vehicle id, all others by name.
                        if(Integer.valueOf(deviceListViewFull.listViewData.getDeviceManagement().getType()) == 8){
                            name = deviceListViewFull.listViewData.getDeviceManagement().getVehicleid();
                        }else {
                            name = deviceListViewFull.listViewData.getDeviceManagement().getName();
                        }
                        tv_Name_Full.setText(name);

                        deviceListViewFull.openFullView(iv_full, sf_full);


                    }

                    // The landscape request and isFullViseo are set even when the entry has no
                    // DeviceListView. getActivity() must be non-null, so the fragment has to be
                    // attached.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isFullViseo = true;

                    if (deviceListViewFull != null) {
                        // The surface full view is opened only for simple-connect devices, after
                        // the landscape request.
                        if (deviceListViewFull.listViewData.getDeviceManagement().getIsSimple_Connect()) {
                            deviceListViewFull.openSurfaceFullView();
                        }
                    }

                    showFull_GMS_Device_Status();
                    break;
                case 4:
                    // Closes the simple player on every entry except the given position. The
                    // stream is stopped on all of them, the given one included.
                    int position_Simple = (int) msg.obj;
                    Log.i("TAG","CLOSE_PLAYER_SIMPLE:" + position_Simple);
                    // Same group position layout as in case 2. For 90107, Last_position is 7.
                    if (position_Simple >= 90000) {
                        String positionStr = String.valueOf(position_Simple);
                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();
                        String index_end = positionStr.substring(3, 5);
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
                    // Unlike case 3, playVideo is called on the chosen entry first, and
                    // getDeviceListView() must not be null here or it throws.
                    positionFull = (int) msg.obj;
                    Log.i("TAG","CLICK_SIMPLE_TO_FULL:" + positionFull);
                    if (Home_Fragment.this.positionFull >= 90000) {
                        String positionStr = String.valueOf(Home_Fragment.this.positionFull);

                        String index_first = positionStr.substring(1, 3);
                        int index_start = Integer.valueOf(index_first).intValue();

                        String index_end = positionStr.substring(3, 5);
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

                        // The open state is read after playVideo above. isSimpleClosePlayer is
                        // true only when the player still reports closed.
                        if (deviceListViewFull.getIsOpenPlayer()) {
                            isSimpleClosePlayer = false;

                        } else {
                            isSimpleClosePlayer = true;
                        }

                        // This case changes only the voice icon and status text. The enabled state
                        // and alpha of the buttons stay as they were.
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
                        // The name is always used here, even for type 8 entries.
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

    private Handler handler_GMS_status = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };


    /**
     * Hides the search only if the key is still empty when this runs. A key typed in before then
     * cancels the hide.
     */
    private Runnable searchRunnable = new Runnable() {
        public void run() {
            if (Home_Fragment.this.searchKey.equals("")) {
                mHandler.sendEmptyMessage(1);
            }
        }
    };
}
