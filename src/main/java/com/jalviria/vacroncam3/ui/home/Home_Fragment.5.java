package com.jalviria.vacroncam3.ui.home;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home_Fragment extends Fragment {

    public static boolean bGuest_Login;
    public static boolean bool_WIFI_CONNECT_Flag;
    public static String user_account            = "";
    public static String user_password            = "";

    SharedPreferences GROUP_SPF                 = null;

    private Handler handler_GMS_status = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private EditText et_search;

    private  ListView              lvDeviceList;

    private ImageButton ibtn_group_change_list = null;
    private ImageButton ibtn_search = null;
    private ImageButton ib_add_device = null;

    boolean isFullViseo = false;
    boolean isSimpleClosePlayer = false;
    int  positionFull = -1;

    SurfaceView sf_full;
    ImageView iv_full;
    ImageButton ib_bar_closefull;
    ImageButton ib_bar_play_full;
    ImageButton ib_bar_audio_full;
    ImageButton ib_bar_voice_full;
    ImageButton ib_bar_tool_full;
    ImageButton ib_video_play;
    TextView tv_voice_status_Full;
    TextView tv_PlayCH_Full;
    private TextView tv_Name_Full;
    private TextView tv_online_status_Full;
    DeviceListView deviceListViewFull;
    RelativeLayout rl_full;
    RelativeLayout rl_player_bar_full;

    private boolean isOpenAudio = false;

	private ImageButton ibtn_changeListType;

    private ImageButton ibtn_notice;


    /**
     * Adds one shared device, identified by share_email and share_serial_no. This runs on a new
     * thread because it makes network calls, and results go back to the UI only through
     * Handler_server.
     */
    private void append_single_share_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_email + " , "
                        + TabbedActivity.share_serial_no);

                // The account is sent only for a non-guest login with both user name and password
                // set. In every other case it is an empty string.
                String account = !bGuest_Login && !user_account.equals("") && !user_password.equals("")
                        ? user_account : "";
                String[] shareResult = AccountManagementUtil.getSingleDeviceShare(TabbedActivity.share_email,
                        TabbedActivity.share_serial_no, account);

                try {
                    // Only status "000" lets processing go on. Codes 014, 015 and 016 each have
                    // their own message, and every other code shows the generic 999 text.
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

                        // In this class, what 16 carries failure text and what 100 carries success
                        // text to Handler_server.
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = status_msg;
                        Handler_server.sendMessage(msg);
                        return;
                    }

                    JSONObject device = new JSONObject(shareResult[2]).getJSONObject("LIST");
                    // An empty TYPE is reported with the same message as status 015.
                    if (device.getString("TYPE").equals("")) {
                        Message msg = new Message();
                        msg.what = 16;
                        msg.obj = getResources().getString(R.string.server_status_015);
                        Handler_server.sendMessage(msg);
                        return;
                    }

                    // A logged-in user has the device inserted on the server rather than in local
                    // storage. While bool_WIFI_CONNECT_Flag is set, the share is refused.
                    if (!bGuest_Login) {
                        if (bool_WIFI_CONNECT_Flag) {
                            Message msg = new Message();
                            msg.what = 16;
                            msg.obj = getResources().getString(R.string.share_fail);
                            Handler_server.sendMessage(msg);
                            return;
                        }

                        String result = AccountManagementUtil.InsertDevice(user_account, user_password,
                                device.getString("NAME"), device.getString("TYPE"),
                                device.getString("ADDRESS"), device.getString("SPORT"),
                                device.getString("IS_P2P"), device.getString("P2P_UID"),
                                device.getString("D_ACC"), device.getString("D_PWD"),
                                device.getString("TOT_CH"), device.getString("IS_AUDIO"),
                                device.getString("IS_MAIN"), device.getString("MAC"),
                                device.getString("IS_CONN_WIFI"), device.getString("WIFI_NAME"),
                                device.getString("WIFI_PASSWORD"), device.getString("HPORT"));
                        // "000" from InsertDevice means the device was saved. Any other code is
                        // turned into a message by getMsg.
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
                    // The new device is appended to the stored guest list, and the whole list is
                    // saved again. If the stored list is empty or null, the saved list holds only
                    // this device.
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
                    // A guest device has no server serial, so the current time in milliseconds
                    // becomes its local SERIAL_NO.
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
                    // Push notifications always start off for a device added through a share.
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
     * Adds every device and group from a multi-device share. A guest stores copies locally, and a
     * logged-in user has the server do the insert.
     */
    private void append_muti_share_data() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("TAG", "Home_Fragment onResume 010:" + TabbedActivity.share_email + " , "
                        + TabbedActivity.share_serial_no + "," + TabbedActivity.share_type);

                // The guest query passes an empty account. The logged-in branch below passes
                // user_account.
                if (bGuest_Login) {
                    String[] mutiDevice = AccountManagementUtil.getMutiDevice("", TabbedActivity.share_email,
                            TabbedActivity.share_serial_no, "");
                    // Success requires both flag "Y" in slot 0 and status "000" in slot 1. The
                    // failure text appends the status code in parentheses when it is present.
                    if (mutiDevice[0].equals("Y") && mutiDevice[1].equals("000")) {
                        try {
                            Log.i("TAG", "append_muti_share_data 001:" + mutiDevice[2]);
                            JSONObject shareData = new JSONObject(mutiDevice[2]);
                            JSONArray deviceData = shareData.getJSONArray("DEVICE_DATA");
                            JSONArray groupData = shareData.getJSONArray("GROUP_DATA");

                            // shared serial number -> newly generated local serial number
                            ArrayList<HashMap<String, String>> serialMapping = new ArrayList<>();
                            long time = new Date().getTime();

                            // The guest device list is rewritten only when the share has at least
                            // one device.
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
                                    // The clock is read only once, so incrementing it gives each
                                    // device in this batch a different SERIAL_NO even within the
                                    // same millisecond.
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

                                    HashMap<String, String> mapping = new HashMap<>();
                                    mapping.put("OLD_SERIAL_NO", device.getString("SERIAL_NO"));
                                    mapping.put("NEW_SERIAL_NO", String.valueOf(time));
                                    serialMapping.add(mapping);
                                }

                                JSONArray deviceArray = new JSONArray(deviceList);
                                AccountManagementUtil.saveGuestDeviceList(getActivity(), deviceArray.toString());
                            }

                            // Groups are handled after devices so that the serial mapping is
                            // already complete. They are appended to the groups already stored for
                            // user_account.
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

                                            // Both lookups depend on serialMapping, which is
                                            // filled only by the device loop above. When
                                            // DEVICE_DATA is empty, every member resolves to an
                                            // empty string.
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

                                            // A member with a GMS serial is stored as the mapped
                                            // GMS serial, an underscore, then its own shared
                                            // serial unchanged. Other members are stored as their
                                            // mapped serial. With A mapped to 5001 and G mapped to
                                            // 5002, members {A, ""} and {B, G} give
                                            // "5001@!@5002_B".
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

                                    // Time is advanced before each use, so devices and groups each
                                    // get a distinct ID: with a start of 5000 and two devices, the
                                    // devices get 5001 and 5002 and the first group gets 5003.
                                    time += 1L;
                                    HashMap<String, String> groupMap = new HashMap<>();
                                    groupMap.put("ID", String.valueOf(time));
                                    groupMap.put("NAME", groupName);
                                    groupMap.put("DATA", groupDataText);
                                    groupMap.put("MAPPID", "");
                                    spf_Group_Data.add(groupMap);
                                }

                                JSONArray groupArray = new JSONArray(spf_Group_Data);
                                // commit() writes synchronously. That is acceptable here because
                                // this code runs on a worker thread.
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
                            // For a logged-in user the server has already inserted the devices.
                            // Only an INSERT_SUCCESS of "Y", compared case-insensitively, counts
                            // as success.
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

    public void onPause() {


        // Removes pending runnableGMS_DATA posts so the GMS status does not keep refreshing while
        // the fragment is paused.
        if (handler_GMS_status != null) {
            handler_GMS_status.removeCallbacks(runnableGMS_DATA);
        }

        super.onPause();
    }

    public void onStop() {
        super.onStop();
        // Video threads are stopped on every onStop. The full teardown in stopAllVideo waits until
        // onDestroy.
        stopVideoThread();
    }

    public void onDestroy() {
        super.onDestroy();
        stopAllVideo();
    }


    private void getFocus() {
        // The root view must be focusable in touch mode and hold focus, or it never receives the
        // key events below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key release. It is consumed only to leave full-screen video,
                // and returning false otherwise lets the activity handle Back as usual.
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

    private void setListenerBar(){
        ib_bar_closefull.setOnClickListener(ib_bar_closefullClickListener);
        ib_bar_play_full.setOnClickListener(ib_bar_play_fullClickListener);
        ib_video_play.setOnClickListener(ib_video_playClickListener);
        ib_bar_audio_full.setOnClickListener(ib_bar_audio_fullClickListener);
        ib_bar_tool_full.setOnClickListener(ib_bar_tool_fullClickListener);

    }


    private View.OnClickListener ib_bar_closefullClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("Log_Tabbed", "ib_bar_closefullClickListener");
            closeFull();
        }
    };

    private View.OnClickListener ib_bar_tool_fullClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("Log_Tabbed", "ib_bar_tool_fullClickListener");
            deviceListViewFull.toDeviceControl();
        }

    };


      /**
       * Leaves full-screen playback and then resets the full-screen views.
       */
      private void closeFull(){
          if( deviceListViewFull != null )
          {
              // Audio is closed only when voice is not also open, so an active voice session keeps
              // its audio.
              if(deviceListViewFull.isOpenAudio && !deviceListViewFull.isOpenVoice){
                  isOpenAudio = false;
                  deviceListViewFull.closeAudio();
              }

              // The player is stopped only when isSimpleClosePlayer is set. The flag is cleared on
              // every close, so it applies to a single close.
              if( isSimpleClosePlayer )
                  deviceListViewFull.stopVideo(true);
          }else{
              isOpenAudio = false;
          }


          isSimpleClosePlayer = false;
          closeFullView();

    }

    /**
     * Returns the screen to portrait and puts every full-screen control back to its hidden or
     * default state.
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

        // The device view is told to close its full view before the reference is dropped.
        // positionFull at -1 means no item is shown full screen.
        if( deviceListViewFull != null ) {
            deviceListViewFull.closeFullView();

        }
        isFullViseo = false;
        positionFull = -1;
        iv_full.setImageBitmap(null);
        deviceListViewFull = null;

        // The voice button and its status text are reset only when bool_WIFI_CONNECT_Flag is not
        // set.
        if(  !bool_WIFI_CONNECT_Flag ){
            ib_bar_voice_full.setImageResource(R.drawable.home_player_bar_voice_off);
            tv_voice_status_Full.setVisibility(View.GONE);
        }

        ib_bar_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
        ib_video_play.setVisibility(View.GONE);

        // The still image is shown again and the surface is hidden, ready for the next time full
        // screen opens.
        iv_full.setVisibility(View.VISIBLE);
        sf_full.setVisibility(View.GONE);

    }

}
