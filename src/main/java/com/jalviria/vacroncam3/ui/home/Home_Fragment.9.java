package com.jalviria.vacroncam3.ui.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home list screen. In group mode each group shows as a header row followed by its device rows.
 * The rows come from Group_ALL_listviewData, or from search_Group_ALL_listviewData when searchKey
 * is not empty.
 */
public class Home_Fragment extends Fragment {

    private ListView lvDeviceList;
    MyAdapter adapter = null;
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<ListViewData>();
    boolean isSimpleType = false;

    ImageView iv_full;
    SurfaceView sf_full;
    public String searchKey = "";

    Bundle mapViewBundle = null;
    boolean isFullViseo = false;
    int positionFull = -1;
    DeviceListView deviceListViewFull;
    ArrayList<String> ALL_DName = new ArrayList<String>();

    /**
     * Both this array and ibtnGlobalGroupListPlay are indexed by a group's position in
     * Util.global_spf_group_data. Each must hold at least as many entries as there are groups.
     * After any play click, at most one flag is true.
     */
    private boolean[] group_list_display_Flag = null;
    private MyGroupViewAdapter my_group_adapter = null;

    public static String user_account = "";// APP로그인帳號
    public static String user_password = "";// APP密碼
    SharedPreferences GROUP_SPF = null;//群組list
    public static boolean bGuest_Login = false;

    ImageButton[] ibtnGlobalGroupListPlay = null;
    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_Group_ALL_listviewData = new ArrayList<ListViewData>();
    TextView tv_list_title;

    private boolean isGroupListMode = false;

