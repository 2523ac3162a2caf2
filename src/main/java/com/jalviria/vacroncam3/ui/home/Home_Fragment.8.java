package com.jalviria.vacroncam3.ui.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Tool_UI;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;
import java.util.HashMap;

public class Home_Fragment extends Fragment {
    private View mView;
    public static String user_name = "";
    public static String user_password = "";
    private TextView tv_name;
    private EditText et_search;
    private ListView lvDeviceList;
    private boolean isShowSearch = false;

    boolean permissionToRecordAccepted = false;
    public void setUserName(String user_name_g) {
        // user_name is static, so this assignment is shared by every instance. tv_name must
        // already be bound to its view before this is called.
        this.user_name = user_name_g;
        tv_name.setText(getResources().getString(R.string.UserNameTitle)+this.user_name);
    }
    public void setUserPassword(String user_password_g){this.user_password = user_password_g;}
    private TextView tv_online_status_Full;
    ListViewData ListViewDataFull;
    public void showFull_GMS_Device_Status() {
        // This must be called while the fragment is attached, because getActivity() is used here
        // outside the try.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //非GMS裝置或狀態列未顯示時:顯示一般線上狀態
                    if (ListViewDataFull == null ||
                            (Integer.valueOf(ListViewDataFull.getDeviceManagement().getType()).intValue() != 8) ||
                            tv_online_status_Full.getVisibility() != View.VISIBLE) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.video_online_size);
                        drawable.setBounds(0,4,20,4);
                        tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                        tv_online_status_Full.setText(R.string.home_player_online_status);
                        return;
                    }
                    String gps_onLine_Status = ListViewDataFull.getDeviceManagement().getGMS_device_onLine_Status();
                    String gps = ListViewDataFull.getDeviceManagement().getGPS();
                    // Any status other than "1" is shown as offline. A null status throws on
                    // equals and is caught below.
                    if(gps_onLine_Status.equals("1")) {                 //ONLINE
                        if (gps != null && !gps.equals("") && gps.indexOf("GPRMC") >=0) {
                            String[] gps_Data = gps.split(",");
                            // Only a full RMC sentence of 13 comma fields with status "A" in field
                            // 2 is used. Field 1 holds the time, 7 the speed and 9 the date. Any
                            // other shape leaves the label showing whatever it showed before.
                            if((gps_Data.length == 13) && gps_Data[2].equalsIgnoreCase("A")) {
                                // substring throws if the time field is shorter than six
                                // characters. The outer catch handles that, and the label is left
                                // as it was.
                                String hhmmss = gps_Data[1].substring(0, 6);
                                String ddmmyy = gps_Data[9];
                                String Knot_v = gps_Data[7];

                                int KPH = -999;
                                // Speed in the RMC sentence is in knots; 1.85 turns it into km/h,
                                // so 54 knots gives 99.9 and rounds to 100, which counts as
                                // overspeed. If the text does not parse, KPH stays -999 and the
                                // idle branch below is taken.
                                try { KPH = Math.round(Float.valueOf(Knot_v) * 1.85f);}catch(Exception e) { }
                                if (KPH >= 100) { //超速 100以上
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_overspeed);
                                    drawable.setBounds(0,4,20,4);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_overspeed);
                                }else if (KPH < 100 && KPH >= 5) { //行駛中(非超速)
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_online);
                                    drawable.setBounds(0,4,20,4);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_driving);
                                }else {
                                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_idle);
                                    drawable.setBounds(0,4,20,4);
                                    tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                                    tv_online_status_Full.setText(R.string.gms_idle);
                                }
                            }
                        }else {     //怠速
                            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_idle);
                            drawable.setBounds(0,4,20,4);
                            tv_online_status_Full.setCompoundDrawables(drawable, null, null, null);
                            tv_online_status_Full.setText(R.string.gms_idle);
                        }
                    }else {     //OFFLINE
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gms_xml_offline);
                        drawable.setBounds(0,4,20,4);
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

    ADD_DEVICE_DBService addDevideDB;

    private void openDB(){
        addDevideDB = new ADD_DEVICE_DBService(getContext());
    }
    private void closeDB(){
        if(addDevideDB != null){
            addDevideDB.close();
        }
    }
    public ArrayList<HashMap<String, Object>> getAllDeviceData(){
        ArrayList<HashMap<String, Object>> DeviceData = new ArrayList<HashMap<String, Object>>();
        try {
            openDB();                       //先開DB
            // An exception part way through the rows is swallowed, and the rows read so far are
            // still returned and uploaded.
            Cursor cursor_state = addDevideDB.executeQuery("select * from add_devices_data", null);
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
        // Close before addDevice runs. deleteDB_ID calls openDB, which overwrites addDevideDB, so
        // a handle still open here would be replaced without being closed.
        closeDB();                    //關閉DB
        if(DeviceData.size() > 0)
            DeviceData =  addDevice(DeviceData);
        return DeviceData;
    }

    public boolean deleteDB_ID(String s_id){
        boolean wfbl_Result = true;
        openDB();
        try {
            Object[] args = {s_id};
            // A bound parameter keeps s_id out of the SQL text. The result is false only when an
            // exception is thrown; it is still true if no row matched.
            addDevideDB.executeUpdate("delete from add_devices_data where id = ? ", args);
        } catch (Exception e) {
            wfbl_Result = false;
        }
        closeDB();
        return wfbl_Result;
    }

    ArrayList<HashMap<String, Object>> addDevice(ArrayList<HashMap<String, Object>> DeviceData){
        if(null != DeviceData && DeviceData.size() > 0){
            // Walk the list backwards so that remove(i) only shifts entries that have already been
            // visited.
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
                                    String.valueOf(mapDevice.get("IS_PUSH"))
                            );
                    // Only the result "000" deletes the local row and drops the entry. With any
                    // other result or an exception, the row stays in the table and in the returned
                    // list, so the next getAllDeviceData call sends it again.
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

    private void isSetShowSearch(boolean isSetShow) {
        isShowSearch = isSetShow;
        if (isShowSearch) {     //開啟
            et_search.setVisibility(View.VISIBLE);
            et_search.requestFocus();
            // The keyboard is only shown if it is not already up. Flag 1 is
            // InputMethodManager.SHOW_IMPLICIT.
            if(!Tool_UI.isSHowKeyboard(getActivity(),mView))
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et_search, 1);
        } else {  //關閉
            et_search.setVisibility(View.GONE);
            et_search.clearFocus();
            // Hiding through the decor view's window token works whichever view in the window
            // holds focus.
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            }catch (Exception e){
                Log.d("Log_Tabbed","isSetShowSearch 關閉鍵盤失敗");
            }

        }
    }
    public void setIsInterceptTouchEvent(boolean isEnable){
        // true asks the list's parent views not to intercept touch events, so the list keeps them;
        // false lets the parents intercept again.
        lvDeviceList.requestDisallowInterceptTouchEvent(isEnable);
    }
    public void setIsOpenAudio(boolean isOpen) {
        this.isOpenAudio = isOpen;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 3:
                // For request code 3 only the first result is checked. A denial leaves the flag
                // unchanged rather than setting it to false.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    permissionToRecordAccepted = true;
                break;
        }
    }
    ArrayList<ListViewData> ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<String> ALL_DName = new ArrayList<String>();
    MyAdapter adapter = null;

    public static String str_WIFI_IP = "";
    private void getWiFiList(){
        this.ALL_listviewData.clear();
        this.ALL_DName.clear();
        try {
            // The single WiFi entry uses type 9, the name "Device", an empty serial and port 80 on
            // str_WIFI_IP.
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
        // Message 6 with "000" is sent even when building the entry above failed, in which case
        // the lists stay empty.
        Message message = new Message();
        message.what = 6;
        message.obj = "000";
        Handler_server.sendMessage(message);
    }
    Bundle mapViewBundle = null;
    private boolean isOpenAudio = false;

    private boolean[] group_list_display_Flag = null;
    private MyGroupViewAdapter my_group_adapter = null;
    ImageButton[] ibtnGlobalGroupListPlay = null;
    ArrayList<ListViewData> Group_ALL_listviewData = new ArrayList<ListViewData>();
    private boolean isGroupListMode = false;
    private void ProcessGroup_List(int position) {
        if(!isGroupListMode)    return;
        // With no groups this returns before stopVideoThread, so running video and the current
        // adapter are left untouched.
        if(Util.global_spf_group_data == null || Util.global_spf_group_data.size() <= 0)    return;
        this.stopVideoThread();
        Group_ALL_listviewData();
        // There is one flag and one play button slot per group. Only the expanded position is set
        // to true.
        group_list_display_Flag = new boolean[Util.global_spf_group_data.size()];
        ibtnGlobalGroupListPlay = new ImageButton[Util.global_spf_group_data.size()];
        for (int i = 0; i < group_list_display_Flag.length; i++) group_list_display_Flag[i] = false;
        if(position >= 0) {         //要塞入所有群組資料(A B C D......)
            group_list_display_Flag[position] = true;
            for (int i = 0; i < Util.global_spf_group_data.size(); i++) {
                HashMap<String, String> map = Util.global_spf_group_data.get(i);
                String s_group_name = map.get("NAME");
                String s_group_list_data = map.get("DATA");
                // DATA holds device serial numbers joined by "@!@", so "3@!@7" gives ["3", "7"]. A
                // serial with no matching device in ALL_listviewData is skipped.
                String[] group_DeviceList_Array = s_group_list_data.split("@!@");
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
                                // Each group row gets its own DeviceManagement built from copied
                                // fields, so setting state on the group row does not touch the
                                // object held in ALL_listviewData.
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

                                listViewData_d.setDeviceListView(null);
                                // Device rows carry the group index as POS, the same value as
                                // their group header.
                                listViewData_d.setPOS(i);
                                // Online devices are listed before offline ones, and each set
                                // keeps the order it has in the group DATA.
                                if (s_GMS_device_online_status.equals("1")) {       //  ONLINE
                                    list_ONLine_Device.add(listViewData_d);
                                } else {                                            //  OFFLINE
                                    list_OFFLine_Device.add(listViewData_d);
                                }
                                // Only the first device with a matching serial is added for each
                                // entry.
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
}
