package com.jalviria.vacroncam3.ui.home;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import androidx.fragment.app.Fragment;
import com.jalviria.vacroncam3.connect.ip.GetGMS_Datas;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the device list held in ALL_listviewData, mirrored in Util. Sources are a guest list or
 * an account login, with TYPE 8 servers expanded into one entry per vehicle.
 */
public class Home_Fragment extends Fragment 
{
    /**
     * Static and shared by every instance. When true, getList reads the stored guest list instead
     * of logging in with user_account and user_password.
     */
    public static boolean bGuest_Login = false;
    public static String user_account = "";
    public static String user_password = "";
    /**
     * Static list of TYPE 8 servers, cleared and refilled by each refresh on the background
     * thread.
     */
    public static ArrayList<HashMap<String, String>> GMS_List = new ArrayList<>();
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<>();
	ArrayList<DeviceListView> deviceList = new ArrayList<DeviceListView>();
    Bundle mapViewBundle = null;
    /**
     * When true, the group sync at the end of getList is skipped.
     */
    public static boolean bool_WIFI_CONNECT_Flag = false;
    ArrayList<String> ALL_DName = new ArrayList<>();
    SharedPreferences GROUP_SPF = null;
    
    /**
     * Rebuilds the device lists in order: collect devices, build entries for non-8 types, expand
     * TYPE 8 servers, then sync groups.
     */
    private void getList()
    {
        // The whole refresh runs on a new background thread. Results reach the rest of the screen
        // only through Handler_server messages with what = 80, 101 and finally 6.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays "-1" for guest logins and when the work fails before the login reply is
                // read. Message 6 carries it either way.
                String Login_statusTypeNO = "-1";
                try
                {
                    Log.i("TAG", "getList() 099-1:" + ALL_listviewData.size());
                    // Fetched before the account list so its entries can either be appended to a
                    // non-empty list or used alone when that list is empty.
                    ArrayList<HashMap<String, Object>> DEBUG_deviceArrayList_GMS = getAllDeviceData();
                    Log.i("TAG", "getList() 099-2:" + DEBUG_deviceArrayList_GMS.size() + "," +  ALL_listviewData.size());
                    ArrayList<Map<String, Object>> deviceList = null;
                    if (bGuest_Login)
                    {
                        deviceList = new ArrayList<>();
                        // Guest devices come from a stored JSON array string. Null or empty means
                        // no devices.
                        final String log_j_arr = AccountManagementUtil.getGuestDeviceList(getActivity());
                        if (log_j_arr != null && !log_j_arr.equals(""))
                        {
                            try
                            {
                                // A parse error at any element ends the loop, but devices already
                                // added stay in the list.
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
                        // Account login path: the reply map supplies both the status code sent in
                        // message 6 and the device list.
                        Map<String, Object> Login_map = AccountManagementUtil.GetList(user_account, user_password);
                        Login_statusTypeNO = (String)Login_map.get("statusTypeNO");
                        deviceList = (ArrayList<Map<String, Object>>) Login_map.get("DeviceList");
                    }

                    int DeviceListSize = 0;
                    if (deviceList != null)
                    {
                        DeviceListSize = deviceList.size();
                    }
                    
                    // A null or empty device list skips the rebuild and goes to the merge branch,
                    // which keeps the current entries.
                    if (DeviceListSize > 0)
                    {
                        // These extra entries are merged only when the list above has at least one
                        // device. They then go through the same passes as the other devices.
                        if (DEBUG_deviceArrayList_GMS != null && DEBUG_deviceArrayList_GMS.size() > 0)
                        {
                            for (HashMap<String, Object> DEBUG_map : DEBUG_deviceArrayList_GMS)
                            {
                                deviceList.add(DEBUG_map);
                            }
                        }
                        
                        Log.i("TAG", "getList() 010:" + deviceList.size() + "," + DEBUG_deviceArrayList_GMS.size() + "," + ALL_listviewData.size());
                        // Entries from the previous refresh are kept here so that a device with
                        // the same SERIAL_NO can reuse its existing ListViewData object. The lists
                        // below are replaced with new objects rather than cleared, so a reference
                        // taken before this point still holds the old contents.
                        ArrayList<ListViewData> ALL_listviewData_Backup = new ArrayList<>();
                        ALL_listviewData_Backup.addAll(ALL_listviewData);
                        ALL_listviewData = new ArrayList<>();
                        ALL_DName = new ArrayList<>();
                        // The Util lists mirror the fragment lists entry for entry, so both are
                        // replaced together and always appended together.
                        Util.ALL_listviewData = new ArrayList<>();
                        Util.ALL_DName = new ArrayList<>();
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
                            String HPORT = "80";
                            
                            map = deviceList.get(nDCount);
                            // Every key read with toString() must be present, or the call throws
                            // and ends the whole refresh. Only HPORT and IS_PUSH are optional,
                            // defaulting to "80" and "N".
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
                            
                            // The literal text "null" is treated as an empty Wi-Fi setting.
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
                                // Only TYPE values other than 8 get here. TYPE 8 servers are
                                // expanded further down into one entry per vehicle.
                                // Integer.valueOf throws on a non-numeric TYPE, which aborts the
                                // whole refresh into the outer catch.
                                DeviceManagement device_management = new DeviceManagement(TYPE, NAME, D_ACC, D_PWD, TOT_CH, SERIAL_NO, IS_P2P, IS_PUSH);
                                device_management.setStatus(IS_MAIN, IS_AUDIO);

                                // Only these types receive P2P, Wi-Fi and local IP settings, with
                                // the play channel fixed at "1". Other types keep just the
                                // constructor values and status.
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

                                // On a SERIAL_NO match, the old ListViewData is updated field by
                                // field and kept, and the freshly built one is dropped. Fields not
                                // copied here, such as the play-video flag, keep their previous
                                // values.
                                for (int k = 0; k < ALL_listviewData_Backup.size(); ++k)
                                {
                                    if (listViewData.getDeviceManagement().getSerial_NO().equals(ALL_listviewData_Backup.get(k).getDeviceManagement().getSerial_NO()))
                                    {
                                        // If a setter throws, the old entry is left partly
                                        // updated. The catch is empty, so that entry is still
                                        // reused below.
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
                            // Marks the first entry to play video. Other entries are not reset
                            // here, so a reused entry keeps whatever flag it had before.
                            ALL_listviewData.get(0).getDeviceManagement().setIsPlayVideo("Y");
                        }
                        
                        Log.i("TAG", "Home_Fragment 80 - 11");
                        // Posted once every non-TYPE-8 device is listed and before any per-server
                        // network call below.
                        Message msg = new Message();
                        msg.what = 80;
                        Handler_server.sendMessage(msg);

                        //IP 기반으로 GMS_List 업데이트
                        Log.i("TAG", "getList() 031:" + ALL_listviewData.size() + "," + ALL_DName.size());

                        // Second pass: collects only TYPE 8 entries into GMS_List. PORT holds
                        // HPORT, while SPORT is stored separately for the calls that use it.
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
                        // Each map is cloned so that the TZ keys added later land in two separate
                        // maps. The copy keeps the same order, so index i refers to the same
                        // server in both lists.
                        if (GMS_List != null)
                        {
                            if (GMS_List.size() > 0)
                            {
                                for (int i = 0; i < GMS_List.size(); ++i)
                                {
                                    Util.GMS_List_for_Event.add((HashMap<String, String>) GMS_List.get(i).clone());
                                }
                            }
                        }
    
                        // Message 101 goes out before the TZ keys are filled in by the loop below.
                        Message msg_get_h_port = new Message();
                        msg_get_h_port.what = 101;
                        Handler_server.sendMessage(msg_get_h_port);

                        for (int i = 0; i < Util.GMS_List_for_Event.size(); ++i)
                        {
                            HashMap<String, String> map = Util.GMS_List_for_Event.get(i);                        //List Device Info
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
                            // The time zone is fetched over SPORT, with one network call per
                            // server on this thread.
                            String strServer_TimeZone = out_GMS.getServerTimeZone(strIP, strSPort);
                            if (!strServer_TimeZone.equals(""))
                            {
                                // The server offset in hours becomes whole seconds, e.g. "5.5"
                                // gives 19800 and "-3.5" gives -12600. A non-numeric reply throws
                                // and aborts the refresh.
                                map.put("TZ", String.valueOf(Math.round(Float.valueOf(strServer_TimeZone) * 60 * 60))); // Seconds
                                map_1.put("TZ", String.valueOf(Math.round(Float.valueOf(strServer_TimeZone) * 60 * 60))); // Seconds
                            }
                            else
                            {
                                // An empty reply stores an offset of 0 seconds in both lists.
                                map.put("TZ", "0"); // Seconds
                                map_1.put("TZ", "0"); // Seconds
                            }
                        }
                        //#######################################################################################

                        for (int nDCount = 0; nDCount < deviceList.size(); ++nDCount)
                        {
                            // Third pass: each TYPE 8 server is asked for its vehicles, and each
                            // vehicle becomes its own entry after the entries built in the first
                            // pass.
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
                            
                            if (Integer.valueOf(TYPE) == 8)
                            {
                                Log.i("TAG", "getList() 032:" + ALL_listviewData.size() + "," + ALL_DName.size());
                                // 원격모니터링
                                GetGMS_Datas GMS = new GetGMS_Datas();
                                // A null or empty permission falls back to "3".
                                String strPermission = GMS.getServerPermission(ADDRESS, SPORT, D_ACC, D_PWD);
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
                                
                                // The device list is fetched over HPORT, while permission and time
                                // zone use SPORT. An empty reply adds nothing for this server.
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
                                            // Entries are collected in local lists and added to
                                            // ALL_listviewData only after this loop. A missing key
                                            // in any element throws a JSONException, which drops
                                            // every vehicle of this server, not just that one.
                                            for (int i = 0; i < j_arr.length(); ++i)
                                            {
                                                JSONObject j_obj = (JSONObject) j_arr.get(i);
                                                
                                                String CHANNEL_First = j_obj.getString("deviceid");
                                                String CHANNEL_Last = j_obj.getString("chmask");
                                                // The channel count is the trimmed length of chmask,
                                                // e.g. "1111" gives "4".
                                                String CHANNEL_COUNT = String.valueOf(CHANNEL_Last.trim().length());
                                                String VEHICLE_NAME = j_obj.getString("vehicleid");
                                                String MAIN_STREAM = j_obj.getString("status");
                                                String GPS = j_obj.getString("gps");
                                                // An empty vehicleid falls back to deviceid for the
                                                // vehicle name.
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
    
                                                // The serial is SERIAL_NO + "_" + deviceid, so "S1"
                                                // and "7" give "S1_7". This lets each vehicle match
                                                // its own entry from the previous refresh. P2P is
                                                // fixed at "N" for these entries.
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
                                                // Same reuse as in the first pass. The
                                                // server-specific fields (HPort, deviceid,
                                                // vehicleid, permission) are also copied onto the
                                                // old entry.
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
                                                    // Only status "1" counts as online. Every other
                                                    // value, including an empty one, is listed as
                                                    // offline.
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
                                                // Offline vehicles follow online ones. Within each
                                                // group, the order follows the server's array.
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
                                                // Applied again after each server's vehicles are
                                                // appended. It only changes which entry gets the
                                                // flag when no entry existed before this server.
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
                        // Neither source returned anything, so the fragment lists and GMS_List are
                        // cleared in place. The Util lists are left as they are.
                        if (DEBUG_deviceArrayList_GMS.size() <= 0)
                        {
                            ALL_listviewData.clear();
                            ALL_DName.clear();
                            GMS_List.clear();
                        }
                        else if (DEBUG_deviceArrayList_GMS != null && DEBUG_deviceArrayList_GMS.size() > 0)
                        {
                            // Merge-only branch: existing entries are kept and updated rather than
                            // replaced, and TYPE 8 servers are not expanded into vehicles here.
                            Log.i("TAG", "Home_Fragment 81 - 01");
                            for (HashMap<String, Object> map : DEBUG_deviceArrayList_GMS)
                            {
                                try
                                {
                                    // 현재 계정의 장치만 반영
                                    if (!map.get("email").toString().equals(user_account))
                                    {
                                        // Entries of another account are skipped. A missing email
                                        // key or any other missing key throws into the per-entry
                                        // catch, which skips only that entry.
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
                                    // A matching SERIAL_NO updates the existing entry in place,
                                    // leaving its name in ALL_DName unchanged. Otherwise the new
                                    // entry is appended to all four lists.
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

                    // getGroupDeviceList next receives deviceList as it stands, which can be null
                    // or empty when the merge branch ran.
                    Log.i("TAG", "GET_LIST_Handler 010:" + ALL_listviewData.size() + "," + ALL_DName.size());

                    //전체 장치 그룹 생성 항목 추가
                    getGroupDeviceList(deviceList);

                    // WIFI Lock 상태면 실행 금지
                    if (!bool_WIFI_CONNECT_Flag && !bGuest_Login && !user_account.equals(""))
                    {
                        // Group sync runs only for an account login with a non-empty account while
                        // the Wi-Fi connect flag is off.
                        init_SPF();

                        //SPF_GROUP_List_Upload_Flag
                        String SPF_Group_Upload_Flag = Util.getSPF_Group_Upload_Flag(GROUP_SPF, user_account);
                        Log.i("TAG", "Home_Fragment 101 getSPF_Group_Upload_Flag:" + SPF_Group_Upload_Flag);
                        // The upload runs only while the stored flag for this account is empty.
                        // The fetch from the server runs every time.
                        if (SPF_Group_Upload_Flag.equals(""))
                        {
                            Group_List_Upload_to_Server();
                        }

                        getGroup_List_from_Server();
                    }
                }
                catch (Exception e)
                {
                    Log.d("Log_Tabbed", e.getMessage());
                }

                // Message 6 is sent on every path, including after an exception caught by the
                // outer catch, so the receiver always learns that the refresh has ended.
                Message msg = new Message();
                msg.what = 6;
                msg.obj = Login_statusTypeNO;
                Handler_server.sendMessage(msg);
            }
        }).start();
    }
}
