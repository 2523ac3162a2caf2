package com.jalviria.vacroncam3.ui.home.control;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.MyBaseAdapterIO;
import com.jalviria.vacroncam3.tool.MyBaseAdapterSET;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    ArrayList<String[]>lvViewSETConnectDate,lvViewIOControlDate;
    MyBaseAdapterIO mbaIOControl;
    MyBaseAdapterSET mbaSETConnect;
    ConstraintLayout cc_title_bg;
    View view_changeDType;
    View view_changeData;
    int selectDType;
    boolean set_isOpenEyePWD;
    int changeDataSelectPosition;
    private boolean bGuest_Login;
    Button btn_close;
    DeviceManagement deviceManagement;
    EditText et_o_name;
    private Handler handlerT06;
    Handler Handler_server;
    int deviceType;

    /** [0] and [2] are "Y" for a t06 device, [1] is the camera count, [3] is "Y" for a t06b device. */
    private String[] isT06IP_Device(String connIP,String connPort,String connAcc,String connPwd){
        // These defaults are returned unchanged when the info is empty or lacks "t06". Any
        // exception resets all four to them, so the camera count falls back to "1".
        String[]bReturn={"N","1","N","N"};
        try {
            String strGetDeviceInfo =Util.GetDeviceInfo(connIP,connPort,connAcc,connPwd);
            // "t06b" also contains "t06", so a t06b device sets [0], [2] and [3] to "Y".
            if(!strGetDeviceInfo.equals("")&&strGetDeviceInfo.contains("t06")) {
                if(strGetDeviceInfo.contains("t06b")){bReturn[3]="Y";}
                bReturn[0]="Y";
                bReturn[2]="Y";
                String[] arraystrGetDeviceInfo=strGetDeviceInfo.split("&");
                if(arraystrGetDeviceInfo!=null&&arraystrGetDeviceInfo.length>0){
                    try {
                        for(int i=0;i<arraystrGetDeviceInfo.length;i++){
                            if(arraystrGetDeviceInfo[i].contains("cam=")){
                                // Drops the four-character "cam=" prefix, e.g. "cam=4" gives "4".
                                // Only the first matching segment counts.
                                bReturn[1]=arraystrGetDeviceInfo[i].substring(4);break;
                            }
                        }

                    }catch (Exception ee){bReturn[1]="1";}
                }
            }
        }catch (Exception e){bReturn[0]="N";
        bReturn[1]="1";bReturn[2]="N";
        bReturn[3]="N";}
        return bReturn;
    }
    private void getT06IO_State_IP(String sIP,String sport,String sAcc,String sPwd){
        // Starts one thread per IO channel 0..3, so replies arrive in any order. Each thread
        // writes only its own slot, and lvViewIOControlDate must already hold at least four rows.
        // Otherwise the exception is swallowed and that channel sends no message.
        for(int i=0;i<4;i++){
            final int iNo=i;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String []message_data={String.valueOf(iNo),"N"};
                    String io_state = Util.getT06IO(sIP,sport,sAcc,sPwd,iNo);
                    try {
                        message_data[1] = io_state;
                        String []lvData=lvViewIOControlDate.get(iNo);
                        // Keeps the channel name in [0], marks the row as read with "Y" and stores
                        // the state in [2].
                        lvViewIOControlDate.set(iNo,new String[]{lvData[0], "Y", io_state});
                        Message msg=new Message();
                        // what=2 carries {channel index, state} to handlerT06.
                        msg.what=2;
                        msg.obj=message_data;
                        handlerT06.sendMessage(msg);
                    }catch (Exception ex){}
                }
            }).start();
        }

    }
    /**
     * selectDType codes used by the pickers: 2 for the first home type, 6 for the second home
     * type, 10 for the car type. Every dismiss path removes the overlay from cc_title_bg and calls
     * closeKey().
     */
    public void CreateDialogChangeType(String Title) {

        view_changeDType= LayoutInflater.from(this).inflate(R.layout.set_change_d_type,null);
        Button btn_bg1= view_changeDType.findViewById(R.id.btn_bg1);
        Button btn_bg2= view_changeDType.findViewById(R.id.btn_bg2);
        Button btn_bg3= view_changeDType.findViewById(R.id.btn_bg3);
        Button btn_bg4= view_changeDType.findViewById(R.id.btn_bg4);
        final String[] typeNames = {getResources().getString(R.string.add_device_home), getResources().getString(R.string.add_device_car)};
        final String[] device_home = {getResources().getString(R.string.home_type_nvr),getResources().getString(R.string.home_type_dk)};
        final String[] device_car = {getResources().getString(R.string.car_type_p2p)};
        TextView title=(TextView) view_changeDType.findViewById(R.id.title);
        Button btn_confirm=(Button)view_changeDType.findViewById(R.id.btn_confirm);
        final NumberPicker NPickerType1=(NumberPicker)view_changeDType.findViewById(R.id.np_type1);
        final NumberPicker NPickerType2=(NumberPicker)view_changeDType.findViewById(R.id.np_type2);
        Button btn_close=(Button)view_changeDType.findViewById(R.id.btn_close);
        title.setText(Title);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String cName="";
                    switch (selectDType){
                        case 0:break;
                        case 1:cName=getResources().getString(R.string.home_type_ipcam);break;
                        case 2:cName=getResources().getString(R.string.home_type_nvr);break;
                        case 6:cName=getResources().getString(R.string.home_type_dk);break;
                        case 8:cName=getResources().getString(R.string.home_type_gms);break;
                        case 10:cName=getResources().getString(R.string.car_type_p2p);break;
                        case 20:break;
                        case 21:break;
                    }
                    // Only row 0 is updated, and only when its label equals this dialog's title.
                    // Codes 0, 20, 21 and any unlisted code leave cName empty. The adapter is
                    // refreshed either way.
                    if(changeDataSelectPosition==0&&Title.equals(lvViewSETConnectDate.get(changeDataSelectPosition)[0]))
                    {lvViewSETConnectDate.get(changeDataSelectPosition)[1]=cName;}

                    mbaSETConnect.setArrayData(lvViewSETConnectDate);
                    mbaSETConnect.notifyDataSetChanged();

                }catch (Exception e){}
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        int type1=0,type2=0;
        switch (selectDType){

            case 2:
                type2=0;
                NPickerType2.setMaxValue(1);

                NPickerType2.setDisplayedValues(device_home);
                break;
            case 6:
                type1=0;
                type2=1;
                NPickerType2.setMaxValue(1);
                NPickerType2.setDisplayedValues(device_home);
                break;
            case 10:
                type1=1;
                type2=0;
                NPickerType2.setMaxValue(0);
                NPickerType2.setDisplayedValues(device_car);
                break;
            default:break;
        }
        // The range must be set before setValue, so that type2 falls inside it.
        NPickerType2.setMinValue(0);
        NPickerType2.setValue(type2);
        NPickerType2.setWrapSelectorWheel(false);//禁止循环滚动
        NPickerType2.setDescendantFocusability(NPickerType2.FOCUS_BLOCK_DESCENDANTS);//禁止编辑
        NPickerType2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                try{
                    // The second picker's index means different types depending on the first
                    // picker: home 0→2 and 1→6, car always 10.
                    if(NPickerType1.getValue()==0){
                        if(i1==0){
                            selectDType=2;
                        }else{
                            selectDType=6;
                        }
                    }else{
                        selectDType=10;
                    }
                    Log.d("Log_DeviceControl" ,"selectDType ="+ selectDType);
                }catch (Exception e){}

            }
        });
        NPickerType1.setMinValue(0);
        NPickerType1.setMaxValue(1);
        NPickerType1.setDisplayedValues(typeNames);
        NPickerType1.setValue(type1);
        NPickerType1.setWrapSelectorWheel(false);//禁止循环滚动
        NPickerType1.setDescendantFocusability(NPickerType1.FOCUS_BLOCK_DESCENDANTS);//禁止编辑
        NPickerType1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                try{
                    if(i1==0){
                        // Displayed values go in before the max rises, and at 199 the max drops
                        // before the shorter array goes in. NumberPicker rejects a
                        // displayed-values array shorter than max-min+1, so swapping either pair
                        // throws.
                        NPickerType2.setDisplayedValues(device_home);
                        NPickerType2.setMaxValue(device_home.length-1);
                        selectDType=2;
                    }else{
                        NPickerType2.setMaxValue(device_car.length-1);
                        NPickerType2.setDisplayedValues(device_car);
                        selectDType=10;
                    }
                    // Resets to the first entry, which matches the selectDType just set above.
                    NPickerType2.setValue(0);
                }catch (Exception e){}

            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        // The four background buttons and the close button dismiss without changing anything.
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeDType);
                closeKey();
            }
        });

        view_changeDType.bringToFront();
        cc_title_bg.addView(view_changeDType);
    }
    /**
     * iNo is the 0-based channel. It is stored under the 1-based key, e.g. iNo 2 saves as
     * "IO_NAME_3".
     */
    public void CreateDialogIOBtnName(final int iNo, String Title,String value) {

        view_changeData= LayoutInflater.from(this).inflate(R.layout.set_change_connect_data,null);
        Button btn_confirm=(Button) view_changeData.findViewById(R.id.btn_confirm);
        final EditText et_value=(EditText) view_changeData.findViewById(R.id.et_o_name) ;
        Button btn_close=(Button)view_changeData.findViewById(R.id.btn_close);
        TextView title=(TextView)view_changeData.findViewById(R.id.title);
        Button btn_bg1= (Button)view_changeData.findViewById(R.id.btn_bg1);
        Button btn_bg2= (Button)view_changeData.findViewById(R.id.btn_bg2);
        Button btn_bg3= (Button)view_changeData.findViewById(R.id.btn_bg3);
        Button btn_bg4= (Button)view_changeData.findViewById(R.id.btn_bg4);
        // Reset on every open of this dialog.
        set_isOpenEyePWD=false;
        title.setText(Title);
        et_value.setText(value);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is edited in place before anything is saved, so the name shown changes
                // even when saving fails.
                String[] lvDate=lvViewIOControlDate.get(iNo);
                lvDate[0]=et_value.getText().toString();
                lvViewIOControlDate.set(iNo,lvDate);
                try {
                    String strResult="000";
                    boolean bNew=true;
                    ArrayList<Map<String,String>>IO_name_list=new ArrayList<Map<String,String>>();
                    {String strSave="";
                        // Guest and account names are kept in separate stores; the account store
                        // is keyed by Home_Fragment.user_account.
                        if(bGuest_Login){
                            strSave= AccountManagementUtil.getGuestIONameList(DeviceControlActivity.this);
                        }else{
                            strSave= AccountManagementUtil.getAccountIONameList(DeviceControlActivity.this,Home_Fragment.user_account);
                        }
                        if(strSave!=null &&!strSave.equals("")) {
                            try {
                                JSONArray jsonArray = new JSONArray(strSave);
                                Map<String, String> jsonObjList = new HashMap<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject=new JSONObject(jsonArray.getString(i));
                                    if (jsonObject==JSONObject.NULL){continue;}
                                    IO_name_list.add(AccountManagementUtil.toMap(jsonObject));
                                }

                            } catch (Exception ed) {
                                ed.printStackTrace();
                            }
                        }
                        if(IO_name_list.size()>0){
                            String sSN=deviceManagement.getSerial_NO();
                            for(int i=0;i<IO_name_list.size();i++){
                                Map<String,String>mData= IO_name_list.get(i);
                                // Records are matched by SERIAL_NO. Only the first match is
                                // updated, and only this channel's name changes.
                                if(mData.get("SERIAL_NO").equals(sSN)){
                                    mData.put("IO_NAME_"+(iNo+1),et_value.getText().toString());
                                    bNew=false;
                                    break;
                                }
                            }
                            // An existing record is written back here, and bNew=false skips
                            // creating a new one below.
                            if(!bNew){
                                JSONArray jsonArray = new JSONArray(IO_name_list);
                                if(bGuest_Login){
                                    AccountManagementUtil.saveGuestIONameList(DeviceControlActivity.this,jsonArray.toString());
                                }else{
                                    AccountManagementUtil.saveAccountIONameList(DeviceControlActivity.this,jsonArray.toString(),Home_Fragment.user_account);
                                }
                            }
                        }
                    }

                    // No stored record for this serial: a new one starts with the default names
                    // for all four channels and then takes the edited name for this channel.
                    if(bNew){
                        try {
                            Map<String, String> accountList = new HashMap<>();
                            String user_data_time= String.valueOf(new Date().getTime());
                            accountList.put("SERIAL_NO",String.valueOf(deviceManagement.getSerial_NO()));
                            accountList.put("TYPE",String.valueOf(deviceType));
                            accountList.put("IO_NAME_1",getString(R.string.cl_bt_1));
                            accountList.put("IO_NAME_2",getString(R.string.cl_bt_2));
                            accountList.put("IO_NAME_3",getString(R.string.cl_bt_3));
                            accountList.put("IO_NAME_4",getString(R.string.cl_bt_4));

                            accountList.put("IO_NAME_"+(iNo+1),et_value.getText().toString());
                            IO_name_list.add(accountList);

                            JSONArray jsonArray = new JSONArray(IO_name_list);

                            if(bGuest_Login){
                                AccountManagementUtil.saveGuestIONameList(DeviceControlActivity.this,jsonArray.toString());
                            }else{
                                AccountManagementUtil.saveAccountIONameList(DeviceControlActivity.this,jsonArray.toString(),Home_Fragment.user_account);
                            }
                        }catch (Exception ed){
                            // "013" replaces the "000" result only when building or saving a new
                            // record throws.
                            strResult="013";
                        }
                    }
                    mbaIOControl.notifyDataSetChanged();
                    cc_title_bg.removeView(view_changeData);
                    closeKey();
                    // what=9 carries the result code to Handler_server after the overlay is
                    // closed.
                    Message msg = new Message();
                    msg.what = 9;
                    msg.obj = strResult;
                    Handler_server.sendMessage(msg);

                }catch (Exception e){}

            }
        });
        btn_bg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_bg4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cc_title_bg.removeView(view_changeData);
                closeKey();
            }
        });

        view_changeData.bringToFront();
        cc_title_bg.addView(view_changeData);
    }
}