    /**
     * Rebuilds the search result rows. Only runs in group mode when group data exists; otherwise
     * the current rows are left as they are.
     */
    private void ProcessSearchGroup_List(String search_key) {

        if (isGroupListMode) {
            if (Util.global_spf_group_data != null && Util.global_spf_group_data.size() > 0) {

                // Called before the old search rows are cleared and replaced.
                stopVideoThread();
                clear_Search_Group_ALL_listviewData();
                // Each group gets a header row, then its online device rows, then its offline
                // device rows.
                for (int i = 0; i < Util.global_spf_group_data.size(); i++) {
                    HashMap<String, String> group_item = Util.global_spf_group_data.get(i);
                    String gname = group_item.get("NAME");
                    String gdata = group_item.get("DATA");
                    // DATA holds serial numbers joined by "@!@". For example, "G1_123@!@456" gives
                    // the two entries "G1_123" and "456".
                    String[] serial_no_array = gdata.split("@!@");
                    ListViewData listviewData_01=new ListViewData(null, mapViewBundle);
                    listviewData_01.setGroup_Name(gname);
                    listviewData_01.setGroup_List_data(gdata);
                    // POS carries the group's index, which getView uses for the play flag and
                    // button arrays.
                    listviewData_01.setPOS(i);
                    search_Group_ALL_listviewData.add(listviewData_01);
                    ArrayList<ListViewData> Online_ALL_listviewData=new ArrayList<ListViewData>();
                    ArrayList<ListViewData> Offline_ALL_listviewData=new ArrayList<ListViewData>();
                    for (int j = 0; j < serial_no_array.length; j++) {
                        String serial_no = serial_no_array[j];
                        // The first device with a matching serial ends the scan for that serial,
                        // whether or not it passes the filter. Later devices with the same serial
                        // are never looked at.
                        for (int k = 0; k < ALL_listviewData.size(); k++) {
                            String serial_no2 = ALL_listviewData.get(k).getDeviceManagement().getSerial_NO();
                            ListViewData listviewData = ALL_listviewData.get(k);
                            if (serial_no.equals(serial_no2)) {
                                // Case-insensitive substring match on name or vehicle id. An empty
                                // key matches every device, since indexOf("") is 0.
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
                                    // The device data is copied into a fresh DeviceManagement. The
                                    // search rows then get their own objects, apart from the rows
                                    // in ALL_listviewData.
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
                                    // Search rows start without a view; getView creates one when
                                    // the row is shown.
                                    listviewData_02.setDeviceListView(null);
                                    listviewData_02.setPOS(i);
                                    // Only "1" counts as online; any other value puts the device
                                    // in the offline part of its group.
                                    if(gms_device_onLine_Status.equals("1")) {
                                        Online_ALL_listviewData.add(listviewData_02);
                                    }else{
                                        Offline_ALL_listviewData.add(listviewData_02);

                                    }
                                }
                                break;
                            }
                        }

                    }
                    // Online rows are appended before offline rows, so within a group online
                    // devices are listed first.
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

                // The adapter's own list is left empty. getCount and getView read the fragment's
                // lists, chosen by searchKey.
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

    public void changeToGroupList(int pos) {
        // Clearing the key first makes the adapter read Group_ALL_listviewData instead of the
        // search results.
        searchKey = "";
        isGroupListMode = true;
        tv_list_title.setText(getResources().getString(R.string.group_device));
        ProcessGroup_List(pos);
    }

    /**
     * Closes audio and stops video on every row's view before the rows are dropped. Each call has
     * its own try block, so one failing row does not stop the rest from being closed.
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
     * Same teardown as clear_Search_Group_ALL_listviewData, applied to Group_ALL_listviewData.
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
     * Uploads the locally stored groups of the current account to the server.
     */
    private void Group_List_Upload_to_Server() {

        try {
            String up_load_flag = Util.getSPF_Group_Upload_Flag(GROUP_SPF, user_account);
            Log.i("TAG", "Group_List_Upload_to_Server getSPF_Group_Upload_Flag:" + up_load_flag);
            // Runs only when no upload flag is stored for the account, the login is not a guest,
            // and an account is set.
            if (up_load_flag.equals("") && bGuest_Login == false && !user_account.equals("")) {
                ArrayList<HashMap<String, String>> group_items = Util.getSPF_Group_Data(GROUP_SPF, user_account);
                if (group_items != null && group_items.size() > 0) {

                    for (int i = 0; i < group_items.size(); i++) {
                        HashMap<String, String> group_item = group_items.get(i);
                        String gname = group_item.get("NAME");
                        String gdata = group_item.get("DATA");
                        String mappid_flag = group_item.get("MAPPID");
                        // Groups with a MAPPID are the ones derived from device ID prefixes in
                        // getGroup_List_from_Server, so they are not uploaded. Groups with empty
                        // data are skipped as well.
                        if (!gdata.equals("") && mappid_flag.equals("")) {
                            String[] serial_no_array = gdata.split("@!@");
                            if (serial_no_array != null && serial_no_array.length > 0) {
                                ArrayList<HashMap<String, String>> useDataAry = new ArrayList<HashMap<String, String>>();
                                for (int j = 0; j < serial_no_array.length; j++) {
                                    String serial_no = serial_no_array[j];
                                    // "G1_123" splits into GMS_SERIAL_NO "G1" and SERIAL_NO "123".
                                    // A serial without exactly one underscore goes whole into
                                    // SERIAL_NO, and GMS_SERIAL_NO stays empty.
                                    String[] temp_Prefix = serial_no.split("_");

                                    HashMap<String, String> serial_items = new HashMap<String, String>();
                                    serial_items.put("SERIAL_NO", "");
                                    serial_items.put("GMS_SERIAL_NO", "");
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

                // The flag is written even when no group was uploaded, so the upload is not run
                // again for this account.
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
     * Replaces the in-memory groups with the server's list, then appends groups derived from
     * device ID prefixes. The result is saved only when the server call succeeded.
     */
    private void getGroup_List_from_Server() {
        try {

            String[] groupLst = AccountManagementUtil.getGroupLst(user_account, user_password);
            boolean isExistGroup = false;
            // Success needs both "Y" in the first field and the code "000". On any other reply,
            // the existing group data is not cleared.
            if (groupLst[0].equals("Y")) {
                if (groupLst[1].equals("000")) {
                    String groupLstData = groupLst[2];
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
                                                if (!GMS_SERIAL_NO.equals("")) {
                                                    // Rebuilds the local serial form, the reverse of the
                                                    // split in the upload. For example, GMS "G1" and
                                                    // serial "123" give "G1_123".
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
                    // This is set even when parsing stopped part-way, so a partly filled list is
                    // still saved below.
                    isExistGroup = true;

                }
            }

            // 重新整理群組
            if (Util.aryGroupDeviceListAll != null && Util.aryGroupDeviceListAll.size() > 0) {

                // Only IDs with exactly one underscore are used. The part before the underscore
                // becomes the group key.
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
                    // Sorting puts IDs with the same prefix next to each other, so one pass can
                    // close a group each time the prefix changes. For example, "A_1", "B_2", "A_3"
                    // sort to "A_1", "A_3", "B_2". That gives the groups "A_1@!@A_3" under A and
                    // "B_2" under B.
                    Collections.sort(useDataIDAry);
                    String TempString = "";
                    String TempGUID = "";
                    String GroupName = "";
                    for (int j = 0; j < useDataIDAry.size(); j++) {
                        String singleID = useDataIDAry.get(j);
                        String[] temp_Prefix = singleID.split("_");
                        if (TempGUID.equals(temp_Prefix[0]) == false) {

                            if (TempGUID.equals("") == false) {
                                HashMap<String, String> group_item = new HashMap<String, String>();
                                // The ID is the current time in milliseconds, so groups made
                                // within the same millisecond share an ID.
                                group_item.put("ID", String.valueOf((new Date()).getTime()));
                                group_item.put("NAME", new String(GroupName));
                                group_item.put("DATA", new String(TempString));
                                // MAPPID holds the prefix, which marks the group as derived; the
                                // upload skips such groups.
                                group_item.put("MAPPID", TempGUID);
                                Util.global_spf_group_data.add(group_item);
                                TempString = "";
                                GroupName = "";
                            }
                            TempGUID = temp_Prefix[0];
                            for (int k = 0; k < Util.aryGroupDeviceListAll.size(); k++) {
                                HashMap<String, String> item = Util.aryGroupDeviceListAll.get(k);
                                String idStr = item.get("ID");
                                // The group name comes from the first device whose ID contains the
                                // prefix, taking its NAME up to the first "-". For example,
                                // "Bus-Cam1" gives "Bus".
                                int npos = idStr.indexOf(temp_Prefix[0]);
                                if (npos >= 0) {
                                    String nameStr = item.get("NAME");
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

                    // The last prefix's group is never closed inside the loop, so it is added
                    // here.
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

            // Saving happens only after a successful server reply. After a failed call, derived
            // groups stay in memory only.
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
     * Adapter for group mode. It produces group header rows with a play button, and device rows
     * built through DeviceListView.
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
            // The row count follows searchKey, and must match the list getView reads from.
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
            // Reads mlist, which is separate from the lists used by getCount and getView.
            return (Object) mlist.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup group) {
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
                    // Rows carrying group data are group headers; all other rows are device rows.
                    if (!listviewData.getGroup_List_data().equals("")) {
                        final int group_pos = listviewData.getPOS();
                        // convertView is never reused; every call inflates a new row.
                        convertView = this.myInflater.inflate(R.layout.home_group_list, null);

                        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
                        TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
                        ImageButton ibtnPlay = (ImageButton) convertView.findViewById(R.id.ibtnPlay);

                        String[] aryDevs = listviewData.getGroup_List_data().split("@!@");
                        String groupName = listviewData.getGroup_Name();
                        int i = aryDevs.length;
                        tvName.setText(groupName);
                        tvCount.setText("(" + i + ")");
                        // The button is stored by group index so a click can reset the icons of
                        // every group.
                        ibtnGlobalGroupListPlay[group_pos] = ibtnPlay;
                        Log.i("TAG", "getView() 001:" + listviewData.getPOS());
                        // Play buttons work only outside search; search results show the idle icon
                        // and get no listener.
                        if(searchKey.equals("")) {
                            ibtnPlay.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.i("TAG01", "MyGroupViewAdapter btnPlay onClick:" + pos + "," + group_pos);
                                    // Clicking the playing group stops group playback through
                                    // ProcessGroup_List(-1) and resets every icon. Clicking any
                                    // other group makes it the only one playing.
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
                        // The row key is "900" plus the position padded to two digits. For
                        // example, position 7 gives "90007" and position 12 gives "90012".
                        // Positions of 100 or more give six digits, such as "900100".
                        String show_pos = "";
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
            // Reads positionFull in the key format built above. For "90012", characters 3 to 5
            // give "12", so row 12 is used. The full view is reopened on that row's view.
            if (positionFull >= 90000) {
                String key = String.valueOf(positionFull);
                int key01 = Integer.valueOf(key.substring(1, 3));
                int key02 = Integer.valueOf(key.substring(3, 5));
                ListViewData listviewData = Group_ALL_listviewData.get(key02);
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
}
