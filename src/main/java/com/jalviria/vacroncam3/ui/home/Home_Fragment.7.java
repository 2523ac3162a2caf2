package com.jalviria.vacroncam3.ui.home;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Fragment extends Fragment {
    static public  boolean bool_WIFI_CONNECT_Flag = false;

    /**
     * The account name forms part of the SharedPreferences key for the saved group list.
     */
    public static String user_account = "";
    /**
     * This list is static, so every instance of this fragment shares the same GMS entries.
     */
    public static ArrayList<HashMap<String, String>> GMS_List=new ArrayList<HashMap<String, String>>();

    ImageButton ib_bar_voice_full;
    TextView tv_voice_status_Full;

    ArrayList<ListViewData> ALL_listviewData=new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_listviewData=new ArrayList<ListViewData>();
    ArrayList<DeviceListView> deviceList=new ArrayList<DeviceListView>();

    boolean isSimpleType=false;
    public String searchKey="";
    boolean isPort=true;

    SharedPreferences GROUP_SPF = null;
    ArrayList<ListViewData> Group_ALL_listviewData=new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_Group_ALL_listviewData=new ArrayList<ListViewData>();

    private void getGroupDeviceList(ArrayList<Map<String,Object>> gList){
        try {
            if ( com.jalviria.vacroncam3.tool.Util.aryGroupDeviceListAll != null ){
                // The shared list is cleared in place rather than replaced, so any other holder of
                // the same reference sees it emptied and then refilled.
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
                    // Every key read with toString() except HPORT must be present. A missing one
                    // throws a NullPointerException, caught by the outer catch, which stops the
                    // loop and keeps the entries already added.
                    String S_NO = map.get("SERIAL_NO").toString();
                    String S_TYPE = map.get("TYPE").toString();
                    String S_NAME = map.get("NAME").toString();
                    String S_ACC = map.get("D_ACC").toString();
                    String S_PWD = map.get("D_PWD").toString();
                    String S_ADDRESS = map.get("ADDRESS").toString();
                    String S_P2P_UID = map.get("P2P_UID").toString();
                    String S_MAC = map.get("MAC").toString();
                    String S_SPORT = map.get("SPORT").toString();
                    // HPORT is optional and defaults to "80". It is passed along with the address
                    // and credentials when fetching the GMS device list.
                    String S_HPORT = "80";
                    if ( map.get("HPORT") != null )
                        S_HPORT = map.get("HPORT").toString();
                    String S_TOT_CH = map.get("TOT_CH").toString();

                    // TYPE 8 marks a GMS device. It contributes one entry per device in its own
                    // returned list rather than one for itself; every other type adds a single
                    // entry keyed by its serial.
                    if (Integer.valueOf(S_TYPE).intValue() == 8 ){
                        //GMS裝置  取得可使用之裝置列表
                        String sData = new GetGMS_Datas().getDeviceList(S_ADDRESS,S_HPORT,S_ACC,S_PWD);
                        // An empty response adds nothing for this GMS device, and processing moves
                        // on to the next entry.
                        if ( ! sData.equals("")) {
                            // A malformed item ends this GMS device's list only. The outer loop
                            // goes on with the next device in gList.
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
                                        // When a device has no vehicle ID, its device ID is used
                                        // instead. The display name then reads, for example,
                                        // "Depot-D01" instead of "Depot-".
                                        if ( vehicleid == null ||vehicleid.equals("") ){
                                            vehicleid = deviceid;
                                        }



                                        boolean isCanAdd = false;
                                        // This scan compares existing IDs with the bare serial
                                        // S_NO, while entries added below use S_NO + "_" +
                                        // deviceid. For example, "A1" and "D01" give the ID
                                        // "A1_D01".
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

    private void addGroupOtherList(){
        // The entry with ID "9999" is the single "other" group. Once one exists, it is never
        // rebuilt here, even if more devices become ungrouped later.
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

                String group_other_data = "";
                for ( int count = 0 ; count < ALL_listviewData.size() ; count++ ){
                    String deviceID = ALL_listviewData.get(count).getDeviceManagement().getSerial_NO();
                    boolean is_Group_Data = false;
                    for ( int count_i = 0 ; count_i < Util.global_spf_group_data.size() ; count_i++ ){
                        // A device counts as grouped when its serial appears anywhere inside a
                        // group's DATA string. This is a substring test, not a match against the
                        // split items.
                        if ( Util.global_spf_group_data.get(count_i).get("DATA").indexOf(deviceID) >= 0){
                            is_Group_Data = true;
                        }
                    }
                    if ( ! is_Group_Data ){
                        if ( group_other_data.equals("")){
                            group_other_data = deviceID;
                        }else{
                            // Device IDs within a group's DATA are joined with "@!@", so "A" and
                            // "B" become "A@!@B".
                            group_other_data += "@!@"+deviceID;
                        }
                    }

                }
                // The "other" group is added only to the in-memory list and is not written to
                // GROUP_SPF by this method. An empty result adds no group.
                if ( ! group_other_data.equals("")){
                    HashMap<String, String> map_add = new HashMap<String, String>();
                    map_add.put("ID", "9999");
                    // getActivity() must be attached here. Otherwise the exception is swallowed
                    // and no "other" group is added.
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
     * For each GMS whose serial appears in no group yet, this builds a group of all type-8 devices
     * whose serial contains that GMS serial. The result is then persisted.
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
                            // Membership is decided by the GMS serial occurring anywhere in the
                            // device serial.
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
                            // The group ID is the current time in milliseconds. MAPPID keeps the
                            // GMS serial, which links the group back to its source.
                            map_add.put("ID", String.valueOf(new Date().getTime()));
                            map_add.put("NAME", GMS_NAME);
                            map_add.put("DATA", group_data);
                            map_add.put("MAPPID", GMS_SerialNo);
                            Util.global_spf_group_data.add(map_add);
                            //保存變數到SPF
                            JSONArray jsonArr = new JSONArray(Util.global_spf_group_data);
                            Log.i("TAG", "checkGroupListforAdd 100:" + jsonArr.toString());
                            // GROUP_SPF must be set before this runs. If it is null, the group has
                            // already been added in memory, but nothing is saved.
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
     * Group rows are stopped first. Then either the full list or the search results are stopped,
     * depending on whether a search key is set.
     */
    private void stopVideoThread(){
        stopGroupVideoThread();

        // An empty searchKey means the full list is shown. Any other value means only
        // search_listviewData is active.
        if ( searchKey.equals("")) {
            for (int count = 0 ; count < ALL_listviewData.size() ; count++ )
            {
                if ( ALL_listviewData.get(count).getDeviceManagement() != null ){
                    if (ALL_listviewData.get(count).getDeviceManagement().m_videoThread != null) {
                        ALL_listviewData.get(count).getDeviceManagement().m_videoThread.SetRunning(false);
                        // The pause sits between clearing the running flag and cancel(). Each
                        // active thread costs 50 ms on the calling thread, so 10 devices with 4
                        // threads each block for about 2 seconds.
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
                    // m_videoThread was already set to null earlier in this pass, so whenever this
                    // timer is present it is cancelled here too.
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

    private void stopGroupVideoThread() {
        if (searchKey.equals("")) {
            if (Group_ALL_listviewData != null && Group_ALL_listviewData.size() > 0) {
                for (int count = 0; count < Group_ALL_listviewData.size(); count++) {
                    ListViewData listViewData = Group_ALL_listviewData.get(count);

                    // Only rows with empty group list data carry a device to stop. All other rows
                    // are skipped.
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
     * This stops the same two sets as stopVideoThread, group rows first, then the plain list for
     * the current search mode. It works through the list views instead of the threads.
     */
    void stopAllVideo() {
        if ( searchKey.equals("") ){
            if (Group_ALL_listviewData != null && Group_ALL_listviewData.size() > 0){
                for ( int count = 0 ; count < Group_ALL_listviewData.size() ; count++ ){
                    ListViewData data = Group_ALL_listviewData.get(count);
                    if ( data.getGroup_List_data().equals("") ){
                        // A row is touched only when it has both its device data and its view.
                        if ( data.getDeviceManagement() != null && data.getDeviceListView() != null ){
                            // The play, voice and audio flags are cleared before stopVideo(true),
                            // so the device state already reads as stopped when the view reacts.
                            data.getDeviceManagement().setIsPlayVideo("N");
                            data.getDeviceManagement().setIsOpenVoice("N");
                            data.getDeviceManagement().setIsOpenAudio("N");
                            data.getDeviceListView().stopVideo(true);
                            // The simple player exists only in simple layout mode, so it is closed
                            // only then.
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
        // Without the Wi-Fi flag, the full-screen voice button is reset to off and its status is
        // hidden. ib_bar_voice_full and tv_voice_status_Full must already be bound.
        if ( ! bool_WIFI_CONNECT_Flag ){
            ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
            tv_voice_status_Full.setVisibility(View.GONE);
        }
    }

    private final static long DELAY_TIME = 5000L;
    private final static int SEARCH_KEY_ON = 1;
    /**
     * A Handler built without a Looper uses the creating thread's looper, which here is the thread
     * that constructs the fragment. Messages are therefore handled on that thread.
     */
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
     * Each call restarts the 5-second countdown, so the search bar stays visible until 5 seconds
     * pass with no further call.
     */
    private void searchOnKeyTimer(){

        mHandler.removeCallbacks(searchRunnable);
        mHandler.postDelayed(searchRunnable, DELAY_TIME);
    }
    private Runnable searchRunnable = new Runnable() {

        @Override
        public void run() {
            // The key is checked when the timer fires, not when it was scheduled. If the user has
            // typed a search by then, the bar stays shown.
            if ( searchKey.equals("") ){
                mHandler.sendEmptyMessage(SEARCH_KEY_ON);
            }
        }
    };

    private void setConfigurationChanged(){
        // Orientation 2 is landscape, which sets full screen and records landscape. Orientation 1
        // is portrait, which clears full screen. Any other value leaves both the flags and isPort
        // unchanged.
        if(getResources().getConfiguration().orientation == 2){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort=false;
        }else if(getResources().getConfiguration().orientation == 1){
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort=true;
        }

        Log.d("Log_Tabbed","isPort ="+isPort);
    }


}
